/*
 * Stands in for the swarm side of the Ampel app's backend: a BEP 15 UDP tracker on
 * 127.0.0.1:8000 and a bt-core seeder for the catalogue's magnet items. The item files are written
 * into a work folder with deterministic content (videos as MP4 boxes ftyp/moov/mdat), .torrent
 * metadata is bencoded here (info hash = SHA-1 of the bencoded info dict), and each torrent is
 * seeded on 127.0.0.1 (a free port; no DHT, no local service discovery).
 */
package stubserver;

import bt.Bt;
import bt.data.file.FileSystemStorage;
import bt.runtime.BtClient;
import bt.runtime.BtRuntime;
import bt.runtime.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

final class Swarm {
    static final String ANNOUNCE = "udp://127.0.0.1:8000";
    private static final int PIECE = 64 * 1024;
    private static final int INTERVAL_SEC = 30;
    private static final long PEER_TTL_MS = 10 * 60 * 1000L;

    /** One seeded torrent. */
    static final class Seeded {
        String hash = "";
        String name = "";
        long size;
        byte[] torrent;
        List<File> files = new ArrayList<>();
        String magnet() {
            try {
                return "magnet:?xt=urn:btih:" + hash + "&dn=" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
                        + "&tr=" + ANNOUNCE;
            } catch (Exception e) { throw new RuntimeException(e); }
        }
    }

    final File work;
    private DatagramSocket udp;
    private BtRuntime runtime;
    private final Map<String, Seeded> seeded = new ConcurrentHashMap<>();
    /** info hash (hex) -> peer id (hex) -> {ip, port, left, lastSeen} */
    private final Map<String, Map<String, long[]>> peers = new ConcurrentHashMap<>();
    private final Map<Long, Long> connections = new ConcurrentHashMap<>();
    private final Random rnd = new Random();

    Swarm(File work) { this.work = work; work.mkdirs(); }

    // ---------------- tracker (BEP 15) ----------------

