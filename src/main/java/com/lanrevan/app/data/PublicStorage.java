/*
 * Decides where P2P downloads are stored: the ExportPolicy.PUBLIC_ROOT_NAME folder under public
 * Downloads when the app can write there, otherwise a Download folder in app-specific storage.
 * canWritePublic checks all-files access on Android 11 and later, and the write permission before
 * that. ensure creates folders, and isPublic compares canonical paths so differently spelled paths
 * to the same folder match.
 */
package com.lanrevan.app.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/** Resolves the visible public storage root: Download/Ampel. */
public final class PublicStorage {
    private PublicStorage() {}

    public static File publicRoot() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ExportPolicy.PUBLIC_ROOT_NAME);
    }

    public static File privateRoot(Context ctx) {
        // With no context this returns the filesystem root rather than null.
        if (ctx == null) return new File("/");
        File d = ctx.getExternalFilesDir("Download");
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // storage is used then.
        return d != null ? d : new File(ctx.getFilesDir(), "Download");
    }

    public static boolean canWritePublic(Context ctx) {
        if (ctx == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try { return Environment.isExternalStorageManager(); } catch (Throwable ignored) { return false; }
        }
        return ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Primary P2P download dir: public root when writable; private otherwise. */
    public static File downloadBase(Context ctx) {
        File pub = publicRoot();
        if (canWritePublic(ctx) && ensure(pub)) return pub;
        File priv = privateRoot(ctx);
        // The private folder is returned even if ensure could not create it.
        ensure(priv);
        return priv;
    }

    public static boolean isPublic(File dir) {
        return dir != null && canonical(dir).equals(canonical(publicRoot()));
    }

    public static boolean ensure(File dir) {
        if (dir == null) return false;
        if (dir.isDirectory()) return true;
        // mkdirs returns false when the folder already exists, e.g. created concurrently, so
        // isDirectory is checked again.
        try { return dir.mkdirs() || dir.isDirectory(); } catch (Throwable ignored) { return false; }
    }

    public static String canonical(File f) {
        // If canonicalization throws, the absolute path is used, so isPublic can then miss a match
        // through symlinks.
        try { return f.getCanonicalPath(); } catch (Throwable ignored) { return f.getAbsolutePath(); }
    }
}
