/*
 * Fetches update info from the server on a background thread and chooses between a forced
 * reinstall, a dex hotfix and an ordinary update prompt, comparing each case against the built-in
 * version code 26. check runs at most once per process, while checkForceOnResume repeats only the
 * minimum-version test, at most once a minute. Both save the latest info in shared preferences, so
 * a failed request can still trigger a forced update from the cached copy. A hotfix is passed to
 * Hot.install only after its gating fields pass, the dex and its signature download over HTTPS
 * without redirects, and the dex matches its declared size and SHA-256.
 */
package com.lanrevan.app.hot;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class Updater {
    private static final String TAG = "HotUpdate";
    /**
     * Upper bound for a downloaded patch dex, 20 × 1024 × 1024 = 20,971,520 bytes; download
     * applies it to the declared size, the Content-Length and the running byte count.
     */
    private static final int MAX_DEX = 20 * 1024 * 1024;
    // 当前安装包的版本号
    private static final int VERSION_CODE = 26;
    /**
     * Set under the class lock in check, so only the first caller starts the background thread;
     * nothing clears it, so later calls in the same process return at once.
     */
    private static boolean started = false;

    private Updater() {}

    public static void check(final MainActivity activity) {
        synchronized (Updater.class) {
            if (started) return;
            started = true;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject info = Api.updateInfo(VERSION_CODE);
                    if (info == null) return;
                    saveCache(activity, info);
                    // 低于最低支持版本：阻断并由 ApkUpdater 后台下载安装
                    int minForce = info.optInt("min_supported_version_code", 0);
                    // Example: if the server sends min_supported_version_code 30, then 26 < 30, so
                    // the user is blocked and the APK download starts; a missing field reads as 0
                    // and never blocks.
                    if (VERSION_CODE < minForce) {
                        activity.showForceUpdate(info);
                        ApkUpdater.start(activity, info, true);
                        return;
                    }
                    JSONObject patch = info.optJSONObject("hotfix");
                    final int remoteCode = info.optInt("version_code", 0);
                    final boolean force = info.optBoolean("force", false);
                    final boolean coveredByPatch = coveredByHotfix(activity, patch);
                    // 热补丁已覆盖或本次安装成功时不再提示整包更新；热补丁装失败不阻止普通版本提示。
                    if (!coveredByPatch && !tryHotfix(activity, patch) && remoteCode > VERSION_CODE) {
                        // Dialogs are posted to the main thread because this code runs on the
                        // checker thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (force) activity.showForceUpdate(info);
                                else activity.showUpdatePrompt(info);
                            }
                        });
                    }
                } catch (Throwable e) {
                    // 检查失败时用缓存的更新信息判断是否需要强更，不影响正常使用
                    JSONObject cached = loadCache(activity);
                    // Any exception, whether a network or JSON error, falls back to the last saved
                    // info, so a forced update still applies without a connection.
                    if (cached != null && VERSION_CODE < cached.optInt("min_supported_version_code", 0)) {
                        activity.showForceUpdate(cached);
                        ApkUpdater.start(activity, cached, true);
                    }
                    Log.i(TAG, "检查更新失败（不影响使用）: " + e);
                }
            }
        }, "hotfix-check").start();
    }

    private static long lastForceCheck = 0;

    /** 切回前台时轻量前置检查：最低版本变高时立刻唤回强更。 */
    public static void checkForceOnResume(final MainActivity activity) {
        long now = System.currentTimeMillis();
        // Throttle: a resume within 60,000 ms of the last check that got past this line is
        // ignored.
        if (now - lastForceCheck < 60_000) return; // 1分钟内不重复
        lastForceCheck = now;
        new Thread(new Runnable() { public void run() {
            JSONObject info = null;
            try {
                info = Api.updateInfo(VERSION_CODE);
                if (info != null) saveCache(activity, info);
            } catch (Throwable e) {
                // On a failed request the cached info is used instead, so the minimum-version test
                // still runs.
                info = loadCache(activity);
            }
            if (info == null) return;
            int minForce = info.optInt("min_supported_version_code", 0);
            if (VERSION_CODE < minForce) {
                activity.showForceUpdate(info);
                ApkUpdater.start(activity, info, true);
            }
        }}, "force-update-check").start();
    }

    /**
     * Errors are swallowed; a failed write only leaves the older cached info in place.
     */
    private static void saveCache(Context c, JSONObject info) {
        try {
            c.getApplicationContext().getSharedPreferences("lanrevan", Context.MODE_PRIVATE)
                    .edit().putString("update_info", info.toString()).apply();
        } catch (Throwable ignored) {}
    }
    /**
     * Returns null when nothing is stored or the stored text doesn't parse, so callers need only a
     * null check.
     */
    static JSONObject loadCache(Context c) {
        try {
            String s = c.getApplicationContext().getSharedPreferences("lanrevan", Context.MODE_PRIVATE)
                    .getString("update_info", "");
            if (s == null || s.length() == 0) return null;
            return new JSONObject(s);
        } catch (Throwable e) { return null; }
    }

    private static boolean tryHotfix(Context ctx, JSONObject p) {
        if (!hotfixApplies(p)) return false;
        int version = p.optInt("version", 0);
        // A patch not newer than the one Hot reports as applied is skipped, so each version is
        // installed at most once.
        if (version <= Hot.appliedPatch()) return false;
        if (Hot.isBlocked(ctx, version)) { Log.w(TAG, "补丁 v" + version + " 已被自动禁用，跳过"); return false; }
        String rawUrl = p.optString("url", "");
        String rawSig = p.optString("sig_url", "");
        String sha = p.optString("sha256", "").trim().toLowerCase();
        int size = p.optInt("size", 0);
        // All four fields are required; sha256 was trimmed and lowercased above so it compares
        // equal to the lowercase output of hex.
        if (rawUrl.length() == 0 || rawSig.length() == 0 || sha.length() != 64 || size <= 0) {
            Log.w(TAG, "热更新配置缺少 url/sig_url/sha256/size，拒绝安装"); return false;
        }
        try {
            File dex = download(ctx, rawUrl, "patch-" + version + ".dex", size, sha, MAX_DEX, true);
            if (dex == null) return false;
            // The signature file is capped at 16 KiB and has no declared size or hash, so only the
            // HTTPS rules and the size cap apply to it.
            File sig = download(ctx, rawSig, "patch-" + version + ".dex.sig", 0, "", 16 * 1024, false);
            if (sig == null) { dex.delete(); return false; }
            boolean ok = Hot.install(ctx, dex, sig, version, p.optInt("min_version", 0), p.optInt("max_version", 0));
            // 清理临时下载文件
            dex.delete(); sig.delete();
            if (ok) Log.i(TAG, "热更新 v" + version + " 已安装，下次启动生效");
            return ok;
        } catch (Throwable e) {
            Log.w(TAG, "热更新下载/安装失败", e);
            return false;
        }
    }

    private static boolean coveredByHotfix(Context ctx, JSONObject p) {
        if (!hotfixApplies(p)) return false;
        int version = p.optInt("version", 0);
        // True only when the configured version is already applied and not blocked; check uses
        // this to skip both the download and the full-update prompt.
        return version > 0 && Hot.appliedPatch() >= version && !Hot.isBlocked(ctx, version);
    }

    private static boolean hotfixApplies(JSONObject p) {
        if (p == null || !p.optBoolean("enabled", false)) return false;
        int version = p.optInt("version", 0);
        if (version <= 0) return false;
        int targetMin = p.optInt("min_version", 0);
        int targetMax = p.optInt("max_version", 0);
        // A usable range needs min_version above 0 and max_version at least min_version, such as
        // 20 to 26; PatchVerifier then decides whether 26 and the device SDK fall inside it.
        if (targetMin <= 0 || targetMax < targetMin) return false;
        if (!PatchVerifier.versionAllowed(VERSION_CODE, targetMin, targetMax)) return false;
        int sdk = Build.VERSION.SDK_INT;
        return PatchVerifier.sdkAllowed(sdk, p.optInt("min_sdk", 0), p.optInt("max_sdk", 0));
    }

    /** HTTPS + 严格大小/SHA-256校验；仅允许直接下载，不跟随 HTTP 重定向。 */
    private static File download(Context ctx, String rawUrl, String name, int declaredSize,
                                 String expectedSha, int maxBytes, boolean verifyHash) throws Exception {
        String secureUrl = secureUrl(rawUrl);
        if (secureUrl == null) { Log.w(TAG, "拒绝非 HTTPS 补丁地址: " + rawUrl); return null; }
        if (maxBytes <= 0) return null;
        if (declaredSize > maxBytes) { Log.w(TAG, "补丁声明大小超过上限: " + declaredSize); return null; }
        if (verifyHash && expectedSha.length() != 64) return null;
        File dir = new File(ctx.getFilesDir(), "hotfix_dl");
        if (!dir.exists() && !dir.mkdirs()) return null;
        File[] leftovers = dir.listFiles();
        // 清理上次残留，但保留本补丁已下载的文件：下 .sig 时 dex 还要交给 Hot.install 校验
        if (leftovers != null) for (File old : leftovers) if (!name.startsWith(old.getName())) old.delete();
        File out = new File(dir, name);

        HttpURLConnection c = null; InputStream in = null; FileOutputStream fos = null;
        String finalUrl = secureUrl;
        try {
            URL parsed = new URL(finalUrl);
            c = (HttpURLConnection) parsed.openConnection();
            // Redirects are not followed, so a 3xx reaches the code below and is rejected rather
            // than fetched from another location.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000); c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "LanreVan-Java/1.9.0");
            c.setRequestProperty("Accept", "application/octet-stream");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) { Log.w(TAG, "补丁地址返回重定向，拒绝: HTTP " + code); out.delete(); return null; }
            if (code < 200 || code >= 300) { Log.w(TAG, "补丁下载 HTTP " + code + " " + finalUrl); out.delete(); return null; }
            // The scheme is checked again on the connection's own URL after connecting, so the
            // body is read only from an HTTPS response.
            if (!"https".equalsIgnoreCase(c.getURL().getProtocol())) { Log.w(TAG, "补丁连接不是 HTTPS: " + c.getURL()); out.delete(); return null; }
            int len = c.getContentLength();
            // getContentLength returns -1 when the length is unknown, which passes here; the loop
            // then enforces the cap on the bytes actually read.
            if (len > maxBytes) { Log.w(TAG, "补丁过大，拒绝下载: " + len); out.delete(); return null; }
            in = c.getInputStream(); fos = new FileOutputStream(out);
            byte[] buf = new byte[16384]; int n; int total = 0;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > maxBytes) { Log.w(TAG, "补丁超过大小上限"); out.delete(); return null; }
                // The bytes are hashed as they are written, so the file never has to be read back.
                digest.update(buf, 0, n);
                fos.write(buf, 0, n);
            }
            // Syncing forces the data to disk before the file is handed on for installation.
            fos.flush(); fos.getFD().sync();
            // A declaredSize of 0, as in the signature download, skips the exact-size check.
            if (declaredSize > 0 && total != declaredSize) { Log.w(TAG, "补丁大小不匹配: " + total + " != " + declaredSize); out.delete(); return null; }
            if (verifyHash) {
                String actual = hex(digest.digest());
                if (!constantTimeEquals(actual, expectedSha)) { Log.w(TAG, "补丁 SHA-256 不匹配: " + actual + " != " + expectedSha); out.delete(); return null; }
            }
            return out;
        } catch (Throwable e) {
            out.delete();
            // The partial file is removed and the error is rethrown to tryHotfix, which logs it
            // and returns false.
            throw e;
        } finally {
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            if (c != null) c.disconnect();
        }
    }

    private static String secureUrl(String raw) {
        if (raw == null || raw.length() == 0) return null;
        try {
            URL u = new URL(absolute(raw.trim()));
            if (!"https".equalsIgnoreCase(u.getProtocol()) || u.getHost() == null
                    || u.getHost().length() == 0 || u.getUserInfo() != null) return null;
            return u.toExternalForm();
        } catch (Throwable e) { return null; }
    }

    /** 相对路径拼到 API 地址上，绝对地址原样用。 */
    static String absolute(String u) {
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        String base = Session.apiBase();
        // Example: with an API base B, both "patch.dex" and "/patch.dex" become B/patch.dex.
        return u.startsWith("/") ? base + u : base + "/" + u;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff turns negative bytes positive, and single digits get a leading zero,
        // so byte -1 gives ff and 10 gives 0a; a SHA-256 digest thus becomes exactly 64 lowercase
        // characters.
        for (byte x : b) { String s = Integer.toHexString(x & 0xff); if (s.length() == 1) sb.append('0'); sb.append(s); }
        return sb.toString();
    }
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null || a.length() != b.length()) return false;
        // Lengths are checked first, then MessageDigest.isEqual compares the ASCII bytes.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.US_ASCII), b.getBytes(StandardCharsets.US_ASCII));
    }
}
