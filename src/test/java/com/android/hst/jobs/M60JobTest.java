/*
 * Runs card trades end to end through the two Mofang readers against the test host. The trades are
 * a sale, a void, a second void refused as invalid, a balance query, a declined PIN, a host that
 * never answers, the largest keypad amount and the connection chooser. Each test logs in on a
 * terminal index, follows the screens with next or waitForNext, and reads the slip, the fail
 * screen or the balance. The M60B helpers share MfBluetoothImpl.isConnected, which the @Before
 * method clears, so each test searches for the Bluetooth reader again.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.android.hst.activity.JARActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TradeFailActivity;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.activity.TradeOrderActivity;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.mofang.M60AudioTradeActivity;
import com.android.mofang.MfBluetoothImpl;
import com.android.yishua.R;
import com.mf.mpos.pub.CommEnum.CONNECTMODE;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;

/** Card sale, void and balance with the Mofang readers: M60A (audio, terminal 3) and M60B (Bluetooth, terminal 1). */
public class M60JobTest extends AppTest {
    /**
     * These are the terminal choices passed to login; trades on M60A open M60AudioTradeActivity
     * and trades on M60B open TradeMainActivity.
     */
    private static final int M60B = 1, M60A = 3;

    @Before
    public void bluetoothOn() {
        MfBluetoothImpl.isConnected = false; // a new run of the app has not found the M60B yet
        // Bluetooth is switched on in the shadow adapter before every test, because the M60B tests
        // search for the reader over it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The slip's title and amount; returns the reference number. */
    static String slip(TradeOrderActivity slip, String title, String amount) {
        assertEquals(title, textOf(slip, R.id.sales_slip_title));
        // The amount is compared by prefix, so text after the digits does not matter.
        assertTrue(textOf(slip, R.id.trade_amount_id).startsWith(amount));
        return textOf(slip, R.id.reference_number_id);
    }

    /** The M60B screen: the reader is found by the Bluetooth search and picked, once a run of the app. */
    static TradeMainActivity m60b(TradeMainActivity trade) {
        // The search runs only while isConnected is false, which bluetoothOn ensures at the start
        // of each test.
        if (!MfBluetoothImpl.isConnected) findReader("00:11:22:33:44:66", "M60B-0002");
        return trade;
    }

    static TradeMainActivity m60b(Activity from) {
        // Takes the trade screen that from started and then does the reader search for it.
        return m60b(next(from, TradeMainActivity.class));
    }

    /** The balance that field 54 of the reply carries, as the screen shows it. */
    static String field54(Activity trade) {
        String f54 = ((PosApplication) trade.getApplication()).getMsg().get(54).getFiledValue();
        // The last 12 characters are the amount in fen. For example, a field ending in
        // 000000012345 gives 12345 fen, which the next line formats as 123.45元.
        long fen = Long.parseLong(f54.substring(f54.length() - 12));
        return String.format("%d.%02d元", fen / 100, fen % 100);
    }

    /** Picks the connection means in the chooser and confirms. */
    static void choose(int means) {
        // Waits for the chooser by its title, so this works whichever screen opened it.
        AlertDialog chooser = waitForDialog("请选择连接方式:");
        shadowOf(chooser).clickOnItem(means);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the confirmed choice starts its activity before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saleAndVoidOnM60A() {
        MainMenuActivity menu = login(M60A);
        M60AudioTradeActivity trade = next(enterAmount(menu, "12"), M60AudioTradeActivity.class);
        typePin("123456");
        TradeOrderActivity slip = waitForNext(trade, TradeOrderActivity.class);
        assertTrue(PosApplication.mainPrefers.getBoolean("load_MPOS_Key", false)); // signed in, keys loaded
        String ref = slip(slip, "消费成功", "12.00");
        // Signing the slip leads to the details of trade ref, which are kept for the refused
        // second void at the end.
        TransactionDetailsActivity details = sign(slip, ref);

        // This void goes through the menu, so the details screen still offers its own void for the
        // attempt below.
        menu.findViewById(R.id.transaction_cancel_menu_id).performClick();
        M60AudioTradeActivity voiding = next(menu, M60AudioTradeActivity.class);
        pickTrade(ref);
        typePin("123456");
        slip(waitForNext(voiding, TradeOrderActivity.class), "撤销成功", "12.00");

        details.findViewById(R.id.revocation_text_id).performClick();
        M60AudioTradeActivity again = next(details, M60AudioTradeActivity.class);
        typePin("123456");
        // The trade is already voided, so the host refuses it and the fail screen gives the
        // invalid-trade reason.
        assertEquals("无效交易", textOf(waitForNext(again, TradeFailActivity.class), R.id.reason_message_text));
    }

    @Test
    public void saleAndVoidOnM60B() {
        MainMenuActivity menu = login(M60B);
        // No PIN is typed on the phone here, because with the M60B the PIN comes from the reader.
        TradeOrderActivity slip = waitForNext(m60b(enterAmount(menu, "23")), TradeOrderActivity.class);
        assertTrue(PosApplication.mainPrefers.getBoolean("load_MPOS_Key", false));
        String ref = slip(slip, "消费成功", "23.00");
        TransactionDetailsActivity details = sign(slip, ref);

        menu.findViewById(R.id.transaction_cancel_menu_id).performClick();
        TradeMainActivity voiding = m60b(menu);
        pickTrade(ref);
        slip(waitForNext(voiding, TradeOrderActivity.class), "撤销成功", "23.00");

        details.findViewById(R.id.revocation_text_id).performClick();
        TradeMainActivity again = m60b(details);
        assertEquals("无效交易", textOf(waitForNext(again, TradeFailActivity.class), R.id.reason_message_text));
    }

    @Test
    public void balanceOnM60A() {
        M60AudioTradeActivity trade = settings(login(M60A), R.id.query_balance_layout, M60AudioTradeActivity.class);
        typePin("123456");
        waitUntil("the balance", () -> "查询成功".equals(textOf(trade, R.id.connect_status_id)));
        // The amount shown must equal field 54 of the reply, converted by field54.
        assertEquals(field54(trade), textOf(trade, R.id.amountValue));
    }

    @Test
    public void balanceOnM60B() {
        TradeMainActivity trade = m60b(settings(login(M60B), R.id.query_balance_layout, TradeMainActivity.class));
        waitUntil("the balance", () -> "查询成功".equals(textOf(trade, R.id.connect_status_id)));
        assertEquals("当前余额", textOf(trade, R.id.amount_text));
        assertEquals(field54(trade), textOf(trade, R.id.amountValue));
        // The balance screen stays open after the query instead of finishing.
        assertFalse(trade.isFinishing());
    }

    @Test
    public void declinedSaleOnM60A() {
        M60AudioTradeActivity trade = next(enterAmount(login(M60A), "9"), M60AudioTradeActivity.class);
        typePin("654321");
        assertEquals("密码错误", textOf(waitForNext(trade, TradeFailActivity.class), R.id.reason_message_text));
    }

    @Test
    public void declinedSaleOnM60B() {
        // This is set before the trade starts, so the wrong PIN is ready when the reader asks for
        // it.
        present("pin", "654321"); // typed on the reader's keypad
        TradeMainActivity trade = m60b(enterAmount(login(M60B), "9"));
        assertEquals("密码错误", textOf(waitForNext(trade, TradeFailActivity.class), R.id.reason_message_text));
    }

    @Test
    public void saleWithoutReplyOnM60A() throws IOException {
        M60AudioTradeActivity trade = next(enterAmount(login(M60A), "5"), M60AudioTradeActivity.class);
        // A listening socket on a free port that nothing accepts on, so the app's connection gets
        // no reply.
        try (ServerSocket silentHost = new ServerSocket(0)) {
            // Waiting for the PIN prompt lets the sign-in finish on the working host; only the
            // sale goes to the silent one.
            waitForDialog("请输入密码"); // signed in: the host goes silent now
            PosApplication.serverPort = String.valueOf(silentHost.getLocalPort());
            typePin("123456");
            waitUntil("the countdown", () -> trade.countdownDialog.isShowing());
            // Moves the looper clock on by a minute, so the countdown runs out without waiting in
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            TradeFailActivity fail = waitForNext(trade, TradeFailActivity.class);
            assertEquals("交易失败，数据没有返回！", textOf(fail, R.id.trade_status_tip));
        }
    }

    @Test
    public void tooLargeAmountOnTheAmountScreen() {
        MainMenuActivity menu = login(M60A);
        menu.findViewById(R.id.gathering_menu_id).performClick();
        JARActivity jar = next(menu, JARActivity.class);
        // Types eight nines, then the zz key and the pay key; the amount reads 99999999.00 and the
        // trade screen still starts.
        for (int key : new int[] {R.id.nine_id, R.id.nine_id, R.id.nine_id, R.id.nine_id, R.id.nine_id, R.id.nine_id,
                R.id.nine_id, R.id.nine_id, R.id.zz_id, R.id.swiping_card_pay_id}) {
            jar.findViewById(key).performClick();
        }
        assertEquals("99999999.00", textOf(jar, R.id.amount_id));
        Intent started = shadowOf(jar).getNextStartedActivity();
        assertEquals(M60AudioTradeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void voidChooserStartsTheAudioScreen() {
        MainMenuActivity menu = login(M60A);
        // Setting -1 clears the connection means, so the void asks for it in the chooser.
        PosApplication.meansOfConnectingDevices = -1;
        menu.findViewById(R.id.transaction_cancel_menu_id).performClick();
        choose(1);
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(M60AudioTradeActivity.class.getName(), started.getComponent().getClassName());
        // The chooser's pick is stored as the CONNECTMODE ordinal in the config preferences.
        assertEquals(CONNECTMODE.AUDIO.ordinal(), menu.getSharedPreferences("config", 0).getInt("CONNECTMODE", -1));
    }

    @Test
    public void amountChooserStartsTheBluetoothScreen() {
        MainMenuActivity menu = login(M60B);
        PosApplication.meansOfConnectingDevices = -1;
        JARActivity jar = enterAmount(menu, "8");
        AlertDialog chooser = waitForDialog("请选择连接方式:");
        shadowOf(chooser).clickOnItem(1);
        chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, PosApplication.meansOfConnectingDevices); // cancelled: the next tap asks again
        jar.findViewById(R.id.swiping_card_pay_id).performClick();
        choose(0);
        Intent started = shadowOf(jar).getNextStartedActivity();
        assertEquals(TradeMainActivity.class.getName(), started.getComponent().getClassName());
        // The amount typed on the keypad is passed to the trade screen as a double extra.
        assertEquals(8.0, started.getDoubleExtra("amount", 0), 0);
        assertEquals(CONNECTMODE.BLUETOOTH.ordinal(), jar.getSharedPreferences("config", 0).getInt("CONNECTMODE", -1));
    }
}
