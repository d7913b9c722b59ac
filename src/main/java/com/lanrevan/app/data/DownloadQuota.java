/*
 * Tracks download quota on the server. A quota is reserved before a download, the server gid is
 * remembered against the local info hash, and the gid is later released with a purge. Releases go
 * through a persistent queue in the shared preferences. enqueue writes qpend, qnext and qtry keys,
 * and a single worker thread guarded by LOCK and workerRunning purges every due entry, backing off
 * failures exponentially. reconcileAsync compares the server's gid list with unfinished tasks in
 * "p2p_tasks" and queues every gid without a live task. Hash keys are trimmed and lowercased so
 * lookups ignore case.
 */
package com.lanrevan.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下载配额：预约 -> 绑定 gid -> 释放 (purge)。
 */
public final class DownloadQuota {

    /**
     * The same file DeviceService writes, so all keys here carry one of the q-prefixes below.
     */
    private static final String PREF = "lanrevan";
    /**
     * Key layout: qgid:<hash> maps to a gid, qpend:<gid> to its hash or "", qtry:<gid> to the
     * failed attempt count, and qnext:<gid> to the epoch milliseconds of the next try.
     */
    private static final String GID_PREFIX = "qgid:";
    private static final String PENDING_PREFIX = "qpend:";
    private static final String ATTEMPT_PREFIX = "qtry:";
    private static final String NEXT_PREFIX = "qnext:";
    private static final String TAG = "QuotaRelease";
    /**
     * Backoff delay is 30 s × 2^(attempts−1), capped at 30 minutes.
     */
    private static final long RETRY_BASE_MS = 30_000L;
    private static final long RETRY_MAX_MS = 30L * 60L * 1000L;

    private static final Object LOCK = new Object();
    /**
     * Read and written only under LOCK, so at most one release thread runs at a time.
     */
    private static boolean workerRunning;
    /**
     * Set under LOCK when a call finds the worker running; the worker then runs one more pass, so
     * entries queued after its key snapshot are not left waiting.
     */
    private static boolean passRequested;

    private DownloadQuota() {}

    /** quota_reserve。 */
    public static JSONObject authorize(Context ctx, String magnet, String title) throws Api.ApiException {
        // Without a device secret, a blocking status refresh runs first. Its failure is ignored,
        // so the reservation may still be sent without a secret.
        if (Session.deviceSecret() == null || Session.deviceSecret().length() == 0) {
            try { DeviceService.refresh(ctx); } catch (Throwable ignored) {}
        }
        return Api.quotaReserve(magnet, title);
    }

    /** 绑定本地 hash 与 gid。 */
    public static void bind(Context ctx, String hash, String gid) {
        // Empty inputs are ignored; a later bind for the same hash overwrites the earlier gid.
        if (hash == null || hash.length() == 0 || gid == null || gid.length() == 0) return;
        prefs(ctx).edit().putString(GID_PREFIX + norm(hash), gid).apply();
    }

    /** 按 hash 查出绑定的 gid 并释放配额。 */
    public static void releaseAsync(Context ctx, String hash) {
        if (hash == null || hash.length() == 0) return;

        String mapKey = GID_PREFIX + norm(hash);
        SharedPreferences sp = prefs(ctx);
        String gid = sp.getString(mapKey, "");
        // Does nothing when no gid is bound. The mapping is not removed here; clearPending removes
        // it only after the purge succeeds.
        if (gid == null || gid.length() == 0) return;
        enqueue(ctx, gid, norm(hash));
    }

    /** 按 gid 直接释放配额。 */
    public static void releaseGidAsync(Context ctx, String gid) {
        if (gid == null || gid.length() == 0) return;
        // Queued with an empty hash, so a successful purge leaves any qgid mapping to this gid in
        // place.
        enqueue(ctx, gid, "");
    }

