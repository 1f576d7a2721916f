/*
 * Drives a withdrawal screen in two modes, chosen by the launching intent: with a trade type the
 * user types an amount, and without one the user photographs a signed slip that is shrunk, shown
 * and Base64-encoded. On start it asks the server for the adjustable amount on a background
 * thread. Tapping withdraw posts the trade number and photo, plus the terminal, channel type and
 * typed amount when there is no trade number, then opens TradeFailActivity on any HTTP 200 reply.
 * Worker threads never touch views; they set a shared toast text and post message codes to a
 * Handler built on the main thread in onCreate. Photo state lives in static fields, so it outlives
 * a recreated instance and is dropped in onDestroy once the screen finishes.
 */
package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.adapter.AccountInformationListAdapter;
import com.android.hst.common.BitmapUtils;
import com.android.yishua.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The activity is its own click, touch and item-click listener for every view it wires up, so each
 * handler switches on the view id.
 */
@SuppressLint("SimpleDateFormat")
public class WithdrawalActivity extends Activity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener{

	private static final String TAG = "WithdrawalActivity";
	
	/**
	 * Same object as context, kept so the anonymous Handler and Runnables can hand the activity to
	 * the PosApplication dialog helpers.
	 */
	private WithdrawalActivity activity;
	private Context context;
	
	public static final int ToastShow = 2;					//显示提示信息
	/**
	 * Static and read only when the ToastShow message is handled, so it must be set before the
	 * message is sent; a later write before delivery replaces the text shown.
	 */
	private static String ToastString = "";					//提示信息字符串
	private Handler UiHandler;								//用于UI更新的Handler
	/**
	 * Message code that makes the handler refresh the account list adapter.
	 */
	private static final int update_list_view = 1;	
	
	/**
	 * Starts as the launching intent and is read again in onClick for tradeType; payByTradeNo
	 * replaces it with the TradeFailActivity intent, and both back paths return whichever intent
	 * it holds as result data.
	 */
	private Intent intent;

	private Button backBtn;
	
	private TextView withdrawText;
	
	private TextView withdrawAmount;

	/**
	 * Static copies of intent extras: a later instance overwrites them, and an absent extra leaves
	 * them null.
	 */
	private static String balance = "";
	
	/**
	 * Null selects the amount-entry request in onClick; a non-null value makes a slip photo
	 * mandatory before withdrawing.
	 */
	private static String tradeNo = "";
	
	/**
	 * Looked up only in the photo layout, so in amount mode it stays null.
	 */
	private static ImageView pictureView;
	
	private EditText enterAmount;
	
	private TextView exampleText;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on REQ_CODE_CAMERA.
	 */
	private static final int REQ_CODE_CAMERA = 11;
	
	private static final int CROP_PICTURE = 12;
	
	/**
	 * File URI handed to the camera; it names the same file as imagePath.
	 */
	private Uri withdrawalPhotoUri;

	 
    /**
     * Static so a shown photo survives the activity being recreated; onCreate redraws it, and
     * onDestroy drops it only when the screen is finishing.
     */
    public static Bitmap bitmap;
    
	private String imagePath = "";
	
	private BitmapFactory.Options options;
	
	/**
	 * Base64 JPEG of bitmap, sent as signPic; null or empty means no photo has been taken yet.
	 */
	private static String pictureString = "";
	
	/**
	 * Replaced in onCreate by a timestamped name, so each screen opening writes its own file.
	 */
	private static String photoName = "pos_withdrawal_photo.jpg";
	
	/**
	 * Overwritten from the server's pageNum field when the reply has one; otherwise the last value
	 * stays.
	 */
	public static int pageNumber = 0;
	
	public static int pageSize = 10;
	
	public static int maxPageNum = 0;
	
	/**
	 * Set from the reply's total field by both requests, and kept when the field is absent or
	 * null.
	 */
	private static int total = 0;
	
	/**
	 * Value holder for one account row; every amount starts at 0.0 and the type at the empty
	 * string.
	 */
	public class AccountInformation{
		public String accountType = "";
		public double toAccountAmountValue = 0.0;
		public double toAccountProcedureFee = 0.0;
		public double notToAccountsAmount = 0.0;
		public double notToAccountsProcedureFee = 0.0;
		public double withdrawAmountValue = 0.0;
		public double balanceValue = 0.0;
	}
	
