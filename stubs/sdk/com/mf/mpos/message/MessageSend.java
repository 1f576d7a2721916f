// Stand-in for the Mofang reader SDK: a request frame to the reader.
package com.mf.mpos.message;

/**
 * "MF", the body length in BCD, the body, ETX and an XOR check; body byte 3 carries the frame id that the reader's
 * reply repeats (MessageComm.ReceiveData).
 */
public class MessageSend {
    public static byte ID;
    private final byte[] body;

    public MessageSend(byte[] body) {
        this.body = body;
    }

    public int createPacket(byte[] out) {
        int n = body.length;
        out[0] = 'M';
        out[1] = 'F';
        out[2] = (byte) ((n / 1000 % 10) << 4 | n / 100 % 10);
        out[3] = (byte) ((n / 10 % 10) << 4 | n % 10);
        System.arraycopy(body, 0, out, 4, n);
        if (n > 3) {
            out[7] = ++ID;
        }
        out[4 + n] = 0x03;
        byte check = 0;
        for (int i = 2; i < 5 + n; i++) {
            check ^= out[i];
        }
        out[5 + n] = check;
        return n + 6;
    }
}
