// Stands in for the M60B Bluetooth library's phone-model quirks: no fixed RFCOMM channel or secure socket needed here.
package com.newwmlab.bluetoothconn;

import android.os.Build;
import android.util.Log;

public final class DeviceDependency {
    private DeviceDependency() {
    }

    public static boolean shouldUseFixChannel() {
        return false;
    }

    public static boolean shouldUseSecure() {
        return false;
    }

    public static void Print() {
        Log.i("DeviceDependency", Build.MANUFACTURER + " " + Build.MODEL + ": no fixed channel, no secure socket");
    }
}
