/*
 * Keeps app-wide session state in one private SharedPreferences file named lanrevan: device code
 * and secret, auth token, a cached backend member snapshot, a signed credential and the free-tier
 * speed cap. init must run first, because the accessors read the static prefs handle that it sets.
 * Member data is written by updateMember or updateDownloadsRemaining, which then run the
 * registered listeners, and member() rebuilds the snapshot with defaults for missing keys.
 * Validity checks combine the verified credential, ClockSync time and a 72-hour offline grace
 * window, and effectiveSpeedLimit chooses the speed cap from those results.
 */
package com.lanrevan.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/** 全局会话：设备码、会员缓存、API 线路、许可。 */
public final class Session {

    /**
     * Null until init runs; only updateDownloadsRemaining checks it, so other accessors called
     * before init throw NullPointerException.
     */
    private static SharedPreferences sp;
    /** App 唯一配置 API：构建期注入，运行期不可改。 */
    private static String defaultApiBase = "http://127.0.0.1:8000";
    /** 免费档速度上限（KB/s；0=不限速；仅非会员生效）。 */
    private static int freeSpeedKbps = 400;
    /**
     * Single-entry memo for claims(): the token verified last and its result, which is null when
     * verification failed; setCredential clears both.
     */
    private static String cachedToken = "";
    private static Credential.Claims cachedClaims;

    private Session() {}

    /**
     * The first call wins and later calls return at once because sp is already set; synchronized
     * so two threads cannot both pass the null check.
     */
    public static synchronized void init(Context ctx) {
        if (sp != null) return;
        Context app = ctx.getApplicationContext();
        sp = app.getSharedPreferences("lanrevan", Context.MODE_PRIVATE);
        // 清除旧安装缓存的历史线路：本版本仅允许 build 注入 api_base_default。
        sp.edit().remove("api_base").remove("api_bases").apply();
        // getIdentifier returns 0 when no string resource of that name exists, which keeps the
        // field's initial address; a resource that normalizes to empty also keeps it.
        int id = app.getResources().getIdentifier("api_base_default", "string", app.getPackageName());
        if (id != 0) {
            String def = normalizeBase(app.getString(id));
            if (def.length() > 0) defaultApiBase = def;
        }
        // The device code is rewritten to prefs on every first init, so deviceCode() returns
        // whatever DeviceIdentity.load produced.
        String code = DeviceIdentity.load(app);
        sp.edit().putString("device_code", code).apply();
        // A stored cap outside 0..102400 is clamped on load, e.g. -5 becomes 0, meaning unlimited.
        freeSpeedKbps = clampKbps(sp.getInt("free_speed_kbps", 400));
    }

    public static String deviceCode() { return sp.getString("device_code", ""); }

    /** 设备私钥（仅本机保存）。 */
    public static String deviceSecret() { return sp.getString("device_secret", ""); }

    /**
     * Null is stored as the empty string and other values are trimmed; setJwt and setCredential
     * follow the same rule.
     */
    public static void setDeviceSecret(String s) {
        sp.edit().putString("device_secret", s == null ? "" : s.trim()).apply();
    }

    public static String jwt() { return sp.getString("auth_token", ""); }

    public static void setJwt(String token) {
        sp.edit().putString("auth_token", token == null ? "" : token.trim()).apply();
    }

    public static String apiBase() { return defaultApiBase; }

    /**
     * Always a one-element array holding the same value as apiBase().
     */
    public static String[] apiBases() {
        return new String[]{ defaultApiBase };
    }

    /** 已写死，忽略。 */
    public static void setApiBase(String base) { }

    /** 已写死，忽略。 */
    public static void setApiBases(String bases) { }

    /** 已写死，忽略。 */
    public static void setPreferredBase(String base) { }

    private static String normalizeBase(String s) {
        String b = s == null ? "" : s.trim();
        if (b.length() == 0) return "";
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        if (!b.startsWith("http://") && !b.startsWith("https://")) b = "http://" + b;
        return b;
    }

    /**
     * Both clocks are saved so inGrace can prefer the boot-relative one, which is not moved by
     * changes to the system time.
     */
    public static void markServerOk() {
        sp.edit()
          .putLong("last_ok_wall", System.currentTimeMillis())
          .putLong("last_ok_elapsed", SystemClock.elapsedRealtime())
          .apply();
    }

