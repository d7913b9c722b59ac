/*
 * Fetches this device's status from the server and applies the member, credential, secret, plan
 * and payment fields to the session and to the "lanrevan" shared preferences. It then serves
 * the cached payment data to callers. refresh is the only path that fetches status. It holds
 * FETCH_LOCK, so concurrent callers share one request and reuse a snapshot younger than 2 seconds.
 * refreshAsync and refreshCredentialAsync move work onto a background thread, each guarded by its
 * own volatile flag. The payment getters return stored values only while the cache carries today's
 * UTC date. channels and selectedChannel build the pay channel list from stored JSON and fall back
 * to one BSC entry.
 */
package com.lanrevan.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.lanrevan.app.ad.AdManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * device_status 访问与缓存。
 */
public final class DeviceService {

    /**
     * Counts successful network fetches in this process; snapshot reuse inside refresh does not
     * increment it.
     */
    private static final AtomicInteger fetchCount = new AtomicInteger();
    /**
     * Set while a refreshAsync thread is alive, so repeated calls return at once instead of
     * starting more threads. It is cleared in finally even when the fetch throws.
     */
    private static volatile boolean refreshing;

    public static final String TAG = "PayCache";

    private DeviceService() {}

    /**
     * The last applied status and the elapsedRealtime value when it was stored; both are read and
     * written only under FETCH_LOCK.
     */
    private static JSONObject lastSnapshot;
    private static long lastFetchElapsed;
    private static final Object FETCH_LOCK = new Object();

    /**
     * Starts a background refresh and returns at once. Failures are only logged with the elapsed
     * time, so the caller gets neither a result nor an error.
     */
    public static void refreshAsync(final Context ctx) {
        if (refreshing) return;
        refreshing = true;
        new Thread(new Runnable() { public void run() {
            long ms = SystemClock.elapsedRealtime();
            try {
                refresh(ctx);
                Log.i(TAG, "prefetch ok in " + (SystemClock.elapsedRealtime() - ms) + "ms (fetches=" + fetchCount.get() + ")");
            } catch (Throwable e) {
                Log.w(TAG, "prefetch failed in " + (SystemClock.elapsedRealtime() - ms) + "ms: " + e.getMessage());
            } finally {
                refreshing = false;
            }
        } }, "device-refresh").start();
    }

    /**
     * The lock serializes fetches: a caller that waited on it sees the snapshot just stored and
     * reuses it if it is under 2000 ms old. For example, a fetch stored at 10,000 ms and asked
     * again at 11,500 ms gives age 1500, so no request is sent. elapsedRealtime keeps wall-clock
     * changes out of the window.
     */
    public static JSONObject refresh(Context ctx) throws Api.ApiException {
        synchronized (FETCH_LOCK) {
            long now = SystemClock.elapsedRealtime();
            if (lastSnapshot != null && now - lastFetchElapsed < 2000) {
                Log.i(TAG, "device_status dedup, reuse snapshot age=" + (now - lastFetchElapsed) + "ms (fetches=" + fetchCount.get() + ")");
                return lastSnapshot;
            }
            long ms = SystemClock.elapsedRealtime();
            JSONObject r = Api.deviceStatus(
                    Session.deviceCode(), Session.deviceSecret(), DeviceIdentity.androidId(ctx));
            // apply runs before the snapshot is stored. If deviceStatus throws, the previous
            // snapshot and timestamp stay as they were, and the next call fetches again.
            apply(ctx, r);
            lastSnapshot = r;
            // The timestamp is taken after apply, so the 2-second reuse window starts once the
            // status has been written.
            lastFetchElapsed = SystemClock.elapsedRealtime();
            int n = fetchCount.incrementAndGet();
            Log.i(TAG, "device_status ok in " + (SystemClock.elapsedRealtime() - ms) + "ms (fetches=" + n + ")");
            return r;
        }
    }

    public static int sessionFetchCount() { return fetchCount.get(); }

    private static volatile boolean refreshingCredential;

    /** 后台续期 credential，并重新应用 P2P 限制。 */
    public static void refreshCredentialAsync(final Context ctx) {
        // Same single-thread guard as refreshAsync, with a separate flag, so a status refresh and
        // a credential renewal can run at the same time.
        if (refreshingCredential) return;
        refreshingCredential = true;
        new Thread(new Runnable() { public void run() {
            try {
                // Renews only the credential; member and payment data are untouched. An empty
                // credential field keeps the current one, but the P2P limit is reapplied either
                // way, and any failure is swallowed.
                JSONObject r = Api.deviceCredential(Session.deviceCode(), Session.deviceSecret());
                String cred = r.optString("credential", "");
                if (cred.length() > 0) Session.setCredential(cred);
                P2P.reapplyLimit();
            } catch (Throwable ignored) {
            } finally {
                refreshingCredential = false;
            }
        } }, "device-credential").start();
    }

