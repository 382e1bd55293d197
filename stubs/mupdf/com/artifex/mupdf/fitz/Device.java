/*
 * Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz), which no registry here serves: only the
 * members that MuPDFCore calls, handing the work on to Apache PDFBox. On a device MuPDF's own
 * library takes its place.
 */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.IOException;

public abstract class Device {

    /**
     * Draws page number of the renderer's document, its points mapped through ctm.
     */
    protected abstract void drawPage(PDFRenderer renderer, int number, Matrix ctm) throws IOException;

    /**
     * Empty here; MuPDF's close finishes the device's drawing.
     */
    public void close() {
    }
}
