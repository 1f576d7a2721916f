// Stand-in for the Itron I21B reader SDK: told what the reader is waiting for while it works.
package com.itron.protol.android;

public interface CommunicationListener {
    void onTimeout();

    void onError(int code, String msg);

    void onWaitingcard();

    void onWaitingPin();

    void onWaitingOper();

    void onShowMessage(String msg);

    void onICWaitingOper();
}
