// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): a snapshot of a torrent's state,
// taken from bt's session state and the verified-piece bitfield.
package com.frostwire.jlibtorrent;

public final class TorrentStatus {

    public enum State {
        CHECKING_FILES, DOWNLOADING_METADATA, DOWNLOADING, FINISHED, SEEDING, CHECKING_RESUME_DATA
    }

    private final boolean hasMetadata;
    private final State state;
    private final boolean finished;
    private final long total;
    private final long totalWanted;
    private final long totalWantedDone;
    private final int downloadRate;
    private final int numPeers;
    private final int numSeeds;
    private final String name;
    private final ErrorCode error;

    TorrentStatus(boolean hasMetadata, State state, boolean finished, long total, long totalWanted,
                  long totalWantedDone, int downloadRate, int numPeers, int numSeeds, String name, String error) {
        this.hasMetadata = hasMetadata;
        this.state = state;
        this.finished = finished;
        this.total = total;
        this.totalWanted = totalWanted;
        this.totalWantedDone = totalWantedDone;
        this.downloadRate = downloadRate;
        this.numPeers = numPeers;
        this.numSeeds = numSeeds;
        this.name = name;
        this.error = new ErrorCode(error);
    }

    public boolean hasMetadata() { return hasMetadata; }

    public State state() { return state; }

    /** True when every wanted piece (priority above 0) is downloaded and verified. */
    public boolean isFinished() { return finished; }

    /** totalWantedDone / totalWanted, 0..1. */
    public float progress() { return totalWanted > 0 ? (float) ((double) totalWantedDone / totalWanted) : 0f; }

    /** Size of the torrent's data in bytes (0 without metadata). */
    public long total() { return total; }

    public long totalWanted() { return totalWanted; }

    public long totalWantedDone() { return totalWantedDone; }

    /** Payload bytes per second received, over about the last second. */
    public int downloadRate() { return downloadRate; }

    public int numPeers() { return numPeers; }

    public int numSeeds() { return numSeeds; }

    public String name() { return name; }

    public ErrorCode errorCode() { return error; }
}
