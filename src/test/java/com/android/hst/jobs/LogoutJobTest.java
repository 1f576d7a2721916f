/*
 * Opens the settings page from the main menu, taps log out and confirms the dialog, then checks
 * that the login screen starts and the menu finishes.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.android.hst.activity.LoginActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.yishua.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogoutJobTest extends AppTest {
    @Test
    public void theSettingsPageLogsOutToTheLoginScreen() {
        MainMenuActivity menu = login(0);
        menu.findViewById(R.id.setting_management_id).performClick();
        // Idles the main looper so work posted by the click runs before the logout row is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(R.id.logout_layout_id).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        next(menu, LoginActivity.class);
        assertTrue(menu.isFinishing());
    }
}
