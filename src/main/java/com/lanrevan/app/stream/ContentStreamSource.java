/*
 * Serves random-access reads of a content URI straight from the descriptor that ContentResolver
 * opens, so nothing is copied into app storage. The constructor opens the descriptor and fixes the
 * length from its stat size, or from a MediaStore size query when that is not positive. It wraps
 * the descriptor in a FileInputStream whose FileChannel does every read, and resolves a display
 * name and MIME type with fallbacks. Reads move the one shared channel position, so they run under
 * the instance lock. close releases the channel, then the stream, then the descriptor.
 */
package com.lanrevan.app.stream;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.lanrevan.app.i18n.I18n;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 通过 ContentResolver 对 URI 内容的随机读取。
 *
 * <p>直接读取打开的文件描述符，不把内容复制到应用存储。</p>
 */
public final class ContentStreamSource implements StreamSource {
    /**
     * Owns the open descriptor; it is closed last in close(), after the stream and channel built
     * on it.
     */
    private final ParcelFileDescriptor pfd;
    private final FileInputStream in;
    private final FileChannel channel;
    private final String name;
    private final String mime;
    /**
     * Fixed at construction. It is 0 when neither the stat size nor the MediaStore query gives a
     * positive value, and then every read returns -1.
     */
    private final long length;

    public ContentStreamSource(Context context, Uri uri, String declaredMime) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        pfd = resolver.openFileDescriptor(uri, "r");
        if (pfd == null) {
            throw new IOException(I18n.tr("stream_err_open_public"));
        }
        // A non-positive stat size, as for a descriptor that is not a regular file, falls back to
        // the provider's SIZE column.
        long size = pfd.getStatSize();
        if (size <= 0L) {
            size = querySize(resolver, uri);
        }
        length = size;
        in = new FileInputStream(pfd.getFileDescriptor());
        channel = in.getChannel();
        String displayName = queryName(resolver, uri);
        // An empty display name (no row, a null column or a failed query) becomes "media".
        name = displayName.length() == 0 ? "media" : displayName;
        mime = declaredMime == null || declaredMime.length() == 0
                ? "application/octet-stream" : declaredMime;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public synchronized int read(long offset, byte[] target, int targetOffset, int requested) throws IOException {
        // Out-of-range offsets and empty requests report end of data as -1 rather than throwing.
        if (offset < 0L || offset >= length || requested <= 0) {
            return -1;
        }
        // The channel position is shared, so setting it and reading must stay under the same lock;
        // otherwise another reader could move it between the two calls.
        channel.position(offset);
        // Caps the window at the bytes left before length. For example, length 1000, offset 990
        // and requested 65536 give a 10-byte window.
        ByteBuffer buffer = ByteBuffer.wrap(target, targetOffset,
                (int) Math.min(requested, length - offset));
        int count = channel.read(buffer);
        // A zero or negative channel result becomes -1, so callers see one end-of-data value.
        return count > 0 ? count : -1;
    }

    @Override
    public String fileName() {
        return name;
    }

    @Override
    public String mimeType() {
        return mime;
    }

    @Override
    public void close() {
        // Each close is attempted on its own, so a failure in one still lets the later ones run.
        try {
            channel.close();
        } catch (Throwable ignored) {
        }
        try {
            in.close();
        } catch (Throwable ignored) {
        }
        try {
            pfd.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the provider's SIZE column for the first row. It returns 0 when there is no cursor,
     * no row or a null value, or when any exception is thrown.
     */
    private static long querySize(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{
                    MediaStore.MediaColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return 0L;
    }

    /**
     * Same query pattern as querySize but for DISPLAY_NAME. Every failure path returns the empty
     * string, so the constructor can substitute its default.
     */
    private static String queryName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{
                    MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String value = cursor.getString(0);
                if (value != null) {
                    return value;
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return "";
    }
}
