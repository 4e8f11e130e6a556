/*
 * Runs one relay session on a background thread. Each second the loop sends HELLO and probes the
 * transport, and the receiving role also sends a clock request every 200 ms. Every received packet
 * is matched, decrypted, tied to the peer's session, filtered by sequence number and then passed
 * to the Listener on that same thread. Outgoing frames are split into Wire.CHUNK-sized fragments
 * and rebuilt by FrameAssembler on the other side. send is shared by the loop and the public
 * sending methods and routes any failure to the listener.
 */
package cn.draridex.videolink;

import cn.draridex.videolink.core.ClockSync;
import cn.draridex.videolink.core.Frame;
import cn.draridex.videolink.core.FrameAssembler;
import cn.draridex.videolink.core.ReplayWindow;
import cn.draridex.videolink.core.Wire;

import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One end of a relayed link. Joins the relay with the plaintext control packets (HELLO, the
 * relay's CHALLENGE, JOIN with the challenge, ACK) once a second, which also keeps the membership
 * alive, and exchanges sealed packets with the peer of the other role in the same room.
 */
final class RelayClient implements AutoCloseable {
    interface Listener {
        void frame(Frame frame);
        void requestKeyframe();
        void peerRestarted();
        void status(String json);
        void error(Exception e);
    }

    /**
     * Both online checks treat the link as live for 3 s after the last ACK or the last accepted
     * peer packet; with HELLO sent every second, a couple of missed ACKs do not flip the state.
     */
    private static final long ONLINE_NS = 3_000_000_000L;
    public final ClockSync clock = new ClockSync();
    private final PacketTransport transport;
    private final Wire wire;
    private final Stats stats;
    private final Listener listener;
    private final FrameAssembler assembler = new FrameAssembler();
    private final ReplayWindow replay = new ReplayWindow();
    private final Thread thread;
    private volatile boolean running = true;
    /**
     * Written by the relay thread and read by online and peerOnline from other threads, so they
     * are volatile.
     */
    private volatile long lastAck, lastPeer;
    /**
     * Zero means no peer session has been seen yet; only the relay thread reads or writes it.
     */
    private long peerSession;

    RelayClient(String url, int port, String token, int role, boolean tcpNoDelay, Stats stats, Listener listener) throws Exception {
        this.stats = stats;
        this.listener = listener;
        wire = new Wire(token, role);
        transport = url.startsWith("ws://") || url.startsWith("wss://") ? new PacketTransport.Wss(url, tcpNoDelay) : new PacketTransport.Udp(url, port);
        thread = new Thread(this::loop, "relay-" + role);
        thread.start();
    }

    boolean online() { return System.nanoTime() - lastAck < ONLINE_NS; }

    boolean peerOnline() { return System.nanoTime() - lastPeer < ONLINE_NS; }

    double relayRttMs() { return transport.rttMs(); }

    void sendFrame(Frame frame) {
        // Ceiling division: a 2,500-byte frame with a 1,000-byte chunk needs (2500 + 999) / 1000 =
        // 3 parts. An empty frame gives 0 parts, so nothing is sent.
        int parts = (frame.data.length + Wire.CHUNK - 1) / Wire.CHUNK;
        // Stops partway through a frame once close has cleared running.
        for (int i = 0; i < parts && running; i++) send(Wire.VIDEO, Wire.fragment(frame, i));
    }

    void requestKeyframe() { send(Wire.IDR, new byte[0]); }

    void sendStatus(String json) { send(Wire.STATUS, json.getBytes(StandardCharsets.UTF_8)); }

    /**
     * A UDP relay that is down answers with port unreachable; that only leaves the link offline.
     */
    private void send(int type, byte[] payload) {
        try {
            // A failure while building the packet is reported the same way as a failure to send
            // it.
            byte[] packet = wire.packet(type, payload);
            transport.send(packet);
            stats.tx(packet.length);
        } catch (PortUnreachableException ignored) {
        } catch (Exception e) {
            if (running) listener.error(e);
        }
    }

    private void loop() {
        long nextHello = 0, nextClock = 0;
        try {
            while (running) {
                long now = System.nanoTime();
                // The time is compared by subtraction rather than with now >= nextHello, so the
                // check stays correct even if nanoTime overflows.
                if (now - nextHello >= 0) {
                    nextHello = now + 1_000_000_000L;
                    send(Wire.HELLO, new byte[0]);
                    transport.probe();
                }
                // The receiving role asks for the sender's clock five times a second.
                if (wire.role == 1 && now - nextClock >= 0) {
                    nextClock = now + 200_000_000L;
                    // The request carries this side's nanoTime as 8 bytes, and the peer echoes it
                    // back in its reply.
                    send(Wire.CLOCK_REQUEST, ByteBuffer.allocate(8).putLong(System.nanoTime()).array());
                }
                byte[] packet;
                try {
                    packet = transport.receive();
                } catch (SocketTimeoutException | PortUnreachableException idle) {
                    continue;
                }
                handle(packet, System.nanoTime());
            }
        } catch (Exception e) {
            if (running) listener.error(e);
        }
    }

    private void handle(byte[] packet, long now) {
        // Packets that fail wire.matches are dropped before they are counted as received.
        if (!wire.matches(packet)) return;
        stats.rx(packet.length);
        int type = Wire.type(packet);
        // The challenge is answered at once with JOIN, carrying the bytes that follow the header.
        if (type == Wire.CHALLENGE) { send(Wire.JOIN, Arrays.copyOfRange(packet, Wire.HEADER, packet.length)); return; }
        if (type == Wire.ACK) { lastAck = now; return; }
        // Any type below VIDEO other than CHALLENGE and ACK is ignored; every type from VIDEO up
        // is decrypted first.
        if (type < Wire.VIDEO) return;
        byte[] body;
        try {
            body = wire.decrypt(packet);
        } catch (Exception e) {
            // Counters on stats are changed while holding its monitor.
            synchronized (stats) { stats.authFailures++; }
            return;
        }
        long session = Wire.session(packet);
        // The first session seen (peerSession 0) is adopted without a callback. A later change
        // means the peer restarted, so pending fragments and the replay window are cleared; the
        // new session's sequence numbers could otherwise be rejected against the old window.
        if (session != peerSession) {
            boolean restarted = peerSession != 0;
            peerSession = session;
            assembler.clear();
            replay.reset();
            if (restarted) listener.peerRestarted();
        }
        // Duplicate or rejected sequence numbers are dropped here, and they do not refresh
        // lastPeer.
        if (!replay.accept(Wire.sequence(packet))) return;
        lastPeer = now;
        switch (type) {
            case Wire.VIDEO:
                Frame frame = assembler.accept(body, now);
                synchronized (stats) { stats.incompleteFrames = assembler.expired; }
                if (frame != null) {
                    stats.received(frame.data.length);
                    listener.frame(frame);
                }
                break;
            case Wire.IDR: listener.requestKeyframe(); break;
            case Wire.STATUS: listener.status(new String(body, StandardCharsets.UTF_8)); break;
            case Wire.CLOCK_REQUEST:
                // The 24-byte reply is the echoed 8-byte request time, the time this packet
                // arrived and the time the reply is sent; a body of any other length gets no
                // reply.
                if (body.length == 8) send(Wire.CLOCK_REPLY, ByteBuffer.allocate(24).put(body).putLong(now).putLong(System.nanoTime()).array());
                break;
            case Wire.CLOCK_REPLY:
                // The three times from the reply and this packet's arrival time make up the four
                // timestamps passed to clock.add.
                if (body.length == 24) { ByteBuffer in = ByteBuffer.wrap(body); clock.add(in.getLong(), in.getLong(), in.getLong(), now); }
                break;
            default:
        }
    }

    /**
     * Says LEAVE, then ends the thread and the transport.
     */
    @Override public void close() {
        // LEAVE goes out only while running is still set, so a second call to close does not send
        // it again.
        if (running) send(Wire.LEAVE, new byte[0]);
        running = false;
        if (thread != Thread.currentThread()) {
            try { thread.join(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // The transport is closed only after the thread has ended or the 1.5 s join has run out.
        transport.close();
    }
}
