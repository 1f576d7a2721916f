/*
 * Sends an encoded MessageSend packet over the active transport (audio or Bluetooth, both IComm
 * objects held in static fields) and reassembles the device's reply into a MessageRecv. init
 * selects and initializes the transport and must run before connect and the blue_comm_prc calls.
 * blue_comm_prc builds the packet and calls sendandrecv. sendandrecv drains stale input, sends the
 * packet, then hands off to ReceiveData, which hunts for an "MF"-headed frame. A negative
 * TRANSERROR code replaces the length on failure. The volatile iscancel flag lets another thread
 * end a wait in progress, and all state is static, so every caller shares one transport.
 */
package com.mf.mpos.message;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.message.comm.CommAudio;
import com.mf.mpos.message.comm.CommBluetooth;
import com.mf.mpos.message.comm.IComm;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.util.Misc;

import java.io.IOException;

/**
 * 发送MessageSend并接收数据返回MessageRecv
 */
public class MessageComm {
    static String TAG = "MessageComm";
    /**
     * Both transports are built up front; comm points at the active one and starts as the audio
     * transport until init picks otherwise.
     */
    static IComm commbluetooth = new CommBluetooth();
    static IComm commAudio = new CommAudio();
    static IComm comm = commAudio;
    /**
     * True once comm.init has run for the current transport and context; destory clears it so the
     * next init initializes again.
     */
    static boolean isInit = false;
    static Context s_context = null;

    /**
     * 发送MessageSend并接收数据返回MessageRecv
     */
    public static MessageRecv blue_comm_prc(MessageSend msg) {
        // Uses a default reply wait of 5000 ms.
        return blue_comm_prc(msg, 5000);
    }

    /**
     * 发送MessageSend并接收数据返回MessageRecv
     */
    public static MessageRecv blue_comm_prc(MessageSend msg, int timeout) {
        MessageRecv ret;
        // With no link nothing is sent; the result is built with no data and SENDERROR in place of
        // a length.
        if (!isConnected()) {
            ret = new MessageRecv(null, TRANSERROR.SENDERROR.toInt());
            return ret;
        }
        // Both buffers hold 2048 bytes, so ReceiveData drops any reply frame whose declared length
        // is larger.
        byte[] send = new byte[2048];
        byte[] recv = new byte[2048];

        int len = msg.createPacket(send);
        // len now holds the reply length on success or a negative TRANSERROR code.
        len = sendandrecv(send, len, recv, timeout);
        // A link lost during the wait tears down the terminal session through Controler.
        if (len == TRANSERROR.DISCONNECTERROR.toInt()) {
            Log.w(TAG, "TRANSERROR.DISCONNECTERROR disconnectPos");
            Controler.disconnectPos();
        }
        ret = new MessageRecv(recv, len);
        // A cancelled exchange also resets the device through Controler.
        if (ret.getCommRet() == CommEnum.COMMRET.CANCEL) {
            Controler.ResetPos();
        }
        return ret;
    }

    /**
     * Repeats the exchange only while the outcome is TIMEOUT, at most trycount times, and stops at
     * once on success or any other error. With trycount 3, two timeouts then a success return the
     * third result; with trycount 0 or less no exchange runs and null is returned.
     */
    public static MessageRecv blue_comm_prc(MessageSend msg, int timeout, int trycount) {
        MessageRecv ret = null;
        for (; trycount > 0; ) {
            ret = blue_comm_prc(msg, timeout);
            if (ret.getCommRet() != CommEnum.COMMRET.TIMEOUT) {
                break;
            }
            trycount--;
            Log.w(TAG, "blue_comm_prc TIMEOUT trycount " + trycount);
        }
        return ret;
    }

    public static void init(Context context, CommEnum.CONNECTMODE type) {
        // A different context destroys the old transport first, which clears isInit so it is
        // initialized again below with the new context.
        if (s_context != context) {
            destory();
            s_context = context;
        }
        CommEnum.CONNECTMODE lasttype = getmode();

        // A mode change also destroys the current transport before comm is swapped. Calling init
        // again with the same context and mode does nothing.
        if (lasttype != type) {
            destory();
            if (type == CommEnum.CONNECTMODE.BLUETOOTH) {
                comm = commbluetooth;

            } else {
                comm = commAudio;
            }
        }
        if (!isInit) {
            comm.init(context);
            isInit = true;
        }
    }

