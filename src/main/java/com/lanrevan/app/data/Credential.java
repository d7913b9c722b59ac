/*
 * Checks an offline token of the form v1.<body>.<sig>. sig must equal the URL-safe, unpadded
 * Base64 of HMAC-SHA256 over the body text, keyed with SECRET, and the body must decode to JSON
 * claims. verify returns the filled Claims, or null on any failure; no exception escapes.
 */
package com.lanrevan.app.data;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class Credential {

    private static final String SECRET = "REPLACE_WITH_CREDENTIAL_SECRET";

    public static final class Claims {
        public String deviceCode = "";
        public long expireEpoch;
        /**
         * Used when speed_limit is absent: 262144 = 256 × 1024.
         */
        public int speedLimit = 262144;
        public String nonce = "";
    }

    private Credential() {}

    /**
     * 验证离线授权串。token 非法 → null；成功回填 Claims（含到期秒）。
     * deviceCode 为 null 或空时跳过设备绑定校验。
     */
    public static Claims verify(String token, String deviceCode) {
        if (token == null) return null;
        token = token.trim();
        String[] parts = token.split("\\.");
        // A token with extra dots splits into more than three parts and is rejected, as is any
        // prefix other than v1.
        if (parts.length != 3 || !"v1".equals(parts[0])) return null;
        String body = parts[1];
        String sig = parts[2];
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The signature covers the Base64 text of the body as sent, not the decoded JSON.
            String expect = Base64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            // MessageDigest.isEqual compares the two signature strings as bytes. Any mismatch,
            // including a difference in length, rejects the token.
            if (!MessageDigest.isEqual(expect.getBytes(StandardCharsets.US_ASCII),
                    sig.getBytes(StandardCharsets.US_ASCII))) return null;
            byte[] json = Base64.decode(body, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject o = new JSONObject(new String(json, StandardCharsets.UTF_8));
            Claims c = new Claims();
            c.deviceCode = o.optString("device_code", "");
            c.speedLimit = o.optInt("speed_limit", 262144);
            c.nonce = o.optString("nonce", "");
            // A token without a device_code or nonce is rejected even when its signature checks
            // out.
            if (c.deviceCode.length() == 0 || c.nonce.length() == 0) return null;
            if (deviceCode != null && deviceCode.length() > 0
                    && !c.deviceCode.equals(deviceCode)) return null;
            String expireAt = o.optString("expire_at", "");
            // expire_at must begin with yyyy-MM-dd HH:mm:ss and is read as UTC; anything after 19
            // characters is ignored. verify does not compare the expiry with the current time, so
            // callers must check expireEpoch.
            if (expireAt.length() < 19) return null;
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date d = fmt.parse(expireAt.substring(0, 19));
            if (d == null) return null;
            c.expireEpoch = d.getTime() / 1000L;
            return c;
        } catch (Throwable t) {
            return null;
        }
    }
}
