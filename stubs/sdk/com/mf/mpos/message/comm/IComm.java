// Stand-in for the Mofang reader SDK: the link to the reader, over audio (CommAudio) or Bluetooth (CommBluetooth).
package com.mf.mpos.message.comm;

import android.content.Context;

public interface IComm {
    boolean connect(String address);

    void disconnect();

    int send(byte[] data, int index, int len);

    int available();

    int recv(byte[] data, int index, int len);

    void init(Context context);

    void destory();

    boolean isConnected();

    void clear();
}
