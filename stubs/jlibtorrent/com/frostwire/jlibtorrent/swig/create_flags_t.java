// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent.swig): torrent creation flags.
package com.frostwire.jlibtorrent.swig;

public class create_flags_t {

    private final long value;

    public create_flags_t(long value) { this.value = value; }

    public long to_int() { return value; }
}
