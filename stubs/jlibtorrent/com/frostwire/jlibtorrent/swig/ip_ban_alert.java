// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent.swig): the native alert posted when
// a peer is banned.
package com.frostwire.jlibtorrent.swig;

public class ip_ban_alert {

    private final address banned;

    public ip_ban_alert(address banned) { this.banned = banned; }

    public address get_banned_address() { return banned; }
}
