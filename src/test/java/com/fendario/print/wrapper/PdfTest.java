/*
 * Renders the receipt PDF through PdfProcessor and through both print functions, checking page
 * sizes and where the dark rectangle falls.
 */
package com.fendario.print.wrapper;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.util.List;

public class PdfTest extends PrinterBase {

    /** Dark pixels in columns x0..x1-1 of rows y0..y1-1. */
    private static int dark(Bitmap b, int x0, int x1, int y0, int y1) {
        int[] px = new int[(x1 - x0) * (y1 - y0)];
        b.getPixels(px, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        int n = 0;
        // A pixel counts as dark when its red channel is below 128.
        for (int p : px) n += Color.red(p) < 128 ? 1 : 0;
        return n;
    }

    private static PdfProcessor create(boolean portrait, int width, int maxHeight) {
        PdfProcessor p = new PdfProcessor(PDF);
        p.portrait = portrait;
        // With maxHeight -1 the height follows the scaled page, which gives 574 rows in the
        // landscape test.
        p.create(width, maxHeight);
        return p;
    }

    @Test
    public void landscapePageIsTurnedIntoPaperWidth() {
        Bitmap b = create(false, 812, -1).next();
        size(812, 574, b);
        // top of the page at the right: the rectangle is at 386..579 x 48..337
        assertEquals(160 * 260, dark(b, 400, 560, 60, 320));
        assertEquals(0, dark(b, 0, 370, 0, 574) + dark(b, 400, 560, 350, 574));
    }

    @Test
    public void tooTallPageIsCentredOnWhite() {
        Bitmap b = create(true, 812, 609).next();
        size(812, 609, b);
        // scale 0.723: the page at 190..620, the rectangle at 226..443 x 175..320
        assertEquals(190 * 110, dark(b, 240, 430, 190, 300));
        assertEquals(0, dark(b, 0, 185, 0, 609) + dark(b, 625, 812, 0, 609));
    }

    private void print(BasePrintFun f) {
        for (int mode = 0; mode < 2; mode++) {
            // setCopies(2) overrides the single copy that job sets, so checkPages expects 8
            // images: 2 modes, 2 copies and 2 pages each.
            job(f).setCopies(2).pdf(PDF, 2);
            assertTrue(f.printPDF(0, 0, mode).ok());
        }
    }

    /** 4 inch wide pages, the rectangle at 68..477 x 330..603. */
    private static void checkPages(List<Img> pages) {
        assertEquals(8, pages.size());
        for (Img p : pages) {
            // 102 bytes per row hold the 812-dot width, padded to 816 columns.
            assertEquals(102, p.rb);
            assertEquals(1148, p.h);
            assertEquals(380 * 250, p.dark(80, 460, 340, 590));
            assertEquals(0, p.dark(500, 816, 340, 590));
            assertEquals(0, p.dark(0, 816, 650, 1148));
        }
    }

    @Test
    public void escposPrintsEachPageAsRaster() throws Exception {
        print(new ESCPOSPrintFun(conn));
        checkPages(rasters(received()));
    }

    @Test
    public void zplPrintsEachPageAsGraphic() throws Exception {
        print(new ZPLPrintFun(conn));
        checkPages(graphics(new String(received(), "US-ASCII")));
    }

    @Test
    public void cancelledOrFailedJobIsNotOk() throws Exception {
        BasePrintFun[] funs = {new ESCPOSPrintFun(conn), new ZPLPrintFun(conn)};
        for (BasePrintFun f : funs) {
            job(f).pdf(PDF, 2).setCancel(true);
            // Even when cancelled before any page, each function has already sent its ESC @
            // initialisation, which the assertion below expects.
            assertTrue(f.printPDF(0, 0, 1).cancel());
        }
        // no page was sent
        assertArrayEquals(bytes(0x1B, '@', 0x1B, '@'), received());
        // With the connection gone, both functions must report an error in every mode.
        conn.disconnect();
        for (int mode = 0; mode < 2; mode++) {
            for (BasePrintFun f : funs) {
                f.pdf(PDF, 2).setCancel(false);
                assertTrue(f.printPDF(0, 0, mode).error());
            }
        }
    }
}
