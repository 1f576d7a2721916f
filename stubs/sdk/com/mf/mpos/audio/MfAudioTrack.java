// Stand-in for the Mofang reader SDK's audio player.
package com.mf.mpos.audio;

import android.content.Context;
import android.util.Log;

/**
 * The stand-in reader answers in-process (Controler), so no frame is played: the power tone marks the audio reader
 * as connected until CommAudio.disconnect clears it.
 */
public class MfAudioTrack {
    public static int sendleading = 200;
    public static int sendleading2 = 200;
    public static int nMaxVolume = 100;
    public static int sendpacklen = 0;
    public static boolean isplaypoweron = false;

    public static void Init(Context context) {
        MfAudioMisc.init(context);
    }

    public static boolean isconnect() {
        return isplaypoweron;
    }

    public static void powerOnPlay() {
        isplaypoweron = true;
    }

    public static void startPlay(byte[] frame) {
        Log.d("MfAudioTrack", "frame of " + frame.length + " bytes to the reader");
    }

    public static void destory() {
        isplaypoweron = false;
    }
}
