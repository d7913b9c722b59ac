/*
 * Limits how many offline-pack items may be downloaded, tracks each allowed download as a pending
 * record in preferences, and reports that queue to the server later. tryConsume checks a
 * per-session count and a remaining count (server status or a cached value, minus pending records)
 * before writing a pending record. commit adds the torrent hash to a record and cancel removes it.
 * reconcileAsync posts every pending record through Api, drops the ones the server answered,
 * stores the new remaining count and flags items the server reports as "exceeded". watchStall
 * flags downloads with no progress after 45 seconds, and noteFor turns both kinds of flag into a
 * note.
 */
package com.lanrevan.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线包条目的下载定额管理：本地消耗定额、写入待协调队列、向服务端协调、
 * 登记服务端判定超额的条目，并在下载约 45s 仍无进度时提示停滞。
 *
 * 本地限额：可用 = 剩余下载数 - 待协调条目数，单会话累计上限 MAX_PER_SESSION。
 */
public final class OfflineQuota {
    private static final String TAG = "OfflineQuota";
    private static final String PREF = "offline_quota";
    /**
     * These prefixes share one preference file with the "cached_remaining" int; pendingCount and
     * pendingEntries find records only by this prefix.
     */
    private static final String KEY_PENDING = "pending:";   // pending:{taskKey} -> JSON
    /**
     * Stored keys are lowercased in markExceeded so that noteFor can match them
     * case-insensitively.
     */
    private static final String KEY_EXCEEDED = "exceeded:"; // exceeded:{hash 或 item_id} -> title
    /**
     * Written by watchStall with the hash lowercased.
     */
    private static final String KEY_STALLED = "stalled:";   // stalled:{info_hash} -> title
    /** 单次应用会话内最多消耗几条离线定额。 */
    public static final int MAX_PER_SESSION = 2;
    /**
     * Delay in milliseconds before watchStall checks a download, which is 45 seconds.
     */
    private static final long STALL_MS = 45_000L;

    /**
     * Worker threads post their user messages through this handler so they run on the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Static and not persisted, so it is 0 after every process start until tryConsume raises it;
     * only resetSession and cancel lower it.
     */
    private static int sessionUsed;

    private OfflineQuota() {}

    /** 清零本次会话累计。 */
    public static void resetSession() { sessionUsed = 0; }

    /**
     * 消耗离线包条目的下载定额：达上限（本地剩余/会话）就 toast 并返回 null；
     * 放行则写入待协调队列，返回 taskKey。
     */
    public static synchronized String tryConsume(Context context, Models.ContentItem item) {
        // A null item or an item without a magnet is refused with no message.
        if (item == null || item.magnet == null || item.magnet.length() == 0) return null;
        for (Map.Entry<String, String> entry : pendingEntries(context)) {
            // 同一条目已在待协调队列中则拒绝重复消耗。
            try {
                JSONObject old = new JSONObject(entry.getValue());
                // Items with a null id never match here and so skip the duplicate check; records
                // that fail to parse are skipped by the catch.
                if (item.id != null && item.id.equals(old.optString("item_id", ""))) {
                    Ui.toast(context, I18n.tr("offq_err_in_queue"));
                    return null;
                }
            } catch (Throwable ignore) {}
        }
        int baseRemaining = baseRemaining(context);
        int pending = pendingCount(context);
        int perSession = MAX_PER_SESSION - sessionUsed;
        // Example: 3 remaining and 2 pending give perDay 1, which is allowed; 2 remaining and 2
        // pending give 0, which is refused. This is checked before the session cap, so its message
        // wins when both are used up.
        int perDay = baseRemaining - pending;   // 已知剩余扣掉待协调
        if (perDay <= 0) {
            Ui.toast(context, I18n.tr("offq_err_quota_used"));
            return null;
        }
        if (perSession <= 0) {
            // The session limit is passed as the message argument.
            Ui.toast(context, I18n.tr("offq_err_session_limit", MAX_PER_SESSION));
            return null;
        }
        // The key is "off-" followed by the 32 hex characters of a random UUID with its dashes
        // removed.
        String taskKey = "off-" + UUID.randomUUID().toString().replace("-", "");
        JSONObject record = new JSONObject();
        try {
            record.put("task_key", taskKey);
            record.put("item_id", item.id == null ? "" : item.id);
            record.put("title", item.title == null ? "" : item.title);
            record.put("hash", "");  // 由 commit 补记
            // Seconds since the epoch.
            record.put("downloaded_at", System.currentTimeMillis() / 1000L);
        } catch (Exception ignore) {}
        // apply writes to disk asynchronously, but the in-memory preferences see the record at
        // once, so pendingCount counts it on the next call.
        prefs(context).edit().putString(KEY_PENDING + taskKey, record.toString()).apply();
        sessionUsed += 1;
        // Updated only for the log line below.
        pending += 1;
        Log.i(TAG, "offline consume task=" + taskKey + " base=" + baseRemaining
                + " pending=" + pending + " session=" + sessionUsed);
        return taskKey;
    }

