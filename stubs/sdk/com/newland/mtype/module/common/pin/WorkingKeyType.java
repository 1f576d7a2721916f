// Stands in for the Newland card-reader SDK (ME30/ME11): the kinds of working key the reader holds.
package com.newland.mtype.module.common.pin;

public enum WorkingKeyType {
    PININPUT, MAC
}
