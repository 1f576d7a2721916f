// Stands in for the Newland card-reader SDK (ME30/ME11): the ways a reader is connected.
package com.newland.mtype.conn;

public enum DeviceConnType {
    IM81CONNECTOR_V100, BLUETOOTH_V100, AUDIOPORT_V100
}