	public static ArrayList<AccountInformation> accountInformationList = new ArrayList<AccountInformation>();
	
	/**
	 * Extra form fields for payByTradeNo; static and never cleared here, so keys from an earlier
	 * withdrawal remain until they are put again.
	 */
	public static Map<String,String> map = new HashMap<String,String>();
	
	private TextView photographText;
	
	private AccountInformationListAdapter accountInformationListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The balance layout is inflated first and the slip branch replaces it, so each
		// findViewById after the branch searches whichever layout is current.
		setContentView(R.layout.balance_withdrawal_layout);
		
		activity = this;
		
		context = this;
		
		photoName = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + "_posWithdrawalPhoto.jpg";
		
		Log.e(TAG, "onCreate(), photoName == " + photoName);
		
		intent = getIntent();
		
		String tradeType = intent.getStringExtra("tradeType");
		
		Log.e(TAG, "onCreate(),tradeType == " + tradeType);
		
		// If the extra is missing, balance is null and string concatenation shows the word null in
		// the hint and amount text.
		balance = intent.getStringExtra("balance");
		
		tradeNo = intent.getStringExtra("tradeNo");
		
		// 无交易类型时为签购单拍照提现界面
		if(tradeType == null){
			setContentView(R.layout.trade_withdrawal_layout);

			exampleText = (TextView)findViewById(R.id.example_text_id);
			
			pictureView = (ImageView)findViewById(R.id.picture_image_id);
			pictureView.setOnClickListener(this);
			
			Log.e(TAG, "onCreate(),bitmap == " + bitmap);
			
			// A photo kept from an earlier instance is redrawn and re-encoded here, because
			// onDestroy nulled pictureString.
			if(bitmap != null){
				BitmapDrawable bd = new BitmapDrawable(getResources(),bitmap);
	        	pictureView.setBackgroundDrawable(bd);
	        	pictureString = bitmaptoString(bitmap);
	        	exampleText.setVisibility(View.GONE);
			}
			
			photographText = (TextView)findViewById(R.id.photograph_id);
			photographText.setOnClickListener(this);
		}else{
			enterAmount = (EditText)findViewById(R.id.enter_amount_id);
			// The hint is real text in the field, shown grey; onTouch removes it on the first
			// touch.
			enterAmount.setText("可提现金额" + balance);
			enterAmount.setTextColor(getResources().getColor(R.color.gray));
			enterAmount.requestFocus();
			enterAmount.setFocusable(true); 
			enterAmount.setFocusableInTouchMode(true); 
			enterAmount.setOnTouchListener(this);
		}
		
		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		
		withdrawAmount = (TextView)findViewById(R.id.withdraw_amount_id);
		withdrawAmount.setText(balance);
		
		withdrawText = (TextView)findViewById(R.id.withdraw_id);
		withdrawText.setOnClickListener(this);
		
		accountInformationListAdapter = 
				new AccountInformationListAdapter(activity);
		
