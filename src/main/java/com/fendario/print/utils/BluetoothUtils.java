/*
 * openBluetooth registers a one-shot receiver for adapter state changes and then asks the adapter
 * to turn on. Whichever sees the adapter on first, the receiver or the immediate check,
 * unregisters the receiver and calls the listener. Only one receiver is kept at a time, in static
 * fields, so a new openBluetooth call drops the previous listener without calling it. Looking up a
 * device by address goes straight to the default adapter.
 */
package com.fendario.print.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The default Bluetooth adapter: whether it is on, turning it on, and its devices.
 */
@SuppressLint("MissingPermission")
public class BluetoothUtils {

    public interface StateChangeListener {
        void state(boolean on);
    }

    /**
     * The application context that registered the receiver, kept so that cancelStateListener
     * unregisters from that same context.
     */
    private static Context context;
    private static BroadcastReceiver receiver;

    public static boolean isEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Also false on a device that has no Bluetooth adapter.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the adapter to turn on; the listener hears state(true) once it is on.
     */
    public static synchronized void openBluetooth(Context context, StateChangeListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            // Without an adapter the listener is never called.
            return;
        }
        cancelStateListener();
        BluetoothUtils.context = context.getApplicationContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    cancelStateListener();
                    listener.state(true);
                }
            }
        };
        BluetoothUtils.context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // An adapter may be on as soon as enable() returns, with no state change sent
        if (adapter.enable() && adapter.isEnabled()) {
            cancelStateListener();
            listener.state(true);
        }
    }

    public static synchronized void cancelStateListener() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public static BluetoothDevice getBluetoothDevice(String address) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }
}
