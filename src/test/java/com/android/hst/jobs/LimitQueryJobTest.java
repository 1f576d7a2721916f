/*
 * Drives the limit query page after logging in on the first terminal: it checks the first row's
 * limits, used amount and hours, then picks another terminal in the chooser and checks that the
 * list reloads with only that terminal's row.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.android.hst.activity.LimitQueryActivity;
import com.android.hst.view.PullDownView;
import com.android.yishua.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LimitQueryJobTest extends AppTest {
    @Test
    public void showsTheLimitsAndWhatIsUsedPerTerminalOfTheLogin() {
        LimitQueryActivity limits = settings(login(0), R.id.limit_the_query_layout, LimitQueryActivity.class);
        ListView list = ((PullDownView) limits.findViewById(R.id.pull_down_listview)).getListView();
        // Rows load in the background, so the test waits for the first terminal number before it
        // reads the other columns.
        waitUntil("the limits", () -> rowText(list, 0, R.id.terminal_number_id).equals("10000001"));
        assertEquals("20000.00", rowText(list, 0, R.id.singleTransAmountLimit_id));
        assertEquals("30000.00", rowText(list, 0, R.id.d_day_trade_amount_limit_id));
        // The used amount depends on earlier trades, so only its two-decimal shape is checked.
        assertTrue(rowText(list, 0, R.id.has_usec_day_trans_amount_limit_id).matches("\\d+\\.\\d\\d"));
        assertEquals("0-24时", rowText(list, 0, R.id.terminal_time_id));

        limits.findViewById(R.id.query_text_id).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitUntil("the other terminal", () -> rowText(list, 0, R.id.terminal_number_id).equals("10000004"));
        // The adapter counts footer views too, so subtracting them leaves the data rows only.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
    }
}
