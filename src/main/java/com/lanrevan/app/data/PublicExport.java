/*
 * Copies a finished download from app-private storage into a public Downloads subfolder and,
 * unless the task is still seeding, deletes the private copy afterward. exportEntry validates the
 * source, picks the largest non-empty file as the main file, gathers the non-empty files within
 * depth limits and checks free space. It then hands off to MediaStoreExport on Android 10 and
 * later, or to exportLegacy before that. The legacy path mirrors the source's subfolder layout and
 * writes each file through a .part temp that is then renamed. Every outcome travels back in a
 * Result whose ok flag, error and warning the caller reads.
 */
package com.lanrevan.app.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.lanrevan.app.i18n.I18n;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Copies BT/P2P completed files from private app storage to public Download/Ampel. */
public final class PublicExport {
    private static final String TAG = "PublicExport";
    private static final String PREF = "p2p_settings";
    /**
     * hasEnoughSpace adds this margin to the export size: a 100 MB export (104857600 bytes) needs
     * at least 113246208 bytes free.
     */
    private static final long SPACE_RESERVE = 8L * 1024 * 1024; // keep 8 MB spare

    private PublicExport() {}

    /**
     * ok is set only after copying succeeded, and moved only when the private source was also
     * deleted. error carries a translated failure message and warning a non-fatal note; the legacy
     * path leaves mainUri empty and reports mainPath instead.
     */
    public static final class Result {
        public boolean ok;
        public boolean moved;
        public String mainUri = "";
        public String mainPath = "";
        public String dirPath = "";
        public String warning = "";
        public String error = "";
        public long bytes;
        public int fileCount;
    }

    /**
     * With no context, export counts as enabled; otherwise the flag comes from the p2p_settings
     * preferences, falling back to ExportPolicy's default.
     */
    public static boolean enabled(Context ctx) {
        if (ctx == null) return true;
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getBoolean(ExportPolicy.PREF_PUBLIC_EXPORT, ExportPolicy.DEFAULT_PUBLIC_EXPORT);
    }

    /** Export one completed entry. Synchronous; call from a background thread. */
    public static Result exportEntry(Context ctx, File src, String taskName, boolean seeding) {
        Result r = new Result();
        if (ctx == null || src == null || !src.exists()) {
            r.error = I18n.tr("export_err_not_found");
            return r;
        }
        String dirName = ExportPolicy.sanitizeTaskName(taskName);
        // A single file is its own main file; for a directory it is the largest non-empty file up
        // to depth 8. A missing or empty main file ends the export before anything is copied.
        File main = src.isFile() ? src : largestFile(src, 0);
        if (main == null || !main.isFile() || main.length() <= 0) {
            r.error = I18n.tr("export_err_not_found");
            return r;
        }
        List<File> files = new ArrayList<>();
        // collect skips zero-length files, so the list holds only files with content.
        if (src.isDirectory()) collect(src, files, 0);
        else files.add(src);
        if (files.isEmpty()) {
            r.error = I18n.tr("export_err_no_files");
            return r;
        }
        long bytes = 0;
        // Math.max keeps a negative length out of the sum, which feeds both the space check and
        // Result.bytes.
        for (File f : files) bytes += Math.max(0, f.length());
        r.bytes = bytes;
        r.fileCount = files.size();

        if (!hasEnoughSpace(bytes)) {
            r.error = I18n.tr("export_err_no_space", mb(bytes), mb(availableBytes()));
            return r;
        }

        Result copied;
        // API 29 and up goes through MediaStoreExport; older releases write straight into the
        // public directory and need the storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            copied = MediaStoreExport.export(ctx, src, files, main, dirName);
        } else {
            copied = exportLegacy(ctx, src, files, main, dirName);
        }
        // Returning here on failure means the private files are never deleted unless the copy
        // reported ok.
        if (!copied.ok) return copied;

