/*
 * Wraps the backend's HTTP API in typed static calls: each public method builds a query map or
 * JSON body, often adds the device code and secret from Session, and hands it to request. request
 * walks the base URLs from Session.apiBases in up to three rounds, with backoff between rounds,
 * and remembers the base that answered. Each attempt goes through requestOnce, which adds a bearer
 * token and optional signature headers, sends the body and unwraps the {code,message,data}
 * envelope into data or an ApiException. Call lets another thread abort a running attempt, and
 * offlinePackBody uses a separate raw GET path that skips the envelope.
 */
package com.lanrevan.app.data;

import com.lanrevan.app.i18n.I18n;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 与后端的类型化 HTTP 通信。
 */
public final class Api {
    /**
     * Cancellation handle shared between the thread running a request and the thread calling
     * cancel; it holds the live connection and response stream so cancel can close them directly.
     * The volatile fields let each side see the other's latest write without locking.
     */
    public static final class Call {
        /** 已取消的标记状态码 */
        public static final int CANCELED = -2;

        private volatile HttpURLConnection conn;
        private volatile InputStream stream;
        private volatile boolean canceled;

        public boolean isCanceled() { return canceled; }
        /**
         * Sets the flag before touching the resources, so an attach or attachStream running at the
         * same moment either sees the flag or has already stored the resource that gets closed
         * here. Each field is read into a local and cleared first, so a second cancel closes
         * nothing twice.
         */
        public void cancel() {
            canceled = true;
            // 先关输入流，让阻塞中的 read 抛异常，再断开连接
            InputStream s = stream;
            stream = null;
            if (s != null) { try { s.close(); } catch (Throwable ignored) {} }
            HttpURLConnection c = conn;
            conn = null;
            if (c != null) { try { c.disconnect(); } catch (Throwable ignored) {} }
        }
        /**
         * Stores the connection first and checks the flag second. Either cancel then finds this
         * connection, or this check sees the flag, so a cancel that lands just before attach still
         * disconnects and throws.
         */
        private void attach(HttpURLConnection c) throws ApiException {
            conn = c;
            if (canceled) { try { c.disconnect(); } catch (Throwable ignored) {} throw canceledError(); }
        }
        /**
         * Same ordering as attach, applied to the response stream, so a read that has not started
         * yet is aborted as well.
         */
        private void attachStream(InputStream s) throws ApiException {
            stream = s;
            if (canceled) { try { s.close(); } catch (Throwable ignored) {} throw canceledError(); }
        }
        /**
         * Clears only when the stored connection is this one, so a finishing attempt never drops a
         * newer attempt's connection from the handle.
         */
        private void detach(HttpURLConnection c) { if (conn == c) conn = null; }
        private void detachStream(InputStream s) { if (stream == s) stream = null; }
        private static ApiException canceledError() {
            return new ApiException(I18n.tr("api_search_canceled"), CANCELED);
        }
    }

    /**
     * Carries both the transport-level code and the envelope's business code, and request chooses
     * between retrying and rethrowing from these two fields.
     */
    public static class ApiException extends Exception {
        public final int code;     // HTTP 状态码或业务码；0 表示网络/客户端错误
        /** 响应体中的业务错误码，无则 0 */
        public final int bizCode;
        /**
         * Used wherever no envelope was parsed, so bizCode stays 0.
         */
        public ApiException(String message, int code) { this(message, code, 0); }
        public ApiException(String message, int code, int bizCode) {
            super(message); this.code = code; this.bizCode = bizCode;
        }
    }

    // ---------------- 公开接口（无签名） ----------------

    public static Models.ContentPage feed(int page, int size, String category) throws ApiException {
        // A null or empty category is left out of the query rather than sent as an empty value.
        Map<String, String> p = new HashMap<>();
        p.put("page", String.valueOf(page));
        p.put("size", String.valueOf(size));
        if (category != null && category.length() > 0) p.put("category", category);
        auth(p);
        return Models.ContentPage.from(asObject(request("GET", "/api/app/feed_list", p, null)));
    }

    public static Models.ContentPage search(String kw, int page, int size) throws ApiException {
        return search(kw, page, size, null);
    }

