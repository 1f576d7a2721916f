/*
 * Drives a Bluetooth printer in three stages. scan gathers bonded and discovered devices into the
 * shared static deviceList. connect opens the socket on a daemon thread that then reads until the
 * link ends, and printText writes each job on a daemon thread of its own. Progress goes out as
 * Handler messages: scan state goes straight to the state handler, connection changes go as
 * MESSAGE_STATE_CHANGE with the state in arg1, and new devices go to the device handler. The
 * volatile state, and the socket and out pair guarded by this object's lock, are shared between
 * callers, the main looper and the worker threads.
 */
package com.android.hst.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.hst.resources.BluetoothDeviceContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A Bluetooth receipt printer on the serial port profile: finds printers, connects an RFCOMM
 * socket and writes the text as GBK, after ESC @ (reset the printer).
 */
public class BlueToothService implements PrinterClass {

    private static final String TAG = "BlueToothService";
    /**
     * The standard serial port profile UUID, used to create the connect socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Put in front of every job so that each job starts from a reset printer.
     */
    private static final byte[] INIT = { 0x1B, 0x40 };
    /** A scan that the adapter does not end by itself stops after this long. */
    private static final long SCAN_TIME = 12000;

    /** The printers found, bonded ones first. */
    public static List<BluetoothDeviceContext> deviceList = new ArrayList<BluetoothDeviceContext>();

    private final Context context;
    private final Handler stateHandler;
    private final Handler deviceHandler;
    /**
     * Posts the scan timeout on the main thread, whatever thread scan was called from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null on a device without Bluetooth, which IsOpenBluetooth, scan and stopScan check first.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Volatile because the connect thread, the main thread and callers all read and write it
     * without one common lock.
     */
    private volatile int state = STATE_NONE;
    /**
     * Set together with out under this object's lock once a connection succeeds, and cleared
     * together by disconnect or lose; a null out is how printText knows that no printer is
     * connected.
     */
    private BluetoothSocket socket;
    private OutputStream out;
    /**
     * Lets repeated scans register the receiver once, and lets stopScan unregister only a receiver
     * that was registered, since unregistering an unknown receiver throws.
     */
    private boolean receiverRegistered = false;

    /**
     * Ends a scan that has not finished by itself after SCAN_TIME; it is removed again when the
     * scan ends or a connect starts.
     */
    private final Runnable stopScanTask = new Runnable() {

        @Override
        public void run() {
            finishScan();
        }
    };

    /**
     * Registered by scan and unregistered by stopScan; it feeds each discovered device to found
     * and ends the scan when discovery finishes.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                found((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                finishScan();
            }
        }
    };

    /**
     * stateHandler gets the scan and connection state; deviceHandler gets one message for each
     * newly found device.
     */
    public BlueToothService(Context context, Handler stateHandler, Handler deviceHandler) {
        this.context = context;
        this.stateHandler = stateHandler;
        this.deviceHandler = deviceHandler;
    }

