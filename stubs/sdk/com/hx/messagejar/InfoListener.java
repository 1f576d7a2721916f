// Stand-in for the hx message plug-in: receives the text the plug-in hands back.
package com.hx.messagejar;

public interface InfoListener {
    void returnStr(String str);
}
