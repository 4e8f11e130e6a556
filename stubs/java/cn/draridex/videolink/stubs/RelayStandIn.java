/*
 * Both transports end in packet(): the UDP loop wraps each datagram's sender address as an
 * endpoint, and each WebSocket gets an id built from its identity hash and the time it opened, so
 * a client keeps one endpoint id per address or connection. The CHALLENGE nonce is the first 16
 * bytes of an HMAC-SHA256 of that id under a secret drawn at random for each instance, so a JOIN
 * is accepted only when it echoes the nonce from the same endpoint to the same instance. A
 * member's seen time is set at JOIN and refreshed by each accepted packet of type 10 or above, and
 * a packet is forwarded only while the other role's seen time is under 10 seconds old. Expired
 * pairing codes are swept at the start of each /pair request, and a newly drawn code that is
 * already taken is drawn again until a free one is found.
 */
package cn.draridex.videolink.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Protocol;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.json.JSONObject;

/**
 * Stand-in for the relay and pairing servers (not the app's code), on 127.0.0.1: UDP on the
 * port, and on the same TCP port with TLS /relay upgrades to a WebSocket whose binary messages are
 * the same packets (12-byte VLP1 probes are echoed), and /pair is the pairing service. It answers
 * the HELLO / CHALLENGE / JOIN / ACK handshake, keeps (room, role) to endpoint, forwards sealed
 * packets to the other role of the same room across UDP and WSS, and never decrypts. Its
 * self-signed certificate covers 127.0.0.1 and localhost and is written to a trust store file.
 */
public final class RelayStandIn implements AutoCloseable {
    private static final int MAGIC = 0x564c4c31, HEADER = 36, HELLO = 1, CHALLENGE = 2, JOIN = 3, ACK = 4, LEAVE = 5, VIDEO = 10;
    private static final long MEMBER_NS = 10_000_000_000L, PAIRING_NS = 120_000_000_000L;
    public final int port;
    private final DatagramSocket udp;
    private final MockWebServer https = new MockWebServer();
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[16];
    private final Thread udpThread;

    private interface Endpoint { String id(); void send(byte[] packet) throws Exception; }
    private static final class Member { final Endpoint endpoint; volatile long seen; Member(Endpoint e, long now) { endpoint = e; seen = now; } }
    private static final class Pairing { final String key; final long expires; Pairing(String k, long e) { key = k; expires = e; } }

