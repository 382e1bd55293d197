/*
 * Drives a ZPL printer through a ZPL command object built on the given connection, turning
 * bitmaps, rendered PDF pages, lines, text, Code 128 barcodes and QR codes into labels. Each
 * printing method repeats the same steps for every copy: open a label, add one element, close the
 * label, then send it with print(). The first send that reports false ends the method with an
 * error Result. Paper width, gray threshold, copy count, black-mark mode, the pending bitmap, the
 * PDF processor and the cancel flag come from state the base class holds. Positions given in
 * inches are converted at 203 dots per inch.
 */
package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.fendario.print.Logger;
import com.fendario.print.Utils.Utils;
import com.fendario.print.ZPL;
import com.fendario.print.connection.IConnection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * zpl功能函数示例
 */
public class ZPLPrintFun extends BasePrintFun {

    public final static String TAG = "ZPLPrintFun";

    /**
     * @param connection 连接
     */
    public ZPLPrintFun(IConnection connection) {
        // The print library is always a ZPL instance, which is what lets getPrintLib() cast it
        // without a check.
        printLib = new ZPL(connection);
    }

    @Override
    protected ZPL getPrintLib() {
        return (ZPL) printLib;
    }

    /**
     * bitmap设置大小
     * @param bitmap 打印的bitmap
     * @param displayWidth 目标宽度
     * @param displayHeight 目标高度
     * @return 缩放后的bitmap
     */
    public Bitmap setImgSize(Bitmap bitmap, int displayWidth, int displayHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Width and height are scaled independently, so the aspect ratio is kept only if the
        // caller passes matching sizes; for example 400x200 to 200x50 gives scale factors 0.5 and
        // 0.25.
        float scaleWidth = (float) displayWidth / width;
        float scaleHeight = (float) displayHeight / height;  //按固定大小缩放

        matrix.postScale(scaleWidth, scaleHeight);
        // The last argument turns filtering on, so the scaled pixels are smoothed rather than
        // picked by nearest neighbour.
        Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return resizeBitmap;
    }


    @Override
    public Result printBitmap(float scaleX, float scaleY, int mode, boolean compress) {
        // The bitmap must be set before this call, and a successful run clears it, so every call
        // needs a freshly set bitmap.
        Utils.checkNotNull(bitmap, "call bitmap() first");

        TimeStamp ts = new TimeStamp();
        int left=0;
        // With black-mark paper a narrower image is centred: paperWidth 576 and a 400-pixel bitmap
        // give left = 88. The offset is taken from the width before the resize below.
        if(blackMark && bitmap.getWidth() < paperWidth){
            left = (paperWidth - bitmap.getWidth()) /2;
        }
        // Width and threshold are set once for all copies, before any label is opened.
        getPrintLib().setPaperWidthInInch(paperWidthInch);
        getPrintLib().setBitmapGrayThreshold(grayscale);
        Log.d("haoyuming", "printBitmap");
        // The image is narrowed by 50 pixels and the height follows the same ratio in integer
        // arithmetic: 576x400 becomes 526 wide and 526*400/576 = 365 high.
        int newWidth = bitmap.getWidth()-50;
        int newHeight =(int) Math.ceil(newWidth*bitmap.getHeight()/bitmap.getWidth());
        bitmap = setImgSize(bitmap,newWidth, newHeight);
        // Each copy is sent as its own label; a failed send returns at once, so later copies are
        // not sent.
        for (int i = 0; i < copies; i++) {
            getPrintLib().setLabelStart();
            // 1: threshold mode
            if (mode == 1) {
                getPrintLib().printBitmap(left, 0, bitmap, compress);
                getPrintLib().setLabelEnd();
                boolean b = getPrintLib().print();
                if(!b){
                    Logger.i(TAG,"printBitmap() send data failed");
                    return Result.ERR("printBitmap() send data failed",ts.build());
                }
            }
            else {
                // Any mode other than 1, including MODE_ORDERED_DITHER (0), renders with Bayer
                // ordered dithering.
                getPrintLib().printBitmapBayer(left, 0, bitmap, compress);
                getPrintLib().setLabelEnd();
                boolean b = getPrintLib().print();
                if(!b){
                    Logger.i(TAG,"printBitmapBayer() send data failed");
                    return Result.ERR("printBitmapBayer() send data failed",ts.build());
                }
            }
        }
        // Clearing the bitmap here means a second call without setting a new bitmap fails the null
        // check.
        bitmap = null;
        return Result.OK(ts.build());
    }