    /** 有效期小于 7 天时后台续期。 */
    public static void maybeRefreshCredential(Context ctx) {
        // Renews when there are no claims or fewer than 604,800 seconds (7 days) remain. For
        // example, 700,000 s left returns early and 600,000 s left renews; an expired credential
        // gives a negative difference and also renews.
        Credential.Claims c = Session.claims();
        long now = ClockSync.nowSeconds();
        if (c != null && c.expireEpoch - now >= 7 * 24 * 3600) return;   // 还新
        refreshCredentialAsync(ctx);
    }

    /**
     * Sends the transaction hash and applies the response exactly like a status refresh. It
     * bypasses the reuse snapshot, so lastSnapshot can be older than the state written here.
     */
    public static JSONObject unlock(Context ctx, String txHash) throws Api.ApiException {
        JSONObject r = Api.devicePayUnlock(Session.deviceCode(), Session.deviceSecret(), txHash);
        apply(ctx, r);
        return r;
    }

    /**
     * Not gated by the daily pay cache; it returns whatever the last plan object stored, or empty
     * before any.
     */
    public static String planPrice(Context ctx) {
        return prefs(ctx).getString("plan_price", "");
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. The UTC
     * zone makes the day change at UTC midnight whatever the device's zone.
     */
    public static String utcToday() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** 当日缓存对 UTC 今日有效。 */
    public static boolean isPayCacheValid(Context ctx) {
        // Valid only when an amount is stored and pay_cache_day equals today's UTC date. apply
        // removes that stamp when amount or day came back empty, so such a response reads as
        // invalid.
        SharedPreferences sp = prefs(ctx);
        String amt = sp.getString("pay_amount", "");
        String cacheDay = sp.getString("pay_cache_day", "");
        return amt != null && amt.length() > 0 && utcToday().equals(cacheDay);
    }

    public static boolean hasTodayPay(Context ctx) {
        // Needs both a valid cache and a non-empty address; payAddress itself already returns ""
        // when the cache is invalid.
        return isPayCacheValid(ctx) && payAddress(ctx).length() > 0;
    }

    public static String payAmount(Context ctx) {
        // This getter and the pay getters below return "" rather than stale values once the UTC
        // day changes, until a new payment object is applied.
        return isPayCacheValid(ctx) ? prefs(ctx).getString("pay_amount", "") : "";
    }

    public static String paySuffix(Context ctx) {
        return isPayCacheValid(ctx) ? prefs(ctx).getString("pay_suffix", "") : "";
    }

    public static String payDay(Context ctx) {
        return isPayCacheValid(ctx) ? prefs(ctx).getString("pay_day", "") : "";
    }

    public static String payAmountWei(Context ctx) {
        return isPayCacheValid(ctx) ? prefs(ctx).getString("pay_amount_wei", "") : "";
    }

    public static String usdtContract() {
        // Fixed contract value used only by the fallback BSC channel in channels().
        return "0x55d398326f99059fF775485246999027B3197955";
    }

    /**
     * The defaults 30 and "device_30" match the ones apply writes when the plan object lacks these
     * fields.
     */
    public static int planDays(Context ctx) { return prefs(ctx).getInt("plan_days", 30); }
    public static String planId(Context ctx) { return prefs(ctx).getString("plan_id", "device_30"); }
    public static String payAddress(Context ctx) {
        return isPayCacheValid(ctx) ? prefs(ctx).getString("pay_address", "") : "";
    }
    /** 链展示名 (pay_chain)。 */
    public static String payChain(Context ctx) {
        // Unlike the other pay fields, this is not gated by the daily cache, so it can outlive the
        // amount and address.
        return prefs(ctx).getString("pay_chain", "BSC (BEP20)");
    }

    // ===== 多链支付通道 =====

    public static final String CHANNEL_BSC_USDT = "bsc_usdt";

    /** 当前已缓存的可用通道；为空时回落 BSC 兜底。 */
    public static List<Models.PayChannel> channels(Context ctx) {
        // Parses the pay_channels JSON written by apply and skips non-object entries. A parse
        // failure stops the loop, keeping any entries already added.
        List<Models.PayChannel> out = new ArrayList<Models.PayChannel>();
        String raw = prefs(ctx).getString("pay_channels", "");
        if (raw != null && raw.length() > 0) {
            try {
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject it = arr.optJSONObject(i);
                    if (it != null) out.add(Models.PayChannel.from(it));
                }
            } catch (Throwable ignored) { }
        }
        if (!out.isEmpty()) return out;
        Models.PayChannel bsc = new Models.PayChannel();
        bsc.key = CHANNEL_BSC_USDT;
        bsc.network = "bsc";
        bsc.chain = "BSC";
        bsc.chainLabel = "BSC (BEP20)";
        bsc.chainId = 56;
        bsc.token = "USDT";
        // The fallback address comes from payAddress, so it is empty whenever the daily pay cache
        // is not valid.
        bsc.address = payAddress(ctx);
        bsc.contract = usdtContract();
        bsc.decimals = 18;
        bsc.minConfirm = 15;
        bsc.enabled = true;
        out.add(bsc);
        return out;
    }

