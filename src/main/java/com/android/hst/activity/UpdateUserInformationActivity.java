/*
 * Lets the user edit the real name, email and terminal number for the account named by the
 * "userName" intent extra, then posts them to a server. Tapping the finish view checks the email,
 * shows a progress dialog and starts updateUserInfo. Its background thread sends the form, reads
 * the JSON reply and passes a toast text to UiHandler through the static ToastString. The handler,
 * made in onCreate, shows that toast on the main thread and dismisses the progress dialog.
 * Touching the terminal field offers a pick list from LoginActivity.terminalNoArray, and the back
 * button, back key and onDestroy each set RESULT_OK on the launching intent.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UpdateUserInformationActivity extends Activity implements OnClickListener, OnTouchListener{
	
	private static final String TAG = "UpdateUserInformationActivity";
	
	private UpdateUserInformationActivity updateUserInformationActivity;
	
	/**
	 * Message code posted to UiHandler; its handler reads ToastString, so ToastString must be set
	 * before the message is sent.
	 */
	public static final int ToastShow = 1;
	
	/**
	 * Static so the worker thread in updateUserInfo can post to it; it is replaced each time
	 * onCreate runs.
	 */
	private static Handler UiHandler = null;
	private static Context context = null;
	
	/**
	 * 返回按钮
	 */
	private Button backBtn;
	/**
	 * 真实姓名
	 */
	private EditText nameEdit;
	/**
	 * 用户名
	 */
	private EditText userNameEdit;
	/**
	 * 电子邮件
	 */
	private EditText emailEdit;
	/**
	 * 手机号
	 */
	private EditText phoneNoEdit;
	/**
	 * 终端号
	 */
	private EditText terNoEdit;
	
	private TextView finish;
	
	/**
	 * Static values shared by the click handler, the worker thread and the terminal dialog
	 * callback; terNo is also written when a terminal is picked.
	 */
	private static String name;
	private static String userName;
	private static String email;
	private static String terNo;
	private static String password;
	private static String ToastString;
	
	private Intent intent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_user_information_layout);
		context = this;
		updateUserInformationActivity = this;
		intent = getIntent();
		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		nameEdit = (EditText)findViewById(R.id.name_edit);
		emailEdit = (EditText)findViewById(R.id.email_edit);
		terNoEdit = (EditText)findViewById(R.id.terminal_no_edit);
		terNoEdit.setOnClickListener(this);
		terNoEdit.setOnTouchListener(this);
		finish = (TextView)findViewById(R.id.finish_id);
		finish.setOnClickListener(this);
		finish.setOnTouchListener(this);
		// The account to edit comes only from the launching intent; it is later sent as
		// newUserName.
		userName = intent.getStringExtra("userName");
		Log.i(TAG, "onCreate(),userName == "+userName);
		// Created on the main thread, so messages from the worker are handled there, where toasts
		// and dialogs may be touched.
		UiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ToastShow:
					Toast.makeText(UpdateUserInformationActivity.context, ToastString, Toast.LENGTH_SHORT).show();
					PosApplication.dialogToastDismiss(updateUserInformationActivity);
					break;
				default:
					break;
				}
			};
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Sets the result again on destroy, so the launcher gets RESULT_OK however the screen
		// closes.
		setResult(RESULT_OK, intent);
		super.onDestroy();
	}
	
	/**
	 * Returns true right after starting the thread, before any reply arrives; the outcome is
	 * reported only by toast, and on success the worker also finishes the activity.
	 */
	private boolean updateUserInfo(final String name, final String email, final String userName, final String terNo){
		Log.e(TAG, "updateUserInfo()");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String uri = "https://payment.example/mpos/api/usermgr/updateUserInfo";
				HttpPost httpPost = new HttpPost(uri);
				try {
					List <NameValuePair> nvps = new ArrayList <NameValuePair>();
					// Identifies the caller with the user name, phone number and password held in
					// PosApplication; the edited values follow, with the edited account's userName
					// sent as newUserName.
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("realName", name));
					nvps.add(new BasicNameValuePair("email", email));
					nvps.add(new BasicNameValuePair("terNo", terNo));
					nvps.add(new BasicNameValuePair("newUserName", userName));
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.e(TAG, "updateUserInfo(),code == "+code);
					// Stays empty on a non-200 status, so that failure toast carries no server
					// description.
					String respDesc = "";
					// Success needs HTTP 200 and respCode "0000".
					if (code == HttpStatus.SC_OK) {
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(receivedData);
						// getString throws if respCode or respDesc is missing; that lands in the
						// generic Exception branch with the plain failure toast.
						String respCode = jsonObj.getString("respCode");
						Log.e(TAG, "updateUserInfo(),respCode == "+respCode);
						respDesc = jsonObj.getString("respDesc");
						Log.e(TAG, "updateUserInfo(),respDesc == "+respDesc);
						if (!"0000".equals(respCode)) {
							ToastString = "修改失败，"+respDesc+"！";
							UiHandler.sendEmptyMessage(ToastShow);
							return;
						}
						ToastString = "修改成功！";
						UiHandler.sendEmptyMessage(ToastShow);
						// Closes the screen after queuing the success toast; on failure the screen
						// stays open for another try.
						finish();
					} else {
						ToastString = "修改失败，"+respDesc+"！";
						UiHandler.sendEmptyMessage(ToastShow);
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG, "updateUserInfo(),ClientProtocolException e == "+e);
					ToastString = "修改失败！";
					UiHandler.sendEmptyMessage(ToastShow);
				} catch (IOException e) {
					Log.e(TAG, "updateUserInfo(),IOException e == "+e);
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(ToastShow);
				} catch (Exception e) {
					Log.e(TAG, "updateUserInfo(),Exception e == "+e);
					ToastString = "修改失败！";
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
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.finish_id:
			// The progress dialog stays up until UiHandler handles a ToastShow message, which
			// every later branch here or in the worker sends.
			PosApplication.dialogToast(updateUserInformationActivity, "", "正在保存...");
			// Set before validation, so it is true even when the email check then fails.
			UserListActivity.isUpdateUserInfor = true;
			name = nameEdit.getText().toString();
			email = emailEdit.getText().toString();
			terNo = terNoEdit.getText().toString();
			Pattern emailPattern = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"); 
			Matcher matcher = emailPattern.matcher(email);
			if (!matcher.matches() && !"".equals(email)) {
				ToastString = getResources().getString(R.string.email_is_not_in_conformity);
				UiHandler.sendEmptyMessage(ToastShow);
			} else {
				// Sends if any of the four values is non-empty; userName comes from the intent,
				// and a null one also counts as non-empty here.
				if (!"".equals(name) || !"".equals(email) || !"".equals(userName) || !"".equals(terNo)) {
					 updateUserInfo(name, email, userName, terNo);
					setResult(RESULT_OK, intent);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		// The pick list opens on finger down; returning false afterwards lets the click listener
		// and normal editing still run.
		case R.id.terminal_no_edit:
			Log.e(TAG, "case R.id.terminal_no_edit:");
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (LoginActivity.terminalNoArray != null && LoginActivity.terminalNoArray.length > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.select_terminal_number_query);
					// Preselects index 0; choosing an item writes both the static terNo and the
					// field, then closes the dialog.
					builder.setSingleChoiceItems(LoginActivity.terminalNoArray, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							terNo = LoginActivity.terminalNoArray[which];
							terNoEdit.setText(terNo);
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
			break;
		case R.id.finish_id:
			// Gray while pressed, white again on release or cancel, as press feedback for the
			// finish text.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				finish.setTextColor(getResources().getColor(R.color.gray));
				break;
			case MotionEvent.ACTION_UP:
				finish.setTextColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				finish.setTextColor(getResources().getColor(R.color.white));
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes with RESULT_OK and returns false instead of passing the key to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e(TAG, "onKeyDown()");
			setResult(RESULT_OK, intent);
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
