// Stand-in for the imixpay-BL reader SDK: what the reader reports about the card.
package com.imagpay.enums;

public enum CardDetected { INSERTED, REMOVED, SWIPED }
