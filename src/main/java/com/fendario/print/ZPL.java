/*
 * Builds ZPL label commands as text in one growable byte buffer and sends the whole buffer to the
 * printer when print is called. Drawing and setting methods either return false on a failed range
 * check, writing nothing, or append their command text through putData and return true. putData
 * encodes strings with the inherited charset and grows the buffer when it would overflow. Bitmaps
 * are appended as packed rows between a ~DG download header and an ^XG recall command. The buffer
 * keeps append order, so a label is built by calling setLabelStart, then the drawing methods, then
 * setLabelEnd, and then print, which sends the bytes and empties the buffer for the next job.
 */
package com.fendario.print;

import android.graphics.Bitmap;

import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.BitmapUtils;
import com.fendario.print.utils.RandomStringUtils;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * ZPL(Zebra Programming Language) is a page-description language for Zebra Technologies' label and receipt printers.
 */
@SuppressWarnings("WeakerAccess")
public final class ZPL extends BasePrint {

    private static final String TAG = "ZPL";

    /**
     * Holds every appended command from index 0 up to position(). It starts at 102400 bytes and is
     * replaced by a larger copy when full, so a reference taken earlier can go stale after any
     * append.
     */
    public ByteBuffer mDataBuffer = ByteBuffer.allocate(102400);

    public ZPL(IConnection connect) {
        super(connect);
    }

    private void putData(String s) {

        // Encoded with the inherited charset, so multi-byte text takes more buffer room than its
        // character count.
        byte[] buff = s.getBytes(charset);
        // Grows only when the encoded bytes do not fit. The new capacity is twice the larger of
        // the old capacity and the new data, which always leaves room because the old position is
        // at most the old capacity. Example: capacity 102400, position 102000 and 1000 new bytes
        // give a 204800-byte buffer, with the 102000 old bytes copied and the 1000 appended.
        if (buff.length > mDataBuffer.remaining()) {
            int len = Math.max(mDataBuffer.capacity(), buff.length) * 2;
            ByteBuffer byteBufferCopy = ByteBuffer.allocate(len);
            byteBufferCopy.put(mDataBuffer.array(), 0, mDataBuffer.position());
            mDataBuffer = byteBufferCopy;

        }
        mDataBuffer.put(buff);

    }

    /**
     * Appends only the filled part of imgBuff, bytes 0 up to its position, using the same doubling
     * rule as the string overload; imgBuff's own position is left unchanged.
     */
    private void putData(ByteBuffer imgBuff) {
        byte[] buff = imgBuff.array();
        if (imgBuff.position() > mDataBuffer.remaining()) {
            int len = Math.max(mDataBuffer.capacity(), imgBuff.position()) * 2;
            ByteBuffer byteBufferCopy = ByteBuffer.allocate(len);
            byteBufferCopy.put(mDataBuffer.array(), 0, mDataBuffer.position());
            mDataBuffer = byteBufferCopy;

        }
        mDataBuffer.put(buff, 0, imgBuff.position());
    }

    /**
     * Decodes the bytes written so far with the same charset without moving or clearing the
     * buffer, so the pending commands can be inspected before print.
     */
    public String getZPLStrings() {
        byte[] buff = new byte[mDataBuffer.position()];
        System.arraycopy(mDataBuffer.array(), 0, buff, 0, mDataBuffer.position());
        return new String(buff, charset);
    }

    @Override
    public boolean print() {
        Logger.i(TAG, "data len:" + mDataBuffer.position());
        boolean ret = false;
        // Sends only when something was appended, so ret stays false for an empty buffer. clear()
        // resets the position to 0 after the send whatever its result, so a failed job is not kept
        // and the next label starts from an empty buffer.
        if (mDataBuffer.position() > 0) {
            ret |= sendEqual(mDataBuffer.array(), mDataBuffer.position());
            mDataBuffer.clear();
        }
        return ret;
    }

    @Override
    public boolean setLabelStart() {
        // ^XA opens a label format and has to come before the field commands of the label.
        putData("^XA");
        return true;
    }

