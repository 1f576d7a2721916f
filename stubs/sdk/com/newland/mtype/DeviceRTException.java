// Stands in for the Newland card-reader SDK (ME30/ME11): an error the reader reports.
package com.newland.mtype;

public class DeviceRTException extends RuntimeException {
    public DeviceRTException(String message) {
        super(message);
    }
}
