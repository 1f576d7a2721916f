/*
 * Drives the app's screens under Robolectric to check card-free payment end to end. A helper types
 * 12 on the amount screen, lets the plug-in succeed and returns the order's trade number. The
 * trade query screen is then opened, and a row is found by trade number through at and cell, which
 * scan the pull-down list. Screens are chained with next and waitForNext from the base class, and
 * backTo hands a finished activity's result over by hand. The void and refund tests open a row's
 * details, send the password through undo, then wait for the toast and for the row's action label
 * to go empty.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hst.activity.JARActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.TradeQueryActivity;
import com.android.hst.activity.TradeTypeListActivity;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.hst.activity.WeixinPaymentActivity;
import com.android.hst.view.PullDownView;
import com.android.yishua.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import payplugin.PayPluginActivity;

/** Card-free payment through the plug-in, its void, the Weixin refund and the Weixin payment screen. */
public class CardFreeJobTest extends AppTest {
    /**
     * Trade number of a Weixin trade that no test here creates; the refund test finds it by
     * filtering the query list on this number, and the picture test puts it in the address.
     */
    private static final String WX_TRADE = "250110000001";

    @Test
    public void paysCardFreeThroughThePlugIn() {
        MainMenuActivity menu = login(0);
        String tn = payCardFree(menu);
        TradeQueryActivity query = tradeQuery(menu);
        // The row is looked up by the order's own trade number, so other trades in the list don't
        // disturb these checks; cell gives null for a missing trade, which fails the assertion.
        assertEquals("无卡消费", cell(query, tn, R.id.trade_type_id));
        assertEquals("12.00元", cell(query, tn, R.id.trade_amount_id));
    }

    @Test
    public void voidsACardFreeTradeAfterTheLoginPassword() {
        MainMenuActivity menu = login(0);
        String tn = payCardFree(menu);
        TradeQueryActivity query = tradeQuery(menu);
        assertEquals("可撤销", cell(query, tn, R.id.cancel_trade_text));
        TransactionDetailsActivity details = open(query, tn);
        // A wrong password comes first; the toast can be read straight away because undo has
        // already waited for the dialog to close.
        undo(details, "654321");
        assertEquals("您输入密码不正确，请重新输入!", toast());
        undo(details, PASSWORD);
        waitUntil("the void", () -> "撤销成功！".equals(toast()));
        assertEquals(View.INVISIBLE, details.findViewById(R.id.revocation_text_id).getVisibility());
        // The details activity finished with a result, which is delivered to the query screen
        // here; the wait then polls until the trade's row shows no void label.
        backTo(query, details);
        waitUntil("the void listed", () -> "".equals(cell(query, tn, R.id.cancel_trade_text)));
        // The void record is checked by position: the test expects it as row 0 of the list.
        assertEquals("无卡撤销", rowText(rows(query), 0, R.id.trade_type_id));
    }

    @Test
    public void refundsTheSeededWeixinTrade() {
        MainMenuActivity menu = login(0);
        TradeQueryActivity query = tradeQuery(menu);
        // Filtering by trade number goes through a separate screen, whose confirm result is handed
        // back to the query screen with backTo.
        query.findViewById(R.id.query_text_id).performClick();
        TradeTypeListActivity filter = next(query, TradeTypeListActivity.class);
        type(filter, R.id.trade_number_edit, WX_TRADE);
        filter.findViewById(R.id.confirm_id).performClick();
        backTo(query, filter);
        // Exactly one row must remain: row 0 holds the Weixin trade and row 1 has no trade number.
        waitUntil("the Weixin trade alone", () -> WX_TRADE.equals(rowText(rows(query), 0, R.id.trade_no_id))
                && "".equals(rowText(rows(query), 1, R.id.trade_no_id)));
        assertEquals("可退款", cell(query, WX_TRADE, R.id.cancel_trade_text));
        TransactionDetailsActivity details = open(query, WX_TRADE);
        // For this trade the same details button reads 退款 instead of 撤销, and undo drives it the
        // same way.
        assertEquals("退款", ((TextView) details.findViewById(R.id.revocation_text_id)).getText().toString());
        undo(details, PASSWORD);
        waitUntil("the refund", () -> "退款成功！".equals(toast()));
        backTo(query, details);
        waitUntil("the refund listed", () -> "".equals(cell(query, WX_TRADE, R.id.cancel_trade_text)));
    }

