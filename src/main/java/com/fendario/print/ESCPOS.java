/*
 * Builds ESC/POS byte sequences and writes each one through BasePrint.sendEqual, so a command
 * returns false when any of its bytes failed to go out. Text, bar codes and QR codes are drawn by
 * the printer itself. Lines and bitmaps are built here as GS v 0 raster images by printRaster,
 * which asks a RasterByte for every 8 dots of every row; that one path serves solid bars,
 * thresholded bitmaps and dithered bitmaps. The raster width comes from dotByteCount and the
 * threshold from mGray, both held in BasePrint.
 */
package com.fendario.print;

import android.graphics.Bitmap;

import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.BitmapUtils;

import java.nio.charset.StandardCharsets;

/**
 * ESC/POS commands. Each sends at once and returns whether the send succeeded; positions and
 * sizes are in dots.
 */
public final class ESCPOS extends BasePrint {

    private static final String TAG = "ESCPOS";

    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;
    private static final int FS = 0x1C;
    private static final int LF = 0x0A;

    /**
     * The raster byte of 8 dots, starting x dots right of the image's left edge, in row y.
     */
    private interface RasterByte {
        int at(int x, int y);
    }

    public ESCPOS(IConnection connection) {
        super(connection);
    }

    /**
     * Each int is cut to its low 8 bits, so callers pass bytes as ints, and all of them go out in
     * one send.
     */
    private boolean sendBytes(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return sendEqual(data, data.length);
    }

    /**
     * ESC @
     */
    public boolean initializePrinter() {
        return sendBytes(ESC, '@');
    }

    /**
     * ESC a: 0 left, 1 centre, 2 right.
     */
    public boolean setJustification(int align) {
        return sendBytes(ESC, 'a', align);
    }

    /**
     * GS L
     */
    public boolean setLeftMargin(int dots) {
        // Two bytes, low byte first: 300 dots sends 0x2C and then 0x01.
        return sendBytes(GS, 'L', dots & 0xFF, (dots >> 8) & 0xFF);
    }

    /**
     * ESC J, 255 dots at most per command.
     */
    public boolean printFeed(int dots) {
        boolean ret;
        do {
            // Example: 600 dots sends ESC J 255, ESC J 255 and ESC J 90, and the first failed send
            // stops the loop; a value of 0 still sends one ESC J 0.
            int n = Math.min(dots, 255);
            ret = sendBytes(ESC, 'J', n);
            dots -= n;
        } while (ret && dots > 0);
        return ret;
    }

    /**
     * ESC $
     */
    public boolean setAbsolutePosition(int dots) {
        return sendBytes(ESC, '$', dots & 0xFF, (dots >> 8) & 0xFF);
    }

    public boolean printText(String text) {
        // No line feed is added, so the text prints when printLineFeed or a later feed ends the
        // line.
        byte[] data = text.getBytes(charset);
        return sendEqual(data, data.length);
    }

    public boolean printLineFeed() {
        return sendBytes(LF);
    }

    /**
     * GS !: 0 normal, 1 double, for each of width and height.
     */
    public boolean setCharacterSize(int width, int height) {
        // Width goes into the high nibble and height into the low one: 1 and 1 give 0x11, double
        // width and double height; both values must stay within 0 to 15 to keep the nibbles apart.
        return sendBytes(GS, '!', (width << 4) | height);
    }

    /**
     * ESC -: 0 off, 1 one dot, 2 two dots.
     */
    public boolean setUnderlineMode(byte mode) {
        return sendBytes(ESC, '-', mode);
    }

    /**
     * FS .
     */
    public boolean cancelKnajiMode() {
        return sendBytes(FS, '.');
    }

    /**
     * ESC E
     */
    public boolean setEmphasizedMode(boolean on) {
        return sendBytes(ESC, 'E', on ? 1 : 0);
    }

    /**
     * A black bar width x height dots, x dots from the left edge, after feeding y dots.
     */
    public boolean printHorizontalLine(int x, int y, int width, int height) {
        // Example with x 4 and width 10: printRaster makes 2 bytes per row and asks at px -4 and
        // at px 4; the first byte is 0x0F (bar dots 0 to 3) and the second is 0xFC (bar dots 4 to
        // 9), so every row is 4 white dots followed by 10 black ones.
        return printRaster(width, height, x, y, false, (px, py) -> {
            int b = 0;
            for (int i = 0; i < 8; i++) {
                b = (b << 1) | (px + i >= 0 && px + i < width ? 1 : 0);
            }
            return b;
        });
    }

    /**
     * GS h, GS w, GS H, GS f: bar height in dots, module width, where the readable text goes
     * (0 none, 1 above, 2 below, 3 both) and its font.
     */
    public boolean printCode128Setting(int height, int width, int hriPosition, int hriFont) {
        // All four settings go out in one send and stay in force for later bar codes.
        return sendBytes(GS, 'h', height, GS, 'w', width, GS, 'H', hriPosition, GS, 'f', hriFont);
    }

