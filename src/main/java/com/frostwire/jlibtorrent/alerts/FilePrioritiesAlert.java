package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.swig.byte_vector;
import com.frostwire.jlibtorrent.swig.file_priorities_alert;

/**
 * This alert is posted when the priorities of individual files are changed.
 */
public final class FilePrioritiesAlert extends TorrentAlert<file_priorities_alert> {

    /**
     * Wraps the native alert as given; no priorities are read until priorities() is called.
     */
    FilePrioritiesAlert(file_priorities_alert alert) {
        super(alert);
    }

    /**
     * @return the priorities of the files in the alert's torrent.
     */
    public Priority[] priorities() {
        byte_vector bytes = alert.get_priorities();
        int size = bytes.size();
        Priority[] priorities = new Priority[size];
        // Index i of the result holds the converted byte at position i of the native vector. An
        // empty vector gives an empty array.
        for (int i = 0; i < size; i++) {
            priorities[i] = Priority.fromSwig(bytes.get(i));
        }
        return priorities;
    }
}
