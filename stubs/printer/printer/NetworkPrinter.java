/*
 * Stand-in for a network printer (a device): listens on port 8023 of this machine's loopback and
 * appends every byte that it receives to a file. It answers nothing.
 * Run: java stubs/printer/printer/NetworkPrinter.java FILE
 */
package printer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkPrinter implements Closeable {
    public static final int PORT = 8023;

    private final ServerSocket server = new ServerSocket();
    private final File file;

    public NetworkPrinter(File file) throws IOException {
        this.file = file;
        server.setReuseAddress(true);
        // Loopback only, so unlike a printer on a network, other machines cannot reach it.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread accept = new Thread(this::accept, "printer-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> receive(socket), "printer-receive");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receive(Socket socket) {
        byte[] buf = new byte[8192];
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (this) {
                    try (FileOutputStream out = new FileOutputStream(file, true)) {
                        out.write(buf, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("printer: " + e.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        new NetworkPrinter(new File(args[0]));
        System.out.println("printer listening on 127.0.0.1:" + PORT + ", writing to " + args[0]);
        Thread.currentThread().join();
    }
}