    @Override
    public Result printPDF(float scaleX, float scaleY, int mode) {
        // The caller must prepare a PDF processor; it is destroyed on both the success and the
        // error path, so each processor serves one call.
        Utils.checkNotNull(pdfProcessor, "pdfProcessor must not be null");

        TimeStamp ts = new TimeStamp();
        try {
            pdfProcessor.portrait = portrait;
            // Black-mark pages are rendered to the configured paper size in inches at 203 dots per
            // inch, e.g. 3 x 2 inches becomes 609 x 406 dots.
            if(blackMark){
                pdfProcessor.create((int)(blackMarkPaperWidthInch*203f),(int)(blackMarkPaperHeightInch*203f));
            }else{
                // Otherwise the page is scaled to the paper width keeping its aspect ratio: a 288
                // x 432 page on 576-dot paper gives ratio 2 and a 576 x 864 render.
                float ratio = paperWidth/pdfProcessor.pageSize.x;
                pdfProcessor.create(paperWidth,(int)(pdfProcessor.pageSize.y*ratio));
            }
            getPrintLib().setPaperWidthInInch(paperWidthInch);
            getPrintLib().setBitmapGrayThreshold(grayscale);

            // ret stops the copy loop after an inner break, and stopped holds the Result returned
            // in place of OK.
            boolean ret = true;
            Result stopped = null;
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            Logger.i(TAG, "copies" + copies);
            for (int i = 0; i < copies; i++) {
                Logger.i(TAG,"start print"+i);
                for(int pageCount=0;pageCount<pdfProcessor.pageCount;pageCount++){
                    // Cancellation is checked before each page, so a page already being sent
                    // finishes first.
                    if(cancel.get()){
                        Logger.i(TAG, "cancel task");
                        ret=false;
                        stopped = Result.CANCEL(ts.build());
                        break;
                    }
                    // next() renders the following page; index is reset after every copy so the
                    // same pages are rendered again for the next copy.
                    bitmap = pdfProcessor.next();
                    Logger.i(TAG, "bitmap:"+bitmap.getWidth()+"*"+bitmap.getHeight());

                    Date date = new Date();
                    Logger.i(TAG, "send data:" + pdfProcessor.getIndex() + " " + f.format(date));

                    // 1: threshold mode
                    if (mode == 1) {
                        getPrintLib().setLabelStart();
                        printLib.setBitmapGrayThreshold(grayscale);
                        // PDF pages are always placed at the origin and sent uncompressed, unlike
                        // printBitmap.
                        getPrintLib().printBitmap(0, 0, bitmap, false);
                        getPrintLib().setLabelEnd();
                        boolean b = getPrintLib().print();
                        if(!b){
                            ret=false;
                            Logger.i(TAG,"Threshold print pdf " + pdfProcessor.getIndex() + "/" + copies + " (page/copy) failed");
                            stopped = Result.ERR("Threshold print pdf failed", ts.build());
                            break;
                        }
                    }
                    else {
                        getPrintLib().setLabelStart();
                        getPrintLib().printBitmapBayer(0, 0, bitmap, false);
                        getPrintLib().setLabelEnd();

                        boolean b = getPrintLib().print();
                        if(!b){
                            ret=false;
                            Logger.i(TAG,"Bayer print pdf " + pdfProcessor.getIndex() + "/" + copies + " (page/copy) failed");
                            stopped = Result.ERR("Bayer print pdf failed", ts.build());
                            break;
                        }
                    }
                    Date date2 = new Date();
                    Log.i(TAG, "finish data:" + pdfProcessor.getIndex() + " " + f.format(date2));
                    Log.i(TAG, "delta:" + pdfProcessor.getIndex() + " " + (date2.getTime() - date.getTime()));

                }
                // The inner break only leaves the page loop; this check stops the remaining copies
                // as well.
                if(!ret){
                    break;
                }
                pdfProcessor.index = 0;
                Logger.i(TAG,"end print "+i);
            }
            pdfProcessor.destroy();
            return stopped != null ? stopped : Result.OK(ts.build());
        } catch (Throwable tr) {
            Logger.e(TAG, "an error occurred", tr);
            pdfProcessor.destroy();
            return Result.ERR("an error occurred:" + tr.getMessage(), ts.build());
        } finally {
            // The shared bitmap field is cleared on every exit path, since it held only the last
            // rendered page.
            bitmap = null;
        }
    }


