package com.lanrevan.app.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.P2P;
import com.lanrevan.app.data.Session;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 广告配置的拉取与缓存、广位展示频控（间隔 / 每日上限）以及曝光、点击上报。
 * 配置只在后台线程拉取；回调一律在主线程执行。
 */
public final class AdManager {
    private static final String TAG = "AdManager";
    /** refreshWhenReady re-fetches a config older than this. */
    private static final long REFRESH_MS = 5L * 60L * 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object LOCK = new Object();

    /** One-argument callback for whenConfigReady / refreshWhenReady, run on the main thread. */
    public interface ConfigCallback { void onConfig(AdConfig cfg); }

    /** Outcome of the download gate: allowed means the download goes on without an ad. */
    public static final class GateDecision {
        public final boolean allowed;
        public final String reason;
        GateDecision(boolean allowed, String reason) { this.allowed = allowed; this.reason = reason; }
    }

    private static final class Waiter {
        final Activity act;
        final ConfigCallback cb;
        Waiter(Activity act, ConfigCallback cb) { this.act = act; this.cb = cb; }
    }

    private static Context app;
    private static volatile AdConfig config;
    /** elapsedRealtime of the last good config, and of the last failed fetch (0 = none since). */
    private static long loadedAt;
    private static volatile long failedAt;
    /** Guarded by LOCK: a fetch is running; fetchAgain asks for one more once it ends. */
    private static boolean fetching, fetchAgain;
    /** Guarded by LOCK: callbacks waiting for the next config that arrives. */
    private static final List<Waiter> waiters = new ArrayList<>();

    private AdManager() {}

    public static synchronized void init(Context ctx) {
        if (app == null && ctx != null) app = ctx.getApplicationContext();
    }

    /** Starts a background fetch of ad_config unless one is already running. */
    public static void prefetch(Context ctx) {
        init(ctx);
        synchronized (LOCK) {
            if (fetching) return;
            fetching = true;
        }
        startFetch();
    }

    /**
     * Membership or the device secret just changed: a fetch already running was sent with the old
     * state, so another one follows it; with none running, one starts now.
     */
    public static void prefetchAfterCurrent(Context ctx) {
        init(ctx);
        synchronized (LOCK) {
            if (fetching) { fetchAgain = true; return; }
            fetching = true;
        }
        startFetch();
    }

    private static void startFetch() {
        new Thread(new Runnable() { public void run() { fetchOnce(); } }, "ad-config").start();
    }

    private static void fetchOnce() {
        AdConfig c = null;
        try {
            c = AdConfig.from(Api.adConfig());
        } catch (Throwable e) {
            Log.w(TAG, "ad_config failed: " + e.getMessage());
        }
        boolean again;
        List<Waiter> ready = null;
        synchronized (LOCK) {
            long now = SystemClock.elapsedRealtime();
            if (c != null) {
                config = c;
                loadedAt = now;
                failedAt = 0L;
                ready = new ArrayList<>(waiters);
                waiters.clear();
            } else {
                failedAt = Math.max(1L, now);
            }
            again = fetchAgain;
            fetchAgain = false;
            fetching = again;
            // awaitConfig waits on LOCK, never on the main looper.
            LOCK.notifyAll();
        }
        if (c != null) {
            Log.i(TAG, "ad_config ok: slots=" + c.slots.keySet() + " speed=" + c.freeSpeedLimitKbps);
            // -1 means the config carries no limit; 0 is "unlimited" for Session.
            if (c.freeSpeedLimitKbps >= 0) {
                Session.setFreeSpeedLimitKbps(c.freeSpeedLimitKbps);
                P2P.reapplyLimit();
            }
            for (Waiter w : ready) deliver(w.act, w.cb, c);
        }
        if (again) startFetch();
    }

    public static AdConfig config() { return config; }

    /** True when the last fetch failed less than windowMs ago (and none succeeded since). */
    public static boolean failedRecently(long windowMs) {
        long f = failedAt;
        return f > 0 && SystemClock.elapsedRealtime() - f < windowMs;
    }

