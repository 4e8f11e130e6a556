/*
 * Reassembles video frames from fragments built by Wire.fragment. Each accept first expires stale
 * partial frames, then validates the 32-byte header against the fragment length, then copies the
 * payload into a per-id buffer until every part has arrived. At most eight frames are in progress
 * at once, and the expired counter tallies each incomplete one discarded.
 */
package cn.draridex.videolink.core;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FrameAssembler {
    private static final int MAX_PENDING = 8;
    private static final long TTL_NS = 80_000_000L;
    /**
     * Insertion order, so the first entry is always the oldest frame started.
     */
    private final LinkedHashMap<Integer, Pending> pending = new LinkedHashMap<>();
    public long expired;

    public void clear() { pending.clear(); }

    public void expire(long now) {
        for (Iterator<Pending> it = pending.values().iterator(); it.hasNext();) {
            if (now - it.next().created > TTL_NS) {
                it.remove();
                expired++;
            }
        }
    }

    public Frame accept(byte[] body, long now) {
        expire(now);
        // 32-byte fragment header plus at least one data byte
        if (body.length < 33) return null;
        ByteBuffer in = ByteBuffer.wrap(body);
        int id = in.getInt();
        int flags = in.getInt();
        long captureNs = in.getLong();
        long encodedNs = in.getLong();
        int index = Short.toUnsignedInt(in.getShort());
        int count = Short.toUnsignedInt(in.getShort());
        int size = in.getInt();
        // E.g. size 2500 needs count 3, and index 2 must carry exactly 500 bytes while indexes 0
        // and 1 carry 1000.
        if (size <= 0 || size > Wire.MAX_FRAME || count != (size + Wire.CHUNK - 1) / Wire.CHUNK
                || index >= count || in.remaining() != Math.min(Wire.CHUNK, size - index * Wire.CHUNK)) {
            return null;
        }
        Pending frame = pending.get(id);
        if (frame == null) {
            // Evicts the oldest partial frame to make room, counting it as expired.
            if (pending.size() >= MAX_PENDING) {
                Iterator<Map.Entry<Integer, Pending>> oldest = pending.entrySet().iterator();
                oldest.next();
                oldest.remove();
                expired++;
            }
            Frame value = new Frame(id, flags, captureNs, encodedNs, new byte[size]);
            frame = new Pending(value, count, now);
            pending.put(id, frame);
        }
        // A later fragment whose header disagrees with the first one seen for this id is dropped,
        // leaving the partial frame untouched.
        if (frame.frame.data.length != size || frame.parts.length != count
                || frame.frame.captureNs != captureNs || frame.frame.encodedNs != encodedNs || frame.frame.flags != flags) {
            return null;
        }
        // Duplicate fragments are ignored, so received counts distinct parts only.
        if (!frame.parts[index]) {
            in.get(frame.frame.data, index * Wire.CHUNK, in.remaining());
            frame.parts[index] = true;
            frame.received++;
        }
        if (frame.received != count) return null;
        pending.remove(id);
        frame.frame.receivedNs = now;
        return frame.frame;
    }

    private static final class Pending {
        final Frame frame;
        final boolean[] parts;
        final long created;
        int received;

        Pending(Frame frame, int count, long created) {
            this.frame = frame;
            parts = new boolean[count];
            this.created = created;
        }
    }
}
