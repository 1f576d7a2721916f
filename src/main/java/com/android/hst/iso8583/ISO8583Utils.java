package com.android.hst.iso8583;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.jpos.iso.ISOException;

import com.android.hst.activity.PosApplication;

/** Sends ISO 8583 messages to the payment host chosen at login. */
public class ISO8583Utils {
    /** Connect and read timeout, as long as the trade screens' countdown. */
    private static final int TIMEOUT = 60 * 1000;

    /** Sends msg over TCP to PosApplication.serverIpAddress:serverPort and returns the reply. */
    public static ISOMsg send(ISOMsg msg) throws ISOException, IOException {
        byte[] data = msg.pack();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(PosApplication.serverIpAddress,
                    Integer.parseInt(PosApplication.serverPort)), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            return receive(socket.getInputStream());
        }
    }

    /** Reads one message as ISOMsg.pack() writes it: a 2-byte length, then that many bytes. */
    public static ISOMsg receive(InputStream in) throws ISOException, IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] msg = new byte[2];
        din.readFully(msg);
        int length = ((msg[0] & 0xff) << 8) | (msg[1] & 0xff);
        msg = Arrays.copyOf(msg, 2 + length);
        din.readFully(msg, 2, length);
        return ISOMsg.unpack(msg);
    }
}
