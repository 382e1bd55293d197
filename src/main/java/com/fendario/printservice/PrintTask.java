/*
 * Turns one Android print job into output on a thermal printer, using an ESC/POS or ZPL print
 * function chosen by the simulation mode. The constructor checks the job's attributes and tags the
 * job with a unique id. The setters must be called before run(). run() connects, sends the
 * temporary PDF through the print function and reports complete, fail or cancel back to the
 * framework. cancel() and fail() can come from other threads, so they share the atomic cancel and
 * running flags with run(), and every PrintJob state change is posted to the main looper.
 */
package com.fendario.printservice;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.printservice.PrintJob;
import android.util.Log;
import android.widget.Toast;

import com.fendario.print.Logger;
import com.fendario.print.connection.BluetoothConnection;
import com.fendario.print.connection.IConnection;
import com.fendario.print.utils.LogUtils;
import com.fendario.print.wrapper.BasePrintFun;
import com.fendario.print.wrapper.ESCPOSPrintFun;
import com.fendario.print.wrapper.Result;
import com.fendario.print.wrapper.ZPLPrintFun;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

class PrintTask {
    private static final String TAG = "PrintTask";
    /**
     * Set by cancel() or fail(). run() reads it before connecting and copies it into the print
     * function once that exists.
     */
    private AtomicBoolean isCancel = new AtomicBoolean(false);
    /**
     * Set at the start of run() and cleared in the result callback. While it is true, cancel()
     * leaves the cancel report to the callback.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private Context context;
    private PrintJob printJob;
    private int pageCount;
    private int copies;
    private int print_mode;
    /**
     * print_mode goes to printPDF() as its third argument and print_mode_value goes to
     * setGrayscale().
     */
    private int print_mode_value;
    /**
     * The paper width in whole inches, truncated toward zero by the cast in the constructor.
     */
    private int paperWidthInInch;
    private String filename;
    /**
     * The printer's local id followed by the creation time in milliseconds. It is also stored as
     * the job's tag, and Printer keys its task map by it.
     */
    private String id;
    /**
     * Equal to Constant.SIMULATION_ESCPOS selects ESC/POS. Any other value, including the default
     * 0, selects ZPL.
     */
    private int simulationMode;
    private Handler mainHandler;
    private volatile BasePrintFun printFun;
    private boolean portrait = true;
    String logpath;

