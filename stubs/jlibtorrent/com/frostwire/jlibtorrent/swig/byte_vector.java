// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent.swig): a vector of bytes.
package com.frostwire.jlibtorrent.swig;

public class byte_vector {

    private final byte[] data;

    public byte_vector(byte[] data) { this.data = data.clone(); }

    public int size() { return data.length; }

    public byte get(int i) { return data[i]; }
}
