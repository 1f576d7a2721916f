/*
 * Runs the password jobs end to end on Robolectric activities: recovering a forgotten password
 * through the retrieval screen, changing it from the settings page, and the reset form's checks
 * for empty fields. refused and change are shared steps of these tests. The change test puts the
 * seeded PASSWORD back in a finally block, so other tests that log in with it keep working.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.hst.activity.LoginActivity;
import com.android.hst.activity.ResetPasswordActivity;
import com.android.hst.activity.RetrievePasswordActivity;
import com.android.hst.activity.SettingManagementActivity;
import com.android.yishua.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PasswordJobTest extends AppTest {
    /**
     * Logs in with the given credentials and waits for the toast to equal the app's own
     * wrong-password string resource, so the check follows whatever text that resource holds.
     */
    private static void refused(String user, String phone, String password) {
        LoginActivity login = typeLogin(user, phone, password);
        waitUntil("the refusal", () -> login.getString(R.string.account_password_is_not_correct).equals(toast()));
    }

    /**
     * The confirm field always gets the same value as the new one. Only the submit happens here:
     * nothing waits, so each caller waits for its own outcome.
     */
    private static void change(ResetPasswordActivity reset, String current, String now) {
        type(reset, R.id.current_password_id, current);
        type(reset, R.id.new_password_id, now);
        type(reset, R.id.confirm_new_password_id, now);
        reset.findViewById(R.id.finish_id).performClick();
    }

    @Test
    public void aForgottenPasswordIsReplacedByOneSentByTextMessage() {
        register("lost9", "13900000903", "abc123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_password_id).performClick();
        RetrievePasswordActivity retrieve = next(login, RetrievePasswordActivity.class);
        type(retrieve, R.id.userNameEdit_id, "lost9");
        type(retrieve, R.id.phoneNumberEdit_id, "13900000903");
        // System.out is swapped only around the tap and the wait, and restored in finally, so a
        // failed wait does not leave later tests writing into the buffer.
        PrintStream console = System.out;
        ByteArrayOutputStream phone = new ByteArrayOutputStream(); // the back end's text message goes to its console
        // Autoflush is on, so each println reaches the buffer without an explicit flush.
        System.setOut(new PrintStream(phone, true));
        try {
            retrieve.findViewById(R.id.finish_id).performClick();
            waitUntil("the new password", () -> "密码找回成功".equals(toast()));
        } finally {
            System.setOut(console);
        }
        assertTrue(retrieve.isFinishing());
        // The digits after the marker in the captured output are the new password; find fails the
        // test if no such line was printed.
        Matcher sms = Pattern.compile("new password is (\\d+)").matcher(phone.toString());
        assertTrue(sms.find());
        // The old password must be refused before the sent one is tried.
        refused("lost9", "13900000903", "abc123");
        waitForNext(typeLogin("lost9", "13900000903", sms.group(1)), SettingManagementActivity.class);
    }

    @Test
    public void theSettingsPageChangesThePassword() {
        ResetPasswordActivity reset = settings(login(0), R.id.reset_password_layout, ResetPasswordActivity.class);
        try {
            change(reset, PASSWORD, "abc654");
            waitUntil("the change", () -> "密码修改成功".equals(toast()));
            // After a successful change, the reset screen moves on to login.
            next(reset, LoginActivity.class);
            refused(USER, PHONE, PASSWORD);
            login(USER, PHONE, "abc654", 0);
        } finally { // the seeded password back, for the other tests
            // A fresh reset screen is built because reset may already be finishing. The wait also
            // accepts the wrong-current-password toast, which covers a run where the change never
            // happened and PASSWORD is still current.
            ResetPasswordActivity back = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
            change(back, "abc654", PASSWORD);
            waitUntil("the password put back", () -> back.isFinishing() || "原密码错误".equals(toast()));
        }
    }

    @Test
    public void theResetFormNamesTheFieldStillShowingItsPrompt() {
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.current_password_id, PASSWORD);
        reset.findViewById(R.id.finish_id).performClick();
        // idle runs the posted work on the main looper so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("新密码不能为空，请先输入", toast());
        // With the new password filled, the next empty field the form names is the confirmation.
        type(reset, R.id.new_password_id, "abc654");
        reset.findViewById(R.id.finish_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("确认新密码不能为空，请先输入", toast());
    }
}
