/*
 * Thresholding and ordered dither both walk 8 pixels starting at x in row y and build one raster
 * byte from them, reading gray levels through gray(); ESCPOS calls them once for each byte of
 * every row. trimBitmap and byteToHexArrays are standalone helpers that follow the same pixel and
 * byte conventions.
 */
package com.fendario.print.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns bitmap pixels into printer dots: one byte holds 8 pixels of a row, the first pixel in the
 * high bit, a set bit printing black. Pixels left or right of the bitmap are white.
 */
public class BitmapUtils {

    private static final byte[] HEX = "0123456789ABCDEF".getBytes();

    /**
     * Fixed threshold: a pixel darker than gray prints.
     */
    public static class Threshold {
        private final int gray;
        /**
         * Pixels taken from a row: the bitmap's width, cut at the paper's dotByteCount bytes.
         */
        private final int width;

        public Threshold(Bitmap bitmap, int gray, int dotByteCount) {
            this.gray = gray;
            // Example: a 640-pixel-wide bitmap on 72-byte paper uses only its first 576 pixels.
            this.width = Math.min(bitmap.getWidth(), dotByteCount * 8);
        }

        public int calculateByte(Bitmap bitmap, int x, int y) {
            int b = 0;
            for (int i = 0; i < 8; i++) {
                b <<= 1;
                int px = x + i;
                // The range test comes first, so getPixel is never called outside the bitmap or
                // past the paper's width.
                if (px >= 0 && px < width && gray(bitmap.getPixel(px, y)) < gray) {
                    b |= 1;
                }
            }
            return b;
        }
    }

    /**
     * Ordered dither: each pixel is compared with its cell of a 4x4 Bayer matrix, so grays print
     * as patterns of dots.
     */
    public static class Bayer {
        private static final int[][] MATRIX = {
                {0, 8, 2, 10},
                {12, 4, 14, 6},
                {3, 11, 1, 9},
                {15, 7, 13, 5}};

        public int calculateByteBayer(Bitmap bitmap, int x, int y) {
            int b = 0;
            for (int i = 0; i < 8; i++) {
                b <<= 1;
                int px = x + i;
                // MATRIX * 16 + 8 gives per-pixel thresholds from 8 to 248: a gray of 100 prints
                // where the cell holds 8 (threshold 136) and stays white where it holds 4
                // (threshold 72). Cells follow bitmap coordinates, so the pattern stays fixed to
                // the image.
                if (px >= 0 && px < bitmap.getWidth() && gray(bitmap.getPixel(px, y)) < MATRIX[y & 3][px & 3] * 16 + 8) {
                    b |= 1;
                }
            }
            return b;
        }
    }

    /**
     * The number of rows from the top down to the last row that holds a dark pixel.
     */
    public static int trimBitmap(Bitmap bitmap) {
        // Scans from the bottom row upward and stops at the first pixel darker than 128; an
        // all-light or empty bitmap gives 0.
        for (int y = bitmap.getHeight() - 1; y >= 0; y--) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (gray(bitmap.getPixel(x, y)) < 128) {
                    return y + 1;
                }
            }
        }
        return 0;
    }

    /**
     * The byte as two ASCII hex digits, high digit first.
     */
    public static byte[] byteToHexArrays(int b) {
        // Example: 0xA7 gives the ASCII bytes A and 7.
        return new byte[]{HEX[(b >> 4) & 0x0F], HEX[b & 0x0F]};
    }

    /**
     * Luminance 0 (black) to 255 (white), a transparent pixel counting as white.
     */
    private static int gray(int color) {
        // Example: opaque pure red gives 255 * 299 / 1000 = 76; a fully transparent pixel gives
        // 255 whatever its colour; black at alpha 128 gives 255 - 128 = 127.
        int lum = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return 255 - Color.alpha(color) * (255 - lum) / 255;
    }
}