    /** 带可取消句柄的搜索 */
    public static Models.ContentPage search(String kw, int page, int size, Call call) throws ApiException {
        // Unlike the three-argument overload, passes the handle down so each attempt can be
        // aborted between or during network steps.
        Map<String, String> p = new HashMap<>();
        p.put("kw", kw);
        p.put("page", String.valueOf(page));
        p.put("size", String.valueOf(size));
        auth(p);
        return Models.ContentPage.from(asObject(request("GET", "/api/app/search", p, null, false, call)));
    }

    /**
     * The id is URL-encoded by requestOnce; a null id becomes an empty value.
     */
    public static Models.ContentItem detail(String id) throws ApiException {
        Map<String, String> p = new HashMap<>();
        p.put("id", id);
        auth(p);
        return Models.ContentItem.from(asObject(request("GET", "/api/app/content_detail", p, null)));
    }

    /**
     * Sends no device credentials; returns the data object, or a {"list": [...]} wrapper if data
     * is an array.
     */
    public static JSONObject hotWords() throws ApiException {
        return asObject(request("GET", "/api/app/hot_words", null, null));
    }

    /**
     * No credentials are attached to the announcement calls.
     */
    public static JSONObject announcements(int limit) throws ApiException {
        Map<String, String> p = new HashMap<>();
        p.put("limit", String.valueOf(limit));
        return asObject(request("GET", "/api/app/announcements", p, null));
    }

    public static JSONObject announcementDetail(long id) throws ApiException {
        Map<String, String> p = new HashMap<>();
        p.put("id", String.valueOf(id));
        return asObject(request("GET", "/api/app/announcement_detail", p, null));
    }

    public static JSONObject announcementHistory(int page, int pageSize) throws ApiException {
        Map<String, String> p = new HashMap<>();
        p.put("page", String.valueOf(page));
        p.put("page_size", String.valueOf(pageSize));
        return asObject(request("GET", "/api/app/announcement_history", p, null));
    }

    /**
     * 公告弹窗配置：附带设备凭据（如有）。
     * trigger=true 时附带 trigger=1。
     */
    public static JSONObject popupConfig(boolean trigger) throws ApiException {
        // Credentials go in before the trigger flag, and both end up in the query string in
        // HashMap order, not insertion order.
        Map<String, String> p = new HashMap<>();
        auth(p);
        if (trigger) p.put("trigger", "1");
        return asObject(request("GET", "/api/app/popup_config", p, null));
    }

    /** 附加本机设备凭据（仅非空字段） */
    private static void auth(Map<String, String> p) {
        // Keys are added only for non-empty values, so a device that has not registered yet sends
        // neither field.
        String dc = Session.deviceCode();
        if (dc != null && dc.length() > 0) p.put("device_code", dc);
        String ds = Session.deviceSecret();
        if (ds != null && ds.length() > 0) p.put("device_secret", ds);
    }

    /** 申请播放票据 */
    public static Models.PlayTicket playTicket(String id) throws ApiException {
        // put declares a checked exception that is swallowed, so the request still goes out with
        // whatever fields were set.
        JSONObject body = new JSONObject();
        try {
            body.put("id", id);
            body.put("device_code", Session.deviceCode());
        } catch (Exception ignored) {}
        return Models.PlayTicket.from(asObject(request("POST", "/api/app/play_ticket", null, body)));
    }

    // ---------------- 设备登记 ----------------

    /**
     * 向服务端登记设备码；有已保存的 deviceSecret 时一并提交。
     */
    public static JSONObject deviceRegister(String deviceCode, String model, String appVersion,
                                            String android, String androidId, String deviceSecret) throws ApiException {
        // Null descriptive fields are sent as empty strings so the keys are always present. The
        // secret is added only when non-empty.
        JSONObject body = new JSONObject();
        try {
            body.put("device_code", deviceCode);
            body.put("model", model == null ? "" : model);
            body.put("app_version", appVersion == null ? "" : appVersion);
            body.put("android", android == null ? "" : android);
            body.put("android_id", androidId == null ? "" : androidId);
            if (deviceSecret != null && deviceSecret.length() > 0) {
                body.put("device_secret", deviceSecret);
            }
        } catch (Exception ignored) {}
        return asObject(request("POST", "/api/app/device_register", null, body));
    }

    /**
     * 服务器时间（公开接口）。
     */
    public static JSONObject serverTime() throws ApiException {
        // No parameters and no credentials are sent.
        return asObject(request("GET", "/api/app/time", null, null));
    }

