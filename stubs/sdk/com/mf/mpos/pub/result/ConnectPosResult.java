// Stand-in for the Mofang M60A/M60B reader SDK: the answer of one Controler call.
package com.mf.mpos.pub.result;

public class ConnectPosResult {
    public boolean bConnected;
}
