/*
 * Runs the app's account, withdrawal and audit screens under Robolectric, with AppTest providing
 * the back-end stub, logging in and waiting. sale sends card sales straight through ISO8583Utils,
 * so each test starts with balances and trades to work on. The tests then move from the main menu
 * to list screens whose worker threads fill the rows, wait for those rows with waitUntil and read
 * them through each list's adapter. The three tests cover how a balance grows after a sale net of
 * fee, refused and accepted balance withdrawals with their record, and withdrawing one trade with
 * a slip photo followed by the audit list, filter, detail and re-upload.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hst.activity.AccountInformationActivity;
import com.android.hst.activity.AccountInformationListActivity;
import com.android.hst.activity.AuditRecordQueryConditionActivity;
import com.android.hst.activity.BalanceWithdrawalInformationListActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TestActivity;
import com.android.hst.activity.TradeFailActivity;
import com.android.hst.activity.WithdrawalActivity;
import com.android.hst.activity.WithdrawalAuditListActivity;
import com.android.hst.activity.WithdrawalDetailActivity;
import com.android.hst.activity.WithdrawalListActivity;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.ndl.TransConst;
import com.android.hst.view.PullDownView;
import com.android.yishua.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import reader.stub.Card;

public class AccountWithdrawalJobTest extends AppTest {

    /** A card sale of fen on the terminal chosen at login, sent to the payment host as the reader screens send it. */
    static String sale(long fen) throws Exception {
        // The message is built by hand rather than through the reader screens, so a test gets a
        // trade without a reader.
        ISOMsg m = new ISOMsg();
        m.setHeader(TransConst.header);
        m.setBitMap(TransConst.bitMap);
        String[][] fields = {{"0", "0200"}, {"2", Card.current().pan()}, {"3", "000000"}, {"4", String.valueOf(fen)},
                {"11", "000001"}, {"25", "00"}, {"41", PosApplication.terminalNo}, {"42", PosApplication.merNo},
                {"60", "22000001000501"}};
        // Each pair is a field number and its value, and every value is packed as ASCII, including
        // the amount in fen as plain digits.
        for (String[] f : fields) m.set(Integer.parseInt(f[0]), new ASCII(f[1]));
        ISOMsg reply = ISO8583Utils.send(m);
        // Fails the test at once unless the host approved the sale.
        assertEquals("00", reply.get(39).getFiledValue());
        // Field 37 is the trade number that the trade and audit lists show, trimmed of padding so
        // it can match row text.
        return reply.get(37).getFiledValue().trim();
    }

    /** Main menu page 0: 我的账户, then one of its rows. */
    static <T extends Activity> T account(MainMenuActivity menu, int row, Class<T> cls) {
        // The account screen starts drawn through next, while the list it opens goes through open
        // because it must not be drawn.
        menu.findViewById(R.id.my_account_layout).performClick();
        AccountInformationActivity account = next(menu, AccountInformationActivity.class);
        account.findViewById(row).performClick();
        return open(account, cls);
    }

    /**
     * Starts the list screen that from started, not drawn: its worker thread changes the rows the adapter reads before the
     * list is told, and a drawing pass in between throws. Rows are read through the adapter.
     */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Stops at resume and skips setup's visible step, so no layout pass runs while the worker
        // thread changes the rows.
        return Robolectric.buildActivity(cls, intent).create().start().resume().get();
    }

    /** The row of the list whose view id shows text, as the adapter binds it; null if there is none. */
    static View row(ListView list, int id, String text) {
        // The adapter count includes footer views, so these are subtracted and only data rows are
        // bound. A null adapter means no rows yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) v.findViewById(id)).getText().toString())) return v;
        }
        return null;
    }

    /** The balance on the 移动支付 row ("" while there is none). */
    static String balance(ListView rows) {
        View mpos = row(rows, R.id.payment_type_id, "移动支付");
        // An empty string lets callers wait until the row appears.
        return mpos == null ? "" : ((TextView) mpos.findViewById(R.id.balance_value_id)).getText().toString();
    }

    /** The camera: writes a photo where the app asked for it and hands the result back. */
    static void photograph(Activity a) throws Exception {
        Intent camera = shadowOf(a).getNextStartedActivity();
        // The app names the photo file in EXTRA_OUTPUT, and its folder may not exist yet.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The result carries no data, so the app has to read the photo from the file it named.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void balancesFollowTheTrades() throws Exception {
        // Place 0 picks the first terminal in the login's list.
        MainMenuActivity menu = login(0);
        AccountInformationListActivity list = account(menu, R.id.account_information_layout, AccountInformationListActivity.class);
        ListView rows = list.findViewById(R.id.account_list_view_id);
        waitUntil("the balances", () -> !balance(rows).isEmpty());
        BigDecimal before = new BigDecimal(balance(rows));
        // 10000 fen is 100.00.
        sale(10000);
        // back from the withdrawal screen the list asks again: 100.00 less the 0.6 % fee more, four rows still
        row(rows, R.id.payment_type_id, "移动支付").findViewById(R.id.balance_of_withdrawal_id).performClick();
        WithdrawalActivity w = next(list, WithdrawalActivity.class);
        w.findViewById(R.id.back_btn_id).performClick();
        // The back button's result is handed back by hand, since only then does the list run its
        // result handling.
        shadowOf(list).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        // 100.00 less a 0.6 % fee of 0.60 leaves 99.40 on top of the earlier balance.
        String after = before.add(new BigDecimal("99.40")).toPlainString();
        // the worker thread appends the rows one by one: the balance may show before the last row
        waitUntil("the new balance in four rows", () -> after.equals(balance(rows)) && rows.getAdapter().getCount() == 4);
    }

    @Test
    public void withdrawsFromTheBalanceAndListsIt() throws Exception {
        MainMenuActivity menu = login(0);
        // The sale comes before the list opens, so the balance shown already includes it.
        sale(5000);
        AccountInformationListActivity list = account(menu, R.id.account_information_layout, AccountInformationListActivity.class);
        ListView rows = list.findViewById(R.id.account_list_view_id);
        waitUntil("the balances", () -> row(rows, R.id.payment_type_id, "移动支付") != null);
        row(rows, R.id.payment_type_id, "移动支付").findViewById(R.id.balance_of_withdrawal_id).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The withdrawal screen gets the balance through this extra, and the screen's hint must
        // show the same value.
        String balance = intent.getStringExtra("balance");
        // One fen above the balance must be refused, while 12.34 stays within the 50.00 sold and
        // must succeed.
        String[][] tries = {{new BigDecimal(balance).add(new BigDecimal("0.01")).toPlainString(), "提现失败！提现金额有误"},
                {"12.34", "提现成功！"}};
        for (String[] t : tries) {
            // Each try builds a fresh withdrawal screen from the same intent, so the second try
            // does not depend on the first screen's state.
            WithdrawalActivity w = Robolectric.buildActivity(WithdrawalActivity.class, intent).setup().get();
            assertEquals("可提现金额" + balance, textOf(w, R.id.enter_amount_id));
            type(w, R.id.enter_amount_id, t[0]);
            w.findViewById(R.id.withdraw_id).performClick();
            // The result screen is the same class for both outcomes, and only its status text
            // differs.
            assertEquals(t[1], textOf(waitForNext(w, TradeFailActivity.class), R.id.trade_status_tip));
        }
        BalanceWithdrawalInformationListActivity records = account(menu, R.id.withdrawal_record_layout,
                BalanceWithdrawalInformationListActivity.class);
        // The record rows live in the list inside the PullDownView.
        ListView recordRows = ((PullDownView) records.findViewById(R.id.pull_down_listview)).getListView();
        waitUntil("the record", () -> row(recordRows, R.id.withdraw_amount_value_id, "12.34") != null);
    }

    @Test
    public void withdrawsATradeWithItsSlipAndFollowsTheAudit() throws Exception {
        MainMenuActivity menu = login(0);
        // The second trade is used later to check that a photo taken for one trade does not count
        // for another.
        String tradeNo = sale(2000), nextTradeNo = sale(3000);
        WithdrawalListActivity trades = account(menu, R.id.withdrawal_single_transaction_layout, WithdrawalListActivity.class);
        ListView tradeRows = ((PullDownView) trades.findViewById(R.id.pull_down_listview)).getListView();
        waitUntil("the trade", () -> row(tradeRows, R.id.trade_no_id, tradeNo) != null);
        row(tradeRows, R.id.trade_no_id, tradeNo).findViewById(R.id.withdraw_id).performClick();
        ActivityController<WithdrawalActivity> screen = Robolectric.buildActivity(WithdrawalActivity.class,
                shadowOf(trades).getNextStartedActivity()).setup();
        WithdrawalActivity w = screen.get();
        // 2000 fen shows as 20.00.
        assertEquals("20.00", textOf(w, R.id.withdraw_amount_id));
        // Withdrawing before any photo is taken must ask for a photo of the sales slip.
        w.findViewById(R.id.withdraw_id).performClick();
        waitUntil("the photo request", () -> "请拍一张签购单照片".equals(toast()));
        w.findViewById(R.id.photograph_id).performClick();
        photograph(w);
        w.findViewById(R.id.withdraw_id).performClick();
        assertEquals("提现成功！", textOf(waitForNext(w, TradeFailActivity.class), R.id.trade_status_tip));
        screen.destroy(); // as the system ends a finished screen
        row(tradeRows, R.id.trade_no_id, nextTradeNo).findViewById(R.id.withdraw_id).performClick();
        WithdrawalActivity nextScreen = Robolectric.buildActivity(WithdrawalActivity.class,
                shadowOf(trades).getNextStartedActivity()).setup().get();
        // Clearing toasts makes the wait below see a new request rather than the earlier one.
        ShadowToast.reset();
        nextScreen.findViewById(R.id.withdraw_id).performClick(); // the last trade's photo is not this one's slip
        waitUntil("the photo request", () -> "请拍一张签购单照片".equals(toast()));

        trades.findViewById(R.id.query_text_id).performClick();
        // The audit list goes through open for the same reason as the other worker-filled lists.
        WithdrawalAuditListActivity audit = open(trades, WithdrawalAuditListActivity.class);
        ListView auditRows = ((PullDownView) audit.findViewById(R.id.pull_down_listview)).getListView();
        waitUntil("the audit records", () -> row(auditRows, R.id.trade_no_id, tradeNo) != null);
        audit.findViewById(R.id.query_text_id).performClick();
        AuditRecordQueryConditionActivity filter = next(audit, AuditRecordQueryConditionActivity.class);
        type(filter, R.id.trade_number_edit_id, tradeNo);
        filter.findViewById(R.id.confirm_id).performClick();
        // The filter's result is handed back by hand so the audit list reloads with the trade
        // number.
        shadowOf(audit).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // The filter must leave exactly one data row, and it must be the withdrawn trade.
        waitUntil("the filtered record", () -> auditRows.getAdapter().getCount() - auditRows.getFooterViewsCount() == 1
                && row(auditRows, R.id.trade_no_id, tradeNo) != null);
        auditRows.performItemClick(null, 0, 0);
        WithdrawalDetailActivity detail = next(audit, WithdrawalDetailActivity.class);
        assertEquals("待审核", textOf(detail, R.id.audit_status_id));
        View slip = detail.findViewById(R.id.sales_slip_picture_id);
        // The slip image loads after the screen opens, so the wait lasts until the background is a
        // bitmap.
        waitUntil("the slip", () -> slip.getBackground() instanceof BitmapDrawable);
        slip.performClick();
        TestActivity full = next(detail, TestActivity.class);
        assertNotNull(((BitmapDrawable) full.findViewById(R.id.imageView_id).getBackground()).getBitmap());

        // Re-uploading takes a new photo and then asks for confirmation in a dialog before it
        // uploads.
        detail.findViewById(R.id.reupload_picture_id).performClick();
        photograph(detail);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the upload", () -> "上传成功！".equals(toast()));
    }
}
