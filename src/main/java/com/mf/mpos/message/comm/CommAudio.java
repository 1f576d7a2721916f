/*
 * Carries packets over the audio channel. Outgoing bytes are played through MfAudioTrack and
 * incoming bytes are taken from MfAudioRecord's shared queueData, so every method works on those
 * classes' static state. connect turns the key/value options parsed from the address string into
 * settings on both classes, then starts recording and playback. send, available, recv and clear
 * afterwards work against the queue.
 */
package com.mf.mpos.message.comm;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.audio.MfAudioTrack;
import com.mf.mpos.pub.ModelConnectInfo;

import java.util.Map;

public class CommAudio implements IComm {
    String TAG = "CommAudio";

    private String serror;

    private void getDecodeFlag(int[] flag) {
        String model = Build.MODEL;
        // Decode flags default to 1 and 0, and one specific device model gets 1 and 1. Only the
        // first two slots of the array are set here.
        flag[0] = 1;
        flag[1] = 0;
        if ("HUAWEI G750-T01".equals(model)) {
            flag[0] = 1;
            flag[1] = 1;
        }
    }

    public static Map<String, String> connectparse(String address) {
        return ModelConnectInfo.connectparse(address);
    }

    @Override
    public boolean connect(String address) {
        // If the link is already up, returns true at once and none of the options below are
        // applied.
        if (MfAudioTrack.isconnect()) {
            Log.w(TAG, "connect    MfAudioTrack.isconnect()");
            return true;
        }
        boolean save = false;
        int nBpsBase = 0;
        Map<String, String> c = connectparse(address);
        // Option values go through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException out of connect.
        if (c.containsKey("audiosave")) {
            save = c.get("audiosave").equals("1");
        }

        if (c.containsKey("setBpsBase")) {
            int value = Integer.parseInt(c.get("setBpsBase"));
            // setBpsBase is limited to 0 or 1; a value such as 5 falls back to 0.
            if (value < 0 || value > 1) {
                value = 0;
            }
            nBpsBase = value;
        }
        if (c.containsKey("sendleading")) {
            int value = Integer.parseInt(c.get("sendleading"));
            MfAudioTrack.sendleading = value;
        }
        if (c.containsKey("sendleading2")) {
            int value = Integer.parseInt(c.get("sendleading2"));
            MfAudioTrack.sendleading2 = value;
        }
        if (c.containsKey("nMaxVolume")) {
            int value = Integer.parseInt(c.get("nMaxVolume"));
            MfAudioTrack.nMaxVolume = value;
        }
        if (c.containsKey("nsendpacksize")) {
            int value = Integer.parseInt(c.get("nsendpacksize"));
            MfAudioTrack.sendpacklen = value;
        } else {
            MfAudioTrack.sendpacklen = 0;
        }

        int[] flag = new int[3];
        getDecodeFlag(flag);
        if (c.containsKey("dflag0")) {
            int value = Integer.parseInt(c.get("dflag0"));
            flag[0] = value;
        }
        if (c.containsKey("dflag1")) {
            int value = Integer.parseInt(c.get("dflag1"));
            flag[1] = value;
        }
        // All settings are applied before recording and playback start, and isconnect is read only
        // after a 100 ms pause.
        MfAudioRecord.setDecodeFlag(flag);
        MfAudioRecord.setBpsBase(nBpsBase);
        MfAudioRecord.startRecord(save, false);
        MfAudioTrack.powerOnPlay();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return MfAudioTrack.isconnect();
    }

    @Override
    public void disconnect() {
        MfAudioRecord.stopRecord();
        MfAudioTrack.isplaypoweron = false;

    }

    @Override
    public int send(byte[] senddata, int index, int len) {
        // Clears the recorder's header flag before playing a new frame. The requested slice is
        // copied into its own array, and the full len is always reported as sent.
        MfAudioRecord.recvheaderdata = false;
        byte[] frame = new byte[len];
        for (int i = 0; i < len; i++) {
            frame[i] = senddata[index + i];
        }
        MfAudioTrack.startPlay(frame);
        return len;


    }

    @Override
    public int available() {
        return MfAudioRecord.queueData.size();
    }

    @Override
    public int recv(byte[] recvdata, int index, int len) {
        // Takes up to len bytes from the queue and stops early when it runs dry; returns the count
        // actually copied, which may be 0.
        int i = 0;
        for (i = 0; i < len; i++) {
            if (MfAudioRecord.queueData.isEmpty()) {
                break;
            }
            recvdata[i + index] = MfAudioRecord.queueData.poll();
        }
        return i;
    }

    @Override
    public void init(Context ct) {
        MfAudioTrack.Init(ct);

    }


    @Override
    public void destory() {
        // Stops recording before releasing the track.
        disconnect();
        MfAudioTrack.destory();
    }

    @Override
    public boolean isConnected() {
        return MfAudioTrack.isconnect();
    }

    @Override
    public void clear() {
        // Drains the queue in 1024-byte chunks until it is empty, discarding the bytes.
        while (available() > 0) {
            byte[] bret = new byte[1024];
            recv(bret, 0, bret.length);
        }
    }

}
