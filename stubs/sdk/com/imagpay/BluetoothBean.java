// Stand-in for the imixpay-BL reader SDK: a reader found by the Bluetooth search.
package com.imagpay;

import android.bluetooth.BluetoothDevice;

public class BluetoothBean {
    private final BluetoothDevice device;

    public BluetoothBean(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
