/*
 * Estimates the offset between a peer's clock and the local clock from four-timestamp exchanges,
 * trusting the sample with the smallest round-trip delay. add filters and stores a sample, then
 * rescans the window for that best one; ready, remoteToLocal and the millisecond getters all read
 * it, and every method locks the instance.
 */
package cn.draridex.videolink.core;

import java.util.ArrayDeque;

public final class ClockSync {
    private static final int WINDOW = 80;
    private static final long MAX_RTT = 2_000_000_000L;
    private static final long MAX_AGE = 15_000_000_000L;
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private Sample best;

    public synchronized boolean add(long t0, long t1, long t2, long t3) {
        // Round trip minus the peer's hold time; e.g. t0=0, t1=150, t2=160, t3=20 gives delay
        // 20-10=10 and offset (150+140)/2=145.
        long delay = t3 - t0 - (t2 - t1);
        if (t3 < t0 || t2 < t1 || delay < 0 || delay > MAX_RTT) return false;
        samples.addLast(new Sample(t3, delay, ((t1 - t0) + (t2 - t3)) / 2));
        // Keeps at most 80 samples and drops those older than 15 s, measured against the new
        // sample's t3.
        while (samples.size() > WINDOW || (!samples.isEmpty() && t3 - samples.peekFirst().time > MAX_AGE)) {
            samples.removeFirst();
        }
        best = null;
        for (Sample sample : samples) {
            if (best == null || sample.rtt < best.rtt) best = sample;
        }
        return true;
    }

    public synchronized boolean ready(long now) {
        return best != null && samples.size() >= 3 && now - best.time < MAX_AGE;
    }

    public synchronized long remoteToLocal(long peerTime) {
        return peerTime - (best == null ? 0 : best.offset);
    }

    public synchronized double rttMs() { return best == null ? Double.NaN : best.rtt / 1_000_000d; }

    public synchronized double uncertaintyMs() { return best == null ? Double.NaN : best.rtt / 2_000_000d; }

    public synchronized void reset() { samples.clear(); best = null; }

    private static final class Sample {
        final long time;
        final long rtt;
        final long offset;

        Sample(long time, long rtt, long offset) {
            this.time = time;
            this.rtt = rtt;
            this.offset = offset;
        }
    }
}
