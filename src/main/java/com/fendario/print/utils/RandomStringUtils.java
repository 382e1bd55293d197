/*
 * Draws each of the eight characters independently from 36, which allows 36^8 (about 2.8 trillion)
 * strings; all calls share one SecureRandom.
 */
package com.fendario.print.utils;

import java.security.SecureRandom;

public class RandomStringUtils {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Eight random capital letters and digits, a valid ZPL object name.
     */
    public static String generateShortUuid() {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
