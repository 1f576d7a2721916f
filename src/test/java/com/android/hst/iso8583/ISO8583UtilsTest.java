/*
 * Sends a sign-in message through ISO8583Utils.send to a one-connection loopback server whose
 * address and port are written into PosApplication's static fields. A server thread reads the
 * request with ISO8583Utils.receive and answers a 0810 with a result code, an opaque key string in
 * field 62 and the request's field 62 echoed back in field 63. A second test binds a port, closes
 * it and expects send to fail with IOException.
 */
package com.android.hst.iso8583;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.android.hst.activity.PosApplication;
import com.android.hst.ndl.TransConst;

public class ISO8583UtilsTest {
    /**
     * Returned in field 62 and compared unchanged; its contents are not checked.
     */
    private static final String KEYS = "0123456789ABCDEF0123456789ABCDEF12345678"
            + "FEDCBA98765432100000000000000000ABCDEF01";

    /** A sign-in as BluetoothImpl.loadKey builds it. */
    private static ISOMsg signIn() {
        ISOMsg msg = new ISOMsg();
        msg.setHeader(TransConst.header);
        msg.setBitMap(TransConst.bitMap);
        msg.set(0, new BCD("0800"));
        msg.set(11, new BCD("000001"));
        msg.set(41, new ASCII("12345678"));
        msg.set(42, new ASCII("123456789012345"));
        msg.set(60, new LLLBCD("00" + "000001" + "003"));
        msg.set(62, new LLLASCII("Sequence No" + "000000" + "N7NL00012345"));
        msg.set(63, new LLLASCII("001"));
        return msg;
    }

    @Test
    public void sendReturnsTheHostsReply() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // connection.
        final ServerSocket host = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        PosApplication.serverIpAddress = "127.0.0.1";
        PosApplication.serverPort = String.valueOf(host.getLocalPort());
        // The server answers on its own thread so that send can block on the test thread until the
        // reply arrives.
        new Thread() {
            public void run() {
                try (Socket s = host.accept()) {
                    ISOMsg request = ISO8583Utils.receive(s.getInputStream());
                    ISOMsg reply = new ISOMsg();
                    reply.setHeader(TransConst.header);
                    reply.setBitMap(TransConst.bitMap);
                    reply.set(0, new BCD("0810"));
                    reply.set(39, new ASCII("00"));
                    reply.set(62, new LLLASCII(KEYS));
                    // Echoing the request's field 62 into field 63 shows that the request was
                    // packed and unpacked intact on its way to the server.
                    reply.set(63, request.get(62));
                    s.getOutputStream().write(reply.pack());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        ISOMsg reply = ISO8583Utils.send(signIn());
        // The socket is closed only after send has returned, so the server thread has already
        // answered.
        host.close();
        assertEquals("0810", reply.get(0).getFiledValue());
        assertEquals("00", reply.get(39).getFiledValue());
        assertEquals(KEYS, reply.get(62).getFiledValue());
        assertEquals("Sequence No000000N7NL00012345", reply.get(63).getFiledValue());
    }

    @Test(expected = IOException.class)
    public void refusedConnectionThrowsIOException() throws Exception {
        // Binding and then closing frees the port, so connecting to it afterwards is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        PosApplication.serverIpAddress = "127.0.0.1";
        PosApplication.serverPort = String.valueOf(closed.getLocalPort());
        ISO8583Utils.send(signIn());
    }
}
