/*
 * Stand-in for MuPDF's Java API (com.artifex.mupdf.fitz), which no registry here serves: only the
 * members that MuPDFCore calls, handing the work on to Apache PDFBox. On a device MuPDF's own
 * library takes its place.
 */
package com.artifex.mupdf.fitz;

/**
 * Lets a caller follow or abort a drawing; the stand-in draws each page at once.
 */
public class Cookie {
}
