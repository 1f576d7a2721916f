package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.hst.activity.JARActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.TradeFailActivity;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.activity.TradeOrderActivity;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.hst.ndl.AudioTradeActivity;
import com.android.hst.resources.BluetoothImpl;
import com.android.yishua.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class CardTradeJobTest extends AppTest {

    /** Main menu, page 0: 收款, then the amount typed on the keypad and 刷卡支付. */
    static JARActivity enterAmount(MainMenuActivity menu, int... digits) {
        menu.findViewById(R.id.gathering_menu_id).performClick();
        JARActivity jar = next(menu, JARActivity.class);
        int[] keys = {R.id.zero_id, R.id.one_id, R.id.two_id, R.id.three_id, R.id.four_id, R.id.five_id,
                R.id.six_id, R.id.seven_id, R.id.eight_id, R.id.nine_id};
        for (int d : digits) jar.findViewById(keys[d]).performClick();
        jar.findViewById(R.id.swiping_card_pay_id).performClick();
        return jar;
    }

    /** The ME30 is found by the Bluetooth search and picked from the list (once: it stays connected). */
    static void pickReader(TradeMainActivity trade) {
        if (BluetoothImpl.isConnected) return;
        BluetoothDevice me30 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(me30).setName("ME30-0001");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, me30));
        waitUntil("the reader list", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** Picks the trade with reference ref from the list of the card's trades that can be voided. */
    static void pickTrade(String ref) {
        waitUntil("the trades to void", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(ref)) shadowOf(dialog).clickOnItem(i);
        }
    }

    /** Types the card's PIN into the phone's PIN dialog (ME11) and confirms it. */
    static void typePin(String pin) {
        waitUntil("the PIN dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "请输入密码".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int[] boxes = {R.id.mEdt_parking_one, R.id.mEdt_parking_two, R.id.mEdt_parking_three,
                R.id.mEdt_parking_four, R.id.mEdt_parking_five, R.id.mEdt_parking_six};
        for (int i = 0; i < pin.length(); i++) {
            ((TextView) dialog.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Signs on the slip's pad and taps 完成: the signature is uploaded and the details screen opens. */
    static TransactionDetailsActivity sign(TradeOrderActivity slip) {
        View pad = slip.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 20, 0));
        slip.findViewById(R.id.finish).performClick();
        return waitForNext(slip, TransactionDetailsActivity.class);
    }

    /** The slip shows the amount, the card and the reply's reference and authorisation numbers. */
    static String assertSlip(TradeOrderActivity slip, String amount) {
        waitUntil("the slip", () -> (amount + "元").equals(textOf(slip, R.id.trade_amount_id)));
        assertTrue(textOf(slip, R.id.bank_card_number_id).endsWith("0123"));
        assertTrue(textOf(slip, R.id.authorization_number_id).matches("\\d{6}"));
        String ref = textOf(slip, R.id.reference_number_id);
        assertTrue(ref, ref.matches("\\d{12}"));
        return ref;
    }

    @Test
    public void saleOnMe30() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainMenuActivity menu = login(0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        JARActivity jar = enterAmount(menu, 1, 2);
        TradeMainActivity trade = next(jar, TradeMainActivity.class);
        pickReader(trade);
        TradeOrderActivity slip = waitForNext(trade, TradeOrderActivity.class);
        String ref = assertSlip(slip, "12.00");
        TransactionDetailsActivity details = sign(slip);
        waitUntil("the trade's details", () -> ref.equals(textOf(details, R.id.reference_number_id)));
    }

    @Test
    public void saleOnMe11() {
        MainMenuActivity menu = login(2);
        AudioTradeActivity trade = next(enterAmount(menu, 3, 4), AudioTradeActivity.class);
        typePin("123456");
        TradeOrderActivity slip = waitForNext(trade, TradeOrderActivity.class);
        String ref = assertSlip(slip, "34.00");
        TransactionDetailsActivity details = sign(slip);
        waitUntil("the trade's details", () -> ref.equals(textOf(details, R.id.reference_number_id)));
    }

    @Test
    public void voidOnMe30() {
        MainMenuActivity menu = login(0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TradeMainActivity trade = next(enterAmount(menu, 5, 6), TradeMainActivity.class);
        pickReader(trade);
        TransactionDetailsActivity details = sign(waitForNext(trade, TradeOrderActivity.class));
        waitUntil("the sale's details", () -> !textOf(details, R.id.reference_number_id).isEmpty());
        String ref = textOf(details, R.id.reference_number_id);

        menu.findViewById(R.id.transaction_cancel_menu_id).performClick();
        TradeMainActivity voiding = next(menu, TradeMainActivity.class);
        pickReader(voiding);
        pickTrade(ref);
        TradeOrderActivity slip = waitForNext(voiding, TradeOrderActivity.class);
        assertEquals("撤销成功", textOf(slip, R.id.sales_slip_title));
        assertSlip(slip, "56.00");

        // the sale's details screen, opened before, still offers the void: the host refuses it
        details.findViewById(R.id.revocation_text_id).performClick();
        TradeMainActivity again = next(details, TradeMainActivity.class);
        TradeFailActivity fail = waitForNext(again, TradeFailActivity.class);
        assertEquals("无效交易", textOf(fail, R.id.reason_message_text));
    }
}
