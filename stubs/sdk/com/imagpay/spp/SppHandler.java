// Stand-in for the imixpay-BL reader SDK: the reader over the Bluetooth serial port profile.
package com.imagpay.spp;

import com.imagpay.BluetoothHandler;
import com.imagpay.SwipeHandler;

public class SppHandler extends SwipeHandler {
    public SppHandler(BluetoothHandler link) {
        super(link);
    }

    public void close() {
        closeLink();
    }
}
