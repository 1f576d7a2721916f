// Stands in for the Newland card-reader SDK (ME30/ME11): hex helpers.
package com.newland.mtype.util;

public final class ISOUtils {
    private ISOUtils() {
    }

    /** Upper-case hex, two digits a byte. */
    public static String hexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    public static byte[] hex2byte(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
