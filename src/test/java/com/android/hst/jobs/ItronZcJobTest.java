/*
 * Runs the same sale, void, balance and declined-card jobs against three reader screens, using
 * JUnit's Enclosed runner so each nested subclass runs as its own test class. The abstract Jobs
 * holds the login terminal and the trade screen class, and its connect and pin hooks let a
 * subclass add a reader pick or leave out the app's PIN entry. The test bodies call these hooks at
 * fixed points after the screen opens. The static offered and indexOf read the void's list of
 * trades and find one by reference.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TradeFailActivity;
import com.android.hst.activity.TradeOrderActivity;
import com.android.itron.ItronAudioTradeActivity;
import com.android.itron.ItronBluetoothActivity;
import com.android.yishua.R;
import com.android.zc.zcBluetoothActivity;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Card sale, void and balance with the I21 (audio, terminal 5), I21B (Bluetooth, 4) and imixpay-BL (6) readers. */
@RunWith(Enclosed.class)
public class ItronZcJobTest {

    /** The jobs, the same for each reader: the person connects the reader (Bluetooth) and gives the PIN. */
    public abstract static class Jobs extends AppTest {
        /**
         * Terminal number passed to login, which chooses the reader set up for the test.
         */
        final int terminal;
        /**
         * The reader screen next and waitForNext expect after the amount, void or balance item.
         */
        final Class<? extends Activity> screen;

        Jobs(int terminal, Class<? extends Activity> screen) {
            this.terminal = terminal;
            this.screen = screen;
        }

        /** Once the trade screen is up: a Bluetooth screen searches and the reader is picked from the list. */
        void connect() {
        }

        /** The PIN, typed in the app's dialog (I21B: on the reader's keypad, the card's). */
        void pin(String pin) {
            typePin(pin);
        }

        @Before
        public void bluetoothOn() {
            // Each test starts with Bluetooth on; only the Bluetooth search test turns it off
            // again.
            BluetoothAdapter.getDefaultAdapter().enable();
        }

        /** 收款 on the main menu, 1.13 typed (a fen that a double in fen drops), 刷卡支付. */
        Activity startSale(MainMenuActivity menu) {
            // The amount screen must open this subclass's reader screen; connect runs at once,
            // before any PIN.
            Activity trade = next(enterAmount(menu, "1.13"), screen);
            connect();
            return trade;
        }

        TradeOrderActivity sale(MainMenuActivity menu) {
            Activity trade = startSale(menu);
            pin("123456");
            TradeOrderActivity slip = waitForNext(trade, TradeOrderActivity.class);
            assertEquals("消费成功", textOf(slip, R.id.sales_slip_title));
            // Polled because the amount comes back from the back end; a wrong fen would fail the
            // exact text 1.13元.
            waitUntil("the sale at the back end", () -> "1.13元".equals(textOf(slip, R.id.trade_amount_id)));
            return slip;
        }

        Activity startVoid(MainMenuActivity menu) {
            // Clearing the shadow dialogs keeps a dialog left over from the sale from being taken
            // as the void's list.
            ShadowAlertDialog.reset();
            menu.findViewById(R.id.transaction_cancel_menu_id).performClick();
            Activity trade = next(menu, screen);
            connect();
            return trade;
        }

        @Test
        public void sale() {
            MainMenuActivity menu = login(terminal);
            TradeOrderActivity slip = sale(menu);
            // The sale must also leave the MPOS key flag set in the app's preferences.
            assertTrue(PosApplication.mainPrefers.getBoolean(PosApplication.load_MPOS_Key, false));
            // The slip shows the card masked, with only its first six and last four digits.
            assertEquals("6222 02** ***** 0123", textOf(slip, R.id.bank_card_number_id));
            sign(slip, textOf(slip, R.id.reference_number_id));
        }

        @Test
        public void voidOfAListedSale() {
            MainMenuActivity menu = login(terminal);
            String ref = textOf(sale(menu), R.id.reference_number_id);
            Activity trade = startVoid(menu);
            List<String> listed = offered();
            assertTrue(listed + " lacks " + ref, indexOf(listed, ref) >= 0);
            // The void's list dialog is the latest one, and the sale's item is clicked by its
            // position in that list.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(indexOf(listed, ref));
            pin("123456");
            TradeOrderActivity slip = waitForNext(trade, TradeOrderActivity.class);
            assertEquals("撤销成功", textOf(slip, R.id.sales_slip_title));
            waitUntil("the void at the back end", () -> "1.13元".equals(textOf(slip, R.id.trade_amount_id)));

            startVoid(menu);
            // A second void no longer lists the voided sale; offered also returns when a 撤销失败
            // dialog shows, so an empty list passes.
            assertEquals(-1, indexOf(offered(), ref));
        }

