// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): makes a v1 .torrent of a file or
// folder.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.create_flags_t;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TorrentBuilder {

    /** Only v1 metadata (the only kind this stand-in makes). */
    public static final create_flags_t V1_ONLY = new create_flags_t(1);

    private File path;
    private create_flags_t flags = new create_flags_t(0);
    private boolean isPrivate;
    private String creator = "";
    private String comment = "";

    public TorrentBuilder path(File value) { this.path = value; return this; }

    /**
     * The value is stored but generate() never reads it, so every torrent made here is v1-only
     * whatever flags are given, whereas libtorrent 2's torrent creator makes hybrid v1 and v2
     * torrents unless V1_ONLY is set.
     */
    public TorrentBuilder flags(create_flags_t value) { this.flags = value; return this; }

    public TorrentBuilder setPrivate(boolean value) { this.isPrivate = value; return this; }

    public TorrentBuilder creator(String value) { this.creator = value; return this; }

    public TorrentBuilder comment(String value) { this.comment = value; return this; }

    /** Hashes the file or the folder's files (sorted by path) and returns the torrent. */
    public Result generate() throws IOException {
        if (path == null || !path.exists()) throw new IOException("no such file: " + path);
        File root = path.getAbsoluteFile();
        List<File> files = new ArrayList<>();
        List<List<String>> relPaths = new ArrayList<>();
        if (root.isFile()) {
            files.add(root);
        } else {
            collect(root, new ArrayList<String>(), files, relPaths);
            if (files.isEmpty()) throw new IOException("no files under " + root);
        }
        long total = 0;
        for (File f : files) total += f.length();
        int pieceLength = pieceLengthFor(total);
        byte[] pieces = hashPieces(files, total, pieceLength);

        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", root.getName());
        info.put("piece length", (long) pieceLength);
        info.put("pieces", pieces);
        if (isPrivate) info.put("private", 1L);
        if (root.isFile()) {
            info.put("length", root.length());
        } else {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("length", files.get(i).length());
                f.put("path", new ArrayList<Object>(relPaths.get(i)));
                list.add(f);
            }
            info.put("files", list);
        }
        Map<String, Object> torrent = new LinkedHashMap<>();
        if (comment != null && comment.length() > 0) torrent.put("comment", comment);
        if (creator != null && creator.length() > 0) torrent.put("created by", creator);
        torrent.put("creation date", System.currentTimeMillis() / 1000);
        torrent.put("info", info);
        return new Result(new Entry(torrent), pieceLength);
    }

    private static void collect(File dir, List<String> prefix, List<File> files, List<List<String>> relPaths) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) throw new IOException("cannot list " + dir);
        Arrays.sort(children);
        for (File c : children) {
            List<String> p = new ArrayList<>(prefix);
            p.add(c.getName());
            if (c.isDirectory()) {
                collect(c, p, files, relPaths);
            } else if (c.isFile()) {
                files.add(c);
                relPaths.add(p);
            }
        }
    }

    // 16 KiB pieces, doubled until there are at most about 1500 of them (4 MiB at most).
    private static int pieceLengthFor(long total) {
        int pl = 16 * 1024;
        while (total / pl > 1500 && pl < 4 * 1024 * 1024) pl *= 2;
        return pl;
    }

    private static byte[] hashPieces(List<File> files, long total, int pieceLength) throws IOException {
        MessageDigest sha1;
        try { sha1 = MessageDigest.getInstance("SHA-1"); } catch (Exception e) { throw new IOException(e); }
        int numPieces = (int) ((total + pieceLength - 1) / pieceLength);
        byte[] out = new byte[numPieces * 20];
        byte[] buf = new byte[pieceLength];
        int filled = 0, piece = 0;
        for (File f : files) {
            try (InputStream in = new FileInputStream(f)) {
                int n;
                while ((n = in.read(buf, filled, pieceLength - filled)) > 0) {
                    filled += n;
                    if (filled == pieceLength) {
                        sha1.update(buf, 0, filled);
                        System.arraycopy(sha1.digest(), 0, out, 20 * piece++, 20);
                        filled = 0;
                    }
                }
            }
        }
        if (filled > 0) {
            sha1.update(buf, 0, filled);
            System.arraycopy(sha1.digest(), 0, out, 20 * piece++, 20);
        }
        if (piece != numPieces) throw new IOException("files changed while hashing");
        return out;
    }

    public static final class Result {
        private final Entry entry;
        private final int pieceLength;

        Result(Entry entry, int pieceLength) {
            this.entry = entry;
            this.pieceLength = pieceLength;
        }

        /** The torrent dictionary; {@code entry().bencode()} gives the .torrent bytes. */
        public Entry entry() { return entry; }

        public int pieceLength() { return pieceLength; }
    }
}
