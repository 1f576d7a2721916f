/*
 * Wraps a reader connection object (open, key renewal, card read, PIN, MAC, release) and holds the
 * static trade flow that this reader and the audio screen both run through the Terminal interface.
 * statEmvSwiper reads a card on a new thread and hands the card fields to trade. For a void, trade
 * first picks the original trade; it then gets the PIN block, builds the 0200 in message, replaces
 * field 64 with the MAC of the packed bytes, sends the message and waits for the reply. Field 39
 * and the operation type then decide whether the balance is shown or end moves to the success or
 * failure screen. trade blocks on the PIN, the void picker and the host, so it must not run on the
 * UI thread.
 */
package com.android.itron;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.BINARY;
import com.android.hst.iso8583.ICDATA;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLBCD;
import com.android.hst.iso8583.LLLASCII;
import com.android.hst.iso8583.LLLBCD;
import com.android.hst.iso8583.LLLVar;
import com.android.hst.ndl.TransConst;
import com.android.yishua.R;
import com.itron.protol.android.CommunicationListener;
import com.itron.protol.android.ItComm;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

/**
 * 与I21B终端交互的指令封装：连接、密钥、读卡、密码、MAC，以及消费、撤销、余额查询的0200报文。
 * The 0200 exchange is shared with the I21 audio screen (trade()).
 */
public class BLEF2FCmdTest {
    private static final String TAG = "BLEF2FCmdTest";
    /** Card data as the trade reads it: PAN, track 2 ('D' separator), track 3, expiry YYMM, card sequence no., chip TLV hex. */
    static final int PAN = 0, TRACK2 = 1, TRACK3 = 2, EXPIRY = 3, SEQ = 4, IC = 5;

    /** A trade screen with its reader. */
    interface Terminal {
        /** The PIN block as hex, "" when no PIN is typed, null when the person cancels. */
        String pinBlock(String cardNo);

        /** The MAC (hex) of the given hex data. */
        String mac(String hex);

        void appendInteractiveInfoAndShow(String text, int messageTag);

        /** Starts the 60 s wait for the host, or ends it. */
        void timing(boolean on);
    }

    public ItComm itcommm;
    private final ItronBluetoothActivity activity;

    public BLEF2FCmdTest(ItronBluetoothActivity activity, Context context, CommunicationListener listener, boolean debug) {
        this.activity = activity;
        itcommm = new ItComm(listener, activity);
    }

    public BLEF2FCmdTest(Context context, CommunicationListener listener) {
        this(null, context, listener, false);
    }

    public int openDevice(String btAddress) {
        return itcommm.open(btAddress);
    }

    public String getKSN() {
        return itcommm.getKsn();
    }

    public boolean RenewKey(String tpk, String tak, String tdk) {
        return itcommm.renewKey(tpk, tak, tdk);
    }

