// Stands in for the Newland card-reader SDK (ME30/ME11): how the card reader treats the cards it is opened for.
package com.newland.mtype.module.common.cardreader;

public enum CardRule {
    UN_ALLOW_LOWER
}
