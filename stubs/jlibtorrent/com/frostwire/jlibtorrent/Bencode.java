// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): bencoding of .torrent files.
package com.frostwire.jlibtorrent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bencode reader and writer. Values are Map&lt;String,Object&gt;, List&lt;Object&gt;, Long and byte[]
 * (strings); {@link Raw} embeds bytes that are already bencoded (the info dictionary).
 */
final class Bencode {

    /** Already bencoded bytes, written as they are. */
    static final class Raw {
        final byte[] bytes;
        Raw(byte[] bytes) { this.bytes = bytes; }
    }

    /** A decoded document and the exact bytes of its top-level "info" value (null if none). */
    static final class Doc {
        final Map<String, Object> root;
        final byte[] info;
        Doc(Map<String, Object> root, byte[] info) { this.root = root; this.info = info; }
    }

    private final byte[] data;
    private int pos;
    private int infoStart = -1, infoEnd = -1;

    private Bencode(byte[] data) { this.data = data; }

    @SuppressWarnings("unchecked")
    static Doc decodeDocument(byte[] data) {
        Bencode b = new Bencode(data);
        Object o = b.value(0);
        if (!(o instanceof Map)) throw new IllegalArgumentException("not a bencoded dictionary");
        byte[] info = b.infoStart >= 0 ? Arrays.copyOfRange(data, b.infoStart, b.infoEnd) : null;
        return new Doc((Map<String, Object>) o, info);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> decodeDict(byte[] data) {
        Object o = new Bencode(data).value(0);
        if (!(o instanceof Map)) throw new IllegalArgumentException("not a bencoded dictionary");
        return (Map<String, Object>) o;
    }

    /**
     * The depth argument is used only to spot the top-level "info" key and sets no limit, so
     * nesting of any depth is decoded by recursion, unlike libtorrent's bdecode, which rejects
     * input nested past its depth limit.
     */
    private Object value(int depth) {
        if (pos >= data.length) throw new IllegalArgumentException("truncated bencode");
        byte c = data[pos];
        if (c == 'i') {
            int end = indexOf('e', pos + 1);
            long v = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
            pos = end + 1;
            return v;
        }
        if (c == 'l') {
            pos++;
            List<Object> l = new ArrayList<>();
            while (peek() != 'e') l.add(value(depth + 1));
            pos++;
            return l;
        }
        if (c == 'd') {
            pos++;
            Map<String, Object> m = new LinkedHashMap<>();
            while (peek() != 'e') {
                String key = new String(bytes(), StandardCharsets.UTF_8);
                int start = pos;
                Object v = value(depth + 1);
                if (depth == 0 && "info".equals(key)) { infoStart = start; infoEnd = pos; }
                m.put(key, v);
            }
            pos++;
            return m;
        }
        if (c >= '0' && c <= '9') return bytes();
        throw new IllegalArgumentException("bad bencode at " + pos);
    }

    private byte peek() {
        if (pos >= data.length) throw new IllegalArgumentException("truncated bencode");
        return data[pos];
    }

    private byte[] bytes() {
        int colon = indexOf(':', pos);
        int len = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
        if (len < 0 || colon + 1 + len > data.length) throw new IllegalArgumentException("bad string length");
        byte[] s = Arrays.copyOfRange(data, colon + 1, colon + 1 + len);
        pos = colon + 1 + len;
        return s;
    }

    private int indexOf(char ch, int from) {
        for (int i = from; i < data.length; i++) if (data[i] == ch) return i;
        throw new IllegalArgumentException("truncated bencode");
    }

    static byte[] encode(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, o);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static void write(ByteArrayOutputStream out, Object o) {
        if (o instanceof Raw) {
            byte[] b = ((Raw) o).bytes;
            out.write(b, 0, b.length);
        } else if (o instanceof byte[]) {
            byte[] b = (byte[]) o;
            ascii(out, b.length + ":");
            out.write(b, 0, b.length);
        } else if (o instanceof String) {
            write(out, ((String) o).getBytes(StandardCharsets.UTF_8));
        } else if (o instanceof Number) {
            ascii(out, "i" + ((Number) o).longValue() + "e");
        } else if (o instanceof List) {
            out.write('l');
            for (Object e : (List<Object>) o) write(out, e);
            out.write('e');
        } else if (o instanceof Map) {
            // Keys are written sorted by their raw bytes, as bencoding requires.
            TreeMap<byte[], Object> sorted = new TreeMap<>(new Comparator<byte[]>() {
                @Override public int compare(byte[] a, byte[] b) {
                    for (int i = 0; i < Math.min(a.length, b.length); i++) {
                        int d = (a[i] & 0xff) - (b[i] & 0xff);
                        if (d != 0) return d;
                    }
                    return a.length - b.length;
                }
            });
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                sorted.put(e.getKey().getBytes(StandardCharsets.UTF_8), e.getValue());
            }
            out.write('d');
            for (Map.Entry<byte[], Object> e : sorted.entrySet()) {
                write(out, e.getKey());
                write(out, e.getValue());
            }
            out.write('e');
        } else {
            throw new IllegalArgumentException("cannot bencode " + o);
        }
    }

    private static void ascii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    static String str(Object o) {
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : null;
    }

    static long num(Object o, long def) {
        return o instanceof Long ? (Long) o : def;
    }
}
