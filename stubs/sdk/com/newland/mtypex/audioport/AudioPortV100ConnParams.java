// Stands in for the Newland card-reader SDK (ME30/ME11): the reader on the phone's audio jack.
package com.newland.mtypex.audioport;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;

public class AudioPortV100ConnParams implements DeviceConnParams {
    @Override
    public DeviceConnType getConnectType() {
        return DeviceConnType.AUDIOPORT_V100;
    }
}
