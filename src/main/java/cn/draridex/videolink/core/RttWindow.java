/*
 * Tracks the lowest round-trip time among the 32 most recent samples, refusing delays over 5 s on
 * entry and dropping samples older than 15 s when queried; each array holds arrival time, then
 * delay.
 */
package cn.draridex.videolink.core;

import java.util.ArrayDeque;

public final class RttWindow {
    private static final long MAX_AGE = 15_000_000_000L;
    private static final long MAX_RTT = 5_000_000_000L;
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();

    public synchronized void add(long sentNs, long nowNs) {
        if (sentNs <= 0 || nowNs < sentNs || nowNs - sentNs > MAX_RTT) return;
        samples.addLast(new long[]{nowNs, nowNs - sentNs});
        while (samples.size() > 32) samples.removeFirst();
    }

    public synchronized double minMs(long nowNs) {
        while (!samples.isEmpty() && nowNs - samples.peekFirst()[0] > MAX_AGE) samples.removeFirst();
        long min = Long.MAX_VALUE;
        for (long[] sample : samples) min = Math.min(min, sample[1]);
        // NaN signals that no fresh sample remains.
        return min == Long.MAX_VALUE ? Double.NaN : min / 1_000_000d;
    }
}
