// Stand-in for the Itron I21B reader SDK: a reader found by a search.
package com.itron.android.bluetooth;

public class DeviceInfo {
    public String name;
    public String identifier;
}
