// Stand-in for the Itron I21B reader SDK: told about found readers and about the link to the reader going down.
package com.itron.android.bluetooth;

public interface DeviceSearchListener {
    void discoverOneDevice(DeviceInfo devInfo);

    void discoverComplete();

    void disConnected();
}
