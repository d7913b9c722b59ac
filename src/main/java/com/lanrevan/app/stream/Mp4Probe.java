/*
 * Decides whether an MP4 file stores its top-level mdat box before its moov box, by walking box
 * headers from the start of a StreamSource. isMoovAtTail reads each 8-byte header through
 * readFully, decodes the big-endian size with u32 (or u64 for the 64-bit extended form), and jumps
 * to the next box. It stops at the first moov or mdat it meets. Any read failure, malformed size
 * or exhausted scan yields false, so true means only that mdat was seen first.
 */
package com.lanrevan.app.stream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Probes whether an MP4 container has its moov atom after mdat.
 */
public final class Mp4Probe {
    private Mp4Probe() {}

    /**
     * Returns true only when mdat is found before moov; at most 64 boxes are visited, so a file
     * with more leading boxes also yields false.
     */
    public static boolean isMoovAtTail(StreamSource source) {
        if (source == null) {
            return false;
        }
        long sourceLength = source.length();
        if (sourceLength <= 0) {
            return false;
        }
        byte[] header = new byte[16];
        long offset = 0;
        for (int i = 0; i < 64 && offset + 8 <= sourceLength; i++) {
            if (!readFully(source, offset, header, 8)) {
                return false;
            }
            long boxSize = u32(header, 0);
            String type = new String(header, 4, 4, StandardCharsets.ISO_8859_1);
            // A 32-bit size of 1 means the real size follows as a 64-bit value after the type; 0
            // means the box runs to the end of the source, e.g. offset 100 in a 1000-byte source
            // gives 900.
            if (boxSize == 1) {
                if (!readFully(source, offset + 8, header, 8)) {
                    return false;
                }
                boxSize = u64(header, 0);
            } else if (boxSize == 0) {
                boxSize = sourceLength - offset;
            }
            // Sizes under 8 cannot even hold the header and would not advance the walk.
            if (boxSize < 8) {
                return false;
            }
            if ("moov".equals(type)) {
                return false;
            }
            if ("mdat".equals(type)) {
                return true;
            }
            long next = offset + boxSize;
            // A u64 size clamped to Long.MAX_VALUE overflows in the addition, so next <= offset
            // catches it along with boxes running past the end.
            if (next <= offset || next > sourceLength) {
                break;
            }
            offset = next;
        }
        return false;
    }

    /**
     * Loops because one read may return fewer bytes than asked; an IOException or a non-positive
     * count (including the 0 a timed-out torrent read returns) makes it give up rather than retry.
     */
    private static boolean readFully(StreamSource source, long offset, byte[] out, int size) {
        int total = 0;
        while (total < size) {
            int n;
            try {
                n = source.read(offset + total, out, total, size - total);
            } catch (IOException e) {
                return false;
            }
            if (n <= 0) {
                return false;
            }
            total += n;
        }
        return true;
    }

    private static long u32(byte[] b, int offset) {
        return ((long) (b[offset] & 0xff) << 24)
                | ((long) (b[offset + 1] & 0xff) << 16)
                | ((long) (b[offset + 2] & 0xff) << 8)
                | ((long) (b[offset + 3] & 0xff));
    }

    private static long u64(byte[] b, int offset) {
        long high = u32(b, offset);
        long low = u32(b, offset + 4);
        // Sizes with the top bit set cannot fit a signed long, so they are clamped to
        // Long.MAX_VALUE.
        if ((high & 0x80000000L) != 0) {
            return Long.MAX_VALUE;
        }
        return (high << 32) | low;
    }
}
