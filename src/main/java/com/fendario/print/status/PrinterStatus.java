/*
 * Each constant is one bit in one of the three bytes and is tested with BasePrint.praseStatus; the
 * same values recur across the bytes, so a mask means something only when tested against its own
 * byte. Example: a byte 0 of 0x0A sets paper lack and device busy.
 */
package com.fendario.print.status;

/**
 * Bit masks of the three status bytes that BasePrint.getPrintStatue returns.
 */
public class PrinterStatus {
    // byte 0
    public static final int STATE_ONE_PAPER_JAM_ERROR = 0x01;
    public static final int STATE_ONE_PAPER_LACK = 0x02;
    public static final int STATE_ONE_CUTTER_ERROR = 0x04;
    public static final int STATE_ONE_DEVICE_BUSY = 0x08;
    // byte 1
    public static final int STATE_TWO_CACHE_NO_EMPTY = 0x01;
    // byte 2
    public static final int STATE_TAN_ERROR = 0x01;
    public static final int STATE_THERE_PRINTER_UP = 0x02;
    public static final int STATE_THERE_PAPER_TYPE = 0x04;
    public static final int STATE_ONE_CUTTER_STATUS = 0x08;
    public static final int STATE_THERE_POWER_RESET = 0x10;
    public static final int STATE_THERE_PRINTER_HOT = 0x20;
}