    /**
     * 离线宽限窗口 72 小时：距上次服务器校验成功不超过 72 小时即在宽限内。
     * 先按 SystemClock.elapsedRealtime()（毫秒，不受改系统时间影响）判定，
     * 不满足时再按墙钟判定。
     */
    public static boolean inGrace() {
        final long wall = 72L * 3600 * 1000;
        long lastWall = sp.getLong("last_ok_wall", 0L);
        long lastElapsed = sp.getLong("last_ok_elapsed", 0L);
        // 1) 优先用 elapsedRealtime（与系统墙钟无关）
        if (lastElapsed > 0) {
            // Example: saved at 1,000,000 ms and now at 200,000,000 ms gives 199,000,000 ms, about
            // 55 hours, under the 259,200,000 ms window.
            long offlineMs = SystemClock.elapsedRealtime() - lastElapsed;
            if (offlineMs <= wall) return true;
        }
        // 2) 回退到墙钟判定
        if (lastWall > 0) {
            // Reached when no elapsed time was saved or the elapsed check failed; if markServerOk
            // never ran, both values are 0 and the result is false.
            return System.currentTimeMillis() - lastWall <= wall;
        }
        return false;
    }

    /** 缓存卡密状态并通知监听者。 */
    public static void updateMember(Models.MemberInfo m) {
        // A null snapshot writes nothing and notifies no one.
        if (m == null) return;
        // m_status_at records when the snapshot was written; hasServerStatus treats any non-zero
        // stamp as having backend data.
        sp.edit()
          .putString("m_status", m.status)
          .putString("m_expire", m.expireAt == null ? "" : m.expireAt)
          .putLong("m_remain", m.remainSec)
          .putBoolean("m_locked", m.locked)
          .putBoolean("m_active", m.active)
          .putInt("m_speed", m.speedLimit)
          .putInt("m_trial", m.trialDays)
          .putInt("m_dl_used", m.downloadsUsed)
          .putInt("m_dl_limit", m.downloadsLimit)
          .putInt("m_dl_remain", m.downloadsRemaining)
          // 活跃任务
          .putInt("m_task_used", m.tasksUsed)
          .putInt("m_task_limit", m.tasksLimit)
          .putInt("m_task_remain", m.tasksRemaining)
          // 后端权益快照
          .putInt("m_lim_dl", m.limitDownloadsPerDay)
          .putInt("m_lim_task", m.limitMaxActiveTasks)
          .putInt("m_lim_speed", m.limitSpeed)
          .putBoolean("m_ent_unlimited_dl", m.unlimitedDownloads)
          .putBoolean("m_ent_unlimited_task", m.unlimitedTasks)
          .putBoolean("m_ent_stream", m.streamWithoutQueue)
          .putBoolean("m_ent_nodes", m.switchNodes)
          .putBoolean("m_ent_engine", m.switchEngine)
          .putBoolean("m_ent_noads", m.noAds)
          // 账号 tier
          .putString("m_tier", m.tier)
          .putString("m_tier_label", m.tierLabel)
          .putInt("m_tier_ratio", m.tierRatio)
          .putString("m_tier_gate", m.tierGateMessage)
          .putLong("m_status_at", System.currentTimeMillis())
          .apply();
        // Listeners run on the caller's thread after apply(); a throwing listener is swallowed so
        // the rest still run, and the copy-on-write list lets listeners remove themselves while it
        // is iterated.
        for (Runnable r : memberListeners) {
            try { r.run(); } catch (Throwable ignored) {}
        }
    }

    /** 会员状态变更监听者。 */
    private static final CopyOnWriteArrayList<Runnable> memberListeners = new CopyOnWriteArrayList<>();

    public static void addMemberListener(Runnable r) {
        // A listener that is already registered is not added again, so it runs once per update.
        if (r != null && !memberListeners.contains(r)) memberListeners.add(r);
    }

    public static void removeMemberListener(Runnable r) {
        if (r != null) memberListeners.remove(r);
    }

