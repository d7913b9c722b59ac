// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent.swig): what a torrent is added with.
package com.frostwire.jlibtorrent.swig;

import com.frostwire.jlibtorrent.TorrentInfo;

import java.util.ArrayList;
import java.util.List;

public class add_torrent_params {

    private TorrentInfo ti;
    private String savePath = "";
    private List<String> trackers = new ArrayList<>();
    private torrent_flags_t flags = new torrent_flags_t();

    public TorrentInfo get_ti() { return ti; }

    public void set_ti(TorrentInfo value) { ti = value; }

    public String get_save_path() { return savePath; }

    public void set_save_path(String value) { savePath = value; }

    public List<String> get_trackers() { return trackers; }

    public void set_trackers(List<String> value) { trackers = new ArrayList<>(value); }

    public torrent_flags_t get_flags() { return flags; }

    public void set_flags(torrent_flags_t value) { flags = value; }
}
