/*
 * Drives the query screens against the back end. It first sends ISO 8583 sale and void messages
 * for the logged-in terminal, dated a set number of days back through the backend.dayOffset system
 * property. It then opens each list, narrows it through its filter screen, and checks rows, totals
 * and details. A filter screen's result reaches its caller only by hand through finishTo, and date
 * fields are set through the latest AlertDialog. Rows are read from the PullDownView's laid-out
 * children. Each test seeds a day offset of its own, and the settlement tests filter on the day
 * after the trades.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.SettlementListDetailsActivity;
import com.android.hst.activity.SettlementQueryList1Activity;
import com.android.hst.activity.SettlementQueryList2Activity;
import com.android.hst.activity.SettlementQueryTypeActivity;
import com.android.hst.activity.SettlementStatisticActivity;
import com.android.hst.activity.SettlementStatisticTypeActivity;
import com.android.hst.activity.SignatureActivity;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.activity.TradeQueryActivity;
import com.android.hst.activity.TradeStatisticActivity;
import com.android.hst.activity.TradeStatisticTypeActivity;
import com.android.hst.activity.TradeTypeListActivity;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLBCD;
import com.android.hst.iso8583.LLLVar;
import com.android.hst.ndl.TransConst;
import com.android.hst.view.PullDownView;
import com.android.yishua.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import reader.stub.Card;

/** Trade query and details, trade statistics, settlement query and settlement statistics, from the main menu. */
public class QueryJobsTest extends AppTest {
    /**
     * Field 11 counter, incremented before each message. It is static, so values keep rising
     * across the tests of a run.
     */
    private static int stan;

    @Test
    public void tradeQueryListsFiltersPagesAndOpensDetails() throws Exception {
        MainMenuActivity menu = login(0);
        // Ten sales 1000 days back plus the void of the first make eleven trades that day: one
        // full page of ten, then an eleventh after load more.
        List<String> old = trades(-1000, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000);
        // Today's 150 fen sale is the newest trade, so it is row 0 and shows as 1.50元.
        String sale = iso("000000", 150, null);
        TradeQueryActivity query = open(menu, R.id.transaction_query_menu_id, TradeQueryActivity.class);
        ListView list = list(query);
        waitUntil("the trades", () -> rows(list, R.id.trade_no_id).size() > 1);
        assertEquals(sale, rows(list, R.id.trade_no_id).get(0));
        assertEquals("1.50元", rows(list, R.id.trade_amount_id).get(0));
        assertEquals("可撤销", rows(list, R.id.cancel_trade_text).get(0));

        // the slip, no signature yet: re-sign, and the void the details screen offers
        list.performItemClick(list.getChildAt(0), 0, 0);
        TransactionDetailsActivity details = next(query, TransactionDetailsActivity.class);
        assertEquals("1.50元", textOf(details, R.id.trade_amount_id));
        waitUntil("the void offer", () -> shown(details, R.id.signature_text) && shown(details, R.id.revocation_text_id));
        assertEquals("持卡人签名确认", textOf(details, R.id.signature_prompt_text));
        PosApplication.isSignature = true; // as a slip signed earlier in the session leaves it
        details.findViewById(R.id.signature_text).performClick();
        SignatureActivity sign = next(details, SignatureActivity.class);
        sign.findViewById(R.id.finish).performClick();
        // Finishing with an empty pad is refused.
        waitUntil("the refusal", () -> "您还未签名，请先签名".equals(toast()));
        View pad = sign.findViewById(R.id.signature_pad);
        // A down at (10,10) and an up at (80,40) 50 ms later draw one stroke, which is enough for
        // the pad to accept the signature.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 80, 40, 0));
        sign.findViewById(R.id.finish).performClick();
        // The details screen after signing is a new instance; the void below is still offered from
        // the original details.
        TransactionDetailsActivity signed = waitForNext(sign, TransactionDetailsActivity.class);
        assertEquals("签名上传上传成功", toast());
        waitUntil("the signature", () -> ((ImageView) signed.findViewById(R.id.signature_image_id)).getDrawable() != null);
        // The void starts TradeMainActivity with the trade's amount in yuan: 150 fen becomes 1.5.
        details.findViewById(R.id.revocation_text_id).performClick();
        Intent reader = shadowOf(details).getNextStartedActivity();
        assertEquals(TradeMainActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1.5, reader.getDoubleExtra("amount", 0), 0);

        // that day's trades, not settled: none; settled or not: newest first, ten a page, more at the end
        query.findViewById(R.id.query_text_id).performClick();
        TradeTypeListActivity filter = next(query, TradeTypeListActivity.class);
        // Start and end are both day -1000, so the range is the single day of the seeded trades.
        pickDate(filter.findViewById(R.id.trade_start_time_edit), -1000);
        pickDate(filter.findViewById(R.id.trade_end_time_edit), -1000);
        filter.findViewById(R.id.select_not_settle_id).performClick();
        filter.findViewById(R.id.confirm_id).performClick();
        // The filter's result reaches the query only through finishTo.
        finishTo(query, filter);
        waitUntil("no record", () -> shown(query, R.id.trade_record_id));
        assertEquals("暂无记录", textOf(query, R.id.trade_record_id));
        query.findViewById(R.id.query_text_id).performClick();
        filter = next(query, TradeTypeListActivity.class);
        filter.findViewById(R.id.isSettle_all_id).performClick();
        filter.findViewById(R.id.confirm_id).performClick();
        finishTo(query, filter);
        waitUntil("that day's trades", () -> shown(query, R.id.pull_down_listview) && list.getChildCount() > 2);
        // Newest first: the void, then the last sales, matching the first three of old.
        assertEquals(old.subList(0, 3), rows(list, R.id.trade_no_id).subList(0, 3));
        // Row 0 has the void's type label, and row 1 has a sale's.
        assertEquals(Arrays.asList("撤销", "消费"), rows(list, R.id.trade_type_id).subList(0, 2));
        // The footer is excluded from the count, which leaves ten trade rows on the first page.
        assertEquals(10, list.getCount() - list.getFooterViewsCount());
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick(); // the footer: load more
        // Eleven trades on that day, so the second page adds exactly one.
        waitUntil("the next page", () -> list.getCount() - list.getFooterViewsCount() == 11);
    }