    /**
     * 查询已登记设备的凭证；deviceSecret 非空时一并提交。
     */
    public static JSONObject deviceCredential(String deviceCode, String deviceSecret) throws ApiException {
        // Only a null secret is skipped; an empty string is still sent as device_secret=, which
        // differs from auth.
        Map<String, String> p = new HashMap<>();
        p.put("device_code", deviceCode);
        if (deviceSecret != null) p.put("device_secret", deviceSecret);
        return asObject(request("GET", "/api/app/device_credential", p, null));
    }

    /**
     * 设备状态同步：提交本机保存的 device_code 与 device_secret。
     */
    public static JSONObject deviceStatus(String deviceCode, String deviceSecret) throws ApiException {
        return deviceStatus(deviceCode, deviceSecret, null);
    }

    /** androidId 去空白后非空时一并提交。 */
    public static JSONObject deviceStatus(String deviceCode, String deviceSecret, String androidId) throws ApiException {
        // The id is trimmed before the length check, so a whitespace-only id is left out entirely
        // while a padded id is sent without its padding.
        Map<String, String> p = new HashMap<>();
        p.put("device_code", deviceCode);
        if (deviceSecret != null) p.put("device_secret", deviceSecret);
        if (androidId != null) {
            String safe = androidId.trim();
            if (safe.length() > 0) p.put("android_id", safe);
        }
        return asObject(request("GET", "/api/app/device_status", p, null));
    }

    /**
     * 提交交易哈希以解锁本机。
     */
    public static JSONObject devicePayUnlock(String deviceCode, String deviceSecret, String txHash) throws ApiException {
        // A null secret is sent as an empty string so the field is always present; the other two
        // values are put as given.
        JSONObject body = new JSONObject();
        try {
            body.put("device_code", deviceCode);
            body.put("device_secret", deviceSecret == null ? "" : deviceSecret);
            body.put("tx_hash", txHash);
        } catch (Exception ignored) {}
        return asObject(request("POST", "/api/app/pay_device_unlock", null, body));
    }

    // ---------------- 远程能力（公开接口） ----------------

    /**
     * 站点列表；probe=true 时附带 probe=1。
     */
    public static Models.SitePage sites(boolean probe) throws ApiException {
        // Without probe the query map is empty, and requestOnce adds no '?'.
        Map<String, String> p = new HashMap<>();
        if (probe) p.put("probe", "1");
        return Models.SitePage.from(asObject(request("GET", "/api/app/sites", p, null)));
    }

    /** 离线数据包清单；currentVersion>0 时附带当前版本。 */
    public static JSONObject offlinePackManifest(int currentVersion) throws ApiException {
        // A version of 0 or below means none is held, so the parameter is left out and the server
        // sees no current version.
        Map<String, String> p = new HashMap<>();
        if (currentVersion > 0) p.put("version", String.valueOf(currentVersion));
        return asObject(request("GET", "/api/app/offline_pack", p, null));
    }

    /**
     * 下载离线包正文，各域名依次尝试一次。
     * etag 非空时带 If-None-Match；命中 304 返回 null。
     *
     * @throws ApiException 所有域名均失败，或遇到非网络类错误（4xx）
     */
    public static String offlinePackBody(String etag) throws ApiException {
        // Makes a single pass over the bases with no sleep between them and does not update the
        // preferred base, unlike request.
        String[] bases = Session.apiBases();
        ApiException last = null;
        for (String b : bases) {
            try {
                // A null result (304) is returned as-is and still counts as a success for the
                // reachability bookkeeping.
                String body = rawGetOnce(b + "/api/app/offline_pack?download=1", etag);
                Session.markServerOk();
                OfflineQuota.resetSession();
                return body;
            } catch (ApiException e) {
                last = e;
                // 非网络错误不换域名重试
                if (e.code != 0 && e.code < 500) throw e;
            }
        }
        // last is null only when the base list is empty.
        throw last == null ? new ApiException(I18n.tr("api_offline_download_failed"), 0) : last;
    }

