/*
 * Holds one IConnection and sends every command through sendEqual, which counts a command as done
 * only when all of its bytes went out. Subclasses read dotByteCount and mGray when they turn a
 * bitmap into raster rows, so setPaperWidthInInch and setBitmapGrayThreshold must be called before
 * the print they are meant for. getPrintStatue sends a request and reads the reply on the same
 * connection, and its bytes are tested with praseStatus and the masks in PrinterStatus. The
 * language switch is a text command that is sent as it stands, whatever language the subclass
 * speaks.
 */
package com.fendario.print;

import android.graphics.Bitmap;

import com.fendario.print.connection.IConnection;

import java.nio.charset.Charset;

/**
 * Base of the printer languages: sending over the connection, the paper width and gray level
 * that bitmaps are printed with, the printer's status and the switch between languages. The ZPL
 * label commands answer false here, since ESC/POS has none of them.
 */
public abstract class BasePrint {
    private static final String TAG = "BasePrint";

    /**
     * Asks for the printer's three status bytes (DLE EOT 5).
     */
    private static final byte[] STATUS_REQUEST = {0x10, 0x04, 0x05};

    /**
     * Shared with subclasses, which send and read through it directly or through sendEqual;
     * getConnection hands out this same object.
     */
    protected IConnection connection;
    /**
     * Text encoding: GB18030, the table that ZPL.printText selects.
     */
    protected Charset charset = Charset.forName("GB18030");
    /**
     * A pixel darker than this gray level (0 black to 255 white) prints in threshold mode.
     */
    protected int mGray = 128;
    /**
     * Bytes in one raster row of the paper's width, 8 dots each: 4 inch paper until set.
     */
    protected int dotByteCount = dotBytes(4);

    public BasePrint(IConnection connection) {
        this.connection = connection;
    }

    public IConnection getConnection() {
        return connection;
    }

    /**
     * True when the connection sent all len bytes.
     */
    public boolean sendEqual(byte[] data, int len) {
        // A failed send returns -1, and a send that wrote fewer than len bytes also counts as
        // failed; the bytes sent always start at offset 0 of data.
        return connection.send(data, 0, len) == len;
    }

    public void setPaperWidthInInch(int inch) {
        // Changes only the width that later raster prints use, not any setting held by the
        // printer.
        dotByteCount = dotBytes(inch);
    }

    private static int dotBytes(int inch) {
        // Converts inches to dots at 203 per inch and rounds up to whole bytes: 4 inches gives 812
        // dots and (812 + 7) / 8 = 102 bytes, and 3 inches gives 609 dots and 77 bytes.
        return (inch * 203 + 7) / 8;
    }

    public void setBitmapGrayThreshold(int gray) {
        // Stored without a range check: with 0 no pixel prints, since none is darker than black,
        // and above 255 every pixel prints.
        mGray = gray;
    }

    /**
     * Sends one status request and reads the three status bytes; null when either fails.
     */
    public byte[] getPrintStatue() {
        // No read is tried when the request did not fully go out.
        if (!sendEqual(STATUS_REQUEST, STATUS_REQUEST.length)) {
            return null;
        }
        byte[] status = new byte[3];
        int n = 0;
        // A read may return fewer bytes than asked, so the loop keeps reading into the rest of the
        // array until all three bytes are in; a read that returns 0 or -1 (end of stream, a
        // failure or, on a WifiConnection, a read timeout) ends the request with null.
        while (n < status.length) {
            int r = connection.read(status, n, status.length - n);
            if (r <= 0) {
                Logger.e(TAG, "no status from the printer");
                return null;
            }
            n += r;
        }
        return status;
    }

    public boolean praseStatus(byte status, int mask) {
        // Example: a first status byte of 0x0A tested with PrinterStatus.STATE_ONE_PAPER_LACK
        // (0x02) gives true, and tested with STATE_ONE_PAPER_JAM_ERROR (0x01) gives false.
        return (status & mask) != 0;
    }

    public boolean switchToESCPOS() {
        return switchLanguage("escpos");
    }

    public boolean switchToZPL() {
        return switchLanguage("zpl");
    }

    public boolean switchToPDF() {
        return switchLanguage("pdf");
    }

    public boolean switchToIMG() {
        return switchLanguage("img");
    }

    /**
     * The printer takes the given language from then on.
     */
    private boolean switchLanguage(String language) {
        // For "zpl" the command is ! U1 setvar "device.languages" "zpl" followed by CR LF; GB18030
        // encodes these ASCII characters as single bytes, so the bytes sent are plain ASCII.
        byte[] command = ("! U1 setvar \"device.languages\" \"" + language + "\"\r\n").getBytes(charset);
        return sendEqual(command, command.length);
    }

    public boolean print() {
        return false;
    }

    public boolean setLabelStart() {
        return false;
    }

    public boolean setLabelEnd() {
        return false;
    }

    public boolean printQRCode(int x, int y, int magnification, char errorCorrection, String data) {
        return false;
    }

    public boolean printQRCode(int x, int y, int rotate, int magnification, char errorCorrection, String data) {
        return false;
    }

    public boolean setLabelWidth(int width) {
        return false;
    }

    public boolean setLabelLength(int labelLength) {
        return false;
    }

    public boolean printText(int x, int y, double widthMultiple, double heightMultiple, String content) {
        return false;
    }

    public boolean printTextTTF(int x, int y, int height, int width, String content) {
        return false;
    }

    public boolean setMediumDarkness(int darkness) {
        return false;
    }

    public boolean setDarkness(int darkness) {
        return false;
    }

    public boolean printBitmap(int x, int y, Bitmap bitmap, boolean clipping) {
        return false;
    }

    public boolean printQuantity(int printNum, int pauseCount, boolean needCut) {
        return false;
    }

    public boolean cut() {
        return false;
    }

    public boolean printHLine(int x, int y, int lineLength, int lineWidth) {
        return false;
    }

    public boolean printVLine(int x, int y, int lineHeight, int lineWidth) {
        return false;
    }

    public boolean setDirection(int rotate) {
        return false;
    }

    public boolean setBarcodeDefaults(int moduleWidth, double widthRatio) {
        return false;
    }

    public boolean printCode128Setting(int moduleWidth, double widthRatio, int height) {
        return false;
    }

    public boolean printCode128(int x, int y, int height, int heightM, int widthM, boolean needPrintReadable, boolean readableOnTop, String content) {
        return false;
    }

    public boolean printCode128(int x, int y, Integer height, boolean needPrintReadable,
                                boolean readableOnTop, String content) {
        return false;
    }

    public boolean setFieldBlock(int pixelLineWidth, int maxLineNum, int lineSpacing, int alignment) {
        return false;
    }

    /**
     * Font size in dots for a size multiple; ESC/POS takes the multiple itself.
     */
    public int calculateFontSize(double size) {
        // The cast truncates toward zero, so 2.7 gives 2.
        return (int) size;
    }
}
