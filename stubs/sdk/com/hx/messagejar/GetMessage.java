// Stand-in for the hx message plug-in: hands back the handset's maker and model, the text the app sends as field 63.
package com.hx.messagejar;

import android.content.Context;
import android.os.Build;

public class GetMessage {
    public void getTest(Context context, InfoListener listener) {
        listener.returnStr(Build.MANUFACTURER + " " + Build.MODEL);
    }
}
