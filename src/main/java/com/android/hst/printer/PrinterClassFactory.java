package com.android.hst.printer;

import android.content.Context;
import android.os.Handler;

/** Makes the printer of a type; 0, the only type there is, is a Bluetooth printer. */
public class PrinterClassFactory {

    public static PrinterClass create(int type, Context context, Handler stateHandler,
            Handler deviceHandler) {
        if (type == 0) {
            return new BlueToothService(context, stateHandler, deviceHandler);
        }
        return null;
    }
}
