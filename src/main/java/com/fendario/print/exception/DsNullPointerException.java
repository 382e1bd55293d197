/*
 * A NullPointerException subclass that carries the caller's message.
 */
package com.fendario.print.exception;

public class DsNullPointerException extends NullPointerException {

    public DsNullPointerException(String message) {
        super(message);
    }
}
