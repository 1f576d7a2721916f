// Stands in for the Newland card-reader SDK (ME30/ME11): how the app reaches a reader.
package com.newland.mtype.conn;

public interface DeviceConnParams {
    DeviceConnType getConnectType();
}
