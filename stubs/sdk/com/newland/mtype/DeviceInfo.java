// Stands in for the Newland card-reader SDK (ME30/ME11): what the reader tells about itself.
package com.newland.mtype;

public class DeviceInfo {
    private final String sn;

    public DeviceInfo(String sn) {
        this.sn = sn;
    }

    /** The reader's serial number. */
    public String getSN() {
        return sn;
    }
}
