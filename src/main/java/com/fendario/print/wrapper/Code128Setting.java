/*
 * Bar code settings in the units that ESCPOS.printCode128Setting and ESCPOS.printCode128 take:
 * dots and small codes.
 */
package com.fendario.print.wrapper;

public class Code128Setting {
    /**
     * Bar height in dots.
     */
    public int height;
    /**
     * Module width in dots.
     */
    public int width;
    /**
     * Readable text: 0 none, 1 above, 2 below.
     */
    public int hriPosition;
    public int hriFont;
    /**
     * Code set: 0 A, 1 B, 2 C.
     */
    public int codeType;
}
