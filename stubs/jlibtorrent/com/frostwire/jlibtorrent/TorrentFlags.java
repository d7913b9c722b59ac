// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): torrent flags (libtorrent's bits).
// The stand-in never runs DHT, LSD or PEX, so the DISABLE_* flags are kept but change nothing.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.torrent_flags_t;

public final class TorrentFlags {

    private TorrentFlags() {}

    public static final torrent_flags_t AUTO_MANAGED = torrent_flags_t.from_int(1L << 5);
    public static final torrent_flags_t SEQUENTIAL_DOWNLOAD = torrent_flags_t.from_int(1L << 9);
    public static final torrent_flags_t DISABLE_DHT = torrent_flags_t.from_int(1L << 19);
    public static final torrent_flags_t DISABLE_LSD = torrent_flags_t.from_int(1L << 20);
    public static final torrent_flags_t DISABLE_PEX = torrent_flags_t.from_int(1L << 21);
}
