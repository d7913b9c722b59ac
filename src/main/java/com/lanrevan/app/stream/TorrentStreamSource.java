/*
 * Serves byte reads from a torrent file that may still be downloading, by polling P2P.streamRead
 * until data arrives or a per-read deadline passes. Each range notice from onRangeRequest asks P2P
 * to prioritize 128 KiB at the given offset. read does the same, but only after the offset has
 * moved at least PRIORITY_STEP from the last prioritized one. close only sets a flag that
 * in-progress and later reads check.
 */
package com.lanrevan.app.stream;

import com.lanrevan.app.data.P2P;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Reads video bytes from a torrent that is still downloading, waiting for
 * missing data up to {@link #WAIT_MS} per read.
 */
public final class TorrentStreamSource implements StreamSource {
    private static final long WAIT_MS = 20_000;
    private static final int CHUNK = 32 * 1024;
    /** Minimum offset distance before the stream position is re-prioritized. */
    private static final long PRIORITY_STEP = 1024 * 1024;

    private final P2P p2p;
    private final String hash;
    private final String path;
    private final long length;
    private final String name;
    private final String mime;
    private volatile boolean closed;
    private long lastPriorityOffset = -1;
    private final Object lock = new Object();

    public TorrentStreamSource(P2P p2p, String hash, File file, JSONObject info, String mime) {
        this.p2p = p2p;
        this.hash = hash == null ? "" : hash;
        this.path = file == null ? "" : file.getAbsolutePath();
        long size = info == null ? 0 : info.optLong("total", 0);
        // The stream info's total wins when positive; otherwise the file's current on-disk length
        // is used, and the result is never negative.
        this.length = Math.max(0, size > 0 ? size : (file == null ? 0 : file.length()));
        this.name = file == null ? "video" : file.getName();
        this.mime = mime == null || mime.length() == 0 ? "video/mp4" : mime;
    }

    @Override public long length() { return length; }

    @Override
    public int read(long offset, byte[] out, int off, int want) throws IOException {
        // Returns -1, meaning end of data, for closed sources, out-of-range offsets and empty
        // requests.
        if (closed || offset < 0 || offset >= length || want <= 0) {
            return -1;
        }
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (!closed && System.currentTimeMillis() < deadline) {
            maybePrioritize(offset);
            // Each attempt asks for at most CHUNK bytes and never past the end, e.g. want 100000
            // at 10 bytes before the end asks for 10.
            int n = (int) Math.min(Math.min(want, CHUNK), length - offset);
            if (n <= 0) {
                return -1;
            }
            byte[] data = p2p.streamRead(hash, path, offset, n);
            if (data != null && data.length > 0) {
                int copy = Math.min(data.length, want);
                System.arraycopy(data, 0, out, off, copy);
                return copy;
            }
            // No data yet: wait 200 ms and retry until the deadline.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up can still see it.
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        // A timeout returns 0 rather than -1, so a stall is distinguishable from end of data.
        return closed ? -1 : 0;
    }

    @Override public String fileName() { return name; }
    @Override public String mimeType() { return mime; }
    @Override public void close() { closed = true; }
    @Override public boolean isStreaming() { return true; }

    @Override
    public void onRangeRequest(long offset, long length) {
        synchronized (lock) { this.lastPriorityOffset = offset; }
        p2p.prioritizeStream(hash, path, offset, 128 * 1024);
    }

    private void maybePrioritize(long offset) {
        boolean should;
        synchronized (lock) {
            // Example: with the last priority at 0, a read at 512 KiB skips the call, while one at
            // 1 MiB triggers it and becomes the new reference.
            should = lastPriorityOffset < 0 || Math.abs(offset - lastPriorityOffset) >= PRIORITY_STEP;
            if (should) {
                lastPriorityOffset = offset;
            }
        }
        if (should) {
            p2p.prioritizeStream(hash, path, offset, 128 * 1024);
        }
    }
}