    /** 为待协调记录补记本次下载的 hash。 */
    public static synchronized void commit(Context context, String taskKey, String hash) {
        // Unknown or already reconciled keys are ignored, so a late commit never recreates a
        // removed record.
        if (taskKey == null || taskKey.length() == 0) return;
        SharedPreferences prefs = prefs(context);
        String raw = prefs.getString(KEY_PENDING + taskKey, "");
        if (raw.length() == 0) return;
        try {
            JSONObject record = new JSONObject(raw);
            record.put("hash", hash == null ? "" : hash);
            prefs.edit().putString(KEY_PENDING + taskKey, record.toString()).apply();
        } catch (Exception ignore) {}
    }

    /** 作废待协调记录，归还会话定额。 */
    public static synchronized void cancel(Context context, String taskKey) {
        if (taskKey == null || taskKey.length() == 0) return;
        prefs(context).edit().remove(KEY_PENDING + taskKey).apply();
        // Returns one session use and never drops below zero; the day count recovers only because
        // the pending record is gone.
        if (sessionUsed > 0) sessionUsed -= 1;
    }

    /**
     * Counts keys with the pending prefix across every entry in the preference file.
     */
    public static int pendingCount(Context context) {
        int count = 0;
        Map<String, ?> all = prefs(context).getAll();
        for (String key : all.keySet()) if (key.startsWith(KEY_PENDING)) count += 1;
        return count;
    }

