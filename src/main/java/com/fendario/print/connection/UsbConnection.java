/*
 * Talks to a USB device through Android's host API. connect opens the device via UsbUtils, takes
 * its first interface, picks a bulk IN and a bulk OUT endpoint and claims the interface, and only
 * then marks the connection live. send splits a write into chunks of bulk transfers, while read
 * performs one bulk transfer; both use the shared timeout and return -1 when no connection was
 * ever opened. disconnect releases the interface and closes the connection, and getLock exposes
 * that connection object.
 */
package com.fendario.print.connection;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.fendario.print.utils.UsbUtils;

public class UsbConnection implements IConnection {

    private Context context;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    /**
     * Milliseconds allowed for each bulk transfer in send and read; setTimeout affects only later
     * transfers.
     */
    private int timeout = 5000;

    private UsbEndpoint endpointIn = null;
    private UsbEndpoint endpointOut = null;
    private boolean isConnected = false;

    public UsbConnection(Context context, UsbDevice device) {
        this.context = context;
        this.device = device;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * @param data 原始数据
     * @param len  要打印的长度
     * @return 已发送的长度，失败返回 -1
     */
    @Override
    public int send(byte[] data, int o, int len) {
        if (connection != null) {

            int writeLen = 0;
            int c = 0;
            //max 16384 byte

            int maxPacketLen = 16384;
            // Each pass sends at most 16384 bytes and advances by the count bulkTransfer reports.
            // For example, len 40000 goes out as 16384, 16384 and 7232 when every chunk is fully
            // written.
            while (writeLen < len) {
                int maxLen = len - writeLen;
                if (maxLen > maxPacketLen) {
                    maxLen = maxPacketLen;// 分包发送
                }
                // Reads from data starting at o + writeLen, so each chunk continues where the last
                // one stopped.
                c = connection.bulkTransfer(endpointOut, data, o + writeLen, maxLen, timeout);
                // A negative transfer stops the loop, and the method returns -1 even if earlier
                // chunks were sent.
                if (c < 0) {
                    break;
                }
                writeLen += c;
            }

            // When len is 0 the loop is skipped and c stays 0, so the method returns 0.
            if (c >= 0) {
                return writeLen;
            } else {
                return -1;
            }
        }
        return -1;
    }


    @Override
    public int read(byte[] data, int off, int len) {

        if (connection != null) {
            // A single transfer with no chunking, returning bulkTransfer's byte count or its
            // negative error.
            return connection.bulkTransfer(endpointIn, data, off, len, timeout);
        }
        return -1;
    }

    @Override
    public boolean connect() {

        connection = UsbUtils.openDevice(context, device);
        if (connection != null) {

            if (device.getInterfaceCount() > 0) {
                usbInterface = device.getInterface(0); // 选择第一个usbInterface
            } else {
                // A device with no interfaces throws here instead of returning false.
                throw new RuntimeException("Usb interface count == 0");
            }
            int epCount = usbInterface.getEndpointCount();
            // look for endpoint
            for (int i = 0; i < epCount; ++i) {
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                // Only bulk endpoints are kept, and if several match one direction, the last one
                // found wins.
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (UsbConstants.USB_DIR_IN == ep.getDirection()) {

                        endpointIn = ep;
                    } else if (UsbConstants.USB_DIR_OUT == ep.getDirection()) {
                        endpointOut = ep;
                    }
                }
            }
            // Both directions are required, because send writes to endpointOut and read uses
            // endpointIn.
            if (endpointIn == null || endpointOut == null) {
                return false;
            }

            // force true lets Android detach a kernel driver holding the interface. isConnected
            // turns true only once the claim succeeds.
            if (!connection.claimInterface(usbInterface, true)) {
                return false;
            }
            isConnected = true;
            return true;
        }
        return false;
    }

    public int controlTransfer(int requestType, int request,
                               int value, int index,
                               byte[] buffer, int length) {

        if (connection != null) {
            // Passes a timeout of 0 instead of the timeout field, and returns -1 before connect
            // has opened a device.
            return connection.controlTransfer(requestType,
                    request, value, index, buffer, length, 0);
        }
        return -1;

    }

    @Override
    public void disconnect() {

        if (connection != null) {
            // Releases the interface claimed in connect before closing the connection; isConnected
            // is cleared only when a connection exists.
            connection.releaseInterface(usbInterface);
            connection.close();
            isConnected = false;
        }

    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public Object getLock() {
        // Returns null until connect opens a device.
        return connection;
    }


}
