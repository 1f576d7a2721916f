// Stand-in for the imixpay-BL reader SDK: the kind of Bluetooth link to the reader.
package com.imagpay.enums;

public enum BluetoothType { BLE, SPP }