    /** 当前选中的通道；否则优先 BSC USDT，再取第一个可用项。 */
    public static Models.PayChannel selectedChannel(Context ctx) {
        // Three passes in priority order, each skipping disabled channels. For example, a stored
        // key whose channel is disabled, with bsc_usdt enabled, returns the bsc_usdt channel. The
        // built-in fallback is enabled, so null needs a stored list where every channel is
        // disabled.
        List<Models.PayChannel> all = channels(ctx);
        String selected = prefs(ctx).getString("pay_channel_key", "");
        for (Models.PayChannel c : all) {
            if (c.enabled && c.key.equals(selected)) return c;
        }
        for (Models.PayChannel c : all) {
            if (c.enabled && CHANNEL_BSC_USDT.equals(c.key)) return c;
        }
        for (Models.PayChannel c : all) {
            if (c.enabled) return c;
        }
        return null;
    }

    public static void setSelectedChannel(Context ctx, String key) {
        // A null key is stored as an empty string.
        prefs(ctx).edit().putString("pay_channel_key", key == null ? "" : key).apply();
    }

    private static void apply(Context ctx, JSONObject r) {
        if (r == null) return;
        // The old active flag and secret are captured before updateMember and setDeviceSecret run,
        // so the comparison below can see the change.
        boolean wasActive = Session.member().active;
        String oldSecret = Session.deviceSecret();
        Session.updateMember(Models.MemberInfo.from(r));
        String cred = r.optString("credential", "");
        if (cred.length() > 0) Session.setCredential(cred);
        // Reapplied after the member and credential updates so the limit reflects the new state.
        P2P.reapplyLimit();

        String newSecret = r.optString("device_secret", "");
        if (newSecret.length() > 0) Session.setDeviceSecret(newSecret);
        // Ads are prefetched only when a non-empty new secret differs from the old one, or when
        // the active flag flipped. A response without device_secret never triggers it through the
        // first condition.
        if ((newSecret.length() > 0 && !newSecret.equals(oldSecret))
                || Session.member().active != wasActive) {
            AdManager.prefetchAfterCurrent(ctx.getApplicationContext());
        }

        JSONObject plan = r.optJSONObject("plan");
        // When the plan object is absent, the previously stored plan values are kept.
        if (plan != null) {
            prefs(ctx).edit()
                    .putString("plan_price", plan.optString("price_usdt", ""))
                    .putInt("plan_days", plan.optInt("days", 30))
                    .putString("plan_id", plan.optString("plan_id", "device_30"))
                    .apply();
        }
        JSONObject pay = r.optJSONObject("payment");
        // Any payment object overwrites every pay key: missing fields become "" and a missing
        // chain becomes the BSC default. A payment object without channels therefore clears
        // pay_channels, and channels() falls back to BSC.
        if (pay != null) {
            String amt = pay.optString("pay_amount", "");
            String day = pay.optString("pay_day", "");
            String addr = pay.optString("receive_address", "");
            JSONArray channelsArr = pay.optJSONArray("channels");
            SharedPreferences.Editor e = prefs(ctx).edit()
                    .putString("pay_address", addr)
                    .putString("pay_chain", pay.optString("chain", "BSC (BEP20)"))
                    .putString("pay_amount", amt)
                    .putString("pay_amount_wei", pay.optString("pay_amount_wei", ""))
                    .putString("pay_suffix", pay.optString("pay_suffix", ""))
                    .putString("pay_day", day)
                    .putString("pay_channels",
                            channelsArr != null ? channelsArr.toString() : "");
            // The stamp is the device's UTC date at the time of storing, not the server's pay_day;
            // it requires both amount and day to be non-empty.
            if (amt.length() > 0 && day.length() > 0) e.putString("pay_cache_day", utcToday());
            else e.remove("pay_cache_day");
            e.apply();
            // Only the first 10 characters of the address are logged.
            Log.i(TAG, "pay cache stored: day=" + day + " cacheDay=" + utcToday()
                    + " amount=" + amt + " addr=" + (addr.length() > 10 ? addr.substring(0, 10) + "…" : addr));
        }
    }

    /**
     * The same preferences file is used by DownloadQuota, whose keys carry q-prefixes.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("lanrevan", Context.MODE_PRIVATE);
    }
}
