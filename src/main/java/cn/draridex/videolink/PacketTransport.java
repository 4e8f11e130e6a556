/*
 * Sends and receives whole packets over either a connected UDP socket or a WebSocket carrying
 * binary messages. Callers use the interface alone: receive() yields one packet or throws
 * SocketTimeoutException after about 30 ms idle, and both implementations behave the same way.
 * probe() and rttMs() measure round-trip time only on the WebSocket; the defaults do nothing and
 * return NaN. On the WebSocket, OkHttp callbacks fill a bounded queue and record the first
 * failure, which send and receive then rethrow.
 */
package cn.draridex.videolink;

import android.util.Log;

import cn.draridex.videolink.core.RttWindow;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

interface PacketTransport extends AutoCloseable {
    void send(byte[] packet) throws Exception;
    byte[] receive() throws Exception;
    default void probe() throws Exception {}
    default double rttMs() { return Double.NaN; }
    @Override void close();

    final class Udp implements PacketTransport {
        private final DatagramSocket socket = new DatagramSocket();
        Udp(String host, int port) throws Exception {
            // The 30 ms timeout keeps receive() from blocking longer. Connecting fixes the peer,
            // so send needs no address.
            // A failure here closes the socket that the field already opened.
            try { socket.setReceiveBufferSize(262_144); socket.setSendBufferSize(65_536); socket.setSoTimeout(30);
            socket.connect(InetAddress.getByName(host), port); } catch (Exception e) { socket.close(); throw e; }
        }
        @Override public void send(byte[] packet) throws Exception { socket.send(new DatagramPacket(packet, packet.length)); }
        @Override public byte[] receive() throws Exception {
            // Datagrams longer than 1400 bytes are truncated to fit; the copy trims the buffer to
            // the received length.
            byte[] buffer = new byte[1400];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            return Arrays.copyOf(buffer, packet.getLength());
        }
        @Override public void close() { socket.close(); }
    }

    final class Wss extends WebSocketListener implements PacketTransport {
        private final TcpSocketFactory socketFactory;
        private final OkHttpClient client;
        private final ArrayBlockingQueue<byte[]> received = new ArrayBlockingQueue<>(256);
        private final CountDownLatch opened = new CountDownLatch(1);
        private final RttWindow rtt = new RttWindow();
        private volatile IOException failure; private WebSocket socket; private volatile long probeNs;

        Wss(String endpoint, boolean nodelay) throws Exception {
            socketFactory = new TcpSocketFactory(nodelay);
            // A read timeout of 0 disables idle read timeouts, so the 10 s ping keeps the
            // connection checked instead.
            client = new OkHttpClient.Builder().socketFactory(socketFactory)
                    .connectTimeout(8, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS)
                    .pingInterval(10, TimeUnit.SECONDS).build();
            boolean localDebug = false;
            if (!endpoint.startsWith("wss://") && !localDebug)
                throw new IllegalArgumentException("公网只允许经过证书验证的 wss:// 地址");
            // HttpUrl only parses http and https, so the scheme is mapped to parse the URL and
            // build the Origin.
            HttpUrl url = HttpUrl.get(endpoint.replaceFirst("^wss:", "https:").replaceFirst("^ws:", "http:"));
            String origin = url.scheme() + "://" + url.host() + (url.port() == 443 && url.isHttps() || url.port() == 80 && !url.isHttps() ? "" : ":" + url.port());
            socket = client.newWebSocket(new Request.Builder().url(endpoint).header("Origin", origin).build(), this);
            // Both onOpen and onFailure release the latch; failure tells them apart, and a timeout
            // closes the client before throwing.
            if (!opened.await(10, TimeUnit.SECONDS) || failure != null) { close(); throw failure == null ? new IOException("WSS 连接超时") : failure; }
        }

        @Override public void onOpen(WebSocket socket, Response response) {
            try { Log.i("VideoLinkLab", "WSS TCP_NODELAY=" + socketFactory.actualNoDelay()); } catch (IOException ignored) {}
            opened.countDown();
        }
        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            // A 12-byte message with the tag is a probe echo; only an echo of the latest probe
            // counts, so stale echoes are ignored.
            if (bytes.size() == 12 && bytes.substring(0, 4).utf8().equals("VLP1")) {
                long echoed = ByteBuffer.wrap(bytes.toByteArray(), 4, 8).getLong();
                if (echoed == probeNs) rtt.add(echoed, System.nanoTime());
            } else if (bytes.size() > 1400 || !received.offer(bytes.toByteArray())) {
                failure = new IOException("WSS 接收积压，请重新测试"); socket.cancel();
            }
        }
        @Override public void onFailure(WebSocket socket, Throwable t, Response response) {
            Log.e("VideoLinkLab", "WSS failure", t); failure = new IOException("WSS: " + t.getMessage(), t); opened.countDown();
        }
        /**
         * Records the close as a failure and answers the handshake with the same code.
         */
        @Override public void onClosing(WebSocket socket, int code, String reason) { failure = new IOException("WSS 关闭 " + code + ": " + reason); Log.w("VideoLinkLab", failure.getMessage()); socket.close(code, reason); }
        /**
         * Keeps an earlier, more specific failure.
         */
        @Override public void onClosed(WebSocket socket, int code, String reason) { if (failure == null) failure = new IOException("WSS 已断开: " + code + ": " + reason); }

        @Override public void send(byte[] packet) throws Exception {
            if (failure != null) throw failure;
            // OkHttp's queueSize is in bytes, so more than 128,000 queued bytes counts as a
            // backlog; send also returns false once the socket is closing.
            if (socket.queueSize() > 128_000 || !socket.send(ByteString.of(packet)))
                throw new IOException("WSS 发送积压，停止以避免延迟累积");
        }
        @Override public byte[] receive() throws Exception {
            if (failure != null) throw failure;
            byte[] packet = received.poll(30, TimeUnit.MILLISECONDS);
            if (packet == null) throw new SocketTimeoutException();
            return packet;
        }
        /**
         * Sends a 12-byte probe: a fixed 4-byte tag followed by the current nanoTime, which
         * onMessage compares against probeNs.
         */
        @Override public void probe() throws Exception { probeNs = System.nanoTime(); send(ByteBuffer.allocate(12).putInt(0x56_4C_50_31).putLong(probeNs).array()); }
        @Override public double rttMs() { return rtt.minMs(System.nanoTime()); }
        @Override public void close() {
            if (socket != null) socket.close(1000, "test stopped");
            // Stops the dispatcher threads and drops pooled connections so that the client holds
            // no resources after the test.
            client.dispatcher().executorService().shutdown(); client.connectionPool().evictAll();
        }
    }
}
