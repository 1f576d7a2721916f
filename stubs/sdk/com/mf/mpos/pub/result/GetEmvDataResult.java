// Stand-in for the Mofang M60A/M60B reader SDK: the answer of one Controler call.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class GetEmvDataResult {
    public CommEnum.COMMRET commResult;
    public String pan;
    public byte[] track2;
    public String expiredate;
    public String pansn;
    public byte[] tlvData;
}
