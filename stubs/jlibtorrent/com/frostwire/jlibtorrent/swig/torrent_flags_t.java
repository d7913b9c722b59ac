// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent.swig): a set of torrent flags.
package com.frostwire.jlibtorrent.swig;

public class torrent_flags_t {

    private final long value;

    public torrent_flags_t() { this(0); }

    private torrent_flags_t(long value) { this.value = value; }

    public static torrent_flags_t from_int(long value) { return new torrent_flags_t(value); }

    public long to_int() { return value; }

    public boolean nonZero() { return value != 0; }

    public torrent_flags_t or_(torrent_flags_t other) { return new torrent_flags_t(value | other.value); }

    public torrent_flags_t and_(torrent_flags_t other) { return new torrent_flags_t(value & other.value); }

    public torrent_flags_t inv() { return new torrent_flags_t(~value); }
}