    @Override
    public Result fontSetting(FontSetting setting) {
        TimeStamp ts = new TimeStamp();
        // No font command is sent for ZPL, so this always returns an error without touching the
        // connection.
        Logger.i(TAG, "ZPL does not support font settings");
        return Result.ERR("ZPL does not support font settings",ts.build());
    }

    @Override
    public Result printHorizontalLine(float x, float y, float length, float width) {
        TimeStamp ts = new TimeStamp();
        for(int copy=0;copy<copies;copy++){
            // The && chain short-circuits: once a command returns false nothing after it is sent.
            // The label length is fixed at 100 dots and inch values are multiplied by 203, e.g.
            // 0.5 inch becomes 101 dots.
            boolean ret = getPrintLib().setLabelStart() &&
                    getPrintLib().setLabelLength(100)&&
                    getPrintLib().printHLine((int) (x * 203), (int) (y * 203), (int) (length * 203), (int) (width * 203)) &&
                    getPrintLib().setLabelEnd() &&
                    getPrintLib().print();
            if(!ret){
                Logger.i(TAG,"printHorizontalLine send data ret:"+ret);
                return Result.ERR("printHorizontalLine send data ret:"+ret,ts.build());
            }
        }
        return Result.OK(ts.build());
    }

    @Override
    public Result printText(int size, float electrodeSpacing, float x, float y, String text) {
        TimeStamp ts = new TimeStamp();
        for(int copy=0;copy<copies;copy++){
            double scaleX = 1.5;
            double scaleY = 1.5;
            // The label length is the text's top offset plus 51 dots: y = 0.5 inch gives
            // round(101.5) = 102, so length 153. Text scale is fixed at 1.5 in both directions.
            boolean ret = getPrintLib().setLabelStart()&&
                    getPrintLib().setLabelLength((Math.round(y*203f)+1+50))&&
                    getPrintLib().printText((int) (x * 203), (int) (y * 203),scaleX,scaleY,text) &&
                    getPrintLib().setLabelEnd()&&
                    getPrintLib().print();
            if(!ret){
                Logger.i(TAG,"printText() send data ret:"+ret);
                return Result.ERR("printText() send data ret:"+ret,ts.build());
            }
        }
        return Result.OK(ts.build());
    }

    @Override
    public Result printCode128(float x, float y, Code128Setting setting, String content) {
        TimeStamp ts = new TimeStamp();
        // setting.height is multiplied by 8 for both the label length and the bar height, so
        // height 10 gives 80 dots. Any non-zero hriPosition turns the readable text on.
        for(int copy=0;copy<copies;copy++){

            // hriPosition: 0 none, 1 above
            boolean ret = getPrintLib().setLabelStart()&&
                    getPrintLib().setLabelLength((setting.height)*8)&&
                    getPrintLib().printCode128((int)(x*203f),(int)(y*203f),(setting.height)*8,1,1,setting.hriPosition!=0,setting.hriPosition==1,content)&&
                    getPrintLib().setLabelEnd()&&
                    getPrintLib().print();
            if(!ret){
                Logger.e(TAG, "code 128 send failed");
                return Result.ERR("code 128 send failed",ts.build());
            }
        }
        return Result.OK(ts.build());
    }

    @Override
    public Result printQRCode(float x, float y, QRCodeSetting setting, String content) {
        TimeStamp ts = new TimeStamp();
        // Levels 0, 1 and 3 map to L, M and H; 2 and any other value keep the default Q.
        int eccLevel = 'Q';
        switch (setting.level) {
            case 0:
                eccLevel =  'L';
                break;
            case 1:
                eccLevel =  'M';
                break;
            case 3:
                eccLevel = 'H';
                break;
        }
        // The label length is fixed at 340 dots whatever the QR size, and positions are converted
        // at 203 dots per inch.
        for(int copy=0;copy<copies;copy++){
            boolean ret = getPrintLib().setLabelStart()&&
                    getPrintLib().setLabelLength((145*2+50))&&
                    getPrintLib().printQRCode((int)(x*203f),(int)(y*203f),setting.size,(char)eccLevel,content)&&
                    getPrintLib().setLabelEnd()&&
                    getPrintLib().print();
            if(!ret){
                Logger.e(TAG, "QR code send failed");
                return Result.ERR("QR code send failed",ts.build());
            }
        }
        return Result.OK(ts.build());
    }
}
