// Stand-in for the Itron I21 audio reader SDK: the reader on the audio jack.
package com.itron.cswiper4;

import android.content.Context;

import reader.stub.Card;
import reader.stub.Keys;

/**
 * It reads the presented card (reader.stub.Card) and keeps its keys in reader.stub.Keys; its serial number is
 * -Dreader.sn (default MPOS000000000001).
 */
public class CSwiper {
    private static CSwiper instance;
    private volatile CSwiperStateChangedListener listener;

    private CSwiper() {
    }

    public static synchronized CSwiper GetInstance(Context context, CSwiperStateChangedListener listener) {
        if (instance == null) {
            instance = new CSwiper();
        }
        instance.listener = listener;
        return instance;
    }

    public String getKSN() {
        return System.getProperty("reader.sn", "MPOS000000000001");
    }

    /** Each key: 32 hex under the master key, then its 8-hex check value. */
    public boolean RenewKey(String tpk, String tak, String tdk) {
        return load(Keys.Kind.PIN, tpk) && load(Keys.Kind.MAC, tak) && load(Keys.Kind.TRACK, tdk);
    }

    private static boolean load(Keys.Kind kind, String key) {
        return Keys.load(kind, Keys.hex(key.substring(0, 32)), Keys.hex(key.substring(32, 40)));
    }

    /** Waits for the card on a thread of the reader's own and reports it to the listener. */
    public void startCSwiper(long amountFen) {
        final CSwiperStateChangedListener l = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Card c = Card.current();
                l.onWaitingForCardSwipe();
                if (!c.answers()) {
                    l.onTimeout();
                    return;
                }
                if (c.isIc()) {
                    l.EmvOperationWaitiing();
                } else {
                    l.onCardSwipeDetected();
                }
                if (listener != l) {
                    return;
                }
                String t2 = c.track2();
                String t3 = c.track3() == null ? "" : c.track3();
                String pan = c.pan();
                String masked = pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
                l.onDecodeCompleted("", getKSN(), t2 + t3, 0, t2.length(), t3.length(), "", masked, pan, c.expiry(), "",
                        "", c.isIc() ? 1 : 0, c.sequenceNo() == null ? null : c.sequenceNo().getBytes(),
                        c.isIc() ? Keys.hex(c.icData()) : null);
            }
        }).start();
    }

    /** Stops waiting for the card: a read under way reports nothing more. */
    public void stopCSwiper() {
        listener = null;
    }

    /** Releases the reader; the next GetInstance makes a new one. */
    public void deleteCSwiper() {
        synchronized (CSwiper.class) {
            instance = null;
        }
    }

    /** The PIN block (hex) of a PIN typed in the app. */
    public String encryptPin(String pin, String pan) {
        return Keys.hex(Keys.pinBlock(pin, pan));
    }

    public String calcMac(String hex) {
        return Keys.hex(Keys.mac(Keys.hex(hex)));
    }
}
