/*
 * Name and address of a found device. The constructor fills only the device fields; the printer
 * scan sets printerName and printerAddress itself.
 */
package com.android.hst.resources;

/**
 * 搜索到的蓝牙设备：读卡器用 deviceName/deviceAddress，打印机用 printerName/printerAddress。
 */
public class BluetoothDeviceContext {

    public String deviceName;
    public String deviceAddress;
    public String printerName;
    public String printerAddress;

    public BluetoothDeviceContext(String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }
}
