/*
 * Lets the user enter the merchant city and sends it to the server's updateMerchantinfo endpoint.
 * Tapping the finish text writes the entered text to MerchantInformationActivity.city and then
 * starts a worker thread that posts the form. Outcomes come back as toasts through the shared
 * static ToastString and a main-thread Handler. On HTTP 200 with respCode "0000", the value is
 * returned as the activity result and MerchantInformationActivity's handler is asked to refresh
 * its view before the screen closes.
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
 * Screen for editing the merchant city. The value is posted to the server on a background thread.
 * Only after an HTTP 200 with respCode "0000" is it stored in MerchantInformationActivity.city
 * and returned in the "information" extra.
 */
public class ModifyCityActivity extends Activity implements View.OnClickListener,View.OnTouchListener{
    private final static String TAG = "ModifyCityActivity";
	private ModifyCityActivity modifyCityActivity;
    private Button backBtn;
    private TextView finish;
    private EditText cityEdit;
    
    /**
     * Static and rebuilt in each onCreate, so the worker posts to whichever handler is stored when
     * it sends. The no-argument constructor ties it to the main thread that runs onCreate.
     */
    private static Handler UiHandler;
    private static Context context;
    public final static int ToastShow = 1; 
    private static String ToastString;
    private Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.update_city_layout);
		context = this;
		modifyCityActivity = this;
		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		backBtn.setOnTouchListener(this);
		// Nothing prefills this field, so it opens empty.
		cityEdit = (EditText)findViewById(R.id.city_text);

		finish = (TextView)findViewById(R.id.finish_id);
		finish.setOnClickListener(this);
		finish.setOnTouchListener(this);
		
		// Empty intent kept only to carry the "information" extra back with setResult.
		intent = new Intent();
		UiHandler = new Handler() { 
  
            @Override 
            public void handleMessage(Message msg) { 
  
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
	 * Returns true immediately after starting the thread, so the value tells callers nothing about
	 * the result.
	 */
	private boolean updateMerchantinfo(final String city){
        Log.e(TAG, "updateMerchantinfo()");
		Log.e(TAG, "updateMerchantinfo(),LoginActivity.merNo 11 == " + PosApplication.merNo);
		new Thread(new Runnable() {			
			@Override
			public void run() {
				String uri = "https://payment.example/mpos/api/usermgr/updateMerchantinfo";
				HttpPost httpPost = new HttpPost(uri);
				Log.e(TAG, "updateMerchantinfo(),city == " + city);
				try{
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
					// City is the only merchant field sent here, alongside the PosApplication
					// login details. UTF-8 encoding keeps non-ASCII city names intact.
					nvps.add(new BasicNameValuePair("city", city));

					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					Log.e(TAG, "updateMerchantinfo(),httpResponse == " + httpResponse);
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.e(TAG, "updateMerchantinfo(),code == " + code);
					// Success needs HTTP 200 and respCode "0000". If either key is missing, the
					// generic catch logs it and the screen stays open with the failure toast.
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
						intent.putExtra("information", city);
						MerchantInformationActivity.city = city;
						// setResult must run before finish so the caller receives the extra.
						modifyCityActivity.setResult(RESULT_OK, intent);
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
    		// The static city takes the typed text here, before any request is made, so it keeps
    		// the new text even when the request fails. Empty text is not rejected.
    		MerchantInformationActivity.city = cityEdit.getText().toString();
    		updateMerchantinfo(MerchantInformationActivity.city);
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
				finish.setTextColor(getResources().getColor(R.color.blue));
				break;
			case MotionEvent.ACTION_CANCEL:
				finish.setTextColor(getResources().getColor(R.color.blue));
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
