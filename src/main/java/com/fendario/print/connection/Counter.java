/*
 * Reference-counts one Closeable. setObject closes any previous object and counts one user,
 * addCount adds users, and minusCount closes the object when the count reaches zero, waiting two
 * seconds first when the object is a BluetoothSocket.
 */
package com.fendario.print.connection;

import android.bluetooth.BluetoothSocket;

import com.fendario.print.Logger;

import java.io.Closeable;
import java.io.IOException;

class Counter<V extends Closeable> {
    private V object;
    private int count = 0;

    public void setObject(V object) {

        if (this.object != null) {
            try {
                this.object.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.object = object;
        // The count is incremented rather than reset, so replacing the object keeps earlier users
        // counted.
        count++;
    }

    public V getObject() {
        return object;
    }

    public int addCount() {
        return ++count;
    }


    public int minusCount() {
        // The count never goes below zero, and a call made at zero still reaches the close below.
        // Example: setObject then addCount gives 2, and two minusCount calls return 1 and then 0,
        // closing the object.
        count = count > 0 ? --count : count;
        if (count == 0) {
            if (object instanceof BluetoothSocket) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Logger.e("Counter", "", e);
                    // Restores the interrupt flag, and the close still runs afterward.
                    Thread.currentThread().interrupt();
                }
            }
            try {
                object.close();
                Logger.d("Counter", "close");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return count;
    }
}
