/*
 * Walks a merchant's user management end to end from the settings screen. It adds a sub-user after
 * an empty submission is refused, checks the new row and its terminal, edits the user twice and
 * has a third edit refused, then logs in as the new user. Each step waits with waitUntil for a
 * toast or a list refresh. After every child screen, its result is handed back to the list
 * activity with receiveResult so that the list reloads.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.ListView;

import com.android.hst.activity.AddUserActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.UpdateUserInformationActivity;
import com.android.hst.activity.UserInformationDetailsActivity;
import com.android.hst.activity.UserListActivity;
import com.android.hst.view.PullDownView;
import com.android.yishua.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UserJobTest extends AppTest {
    /** The row of the user in the list, -1 while it isn't there. */
    private static int row(ListView list, String userName) {
        // The loop stops before the footer rows, which the adapter counts but which hold no user.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            if (userName.equals(rowText(list, i, R.id.user_name_id))) return i;
        }
        return -1;
    }

    @Test
    public void anAddedUserIsListedCanBeChangedAndLogsInWithTheMerchantsPhoneOnItsTerminal() {
        UserListActivity users = settings(login(0), R.id.user_list_layout, UserListActivity.class);
        ListView list = ((PullDownView) users.findViewById(R.id.pull_down_listview)).getListView();
        // The logged-in user is itself one of the listed rows, so its row appearing shows that the
        // first load has arrived.
        waitUntil("the user list", () -> row(list, USER) >= 0);

        users.findViewById(R.id.query_text_id).performClick();
        AddUserActivity add = next(users, AddUserActivity.class);
        // Submitting with every field empty must be refused before anything is added.
        add.findViewById(R.id.finish_id).performClick();
        waitUntil("the refusal", () -> "添加失败, 用户名和密码不能为空".equals(toast()));
        type(add, R.id.name_edit, "王五");
        type(add, R.id.user_name_edit, "clerk1");
        type(add, R.id.password_edit, "654321");
        // The terminal field opens its choice dialog on a touch-down rather than a click. Item 2
        // is picked from it, and the details screen later shows this user's terminal as 10000003.
        add.findViewById(R.id.terminal_no_edit).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        add.findViewById(R.id.finish_id).performClick();
        waitUntil("the new user", () -> "添加成功!".equals(toast()));
        // Passes the add screen's own result code and intent to the list activity as if it had
        // returned, which triggers the reload waited for next.
        shadowOf(users).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitUntil("the list with the new user", () -> row(list, "clerk1") >= 0);
        int clerk = row(list, "clerk1");
        assertEquals("王五", rowText(list, clerk, R.id.real_name_id));
        // A user added this way carries the adding user's phone number, so the row shows PHONE.
        // The login at the end uses the same number.
        assertEquals(PHONE, rowText(list, clerk, R.id.phone_no_id));
        for (int visit = 0; visit < 2; visit++) { // a second visit still shows the user's terminal
            list.performItemClick(null, clerk, clerk);
            UserInformationDetailsActivity details = next(users, UserInformationDetailsActivity.class);
            ListView terminals = (ListView) details.findViewById(R.id.user_information_details_list_id);
            assertEquals("10000003", rowText(terminals, 0, R.id.terminal_number_id));
        }

        // getView builds a fresh row view for that position, and clicking its modify control
        // starts the edit screen from the list activity.
        list.getAdapter().getView(clerk, null, list).findViewById(R.id.modify_text_id).performClick();
        UpdateUserInformationActivity update = next(users, UpdateUserInformationActivity.class);
        type(update, R.id.name_edit, "王小五");
        type(update, R.id.email_edit, "wang@example.com");
        update.findViewById(R.id.finish_id).performClick();
        waitUntil("the change", () -> "修改成功！".equals(toast()));
        shadowOf(users).receiveResult(update.getIntent(), Activity.RESULT_OK, null);
        // The row is looked up again on every poll, since a reload can move it.
        waitUntil("the changed user", () -> row(list, "clerk1") >= 0
                && "王小五".equals(rowText(list, row(list, "clerk1"), R.id.real_name_id)));
        list.getAdapter().getView(row(list, "clerk1"), null, list).findViewById(R.id.modify_text_id).performClick();
        update = next(users, UpdateUserInformationActivity.class);
        type(update, R.id.name_edit, "王五"); // the e-mail left blank
        // Clears earlier toasts so that the first change's identical success toast cannot satisfy
        // the wait below.
        ShadowToast.reset();
        update.findViewById(R.id.finish_id).performClick();
        waitUntil("the second change", () -> "修改成功！".equals(toast()));
        shadowOf(users).receiveResult(update.getIntent(), Activity.RESULT_OK, null);
        waitUntil("the user renamed", () -> row(list, "clerk1") >= 0
                && "王五".equals(rowText(list, row(list, "clerk1"), R.id.real_name_id)));
        // An update with a blank e-mail keeps the stored address instead of clearing it.
        assertEquals("wang@example.com", rowText(list, row(list, "clerk1"), R.id.email_id));
        list.getAdapter().getView(row(list, "clerk1"), null, list).findViewById(R.id.modify_text_id).performClick();
        update = next(users, UpdateUserInformationActivity.class);
        type(update, R.id.terminal_no_edit, "19999999"); // no such terminal: the back end refuses
        update.findViewById(R.id.finish_id).performClick();
        waitUntil("the refusal", () -> "修改失败，终端不存在！".equals(toast()));

        // Logging in as the new user must select the terminal chosen when the user was added. The
        // test checks this through the static PosApplication.terminalNo.
        login("clerk1", PHONE, "654321", 0);
        assertEquals("10000003", PosApplication.terminalNo);
    }
}
