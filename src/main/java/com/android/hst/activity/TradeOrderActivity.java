/*
 * Shows a sales slip for the card transaction in the application's current ISO 8583 message,
 * collects the cardholder's signature and uploads it. onCreate fills the slip from the message
 * fields. It then starts a background query by reference number, and the query result overwrites
 * shared static fields and asks UiHandler to redraw the slip. Pressing finish Base64-encodes the
 * signature, uploads it on a worker thread and saves a JPEG copy. Each worker reports back by
 * setting ToastString and sending a message to UiHandler, which runs on the main thread, so
 * UiHandler must be created before either worker starts.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.handwritingview.SignaturePad;
import com.android.hst.iso8583.ISOMsg;
import com.android.yishua.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back button and the landscape link, and as the touch
 * listener that gives three text buttons a pressed colour.
 */
public class TradeOrderActivity extends Activity implements android.view.View.OnClickListener, View.OnTouchListener {
	private SignaturePad mSignaturePad;
	private TextView mClearButton;
	private TextView mSaveButton;
	private TextView landscapeText;
	private TextView titleText;
	private Intent intent;
	private static String title;
	/**
	 * Text passed from worker threads to UiHandler; it is always assigned before the matching
	 * sendEmptyMessage, so the handler reads the new text.
	 */
	private static String ToastString;
	private ProgressBar progressBar;
	private Button backBtn;
	private static final String TAG = "TradeOrderActivity";
	/**
	 * Reference number from ISO field 37, or empty when the field is absent; it keys the list
	 * query and is passed on to SignatureActivity and TransactionDetailsActivity.
	 */
	private static String tradeNumber = "";
	private Context context;
	private TextView merchantName;//商户名称
	private TextView merchantNumber;// 商户编号
	private TextView terminalNumber;// 终端编号
	private TextView tradeTypeText;//交易类型
	private TextView cardIssuersText;//收单机构
	private TextView referenceNumber;//参考编号
	private TextView tradeAmountText;//金额
	private TextView autoCodeText;//授权号
	private TextView bankCardNumber;//银行卡号
	private TextView receiveSpecialNumber;//收单特殊信息
	private TextView voucherNoText;//凭证号
	private TextView batchNumberText;//批次号
	private TextView transactionTimeText;//交易日期时间
	private TextView expDateText;//卡有效期
	private ImageView unionpayImage;//银联标志
	private RelativeLayout receiveSpecialNoLayout;//收单特殊信息布局
	private RelativeLayout card_issuers_layout;//收单机构布局
	private RelativeLayout bankCardNoLayout;//银行卡号布局
	private RelativeLayout auth_no_layout;//授权号布局
	private RelativeLayout batch_number_layout;//批次号布局
	private RelativeLayout expDateLayout;
	/**
	 * Set in onCreate; the save runnable and UiHandler show and dismiss the progress dialog
	 * against it only when it is non-null.
	 */
	public static TradeOrderActivity tradeOrderActivity = null;
	/**
	 * What codes for UiHandler: upload success, any failure whose text is in ToastString, and a
	 * redraw after the query.
	 */
	private static final int UploadedSuccessfullyToast = 1;
	private static final int UploadedFailedToast = 2;	
	private static final int updateView = 3;	
	/**
	 * Base64 JPEG of the last submitted signature, forwarded to TransactionDetailsActivity on
	 * success.
	 */
	public static String BitmapString = "";
	/**
	 * Entry count from the last query response; being static, it keeps its earlier value when a
	 * response carries no total.
	 */
	private static int total = 0;
	
