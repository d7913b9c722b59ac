package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.Address;
import com.frostwire.jlibtorrent.swig.ip_ban_alert;

/**
 * Whenever a peer is banned, this alert is posted.
 */
public final class IpBanAlert extends AbstractAlert<ip_ban_alert> {

    IpBanAlert(ip_ban_alert alert) {
        super(alert);
    }

    /**
     * @return the banned address.
     */
    public Address bannedAddress() {
        // A new Address wrapper is built on every call, so repeated calls return distinct objects.
        return new Address(alert.get_banned_address());
    }
}