    @Override
    public boolean IsOpenBluetooth() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public boolean RequestToOpenBluetooth(Context context) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // True means only that the request was sent; the user may still refuse to turn Bluetooth
        // on.
        return true;
    }

    @Override
    public void scan() {
        if (adapter == null) {
            return;
        }
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
        state = SCANING_STATE;
        stateHandler.obtainMessage(SCANING_STATE).sendToTarget();
        // Bonded devices are added before discovery starts, which is what puts them first in the
        // list.
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                found(device);
            }
        }
        // Cancelling first ends any discovery already running, so that this scan starts a fresh
        // one.
        adapter.cancelDiscovery();
        adapter.startDiscovery();
        // Repeated scans share one timeout counted from the latest call: a scan at 0 s and another
        // at 5 s stop at 17 s.
        mainHandler.removeCallbacks(stopScanTask);
        mainHandler.postDelayed(stopScanTask, SCAN_TIME);
    }

    @Override
    public void stopScan() {
        mainHandler.removeCallbacks(stopScanTask);
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        // Only a scan state is cleared, so a connection in progress keeps its state; unlike
        // finishScan, no STATE_SCAN_STOP is sent.
        if (state == SCANING_STATE) {
            state = STATE_NONE;
        }
    }

    @Override
    public List<BluetoothDeviceContext> getDeviceList() {
        // Returns the static list itself, so every instance adds to the same list and callers see
        // later additions.
        return deviceList;
    }

    @Override
    public void connect(final String mac) {
        mainHandler.removeCallbacks(stopScanTask);
        state = STATE_CONNECTING;
        // Discovery is stopped before connecting because an active discovery slows a Bluetooth
        // connection.
        adapter.cancelDiscovery();
        sendState(STATE_CONNECTING);
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    // s.connect blocks, which is why this work runs on its own thread.
                    s = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    // The socket is published only after connect succeeded, so printText never
                    // gets the stream of an unconnected socket.
                    synchronized (BlueToothService.this) {
                        socket = s;
                        out = s.getOutputStream();
                    }
                    state = STATE_CONNECTED;
                    sendState(STATE_CONNECTED);
                    sendState(CONNECT_SUCCESS);
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[256];
                    int read;
                    // The thread stays on as the connection's reader, up to 256 bytes per read. It
                    // leaves the loop when read returns end of stream, or throws when the socket
                    // closes. Each chunk is copied because buffer is reused.
                    while ((read = in.read(buffer)) > 0) {
                        stateHandler.obtainMessage(MESSAGE_READ, read, -1,
                                Arrays.copyOf(buffer, read)).sendToTarget();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "connect(), " + e);
                }
                // Reached on every exit: a failed connect, a link the printer closed, or a socket
                // that disconnect closed. lose decides which of these to report.
                lose(s);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "disconnect(), " + e);
            }
        }
        socket = null;
        out = null;
        // Only connection states are reset; a scan state is left as it is.
        if (state == STATE_CONNECTING || state == STATE_CONNECTED) {
            state = STATE_NONE;
        }
    }

    /** Sends text to the connected printer off the calling thread; false when none is connected. */
    @Override
    public boolean printText(String text) {
        final OutputStream stream;
        synchronized (this) {
            // The stream is read under the lock, but the write runs without that lock, so a slow
            // printer does not block disconnect.
            stream = out;
        }
        if (stream == null) {
            return false;
        }
        final byte[] bytes;
        try {
            // If the platform lacks GBK, getBytes throws UnsupportedEncodingException, an
            // IOException, and the job is refused.
            byte[] body = text.getBytes("GBK");
            // copyOf pads INIT with zeros to the full length, then the body fills the tail: "AB"
            // becomes 1B 40 41 42.
            bytes = Arrays.copyOf(INIT, INIT.length + body.length);
            System.arraycopy(body, 0, bytes, INIT.length, body.length);
        } catch (IOException e) {
            return false;
        }
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Locking the stream keeps two jobs started close together from interleaving
                    // their bytes.
                    synchronized (stream) {
                        stream.write(bytes);
                        stream.flush();
                    }
                    stateHandler.obtainMessage(MESSAGE_WRITE).sendToTarget();
                } catch (IOException e) {
                    Log.e(TAG, "printText(), " + e);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        // True means only that the job was queued; a failed write is just logged.
        return true;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setState(int state) {
        // No message is sent, so the handlers hear nothing of this change.
        this.state = state;
    }

    private void found(BluetoothDevice device) {
        // A device with no name is listed by its address.
        String name = device.getName() == null ? device.getAddress() : device.getName();
        BluetoothDeviceContext printer = new BluetoothDeviceContext(name, device.getAddress());
        printer.printerName = name;
        printer.printerAddress = device.getAddress();
        // Matching on address drops a bonded device that discovery finds again, and the devices
        // that repeated scans find again.
        for (BluetoothDeviceContext known : deviceList) {
            if (printer.printerAddress.equals(known.printerAddress)) {
                return;
            }
        }
        deviceList.add(printer);
        deviceHandler.obtainMessage(MESSAGE_DEVICE_FOUND, printer).sendToTarget();
    }

    private void finishScan() {
        mainHandler.removeCallbacks(stopScanTask);
        // Only a running scan is ended, so the timer and ACTION_DISCOVERY_FINISHED both firing, or
        // either firing after a connect, sends at most one STATE_SCAN_STOP.
        if (state == SCANING_STATE) {
            adapter.cancelDiscovery();
            state = STATE_SCAN_STOP;
            stateHandler.obtainMessage(STATE_SCAN_STOP).sendToTarget();
        }
    }

    /** Reports a connection that failed or dropped, unless disconnect closed it on purpose. */
    private void lose(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.e(TAG, "lose(), " + e);
            }
        }
        synchronized (this) {
            // A loss is reported when s is still current, when connect failed before publishing it
            // (state still STATE_CONNECTING), or when s is null. After disconnect, socket is null
            // and the state is STATE_NONE, so the old reader returns here silently.
            if (s != null && socket != s && state != STATE_CONNECTING) {
                return;
            }
            socket = null;
            out = null;
        }
        state = STATE_NONE;
        sendState(LOSE_CONNECT);
    }

    /**
     * Every connection change goes out as MESSAGE_STATE_CHANGE with the new value in arg1.
     */
    private void sendState(int arg1) {
        stateHandler.obtainMessage(MESSAGE_STATE_CHANGE, arg1, -1).sendToTarget();
    }
}
