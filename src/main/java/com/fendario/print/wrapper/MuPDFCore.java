/*
 * Wraps one MuPDF Document: the page count and page sizes come from it, drawPage renders one page
 * into a caller's bitmap through an AndroidDrawDevice, and onDestroy frees the document.
 */
package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;

/**
 * Draws the pages of a MuPDF document into bitmaps.
 */
public class MuPDFCore {
    private final Document document;

    public MuPDFCore(Document document) {
        this.document = document;
    }

    public int countPages() {
        return document.countPages();
    }

    /**
     * The page's width and height in points.
     */
    public PointF getPageSize(int page) {
        // Loads the page again on every call.
        Rect bounds = document.loadPage(page).getBounds();
        return new PointF(bounds.x1 - bounds.x0, bounds.y1 - bounds.y0);
    }

    /**
     * Draws the page, scaled to pageW x pageH, into bm on white; bm holds the patch at (patchX,
     * patchY). Not portrait, the page is turned a quarter clockwise, so its height runs along the
     * bitmap's width.
     */
    public void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY,
                         int patchW, int patchH, boolean portrait, Cookie cookie) {
        Page p = document.loadPage(page);
        Rect b = p.getBounds();
        float sx = pageW / (b.x1 - b.x0);
        float sy = pageH / (b.y1 - b.y0);
        // Portrait mode scales the page and moves its corner to 0, 0. Otherwise a point (x, y)
        // lands at X = pageH - sy * (y - y0) and Y = sx * (x - x0), so the page's top-left corner
        // goes to (pageH, 0), the bitmap's top right, and the whole page fills pageH by pageW.
        Matrix ctm = portrait
                ? new Matrix(sx, 0, 0, sy, -b.x0 * sx, -b.y0 * sy)
                : new Matrix(0, sx, -sy, 0, pageH + b.y0 * sy, -b.x0 * sx);
        // The whole bitmap is made white first, so areas the page does not cover stay white.
        bm.eraseColor(Color.WHITE);
        AndroidDrawDevice dev = new AndroidDrawDevice(bm, patchX, patchY);
        p.run(dev, ctm, cookie);
        dev.close();
    }

    public void onDestroy() {
        document.destroy();
    }
}
