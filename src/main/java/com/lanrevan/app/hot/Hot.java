/*
 * Keeps at most one verified dex patch installed and loaded, with its state in a private
 * SharedPreferences file that install writes, init reads on each cold start, and markHealthy and
 * disable update. install checks the host version range, the block list, the APK certificate
 * against the pinned fingerprint and the detached signature, then loads the dex to confirm its
 * declared version before copying it into app storage. init repeats the range, file, certificate
 * and signature checks before loading the saved patch through a DexClassLoader, and counts boots
 * that end without markHealthy. Failures go through disable, which wipes the state and deletes the
 * files while keeping blocked_version.
 */
package com.lanrevan.app.hot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.Screen;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * 热更新加载器。
 *
 * <p>补丁为单个 dex 文件，由 DexClassLoader 加载；页面由补丁提供。</p>
 *
 * <p>安全模型：
 * <ol>
 *   <li>APK 签名证书的 SHA-256 须与内置指纹一致（信任锚）；</li>
 *   <li>补丁的分离签名用该证书的公钥校验（RSA 或 EC）；</li>
 *   <li>宿主版本必须在补丁的宿主区间内。</li>
 * </ol>
 *
 * <p>正确性目标：
 * <ol>
 *   <li>坏补丁可用 {@code blocked_version} 跨次持久化阻止反复安装；</li>
 *   <li>启动自检确认前状态为 "pending"，确认后状态变 "ok"，失败计数被清空。</li>
 * </ol>
 */
public final class Hot {
    private static final String TAG = "HotUpdate";
    /**
     * Preferences file shared by every method here; its keys are version, path, min_host,
     * max_host, status, attempts and blocked_version, plus host_version and installed_at written
     * by install.
     */
    private static final String PREF = "hotfix";
    /** 自定义 ClassLoader 加载补丁的类全限定名。 */
    private static final String PATCH_CLASS = "com.lanrevan.hotpatch.PatchModule";
    /** 补丁连续启动未完成自检的最大次数；超过则判定补丁有害。 */
    private static final int MAX_BOOT_FAILURES = 2;

    /** 内置的 release 证书 SHA-256（小写 hex，无分隔符）。 */
    public static final String TRUSTED_CERT_SHA256 =
            "ae1ee1d58f9dd9ffed4564009cf2fb4e9e9a8a13ca24b070f006f5fed0e839d3";

    /**
     * Loaded patch instance, or null; set only by init, so a patch installed during this run stays
     * unloaded until the next cold start.
     */
    private static HotModule module;
    /**
     * Version recorded as installed, or 0 after a rollback; install also sets it, so it can differ
     * from module.patchVersion().
     */
    private static int applied;
    /** true 表示仍在安装后的启动自检期：补丁加载但未确认健康。 */
    private static boolean pendingHealth;

    private Hot() { }

    /** 冷启动时调用：加载已通过校验并未被阻止的补丁，并进入自检期。 */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences p = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        applied = p.getInt("version", 0);
        String path = p.getString("path", "");
        // Static state is reset first so a repeated init never keeps a module or trial flag from
        // an earlier call.
        pendingHealth = false;
        module = null;
        // No saved version or path means nothing was installed, or disable cleared it; callers
        // then get no patch pages.
        if (applied <= 0 || path.length() == 0) return;

        int minHostVer = p.getInt("min_host", -1);
        int maxHostVer = p.getInt("max_host", -1);
        // Non-positive or inverted bounds are rejected before versionAllowed, which would read
        // non-positive bounds as unbounded; a range 24..26 passes for host 26, while 27..30 clears
        // the patch without blocking its version.
        if (minHostVer <= 0 || maxHostVer < minHostVer
                || !PatchVerifier.versionAllowed(26, minHostVer, maxHostVer)) {
            Log.w(TAG, "补丁宿主版本不匹配: host=26"
                    + " range=" + minHostVer + ".." + maxHostVer);
            disable(p, applied, false);
            applied = 0;
            return;
        }

        File dex = new File(path);
        File sig = new File(path + ".sig");
        // Missing files also clear the state without blocking, so the same version can be
        // installed again.
        if (!dex.isFile() || !sig.isFile()) {
            Log.w(TAG, "补丁或签名文件不存在，回退内置版本: " + path);
            disable(p, applied, false);
            applied = 0;
            return;
        }

