// Stand-in for the Mofang reader SDK: a reply frame, or one of MessageComm's negative TRANSERROR codes.
package com.mf.mpos.message;

import com.mf.mpos.pub.CommEnum;

public class MessageRecv {
    private final int len;

    public MessageRecv(byte[] data, int len) {
        this.len = len;
    }

    public CommEnum.COMMRET getCommRet() {
        return len < 0 ? MessageComm.convertBluetoothCommErr(len) : CommEnum.COMMRET.NOERROR;
    }
}
