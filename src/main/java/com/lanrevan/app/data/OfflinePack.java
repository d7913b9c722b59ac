/*
 * Keeps one server-signed offline pack on disk and in memory, and hands out its content items only
 * after the pack passes an RSA signature check and an expiry check. refresh asks Api for a
 * manifest and downloads the body when the version or etag differs from what is held. It verifies
 * the body through verifyAndParse, writes it via a temp file, and records version, etag and
 * timestamps in preferences. load rereads the file on first use, verifies it again and caches the
 * Snapshot in a static field guarded by LOCK; find and available both go through load. When a
 * check fails on load, clear deletes the file, the temp file, every preference and the cache.
 */
package com.lanrevan.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.lanrevan.app.i18n.I18n;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线包：服务器下发 RSA 签名的离线包，客户端用本地公钥验签并做过期判定，
 * 通过后才落盘并展示其中的条目；验签失败或已过期的本地离线包会被丢弃。
 *
 * 验签算法：SHA256withRSA，公钥为 PUBLIC_KEY_B64（X.509 DER + Base64）；envelope 格式：
 *   {"format":1,"alg":"RSA-SHA256","payload":"<b64>","sig":"<b64>"}
 * payload 内 JSON：{"version":N,"generated_at":"...","expires_at":"...","items":[...]}。
 */
public final class OfflinePack {
    private static final String TAG = "OfflinePack";
    private static final String PREF = "offline_pack";
    private static final String DIR = "offline";
    private static final String FILE = "offline-pack.json";
    /**
     * Decoded with Base64.DEFAULT into X.509 DER bytes and rebuilt into an RSA PublicKey on every
     * verifyAndParse call.
     */
    public static final String PUBLIC_KEY_B64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAt2tT09eaqmhfS2MQYpNftuYsy9u7mahnfNB/RozOamc0B13FOrS/7XLOneZWmaA0CXes0vCAWomlOnTrCNVIfAnGFkG9LTr+VsFT0OFhU3P3N4JnQ7UkeER6AthGJg+yc2kxYHBevyktw0MRLxfJQ4wwrWXh3wKc9m2ilmPtmfWsk2eIoaECJLbEx+M57LYT/UNZBxmPwpm0pmj+o5uvSIAUMZXq+yRh837SpJJvbeaj5zqUbz1roGmq0PN6RLrkUucj0jLov1cJYML5Zz/UWEEqwdN5TTTU0xQiO1FktLKuIflx/Qnv9NvcclPi2CO+j6P5fk8J4VmdCGiXfpqzGQIDAQAB";
    private static final Object LOCK = new Object();
    /**
     * Shared by load, refresh and clear under LOCK. Once set, load returns it without rereading
     * the file or rechecking expiry, so it stays in use until clear runs or refresh replaces it.
     */
    private static Snapshot cached;

    /**
     * Parsed contents of a verified pack; etag comes from preferences or the manifest, never from
     * the signed payload.
     */
    public static final class Snapshot {
        public int version;
        public String generatedAt = "";
        public String expiresAt = "";
        public String etag = "";
        public List<Models.ContentItem> items = new ArrayList<Models.ContentItem>();

        /** MM-DD HH:MM（按本地时区），解析失败回退原始串。 */
        public String updatedText() {
            // parseUtc gives epoch seconds, or 0 for short or unparsable text, in which case the
            // raw string is returned unchanged.
            long t = parseUtc(generatedAt);
            if (t <= 0) return generatedAt;
            SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
            f.setTimeZone(TimeZone.getDefault());
            // parseUtc works in seconds, so the value is scaled back to milliseconds for Date
            // before formatting in the device time zone.
            return f.format(new Date(t * 1000L));
        }
    }

    private OfflinePack() {}

    /** 是否持有一份已验签通过且未过期的离线包。 */
    public static boolean available(Context context) {
        // Runs the full load path, so the first call may read and verify the file, and may clear a
        // bad pack as a side effect.
        return load(context) != null;
    }

    /** 读取并验签本地缓存离线包；任何不满足（缺失/验签失败/过期）一律返回 null。 */
    public static Snapshot load(Context context) {
        synchronized (LOCK) {
            // A cache hit returns the same Snapshot object to every caller, so all callers share
            // one items list.
            if (cached != null) return cached;
            File file = packFile(context);
            // packFile creates the offline directory when needed, so this test only reports
            // whether the pack file itself exists.
            if (!file.isFile()) return null;
            // readText returns "" on any read error, and verifyAndParse then rejects that as
            // invalid JSON.
            String raw = readText(file);
            Snapshot snapshot = verifyAndParse(raw);
            if (snapshot == null) {
                Log.w(TAG, "离线包验签失败或已过期，丢弃");
                // clear takes LOCK again while it is already held here; Java monitors are
                // reentrant, so this does not block.
                clear(context);
                return null;
            }
            // The payload carries no etag, so it is restored from the preference that refresh
            // wrote.
            snapshot.etag = prefs(context).getString("etag", "");
            cached = snapshot;
            return cached;
        }
    }