    /**
     * 把所有待协调条目提交服务端，刷新剩余配额、登记 exceeded。
     * 后台线程执行；请求失败时队列原样保留等下次。
     */
    public static void reconcileAsync(Context context) {
        // The application context is captured so the worker thread holds no shorter-lived context.
        Context app = context.getApplicationContext();
        // Returns early without starting a thread when the queue is empty.
        if (pendingCount(app) == 0) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    List<Map.Entry<String, String>> entries = pendingEntries(app);
                    if (entries.isEmpty()) return;
                    JSONArray array = new JSONArray();
                    List<String> keys = new ArrayList<String>();
                    for (Map.Entry<String, String> entry : entries) {
                        // Values are the JSON written by tryConsume or commit; a value that fails
                        // to parse throws, and the catch below keeps the whole queue.
                        array.put(new JSONObject(entry.getValue()));
                        keys.add(entry.getKey());
                    }
                    // The batch id is "b-" followed by the current milliseconds.
                    JSONObject result = Api.offlineReconcile("b-" + System.currentTimeMillis(), array.toString());
                    JSONArray results = result == null ? null : result.optJSONArray("results");
                    List<String> handled = new ArrayList<String>();
                    int exceeded = 0;
                    if (results != null) {
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject row = results.optJSONObject(i);
                            if (row == null) continue;
                            String taskKey = row.optString("task_key", "");
                            String status = row.optString("status", "");
                            // Every answered task_key is queued for removal whatever its status,
                            // while tasks the server did not list stay pending for the next round.
                            handled.add(taskKey);
                            if ("exceeded".equals(status)) {
                                exceeded += 1;
                                // The pending record is still readable here because the removals
                                // are applied only after this loop.
                                markExceeded(app, taskKey, pendingValue(app, taskKey));
                            }
                        }
                    }
                    SharedPreferences.Editor editor = prefs(app).edit();
                    for (String taskKey : handled) editor.remove(KEY_PENDING + taskKey);
                    JSONObject today = result == null ? null : result.optJSONObject("today");
                    if (today != null) {
                        // -1 marks a missing value; only a non-negative count is cached, and
                        // baseRemaining falls back to that cache when no server status is known.
                        int remaining = today.optInt("downloads_remaining", -1);
                        // 以服务端返回的剩余数同步会话配额。
                        Session.updateDownloadsRemaining(remaining, today.optInt("downloads_limit", -1));
                        if (remaining >= 0) editor.putInt("cached_remaining", remaining);
                    }
                    // Under the class lock, so a commit never writes back a record removed here.
                    synchronized (OfflineQuota.class) { editor.apply(); }
                    // The exceeded count is posted to the main looper as a single message.
                    if (exceeded > 0) {
                        final int count = exceeded;
                        MAIN.post(new Runnable() {
                            @Override public void run() {
                                Ui.toast(app, I18n.tr("offq_reconcile_exceeded", count));
                            }
                        });
                    }
                    Log.i(TAG, "reconcile ok removed=" + handled.size() + " exceeded=" + exceeded);
                } catch (Throwable e) {
                    // If Api or JSON parsing fails, the queued removals are never applied and
                    // every pending record stays for the next call.
                    Log.w(TAG, "reconcile failed, keep queue: " + e);
                }
            }
        }, "offline-reconcile").start();
    }

    /** 条目（hash 或 item_id）的限额提示文本，无则空串。 */
    public static String noteFor(Context context, String hash) {
        if (hash == null || hash.length() == 0) return "";
        SharedPreferences prefs = prefs(context);
        // Normalized like the stored keys by trimming and lowercasing, which also matches entries
        // that were stored under an item_id.
        String key = hash.trim().toLowerCase(Locale.US);
        String exceeded = prefs.getString(KEY_EXCEEDED + key, "");
        String stalled = prefs.getString(KEY_STALLED + key, "");
        // When both flags are set, the combined note is returned instead of either single one.
        if (exceeded.length() > 0 && stalled.length() > 0) return I18n.tr("offq_note_both");
        if (exceeded.length() > 0) return I18n.tr("offq_note_exceeded");
        if (stalled.length() > 0) return I18n.tr("offq_note_stalled");
        return "";
    }

    /** 下载后看门狗：约 45s 仍无 metadata 无进度即登记停滞并提示。 */
    public static void watchStall(Context context, final String hash, final String title) {
        if (hash == null || hash.length() == 0) return;
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Each call sleeps on its own thread, so several downloads can be watched at
                    // once.
                    Thread.sleep(STALL_MS);
                    P2P engine = P2P.get(app);
                    P2P.Task current = null;
                    for (P2P.Task task : engine.tasks()) {
                        if (hash.equalsIgnoreCase(task.hash)) { current = task; break; }
                    }
                    // A missing task, a paused task, or one with metadata, any bytes done or a
                    // positive speed counts as progress, and nothing is recorded.
                    if (current == null || current.paused || current.hasMeta
                            || current.done > 0 || current.speed > 0) return;
                    // The key is lowercased but not trimmed, while noteFor trims before lookup.
                    prefs(app).edit().putString(KEY_STALLED + hash.toLowerCase(Locale.US),
                            title == null ? "" : title).apply();
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            Ui.toast(app, I18n.tr("offq_toast_stalled",
                                    title == null ? I18n.tr("offq_default_title") : title));
                        }
                    });
                } catch (Throwable e) {
                    Log.w(TAG, "stall watch failed: " + e);
                }
            }
        }, "offline-stall").start();
    }

    // ---------- 内部 ----------

    private static int baseRemaining(Context context) {
        Models.MemberInfo member = Session.member();
        // Uses the server value when status is known and non-negative, then the cached reconcile
        // value, and otherwise defaults to MAX_PER_SESSION, which is 2.
        if (Session.hasServerStatus() && member.downloadsRemaining >= 0) return member.downloadsRemaining;
        int cached = prefs(context).getInt("cached_remaining", -1);
        return cached >= 0 ? cached : MAX_PER_SESSION;
    }

    private static List<Map.Entry<String, String>> pendingEntries(Context context) {
        List<Map.Entry<String, String>> out = new ArrayList<Map.Entry<String, String>>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_PENDING)) {
                // The prefix is stripped so each entry key is a bare taskKey, and values are
                // turned into strings with String.valueOf.
                out.add(new AbstractMap.SimpleEntry<String, String>(
                        entry.getKey().substring(KEY_PENDING.length()), String.valueOf(entry.getValue())));
            }
        }
        return out;
    }

    private static String pendingValue(Context context, String taskKey) {
        return prefs(context).getString(KEY_PENDING + taskKey, "");
    }

    private static void markExceeded(Context context, String taskKey, String raw) {
        String hash = "";
        String title = "";
        try {
            JSONObject record = new JSONObject(raw);
            hash = record.optString("hash", "");
            // 无 hash 时退而用 item_id 登记。
            if (hash.length() == 0) hash = record.optString("item_id", "");
            title = record.optString("title", "");
        } catch (Throwable ignore) {}
        // A record that has neither a hash nor an item_id is not flagged.
        if (hash.length() == 0) return;
        prefs(context).edit().putString(KEY_EXCEEDED + hash.toLowerCase(Locale.US), title).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
