/*
 * Lets the user rename the Bluetooth name of one terminal and sends it to the server's
 * updateTerInfo endpoint. The launching intent supplies the current name and the terminal's index
 * into the static TerminalInformationListAdapter.terminalInformationList. That index picks both
 * the terNo that is sent and the entry replaced on success. A worker thread posts the form and
 * reports each outcome as a toast through the shared static ToastString and a main-thread Handler.
 * Success also sets MerchantInformationActivity's static name and update flag and asks its handler
 * to refresh the terminal information before closing.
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

public class ModifyBluetoothNameActivity extends Activity implements View.OnClickListener,View.OnTouchListener{
    private final static String TAG = "ModifyBluetoothNameActivity";
	private ModifyBluetoothNameActivity modifyBluetoothNameActivity;
    private Button backBtn;
    private TextView finish;
    private EditText bluetoothNameEdit;
    
    private static Handler UiHandler;
    private static Context context;
    public final static int ToastShow = 1; 
    private static String ToastString;
    private Intent intent;
    /**
     * Index into terminalInformationList. It defaults to 0 when the launcher gave no "position"
     * extra, and it must be a valid index whenever the finish text is tapped.
     */
    private int position = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.update_bluetooth_name_layout);
		context = this;
		modifyBluetoothNameActivity = this;
		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		// Touches on the back button reach onTouch but fall to its default branch, which returns
		// false, so the button's click still fires.
		backBtn.setOnTouchListener(this);

		bluetoothNameEdit = (EditText)findViewById(R.id.bluetooth_name_edit_id);
		intent = getIntent();
		String bluetoothName = intent.getStringExtra("bluetoothName");
		Log.e(TAG, "onCreate(),bluetoothName == " + bluetoothName);
		bluetoothNameEdit.setText(bluetoothName);
		position = intent.getIntExtra("position", 0);
		Log.e(TAG, "onCreate(),position == " + position);
		finish = (TextView)findViewById(R.id.finish_id);
		finish.setOnClickListener(this);
		finish.setOnTouchListener(this);
		
		// Replaces the launching intent, whose extras have already been read, with an empty one
		// that only carries the result extra.
		intent = new Intent();
		UiHandler = new Handler() { 
  
            @Override 
            public void handleMessage(Message msg) { 
  
                // Only ToastShow (1) shows a toast, using whatever ToastString holds when the
                // message is handled.
                switch (msg.what) { 
                    case ToastShow:
						Toast.makeText(context, ToastString, Toast.LENGTH_SHORT)
	                            .show(); 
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
	 * Returns true as soon as the thread starts, whatever the server later answers. terminalNo is
	 * read on the UI thread, while the worker later re-reads the list entry by index.
	 */
	private boolean updateTerInfo(final String bluetoothName, final String terminalNo){
        Log.e(TAG, "updateTerInfo()");
		new Thread(new Runnable() {			
			@Override
			public void run() {
				String uri = "https://payment.example/mpos/api/usermgr/updateTerInfo";
				HttpPost httpPost = new HttpPost(uri);
				Log.e(TAG, "updateTerInfo(),bluetoothName == " + bluetoothName);
				try{
					// Login details from PosApplication plus the terminal number and the new name,
					// URL-encoded as UTF-8.
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
					nvps.add(new BasicNameValuePair("terNo", terminalNo));
					nvps.add(new BasicNameValuePair("bluetoothName", bluetoothName));

					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.e(TAG, "updateMerchantinfo(),code == " + code);
					if (code == 200) {
						// The flag is set only after the body is parsed and the list entry replaced.
						String receivedData = EntityUtils.toString(httpResponse.getEntity());

						JSONObject jsonObj = new JSONObject(receivedData);
						String respCode = jsonObj.getString("respCode");
						Log.e(TAG, "updateMerchantinfo(),respCode == " + respCode);
						String respDesc = jsonObj.getString("respDesc");
						Log.e(TAG, "updateMerchantinfo(),respDesc == " + respDesc);
						if (!"0000".equals(respCode)) {
							ToastString = "更改失败!";
							UiHandler.sendEmptyMessage(ToastShow);
							return;
						}

						intent.putExtra("information", bluetoothName);
						// A new TerminalInformation is built rather than the old entry being
						// changed in place. Every field is copied from the entry at position
						// except bluetoothName, and the copy is then set back at the same index.
						// If that index is gone, get throws before the success toast is queued,
						// and the generic catch shows a failure toast.
						PosApplication.TerminalInformation terminalInfor = new PosApplication.TerminalInformation();
						terminalInfor.merNo = TerminalInformationListAdapter.terminalInformationList.get(position).merNo;
						terminalInfor.terNo = TerminalInformationListAdapter.terminalInformationList.get(position).terNo;
						terminalInfor.serNo = TerminalInformationListAdapter.terminalInformationList.get(position).serNo;
						terminalInfor.accountName = TerminalInformationListAdapter.terminalInformationList.get(position).accountName;
						terminalInfor.accountNo = TerminalInformationListAdapter.terminalInformationList.get(position).accountNo;
						terminalInfor.accountBank = TerminalInformationListAdapter.terminalInformationList.get(position).accountBank;
						terminalInfor.terName = TerminalInformationListAdapter.terminalInformationList.get(position).terName;
						terminalInfor.bluetoothName = bluetoothName;
						// Example: with position 2, the copy replaces the entry at index 2, so the
						// list length stays the same and only that entry's bluetoothName differs.
						TerminalInformationListAdapter.terminalInformationList.set(position, terminalInfor);
						MerchantInformationActivity.bluetoothName = bluetoothName;
						MerchantInformationActivity.hasBeenUpdatedBluetoothName = true;
						ToastString = "更改成功!";
						UiHandler.sendEmptyMessage(ToastShow); //发送消送给Handler显示提示
						// This must come before finish for the caller to get RESULT_OK with the
						// new name.
						modifyBluetoothNameActivity.setResult(RESULT_OK, intent);
						MerchantInformationActivity.UiHandler.sendEmptyMessage(MerchantInformationActivity.Update_Terminal_Information);
						finish();
					} 
					else {
						ToastString = "更改失败!";
						UiHandler.sendEmptyMessage(ToastShow);
					}
				}
				catch (ClientProtocolException e) {
					Log.e(TAG, "updateMerchantinfo(),ClientProtocolException e == " + e);
					ToastString = "更改失败!";
					UiHandler.sendEmptyMessage(ToastShow);
				} 
				catch (IOException e) {
					Log.e(TAG, "updateMerchantinfo(),IOException e == " + e);
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(ToastShow);
				}
				catch (Exception e) {
					Log.e(TAG, "updateMerchantinfo(),Exception e == " + e);
					ToastString = "更改失败!";
					UiHandler.sendEmptyMessage(ToastShow);
				}
				
			}
		}).start();
		return true;
	}
	
    public void onClick(View v){
    	switch (v.getId()) {
    	case R.id.back_btn_id:
    		finish();
    		break;
    	case R.id.finish_id:
    		String bluetoothName = bluetoothNameEdit.getText().toString();
    		// Only the exact empty string is refused. Text made only of spaces passes this check
    		// and is sent to the server.
    		if ("".equals(bluetoothName)) {
    			ToastString = "蓝牙名称不能为空！";
    			UiHandler.sendEmptyMessage(ToastShow);
			}
    		else {
        		// The static name changes only after the request succeeds.
        		// terNo comes from the list entry at position, the same entry later replaced on
        		// success.
        		updateTerInfo(bluetoothName, TerminalInformationListAdapter.terminalInformationList.get(position).terNo);
			}

    		break;
    	default:
    		break;
    	}
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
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
			default:
				break;
			}		
			break;
		default:
			break;
		}
		return false;
	}

}