    /**
     * 离线同步确认：上报一批离线记录；设备凭据放在 JSON 体中。
     */
    public static JSONObject offlineReconcile(String batchId, String itemsJson) throws ApiException {
        // Sent signed, so the canonical form of these four fields goes into the signature. items
        // is placed as a JSON string value, not as a nested array.
        JSONObject body = new JSONObject();
        try {
            body.put("device_code", Session.deviceCode());
            body.put("device_secret", Session.deviceSecret());
            body.put("batch_id", batchId == null ? "" : batchId);
            body.put("items", itemsJson == null ? "[]" : itemsJson);
        } catch (Exception ignored) {}
        return asObject(request("POST", "/api/app/offline_reconcile", null, body, true));
    }

    /** 版本检查：data 不是对象时抛 ApiException */
    public static JSONObject updateInfo(int versionCode) throws ApiException {
        // Calls request directly instead of asObject, so an array response is rejected rather than
        // wrapped in a list object.
        Map<String, String> p = new HashMap<>();
        p.put("version", String.valueOf(versionCode));
        Object data = request("GET", "/api/app/version", p, null);
        if (!(data instanceof JSONObject)) {
            throw new ApiException(I18n.tr("api_version_bad_structure"), 0);
        }
        return (JSONObject) data;
    }

    // ---------------- 广告与流控 ----------------

    /**
     * 广告与流控配置；有设备密钥时一并提交。
     */
    public static JSONObject adConfig() throws ApiException {
        // Calls length() on deviceSecret directly, so it relies on Session returning a non-null
        // string here.
        Map<String, String> p = new HashMap<>();
        p.put("device_code", Session.deviceCode());
        if (Session.deviceSecret().length() > 0) p.put("device_secret", Session.deviceSecret());
        return asObject(request("GET", "/api/app/ad_config", p, null));
    }

    /**
     * 流式播放许可查询。
     */
    public static JSONObject streamPermission() throws ApiException {
        // Both credentials are always sent, even when empty.
        Map<String, String> p = new HashMap<>();
        p.put("device_code", Session.deviceCode());
        p.put("device_secret", Session.deviceSecret());
        return asObject(request("GET", "/api/app/stream_permission", p, null));
    }

    /**
     * 添加云下载任务（签名请求，附设备凭据）。
     */
    public static JSONObject downloadAdd(String magnet, String title) throws ApiException {
        // Signed POST; the signature covers the sorted string form of magnet, title and both
        // credentials.
        JSONObject body = new JSONObject();
        try {
            body.put("magnet", magnet == null ? "" : magnet);
            body.put("title", title == null ? "" : title);
            body.put("device_code", Session.deviceCode());
            body.put("device_secret", Session.deviceSecret());
        } catch (Exception ignored) {}
        return asObject(request("POST", "/api/app/download_add", null, body, true));
    }

    /**
     * 下载前预订配额（签名请求，附设备凭据）。
     */
    public static JSONObject quotaReserve(String magnet, String title) throws ApiException {
        // Same body shape and signing as downloadAdd, sent to the reservation endpoint.
        JSONObject body = new JSONObject();
        try {
            body.put("magnet", magnet == null ? "" : magnet);
            body.put("title", title == null ? "" : title);
            body.put("device_code", Session.deviceCode());
            body.put("device_secret", Session.deviceSecret());
        } catch (Exception ignored) {}
        return asObject(request("POST", "/api/app/quota_reserve", null, body, true));
    }

