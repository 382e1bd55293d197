/*
 * Plain holder of QR code options that the print functions read; nothing checks the values.
 */
package com.fendario.print.wrapper;

public class QRCodeSetting {
    /**
     * QR model, 1 or 2.
     */
    public int mode;
    /**
     * Module size in dots.
     */
    public int size;
    /**
     * Error correction: 0 L, 1 M, 2 Q, 3 H.
     */
    public int level;
}