    /** 在离线包里按 id 或磁链查找条目（找不到返回 null）。 */
    public static Models.ContentItem find(Context context, String key) {
        // Linear scan in which the first item whose id or magnet equals key wins, so duplicates
        // resolve to the earlier item in the payload.
        Snapshot snapshot = load(context);
        if (snapshot == null || key == null) return null;
        for (Models.ContentItem item : snapshot.items) {
            if (key.equals(item.id) || key.equals(item.magnet)) return item;
        }
        return null;
    }

    /** 后台静默刷新：有新版本就下载验签替换；失败只记日志。 */
    public static void refreshAsync(final Context context) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // refresh throws Api.ApiException when verifying or saving fails; the
                    // Throwable catch logs that and any other error, and the thread then ends.
                    refresh(context);
                } catch (Throwable e) {
                    Log.w(TAG, "refresh skipped: " + e.getMessage());
                }
            }
        }, "offline-pack-refresh").start();
    }

    /** 同步刷新：服务端返回 unchanged 时直接返回。 */
    public static void refresh(Context context) throws Api.ApiException {
        SharedPreferences prefs = prefs(context);
        // known is 0 when no verified pack is held, so both requests treat the device as having
        // nothing. Calling available here may also verify the file and clear it.
        int known = available(context) ? prefs.getInt("version", 0) : 0;
        JSONObject manifest = Api.offlinePackManifest(known);
        // A null manifest or an "unchanged" answer leaves the held pack and the preferences
        // untouched.
        if (manifest == null || manifest.optBoolean("unchanged", false)) return;
        int version = manifest.optInt("version", 0);
        String etag = manifest.optString("etag", "");
        // A manifest without a positive version is ignored.
        if (version <= 0) return;
        // Example: known 3, manifest version 3 and the same etag with a still valid pack means no
        // download. Version 4 or a different etag goes on to fetch the body.
        if (version == known && etag.equals(prefs.getString("etag", "")) && available(context)) {
            return;  // 版本与本地一致且验签通过，跳过下载
        }
        // If-None-Match carries the etag of the pack held here, not the manifest's new one.
        String body = Api.offlinePackBody(known > 0 ? prefs.getString("etag", "") : "");
        // A null or empty body is treated as nothing to update, not as an error.
        if (body == null || body.length() == 0) return;
        // 下载内容先验签，失败则抛 ApiException。
        Snapshot snapshot = verifyAndParse(body);
        if (snapshot == null) {
            throw new Api.ApiException(I18n.tr("offpack_err_verify"), 0);
        }
        // Writing to a .tmp sibling first keeps the current pack file intact if the write fails
        // midway.
        File tmp = new File(packFile(context).getPath() + ".tmp");
        if (!writeText(tmp, body)) {
            tmp.delete();
            throw new Api.ApiException(I18n.tr("offpack_err_save"), 0);
        }
        File dest = packFile(context);
        // renameTo can fail when dest already exists. The fallback deletes dest and retries, and
        // if either step fails the temp file is removed and a save error is thrown.
        if (!tmp.renameTo(dest)) {
            if (!dest.delete() || !tmp.renameTo(dest)) {
                tmp.delete();
                throw new Api.ApiException(I18n.tr("offpack_err_save"), 0);
            }
        }
        // The payload's own version wins over the manifest's when it is positive; the manifest's
        // etag is stored because the payload has none.
        prefs.edit().putInt("version", snapshot.version > 0 ? snapshot.version : version)
                .putString("etag", etag).putString("generated_at", snapshot.generatedAt)
                .putString("expires_at", snapshot.expiresAt)
                .putLong("saved_at", System.currentTimeMillis()).apply();
        // The cache is swapped only after the file and preferences are written, so load returns
        // the new pack without rereading it.
        synchronized (LOCK) {
            snapshot.etag = etag;
            cached = snapshot;
        }
    }

    /** 丢弃离线包文件、偏好与内存缓存。 */
    public static void clear(Context context) {
        File file = packFile(context);
        if (file.isFile()) file.delete();
        File tmp = new File(file.getPath() + ".tmp");
        if (tmp.isFile()) tmp.delete();
        // clear on the editor wipes every key in this preference file, including version and etag,
        // so the next refresh starts from known 0.
        prefs(context).edit().clear().apply();
        synchronized (LOCK) { cached = null; }
    }

    /** 网络不可达类失败（code 为 0 或 5xx）。 */
    public static boolean isNetworkFailure(Throwable e) {
        // Errors of any other type, runtime failures included, count as not network related.
        if (!(e instanceof Api.ApiException)) return false;
        int code = ((Api.ApiException) e).code;
        // Example: code 0 or 503 returns true and 404 returns false. Verify and save errors above
        // are thrown with code 0, so they also return true.
        return code == 0 || code >= 500;
    }

    // ---------- 验签 ----------

    private static Snapshot verifyAndParse(String raw) {
        try {
            JSONObject env = new JSONObject(raw);
            // Only format 1 with alg "RSA-SHA256" is accepted; anything else returns null before
            // any key or signature work.
            if (env.optInt("format", 0) != 1) return null;
            if (!"RSA-SHA256".equals(env.optString("alg", ""))) return null;
            // A missing field decodes to an empty array and is caught by the length check;
            // malformed Base64 throws and is caught below.
            byte[] payload = Base64.decode(env.optString("payload", ""), Base64.DEFAULT);
            byte[] sig = Base64.decode(env.optString("sig", ""), Base64.DEFAULT);
            if (payload.length == 0 || sig.length == 0) return null;
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            // The signature covers the raw payload bytes exactly as decoded, before they are read
            // as JSON.
            verifier.update(payload);
            if (!verifier.verify(sig)) {
                Log.w(TAG, "RSA 验签失败");
                return null;
            }
            JSONObject root = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            Snapshot snapshot = new Snapshot();
            snapshot.version = root.optInt("version", 0);
            snapshot.generatedAt = root.optString("generated_at", "");
            snapshot.expiresAt = root.optString("expires_at", "");
            long expires = parseUtc(snapshot.expiresAt);
            // A missing or short expires_at parses to 0 and is rejected, so every accepted pack
            // must carry an expiry later than the current second.
            if (expires <= 0 || expires <= System.currentTimeMillis() / 1000L) {
                Log.w(TAG, "离线包已过期: " + snapshot.expiresAt);
                return null;
            }
            JSONArray items = root.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject raw2 = items.optJSONObject(i);
                    if (raw2 == null) continue;
                    Models.ContentItem item = Models.ContentItem.from(raw2);
                    // Items with an empty magnet are dropped and never reach find.
                    if (item.magnet.length() == 0) continue;  // 无磁链则跳过
                    // size_text is used only when ContentItem.from left sizeText empty, while
                    // seeders always comes straight from the raw JSON.
                    if (item.sizeText.length() == 0) {
                        item.sizeText = raw2.optString("size_text", "");
                    }
                    item.seeders = raw2.optInt("seeders", 0);
                    // Marks every kept item as coming from the offline pack.
                    item.offline = true;
                    snapshot.items.add(item);
                }
            }
            // A verified, unexpired pack with no usable items is still treated as invalid.
            return snapshot.items.isEmpty() ? null : snapshot;
        } catch (Throwable e) {
            // Any parse, decode or crypto exception becomes a null result, which callers treat the
            // same as a bad signature or an expired pack.
            Log.w(TAG, "解析离线包失败: " + e);
            return null;
        }
    }

    /** generated_at / expires_at 均按 UTC 解读，取前 19 位解析为秒。 */
    private static long parseUtc(String value) {
        // Only the first 19 characters, in the form yyyy-MM-dd HH:mm:ss, are parsed, so trailing
        // fractions or zone suffixes are ignored and the time is always read as UTC.
        if (value == null || value.length() < 19) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = f.parse(value.substring(0, 19));
            // The result is epoch seconds, and 0 means unparsable to every caller.
            return date == null ? 0 : date.getTime() / 1000L;
        } catch (Throwable ignore) {
            return 0;
        }
    }

    // ---------- 文件与偏好 ----------

    private static File packFile(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), DIR);
        // The mkdirs result is not checked; a failure shows up later as a missing file or a failed
        // write.
        if (!dir.isDirectory()) dir.mkdirs();
        return new File(dir, FILE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String readText(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the stream until read returns 0 or -1, then decodes the whole buffer as
            // UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable ignore) {
            return "";
        } finally {
            // A failed close is ignored because the content has already been read.
            try { if (in != null) in.close(); } catch (Throwable ignore) {}
        }
    }

    /** Returns false when the file could not be written whole. */
    private static boolean writeText(File file, String text) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The full signed envelope is stored rather than the payload, so load can verify it
            // again from disk.
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "写入离线包失败: " + e);
            return false;
        } finally {
            try { if (out != null) out.close(); } catch (Throwable ignore) {}
        }
    }
}
