// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent.swig): the native alert posted when
// file priorities change.
package com.frostwire.jlibtorrent.swig;

public class file_priorities_alert {

    private final byte_vector priorities;

    public file_priorities_alert(byte_vector priorities) { this.priorities = priorities; }

    public byte_vector get_priorities() { return priorities; }
}
