/*
 * Checks that WifiConnection, allowed one reconnect, restores a dropped socket on send, and that
 * disconnect stops any later reconnect.
 */
package com.fendario.print.connection;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.net.*;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionTest {

    @Test
    public void failedSendReconnectsButNotAfterDisconnect() throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        CountDownLatch connected = new CountDownLatch(1);
        // Port 0 picks a free port, and a backlog of 2 leaves room for the reconnect.
        ServerSocket ss = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        // Plays the printer: it resets the first connection once the client is up, then records
        // everything from the second connection until it closes.
        Thread printer = new Thread(() -> {
            try {
                Socket first = ss.accept();
                connected.await();
                first.setSoLinger(true, 0); // closes with a reset
                first.close();
                try (Socket s = ss.accept()) {
                    for (int b; (b = s.getInputStream().read()) != -1; ) got.write(b);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        printer.start();
        WifiConnection c = new WifiConnection("127.0.0.1", ss.getLocalPort(), 5000, true);
        c.setReconnectCount(1);
        assertTrue(c.connect());
        connected.countDown();
        assertEquals(-1, c.read(new byte[1], 0, 1)); // the reset has come
        // All 4 bytes are written, so the send reconnected and the data reached the second socket.
        assertEquals(4, c.send("data".getBytes(), 0, 4));
        c.disconnect();
        printer.join(5000);
        assertEquals("data", got.toString());
        // After disconnect a failed send does not reconnect and returns -1.
        assertEquals(-1, c.send(new byte[1], 0, 1));
        assertFalse(c.isConnected());
        ss.close();
        // With the server closed nothing is listening, so connect fails.
        assertFalse(c.connect());
    }
}
