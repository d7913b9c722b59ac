// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): a handle to one torrent of a
// SessionManager.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.torrent_flags_t;

import java.util.ArrayList;
import java.util.List;

public final class TorrentHandle {

    private final Transfer transfer;

    TorrentHandle(Transfer transfer) { this.transfer = transfer; }

    Transfer transfer() { return transfer; }

    /** False once the torrent was removed or its session stopped. */
    public boolean isValid() { return transfer.isValid(); }

    /** The torrent's metadata; null until it is known (a magnet whose metadata is still fetched). */
    public TorrentInfo torrentFile() { return transfer.info(); }

    public TorrentStatus status() { return transfer.status(); }

    public void pause() { transfer.pause(); }

    public void resume() { transfer.resume(); }

    /** Sets the flags in mask to their value in flags. */
    public void setFlags(torrent_flags_t flags, torrent_flags_t mask) { transfer.setFlags(flags, mask); }

    public void unsetFlags(torrent_flags_t flags) { transfer.setFlags(new torrent_flags_t(), flags); }

    /** True when the piece is downloaded and verified. */
    public boolean havePiece(int piece) { return transfer.havePiece(piece); }

    public void piecePriority(int piece, Priority priority) { transfer.piecePriority(piece, priority); }

    /** Asks for the piece within the given milliseconds: it is picked before all others. */
    public void setPieceDeadline(int piece, int deadlineMs) { transfer.setPieceDeadline(piece, deadlineMs); }

    public void replaceTrackers(List<AnnounceEntry> trackers) {
        List<String> urls = new ArrayList<>();
        for (AnnounceEntry e : trackers) urls.add(e.url());
        transfer.replaceTrackers(urls);
    }

    @Override public boolean equals(Object o) {
        return o instanceof TorrentHandle && ((TorrentHandle) o).transfer == transfer;
    }

    @Override public int hashCode() { return transfer.hashCode(); }
}
