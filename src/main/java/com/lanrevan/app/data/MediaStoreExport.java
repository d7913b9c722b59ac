/*
 * Copies a set of files into the shared Downloads collection through MediaStore, keeping each
 * file's folders below src. For each file it looks for a row with the same relative path and
 * display name. A missing row is created by copyOne, a row of equal size is reused, and a size
 * clash moves on to a numbered name until one of the first two cases holds. The row reached for
 * main gives the result's content URI and reported path. Any failure stops the loop and returns an
 * error result; files copied before it stay in place.
 */
package com.lanrevan.app.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.lanrevan.app.i18n.I18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * API 29+ counterpart of PublicExport.exportLegacy: each file goes through MediaStore.Downloads
 * into Download/Ampel/<dirName>/<its folders below src>, no storage permission needed.
 */
public final class MediaStoreExport {
    private static final String TAG = "MediaStoreExport";

    private MediaStoreExport() {}

    static PublicExport.Result export(Context ctx, File src, List<File> files, File main, String dirName) {
        PublicExport.Result r = new PublicExport.Result();
        ContentResolver cr = ctx.getContentResolver();
        Uri table = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // Used only to build the file-system paths reported in the result; the data itself goes
        // through MediaStore.
        File outDir = new File(PublicStorage.publicRoot(), dirName);
        // MediaStore RELATIVE_PATH values end in "/", and each file's relative folder and name are
        // appended straight after this base.
        String base = Environment.DIRECTORY_DOWNLOADS + "/" + ExportPolicy.PUBLIC_ROOT_NAME + "/" + dirName + "/";
        // Same base as the legacy path: a single file lands directly in the output directory.
        String root = src.isDirectory() ? src.getAbsolutePath() : src.getParentFile().getAbsolutePath();
        Uri mainUri = null;
        File mainOut = null;
        try {
            for (File f : files) {
                // The file's folder below root, as PublicExport gives it, is joined directly
                // between base and the name, both in the query and in the reported path.
                String rel = PublicExport.safeRelative(PublicExport.relativeDir(root, f.getParentFile().getAbsolutePath()));
                String name = ExportPolicy.sanitizeName(f.getName(), "file");
                String outName = name;
                Uri out = null;
                int dup = 1;
                // 与 legacy 相同：同名同大小视为上次已导出，不再复制；大小不同换下一个编号名。
                while (out == null) {
                    // The lookup runs again for each candidate name. If "a.mp4" exists with
                    // another size, withSuffix(name, 1) is tried next, then 2, until a free name
                    // or a same-size match is found.
                    long[] row = existing(cr, table, base + rel, outName);
                    if (row == null) out = copyOne(cr, table, base + rel, outName, f);
                    else if (row[1] == f.length()) out = ContentUris.withAppendedId(table, row[0]);
                    else outName = ExportPolicy.withSuffix(name, dup++);
                }
                // File.equals compares paths, so main must be given by the same path as its entry
                // in files.
                if (f.equals(main)) {
                    mainUri = out;
                    mainOut = new File(outDir, rel + outName);
                }
            }
        } catch (Throwable e) {
            // The first failing file ends the whole export with this message; r.ok stays unset.
            r.error = I18n.tr("export_err_write", PublicExport.describe(e));
            return r;
        }
        // When main is not among files, the reported path is only its sanitised name in outDir,
        // and mainUri stays empty.
        if (mainOut == null) mainOut = new File(outDir, ExportPolicy.sanitizeName(main.getName(), "file"));
        r.ok = true;
        // An absolute path, as on the legacy path: deleteTargets reads a relative one against the
        // public root, openEntryFolder against the storage root.
        r.dirPath = outDir.getAbsolutePath();
        r.mainPath = mainOut.getAbsolutePath();
        r.mainUri = mainUri == null ? "" : mainUri.toString();
        Log.i(TAG, "mediastore export ok dir=" + r.dirPath + " main=" + r.mainUri);
        return r;
    }

    /** {_id, size} of the row already at relPath + name, or null. */
    private static long[] existing(ContentResolver cr, Uri table, String relPath, String name) {
        // No sort order is given, so when several rows match, the first one the provider returns
        // is used.
        Cursor c = cr.query(table, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.SIZE},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{relPath, name}, null);
        // A null cursor counts as no existing row, which leads to a fresh insert.
        if (c == null) return null;
        try {
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1)} : null;
        } finally {
            c.close();
        }
    }

    /** Inserts a pending row, copies the data, then publishes it; a failed copy removes the row. */
    private static Uri copyOne(ContentResolver cr, Uri table, String relPath, String name, File f) throws IOException {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, MediaKind.mimeOf(name));
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, relPath);
        // IS_PENDING 1 keeps the new row hidden from other apps until the copy is done.
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = cr.insert(table, v);
        // The message joins path and name without a separator because relPath already ends in "/".
        if (uri == null) throw new IOException("MediaStore insert failed: " + relPath + name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(f);
            out = cr.openOutputStream(uri, "w");
            if (out == null) throw new IOException("cannot open " + uri);
            PublicExport.copyStream(in, out);
            out.close(); // a failed flush must fail the export
            v.clear();
            v.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // v is cleared first so this update changes only IS_PENDING, which publishes the
            // finished file.
            cr.update(uri, v, null, null);
            return uri;
        } catch (Throwable e) {
            // 删除写了一半的行
            try { cr.delete(uri, null, null); } catch (Throwable ignored) { }
            // The error is rethrown after the row is deleted, so export reports it and stops.
            throw e;
        } finally {
            PublicExport.closeQuietly(out);
            PublicExport.closeQuietly(in);
        }
    }
}