    public static CommEnum.CONNECTMODE getmode() {
        // The mode is inferred from the active transport's class name; anything not ending in
        // CommAudio counts as Bluetooth.
        if (comm.getClass().getName().endsWith("CommAudio")) {
            return CommEnum.CONNECTMODE.AUDIO;
        }
        return CommEnum.CONNECTMODE.BLUETOOTH;
    }

    public static void destory() {
        // Teardown errors are only printed; isInit is cleared either way so the next init starts
        // fresh.
        try {
            comm.destory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isInit = false;

    }

    public static boolean isConnected() {
        return comm.isConnected();
    }

    public static boolean connect(String address) {
        return comm.connect(address);
    }

    public static void disconnect() {
        comm.disconnect();
    }


    /**
     * Fills exactly len bytes starting at recvdata[index], polling every 10 ms while nothing is
     * queued. Returns false if timeout ms pass or a cancel is raised before all bytes arrive.
     */
    static boolean recv(byte[] recvdata, int index, int len, int timeout) throws InterruptedException {
        int inCount = 0;
        long startm = System.currentTimeMillis();
        while (true) {
            if ((System.currentTimeMillis() - startm) >= timeout || iscancel) {
                return false;
            }
            if (comm.available() <= 0) {
                Thread.sleep(10);
                continue;
            }
            inCount += comm.recv(recvdata, index + inCount, len - inCount);
            if (inCount == len) {
                return true;
            }
        }
    }


    /**
     * Codes are negative so they can share one int with a positive byte count.
     */
    enum TRANSERROR {
        CONNECTERROR(-1), SENDERROR(-2), RECVTIMEOUTERROR(-3), USERCANCELERROR(-4), DISCONNECTERROR(-5), OTHERERROR(-7);

        private int merr = -7;

        TRANSERROR(int status) {
            this.merr = status;
        }

        public int toInt() {
            return merr;
        }
    }

    /**
     * 接收主机一个消息返回主机接收的字节数
     */
    public static int ReceiveData(int timeout, byte[] buffer) throws IOException {

        // Reads one reply frame into buffer and returns its total length or a negative TRANSERROR
        // code. inCount drives the state: at 0 it hunts for the 'M','F' header; at 2 and 3 it
        // fills the two-byte length field; from 4 up to len it collects the rest.
        int inCount = 0;
        int len = 0;
        long startm = System.currentTimeMillis();
        while (true) {
            // The loop ends on timeout, cancel or a lost link, and the cause is sorted out after
            // the loop.
            if ((System.currentTimeMillis() - startm) >= timeout || iscancel || !comm.isConnected()) {
                break;
            }
            try {
                if (comm.available() <= 0) {
                    Thread.sleep(100);
                    continue;
                }

                // 帧头 "MF"
                if (inCount == 0) {
                    // A byte other than 'M' is discarded so the reader resynchronizes on a later
                    // header. If 'M' is followed by anything but 'F', inCount stays 0 and hunting
                    // resumes.
                    if (comm.recv(buffer, 0, 1) == 1) {
                        if (buffer[0] != 'M') {
                            continue;
                        }
                    } else {
                        continue;
                    }
                    if (comm.recv(buffer, 1, 1) == 1) {
                        if (buffer[1] == 'F') {
                            inCount = 2;
                            len = 0;
                        }
                    }
                }

                // 长度字段为BCD编码
                if (inCount >= 2 && inCount < 4) {
                    inCount += comm.recv(buffer, inCount, 4 - inCount);
                    if (inCount == 4) {
                        // Each length byte holds two BCD digits, read as hex text and then parsed
                        // as decimal. Bytes 0x01 0x23 give "01" and "23", so 1*100+23 = 123.
                        // Adding 6 for the header, the length field and two further bytes gives a
                        // 129-byte frame.
                        String d1 = String.format("%02X", buffer[2] & 0xff);
                        String d2 = String.format("%02X", buffer[3] & 0xff);
                        try {
                            len = Integer.parseInt(d1) * 100 + Integer.parseInt(d2) + 2 + 2 + 1 + 1;
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "ReceiveData length error " + d1 + d2);
                            inCount = 0;
                            len = 0;
                            continue;
                        }
                        // A frame that would not fit in buffer is dropped the same way.
                        if (len > buffer.length) {
                            Log.w(TAG, "ReceiveData length error " + len);
                            inCount = 0;
                            len = 0;
                            continue;
                        }
                    }
                }
                if (inCount < 4) {
                    continue;
                }
                // Asks only for the bytes still missing, so a frame may arrive over several passes
                // of the loop.
                inCount += comm.recv(buffer, inCount, len - inCount);
                if (inCount == len) {
                    boolean isid;
                    // A complete frame is accepted only if its byte at offset 7 equals
                    // MessageSend.ID. Otherwise it is logged and discarded, and the loop waits for
                    // another frame within the same timeout.
                    if (MessageSend.ID == buffer[7]) {
                        isid = true;
                    } else {
                        isid = false;
                    }

                    if (isid) {
                        return inCount;
                    } else {
                        Misc.traceHex(TAG, "recv data:", buffer, inCount);
                        inCount = 0;
                        Log.w(TAG, "ReceiveData id error");
                        continue;
                    }
                }
            } catch (Exception e) {
                // Read exceptions are logged and followed by a 300 ms pause; the loop continues
                // until its exit check ends it.
                Log.e(TAG, "socket read fail." + e.getMessage());
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }

        }
        // When choosing the error code, cancel outranks disconnect and disconnect outranks
        // timeout.
        if (iscancel) {
            inCount = TRANSERROR.USERCANCELERROR.toInt();
        } else if (!comm.isConnected()) {
            inCount = TRANSERROR.DISCONNECTERROR.toInt();
        } else {
            inCount = TRANSERROR.RECVTIMEOUTERROR.toInt();
        }
        return inCount;
    }


