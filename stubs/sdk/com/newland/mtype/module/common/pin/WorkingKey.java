// Stands in for the Newland card-reader SDK (ME30/ME11): a working key, by its index in the reader.
package com.newland.mtype.module.common.pin;

public class WorkingKey {
    private final int index;

    public WorkingKey(int index) {
        this.index = index;
    }
}
