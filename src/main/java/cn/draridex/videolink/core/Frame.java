/*
 * Holds one encoded video frame with its bit flags and per-stage nanosecond timestamps; identity,
 * capture and encode fields are fixed at construction while the later stage times are public and
 * mutable.
 */
package cn.draridex.videolink.core;

public final class Frame {
    public static final int KEY = 1;
    public static final int TIMESTAMP_VALID = 1 << 2;

    public final int id;
    public final int flags;
    public final long captureNs;
    public final long encodedNs;
    public final byte[] data;
    public long receivedNs;
    public long queuedNs;
    public long decodedNs;
    public long releasedNs;

    public Frame(int id, int flags, long captureNs, long encodedNs, byte[] data) {
        this.id = id;
        this.flags = flags;
        this.captureNs = captureNs;
        this.encodedNs = encodedNs;
        this.data = data;
    }

    public boolean key() { return (flags & KEY) != 0; }

    public boolean validTimestamp() { return (flags & TIMESTAMP_VALID) != 0; }
}
