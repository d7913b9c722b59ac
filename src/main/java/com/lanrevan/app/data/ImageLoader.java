/*
 * Loads remote images into ImageViews. load tags the view with the URL and applies a cached bitmap
 * at once; otherwise it clears the view and gives the download to a three-thread pool. fetch reads
 * the body up to a size cap, decode samples it down, and the result is cached and posted to the
 * main thread. There it is applied only if the view's tag still equals the URL. Decoded bitmaps
 * are shared across calls through an LRU cache sized in bytes.
 */
package com.lanrevan.app.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载：后台线程下载解码，主线程设图并回调。
 * The view is tagged with its URL; a result arriving after the view (a recycled list row) was
 * given another URL is dropped, callbacks included.
 */
public final class ImageLoader {
    private static final String TAG = "ImageLoader";
    /**
     * The download fails once the body grows past this many bytes (8 MiB).
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /** Larger images are decoded at a power-of-two reduction to at most this side. */
    private static final int MAX_SIDE = 1280;
    /**
     * At most three downloads run at once; later ones wait in the pool's queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** 已解码的图按 URL 缓存（约 8 MB），列表刷新复用行时不必重新下载。 */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        // Sizing entries by their pixel bytes makes the limit 8 MiB of bitmap memory, not a count
        // of entries.
        @Override protected int sizeOf(String key, Bitmap b) { return b.getByteCount(); }
    };

    private ImageLoader() {}

    public static void load(String url, ImageView target, Runnable onLoaded) {
        load(url, target, onLoaded, null);
    }

    /** Call on the main thread. onLoaded / onFailed (either may be null) run on the main thread. */
    public static void load(final String url, final ImageView target, final Runnable onLoaded, final Runnable onFailed) {
        if (target == null) return;
        // The tag is set before anything else, even for a null URL, so a pending result for an
        // earlier URL sees the change and is dropped.
        target.setTag(url);
        // LruCache rejects a null key, so a null URL skips the lookup.
        Bitmap hit = url == null ? null : CACHE.get(url);
        if (hit != null) {
            target.setImageBitmap(hit);
            if (onLoaded != null) onLoaded.run();
            return;
        }
        // 复用的行先清掉上一项的图
        target.setImageDrawable(null);
        // A null or empty URL fails at once, and onFailed runs on the calling thread.
        if (url == null || url.length() == 0) {
            if (onFailed != null) onFailed.run();
            return;
        }
        POOL.execute(() -> {
            Bitmap bmp = null;
            try {
                bmp = decode(fetch(url));
            } catch (Throwable e) {
                Log.w(TAG, "load failed " + url + ": " + e);
            }
            final Bitmap result = bmp;
            // The result is cached even when the view has since moved to another URL, so a later
            // request for this URL is served from the cache.
            if (result != null) CACHE.put(url, result);
            MAIN.post(() -> {
                // The check is equality of URLs, so a view tagged again with the same URL still
                // takes this result and runs these callbacks.
                if (!url.equals(target.getTag())) return; // 视图已换成别的 URL
                if (result == null) {
                    if (onFailed != null) onFailed.run();
                    return;
                }
                target.setImageBitmap(result);
                if (onLoaded != null) onLoaded.run();
            });
        });
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(6000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "LanreVan-Java/1.0");
            int code = c.getResponseCode();
            // A status outside 2xx throws, and load turns that into onFailed.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            InputStream in = c.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // The size is checked after each chunk, so up to one 16 KiB buffer past the
                    // cap is read before the download fails.
                    if (out.size() > MAX_BYTES) throw new IOException("image too large");
                }
                return out.toByteArray();
            } finally {
                PublicExport.closeQuietly(in);
            }
        } finally {
            c.disconnect();
        }
    }

    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, o);
        // Data that BitmapFactory cannot read gives no positive size, so decode returns null and
        // load reports a failure.
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        // The sample doubles until the longer side fits: for 4000x3000, 4000 and 2000 are too
        // large, so sample 4 decodes to 1000x750.
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / sample > MAX_SIDE) sample *= 2;
        // Fresh options drop inJustDecodeBounds, so this pass decodes the pixels.
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, o);
    }
}
