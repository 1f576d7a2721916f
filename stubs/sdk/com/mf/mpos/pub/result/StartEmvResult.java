// Stand-in for the Mofang M60A/M60B reader SDK: the answer of one Controler call.
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class StartEmvResult {
    public CommEnum.COMMRET commResult;
    public CommEnum.STARTEMVRESULT execResult;
    public boolean onlinePinInput;
}
