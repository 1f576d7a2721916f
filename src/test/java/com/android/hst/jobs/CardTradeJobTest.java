/*
 * Runs sale, void, balance and refusal jobs through the card trade screens for a Bluetooth reader
 * (login terminal 0) and an audio reader (terminal 2). Each job types an amount from the main
 * menu, takes the reader's screen with me30 or next, waits for the slip or the failure screen and
 * checks it; assertSlip returns the slip's reference, which a later void passes to pickTrade.
 * Where a test needs other card data or no answer, it calls present with key and value pairs
 * before login. The foreign-card switch is a static of the application, so an @After puts it back
 * after every test.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TradeFailActivity;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.activity.TradeOrderActivity;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.hst.fragment.ForeignCardTradeFragment;
import com.android.hst.fragment.TradeMenuFragment;
import com.android.hst.ndl.AudioTradeActivity;
import com.android.hst.resources.BluetoothImpl;
import com.android.yishua.R;

import org.junit.After;
import org.junit.Test;

/** Card sale, void and balance with the ME30 (Bluetooth) and ME11 (audio) readers; foreign cards on the ME30. */
public class CardTradeJobTest extends AppTest {

    /** Back to page 0's domestic trades (a static of the app). */
    @After
    public void domesticTrades() {
        // Without this reset a foreign-card test would leave later tests in the same run on
        // foreign trades.
        PosApplication.isForeignPay = false;
    }

    /** The ME30 screen that from opened, with the phone's Bluetooth on. */
    static TradeMainActivity me30(Activity from) {
        // Bluetooth is switched on in the shadow adapter before next takes the new screen, so the
        // reader search can run.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return pickReader(next(from, TradeMainActivity.class));
    }

    /** The reader is found by the Bluetooth search and picked from the list (once: it stays connected). */
    static TradeMainActivity pickReader(TradeMainActivity trade) {
        // BluetoothImpl.isConnected is static, so a second me30 in one test, as for the void,
        // skips the search; findReader gets the reader's address and name.
        if (!BluetoothImpl.isConnected) findReader("00:11:22:33:44:55", "ME30-0001");
        return trade;
    }

    /** The slip shows the amount, the card and the reply's reference and authorisation numbers; returns the ref. */
    static String assertSlip(TradeOrderActivity slip, String title, String amount, String last4) {
        assertEquals(title, textOf(slip, R.id.sales_slip_title));
        // The amount is polled because the slip may show it later than the title; an amount of
        // 56.00 must read exactly 56.00元.
        waitUntil("the slip", () -> (amount + "元").equals(textOf(slip, R.id.trade_amount_id)));
        assertTrue(textOf(slip, R.id.bank_card_number_id).endsWith(last4));
        // The authorisation number must be exactly six digits and the reference exactly twelve;
        // the reference is also the failure message, so a mismatch shows its value.
        assertTrue(textOf(slip, R.id.authorization_number_id).matches("\\d{6}"));
        String ref = textOf(slip, R.id.reference_number_id);
        assertTrue(ref, ref.matches("\\d{12}"));
        return ref;
    }

    @Test
    public void saleAndVoidOnMe30() {
        MainMenuActivity menu = login(0);
        TradeMainActivity trade = me30(enterAmount(menu, "56"));
        TradeOrderActivity slip = waitForNext(trade, TradeOrderActivity.class);
        String ref = assertSlip(slip, "消费成功", "56.00", "0123");
        // Signing returns the sale's details screen, which is kept for the second void attempt at
        // the end.
        TransactionDetailsActivity details = sign(slip, ref);

        // The void starts from the trade menu page of the main menu; me30 runs again but finds the
        // reader still connected.
        page(menu, TradeMenuFragment.class).findViewById(R.id.transaction_cancel_menu_id).performClick();
        TradeMainActivity voiding = me30(menu);
        pickTrade(ref);
        assertSlip(waitForNext(voiding, TradeOrderActivity.class), "撤销成功", "56.00", "0123");

        // the sale's details screen, opened before the void, still offers it: the host refuses a second void
        details.findViewById(R.id.revocation_text_id).performClick();
        // The details button opens the reader screen again, and the host's answer shows as the
        // reason on the failure screen.
        TradeMainActivity again = next(details, TradeMainActivity.class);
        assertEquals("无效交易", textOf(waitForNext(again, TradeFailActivity.class), R.id.reason_message_text));
    }

    /** A swiped card: both slips show the card and the issuer; the void's pad starts unsigned. */
    @Test
    public void stripeSaleAndVoidOnMe30() {
        // An empty icData gives the swiped card this test needs.
        present("icData", "");
        MainMenuActivity menu = login(0);
        TradeOrderActivity slip = waitForNext(me30(enterAmount(menu, "57")), TradeOrderActivity.class);
        String ref = assertSlip(slip, "消费成功", "57.00", "0123");
        // The issuer is kept to compare with the void slip, which must name the same bank.
        String issuer = textOf(slip, R.id.receiving_bank_id);
        assertFalse(issuer.isEmpty());
        sign(slip, ref);

        page(menu, TradeMenuFragment.class).findViewById(R.id.transaction_cancel_menu_id).performClick();
        TradeMainActivity voiding = me30(menu);
        pickTrade(ref);
        TradeOrderActivity voidSlip = waitForNext(voiding, TradeOrderActivity.class);
        assertSlip(voidSlip, "撤销成功", "57.00", "0123");
        assertEquals(issuer, textOf(voidSlip, R.id.receiving_bank_id));
        // Finishing the void slip without a signature must be refused with a toast; this test
        // doesn't sign it.
        voidSlip.findViewById(R.id.finish).performClick();
        waitUntil("the refusal", () -> "您还未签名，请先签名".equals(toast()));
    }