    /** 同步服务端 gid 与本地任务，释放孤立的 gid。 */
    public static void reconcileAsync(final Context c) {
        new Thread(new Runnable() { public void run() {
            try {
                if (Session.deviceSecret() == null || Session.deviceSecret().length() == 0) {
                    try { DeviceService.refresh(c); } catch (Throwable ignored) {}
                }
                JSONObject r = Api.quotaTasks();
                JSONArray arr = (r == null) ? null : r.optJSONArray("gids");
                // A missing gid list ends quietly, but finally still starts a pass over already
                // queued releases.
                if (arr == null) return;

                SharedPreferences sp = prefs(c);
                Map<String, String> gidToHash = gidToHash(sp);
                Set<String> alive = localTaskHashes(c);

                List<String> server = new ArrayList<String>();
                for (int i = 0; i < arr.length(); i++) {
                    String g = arr.optString(i, "").trim();
                    // Blank entries from the server list are dropped.
                    if (g.length() > 0) server.add(g);
                }

                int enq = 0;
                for (String g : server) {
                    String hash = gidToHash.get(g);
                    // A gid is skipped only when its bound hash belongs to an unfinished local
                    // task; unknown gids and gids of finished or missing tasks are queued. For
                    // example, server [a, b] with a bound to a live hash and b unbound queues only
                    // b.
                    if (hash != null && hash.length() > 0 && alive.contains(hash)) continue;
                    enqueue(c, g, hash == null ? "" : hash);
                    enq++;
                }
                if (enq > 0) {
                    Log.i(TAG, "reconcile: enqueue purge for " + enq
                            + " orphan gid(s), server=" + server.size()
                            + " localTasks=" + alive.size());
                } else {
                    Log.i(TAG, "reconcile: no orphan gid, server=" + server.size());
                }
            } catch (Throwable t) {
                Log.w(TAG, "reconcile failed: " + t);
            } finally {
                // Runs in finally, so queued releases still make progress when listing the
                // server's tasks fails.
                retryPendingAsync(c);
            }
        } }, "quota-reconcile").start();
    }

    /** 扫描 pending 释放队列。 */
    public static void retryPendingAsync(final Context c) {
        final SharedPreferences sp = prefs(c);
        // The check and the set of workerRunning happen under LOCK so two callers cannot both
        // start a worker; a call that finds one running asks it for another pass. Nothing in this
        // class schedules a later pass, so entries still backing off wait for the next call.
        synchronized (LOCK) {
            if (!hasPending(sp)) return;
            if (workerRunning) { passRequested = true; return; }
            workerRunning = true;
        }
        new Thread(new Runnable() { public void run() {
            boolean again = true;
            try {
                while (again) {
                    runPass(c);
                    synchronized (LOCK) {
                        again = passRequested;
                        passRequested = false;
                        if (!again) workerRunning = false;
                    }
                }
            } finally {
                if (again) synchronized (LOCK) { workerRunning = false; }
            }
        } }, "quota-release").start();
    }

    private static void enqueue(Context c, String gid, String hash) {
        SharedPreferences sp = prefs(c);
        String k = gid.trim();
        if (k.length() == 0) return;
        synchronized (LOCK) {
            SharedPreferences.Editor e = sp.edit();
            String pendKey = PENDING_PREFIX + k;
            // Idempotent: an existing pending entry keeps its hash, attempt count and next time. A
            // new entry gets next 0, so it is due at once.
            if (!sp.contains(pendKey)) {
                e.putString(pendKey, hash == null ? "" : hash);
                e.putLong(NEXT_PREFIX + k, 0L);
                e.putInt(ATTEMPT_PREFIX + k, 0);
            }
            e.apply();
        }
        retryPendingAsync(c);
    }

