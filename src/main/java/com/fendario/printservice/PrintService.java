/*
 * Receives print jobs from the Android print framework, copies each job's document into a
 * temporary PDF and hands it as a PrintTask to a Printer object kept per printer local id. When a
 * job is queued it records the chosen paper width per printer in one preference file and reads the
 * print mode, threshold parameter and simulation mode from another. Cancellation requests reach
 * the same Printer by local id and job tag. Every Printer is destroyed with the service. Both
 * preference files are opened in onCreate, which the framework runs before the other callbacks.
 */
package com.fendario.printservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrinterId;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;

import com.fendario.print.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class PrintService extends android.printservice.PrintService {
    private static final String TAG = "FendarioSerivce";

    /**
     * One Printer per local id, created on the first job for that id and reused for later jobs
     * until onDestroy.
     */
    private HashMap<String, Printer> printerMap = new HashMap<>();

    private SharedPreferences sp_print_attr;

    private SharedPreferences sp_print_setting;

    @Override
    public void onCreate() {
        super.onCreate();
        sp_print_attr = getSharedPreferences(Constant.PRINTER_ATTR, Context.MODE_PRIVATE);
        sp_print_setting = getSharedPreferences(Constant.PRINT_SETTING, Context.MODE_PRIVATE);
        Logger.i(TAG, "onCreate()");
    }


    @Override
    public void onDestroy() {
        // Removing through the iterator empties the map while destroying each printer, without a
        // ConcurrentModificationException.
        for(Iterator<Printer> iterator = printerMap.values().iterator(); iterator.hasNext();){
            Printer printer = iterator.next();
            printer.destroy();
            iterator.remove();
        }
        Logger.i(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected android.printservice.PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new com.fendario.printservice.PrinterDiscoverySession(this, sp_print_attr);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        Logger.i(TAG,"onRequestCancelPrintJob");
        // Cancel the task if possible
        PrinterId printerId = printJob.getInfo().getPrinterId();
        // Jobs without a printer id, or whose Printer was never created, are ignored; otherwise
        // the job's tag picks the task to cancel.
        if (printerId != null){
            String localId = printerId.getLocalId();
            Printer printer = printerMap.get(localId);
            if(printer != null){
                Logger.i(TAG,"onRequestCancelPrintJob cancel task");
                printer.cancelTask(printJob.getTag());
            }
        }
    }

    @Override
    protected void onPrintJobQueued(final PrintJob printJob) {
        Logger.i(TAG, "onPrintJobQueued()");

        PrinterId printerId = printJob.getInfo().getPrinterId();
        if (printerId == null) {
            printJob.fail(getString(R.string.error_printerId));
            return;
        }
        // The attributes may carry no media size; then width, mode and parameter all stay -1 and
        // no paper width is saved.
        PrintAttributes.MediaSize mediaSize = printJob.getInfo().getAttributes().getMediaSize();

        int paperWidth = -1;
        int printMode = -1;
        int parameter = -1;
        if(mediaSize != null) {
            Logger.i(TAG, "portrait:"+mediaSize.isPortrait());
            // The width across the paper is the media width in portrait and its height in
            // landscape.
            if(mediaSize.isPortrait()){
                paperWidth = mediaSize.getWidthMils();
            }else{
                paperWidth = mediaSize.getHeightMils();
            }
            SharedPreferences.Editor editor = sp_print_attr.edit();
            // Only the four known widths are saved under the printer's local id; any other width
            // leaves an earlier saved value in place.
            if(paperWidth == Constant.WIDTH_3000){      // 76.2mm
                editor.putInt(printerId.getLocalId(), Constant.WIDTH_3000);
            }else if(paperWidth == Constant.WIDTH_4000){  //101.6mm
                editor.putInt(printerId.getLocalId(), Constant.WIDTH_4000);
            }else if(paperWidth == Constant.WIDTH_5000){  //127mm
                editor.putInt(printerId.getLocalId(), Constant.WIDTH_5000);
            }else if(paperWidth == Constant.WIDTH_8000){  //203.2mm
                editor.putInt(printerId.getLocalId(), Constant.WIDTH_8000);
            }
            // 1 threshold 0 ordered-dither
            editor.apply();
            // Threshold is the default mode, and only then is the parameter parsed from its stored
            // string, defaulting to 195; a non-numeric stored string makes parseInt throw.
            printMode = sp_print_setting.getInt(Constant.PRINT_MODE, Constant.MODE_THRESHOLD);
            if(printMode == Constant.MODE_THRESHOLD){
                parameter = Integer.parseInt(sp_print_setting.getString(Constant.PRINT_MODE_PARAMETER,"195"));
            }
        }


        String localId = printerId.getLocalId();
        String[] strings = localId.split(Constant.SPLIT);
        // An id that is not five fields ending in FENDARIO returns without failing or starting the
        // job.
        if(strings.length !=5 || !Constant.FENDARIO.equals(strings[4])){
            return;
        }
        Printer printer = printerMap.get(localId);
        if(printer == null){
            // The Printer is built from the fourth and third id fields joined in that order, so
            // a#b#c#d#FENDARIO gives d followed by c.
            printer = new Printer(this, strings[3]+strings[2]);
            printerMap.put(localId, printer);
        }

        PrintDocument printDocument = printJob.getDocument();
        String path = generatePdf(printJob, printDocument);
        Logger.i(TAG, "pdf path:"+path);
        // A null path means generatePdf has already failed the job, so nothing more is done.
        if (path == null) return;

        try {
            PrintTask task = new PrintTask(this, printJob, path, printDocument.getInfo().getPageCount());
            task.setModeAndValue(printMode, parameter);
            // ESC/POS is the simulation mode when none has been saved.
            task.setSimulationMode(sp_print_setting.getInt(Constant.SIMULATION_MODE,Constant.SIMULATION_ESCPOS));

            if(mediaSize != null) {
                task.setPortrait(mediaSize.isPortrait());
            }

            printer.addTask(task);

            // The job starts only after its task is queued. An exception before this fails the job
            // instead, and its temporary PDF is deleted.
            printJob.start();
        } catch (Exception e) {
            new File(path).delete();
            printJob.fail(e.getMessage());
            Logger.e(TAG, "an error occurred:"+e.getMessage(), e);
        }
    }

    /**
     * 把打印内容数据转成pdf文件
     */
    String generatePdf(PrintJob printJob, PrintDocument printDocument) {
        // Falls back to the internal cache when no external cache directory is available; the
        // current time in milliseconds names the file.
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir == null) {
            externalCacheDir = getCacheDir();
        }
        String path = externalCacheDir.getAbsolutePath() + "/temp"+System.currentTimeMillis() + ".pdf";

        FileInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(printDocument.getData());
        FileOutputStream output = null;
        File pdfFile;
        byte[] buf = new byte[1024 * 4];
        pdfFile = new File(path);
        try {
            output = new FileOutputStream(pdfFile);
            int bytesRead;
            // Copies the document in 4 KB chunks until read returns no more bytes.
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
            // The path is returned only after the whole stream is copied, and the finally block
            // still closes both streams before the caller gets it.
            return path;
        } catch (IOException ex) {
            // A failed copy fails the job here and deletes the partial file, so callers only need
            // to check for null.
            printJob.fail(getString(R.string.error_generate_pdf_temp));
            Logger.e(TAG, "an error occurred:"+ex.getMessage(), ex);
            if (pdfFile.exists()) {
                boolean delete = pdfFile.delete();
                Logger.i(TAG, "delete pdf file:"+pdfFile.getAbsolutePath()+":"+delete);
            }
            return null;
        } finally {
            // Each stream is closed in its own try, so a failure closing one is logged and does
            // not skip the other.
            if(output != null){
                try {
                    output.close();
                } catch (IOException e) {
                    Logger.e(TAG,e.getMessage(), e);
                }
            }
            try {
                input.close();
            } catch (IOException e) {
                Logger.e(TAG,e.getMessage(), e);
            }
        }
    }
}
