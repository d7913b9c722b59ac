// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): a bencodable value.
package com.frostwire.jlibtorrent;

public final class Entry {

    private final Object value;

    Entry(Object value) { this.value = value; }

    public byte[] bencode() { return Bencode.encode(value); }
}
