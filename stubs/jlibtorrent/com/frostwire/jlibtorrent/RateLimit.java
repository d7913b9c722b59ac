// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): a session-wide byte rate limit
// (token bucket) for the download or the upload side.
package com.frostwire.jlibtorrent;

final class RateLimit {

    private long rate;          // bytes per second, 0 = no limit
    private double tokens;
    private long last = System.nanoTime();

    synchronized void set(int bytesPerSecond) {
        rate = Math.max(0, bytesPerSecond);
        tokens = Math.min(tokens, burst());
    }

    /**
     * Takes n bytes if the bucket is not in debt. A block larger than the tokens left is let
     * through and leaves a debt, so blocks of any size pass and the average stays at the rate.
     */
    synchronized boolean take(int n) {
        if (rate <= 0) return true;
        long now = System.nanoTime();
        tokens = Math.min(burst(), tokens + rate * ((now - last) / 1e9));
        last = now;
        if (tokens < 0) return false;
        tokens -= n;
        return true;
    }

    // At most a fifth of a second of traffic (and at least one 16 KiB block) in one burst.
    private double burst() { return Math.max(rate / 5.0, 16 * 1024); }
}
