// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): a 20-byte SHA-1 info hash.
package com.frostwire.jlibtorrent;

import java.util.Arrays;
import java.util.Locale;

public final class Sha1Hash {

    private final byte[] bytes;

    /** @param hex 40 hex digits */
    public Sha1Hash(String hex) {
        if (hex == null || hex.length() != 40) throw new IllegalArgumentException("SHA-1 hex must be 40 digits: " + hex);
        bytes = new byte[20];
        for (int i = 0; i < 20; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
    }

    /**
     * This byte-array constructor is package-private here, while jlibtorrent's Sha1Hash offers a
     * public one.
     */
    Sha1Hash(byte[] bytes) {
        if (bytes.length != 20) throw new IllegalArgumentException("SHA-1 must be 20 bytes");
        this.bytes = bytes.clone();
    }

    byte[] bytes() { return bytes.clone(); }

    public String toHex() {
        StringBuilder b = new StringBuilder(40);
        for (byte x : bytes) b.append(String.format(Locale.US, "%02x", x & 0xff));
        return b.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof Sha1Hash && Arrays.equals(bytes, ((Sha1Hash) o).bytes);
    }

    @Override public int hashCode() { return Arrays.hashCode(bytes); }

    @Override public String toString() { return toHex(); }
}
