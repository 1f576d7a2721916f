// Stands in for the Newland card-reader SDK (ME30/ME11): a listener for the reader's events.
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<T> {
    /** The handler onEvent is posted through; null: called on the reader's thread. */
    Handler getUIHandler();

    void onEvent(T event, Handler handler);
}
