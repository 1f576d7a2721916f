/*
 * Collects a handwritten signature for the trade named by the "trade_number" extra and uploads it
 * to a server as a Base64 JPEG. A save click shows a progress dialog and disables save. It stores
 * the pad bitmap in TransactionDetailsActivity's static field. If PosApplication.isSignature is
 * false it posts a failure message; otherwise it starts the upload on a worker thread and writes a
 * JPEG copy under the app files directory. The worker reports back through the static UiHandler,
 * passing the message text in the static ToastString. On success the handler opens
 * TransactionDetailsActivity, closes the trade order list if open, and finishes this screen.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.handwritingview.SignaturePad;
import com.android.yishua.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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

public class SignatureActivity extends Activity implements View.OnClickListener, View.OnTouchListener{
	private TextView chargeCard;
	private TextView transactionAmount;
	private TextView transactionTime;
	private TextView batchNumber;
	private TextView documentNumber;
	private TextView referenceNumber;
	private Button backBtn;
	private SignaturePad mSignaturePad;
	private TextView mClearButton;
	private TextView mSaveButton;
	private Intent intent;
	/**
	 * Static, so every new instance's onCreate overwrites it; both the upload thread and the
	 * handler read it afterwards.
	 */
	private static String tradeNo = ""; //交易id
	private TextView titleText;
	private ProgressBar progressBar;
	private SignatureActivity signatureActivity;
	private Context context;
	/**
	 * Built in onCreate on the main thread, so handleMessage runs there even when the worker
	 * thread posts to it; a newer instance replaces it.
	 */
	public static Handler UiHandler; //UI线程Handler
	/**
	 * Written before each sendEmptyMessage, so the handler shows the text chosen for that message.
	 */
	private static String ToastString;
	private static final int UploadedSuccessfullyToast = 1;
	private static final int UploadedFailedToast = 2;
	private static String  pictureString = "";
	private static int  activityTag = 0;
	private static final String TAG = "SignatureActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_layout);
        intent = getIntent();
        tradeNo = intent.getStringExtra("trade_number");
        // Falls back to 0 when the caller passes no such extra.
        activityTag = intent.getIntExtra("activityTag", 0);
        Log.e("SignatureActivity", "onCreate(), tradeNo == "+tradeNo);
        backBtn = (Button) findViewById(R.id.back_btn_id);  //返回按钮
        backBtn.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);
        signatureActivity = this;
        context = this;
        titleText = (TextView) findViewById(R.id.sales_slip_title);
        
        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        // Reset on every launch, so a flag left true by an earlier signature cannot let an empty
        // pad pass the save check.
        PosApplication.isSignature = false;
        // These callbacks use mSaveButton and mClearButton, which are assigned below, so they rely
        // on the pad not calling back while onCreate runs.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {  //签名
			
			@Override
			public void onSigned() {
				mSaveButton.setEnabled(true);
				mClearButton.setEnabled(true);
				PosApplication.isSignature = true;
			}
			
			@Override
			public void onClear() {
				mSaveButton.setEnabled(false);
				mClearButton.setEnabled(false);
				PosApplication.isSignature = false;
			}
		});
        
        mClearButton = (TextView) findViewById(R.id.re_sign);
        mSaveButton = (TextView) findViewById(R.id.finish);
        // The touch listeners only recolor the text and return false, so the click listeners below
        // still fire.
        mClearButton.setOnTouchListener(this);
        mSaveButton.setOnTouchListener(this);
        mClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSignaturePad.clear();
			}
		});
        
        mSaveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabling save stops a second upload while one is in flight; the handler
				// re-enables it for both outcomes, and onResume does too.
				signatureActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                        	if (signatureActivity != null) {
                        		PosApplication.dialogToast(signatureActivity, "提示", "操作进行中...");
							}
                        	mSaveButton.setEnabled(false);
						} catch (WindowManager.BadTokenException e) {
							System.out.println(e.getMessage());
						}
                    }
                });
				// Read on the UI thread before any worker starts, and shared with the details
				// screen through its static field.
				Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
				TransactionDetailsActivity.signatureBitmap = signatureBitmap;
				Log.e(TAG, "mSaveButton OnClick ,PosApplication.isSignature == "+PosApplication.isSignature);
				// The unsigned case goes through the same handler, so the progress dialog is
				// dismissed and save is re-enabled just as after a failed upload.
				if (!PosApplication.isSignature) {
					ToastString = "您还未签名，请先签名";
					UiHandler.sendEmptyMessage(UploadedFailedToast);
				}else {
					// The HTTP call must run off the main thread, which Android forbids for
					// network I/O.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							String BitmapString = bitmaptoString(signatureBitmap);
							uploadPicture(tradeNo, BitmapString);
						}
					}).start();
					// Runs on the UI thread while the upload proceeds; its boolean result is not
					// checked.
					addSignatureToGallery(signatureBitmap);
				}
			}
		});
        
        UiHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// Every message, success or failure, first closes the progress dialog opened by
				// the save click.
				if (signatureActivity != null) {
					PosApplication.dialogToastDismiss(signatureActivity);
            	}
				switch (msg.what) {
				
				case UploadedSuccessfullyToast: //上传成功
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(new Intent(SignatureActivity.this, TransactionDetailsActivity.class));
					// The details screen needs the trade number to know which trade to show.
					intent.putExtra("trade_number", tradeNo);
					startActivity(intent);
					if (TradeOrderActivity.tradeOrderActivity != null) {
						// 关闭交易订单查询列表界面
						TradeOrderActivity.tradeOrderActivity.finish();
					}
					signatureActivity.finish(); //关闭签名界面
					mSaveButton.setEnabled(true);
					break;
				case UploadedFailedToast:  //上传失败
					mSaveButton.setEnabled(true);
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
        };
	}
	
	   
    /**
     * mkdirs also returns false when the directory already exists, so the log appears on every
     * save after the first; the File is returned either way.
     */
    public File getAlbumStorageDir(String albumName) {
        // The app's private files directory, so no other app can read the signature.
        File file = new File(getFilesDir(), albumName);
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    /**
     * JPEG has no alpha channel, so the signature is drawn over a white ARGB_8888 canvas first and
     * its transparent background comes out white; quality 80.
     */
    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    /**
     * Names each file with the current millisecond time, so repeated saves do not overwrite each
     * other; returns true only when writing and the broadcast both succeed, false on IOException.
     */
    public boolean addSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            File photo = new File(getAlbumStorageDir("SignaturePad"), String.format("Signature_%d.jpg", System.currentTimeMillis()));
            saveBitmapToJPG(signature, photo);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(photo);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Also restores the save button when the user comes back to this screen.
		mSaveButton.setEnabled(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("SignatureActivity", "onDestroy(),tradeNo == "+tradeNo);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the back button is routed here; the pad buttons have their own anonymous click
		// listeners.
		case R.id.back_btn_id:
			Log.e("SignatureActivity", "onClick(),(PosApplication)this.getApplicationContext()).getOperType() == "+((PosApplication)this.getApplicationContext()).getOperType());
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 
	 * @param tradeNumber 交易id
	 * @param pictureString 图片（base64）数据
	 * @return 始终为 true
	 */
	private boolean uploadPicture(String tradeNumber, String pictureString){
        String uri = "https://payment.example/mpos/api/basemgr/uploadPic";
        
        // The form carries the user fields held statically in PosApplication, the picture type,
        // the Base64 body and the trade number, UTF-8 URL-encoded.
        HttpPost httpPost = new HttpPost(uri);
        Log.e(TAG, "uploadPicture(),tradeNo == "+tradeNo);
        try {
        	List<NameValuePair> nvps = new ArrayList<NameValuePair>(); 
        	nvps.add(new BasicNameValuePair("userName",PosApplication.userName)); 
        	nvps.add(new BasicNameValuePair("phoneNo",PosApplication.phoneNumber)); 
        	nvps.add(new BasicNameValuePair("passWord",PosApplication.password)); 
        	nvps.add(new BasicNameValuePair("picExtName","png")); 
        	nvps.add(new BasicNameValuePair("picType","orderSign")); 
        	nvps.add(new BasicNameValuePair("picBuffer",pictureString));  //图片base64字节
        	nvps.add(new BasicNameValuePair("tradeNo",tradeNumber)); 
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));  
            HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
            int code = httpResponse.getStatusLine().getStatusCode();
            Log.e(TAG, "uploadPicture(),code == "+code);
            // A status other than 200 becomes a generic failure without reading the body.
            if(code == 200) {
            	 String receivedData = EntityUtils.toString(httpResponse.getEntity());
                 JSONObject jsonObj = new JSONObject(receivedData);
                 String respCode = jsonObj.getString("respCode");
                 Log.e(TAG, "uploadPicture(),respCode == "+respCode);
                 String respDesc = jsonObj.getString("respDesc");
                 Log.e(TAG, "uploadPicture(),respDesc == "+respDesc);
                 // "0000" leads to success with respDesc appended to the upload prefix, "0002"
                 // shows respDesc alone, and any other code shows it with the prefix. A missing
                 // JSON key throws into the final catch. Each path sends exactly one message, so
                 // the dialog is always dismissed.
                 if (respCode.equals("0000")) {
                	 ToastString = "签名上传" + respDesc;
                	 UiHandler.sendEmptyMessage(UploadedSuccessfullyToast);
				}else if (respCode.equals("0002")){
					ToastString = respDesc;
					UiHandler.sendEmptyMessage(UploadedFailedToast);
				}else {
					ToastString = "签名上传" + respDesc;
					UiHandler.sendEmptyMessage(UploadedFailedToast);
				}
            } else {
            	ToastString = "签名上传失败";
            	UiHandler.sendEmptyMessage(UploadedFailedToast);
            }
		} catch (ClientProtocolException e) {
			Log.e(TAG, "uploadPicture(),ClientProtocolException e == "+e);
			ToastString = "签名上传失败";
			UiHandler.sendEmptyMessage(UploadedFailedToast);
		} catch (IOException e) {
			Log.e(TAG, "uploadPicture(),IOException e == "+e);
			// Only I/O failures add the network-unavailable resource text to the message.
			ToastString = "签名上传失败," + getResources().getString(R.string.network_connection_is_unavailabl);
			UiHandler.sendEmptyMessage(UploadedFailedToast);
		}catch (Exception e) {
			Log.e(TAG, "uploadPicture(),Exception e == "+e);
			ToastString = "签名上传失败";
			UiHandler.sendEmptyMessage(UploadedFailedToast);
		}
		// The outcome reaches the UI only through the handler; callers cannot learn it from this
		// value.
		return true;
	}
	
	private String bitmaptoString(Bitmap bitmap){
	    // 将Bitmap转换成字符串
	    String string=null;
	    ByteArrayOutputStream bos=new ByteArrayOutputStream();
	    // A null bitmap yields null rather than an exception.
	    if (bitmap!=null&&bos!=null) {
	    	bitmap.compress(Bitmap.CompressFormat.JPEG, 78, bos);
		    byte[] bytes=bos.toByteArray();
		    // Base64.DEFAULT wraps lines with newlines; the form encoding escapes them along with
		    // '+' and '/'.
		    string=Base64.encodeToString(bytes, Base64.DEFAULT);
		}
	    return string;
	}

	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.re_sign:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: //按下
				mClearButton.setTextColor(getResources().getColor(R.color.gray));
				break;
				
			case MotionEvent.ACTION_UP://抬起
				mClearButton.setTextColor(getResources().getColor(R.color.blue));
			     break;
				 
			case MotionEvent.ACTION_CANCEL: 
				mClearButton.setTextColor(getResources().getColor(R.color.blue));
			     
			default:
				break;
			}
			break;

		case R.id.finish:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: //按下
				mSaveButton.setTextColor(getResources().getColor(R.color.gray));
				break;
				
			case MotionEvent.ACTION_UP://抬起
				mSaveButton.setTextColor(getResources().getColor(R.color.blue));
			     break;
				 
			case MotionEvent.ACTION_CANCEL: 
				mSaveButton.setTextColor(getResources().getColor(R.color.blue));
			     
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e(TAG, "onKeyDown()");
			Log.e(TAG, "onKeyDown(),(PosApplication)this.getApplicationContext()).getOperType() == "+((PosApplication)this.getApplicationContext()).getOperType());
	         // Back closes the screen directly and returns false instead of passing the key to
	         // super.
	         finish();
	         return false;
		}
	     return super.onKeyDown(keyCode, event);
	}
}
