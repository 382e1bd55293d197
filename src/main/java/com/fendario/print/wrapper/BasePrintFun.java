/*
 * Holds the shared settings and the printer-independent operations behind the printer wrappers.
 * Fluent setters record copies, orientation, gray threshold, paper width and black-mark paper
 * size, and subclasses read these when they render and send a bitmap or PDF. Each operation
 * forwards to the BasePrint in printLib, which the subclass creates, and wraps the boolean outcome
 * in a Result stamped with a TimeStamp. A Bitmap given to bitmap() or a PdfProcessor built by
 * pdf() stays in the object as input for the next print call.
 */
package com.fendario.print.wrapper;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.fendario.print.BasePrint;
import com.fendario.print.Logger;
import com.fendario.print.Utils.Utils;
import com.fendario.print.connection.IConnection;
import com.fendario.print.status.PrinterStatus;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BasePrintFun implements IPrintFun {
    private static final String TAG = "BasePrintFun";

    /**
     * Created by the subclass constructor; every forwarding method here dereferences it.
     */
    protected BasePrint printLib;

    /**
     * When true, scaling and PDF layout fit the black-mark paper size in inches instead of the
     * paper width.
     */
    protected boolean blackMark;
    protected float blackMarkPaperWidthInch;
    protected float blackMarkPaperHeightInch;

    protected PdfProcessor pdfProcessor;
    protected Bitmap bitmap;

    /**
     * Starts at 0 and every copy loop runs copies times, so a job with copies left at 0 sends no
     * pages; call setCopies first.
     */
    protected int copies;
    protected boolean portrait = true;
    protected int grayscale;
    protected int paperWidthInch;
    /**
     * Paper width in dots, set only by setPaperWidthInch and 0 until it is called.
     */
    protected int paperWidth;

    /**
     * Held in an AtomicBoolean so a setCancel from another thread is seen by a running PDF job
     * between pages; nothing here clears it, so setCancel(false) is needed before a later job.
     */
    protected AtomicBoolean cancel = new AtomicBoolean(false);

    public BasePrintFun setCopies(int copies) {
        this.copies = copies;
        return this;
    }

    public BasePrintFun setPortrait(boolean portrait) {
        this.portrait = portrait;
        return this;
    }

    public void setCancel(boolean cancel) {
        this.cancel.set(cancel);
    }

    public IConnection getConnection() {
        return printLib.getConnection();
    }

    protected abstract BasePrint getPrintLib();

    public BasePrintFun setBlackMarkPaperWidthInch(float blackMarkPaperWidthInch) {
        this.blackMarkPaperWidthInch = blackMarkPaperWidthInch;
        return this;
    }

    public BasePrintFun setBlackMarkPaperHeightInch(float blackMarkPaperHeightInch) {
        this.blackMarkPaperHeightInch = blackMarkPaperHeightInch;
        return this;
    }

    public BasePrintFun setBlackMark(boolean blackMark) {
        this.blackMark = blackMark;
        return this;
    }

    public BasePrintFun setGrayscale(int grayscale) {
        this.grayscale = grayscale;
        return this;
    }

    /**
     * Maps 3, 5 and 8 to that many times 203, and any other value, 4 included, to 812; for example
     * 3 gives 609, while 6 gives 812 but paperWidthInch keeps 6.
     */
    public BasePrintFun setPaperWidthInch(int paperWidthInch) {
        this.paperWidthInch = paperWidthInch;
        switch (paperWidthInch) {
            case 3:
                paperWidth = 203 * 3;
                break;
            case 5:
                paperWidth = 203 * 5;
                break;
            case 8:
                paperWidth = 203 * 8;
                break;
            default:
                paperWidth = 203 * 4;
                break;
        }
        return this;
    }

    /**
     * Each switch method below forwards one mode change and only turns its boolean into OK or ERR.
     */
    public Result switchToESCPOS() {
        TimeStamp timeStamp = new TimeStamp();
        if (printLib.switchToESCPOS()) {
            return Result.OK(timeStamp.build());
        } else {
            return Result.ERR("switch to ESCPOS failed", timeStamp.build());
        }
    }

    public Result switchToZPL() {
        TimeStamp timeStamp = new TimeStamp();
        boolean b = printLib.switchToZPL();
        TimeStamp buildTimeStamp = timeStamp.build();
        if (b) {
            return Result.OK(buildTimeStamp);
        } else {
            return Result.ERR("switch to ZPL failed", buildTimeStamp);
        }
    }

    public Result switchToPDF() {
        TimeStamp timeStamp = new TimeStamp();
        boolean b = printLib.switchToPDF();
        TimeStamp buildTimeStamp = timeStamp.build();
        if (b) {
            return Result.OK(buildTimeStamp);
        } else {
            return Result.ERR("switch to PDF failed", buildTimeStamp);
        }
    }

    public Result switchToIMG() {
        TimeStamp timeStamp = new TimeStamp();
        boolean b = printLib.switchToIMG();
        TimeStamp buildTimeStamp = timeStamp.build();
        if (b) {
            return Result.OK(buildTimeStamp);
        } else {
            return Result.ERR("switch to IMG failed", buildTimeStamp);
        }
    }

    /**
     * offset is passed to sendEqual in the position sendFile uses for the byte count read.
     */
    public Result printData(byte[] src, int offset) {
        TimeStamp timeStamp = new TimeStamp();
        if (printLib.sendEqual(src, offset)) {
            return Result.OK(timeStamp.build());
        } else {
            return Result.ERR("send data failed", timeStamp.build());
        }
    }

    public BasePrintFun bitmap(Bitmap b) {
        Utils.checkNotNull(b, "bitmap must not be null");
        this.bitmap = b;
        return this;
    }

    /**
     * Streams the file in 100-byte chunks, rewinding for each copy and sending CR LF after it. The
     * first failed chunk returns ERR, an IOException is logged and returned as ERR, and the file
     * is closed either way; with copies at 0 nothing is sent and OK is returned.
     */
    public Result sendFile(String fromPath) {
        TimeStamp timeStamp = new TimeStamp();
        try (RandomAccessFile raf = new RandomAccessFile(fromPath, "r")) {
            byte[] buf = new byte[100];
            int len = 0;
            for (int i = 0; i < copies; i++) {
                raf.seek(0);
                while ((len = raf.read(buf)) > 0) {
                    if (!printLib.sendEqual(buf, len)) {
                        return Result.ERR("send data failed", timeStamp.build());
                    }
                }
                printLib.sendEqual(new byte[]{0x0D, 0x0A}, 2);
            }
            return Result.OK(timeStamp.build());
        } catch (IOException e) {
            Logger.e(TAG, "", e);
            return Result.ERR(e.getMessage(), timeStamp.build());
        }
    }

    /**
     * Scales uniformly and replaces the stored bitmap: with black mark, to fit inside the box, so
     * 812x203 on 2 x 1 inch paper gets min(406/812, 203/203) = 0.5; otherwise to the paper width,
     * so 406 px on 812 dots gets 2.0.
     */
    public BasePrintFun scaleBitmap() {
        Utils.checkNotNull(bitmap, "bitmap must not be null");

        float scaleImage = 1;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (blackMark) {
            double wr = blackMarkPaperWidthInch * 203.0f / w;
            double hr = blackMarkPaperHeightInch * 203.0f / h;
            scaleImage = (float) Math.min(wr, hr);
        } else {
            scaleImage = (float) paperWidth / w;
        }
        //使用matrix 进行缩放
        Matrix matrix = new Matrix();
        matrix.postScale(scaleImage, scaleImage);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return this;
    }

    public BasePrintFun pdf(String pdf) {
        Utils.checkNotNull(pdf, "path must not be null");
        pdfProcessor = new PdfProcessor(pdf);
        return this;
    }

    /**
     * The second argument goes to the two-argument PdfProcessor constructor, which stores it as
     * the page count.
     */
    public BasePrintFun pdf(String pdf, int index) {
        Utils.checkNotNull(pdf, "path must not be null");
        pdfProcessor = new PdfProcessor(pdf, index);
        return this;
    }

    /**
     * Decodes bits from the first three status bytes (byte 0: jam, paper out, cutter, busy; byte
     * 1: buffer; byte 2: the rest), so the reply must hold at least three bytes. The flags come
     * back only as text inside OK; a null reply gives ERR.
     */
    public Result getPrintStatue() {
        TimeStamp timeStamp = new TimeStamp();
        byte[] status = printLib.getPrintStatue();
        if (status != null) {
            Boolean isPaperJamError = printLib.praseStatus(status[0], PrinterStatus.STATE_ONE_PAPER_JAM_ERROR);
            Boolean isPaperLack = printLib.praseStatus(status[0], PrinterStatus.STATE_ONE_PAPER_LACK);
            Boolean isCutterError = printLib.praseStatus(status[0], PrinterStatus.STATE_ONE_CUTTER_ERROR);
            Boolean isDeviceBusy = printLib.praseStatus(status[0], PrinterStatus.STATE_ONE_DEVICE_BUSY);
            Boolean isCacheNoEmpty = printLib.praseStatus(status[1], PrinterStatus.STATE_TWO_CACHE_NO_EMPTY);
            Boolean isInkError = printLib.praseStatus(status[2], PrinterStatus.STATE_TAN_ERROR);
            Boolean isPrintheadUp = printLib.praseStatus(status[2], PrinterStatus.STATE_THERE_PRINTER_UP);
            String paperType = printLib.praseStatus(status[2], PrinterStatus.STATE_THERE_PAPER_TYPE) ? "标签纸" : "连续纸";
            Boolean isKnifeStatus = printLib.praseStatus(status[2], PrinterStatus.STATE_ONE_CUTTER_STATUS);
            Boolean isPowerReset = printLib.praseStatus(status[2], PrinterStatus.STATE_THERE_POWER_RESET);
            Boolean isPrinterhot = printLib.praseStatus(status[2], PrinterStatus.STATE_THERE_PRINTER_HOT);
            return Result.OK("卡纸出错: " + isPaperJamError + " /缺纸: " + isPaperLack + " /切刀出错：" + isCutterError + " /设备忙：" + isDeviceBusy + " /缓冲非空：" + isCacheNoEmpty + " /碳带出错：" + isInkError + " /打印头抬起：" + isPrintheadUp + " /纸张类型：" + paperType + " /切刀状态：" + isKnifeStatus + " /电源复位：" + isPowerReset+ " /打印头过热：" + isPrinterhot, timeStamp.build());
        } else{
            return Result.ERR("failed", timeStamp.build());
        }
    }
}