    /**
     * Signed POST; null event or slot is sent as an empty string so the signed and sent bodies
     * share the same keys.
     */
    public static JSONObject adEvent(String event, String slot) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("event", event == null ? "" : event);
            body.put("slot", slot == null ? "" : slot);
            body.put("device_code", Session.deviceCode());
            body.put("device_secret", Session.deviceSecret());
        } catch (Exception ignored) {}
        return asObject(request("POST", "/api/app/ad_event", null, body, true));
    }

    /** 免费配额任务；有设备密钥时一并提交。 */
    public static JSONObject quotaTasks() throws ApiException {
        // Same credential rule as adConfig: the code is always sent, the secret only when
        // non-empty.
        Map<String, String> p = new HashMap<>();
        p.put("device_code", Session.deviceCode());
        if (Session.deviceSecret().length() > 0) p.put("device_secret", Session.deviceSecret());
        return asObject(request("GET", "/api/app/quota_tasks", p, null));
    }

    /**
     * 云下载任务操作（签名请求，附设备凭据）。
     */
    public static JSONObject downloadAction(String gid, String action) throws ApiException {
        // Signed POST whose gid and action default to empty strings when null.
        JSONObject body = new JSONObject();
        try {
            body.put("gid", gid == null ? "" : gid);
            body.put("action", action == null ? "" : action);
            body.put("device_code", Session.deviceCode());
            body.put("device_secret", Session.deviceSecret());
        } catch (Exception ignored) {}
        return asObject(request("POST", "/api/app/download_action", null, body, true));
    }

    // ---------------- 私人共享库 ----------------

    /** 创建共享（不签名）。 */
    public static JSONObject privateShareCreate(JSONObject body) throws ApiException {
        // The caller's body object is sent as given and the request is unsigned.
        return asObject(request("POST", "/api/app/private_share_create", null, body));
    }

    /** 用共享码领取共享库。 */
    public static JSONObject privateShareClaim(String shortCode) throws ApiException {
        // Both puts share one try, so if the first throws, device_code is not added either.
        JSONObject body = new JSONObject();
        try { body.put("code", shortCode); body.put("device_code", Session.deviceCode()); }
        catch (Exception ignored) {}
        return asObject(request("POST", "/api/app/private_share_claim", null, body));
    }

    /**
     * Default entry point: unsigned and not cancelable.
     */
    private static Object request(String method, String path, Map<String, String> q, JSONObject body) throws ApiException {
        return request(method, path, q, body, false, null);
    }

    /**
     * @param signed 为 true 时附加 X-Timestamp/X-Nonce/X-Sign 签名头，
     *   签名为 sha256(canonical(body)|时间戳|nonce)。
     */
    private static Object request(String method, String path, Map<String, String> q,
                                  JSONObject body, boolean signed) throws ApiException {
        // Same retry path, just without a cancel handle.
        return request(method, path, q, body, signed, null);
    }

    /**
     * @param call 可取消句柄；取消后立即抛出取消异常。
     */
    private static Object request(String method, String path, Map<String, String> q,
                                  JSONObject body, boolean signed, Call call) throws ApiException {
        // Worked case: with two bases that both time out, the loop makes six attempts and sleeps
        // 400 ms and then 800 ms, and it does not sleep after the third round.
        String[] bases = Session.apiBases();
        ApiException last = null;
        // 每轮依次尝试各域名，最多 3 轮，轮间退避
        for (int attempt = 0; attempt < 3; attempt++) {
            for (String base : bases) {
                // Checked before every attempt so a canceled search never opens another
                // connection.
                if (call != null && call.isCanceled()) throw Call.canceledError();
                try {
                    // On success it records reachability through Session and OfflineQuota and
                    // returns at once, skipping any remaining bases and rounds.
                    Object data = requestOnce(base, method, path, q, body, signed, call);
                    Session.markServerOk();
                    OfflineQuota.resetSession();
                    // 记住跑通的域名
                    Session.setPreferredBase(base);
                    return data;
                } catch (ApiException e) {
                    last = e;
                    // A cancel during the attempt may surface as an ordinary network error, so the
                    // flag is checked again to report it as CANCELED instead.
                    if (call != null && call.isCanceled()) throw Call.canceledError();
                    // code==0 = 网络/超时/解析异常或 5xx → 换域名重试；其余错误直接抛
                    if (e.code != 0 && e.code < 500) throw e;
                    // Business code 5020 is thrown at once even though its code is 0 or at least
                    // 500, whichever path produced it.
                    if (e.bizCode == 5020) throw e;
                }
            }
            if (call != null && call.isCanceled()) throw Call.canceledError();
            // No sleep follows the last round, because the loop ends right after it.
            if (attempt < 2) {
                try { Thread.sleep(400L * (attempt + 1)); }
                // 被中断：保留中断标志并停止重试
                catch (InterruptedException stop) { Thread.currentThread().interrupt(); break; }
            }
        }
        // Reports a cancel that came during the final backoff or round as CANCELED rather than as
        // the last network error.
        if (call != null && call.isCanceled()) throw Call.canceledError();
        throw last == null ? new ApiException(I18n.tr("api_network_failed"), 0) : last;
    }

    /** 数据面 GET：不走信封解析，返回响应正文；etag 非空→发 If-None-Match。
     *  304 返回 null；2xx 返回正文。 */
    private static String rawGetOnce(String urlString, String etag) throws ApiException {
        // Uses its own timeouts and headers and sends no bearer token or signature; the caller
        // passes a full URL that already has its query.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setRequestMethod("GET");
            // 整包下载：读超时长于普通 API 请求
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "LanreVan-Java/1.0");
            if (etag != null && etag.length() > 0) conn.setRequestProperty("If-None-Match", etag);
            // A 304 returns before any stream is opened, so the caller gets null and can keep its
            // cached copy for that etag.
            int code = conn.getResponseCode();
            if (code == 304) return null;
            // 4xx and 5xx bodies come from the error stream, which may be null; read turns null
            // into an empty string.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = read(in);
            if (code < 200 || code >= 300) {
                String m = "HTTP_" + code;
                // Uses the JSON message when the error body has a non-empty one; for example, a
                // 500 with an unparsable body yields the message HTTP_500 with code 500.
                try { JSONObject err = new JSONObject(body); if (err.optString("message", "").length() > 0) m = err.optString("message"); } catch (Throwable ignored) {}
                throw new ApiException(m, code);
            }
            // read never returns null, so this always returns the text with its line breaks
            // removed by read.
            return body == null ? "" : body;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            // Anything that is not an ApiException is reported as code 0, which offlinePackBody
            // treats as a reason to try the next base.
            throw new ApiException(e.getMessage() == null ? I18n.tr("api_network_failed") : e.getMessage(), 0);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * One attempt against one base URL. It returns the envelope's data, or null when data is
     * missing or JSON null, and otherwise throws with code set to the HTTP status, the business
     * code, CANCELED or 0.
     */
    private static Object requestOnce(String base, String method, String path, Map<String, String> q,
                                      JSONObject body, boolean signed, Call call) throws ApiException {
        HttpURLConnection conn = null;
        try {
            StringBuilder sb = new StringBuilder(base).append(path);
            if (q != null && !q.isEmpty()) {
                // The paths used here have no '?', so the first parameter always starts the query
                // string. Keys and values are URL-encoded, and a null value becomes empty.
                boolean first = (sb.indexOf("?") < 0);
                for (Map.Entry<String, String> e : q.entrySet()) {
                    sb.append(first ? '?' : '&');
                    first = false;
                    sb.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
                }
            }
            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "LanreVan-Java/1.0");
            // Attached before any network I/O, so a cancel from now on can disconnect even a
            // blocked connect or write.
            if (call != null) call.attach(conn);   // 取消可即时 disconnect 连接
            String jwt = Session.jwt();
            if (jwt != null && jwt.length() > 0) conn.setRequestProperty("Authorization", "Bearer " + jwt);

            // 签名：sha256(canonical(body)|时间戳|nonce)
            if (signed) {
                // The signature covers the canonical text of the body, not the bytes written
                // below. For example, {"b":1,"a":null} is signed as {"a":"","b":"1"} followed by
                // |, the seconds timestamp, | and a 32-character nonce.
                String bodyRaw = canonical(body);
                String ts = String.valueOf(System.currentTimeMillis() / 1000L);
                String nonce = randomHex(16);
                String sign = sha256Hex(bodyRaw + "|" + ts + "|" + nonce);
                conn.setRequestProperty("X-Timestamp", ts);
                conn.setRequestProperty("X-Nonce", nonce);
                conn.setRequestProperty("X-Sign", sign);
            }

            if ("POST".equals(method)) {
                // A POST with no body still sends "{}" with an exact Content-Length, since
                // fixed-length streaming mode is set before the output stream is opened.
                JSONObject payload = body == null ? new JSONObject() : body;
                byte[] bytes = payload.toString().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                os.flush(); os.close();
            }

            // Last chance to stop before getResponseCode blocks waiting for the server.
            if (call != null && call.isCanceled()) throw Call.canceledError();
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (call != null) call.attachStream(in);   // 取消可即时关流，中断阻塞中的读
            String text = read(in);
            // The stream is detached before the flag is checked, so a later cancel does not try to
            // close a stream that has already been read.
            if (call != null) { call.detachStream(in); if (call.isCanceled()) throw Call.canceledError(); }
            JSONObject json = null;
            // A non-JSON or empty body leaves json null and bizCode 0, so an HTML 502 page becomes
            // HTTP_502 with code 502.
            try { if (text != null && text.length() > 0) json = new JSONObject(text); } catch (Exception ignored) {}
            int bizCode = (json == null) ? 0 : json.optInt("code", 0);

            if (code < 200 || code >= 300) {
                throw new ApiException(msg(json, "HTTP_" + code), code, bizCode);
            }
            // 响应信封 {code,message,data}：code!=0 即业务失败
            if (json == null) throw new ApiException(I18n.tr("api_server_bad_format"), 0);
            if (bizCode != 0) {
                throw new ApiException(msg(json, I18n.tr("api_request_failed")), bizCode, bizCode);
            }
            Object data = json.opt("data");
            return data == null || data == JSONObject.NULL ? null : data;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            if (call != null && call.isCanceled()) throw Call.canceledError();   // 取消引起的异常按取消处理
            throw new ApiException(e.getMessage() == null ? I18n.tr("api_network_failed") : e.getMessage(), 0);
        } finally {
            // Detach runs before disconnect, and only if the handle still points at this
            // connection; conn may be null if URL building failed.
            if (call != null) call.detach(conn);
            if (conn != null) conn.disconnect();
        }
    }

    /** 按键排序的紧凑 JSON，值一律转为字符串（null 记为空串）。 */
    private static String canonical(JSONObject body) {
        // TreeMap sorts the keys, so the output does not depend on the key order of the
        // JSONObject. Numbers and booleans are turned into strings, so 1 and "1" produce the same
        // text.
        TreeMap<String, String> m = new TreeMap<>();
        if (body != null) {
            Iterator<String> it = body.keys();
            while (it.hasNext()) {
                String k = it.next();
                Object v = body.opt(k);
                m.put(k, v == null || v == JSONObject.NULL ? "" : String.valueOf(v));
            }
        }
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(jsonString(e.getKey())).append(':').append(jsonString(e.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }

    private static String jsonString(String s) {
        StringBuilder o = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  o.append("\\\""); break;
                case '\\': o.append("\\\\"); break;
                case '\n': o.append("\\n"); break;
                case '\r': o.append("\\r"); break;
                case '\t': o.append("\\t"); break;
                case '\b': o.append("\\b"); break;
                case '\f': o.append("\\f"); break;
                default:
                    if (c < 0x20) o.append(String.format("\\u%04x", (int) c));
                    else o.append(c);
            }
        }
        o.append('"');
        return o.toString();
    }

    /**
     * Hashes the UTF-8 bytes and prints 64 lowercase hex characters; masking with 0xff turns the
     * byte -1 into "ff" instead of a sign-extended value. Any exception gives back an empty
     * string.
     */
    private static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(d.length * 2);
            for (byte b : d) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Makes nbytes random bytes from a fresh SecureRandom and hex-encodes them, so 16 bytes give
     * 32 characters.
     */
    private static String randomHex(int nbytes) {
        byte[] b = new byte[nbytes];
        new SecureRandom().nextBytes(b);
        StringBuilder hex = new StringBuilder(nbytes * 2);
        for (byte x : b) hex.append(String.format("%02x", x & 0xff));
        return hex.toString();
    }

    /**
     * Prefers the envelope's non-empty message and falls back when the JSON is null or the message
     * is missing or empty.
     */
    private static String msg(JSONObject json, String fallback) {
        if (json != null) {
            String m = json.optString("message", "");
            if (m.length() > 0) return m;
        }
        return fallback;
    }

    /**
     * Lets callers always receive an object: arrays are wrapped under the key list, while null
     * (missing data) and scalars are rejected with code 0.
     */
    private static JSONObject asObject(Object data) throws ApiException {
        if (data instanceof JSONObject) return (JSONObject) data;
        if (data instanceof JSONArray) {
            // 数组包装为 {"list": [...]}
            JSONObject wrap = new JSONObject(); try { wrap.put("list", data); } catch (Exception ignored) {}
            return wrap;
        }
        throw new ApiException(I18n.tr("api_server_bad_structure"), 0);
    }

    /**
     * Reads the body as UTF-8 line by line and joins the lines without separators, so line breaks
     * in the body are dropped. The reader is closed only after a full read.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }

    /**
     * Treats a null as an empty string and form-encodes with UTF-8, so spaces become '+'.
     */
    private static String enc(String v) throws Exception {
        return URLEncoder.encode(v == null ? "" : v, "UTF-8");
    }

    /**
     * Private constructor; Api is used only through its static methods.
     */
    private Api() {}
}