    @Test
    public void tradeStatisticsTotalByMonthAndYear() throws Exception {
        MainMenuActivity menu = login(0);
        // Sales of 1000 and 2000 fen plus the void of the 1000 one net to 2000 fen, the 20.00元
        // checked below.
        trades(-1010, 1000, 2000);
        TradeStatisticActivity stats = open(menu, R.id.trade_statistics_layout, TradeStatisticActivity.class);
        waitUntil("the totals", () -> rows(list(stats), R.id.terminal_number_id).size() > 0);
        // Each pass reopens the filter with the same one-day range and terminal, changing only the
        // grouping. The expected period is that day formatted yyyy-MM or yyyy.
        for (int by : new int[] {R.id.radioMonth, R.id.radioYear}) {
            stats.findViewById(R.id.query_text_id).performClick();
            TradeStatisticTypeActivity filter = next(stats, TradeStatisticTypeActivity.class);
            pickDate(filter.findViewById(R.id.trade_start_time_edit), -1010);
            pickDate(filter.findViewById(R.id.trade_end_time_edit), -1010);
            ((TextView) filter.findViewById(R.id.terminal_number_id)).setText("10000001");
            filter.findViewById(by).performClick();
            filter.findViewById(R.id.confirm_id).performClick();
            finishTo(stats, filter);
            String period = day(-1010, by == R.id.radioMonth ? "yyyy-MM" : "yyyy");
            ListView totals = list(stats);
            // Waits until the list shows exactly one row, for that period.
            waitUntil("the " + period + " total", () -> rows(totals, R.id.trade_time_id).equals(Arrays.asList(period)));
            assertEquals("10000001", rows(totals, R.id.terminal_number_id).get(0));
            assertEquals("20.00元", rows(totals, R.id.transaction_amount_id).get(0));
            assertEquals("0.12", rows(totals, R.id.trading_fee_id).get(0));
        }
    }