    @Test
    public void saleAndVoidOnMe11() {
        MainMenuActivity menu = login(2);
        AudioTradeActivity trade = next(enterAmount(menu, "34"), AudioTradeActivity.class);
        // The audio reader's PIN goes through the app's PIN entry once the screen is open.
        typePin("123456");
        TradeOrderActivity slip = waitForNext(trade, TradeOrderActivity.class);
        String ref = assertSlip(slip, "消费成功", "34.00", "0123");
        sign(slip, ref);

        page(menu, TradeMenuFragment.class).findViewById(R.id.transaction_cancel_menu_id).performClick();
        // Unlike me30, the audio screen needs neither Bluetooth nor a reader pick.
        AudioTradeActivity voiding = next(menu, AudioTradeActivity.class);
        pickTrade(ref);
        typePin("123456");
        assertSlip(waitForNext(voiding, TradeOrderActivity.class), "撤销成功", "34.00", "0123");
    }

    @Test
    public void balanceOnMe30() {
        MainMenuActivity menu = login(0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Balance is reached from settings, so Bluetooth is switched on by hand here instead of
        // through me30.
        TradeMainActivity trade = pickReader(settings(menu, R.id.query_balance_layout, TradeMainActivity.class));
        waitUntil("the balance", () -> "当前余额".equals(textOf(trade, R.id.amount_text)));
        // The balance must look like 123.45元: digits, a point, two decimals.
        assertTrue(textOf(trade, R.id.amountValue).matches("\\d+\\.\\d\\d元"));
    }

    @Test
    public void balanceOnMe11() {
        MainMenuActivity menu = login(2);
        AudioTradeActivity trade = settings(menu, R.id.query_balance_layout, AudioTradeActivity.class);
        typePin("123456");
        // On the audio screen the status text confirms the query before the label is checked.
        waitUntil("the balance", () -> "查询成功".equals(textOf(trade, R.id.connect_status_id)));
        assertEquals("当前余额", textOf(trade, R.id.amount_text));
        assertTrue(textOf(trade, R.id.amountValue).matches("\\d+\\.\\d\\d元"));
    }

    @Test
    public void declinedSaleOnMe30() {
        MainMenuActivity menu = login(0);
        enterAmount(menu, "0");
        // An amount of 0 is refused with a toast before any card is read.
        assertEquals("请输入金额", toast());
        // over the terminal's single limit for a debit card (10000.00)
        TradeMainActivity trade = me30(enterAmount(menu, "10001"));
        TradeFailActivity fail = waitForNext(trade, TradeFailActivity.class);
        assertEquals("超出金额限制", textOf(fail, R.id.reason_message_text));
    }

    @Test
    public void declinedSaleOnMe11() {
        MainMenuActivity menu = login(2);
        AudioTradeActivity trade = next(enterAmount(menu, "9"), AudioTradeActivity.class);
        typePin("654321");
        TradeFailActivity fail = waitForNext(trade, TradeFailActivity.class);
        assertEquals("密码错误", textOf(fail, R.id.reason_message_text));
    }

    @Test
    public void unansweredReaderOnMe30() {
        // The reader is set not to answer, so the test waits for the screen's time-out status.
        present("answers", "false");
        MainMenuActivity menu = login(0);
        TradeMainActivity trade = me30(enterAmount(menu, "8"));
        waitUntil("the time-out", () -> "操作超时，交易失败".equals(textOf(trade, R.id.connect_status_id)));
    }

    @Test
    public void foreignSaleAndVoidOnMe30() {
        // A foreign card number, its track 2 and an empty PIN; the slips check the card's last
        // four digits, 0019.
        present("pan", "4761340000000019", "track2", "4761340000000019D25122010000000000", "pin", "");
        MainMenuActivity menu = login(0);
        menu.findViewById(R.id.foreign_bank_card_menu_id).performClick();
        // The foreign menu shows its own page, and the amount is entered from that page, which
        // enterAmount takes as where to start.
        View page1 = page(menu, ForeignCardTradeFragment.class);
        TradeMainActivity trade = me30(enterAmount(menu, page1, "25"));
        // A dialog confirming the inserted card must be accepted before the trade goes on.
        waitForDialog("插卡成功").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(PosApplication.mainPrefers.getBoolean("load_public_Key_and_aid", false)); // EMV keys and AIDs
        String ref = assertSlip(waitForNext(trade, TradeOrderActivity.class), "消费成功", "25.00", "0019");

        // The void is started from the same foreign page.
        page1.findViewById(R.id.transaction_cancel_menu_id).performClick();
        TradeMainActivity voiding = me30(menu);
        pickTrade(ref);
        assertSlip(waitForNext(voiding, TradeOrderActivity.class), "撤销成功", "25.00", "0019");
    }

    @Test
    public void foreignTradesNotOnMe11() {
        MainMenuActivity menu = login(2);
        menu.findViewById(R.id.foreign_bank_card_menu_id).performClick();
        View page1 = page(menu, ForeignCardTradeFragment.class);
        page1.findViewById(R.id.gathering_menu_id).performClick();
        // Idling the main looper runs queued main-thread work before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("该终端设备不支持国际卡交易！", toast());
    }
}
