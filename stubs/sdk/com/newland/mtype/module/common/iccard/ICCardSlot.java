// Stands in for the Newland card-reader SDK (ME30/ME11): a chip-card slot.
package com.newland.mtype.module.common.iccard;

public enum ICCardSlot {
}
