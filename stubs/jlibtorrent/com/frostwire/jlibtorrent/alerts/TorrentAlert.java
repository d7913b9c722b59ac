// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent.alerts): an alert about one torrent.
package com.frostwire.jlibtorrent.alerts;

public abstract class TorrentAlert<T> extends AbstractAlert<T> {

    TorrentAlert(T alert) { super(alert); }
}
