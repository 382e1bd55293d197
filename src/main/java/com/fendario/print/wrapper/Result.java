/*
 * Immutable outcome of a wrapper call, built only through the static factories. Each factory pairs
 * one of three private codes with a message and the call's TimeStamp, so exactly one of ok, error
 * and cancel is true.
 */
package com.fendario.print.wrapper;

/**
 * The outcome of a wrapper call: ok, an error, or stopped by a cancel.
 */
public class Result {

    public interface Callback {
        void result(Result result);
    }

    private static final int OK = 0;
    private static final int ERR = 1;
    private static final int CANCEL = 2;

    private final int code;
    private final String message;
    private final TimeStamp timeStamp;

    private Result(int code, String message, TimeStamp timeStamp) {
        this.code = code;
        this.message = message;
        this.timeStamp = timeStamp;
    }

    public static Result OK(TimeStamp timeStamp) {
        return new Result(OK, "ok", timeStamp);
    }

    public static Result OK(String message, TimeStamp timeStamp) {
        return new Result(OK, message, timeStamp);
    }

    public static Result ERR(String message, TimeStamp timeStamp) {
        return new Result(ERR, message, timeStamp);
    }

    public static Result CANCEL(TimeStamp timeStamp) {
        return new Result(CANCEL, "cancelled", timeStamp);
    }

    public boolean ok() {
        return code == OK;
    }

    public boolean error() {
        return code == ERR;
    }

    public boolean cancel() {
        return code == CANCEL;
    }

    /**
     * Calls the callback at once, on the calling thread, with this result.
     */
    public void result(Callback callback) {
        callback.result(this);
    }

    @Override
    public String toString() {
        // Reads as the message followed by the elapsed time, for example "ok (12 ms)" once the
        // stamp has been built.
        return message + " (" + timeStamp + ")";
    }
}
