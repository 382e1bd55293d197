/*
 * Drives ZPLPrintFun and the ZPL builder against the file-backed printer and compares the exact
 * ZPL text. The text is read back as GB18030, so Chinese compares as characters. Positions become
 * dots at 203 per inch and are truncated: 0.5 gives 101 and 0.2 gives 40.
 */
package com.fendario.print.wrapper;

import static org.junit.Assert.*;

import com.fendario.print.ZPL;

import org.junit.Test;

import java.util.Locale;

public class ZplPrintFunTest extends PrinterBase {

    private ZPLPrintFun fun() {
        return job(new ZPLPrintFun(conn));
    }

    private String got() throws Exception {
        return new String(received(), "GB18030");
    }

    @Test
    public void printText() throws Exception {
        assertTrue(fun().printText(0, 0, 0.5f, 1, "Hi中").ok());
        // The header loads the SimSun font and GB18030 encoding, and 0.5 and 1 inch give the field
        // origin 101,203.
        assertEquals("^XA^LL254^LH0,0^MMT^A@,30,100,E:SIMSUN.FNT^CWL,E:SIMSUN.FNT^SEE:GB18030.DAT^CI26"
                + "^FO101,203,0^AL,24,24^FDHi中^FS^XZ", got());
    }

    @Test
    public void zplComposesTextHeightFirstInItsCharset() {
        ZPL zpl = new ZPL(conn);
        assertTrue(zpl.printText(20, 20, 2, 1, "直接"));
        assertTrue(zpl.getZPLStrings(), zpl.getZPLStrings().endsWith("^FO20,20,0^AL,12,36^FD直接^FS"));
    }

    @Test
    public void zplWritesTheBarcodeRatioWithAPointInAnyLocale() {
        Locale locale = Locale.getDefault();
        // A German locale writes decimals with a comma, which ZPL would read as a parameter
        // separator, yet the ratio must still come out as 2.5.
        Locale.setDefault(Locale.GERMANY);
        try {
            ZPL zpl = new ZPL(conn);
            assertTrue(zpl.printCode128Setting(2, 2.5, 50));
            assertTrue(zpl.getZPLStrings(), zpl.getZPLStrings().endsWith("^BY2,2.5,50"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void printCode128WithAndWithoutText() throws Exception {
        Code128Setting s = new Code128Setting();
        s.height = 10;
        assertTrue(fun().printCode128(0.1f, 0.2f, s, "12345").ok());
        s.hriPosition = 1;
        assertTrue(fun().printCode128(0, 0, s, "AB").ok());
        // HRI position 0 prints the barcode with no text line (N,N), while 1 adds a ^A0 font and
        // Y,Y.
        assertEquals("^XA^LL80^LH0,0^MMT^FO20,40^BC,80,N,N,A^FD12345^FS^XZ"
                + "^XA^LL80^LH0,0^MMT^FO0,0^A0,12,12^BC,80,Y,Y,A^FDAB^FS^XZ", got());
    }

    @Test
    public void printQRCodeEscapesCommandCharacters() throws Exception {
        QRCodeSetting s = new QRCodeSetting();
        s.size = 5;
        s.level = 1;
        assertTrue(fun().printQRCode(0.1f, 0.2f, s, "a^b~c").ok());
        // ^FH\ makes \ the hex escape, so ^ and ~ go out as \5E and \7E and cannot end the field.
        assertEquals("^XA^LL340^LH0,0^FO20,40,0^BQN,2,5,L^FH\\^FDMA,a\\5Eb\\7Ec^FS^XZ", got());
    }

    @Test
    public void printHorizontalLine() throws Exception {
        assertTrue(fun().printHorizontalLine(0, 0, 1, 0.02f).ok());
        assertTrue(fun().printHorizontalLine(0.5f, 0.25f, 1, 0.02f).ok());
        // A 1 inch line is a box 203 dots wide and 4 dots thick, from 0.02 inch.
        assertEquals("^XA^LL100^FO0,0^GB203,0,4^FS^XZ^XA^LL100^FO101,50^GB203,0,4^FS^XZ", got());
    }

    @Test
    public void fontSettingFailsAndSendsNothing() throws Exception {
        assertTrue(fun().fontSetting(new FontSetting()).error());
        // An empty string means only the marker reached the printer.
        assertEquals("", got());
    }

    @Test
    public void printBitmapThresholdAndDither() throws Exception {
        ZPLPrintFun f = fun();
        for (int mode = 0; mode < 2; mode++) {
            f.bitmap(halves(0xFFA0A0A0));
            assertTrue(f.printBitmap(0, 0, mode, false).ok());
        }
        checkHalves(graphics(got()));
        // each copy is a label of its own: two labels above, two now
        f.setCopies(2).bitmap(halves(0xFFA0A0A0));
        assertTrue(f.printBitmap(0, 0, 1, false).ok());
        // Split with limit -1 keeps a trailing empty piece, so the piece count minus one counts
        // the graphics.
        assertEquals(4, got().split("\\^XA~DG", -1).length - 1);
    }
}
