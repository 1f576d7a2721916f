/*
 * Lets the user edit the merchant address and sends it to the server's updateMerchantinfo
 * endpoint. onCreate fills the edit field from MerchantInformationActivity.address and builds a
 * main-thread Handler. Tapping the finish text starts a worker thread that posts the form. The
 * worker reports each outcome as a toast by setting the shared static ToastString and then
 * messaging that handler. On success it also writes the static address, sets the activity result
 * and asks MerchantInformationActivity's handler to refresh its view before closing.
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

/**
 * Screen for editing the merchant address. The new value is posted to the server on a background
 * thread. Only after an HTTP 200 with respCode "0000" is it stored in
 * MerchantInformationActivity.address and returned as the "information" extra.
 */
public class ModifyAddressActivity extends Activity implements View.OnClickListener,View.OnTouchListener{
    private final static String TAG = "ModifyAddressActivity";
	private ModifyAddressActivity modifyAddressActivity;
    private Button backBtn;
    private TextView finish;
    private EditText addressEdit;
    
    /**
     * Static, so the worker thread reaches the handler made in the latest onCreate. The
     * no-argument Handler constructor binds it to the thread that ran onCreate, which is the main
     * thread where a Toast can be shown.
     */
    private static Handler UiHandler;
    private static Context context;
    public final static int ToastShow = 1; 
    /**
     * The worker writes this just before each ToastShow message, and the handler reads it when the
     * message is processed, so the toast shows whatever text was stored last at that moment.
     */
    private static String ToastString;
    private Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.update_address_layout);
		context = this;
		modifyAddressActivity = this;
		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		addressEdit = (EditText)findViewById(R.id.address_edit);
		addressEdit.setText(MerchantInformationActivity.address);
		finish = (TextView)findViewById(R.id.finish_id);
		finish.setOnClickListener(this);
		finish.setOnTouchListener(this);
		
		// Empty intent used only to carry the "information" extra back through setResult.
		intent = new Intent();
		UiHandler = new Handler() { 
  
            @Override 
            public void handleMessage(Message msg) { 
  
                switch (msg.what) { 
                    // Only what == ToastShow (1) shows a toast; any other message code is dropped.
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
	 * Returns true at once, before the request has even started, so the value says nothing about
	 * the outcome. Results arrive only through toasts and the success path.
	 */
	private boolean updateMerchantinfo(final String adr){
        Log.e(TAG, "updateMerchantinfo()");
		Log.e(TAG, "updateMerchantinfo(),LoginActivity.merNo 11 == " + PosApplication.merNo);
		new Thread(new Runnable() {			
			@Override
			public void run() {
				String uri = "https://payment.example/mpos/api/usermgr/updateMerchantinfo";
				HttpPost httpPost = new HttpPost(uri);
				Log.e(TAG, "updateMerchantinfo(),adr == " + adr);
				try{
					// The form combines the login details held in PosApplication with the new
					// address. UTF-8 URL encoding keeps non-ASCII addresses intact.
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
					nvps.add(new BasicNameValuePair("address", adr));

					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					Log.e(TAG, "updateMerchantinfo(),httpResponse == " + httpResponse);
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.e(TAG, "updateMerchantinfo(),code == " + code);
					// Success needs HTTP 200 and respCode "0000". If either key is absent, getString
					// throws, the generic catch shows a failure toast, and the screen stays open.
					if (code == 200) {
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

						ToastString = "更改成功!";
						UiHandler.sendEmptyMessage(ToastShow); //发送消送给Handler显示提示
						intent.putExtra("information", adr);
						MerchantInformationActivity.address = adr;
						// setResult has to come before finish for the caller to receive RESULT_OK
						// and the extra.
						modifyAddressActivity.setResult(RESULT_OK, intent);
						MerchantInformationActivity.UiHandler.sendEmptyMessage(MerchantInformationActivity.updateView);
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
    		// The static address is updated only after a successful request. Empty text is not
    		// rejected here.
    		updateMerchantinfo(addressEdit.getText().toString());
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
