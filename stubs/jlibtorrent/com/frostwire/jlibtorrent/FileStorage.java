// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): the file list of a torrent.
package com.frostwire.jlibtorrent;

import java.util.List;

public final class FileStorage {

    private final String[] paths;
    private final long[] sizes;
    private final long[] offsets;

    FileStorage(List<String> paths, List<Long> sizes) {
        int n = paths.size();
        this.paths = paths.toArray(new String[n]);
        this.sizes = new long[n];
        this.offsets = new long[n];
        long off = 0;
        for (int i = 0; i < n; i++) {
            this.sizes[i] = sizes.get(i);
            this.offsets[i] = off;
            off += this.sizes[i];
        }
    }

    public int numFiles() { return paths.length; }

    public long fileSize(int index) { return sizes[index]; }

    /** Path relative to the save path, starting with the torrent's name for multi-file torrents. */
    public String filePath(int index) { return paths[index]; }

    /** Offset of the file's first byte within the torrent's data. */
    public long fileOffset(int index) { return offsets[index]; }
}