    /**
     * GS k 73: codeType 0 is code set A, 2 code set C (data in digit pairs, an odd last digit in
     * code set B), any other B.
     */
    public boolean printCode128(int codeType, String data) {
        byte[] body;
        // Example, code set C with "12345": the pairs 12 and 34 become the bytes 12 and 34, the
        // odd 5 is sent as {B5, and the length byte is 5 + 2; any non-digit in code set C data
        // makes Integer.parseInt throw NumberFormatException.
        char set = codeType == 0 ? 'A' : codeType == 2 ? 'C' : 'B';
        if (set == 'C') {
            int pairs = data.length() / 2;
            byte[] odd = (data.length() % 2 == 0 ? "" : "{B" + data.charAt(2 * pairs)).getBytes(StandardCharsets.US_ASCII);
            body = new byte[pairs + odd.length];
            for (int i = 0; i < pairs; i++) {
                body[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2));
            }
            System.arraycopy(odd, 0, body, pairs, odd.length);
        } else {
            body = data.getBytes(StandardCharsets.US_ASCII);
        }
        byte[] command = new byte[body.length + 6];
        command[0] = GS;
        command[1] = 'k';
        command[2] = 73;
        // Counts the two code set bytes ({A, {B or {C) that come ahead of the body.
        command[3] = (byte) (body.length + 2);
        command[4] = '{';
        command[5] = (byte) set;
        System.arraycopy(body, 0, command, 6, body.length);
        return sendEqual(command, command.length);
    }

    /**
     * GS ( k: model (1 or 2), module size in dots, error correction 0 L, 1 M, 2 Q, 3 H.
     */
    public boolean printQRCodeSetting(int model, int size, int level) {
        // Three functions in one send: function 65 picks the model as an ASCII digit (model 2
        // sends 50), 67 sets the module size, and 69 sets the error correction level as 48 plus
        // the level.
        return sendBytes(GS, '(', 'k', 4, 0, 49, 65, 48 + model, 0,
                GS, '(', 'k', 3, 0, 49, 67, size,
                GS, '(', 'k', 3, 0, 49, 69, 48 + level);
    }

    /**
     * GS ( k: stores the data in the symbol, then prints it.
     */
    public boolean printQRCode(String data) {
        byte[] body = data.getBytes(charset);
        // The stored length counts the three bytes 49, 80 and 48 that precede the data, low byte
        // first: 100 data bytes give 103, sent as 0x67 0x00.
        int len = body.length + 3;
        // The store command (an 8-byte header plus the data) and the print command (8 bytes) go
        // out together in one send.
        byte[] command = new byte[body.length + 8 + 8];
        byte[] head = {GS, '(', 'k', (byte) len, (byte) (len >> 8), 49, 80, 48};
        byte[] print = {GS, '(', 'k', 3, 0, 49, 81, 48};
        System.arraycopy(head, 0, command, 0, 8);
        System.arraycopy(body, 0, command, 8, body.length);
        System.arraycopy(print, 0, command, 8 + body.length, 8);
        return sendEqual(command, command.length);
    }

    /**
     * Pixels darker than the gray threshold print.
     */
    public boolean printBitmap(Bitmap bitmap, int x, int y, boolean alignRight) {
        // Threshold also cuts each row at the paper's width, so dots past that width stay white.
        BitmapUtils.Threshold threshold = new BitmapUtils.Threshold(bitmap, mGray, dotByteCount);
        return printRaster(bitmap.getWidth(), bitmap.getHeight(), x, y, alignRight,
                (px, py) -> threshold.calculateByte(bitmap, px, py));
    }

    /**
     * Ordered dither.
     */
    public boolean printBitmapBayer(Bitmap bitmap, int x, int y, boolean alignRight) {
        // mGray is not used here; the matrix sets a separate threshold for each dot.
        BitmapUtils.Bayer bayer = new BitmapUtils.Bayer();
        return printRaster(bitmap.getWidth(), bitmap.getHeight(), x, y, alignRight,
                (px, py) -> bayer.calculateByteBayer(bitmap, px, py));
    }

    /**
     * GS v 0: an image width x height dots, x dots from the left edge, or against the paper's
     * right edge when alignRight, after feeding y dots. Rows are cut at the paper's width.
     */
    private boolean printRaster(int width, int height, int x, int y, boolean alignRight, RasterByte dots) {
        // Right alignment puts the image's left edge at the paper width minus the image width,
        // never below 0, and x is then ignored: 576 paper dots and a 400-dot image give left 176.
        int left = alignRight ? Math.max(0, dotByteCount * 8 - width) : x;
        // Bytes per row cover the left offset plus the image, rounded up, but never more than the
        // paper's width: left 176 and width 400 give (176 + 400 + 7) / 8 = 72.
        int rowBytes = Math.min(dotByteCount, (left + width + 7) / 8);
        byte[] data = new byte[8 + rowBytes * height];
        // m is 0 for normal density; then come the width in bytes and the height in rows, each as
        // two bytes, low byte first.
        byte[] head = {GS, 'v', '0', 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(head, 0, data, 0, 8);
        int k = 8;
        for (int row = 0; row < height; row++) {
            for (int j = 0; j < rowBytes; j++) {
                // px is measured from the image's left edge, so the bytes in the left offset get a
                // negative px and come back white from every RasterByte.
                data[k++] = (byte) dots.at(j * 8 - left, row);
            }
        }
        Logger.d(TAG, "raster " + rowBytes + " bytes x " + height + " rows");
        // The feed is sent first, and the image is sent only when the feed succeeded; y 0 sends no
        // feed.
        return (y == 0 || printFeed(y)) && sendEqual(data, data.length);
    }
}