    @Test
    public void settlementQueryListsBatchesTheirTradesAndDetails() throws Exception {
        MainMenuActivity menu = login(0);
        List<String> nos = trades(-1020, 1000, 2000);
        // d from 1 to 10 gives days -1041 to -1050, one sale each.
        for (int d = 1; d <= 10; d++) trades(-1040 - d, 100); // ten batches more: the list has a second page
        SettlementQueryList1Activity batches = open(menu, R.id.settle_the_query_layout, SettlementQueryList1Activity.class);
        ListView list = list(batches);
        // The batch number is the trade day formatted yyyyMMdd.
        filterBatch(batches, day(-1020, "yyyyMMdd"));
        assertEquals("20.00元", rows(list, R.id.transaction_total_amount_id).get(0));
        assertEquals("0.12", rows(list, R.id.trading_fee_id).get(0));
        assertEquals("19.88", rows(list, R.id.settlement_amount_id).get(0));
        // The settlement time is midnight of the day after the trades, day -1019.
        assertEquals(day(-1019, "yyyy-MM-dd") + " 00:00:00", rows(list, R.id.settlement_time_id).get(0));

        list.performItemClick(list.getChildAt(0), 0, 0);
        SettlementQueryList2Activity batch = next(batches, SettlementQueryList2Activity.class);
        // Three trades: the void and the two sales.
        waitUntil("the batch's trades", () -> rows(list(batch), R.id.trade_no_id).size() == 3);
        assertEquals(nos, rows(list(batch), R.id.trade_no_id));
        // The void row shows the amount of the sale it voids, 10.00元.
        assertEquals(Arrays.asList("10.00元", "20.00元", "10.00元"), rows(list(batch), R.id.trade_amount_id));
        assertEquals(Arrays.asList("", "", ""), rows(list(batch), R.id.cancel_trade_text));

        // Row 1 is the 2000 fen sale, nos.get(1).
        list(batch).performItemClick(list(batch).getChildAt(1), 1, 1);
        SettlementListDetailsActivity details = next(batch, SettlementListDetailsActivity.class);
        assertEquals(nos.get(1), textOf(details, R.id.trade_number_id));
        assertEquals("20.00元", textOf(details, R.id.trade_amount_id));
        assertEquals("交易成功", textOf(details, R.id.trade_status_id));
    }

    /** A settled card-free trade's details open, without the card row. */
    @Test
    public void settledWeixinTradeDetailsOpen() {
        SettlementQueryList1Activity batches = open(login(0), R.id.settle_the_query_layout, SettlementQueryList1Activity.class);
        filterBatch(batches, "20250110");
        list(batches).performItemClick(list(batches).getChildAt(0), 0, 0);
        SettlementQueryList2Activity batch = next(batches, SettlementQueryList2Activity.class);
        waitUntil("the batch's trade", () -> rows(list(batch), R.id.trade_no_id).size() == 1);
        list(batch).performItemClick(list(batch).getChildAt(0), 0, 0);
        SettlementListDetailsActivity details = next(batch, SettlementListDetailsActivity.class);
        assertEquals("微信消费", textOf(details, R.id.transaction_type_id));
        // The card row must be GONE, not merely invisible.
        assertEquals(View.GONE, details.findViewById(R.id.bank_card_number_layout).getVisibility());
    }

    @Test
    public void settlementStatisticsTotalByMonthAndYear() throws Exception {
        MainMenuActivity menu = login(0);
        trades(-1030, 1000, 2000);
        SettlementStatisticActivity stats = open(menu, R.id.settlement_statistics_layout, SettlementStatisticActivity.class);
        waitUntil("the totals", () -> rows(list(stats), R.id.terminal_number_id).size() > 0);
        for (int by : new int[] {R.id.radioMonth, R.id.radioYear}) {
            stats.findViewById(R.id.query_text_id).performClick();
            SettlementStatisticTypeActivity filter = next(stats, SettlementStatisticTypeActivity.class);
            // Day -1029 is the settlement day of the trades made on day -1030.
            pickDate(filter.findViewById(R.id.trade_start_time_edit), -1029);
            pickDate(filter.findViewById(R.id.trade_end_time_edit), -1029);
            filter.findViewById(by).performClick();
            filter.findViewById(R.id.confirm_id).performClick();
            finishTo(stats, filter);
            String period = day(-1029, by == R.id.radioMonth ? "yyyy-MM" : "yyyy");
            ListView totals = list(stats);
            waitUntil("the " + period + " total", () -> rows(totals, R.id.settlement_time_id).equals(Arrays.asList(period)));
            assertEquals("20.00元", rows(totals, R.id.transaction_total_amount_id).get(0));
            assertEquals("0.12", rows(totals, R.id.trading_fee_id).get(0));
            assertEquals("19.88", rows(totals, R.id.settlement_amount_id).get(0));
        }
    }