	/**
	 * Slip values shared between onCreate, the query thread and UiHandler; cardNo, bankName and
	 * tradeAmount come from the ISO message, and the query thread overwrites the others.
	 */
	public static String tradeStatus = "";
	public static String merName = "";
	public static String bankMerchantNo = "";
	public static String bankTerNo = "";
	public static String bankRefNo = "";
	public static String bankPosNo = "";
	public static String bankBatchNo = "";
	public static String tradeTime = "";
	public static String batchNo = "";
	public static String tradeAmount = "";
	public static String tradeTypeName = "";
	public static String cardType = "";
	public static String cardNo = "";
	public static String cardName = "";
	public static String bankName = "";
	public static String authNo = "";
	
	
	/**
	 * Created in onCreate with the main thread's Looper, so handleMessage runs on the UI thread
	 * even when a worker thread sends the message.
	 */
	public static Handler UiHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_signature_layout);
		
		context = TradeOrderActivity.this;
		tradeOrderActivity = TradeOrderActivity.this;
		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1); 
		progressBar.setVisibility(View.GONE);
		titleText = (TextView) findViewById(R.id.sales_slip_title);
		
		mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
		
		
		merchantName = (TextView) findViewById(R.id.merchant_name_id);//商户名称
		merchantNumber = (TextView) findViewById(R.id.merchant_no_id);// 商户编号
		terminalNumber = (TextView) findViewById(R.id.terminal_number_id);// 终端编号		
		bankCardNumber = (TextView) findViewById(R.id.bank_card_number_id);//银行卡号
		tradeTypeText = (TextView) findViewById(R.id.transaction_type_id);//交易类型
		cardIssuersText = (TextView) findViewById(R.id.receiving_bank_id);//收单机构
		referenceNumber = (TextView) findViewById(R.id.reference_number_id);//参考编号
		tradeAmountText = (TextView) findViewById(R.id.trade_amount_id);//金额
		autoCodeText = (TextView) findViewById(R.id.authorization_number_id);//授权码
		voucherNoText = (TextView) findViewById(R.id.voucher_no_id);//凭证号	
		batchNumberText = (TextView) findViewById(R.id.batch_number_id);//批次号
		transactionTimeText = (TextView) findViewById(R.id.trade_time_id);//交易时间
		receiveSpecialNumber = (TextView) findViewById(R.id.receive_special_number_id);//收单特殊信息
		expDateText = (TextView) findViewById(R.id.exp_date_id);//卡有效期
		unionpayImage = (ImageView) findViewById(R.id.unionpay_image_id);
		receiveSpecialNoLayout = (RelativeLayout) findViewById(R.id.receive_special_number_layout);//收单特殊信息布局
		card_issuers_layout = (RelativeLayout) findViewById(R.id.card_issuers_layout);//收单机构布局
		bankCardNoLayout = (RelativeLayout) findViewById(R.id.bank_card_number_layout);//银行卡号布局
		auth_no_layout = (RelativeLayout) findViewById(R.id.auth_no_layout);//授权号布局
		batch_number_layout = (RelativeLayout) findViewById(R.id.batch_number_layout);//批次号布局
		expDateLayout = (RelativeLayout) findViewById(R.id.exp_date_layout);//有效期布局
		
		landscapeText = (TextView) findViewById(R.id.landscape_id);
		landscapeText.setOnClickListener(this);
		landscapeText.setOnTouchListener(this);
		
		// The tradeType extra becomes the slip title and must have at least two characters,
		// because the type check below takes its first two.
		intent = getIntent();
		title = intent.getStringExtra("tradeType");
		titleText.setText(title);
		merchantName.setText(MerchantInformationActivity.merchantName);
		terminalNumber.setText(PosApplication.terminalNo);
		ISOMsg msg = ((PosApplication)getApplication()).getMsg();
		
		for(int i =0;i<64;i++){
		    msg.get(i);
		}
		// Field 42 supplies the merchant number shown on the slip.
		merchantNumber.setText(msg.get(Integer.valueOf(42)).getFiledValue());
		
		String filed2 = "";
		if(msg.get(2) != null){
			filed2 = msg.get(2).getFiledValue();
		}
		
		// With no card number (field 2), the card row is hidden and the domestic union pay icon is
		// shown.
		if(filed2 != null&&!"".equals(filed2)){
			// mask the middle digits of the card number
			if(filed2.length() >= 6){
				// Keeps the first six and last four digits, for example 6222021234567890123
				// becomes "6222 02** ***** 0123"; the last four come from the raw end, so inputs
				// shorter than ten digits overlap the front part.
				String startStr = filed2.substring(0, 4);
				String middleStr = filed2.substring(4, 6);
				String endStr = filed2.substring(filed2.length()-4, filed2.length());
				filed2 = startStr +" "+ middleStr+"** ***** "+endStr;
			}
			
			bankCardNumber.setText(filed2);
			// For foreign payments the icon follows the first digit, which masking keeps: 5 gives
			// the Mastercard icon, 4 the Visa icon, and any other digit leaves the background
			// unchanged.
			if(PosApplication.isForeignPay){
				if(!"".equals(filed2)&&filed2.length()>0){
					if("5".equals(filed2.substring(0, 1))){
						unionpayImage.setBackgroundResource(R.drawable.mastercard_icon);
					}else if("4".equals(filed2.substring(0, 1))){
						unionpayImage.setBackgroundResource(R.drawable.visa_icon);
					}
				}
			}else{
				unionpayImage.setBackgroundResource(R.drawable.union_pay_icon);
			}
		}else{
			bankCardNoLayout.setVisibility(View.GONE);
			unionpayImage.setBackgroundResource(R.drawable.union_pay_icon);
		}
		// The masked form is what updateView later redisplays.
		cardNo = filed2;
		
		// A title starting with 撤销 shows 撤销 as the trade type; every other title shows 消费.
		String checkTitle = title.substring(0, 2);
	    if("撤销".equals(checkTitle)){
			tradeTypeText.setText("撤销");
		}else{
			tradeTypeText.setText("消费");
		}
		
		tradeNumber = msg.get(Integer.valueOf(37))!=null?msg.get(Integer.valueOf(37)).getFiledValue():"";
		
		referenceNumber.setText(tradeNumber);
		
		String filed44 = ""; 
		if(msg.get(44) != null){
			filed44 = msg.get(44).getFiledValue();
		}
		String[] filed44s = null;
		if(filed44 != null&&!"".equals(filed44)){
			// Field 44 holds the acquirer and optional special info separated by exactly three
			// spaces, for example "BANKA   XYZ" splits into BANKA and XYZ.
			filed44s = filed44.split("   ");
			cardIssuersText.setText(filed44s[0]);//收单机构，银行
			receiveSpecialNumber.setText(filed44s.length > 1 ? filed44s[1] : "");//收单特殊信息
		}else{
			card_issuers_layout.setVisibility(View.GONE);
			receiveSpecialNoLayout.setVisibility(View.GONE);
		}
		// bankName is empty when field 44 was missing, which makes updateView hide the acquirer
		// row.
		bankName = filed44s != null ? filed44s[0] : "";
		
		String filed38="";
        if(msg.get(38) != null){
        	filed38 = msg.get(38).getFiledValue();
		}
		
		if(filed38 != null&&!"".equals(filed38)){
			autoCodeText.setText(filed38);
		}else{
			auth_no_layout.setVisibility(View.GONE);
		}
		
		voucherNoText.setText(msg.get(Integer.valueOf(11)).getFiledValue());
		
		String filed60="";
        if(msg.get(60) != null){
        	filed60 = msg.get(60).getFiledValue();
		}
        // Field 60 must exceed seven characters; characters 2 to 7 form the six-digit batch
        // number, so "22000123000" shows 000123.
        if(filed60 != null&&!"".equals(filed60)&&filed60.length()>7){
            batchNumberText.setText(filed60.substring(2, 8));
        }else{
        	batch_number_layout.setVisibility(View.GONE);
        }
		
		// Field 4 holds the amount in minor units: "000000012345" becomes BigDecimal 12345,
		// divided by 100 gives 123.45, formatted as "123.45".
		double tradeAmoutDouble = Double.valueOf((new BigDecimal(msg.get(Integer.valueOf(4)).getFiledValue())).divide(new BigDecimal(100)).toString());
		DecimalFormat df = new DecimalFormat("0.00");
		tradeAmount = df.format(tradeAmoutDouble).toString();
		tradeAmountText.setText(tradeAmount);
		
		String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		// Joins field 13 (MMDD) and field 12 (hhmmss) as "MMDD hhmmss", eleven characters; the
		// slicing below skips the space at index 4 and yields "MM-DD hh:mm:ss".
		tradeTime = msg.get(Integer.valueOf(13)).getFiledValue()+" "+msg.get(Integer.valueOf(12)).getFiledValue();
		Log.e(TAG, "onCreate(),tradeTime 1 == "+tradeTime);
		tradeTime = tradeTime.substring(0, 2)+"-"+tradeTime.substring(2, 4)+" "+tradeTime.substring(5,7)+":"+tradeTime.substring(7,9)+":"+tradeTime.substring(9, 11);
		// The message holds no year, so the device's current calendar year is prefixed.
		transactionTimeText.setText(currentYear+"-"+tradeTime);
		Log.e(TAG, "onCreate(),tradeTime 2 == "+tradeTime);
		
		String filedExpDate ="";
		if(msg.get(14) != null){
			filedExpDate = msg.get(14).getFiledValue();
		}
		if(filedExpDate!= null&&!"".equals(filedExpDate)){
			 // Field 14 is read as YYMM and shown as 20YY/MM.
			 expDateText.setText("20"+msg.get(Integer.valueOf(14)).getFiledValue().substring(0, 2) +"/"+ msg.get(Integer.valueOf(14)).getFiledValue().substring(2, 4));
		}else{
			expDateLayout.setVisibility(View.GONE);
		}
		
		// The save handler checks this flag; it starts false and only the listener below sets or
		// clears it, together with the enabled state of both buttons.
		PosApplication.isSignature = false;
		mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener(){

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
		// These buttons are looked up after the listener is registered; the listener touches them
		// only when a signing event arrives.
		mClearButton = (TextView) findViewById(R.id.re_sign);
		mSaveButton = (TextView) findViewById(R.id.finish);
		mClearButton.setOnTouchListener(this);
		mSaveButton.setOnTouchListener(this);
		
		mClearButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mSignaturePad.clear();
			}
		});

		mSaveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Shows the progress dialog and disables save so a second tap cannot start another
				// upload; BadTokenException from showing the dialog on a closing window is only
				// printed.
				tradeOrderActivity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                try {
		                	if(tradeOrderActivity !=null){
		                		PosApplication.dialogToast(tradeOrderActivity, "提示", "操作进行中...");
		                	}
		            			mSaveButton.setEnabled(false);
		                } catch (WindowManager.BadTokenException e) {
		                    System.out.println(e.getMessage());
		                }
		            }
		        });

				// The bitmap is encoded even when unsigned; the flag decides whether anything is
				// sent, and an unsigned press sends a failure that dismisses the dialog and
				// re-enables save.
				Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
				BitmapString = bitmaptoString(signatureBitmap);
				if(!PosApplication.isSignature){
					ToastString = "您还未签名，请先签名";
					UiHandler.sendEmptyMessage(UploadedFailedToast);
				}else{
					// The network upload runs off the main thread; its outcome arrives later
					// through UiHandler.
					new Thread(new Runnable(){

						@Override
						public void run() {
							uploadPicture(BitmapString);
							Log.e(TAG, "Thread run(),uploadPicture(BitmapString);");
						}
						
					}).start();
					// The local JPEG copy is written on the main thread, independent of the upload
					// result.
					addSignatureToGallery(signatureBitmap);
				}
				
			}
		});
		
		UiHandler = new Handler(){
			public void handleMessage(Message msg){
				// Every message dismisses the progress dialog first, including the updateView
				// message from the query.
				if(tradeOrderActivity !=null){
					PosApplication.dialogToastDismiss(tradeOrderActivity);
            	}
				switch(msg.what){
				case UploadedSuccessfullyToast:
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					// On success the details screen receives the reference number and signature
					// string, and this activity finishes.
					Intent intent = new Intent((new Intent(TradeOrderActivity.this, TransactionDetailsActivity.class)));
					intent.putExtra("trade_number", tradeNumber);
					intent.putExtra("BitmapString", BitmapString);
					startActivityForResult(intent, 0);	
					TradeOrderActivity.this.finish();
					mSaveButton.setEnabled(true);
					break;
				case UploadedFailedToast:
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					mSaveButton.setEnabled(true);
					break;
				// Redraws the slip from the statics written by tradeListQuery; it is sent once per
				// entry in the response, so the last entry wins.
				case updateView:
					Log.e(TAG, "case updateView:");
					merchantName.setText(MerchantInformationActivity.merchantName);
					merchantNumber.setText(bankMerchantNo);
					terminalNumber.setText(bankTerNo);
					bankCardNumber.setText(cardNo);
					tradeTypeText.setText(tradeTypeName);
					referenceNumber.setText(bankRefNo);
					voucherNoText.setText(bankPosNo);
					batchNumberText.setText(bankBatchNo);
					// Shows the query's date string as it is, without the year prefix used in
					// onCreate.
					transactionTimeText.setText(tradeTime);
					if(bankName != null&&!"".equals(bankName)){
						cardIssuersText.setText(bankName);
					}else{
						card_issuers_layout.setVisibility(View.GONE);
					}
					if(cardNo != null&&!"".equals(cardNo)){
						bankCardNumber.setText(cardNo);
						if(PosApplication.isForeignPay&&cardNo.length()>0){
							if("5".equals(cardNo.substring(0, 1))){
								unionpayImage.setBackgroundResource(R.drawable.mastercard_icon);
							}else if("4".equals(cardNo.substring(0, 1))){
								unionpayImage.setBackgroundResource(R.drawable.visa_icon);
							}
							
						}
					}else{
						bankCardNoLayout.setVisibility(View.GONE);
					}
					Log.e(TAG, "case updateView: tradeAmount == "+tradeAmount);
					// The amount here comes from onCreate, since the query does not change it,
					// with the 元 suffix added.
					tradeAmountText.setText(tradeAmount+"元");
					break;
				default:
					break;
				}
			}
		};
		
		// Called last so UiHandler and every view exist before the worker can post updateView.
		tradeListQuery(tradeNumber);
	}
	
	/**
	 * Returns a folder under the app's internal files directory; mkdirs also returns false when
	 * the folder already exists, so the log line alone does not mean failure.
	 */
	public File getAlbumStorageDir(String albumName) {

		File file = new File(getFilesDir(), albumName);
		
		if (!file.mkdirs()) {
			Log.e(TAG, "SignaturePad, Directory not created");
		}
		
		return file;
	}
	
	/**
	 * JPEG has no alpha channel, so the signature is drawn over a white canvas of the same size
	 * before compressing at quality 80.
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
	 * Returns true only when the file was written and the media scan broadcast was sent; any
	 * IOException is printed and yields false.
	 */
	public boolean addSignatureToGallery(Bitmap signature) {
		boolean result = false;
		try {
			
			// The millisecond timestamp in the name gives each save its own file.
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
	protected void onStart(){
		super.onStart();
	}
	
	protected void onResume(){
		super.onResume();
		// Re-enables save when the activity returns to the foreground, for example after
		// SignatureActivity closes.
		mSaveButton.setEnabled(true);
	}
	
	protected void onPause(){
		super.onPause();
	}
	
	protected void onStop(){
		super.onStop();
	}
	
	protected void onDestroy(){
		super.onDestroy();
		Log.e(TAG, "onDestroy()");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn_id:
			this.finish();
			break;
		case R.id.landscape_id:
			// activityTag 1 tells SignatureActivity which screen opened it; the reference number
			// goes along with it.
			Intent intent = new Intent((new Intent(TradeOrderActivity.this, SignatureActivity.class)));
			intent.putExtra("trade_number", tradeNumber);
			intent.putExtra("activityTag", 1);
			startActivity(intent);	
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on a worker thread and posts the signature form with the user credentials and the field
	 * 37 reference; it returns true on every path, so results reach the UI only through
	 * ToastString and UiHandler.
	 */
	private boolean uploadPicture(String pictureString) {
		String uri = "https://pay-gateway.example/mpos/api/basemgr/uploadPic";
		HttpPost httpPost = new HttpPost(uri);
		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			ISOMsg msg = ((PosApplication)getApplication()).getMsg();
			nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
			nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
			nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
			nvps.add(new BasicNameValuePair("picExtName", "png"));
			nvps.add(new BasicNameValuePair("picType", "orderSign"));
			nvps.add(new BasicNameValuePair("picBuffer", pictureString));
			nvps.add(new BasicNameValuePair("tradeNo", msg.get(Integer.valueOf(37)).getFiledValue()));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
			int code =httpResponse.getStatusLine().getStatusCode();
			Log.e(TAG, "uploadPicture(),code == "+ code);
			// Only HTTP 200 reads the JSON body; any other status reports a generic upload
			// failure.
			if(code == 200){
				String receivedData = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(receivedData);
				
				String respCode = jsonObj.getString("respCode");
				Log.e(TAG, "uploadPicture(),respCode == "+ respCode);
				String respDesc = jsonObj.getString("respDesc");
				Log.e(TAG, "uploadPicture(),respDesc == "+ respDesc);
				// 0000 means success and prefixes the server text; 0002 shows the server text
				// alone; any other code is a failure with the same prefix.
				if(respCode.equals("0000")){
					ToastString = "签名上传"+respDesc;
					UiHandler.sendEmptyMessage(UploadedSuccessfullyToast);
				}else if(respCode.equals("0002")){
					ToastString = respDesc;
					UiHandler.sendEmptyMessage(UploadedFailedToast);
				}else{
					ToastString = "签名上传"+respDesc;
					UiHandler.sendEmptyMessage(UploadedFailedToast);
					
				}
			}else{
				ToastString = "签名上传失败";
				UiHandler.sendEmptyMessage(UploadedFailedToast);
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "uploadPicture(),ClientProtocolException e == "+ e);	
			ToastString = "签名上传失败";
			UiHandler.sendEmptyMessage(UploadedFailedToast);
		} catch (IOException e) {
			Log.e(TAG, "uploadPicture(),IOException e == "+ e);	
			// IOException, such as no network, adds the network-unavailable resource text to the
			// failure message.
			ToastString = "签名上传失败,"+getResources().getString(R.string.network_connection_is_unavailabl);
			UiHandler.sendEmptyMessage(UploadedFailedToast);
			
		} catch (Exception e){
			Log.e(TAG, "uploadPicture(),Exception e == "+ e);	
			ToastString = "签名上传失败";
			UiHandler.sendEmptyMessage(UploadedFailedToast);
		}
		
		return true;
	}
	
	/**
	 * Compresses at JPEG quality 78 and Base64-encodes with flags 0, which is DEFAULT and inserts
	 * line breaks; a null bitmap gives an empty string.
	 */
	private String bitmaptoString(Bitmap bitm){
		String string = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 	 
        if(bitm!= null&&baos != null){
            bitm.compress(Bitmap.CompressFormat.JPEG, 78, baos);
            string = Base64.encodeToString(baos.toByteArray(), 0);
        }
		return string;
		}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.re_sign:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mClearButton.setTextColor(getResources().getColor(R.color.gray));
				break;
			case MotionEvent.ACTION_UP:
				mClearButton.setTextColor(getResources().getColor(R.color.blue));
				break;
			case MotionEvent.ACTION_CANCEL:
				mClearButton.setTextColor(getResources().getColor(R.color.blue));
				break;
			}
			break;
		case R.id.finish:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mSaveButton.setTextColor(getResources().getColor(R.color.gray));
				break;
			case MotionEvent.ACTION_UP:
				mSaveButton.setTextColor(getResources().getColor(R.color.blue));
				break;
			case MotionEvent.ACTION_CANCEL:
				mSaveButton.setTextColor(getResources().getColor(R.color.blue));
				break;
			}
			break;
		case R.id.landscape_id:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				landscapeText.setTextColor(getResources().getColor(R.color.gray));
				break;
			case MotionEvent.ACTION_UP:
				landscapeText.setTextColor(getResources().getColor(R.color.blue));
				break;
			case MotionEvent.ACTION_CANCEL:
				landscapeText.setTextColor(getResources().getColor(R.color.blue));
				break;
			}
			break;
		
		default:break;
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult(), requestCode is " + requestCode
				+ "; resultCode is " + resultCode);
	}
	
	/**
	 * Starts the query on a new thread and returns true at once; the response reaches the screen
	 * only through the updateView message.
	 */
	private boolean tradeListQuery(final String tradeNumber) {
		String uri = "https://pay-gateway.example/mpos/api/transmgr/queryTransList";
		final HttpPost httpPost = new HttpPost(uri);
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName",
							PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo",
							PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord",
							PosApplication.password));
					nvps.add(new BasicNameValuePair("merNo",
							PosApplication.merNo));
					nvps.add(new BasicNameValuePair("tradeNo",
							tradeNumber));
					// Foreign payments add a channel type so the server searches that channel.
					if(PosApplication.isForeignPay){
							nvps.add(new BasicNameValuePair("channleType",
									"forpay"));
					}

					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					HttpResponse httpResponse = PosApplication.getNewHttpClient()
							.execute(httpPost);

					int code = httpResponse.getStatusLine().getStatusCode();
					Log.e(TAG, "tradeListQuery(),code == " + code);

					if (code == 200) {

						String receivedData = EntityUtils.toString(httpResponse
								.getEntity());
						JSONObject jsonObj = new JSONObject(receivedData);
						// A missing or null total leaves the static total from a previous query.
						if(!jsonObj.isNull("total")){
							total = jsonObj.getInt("total");
							Log.e(TAG, "tradeListQuery(),jsonObj.getInt(total) == " + total);
						}
						Log.e(TAG, "tradeListQuery(),total == " + total);
						if (total >0) {
							JSONArray tradeList;
							tradeList = jsonObj.getJSONArray("transList");
							// Each entry overwrites the shared statics, and only non-null JSON
							// values replace what is already there.
							for (int i = 0; i < tradeList.length(); i++) {
								JSONObject dataValue = tradeList.getJSONObject(i);
								if(!dataValue.isNull("respCode"))
								tradeStatus = dataValue.getString("respCode");
								if(!dataValue.isNull("merchantName"))
								merName = dataValue.getString("merchantName");//商户名称
								if(!dataValue.isNull("transTypeName")){
									tradeTypeName = dataValue.getString("transTypeName");//交易类型名称
									Log.e(TAG, "tradeListQuery(),tradeTypeName == " + tradeTypeName);
								}
								
								if(!dataValue.isNull("transDate")){
									tradeTime = dataValue.getString("transDate");//交易日期
									Log.e(TAG, "tradeListQuery(),tradeDate 1 == " + tradeTime);
									// Values longer than two characters lose their last two
									// characters before display.
									if(tradeTime.length()>2){
										tradeTime = tradeTime.substring(0, tradeTime.length()-2);
									}
									Log.e(TAG, "tradeListQuery(),tradeDate 2 == " + tradeTime);
								}
								if(!dataValue.isNull("merchantNo")){
									bankMerchantNo = dataValue.getString("merchantNo");//商户编号
									Log.e(TAG, "tradeListQuery(),bankMerchantNo == " + bankMerchantNo);
								}
								
								if(!dataValue.isNull("bankTerNo")){
									bankTerNo = dataValue.getString("bankTerNo");//终端编号
									Log.e(TAG, "tradeListQuery(),bankTerNo == " + bankTerNo);
								}
								if(!dataValue.isNull("bankRefNo")){
									bankRefNo = dataValue.getString("bankRefNo");//参考号
									Log.e(TAG, "tradeListQuery(),bankRefNo == " + bankRefNo);
								}
								if(!dataValue.isNull("bankPosNo")){
									bankPosNo = dataValue.getString("bankPosNo");//凭证号
									Log.e(TAG, "tradeListQuery(),bankPosNo == " + bankPosNo);
								}
								if(!dataValue.isNull("bankBatchNo")){
									bankBatchNo = dataValue.getString("bankBatchNo");//批次号
									Log.e(TAG, "tradeListQuery(),bankBatchNo == " + bankBatchNo);
								}
								if(!dataValue.isNull("autoCode"))
								authNo = dataValue.getString("autoCode");
								// One redraw is sent per entry, each reading whatever the statics
								// hold when the main thread handles it.
								UiHandler.sendEmptyMessage(updateView);
							}
						}
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG, "tradeListQuery(),ClientProtocolException e == "
							+ e);
				} catch (IOException e) {
					Log.e(TAG, "tradeListQuery(),IOException e == " + e);
					// Only network errors reach the user, as a failure message that also
					// re-enables save; protocol and parsing errors are only logged.
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(UploadedFailedToast);

				} catch (Exception e) {
					Log.e(TAG, "tradeListQuery(),Exception e == " + e);
				}
			}
		}).start();
		
		
		return true;
	}
}
