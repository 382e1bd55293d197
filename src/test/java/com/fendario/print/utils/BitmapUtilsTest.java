/*
 * Checks how BitmapUtils packs 8 pixels into one byte, first pixel in the high bit, by threshold
 * and by Bayer dither; it also checks trimBitmap and hex formatting.
 */
package com.fendario.print.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    private static Bitmap filled(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void thresholdSetsHighBitFirstForPixelsDarkerThanGray() {
        Bitmap b = filled(10, 1, Color.BLACK);
        b.setPixel(1, 0, Color.TRANSPARENT);
        b.setPixel(2, 0, Color.WHITE);
        b.setPixel(3, 0, 0xFF646464); // gray 100
        BitmapUtils.Threshold t = new BitmapUtils.Threshold(b, 100, 2);
        // Pixels 0..7 are black, transparent, white, gray 100 and then four black. Transparent and
        // white give 0, and gray 100 is not darker than 100, so the byte is 1000 1111 = 0x8F.
        assertEquals(0x8F, t.calculateByte(b, 0, 0));
        // At threshold 101 gray 100 counts as dark and sets bit 4, giving 1001 1111.
        assertEquals(0x9F, new BitmapUtils.Threshold(b, 101, 2).calculateByte(b, 0, 0));
        // past the edges, and past dotByteCount * 8
        assertEquals(0xC0, t.calculateByte(b, 8, 0));
        assertEquals(0x08, t.calculateByte(b, -4, 0));
        assertEquals(0, new BitmapUtils.Threshold(b, 100, 1).calculateByte(b, 8, 0));
    }

    @Test
    public void bayerDithersMidGray() {
        BitmapUtils.Bayer bayer = new BitmapUtils.Bayer();
        Bitmap b = filled(8, 4, 0xFF808080);
        int dots = 0;
        for (int y = 0; y < 4; y++) dots += Integer.bitCount(bayer.calculateByteBayer(b, 0, y));
        // 32 pixels of gray 128 must come out half dark.
        assertEquals(16, dots);
        b.eraseColor(Color.BLACK);
        // Black at x 4..7 sets the high nibble, while x 8..11 lie beyond the width and stay 0.
        assertEquals(0xF0, bayer.calculateByteBayer(b, 4, 1));
    }

    @Test
    public void trimBitmapAndHex() {
        Bitmap b = filled(4, 10, Color.WHITE);
        assertEquals(0, BitmapUtils.trimBitmap(b));
        b.setPixel(0, 2, Color.BLACK);
        b.setPixel(3, 6, Color.BLACK);
        // The result is one past the lowest row holding a dark pixel, so row 6 gives 7.
        assertEquals(7, BitmapUtils.trimBitmap(b));
        assertEquals("3C", new String(BitmapUtils.byteToHexArrays(0x3C)));
    }
}
