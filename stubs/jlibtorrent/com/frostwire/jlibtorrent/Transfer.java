// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): one torrent of a SessionManager,
// run by a bt-core client (pause stops the client, resume starts a new one that re-checks the data).
package com.frostwire.jlibtorrent;

import bt.Bt;
import bt.BtClientBuilder;
import bt.data.Bitfield;
import bt.data.DataDescriptor;
import bt.data.file.FileSystemStorage;
import bt.magnet.MagnetUri;
import bt.metainfo.IMetadataService;
import bt.metainfo.Torrent;
import bt.metainfo.TorrentId;
import bt.net.ConnectionKey;
import bt.net.IMessageDispatcher;
import bt.net.IPeerConnectionPool;
import bt.net.PeerConnection;
import bt.runtime.BtClient;
import bt.runtime.BtRuntime;
import bt.torrent.PieceStatistics;
import bt.torrent.TorrentDescriptor;
import bt.torrent.TorrentRegistry;
import bt.torrent.TorrentSessionState;
import bt.torrent.selector.PieceSelector;

import com.frostwire.jlibtorrent.swig.torrent_flags_t;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.IntStream;

final class Transfer {

    private final SessionManager owner;
    private final BtRuntime runtime;
    private final Sha1Hash hash;
    private final TorrentId id;
    private final File saveDir;
    private final String displayName;

    private volatile TorrentInfo info;
    private volatile byte[] priorities;                 // per piece, 0..7; null without metadata
    private final Map<Integer, Long> deadlines = new ConcurrentHashMap<>();
    private volatile long flags;
    private final Map<ConnectionKey, Bitfield> peerBitfields = new ConcurrentHashMap<>();
    // The thread running the client's stages while it waits for the download to complete; bt's
    // stop does not end that wait, so stopping interrupts it (else the torrent stays registered).
    private volatile Thread waiting;

    // Guarded by this.
    private List<String> trackers;
    private BtClient client;
    private boolean paused;
    private boolean removed;
    private final BitSet have = new BitSet();
    private String error = "";
    private long sampleAt;
    private long sampleBytes;
    private int rate;

    Transfer(SessionManager owner, BtRuntime runtime, Sha1Hash hash, TorrentInfo info, String displayName,
             List<String> trackers, File saveDir, torrent_flags_t flags) {
        this.owner = owner;
        this.runtime = runtime;
        this.hash = hash;
        this.id = TorrentId.fromBytes(hash.bytes());
        this.displayName = displayName == null ? "" : displayName;
        this.trackers = new ArrayList<>(trackers);
        this.saveDir = saveDir.getAbsoluteFile();
        this.flags = flags.to_int();
        if (info != null) setInfo(info);
        // Peers' bitfields, to count the seeds among the connected peers.
        runtime.getEventSource().onPeerBitfieldUpdated(id, e -> peerBitfields.put(e.getConnectionKey(), e.getBitfield()));
        runtime.getEventSource().onPeerDisconnected(id, e -> peerBitfields.remove(e.getConnectionKey()));
    }

    Sha1Hash hash() { return hash; }

    TorrentInfo info() { return info; }

    private void setInfo(TorrentInfo ti) {
        byte[] p = new byte[ti.numPieces()];
        Arrays.fill(p, (byte) Priority.FOUR.swig());
        priorities = p;
        info = ti;
    }

    synchronized boolean isValid() { return !removed && owner.isRunning(); }

    /** Starts the bt client unless it runs, is paused or was removed. */
    synchronized void start() {
        if (client != null || paused || removed) return;
        saveDir.mkdirs();
        BtClientBuilder b = Bt.client(runtime)
                .storage(new FileSystemStorage(saveDir.toPath()))
                .selector(new Picker());
        TorrentInfo ti = info;
        if (ti != null) {
            final byte[] bytes = ti.torrentBytes(udpTrackers());
            final IMetadataService metadata = runtime.service(IMetadataService.class);
            b.torrent(new Supplier<Torrent>() {
                @Override public Torrent get() { return metadata.fromByteArray(bytes); }
            });
        } else {
            MagnetUri.Builder m = MagnetUri.torrentId(id);
            if (displayName.length() > 0) m.name(displayName);
            for (String t : udpTrackers()) m.tracker(t);
            b.magnet(m.buildUri());
        }
        b.afterTorrentFetched(this::fetched);
        b.afterDownloaded(t -> waiting = null);
        final BtClient c = b.build();
        client = c;
        error = "";
        sampleAt = 0;
        c.startAsync().whenComplete((r, e) -> ended(c, e));
    }