    @Override
    public boolean setLabelEnd() {
        // ^XZ closes the format opened by setLabelStart.
        putData("^XZ");
        return true;
    }

    @Override
    public boolean printQRCode(int x, int y, int magnification, char errorCorrection, String data) {
        // Delegates with rotation 0, which is written as N.
        return printQRCode(x, y, 0, magnification, errorCorrection, data);
    }

    @Override
    public boolean printQRCode(int x, int y, int rotate, int magnification, char errorCorrection, String data) {
        String rotateStr;
        switch (rotate) {
            case 0:
                rotateStr = "N";
                break;
            case 1:
                rotateStr = "R";
                break;
            case 2:
                rotateStr = "I";
                break;
            case 3:
                rotateStr = "B";
                break;
            default:
                rotateStr = "N";

        }
        // These checks run after the rotation mapping, and any failing check returns false before
        // anything is appended.
        if (x < 0 || x > 32000 || y < 0 || y > 32000) {
            return false;
        }
        switch (errorCorrection) {
            case 'H':
            case 'Q':
            case 'M':
            case 'L':
                break;
            default:
                return false;
        }
        if (magnification > 10 || magnification < 1) return false;
        // 拼接二维码数据

        StringBuilder qrcode = new StringBuilder();
        // Example trace: (10, 20, rotate 1, magnification 4, 'M', "x") appends
        // ^LH0,0^FO10,20,0^BQR,2,4,L^FH\^FDMA,x^FS.
        qrcode.append("^LH0,0");
        qrcode.append("^FO");
        qrcode.append(x);
        qrcode.append(',').append(y).append(',').append('0');
        // ^BQ命令
        qrcode.append("^B").append("Q").append(rotateStr).append(",");//QR Code
        qrcode.append('2').append(',');
        qrcode.append(magnification).append(',');
        // ^FH with a backslash indicator enables hex escapes inside the ^FD data that follows.
        qrcode.append('L').append("^FH\\^FD");

        // Field data starts with the chosen error-correction letter and A, then a comma, then the
        // payload.
        qrcode.append(errorCorrection).append('A').append(",");
        // ^ and ~ become their hex escapes \5E and \7E so payload text is not read as a command
        // prefix; for example, a^b becomes a\5Eb.
        qrcode.append(data.replace("^", "\\5E").replace("~", "\\7E"));
        qrcode.append("^FS");
        putData(qrcode.toString());

        return true;
    }

    @Override
    public boolean setLabelWidth(int width) {
        // Unlike setLabelLength, there is no range check here, and any int is written after ^PW.
        String zpl = "^PW" +
                width;
        putData(zpl);
        return true;
    }

    @Override
    public boolean setLabelLength(int labelLength) {
        // Accepts 1 to 4466; a length outside that range returns false and writes nothing.
        if (labelLength > 4466 || labelLength < 1) return false;
        String zpl = "^LL" +
                labelLength;
        putData(zpl);
        return true;
    }

    @Override
    public boolean printText(int x, int y, double widthMultiple, double heightMultiple, String content) {
        if (x < 0 || x > 32000 || y < 0 || y > 32000) {
            return false;
        }
        String x_position = String.valueOf(x);
        String y_position = String.valueOf(y);

        // Multiples are limited to 1 through 10, so calculateFontSize yields 12 to 228.
        if (widthMultiple < 1 || widthMultiple > 10 || heightMultiple < 1 || heightMultiple > 10) {
            return false;
        }

        StringBuilder text = new StringBuilder();
        text.append("^LH0,0");
        text.append("^MMT");
        // Loads SIMSUN.FNT from drive E:, assigns it to font name L with ^CW, and selects the
        // GB18030.DAT table and ^CI26, so the ^AL below uses that font.
        text.append("^A@,30,100,E:SIMSUN.FNT");
        text.append("^CWL,E:SIMSUN.FNT");
        text.append("^SEE:GB18030.DAT");
        text.append("^CI26");
        text.append("^FO");
        text.append(x_position).append(',').append(y_position).append(',').append('0');
        text.append("^AL");
        // Height comes before width in ^AL; heightMultiple 2 and widthMultiple 1 give ,36,12.
        text.append(",").append(calculateFontSize(heightMultiple)).append(',').append(calculateFontSize(widthMultiple));
        text.append("^FD");
        // print content
        text.append(content);
        text.append("^FS");

        putData(text.toString());
        return true;

    }

