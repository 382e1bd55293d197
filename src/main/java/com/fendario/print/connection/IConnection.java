/*
 * A byte transport that BasePrint sends commands and reads status replies through;
 * SocketConnection implements it over a socket's streams.
 */
package com.fendario.print.connection;

/**
 * A link to a printer.
 */
public interface IConnection {

    /**
     * @return the bytes sent, -1 on failure
     */
    int send(byte[] data, int off, int len);

    /**
     * @return the bytes read, -1 on failure
     */
    int read(byte[] data, int off, int len);

    boolean connect();

    void disconnect();

    boolean isConnected();

    /**
     * The object that the link's users synchronize on.
     */
    Object getLock();
}
