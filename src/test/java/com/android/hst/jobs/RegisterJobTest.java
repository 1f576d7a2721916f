/*
 * A freshly registered user goes from the success screen to login. Having no terminal yet, the
 * user lands on SettingManagementActivity with the openMer flag set and the terminal serial field
 * present.
 */
package com.android.hst.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.hst.activity.LoginActivity;
import com.android.hst.activity.RegistrationSuccessfulActivity;
import com.android.hst.activity.SettingManagementActivity;
import com.android.yishua.R;

import org.junit.Test;

public class RegisterJobTest extends AppTest {
    @Test
    public void aNewUserRegistersThenLogsInToOpenAMerchant() {
        RegistrationSuccessfulActivity done = register("reg9", "13900000901", "abc123");
        done.findViewById(R.id.ok_id).performClick();
        LoginActivity login = next(done, LoginActivity.class);
        type(login, R.id.user_name, "reg9");
        type(login, R.id.user_accounts, "13900000901");
        type(login, R.id.user_pw, "abc123");
        login.findViewById(R.id.login_id).performClick();
        // no terminal yet: the merchant-opening form
        SettingManagementActivity form = waitForNext(login, SettingManagementActivity.class);
        // The extra's default is false, so the assertion also fails when the extra is absent.
        assertTrue(form.getIntent().getBooleanExtra("openMer", false));
        assertNotNull(form.findViewById(R.id.terminal_serial_number_edit));
    }
}
