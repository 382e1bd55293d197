/*
 * Keeps the output switches in static fields set by setLog and writes each message through log.
 * log and setLog are synchronized on the same class, so a line is written under either the old
 * settings or the new ones. File output appends one line per message and opens and closes the file
 * each time.
 */
package com.fendario.print.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where Logger writes: logcat and/or one log file, as set by setLog.
 */
public class LogUtils {
    private static final String TAG = "LogUtils";

    private static boolean logcat = true;
    private static boolean file = false;
    private static String path;

    public static synchronized void setLog(boolean logcat, boolean file, String path) {
        LogUtils.logcat = logcat;
        LogUtils.file = file;
        LogUtils.path = path;
    }

    /**
     * Makes the folder FendarioLog/day under external storage.
     */
    public static void checkDir(String day) {
        File dir = new File(Environment.getExternalStorageDirectory(), "FendarioLog" + File.separator + day);
        // Reports the failure straight to logcat, not through log, when the folder cannot be made.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot make " + dir);
        }
    }

    public static synchronized void log(int priority, String tag, String msg) {
        if (logcat) {
            Log.println(priority, tag, msg);
        }
        // File output needs both the switch and a path; with a null path only logcat is written.
        if (file && path != null) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            try (FileWriter writer = new FileWriter(path, true)) {
                // The letter comes from the priority: ERROR is 6, minus VERBOSE (2) gives index 4,
                // which is E.
                writer.write(time + " " + "VDIWEA".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.e(TAG, "cannot write " + path, e);
            }
        }
    }
}
