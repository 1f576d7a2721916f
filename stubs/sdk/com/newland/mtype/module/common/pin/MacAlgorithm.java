// Stands in for the Newland card-reader SDK (ME30/ME11): the MAC algorithms of the reader.
package com.newland.mtype.module.common.pin;

public enum MacAlgorithm {
    MAC_ECB
}
