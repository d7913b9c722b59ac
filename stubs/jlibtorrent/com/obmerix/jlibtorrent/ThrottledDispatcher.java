// Stands in for the jlibtorrent library (com.obmerix.jlibtorrent): bt's message dispatcher with the
// session's rate limits. Outgoing Request messages spend the download budget and outgoing Piece
// messages the upload budget; a message over budget is held back (not sent yet) until the budget
// allows it, so the remote side sends, or we send, no faster than the limit.
package com.obmerix.jlibtorrent;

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

    @Override
    public void addMessageConsumer(ConnectionKey key, Consumer<Message> consumer) {
        delegate.addMessageConsumer(key, consumer);
    }

    @Override
    public void addMessageSupplier(ConnectionKey key, Supplier<Message> supplier) {
        delegate.addMessageSupplier(key, new Holding(supplier));
    }

    private final class Holding implements Supplier<Message> {
        private final Supplier<Message> source;
        private Message held;

        Holding(Supplier<Message> source) { this.source = source; }

        @Override
        public synchronized Message get() {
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
