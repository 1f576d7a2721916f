// Stand-in for the Mofang reader SDK's helpers: bytes as hex for the logs.
package com.mf.mpos.util;

public class MFUtils {
    public static String printHex(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X ", data[i]));
        }
        return sb.toString();
    }
}
