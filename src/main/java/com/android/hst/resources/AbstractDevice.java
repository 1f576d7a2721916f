/*
 * Base for a card-reader device that subclasses connect and disconnect, and whose DeviceController
 * they supply.
 */
package com.android.hst.resources;

import com.android.hst.controller.DeviceController;

/**
 * 蓝牙读卡设备：连接、断开，并交出操作设备的控制器。
 */
public abstract class AbstractDevice {

    public abstract void connectDevice();

    public abstract void disconnect();

    public abstract DeviceController getController();

    public abstract boolean isControllerAlive();

    public abstract void initController();
}
