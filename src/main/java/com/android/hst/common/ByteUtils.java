/*
 * Converts a hexadecimal string to bytes, two characters per byte.
 */
package com.android.hst.common;

import org.jpos.iso.ISOUtil;

public class ByteUtils {
    /** "0A1B" gives {0x0A, 0x1B}. */
    public static byte[] hexString2ByteArray(String hex) {
        return ISOUtil.hex2byte(hex);
    }
}