    /** Narrows the settlement list to terminal 10000001's batch batchNo. */
    private static void filterBatch(SettlementQueryList1Activity batches, String batchNo) {
        // The unfiltered list must load before the filter opens.
        waitUntil("the batches", () -> rows(list(batches), R.id.batch_number_id).size() > 0);
        batches.findViewById(R.id.query_text_id).performClick();
        SettlementQueryTypeActivity filter = next(batches, SettlementQueryTypeActivity.class);
        ((TextView) filter.findViewById(R.id.terminal_number_id)).setText("10000001");
        ((TextView) filter.findViewById(R.id.batch_number_id)).setText(batchNo);
        filter.findViewById(R.id.confirm_id).performClick();
        finishTo(batches, filter);
        // The wait needs the loading dialog closed as well as the single filtered row, so the list
        // as it stood before the reload cannot satisfy it.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil("batch " + batchNo, () -> !loading.isShowing()
                && rows(list(batches), R.id.batch_number_id).equals(Arrays.asList(batchNo)));
        assertEquals("10000001", rows(list(batches), R.id.terminal_number_id).get(0));
    }

    /**
     * Card sales of the given amounts (fen) made on the payment host the given days from today, the first of them
     * voided, as the trade screens send them for the logged-in terminal: their trade nos., newest first.
     */
    private static List<String> trades(int days, long... fen) throws Exception {
        // The offset is set only around the sends and cleared in finally, so later messages go to
        // today.
        System.setProperty("backend.dayOffset", String.valueOf(days));
        try {
            List<String> nos = new ArrayList<>();
            // Each sale goes in at index 0, so the list ends newest first: fen 1000, 2000 gives
            // [no2000, no1000].
            for (long f : fen) nos.add(0, iso("000000", f, null));
            // The void is of the last element, the first sale, with that sale's amount, and goes
            // in front: [void, no2000, no1000]. At least one amount is needed, because fen[0]
            // throws when there is none.
            nos.add(0, iso("200000", fen[0], nos.get(nos.size() - 1)));
            return nos;
        } finally {
            System.clearProperty("backend.dayOffset");
        }
    }

    /** A sale (proc 000000) or the void (200000) of trade orig on the presented card: the approved trade's no. */
    private static String iso(String proc, long fen, String orig) throws Exception {
        // Builds a 0200 request with the constant header and bitmap. Field 4 is the amount in
        // twelve zero-padded digits (150 becomes 000000000150), and field 11 is the counter in
        // six.
        ISOMsg m = new ISOMsg();
        m.setHeader(TransConst.header);
        m.setBitMap(TransConst.bitMap);
        m.set(0, new BCD("0200"));
        m.set(2, new LLBCD(Card.current().pan()));
        m.set(3, new BCD(proc));
        m.set(4, new BCD(String.format("%012d", fen)));
        m.set(11, new BCD(String.format("%06d", ++stan)));
        m.set(25, new BCD("00"));
        // Only a void carries field 37, the original trade's number.
        if (orig != null) m.set(37, new ASCII(orig));
        m.set(41, new ASCII(PosApplication.terminalNo));
        m.set(42, new ASCII(PosApplication.merNo));
        m.set(49, new ASCII("156"));
        // Field 60 starts with 22 for a sale and 23 for a void, followed by a fixed tail.
        m.set(60, new LLLVar((orig == null ? "22" : "23") + "000001000501"));
        ISOMsg reply = ISO8583Utils.send(m);
        // The reply must carry response code 00. Its field 37, trimmed, is the new trade's number.
        assertEquals("00", reply.get(39).getFiledValue());
        return reply.get(37).getFiledValue().trim();
    }

    /** The back end's date the given days from today (its clock moves by whole days). */
    private static String day(int days, String pattern) {
        // days * 86400000L is a long product, so -1050 days (about -9.07e10 ms) does not overflow
        // an int.
        return new SimpleDateFormat(pattern).format(System.currentTimeMillis() + days * 86400000L);
    }

    /**
     * Touches a date field of a filter screen (the trade query's opens its date dialog on the touch, the others on
     * the click) and picks, in the dialog, the day the given days from today.
     */
    private static void pickDate(View field, int days) {
        // If the touch opened no new dialog, the latest one is still before, and the field is
        // clicked instead.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        if (ShadowAlertDialog.getLatestAlertDialog() == before) field.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Calendar c = Calendar.getInstance();
        // Same day arithmetic as day(), so the picked date matches the seeded trades.
        c.setTimeInMillis(System.currentTimeMillis() + days * 86400000L);
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        // The positive button confirms the date, and idle runs the posted work so the field is
        // filled before the next step.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(MainMenuActivity menu, int item, Class<T> cls) {
        menu.findViewById(item).performClick();
        return next(menu, cls);
    }

    /** Hands the result the finished screen set back to the screen that started it. */
    private static void finishTo(Activity caller, Activity done) {
        assertTrue(done.isFinishing());
        // The done screen's starting intent identifies the request for receiveResult; the result
        // code and data are the ones the done screen set.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static ListView list(Activity a) {
        return ((PullDownView) a.findViewById(R.id.pull_down_listview)).getListView();
    }

    /** The texts of view id in the rows the list shows. */
    private static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only children currently laid out are read, not the whole adapter. Rows where the id is
        // not found add nothing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(id);
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    private static boolean shown(Activity a, int id) {
        // Both INVISIBLE and GONE count as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
