/*
 * Rejects sequence numbers that are non-positive, already seen, or 1024 or more below the highest
 * accepted, pruning the seen set to that window on each accept.
 */
package cn.draridex.videolink.core;

import java.util.HashSet;

public final class ReplayWindow {
    private static final long WIDTH = 1024;
    private long highest;
    private final HashSet<Long> seen = new HashSet<>();

    public boolean accept(long sequence) {
        if (sequence <= 0 || sequence <= highest - WIDTH || !seen.add(sequence)) return false;
        highest = Math.max(highest, sequence);
        seen.removeIf(value -> value <= highest - WIDTH);
        return true;
    }

    public void reset() {
        highest = 0;
        seen.clear();
    }
}
