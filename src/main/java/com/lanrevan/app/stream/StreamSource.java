/*
 * Declares random-access reads by absolute offset plus name, MIME type and a close hook; the range
 * notice defaults to a no-op and the streaming flag to false.
 */
package com.lanrevan.app.stream;

import java.io.IOException;

/**
 * Random-access byte source.
 */
public interface StreamSource {
    long length();

    int read(long offset, byte[] out, int outOffset, int size) throws IOException;

    String fileName();

    String mimeType();

    default void onRangeRequest(long offset, long length) {}

    default boolean isStreaming() {
        return false;
    }

    void close();
}
