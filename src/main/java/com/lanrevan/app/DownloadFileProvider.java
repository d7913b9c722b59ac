/*
 * Read-only content provider that hands other apps content uris whose second path segment is the
 * file's absolute path in URL-safe Base64. uriFor builds such a uri. openFile, getType and query
 * each go through resolve, which checks the segment layout, decodes the path, rejects anything
 * outside the storage roots and checks that the file exists before returning it. Insert, delete
 * and update change nothing.
 */
package com.lanrevan.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.lanrevan.app.data.MediaKind;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载文件的只读内容提供器，为其他应用提供可读 uri（含 MIME 与显示名）。
 *
 * uri 形如 content://authority/f/<base64(absolutePath)>。只允许访问落在本应用
 * 存储根（filesDir / cacheDir / external dirs / 公共下载目录下的 Ampel）之内的文件，杜绝任意路径读取。
 */
public final class DownloadFileProvider extends ContentProvider {

    /**
     * Embedded in every uri that uriFor builds; resolve never checks it and reads only the path
     * segments.
     */
    public static final String AUTHORITY = "com.lanrevan.javaapp.downloads";
    private static final String PATH_FILE = "f";

    /** 为文件生成对外 uri；文件不存在/无效返回 null。 */
    public static Uri uriFor(Context ctx, File file) {
        // Only existing regular files get a uri; directories and missing paths yield null.
        if (ctx == null || file == null || !file.isFile()) return null;
        String enc = encode(file.getAbsolutePath());
        return Uri.parse("content://" + AUTHORITY + "/" + PATH_FILE + "/" + enc);
    }

    /**
     * URL-safe, unpadded, unwrapped Base64 keeps the encoded path inside one path segment with no
     * '/', '+' or '=' characters; decode must use the same flags.
     */
    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String decode(String encoded) {
        byte[] bytes = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** 路径必须落在本应用存储根之内，否则拒绝。 */
    private boolean isAllowed(File f) {
        // Compares canonical forms, so '..' segments or symlinks in the requested path are
        // resolved before the prefix test.
        String path = canonical(f);
        List<File> roots = roots();
        for (File r : roots) {
            if (r == null) continue;
            String rp = canonical(r);
            // Appending the separator stops sibling folders from matching: with root /data/files,
            // /data/files2/x is rejected while /data/files/x passes.
            if (path.equals(rp) || path.startsWith(rp + File.separator)) return true;
        }
        return false;
    }

    /**
     * The root list is rebuilt on each call; external dirs can be null, and isAllowed skips those
     * entries.
     */
    private List<File> roots() {
        List<File> rs = new ArrayList<>();
        Context ctx = getContext();
        if (ctx == null) return rs;
        rs.add(ctx.getFilesDir());
        rs.add(ctx.getCacheDir());
        rs.add(ctx.getExternalFilesDir(null));
        rs.add(ctx.getExternalCacheDir());
        // Any failure looking up the public Downloads directory just leaves that root out of the
        // list.
        try {
            // 公共下载目录下的 Ampel 子目录
            File pub = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (pub != null) rs.add(new File(pub, "Ampel"));
        } catch (Throwable ignore) {}
        return rs;
    }

    private static String canonical(File f) {
        // If canonicalisation throws, the absolute path is used instead, so the root check still
        // runs, only without symlink resolution.
        try { return f.getCanonicalPath(); } catch (Throwable e) { return f.getAbsolutePath(); }
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted; "w", "rw" or a null mode fail as if the file were absent.
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        File f = resolve(uri);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // 解析失败就兜底通用二进制类型
        try {
            File f = resolve(uri);
            return MediaKind.mimeOf(f.getName());
        } catch (Throwable t) { return "application/octet-stream"; }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // 解析抛错时返回 null
        File f; try { f = resolve(uri); } catch (Throwable t) { return null; }
        // A null projection returns display name and size; any other requested column is filled
        // with null.
        String[] cols = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(cols);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
            else row[i] = null;
        }
        c.addRow(row);
        return c;
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        List<String> segs = uri.getPathSegments();
        // The path must be exactly two segments, "f" then the encoded path, so /f/abc resolves
        // while /f/abc/x or /g/abc is rejected.
        if (segs == null || segs.size() != 2 || !PATH_FILE.equals(segs.get(0))) {
            throw new FileNotFoundException("bad uri");
        }
        String path;
        // Malformed Base64 is reported as the same bad uri error instead of a decoding exception.
        try { path = decode(segs.get(1)); } catch (Throwable t) { throw new FileNotFoundException("bad uri"); }
        File f = new File(path);
        // The root check runs before the existence check, so a path outside the roots fails as not
        // allowed whether or not it exists.
        if (!isAllowed(f)) throw new FileNotFoundException("not allowed: " + path);
        if (!f.isFile()) throw new FileNotFoundException(path);
        return f;
    }

    /**
     * Write operations return null or 0 and change nothing.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
