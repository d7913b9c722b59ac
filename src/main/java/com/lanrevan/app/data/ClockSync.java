/*
 * Estimates how far the device clock is from real UTC. It takes Unix-second samples from the API
 * gateway, two public HTTP time services and an NTP fallback, then uses their median. The offset,
 * the moment of the last sync and a success flag live in static volatile fields. init loads them
 * once from preferences, and each successful sync rewrites them. Callers read nowSeconds,
 * isTrusted and sinceSyncSeconds. syncBlocking calls init itself, so it may run first, and
 * syncAsync runs it on a worker thread. A successful sync ends by calling P2P.reapplyLimit.
 */
package com.lanrevan.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class ClockSync {

    /**
     * 12 × 3600 × 1000 = 43,200,000 ms.
     */
    private static final long TRUST_WINDOW_MS = 12L * 3600L * 1000L;
    /** 依次尝试的 NTP 服务器，任一成功即止 */
    private static final String[] NTP_HOSTS = {
            "pool.ntp.org", "ntp.aliyun.com", "time.windows.com"
    };

    /**
     * Seconds added to the local clock. A failed sync keeps the old value, so nowSeconds keeps
     * applying the last correction.
     */
    private static volatile long offsetSec;
    /**
     * Local wall-clock millis of the last successful sync, or 0 if there was none. isTrusted and
     * sinceSyncSeconds measure from it.
     */
    private static volatile long lastSyncAt;
    /** 最近一次校准是否成功 */
    private static volatile boolean synced;
    private static volatile boolean syncing;
    /**
     * Stays null until init runs, and doubles as the "already initialised" marker.
     */
    private static SharedPreferences sp;

    private ClockSync() {}

    /** 加载上次成功校准的持久化状态；只执行一次。 */
    public static synchronized void init(Context ctx) {
        // Later calls return here, so values already in memory are not overwritten by a reload
        // from preferences.
        if (sp != null) return;
        sp = ctx.getApplicationContext()
                .getSharedPreferences("lanrevan_clock", Context.MODE_PRIVATE);
        offsetSec = sp.getLong("offset", 0L);
        lastSyncAt = sp.getLong("sync_at", 0L);
        synced = sp.getBoolean("synced", false);
    }

    /** 后台线程校准；已有校准在进行时直接返回。 */
    public static void syncAsync(final Context ctx) {
        if (syncing) return;
        // Set before the worker starts and cleared in its finally block, so an exception inside
        // the sync does not leave it stuck at true.
        syncing = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try { syncBlocking(ctx.getApplicationContext()); }
                finally { syncing = false; }
            }
        }, "clock-sync").start();
    }

    /**
     * 同步：网关 → 公共 HTTP → NTP，取各样本中位数；拿到就持久化，失败保留上次偏移。
     */
    public static boolean syncBlocking(Context ctx) {
        // Loads sp first, so the failure paths below can persist the synced flag.
        init(ctx);
        List<Long> samples = new ArrayList<Long>();
        // 1) 网关报时
        try {
            // Each source has its own try, so a failure or timeout in one still lets the later
            // sources add samples.
            long ut = Api.serverTime().optLong("unixtime", 0L);
            if (valid(ut)) samples.add(ut);
        } catch (Throwable ignore) { }
        // 2) 公共 HTTP 报时
        try {
            // The 5000 ms limit applies to the connect and the read separately.
            JSONObject j = new JSONObject(httpGet("https://worldtimeapi.org/api/ip", 5000));
            long ut = j.optLong("unixtime", 0L);
            if (valid(ut)) samples.add(ut);
        } catch (Throwable ignore) { }
        try {
            JSONObject j = new JSONObject(httpGet("https://quan.suning.com/getSysTime.do", 5000));
            String s = j.optString("sysTime2", "");
            // The value must contain at least the 19 characters of yyyy-MM-dd HH:mm:ss. Anything
            // after that is cut off, and the rest is parsed as UTC.
            if (s.length() >= 19) {
                java.text.SimpleDateFormat f =
                        new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
                f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                java.util.Date d = f.parse(s.substring(0, 19));
                if (d != null) {
                    long ut = d.getTime() / 1000L;
                    if (valid(ut)) samples.add(ut);
                }
            }
        } catch (Throwable ignore) { }
        // 3) NTP 池：兜底；任一成功即采用，不再等后续
        for (String h : NTP_HOSTS) {
            try {
                long ut = ntp(h, 4000);
                if (valid(ut)) {
                    samples.add(ut);
                    // Stops at the first host that gives a valid value, so NTP adds at most one
                    // sample.
                    break;
                }
            } catch (Throwable ignore) { }
        }
        // With no samples, only the flag is cleared. offsetSec and lastSyncAt stay, so nowSeconds
        // still applies the old offset while isTrusted turns false.
        if (samples.isEmpty()) {
            synced = false;
            if (sp != null) sp.edit().putBoolean("synced", false).apply();
            return false;
        }
        Collections.sort(samples);
        // The median is taken by index size/2. For example, [100, 105, 300] gives 105, and two
        // samples such as [100, 105] give the larger one, 105.
        long serverSec = samples.get(samples.size() / 2);
        // Offset in whole seconds. For example, a server value of 1,700,000,060 against a local
        // 1,700,000,000 gives +60.
        long newOffset = serverSec - System.currentTimeMillis() / 1000L;
        // 系统时钟差距离谱（>7 天）→ 校准无意义，别标已校准，也别覆写旧偏移
        if (Math.abs(newOffset) > 7L * 24 * 3600) {
            synced = false;
            if (sp != null) sp.edit().putBoolean("synced", false).apply();
            return false;
        }
        offsetSec = newOffset;
        lastSyncAt = System.currentTimeMillis();
        synced = true;
        if (sp != null) {
            sp.edit().putLong("offset", offsetSec)
                    .putLong("sync_at", lastSyncAt)
                    .putBoolean("synced", true).apply();
        }
        // 按新时间重新应用限速
        P2P.reapplyLimit();
        return true;
    }

    /** 最近一次校准成功且距今不超过 12h 时才可信任校准偏移。 */
    public static boolean isTrusted() {
        // Trust lasts 12 hours from the last success; a sync made 13 hours ago gives false. A
        // later failed sync clears synced and ends trust at once.
        return synced && lastSyncAt > 0L
                && System.currentTimeMillis() - lastSyncAt < TRUST_WINDOW_MS;
    }

    /** 校准后的当前 UTC 秒时间戳（本地秒 + 偏移）。 */
    public static long nowSeconds() {
        // Applies the offset even when it is untrusted or still 0. Callers needing a fresh
        // correction must check isTrusted.
        return System.currentTimeMillis() / 1000L + offsetSec;
    }

    /** 距上次成功校准的秒数；从未校准返回 -1。 */
    public static long sinceSyncSeconds() {
        if (lastSyncAt <= 0L) return -1L;
        return (System.currentTimeMillis() - lastSyncAt) / 1000L;
    }

    /** 简单 GET：成功返回 body UTF-8，失败抛出。 */
    private static String httpGet(String urlStr, int timeoutMs) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setRequestProperty("User-Agent", "lanrevan/1.9.0");
        try {
            int code = c.getResponseCode();
            // Any status other than 200 throws, and the caller's catch turns that into a missing
            // sample.
            if (code != 200) throw new IllegalStateException("http " + code);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[2048];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
            return bo.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /** 极简 SNTP 客户端：发包读 transmit 时间戳，折算本地收包时延后形成 Unix 秒。 */
    private static long ntp(String host, int timeoutMs) throws Exception {
        DatagramSocket s = new DatagramSocket();
        s.setSoTimeout(timeoutMs);
        try {
            // 48 bytes is the SNTP packet size. The same buffer is reused for the reply, so byte 0
            // is overwritten by the response.
            byte[] buf = new byte[48];
            buf[0] = 0x1B; // LI=0, VN=3, Mode=3 (client)
            InetAddress addr = InetAddress.getByName(host);
            DatagramPacket req = new DatagramPacket(buf, buf.length, addr, 123);
            long t0 = System.currentTimeMillis();
            s.send(req);
            DatagramPacket resp = new DatagramPacket(buf, buf.length);
            s.receive(resp);
            long t1 = System.currentTimeMillis();
            // Bytes 40–43 hold the big-endian seconds field of the server's transmit timestamp.
            // Masking with 0xFFL keeps each byte unsigned before shifting.
            long secs = ((buf[40] & 0xFFL) << 24) | ((buf[41] & 0xFFL) << 16)
                    | ((buf[42] & 0xFFL) << 8) | (buf[43] & 0xFFL);
            long unix = secs - 2208988800L; // 1900-01-01 到 1970-01-01 的秒差
            // Adds half the round trip, in whole seconds. Dividing the millis by 2000 truncates,
            // so a 1500 ms round trip adds 0 and a 2500 ms one adds 1.
            long delaySec = (t1 - t0) / 2000L;
            return unix + delaySec;
        } finally {
            s.close();
        }
    }

    private static boolean valid(long ut) {
        // Values at or below this constant are rejected, which filters out the 0 that optLong
        // returns for a missing field.
        return ut > 1600000000L;
    }
}
