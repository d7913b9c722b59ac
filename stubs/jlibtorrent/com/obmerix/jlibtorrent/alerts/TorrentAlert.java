// Stands in for the jlibtorrent library (com.obmerix.jlibtorrent.alerts): an alert about one torrent.
package com.obmerix.jlibtorrent.alerts;

public abstract class TorrentAlert<T> extends AbstractAlert<T> {

    TorrentAlert(T alert) { super(alert); }
}
