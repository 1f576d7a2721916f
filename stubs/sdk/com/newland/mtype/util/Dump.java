// Stands in for the Newland card-reader SDK (ME30/ME11): a printable dump of bytes.
package com.newland.mtype.util;

public final class Dump {
    private Dump() {
    }

    /** Hex bytes, 16 a line, each line led by its offset. */
    public static String getHexDump(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i % 16 == 0) {
                sb.append(i == 0 ? "" : "\n").append(String.format("%04X:", i));
            }
            sb.append(String.format(" %02X", b[i]));
        }
        return sb.toString();
    }
}