    private synchronized void ended(BtClient c, Throwable e) {
        if (client != c) return;    // stopped on purpose
        client = null;
        if (e != null) {
            Throwable t = e;
            while (t.getCause() != null && t.getCause() != t) t = t.getCause();
            error = t.getMessage() != null ? t.getMessage() : t.toString();
        }
    }

    private void fetched(Torrent t) {
        waiting = Thread.currentThread();
        if (info == null) onMetadata(t);
        boolean stop;
        synchronized (this) {
            stop = paused || removed;
        }
        // Paused or removed while the metadata was fetched: stop now that it can be stopped.
        if (stop) new Thread(this::stopClient, "jlibtorrent-stop").start();
    }

    private void onMetadata(Torrent t) {
        byte[] bytes = t.getSource().getExchangedMetadata();
        TorrentInfo ti;
        synchronized (this) {
            ti = new TorrentInfo(bytes, trackers);
        }
        if (!ti.infoHashV1().equals(hash)) throw new IllegalStateException("metadata does not match the info hash");
        if (info == null) setInfo(ti);
    }

    /** Stops the bt client (outside the lock, as bt calls back into this object while stopping). */
    private void stopClient() {
        BtClient c;
        synchronized (this) {
            refreshHave();
            c = client;
            client = null;
        }
        if (c != null) {
            try { c.stop(); } catch (Throwable ignored) {}
            Thread th = waiting;
            waiting = null;
            if (th != null) th.interrupt();
            // bt leaves the torrent's connections open; the remote side would then refuse a new
            // connection for this torrent as a duplicate.
            try {
                runtime.service(IPeerConnectionPool.class).visitConnections(id, PeerConnection::closeQuietly);
            } catch (Throwable ignored) {}
            // bt drops the torrent from its registry once the stop is through; a new client for
            // the same torrent can only register after that.
            TorrentRegistry registry = runtime.service(TorrentRegistry.class);
            long until = System.currentTimeMillis() + 10000;
            while (registry.getTorrentIds().contains(id) && System.currentTimeMillis() < until) {
                try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
            IMessageDispatcher dispatcher = runtime.service(IMessageDispatcher.class);
            if (dispatcher instanceof ThrottledDispatcher) ((ThrottledDispatcher) dispatcher).forget(id);
        }
    }

    void pause() {
        synchronized (this) {
            if (paused) return;
            paused = true;
            // bt cannot stop a magnet while it fetches the metadata; fetched() stops it after.
            if (info == null && client != null) return;
        }
        stopClient();
    }

    void resume() {
        synchronized (this) {
            if (!paused || removed) return;
            paused = false;
        }
        start();
    }

    void remove() {
        synchronized (this) {
            removed = true;
            if (info == null && client != null) return;
        }
        stopClient();
    }

    /** Restarts a running client so that it announces to the new trackers. */
    void replaceTrackers(List<String> urls) {
        boolean running;
        synchronized (this) {
            trackers = new ArrayList<>(urls);
            running = client != null;
        }
        if (running) {
            stopClient();
            start();
        }
    }

    void addTrackers(List<String> urls) {
        List<String> all;
        synchronized (this) {
            all = new ArrayList<>(trackers);
        }
        boolean changed = false;
        for (String u : urls) {
            if (!all.contains(u)) { all.add(u); changed = true; }
        }
        if (changed) replaceTrackers(all);
    }

    void setFlags(torrent_flags_t value, torrent_flags_t mask) {
        long m = mask.to_int();
        flags = (flags & ~m) | (value.to_int() & m);
    }

    void piecePriority(int piece, Priority priority) {
        byte[] p = priorities;
        if (p != null && piece >= 0 && piece < p.length) p[piece] = (byte) priority.swig();
    }

    void setPieceDeadline(int piece, int deadlineMs) {
        byte[] p = priorities;
        if (p != null && piece >= 0 && piece < p.length) deadlines.put(piece, System.currentTimeMillis() + deadlineMs);
    }

    synchronized boolean havePiece(int piece) {
        TorrentInfo ti = info;
        if (ti == null || piece < 0 || piece >= ti.numPieces()) return false;
        if (!have.get(piece)) {
            DataDescriptor d = dataDescriptor();
            if (d != null && d.getBitfield().isVerified(piece)) have.set(piece);
        }
        return have.get(piece);
    }

    synchronized TorrentStatus status() {
        TorrentInfo ti = info;
        TorrentSessionState st = null;
        if (client != null && ti != null) {
            TorrentDescriptor d = runtime.service(TorrentRegistry.class).getDescriptor(id).orElse(null);
            if (d != null && d.getDataDescriptor() != null) st = d.getSessionState().orElse(null);
        }
        refreshHave();
        long total = 0, wanted = 0, wantedDone = 0;
        boolean allWanted = ti != null;
        if (ti != null) {
            total = ti.totalSize();
            byte[] p = priorities;
            for (int i = 0; i < ti.numPieces(); i++) {
                if (p[i] == 0) continue;
                int size = ti.pieceSize(i);
                wanted += size;
                if (have.get(i)) wantedDone += size; else allWanted = false;
            }
        }
        boolean finished = ti != null && allWanted;
        TorrentStatus.State state;
        if (ti == null) state = TorrentStatus.State.DOWNLOADING_METADATA;
        else if (client != null && st == null) state = TorrentStatus.State.CHECKING_FILES;
        else if (finished) state = have.cardinality() == ti.numPieces() ? TorrentStatus.State.SEEDING : TorrentStatus.State.FINISHED;
        else state = TorrentStatus.State.DOWNLOADING;

        int peers = 0, seeds = 0;
        if (st != null) {
            long now = System.currentTimeMillis();
            long bytes = st.getDownloaded();
            if (sampleAt == 0 || bytes < sampleBytes) {
                sampleAt = now; sampleBytes = bytes; rate = 0;
            } else if (now - sampleAt >= 1000) {
                rate = (int) ((bytes - sampleBytes) * 1000 / (now - sampleAt));
                sampleAt = now; sampleBytes = bytes;
            }
            for (ConnectionKey k : st.getConnectedPeers()) {
                peers++;
                Bitfield bf = peerBitfields.get(k);
                if (bf != null && bf.getPiecesTotal() > 0 && bf.getPiecesComplete() == bf.getPiecesTotal()) seeds++;
            }
        } else {
            rate = 0;
        }
        String name = ti != null ? ti.name() : displayName;
        return new TorrentStatus(ti != null, state, finished, total, wanted, wantedDone, rate, peers, seeds, name, error);
    }

    // Copies the verified pieces of the running client into the have set (kept while paused).
    private void refreshHave() {
        TorrentInfo ti = info;
        DataDescriptor d = dataDescriptor();
        if (ti == null || d == null) return;
        Bitfield bf = d.getBitfield();
        for (int i = 0; i < ti.numPieces(); i++) {
            if (!have.get(i) && bf.isVerified(i)) have.set(i);
        }
    }

    private DataDescriptor dataDescriptor() {
        if (client == null) return null;
        TorrentDescriptor d = runtime.service(TorrentRegistry.class).getDescriptor(id).orElse(null);
        return d == null ? null : d.getDataDescriptor();
    }

    // Only udp:// trackers: bt-core's UDP client is the only tracker client loaded.
    private synchronized List<String> udpTrackers() {
        List<String> out = new ArrayList<>();
        for (String t : trackers) {
            if (t != null && t.toLowerCase(Locale.US).startsWith("udp://") && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /**
     * Picks pieces: those with a deadline first (earliest first), then by priority (7 first;
     * priority 0 is not downloaded), in index order when sequential download is on, else rarest first.
     */
    private final class Picker implements PieceSelector {
        @Override
        public IntStream getNextPieces(BitSet relevant, PieceStatistics stats) {
            final byte[] p = priorities;
            final boolean sequential = (flags & TorrentFlags.SEQUENTIAL_DOWNLOAD.to_int()) != 0;
            List<Integer> urgent = new ArrayList<>();
            List<Integer> rest = new ArrayList<>();
            for (int i = relevant.nextSetBit(0); i >= 0; i = relevant.nextSetBit(i + 1)) {
                int prio = p == null || i >= p.length ? 4 : p[i];
                if (prio == 0) continue;
                if (deadlines.containsKey(i)) urgent.add(i); else rest.add(i);
            }
            Collections.sort(urgent, new Comparator<Integer>() {
                @Override public int compare(Integer a, Integer b) {
                    return Long.compare(deadlineOf(a), deadlineOf(b));
                }
            });
            Collections.sort(rest, new Comparator<Integer>() {
                @Override public int compare(Integer a, Integer b) {
                    int pa = p == null || a >= p.length ? 4 : p[a];
                    int pb = p == null || b >= p.length ? 4 : p[b];
                    if (pa != pb) return pb - pa;
                    if (!sequential) {
                        int c = Integer.compare(stats.getCount(a), stats.getCount(b));
                        if (c != 0) return c;
                    }
                    return Integer.compare(a, b);
                }
            });
            urgent.addAll(rest);
            return urgent.stream().mapToInt(Integer::intValue);
        }

        private long deadlineOf(int piece) {
            Long d = deadlines.get(piece);
            return d == null ? Long.MAX_VALUE : d;
        }
    }
}
