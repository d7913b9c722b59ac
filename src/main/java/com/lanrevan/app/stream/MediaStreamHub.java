/*
 * Keeps one process-wide loopback MediaStreamServer and hands out stream URLs for local files,
 * content URIs and files inside torrents. Each open method first looks up the source's identity in
 * its own map and returns the cached URL. Otherwise it creates the server on demand, wraps the
 * source in the matching StreamSource and registers it. stop() closes the server and clears all
 * three maps together, because cached URLs carry that server's port and tokens. All public
 * instance methods except probeMoovTail synchronize on the hub.
 */
package com.lanrevan.app.stream;

import android.content.Context;
import android.net.Uri;

import com.lanrevan.app.data.P2P;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 本地文件、content URI 与种子内文件共享的临时 HTTP 服务入口。
 *
 * <p>保留一个回环服务，为多个媒体注册独立 URL；同一来源重复打开时复用已注册的 URL。</p>
 */
public final class MediaStreamHub {
    /**
     * Created lazily by get(); the class lock makes sure it is created only once.
     */
    private static MediaStreamHub instance;

    /**
     * Null until the first open creates it and again after stop(); active() and idleMillis()
     * report from it.
     */
    private MediaStreamServer server;
    /**
     * Maps a canonical file path to its URL for open(). openedUri and openedTorrent do the same
     * for URI strings and torrent identities.
     */
    private final Map<String, String> opened = new HashMap<String, String>();
    private final Map<String, String> openedUri = new HashMap<String, String>();
    private final Map<String, String> openedTorrent = new HashMap<String, String>();

    private MediaStreamHub() {
    }

    public static synchronized MediaStreamHub get() {
        if (instance == null) {
            instance = new MediaStreamHub();
        }
        return instance;
    }

    public synchronized String open(File file, String mime) {
        // Missing, non-regular or empty files get no URL.
        if (file == null || !file.isFile() || file.length() <= 0L) {
            return null;
        }
        String identity = key(file);
        String existing = opened.get(identity);
        if (existing != null) {
            return existing;
        }
        try {
            if (server == null) {
                server = new MediaStreamServer();
            }
            String url = server.register(new FileStreamSource(file, mime));
            if (url != null) {
                opened.put(identity, url);
            }
            return url;
        } catch (IOException error) {
            // A failure to start the server or open the file tears the server down and drops every
            // cached URL.
            stop();
            return null;
        }
    }

    /** 流服务当前是否在运行。 */
    public synchronized boolean active() {
        return server != null;
    }

    /**
     * 为 content URI 注册不经应用缓存的媒体 URL。
     *
     * <p>将 URI 包装为随机定位的 StreamSource，服务层逐段读取；一次只读一段，不整文件进内存。
     * 长度为 0 的内容不注册。</p>
     */
    public synchronized String openContent(Context context, Uri uri, String mime) {
        if (context == null || uri == null) {
            return null;
        }
        String identity = uri.toString();
        String existing = openedUri.get(identity);
        if (existing != null) {
            return existing;
        }
        try {
            if (server == null) {
                server = new MediaStreamServer();
            }
            ContentStreamSource source = new ContentStreamSource(context, uri, mime);
            // Zero length means neither the descriptor nor the provider gave a size. The source is
            // closed here so its descriptor is not left open.
            if (source.length() <= 0) {
                source.close();
                return null;
            }
            String url = server.register(source);
            if (url != null) {
                openedUri.put(identity, url);
            }
            return url;
        } catch (IOException error) {
            return null;
        }
    }

    /**
     * 为种子内文件注册 HTTP 媒体 URL，供边下边看使用。
     *
     * <p>以 info hash 加文件路径作身份；同一文件重复注册复用同一 URL。
     * 元数据未到或文件总长未知时返回 null。</p>
     */
    public synchronized String openTorrent(P2P bridge, String infoHash, File planned, String mime) {
        // The info hash must be exactly 40 characters long.
        if (bridge == null || infoHash == null || infoHash.length() != 40 || planned == null) {
            return null;
        }
        // The identity joins the info hash with the canonical planned path, e.g.
        // "t:<hash>|/data/x.mp4", so the same path in two torrents gets two URLs.
        String identity = "t:" + infoHash + "|" + key(planned);
        String existing = openedTorrent.get(identity);
        if (existing != null) {
            return existing;
        }
        try {
            JSONObject info = bridge.streamInfo(infoHash, planned.getAbsolutePath());
            // Without metadata or a positive total, nothing is registered or cached, so a later
            // call tries again.
            if (!info.optBoolean("has_meta", false)) {
                return null;
            }
            long total = info.optLong("total", 0L);
            if (total <= 0L) {
                return null;
            }
            if (server == null) {
                server = new MediaStreamServer();
            }
            TorrentStreamSource source = new TorrentStreamSource(bridge, infoHash, planned,
                    info, mime);
            String url = server.register(source);
            if (url != null) {
                openedTorrent.put(identity, url);
            }
            return url;
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * 探测种子内的 MP4 文件是否把 moov 放在尾部。
     *
     * <p>若是，则让引擎优先下载文件末尾最多 2 MB，以便尽早开播。</p>
     */
    public boolean probeMoovTail(P2P bridge, String infoHash, File planned) {
        if (bridge == null || infoHash == null || infoHash.length() != 40 || planned == null) {
            return false;
        }
        TorrentStreamSource probe = null;
        try {
            JSONObject info = bridge.streamInfo(infoHash, planned.getAbsolutePath());
            if (!info.optBoolean("has_meta", false)) {
                return false;
            }
            long total = info.optLong("total", 0L);
            if (total <= 0L) {
                return false;
            }
            // The probe source is temporary and never registered; finally closes it whatever the
            // outcome.
            probe = new TorrentStreamSource(bridge, infoHash, planned, info, "video/mp4");
            if (!Mp4Probe.isMoovAtTail(probe)) {
                return false;
            }
            // Prioritizes the last min(total, 2 MiB) bytes. A 5 MiB file gets offset 3 MiB and
            // length 2097152; a 1 MiB file gets the whole file from offset 0.
            long tail = Math.min(total, 2L * 1024L * 1024L);
            bridge.prioritizeStream(infoHash, planned.getAbsolutePath(),
                    Math.max(0L, total - tail), (int) tail);
            return true;
        } catch (Throwable error) {
            return false;
        } finally {
            if (probe != null) {
                probe.close();
            }
        }
    }

    public synchronized long idleMillis() {
        // With no server this returns Long.MAX_VALUE, so an idle check treats a stopped hub as
        // idle.
        return server == null ? Long.MAX_VALUE : server.idleMillis();
    }

    public synchronized void stop() {
        if (server != null) {
            server.close();
            server = null;
        }
        opened.clear();
        openedUri.clear();
        openedTorrent.clear();
    }

    /**
     * The canonical path folds different spellings of one file into one key; if resolving it
     * fails, the absolute path is used instead.
     */
    private static String key(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException ignored) {
            return file.getAbsolutePath();
        }
    }
}
