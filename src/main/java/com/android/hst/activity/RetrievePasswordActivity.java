/*
 * Sends a forgotten-password request for a user name and phone number. A tap on finish checks both
 * fields, disables the button, posts them on a worker thread, and starts a 60-second TimeCount
 * that shows a dialog counting down the remaining seconds. Results and validation errors come back
 * through the static ToastString and a ToastShow message to UiHandler. The handler re-enables the
 * button, shows the text, and stops the countdown and dialog. On a "0000" reply the screen
 * finishes.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.yishua.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RetrievePasswordActivity extends Activity implements View.OnClickListener, View.OnTouchListener{

	private static final String TAG = "RetrievePasswordActivity";

	private RetrievePasswordActivity retrievePasswordActivity;
	private Context context;
	private Button backBtn;
	private TextView finish;
	private EditText userNameEdit;
	private EditText phoneNumberEdit;
	/**
	 * Null until the first accepted tap, so the handler and onDestroy check for null before
	 * cancelling it.
	 */
	private TimeCount timeCount;
	/**
	 * A single dialog is created in onCreate and reused. The timer updates its title and message
	 * on each tick and shows it if hidden.
	 */
	public AlertDialog dialog;

	private static String ToastString;
	private final static int ToastShow = 1;//Toast显示标记
	public static Handler UiHandler;  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retrieve_password_layout);
		retrievePasswordActivity = RetrievePasswordActivity.this;
		context = this;
		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);

		finish = (TextView) findViewById(R.id.finish_id);
		finish.setOnClickListener(this);
		finish.setOnTouchListener(this);

		userNameEdit = (EditText)findViewById(R.id.userNameEdit_id);		
		phoneNumberEdit = (EditText)findViewById(R.id.phoneNumberEdit_id);

		dialog = new AlertDialog.Builder(retrievePasswordActivity).create();
		UiHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {  
				switch (msg.what) {
				case ToastShow:
					// This undoes the disable in onClick, so any reply or validation message makes
					// the button usable again.
					finish.setEnabled(true);
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					if (timeCount != null) {
						timeCount.cancel();
					}
					if(dialog!=null){
						dialog.dismiss();
					}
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
		// Re-enables finish whenever the screen returns to the foreground, even while a request is
		// still pending.
		finish.setEnabled(true);
	}

	private boolean retrievePassword(String userName, String phoneNumber){		
		Log.e(TAG, "resetPassword(),userName == " + userName);
		Log.e(TAG, "resetPassword(),phoneNumber == " + phoneNumber);
		String url = "https://payment.mpos-gateway.example/mpos/api/usermgr/forgetPass";
		
		HttpPost httpPost = new HttpPost(url);
		try { 
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();	
			nvps.add(new BasicNameValuePair("userName", userName));		
			nvps.add(new BasicNameValuePair("phoneNo", phoneNumber));		
			// A fixed source identifier sent with the form's user name and phone number.
			nvps.add(new BasicNameValuePair("sysSource", "pos.merchant-portal.example"));		
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));  
			HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
			int code = httpResponse.getStatusLine().getStatusCode();
			Log.e(TAG, "resetPassword(),code == " + code);
			// Every outcome, including errors, sends a ToastShow.
			if (code == 200) {
				String receivedData = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(receivedData);
				String respCode = jsonObj.getString("respCode");
				Log.e(TAG, "resetPassword(),respCode == " + respCode);
				String respDesc = jsonObj.getString("respDesc");
				Log.e(TAG, "resetPassword(),respDesc == " + respDesc);

				if(respCode.equals("0000")){
					ToastString = "密码找回成功";
					// finish() only schedules teardown, so the ToastShow sent below still reaches
					// the handler and shows the success text.
					this.finish();
				} else if(respCode.equals("0002")){
					ToastString = respDesc;
				} else {
					ToastString = respDesc;
				}

				UiHandler.sendEmptyMessage(ToastShow);
				Log.e(TAG, "resetPassword(),receivedData == " + receivedData);				
			} else {
				ToastString = "请求失败，请稍后重试";
				UiHandler.sendEmptyMessage(ToastShow);
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "resetPassword(),ClientProtocolException e == " + e);
			ToastString = "请求失败，请稍后重试";
			UiHandler.sendEmptyMessage(ToastShow);
		} catch (IOException e) {
			Log.e(TAG, "resetPassword(),IOException e == " + e);
			ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
			UiHandler.sendEmptyMessage(ToastShow);			
		} catch(Exception e){
			Log.e(TAG, "resetPassword(),Exception e == " + e);
			ToastString = "请求失败，请稍后重试";
			UiHandler.sendEmptyMessage(ToastShow);
		}
		return true;		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (timeCount != null) {
			timeCount.cancel();
		}
		if(dialog!=null){
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id:
			finish();	
			break;
		case R.id.finish_id:	
			Log.e(TAG, "case R.id.finish_id:");
			final String userName = userNameEdit.getText().toString();
			final String phoneNumber = phoneNumberEdit.getText().toString();

			// Only emptiness is checked. These messages go through the same handler, where
			// timeCount may still be null.
			if("".equals(userName)){
				ToastString = "用户名不能为空，请先输入！";
				UiHandler.sendEmptyMessage(ToastShow);	
			}else if("".equals(phoneNumber)){
				ToastString = "手机号码不能为空，请先输入";
				UiHandler.sendEmptyMessage(ToastShow);			
			}else{
				// Disabled so repeated taps cannot start parallel requests until the handler or
				// onResume enables it again.
				finish.setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "Thread run()");
						retrievePassword(userName, phoneNumber);
					}
				}).start();
				// Counts 60000 ms in 1000 ms steps; with 42500 ms left, the dialog reads "42s".
				// The thread starts before this assignment, but its message is handled on the main
				// thread only after this click handler returns, so the handler sees the new timer.
				timeCount = new TimeCount(60000, 1000);
				timeCount.start();
			}
			break;		
		}		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {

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
		return false;
	}

	public class TimeCount extends CountDownTimer {  
		public TimeCount(long millisInFuture, long countDownInterval) {  
			super(millisInFuture, countDownInterval);  
		}  

		@Override  
		public void onFinish() {
			if (dialog != null) {  
				dialog.dismiss(); 
			}  
		}  

		@Override  
		public void onTick(final long millisUntilFinished) {
			if(retrievePasswordActivity!=null){
				retrievePasswordActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try {
							dialog.setTitle(R.string.prompt);	
							dialog.setMessage(millisUntilFinished/1000 + "s"+",操作进行中...");
							if(!dialog.isShowing()){
								dialog.show();
							}
						} catch(WindowManager.BadTokenException e) {
							System.out.println(e.getMessage());
						}
					}					
				});
			}			
		}  
	}  
}
