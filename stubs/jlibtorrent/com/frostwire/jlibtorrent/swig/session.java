// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent.swig): the native session behind a
// SessionManager.
package com.frostwire.jlibtorrent.swig;

import java.util.function.Consumer;

public class session {

    private final Consumer<add_torrent_params> adder;

    public session(Consumer<add_torrent_params> adder) { this.adder = adder; }

    /** Adds a torrent; failures are not thrown to the caller (libtorrent reports them as alerts). */
    public void async_add_torrent(add_torrent_params params) { adder.accept(params); }
}
