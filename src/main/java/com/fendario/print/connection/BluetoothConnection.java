/*
 * Gives SocketConnection an RFCOMM socket: openSocket connects to the device and hands the
 * socket's streams to SocketConnection, whose send and read then run on them. Closing goes through
 * the Counter and never closes the socket directly.
 */
package com.fendario.print.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * An RFCOMM connection to a Bluetooth printer over the Serial Port Profile. The socket is held in
 * a Counter, which closes it after a pause once the last user lets go.
 */
public class BluetoothConnection extends SocketConnection {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final Counter<BluetoothSocket> counter = new Counter<>();

    public BluetoothConnection(BluetoothDevice device, boolean reconnect) {
        super(reconnect);
        this.device = device;
    }

    @Override
    void openSocket() throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        // connect() blocks until the link is up or throws IOException, which
        // SocketConnection.connect turns into false with the streams cleared.
        socket.connect();
        counter.setObject(socket);
        setStreams(socket.getInputStream(), socket.getOutputStream());
    }

    @Override
    void closeSocket() {
        // Does nothing before the first successful open.
        if (counter.getObject() != null) {
            counter.minusCount();
        }
    }
}
