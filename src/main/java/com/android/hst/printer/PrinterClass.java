package com.android.hst.printer;

import android.content.Context;

import com.android.hst.resources.BluetoothDeviceContext;

import java.util.List;

/**
 * A receipt printer. State changes go to the state handler: SCANING_STATE and STATE_SCAN_STOP
 * around a scan, MESSAGE_STATE_CHANGE with arg1 = STATE_CONNECTING, STATE_CONNECTED then
 * CONNECT_SUCCESS, or LOSE_CONNECT, MESSAGE_WRITE after a print, MESSAGE_READ with the bytes the
 * printer sent. Each device found goes to the device handler as what 1 with a
 * BluetoothDeviceContext.
 */
public interface PrinterClass {

    int STATE_NONE = 0;
    int MESSAGE_READ = 2;
    int STATE_CONNECTING = 2;
    int MESSAGE_WRITE = 3;
    int STATE_CONNECTED = 3;
    int LOSE_CONNECT = 4;
    int CONNECT_SUCCESS = 5;
    int SCANING_STATE = 7;
    int STATE_SCAN_STOP = 8;
    int MESSAGE_STATE_CHANGE = 11;
    int MESSAGE_DEVICE_FOUND = 1;

    boolean IsOpenBluetooth();

    boolean RequestToOpenBluetooth(Context context);

    void scan();

    void stopScan();

    List<BluetoothDeviceContext> getDeviceList();

    void connect(String mac);

    void disconnect();

    boolean printText(String text);

    int getState();

    void setState(int state);
}
