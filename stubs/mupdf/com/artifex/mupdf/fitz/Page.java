/*
 * Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz), which no registry here serves: only the
 * members that MuPDFCore calls, handing the work on to Apache PDFBox. On a device MuPDF's own
 * library takes its place.
 */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;

public class Page {
    private final Document document;
    private final int number;

    Page(Document document, int number) {
        this.document = document;
        this.number = number;
    }

    /**
     * The page's box in points, turned as the page's rotation says.
     */
    public Rect getBounds() {
        PDPage page = document.pdf.getPage(number);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return new Rect(0, 0, turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
    }

    /**
     * Draws the page onto the device, its points mapped through ctm.
     */
    public void run(Device dev, Matrix ctm, Cookie cookie) {
        try {
            // One call draws the whole page here; MuPDF instead hands the device each path, text
            // and image in turn.
            dev.drawPage(document.renderer, number, ctm);
        } catch (IOException e) {
            throw new RuntimeException("cannot draw page " + number + ": " + e.getMessage(), e);
        }
    }
}
