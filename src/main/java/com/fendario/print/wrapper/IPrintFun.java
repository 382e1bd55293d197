/*
 * Each call prints one item and reports back through a Result; bar code and QR code options come
 * in their own setting objects.
 */
package com.fendario.print.wrapper;

/**
 * What each printer wrapper prints. Positions and sizes are in inches.
 */
public interface IPrintFun {

    Result printPDF(float x, float y, int mode);

    Result printBitmap(float x, float y, int mode, boolean alignRight);

    Result fontSetting(FontSetting fontSetting);

    Result printHorizontalLine(float x, float y, float width, float height);

    Result printText(int align, float leftOffset, float upOffset, float height, String text);

    Result printCode128(float xOffset, float heightOffset, Code128Setting code128Setting, String str);

    Result printQRCode(float xOffset, float heightOffset, QRCodeSetting qRCodeSetting, String str);
}