    void startTracker() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(false);
        udp.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), StubServer.PORT));
        Thread t = new Thread(this::trackerLoop, "stub-tracker");
        t.setDaemon(true);
        t.start();
    }

    private void trackerLoop() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] out = handleUdp(ByteBuffer.wrap(p.getData(), 0, p.getLength()), p.getAddress());
                if (out != null) udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Throwable e) {
                if (udp.isClosed()) return;
            }
        }
    }

    private byte[] handleUdp(ByteBuffer in, InetAddress from) {
        if (in.remaining() < 16) return null;
        long conn = in.getLong();
        int action = in.getInt();
        int tid = in.getInt();
        ByteBuffer out = ByteBuffer.allocate(1500);
        if (action == 0) {
            if (conn != 0x41727101980L) return null;
            long id = rnd.nextLong();
            connections.values().removeIf(t -> System.currentTimeMillis() - t > 120_000L);
            connections.put(id, System.currentTimeMillis());
            out.putInt(0).putInt(tid).putLong(id);
            return done(out);
        }
        Long at = connections.get(conn);
        if (at == null || System.currentTimeMillis() - at > 120_000L) return error(tid, "unknown connection id");
        if (action == 1) {
            if (in.remaining() < 82) return error(tid, "short announce");
            byte[] ih = new byte[20], pid = new byte[20];
            in.get(ih); in.get(pid);
            in.getLong();                   // downloaded
            long left = in.getLong();
            in.getLong();                   // uploaded
            int event = in.getInt();
            int ip = in.getInt();
            in.getInt();                    // key
            int numWant = in.getInt();
            int port = in.getShort() & 0xffff;
            byte[] addr = from.getAddress();
            long ipv4 = ip != 0 ? ip & 0xffffffffL : ByteBuffer.wrap(addr).getInt() & 0xffffffffL;
            String hash = hex(ih), peer = hex(pid);
            Map<String, long[]> swarm = peers.computeIfAbsent(hash, k -> new ConcurrentHashMap<>());
            long now = System.currentTimeMillis();
            swarm.values().removeIf(v -> now - v[3] > PEER_TTL_MS);
            if (event == 3) swarm.remove(peer);
            else swarm.put(peer, new long[]{ipv4, port, left, now});
            int seeders = 0, leechers = 0;
            for (long[] v : swarm.values()) { if (v[2] == 0) seeders++; else leechers++; }
            out.putInt(1).putInt(tid).putInt(INTERVAL_SEC).putInt(leechers).putInt(seeders);
            int max = numWant <= 0 ? 50 : Math.min(numWant, 200);
            for (Map.Entry<String, long[]> e : swarm.entrySet()) {
                if (max-- <= 0) break;
                if (e.getKey().equals(peer)) continue;
                out.putInt((int) e.getValue()[0]).putShort((short) e.getValue()[1]);
            }
            return done(out);
        }
        if (action == 2) {
            out.putInt(2).putInt(tid);
            while (in.remaining() >= 20 && out.remaining() >= 12) {
                byte[] ih = new byte[20];
                in.get(ih);
                int s = seeders(hex(ih));
                // The "completed" field of each scrape entry is always 0 in this stub, because it
                // keeps no download count, unlike a BEP 15 tracker, which reports how many times
                // the torrent has been fully downloaded; only the seeder and leecher counts around
                // it come from the live peer table.
                out.putInt(s).putInt(0).putInt(leechers(hex(ih)));
            }
            return done(out);
        }
        return error(tid, "unknown action");
    }

    private static byte[] error(int tid, String msg) {
        ByteBuffer out = ByteBuffer.allocate(8 + msg.length());
        out.putInt(3).putInt(tid).put(msg.getBytes(StandardCharsets.US_ASCII));
        return out.array();
    }

    private static byte[] done(ByteBuffer out) {
        byte[] b = new byte[out.position()];
        out.flip();
        out.get(b);
        return b;
    }

    int seeders(String hash) { return count(hash, true); }
    int leechers(String hash) { return count(hash, false); }

    private int count(String hash, boolean seeds) {
        Map<String, long[]> swarm = peers.get(hash.toLowerCase());
        if (swarm == null) return 0;
        long now = System.currentTimeMillis();
        int n = 0;
        for (long[] v : swarm.values()) if (now - v[3] <= PEER_TTL_MS && (v[2] == 0) == seeds) n++;
        return n;
    }

    // ---------------- content ----------------

    /**
     * Writes an item's files under work/&lt;id&gt;/ (spec: [{name, size, mp4: "head"|"tail"}]; two
     * or more files go into a folder named dirName), makes its torrent and returns it, seeded if
     * seed is true. Calling it again for the same id returns the same torrent.
     */
    synchronized Seeded prepare(String id, String dirName, List<String[]> spec, boolean seed) throws Exception {
        Seeded s = seeded.get(id);
        if (s != null) return s;
        s = new Seeded();
        File root = new File(work, id);
        File base = spec.size() > 1 ? new File(root, dirName) : root;
        base.mkdirs();
        for (String[] f : spec) {
            File file = new File(base, f[0]);
            long size = Long.parseLong(f[1]);
            if (!file.isFile() || file.length() != size) writeContent(file, size, f[2], id + "/" + f[0]);
            s.files.add(file);
            s.size += size;
        }
        s.name = spec.size() > 1 ? dirName : spec.get(0)[0];
        byte[] info = infoDict(s.name, spec.size() > 1 ? spec : null, s.files);
        s.hash = hex(MessageDigest.getInstance("SHA-1").digest(info));
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write('d');
        bstr(t, "announce"); bstr(t, ANNOUNCE);
        bstr(t, "info"); t.write(info);
        t.write('e');
        s.torrent = t.toByteArray();
        File tf = new File(work, id + ".torrent");
        try (OutputStream o = new FileOutputStream(tf)) { o.write(s.torrent); }
        if (seed) {
            BtClient c = Bt.client(runtime()).storage(new FileSystemStorage(root.toPath()))
                    .torrent(tf.toURI().toURL()).build();
            c.startAsync();
        }
        seeded.put(id, s);
        return s;
    }

    /** Deterministic bytes; an "mp4" kind lays them out as ftyp + moov + mdat ("tail": mdat before moov). */
    static void writeContent(File file, long size, String mp4, String seedText) throws IOException {
        Random r = new Random(seedText.hashCode());
        file.getParentFile().mkdirs();
        try (OutputStream o = new java.io.BufferedOutputStream(new FileOutputStream(file))) {
            long written = 0;
            if (mp4 != null && mp4.length() > 0) {
                byte[] ftyp = box("ftyp", ByteBuffer.allocate(16).put("isom".getBytes(StandardCharsets.US_ASCII))
                        .putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII)).array());
                byte[] mvhd = new byte[100];
                ByteBuffer.wrap(mvhd).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) (size / 1000));
                byte[] moov = box("moov", box("mvhd", mvhd));
                long mdat = size - ftyp.length - moov.length;
                byte[] mdatHead = ByteBuffer.allocate(8).putInt((int) mdat).put("mdat".getBytes(StandardCharsets.US_ASCII)).array();
                o.write(ftyp);
                if ("tail".equals(mp4)) o.write(mdatHead); else { o.write(moov); o.write(mdatHead); }
                written = ftyp.length + 8 + ("tail".equals(mp4) ? 0 : moov.length);
                long body = mdat - 8;
                byte[] b = new byte[8192];
                while (body > 0) { r.nextBytes(b); int n = (int) Math.min(b.length, body); o.write(b, 0, n); body -= n; }
                if ("tail".equals(mp4)) o.write(moov);
                return;
            }
            byte[] b = new byte[8192];
            while (written < size) { r.nextBytes(b); int n = (int) Math.min(b.length, size - written); o.write(b, 0, n); written += n; }
        }
    }

    private static byte[] box(String type, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).putInt(8 + payload.length)
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(payload).array();
    }

    // ---------------- bencode ----------------

    private static byte[] infoDict(String name, List<String[]> multi, List<File> files) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write('d');
        if (multi != null) {
            bstr(o, "files");
            o.write('l');
            for (int i = 0; i < files.size(); i++) {
                o.write('d');
                bstr(o, "length"); bint(o, files.get(i).length());
                bstr(o, "path"); o.write('l'); bstr(o, multi.get(i)[0]); o.write('e');
                o.write('e');
            }
            o.write('e');
        } else {
            bstr(o, "length"); bint(o, files.get(0).length());
        }
        bstr(o, "name"); bstr(o, name);
        bstr(o, "piece length"); bint(o, PIECE);
        bstr(o, "pieces"); bstr(o, pieces(files));
        o.write('e');
        return o.toByteArray();
    }

    private static byte[] pieces(List<File> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        byte[] buf = new byte[PIECE];
        int fill = 0;
        for (File f : files) {
            try (InputStream in = new FileInputStream(f)) {
                int n;
                while ((n = in.read(buf, fill, PIECE - fill)) > 0) {
                    fill += n;
                    if (fill == PIECE) { sha.update(buf, 0, fill); out.write(sha.digest()); fill = 0; }
                }
            }
        }
        if (fill > 0) { sha.update(buf, 0, fill); out.write(sha.digest()); }
        return out.toByteArray();
    }

    private static void bstr(OutputStream o, String s) throws IOException { bstr(o, s.getBytes(StandardCharsets.UTF_8)); }
    private static void bstr(OutputStream o, byte[] b) throws IOException {
        o.write((b.length + ":").getBytes(StandardCharsets.US_ASCII));
        o.write(b);
    }
    private static void bint(OutputStream o, long v) throws IOException {
        o.write(("i" + v + "e").getBytes(StandardCharsets.US_ASCII));
    }

    /** SHA-1 (hex) of the info dict of a bencoded torrent, or "" when it cannot be parsed. */
    static String infoHashOf(byte[] torrent) {
        try {
            if (torrent == null || torrent.length == 0 || torrent[0] != 'd') return "";
            int[] pos = {1};
            while (torrent[pos[0]] != 'e') {
                String key = new String(readStr(torrent, pos), StandardCharsets.UTF_8);
                int start = pos[0];
                skip(torrent, pos);
                if ("info".equals(key)) {
                    MessageDigest sha = MessageDigest.getInstance("SHA-1");
                    sha.update(torrent, start, pos[0] - start);
                    return hex(sha.digest());
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }

    private static byte[] readStr(byte[] b, int[] pos) {
        int colon = pos[0];
        while (b[colon] != ':') colon++;
        int len = Integer.parseInt(new String(b, pos[0], colon - pos[0], StandardCharsets.US_ASCII));
        byte[] s = java.util.Arrays.copyOfRange(b, colon + 1, colon + 1 + len);
        pos[0] = colon + 1 + len;
        return s;
    }

    private static void skip(byte[] b, int[] pos) {
        byte c = b[pos[0]];
        if (c == 'i') { while (b[pos[0]] != 'e') pos[0]++; pos[0]++; }
        else if (c == 'l' || c == 'd') { pos[0]++; while (b[pos[0]] != 'e') skip(b, pos); pos[0]++; }
        else readStr(b, pos);
    }

    // ---------------- bt-core runtime ----------------

    private synchronized BtRuntime runtime() throws IOException {
        if (runtime != null) return runtime;
        Config c = new Config();
        c.setAcceptorAddress(InetAddress.getByName("127.0.0.1"));
        c.setAcceptorPort(freePort());
        c.setTrackerQueryInterval(Duration.ofSeconds(INTERVAL_SEC));
        c.setPeerDiscoveryInterval(Duration.ofSeconds(5));
        runtime = BtRuntime.builder(c).disableLocalServiceDiscovery().disableAutomaticShutdown().build();
        return runtime;
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { return s.getLocalPort(); }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    void stop() {
        if (udp != null) udp.close();
        if (runtime != null) runtime.shutdown();
    }
}
