/*
 * Serves one printer address: it runs its print tasks one at a time on a single-thread executor
 * and opens the connection on demand. The connection type (USB, Wi-Fi or Bluetooth) comes from the
 * address's leading tag. addTask() queues a connection setup before the task when no connection is
 * ready. The setup and the tasks therefore run in submission order on the same thread. Tasks stay
 * in taskMap until they end or are removed from the queue, and the connection is closed once the
 * map is empty.
 */
package com.fendario.printservice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.fendario.print.Logger;
import com.fendario.print.connection.BluetoothConnection;
import com.fendario.print.connection.IConnection;
import com.fendario.print.connection.ISocket;
import com.fendario.print.connection.UsbConnection;
import com.fendario.print.connection.WifiConnection;
import com.fendario.print.utils.BluetoothUtils;
import com.fendario.print.utils.UsbUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class Printer {
    private static final String TAG = "Printer";
    /**
     * One thread and an unbounded queue, so setup and tasks run strictly in the order they were
     * submitted.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Keyed by PrintTask.getId(). Every access is synchronized on the map itself.
     */
    private final HashMap<String, PrintTaskRunnable> taskMap;
    private Context context;
    private String addr;
    private IConnection connection;
    /**
     * True while a setup is queued or running. It keeps addTask() from queuing a second setup, and
     * disconnect() waits for it to clear.
     */
    private AtomicBoolean isConnecting;

    /**
     * Created fresh by each setup. It is counted down when Bluetooth turns on, or by disconnect()
     * to cut short the wait.
     */
    private volatile CountDownLatch latch;
    /**
     * Reacts only to Bluetooth turning on. An "off" report is ignored, so the wait runs out its
     * timeout.
     */
    private BluetoothUtils.StateChangeListener stateListener = new BluetoothUtils.StateChangeListener() {
        @Override
        public void state(boolean on) {
            if (on) {
                if (latch != null) {
                    latch.countDown();
                }
            }
        }
    };

    Printer(Context context, String addr) {
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        taskMap = new HashMap<>();
        this.addr = addr;
        this.context = context;
        isConnecting = new AtomicBoolean(false);
    }

    /**
     * shutdown() stops new submissions but does not drop runnables already queued.
     */
    void destroy() {
        executor.shutdown();
        disconnect();
    }

    /**
     * The address's first character is the type tag and the rest is the device key or host. Every
     * failure path goes through allFail(), which fails all known tasks.
     */
    private void init() {
        Logger.i(TAG, "init()");
        isConnecting.set(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                latch = new CountDownLatch(1);
                try {
                    if (addr.startsWith(Constant.USB_TAG)) {
                        UsbDevice device = UsbUtils.getDevices(context)
                                .get(addr.substring(1));
                        if (device == null) {
                            allFail(R.string.failed_to_get_usb_device);
                            return;
                        }
                        connection = new UsbConnection(context,
                                device);
                    } else if (addr.startsWith(Constant.WIFI_TAG)) {
                        // Connects to the host after the tag on port 8023.
                        connection = new WifiConnection(
                                addr.substring(1), 8023,
                                5000,
                                true);
                        ((ISocket) connection).setReconnectCount(5);
                    } else if (addr.startsWith(Constant.BT_TAG)) {
                        // If Bluetooth is off, asks for it to be turned on and waits up to 13 s
                        // for the listener. The second check below catches a timeout or a refusal.
                        if (!BluetoothUtils.isEnable()) {
                            BluetoothUtils.openBluetooth(context, stateListener);
                            try {
                                latch.await(13, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                allFail(e.getLocalizedMessage());
                                e.printStackTrace();
                                return;
                            }
                        }

                        if (!BluetoothUtils.isEnable()) {
                            BluetoothUtils.cancelStateListener();
                            allFail(R.string.not_turn_on_bluetooth);
                            return;
                        }

                        BluetoothDevice device = BluetoothUtils
                                .getBluetoothDevice(addr.substring(1));
                        connection = new BluetoothConnection(device,
                                true);
                        ((ISocket) connection).setReconnectCount(5);
                    } else {
                        allFail(R.string.error_unsupported_connection_type);
                        return;
                    }
                } finally {
                    isConnecting.set(false);
                }
            }
        });

    }

    private void allFail(int resId) {
        allFail(context.getString(resId));
    }

    /**
     * Tasks still queued are removed from both the executor and the map. A task that is already
     * running keeps its entry until its runnable calls removeTask(). Every task is told to fail,
     * and the connection closes if the map ends up empty.
     */
    private void allFail(String msg) {
        // Connecting has failed; disconnect() below would otherwise wait forever
        isConnecting.set(false);
        synchronized (taskMap) {
            Iterator<PrintTaskRunnable> it = taskMap.values().iterator();
            while (it.hasNext()) {
                PrintTaskRunnable runnable = it.next();
                if (executor.remove(runnable)) {
                    it.remove();
                }
                runnable.printTask.fail(msg);
            }
            shouldDisconnect();
        }
        Logger.i(TAG, "allFail() call");
    }

    /**
     * Under the map lock, a setup is queued only when none is in progress and there is no live
     * connection. This puts it in the queue ahead of this task's runnable.
     */
    void addTask(PrintTask printTask) {
        synchronized (taskMap) {

            if (!isConnecting.get()) {
                if (connection == null || !connection.isConnected()) {
                    init();
                }
            }
            PrintTaskRunnable runnable = new PrintTaskRunnable(printTask);
            taskMap.put(printTask.getId(), runnable);
            executor.execute(runnable);
        }
    }

    /**
     * A queued task is dropped from the map at once. A running one keeps its entry until its
     * runnable ends. Either way the task itself is cancelled.
     */
    void cancelTask(String id) {
        synchronized (taskMap) {
            PrintTaskRunnable runnable = taskMap.get(id);
            if (runnable != null) {
                if (executor.remove(runnable)) {
                    taskMap.remove(id);
                }
                runnable.printTask.cancel();
            }
            shouldDisconnect();
        }
    }

    private void removeTask(String id) {
        synchronized (taskMap) {
            taskMap.remove(id);
            shouldDisconnect();
        }
    }

    /**
     * Polls every 50 ms until any setup finishes, so a connection is never closed while it is
     * being created. A setup waiting for Bluetooth is released, as no job needs it any more.
     */
    private synchronized void disconnect() {
        while (isConnecting.get()) {
            if (latch != null) {
                latch.countDown();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Every caller holds the taskMap lock, so the size check and the close happen without tasks
     * being added in between.
     */
    private void shouldDisconnect() {
        if (taskMap.size() == 0) {
            disconnect();
        }
    }

    private class PrintTaskRunnable implements Runnable {
        PrintTask printTask;

        PrintTaskRunnable(PrintTask printTask) {
            this.printTask = printTask;
        }

        /**
         * removeTask() runs after printTask.run() returns. The last task to finish therefore
         * triggers closing the connection.
         */
        @Override
        public void run() {
            printTask.run(connection);
            removeTask(printTask.getId());
        }
    }
}
