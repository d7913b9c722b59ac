/*
 * Keeps one device code for the app, stored in a file named lanrevan.id and under device_code
 * in the lanrevan preferences. load prefers the file, then the preference, then a fresh random
 * code, and writes back whichever copy is missing or differs. reset forces a new code into both
 * copies. androidId is separate: it returns the system ANDROID_ID after trimming, lowercasing and
 * rejecting a few listed values.
 */
package com.lanrevan.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备身份持久化：device_code 优先落在应用外部文件目录（不可用时为内部目录）下的专用文件，
 * SharedPreferences 仅作缓存。
 */
public final class DeviceIdentity {

    private static final String FILE_NAME = "lanrevan.id";

    private DeviceIdentity() { }

    /** 读取或生成设备码（32 位 hex，新装一律随机 UUID）。失败仍返回有效随机码。 */
    public static String load(Context ctx) {
        Context app = ctx.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences("lanrevan", Context.MODE_PRIVATE);

        String cached = readFile(app);
        // Values shorter than 12 characters count as absent. That includes the empty string
        // returned for a missing or unreadable file.
        if (cached.length() >= 12) {
            // The file copy wins, and a differing preference value is overwritten to match it.
            if (!cached.equals(sp.getString("device_code", ""))) {
                sp.edit().putString("device_code", cached).apply();
            }
            return cached;
        }

        String legacy = sp.getString("device_code", "");
        // Used when the file is gone or unreadable. The preference copy is written back to the
        // file.
        if (legacy != null && legacy.length() >= 12) {
            writeFile(app, legacy);
            return legacy;
        }

        // Neither copy is usable, so a new code is stored in both places.
        String code = newCode();
        sp.edit().putString("device_code", code).apply();
        writeFile(app, code);
        return code;
    }

    /** 重置 device_code：换新随机码并写回偏好与文件。 */
    public static String reset(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Overwrites both copies regardless of what they held.
        String code = newCode();
        app.getSharedPreferences("lanrevan", Context.MODE_PRIVATE)
                .edit().putString("device_code", code).apply();
        writeFile(app, code);
        return code;
    }

    /** android_id；已知无效值或读取失败时返回空串。 */
    public static String androidId(Context ctx) {
        try {
            String id = Settings.Secure.getString(
                    ctx.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (id == null) {
                return "";
            }
            // Lowercased so the comparison below matches whatever case the system returns.
            id = id.trim().toLowerCase(Locale.US);
            if (id.length() == 0) {
                return "";
            }
            // These listed values are reported as "", the same as an absent id.
            if (id.equals("9774d56d682e549c")
                    || id.equals("0000000000000000")
                    || id.equals("ffffffffffffffff")
                    || id.equals("0123456789abcdef")) {
                return "";
            }
            return id;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String newCode() {
        // A UUID string minus its four dashes is 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static File idFile(Context app) {
        // Falls back to internal storage when external files storage is unavailable. readFile and
        // writeFile both resolve the path through here.
        File dir = app.getExternalFilesDir(null);
        if (dir == null) {
            dir = app.getFilesDir();
        }
        return new File(dir, FILE_NAME);
    }

    private static String readFile(Context app) {
        File f = idFile(app);
        if (!f.isFile()) {
            return "";
        }
        try (FileInputStream fis = new FileInputStream(f)) {
            // Does one read of at most 256 bytes, which holds a 32-character code. A longer file
            // would be cut off.
            byte[] buf = new byte[256];
            int n = fis.read(buf);
            if (n <= 0) {
                return "";
            }
            return new String(buf, 0, n, "UTF-8").trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void writeFile(Context app, String code) {
        try {
            File f = idFile(app);
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // false means truncate, not append, so a new code leaves none of the old bytes behind.
            try (FileOutputStream fos = new FileOutputStream(f, false)) {
                fos.write(code.getBytes("UTF-8"));
                fos.flush();
            }
        } catch (Throwable ignored) { }
    }
}
