/*
 * Content provider that exposes one downloaded update APK for reading. file() resolves its
 * location: FILE_NAME inside the app's external Downloads folder, or inside an updates folder
 * under internal files when no external folder is available. openFile ignores the URI and serves
 * that same file, only for mode r. query, insert, update and delete do nothing, and getType always
 * reports the APK MIME type.
 */
package com.lanrevan.app.hot;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkFileProvider extends ContentProvider {
    public static final String FILE_NAME = "ampel-update.apk";

    public static File file(Context context) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable, hence the internal
        // fallback; neither directory is created here.
        if (directory == null) directory = new File(context.getFilesDir(), "updates");
        return new File(directory, FILE_NAME);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly r, including rw, is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        if (getContext() == null) throw new FileNotFoundException("no context");
        File file = file(getContext());
        // A missing download is reported through FileNotFoundException carrying its absolute path.
        if (!file.isFile()) throw new FileNotFoundException(file.getAbsolutePath());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
