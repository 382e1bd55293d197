/*
 * Shared fixture: each test starts a NetworkPrinter that stores everything it receives in a
 * temporary file and connects a WifiConnection to it. received reads that file back, and rasters
 * and graphics decode the ESC/POS and ZPL images into Img for counting dots.
 */
package com.fendario.print.wrapper;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fendario.print.connection.WifiConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.*;

import printer.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public abstract class PrinterBase {
    // not target's copy, which resource filtering damages
    static final String PDF = "src/test/resources/receipt.pdf";
    /**
     * Marker sent after a test's output, so that received knows all earlier bytes have arrived.
     */
    private static final byte[] END = "#END#".getBytes();
    /**
     * Matches a label holding only a downloaded graphic. Group 1 is the name, which ^XG must
     * repeat; group 2 is the byte count, group 3 the bytes per row and group 4 the hex data.
     */
    private static final Pattern LABEL = Pattern.compile("\\^XA~DGR:(\\w+)\\.GRF,(\\d+),(\\d+),([0-9A-F]*)"
            + "\\^FO0,0\\^XGR:\\1\\.GRF,1,1\\^FS\\^PQ1,0,1,Y\\^XZ");
    File file;
    NetworkPrinter printer;
    WifiConnection conn;

    @Before
    public void open() throws Exception {
        file = File.createTempFile("printer", ".bin");
        printer = new NetworkPrinter(file);
        conn = new WifiConnection("127.0.0.1", NetworkPrinter.PORT, 5000, false);
        assertTrue(conn.connect());
    }

    @After
    public void close() throws Exception {
        // The connection closes before the printer it talks to.
        conn.disconnect();
        printer.close();
        file.delete();
    }

    /** All bytes the printer got: sends a marker and waits for it. */
    byte[] received() throws Exception {
        // The marker travels on the same connection after everything sent before it, so once the
        // file ends with it the earlier data is complete. The file is never cleared, so a later
        // call also returns earlier output and its marker.
        assertEquals(END.length, conn.send(END, 0, END.length));
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            byte[] d = Files.readAllBytes(file.toPath());
            int n = d.length - END.length;
            if (n >= 0 && Arrays.equals(END, Arrays.copyOfRange(d, n, d.length))) {
                return Arrays.copyOf(d, n);
            }
            assertTrue("no marker", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** One copy on 4 inch paper, gray threshold 195. */
    static <T extends BasePrintFun> T job(T f) {
        f.setCopies(1).setPaperWidthInch(4).setGrayscale(195);
        return f;
    }

    static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        // Values above 127 wrap, so 0xD6 becomes the byte -42.
        for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
        return r;
    }

    /** 400 x 100: the left half in color, the right half white. */
    static Bitmap halves(int color) {
        int[] px = new int[400 * 100];
        // i % 400 is the column, so columns 0..199 take the color.
        for (int i = 0; i < px.length; i++) px[i] = i % 400 < 200 ? color : Color.WHITE;
        return Bitmap.createBitmap(px, 400, 100, Bitmap.Config.ARGB_8888);
    }

    static void size(int width, int height, Bitmap b) {
        assertEquals(width, b.getWidth());
        assertEquals(height, b.getHeight());
    }

    /** halves(gray 160) 50 narrower, dithered then at threshold 195. */
    static void checkHalves(List<Img> r) {
        assertEquals(2, r.size());
        for (Img i : r) {
            // 350 x 87, gray where x < 175
            assertEquals(44, i.rb);
            assertEquals(87, i.h);
            // Columns up to 352 include the padding of the 44-byte rows, which must stay white.
            assertEquals(0, i.dark(190, 352, 0, 87));
        }
        int dither = r.get(0).dark(0, 160, 0, 87);
        assertTrue(dither > 0 && dither < 160 * 87);
        assertEquals(160 * 87, r.get(1).dark(0, 160, 0, 87));
    }

    /** Rows of rb bytes, h high, the first dot in the high bit. */
    static class Img {
        final byte[] d;
        final int off, rb, h;

        Img(byte[] d, int off, int rb, int h) {
            this.d = d; this.off = off; this.rb = rb; this.h = h;
        }

        int dark(int x0, int x1, int y0, int y1) {
            int n = 0;
            for (int y = y0; y < y1; y++)
                for (int x = x0; x < x1; x++) n += d[off + y * rb + x / 8] >> (7 - x % 8) & 1;
            return n;
        }
    }

    /** The GS v 0 images in ESC/POS output. */
    static List<Img> rasters(byte[] d) {
        List<Img> r = new ArrayList<>();
        for (int i = 0; i + 8 <= d.length; i++) {
            if (d[i] == 0x1D && d[i + 1] == 'v' && d[i + 2] == '0') {
                // The four bytes from offset 4 are bytes per row and height, each low byte first;
                // byte 3, the mode, is not read.
                int rb = d[i + 4] & 255 | (d[i + 5] & 255) << 8, h = d[i + 6] & 255 | (d[i + 7] & 255) << 8;
                assertTrue(i + 8 + rb * h <= d.length);
                r.add(new Img(d, i + 8, rb, h));
                // Skipping the image data keeps its bytes from being taken as another header. With
                // the loop's increment, the scan resumes right after the image.
                i += 7 + rb * h;
            }
        }
        return r;
    }

    /** The ~DG graphic of each label in ZPL output, which must hold nothing else. */
    static List<Img> graphics(String s) {
        List<Img> r = new ArrayList<>();
        Matcher m = LABEL.matcher(s);
        // Each match must begin where the last one ended, so labels must follow one another from
        // the start with nothing between them.
        for (int end = 0; end < s.length(); end = m.end()) {
            m.region(end, s.length());
            assertTrue("not a graphic label at " + end, m.lookingAt());
            int size = Integer.parseInt(m.group(2)), rb = Integer.parseInt(m.group(3));
            String hex = m.group(4);
            assertEquals(2 * size, hex.length());
            byte[] b = new byte[size];
            for (int i = 0; i < size; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            r.add(new Img(b, 0, rb, size / rb));
        }
        return r;
    }
}
