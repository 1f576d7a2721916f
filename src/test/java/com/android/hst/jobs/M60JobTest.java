package com.android.hst.jobs;

import static com.android.hst.jobs.CardTradeJobTest.enterAmount;
import static com.android.hst.jobs.CardTradeJobTest.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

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

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import reader.stub.Card;

/** Card sale, void and balance with the Mofang readers: M60A (audio, terminal 3) and M60B (Bluetooth, terminal 1). */
public class M60JobTest extends AppTest {
    private static final int M60B = 1, M60A = 3;
    private static final int[] PIN_BOXES = {R.id.mEdt_parking_one, R.id.mEdt_parking_two, R.id.mEdt_parking_three,
            R.id.mEdt_parking_four, R.id.mEdt_parking_five, R.id.mEdt_parking_six};

    @Before
    public void newSession() {
        MfBluetoothImpl.isConnected = false; // a new app run has not found the M60B yet
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void backToTheUsualCard() {
        Card.use(null);
    }

    /** Waits for the dialog titled title to show. */
    static AlertDialog dialog(String title) {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(title, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Types pin into the M60A's PIN dialog and confirms it. */
    static void typePin(String pin) {
        AlertDialog dialog = dialog("请输入密码");
        for (int i = 0; i < pin.length(); i++) {
            ((EditText) dialog.findViewById(PIN_BOXES[i])).setText(pin.substring(i, i + 1));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The M60B is found by the Bluetooth search and picked (only the first time in an app run). */
    static TradeMainActivity m60b(Activity from) {
        boolean search = !MfBluetoothImpl.isConnected;
        TradeMainActivity trade = next(from, TradeMainActivity.class);
        if (search) {
            BluetoothDevice m60b = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, m60b));
            shadowOf(dialog("请选取设备连接:")).clickOnItem(0);
        }
        return trade;
    }

    static TradeOrderActivity saleOnM60A(MainMenuActivity menu, int... digits) {
        M60AudioTradeActivity trade = next(enterAmount(menu, digits), M60AudioTradeActivity.class);
        typePin("123456");
        return waitForNext(trade, TradeOrderActivity.class);
    }

    static TradeOrderActivity saleOnM60B(MainMenuActivity menu, int... digits) {
        return waitForNext(m60b(enterAmount(menu, digits)), TradeOrderActivity.class);
    }

    /** Picks the sale ref from the list of the presented card's sales that the void offers. */
    static void pickSale(String ref) {
        AlertDialog list = dialog("请选择要撤销的交易");
        CharSequence[] items = shadowOf(list).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(ref)) {
                shadowOf(list).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(ref + " not offered: " + Arrays.toString(items));
    }

    /** After a void: the sale is offered no more (the list holds other sales, or there is none). */
    static void notOffered(String ref) {
        waitUntil("the void's answer", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).matches("撤销失败|请选择要撤销的交易")));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && shadowOf((AlertDialog) d).getItems() != null) {
                assertFalse(Arrays.toString(shadowOf((AlertDialog) d).getItems()).contains(ref));
            }
        }
    }

    /** Presents the usual card with one setting changed. */
    static void present(String key, String value) throws IOException {
        Properties card = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/card.properties")) {
            card.load(in);
        }
        card.setProperty(key, value);
        Card.use(card);
    }

    static String reason(Activity trade) {
        waitUntil("the dictionary", () -> MainMenuActivity.dictionaryData != null);
        return textOf(waitForNext(trade, TradeFailActivity.class), R.id.reason_message_text);
    }

    /** The balance field 54 of the reply carries, in yuan. */
    static String field54(Activity trade) {
        String f54 = ((PosApplication) trade.getApplication()).getMsg().get(54).getFiledValue();
        long fen = Long.parseLong(f54.substring(f54.length() - 12));
        return String.format("%d.%02d元", fen / 100, fen % 100);
    }

    @Test
    public void saleOnM60A() {
        TradeOrderActivity slip = saleOnM60A(login(M60A), 1, 2);
        assertTrue(PosApplication.mainPrefers.getBoolean("load_MPOS_Key", false));
        assertEquals("消费成功", textOf(slip, R.id.sales_slip_title));
        assertTrue(textOf(slip, R.id.trade_amount_id).startsWith("12.00"));
        String ref = textOf(slip, R.id.reference_number_id);
        TransactionDetailsActivity details = sign(slip);
        waitUntil("the trade's details", () -> ref.equals(textOf(details, R.id.reference_number_id)));
    }

    @Test
    public void saleOnM60B() {
        TradeOrderActivity slip = saleOnM60B(login(M60B), 2, 3);
        assertTrue(PosApplication.mainPrefers.getBoolean("load_MPOS_Key", false));
        assertEquals("消费成功", textOf(slip, R.id.sales_slip_title));
        assertTrue(textOf(slip, R.id.trade_amount_id).startsWith("23.00"));
        String ref = textOf(slip, R.id.reference_number_id);
        TransactionDetailsActivity details = sign(slip);
        waitUntil("the trade's details", () -> ref.equals(textOf(details, R.id.reference_number_id)));
    }

    @Test
    public void voidOnM60A() {
        MainMenuActivity menu = login(M60A);
        String ref = textOf(saleOnM60A(menu, 3), R.id.reference_number_id);
        menu.findViewById(R.id.transaction_cancel_menu_id).performClick();
        M60AudioTradeActivity trade = next(menu, M60AudioTradeActivity.class);
        pickSale(ref);
        typePin("123456");
        TradeOrderActivity slip = waitForNext(trade, TradeOrderActivity.class);
        assertEquals("撤销成功", textOf(slip, R.id.sales_slip_title));
        assertEquals("撤销", textOf(slip, R.id.transaction_type_id));
        menu.findViewById(R.id.transaction_cancel_menu_id).performClick();
        next(menu, M60AudioTradeActivity.class);
        notOffered(ref);
    }

    @Test
    public void voidOnM60B() {
        MainMenuActivity menu = login(M60B);
        String ref = textOf(saleOnM60B(menu, 4), R.id.reference_number_id);
        menu.findViewById(R.id.transaction_cancel_menu_id).performClick();
        TradeMainActivity trade = m60b(menu);
        pickSale(ref);
        TradeOrderActivity slip = waitForNext(trade, TradeOrderActivity.class);
        assertEquals("撤销成功", textOf(slip, R.id.sales_slip_title));
        assertEquals("撤销", textOf(slip, R.id.transaction_type_id));
        menu.findViewById(R.id.transaction_cancel_menu_id).performClick();
        m60b(menu);
        notOffered(ref);
    }

    @Test
    public void balanceOnM60A() {
        M60AudioTradeActivity trade = settings(login(M60A), R.id.query_balance_layout, M60AudioTradeActivity.class);
        typePin("123456");
        waitUntil("the balance", () -> "查询成功".equals(textOf(trade, R.id.connect_status_id)));
        assertEquals(field54(trade), textOf(trade, R.id.amountValue));
    }

    @Test
    public void balanceOnM60B() {
        TradeMainActivity trade = m60b(settingsRow(login(M60B)));
        waitUntil("the balance", () -> "查询成功".equals(textOf(trade, R.id.connect_status_id)));
        assertEquals(field54(trade), textOf(trade, R.id.amountValue));
        assertEquals("当前余额", textOf(trade, R.id.amount_text));
        assertFalse(trade.isFinishing());
    }

    /** Taps 余额查询 on the settings page; the screen it opens is started by the caller. */
    static MainMenuActivity settingsRow(MainMenuActivity menu) {
        menu.findViewById(R.id.setting_management_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(R.id.query_balance_layout).performClick();
        return menu;
    }

    @Test
    public void wrongPinDeclinesOnM60A() {
        M60AudioTradeActivity trade = next(enterAmount(login(M60A), 1), M60AudioTradeActivity.class);
        typePin("654321");
        assertEquals("密码错误", reason(trade));
    }

    @Test
    public void wrongPinDeclinesOnM60B() throws IOException {
        present("pin", "654321");
        assertEquals("密码错误", reason(m60b(enterAmount(login(M60B), 1))));
    }

    @Test
    public void saleWithoutReplyOnM60A() throws IOException {
        M60AudioTradeActivity trade = next(enterAmount(login(M60A), 5), M60AudioTradeActivity.class);
        try (ServerSocket silentHost = new ServerSocket(0)) {
            dialog("请输入密码");
            PosApplication.serverPort = String.valueOf(silentHost.getLocalPort());
            typePin("123456");
            waitUntil("the countdown", () -> trade.countdownDialog.isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            TradeFailActivity fail = waitForNext(trade, TradeFailActivity.class);
            assertEquals("交易失败，数据没有返回！", textOf(fail, R.id.trade_status_tip));
        }
    }

    @Test
    public void voidChooserStartsTheAudioScreen() {
        MainMenuActivity menu = login(M60A);
        PosApplication.meansOfConnectingDevices = -1;
        menu.findViewById(R.id.transaction_cancel_menu_id).performClick();
        AlertDialog chooser = dialog("请选择连接方式:");
        shadowOf(chooser).clickOnItem(1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(M60AudioTradeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(CONNECTMODE.AUDIO.ordinal(), menu.getSharedPreferences("config", 0).getInt("CONNECTMODE", -1));
    }

    @Test
    public void amountChooserStartsTheBluetoothScreen() {
        MainMenuActivity menu = login(M60B);
        PosApplication.meansOfConnectingDevices = -1;
        JARActivity jar = enterAmount(menu, 8);
        AlertDialog chooser = dialog("请选择连接方式:");
        shadowOf(chooser).clickOnItem(0);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent started = shadowOf(jar).getNextStartedActivity();
        assertEquals(TradeMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(8.0, started.getDoubleExtra("amount", 0), 0);
        assertEquals(CONNECTMODE.BLUETOOTH.ordinal(), jar.getSharedPreferences("config", 0).getInt("CONNECTMODE", -1));
    }

    @Test
    public void amountScreenRefusesBadAmounts() {
        JARActivity jar = enterAmount(login(M60A));
        assertEquals("请输入金额", toast());
        for (int key : new int[] {R.id.one_id, R.id.two_id, R.id.three_id, R.id.four_id, R.id.five_id, R.id.six_id,
                R.id.seven_id, R.id.eight_id, R.id.zz_id, R.id.swiping_card_pay_id}) {
            jar.findViewById(key).performClick();
        }
        assertEquals("输入的金额格式不正确", toast());
        assertNull(shadowOf(jar).getNextStartedActivity());
    }
}
