/*
 * Every socket, including those from the address-taking overloads, is built by the no-argument
 * createSocket, so each one gets the requested TCP_NODELAY value before it connects and becomes
 * the one remembered. The overloads bind to a local address when one is given, then connect.
 * actualNoDelay reads the option back from the newest socket as the socket reports it.
 */
package cn.draridex.videolink;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Gives OkHttp sockets with TCP_NODELAY set as asked, and reads the setting back from the last
 * socket made.
 */
final class TcpSocketFactory extends SocketFactory {
    private final boolean nodelay;
    /**
     * Only the newest socket is kept; volatile so a reader on another thread sees the latest one.
     */
    private volatile Socket last;

    TcpSocketFactory(boolean nodelay) { this.nodelay = nodelay; }

    @Override public Socket createSocket() throws IOException {
        Socket socket = new Socket();
        socket.setTcpNoDelay(nodelay);
        last = socket;
        return socket;
    }
    @Override public Socket createSocket(String host, int port) throws IOException { return connect(new InetSocketAddress(host, port), null); }
    @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return connect(new InetSocketAddress(host, port), new InetSocketAddress(local, localPort)); }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { return connect(new InetSocketAddress(host, port), null); }
    @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return connect(new InetSocketAddress(host, port), new InetSocketAddress(local, localPort)); }

    private Socket connect(InetSocketAddress remote, InetSocketAddress local) throws IOException {
        Socket socket = createSocket();
        // Binds only when a local address was passed; otherwise the system picks one during
        // connect.
        if (local != null) socket.bind(local);
        socket.connect(remote);
        return socket;
    }

    /**
     * Throws when no socket was made yet.
     */
    boolean actualNoDelay() throws IOException {
        Socket socket = last;
        if (socket == null) throw new IOException("尚未建立 TCP 连接");
        // Reports what the socket returns for the option, not the nodelay value that was
        // requested.
        return socket.getTcpNoDelay();
    }
}