    @Override
    public boolean printTextTTF(int x, int y, int height, int width, String content) {
        if (x < 0 || x > 32000 || y < 0 || y > 32000) {
            return false;
        }
        // Height and width are font sizes in dots, each accepted from 10 to 3200.
        if (height < 10 || height > 3200) return false;
        if (width < 10 || width > 3200) return false;
        // y is moved down by height / 12 using integer division. y 100 with height 60 gives a
        // field origin of 105, and heights 10 and 11 add nothing.
        String b = "^LH0,0" +
                "^MMT" +
                "^FO" +
                x + ',' + (y + height / 12) + ',' + 0 +
                "^A0" + "," + height +
                "," + width +
                "^FD" + content +
                "^FS";
        putData(b);
        return true;
    }

    @Override
    public boolean setMediumDarkness(int darkness) {
        StringBuilder d = new StringBuilder();
        d.append("^MD");
        //medium darkness
        d.append(darkness);
        // The value is written after ^MD without any range check.
        putData(d.toString());
        return true;
    }

    @Override
    public boolean setDarkness(int darkness) {
        StringBuilder d = new StringBuilder();
        d.append("~SD");
        // The value is written after ~SD without any range check.
        d.append(darkness);
        putData(d.toString());
        return true;
    }

    @Override
    public boolean printBitmap(int x, int y, Bitmap bitmap, boolean clipping) {

        // Rows are packed eight pixels per byte, so bytes per row is width / 8 rounded up. A width
        // of 100 gives 12 remainder 4, so 13 bytes.
        int w = bitmap.getWidth() % 8;
        int img_w = bitmap.getWidth() / 8;
        if (w > 0) {
            img_w = img_w + 1;
        }
        Logger.i(TAG, "height:" + bitmap.getHeight() + " width:" + bitmap.getWidth());
        int img_h = 0;
        // With clipping, the row count comes from BitmapUtils.trimBitmap instead of the bitmap
        // height, and only that many rows are converted.
        if (clipping) {
            img_h = BitmapUtils.trimBitmap(bitmap);// bitmap的高度
        } else {
            img_h = bitmap.getHeight();
        }
        Logger.i(TAG, "height:" + bitmap.getHeight() + " width:" + bitmap.getWidth());

        // Total packed bytes, which are also written into the ~DG header as the graphic size.
        int size = img_h * img_w;

        // Reserved at two bytes per packed byte to hold what byteToHexArrays produces for each
        // byte.
        ByteBuffer buff = ByteBuffer.allocate(size * 2);
        // 把bitmap 数据转成 byte[]数据
        BitmapUtils.Threshold drawThreshold = new BitmapUtils.Threshold(bitmap, mGray, dotByteCount);
        for (int i = 0; i < img_h; i++) {
            for (int j = 0; j < img_w; j++) {
                // j << 3 turns byte index j into its starting pixel column, j * 8, in row i.
                int byteBitmap = drawThreshold.calculateByte(bitmap, j << 3, i);
                buff.put(BitmapUtils.byteToHexArrays(byteBitmap));
            }
        }

        // Every call of this method stores its graphic under this same name on R:.
        String id = "BMPDATA";
        Logger.i(TAG, "img id:" + id);
        // The ~DG header holds the destination R:, the name, the total byte count and the bytes
        // per row, and the image data must follow it directly.
        String pre = "~DG"
                + "R"
                + ":"
                + id
                + ".GRF"
                + ","
                + size
                + ","
                + img_w
                + ",";

        StringBuilder content = new StringBuilder();
        content.append("^FO");
        content.append(x).append(',').append(y);
        // ^XG指令，打印 图片
        content.append("^XGR:");
        content.append(id);
        content.append(".GRF");
        content.append(",");
        // ^XG recalls the stored graphic at magnification 1 on both axes.
        content.append('1').append(',').append('1');
        content.append("^FS");

        // ^PQ指令 打印份数 quantity,pause_count,replicates(百分比，＝1就是 100%)
        content.append("^PQ");
        // Appends ^PQ1,0,1,Y after the image, the same text that printQuantity(1, 0, false)
        // writes.
        content.append('1').append(',').append('0').append(',').append('1');
        content.append(',');
        content.append('Y');

        Logger.i(TAG, "img len:" + buff.position());

        // The order matters, because the graphic has to be downloaded before ^XG recalls it.
        putData(pre);
        putData(buff);
        putData(content.toString());

        return true;
    }