    /**
     * Builds a new object on every call; with no cached data it reports status guest, locked true,
     * active false and tier normal with ratio 100.
     */
    public static Models.MemberInfo member() {
        Models.MemberInfo m = new Models.MemberInfo();
        m.status = sp.getString("m_status", "guest");
        m.expireAt = sp.getString("m_expire", "");
        m.remainSec = sp.getLong("m_remain", 0L);
        m.locked = sp.getBoolean("m_locked", true);
        m.active = sp.getBoolean("m_active", false);
        m.speedLimit = sp.getInt("m_speed", 262144);
        m.trialDays = sp.getInt("m_trial", 0);
        m.downloadsUsed = sp.getInt("m_dl_used", 0);
        m.downloadsLimit = sp.getInt("m_dl_limit", 0);
        // Remaining falls back to the limit read just above, so a cached limit of 5 with no
        // remaining key reports 5 remaining.
        m.downloadsRemaining = sp.getInt("m_dl_remain", m.downloadsLimit);
        m.tasksUsed = sp.getInt("m_task_used", 0);
        m.tasksLimit = sp.getInt("m_task_limit", 0);
        m.tasksRemaining = sp.getInt("m_task_remain", m.tasksLimit);
        // 权益快照
        m.limitDownloadsPerDay = sp.getInt("m_lim_dl", 0);
        m.limitMaxActiveTasks = sp.getInt("m_lim_task", 0);
        m.limitSpeed = sp.getInt("m_lim_speed", 0);
        m.unlimitedDownloads = sp.getBoolean("m_ent_unlimited_dl", false);
        m.unlimitedTasks = sp.getBoolean("m_ent_unlimited_task", false);
        m.streamWithoutQueue = sp.getBoolean("m_ent_stream", false);
        m.switchNodes = sp.getBoolean("m_ent_nodes", false);
        m.switchEngine = sp.getBoolean("m_ent_engine", false);
        m.noAds = sp.getBoolean("m_ent_noads", false);
        // 账号权益档
        m.tier = sp.getString("m_tier", "normal");
        // With no stored label, the label is derived from the tier already read.
        m.tierLabel = sp.getString("m_tier_label",
                Models.MemberInfo.tierLabelOf(m.tier));
        m.tierRatio = sp.getInt("m_tier_ratio", 100);
        m.tierGateMessage = sp.getString("m_tier_gate", "");
        return m;
    }

    /**
     * 缓存剩余下载次数与上限；小于 -1 的值不写入。
     */
    public static void updateDownloadsRemaining(int remaining, int limit) {
        if (sp == null) return;
        SharedPreferences.Editor e = sp.edit();
        // Values below -1 are skipped, so a call with (-2, 10) writes only the limit but still
        // notifies listeners.
        if (remaining >= -1) e.putInt("m_dl_remain", remaining);
        if (limit >= -1) e.putInt("m_dl_limit", limit);
        e.apply();
        for (Runnable r : memberListeners) {
            try { r.run(); } catch (Throwable ignored) {}
        }
    }

    /** 是否已拿到过后端会员状态。 */
    public static boolean hasServerStatus() {
        return sp.getLong("m_status_at", 0L) > 0L;
    }

    /** 后端缓存的会员状态是否有效（active 且未过期）。 */
    public static boolean serverMemberActive() {
        Models.MemberInfo m = member();
        if (!m.active) return false;
        long exp = serverExpireEpoch();
        // An expiry of 0 means missing or unparsable text and is treated as no expiry, so the
        // active flag alone decides.
        if (exp > 0 && System.currentTimeMillis() / 1000L >= exp) return false;
        return true;
    }

    /** 缓存的 expire_at(UTC 文本) -> epoch 秒；缺失返回 0。 */
    public static long serverExpireEpoch() {
        return parseUtc(sp.getString("m_expire", ""));
    }

    /** 后端 expire_at 按本地时区展示。 */
    public static String serverExpireTextLocal() {
        long exp = serverExpireEpoch();
        if (exp <= 0) return "-";
        // A new formatter is built per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        out.setTimeZone(TimeZone.getDefault());
        return out.format(new Date(exp * 1000L));
    }

