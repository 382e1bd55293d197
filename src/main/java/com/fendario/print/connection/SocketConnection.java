/*
 * Subclasses open and close the actual socket and pass its streams in through setStreams, and this
 * class does all reading and writing on those streams. A non-null output stream is what marks the
 * link as connected, so connect, a failed connect and disconnect all go through setStreams. On a
 * failed write, send retries by calling closeSocket and then connect, and it reads the stream
 * field afresh on each pass.
 */
package com.fendario.print.connection;

import com.fendario.print.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection over a socket's streams. With reconnect on, a send that fails reconnects and
 * sends again, at most the reconnect count times; after disconnect() nothing reconnects.
 */
abstract class SocketConnection implements IConnection, ISocket {
    private static final String TAG = "SocketConnection";

    private final boolean reconnect;
    private int reconnectCount;
    /**
     * volatile so that send and read see a disconnect made on another thread; both copy the field
     * once into a local before using it.
     */
    private volatile InputStream in;
    private volatile OutputStream out;

    SocketConnection(boolean reconnect) {
        this.reconnect = reconnect;
    }

    /**
     * Opens the socket, closing any earlier one; its streams go to setStreams.
     */
    abstract void openSocket() throws IOException;

    abstract void closeSocket();

    void setStreams(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    @Override
    public void setReconnectCount(int count) {
        reconnectCount = count;
    }

    @Override
    public boolean connect() {
        try {
            openSocket();
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "connect failed", e);
            setStreams(null, null);
            return false;
        }
    }

    @Override
    public void disconnect() {
        setStreams(null, null);
        closeSocket();
    }

    @Override
    public boolean isConnected() {
        return out != null;
    }

    @Override
    public Object getLock() {
        return this;
    }

    @Override
    public int send(byte[] data, int off, int len) {
        // Example, with reconnect on and a count of 2: the first write plus two retries, three
        // writes in all, before -1 is returned; with reconnect off there is a single write.
        int tries = reconnect ? reconnectCount : 0;
        OutputStream out;
        while ((out = this.out) != null) {
            try {
                out.write(data, off, len);
                out.flush();
                return len;
            } catch (IOException e) {
                Logger.e(TAG, "send failed", e);
                // A disconnect() made during the failed write has already nulled the stream, so no
                // reconnect follows.
                if (tries-- <= 0 || this.out == null) {
                    break;
                }
                Logger.i(TAG, "reconnect");
                closeSocket();
                // A failed connect clears the streams, which ends the loop with -1.
                connect();
            }
        }
        return -1;
    }

    @Override
    public int read(byte[] data, int off, int len) {
        InputStream in = this.in;
        if (in == null) {
            return -1;
        }
        try {
            // May return fewer bytes than len, or -1 at end of stream.
            return in.read(data, off, len);
        } catch (IOException e) {
            Logger.e(TAG, "read failed", e);
            return -1;
        }
    }
}
