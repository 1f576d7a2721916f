/*
 * Logs in through the login screen against the test back end, in three cases. In the first, the
 * user picks a terminal from the list and the test checks what the app stores about it in
 * PosApplication's static fields. In the second, the terminal has no device type, so the app asks
 * which reader to use. The third covers refusals for an empty phone, a malformed phone and a wrong
 * password. A freshly built login screen shows whether the account was remembered.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.support.v4.view.ViewPager;

import com.android.hst.activity.LoginActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.yishua.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginJobTest extends AppTest {
    @Test
    public void logsInOnTheChosenTerminalAndRemembersTheAccount() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user_name, USER);
        type(login, R.id.user_accounts, PHONE);
        type(login, R.id.user_pw, PASSWORD);
        login.findViewById(R.id.remember_account_id).performClick();
        login.findViewById(R.id.login_id).performClick();
        // ProgressDialog is itself an AlertDialog, so the wait skips the login progress dialog
        // until the terminal list appears.
        waitUntil("the terminal list", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Item 2 is the third terminal, whose number, device type and server the assertions below
        // expect.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        MainMenuActivity menu = waitForNext(login, MainMenuActivity.class);
        assertEquals(3, ((ViewPager) menu.findViewById(R.id.view_pager_id)).getAdapter().getCount());
        assertEquals("10000003", PosApplication.terminalNo);
        assertEquals("ME11", PosApplication.deviceType);
        assertEquals(1, PosApplication.meansOfConnectingDevices);
        assertEquals("127.0.0.1", PosApplication.serverIpAddress);
        assertEquals("898110000000001", PosApplication.merNo);

        // A login screen built from scratch must prefill the name and phone, because
        // remember-account was ticked above.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(USER, textOf(again, R.id.user_name));
        assertEquals(PHONE, textOf(again, R.id.user_accounts));
    }

    @Test
    public void aTerminalWithoutATypeHasItsReaderChosenByHand() {
        // Clears dialogs from earlier steps, so the wait by title finds the device chooser of this
        // login.
        ShadowAlertDialog.reset();
        typeLogin("shop2", "13900139000", PASSWORD);
        shadowOf(waitForDialog("请选择设备")).clickOnItem(1);
        assertEquals("10000008", PosApplication.terminalNo);
        assertEquals("蓝牙-ME30(新大陆)", items().get(0));
    }

    @Test
    public void refusesAnEmptyOrMalformedPhoneAndAWrongPassword() {
        LoginActivity login = typeLogin(USER, "", PASSWORD);
        waitUntil("a toast", () -> toast() != null);
        assertEquals(login.getString(R.string.phone_number_is_null), toast());
        type(login, R.id.user_accounts, "15412345678");
        login.findViewById(R.id.login_id).performClick();
        waitUntil("a toast", () -> login.getString(R.string.phone_number_is_not_correct).equals(toast()));
        type(login, R.id.user_accounts, PHONE);
        type(login, R.id.user_pw, "654321");
        login.findViewById(R.id.login_id).performClick();
        waitUntil("the refusal", () -> login.getString(R.string.account_password_is_not_correct).equals(toast()));
        // No activity was started, so every refusal kept the user on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
