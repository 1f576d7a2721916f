// Stand-in for the Mofang reader SDK's helpers.
package com.mf.mpos.util;

import com.mf.mpos.audio.MfAudioMisc;

/**
 * The first commit's MfAudioMisc holds traceHex, Sleep and getByteArray; this adds the TLV packer.
 */
public class Misc extends MfAudioMisc {
    /** Writes tag, BER length and data at off; returns the offset after them. */
    public static int packTlv(byte[] out, int off, byte[] tag, int tagLen, byte[] data, int dataLen) {
        System.arraycopy(tag, 0, out, off, tagLen);
        off += tagLen;
        if (dataLen > 0xFF) {
            out[off++] = (byte) 0x82;
            out[off++] = (byte) (dataLen >> 8);
        } else if (dataLen > 0x7F) {
            out[off++] = (byte) 0x81;
        }
        out[off++] = (byte) dataLen;
        System.arraycopy(data, 0, out, off, dataLen);
        return off + dataLen;
    }
}
