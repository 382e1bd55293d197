/*
 * Reads the attached devices from UsbManager and opens one once the app has permission. Without
 * permission, openDevice sends the system permission request and returns null, so the caller has
 * to call it again after the user answers.
 */
package com.fendario.print.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

public class UsbUtils {

    private static final String ACTION_USB_PERMISSION = "com.fendario.print.USB_PERMISSION";

    /**
     * The attached USB devices, keyed by device name.
     */
    public static HashMap<String, UsbDevice> getDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Empty when nothing is attached.
        return manager.getDeviceList();
    }

    /**
     * The opened device, or null when there is no permission yet, which is then asked for.
     */
    public static UsbDeviceConnection openDevice(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!manager.hasPermission(device)) {
            // The answer comes back as a broadcast with this action, limited to this app's
            // package.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            return null;
        }
        return manager.openDevice(device);
    }
}
