// Stands in for the jlibtorrent library (com.obmerix.jlibtorrent): an IP address.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.address;

public final class Address {

    private final address addr;

    public Address(address addr) { this.addr = addr; }

    @Override public String toString() { return addr.to_string(); }
}
