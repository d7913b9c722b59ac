// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): a torrent session. The network
// work is done by a bt-core runtime of its own (com.github.atomashpolskiy:bt-core), listening on a
// free port of 127.0.0.1. Peers come only from the torrents' udp:// trackers: no DHT (bt-dht is not
// loaded), no local service discovery and no peer exchange (bt's standard extensions are off).
package com.frostwire.jlibtorrent;

import bt.net.IMessageDispatcher;
import bt.runtime.BtRuntime;
import bt.runtime.Config;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.frostwire.jlibtorrent.swig.add_torrent_params;
import com.frostwire.jlibtorrent.swig.session;
import com.frostwire.jlibtorrent.swig.torrent_flags_t;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SessionManager {

    private static final Logger LOG = Logger.getLogger("jlibtorrent");

    private final RateLimit downloadLimit = new RateLimit();
    private final RateLimit uploadLimit = new RateLimit();
    private final Map<Sha1Hash, Transfer> transfers = new LinkedHashMap<>();
    private final session swig;
    private BtRuntime runtime;

    public SessionManager() {
        swig = new session(p -> {
            try {
                add(p);
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "add torrent failed", e);
            }
        });
    }

    /** Starts the session's bt runtime on a free port of 127.0.0.1. */
    public synchronized void start() {
        if (runtime != null) return;
        try {
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            Config config = new Config();
            config.setAcceptorAddress(loopback);
            config.setAcceptorPort(freePort(loopback));
            config.setPeerDiscoveryInterval(Duration.ofSeconds(2));
            config.setTrackerQueryInterval(Duration.ofSeconds(15));
            config.setTrackerTimeout(Duration.ofSeconds(10));
            config.setPeerConnectionRetryInterval(Duration.ofSeconds(10));
            config.setUnreachablePeerBanDuration(Duration.ofSeconds(10));
            config.setTimeoutedAssignmentPeerBanDuration(Duration.ofSeconds(5));
            // Rate limits hold requests back, so a piece may take long to arrive.
            config.setMaxPieceReceivingTime(Duration.ofMinutes(2));
            // More pieces in flight per peer than bt's 3, for small pieces on fast links.
            config.setMaxSimultaneouslyAssignedPieces(16);
            config.setShutdownHookTimeout(Duration.ofSeconds(5));
            final ThrottledDispatcher.Limits limits = new ThrottledDispatcher.Limits(downloadLimit, uploadLimit);
            BtRuntime rt = BtRuntime.builder(config)
                    .disableStandardExtensions()
                    .disableAutomaticShutdown()
                    .module(new Module() {
                        @Override public void configure(Binder binder) {
                            binder.bind(ThrottledDispatcher.Limits.class).toInstance(limits);
                            binder.bind(IMessageDispatcher.class).to(ThrottledDispatcher.class).asEagerSingleton();
                        }
                    })
                    .build();
            rt.startup();
            runtime = rt;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start session: " + e, e);
        }
    }

    /** The stand-in has no DHT: peers come from trackers only. */
    public void startDht() {}

    /** Stops every torrent and the runtime; handles become invalid. */
    public void stop() {
        List<Transfer> all;
        BtRuntime rt;
        synchronized (this) {
            all = new ArrayList<>(transfers.values());
            transfers.clear();
            rt = runtime;
            runtime = null;
        }
        for (Transfer t : all) t.remove();
        if (rt != null) rt.shutdown();
    }

    synchronized boolean isRunning() { return runtime != null; }

    /** Session-wide download limit in bytes per second, 0 = none. */
    public void downloadRateLimit(int bytesPerSecond) { downloadLimit.set(bytesPerSecond); }

    /** Session-wide upload limit in bytes per second, 0 = none. */
    public void uploadRateLimit(int bytesPerSecond) { uploadLimit.set(bytesPerSecond); }

    /** Adds a magnet link (btih in hex or base32, dn, tr); does nothing if the torrent is already in. */
    public void download(String magnetUri, File saveDir, torrent_flags_t flags) {
        String hex = "";
        String dn = "";
        List<String> trackers = new ArrayList<>();
        int q = magnetUri.indexOf('?');
        if (!magnetUri.toLowerCase(Locale.US).startsWith("magnet:") || q < 0) {
            throw new IllegalArgumentException("not a magnet link: " + magnetUri);
        }
        for (String kv : magnetUri.substring(q + 1).split("&")) {
            int eq = kv.indexOf('=');
            if (eq < 0) continue;
            String key = kv.substring(0, eq).toLowerCase(Locale.US);
            String value = decode(kv.substring(eq + 1));
            if (key.equals("xt") && value.toLowerCase(Locale.US).startsWith("urn:btih:")) {
                hex = btihHex(value.substring("urn:btih:".length()));
            } else if (key.equals("dn")) {
                dn = value;
            } else if (key.equals("tr") || key.startsWith("tr.")) {
                if (!trackers.contains(value)) trackers.add(value);
            }
        }
        if (hex.length() != 40) throw new IllegalArgumentException("magnet link without a btih: " + magnetUri);
        Sha1Hash hash = new Sha1Hash(hex);
        Transfer t;
        synchronized (this) {
            if (transfers.containsKey(hash)) return;
            t = new Transfer(this, running(), hash, null, dn, trackers, saveDir, flags);
            transfers.put(hash, t);
        }
        t.start();
    }

    /** Adds a torrent with its own trackers; does nothing if it is already in. */
    public void download(TorrentInfo ti, File saveDir) {
        add(ti, saveDir, new ArrayList<String>(), new torrent_flags_t());
    }

    private void add(add_torrent_params p) {
        if (p.get_ti() == null) throw new IllegalArgumentException("add_torrent_params without torrent info");
        // An empty save path means the current directory, as in libtorrent.
        File dir = new File(p.get_save_path() == null ? "" : p.get_save_path()).getAbsoluteFile();
        add(p.get_ti(), dir, p.get_trackers(), p.get_flags());
    }

    private void add(TorrentInfo ti, File saveDir, List<String> extraTrackers, torrent_flags_t flags) {
        List<String> trackers = new ArrayList<>(ti.trackers());
        for (String u : extraTrackers) if (!trackers.contains(u)) trackers.add(u);
        Transfer t;
        Transfer existing;
        synchronized (this) {
            existing = transfers.get(ti.infoHashV1());
            t = null;
            if (existing == null) {
                t = new Transfer(this, running(), ti.infoHashV1(), ti, ti.name(), trackers, saveDir, flags);
                transfers.put(ti.infoHashV1(), t);
            }
        }
        // Adding a torrent that is already in merges its trackers, as libtorrent does.
        if (existing != null) existing.addTrackers(trackers);
        else t.start();
    }

    /** The torrent with this info hash, or null. */
    public synchronized TorrentHandle find(Sha1Hash hash) {
        Transfer t = transfers.get(hash);
        return t == null ? null : new TorrentHandle(t);
    }

    /** Removes the torrent from the session; its files stay. */
    public void remove(TorrentHandle handle) {
        Transfer t = handle.transfer();
        synchronized (this) {
            if (transfers.get(t.hash()) == t) transfers.remove(t.hash());
        }
        t.remove();
    }

    public session swig() { return swig; }

    private BtRuntime running() {
        if (runtime == null) throw new IllegalStateException("session is not started");
        return runtime;
    }

    private static int freePort(InetAddress address) throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, address)) {
            return s.getLocalPort();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    // 40 hex digits, or 32 base32 characters turned into hex; "" otherwise.
    private static String btihHex(String v) {
        String s = v.trim();
        if (s.length() == 40) return s.toLowerCase(Locale.US);
        if (s.length() != 32) return "";
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        byte[] out = new byte[20];
        int buffer = 0, bits = 0, n = 0;
        for (int i = 0; i < s.length(); i++) {
            int x = alphabet.indexOf(Character.toUpperCase(s.charAt(i)));
            if (x < 0) return "";
            buffer = (buffer << 5) | x;
            bits += 5;
            if (bits >= 8) {
                out[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return new Sha1Hash(out).toHex();
    }
}
