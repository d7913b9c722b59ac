// Stands in for the jlibtorrent library (com.frostwire.jlibtorrent): piece and file priorities 0..7.
package com.frostwire.jlibtorrent;

public enum Priority {
    IGNORE(0), LOW(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), SEVEN(7);

    private final int value;

    Priority(int value) { this.value = value; }

    public int swig() { return value; }

    /** Values outside 0..7 are clamped. */
    public static Priority fromSwig(int value) {
        return values()[Math.max(0, Math.min(7, value))];
    }
}
