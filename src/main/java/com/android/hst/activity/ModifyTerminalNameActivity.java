/*
 * Lets the user rename one terminal: onCreate fills an edit box from the launching intent's
 * terminalName and position extras. Tapping the finish view posts the new name, with the terminal
 * number taken from TerminalInformationListAdapter.terminalInformationList at that position, to
 * the updateTerInfo endpoint on a background thread. Toasts are raised by setting the static
 * ToastString and then sending ToastShow to UiHandler. On a success reply the list entry at
 * position is replaced, a RESULT_OK intent is set, MerchantInformationActivity's handler is sent
 * Update_Terminal_Information, and the activity closes.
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

import com.android.hst.adapter.TerminalInformationListAdapter;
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

/**
 * Acts as both click and touch listener for the back button and the finish view; the touch handler
 * only recolours the finish view.
 */
public class ModifyTerminalNameActivity extends Activity implements View.OnClickListener,View.OnTouchListener {

	private static final String TAG = "ModifyTerminalNameActivity";
	private Button backBtn;
	private EditText terminalNameEdit;
	private TextView finish;
	private Intent intent;
	public static final int ToastShow = 1;
	/**
	 * Static, along with ToastString and UiHandler, so the worker Runnable in updateTerInfo can
	 * reach them; the handler reads ToastString only when it handles the message, so a later write
	 * before then replaces the text shown.
	 */
	private static Context context;
	private static String ToastString;
	/**
	 * Kept so the anonymous Runnable can call setResult on this activity.
	 */
	private ModifyTerminalNameActivity modifyTerminalNameActivity;
	/**
	 * Index into terminalInformationList for the terminal being renamed.
	 */
	private int position = 0;
	private static Handler UiHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_terminal_name_layout);
		context = this;
		modifyTerminalNameActivity = this;
		
		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		backBtn.setOnTouchListener(this);
		
		terminalNameEdit = (EditText) findViewById(R.id.terminal_name_edit_id);

		intent = getIntent();
		String terName = intent.getStringExtra("terminalName");
		// Defaults to 0 when the extra is absent, so entry 0 is then the one read and replaced.
		position = intent.getIntExtra("position",0);
		
		Log.e(TAG,"onCreate(),position == " + position);
		
		terminalNameEdit.setText(terName);
		finish = (TextView) findViewById(R.id.finish_id);
		finish.setOnClickListener(this);
		finish.setOnTouchListener(this);
		
		// Created in onCreate on the main thread, so toasts requested from the worker thread show
		// on the UI thread; any message other than ToastShow is ignored.
		UiHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
					case ToastShow:
						Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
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
		super.onDestroy();
	}
	
	/**
	 * Returns true as soon as the thread starts, before the request finishes; the outcome reaches
	 * the user only through toasts, the result intent and the list update.
	 */
	private boolean updateTerInfo(final String terminalName,final String terminalNo){
		Log.e(TAG,"updateTerInfo()");
		final Intent intent = new Intent();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String uri = "https://api.example/mpos/api/usermgr/updateTerInfo";
				HttpPost httpPost = new HttpPost(uri);
				Log.e(TAG,"updateMerchantinfo(),terminalName == " + terminalName);
				try {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
					nvps.add(new BasicNameValuePair("terNo", terminalNo));
					nvps.add(new BasicNameValuePair("terName", terminalName));
					// Form-encoded as UTF-8 so non-ASCII terminal names are sent intact.
					httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
					
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					Log.e(TAG,"updateMerchantinfo(),httpResponse == " + httpResponse);
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.e(TAG,"updateMerchantinfo(),code == " + code);
					// Success needs HTTP status 200 and respCode "0000".
					if(code == 200){
						// Set on any HTTP 200, before respCode is checked, so it is also true when
						// the server rejects the change.
						MerchantInformationActivity.hasBeenUpdatedTerName =true;
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj =  new JSONObject(receivedData);
						// getString throws when the key is missing; that lands in the generic
						// catch below and is only logged, with no toast.
						String respCode = jsonObj.getString("respCode");
						Log.e(TAG,"updateMerchantinfo(),respCode == " + respCode);
						String respDesc = jsonObj.getString("respDesc");
						Log.e(TAG,"updateMerchantinfo(),respDesc == " + respDesc);
						if (!"0000".equals(respCode)) {
							ToastString = "更改失败!";
							UiHandler.sendEmptyMessage(ToastShow);
							return;
						}
						ToastString = "更改成功!";
						UiHandler.sendEmptyMessage(ToastShow);
						intent.putExtra("information",terminalName );
						MerchantInformationActivity.terName = terminalName;
						// The new entry copies every shown field of the old entry at position
						// except terName, which takes the new name.
						PosApplication.TerminalInformation terminalInfor = new PosApplication.TerminalInformation();
						terminalInfor.merNo = TerminalInformationListAdapter.terminalInformationList.get(position).merNo;
						terminalInfor.terNo = TerminalInformationListAdapter.terminalInformationList.get(position).terNo;
						terminalInfor.serNo = TerminalInformationListAdapter.terminalInformationList.get(position).serNo;
						terminalInfor.accountName = TerminalInformationListAdapter.terminalInformationList.get(position).accountName;
						terminalInfor.accountNo = TerminalInformationListAdapter.terminalInformationList.get(position).accountNo;
						terminalInfor.accountBank = TerminalInformationListAdapter.terminalInformationList.get(position).accountBank;
						terminalInfor.bluetoothName = TerminalInformationListAdapter.terminalInformationList.get(position).bluetoothName;
						terminalInfor.terName = terminalName;
						TerminalInformationListAdapter.terminalInformationList.set(position, terminalInfor);
						// Set before finish() so the caller receives RESULT_OK with the new name
						// under "information".
						modifyTerminalNameActivity.setResult(RESULT_OK, intent);
						MerchantInformationActivity.UiHandler.sendEmptyMessage(MerchantInformationActivity.Update_Terminal_Information);
						// This calls Activity.finish(); the TextView field of the same name is a
						// separate member.
						finish();
					}
					else{
						ToastString = "更改失败!";
						UiHandler.sendEmptyMessage(ToastShow);
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG,"updateMerchantinfo(),ClientProtocolException e == "+e);
				} catch (IOException e) {
					Log.e(TAG,"updateMerchantinfo(),IOException e == "+e);
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(ToastShow);
				} catch (Exception e) {
					Log.e(TAG,"updateMerchantinfo(),Exception e == "+e);
				}
			}
		});
		thread.start();
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn_id:
			finish();
			break;
		case R.id.finish_id:
			String terminalName = terminalNameEdit.getText().toString();
			// Only an exactly empty string is rejected; a name of spaces passes and is sent.
			if("".equals(terminalName)){
				ToastString = "终端设备名称不能为空！";
				UiHandler.sendEmptyMessage(ToastShow);
			}
			else{
				// The shared static name is written before the request is sent, so it holds the
				// new name even if the update later fails.
				MerchantInformationActivity.terName = terminalNameEdit.getText().toString();
				updateTerInfo(MerchantInformationActivity.terName, 
						TerminalInformationListAdapter.terminalInformationList.get(position).terNo);
				Log.e(TAG,"onClick(),MerchantInformationActivity.terName == " + MerchantInformationActivity.terName);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.finish_id:
			// ACTION_DOWN turns the text gray and ACTION_UP or ACTION_CANCEL turns it white again;
			// other actions leave the colour unchanged.
			switch(event.getAction()){
			case MotionEvent.ACTION_CANCEL:
				finish.setTextColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_DOWN:
				finish.setTextColor(getResources().getColor(R.color.gray));
				break;
			case MotionEvent.ACTION_UP:
				finish.setTextColor(getResources().getColor(R.color.white));
				break;
			}
			break;
		}
		// Returning false leaves the event unconsumed, so the click listener still fires for both
		// views.
		return false;
	}
}
