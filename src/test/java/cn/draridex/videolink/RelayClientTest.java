/*
 * Plays the relay on a loopback UDP socket and, once RelayClient in role 1 has joined, also the
 * role-0 peer whose packets the relay passes on. The join runs HELLO, CHALLENGE, JOIN with the
 * challenge echoed, then ACK. After it the test feeds sealed packets and reads the client's
 * reports through its Listener, its Stats and its online flags. await and send share the client
 * address learned from the last datagram, so a send needs an await before it.
 */
package cn.draridex.videolink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.draridex.videolink.core.Frame;
import cn.draridex.videolink.core.Wire;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RelayClient's rules, against a relay played by this test over UDP. */
@RunWith(RobolectricTestRunner.class)
public class RelayClientTest {
    /**
     * Filled by the Listener while waitFor polls them, hence copy-on-write lists.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final List<Frame> frames = new CopyOnWriteArrayList<>();
    private DatagramSocket relay;
    private SocketAddress client;

    @Test public void joinsThenOpensChecksAndHandsOnPeerPackets() throws Exception {
        relay = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // Every await then fails after 3 s with a SocketTimeoutException instead of hanging.
        relay.setSoTimeout(3000);
        String token = Wire.newSecret();
        Stats stats = new Stats("接收端", "远端输入");
        RelayClient receiver = new RelayClient("127.0.0.1", relay.getLocalPort(), token, 1, false, stats, listener());
        byte[] hello = await(Wire.HELLO);
        assertFalse(receiver.online());
        // The relay's answers keep the HELLO header and change only the type; see reply.
        send(reply(hello, Wire.CHALLENGE, new byte[]{7, 7, 7}));
        // The JOIN carries the challenge bytes right after the header.
        assertArrayEquals(new byte[]{7, 7, 7}, Arrays.copyOfRange(await(Wire.JOIN), Wire.HEADER, Wire.HEADER + 3));
        send(reply(hello, Wire.ACK, new byte[0]));
        waitFor(receiver::online);

        Wire sender = new Wire(token, 0);
        byte[] idr = sender.packet(Wire.IDR, new byte[0]);
        send(idr);
        // The same sealed IDR twice: only one keyframe request may follow, the repeat reusing a
        // sequence.
        send(idr);
        send(sender.packet(Wire.STATUS, "{\"encoded_fps\":60}".getBytes()));
        waitFor(() -> heard.contains("status {\"encoded_fps\":60}"));
        assertEquals(1, heard.stream().filter("keyframe"::equals).count());
        assertTrue(receiver.peerOnline());

        byte[] tampered = sender.packet(Wire.STATUS, "{}".getBytes());
        tampered[tampered.length - 1] ^= 1;
        send(tampered);
        // Flipping the tag's last bit is counted as an auth failure and not handed on.
        waitFor(() -> stats.authFailures == 1);

        Frame frame = new Frame(5, Frame.KEY, 11, 12, new byte[2500]);
        Arrays.fill(frame.data, (byte) 9);
        // The 2500-byte frame's three fragments go out last first, as 2, 1, 0.
        for (int i = 2; i >= 0; i--) send(sender.packet(Wire.VIDEO, Wire.fragment(frame, i)));
        waitFor(() -> frames.size() == 1);
        assertArrayEquals(frame.data, frames.get(0).data);
        assertEquals(1, stats.receivedFrames);

        // A restarted sender has a new session; its packets pass again from sequence 1.
        send(new Wire(token, 0).packet(Wire.IDR, new byte[0]));
        // Its sequence 1 was already used by the old session, yet the IDR is handed on and the
        // restart reported.
        waitFor(() -> heard.contains("restarted") && heard.stream().filter("keyframe"::equals).count() == 2);

        byte[] request = await(Wire.CLOCK_REQUEST);
        // The request is sealed for the peer role; its first long is the client's send time t0.
        long t0 = ByteBuffer.wrap(sender.decrypt(request)).getLong();
        // The reply gives t0, remote receive t0 + 100 and remote send t0 + 200.
        send(sender.packet(Wire.CLOCK_REPLY, ByteBuffer.allocate(24).putLong(t0).putLong(t0 + 100).putLong(t0 + 200).array()));
        // rttMs stays NaN until a sample is kept, and NaN >= 0 is false, so this waits for the
        // reply to be taken.
        waitFor(() -> receiver.clock.rttMs() >= 0);

        receiver.close();
        // close sends LEAVE to the relay.
        await(Wire.LEAVE);
        relay.close();
    }

    private RelayClient.Listener listener() {
        return new RelayClient.Listener() {
            public void frame(Frame frame) { frames.add(frame); }
            public void requestKeyframe() { heard.add("keyframe"); }
            public void peerRestarted() { heard.add("restarted"); }
            public void status(String json) { heard.add("status " + json); }
            public void error(Exception e) { heard.add("error " + e); }
        };
    }

    private byte[] await(int type) throws Exception {
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            relay.receive(packet);
            // Remembers the sender, so that send answers the client.
            client = packet.getSocketAddress();
            // getData is the whole 2048-byte buffer; only getLength bytes belong to the datagram.
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            if (Wire.type(data) == type) return data;
        }
    }

    private void send(byte[] packet) throws Exception { relay.send(new DatagramPacket(packet, packet.length, client)); }

    private static byte[] reply(byte[] request, int type, byte[] payload) {
        // Keeps the request's header and cuts or pads the copy to header plus payload; byte 4
        // holds the type, and the payload goes unsealed.
        byte[] out = Arrays.copyOf(request, Wire.HEADER + payload.length);
        out[4] = (byte) type;
        System.arraycopy(payload, 0, out, Wire.HEADER, payload.length);
        return out;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 300 rounds, about 3 s, then asserts once more so that a
        // condition still false fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }
}
