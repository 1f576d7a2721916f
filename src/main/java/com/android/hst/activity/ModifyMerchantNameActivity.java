/*
 * Lets the user edit the merchant name, starting from MerchantInformationActivity.merchantName,
 * and posts it with the account fields to the merchant-info update endpoint on a background
 * thread. The text is not checked, so an empty name is sent as it is. The worker reports back by
 * setting ToastString and posting ToastShow to UiHandler, whose toast runs on the main thread. On
 * success it writes the new name into MerchantInformationActivity and asks that screen to redraw.
 * It then returns RESULT_OK with the name under "information" and closes.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ModifyMerchantNameActivity extends Activity implements View.OnClickListener, View.OnTouchListener{

	private static final String TAG = "ModifyMerchantNameActivity";
	/**
	 * Static and holding the application context rather than the activity; only the toast uses it.
	 */
	private static Context context;
	private ModifyMerchantNameActivity modifyMerchantNameActivity;
	private Intent intent;
	
	private Button backBtn;/*返回按钮*/
	private EditText merchantNameEdit;/*商户名编辑框*/
	private TextView finish;/*完成*/
	/**
	 * Static text slot shared by the worker thread and the handler; it is set just before each
	 * ToastShow post.
	 */
	private static String ToastString;
	public static final int ToastShow = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_merchant_name_layout);
		
		this.context = getApplicationContext();
		this.modifyMerchantNameActivity = this;
		
		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		backBtn.setOnTouchListener(this);
		
		merchantNameEdit = (EditText)findViewById(R.id.merchantName_edit);
		// The box starts with the name currently held by MerchantInformationActivity.
		merchantNameEdit.setText(MerchantInformationActivity.merchantName);
		
		finish = (TextView)findViewById(R.id.finish_id);
		finish.setOnClickListener(this);
		finish.setOnTouchListener(this);
		
		intent = new Intent();
		
		// Built on the main thread, so the toast runs there even when the worker thread posts.
		UiHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
				case ToastShow:	
					// A duration of 0 is Toast.LENGTH_SHORT.
					Toast.makeText(context,ToastString,0).show();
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
		super.onDestroy();
	}
	
	/**
	 * 更新商户信息
	 */
	private boolean updateMerchantinfo(final String merchantName)
	{
		// Returns true as soon as the thread starts; success or failure is seen only through the
		// toast and the result intent.
		Log.e(TAG, "updateMerchantinfo()");
		Log.e(TAG,"updateMerchantinfo(),PosApplication.merNo " + "11 == " + PosApplication.merNo);
		new Thread(new Runnable(){
			
			@SuppressWarnings({ "deprecation", "unused" })
			public void run() {
				String strURL = "https://payment.pos.example/mpos/api/usermgr/updateMerchantinfo";
				HttpPost httpPost = new HttpPost(strURL);
				Log.e(TAG,"updateMerchantinfo(),merchantName == " + merchantName);
				try {
					List <NameValuePair> nvps = new ArrayList <NameValuePair>();
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord",PosApplication.password));
					nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
					// The form matches the email screen's except for the last pair, merchantName,
					// and is URL-encoded as UTF-8.
					nvps.add(new BasicNameValuePair("merchantName", merchantName));
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					
					/** 连接API */
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					Log.e(TAG,"updateMerchantinfo(),httpResponse == " + httpResponse);
					int code = httpResponse.getStatusLine().getStatusCode();
	                Log.e(TAG,"updateMerchantinfo(),code == " + code);
					// Only status 200 with respCode "0000" counts as success, and a missing
					// key throws into the generic catch with no toast.
					if (code == 200) {
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(receivedData);
						String respCode = jsonObj.getString("respCode");
						Log.e(TAG,"updateMerchantinfo(),respCode == " + respCode);
						String respDesc = jsonObj.getString("respDesc");
						Log.e(TAG,"updateMerchantinfo(),respDesc == " + respDesc);
						if (!"0000".equals(respCode)) {
							ToastString = "更改失败!";
							UiHandler.sendEmptyMessage(ToastShow);
							return;
						}
						{
			            	ToastString = "更改成功!";
							UiHandler.sendEmptyMessage(ToastShow);
			            	// The shared field is set before updateView is posted, so
			            	// MerchantInformationActivity redraws with the new name.
			            	MerchantInformationActivity.merchantName = merchantName;
			            	/** 更新数据 */
			            	MerchantInformationActivity.UiHandler.sendEmptyMessage(MerchantInformationActivity.updateView);
			                
			            	// The extra and the result are set before finish() so the caller
			            	// receives RESULT_OK with the name.
			            	intent.putExtra("information", merchantName);
			            	modifyMerchantNameActivity.setResult(RESULT_OK,intent);
			                finish();
			            }					
					}
	                else
	                {
	                	ToastString = "更改失败!";
		            	UiHandler.sendEmptyMessage(ToastShow);
	                }
					
				} catch (ClientProtocolException e) {
					// Caught before IOException, its superclass, so protocol errors get the
					// generic failure text.
					Log.e(TAG,"updateMerchantinfo(),ClientProtocolException e == " + e);
					ToastString = "更改失败!";
					UiHandler.sendEmptyMessage(ToastShow);
				} catch (IOException e) {
					Log.e(TAG,"updateMerchantinfo(),IOException e == " + e);
					// Other I/O failures show the network-unavailable string resource.
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(ToastShow);
				} catch (Exception e) {
					// JSON parse errors and a missing respCode or respDesc end up here and show
					// the failure toast.
					Log.e(TAG,"updateMerchantinfo(),Exception e == " + e);
					ToastString = "更改失败!";
					UiHandler.sendEmptyMessage(ToastShow);
				}
			}			
		}).start();

		return true;
	
	}
	
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.back_btn_id:
			finish();
			break;
		case R.id.finish_id:
			// The text is sent exactly as typed, with no trimming, empty check or format check.
			updateMerchantinfo(merchantNameEdit.getText().toString());
			break;
		default:
			break;
		}
	}

	
	/**
	 * Only the finish label changes color: gray on press, white on release or cancel; returning
	 * false keeps the click going to onClick.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.finish_id:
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
			}
			break;

		default:break;
		}
		return false;
	}


	/**
	 * An instance field, unlike the email screen's static one; onCreate sets it before any click
	 * can start the worker.
	 */
	private Handler UiHandler;
}
