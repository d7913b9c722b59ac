// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): metadata of a v1 .torrent file.
package com.frostwire.jlibtorrent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TorrentInfo {

    private final byte[] info;          // exact bytes of the info dictionary
    private final Sha1Hash hash;        // SHA-1 of those bytes
    private final List<String> trackers;
    private final String name;
    private final long totalSize;
    private final int pieceLength;
    private final int numPieces;
    private final boolean isPrivate;
    private final FileStorage files;

    /** Reads a .torrent file; throws IllegalArgumentException when it cannot be read or parsed. */
    public TorrentInfo(File file) {
        this(parse(readFile(file)));
    }

    private TorrentInfo(Object[] parsed) {
        this((byte[]) parsed[0], trackersOf(castMap(parsed[1])));
    }

    TorrentInfo(byte[] info, List<String> trackers) {
        this.info = info.clone();
        this.hash = new Sha1Hash(sha1(info));
        this.trackers = Collections.unmodifiableList(new ArrayList<>(trackers));
        Map<String, Object> d = Bencode.decodeDict(info);
        String nm = Bencode.str(d.get("name.utf-8"));
        if (nm == null) nm = Bencode.str(d.get("name"));
        if (nm == null) throw new IllegalArgumentException("torrent has no name");
        this.name = nm;
        long pl = Bencode.num(d.get("piece length"), -1);
        Object pieces = d.get("pieces");
        if (pl <= 0 || pl > Integer.MAX_VALUE || !(pieces instanceof byte[]) || ((byte[]) pieces).length % 20 != 0) {
            throw new IllegalArgumentException("torrent has no valid pieces");
        }
        this.pieceLength = (int) pl;
        this.numPieces = ((byte[]) pieces).length / 20;
        this.isPrivate = Bencode.num(d.get("private"), 0) == 1;
        List<String> paths = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        if (d.get("files") instanceof List) {
            for (Object o : (List<?>) d.get("files")) {
                Map<String, Object> f = castMap(o);
                Object p = f.get("path.utf-8") instanceof List ? f.get("path.utf-8") : f.get("path");
                StringBuilder path = new StringBuilder(nm);
                for (Object part : (List<?>) p) path.append('/').append(Bencode.str(part));
                paths.add(path.toString());
                sizes.add(Bencode.num(f.get("length"), 0));
            }
        } else {
            long len = Bencode.num(d.get("length"), -1);
            if (len < 0) throw new IllegalArgumentException("torrent has no length");
            paths.add(nm);
            sizes.add(len);
        }
        this.files = new FileStorage(paths, sizes);
        long total = 0;
        for (long s : sizes) total += s;
        this.totalSize = total;
        if ((total + pieceLength - 1) / pieceLength != numPieces) {
            throw new IllegalArgumentException("piece count does not match the size");
        }
    }

    public boolean isValid() { return info.length > 0; }

    public Sha1Hash infoHashV1() { return hash; }

    public String name() { return name; }

    public long totalSize() { return totalSize; }

    public int pieceLength() { return pieceLength; }

    public int numPieces() { return numPieces; }

    public FileStorage files() { return files; }

    int pieceSize(int index) {
        return index < numPieces - 1 ? pieceLength : (int) (totalSize - (long) pieceLength * (numPieces - 1));
    }

    boolean isPrivate() { return isPrivate; }

    List<String> trackers() { return trackers; }

    /** The .torrent bytes with the given trackers as announce / announce-list. */
    byte[] torrentBytes(List<String> announce) {
        Map<String, Object> root = new LinkedHashMap<>();
        if (!announce.isEmpty()) {
            root.put("announce", announce.get(0));
            List<Object> tiers = new ArrayList<>();
            for (String t : announce) tiers.add(Collections.<Object>singletonList(t));
            root.put("announce-list", tiers);
        }
        root.put("info", new Bencode.Raw(info));
        return Bencode.encode(root);
    }

    private static Object[] parse(byte[] data) {
        Bencode.Doc doc = Bencode.decodeDocument(data);
        if (doc.info == null) throw new IllegalArgumentException("torrent has no info dictionary");
        return new Object[] { doc.info, doc.root };
    }

    private static List<String> trackersOf(Map<String, Object> root) {
        List<String> out = new ArrayList<>();
        if (root.get("announce-list") instanceof List) {
            for (Object tier : (List<?>) root.get("announce-list")) {
                if (!(tier instanceof List)) continue;
                for (Object u : (List<?>) tier) {
                    String s = Bencode.str(u);
                    if (s != null && !out.contains(s)) out.add(s);
                }
            }
        }
        String a = Bencode.str(root.get("announce"));
        if (a != null && !out.contains(a)) out.add(0, a);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("bad torrent structure");
        return (Map<String, Object>) o;
    }

    private static byte[] readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