    /** Reads the card and runs the trade of the current operation type (amount in fen). */
    public void statEmvSwiper(final double amount) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The reader gets the amount rounded to a whole number, while trade gets the
                // screen's amount string; a null read ends the thread with no message.
                ItComm.CardInfo c = itcommm.readCard(Math.round(amount));
                if (c != null) {
                    trade(activity, terminal, new String[]{c.pan, c.track2, c.track3, c.expiry, c.sequenceNo,
                            c.icData}, ItronBluetoothActivity.amount);
                }
            }
        }).start();
    }

    public void release() {
        itcommm.release();
    }

    /** The I21B screen, with the PIN typed on the reader's keypad. */
    private final Terminal terminal = new Terminal() {
        @Override
        public String pinBlock(String cardNo) {
            return itcommm.inputPin(cardNo);
        }

        @Override
        public String mac(String hex) {
            return itcommm.mac(hex);
        }

        @Override
        public void appendInteractiveInfoAndShow(String text, int messageTag) {
            activity.appendInteractiveInfoAndShow(text, messageTag);
        }

        @Override
        public void timing(boolean on) {
            if (on) {
                activity.timeCount.start();
                return;
            }
            // The dismiss runs on the UI thread because timing(false) is called from the trade's
            // worker thread.
            activity.timeCount.cancel();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.countdownDialog.dismiss();
                }
            });
        }
    };

    /**
     * Sale (operation type 0), void (1) or balance query (4) with the card read; amount is the screen's amount in
     * yuan. Runs on a worker thread; ends at TradeOrderActivity or TradeFailActivity, or shows the balance.
     */
    static void trade(Activity activity, Terminal terminal, String[] card, String amount) {
        PosApplication app = (PosApplication) activity.getApplication();
        int op = app.getOperType();
        try {
            // The card number falls back to track 2 up to its 'D' separator, so "1234D5678" gives
            // "1234". If both are null, the exception ends in the catch below.
            String cardNo = card[PAN] != null ? card[PAN] : card[TRACK2].split("D")[0];
            if (op != 0 && op != 1 && op != 4) {
                terminal.appendInteractiveInfoAndShow("该设备不支持此交易", 2);
                return;
            }
            Map<String, String> ori = null;
            if (op == 1) {
                // For a void, the original trade supplies the amount, the reference numbers and
                // the merchant and terminal numbers. null means nothing was picked, and original
                // has already finished the activity.
                ori = original(activity, terminal, app, cardNo, amount);
                if (ori == null) {
                    return;
                }
                // Tag 4 shows the original trade's amount in the amount area.
                terminal.appendInteractiveInfoAndShow(ori.get("transAmount"), 4);
            }
            String pin = terminal.pinBlock(cardNo);
            // onDestroy sets isCancelTrade, so a trade whose screen was left while waiting for the
            // PIN stops here instead of sending.
            if (pin == null || MainMenuActivity.isCancelTrade) {
                end(activity, null, "用户已取消交易");
                return;
            }
            terminal.appendInteractiveInfoAndShow("操作进行中...", 2);
            ISOMsg msg = message(op, card, cardNo, pin, amount, ori);
            // Packs once with the all-F placeholder in field 64, so the packed data already has
            // its final length.
            String packed = ISOUtil.hexString(msg.pack());
            // The MAC covers the packed hex without its first 26 hex digits and without its last
            // 16, which are the 8-byte field 64 placeholder. Setting field 64 again replaces that
            // placeholder before the real send.
            msg.set(64, new BINARY(terminal.mac(packed.substring(26, packed.length() - 16))));
            // The countdown runs only around the blocking host exchange.
            terminal.timing(true);
            ISOMsg reply = ISO8583Utils.send(msg);
            terminal.timing(false);
            app.setMsg(reply);
            String code = reply.get(39).getFiledValue();
            if ("00".equals(code) && op == 4) {
                String balance = reply.get(54).getFiledValue();
                // Only the last 12 characters are the amount in fen; a value ending "000000012345"
                // shows 123.45.
                balance = balance.substring(balance.length() - 12);
                terminal.appendInteractiveInfoAndShow("查询成功", 2);
                terminal.appendInteractiveInfoAndShow(new BigDecimal(balance).movePointLeft(2).toPlainString(), 5);
            } else {
                // Every other outcome, including a refused balance query, goes through end, which
                // picks the next screen from the code.
                end(activity, code, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "trade(), " + e);
            // Stops the countdown whether or not it was started, so a failure before or during the
            // send leaves no timer running.
            terminal.timing(false);
            terminal.appendInteractiveInfoAndShow("交易失败", 1);
        }
    }

    /** The 0200 of the operation, with the MAC placeholder in field 64. */
    private static ISOMsg message(int op, String[] card, String cardNo, String pin, String amount,
            Map<String, String> ori) throws ISOException {
        // A chip card is recognised by having TLV data; a swiped card has none.
        boolean ic = card[IC] != null;
        // An empty PIN block means no PIN was typed. That drops fields 26 and 52 and changes field
        // 22.
        boolean withPin = !"".equals(pin);
        String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
        ISOMsg msg = new ISOMsg();
        msg.setHeader(TransConst.header);
        msg.setBitMap(TransConst.bitMap);
        msg.set(0, new BCD("0200"));
        msg.set(2, new LLBCD(cardNo));
        msg.set(3, new BCD(op == 0 ? "000000" : op == 1 ? "200000" : "310000"));
        if (op != 4) {
            String yuan = op == 1 ? ori.get("transAmount") : amount;
            // The amount goes out in fen as 12 digits: "12.34" becomes 1234 and then
            // "000000001234", and toBigInteger cuts anything below a fen. A void sends the
            // original trade's amount, not the screen's.
            msg.set(4, new BCD(ISOUtil.padleft(new BigDecimal(yuan).movePointRight(2).toBigInteger().toString(), 12, '0')));
        }
        msg.set(11, new BCD(ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0')));
        if (ic) {
            // For chip cards, EXPIRY must have at least 4 characters.
            msg.set(14, new BCD(card[EXPIRY].substring(0, 4)));
        }
        // Entry mode is chip "05" or swipe "02", followed by "10" with a PIN or "20" without; a
        // chip card with a PIN gives "0510".
        msg.set(22, new BCD((ic ? "05" : "02") + (withPin ? "10" : "20")));
        if (ic && card[SEQ] != null) {
            // The card sequence number is left-padded to 4 digits, so "1" becomes "0001".
            msg.set(23, new BCD(ISOUtil.padleft(card[SEQ], 4, '0')));
        }
        msg.set(25, new BCD("00"));
        if (withPin) {
            msg.set(26, new BCD("12"));
        }
        // Track 2 has '=' turned into 'D' and every 'F' removed before BCD packing.
        msg.set(35, new LLBCD(card[TRACK2].replace("=", "D").replace("F", "")));
        // Track 3 is sent only for the void of a swiped card.
        if (op == 1 && !ic && card[TRACK3] != null) {
            msg.set(36, new LLLBCD(card[TRACK3].replace("=", "D").replace("F", "")));
        }
        if (op == 1) {
            msg.set(37, new ASCII(ori.get("tradeNo")));
            if (ori.get("autoCode") != null && !"".equals(ori.get("autoCode"))) {
                msg.set(38, new ASCII(ori.get("autoCode")));
            }
        }
        // A void carries the original trade's terminal and merchant numbers; the other trades
        // carry the logged-in ones.
        msg.set(41, new ASCII(op == 1 ? ori.get("terNo") : PosApplication.terminalNo));
        msg.set(42, new ASCII(op == 1 ? ori.get("merNo") : PosApplication.merNo));
        msg.set(49, new ASCII("156"));
        if (withPin) {
            msg.set(52, new BINARY(pin));
        }
        msg.set(53, new BCD("2600000000000000"));
        // Chip data goes into field 55 for a sale or a balance query, but not for a void.
        if (ic && op != 1) {
            msg.set(55, new ICDATA(card[IC]));
        }
        // Field 60 is a type code by operation, then the 6-digit batch, then a fixed tail; a sale
        // in batch 1 gives "22000001000501".
        msg.set(60, new LLLVar((op == 0 ? "22" : op == 1 ? "23" : "01") + batchNO + "000501"));
        if (op == 1) {
            // A void refers to the original by its batch and POS numbers in field 61; the other
            // trades send field 63 instead.
            msg.set(61, new LLLVar(ori.get("batchNo") + ori.get("posNo")));
        } else {
            msg.set(63, new LLLASCII(PosApplication.field_63));
        }
        // A placeholder only: trade replaces it after computing the MAC.
        msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));
        return msg;
    }

    /**
     * The trade to void: the one the details screen shows when the screen came with its amount, else one the
     * person picks from the card's trades; null when there is none or none is picked.
     */
    private static Map<String, String> original(final Activity activity, Terminal terminal, PosApplication app,
            String cardNo, String amount) throws InterruptedException {
        // A screen amount other than "0.00" means the void came with a trade from the details
        // screen, whose static fields describe that trade.
        if (!"0.00".equals(amount)) {
            Map<String, String> t = new HashMap<String, String>();
            t.put("posNo", TransactionDetailsActivity.posNo);
            t.put("batchNo", TransactionDetailsActivity.batchNo);
            t.put("tradeNo", TransactionDetailsActivity.tradeNo);
            t.put("transAmount", TransactionDetailsActivity.tradeAmount);
            t.put("autoCode", TransactionDetailsActivity.authNo);
            t.put("merNo", TransactionDetailsActivity.merchantNo);
            t.put("terNo", TransactionDetailsActivity.terNo);
            return t;
        }
        // The host query for this card's trades runs on the calling worker thread; its keys become
        // the labels shown.
        final Map<String, Map<String, String>> trades = app.tradeListQuery(PosApplication.userName,
                PosApplication.phoneNumber, PosApplication.password, cardNo);
        final String[] keys = trades.keySet().toArray(new String[0]);
        final String[] labels = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            labels[i] = keys[i] + "，金额：" + trades.get(keys[i]).get("transAmount");
        }
        // A capacity of one is enough because the dialog gives exactly one answer: the picked
        // index or -1.
        final BlockingQueue<Integer> picked = new ArrayBlockingQueue<Integer>(1);
        terminal.appendInteractiveInfoAndShow(keys.length == 0 ? "没有查询到可以撤销的交易" : "请选择要撤销的交易", 2);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is not cancelable, so back or an outside tap cannot close it without
                // an answer.
                AlertDialog.Builder b = new AlertDialog.Builder(activity).setCancelable(false);
                if (keys.length == 0) {
                    b.setTitle("撤销失败").setMessage("没有查询到可以撤销的交易.");
                } else {
                    b.setTitle("请选择要撤销的交易").setSingleChoiceItems(labels, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Offering from the UI thread wakes the worker that is blocked in
                            // take() below.
                            picked.offer(which);
                        }
                    });
                }
                // With no trades this button is the only way out; in both cases it answers -1.
                b.setNegativeButton(keys.length == 0 ? "确定" : "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        picked.offer(-1);
                    }
                }).show();
            }
        });
        // Blocks this worker thread until the dialog answers; called on the UI thread, it would
        // never return.
        int which = picked.take();
        if (which < 0) {
            // Cancelling the pick closes the trade screen, and trade then stops without a message.
            activity.finish();
            return null;
        }
        return trades.get(keys[which]);
    }

    /** Opens TradeOrderActivity when the host approved (39 = 00), else TradeFailActivity with the reason. */
    static void end(Activity activity, String code, String reason) {
        // Reuses the activity's own intent, so its extras go on to the next screen with only the
        // class changed.
        Intent intent = activity.getIntent();
        if ("00".equals(code)) {
            intent.setClassName(activity.getPackageName(), "com.android.hst.activity.TradeOrderActivity");
            boolean isVoid = ((PosApplication) activity.getApplication()).getOperType() == 1;
            intent.putExtra("tradeType", activity.getResources().getString(
                    isVoid ? R.string.revocation_success : R.string.successful_trade));
        } else {
            if (reason == null) {
                // A failure code becomes text through the dictionary when it has an entry;
                // otherwise the raw code itself is shown as the reason.
                Object text = MainMenuActivity.dictionaryData == null ? null : MainMenuActivity.dictionaryData.get(code);
                reason = text != null ? (String) text : code;
            }
            PosApplication.reasonMessage = reason;
            intent.setClassName(activity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activity.startActivity(intent);
        // Finishing here takes the trade screen off the back stack.
        activity.finish();
    }
}