    /**
     * Uses the same row packing, header and recall layout as printBitmap, but each byte comes from
     * BitmapUtils.Bayer.calculateByteBayer, and each call stores its graphic under a name from
     * RandomStringUtils.generateShortUuid instead of the fixed BMPDATA.
     */
    public boolean printBitmapBayer(int x, int y, Bitmap bitmap, boolean clipping) {

        int w = bitmap.getWidth() % 8;
        int img_w = bitmap.getWidth() / 8;
        if (w > 0) {
            img_w = img_w + 1;
        }
        int img_h;
        if (clipping) {
            img_h = BitmapUtils.trimBitmap(bitmap);// bitmap的高度
        } else {
            img_h = bitmap.getHeight();
        }
        int size = img_h * img_w;

        ByteBuffer buff = ByteBuffer.allocate(size * 2);
        // 把bitmap 数据转成 byte[]数据
        BitmapUtils.Bayer bayer = new BitmapUtils.Bayer();
        for (int i = 0; i < img_h; i++) {
            for (int j = 0; j < img_w; j++) {
                int byteBitmap = bayer.calculateByteBayer(bitmap, j << 3, i);

                buff.put(BitmapUtils.byteToHexArrays(byteBitmap));
            }
        }

        String id = RandomStringUtils.generateShortUuid();
        Logger.i(TAG, "img id:" + id);
        String pre = "~DG"
                + "R"
                + ":"
                + id
                + ".GRF"
                + ","
                + size
                + ","
                + img_w
                + ",";

        StringBuilder content = new StringBuilder();
        content.append("^FO");
        content.append(x).append(',').append(y);
        // ^XG指令，打印 图片
        content.append("^XGR:");
        content.append(id);
        content.append(".GRF");
        content.append(",");
        content.append('1').append(',').append('1');
        content.append("^FS");

        // ^PQ指令 打印份数 quantity,pause_count,replicates(百分比，＝1就是 100%)
        content.append("^PQ");
        content.append('1').append(',').append('0').append(',').append('1');
        content.append(',');
        content.append('Y');

        putData(pre);
        putData(buff);
        putData(content.toString());

        return true;
    }

    @Override
    public boolean printQuantity(int printNum, int pauseCount, boolean needCut) {
        StringBuilder sb = new StringBuilder();
        // ^PQ指令 打印份数 quantity,pause_count,replicates(百分比，＝1就是 100%)
        sb.append("^PQ");
        sb.append(printNum).append(',').append(pauseCount).append(',').append('1');
        sb.append(',');
        // The replicate count is fixed at 1. needCut true writes N as the last parameter and false
        // writes Y; for example, (3, 0, true) gives ^PQ3,0,1,N.
        if (needCut) {
            sb.append('N');
            putData(sb.toString());
        } else {
            sb.append('Y');
            putData(sb.toString());
        }
        return true;
    }

    @Override
    public boolean cut() {
        // Expands to ^PQ1,1,1,Y through printQuantity, and nothing is sent until print.
        return printQuantity(1, 1, false);
    }

