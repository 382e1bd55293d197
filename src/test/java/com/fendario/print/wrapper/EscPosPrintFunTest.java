/*
 * Drives ESCPOSPrintFun against the file-backed printer from PrinterBase and compares the exact
 * bytes each call sends. Inches become dots at 203 per inch and are truncated, so 0.5 gives 101
 * and 0.25 gives 50. Images are decoded with rasters and checked by counting dark dots.
 */
package com.fendario.print.wrapper;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.fendario.print.connection.WifiConnection;

import org.junit.Test;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.Arrays;

public class EscPosPrintFunTest extends PrinterBase {

    private ESCPOSPrintFun fun() {
        return job(new ESCPOSPrintFun(conn));
    }

    @Test
    public void printTextAfterFontSetting() throws Exception {
        FontSetting s = new FontSetting();
        s.doubleWidth = s.underline = s.bold = true;
        assertTrue(fun().fontSetting(s).ok());
        assertTrue(fun().printText(1, 0.5f, 0.25f, 0.1f, "Hi中").ok());
        // The font setting sends GS ! 0x10 for double width, then underline, FS . and bold. The
        // text call then sends alignment 1, left margin 101, feed 20 from 0.1, position 50 and the
        // text, with 中 as D6 D0, ending in a line feed.
        assertArrayEquals(bytes(0x1D, '!', 0x10, 0x1B, '-', 1, 0x1C, '.', 0x1B, 'E', 1,
                0x1B, 'a', 1, 0x1D, 'L', 101, 0, 0x1B, 'J', 20, 0x1B, '$', 50, 0, 'H', 'i', 0xD6, 0xD0, 0x0A), received());
    }

    @Test
    public void printCode128InCodeSetsBAndC() throws Exception {
        Code128Setting s = new Code128Setting();
        s.height = 80;
        s.width = 2;
        s.hriPosition = 2;
        s.codeType = 1;
        assertTrue(fun().printCode128(0.1f, 0.05f, s, "AB12").ok());
        s.codeType = 2;
        // an odd last digit goes in code set B
        assertTrue(fun().printCode128(0, 0, s, "12345").ok());
        // Height, width, HRI position and font 0 go out before every barcode. Code type 1 sends
        // "{B" plus the text, 6 bytes. Code type 2 sends 1234 as the values 12 and 34 under "{C",
        // then "{B5", 7 bytes in all.
        assertArrayEquals(bytes(0x1D, 'h', 80, 0x1D, 'w', 2, 0x1D, 'H', 2, 0x1D, 'f', 0,
                0x1B, 'J', 10, 0x1B, '$', 20, 0, 0x1D, 'k', 73, 6, '{', 'B', 'A', 'B', '1', '2',
                0x1D, 'h', 80, 0x1D, 'w', 2, 0x1D, 'H', 2, 0x1D, 'f', 0,
                0x1B, 'J', 0, 0x1B, '$', 0, 0, 0x1D, 'k', 73, 7, '{', 'C', 12, 34, '{', 'B', '5'), received());
    }

    @Test
    public void printQRCode() throws Exception {
        QRCodeSetting s = new QRCodeSetting();
        s.mode = 2;
        s.size = 6;
        s.level = 1;
        assertTrue(fun().printQRCode(0, 0, s, "AB").ok());
        // Model 2 is sent as '0' + 2 = 50, module size 6 as it is, and level 1 as '0' + 1. The
        // data length 5 is the 2 data bytes plus 3, and the last command prints the stored symbol.
        assertArrayEquals(bytes(0x1D, '(', 'k', 4, 0, 49, 65, 50, 0, 0x1D, '(', 'k', 3, 0, 49, 67, 6,
                0x1D, '(', 'k', 3, 0, 49, 69, 49, 0x1B, 'J', 0, 0x1B, '$', 0, 0,
                0x1D, '(', 'k', 5, 0, 49, 80, 48, 'A', 'B', 0x1D, '(', 'k', 3, 0, 49, 81, 48), received());
    }