		// Built on the main thread without a Looper argument, so handleMessage runs there; it must
		// be assigned before the query thread below starts, since that thread posts to it.
		UiHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case update_list_view:
					accountInformationListAdapter.notifyDataSetChanged();
					break;
				case ToastShow:
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					// Also closes any progress dialog, so failure paths that post ToastShow close
					// the dialog opened by payByTradeNo or compressImageQuality.
					PosApplication.dialogToastDismiss(activity);
					break;
				default:
					break;
				}
			}
		};
		
		// Runs last in onCreate, after UiHandler exists.
		queryCanAdjustAmount(PosApplication.userName,PosApplication.password,map,tradeType);
		
	}	
	
	@Override
	protected void onResume() {
		// 当Activity重新显示之前调用此方法
		super.onResume();
		Log.e(TAG, "onResume()");
	}
	
	
	/**
	 * Opens a progress dialog and returns true as soon as the worker thread starts; the outcome
	 * arrives later as a toast or a switch to TradeFailActivity.
	 */
	public boolean payByTradeNo(final String account, final String pw, final Map<String,String>queryTypeMap,final String tradeNo){
		PosApplication.dialogToast(activity, "","提现处理中...");
		
		final String uri ="https://payment.example/mpos/api/transmgr/payByTradeNo";
		final HttpPost httpPost = new HttpPost(uri);
		
		Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            	try{
        			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        			nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
        			nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
        			nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
        			nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
        			nvps.add(new BasicNameValuePair("tradeNo", tradeNo));
        			nvps.add(new BasicNameValuePair("signPic", pictureString));
        			// Only the amount-entry request, which has no trade number, appends map's
        			// entries, such as the terNo, channelType and transAmount filled in onClick.
        			if(tradeNo == null) for(Map.Entry<String,String> e : queryTypeMap.entrySet()) nvps.add(new BasicNameValuePair(e.getKey(), e.getValue()));
					
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			     	HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
	                int code = httpResponse.getStatusLine().getStatusCode();
	                Log.i(TAG, "payByTradeNo(),code == " + code);
	                
	                if(code == 200){                    
	                    String receivedData  = EntityUtils.toString(httpResponse.getEntity());
	                    Log.e(TAG, "payByTradeNo(),receivedData == " + receivedData);
	                    JSONObject jsonObj = new JSONObject(receivedData);
	                    
	                    // getString throws JSONException when either key is missing, and the
	                    // generic catch below reports that as a failed withdrawal.
	                    String respCode = jsonObj.getString("respCode");
	                    String respDesc = jsonObj.getString("respDesc");
	                    // These texts go to PosApplication's toast field, not this class's
	                    // ToastString.
	                    if(respCode.equals("0000")){
	                    	PosApplication.ToastString = "提现成功！";
	                    	PosApplication.dialogToastDismiss(activity);
	                    }else{
	                    	PosApplication.ToastString = "提现失败！" + respDesc;
	                    	PosApplication.dialogToastDismiss(activity);
	                    }
	                    	
	                	if(!jsonObj.isNull("total")){
	            			total = jsonObj.getInt("total");
	            			Log.i(TAG, "payByTradeNo(),jsonObj.getInt(total) == " + total);
	            		}
	                	
	            		if(!jsonObj.isNull("pageNum")){
	            			pageNumber = jsonObj.getInt("pageNum");
	            			Log.i(TAG, "payByTradeNo(),jsonObj.getInt(pageNum) == " + pageNumber);
	            		}
	            		Log.e(TAG, "payByTradeNo(),total == " + total);
	            		
	                    // Both respCode outcomes reach this point, so every HTTP 200 reply opens
	                    // TradeFailActivity and closes this screen.
	                    intent = new Intent(WithdrawalActivity.this,TradeFailActivity.class);
	                    activity.startActivity(intent);
	            		finish();
	                }else{
	                	ToastString = "提现失败！";
	                	UiHandler.sendEmptyMessage(ToastShow);
	                }
                } catch (ClientProtocolException e) {
                	Log.e(TAG, "payByTradeNo(),ClientProtocolException e == " + e);
                	ToastString = "提现失败！";
                	UiHandler.sendEmptyMessage(ToastShow);
                } catch (IOException e) {
                	Log.e(TAG, "payByTradeNo(),IOException e == " + e);
                	// The worker thread only reads a string resource here; the toast is shown on
                	// the main thread by the handler.
                	ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(ToastShow);
                } catch (Exception e) {
                	Log.e(TAG, "payByTradeNo(),Exception e == " + e);
                	ToastString = "提现失败！";
                	UiHandler.sendEmptyMessage(ToastShow);
                }
           }
        });  
		thread.start();
		return true;
	}
	
	/**
	 * Posts the credentials, merchant and terminal numbers with adjustType payT0 on a worker
	 * thread and returns true at once. On HTTP 200 it stores total and pageNum and asks the
	 * handler to refresh the adapter. Other status codes do nothing, an I/O failure shows the
	 * network toast, and other exceptions are only logged.
	 */
	public boolean queryCanAdjustAmount(final String account, final String pw, final Map<String,String>queryTypeMap,String tradeType){
		
		final String uri ="https://payment.example/mpos/api/transmgr/queryCanAdjustAmount";
		final HttpPost httpPost = new HttpPost(uri);
		
		Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            	try{
        			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        			nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
        			nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
        			nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
        			nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
        			nvps.add(new BasicNameValuePair("terNo", PosApplication.terminalNo));
        			nvps.add(new BasicNameValuePair("adjustType", "payT0"));
        			
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			     	HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
	                int code = httpResponse.getStatusLine().getStatusCode();
	                Log.i(TAG, "queryCanAdjustAmount(),code == " + code);
	                
	                if(code == 200){                    
	                    String receivedData  = EntityUtils.toString(httpResponse.getEntity());
	                    Log.e(TAG, "queryCanAdjustAmount(),receivedData == " + receivedData);
	                    JSONObject jsonObj = new JSONObject(receivedData);
	                	if(!jsonObj.isNull("total")){
	            			total = jsonObj.getInt("total");
	            			Log.i(TAG, "queryCanAdjustAmount(),jsonObj.getInt(total) == " + total);
	            		}
	                	
	            		if(!jsonObj.isNull("pageNum")){
	            			pageNumber = jsonObj.getInt("pageNum");
	            			Log.i(TAG, "queryCanAdjustAmount(),jsonObj.getInt(pageNum) == " + pageNumber);
	            		}
	            		Log.e(TAG, "queryCanAdjustAmount(),total == " + total);
	            		// The adapter may be touched only on the main thread, so the refresh goes
	            		// through the handler.
	            		UiHandler.sendEmptyMessage(update_list_view);
	                }
                } catch (ClientProtocolException e) {
                	Log.e(TAG, "queryCanAdjustAmount(),ClientProtocolException e == " + e);
                } catch (IOException e) {
                	Log.e(TAG, "queryCanAdjustAmount(),IOException e == " + e);
                	ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(ToastShow);
                } catch (Exception e) {
                	Log.e(TAG, "queryCanAdjustAmount(),Exception e == " + e);
                }
           }
        });  
		thread.start();
		return true;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy()");
		// Cleared on every destroy, including recreation, whereas bitmap is kept unless the screen
		// is finishing.
		pictureString = null;
		// A finished screen's photo must not stand for the next trade's slip.
		if(isFinishing()) bitmap = null;
		// Recycles the converted bitmap held by BitmapUtils and nulls the reference, so later
		// checks never meet a recycled object.
		if(BitmapUtils.convertedBitmap != null && !BitmapUtils.convertedBitmap.isRecycled()){
			BitmapUtils.convertedBitmap.recycle();
			BitmapUtils.convertedBitmap = null;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	/**
	 * Returns false so the EditText still handles the touch itself, placing the cursor and raising
	 * the keyboard.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
			case R.id.enter_amount_id:
				// 首次触摸时清除提示文字
				if(("可提现金额" + balance).equals(enterAmount.getText().toString()))
					enterAmount.setText("");
				// Text turns black on every touch, whether or not the hint was removed; if typed
				// text happens to equal the hint, a touch clears it as well.
				enterAmount.setTextColor(getResources().getColor(R.color.black));
				break;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back_btn_id:
				// The result data is whatever the intent field holds at this moment.
				setResult(RESULT_OK,intent);
				finish();
				break;
				
			case R.id.withdraw_id:
				// Only trade-number withdrawals need a photo; pictureString is checked for both
				// null and empty, because onDestroy nulls it and bitmaptoString returns an empty
				// string for a null bitmap.
				if(tradeNo != null && (pictureString == null || "".equals(pictureString))){
					ToastString = "请拍一张签购单照片";
					UiHandler.sendEmptyMessage(ToastShow);
				}else{
					if(tradeNo == null){
						// Amount mode: enterAmount exists only in that layout, and its current
						// text is sent as transAmount as it stands.
						map.put("terNo", PosApplication.terminalNo);
						map.put("channelType", intent.getStringExtra("tradeType"));
						map.put("transAmount", enterAmount.getText().toString());
					}
					payByTradeNo(PosApplication.userName,PosApplication.password,map,tradeNo);
				}
				break;	
			case R.id.picture_image_id:
           		// Opens the enlarged view only once a photo has been encoded; tapping before then
           		// does nothing.
           		if(pictureString != null && !"".equals(pictureString)){
           			exampleText.setVisibility(View.GONE);
                	enlargeImage(pictureString, 1);
           		}
				break;
			case R.id.photograph_id:
				Log.e(TAG, "case R.id.photograph_id:");
				// Frees the previous converted bitmap before a new shot replaces it.
				if(BitmapUtils.convertedBitmap != null && !BitmapUtils.convertedBitmap.isRecycled()){
					BitmapUtils.convertedBitmap.recycle();
					BitmapUtils.convertedBitmap = null;
				}
				
				File fos = null;
				
				try {
					// imagePath and the file built below name the same path on external storage;
					// processPicture later decodes from imagePath.
					imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + photoName;

					Log.e(TAG, "case R.id.photograph_id: imagePath == " + imagePath);
					
					fos = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + photoName);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				withdrawalPhotoUri = Uri.fromFile(fos);
				
				Log.e(TAG, "case R.id.photograph_id: withdrawalPhotoUri == " + withdrawalPhotoUri);
				
				boolean isMountSDCard = hasSDCard();
				
				Log.e(TAG, "case R.id.photograph_id: isMountSDCard == " + isMountSDCard);
				
				final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Log.e(TAG, "case R.id.photograph_id: withdrawalPhotoUri == " + withdrawalPhotoUri);
				
				cameraIntent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
				// With EXTRA_OUTPUT set, the camera writes the full image to that file, so
				// onActivityResult reads the file instead of the returned data.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, withdrawalPhotoUri);
				startActivityForResult(cameraIntent, REQ_CODE_CAMERA);
				break;	
			default:
				break;
		}
	}

	/**
	 * Creates a directory named after the package on external storage if it is missing, and
	 * returns the withdrawal_photo file inside it.
	 */
	private File getTempFile(Context context) {
        final File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        if (!path.exists()) {
            path.mkdir();
        }
        return new File(path, "withdrawal_photo");
	}
	
	/**
	 * Only the back key gets handling, the same as the back button: return the intent field as an
	 * OK result and finish.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				setResult(RESULT_OK,intent);
				finish();
				break;
			default:
				break;	
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.e(TAG, "onActivityResult(), requestCode == " + requestCode + ", resultCode == " + resultCode);
		Log.e(TAG, "onActivityResult(), data == " + data);
		
		// The CANCELED and FIRST_USER checks only log; nothing changes for them.
		if(resultCode == RESULT_CANCELED){
			Log.e(TAG, "onActivityResult(), RESULT_CANCELED = 0");
		}
		
		if(resultCode == RESULT_FIRST_USER){
			Log.e(TAG, "onActivityResult(), RESULT_FIRST_USER = 1");
		}
		
		if(resultCode == RESULT_OK){
			// Any OK result drops the previous photo reference first, while a cancelled capture
			// keeps the old photo and pictureString.
			bitmap = null;
			switch(requestCode){
				case REQ_CODE_CAMERA:	
					Log.e(TAG, "onActivityResult(), case REQ_CODE_CAMERA: bitmap == " + bitmap);
					String sdState = Environment.getExternalStorageState();
					Log.e(TAG, "onActivityResult(), sdState == " + sdState);
					
					// 相机已将照片写入withdrawalPhotoUri指向的文件
					if(withdrawalPhotoUri != null){
					    // Skipped when this instance set up no photo file, since the URI field is
					    // instance state that is not saved.
					    processPicture( withdrawalPhotoUri);
					}
					break;
				default:
					break;
			}
		}
	}
	
	protected static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
	
	
	/**
	 * Hands the captured file at imagePath to BitmapUtils for a compressed copy and a decoded
	 * bitmap, then shows and encodes that bitmap; the uri argument is only logged.
	 */
	private void processPicture(Uri uri) {
		Log.e(TAG,"processPicture(Uri uri), uri == " + uri);
		Log.e(TAG,"processPicture(Uri uri), imagePath == " + imagePath);

		// targetPath is a bare file name built from imagePath's hash code; the bitmap that is
		// shown is decoded from imagePath itself, not from this copy.
		String targetPath = BitmapUtils.toRegularHashCode(imagePath) + ".jpg";	
		BitmapUtils.compressBitmap(imagePath,targetPath, 640.0F);
		
		bitmap = BitmapUtils.decodeBitmap(imagePath,150);

		
		displayImages(bitmap);
		
	}
	
	
	
	/**
	 * Starts the system crop action on uri with a 2 to 2.6 aspect and asks for the cropped image
	 * inline as data; the reply arrives with the given requestCode, and onActivityResult acts only
	 * on REQ_CODE_CAMERA.
	 */
	protected void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		Log.e(TAG,"cropImageUri()");
	    final Intent intent = new Intent("com.android.camera.action.CROP"); 
	    intent.setType("image/*");
	    intent.setDataAndType(uri, "image/*");
	    intent.putExtra("crop", "true");
	    intent.putExtra("aspectX", 2);
	    intent.putExtra("aspectY", 2.6);
	    intent.putExtra("outputX", outputX);
	    intent.putExtra("outputY", outputY);
	    intent.putExtra("scale", true);
	    intent.putExtra("return-data", true);
	    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	    intent.putExtra("noFaceDetection", true);
	    startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Ignores a null bitmap; otherwise it sets the shared bitmap, draws it as the view's
	 * background, refreshes pictureString and hides the example text.
	 */
	private void displayImages(Bitmap imageBitmap) {
		Log.e(TAG,"displayImages(),imageBitmap == " + imageBitmap);
		
		if(imageBitmap != null){		
       		bitmap = imageBitmap;
       		
           	if(bitmap != null){
           		BitmapDrawable bd = new BitmapDrawable(getResources(),bitmap);
           		
            	pictureView.setBackgroundDrawable(bd);
            	
            	pictureString = bitmaptoString(bitmap);
            	
            	exampleText.setVisibility(View.GONE);
           	}
		}
	}
	
	/**
	 * Encodes as JPEG at quality 60, then Base64 with DEFAULT flags, which insert line breaks; a
	 * null bitmap gives the empty string.
	 */
	private String bitmaptoString(Bitmap bitm){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String pictureString = "";
		if(bitm != null && baos != null ){
			
			bitm.compress(Bitmap.CompressFormat.JPEG, 60, baos); 
			
			pictureString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			
			Log.e(TAG, "bitmaptoString(), baos.toByteArray().length/1024 == "+baos.toByteArray().length/1024);
		}

		return pictureString;
	}
	
	 /**
	  * Re-encodes the bitmap as JPEG, lowering quality until it is at most 1024 KB, then decodes
	  * those bytes into a new bitmap, with a progress dialog shown meanwhile.
	  */
	 private Bitmap compressImageQuality(Bitmap bitmapImage){
		 	Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), bitmapImage.getWidth() == " + bitmapImage.getWidth());
	    	Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), bitmapImage.getHeight() == " + bitmapImage.getHeight());
	    	PosApplication.dialogToast(activity, "", "照片处理中...");
	    	
	    	Bitmap bitmap_ = null;
	    	try {
				if(bitmapImage != null){
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);

					int compressionRatio = 100;
					Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length 1 == " + baos.toByteArray().length);
			
					Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length/1024 == " + baos.toByteArray().length/1024);
					
					// 逐步降低质量，直到小于1MB
					while (baos.toByteArray().length / 1024 > 1024) {
						baos.reset();
						// Example: 1500 KB at quality 90 and 900 KB at 80 stops at 80. If the size
						// is still over the limit at 0, the next pass asks for -10, compress
						// throws, and the catch shows the too-large toast.
						compressionRatio -= 10;
						bitmapImage.compress(Bitmap.CompressFormat.JPEG, compressionRatio, baos);
						Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length 2 == " + baos.toByteArray().length);
						Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length/1024 == " + baos.toByteArray().length/1024);
					}
					Log.e(TAG, "compressImageQuality(), baos.toByteArray().length/1024 == " + baos.toByteArray().length/1024);
					
					ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
						
					// decodeStream returns null for bytes it cannot decode, and that null goes
					// back to the caller as is.
					bitmap_ = BitmapFactory.decodeStream(isBm, null, null);
			 
					isBm.close();
					
					// Dismissed here only on success; the catch path relies on the ToastShow
					// handler to close the dialog.
					PosApplication.dialogToastDismiss(activity);
					
					return bitmap_;
				}

			} catch (Exception e) {
				Log.e(TAG, "compressImageQuality(Bitmap imageBitmap),e == " + e);
				ToastString = "照片选择失败，您选择的照片太大了，请换一张小的照片！";
				UiHandler.sendEmptyMessage(ToastShow);
			}	
	    	return bitmap_;
	 }
	
	 /**
	  * Images under 1024 KB at full quality go straight to compressImageQuality. Larger ones get a
	  * sample size from their size, are re-encoded down to 800 KB, decoded with sampling and
	  * screen density, and then passed to compressImageQuality as well.
	  */
	 private Bitmap compressImageSize(Bitmap imageBitmap){
	    	Log.e(TAG, "compressImageSize(Bitmap image)");
	    	Log.e(TAG, "compressImageSize(Bitmap bitmapImage), imageBitmap.getWidth() == " + imageBitmap.getWidth());
	    	Log.e(TAG, "compressImageSize(Bitmap bitmapImage), imageBitmap.getHeight() == " + imageBitmap.getHeight());
	    	
	    	Bitmap bitmap = null;
	    	options = new BitmapFactory.Options();
	    	
	    	try{
	    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    		imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	    		Log.e(TAG, "compressImageSize(),baos.toByteArray().length 1 == " + baos.toByteArray().length);
	    		Log.e(TAG, "compressImageSize(),baos.toByteArray().length / 1024 == " + baos.toByteArray().length / 1024);
	    		
	    		if (baos.toByteArray().length / 1024 < 1024) {
	    			Log.e(TAG, "compressImageSize(), return compressImageQuality(bitmap);");
	    			ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
					bitmap = BitmapFactory.decodeStream(isBm, null, options);
					return compressImageQuality(bitmap);
				}else{
		    		
		    		options.inJustDecodeBounds = true;
		    		options.inPurgeable = true;
		    		// 按图片大小选择采样率
		    		options.inSampleSize = 1;
		    		// This branch only sees 1024 KB or more, so the 800 KB tier always applies at
		    		// the least; for example, 5000 KB matches the 3072 tier and gives 4.
		    		if(baos.toByteArray().length / 1024 > 10240)
		    			options.inSampleSize = 8;
		    		else if(baos.toByteArray().length / 1024 > 8192)
		    			options.inSampleSize = 6;
		    		else if(baos.toByteArray().length / 1024 > 3072)
		    			options.inSampleSize = 4;
		    		else if(baos.toByteArray().length / 1024 > 800)
		    			options.inSampleSize = 2;
		    		
		    		int compressionRatio = 100;
					// Same stepping as compressImageQuality but to 800 KB; a size still too big at
					// quality 0 leads to a negative quality and the catch below.
					while(baos.toByteArray().length / 1024 > 800){
						baos.reset();
						compressionRatio -= 10;
						imageBitmap.compress(Bitmap.CompressFormat.JPEG, compressionRatio, baos);
						Log.e(TAG, "compressImageSize(Bitmap bitmapImage), compressionRatio == " + compressionRatio);
						Log.e(TAG, "compressImageSize(Bitmap bitmapImage), baos.toByteArray().length 2 == " + baos.toByteArray().length);
						Log.e(TAG, "compressImageSize(Bitmap bitmapImage), baos.toByteArray().length/1024 == " + baos.toByteArray().length/1024);
					}
					Log.e(TAG, "compressImageSize(), baos.toByteArray().length/1024 == " + baos.toByteArray().length/1024);
					Log.e(TAG, "compressImageSize(),options.inSampleSize == " + options.inSampleSize);
					
					options.inTempStorage = new byte[100*1024];   
					
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inInputShareable = true;

					ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
					// With inJustDecodeBounds still true, this decode fills only the image
					// dimensions in options and returns null.
					bitmap = BitmapFactory.decodeStream(isBm, null, options);
	
					// The second decode uses the sample size, RGB_565 and the screen density, and
					// returns the real bitmap.
					options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
					Log.e(TAG, "compressImageSize(),options.inTargetDensity == " + options.inTargetDensity);
					options.inScaled = true;
					options.inJustDecodeBounds = false;
		    		ByteArrayInputStream isBm1 = new ByteArrayInputStream(baos.toByteArray());
					bitmap = BitmapFactory.decodeStream(isBm1, null, options);

					Log.e(TAG, "compressImageSize(), bitmap == " + bitmap);
					Log.e(TAG, "compressImageSize(), baos.toByteArray().length/1024 == " + baos.toByteArray().length/1024);
	    		}
			}catch(Exception e){
				Log.e(TAG, "compressImageSize(Bitmap imageBitmap), e == " + e);		
				ToastString = "照片选择失败，您选择的照片太大了，请换一张小的照片！";
				UiHandler.sendEmptyMessage(ToastShow);
			}
	    	Log.e(TAG, "compressImageSize(),bitmap == " + bitmap);
	    	
	    	// Both branches end in compressImageQuality, which opens the progress dialog and
	    	// shrinks the result further.
	    	return compressImageQuality(bitmap);
	    }
	
	private void enlargeImage(String pictureString,int tag){
		Log.e(TAG, "enlargeImage(String pictureString, int tag)");
		
		// The image reaches TestActivity through its static field, set before the start; the
		// intent carries only the constant 1.
		TestActivity.pictureString = pictureString;
		
		Intent intent = new Intent(this,TestActivity.class);
		intent.putExtra("pictureStringKey", 1);
		startActivity(intent);
	}
}