        // 连续启动失败保护：补丁若反复导致启动失败则自动禁用。
        if (!"ok".equals(p.getString("status", ""))) {
            // The count rises before the patch is loaded, so a crash during loading or startup
            // counts too; with limit 2, the first two unconfirmed boots store 1 and 2, and the
            // third computes 3, which exceeds 2, then disables and blocks the patch.
            int attempts = p.getInt("attempts", 0) + 1;
            if (PatchVerifier.shouldRollback(attempts, MAX_BOOT_FAILURES)) {
                Log.w(TAG, "补丁连续启动失败 " + attempts + " 次，自动禁用 v" + applied);
                disable(p, applied, true);
                applied = 0;
                return;
            }
            // apply() writes asynchronously; this count is what the next boot reads if the current
            // one never reaches markHealthy.
            p.edit().putInt("attempts", attempts).apply();
            pendingHealth = true; // 自检确认前为试用期
        }
        try {
            // 公钥从固定证书派生；内置受信证书指纹是唯一信任锚。
            X509Certificate cert = apkCertificate(app);
            // The certificate and signature checks run on every load, so a dex or signature
            // changed on disk after install is rejected here.
            if (cert == null || !PatchVerifier.isTrusted(cert, TRUSTED_CERT_SHA256)) {
                throw new SecurityException("APK 签名不是受信任的 release 证书");
            }
            if (!PatchVerifier.verifyDetached(dex, sig, cert.getPublicKey())) {
                throw new SecurityException("补丁签名校验失败");
            }
            // Class loading and instantiation can throw errors as well as exceptions, which is why
            // the catch below takes Throwable.
            module = load(app, dex);
            Log.i(TAG, "已加载热更新补丁 v" + applied + " (" + module.label() + ")");
        } catch (Throwable error) {
            Log.w(TAG, "补丁校验/加载失败，回退内置版本", error);
            module = null;
            // A failed check or load blocks this version, so install later refuses it and every
            // lower version.
            disable(p, applied, true);
            applied = 0;
            pendingHealth = false;
        }
    }

    /** 自检通过时调用：清除失败计数，启动次数归零。 */
    public static synchronized void markHealthy(Context context) {
        // Has no effect unless init actually loaded a module, and that module is the installed
        // patch: one installed in this run is not loaded yet, so its first start must confirm it.
        if (applied <= 0 || module == null || module.patchVersion() != applied) return;
        SharedPreferences p = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Setting status ok with attempts 0 makes later boots skip the failure counter in init
        // entirely.
        if (!"ok".equals(p.getString("status", ""))) {
            p.edit().putString("status", "ok").putInt("attempts", 0).apply();
            Log.i(TAG, "补丁 v" + applied + " 启动自检通过");
        }
        pendingHealth = false;
    }

    /** 是否需要执行补丁启动自检。 */
    public static synchronized boolean needsHealthCheck() {
        // True only during a trial boot in which init actually loaded a patch.
        return pendingHealth && applied > 0 && module != null;
    }

    /** 由补丁创建页面；补丁不存在或创建失败返回 null。 */
    public static synchronized Screen screen(MainActivity activity, String key) {
        // Null tells the caller no patch page exists; anything the patch throws is caught and
        // logged, never passed on.
        if (module == null) return null;
        try {
            return module.createScreen(activity, key);
        } catch (Throwable error) {
            Log.w(TAG, "补丁页面创建失败: " + key, error);
            return null;
        }
    }

    public static synchronized int appliedPatch() { return applied; }

    public static synchronized String label() { return module == null ? "" : module.label(); }

    /**
     * Versions at or below blocked_version are blocked: with 5 stored, patches 1 through 5 are
     * refused and 6 is not; zero or negative numbers are never reported blocked.
     */
    public static synchronized boolean isBlocked(Context context, int patch) {
        if (patch <= 0) return false;
        SharedPreferences p = context.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return patch <= p.getInt("blocked_version", 0);
    }

    /** 校验并安装已下载的补丁。 */
    public static synchronized boolean install(
            Context context, File downloaded, File detachedSignature,
            int patchVersion, int minHostVer, int maxHostVer) {
        // Null files or a non-positive version are rejected, since init treats version 0 as no
        // patch.
        if (downloaded == null || detachedSignature == null || patchVersion <= 0) return false;
        if (minHostVer <= 0 || maxHostVer < minHostVer
                || !PatchVerifier.versionAllowed(26, minHostVer, maxHostVer)) {
            Log.w(TAG, "拒绝安装：宿主版本不在补丁区间内");
            return false;
        }
        Context app = context.getApplicationContext();
        SharedPreferences p = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (patchVersion <= p.getInt("blocked_version", 0)) {
            Log.w(TAG, "拒绝安装：补丁 v" + patchVersion + " 已被标记为坏补丁");
            return false;
        }
        // Read before the clear() below so the block list survives the rewrite of all other keys.
        int blocked = p.getInt("blocked_version", 0);
        try {
            X509Certificate cert = apkCertificate(app);
            if (cert == null || !PatchVerifier.isTrusted(cert, TRUSTED_CERT_SHA256)) {
                Log.w(TAG, "拒绝安装：APK 不是受信任的 release 签名");
                return false;
            }
            if (!PatchVerifier.verifyDetached(downloaded, detachedSignature, cert.getPublicKey())) {
                Log.w(TAG, "拒绝安装：补丁签名校验失败");
                return false;
            }
            // Loading runs the patch class's static initializer and constructor before acceptance;
            // this instance is only used to compare versions and is not stored as module.
            HotModule candidate = load(app, downloaded);
            if (candidate.patchVersion() != patchVersion) {
                Log.w(TAG, "补丁版本不匹配: " + candidate.patchVersion() + " != " + patchVersion);
                return false;
            }
            File directory = new File(app.getFilesDir(), "hotfix");
            if (!directory.exists() && !directory.mkdirs()) {
                Log.w(TAG, "无法创建补丁目录: " + directory);
                return false;
            }
            // Everything listed in the hotfix directory is deleted first, including any earlier
            // patch and signature, so only the new pair remains.
            File[] stale = directory.listFiles();
            if (stale != null) for (File file : stale) file.delete();
            File target = new File(directory, "patch-" + patchVersion + ".dex");
            File targetSignature = new File(directory, target.getName() + ".sig");
            // Both files are copied before preferences change, so path is written only after the
            // copies succeed.
            copy(downloaded, target);
            copy(detachedSignature, targetSignature);
            // clear() drops every key of the previous patch; status pending with attempts 0 starts
            // a fresh trial on the next cold start.
            p.edit().clear()
                    .putInt("version", patchVersion)
                    .putInt("host_version", 26)
                    .putInt("min_host", minHostVer)
                    .putInt("max_host", maxHostVer)
                    .putString("path", target.getAbsolutePath())
                    .putString("status", "pending")
                    .putInt("attempts", 0)
                    .putLong("installed_at", System.currentTimeMillis())
                    .putInt("blocked_version", blocked)
                    .apply();
            // applied and pendingHealth change now but module keeps what init loaded, so
            // markHealthy ignores calls until a cold start loads this version.
            applied = patchVersion;
            pendingHealth = true;
            Log.i(TAG, "补丁已安装: " + target.getAbsolutePath());
            return true;
        } catch (Throwable error) {
            Log.w(TAG, "安装热更新失败", error);
            return false;
        }
    }

    /** 用 DexClassLoader 加载补丁模块。 */
    private static HotModule load(Context context, File dex) throws Exception {
        // Optimized output goes to a hotfix folder under the code cache directory.
        File cache = new File(context.getCodeCacheDir(), "hotfix");
        if (!cache.exists()) cache.mkdirs();
        // Hot's own loader is the parent, so the patch resolves HotModule, MainActivity and Screen
        // to the host's classes and the instanceof check below can succeed.
        ClassLoader parent = Hot.class.getClassLoader();
        DexClassLoader loader = new DexClassLoader(
                dex.getAbsolutePath(), cache.getAbsolutePath(), null, parent);
        // Passing true runs static initializers; newInstance needs an accessible no-argument
        // constructor.
        Class<?> type = Class.forName(PATCH_CLASS, true, loader);
        Object value = type.newInstance();
        if (!(value instanceof HotModule)) {
            throw new IllegalStateException("补丁未实现 HotModule");
        }
        return (HotModule) value;
    }

    /**
     * Returns the app's signing certificate only when exactly one is reported, otherwise null; on
     * Android P and later it reads the contents signers for multi-signer APKs and the signing
     * history otherwise, so a rotated key with a history of two certificates also yields null.
     */
    static X509Certificate apkCertificate(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        String name = context.getPackageName();
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(name, PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null) return null;
            // 多签名发布者（多份证书可验签）不是固定单证书身份，按未信任处理，
            // 避免"数组末尾证书决定身份"带来的歧义。
            if (info.signingInfo.hasMultipleSigners()) {
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = info.signingInfo.getSigningCertificateHistory();
            }
        } else {
            PackageInfo info = pm.getPackageInfo(name, PackageManager.GET_SIGNATURES);
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length != 1) return null;
        return PatchVerifier.parseCertificate(signatures[0].toByteArray());
    }

    /**
     * Clears every preference except blocked_version, which is raised to patch when blockPatch is
     * set and never lowered: stored 3 with patch 5 becomes 5, with patch 2 stays 3. The saved dex
     * and its .sig are then deleted.
     */
    private static void disable(SharedPreferences p, int patch, boolean blockPatch) {
        int blocked = p.getInt("blocked_version", 0);
        if (blockPatch && patch > blocked) blocked = patch;
        String path = p.getString("path", "");
        p.edit().clear().putInt("blocked_version", blocked).apply();
        if (path.length() > 0) {
            new File(path).delete();
            new File(path + ".sig").delete();
        }
    }

    /**
     * Overwrites target with source and syncs the descriptor so the bytes reach storage before
     * returning; once both streams are open, both are closed even on failure.
     */
    private static void copy(File source, File target) throws Exception {
        InputStream input = new FileInputStream(source);
        FileOutputStream output = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            output.flush(); output.getFD().sync();
        } finally {
            try { input.close(); } catch (Exception ignored) { }
            try { output.close(); } catch (Exception ignored) { }
        }
    }
}
