/*
 * Tests UsbConnection against a USB printer that Robolectric shadows. attachPrinter builds and
 * registers that device, and other tests reuse it. The test checks that only the requested slice
 * of a buffer reaches the bulk OUT endpoint.
 */
package com.fendario.print.connection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbConnectionTest {

    /** Attaches a printer with bulk IN and OUT endpoints, named /dev/bus/usb/001/002. */
    public static UsbDevice attachPrinter() {
        // Interface 0 of the printer class, with subclass 1 and protocol 2.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // 0x81 has the direction bit set, which makes it the bulk IN endpoint; 0x01 is bulk OUT,
        // and both take 512-byte packets.
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720, 0, 0, 0,
                "maker", "printer", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // Registering the device with permission granted lets UsbConnection open it without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Test
    public void sendsTheSliceAsked() throws Exception {
        UsbConnection c = new UsbConnection(RuntimeEnvironment.getApplication(), attachPrinter());
        assertTrue(c.connect());
        // Offset 2 and length 3 select the bytes 3, 4 and 5, and send returns the count written.
        assertEquals(3, c.send(new byte[]{1, 2, 3, 4, 5, 6}, 2, 3));
        byte[] got = new byte[3];
        // getLock yields the device connection here, and its shadow keeps what bulk transfers
        // wrote, so reading three bytes shows exactly the slice that was sent.
        shadowOf((UsbDeviceConnection) c.getLock()).readOutgoingData(got);
        assertArrayEquals(new byte[]{3, 4, 5}, got);
    }
}