        @Test
        public void balance() {
            MainMenuActivity menu = login(terminal);
            Activity trade = settings(menu, R.id.query_balance_layout, screen);
            connect();
            pin("123456");
            waitUntil("the balance", () -> "当前余额".equals(textOf(trade, R.id.amount_text)));
            // The expected balance comes from field 54 of the app's message.
            String field54 = ((PosApplication) trade.getApplication()).getMsg().get(54).getFiledValue();
            // Its last 12 characters are read as an amount in fen: 000000012345 gives 12345, and
            // movePointLeft(2) makes 123.45元.
            String fen = field54.substring(field54.length() - 12);
            assertEquals(new BigDecimal(fen).movePointLeft(2) + "元", textOf(trade, R.id.amountValue));
        }

        @Test
        public void declinedCard() {
            // Another card number and track 2 with no chip data; the back end must refuse it with
            // 无效卡号.
            present("pan", "6222020000000000001", "track2", "6222020000000000001D25122011234567890", "icData", "");
            Activity trade = startSale(login(terminal));
            pin("123456");
            TradeFailActivity fail = waitForNext(trade, TradeFailActivity.class);
            assertEquals("交易失败", textOf(fail, R.id.trade_status_tip));
            assertEquals("无效卡号", textOf(fail, R.id.reason_message_text));
        }

        /** An Itron reader that no card answers says so on the trade screen. */
        void unansweredReader() {
            // Not a test itself: only I21 and I21B call it from their own unanswered test, so
            // ImixpayBL runs without this job.
            present("answers", "false");
            Activity trade = startSale(login(terminal));
            waitUntil("the time-out", () -> "交易超时！".equals(textOf(trade, R.id.connect_status_id)));
        }
    }

    public static class I21 extends Jobs {
        public I21() {
            // Terminal 5 with the Itron audio screen; it keeps the default hooks: no reader pick,
            // PIN typed in the app.
            super(5, ItronAudioTradeActivity.class);
        }

        @Test
        public void unanswered() {
            unansweredReader();
        }
    }

    public static class I21B extends Jobs {
        public I21B() {
            super(4, ItronBluetoothActivity.class);
        }

        @Override
        void connect() {
            // The reader's address and name as found by the Bluetooth search.
            pickReader("00:11:22:33:44:04", "I21B-0005");
        }

        /**
         * Left empty because the PIN is given on the reader, so nothing is typed in the app.
         */
        @Override
        void pin(String pin) {
        }

        @Test
        public void unanswered() {
            unansweredReader();
        }

        @Test
        public void searchesOnceBluetoothIsTurnedOn() {
            MainMenuActivity menu = login(terminal);
            // Bluetooth is off before the amount is taken, so the trade screen must first start
            // the system's request to enable it.
            BluetoothAdapter.getDefaultAdapter().disable();
            Activity trade = next(enterAmount(menu, "1.13"), screen);
            Intent ask = shadowOf(trade).getNextStartedActivity();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
            BluetoothAdapter.getDefaultAdapter().enable();
            // The adapter is turned on and the request answered with RESULT_OK by hand, after
            // which the search and pick follow.
            shadowOf(trade).receiveResult(ask, Activity.RESULT_OK, null);
            connect();
            // No pin call: this reader takes the PIN itself.
            assertEquals("消费成功", textOf(waitForNext(trade, TradeOrderActivity.class), R.id.sales_slip_title));
        }
    }

    public static class ImixpayBL extends Jobs {
        public ImixpayBL() {
            // Terminal 6 with the zc Bluetooth screen; only connect is overridden.
            super(6, zcBluetoothActivity.class);
        }

        @Override
        void connect() {
            pickReader("00:11:22:33:44:06", "imixpay-0007");
        }
    }

    /** The trades the void lists for the card once it is read; none when it says there are none to void. */
    static List<String> offered() {
        // Waits until the void's list dialog has items or a 撤销失败 dialog shows; the base class's
        // statics are named in full since this helper is outside the AppTest subclasses.
        AppTest.waitUntil("the trades to void", () -> !AppTest.items().isEmpty() || AppTest.showing("撤销失败") != null);
        return AppTest.items();
    }

    /** Where the trade is in the list of labels "tradeNo，金额：amount"; -1 when it isn't there. */
    static int indexOf(List<String> labels, String ref) {
        for (int i = 0; i < labels.size(); i++) {
            // A prefix match, since each label starts with the trade number and then the amount:
            // 123456789012，金额：1.13 matches 123456789012.
            if (labels.get(i).startsWith(ref)) {
                return i;
            }
        }
        return -1;
    }
}
