// Stand-in for the imixpay-BL reader SDK: the reader over Bluetooth LE.
package com.imagpay.ble;

import com.imagpay.BluetoothHandler;
import com.imagpay.SwipeHandler;

public class BleHandler extends SwipeHandler {
    public BleHandler(BluetoothHandler link) {
        super(link);
    }

    public void cancelConnect() {
        closeLink();
    }
}
