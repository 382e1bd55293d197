/*
 * Opens a plain TCP socket to host and port for SocketConnection and applies the one timeout to
 * both the connect and every read. Opening and closing are synchronized on this connection, the
 * same object that getLock returns.
 */
package com.fendario.print.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection to a network printer.
 */
public class WifiConnection extends SocketConnection {

    private final String host;
    private final int port;
    private final int timeout;
    private Socket socket;

    /**
     * @param timeout connect and read timeout in ms
     */
    public WifiConnection(String host, int port, int timeout, boolean reconnect) {
        super(reconnect);
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    synchronized void openSocket() throws IOException {
        // Closing first means a reconnect never leaves an earlier socket open.
        closeSocket();
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        // A read that waits longer than this throws SocketTimeoutException, which
        // SocketConnection.read reports as -1.
        socket.setSoTimeout(timeout);
        setStreams(socket.getInputStream(), socket.getOutputStream());
    }

    @Override
    synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }
}
