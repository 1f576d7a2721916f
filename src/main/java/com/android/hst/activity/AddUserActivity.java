/*
 * Collects a new user's real name, email, login name, password and terminal number, checks the
 * email, and posts them as a form to the user-management endpoint together with the signed-in
 * account's credentials from PosApplication. A tap on the finish text in onClick copies the fields
 * into static strings, shows a progress dialog and hands off to addUserInfo, which makes the HTTP
 * call on a new thread. That thread does not touch views: it stores the message in ToastString and
 * sends ToastShow to UiHandler, which shows the toast and dismisses the dialog on the main thread.
 * The finish, back-button, back-key and onDestroy paths all set result -1 (Activity.RESULT_OK)
 * with an empty Intent.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.yishua.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** 
 * ClassName: AddUserActivity <br/>
 * Description: 添加用户
 *
 */
public class AddUserActivity extends Activity implements View.OnClickListener,
        View.OnTouchListener {
    private static final String TAG = "AddUserActivity";

    /**
     * Reference to this activity, used where the anonymous Handler needs the activity rather than
     * itself.
     */
    private AddUserActivity addUserActivity;
    private Button backBtn;
    private EditText nameEdit;
    private EditText emailEdit;
    private EditText userNameEdit;
    private EditText passwordEdit;
    private EditText terNoEdit;
    private TextView finish;
    /**
     * First set to the launching Intent, then replaced by an empty Intent later in onCreate, so
     * the results returned carry no extras.
     */
    private Intent intent;

    /**
     * Static so the Handler's toast can reach a Context; each onCreate overwrites it with the most
     * recently created instance.
     */
    private static Context context;

    /**
     * Static copies of the form, filled in onClick; terNo is also set when an item is chosen in
     * the terminal picker in onTouch.
     */
    private static String name;
    private static String email;
    private static String userName;
    private static String password;
    private static String terNo;

    public static final int ToastShow = 1;
    /**
     * Shared between the worker thread and the main thread: the worker assigns ToastString and
     * then sends ToastShow, so the text has to be written before each sendEmptyMessage call.
     */
    private static Handler UiHandler;
    private static String ToastString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_user_layout);
        context = this;
        intent = getIntent();
        addUserActivity = this;
        backBtn = (Button) findViewById(R.id.back_btn_id);
        backBtn.setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.name_edit);
        emailEdit = (EditText) findViewById(R.id.email_edit);
        userNameEdit = (EditText) findViewById(R.id.user_name_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        terNoEdit = (EditText) findViewById(R.id.terminal_no_edit);
        terNoEdit.setOnClickListener(this);
        terNoEdit.setOnTouchListener(this);
        finish = (TextView) findViewById(R.id.finish_id);
        finish.setOnClickListener(this);
        finish.setOnTouchListener(this);
        intent = new Intent();

        // Built with no Looper argument inside onCreate, so it binds to the main thread's looper
        // and handleMessage runs on the UI thread.
        UiHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case ToastShow:
                    // The dialog opened in onClick is always dismissed right after the toast.
                    Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
                    PosApplication.dialogToastDismiss(addUserActivity);
                    break;
                default:
                    break;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        setResult(-1, intent);
        super.onDestroy();
    }

    /**
     * Starts the request on a new thread and returns true at once, before any response arrives;
     * the caller learns the outcome only through the toast posted to UiHandler. The current
     * account's userName, phoneNo and passWord come from PosApplication and the new user's fields
     * come from the arguments, except newPassWord, which reads the static password field that
     * onClick filled from the same text as pw.
     */
    private boolean addUserInfo(String name, String email, String userName,
            String pw, String terNo) {
        Log.e("AddUserActivity", "addUserInfo()");

        new Thread(new Runnable() {
            @Override
            public void run() {
                String uri = "https://pos-gateway.example/mpos/api/usermgr/addUserInfo";

                HttpPost httpPost = new HttpPost(uri);
                Log.e("AddUserActivity", "addUserInfo(),name == " + name);
                Log.e("AddUserActivity", "addUserInfo(),email == " + email);
                Log.e("AddUserActivity", "addUserInfo(),userName == " + userName);

                try {
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("userName",
                            PosApplication.userName));
                    nvps.add(new BasicNameValuePair("phoneNo",
                            PosApplication.phoneNumber));
                    nvps.add(new BasicNameValuePair("passWord",
                            PosApplication.password));

                    nvps.add(new BasicNameValuePair("realName", name));
                    nvps.add(new BasicNameValuePair("email", email));
                    nvps.add(new BasicNameValuePair("newUserName", userName));
                    nvps.add(new BasicNameValuePair("newPassWord", password));
                    nvps.add(new BasicNameValuePair("terNo", terNo));

                    // The form is encoded as UTF-8, so non-ASCII text such as a Chinese real name
                    // is sent as UTF-8 bytes in the body.
                    httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                    HttpResponse httpResponse = PosApplication
                            .getNewHttpClient().execute(httpPost);
                    Log.e("AddUserActivity", "addUserInfo(),httpResponse == "
                            + httpResponse);
                    int code = httpResponse.getStatusLine().getStatusCode();
                    Log.e("AddUserActivity", "addUserInfo(),code == " + code);
                    // Only status 200 leads to reading and parsing the body; any other status
                    // gives the generic 添加失败! text.
                    if (code == 200) {
                        String recevieData = EntityUtils.toString(httpResponse
                                .getEntity());
                        JSONObject jsonObj = new JSONObject(recevieData);
                        // If respCode or respDesc is missing, getString throws. The last catch
                        // then shows the generic failure text and dismisses the dialog.
                        String respCode = jsonObj.getString("respCode");
                        Log.e("AddUserActivity", "addUserInfo(),respCode == "
                                + respCode);
                        String respDesc = jsonObj.getString("respDesc");
                        Log.e("AddUserActivity", "addUserInfo(),respDesc == "
                                + respDesc);

                        // respCode 0000 counts as success, and finish() is requested from this
                        // worker thread before the toast message is sent. Code 0029 and every
                        // other code produce the same text: 添加失败 followed by the server's
                        // respDesc.
                        if ("0000".equals(respCode)) {
                            ToastString = "添加成功!";
                            finish();
                        } else if ("0029".equals(respCode)) {
                            ToastString = "添加失败, " + respDesc;
                        } else {
                            ToastString = "添加失败, " + respDesc;
                        }
                        UiHandler.sendEmptyMessage(ToastShow);
                    } else {
                        ToastString = "添加失败!";
                        UiHandler.sendEmptyMessage(ToastShow);
                    }
                } catch (ClientProtocolException e) {
                    // ClientProtocolException extends IOException, so it has to be caught first.
                    Log.e("AddUserActivity",
                            "addUserInfo(),ClientProtocolException e == " + e);
                    // Protocol and I/O failures both show the network-unavailable string resource
                    // instead of any server text.
                    ToastString = getResources().getString(
                            R.string.network_connection_is_unavailabl);
                    UiHandler.sendEmptyMessage(ToastShow);
                } catch (IOException e) {
                    Log.e("AddUserActivity", "addUserInfo(),IOException e == "
                            + e);
                    ToastString = getResources().getString(
                            R.string.network_connection_is_unavailabl);
                    UiHandler.sendEmptyMessage(ToastShow);
                } catch (Exception e) {
                    Log.e("AddUserActivity", "addUserInfo(),Exception e == " + e);
                    ToastString = "添加失败!";
                    UiHandler.sendEmptyMessage(ToastShow);
                }
            }
        }).start();

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_btn_id:
            setResult(-1, intent);
            finish();
            break;
        case R.id.finish_id:
            // The progress dialog opens before validation, so the email-failure path below also
            // has to send ToastShow to get the dialog dismissed.
            PosApplication.dialogToast(addUserActivity, "", "操作进行中...");
            // Set on every tap of the finish text, including taps that then fail the email check.
            UserListActivity.isAddUser = true;
            name = nameEdit.getText().toString();
            email = emailEdit.getText().toString();
            userName = userNameEdit.getText().toString();
            password = passwordEdit.getText().toString();
            terNo = terNoEdit.getText().toString();

            // 邮箱验证规则
            String pattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(email);
            // An empty email skips the check, so the address is optional; only a non-empty address
            // that does not match stops the submit.
            if (m.matches() == false && !"".equals(email)) {
                ToastString = getResources().getString(
                        R.string.email_is_not_in_conformity);
                UiHandler.sendEmptyMessage(ToastShow);
                return;
            }
            // The result is set right after the request starts, not after it succeeds; the
            // activity stays open until the worker's 0000 branch calls finish.
            addUserInfo(name, email, userName, password, terNo);
            setResult(-1, intent);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
        case R.id.terminal_no_edit:
            Log.e("AddUserActivity", "case R.id.terminal_no_edit:");
            // Only ACTION_DOWN opens the picker, so each touch opens one dialog; when
            // LoginActivity has no terminal numbers loaded, touching the field does nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (LoginActivity.terminalNoArray != null
                        && LoginActivity.terminalNoArray.length > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.select_terminal_number_query);
                    // Index 0 appears checked, but terNo and the field change only when the user
                    // taps an item; closing the dialog any other way leaves them as they were.
                    builder.setSingleChoiceItems(LoginActivity.terminalNoArray,
                            0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    terNo = LoginActivity.terminalNoArray[which];
                                    terNoEdit.setText(terNo);
                                }
                            });
                    builder.create().show();
                }
            }
            break;
        case R.id.finish_id:
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Gray while pressed and white again on release or cancel gives the finish text a
                // pressed look.
                finish.setTextColor(getResources().getColor(R.color.gray));
                break;
            case MotionEvent.ACTION_UP:
                finish.setTextColor(getResources().getColor(R.color.white));
                break;
            case MotionEvent.ACTION_CANCEL:
                finish.setTextColor(getResources().getColor(R.color.white));
                break;
            }
            break;
        }

        // Returning false leaves each touch unconsumed, so the view's own touch handling and the
        // click listeners still run.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){//如果返回键按下
            Log.e("AddUserActivity", "onKeyDown()");
            setResult(-1, intent);
            finish();
            // Back sets result -1, finishes and returns false without calling the superclass, so
            // the default back-key handling is skipped.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


}
