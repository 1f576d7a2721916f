/*
 * Validates the form on the UI thread, then posts it from a worker thread and comes back to the UI
 * thread with the outcome. The register button is the state shared between the two threads:
 * onClick disables it before the request, and register's UI-thread runnable re-enables it only
 * when registration fails. Errors appear as toasts. The agreement text is read from a raw resource
 * into a dialog.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.yishua.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 用户注册: registers a user name, phone number and password with the back end once the user has
 * agreed to the payment service agreement. On success it shows RegistrationSuccessfulActivity
 * (tag 1), whose OK leads to the login screen.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "RegisterActivity";

    private EditText userNameEdit, phoneNumberEdit, pwEdit, confirmPwEdit;
    private CheckBox agreementBtn;
    private TextView registerBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_registration_layout);
        ((Button) findViewById(R.id.back_btn_id)).setOnClickListener(this);
        userNameEdit = (EditText) findViewById(R.id.user_name_edit_id);
        phoneNumberEdit = (EditText) findViewById(R.id.phone_number_edit);
        pwEdit = (EditText) findViewById(R.id.user_pw);
        confirmPwEdit = (EditText) findViewById(R.id.confirm_pw_edit);
        agreementBtn = (CheckBox) findViewById(R.id.agreement_btn);
        findViewById(R.id.agreement_text2).setOnClickListener(this);
        registerBtn = (TextView) findViewById(R.id.register_id);
        registerBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_btn_id:
            finish();
            break;

        case R.id.agreement_text2:
            showAgreement();
            break;

        case R.id.register_id:
            // The name and phone number are trimmed but the passwords are not. Leading or trailing
            // spaces are part of the password and must match the confirmation exactly.
            final String name = userNameEdit.getText().toString().trim();
            final String phoneNo = phoneNumberEdit.getText().toString().trim();
            final String pw = pwEdit.getText().toString();
            // 0 means no error; otherwise this holds the string resource of the first failed
            // check, in the order name, phone, phone format, password, confirmation, match,
            // agreement. The phone rule accepts 11 digits such as 13812345678 but rejects
            // 15412345678, because the class [^4,\D] bars a 4 after 15.
            int error = 0;
            if ("".equals(name)) {
                error = R.string.user_name_is_null;
            } else if ("".equals(phoneNo)) {
                error = R.string.phone_number_is_null;
            } else if (!Pattern.matches("^((13[0-9])|(147)|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$", phoneNo)) {
                // The same phone number rule as the login screen.
                error = R.string.mobile_phone_number_is_not_correct;
            } else if ("".equals(pw)) {
                error = R.string.pw_is_null;
            } else if ("".equals(confirmPwEdit.getText().toString())) {
                error = R.string.confirm_pw_is_null;
            } else if (!pw.equals(confirmPwEdit.getText().toString())) {
                error = R.string.password_do_not_agree_with_confirm_password;
            } else if (!agreementBtn.isChecked()) {
                error = R.string.please_agree_to_the_user_agreement;
            }
            if (error != 0) {
                // Toast.makeText takes the int as a string resource id.
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                // Leaves the switch before the button is disabled and before any request is made.
                break;
            }
            // Disabled until the reply, so repeated taps send one request.
            registerBtn.setEnabled(false);
            // The progress dialog is dismissed in register on every path, success or failure.
            PosApplication.dialogToast(this, "", "正在注册，请稍候...");
            // Network I/O runs off the main thread, which Android does not allow to block on
            // network calls. The final locals are captured by the runnable.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    register(name, phoneNo, pw);
                }
            }).start();
            break;
        }
    }

    /** Shows the payment service agreement, the text of raw/payment_service_greement. */
    private void showAgreement() {
        View view = View.inflate(this, R.layout.payment_service_agreement_layout, null);
        TextView text = (TextView) view.findViewById(R.id.payment_service_agreement_text);
        try {
            // Reads the raw resource in 4096-byte chunks into memory.
            InputStream in = getResources().openRawResource(R.raw.payment_service_greement);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream; this loop also stops on 0.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            // Decoded as UTF-8. On an IOException the text view is left unset, and the dialog
            // still opens.
            text.setText(out.toString("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "showAgreement(),IOException e == " + e);
        }
        new AlertDialog.Builder(this).setTitle(R.string.payment_service_agreement).setView(view)
                .setPositiveButton(R.string.ok, null).create().show();
    }

    /** Runs on a worker thread; "0000" is success, any other code shows respDesc. */
    private void register(String name, String phoneNo, String pw) {
        String toast;
        boolean registered = false;
        HttpPost httpPost = new HttpPost("https://pos-gateway.example/mpos/api/usermgr/register");
        try {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("userName", name));
            nvps.add(new BasicNameValuePair("phoneNo", phoneNo));
            nvps.add(new BasicNameValuePair("passWord", pw));
            // The form is encoded as UTF-8, so non-ASCII user names are sent percent-encoded as
            // UTF-8 bytes.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
            int code = httpResponse.getStatusLine().getStatusCode();
            // Only HTTP 200 has its body parsed. Any other status gives the plain failure message.
            if (code == 200) {
                JSONObject jsonObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
                // Only respCode "0000" counts as registered. The failure text is built either way
                // but shown only on failure. A missing respCode or respDesc makes getString throw,
                // and the general Exception branch below handles it.
                registered = "0000".equals(jsonObj.getString("respCode"));
                toast = getString(R.string.registered_fail) + "，" + jsonObj.getString("respDesc");
            } else {
                toast = getString(R.string.registered_fail);
            }
        } catch (IOException e) {
            Log.e(TAG, "register(),IOException e == " + e);
            toast = getString(R.string.network_connection_is_unavailabl);
        } catch (Exception e) {
            Log.e(TAG, "register(),Exception e == " + e);
            toast = getString(R.string.registered_fail);
        }
        PosApplication.dialogToastDismiss(this);
        // Copied into finals so the UI-thread runnable can capture them, since toast is assigned
        // on several paths.
        final boolean ok = registered;
        final String message = toast;
        // Starting an activity, changing the button and showing a toast all happen on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    Intent intent = new Intent(RegisterActivity.this, RegistrationSuccessfulActivity.class);
                    intent.putExtra("tag", 1);
                    startActivity(intent);
                    // Finishing keeps back from returning to the filled-in form.
                    finish();
                } else {
                    // Re-enabled so the user can correct the input and try again.
                    registerBtn.setEnabled(true);
                    Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