    @Override
    public boolean printHLine(int x, int y, int lineLength, int lineWidth) {
        if (x < 0 || x > 32000 || y < 0 || y > 32000) {
            return false;
        }
        if (lineLength < 1 || lineLength > 32000) {
            return false;
        }
        if (lineWidth < 1 || lineWidth > 32000) {
            return false;
        }
        StringBuilder line = new StringBuilder();
        line.append("^FO");
        line.append(x).append(',').append(y);
        // A ^GB box lineLength wide, 0 high and with border thickness lineWidth draws a horizontal
        // bar; (5, 10, 300, 3) gives ^FO5,10^GB300,0,3^FS.
        line.append("^GB");
        line.append(lineLength).append(',');
        line.append('0').append(',');
        line.append(lineWidth);
        line.append("^FS");

        putData(line.toString());

        return true;
    }

    @Override
    public boolean printVLine(int x, int y, int lineHeight, int lineWidth) {
        if (x < 0 || x > 32000 || y < 0 || y > 32000) {
            return false;
        }
        if (lineHeight < 1 || lineHeight > 32000) {
            return false;
        }
        if (lineWidth < 1 || lineWidth > 32000) {
            return false;
        }
        StringBuilder line = new StringBuilder();
        line.append("^FO");
        line.append(x).append(',').append(y);
        line.append("^GB");
        // Width 0 and height lineHeight make the box a vertical bar lineWidth thick.
        line.append('0').append(',');
        line.append(lineHeight).append(',');
        line.append(lineWidth);
        line.append("^FS");

        putData(line.toString());

        return true;
    }

    @Override
    public boolean setDirection(int rotate) {
        String direction;
        switch (rotate) {
            case 0:
                direction = "^FWN";
                break;
            case 1:
                direction = "^FWR";
                break;
            case 2:
                direction = "^FWI";
                break;
            case 3:
                direction = "^FWB";
                break;
            default:
                direction = "^FWN";
        }
        putData(direction);
        return true;

    }

    @Override
    public boolean setBarcodeDefaults(int moduleWidth, double widthRatio) {
        // The barcode height in the defaults is fixed at 10 dots.
        int height = 10;
        return printCode128Setting(moduleWidth, widthRatio, height);

    }