    private static long parseUtc(String expireAt) {
        // Only the first 19 characters, the yyyy-MM-dd HH:mm:ss part, are parsed as UTC, so any
        // fraction or zone suffix is dropped; shorter text or any parse error gives 0.
        if (expireAt == null || expireAt.length() < 19) return 0L;
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date d = in.parse(expireAt.substring(0, 19));
            return d == null ? 0L : d.getTime() / 1000L;
        } catch (Throwable e) {
            return 0L;
        }
    }

    // ------------------------------------------------------------
    // 签名会员凭证缓存与过期判定。
    // ------------------------------------------------------------

    public static String credential() { return sp.getString("credential", ""); }

    public static void setCredential(String token) {
        sp.edit().putString("credential", token == null ? "" : token.trim()).apply();
        // Clearing the memo forces the next claims() call to verify the new token.
        cachedToken = "";
        cachedClaims = null;
    }

    /** 当前凭证的（已验证）payload；解析失败返回 null。 */
    public static Credential.Claims claims() {
        String token = credential();
        if (token.length() == 0) return null;
        // A null result is memoized too, so a token that failed verification is not checked again
        // until it changes.
        if (token.equals(cachedToken)) return cachedClaims;
        // Verification is bound to this device's code, so a token issued for another device yields
        // null here.
        Credential.Claims c = Credential.verify(token, deviceCode());
        cachedToken = token;
        cachedClaims = c;
        return c;
    }

    /**
     * 凭证已验签、未过期，且时间可信：ClockSync 可信，或仍在离线宽限内(inGrace)。
     * 过期判定在 ClockSync 可信时用其时间，否则用系统时间。
     */
    public static boolean credentialValid() {
        Credential.Claims c = claims();
        if (c == null) return false;
        long clientNow = ClockSync.isTrusted()
                ? ClockSync.nowSeconds() : System.currentTimeMillis() / 1000L;
        // Expiry is exclusive: at exactly expireEpoch the credential is already invalid.
        if (clientNow >= c.expireEpoch) return false;
        // Without a trusted ClockSync, an unexpired credential also needs the grace window, so
        // after 72 hours without markServerOk it fails.
        return ClockSync.isTrusted() || inGrace();
    }

    /** 凭证过期时间（本地时区展示）。 */
    public static String expireTextLocal() {
        long exp = expireEpoch();
        if (exp <= 0) return "-";
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        out.setTimeZone(TimeZone.getDefault());
        return out.format(new Date(exp * 1000L));
    }

    /** 凭证过期 epoch 秒；优先验签 claims，回退后端缓存。 */
    public static long expireEpoch() {
        Credential.Claims c = claims();
        // A verified credential's expiry wins; the backend's m_expire text is used only when there
        // are no claims.
        if (c != null) return c.expireEpoch;
        return parseUtc(sp.getString("m_expire", ""));
    }

    /** 凭证距过期剩余秒数（凭证无效返回 0）。 */
    public static long remainSeconds() {
        // Example: an expiry 10,000 s after the current time gives 10000; Math.max keeps the
        // result at 0 if the second clock read lands past expiry.
        if (!credentialValid()) return 0L;
        long clientNow = ClockSync.isTrusted()
                ? ClockSync.nowSeconds() : System.currentTimeMillis() / 1000L;
        return Math.max(0L, expireEpoch() - clientNow);
    }

    /** 凭证状态（纯本地判定，不依赖后端 member）。 */
    public static boolean memberActiveNow() {
        return credentialValid();
    }

    /**
     * 优先级：后端会员 -> 凭证权益 -> 免费档上限。
     * 0 = 不限速。
     */
    public static int effectiveSpeedLimit() {
        // A backend snapshot that is active and unexpired lifts the cap before any credential is
        // checked.
        if (hasServerStatus() && serverMemberActive()) return 0;
        Credential.Claims c = claims();
        // Only a valid credential whose speedLimit is 0 or negative lifts the cap; a positive
        // credential value falls through to the free-tier cap.
        if (c != null && credentialValid() && c.speedLimit <= 0) return 0;
        // Returned in bytes per second, e.g. the default 400 KB/s gives 409600.
        return freeSpeedLimitBps();
    }

    // ============================================================
    // 免费档速度上限，单位 KB/s；0 = 不限速。
    // ============================================================

    /** 免费档速度上限（KB/s；0 = 不限速）。 */
    public static int freeSpeedLimitKbps() { return clampKbps(freeSpeedKbps); }

    /** 设置免费档速度上限（KB/s；0 = 不限速）。 */
    public static void setFreeSpeedLimitKbps(int kbps) {
        int v = clampKbps(kbps);
        // An unchanged value skips the prefs write.
        if (freeSpeedKbps == v) return;
        freeSpeedKbps = v;
        sp.edit().putInt("free_speed_kbps", v).apply();
    }

    private static int clampKbps(int v) {
        if (v < 0) return 0;
        // The cap is 102400 KB/s, so freeSpeedLimitBps tops out at 104,857,600, which fits in an
        // int.
        if (v > 100 * 1024) return 100 * 1024; // 100 MB/s 封顶
        return v;
    }

    /** 免费档速度上限（字节/秒）。 */
    public static int freeSpeedLimitBps() {
        return freeSpeedLimitKbps() * 1024;
    }

    /** 限速 -> 人类可读：0/负数=不限速。 */
    public static String speedLimitText(int bps) {
        // Zero or negative means no limit and shows the localized unlimited text; positive values
        // go to Ui.fmtSpeed.
        if (bps <= 0) return I18n.tr("speed_unlimited");
        return Ui.fmtSpeed(bps);
    }
}
