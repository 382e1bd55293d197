/*
 * Implemented by SocketConnection, where the count applies only when reconnect is on.
 */
package com.fendario.print.connection;

/**
 * A connection that can reconnect when a send fails.
 */
public interface ISocket {

    void setReconnectCount(int count);
}
