/*
 * Throws DsNullPointerException with the caller's message when the argument is null, and otherwise
 * does nothing.
 */
package com.fendario.print.Utils;

import com.fendario.print.exception.DsNullPointerException;

public class Utils {

    private static final String TAG = "Utils";

    public static void checkNotNull(Object arg, String errMessage) {
        if (arg == null) {
            throw new DsNullPointerException(errMessage);
        }

    }
}
