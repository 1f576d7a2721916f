/*
 * Carries packets over an RFCOMM Bluetooth socket to the device named by the "mac" option of the
 * connect string. connect rate-limits reconnects and picks one of three socket kinds. It stores
 * the socket that send, recv and available use afterwards, and disconnect closes it. init
 * registers a broadcast receiver on the Activity's UI thread; its ACL-disconnect event sets
 * isACL_DISCONNECTED, which isConnected checks along with the socket. destory removes the
 * receiver.
 */
package com.mf.mpos.message.comm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.mf.mpos.pub.ModelConnectInfo;
import com.mf.mpos.util.Logger;
import com.newwmlab.bluetoothconn.DeviceDependency;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

public class CommBluetooth implements IComm {
    String TAG = "CommBlue";

    private BluetoothDevice mCurrentDevice;
    private BluetoothSocket mSocket = null;
    private String serror;


    private static final UUID BT_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    /**
     * Service UUID used when creating sockets of types 0 and 1.
     */
    private static final UUID CUSTOM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set only when init receives an Activity; registering and removing the receiver both run on
     * its UI thread.
     */
    Activity mActivity;

    @Override
    public boolean connect(String address) {
        // If the last connect or disconnect ended less than 2000 ms ago, sleeps a full 2000 ms,
        // not just the remainder; 500 ms since the last close still sleeps 2000. While stick is 0
        // the difference is huge and there is no wait.
        long startm = System.currentTimeMillis() - stick;
        if ((startm < 2000) && (startm > 0)) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }


        disconnect();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() only starts turning the adapter on; the code carries on without waiting for it.
        if (!btAdapter.isEnabled()) {
            btAdapter.enable();
        }
        Map<String, String> c = ModelConnectInfo.connectparse(address);
        // The connect string must carry a "mac" entry naming the remote device.
        mCurrentDevice = btAdapter.getRemoteDevice(c.get("mac").toString());
        BluetoothSocket tmp = null;
        try {
            int type = 0;
            // Device-dependent settings override the string's "type" option: fixed channel gives
            // 2, secure gives 1, and otherwise the option value or 0 is used.
            if (DeviceDependency.shouldUseFixChannel()) {
                type = 2;
            } else if (DeviceDependency.shouldUseSecure()) {
                type = 1;
            } else {
                if (c.containsKey("type")) {
                    type = Integer.parseInt(c.get("type"));
                }

            }
            // Type 2 creates an insecure socket on channel 6 through the reflected
            // createInsecureRfcommSocket method. Any reflection failure leaves tmp null, and the
            // connect below then fails.
            if (type == 2) {
                // 通过反射在固定通道6上创建非安全Rfcomm连接
                try {
                    Method m = mCurrentDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                    tmp = (BluetoothSocket) m.invoke(mCurrentDevice, 6);
                } catch (SecurityException e1) {
                    e1.printStackTrace();
                } catch (NoSuchMethodException e1) {
                    e1.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } else if (type == 1) {
                // Type 1 creates a secure socket and any other type an insecure one, both found by
                // service-record lookup.
                tmp = mCurrentDevice.createRfcommSocketToServiceRecord(CUSTOM_UUID);
            } else {
                tmp = mCurrentDevice.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
            }
            Log.i(TAG, "[SocketThread] Constructure: Get a BluetoothSocket for a connection, create Rfcomm");
        } catch (Exception e) {
            Log.e(TAG, "create() failed", e);
        }

        mSocket = tmp;
        try {
            // Discovery is cancelled before connecting because an active discovery slows the
            // connection down.
            btAdapter.cancelDiscovery();
            DeviceDependency.Print();
            // A null socket is turned into an IOException so it takes the same failure path:
            // close, record the time, return false.
            if (mSocket == null) {
                throw new IOException("socket not created");
            }
            mSocket.connect();
            Logger.d(TAG, "connected " + mCurrentDevice.getName());
            // A fresh link clears any earlier ACL-disconnect mark.
            isACL_DISCONNECTED = false;
            stick = System.currentTimeMillis();
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "Bluetooth connected " + mCurrentDevice.getName() + " Failed." + e.getMessage());
            disconnect();
        }
        stick = System.currentTimeMillis();
        return false;
    }

    /**
     * Time at which the last connect attempt ended or a socket was closed; connect's 2000 ms
     * throttle reads it.
     */
    long stick = 0;

    @Override
    public void disconnect() {
        // Does nothing when there is no socket, so stick only moves when one is actually closed.
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            mSocket = null;
            stick = System.currentTimeMillis();
        }
    }

    @Override
    public int send(byte[] senddata, int index, int len) {
        try {
            mSocket.getOutputStream().write(senddata, index, len);
        } catch (IOException e) {
            e.printStackTrace();
            // Returns 0 instead of len after an IOException, which sendandrecv reports as
            // SENDERROR.
            len = 0;
        }
        return len;
    }

    @Override
    public int available() {
        // Gives a real buffered count only in secure mode and reports 1 in every other mode. In
        // those modes the polling loops in MessageComm go straight to recv, whose stream read
        // blocks until data arrives.
        int nret = 1;
        if (DeviceDependency.shouldUseFixChannel()) {

        } else if (DeviceDependency.shouldUseSecure()) {
            try {
                nret = mSocket.getInputStream().available();
            } catch (IOException e) {
                e.printStackTrace();
                nret = 0;
            }
        } else {

        }
        return nret;
    }

    @Override
    public int recv(byte[] recvdata, int index, int len) {
        int nret = 0;
        try {
            // Returns the stream's read count, or 0 after an IOException.
            nret = mSocket.getInputStream().read(recvdata, index, len);
        } catch (IOException e) {
            e.printStackTrace();
            nret = 0;
        }
        return nret;
    }

    @Override
    public void init(Context ct) {
        try {
            // A Context that is not an Activity fails the cast and is silently ignored. No
            // receiver is registered, so isACL_DISCONNECTED is then never set by a broadcast.
            mActivity = (Activity) ct;
            if (mActivity != null) {
                mActivity.runOnUiThread(initreceiver);
            }
        } catch (Exception e) {
        }

    }


    @Override
    public void destory() {
        disconnect();
        if (mActivity != null) {
            mActivity.runOnUiThread(delreceiver);
        }
    }

    @Override
    public void clear() {

    }

    BluetoothReceiver br;

    /**
     * Set when a discovery result matches the current device's address.
     */
    boolean bfinddevice = false;
    /**
     * Set by the receiver on an ACL disconnect and cleared on each successful connect.
     */
    boolean isACL_DISCONNECTED;

    Runnable delreceiver = new Runnable() {
        public void run() {
            try {
                mActivity.unregisterReceiver(br);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Runnable initreceiver = new Runnable() {
        public void run() {
            // Any earlier receiver is unregistered first, so repeated init calls do not leave two
            // registered.
            if (br != null) {
                try {
                    mActivity.unregisterReceiver(br);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                br = new BluetoothReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);   //断开接收器
                filter.addAction(BluetoothDevice.ACTION_FOUND);   //发现设备
                //注册监听
                mActivity.registerReceiver(br, filter);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An ACL disconnect marks the link down without checking which device the intent
            // names. Exceptions are swallowed, such as a discovery result that arrives while
            // mCurrentDevice is still null.
            try {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    Log.v(TAG, "### BT BluetoothDevice.ACTION_FOUND ##");
                    // 从intent中获取设备
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (btDevice != null) {
                        Log.v(TAG, "Name : " + btDevice.getName() + " Address: " + btDevice.getAddress());
                        if (btDevice.getAddress().equals(mCurrentDevice.getAddress())) {
                            bfinddevice = true;
                        }
                    }

                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                    isACL_DISCONNECTED = true;
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean isConnected() {
        // A socket must exist and no ACL disconnect may have been seen since the last successful
        // connect; the socket's own state is not queried.
        if (mSocket == null) {
            return false;
        }
        if (isACL_DISCONNECTED) {
            return false;
        }
        return true;
    }


}