    @Override
    public boolean printCode128Setting(int moduleWidth, double widthRatio, int height) {
        // The ratio is always written with one decimal. For example, 3 becomes "3.0" and 0.5
        // becomes ".5". The separator is always a point, whatever the default locale.
        DecimalFormat df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));

        StringBuilder sb = new StringBuilder();
        // Example: moduleWidth 2, ratio 3 and height 50 produce ^BY2,3.0,50.
        sb.append("^BY");
        sb.append(moduleWidth);
        sb.append(',');
        sb.append(df.format(widthRatio));
        sb.append(',');
        sb.append(height);
        putData(sb.toString());
        return true;
    }

    @Override
    public boolean printCode128(int x, int y, int height, int heightM, int widthM, boolean needPrintReadable, boolean readableOnTop, String content) {
        if (x < 0 || x > 32000 || y < 0 || y > 32000) {
            return false;
        }
        String x_position = String.valueOf(x);
        String y_position = String.valueOf(y);

        // heightM accepts 0 to 9 and widthM accepts 0 to 10. A 0 in either passes here and only
        // turns off the ^A0 font block below.
        if (heightM < 0 || heightM >= 10) {
            return false;
        }
        if (widthM < 0 || widthM > 10) {
            return false;
        }

        // Uses the same formula as calculateFontSize, so heightM 2 gives 36. heightM 0 gives -12,
        // which is built but never written, because that case takes the plain branch.
        String fontHeight = String.valueOf((heightM - 1) * 24 + 12);
        String fontWidth = String.valueOf((widthM - 1) * 24 + 12);
        if (height < 1 || height > 32000) {
            return false;
        }
        String h = String.valueOf(height);
        String isShowInterpretation;
        String isReadableOnTop;
        if (needPrintReadable) {
            isShowInterpretation = "Y";
        } else {
            isShowInterpretation = "N";
        }
        if (readableOnTop) {
            isReadableOnTop = "Y";
        } else {
            isReadableOnTop = "N";
        }
        //  @formatter:off
        StringBuilder sb = new StringBuilder();
        sb.append("^LH0,0");
        sb.append("^MMT");
        sb.append("^FO");
        sb.append(x_position).append(',').append(y_position);
        sb.append("^BC,");
        sb.append(h).append(',');
        sb.append(isShowInterpretation).append(',');
        sb.append(isReadableOnTop).append(',');
        sb.append("A");
        sb.append("^FD");
        sb.append(content);
        sb.append("^FS");
        //  @formatter:on
        StringBuilder codeSb = new StringBuilder();

        // With a readable line and both multipliers above 0, an ^A0 font sized by fontHeight and
        // fontWidth comes before ^BC and the interpretation flag is forced to Y; otherwise the
        // plain command in sb is written. For example, heightM 2 and widthM 1 give
        // ^A0,36,12^BC,80,Y,N,A when height is 80.
        if (needPrintReadable && heightM > 0 && widthM > 0) {

            codeSb.append("^LH0,0");
            codeSb.append("^MMT");
            codeSb.append("^FO");
            codeSb.append(x_position).append(',').append(y_position);
            codeSb.append("^A0,");
            codeSb.append(fontHeight).append(",");
            codeSb.append(fontWidth);
            codeSb.append("^BC,");
            codeSb.append(h).append(',');
            codeSb.append("Y").append(',');
            codeSb.append(isReadableOnTop).append(',');
            codeSb.append("A");
            codeSb.append("^FD");
            codeSb.append(content);
            codeSb.append("^FS");
        } else {
            codeSb = sb;
        }

        putData(codeSb.toString());
        return true;
    }

    @Override
    public boolean printCode128(int x, int y, Integer height, boolean needPrintReadable,
                                boolean readableOnTop, String content) {
        // This overload has no range checks and writes the values as given. Example: (10, 20, 80,
        // true, false, "123") gives ^LH0,0^MMT^FO10,20^BC,80,Y,N,N,D^FD123^FS.
        StringBuilder sb = new StringBuilder();
        sb.append("^LH0,0");
        sb.append("^MMT");
        sb.append("^FO");
        sb.append(x).append(',').append(y);
        sb.append("^BC,");
        sb.append(height).append(',');
        sb.append(needPrintReadable ? "Y" : "N").append(',');
        sb.append(readableOnTop ? "Y" : "N").append(',');
        sb.append("N").append(',');//No UCC check digits. Default is N.
        sb.append("D"); //"Code 128 subsets A, B, and C will automatically
        // switch as needed to encode the most data in the smallest space"
        sb.append("^FD");
        sb.append(content);
        sb.append("^FS");

        putData(sb.toString());
        return true;
    }

    @Override
    public boolean setFieldBlock(int pixelLineWidth, int maxLineNum, int lineSpacing, int alignment) {
        // alignment 1 is C, 2 is R, 3 is J, and anything else is L.
        String justification = "C";
        switch (alignment) {
            case 1:
                justification = "C";
                break;
            case 2:
                justification = "R";
                break;
            case 3:
                justification = "J";
                break;
            default:
                justification = "L";
        }
        if (!(pixelLineWidth <= 4466 && pixelLineWidth >= 1 && maxLineNum >= 1 && maxLineNum <= 9999
                && lineSpacing >= 0 && lineSpacing <= 9999)) return false;

        //  @formatter:off
        StringBuilder sb = new StringBuilder();
        sb.append("^FB");
        sb.append(pixelLineWidth).append(',');
        sb.append(maxLineNum).append(',');
        sb.append(lineSpacing).append(',');
        sb.append(justification).append(',');
        sb.append('0');//Hanging indent. This value adds lines to the left of the first line. Use this command to create a hanging paragraph. Default is 0.
        //  @formatter:on

        putData(sb.toString());
        return true;
    }

    @Override
    public int calculateFontSize(double size) {
        // Maps a multiple to dots as 12 plus 24 for each step above 1, truncated toward zero: 1
        // gives 12, 1.5 gives 24 and 1.3 gives 19.
        return (int) ((size - 1) * 24 + 12);
    }

}
