/*
 * Logs in and checks what the main menu loads: the system notice dialog and the response-code
 * texts held in a static map. It also checks the message list, whose first entry opens a details
 * screen with its title, time and content.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.MessageDetailsActivity;
import com.android.hst.activity.MessageQueryActivity;
import com.android.hst.view.PullDownView;
import com.android.yishua.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessageJobTest extends AppTest {
    private static final String CONTENT = "欢迎使用易刷移动收款，交易资金T+1日结算到账。";

    @Test
    public void mainMenuShowsTheNoticeAndLoadsResponseTextsAndMessagesOpenTheirDetails() {
        // The static map outlives earlier tests, so it is cleared first and the wait below sees a
        // fresh load.
        MainMenuActivity.dictionaryData = null;
        MainMenuActivity menu = login(0);
        waitUntil("the notice", () -> "系统公告".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(CONTENT, shadowOf(notice).getMessage());
        waitUntil("the response texts", () -> MainMenuActivity.dictionaryData != null);
        // Response code 55 maps to the wrong-password text.
        assertEquals("密码错误", MainMenuActivity.dictionaryData.get("55"));

        MessageQueryActivity messages = settings(menu, R.id.message_layout, MessageQueryActivity.class);
        ListView list = ((PullDownView) messages.findViewById(R.id.pull_down_listview)).getListView();
        waitUntil("the messages", () -> rowText(list, 0, R.id.message_title_id).equals("系统公告"));
        // Clicking position 0 opens the details of the first message.
        list.performItemClick(null, 0, 0);
        MessageDetailsActivity details = next(messages, MessageDetailsActivity.class);
        assertEquals("系统公告", textOf(details, R.id.message_details_title_id));
        assertEquals("2025-01-01 09:00:00", textOf(details, R.id.message_details_time_id));
        assertEquals(CONTENT, textOf(details, R.id.message_details_content_id));
    }
}
