// Stand-in for the back end's ISO 8583 payment host: a TCP server (2-byte length, then the message as
// com.android.hst.iso8583.ISOMsg packs it) that signs terminals in, checks MACs and PINs with the keys it issued,
// and approves or declines sales, voids, balance queries, card-free orders/voids and Weixin refunds on the Store.
package backend.stub;

import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.ISOField;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLBCD;
import com.android.hst.iso8583.LLLASCII;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import reader.stub.Keys;

final class PayHost {
    private static final int[] ECHO = {2, 3, 4, 11, 14, 22, 25, 41, 42, 49, 60};
    private final Store store;

    PayHost(Store store) {
        this.store = store;
    }

    void start() throws IOException {
        ServerSocket server = new ServerSocket(store.isoPort);
        daemon(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve(s));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "backend-iso8583");
        t.setDaemon(true);
        t.start();
    }

    /** Answers each message on the connection until the terminal closes it. */
    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] raw = new byte[2 + in.readUnsignedShort()];
                in.readFully(raw, 2, raw.length - 2);
                raw[0] = (byte) ((raw.length - 2) >> 8);
                raw[1] = (byte) (raw.length - 2);
                ISOMsg reply;
                synchronized (store) {
                    reply = answer(ISOMsg.unpack(raw), raw);
                }
                out.write(reply.pack());
                out.flush();
            }
        } catch (EOFException e) {
            // the terminal is done
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String v(ISOMsg m, int n) {
        ISOField f = m.get(n);
        return f == null ? "" : f.getFiledValue().trim();
    }

    private ISOMsg answer(ISOMsg req, byte[] raw) {
        String mti = v(req, 0);
        ISOMsg res = new ISOMsg();
        String h = Keys.hex(Arrays.copyOfRange(raw, 2, 13)); // TPDU: id, destination, source; then the header
        res.setHeader(h.substring(0, 2) + h.substring(6, 10) + h.substring(2, 6) + h.substring(10));
        res.setBitMap(64);
        res.set(0, new BCD(mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + mti.substring(3)));
        for (int n : ECHO) if (req.get(n) != null) res.set(n, req.get(n));
        if (req.get(2) == null && req.get(35) != null) res.set(2, new LLBCD(pan(req)));
        long now = Store.now();
        res.set(12, new BCD(Store.format("HHmmss", now)));
        res.set(13, new BCD(Store.format("MMdd", now)));
        String code;
        try {
            code = process(mti, req, raw, res);
        } catch (Exception e) {
            e.printStackTrace();
            code = "96";
        }
        res.set(39, new ASCII(code));
        return res;
    }

    private String process(String mti, ISOMsg req, byte[] raw, ISOMsg res) throws JSONException {
        JSONObject ter = store.terminal(v(req, 41), v(req, 42));
        if (ter == null) return "97";
        String terNo = ter.getString("terNo");
        if ("0800".equals(mti)) return signIn(terNo, res);
        byte[][] keys = store.workKeys.get(terNo);
        if (req.get(64) != null) {
            byte[] data = Arrays.copyOfRange(raw, 13, raw.length - 8);
            if (keys == null || !Keys.hex(Keys.mac(keys[1], data)).equalsIgnoreCase(v(req, 64))) return "A0";
        }
        String proc = v(req, 3);
        boolean cardFree = "08".equals(v(req, 25));
        if ("0220".equals(mti) && v(req, 60).startsWith("25")) return reverse(req, res, ter, "wxSales", "wxRefund");
        switch (proc) {
            case "000000": return cardFree ? order(req, res, ter) : sale(req, res, ter, keys, "sales");
            case "000100": return sale(req, res, ter, keys, "dccSales");
            case "200000": return cardFree ? reverse(req, res, ter, "noCardSales", "noCardVoid")
                    : reverse(req, res, ter, "sales", "void");
            case "020100": return reverse(req, res, ter, "dccSales", "dccVoid");
            case "310000": return balance(req, res, keys);
            default: return "12";
        }
    }

    /** Issues new work keys: field 62 = PIN key, its check value, MAC key, its check value, keys under the master key. */
    private String signIn(String terNo, ISOMsg res) {
        byte[] pin = new byte[16], mac = new byte[16];
        store.random.nextBytes(pin);
        store.random.nextBytes(mac);
        System.arraycopy(mac, 0, mac, 8, 8); // readers that take 8 bytes use the same single-length key
        byte[] master = Keys.hex(store.seed.optString("masterKey"));
        store.workKeys.put(terNo, new byte[][] {pin, mac});
        res.set(62, new LLLASCII(Keys.hex(Keys.tdes(master, pin, true)) + Keys.hex(Keys.checkValue(pin))
                + Keys.hex(Keys.tdes(master, mac, true)) + Keys.hex(Keys.checkValue(mac))));
        return "00";
    }

    private static String pan(ISOMsg req) {
        String pan = v(req, 2);
        if (pan.isEmpty()) pan = v(req, 35).split("[D=]")[0];
        return pan;
    }

    /** Null when the card is known and the PIN (if one was typed) is right, else the decline code. */
    private String checkCard(JSONObject card, String pan, ISOMsg req, byte[][] keys) {
        if (card == null) return "14";
        String block = v(req, 52);
        if (block.isEmpty() || block.matches("0+")) return null;
        if (keys == null || card.optString("pin").isEmpty()) return "55";
        byte[] clear = Keys.tdes(keys[0], Keys.hex(block), false);
        return Arrays.equals(clear, Keys.clearPinBlock(card.optString("pin"), pan)) ? null : "55";
    }

    private JSONObject trade(ISOMsg req, JSONObject ter, String type, long amount) throws JSONException {
        String f60 = v(req, 60);
        return new JSONObject().put("tradeNo", store.newTradeNo()).put("merNo", ter.getString("merNo"))
                .put("terNo", ter.getString("terNo")).put("transType", type).put("amount", amount)
                .put("time", Store.now()).put("posNo", v(req, 11)).put("batchNo", f60.length() >= 8 ? f60.substring(2, 8) : "")
                .put("state", "normal").put("relNo", "").put("autoCode", "");
    }

    private String sale(ISOMsg req, ISOMsg res, JSONObject ter, byte[][] keys, String type) throws JSONException {
        String pan = pan(req);
        JSONObject card = store.card(pan);
        long amount = Long.parseLong(v(req, 4));
        JSONObject t = trade(req, ter, type, amount).put("cardNo", pan);
        String code = checkCard(card, pan, req, keys);
        if (code == null) {
            for (String k : new String[] {"cardType", "cardName", "bankName"}) t.put(k, card.optString(k));
            code = limit(ter.getString("terNo"), Store.credit(card), amount);
        }
        if (code == null && Store.fen(card.getString("balance")) < amount) code = "51";
        if (code == null) {
            code = "00";
            card.put("balance", Store.yuan(Store.fen(card.getString("balance")) - amount));
            t.put("autoCode", store.digits(6));
            res.set(38, new ASCII(t.getString("autoCode")));
            res.set(44, issuer(card));
        }
        store.trades.add(t.put("respCode", code));
        res.set(37, new ASCII(t.getString("tradeNo")));
        return code;
    }

    /** Field 44 as the slip reads it: the card's bank, then the acquirer. */
    private ASCII issuer(JSONObject card) {
        return new ASCII(card.optString("bankName") + "   " + store.seed.optString("acquirer"));
    }

    /** "61" when the amount passes the terminal's single, day or month limit for this kind of card. */
    private String limit(String terNo, boolean credit, long amount) throws JSONException {
        JSONObject lim = store.seed.getJSONObject("limits");
        String c = credit ? "c" : "d";
        if (amount > Store.fen(lim.getString(c + "Single"))
                || store.used(terNo, credit, "yyyyMMdd") + amount > Store.fen(lim.getString(c + "Day"))
                || store.used(terNo, credit, "yyyyMM") + amount > Store.fen(lim.getString(c + "Month"))) return "61";
        return null;
    }

    /** A void or refund of the trade in field 37: refused when unknown ("25"), already undone or settled ("12"),
     * or for another amount ("13"). */
    private String reverse(ISOMsg req, ISOMsg res, JSONObject ter, String origType, String type) throws JSONException {
        JSONObject orig = Store.find(store.trades, "tradeNo", v(req, 37));
        if (orig == null || !Store.approved(orig) || !origType.equals(orig.optString("transType"))
                || !orig.optString("terNo").equals(ter.getString("terNo"))) return "25";
        if (!Store.canVoid(orig)) return "12";
        long amount = Long.parseLong(v(req, 4));
        if (amount != orig.optLong("amount")) return "13";
        JSONObject card = store.card(orig.optString("cardNo"));
        if (card != null) {
            card.put("balance", Store.yuan(Store.fen(card.getString("balance")) + amount));
            res.set(44, issuer(card));
        }
        orig.put("state", "wxRefund".equals(type) ? "refunded" : "voided");
        JSONObject t = trade(req, ter, type, amount).put("relNo", orig.getString("tradeNo")).put("respCode", "00")
                .put("autoCode", store.digits(6));
        for (String k : new String[] {"cardNo", "cardType", "cardName", "bankName"}) t.put(k, orig.optString(k));
        store.trades.add(t);
        res.set(37, new ASCII(t.getString("tradeNo")));
        res.set(38, new ASCII(t.getString("autoCode")));
        return "00";
    }

    /** A card-free order: kept aside, its trade no. answered in field 63, listed once the plug-in reports it paid. */
    private String order(ISOMsg req, ISOMsg res, JSONObject ter) throws JSONException {
        JSONObject t = trade(req, ter, "noCardSales", Long.parseLong(v(req, 4))).put("cardNo", "");
        store.orders.put(t.getString("tradeNo"), t);
        res.set(63, new LLLASCII(t.getString("tradeNo")));
        return "00";
    }

    private String balance(ISOMsg req, ISOMsg res, byte[][] keys) throws JSONException {
        String pan = pan(req);
        JSONObject card = store.card(pan);
        String code = checkCard(card, pan, req, keys);
        if (code != null) return code;
        String fen = String.valueOf(Store.fen(card.getString("balance")));
        res.set(54, new LLLASCII("1001156C" + "000000000000".substring(fen.length()) + fen));
        return "00";
    }
}