        // A task still seeding keeps its private files and gets a warning. Otherwise the source is
        // deleted, and a failed delete still returns ok, with a warning instead of moved.
        if (!seeding) {
            if (deleteRecursive(src)) copied.moved = true;
            else {
                // success display keeps the new path, but private cleanup failed
                copied.warning = I18n.tr("export_warn_delete_failed");
                Log.w(TAG, "delete private failed: " + src.getAbsolutePath());
            }
        } else {
            copied.warning = I18n.tr("export_warn_seeding");
        }
        return copied;
    }

    private static Result exportLegacy(Context ctx, File src, List<File> files, File main, String dirName) {
        Result r = new Result();
        if (ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            r.error = I18n.tr("export_err_storage_perm");
            return r;
        }
        File outDir;
        try {
            outDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    ExportPolicy.PUBLIC_ROOT_NAME + "/" + dirName);
        } catch (Throwable e) {
            r.error = I18n.tr("export_err_no_access", describe(e));
            return r;
        }
        // Output mirrors the layout under root, which is the source folder itself or, for a single
        // file, its parent, so a lone file lands directly in outDir.
        String root = src.isDirectory() ? src.getAbsolutePath() : src.getParentFile().getAbsolutePath();
        File mainOut = null;
        try {
            for (File f : files) {
                // Each parent folder becomes a relative path with sanitized segments, e.g. root
                // /a/T and parent /a/T/sub/x give "sub/x/", written under outDir/sub/x; files
                // directly in root get "" and go into outDir.
                String rel = relativeDir(root, f.getParentFile().getAbsolutePath());
                rel = safeRelative(rel);
                File dir = rel.length() == 0 ? outDir : new File(outDir, rel);
                if (!dir.exists() && !dir.mkdirs()) {
                    r.error = I18n.tr("export_err_create_dir", dir.getAbsolutePath());
                    return r;
                }
                String base = ExportPolicy.sanitizeName(f.getName(), "file");
                File out = new File(dir, base);
                int dup = 1;
                // An existing file of the same size ends the search and is reused without copying.
                // Otherwise names from withSuffix with 1, 2, … are tried until a free name or a
                // same-size match turns up.
                while (out.exists()) {
                    // same-size existing files are treated as the previous export of the same bytes
                    if (out.isFile() && out.length() == f.length()) break;
                    out = new File(dir, ExportPolicy.withSuffix(base, dup++));
                }
                if (!out.exists()) {
                    // Bytes go to a .part file first, so an interrupted copy never sits under the
                    // final name. If the rename fails, the file is copied again directly to out
                    // and the .part removed.
                    File part = new File(dir, out.getName() + ".part");
                    copyFile(f, part);
                    if (!part.renameTo(out)) {
                        copyFile(f, out);
                        part.delete();
                    }
                }
                if (f.equals(main)) mainOut = out;
            }
        } catch (Throwable e) {
            r.error = I18n.tr("export_err_write", describe(e));
            return r;
        }
        // When no collected file equalled main, this falls back to the path main would have at the
        // top of outDir.
        if (mainOut == null) mainOut = new File(outDir, ExportPolicy.sanitizeName(main.getName(), "file"));
        r.ok = true;
        r.dirPath = outDir.getAbsolutePath();
        r.mainPath = mainOut.getAbsolutePath();
        r.mainUri = "";
        Log.i(TAG, "legacy export ok dir=" + r.dirPath + " main=" + r.mainPath);
        return r;
    }

    /**
     * Depth-first walk that adds non-empty regular files, not descending past depth 8. The 5000
     * limit is tested only when each directory is entered.
     */
    private static void collect(File dir, List<File> out, int depth) {
        if (dir == null || depth > 8 || out.size() >= 5000) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File f : kids) {
            if (f.isDirectory()) collect(f, out, depth + 1);
            else if (f.isFile() && f.length() > 0) out.add(f);
        }
    }

    /**
     * Returns the largest non-empty file anywhere under dir up to depth 8, or null if there is
     * none; on a tie the first one listed wins, because only a strictly larger length replaces
     * best.
     */
    private static File largestFile(File dir, int depth) {
        if (dir == null || depth > 8) return null;
        File best = null;
        File[] kids = dir.listFiles();
        if (kids == null) return null;
        for (File f : kids) {
            File candidate = null;
            if (f.isFile()) candidate = f.length() > 0 ? f : null;
            else if (f.isDirectory()) candidate = largestFile(f, depth + 1);
            if (candidate != null && (best == null || candidate.length() > best.length())) best = candidate;
        }
        return best;
    }

    /**
     * Root gets a trailing separator so a sibling like /x/Tb cannot match root /x/T. Examples:
     * /x/T/a/b gives "a/b"; /x/T itself or a path outside root gives "".
     */
    static String relativeDir(String root, String dir) {
        if (dir == null) return "";
        if (!root.endsWith(File.separator)) root += File.separator;
        if (!dir.startsWith(root)) return "";
        String rel = dir.substring(root.length()).replace(File.separatorChar, '/');
        while (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
        return rel;
    }

    /**
     * Empty segments are dropped and each remaining one passes through ExportPolicy.sanitizeName.
     * The result ends in a slash, e.g. "a//b" becomes "a/b/", and empty input gives "".
     */
    static String safeRelative(String rel) {
        if (rel == null || rel.length() == 0) return "";
        String[] parts = rel.split("/");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.length() == 0) continue;
            sb.append(ExportPolicy.sanitizeName(p, "_")).append('/');
        }
        return sb.toString();
    }

    /**
     * A zero or negative size always passes.
     */
    private static boolean hasEnoughSpace(long bytes) {
        if (bytes <= 0) return true;
        long free = availableBytes();
        return free >= bytes + SPACE_RESERVE;
    }

    /**
     * Measures primary external storage; if StatFs throws, the huge return value lets the space
     * check pass.
     */
    private static long availableBytes() {
        try {
            return new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath()).getAvailableBytes();
        } catch (Throwable ignored) {
            return Long.MAX_VALUE; // unknown: do not block export
        }
    }

    /**
     * Creates or overwrites out. Both streams are closed even when the copy throws, output first,
     * and errors from close are ignored.
     */
    private static void copyFile(File in, File out) throws IOException {
        FileInputStream fin = null;
        FileOutputStream fout = null;
        try {
            fin = new FileInputStream(in);
            fout = new FileOutputStream(out);
            copyStream(fin, fout);
            fout.flush();
        } finally {
            closeQuietly(fout);
            closeQuietly(fin);
        }
    }

    /**
     * Copies in 64 KB chunks until read returns -1 or 0; neither stream is closed here.
     */
    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Children are deleted before their directory, and the walk stops at the first failure with
     * false. A path that no longer exists counts as deleted.
     */
    private static boolean deleteRecursive(File f) {
        if (f == null || !f.exists()) return true;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) if (!deleteRecursive(k)) return false;
            }
        }
        try {
            return f.delete();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses one decimal, Locale.US and 1 MB = 1048576 bytes, e.g. 157286400 bytes gives "150.0 MB".
     */
    static String mb(long bytes) {
        if (bytes <= 0) return "0 MB";
        return String.format(Locale.US, "%.1f MB", bytes / 1048576d);
    }

    /**
     * Prefers the exception message; when it is null or empty, toString supplies the class name
     * instead.
     */
    static String describe(Throwable e) {
        if (e == null) return "";
        String m = e.getMessage();
        return m == null || m.length() == 0 ? String.valueOf(e) : m;
    }
}