    @Test
    public void weixinPaymentScreenShowsThePictureAtTheGivenAddress() {
        // The screen is built straight from an intent carrying the picture address under
        // weixin_url, without login or menus.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeixinPaymentActivity.class)
                .putExtra("weixin_url", "https://payment.paygate.example/mpos/api/transmgr/billPic?tradeNo=" + WX_TRADE);
        WeixinPaymentActivity screen = Robolectric.buildActivity(WeixinPaymentActivity.class, intent).setup().get();
        ImageView image = (ImageView) screen.findViewById(R.id.imageView1);
        waitUntil("the picture", () -> image.getDrawable() != null);
        // The cast fails unless the drawable is a BitmapDrawable, and the decoded bitmap must be
        // 16 pixels wide.
        assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** Types 12 on the amount screen and pays it card-free with the plug-in set to succeed; returns the order's trade no. */
    private static String payCardFree(MainMenuActivity menu) {
        menu.findViewById(R.id.gathering_menu_id).performClick();
        JARActivity amount = next(menu, JARActivity.class);
        // Keys 1 then 2 enter 12, which the first test expects to see as 12.00元 in the list.
        amount.findViewById(R.id.one_id).performClick();
        amount.findViewById(R.id.two_id).performClick();
        amount.findViewById(R.id.union_pay_id).performClick();
        // The plug-in's result is a static setting, so it is set to success only for this payment;
        // the finally puts it back to cancel even when the wait fails, so later tests don't
        // inherit it.
        PayPluginActivity.setPayResult("success");
        PayPluginActivity plugin;
        try {
            plugin = waitForNext(amount, PayPluginActivity.class);
            // The plug-in finishes once it has answered; its result still has to be delivered to
            // the amount screen by backTo.
            waitUntil("the plug-in's answer", plugin::isFinishing);
        } finally {
            PayPluginActivity.setPayResult("cancel");
        }
        // plugin is surely assigned here, since the try either assigns it or throws past this
        // line.
        backTo(amount, plugin);
        assertEquals("支付成功！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The trade number is read from the intent that started the plug-in, so it is the one this
        // order was paid under.
        return plugin.getIntent().getStringExtra("tn");
    }

    /** Hands what the finished activity set as its result back to the activity that started it. */
    private static void backTo(Activity to, Activity finished) {
        // Robolectric matches the result to the request through the starting intent, so it must be
        // the intent the starting activity sent.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /**
     * Opens the trade query from the menu and waits until the first row has a trade number, so
     * callers can search rows at once.
     */
    private static TradeQueryActivity tradeQuery(MainMenuActivity menu) {
        menu.findViewById(R.id.transaction_query_menu_id).performClick();
        TradeQueryActivity query = AccountWithdrawalJobTest.open(menu, TradeQueryActivity.class); // not drawn: see there
        waitUntil("the trade list", () -> !"".equals(rowText(rows(query), 0, R.id.trade_no_id)));
        return query;
    }

    private static ListView rows(TradeQueryActivity query) {
        // Rows are read by position through rowText on this inner list.
        return ((PullDownView) query.findViewById(R.id.pull_down_listview)).getListView();
    }

    /** The place of the trade in the list (-1: not shown). */
    private static int at(TradeQueryActivity query, String tradeNo) {
        // The loop ends at the first row with an empty trade number, which it relies on rowText
        // giving past the last row; rows A, B, then empty: looking for C checks 0 and 1 and
        // returns -1.
        for (int i = 0; !"".equals(rowText(rows(query), i, R.id.trade_no_id)); i++) {
            if (tradeNo.equals(rowText(rows(query), i, R.id.trade_no_id))) return i;
        }
        return -1;
    }

    /** The text of view id in the trade's row (null: the trade is not shown). */
    private static String cell(TradeQueryActivity query, String tradeNo, int id) {
        int i = at(query, tradeNo);
        return i < 0 ? null : rowText(rows(query), i, id);
    }

    private static TransactionDetailsActivity open(TradeQueryActivity query, String tradeNo) {
        // The click goes through the list's item listener with no view and an id of 0; next then
        // takes the details activity it started.
        rows(query).performItemClick(null, at(query, tradeNo), 0);
        return next(query, TransactionDetailsActivity.class);
    }

    /** Taps 撤销/退款 on the details, types the password into the dialog and presses its first button. */
    private static void undo(TransactionDetailsActivity details, String password) {
        details.findViewById(R.id.revocation_text_id).performClick();
        // The latest dialog is the one the click just opened, and its content view is used as the
        // password field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close means callers look at the toast only after the request
        // has gone.
        waitUntil("the dialog gone", () -> !dialog.isShowing());
    }
}