    @Test
    public void printHorizontalLineIsBlackBar() throws Exception {
        assertTrue(fun().printHorizontalLine(0.1f, 0.05f, 1, 0.02f).ok());
        byte[] d = received();
        // The bar is a single raster 4 rows high, 0.02 inch, and 28 bytes wide. It starts at x 20
        // and runs 203 dots, ending at 222, so 224 columns hold it.
        assertArrayEquals(bytes(0x1B, 'J', 10, 0x1D, 'v', '0', 0, 28, 0, 4, 0), Arrays.copyOf(d, 11));
        Img line = rasters(d).get(0);
        assertEquals(203 * 4, line.dark(0, 224, 0, 4));
        assertEquals(203 * 4, line.dark(20, 223, 0, 4));
    }

    @Test
    public void printBitmapThresholdAndDither() throws Exception {
        ESCPOSPrintFun f = fun();
        for (int mode = 0; mode < 2; mode++) {
            f.bitmap(halves(0xFFA0A0A0));
            // Mode 0 dithers and mode 1 thresholds, matching the order in which checkHalves
            // expects the two images.
            assertTrue(f.printBitmap(0, 0, mode, false).ok());
        }
        checkHalves(rasters(received()));
    }

    @Test
    public void scaleBitmapFitsBlackMarkBoxOrPaperWidth() {
        // Scaling needs no connection. The 2 x 3 inch black mark box is 406 x 609 dots: a square
        // fits the width, and 100 x 300 is limited by the height to 203 x 609. Without the black
        // mark, 4 inch paper fits width 812 with no height limit.
        ESCPOSPrintFun f = new ESCPOSPrintFun(null);
        f.setBlackMark(true).setBlackMarkPaperWidthInch(2).setBlackMarkPaperHeightInch(3);
        size(406, 406, scaled(f, 100, 100));
        size(203, 609, scaled(f, 100, 300));
        f.setBlackMark(false).setPaperWidthInch(4);
        size(812, 1624, scaled(f, 406, 812));
    }

    private static Bitmap scaled(BasePrintFun f, int width, int height) {
        f.bitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)).scaleBitmap();
        return f.bitmap;
    }

    @Test
    public void sendsDataFilesAndLanguageSwitch() throws Exception {
        File f = File.createTempFile("raw", ".bin");
        String text = new String(new char[15]).replace("\0", "0123456789");
        Files.write(f.toPath(), text.getBytes());
        ESCPOSPrintFun fun = fun();
        // Only the first 3 of the 4 bytes are sent.
        assertTrue(fun.printData(bytes(1, 2, 3, 4), 3).ok());
        assertTrue(fun.switchToZPL().ok());
        // Copies are set only after printData, so they apply to the file alone: its 150 characters
        // go out twice, each followed by CR LF.
        fun.setCopies(2);
        assertTrue(fun.sendFile(f.getPath()).ok());
        f.delete();
        assertEquals("\1\2\3! U1 setvar \"device.languages\" \"zpl\"\r\n" + text + "\r\n" + text + "\r\n",
                new String(received()));
    }

    @Test
    public void statusQuery() throws Exception {
        byte[] asked = new byte[3];
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread printer = new Thread(() -> {
                try (Socket s = ss.accept()) { // answers once, then closes
                    new DataInputStream(s.getInputStream()).readFully(asked);
                    s.getOutputStream().write(bytes(0x02, 0, 0x04));
                } catch (IOException ignored) {
                }
            });
            printer.start();
            WifiConnection c = new WifiConnection("127.0.0.1", ss.getLocalPort(), 5000, false);
            assertTrue(c.connect());
            ESCPOSPrintFun f = new ESCPOSPrintFun(c);
            // The printer answers the 3-byte query with 02 00 04, and the message must hold the
            // paper texts that the assertion looks for.
            Result r = f.getPrintStatue();
            String ok = r.toString();
            assertTrue(ok, r.ok() && ok.contains("缺纸: true") && ok.contains("标签纸"));
            // The server has closed by now, so a second query gives an error.
            assertTrue(f.getPrintStatue().error());
            c.disconnect();
            printer.join(5000);
        }
        assertArrayEquals(bytes(0x10, 0x04, 0x05), asked);
    }
}
