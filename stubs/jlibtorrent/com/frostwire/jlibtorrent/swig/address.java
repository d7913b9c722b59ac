// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent.swig): an IP address.
package com.frostwire.jlibtorrent.swig;

public class address {

    private final String text;

    public address(String text) { this.text = text; }

    public String to_string() { return text; }
}
