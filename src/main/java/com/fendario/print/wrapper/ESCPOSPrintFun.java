/*
 * Drives an ESCPOS command set over the given connection using the settings kept by the base
 * class. printPDF and printBitmap render their input to bitmaps and send them either with a gray
 * threshold (mode 1) or with Bayer dithering (any other mode), initializing the printer before and
 * after. The text, line and barcode methods turn inch values into dots by multiplying by 203. Each
 * print method repeats its send copies times and returns ERR at the first failed send it checks,
 * otherwise OK.
 */
package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.fendario.print.ESCPOS;
import com.fendario.print.Logger;
import com.fendario.print.Utils.Utils;
import com.fendario.print.connection.IConnection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ESCPOSPrintFun extends BasePrintFun {
    private static final String TAG = "ESCPOSPrintFun";

    public ESCPOSPrintFun(IConnection connection) {
        printLib = new ESCPOS(connection);
    }

    /**
     * Narrows printLib to the ESCPOS built by the constructor; the cast holds because nothing else
     * here assigns printLib.
     */
    @Override
    protected ESCPOS getPrintLib() {
        return (ESCPOS) printLib;
    }

    /**
     * Requires pdf() first. Sizes the processor's render bitmap, then for each copy sends pages
     * from pdfProcessor.index to pageCount, resetting index to 0 after a copy so later copies
     * start at the first page. The processor is destroyed on both the normal and the exception
     * path, so pdf() must be called again before another printPDF.
     */
    @Override
    public Result printPDF(float x, float y, int mode) {
        Utils.checkNotNull(pdfProcessor, "pdfProcessor must not be null");
        TimeStamp timeStamp = new TimeStamp();
        try {
            // Set before create(), which chooses the portrait or landscape layout from this flag.
            pdfProcessor.portrait = portrait;
            if (blackMark) {
                Logger.i(TAG, blackMarkPaperWidthInch + ":" + blackMarkPaperHeightInch);
                int maxWidth = (int) (blackMarkPaperWidthInch * 203);
                int maxHeight = (int) (blackMarkPaperHeightInch * 203);
                pdfProcessor.create(maxWidth, maxHeight);
            } else {
                // Height follows the page's aspect ratio: 812 dots over a 595x842 page gives scale
                // 1.365 and 1149 rows.
                float scale = paperWidth / pdfProcessor.pageSize.x;
                pdfProcessor.create(paperWidth, (int)(scale * pdfProcessor.pageSize.y));
            }
            getPrintLib().setPaperWidthInInch(paperWidthInch);
            getPrintLib().initializePrinter();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            Logger.i(TAG, "copies " + copies);
            // A cancel or a failed page stops all remaining copies and sets the result
            Result stopped = null;
            copyLoop:
            for (int copy = 0; copy < copies; copy++) {
                Logger.i(TAG, "start print " + copy);
                for (int i = pdfProcessor.index; i < pdfProcessor.pageCount; i++) {
                    if (cancel.get()) {
                        Logger.i(TAG, "cancel task");
                        stopped = Result.CANCEL(timeStamp.build());
                        break copyLoop;
                    }
                    // next() advances the processor index itself, so getIndex() in the logs below
                    // is the 1-based number of the page just drawn.
                    bitmap = pdfProcessor.next();
                    Logger.i(TAG,"bitmap:" +bitmap.getWidth()+"*"+bitmap.getHeight());
                    Date d1 = new Date();
                    Log.i(TAG, "send data:" + pdfProcessor.getIndex() + " " + df.format(d1));
                    // Mode 1 sets the stored grayscale threshold before sending; any other mode
                    // sends with Bayer dithering and sets no threshold.
                    if (mode == 1) {
                        printLib.setBitmapGrayThreshold(grayscale); //设置灰度
                        if (!getPrintLib().printBitmap(bitmap, 0, 0, false)) {
                            Logger.i(TAG, "Threshold print pdf " + pdfProcessor.getIndex() + "/" + copies + " (page/copy) failed");
                            stopped = Result.ERR("Threshold print pdf failed", timeStamp.build());
                            break copyLoop;
                        }
                    } else {
                        if (!getPrintLib().printBitmapBayer(bitmap, 0, 0, false)) {
                            Logger.i(TAG, "Bayer print pdf " + pdfProcessor.getIndex() + "/" + copies + " (page/copy) failed");
                            stopped = Result.ERR("Bayer print pdf failed", timeStamp.build());
                            break copyLoop;
                        }
                    }
                    Date d2 = new Date();
                    Log.i(TAG, "finish data:" + pdfProcessor.getIndex() + " " + df.format(d2));
                    Log.i(TAG, "delta:" + pdfProcessor.getIndex() + " " + (d2.getTime() - d1.getTime()));
                }
                pdfProcessor.index = 0;
                Logger.i(TAG, "end print " + copy);
            }
            // Also reached after a cancel or a failed page, which return their own result.
            getPrintLib().initializePrinter();
            pdfProcessor.destroy();
            return stopped != null ? stopped : Result.OK(timeStamp.build());
        } catch (Throwable e) {
            Logger.e(TAG, "an error occurred", e);
            pdfProcessor.destroy();
            return Result.ERR("an error occurred:" + e.getMessage(), timeStamp.build());
        } finally {
            // Cleared whether the job succeeds or fails, so the last rendered page is not kept in
            // the object.
            bitmap = null;
        }
    }

    /**
     * Stretches to exactly newWidth x newHeight with separate x and y factors, so aspect ratio
     * holds only if the caller keeps it; 600x400 to 550x366 uses 0.917 and 0.915.
     */
    public Bitmap setImgSize(Bitmap image,int newWidth,int newHeight){
        int width = image.getWidth();
        int height = image.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBitmap = Bitmap.createBitmap(image,0, 0, width, height, matrix, true);
        return newBitmap;
    }

    /**
     * Requires bitmap() first. Shrinks the bitmap by 50 px in width, scales the height by the same
     * ratio, then sends it copies times at xOffset; on success the bitmap is cleared, so bitmap()
     * must be called again.
     */
    @Override
    public Result printBitmap(float x, float y, int mode, boolean alignRight) {
        Utils.checkNotNull(bitmap, "call bitmap() first");
        TimeStamp timeStamp = new TimeStamp();
        int xOffset = 0;
        getPrintLib().setPaperWidthInInch(paperWidthInch);
        getPrintLib().initializePrinter();
        Log.d("fendarioPrint","printBitmap");
        // The bitmap must be wider than 50 px for the new width to stay positive.
        int w = bitmap.getWidth()-50;
        int h = bitmap.getHeight();
        // Integer arithmetic: a 600x400 bitmap gives 400*550/600 = 366 rows.
        int maxHeight = (int) Math.ceil(h * w / bitmap.getWidth());
        bitmap = setImgSize(bitmap, w, maxHeight);
        // Black-mark bitmaps narrower than the paper are centred. With 812 dots and 600 px, shrunk
        // to 550, xOffset is 131.
        if (blackMark && bitmap.getWidth() < paperWidth) {
            xOffset = (paperWidth - bitmap.getWidth()) / 2;
        }
        for (int i = 0; i < copies; i++) {
            if (mode == 1) {
                printLib.setBitmapGrayThreshold(grayscale); //设置灰度
                if (!getPrintLib().printBitmap(bitmap, xOffset, 0, alignRight)) {
                    Logger.i(TAG, "printBitmap() send data failed");
                    return Result.ERR("printBitmap() send data failed", timeStamp.build());
                }
            } else {
                if (!getPrintLib().printBitmapBayer(bitmap, xOffset, 0, alignRight)) {
                    Logger.i(TAG, "printBitmapBayer() send data failed");
                    return Result.ERR("printBitmapBayer() send data failed", timeStamp.build());
                }
            }
        }
        getPrintLib().initializePrinter();
        bitmap = null;
        return Result.OK(timeStamp.build());
    }

    @Override
    public Result fontSetting(FontSetting fontSetting) {
        TimeStamp timeStamp = new TimeStamp();
        // Uses non-short-circuit & so all four commands are sent even if one fails; the result is
        // OK only when every one succeeded.
        boolean ret = getPrintLib().setCharacterSize(fontSetting.doubleWidth ? 1 : 0, fontSetting.doubleHeight ? 1 : 0)
                       & getPrintLib().setUnderlineMode((byte) (fontSetting.underline ? 1 : 0))
                       & getPrintLib().cancelKnajiMode()
                       & getPrintLib().setEmphasizedMode(fontSetting.bold);
        Logger.i(TAG, "font setting ret:" + ret);
        if (ret) {
            return Result.OK(timeStamp.build());
        } else {
            return Result.ERR("font setting ret:false", timeStamp.build());
        }
    }

    @Override
    public Result printHorizontalLine(float x, float y, float width, float height) {
        TimeStamp timeStamp = new TimeStamp();
        // Offsets and sizes are inches times 203, truncated; this path sets the paper width but
        // does not initialize the printer.
        getPrintLib().setPaperWidthInInch(paperWidthInch);
        for (int i = 0; i < copies; i++) {
            boolean ret = getPrintLib().printHorizontalLine((int) (x * 203), (int) (y * 203), (int) (width * 203), (int) (height * 203));
            if (!ret) {
                Logger.i(TAG, "printHorizontalLine send data ret:false");
                return Result.ERR("printHorizontalLine send data ret:false", timeStamp.build());
            }
        }
        return Result.OK(timeStamp.build());
    }

    @Override
    public Result printText(int align, float leftOffset, float upOffset, float height, String text) {
        TimeStamp timeStamp = new TimeStamp();
        for (int i = 0; i < copies; i++) {
            // The && chain stops at the first failed command and leaves the rest of that copy
            // unsent. Order: justification and left margin, a feed of height, the absolute
            // position from upOffset, the text, then a line feed; leftOffset 0.5 gives 101 dots.
            boolean ret = getPrintLib().setJustification(align)
                    && getPrintLib().setLeftMargin((int) (leftOffset * 203))
                    && getPrintLib().printFeed((int) (height * 203))
                    && getPrintLib().setAbsolutePosition((int) (upOffset * 203))
                    && getPrintLib().printText(text)
                    && getPrintLib().printLineFeed();
            if (!ret) {
                Logger.i(TAG, "printText() send data ret:false");
                return Result.ERR("printText() send data ret:false", timeStamp.build());
            }
        }
        return Result.OK(timeStamp.build());
    }

    @Override
    public Result printCode128(float xOffset, float heightOffset, Code128Setting code128Setting, String str) {
        TimeStamp timeStamp = new TimeStamp();
        for (int i = 0; i < copies; i++) {
            // Settings are resent for each copy; only their result and the barcode send decide
            // failure, not the feed or position commands.
            boolean success = getPrintLib().printCode128Setting(code128Setting.height, code128Setting.width,
                    code128Setting.hriPosition, code128Setting.hriFont);
            if (!success) {
                Logger.i(TAG, "code 128 setting failed");
                return Result.ERR("code 128 setting failed", timeStamp.build());
            }
            // An empty string sends only the settings and still counts as success.
            if (!str.isEmpty()) {
                getPrintLib().printFeed((int) (heightOffset * 203));
                getPrintLib().setAbsolutePosition((int) (xOffset * 203));
                if (!getPrintLib().printCode128(code128Setting.codeType, str)) {
                    Logger.e(TAG, "code 128 send failed");
                    return Result.ERR("code 128 send failed", timeStamp.build());
                }
            }
        }
        return Result.OK(timeStamp.build());
    }

    @Override
    public Result printQRCode(float xOffset, float heightOffset, QRCodeSetting qRCodeSetting, String str) {
        TimeStamp timeStamp = new TimeStamp();
        // Settings are sent once before the copy loop, unlike printCode128, which resends them per
        // copy.
        boolean success = getPrintLib().printQRCodeSetting(qRCodeSetting.mode, qRCodeSetting.size, qRCodeSetting.level);
        if (!success) {
            Logger.i(TAG, "code 128 setting failed");
            return Result.ERR("code 128 setting failed", timeStamp.build());
        }
        for (int i = 0; i < copies; i++) {
            // Empty content sends nothing after the settings and returns OK.
            if (!str.isEmpty()) {
                getPrintLib().printFeed((int) (heightOffset * 203));
                getPrintLib().setAbsolutePosition((int) (xOffset * 203));
                if (!getPrintLib().printQRCode(str)) {
                    Logger.e(TAG, "QR code send failed");
                    return Result.ERR("QR code send failed", timeStamp.build());
                }
            }
        }
        return Result.OK(timeStamp.build());
    }
}
