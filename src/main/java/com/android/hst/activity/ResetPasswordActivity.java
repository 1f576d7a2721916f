/*
 * Lets a logged-in user change the password. A tap on finish checks three fields on the main
 * thread, then a worker thread posts the current and new passwords to a reset endpoint. The two
 * threads communicate only through the static ToastString, written just before each ToastShow
 * message, and through UiHandler, which shows that text and closes the progress dialog opened at
 * the start of the tap. On a "0000" reply the login screen opens and this screen is finished,
 * along with any open settings, trade and main-menu screens. Touching a field clears its
 * placeholder text and masks input.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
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

public class ResetPasswordActivity extends Activity implements View.OnClickListener, View.OnTouchListener{

	private static final String TAG = "ResetPasswordActivity";

	private ResetPasswordActivity resetPasswordActivity;
	private Context context;
	private Button backBtn;
	private TextView finish;	
	private EditText currentPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmNewPasswordEdit;

	/**
	 * Static text shared between the worker thread and UiHandler. Each writer sets it immediately
	 * before sending ToastShow, and the handler reads whatever value is current when the message
	 * runs.
	 */
	private static String ToastString;
	public final static int ToastShow = 1;//Toast显示标记   
    /**
     * Built in onCreate on the main thread, so handleMessage runs there even when the message is
     * sent from the worker thread.
     */
    public static Handler UiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_layout);
		context = this;
		resetPasswordActivity = ResetPasswordActivity.this;

		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);

		finish = (TextView) findViewById(R.id.finish_id);
		finish.setOnClickListener(this);
		finish.setOnTouchListener(this);

		currentPasswordEdit = (EditText)findViewById(R.id.current_password_id);
		newPasswordEdit = (EditText)findViewById(R.id.new_password_id);
		confirmNewPasswordEdit = (EditText)findViewById(R.id.confirm_new_password_id);

		currentPasswordEdit.setOnTouchListener(this);
		newPasswordEdit.setOnTouchListener(this);
		confirmNewPasswordEdit.setOnTouchListener(this);
		
		UiHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {  
				switch (msg.what) {
				case ToastShow:
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					// Each path after the progress dialog opens ends in a ToastShow, so the dialog
					// is closed here.
					PosApplication.dialogToastDismiss(resetPasswordActivity);
					break;

				default:  
					break;  
				}  
			};
		};	
	}

	@Override
	protected void onStart() {
		super.onStart();		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	/**
	 * Runs on the worker thread started from onClick. It blocks on the network call, then reports
	 * each outcome through ToastString and UiHandler.
	 */
	private boolean resetPassword(String currentPassword, String newPassword){
		String url = "https://payment.mpos-gateway.example/mpos/api/usermgr/resetPass";
		HttpPost httpPost = new HttpPost(url);
		try { 
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();	
			// The user name and phone number come from the session fields in PosApplication, not
			// from this form.
			nvps.add(new BasicNameValuePair("userName", PosApplication.userName));		
			nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));		
			nvps.add(new BasicNameValuePair("passWord", currentPassword));	
			nvps.add(new BasicNameValuePair("newPassWord", newPassword));		
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));  
			HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
			int code = httpResponse.getStatusLine().getStatusCode();
			Log.e(TAG, "resetPassword(),code == " + code);
			// A body is read only for HTTP 200. A JSON body without respCode or respDesc throws
			// JSONException, which the generic catch logs and reports to the user.
			if(code == 200){
				String receivedData = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(receivedData);
				String respCode = jsonObj.getString("respCode");
				Log.e(TAG, "resetPassword(),respCode == " + respCode);
				String respDesc = jsonObj.getString("respDesc");
				Log.e(TAG, "resetPassword(),respDesc == " + respDesc);

				// "0000" means success. The login screen is started, and this screen plus the
				// other screens held by static references are finished, which leaves the login
				// screen in front.
				if(respCode.equals("0000")){
					ToastString = "密码修改成功";
					startActivity(new Intent(this, LoginActivity.class));
					this.finish();
					if(SettingManagementActivity.settingManagementActivity!=null){
						SettingManagementActivity.settingManagementActivity.finish();
					}
					if(TradeMainActivity.mainActivity != null){
						TradeMainActivity.mainActivity.finish();
						Log.e(TAG, "resetPassword():MainActivity.mainActivity.finish();");
					}
					if(MainMenuActivity.mainMenuActivity != null){
						MainMenuActivity.mainMenuActivity.finish();						
						Log.e(TAG, "resetPassword():MainMenuActivity.mainMenuActivity.finish();");
					}
				}else if(respCode.equals("0002")){
					ToastString = respDesc;
				}else{
					ToastString = respDesc;
				}
				UiHandler.sendEmptyMessage(ToastShow);			
			}else{
				ToastString = "服务器响应异常（" + code + "），请稍后重试";
				UiHandler.sendEmptyMessage(ToastShow);
			}
		} catch(ClientProtocolException e){
			Log.e(TAG, "resetPassword(),ClientProtocolException e == " + e);
			ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
			UiHandler.sendEmptyMessage(ToastShow);
		} catch (IOException e) {
			Log.e(TAG, "resetPassword(),IOException e == " + e);
			ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
			UiHandler.sendEmptyMessage(ToastShow);			
		} catch(Exception e) {
			Log.e(TAG, "resetPassword(),Exception e == " + e);
			ToastString = "服务器数据异常，请稍后重试";
			UiHandler.sendEmptyMessage(ToastShow);
		}

		// Always returns true, and the only caller ignores the result.
		return true;		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id:
			finish();			
			break;	
		case R.id.finish_id:	
			// The progress dialog opens before validation. Each failed check below sends
			// ToastShow, and the worker path sends one on every outcome, so the handler dismisses
			// the dialog in each case.
			PosApplication.dialogToast(resetPasswordActivity, "", "正在操作...");
			final String currentPassword = currentPasswordEdit.getText().toString();
			final String newPassword = newPasswordEdit.getText().toString();
			String confirmNewPassword = confirmNewPasswordEdit.getText().toString();
			// matches() tests the whole input, so each alternative accepts 6 to 16 characters of
			// its class. Together they accept 6 to 16 ASCII letters and digits: "abc123" passes,
			// while "abc12!" or a 17-character string fails.
			String Checkregex = "^[A-Za-z]{6,16}+$|^[A-Za-z0-9]{6,16}+$|[0-9]{6,16}+$|^[0-9A-Za-z]{6,16}+$";
			Pattern CheckPattern = Pattern.compile(Checkregex);

			// A field still holding the enter_your_pw placeholder as real text counts as empty,
			// because that text is removed only when the field is touched.
			if("".equals(currentPassword) || currentPassword.equals(this.getResources().getString(R.string.enter_your_pw))){
				ToastString = "当前密码不能为空，请先输入！";
				UiHandler.sendEmptyMessage(ToastShow);			
			}else if("".equals(newPassword) || newPassword.equals(this.getResources().getString(R.string.enter_your_pw))){
				ToastString = "新密码不能为空，请先输入";
				UiHandler.sendEmptyMessage(ToastShow);			
			}else if(currentPassword.length() < 6){
				ToastString = "密码长度必须大于6个，请重新输入！";
				UiHandler.sendEmptyMessage(ToastShow);			
			}else if(newPassword.length() < 6){
				ToastString = "密码长度必须大于6个，请重新输入！";
				UiHandler.sendEmptyMessage(ToastShow);			
			}else{
				Matcher matcher = CheckPattern.matcher(newPassword);
				Log.e(TAG, "matcher.matches() == " + matcher.matches());
				if(!matcher.matches()){
					ToastString = this.getResources().getString(R.string.pw_format_is_not_correct);
					UiHandler.sendEmptyMessage(ToastShow);			
					Log.e(TAG, "ToastString == " + ToastString);
				}else if("".equals(confirmNewPassword) || confirmNewPassword.equals(this.getResources().getString(R.string.enter_your_pw))){
					ToastString = "确认新密码不能为空，请先输入";
					UiHandler.sendEmptyMessage(ToastShow);			
				}else if(newPassword.length() < 6){
					ToastString = "密码长度必须大于6个，请重新输入！";
					UiHandler.sendEmptyMessage(ToastShow);			
				}else if(!(newPassword.equals(confirmNewPassword))){
					ToastString = "新密码与确认新密码不一致，请重新输入！";
					UiHandler.sendEmptyMessage(ToastShow);			
				}else{
					// The network request runs off the main thread. currentPassword and
					// newPassword are final so the runnable can capture them.
					new Thread(new Runnable() {
						@Override
						public void run() {

							Log.e(TAG, "Thread run()");
							resetPassword(currentPassword, newPassword);
						}
					}).start();		
				}
			}
			break;		
		}		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On every touch event, not just the first, a password field gets text size 19, its
		// placeholder is replaced by empty black text, and input switches to masked password.
		switch (v.getId()) {
		case R.id.current_password_id:
			currentPasswordEdit.setTextSize(19);
			if(currentPasswordEdit.getText().toString().equals(ResetPasswordActivity.this.getResources().getString(R.string.enter_your_pw))){
				currentPasswordEdit.setText(""); 
				currentPasswordEdit.setTextColor(ResetPasswordActivity.this.getResources().getColor(R.color.black));
			}
			currentPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		case R.id.new_password_id:
			newPasswordEdit.setTextSize(19);
			if(newPasswordEdit.getText().toString().equals(ResetPasswordActivity.this.getResources().getString(R.string.enter_your_pw))){
				newPasswordEdit.setText(""); 
				newPasswordEdit.setTextColor(ResetPasswordActivity.this.getResources().getColor(R.color.black));
			}
			newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		case R.id.confirm_new_password_id:
			confirmNewPasswordEdit.setTextSize(19);
			if(confirmNewPasswordEdit.getText().toString().equals(ResetPasswordActivity.this.getResources().getString(R.string.enter_your_pw))){
				confirmNewPasswordEdit.setText(""); 
				confirmNewPasswordEdit.setTextColor(ResetPasswordActivity.this.getResources().getColor(R.color.black));
			}
			confirmNewPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		case R.id.finish_id:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:								
				break;

			case MotionEvent.ACTION_UP:
				break;

			case MotionEvent.ACTION_CANCEL:
				break;
			}
			break;
		}
		// Returning false keeps each view's own touch handling, so an EditText still takes focus
		// and the finish tap still reaches onClick.
		return false;
	}
}
