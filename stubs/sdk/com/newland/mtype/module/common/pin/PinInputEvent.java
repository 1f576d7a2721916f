// Stands in for the Newland card-reader SDK (ME30/ME11): the PIN a person typed on the reader, as a PIN block.
package com.newland.mtype.module.common.pin;

public class PinInputEvent {
    private final byte[] encrypPin;

    public PinInputEvent(byte[] encrypPin) {
        this.encrypPin = encrypPin;
    }

    /** The 8-byte PIN block under the PIN key; all zeros when no PIN was typed. */
    public byte[] getEncrypPin() {
        return encrypPin;
    }
}
