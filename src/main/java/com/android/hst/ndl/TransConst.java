package com.android.hst.ndl;

import java.util.Arrays;
import java.util.List;

/** What every ISO 8583 message the terminal sends shares. */
public class TransConst {
    /**
     * TPDU (id 60, destination and source 0000) and the 6-byte message header, as hex. With the
     * 2-byte length before it, these are the 13 bytes that the MAC skips.
     */
    public static final String header = "6000000000" + "602200000000";

    /** A primary bitmap only (fields 1 to 64); ISOMsg.pack() sets the bits of the fields set. */
    public static final int bitMap = 64;

    /** The EMV tags of the chip data in field 55, in this order. */
    public static final List<Integer> L_55TAGS = Arrays.asList(0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A,
            0x9C, 0x9F02, 0x5F2A, 0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x9F1E, 0x84,
            0x9F09, 0x9F41);
}
