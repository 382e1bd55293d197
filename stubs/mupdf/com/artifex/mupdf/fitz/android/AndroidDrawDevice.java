/*
 * Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz), which no registry here serves: only the
 * members that MuPDFCore calls, handing the work on to Apache PDFBox. On a device MuPDF's own
 * library takes its place.
 */
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Device;
import com.artifex.mupdf.fitz.Matrix;

import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Draws onto an Android bitmap whose top left pixel shows the point (xOrigin, yOrigin).
 */
public class AndroidDrawDevice extends Device {
    private final Bitmap bitmap;
    private final int xOrigin;
    private final int yOrigin;

    public AndroidDrawDevice(Bitmap bitmap, int xOrigin, int yOrigin) {
        this.bitmap = bitmap;
        this.xOrigin = xOrigin;
        this.yOrigin = yOrigin;
    }

    @Override
    protected void drawPage(PDFRenderer renderer, int number, Matrix ctm) throws IOException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D g = image.createGraphics();
        g.setBackground(Color.WHITE);
        g.translate(-xOrigin, -yOrigin);
        g.transform(new AffineTransform(ctm.a, ctm.b, ctm.c, ctm.d, ctm.e, ctm.f));
        // PDFBox paints through Java2D here, so pixels can differ from MuPDF's own rasteriser at
        // the same matrix.
        renderer.renderPageToGraphics(number, g, 1f);
        g.dispose();
        image.getRGB(0, 0, w, h, pixels, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
