// Stands in for the Newland card-reader SDK (ME30/ME11): the ways a card can be read: stripe, chip, contactless.
package com.newland.mtype.module.common.cardreader;

public enum OpenCardType {
    SWIPER, ICCARD, ACARD
}
