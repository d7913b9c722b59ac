// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): an IP address.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.address;

public final class Address {

    private final address addr;

    public Address(address addr) { this.addr = addr; }

    @Override public String toString() { return addr.to_string(); }
}
