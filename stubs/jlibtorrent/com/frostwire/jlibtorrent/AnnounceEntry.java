// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): one tracker of a torrent.
package com.frostwire.jlibtorrent;

public final class AnnounceEntry {

    private final String url;

    public AnnounceEntry(String url) { this.url = url; }

    public String url() { return url; }
}