    /**
     * Throws with a localized message if the resolution, media size, printer id or page ranges are
     * missing, or if the tag cannot be set. Fields are assigned only after every check passes.
     */
    PrintTask(Context context, PrintJob printJob, String filename, int pageCount) throws Exception {

        PrintJobInfo printJobInfo = printJob.getInfo();
        copies = printJobInfo.getCopies();

        PrinterId printerId = printJobInfo.getPrinterId();
        PageRange[] pageRanges = printJobInfo.getPages();
        PrintAttributes printAttributes = printJobInfo.getAttributes();
        PrintAttributes.MediaSize mediaSize = printAttributes.getMediaSize();
        PrintAttributes.Resolution resolution = printAttributes.getResolution();

        if (resolution == null) {
            Logger.i(TAG, context.getString(R.string.error_resolution));
            throw new Exception(context.getString(R.string.error_resolution));
        }

        if (mediaSize == null) {
            Logger.i(TAG, context.getString(R.string.error_mediaSize));
            throw new Exception(context.getString(R.string.error_mediaSize));
        }

        if (printerId == null) {
            Logger.i(TAG, context.getString(R.string.error_printerId));
            throw new Exception(context.getString(R.string.error_printerId));
        }

        if (pageRanges == null) {
            Logger.i(TAG, context.getString(R.string.error_pages));
            throw new Exception(context.getString(R.string.error_pages));
        }

        // For example, local id "abc" at millis 1234 gives "abc1234". Two tasks for the same
        // printer created in the same millisecond would share an id.
        id = printerId.getLocalId() + System.currentTimeMillis();
        if (!printJob.setTag(id)) {
            throw new Exception(context.getString(R.string.error_set_print_job));
        }
        // The width across the paper is taken from the side that matches the orientation. For
        // example, 4000 mils gives 4 and 3150 mils gives 3, because the cast truncates.
        if (mediaSize.isPortrait()) {
            paperWidthInInch = (int) (mediaSize.getWidthMils() / 1000.0f);
        } else {
            paperWidthInInch = (int) (mediaSize.getHeightMils() / 1000.0f);
        }

        this.context = context;
        this.printJob = printJob;
        this.pageCount = pageCount;
        this.filename = filename;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    void setSimulationMode(int simulationMode) {
        this.simulationMode = simulationMode;
    }

    void setModeAndValue(int mode, int value) {
        this.print_mode = mode;
        this.print_mode_value = value;
    }

    void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    /**
     * Sets the flag first, so a run() that starts afterwards exits at once. If no run() is in
     * progress, the cancel is reported to the framework here and now.
     */
    void cancel() {
        isCancel.set(true);
        if (printFun != null) {
            printFun.setCancel(true);
        }
        if (!isRunning.get()) {
            updateCancelStatus();
        }
        Logger.i(TAG, "cancel task");
    }

    /**
     * The state check keeps an already completed, failed or cancelled job from being cancelled
     * again. The temporary PDF goes too, as a job that never ran keeps it otherwise.
     */
    private void updateCancelStatus() {
        new File(filename).delete();
        // PrintJob methods are called on the main thread, so the state change is posted there.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (printJob.isQueued() || printJob.isStarted() || printJob.isBlocked()) {
                    printJob.cancel();
                }
            }
        });
    }

    String getId() {
        return id;
    }

    /**
     * Setting the cancel flag makes a run() that has not started exit early. The printFun flag
     * stops one already printing. The temporary PDF goes too, as a job that never ran keeps it
     * otherwise.
     */
    void fail(String message) {
        new File(filename).delete();
        isCancel.set(true);
        if (printFun != null) {
            printFun.setCancel(true);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (printJob.isQueued() || printJob.isStarted() || printJob.isBlocked()) {
                    printJob.fail(message);
                }
            }
        });
        Logger.i(TAG, "job print failure");
    }

    /**
     * Posts to the main looper, so it can be called from the worker and watchdog threads.
     */
    void showToast(String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), msg,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs on the worker thread that Printer gives it and takes the shared connection. isRunning
     * is set before the cancel check, so a cancel() from then on no longer reports by itself.
     */
    void run(IConnection connection) {

        isRunning.set(true);
        if (isCancel.get()) {
            updateCancelStatus();
            return;
        }
        // Locks on the connection so that connect() here and the watchdog's disconnect() never
        // overlap on the same object.
        synchronized (connection){
            if (!connection.isConnected()){
                if (!connection.connect()){
                    fail(context.getString(R.string.connect_printer_failed));
                    return;
                }
            }
        }
        if (simulationMode == Constant.SIMULATION_ESCPOS){
            printFun = new ESCPOSPrintFun(connection);
        }else {
            printFun = new ZPLPrintFun(connection);
        }
        // A cancel() that came while connecting found no printFun to tell
        printFun.setCancel(isCancel.get());

        // 日志文件名
        Date now = new Date();
        // Both formats use the same instant, so the file name always starts with its day folder's
        // name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String logFileName = dateFormat.format(now);
        String subDirName = sdf.format(now);
        LogUtils.checkDir(subDirName);
        // From API 30 the log sits under Downloads/DasLog on external storage and its folder is
        // created here. Earlier versions use FendarioLog at the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator
                    + "DasLog" + File.separator;
            path = path + subDirName;

            File logDir = new File(path);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            logpath = path + File.separator + logFileName + ".txt";
        } else {
            logpath = Environment.getExternalStorageDirectory()
                    .toString()
                    + "/" + "FendarioLog" + "/" + subDirName + "/" + logFileName
                    + ".txt";
        }
        LogUtils.setLog(true, true, logpath);
        // Configures copies, the PDF and its page count, the paper width, no black mark,
        // grayscale, and orientation, then prints and registers the result callback.
        printFun.setCopies(copies)
                .pdf(filename, pageCount)
                .setPaperWidthInch(paperWidthInInch)
                .setBlackMark(false)
                .setGrayscale(print_mode_value)
                .setPortrait(portrait)
                .printPDF(0, 0, print_mode)
                .result(new Result.Callback() {
                    @Override
                    public void result(Result result) {
                        // Deleted before the result is checked, so the PDF is removed whether the
                        // job succeeded, failed or was cancelled.
                        boolean isDelete = new File(filename).delete();
                        Logger.i(TAG, "delete file:" + isDelete);

                        if (connection instanceof BluetoothConnection){
                            Log.i(TAG, "start confirm data send");
                            // Disconnects if the printer does not answer the status query in time
                            Thread watchdog = new Thread(() -> {
                                try {
                                    Thread.sleep(15000);
                                    Logger.i(TAG, "timeout disconnect");
                                    synchronized (connection) {
                                        connection.disconnect();
                                    }
                                    showToast(context.getString(R.string.error_wait_printer_response_timeout));
                                } catch (InterruptedException e) {
                                    Logger.e(TAG, "", e);
                                }
                            });
                            watchdog.start();
                            // Only a non-error status interrupts the watchdog. An error status
                            // leaves it sleeping, so it still disconnects and shows the timeout
                            // toast after 15 s.
                            if (!printFun.getPrintStatue().error()) {
                                watchdog.interrupt();
                                Logger.i(TAG, "thread interrupt");
                            }
                            Log.i(TAG, "finish confirm data send");
                        }
                        // Cleared before the outcome is reported. A cancel() arriving after this
                        // point reports the cancel itself.
                        isRunning.set(false);

                        if (result.ok()) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    printJob.complete();
                                }
                            });
                        } else {
                            // A cancelled result goes through updateCancelStatus(), whose state
                            // check keeps the job from being cancelled twice. Any other failure is
                            // reported with the generic PDF print error.
                            if (result.cancel()) {
                                updateCancelStatus();
                            } else {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        printJob.fail(context.getString(R.string.pdf_print_err));
                                    }
                                });
                            }
                        }
                    }
                });

    }
}
