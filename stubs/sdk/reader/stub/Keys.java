// Stand-in for the key store inside a card reader, shared by every reader SDK stand-in in stubs/ and by the
// payment host stand-in: DES/3DES with javax.crypto, work keys under the master key, PIN block and MAC.
package reader.stub;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Keys {
    public enum Kind { PIN, MAC, TRACK }

    private static final byte[][] workKeys = new byte[Kind.values().length][];

    private Keys() {
    }

    /** Loads a work key that the host sent encrypted under the master key; false when the check value differs. */
    public static synchronized boolean load(Kind kind, byte[] encrypted, byte[] checkValue) {
        byte[] clear = tdes(hex(Card.current().masterKey()), encrypted, false);
        if (checkValue != null && checkValue.length > 0
                && !Arrays.equals(Arrays.copyOf(checkValue(clear), checkValue.length), checkValue)) {
            return false;
        }
        workKeys[kind.ordinal()] = clear;
        return true;
    }

    public static synchronized boolean loaded(Kind kind) {
        return workKeys[kind.ordinal()] != null;
    }

    /** ANSI X9.8 (format 0) PIN block under the loaded PIN key; all zeros when no PIN is typed. */
    public static synchronized byte[] pinBlock(String pin, String pan) {
        if (pin == null || pin.isEmpty()) {
            return new byte[8];
        }
        return tdes(workKeys[Kind.PIN.ordinal()], clearPinBlock(pin, pan), true);
    }

    /** The 8-byte MAC of data under the loaded MAC key. */
    public static synchronized byte[] mac(byte[] data) {
        return mac(workKeys[Kind.MAC.ordinal()], data);
    }

    // ---- pure functions, also used by the payment host stand-in ----

    public static byte[] clearPinBlock(String pin, String pan) {
        String p = String.format("%02d%s", pin.length(), pin);
        while (p.length() < 16) p += "F";
        String digits = pan.substring(0, pan.length() - 1);
        String a = "0000" + digits.substring(Math.max(0, digits.length() - 12));
        while (a.length() < 16) a = "0" + a;
        byte[] x = hex(p), y = hex(a);
        for (int i = 0; i < 8; i++) x[i] ^= y[i];
        return x;
    }

    /** ANSI X9.9 CBC-MAC (zero IV, zero padding) with the first 8 bytes of the key. */
    public static byte[] mac(byte[] key, byte[] data) {
        byte[] block = new byte[8];
        int n = (data.length + 7) / 8 * 8;
        byte[] padded = Arrays.copyOf(data, Math.max(n, 8));
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) block[j] ^= padded[i + j];
            block = des(Arrays.copyOf(key, 8), block, true);
        }
        return block;
    }

    public static byte[] checkValue(byte[] key) {
        return Arrays.copyOf(tdes(key, new byte[8], true), 4);
    }

    /** 3DES (EDE, 8-byte key as single DES) in ECB. */
    public static byte[] tdes(byte[] key, byte[] data, boolean encrypt) {
        byte[] k24 = key.length == 8 ? concat(key, key, key) : key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
        return crypt("DESede", k24, data, encrypt);
    }

    public static byte[] des(byte[] key, byte[] data, boolean encrypt) {
        return crypt("DES", key, data, encrypt);
    }

    private static byte[] crypt(String alg, byte[] key, byte[] data, boolean encrypt) {
        try {
            Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + p.length);
            System.arraycopy(p, 0, out, at, p.length);
        }
        return out;
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