    /**
     * Returns the config, fetching it if needed and waiting at most timeoutMs for it. The fetch
     * thread signals LOCK itself, so this may be called on the main thread.
     */
    public static AdConfig awaitConfig(Context ctx, long timeoutMs) {
        AdConfig c = config;
        if (c != null) return c;
        prefetch(ctx);
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        synchronized (LOCK) {
            while (config == null && fetching) {
                long left = (end - System.nanoTime()) / 1_000_000L;
                if (left <= 0) break;
                try { LOCK.wait(left); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
            return config;
        }
    }

    /** Membership as the ad config reports it (is_member); without that field, device_status's. */
    public static boolean isMember() {
        AdConfig c = config;
        if (c != null && c.member != null) return c.member;
        return Session.hasServerStatus() && Session.serverMemberActive();
    }

    /**
     * Whether a download may start without the interstitial. The config's gate decides for its
     * slot; without a gate, a configured slot is required (AdGate still lets the download go on
     * when renderingSlot finds nothing to show).
     */
    public static GateDecision gateDecision(Context ctx, String slotId) {
        if (isMember()) return new GateDecision(true, "member");
        AdConfig c = config;
        if (c == null) return new GateDecision(true, "config_unavailable");
        if (!c.globalEnabled) return new GateDecision(true, "ads_disabled");
        AdConfig.Gate g = c.gate;
        if (g != null && (g.slotId.length() == 0 || g.slotId.equals(slotId))) {
            boolean allowed = !g.required && g.allowed;
            return new GateDecision(allowed, g.reason.length() > 0 ? g.reason : (allowed ? "gate_allowed" : "gate_required"));
        }
        if (c.slot(slotId) == null) return new GateDecision(true, "no_slot");
        return new GateDecision(false, "slot_configured");
    }

    /**
     * The slot to show now, or null: member (when members hide ads), ads off, slot missing or
     * unusable, its interval since the last impression not yet over, or its daily limit reached.
     */
    public static AdConfig.Slot renderingSlot(Context ctx, String slotId) {
        AdConfig c = config;
        if (c == null || !c.globalEnabled) return null;
        if (c.memberHideAd && isMember()) return null;
        AdConfig.Slot s = c.slot(slotId);
        if (s == null || !s.usable()) return null;
        SharedPreferences sp = prefs(ctx);
        long now = System.currentTimeMillis();
        long last = sp.getLong("ad_last_" + slotId, 0L);
        if (s.intervalSec > 0 && last > 0 && now >= last && now - last < s.intervalSec * 1000L) return null;
        if (s.dailyLimit > 0 && todayCount(sp, slotId) >= s.dailyLimit) return null;
        return s;
    }

    private static int todayCount(SharedPreferences sp, String slotId) {
        // The count belongs to the day it was written on; another day reads as 0.
        return today().equals(sp.getString("ad_day_" + slotId, "")) ? sp.getInt("ad_count_" + slotId, 0) : 0;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Image and target URLs may be relative to the API base. */
    public static String absoluteUrl(String url) {
        String u = url == null ? "" : url.trim();
        if (u.length() == 0) return "";
        // Already has a scheme (http:, https:, mailto:, market: …).
        if (u.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return u;
        String base = Session.apiBase();
        try {
            return new URL(new URL(base + "/"), u).toString();
        } catch (Exception e) {
            return base + (u.startsWith("/") ? u : "/" + u);
        }
    }

    public static void openTarget(Context ctx, String url) {
        String u = absoluteUrl(url);
        if (u.length() == 0) return;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable e) {
            Log.w(TAG, "open target failed: " + u, e);
            Ui.toast(ctx, I18n.tr("ad_open_failed"));
        }
    }

    public static void recordClick(Context ctx, String slotId) {
        sendEvent("click", slotId);
    }

    /** Counts the impression for the slot's interval and daily limit, then reports it. */
    public static void recordImpression(Context ctx, String slotId) {
        SharedPreferences sp = prefs(ctx);
        String day = today();
        int count = todayCount(sp, slotId) + 1;
        sp.edit()
          .putLong("ad_last_" + slotId, System.currentTimeMillis())
          .putString("ad_day_" + slotId, day)
          .putInt("ad_count_" + slotId, count)
          .apply();
        sendEvent("impression", slotId);
    }

    private static void sendEvent(final String event, final String slotId) {
        new Thread(new Runnable() { public void run() {
            try {
                Api.adEvent(event, slotId);
            } catch (Throwable e) {
                Log.w(TAG, "ad_event " + event + " " + slotId + " failed: " + e.getMessage());
            }
        } }, "ad-event").start();
    }

    /** Runs cb on the main thread with the config: now if there is one, else once it arrives. */
    public static void whenConfigReady(MainActivity act, ConfigCallback cb) {
        if (cb == null) return;
        AdConfig c;
        synchronized (LOCK) {
            c = config;
            if (c == null) { waiters.add(new Waiter(act, cb)); return; }
        }
        deliver(act, cb, c);
    }

    /**
     * Fetches the config again when there is none or it is older than REFRESH_MS, and runs cb on
     * the main thread once the fresh one arrives; a fresh config is handed over at once.
     */
    public static void refreshWhenReady(MainActivity act, ConfigCallback cb) {
        if (cb == null) return;
        AdConfig c;
        boolean start = false;
        synchronized (LOCK) {
            c = config;
            boolean stale = c == null || SystemClock.elapsedRealtime() - loadedAt > REFRESH_MS;
            if (fetching || stale) {
                // Handed over by the fetch that is running or starts here.
                waiters.add(new Waiter(act, cb));
                if (!fetching) { fetching = true; start = true; }
                c = null;
            }
        }
        if (start) { init(act); startFetch(); }
        if (c != null) deliver(act, cb, c);
    }

    private static void deliver(final Activity act, final ConfigCallback cb, final AdConfig c) {
        Runnable r = new Runnable() { public void run() {
            // A screen of an activity that is gone gets nothing.
            if (act != null && (act.isFinishing() || act.isDestroyed())) return;
            try { cb.onConfig(c); } catch (Throwable e) { Log.w(TAG, "config callback failed", e); }
        } };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else MAIN.post(r);
    }

    private static SharedPreferences prefs(Context ctx) {
        Context c = ctx != null ? ctx.getApplicationContext() : app;
        return c.getSharedPreferences("lanrevan", Context.MODE_PRIVATE);
    }
}
