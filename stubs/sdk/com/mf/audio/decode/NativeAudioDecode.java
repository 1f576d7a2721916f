// Stand-in for the Mofang reader SDK's native audio decoder.
package com.mf.audio.decode;

/**
 * The stand-in reader answers in-process (Controler), not over audio, so the recorded samples never hold a frame
 * and none is decoded.
 */
public class NativeAudioDecode {
    private static final byte[] VERSION = "stand-in\0".getBytes();

    public static void lib_ver(byte[] out) {
        System.arraycopy(VERSION, 0, out, 0, Math.min(VERSION.length, out.length));
    }

    public static void decode_mode_init(int funcType, int bpsBase) {
    }

    /** Returns 1 when a frame header is found; the decoded bytes go to out, their count to outCount[0]. */
    public static int decode_mode_proc(int funcType, short[] wav, int wavCount, byte[] out, int[] outCount) {
        outCount[0] = 0;
        return 0;
    }
}
