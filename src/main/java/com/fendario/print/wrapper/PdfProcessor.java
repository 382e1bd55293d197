/*
 * Renders document pages through MuPDFCore into a bitmap sized for the paper. Callers construct
 * it, set portrait, call create() to fix the bitmap size, call next() once per page, then
 * destroy() to release the core. next() wraps to page 0 after pageCount and, when create()
 * computed a left offset, pads the page onto a white bitmap of paper width.
 */
package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import com.artifex.mupdf.fitz.Cookie;
import com.artifex.mupdf.fitz.Document;
import com.fendario.print.Logger;
import com.fendario.print.Utils.Utils;

public class PdfProcessor {
    String path;

    /**
     * Left padding in pixels, set only by portrait create() when height limits the scale.
     */
    int start;
    int index;
    int pageCount;
    int paperWidth;
    int bmpWidth;
    int bmpHeight;
    boolean portrait;

    Bitmap bitmap;
    Cookie cookie;
    MuPDFCore core;
    PointF pageSize;

    public PdfProcessor(String path) {
        this.path = path;
        core = new MuPDFCore(Document.openDocument(path));
        pageCount = core.countPages();
        index = 0;
        cookie = new Cookie();
        pageSize = core.getPageSize(index);
    }

    /**
     * Takes the page count from the caller rather than the document, so next() wraps at that
     * count.
     */
    public PdfProcessor(String path, int pageCount) {
        this.path = path;
        core = new MuPDFCore(Document.openDocument(path));
        this.pageCount = pageCount;
        index = 0;
        cookie = new Cookie();
        pageSize = core.getPageSize(index);
    }

    /**
     * A maxHeight of -1 derives the height from the width. In portrait with 812 x 406 and a
     * 595x842 page, height limits: scale 0.482, bitmap 286x406 and start 262. In landscape the
     * page height is fitted to the paper width and the bitmap is paperWidth wide.
     */
    public void create(int paperWidth, int maxHeight) {
        this.paperWidth = paperWidth;
        if (maxHeight == -1) {
            float r = this.paperWidth / pageSize.x;
            maxHeight = (int) (r * pageSize.y);
        }
        if (portrait) {
            float pw = paperWidth / pageSize.x;
            float ph = maxHeight / pageSize.y;
            float scale = Math.min(pw, ph);
            if (scale == ph) {
                pw = paperWidth;
                start = (int) (Math.abs(pw - pageSize.x * scale) / 2.0f);
            }
            bmpWidth = (int) (pageSize.x * scale);
            bmpHeight = (int) (pageSize.y * scale);
            bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        } else {
            float w = (float) this.paperWidth / pageSize.y;
            bmpHeight = this.paperWidth;
            bmpWidth = (int) (pageSize.x * w);
            bitmap = Bitmap.createBitmap(bmpHeight, bmpWidth, Bitmap.Config.ARGB_8888);
        }
        Logger.i("PdfProcessor", "offset:" + start + ",actWidth:" + this.paperWidth + ",paperWidth:" + bitmap.getWidth() + ",paperHeight:" + bitmap.getHeight());
    }

    public boolean hasNext() {
        if (index >= pageCount) {
            return false;
        }
        return true;
    }

    public boolean isLastPage() {
        if (index == pageCount) {
            return true;
        }
        return false;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Without padding the same bitmap is returned on each call and overwritten by the next page,
     * so it must be used before calling again; with padding a new bitmap is made per page.
     */
    public Bitmap next() {
        Utils.checkNotNull(bitmap, "bitmap must not be null");

        if (index >= pageCount) {
            index = 0;
        }
        // The bitmap keeps the size create() fixed from the first page, so pages of other sizes
        // are drawn into the same dimensions.
        pageSize = core.getPageSize(index);
        core.drawPage(bitmap, index++, bmpWidth, bmpHeight, 0, 0, bmpWidth, bmpHeight, portrait, cookie);
        if (start > 0) {
            Bitmap b = Bitmap.createBitmap(paperWidth, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            canvas.drawColor(Color.WHITE);
            canvas.translate(start, 0);
            canvas.drawBitmap(bitmap, 0, 0, null);
            return b;
        }
        return bitmap;
    }

    public void destroy() {
        core.onDestroy();
    }
}
