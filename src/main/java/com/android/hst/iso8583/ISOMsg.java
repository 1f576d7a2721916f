package com.android.hst.iso8583;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

/**
 * An ISO 8583 message. pack() writes a 2-byte length (of what follows), the header (TPDU and
 * message header, 11 bytes), the message type (field 0), the bitmap, then each field in number
 * order in the format the field table gives its number, for requests and replies alike. The MAC
 * covers the message type up to field 64: pack() less its first 13 bytes and its last 8.
 */
public class ISOMsg {
    private static final int HEADER_LENGTH = 11;
    private static final Charset TEXT = Charset.forName("GBK");
    private static final int N = 0, AN = 1, B = 2;

    /**
     * {field, length digits before the value (0: fixed length), N (BCD digits) / AN (text) /
     * B (bytes, hex in the field), fixed length in digits, characters or bytes}. Variable
     * lengths count digits, characters or bytes, in BCD.
     */
    private static final int[][] FIELDS = {
            {0, 0, N, 4}, {2, 2, N, 0}, {3, 0, N, 6}, {4, 0, N, 12}, {11, 0, N, 6},
            {12, 0, N, 6}, {13, 0, N, 4}, {14, 0, N, 4}, {15, 0, N, 4},
            // n3 and a padding digit: "0510" as the domestic builders send it, "052" becomes "0520"
            {22, 0, N, 4},
            {23, 0, N, 4}, {24, 0, N, 3}, {25, 0, N, 2}, {26, 0, N, 2}, {32, 2, N, 0},
            {35, 2, N, 0},
            {36, 3, N, 0}, {37, 0, AN, 12}, {38, 0, AN, 6}, {39, 0, AN, 2}, {41, 0, AN, 8},
            {42, 0, AN, 15}, {44, 2, AN, 0}, {49, 0, AN, 3}, {52, 0, B, 8}, {53, 0, N, 16},
            {54, 3, AN, 0}, {55, 3, B, 0}, {60, 3, N, 0}, {61, 3, N, 0}, {62, 3, AN, 0},
            {63, 3, AN, 0}, {64, 0, B, 8}};

    private final Map<Integer, ISOField> fields = new TreeMap<Integer, ISOField>();
    private String header = "";
    private int bitMap = 64;

    /** The TPDU and message header, as hex. */
    public void setHeader(String header) {
        this.header = header;
    }

    /** The bitmap size in bits; the bits themselves follow the fields set. */
    public void setBitMap(int bitMap) {
        this.bitMap = bitMap;
    }

    public void set(int fieldNo, ISOField value) {
        fields.put(fieldNo, value);
    }

    /** The field, or null when it is absent. */
    public ISOField get(int fieldNo) {
        return fields.get(fieldNo);
    }

    public byte[] pack() throws ISOException {
        byte[] bitmap = new byte[bitMap / 8];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Map.Entry<Integer, ISOField> e : fields.entrySet()) {
            int n = e.getKey();
            if (n > 0) {
                write(data, packField(n, e.getValue().getFiledValue()));
                bitmap[(n - 1) / 8] |= 0x80 >> ((n - 1) % 8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, new byte[2]);
        write(out, ISOUtil.hex2byte(header));
        write(out, packField(0, fields.get(0).getFiledValue()));
        write(out, bitmap);
        write(out, data.toByteArray());
        byte[] msg = out.toByteArray();
        msg[0] = (byte) ((msg.length - 2) >> 8);
        msg[1] = (byte) (msg.length - 2);
        return msg;
    }

    /** Reads a message as pack() writes it (the 2-byte length included). */
    public static ISOMsg unpack(byte[] msg) throws ISOException {
        ISOMsg m = new ISOMsg();
        m.setHeader(ISOUtil.hexString(msg, 2, HEADER_LENGTH));
        int at = m.unpackField(0, msg, 2 + HEADER_LENGTH);
        byte[] bitmap = Arrays.copyOfRange(msg, at, at + 8);
        at += 8;
        for (int n = 2; n <= 64; n++) {
            if ((bitmap[(n - 1) / 8] & (0x80 >> ((n - 1) % 8))) != 0) {
                at = m.unpackField(n, msg, at);
            }
        }
        return m;
    }

    private static byte[] packField(int n, String v) throws ISOException {
        int[] f = format(n);
        byte[] b;
        if (f[2] == N) {
            if (f[1] == 0) {
                v = n == 22 ? ISOUtil.padright(v, f[3], '0') : ISOUtil.padleft(v, f[3], '0');
            }
            b = new byte[(v.length() + 1) / 2];
            ISOUtil.str2hex(v, f[1] == 0, b, 0);
        } else if (f[2] == AN) {
            b = (f[1] == 0 ? ISOUtil.padright(v, f[3], ' ') : v).getBytes(TEXT);
        } else {
            b = ISOUtil.hex2byte(f[1] == 0 ? ISOUtil.padright(v, f[3] * 2, '0') : v);
        }
        if (f[1] == 0) {
            return b;
        }
        String length = ISOUtil.padleft(String.valueOf(f[2] == N ? v.length() : b.length), f[1], '0');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, ISOUtil.str2bcd(length, true));
        write(out, b);
        return out.toByteArray();
    }

    private int unpackField(int n, byte[] msg, int at) throws ISOException {
        int[] f = format(n);
        int length = f[3];
        if (f[1] > 0) {
            length = Integer.parseInt(ISOUtil.bcd2str(msg, at, f[1], true));
            at += (f[1] + 1) / 2;
        }
        if (f[2] == N) {
            String v = ISOUtil.hex2str(msg, at, length, f[1] == 0);
            set(n, f[1] == 0 ? new BCD(v) : f[1] == 2 ? new LLBCD(v) : new LLLBCD(v));
            return at + (length + 1) / 2;
        }
        if (f[2] == AN) {
            String v = new String(msg, at, length, TEXT);
            set(n, f[1] == 0 ? new ASCII(v) : new LLLASCII(v));
        } else {
            String v = ISOUtil.hexString(msg, at, length);
            set(n, f[1] == 0 ? new BINARY(v) : new ICDATA(v));
        }
        return at + length;
    }

    private static int[] format(int n) throws ISOException {
        for (int[] f : FIELDS) {
            if (f[0] == n) {
                return f;
            }
        }
        throw new ISOException("field " + n + " has no format");
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }
}
