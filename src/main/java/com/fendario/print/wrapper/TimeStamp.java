/*
 * Measures a call's duration: start is taken at construction, and build records the end and
 * returns the same stamp for chaining.
 */
package com.fendario.print.wrapper;

/**
 * When a call started and ended, in milliseconds.
 */
public class TimeStamp {
    private final long start = System.currentTimeMillis();
    private long end;

    public TimeStamp build() {
        end = System.currentTimeMillis();
        return this;
    }

    @Override
    public String toString() {
        return (end - start) + " ms";
    }
}
