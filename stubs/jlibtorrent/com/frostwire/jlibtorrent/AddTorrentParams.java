// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): parameters for adding a torrent.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.add_torrent_params;
import com.frostwire.jlibtorrent.swig.torrent_flags_t;

import java.util.List;

public final class AddTorrentParams {

    private final add_torrent_params p = new add_torrent_params();

    public void torrentInfo(TorrentInfo ti) { p.set_ti(ti); }

    public void savePath(String value) { p.set_save_path(value); }

    /** Trackers used in addition to the torrent's own. */
    public void trackers(List<String> value) { p.set_trackers(value); }

    public void flags(torrent_flags_t value) { p.set_flags(value); }

    public add_torrent_params swig() { return p; }
}