    /**
     * Port 0 takes a free port. The trust store (PKCS12, password changeit) holds the certificate
     * and its key; one that is already there is used again, so stand-ins started together agree.
     */
    public RelayStandIn(int port, File trustStore) throws Exception {
        random.nextBytes(secret);
        HeldCertificate held = certificate(trustStore);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(new InetSocketAddress(loopback, port));
        this.port = udp.getLocalPort();
        https.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false);
        https.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        https.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return serve(request); }
        });
        https.start(loopback, this.port);
        udpThread = new Thread(this::udpLoop, "relay-udp");
        udpThread.setDaemon(true);
        udpThread.start();
    }

    private static HeldCertificate certificate(File trustStore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (trustStore.exists()) {
            try (InputStream in = new FileInputStream(trustStore)) { store.load(in, password); }
            if (store.isKeyEntry("relay-key")) {
                X509Certificate certificate = (X509Certificate) store.getCertificate("relay-key");
                return new HeldCertificate(new KeyPair(certificate.getPublicKey(), (PrivateKey) store.getKey("relay-key", password)), certificate);
            }
        }
        HeldCertificate held = new HeldCertificate.Builder().commonName("relay stand-in")
                .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build();
        store.load(null, null);
        store.setKeyEntry("relay-key", held.keyPair().getPrivate(), password, new Certificate[]{held.certificate()});
        store.setCertificateEntry("relay-stand-in", held.certificate());
        try (OutputStream out = new FileOutputStream(trustStore)) { store.store(out, password); }
        return held;
    }

    private MockResponse serve(RecordedRequest request) {
        String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
        if (path.equals("/relay")) return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            private Endpoint endpoint;
            @Override public void onOpen(WebSocket socket, okhttp3.Response response) {
                String id = "wss:" + System.identityHashCode(socket) + ":" + System.nanoTime();
                endpoint = new Endpoint() {
                    public String id() { return id; }
                    public void send(byte[] packet) { socket.send(ByteString.of(packet)); }
                };
            }
            @Override public void onMessage(WebSocket socket, ByteString bytes) {
                if (bytes.size() == 12 && bytes.substring(0, 4).utf8().equals("VLP1")) socket.send(bytes);
                else packet(bytes.toByteArray(), endpoint);
            }
            @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(1000, null); }
        });
        if (path.equals("/pair")) return pair(request);
        return new MockResponse().setResponseCode(404);
    }

    /**
     * POST {"key"} registers a key for 2 minutes and answers a free 4-digit code; POST {"code"}
     * trades a live code once for its key; DELETE ?code= withdraws a code.
     */
    private MockResponse pair(RecordedRequest request) {
        try {
            long now = System.nanoTime();
            pairings.values().removeIf(p -> now - p.expires > 0);
            if ("DELETE".equals(request.getMethod())) {
                String code = request.getRequestUrl().queryParameter("code");
                if (code != null) pairings.remove(code);
                return new MockResponse().setResponseCode(204);
            }
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            if (body.has("key")) {
                String key = body.getString("key");
                if (!key.matches("[0-9a-fA-F]{32}")) return error(400, "密钥格式无效");
                String code;
                do { code = String.format("%04d", random.nextInt(10_000)); }
                while (pairings.putIfAbsent(code, new Pairing(key, now + PAIRING_NS)) != null);
                return json(200, new JSONObject().put("code", code));
            }
            Pairing pairing = pairings.remove(body.optString("code"));
            if (pairing == null) return error(404, "配对码无效、已使用或已过期，请让发送端重新开始");
            return json(200, new JSONObject().put("key", pairing.key));
        } catch (Exception e) {
            return error(400, "配对请求无效");
        }
    }

    private static MockResponse error(int status, String message) {
        try { return json(status, new JSONObject().put("error", message)); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private void udpLoop() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                udp.receive(datagram);
                SocketAddress from = datagram.getSocketAddress();
                packet(Arrays.copyOf(buffer, datagram.getLength()), new Endpoint() {
                    public String id() { return "udp:" + from; }
                    public void send(byte[] packet) throws Exception { udp.send(new DatagramPacket(packet, packet.length, from)); }
                });
            } catch (Exception e) {
                if (udp.isClosed()) return;
            }
        }
    }

    private void packet(byte[] packet, Endpoint from) {
        if (from == null || packet.length < HEADER || ByteBuffer.wrap(packet).getInt() != MAGIC) return;
        int type = packet[4] & 255, role = packet[5] & 255;
        if (role > 1) return;
        String room = ByteString.of(packet, 8, 16).hex();
        String self = room + "/" + role;
        long now = System.nanoTime();
        try {
            if (type == HELLO) {
                from.send(reply(packet, CHALLENGE, nonce(from)));
            } else if (type == JOIN && Arrays.equals(Arrays.copyOfRange(packet, HEADER, packet.length), nonce(from))) {
                members.put(self, new Member(from, now));
                from.send(reply(packet, ACK, new byte[0]));
            } else if (type == LEAVE) {
                members.computeIfPresent(self, (key, member) -> member.endpoint.id().equals(from.id()) ? null : member);
            } else if (type >= VIDEO) {
                Member sender = members.get(self);
                if (sender == null || !sender.endpoint.id().equals(from.id())) return;
                sender.seen = now;
                Member peer = members.get(room + "/" + (1 - role));
                if (peer != null && now - peer.seen < MEMBER_NS) peer.endpoint.send(packet);
            }
        } catch (Exception ignored) {
            // A peer that went away is dropped when its membership runs out.
        }
    }

    /** The reply keeps the request's header, with the relay's type, and carries the payload. */
    private static byte[] reply(byte[] request, int type, byte[] payload) {
        byte[] out = Arrays.copyOf(request, HEADER + payload.length);
        out[4] = (byte) type;
        System.arraycopy(payload, 0, out, HEADER, payload.length);
        return out;
    }

    /** The challenge is bound to the endpoint, so only a client that receives there can join. */
    private byte[] nonce(Endpoint endpoint) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return Arrays.copyOf(mac.doFinal(endpoint.id().getBytes(java.nio.charset.StandardCharsets.UTF_8)), 16);
    }

    @Override public void close() throws Exception {
        udp.close();
        https.shutdown();
    }

    /** Arguments: port (39060 when none) and trust store file (target/relay-trust.p12). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 39060;
        File trust = new File(args.length > 1 ? args[1] : "target/relay-trust.p12");
        RelayStandIn relay = new RelayStandIn(port, trust);
        System.out.println("relay and pairing stand-in on 127.0.0.1:" + relay.port + " (UDP; TLS /relay WebSocket, /pair); trust store " + trust);
        Thread.currentThread().join();
    }
}
