/*
 * Maps a file name's lowercased last extension to a MIME type through a fixed table, which the
 * static block fills once; any name not found gives application/octet-stream. isVideoName builds
 * on mimeOf by checking for a video/ type, and tooLargeForEmail compares a byte count with a 25
 * MiB limit.
 */
package com.lanrevan.app.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 按扩展名判断文件类型：MIME（provider、intent 与 HTTP Content-Type 共用）、是否视频、邮件附件是否过大。
 * A fixed table rather than MimeTypeMap, so every device (and the JVM host) gives the same answer.
 */
public final class MediaKind {
    /** Above this size the email action asks first (common mail attachment limit). */
    private static final long EMAIL_LIMIT = 25L * 1024 * 1024;
    private static final String OCTET = "application/octet-stream";
    /**
     * Keys are lowercase extensions without the dot; each extension in the table appears once, so
     * no entry overwrites another.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        // 视频：每个都是 video/*，isVideoName 据此决定播放与边下边播按钮。
        put("video/mp4", "mp4", "f4v");
        put("video/x-m4v", "m4v");
        put("video/x-matroska", "mkv");
        put("video/webm", "webm");
        put("video/x-msvideo", "avi");
        put("video/quicktime", "mov");
        put("video/x-ms-wmv", "wmv");
        put("video/x-flv", "flv");
        put("video/mp2t", "ts", "m2ts", "mts");
        put("video/3gpp", "3gp");
        put("video/mpeg", "mpg", "mpeg", "vob");
        put("video/ogg", "ogv");
        put("video/vnd.rn-realvideo", "rm", "rmvb");
        // 其它常见类型
        put("audio/mpeg", "mp3");
        put("audio/mp4", "m4a");
        put("audio/aac", "aac");
        put("audio/flac", "flac");
        put("audio/wav", "wav");
        put("audio/ogg", "ogg", "oga");
        put("image/jpeg", "jpg", "jpeg");
        put("image/png", "png");
        put("image/gif", "gif");
        put("image/webp", "webp");
        put("text/plain", "txt", "nfo", "log");
        put("application/x-subrip", "srt");
        put("text/x-ssa", "ass", "ssa");
        put("application/pdf", "pdf");
        put("application/epub+zip", "epub");
        put("application/zip", "zip");
        put("application/vnd.rar", "rar");
        put("application/x-7z-compressed", "7z");
        put("application/vnd.android.package-archive", "apk");
        put("application/x-bittorrent", "torrent");
    }

    private MediaKind() {}

    /**
     * Registers every listed extension under the same MIME type.
     */
    private static void put(String mime, String... exts) {
        for (String e : exts) TYPES.put(e, mime);
    }

    /** Never null: an unknown or missing extension gives application/octet-stream. */
    public static String mimeOf(String fileName) {
        if (fileName == null) return OCTET;
        int dot = fileName.lastIndexOf('.');
        // No dot, or a dot at the end, means no extension: "README" and "clip." both give
        // octet-stream, while ".mkv" still maps.
        if (dot < 0 || dot == fileName.length() - 1) return OCTET;
        // Only the last extension counts: "Movie.MKV" gives video/x-matroska, and "a.tar.gz" looks
        // up "gz" and gets octet-stream. Locale.ROOT keeps lowercasing free of locale-specific
        // rules such as the Turkish dotless i.
        String mime = TYPES.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
        return mime == null ? OCTET : mime;
    }

    public static boolean isVideoName(String fileName) {
        // Unknown names get octet-stream, so they never count as video.
        return mimeOf(fileName).startsWith("video/");
    }

    public static boolean tooLargeForEmail(long bytes) {
        // The comparison is strict, so exactly 26,214,400 bytes is not too large.
        return bytes > EMAIL_LIMIT;
    }
}
