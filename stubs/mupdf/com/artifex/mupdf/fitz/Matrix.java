/*
 * Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz), which no registry here serves: only the
 * members that MuPDFCore calls, handing the work on to Apache PDFBox. On a device MuPDF's own
 * library takes its place.
 */
package com.artifex.mupdf.fitz;

/**
 * Maps (x, y) to (a x + c y + e, b x + d y + f).
 */
public class Matrix {
    public float a;
    public float b;
    public float c;
    public float d;
    public float e;
    public float f;

    /**
     * Only this constructor; MuPDF's Matrix also offers Scale and concat.
     */
    public Matrix(float a, float b, float c, float d, float e, float f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
