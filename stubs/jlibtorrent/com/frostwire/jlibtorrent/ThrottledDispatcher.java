// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): bt's message dispatcher with the
// session's rate limits. Outgoing Request messages spend the download budget and outgoing Piece
// messages the upload budget; a message over budget is held back (not sent yet) until the budget
// allows it, so the remote side sends, or we send, no faster than the limit. bt never drops the
// consumers and suppliers of a stopped torrent, and a restarted torrent's connection to the same
// peer has the same key; forget() silences the old ones so that they take no messages away.
package com.frostwire.jlibtorrent;

import bt.net.ConnectionKey;
import bt.net.IMessageDispatcher;
import bt.net.IPeerConnectionPool;
import bt.net.MessageDispatcher;
import bt.protocol.Message;
import bt.protocol.Piece;
import bt.protocol.Request;
import bt.runtime.Config;
import bt.service.IRuntimeLifecycleBinder;
import bt.torrent.TorrentRegistry;
import com.google.inject.Inject;

import bt.metainfo.TorrentId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class ThrottledDispatcher implements IMessageDispatcher {

    /** The two limits of one SessionManager, bound into its bt runtime. */
    static final class Limits {
        final RateLimit download;
        final RateLimit upload;

        Limits(RateLimit download, RateLimit upload) {
            this.download = download;
            this.upload = upload;
        }
    }

    private final IMessageDispatcher delegate;
    private final Limits limits;

    @Inject
    ThrottledDispatcher(IRuntimeLifecycleBinder lifecycleBinder, IPeerConnectionPool pool,
                        TorrentRegistry torrentRegistry, Config config, Limits limits) {
        this.delegate = new MessageDispatcher(lifecycleBinder, pool, torrentRegistry, config);
        this.limits = limits;
    }

    private final Map<TorrentId, List<Holding>> registered = new ConcurrentHashMap<>();

    @Override
    public void addMessageConsumer(ConnectionKey key, Consumer<Message> consumer) {
        delegate.addMessageConsumer(key, register(key, new Holding(consumer, null)));
    }

    @Override
    public void addMessageSupplier(ConnectionKey key, Supplier<Message> supplier) {
        delegate.addMessageSupplier(key, register(key, new Holding(null, supplier)));
    }

    private Holding register(ConnectionKey key, Holding h) {
        List<Holding> list = registered.computeIfAbsent(key.getTorrentId(), k -> new ArrayList<Holding>());
        synchronized (list) { list.add(h); }
        return h;
    }

    /** Silences the consumers and suppliers of a torrent whose client was stopped. */
    void forget(TorrentId id) {
        List<Holding> list = registered.remove(id);
        if (list == null) return;
        synchronized (list) {
            for (Holding h : list) h.off = true;
        }
    }

    private final class Holding implements Consumer<Message>, Supplier<Message> {
        private final Consumer<Message> sink;
        private final Supplier<Message> source;
        private Message held;
        volatile boolean off;

        Holding(Consumer<Message> sink, Supplier<Message> source) {
            this.sink = sink;
            this.source = source;
        }

        @Override
        public void accept(Message m) {
            if (!off) sink.accept(m);
        }

        @Override
        public synchronized Message get() {
            if (off) return null;
            Message m = held;
            if (m == null) {
                m = source.get();
                if (m == null) return null;
            }
            boolean pass = true;
            if (m instanceof Request) pass = limits.download.take(((Request) m).getLength());
            else if (m instanceof Piece) pass = limits.upload.take(((Piece) m).getLength());
            held = pass ? null : m;
            return pass ? m : null;
        }
    }
}
