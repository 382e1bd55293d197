/*
 * Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz), which no registry here serves: only the
 * members that MuPDFCore calls, handing the work on to Apache PDFBox. On a device MuPDF's own
 * library takes its place.
 */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

public class Document {
    final PDDocument pdf;
    final PDFRenderer renderer;

    private Document(PDDocument pdf) {
        this.pdf = pdf;
        this.renderer = new PDFRenderer(pdf);
    }

    /**
     * Only PDF here; MuPDF also opens XPS, EPUB and images.
     */
    public static Document openDocument(String filename) {
        try {
            return new Document(Loader.loadPDF(new File(filename)));
        } catch (IOException e) {
            throw new RuntimeException("cannot open document: " + e.getMessage(), e);
        }
    }

    public int countPages() {
        return pdf.getNumberOfPages();
    }

    /**
     * Unchecked here, unlike MuPDF, which rejects bad numbers.
     */
    public Page loadPage(int number) {
        return new Page(this, number);
    }

    public void destroy() {
        try {
            pdf.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