    /**
     * Volatile so that setcancel(true) from another thread is seen by the polling loops, which
     * check it on every pass.
     */
    public static volatile boolean iscancel = false;

    public static void setcancel(boolean cancel) {
        iscancel = cancel;
    }

    /**
     * SENDERROR and DISCONNECTERROR both map to CONNDISCONNECT; any other value, including a
     * positive length, maps to OTHERERR.
     */
    public static CommEnum.COMMRET convertBluetoothCommErr(int err) {
        CommEnum.COMMRET commret = CommEnum.COMMRET.OTHERERR;
        if (err == TRANSERROR.CONNECTERROR.toInt()) {
            commret = CommEnum.COMMRET.CONNFAIL;
        } else if (err == TRANSERROR.SENDERROR.toInt()) {
            commret = CommEnum.COMMRET.CONNDISCONNECT;
        } else if (err == TRANSERROR.RECVTIMEOUTERROR.toInt()) {
            commret = CommEnum.COMMRET.TIMEOUT;
        } else if (err == TRANSERROR.USERCANCELERROR.toInt()) {
            commret = CommEnum.COMMRET.CANCEL;
        } else if (err == TRANSERROR.DISCONNECTERROR.toInt()) {
            commret = CommEnum.COMMRET.CONNDISCONNECT;
        } else {
            commret = CommEnum.COMMRET.OTHERERR;
        }
        return commret;
    }


    public static int sendandrecv(byte[] send, int len, byte[] recv, int timeout) {
        // The flag is reset at the start of every exchange, so a cancel only takes effect if
        // raised while this call is waiting.
        setcancel(false);
        int nret = TRANSERROR.OTHERERROR.toInt();
        try {
            // Stale input is drained before sending so a late earlier reply is not taken for this
            // one.
            comm.clear();
            long startm = System.currentTimeMillis();
            int nsendret = comm.send(send, 0, len);
            // A short send is reported as SENDERROR without waiting for a reply.
            if (nsendret != len) {
                return TRANSERROR.SENDERROR.toInt();
            }
            Misc.traceHex(TAG, "send data:", send, len);
            nret = ReceiveData(timeout, recv);
            if (nret > 0) {
                Misc.traceHex(TAG, "recv data:", recv, nret);
            }
            long t = System.currentTimeMillis() - startm;
            // d is bytes per second over the whole exchange: 20 bytes sent and 30 received in 500
            // ms give 50*1000/500 = 100.
            String s = String.format("t=%d sendlen=%d recvlen=%d  d= %d", t, len, nret, t > 0 ? (len + nret) * 1000 / t : 0L);
            Log.i(TAG, s);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during the exchange becomes OTHERERROR.
            return TRANSERROR.OTHERERROR.toInt();
        }
        return nret;
    }


}
