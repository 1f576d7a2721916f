// Stand-in for the imixpay-BL reader SDK: the link to the reader and its events.
package com.imagpay;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.imagpay.ble.BleHandler;
import com.imagpay.enums.BluetoothType;
import com.imagpay.enums.CardDetected;
import com.imagpay.enums.PinPadEvent;
import com.imagpay.spp.SppHandler;

import java.io.IOException;
import java.util.UUID;

import reader.stub.Card;

/**
 * Searches with the system's Bluetooth discovery, connects to the reader the app picks (serial port, or GATT for an
 * LE-only device) and reports the presented card (reader.stub.Card).
 */
public abstract class BluetoothHandler {
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Context context;
    private final Settings settings = new Settings(this);
    private final BleHandler ble = new BleHandler(this);
    private final SppHandler spp = new SppHandler(this);
    private BluetoothType type;
    private BluetoothSocket socket;
    private BluetoothGatt gatt;
    private boolean debug;
    private boolean searching;

    public BluetoothHandler(Context context) {
        this.context = context;
    }

    public abstract void findReader(BluetoothBean bean);

    public abstract void cardDetected(CardDetected status);

    public abstract void connected(BluetoothType type);

    public abstract void disconnect();

    public abstract void finishedDiscovery();

    public abstract void parseData(String data);

    public abstract void startedDiscovery();

    public abstract void pinPad(PinPadEvent event);

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public BleHandler shareBleInstance() {
        return ble;
    }

    public SppHandler shareSppInstance() {
        return spp;
    }

    public Settings shareSettingsInstance() {
        return settings;
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() || gatt != null;
    }

    private final BroadcastReceiver search = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    findReader(new BluetoothBean(device));
                }
            } else {
                stopSearch();
                finishedDiscovery();
            }
        }
    };

    public void startDiscovery() {
        stopSearch();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(search, filter);
        searching = true;
        startedDiscovery();
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    private void stopSearch() {
        if (searching) {
            searching = false;
            context.unregisterReceiver(search);
        }
    }

    /** Blocks until the link is up, then calls connected(type) on the caller's thread. */
    public void connect(BluetoothBean bean) {
        close();
        BluetoothDevice device = bean.getDevice();
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            type = BluetoothType.BLE;
            gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            });
        } else {
            type = BluetoothType.SPP;
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP);
                socket.connect();
            } catch (IOException e) {
                Log.e("BluetoothHandler", "connect " + device.getAddress() + ": " + e.getMessage());
                close();
                disconnect();
                return;
            }
        }
        connected(type);
    }

    void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e("BluetoothHandler", "close: " + e.getMessage());
        }
        if (gatt != null) {
            gatt.close();
        }
        socket = null;
        gatt = null;
    }

    SwipeHandler handler() {
        return type == BluetoothType.BLE ? ble : spp;
    }

    /** The reader, holding its keys, reports the presented card from a thread of its own. */
    void awaitCard() {
        final Card card = Card.current();
        if (!card.answers()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler().card = card;
                if (debug) {
                    Log.d("BluetoothHandler", "card " + (card.isIc() ? "inserted" : "swiped"));
                }
                cardDetected(card.isIc() ? CardDetected.INSERTED : CardDetected.SWIPED);
            }
        }).start();
    }

    public void onDestory() {
        stopSearch();
        close();
    }
}
