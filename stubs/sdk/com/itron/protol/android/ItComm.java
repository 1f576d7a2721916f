// Stand-in for the Itron I21B reader SDK: the command link to the reader.
package com.itron.protol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.itron.android.bluetooth.DeviceSearchListener;

import java.io.IOException;
import java.util.UUID;

import reader.stub.Card;
import reader.stub.Keys;

/**
 * Over Bluetooth (serial port profile). The reader reads the presented card (reader.stub.Card), takes the PIN on its
 * keypad (Card.pin) and keeps its keys in reader.stub.Keys; its serial number is -Dreader.sn (default
 * MPOS000000000001).
 */
public class ItComm {
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final CommunicationListener listener;
    private final DeviceSearchListener searchListener;
    private BluetoothSocket socket;

    /** What the reader read from the card; icData (TLV hex) only for a chip card. */
    public static class CardInfo {
        public String pan, track2, track3, expiry, sequenceNo, icData;
    }

    public ItComm(CommunicationListener listener, DeviceSearchListener searchListener) {
        this.listener = listener;
        this.searchListener = searchListener;
    }

    /** 0 once the link to the reader at the address is up, -1 otherwise. */
    public int open(String address) {
        release();
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP);
            socket.connect();
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            socket = null;
            listener.onError(-1, "" + e.getMessage());
            return -1;
        }
    }

    private boolean linked() {
        if (socket == null) {
            listener.onError(-2, "设备未连接");
        }
        return socket != null;
    }

    public String getKsn() {
        return linked() ? System.getProperty("reader.sn", "MPOS000000000001") : null;
    }

    /** Each key: 32 hex under the master key, then its 8-hex check value. */
    public boolean renewKey(String tpk, String tak, String tdk) {
        return linked() && load(Keys.Kind.PIN, tpk) && load(Keys.Kind.MAC, tak) && load(Keys.Kind.TRACK, tdk);
    }

    private static boolean load(Keys.Kind kind, String key) {
        return Keys.load(kind, Keys.hex(key.substring(0, 32)), Keys.hex(key.substring(32, 40)));
    }

    /** Waits for the card; null on a time-out. */
    public CardInfo readCard(long amountFen) {
        Card c = Card.current();
        if (!linked()) {
            return null;
        }
        listener.onWaitingcard();
        if (!c.answers()) {
            listener.onTimeout();
            return null;
        }
        if (c.isIc()) {
            listener.onICWaitingOper();
        }
        CardInfo info = new CardInfo();
        info.pan = c.pan();
        info.track2 = c.track2();
        info.track3 = c.track3();
        info.expiry = c.expiry();
        info.sequenceNo = c.sequenceNo();
        info.icData = c.icData();
        return info;
    }

    /** The PIN typed on the reader's keypad as a PIN block (hex), "" when none is typed; null on a time-out. */
    public String inputPin(String pan) {
        Card c = Card.current();
        if (!linked()) {
            return null;
        }
        listener.onWaitingPin();
        if (!c.answers()) {
            listener.onTimeout();
            return null;
        }
        return c.pin() == null ? "" : Keys.hex(Keys.pinBlock(c.pin(), pan));
    }

    public String mac(String hex) {
        return linked() ? Keys.hex(Keys.mac(Keys.hex(hex))) : null;
    }

    /** Closes the link; the search listener hears that it went down. */
    public void release() {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            listener.onError(-3, "" + e.getMessage());
        }
        socket = null;
        if (searchListener != null) {
            searchListener.disConnected();
        }
    }
}