    private static void runPass(Context c) {
        SharedPreferences sp = prefs(c);
        List<String> due = new ArrayList<String>();
        // Only the key snapshot is taken under LOCK. The purge calls run outside it, so enqueue is
        // not blocked during network calls; entries added after this snapshot go out with the
        // pass that enqueue asks the worker for.
        synchronized (LOCK) {
            for (Map.Entry<String, ?> en : sp.getAll().entrySet()) {
                String k = en.getKey();
                if (k.startsWith(PENDING_PREFIX)) due.add(k.substring(PENDING_PREFIX.length()));
            }
        }
        long now = System.currentTimeMillis();
        for (String gid : due) {
            long next = sp.getLong(NEXT_PREFIX + gid, 0L);
            // Entries still backing off are skipped in this pass.
            if (next > now) continue;
            String hash = sp.getString(PENDING_PREFIX + gid, "");
            try {
                Api.downloadAction(gid, "purge");
                clearPending(sp, gid, hash);
                Log.i(TAG, "purge ok gid=" + shorten(gid) + " hash=" + shorten(hash));
            } catch (Throwable t) {
                // Example: attempt 1 waits 30 s and attempt 2 waits 60 s. Attempt 7 gives
                // 1,920,000 ms, which the cap cuts to 1,800,000. Capping the shift at 10 keeps the
                // multiplication from overflowing.
                int attempts = sp.getInt(ATTEMPT_PREFIX + gid, 0) + 1;
                long delay = Math.min(RETRY_MAX_MS,
                        RETRY_BASE_MS * (1L << Math.min(attempts - 1, 10)));
                synchronized (LOCK) {
                    sp.edit()
                            .putInt(ATTEMPT_PREFIX + gid, attempts)
                            .putLong(NEXT_PREFIX + gid, System.currentTimeMillis() + delay)
                            .apply();
                }
                Log.w(TAG, "purge failed gid=" + shorten(gid) + " attempts=" + attempts
                        + " retryIn=" + delay + "ms: " + t);
            }
        }
    }

    private static void clearPending(SharedPreferences sp, String gid, String hash) {
        synchronized (LOCK) {
            SharedPreferences.Editor e = sp.edit()
                    .remove(PENDING_PREFIX + gid)
                    .remove(NEXT_PREFIX + gid)
                    .remove(ATTEMPT_PREFIX + gid);
            // The qgid mapping is removed only if it still points to this gid, so a newer bind of
            // the same hash to another gid survives.
            if (hash != null && hash.length() > 0
                    && gid.equals(sp.getString(GID_PREFIX + hash, ""))) {
                e.remove(GID_PREFIX + hash);
            }
            e.apply();
        }
    }

    private static boolean hasPending(SharedPreferences sp) {
        // Scans the whole preferences map on every call.
        for (String k : sp.getAll().keySet()) if (k.startsWith(PENDING_PREFIX)) return true;
        return false;
    }

    /**
     * Inverts the qgid mappings. If two hashes point to the same gid, whichever entry the map
     * yields last wins.
     */
    private static Map<String, String> gidToHash(SharedPreferences sp) {
        Map<String, String> m = new HashMap<String, String>();
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            String k = e.getKey();
            if (!k.startsWith(GID_PREFIX)) continue;
            String gid = String.valueOf(e.getValue());
            if (gid.length() > 0) m.put(gid, k.substring(GID_PREFIX.length()));
        }
        return m;
    }

    /**
     * Reads the p2p_tasks layout of count, fin_i and hash_i. Finished tasks are left out, so their
     * gids count as orphans. On a read failure, the hashes collected so far are returned, which
     * may be none.
     */
    private static Set<String> localTaskHashes(Context c) {
        Set<String> out = new HashSet<String>();
        try {
            SharedPreferences sp = c.getApplicationContext()
                    .getSharedPreferences("p2p_tasks", Context.MODE_PRIVATE);
            int n = sp.getInt("count", 0);
            for (int i = 0; i < n; i++) {
                boolean fin = sp.getBoolean("fin_" + i, false);
                if (fin) continue;
                String h = sp.getString("hash_" + i, "");
                if (h != null && h.length() > 0) out.add(norm(h));
            }
        } catch (Throwable t) {
            Log.w(TAG, "read local tasks failed: " + t);
        }
        return out;
    }

    private static String norm(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.US); }

    private static String shorten(String s) {
        if (s == null) return "";
        // Log form: the first 12 characters followed by an ellipsis.
        return s.length() <= 12 ? s : s.substring(0, 12) + "…";
    }

    /** 从 hash 和名称生成 magnet。 */
    public static String magnetForHash(String hash, String name) {
        // The hash is inserted as given. The name is URL-encoded, which turns spaces into '+', and
        // an encoding failure simply leaves out dn.
        if (hash == null || hash.length() == 0) return "";
        String m = "magnet:?xt=urn:btih:" + hash;
        if (name != null && name.length() > 0) {
            try {
                m += "&dn=" + URLEncoder.encode(name, "UTF-8");
            } catch (Throwable ignored) {}
        }
        return m;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
