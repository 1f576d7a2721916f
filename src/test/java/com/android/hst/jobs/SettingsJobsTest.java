/*
 * Exercises the settings page of the main menu, reached by paging its ViewPager to page 2. The
 * update test downloads an APK, checks the installer intent and the file size, then raises the
 * installed versionCode so a second check reports the latest version. The connection-mode tests
 * set PosApplication.meansOfConnectingDevices through the mode dialog, then start a card payment
 * from page 0. That payment starts TradeMainActivity after mode 0 was chosen, and starts nothing
 * in the audio test.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.android.hst.activity.InstallAppActivity;
import com.android.hst.activity.JARActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TradeMainActivity;
import com.android.yishua.R;

import java.io.File;

import org.junit.Test;

/** Jobs of the settings page: check for an update and install it; change the connection mode. */
public class SettingsJobsTest extends AppTest {
    /**
     * Logs in with the given terminal index and pages the menu to page 2, where the settings items
     * are.
     */
    static MainMenuActivity settingsPage(int terminal) {
        MainMenuActivity menu = login(terminal);
        ((ViewPager) menu.findViewById(R.id.view_pager_id)).setCurrentItem(2);
        return menu;
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() {
        MainMenuActivity menu = settingsPage(0);
        // An APK left at this path by an earlier run is removed before the check.
        new File("/sdcard/mpos_app/MPOS.apk").delete();
        menu.findViewById(R.id.check_update_layout).performClick();
        // Confirms the dialog titled with the update string.
        waitForDialog(menu.getString(R.string.soft_update_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        InstallAppActivity install = waitForNext(menu, InstallAppActivity.class);
        // The install screen's next started activity is the VIEW intent with the package-archive
        // MIME type.
        Intent installer = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        File apk = new File(installer.getData().getPath());
        // The downloaded file must be the same size as the back end's stub APK.
        assertEquals(new File("stubs/backend/MPOS.apk").length(), apk.length());

        // Once installed, the same check finds nothing newer.
        shadowOf(menu.getPackageManager()).getInternalMutablePackageInfo(menu.getPackageName()).versionCode = 2;
        menu.findViewById(R.id.check_update_layout).performClick();
        waitUntil("the latest-version message", () -> menu.getString(R.string.is_the_latest_version).equals(toast()));
    }

    @Test
    public void theChosenConnectionModeOpensTheNextTradeScreen() {
        MainMenuActivity menu = settingsPage(0);
        menu.findViewById(R.id.connection_way_layout_id).performClick();
        AlertDialog dialog = waitForDialog("请选择连接方式:");
        // Item 1 followed by the negative button leaves the mode at 0.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PosApplication.meansOfConnectingDevices);

        menu.findViewById(R.id.connection_way_layout_id).performClick();
        dialog = waitForDialog("请选择连接方式:");
        shadowOf(dialog).clickOnItem(1);
        // The positive button commits item 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PosApplication.meansOfConnectingDevices);

        menu.findViewById(R.id.connection_way_layout_id).performClick();
        dialog = waitForDialog("请选择连接方式:");
        // Item 0 with the positive button sets the mode back to 0, the mode the payment below runs
        // under.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PosApplication.meansOfConnectingDevices);

        ((ViewPager) menu.findViewById(R.id.view_pager_id)).setCurrentItem(0);
        // On page 0, the amount screen gets the key one, and card pay must start TradeMainActivity
        // with an amount extra.
        menu.findViewById(R.id.gathering_menu_id).performClick();
        JARActivity amount = next(menu, JARActivity.class);
        amount.findViewById(R.id.one_id).performClick();
        amount.findViewById(R.id.swiping_card_pay_id).performClick();
        assertTrue(next(amount, TradeMainActivity.class).getIntent().hasExtra("amount"));
    }

    @Test
    public void audioOnAnMe30StartsNoTradeScreen() {
        MainMenuActivity menu = settingsPage(0);
        menu.findViewById(R.id.connection_way_layout_id).performClick();
        M60JobTest.choose(1);
        menu.findViewById(R.id.query_balance_layout).performClick();

        ((ViewPager) menu.findViewById(R.id.view_pager_id)).setCurrentItem(0);
        menu.findViewById(R.id.gathering_menu_id).performClick();
        JARActivity amount = next(menu, JARActivity.class);
        amount.findViewById(R.id.one_id).performClick();
        amount.findViewById(R.id.swiping_card_pay_id).performClick();
        // After card pay, getNextStartedActivity is null, so no activity was started.
        assertNull(shadowOf(amount).getNextStartedActivity());
    }
}
