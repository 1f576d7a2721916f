// Stand-in for the Mofang M60A/M60B reader SDK: the answer of one Controler call.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ReadMagcardResult {
    public CommEnum.COMMRET commResult;
    public byte[] sTrack2;
    public byte[] sTrack3;
    public byte[] serviceCode;
    public String sPan;
    public String sExpData;
}
