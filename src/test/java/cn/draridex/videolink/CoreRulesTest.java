/*
 * Tests four core pieces, each test with its own objects: Wire's sealed packets between roles 0
 * and 1, FrameAssembler's rebuilding of fragmented frames, ReplayWindow's sequence checks and
 * ClockSync's choice among round-trip samples.
 */
package cn.draridex.videolink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.draridex.videolink.core.ClockSync;
import cn.draridex.videolink.core.Frame;
import cn.draridex.videolink.core.FrameAssembler;
import cn.draridex.videolink.core.ReplayWindow;
import cn.draridex.videolink.core.Wire;

import org.junit.Test;

/** The packet, reassembly, replay and clock rules that the relayed modes rest on. */
public class CoreRulesTest {
    @Test public void sealedPacketsOpenOnlyForThePeerRoleAndUntouched() throws Exception {
        String token = Wire.newSecret();
        Wire sender = new Wire(token, 0), receiver = new Wire(token, 1);
        byte[] packet = sender.packet(Wire.STATUS, new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, receiver.decrypt(packet));
        assertFalse(new Wire(Wire.newSecret(), 1).matches(packet));
        // The session in the header and the tag at the end are both covered.
        for (int index : new int[]{30, packet.length - 1}) {
            try { receiver.decrypt(tamper(packet, index)); fail("opened a tampered packet"); } catch (Exception expected) { }
        }
        // A Wire refuses packets sealed by its own role, with IllegalArgumentException.
        try { sender.decrypt(packet); fail("opened its own packet"); } catch (IllegalArgumentException expected) { }
        byte[] hello = sender.packet(Wire.HELLO, new byte[]{5});
        // HELLO goes out as header plus its payload in the clear, with no tag, so the byte at
        // HEADER is the 5 itself.
        assertEquals(Wire.HEADER + 1, hello.length);
        assertEquals(5, hello[Wire.HEADER]);
        // Sequence numbers count per Wire from 1: the STATUS packet above took 1, so this HELLO
        // takes 2.
        assertEquals(2, Wire.sequence(hello));
    }

    @Test public void assemblerRebuildsFramesInAnyOrderAndDropsBadOrStaleParts() {
        FrameAssembler assembler = new FrameAssembler();
        Frame frame = new Frame(3, Frame.KEY | Frame.TIMESTAMP_VALID, 10, 20, new byte[2500]);
        for (int i = 0; i < frame.data.length; i++) frame.data[i] = (byte) i;
        // Fragments come as 2, 0, 0 again, then 1; the repeated 0 must not complete the frame.
        assertNull(assembler.accept(Wire.fragment(frame, 2), 0));
        assertNull(assembler.accept(Wire.fragment(frame, 0), 1));
        assertNull(assembler.accept(Wire.fragment(frame, 0), 2));
        // The third distinct fragment of the 2500-byte frame completes it, and receivedNs is that
        // last arrival time, 3.
        Frame done = assembler.accept(Wire.fragment(frame, 1), 3);
        assertArrayEquals(frame.data, done.data);
        assertEquals(3, done.receivedNs);
        byte[] part = Wire.fragment(frame, 1);
        assertNull(assembler.accept(java.util.Arrays.copyOf(part, part.length - 1), 4));
        // Three fragments carry 2500 bytes, so each holds under 1250 and frame 4's 1500 bytes stay
        // partial after this one.
        assertNull(assembler.accept(Wire.fragment(new Frame(4, 0, 0, 0, new byte[1500]), 0), 10));
        assertEquals(0, assembler.expired);
        // 80,000,001 ns after its fragment the partial frame is dropped and counted; the completed
        // frame 3 was never counted.
        assembler.expire(10 + 80_000_001L);
        assertEquals(1, assembler.expired);
    }

    @Test public void replayWindowAcceptsEachSequenceOnceWithinItsWidth() {
        ReplayWindow window = new ReplayWindow();
        assertTrue(window.accept(2000));
        assertFalse(window.accept(2000));
        // 976 lies 1024 below the top 2000 and is refused, while 977, 1023 below, still fits.
        assertFalse(window.accept(976));
        assertTrue(window.accept(977));
        assertFalse(window.accept(0));
        window.reset();
        assertTrue(window.accept(1));
    }

    @Test public void clockSyncKeepsTheFastestRoundTrip() {
        ClockSync clock = new ClockSync();
        assertTrue(Double.isNaN(clock.rttMs()));
        // Read as local send 0, remote receive 105, remote send 110, local receive 20: round trip
        // (20 - 0) - (110 - 105) = 15 ns, or 0.000015 ms.
        assertTrue(clock.add(0, 105, 110, 20));
        assertFalse(clock.add(0, 105, 100, 20));
        assertEquals(0.000015, clock.rttMs(), 1e-12);
        // Offset ((105 - 0) + (110 - 20)) / 2 = 97.5 is taken as 97, so remote 1000 maps to local
        // 903.
        assertEquals(1000 - 97, clock.remoteToLocal(1000));
        assertFalse(clock.ready(20));
        clock.add(100, 300, 310, 400);
        // Round trip (510 - 500) - (600 - 597) = 7 ns beats the kept 15 ns, while the 290 ns
        // sample above did not.
        clock.add(500, 597, 600, 510);
        assertTrue(clock.ready(600));
        assertEquals(0.000007, clock.rttMs(), 1e-12);
    }

    private static byte[] tamper(byte[] packet, int index) {
        // Each index is flipped in a fresh copy, so one check never sees the other's change.
        byte[] copy = packet.clone();
        copy[index] ^= 1;
        return copy;
    }
}
