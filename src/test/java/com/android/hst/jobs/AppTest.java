package com.android.hst.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hst.activity.LoginActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.RegisterActivity;
import com.android.hst.activity.RegistrationSuccessfulActivity;
import com.android.yishua.R;

import backend.stub.Backend;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What every job test shares: the back-end replacement, waiting for the app's threads, and logging in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The seeded merchant of stubs/backend/seed.json. */
    public static final String USER = "test", PHONE = "13800138000", PASSWORD = "123456";

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /** Runs the main looper (and lets the app's worker threads go on) until cond holds. */
    public static void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts, for real, the activity that from started last. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        if (!cls.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + cls.getName());
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until from starts an activity of cls, then starts it for real. */
    public static <T extends Activity> T waitForNext(Activity from, Class<T> cls) {
        Intent[] seen = new Intent[1];
        waitUntil(cls.getSimpleName(), () -> (seen[0] = shadowOf(from).peekNextStartedActivity()) != null);
        return next(from, cls);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String textOf(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of view id in row position of the list, as its adapter binds it ("" while the list is shorter). */
    public static String rowText(ListView list, int position, int id) {
        if (list.getAdapter() == null || list.getAdapter().getCount() - list.getFooterViewsCount() <= position) return "";
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Types the login and taps the login button; the reply's dialogs and toasts follow on the main looper. */
    public static LoginActivity typeLogin(String user, String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user_name, user);
        type(login, R.id.user_accounts, phone);
        type(login, R.id.user_pw, password);
        login.findViewById(R.id.login_id).performClick();
        return login;
    }

    /** Logs in as the seeded merchant and picks the terminal at the given place of the login's list. */
    public static MainMenuActivity login(int terminal) {
        return login(USER, PHONE, PASSWORD, terminal);
    }

    /** Logs in with the given account (a dialog of an earlier login is forgotten) and picks the terminal. */
    public static MainMenuActivity login(String user, String phone, String password, int terminal) {
        ShadowAlertDialog.reset();
        LoginActivity login = typeLogin(user, phone, password);
        waitUntil("the terminal list", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(terminal);
        return waitForNext(login, MainMenuActivity.class);
    }

    /** Turns the main menu to the settings page, taps the row and starts the screen it opens. */
    public static <T extends Activity> T settings(MainMenuActivity menu, int row, Class<T> cls) {
        menu.findViewById(R.id.setting_management_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(row).performClick();
        return next(menu, cls);
    }

    /** Registers a new user from the login screen's register link; returns the success screen (tag 1). */
    public static RegistrationSuccessfulActivity register(String user, String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_text).performClick();
        RegisterActivity form = next(login, RegisterActivity.class);
        type(form, R.id.user_name_edit_id, user);
        type(form, R.id.phone_number_edit, phone);
        type(form, R.id.user_pw, password);
        type(form, R.id.confirm_pw_edit, password);
        ((CheckBox) form.findViewById(R.id.agreement_btn)).setChecked(true);
        form.findViewById(R.id.register_id).performClick();
        return waitForNext(form, RegistrationSuccessfulActivity.class);
    }
}
