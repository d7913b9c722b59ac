// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent.alerts): base of the alert wrappers.
// The stand-in posts no alerts; this keeps the library's alert classes compiling.
package com.frostwire.jlibtorrent.alerts;

public abstract class AbstractAlert<T> {

    /** The native alert this wrapper reads. */
    protected final T alert;

    AbstractAlert(T alert) { this.alert = alert; }
}
