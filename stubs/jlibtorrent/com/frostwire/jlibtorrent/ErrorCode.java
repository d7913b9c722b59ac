// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): a torrent's error, if any.
package com.frostwire.jlibtorrent;

public final class ErrorCode {

    private final String message;

    ErrorCode(String message) { this.message = message == null ? "" : message; }

    public boolean isError() { return message.length() > 0; }

    public String message() { return message; }
}
