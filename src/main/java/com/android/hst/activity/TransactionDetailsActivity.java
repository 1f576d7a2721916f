/*
 * Shows the details of one payment record and lets the user sign it, print it, or reverse or
 * refund it. The record comes from one of two places. When an "item" position is passed, it is
 * read from the static tradeInfoList. When only a trade number is passed, it is fetched from the
 * server on background threads. Those threads write into the class's static fields and post
 * message codes to UiHandler, which copies the fields into the views on the main thread. No-card
 * sales and wallet sales are reversed by sending an ISO 8583 message; card sales are handed to a
 * card-reader activity chosen by connection mode and device type.
 */
package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.BadTokenException;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLLVar;
import com.android.hst.ndl.AudioTradeActivity;
import com.android.hst.ndl.TransConst;
import com.android.itron.ItronAudioTradeActivity;
import com.android.itron.ItronBluetoothActivity;
import com.android.mofang.M60AudioTradeActivity;
import com.android.yishua.R;
import com.android.zc.zcBluetoothActivity;
import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.Controler;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most record fields are public static, so they hold the values of the last record loaded by any
 * instance. Worker threads write them, and the handler reads them when it runs. When a caller
 * passes an item position, it must already have filled tradeInfoList.
 */
@SuppressLint("HandlerLeak")
public class TransactionDetailsActivity extends Activity implements
		OnClickListener, OnTouchListener {
	/**
	 * Opened in onCreate on the "config" preferences; only the M60A audio path writes to it,
	 * storing the CONNECTMODE ordinal.
	 */
	public SharedPreferences connectedModeConfig = null;
	
	private static final String TAG = "TransactionDetailsActivity";
	/**银行卡 刷卡消费  标识交易类型*/
	private static final String sales = "sales";
	/**DCC撤销 标识交易类型*/
	private static final String dccVoid = "dccVoid";
	/**DCC消费 标识交易类型*/
	private static final String dccSales = "dccSales";
	/**无卡消费 标识交易类型*/
	private static final String noCardSales = "noCardSales";
	/**无卡撤销 标识交易类型*/
	private static final String noCardVoid = "noCardVoid";
	/**微信支付宝消费 标识交易类型*/
	private static final String wxSales = "wxSales";
	/**微信支付宝退货 标识交易类型*/
	private static final String wxRefund = "wxRefund";

	/**签名成功，显示到界面上标识*/
	public static final int SignatureToast = 1;
	/**收到服务器消息通知界面更新标识*/
	public static final int updateView = 2;
	/**提示用户的消息标识*/
	public static final int ToastShow = 3;
	/**设置“撤销”文本可见标识*/
	private static final int VISIBLE = 4; 
	/**设置“撤销”文本不可见标识*/
	private static final int INVISIBLE = 5;
	/**要提示的内容*/
	private static String ToastString;  
	/**
	 * Static so that worker threads can reach the handler of the instance that created it most
	 * recently; onDestroy replaces it only when this instance still owns it.
	 */
	public static Handler UiHandler;
	/**
	 * Records which handler this instance installed, so onDestroy does not clear a handler that a
	 * newer instance has put in UiHandler.
	 */
	private Handler ownUiHandler;
	/**签名图片的Base64字符串*/
	private static String pictureString = "";
	/**
	 * Holds the launching intent at first, then is reassigned to each outgoing intent built in
	 * onClick.
	 */
	private Intent intent;
	/**
	 * Reference to this activity, used from the anonymous listeners, runnables and threads below.
	 */
	private TransactionDetailsActivity transactionDetailsActivity;
	
	private PosApplication posApp;
	//显示交易详情的各个TextView
	//商户名称
	private TextView merchantName;
	//商户号
	private TextView merchantNumber;
	private TextView terminalNumber;
	//消费类型（刷卡消费、撤销等）
	private TextView tradeTypeText;
	//交易时间
	private TextView tradeTime;
	//发卡行
	private TextView cardIssuersText;
	private TextView referenceNumber;
	//银行卡号
	private TextView bankCardNumber;
	//交易金额
	private TextView tradeAmountText;
	//授权码
	private TextView authNoText;
	private TextView voucher_No;
	private TextView batchNumberText;
	//撤销
	private TextView revocationText;
	private Button backBtn;
	private RelativeLayout card_issuers_layout;
	private RelativeLayout bankCardNoLayout;
	private RelativeLayout voucher_no_layout;
	private RelativeLayout auth_no_layout;	
	private RelativeLayout batch_number_layout;
	private TextView signaturePromptText;
	private TextView signature;
	private TextView printText;
	private LinearLayout signatureLayout;
	private ImageView unionpayImage;
	/**
	 * "00" is the only status the code treats as success; it controls the signature, print and
	 * reverse controls.
	 */
	public static String tradeStatus = "";
	/**
	 * Set from the launching intent, then overwritten by the list entry or by each server record.
	 */
	public static String tradeNo = "";
	public static String merName = "";
	public static String merchantNo = "";
	public static String bankMerchantNo = "";
	public static String bankTerNo = "";
	public static String bankPosNo = "";
	public static String bankRefNo = "";
	public static String bankBatchNo = "";
	public static String terNo = "";
	public static String tradeDate = "";
	public static String batchNo = "";
	public static String posNo = "";
	/**交易金额*/
	public static String tradeAmount = "";
	/**交易类型*/
	public static String tradeType = "";
	public static String tradeTypeName = "";
	public static String cardType = "";
	/**交易卡号*/
	public static String cardNo = "";
	public static String cardName = "";
	public static String bankName = "";
	/**系统参考号*/
	public static String referenceNo = "";
	/**授权码*/
	public static String authNo = "";
	private static String respCode = "";
	/**
	 * Only "1" allows the reverse or refund action, and only together with status "00".
	 */
	private static String isCanVoid = "";
	/**
	 * Record count from the last query response. When a response has no "total", the value from an
	 * earlier query is kept.
	 */
	private static int total = 0;
	
	/**交易记录列表*/
	public static ArrayList<PosApplication.TradeListInfo> tradeInfoList; 
	/**
	 * Starts as BLUETOOTH and is changed to AUDIO only on the M60A audio path before
	 * Controler.Init.
	 */
	private CONNECTMODE connectedMode = CONNECTMODE.BLUETOOTH;
	private Context context;
	/**签名保存为Bitmap*/
	public static Bitmap signatureBitmap = null;
	private static Map<String, String> map = new HashMap<String, String>();
	private ImageView signatureImage;
	/**定时查询的步骤标识：1下载签名图片，2查询交易详情*/
	public static int tag = 1;
	/**
	 * Timer started by commitThread; it is cancelled after the query step runs.
	 */
	public static Timer time1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_details_layout);
		
		posApp = (PosApplication)getApplication();
		context = TransactionDetailsActivity.this;
		transactionDetailsActivity = this;
		intent = getIntent();
		// This value stays the one in use on the commit path; the list path replaces it with the
		// entry's own number.
		tradeNo = intent.getStringExtra("trade_number");
		signatureBitmap = null;
		// The caller may pass a Base64 signature. stringtoBitmap returns null for null or empty
		// input, so signatureBitmap stays null when none is given, and onResume then shows nothing
		// new.
		pictureString = intent.getStringExtra("BitmapString");
		signatureBitmap = stringtoBitmap(pictureString);
		Log.e(TAG, "onCreate(),tradeNo == " + tradeNo);
		//后退按钮
		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		//签名图片
		signatureImage = (ImageView)findViewById(R.id.signature_image_id);
		//商户名称、商户号、终端号、签名提示、交易类型、交易时间、发卡行、参考号、银行卡号、交易金额、授权码、凭证号、批次号、打印
		merchantName = (TextView)findViewById(R.id.merchant_name_id);
		merchantNumber = (TextView)findViewById(R.id.merchant_no_id);
		terminalNumber = (TextView)findViewById(R.id.terminal_number_id);
		signaturePromptText = (TextView)findViewById(R.id.signature_prompt_text);
		tradeTypeText = (TextView)findViewById(R.id.transaction_type_id);
		tradeTime = (TextView)findViewById(R.id.trade_time_id);
		cardIssuersText = (TextView)findViewById(R.id.receiving_bank_id);
		referenceNumber = (TextView)findViewById(R.id.reference_number_id);
		bankCardNumber = (TextView)findViewById(R.id.bank_card_number_id);
		tradeAmountText = (TextView)findViewById(R.id.trade_amount_id);
		authNoText = (TextView)findViewById(R.id.authorization_number_id);
		voucher_No  = (TextView)findViewById(R.id.voucher_no_id);
		batchNumberText = (TextView)findViewById(R.id.batch_number_id);
		unionpayImage = (ImageView)findViewById(R.id.unionpay_image_id);
		card_issuers_layout = (RelativeLayout)findViewById(R.id.card_issuers_layout);
		bankCardNoLayout = (RelativeLayout)findViewById(R.id.bank_card_number_layout);
		voucher_no_layout = (RelativeLayout)findViewById(R.id.voucher_no_layout);
		auth_no_layout = (RelativeLayout)findViewById(R.id.auth_no_layout);
		batch_number_layout = (RelativeLayout)findViewById(R.id.batch_number_layout);
		signature = (TextView)findViewById(R.id.signature_text);
		signature.setOnClickListener(this);
		signature.setOnTouchListener(this);
		signature.setVisibility(View.INVISIBLE);
		signatureLayout = (LinearLayout)findViewById(R.id.signature_layout);
		signatureLayout.setOnClickListener(this);
		revocationText = (TextView)findViewById(R.id.revocation_text_id);
		revocationText.setOnClickListener(this);
		revocationText.setOnTouchListener(this);
		printText = (TextView)findViewById(R.id.print_id);
		printText.setOnClickListener(this);
		// -1 is the default and means no list position was passed, so the later branches fall back
		// to the trade number.
		int position = getIntent().getIntExtra("item", -1);
		//若是从list界面发过来的数据
		if (-1 != position) {
			merName = MerchantInformationActivity.merchantName;
			merchantName.setText(merName);
			// tradeInfoList must be non-null and position must be inside its range, or these reads
			// throw.
			merchantNumber.setText(tradeInfoList.get(position).merNo);
			bankMerchantNo = tradeInfoList.get(position).merNo;
			bankTerNo = tradeInfoList.get(position).bankTerNo;
			terminalNumber.setText(bankTerNo);
			tradeTypeName = tradeInfoList.get(position).tradeTypeName;
			tradeType = tradeInfoList.get(position).tradeType;
			tradeTypeText.setText(tradeTypeName);
			tradeNo = tradeInfoList.get(position).tradeNo;
			tradeDate = tradeInfoList.get(position).tradeDate;
			tradeTime.setText(tradeDate);
			bankRefNo = tradeInfoList.get(position).bankRefNo;
			referenceNumber.setText(bankRefNo);
			tradeAmountText.setText(tradeInfoList.get(position).tradeAmount + "元");
			tradeAmount = tradeInfoList.get(position).tradeAmount;
			tradeStatus = tradeInfoList.get(position).tradeStatus;
			isCanVoid = tradeInfoList.get(position).isCanVoid;
			Log.e(TAG, "onCreate(),tradeNo 11111 == " + tradeNo);
			bankName = tradeInfoList.get(position).bankName;
			// Each optional field follows the same rule: a null or empty value hides the whole
			// row, and any other value is shown.
			if (null == bankName || "".equals(bankName)) {
				card_issuers_layout.setVisibility(View.GONE);
			}
			else {
				cardIssuersText.setText(bankName);
			}
			cardNo = tradeInfoList.get(position).cardNo;
			if (null == cardNo || "".equals(cardNo)) {
				bankCardNoLayout.setVisibility(View.GONE);
			}
			else {
				bankCardNumber.setText(cardNo);
				//对外业务
				if (PosApplication.isForeignPay) {
					if (cardNo.length() > 0) {
						if ("5".equals(cardNo.substring(0, 1))) {
							unionpayImage.setBackgroundResource(R.drawable.mastercard_icon);
						}
						else if ("4".equals(cardNo.substring(0, 1))) {
							unionpayImage.setBackgroundResource(R.drawable.visa_icon);
						}
					}
				}
			}
			
			bankPosNo = tradeInfoList.get(position).bankPosNo;
			if (null == bankPosNo || "".equals(bankPosNo)) {
				voucher_no_layout.setVisibility(View.GONE);
			}
			else {
				voucher_No.setText(bankPosNo);
			}
			authNo = tradeInfoList.get(position).autoCode;
			if (null == authNo || "".equals(authNo)) {
				auth_no_layout.setVisibility(View.GONE);
			}
			else {
				authNoText.setText(authNo);
			}
			bankBatchNo = tradeInfoList.get(position).bankBatchNo;
			if (null == bankBatchNo || "".equals(bankBatchNo)) {
				batch_number_layout.setVisibility(View.GONE);
			}
			else {
				batchNumberText.setText(bankBatchNo);
			}
			
			// Only successful records fetch a signature and re-query the server, and only for
			// "sales" or "void" types or when foreign pay is on. Posting to a main-thread Handler
			// runs the calls after onCreate returns; each call starts its own thread, so the two
			// requests run at the same time.
			if ("00".equals(tradeStatus)) {
				if ("sales".equals(tradeType) || "void".equals(tradeType) || PosApplication.isForeignPay) {
					//下载图片
					new Handler().post(new Runnable() {
						public void run() {
							downloadPicture(tradeNo);
							tradeListQuery(tradeNo,2);
						}
					});
				}
				
			}
			else {
				// A record that did not succeed cannot be signed, reversed or printed, so all
				// three controls are hidden or disabled.
				signaturePromptText.setVisibility(View.INVISIBLE);
				signature.setVisibility(View.INVISIBLE);
				runOnUiThread(INVISIBLE); 
				printText.setTextColor(getResources().getColor(R.color.gray));
				printText.setEnabled(false);
				printText.setVisibility(View.INVISIBLE);
			}
			
			// No-card records always try to download a signature, even when they did not succeed.
			// Reverse is enabled only for a successful record with isCanVoid "1".
			if (noCardSales.equals(tradeType) || noCardVoid.equals(tradeType)) {
				//下载图片
				new Handler().post(new Runnable() {
					public void run() {
						downloadPicture(tradeNo);
					}
				});
				if ("00".equals(tradeStatus) && "1".equals(isCanVoid)) {
					//“撤销”字样可见
					runOnUiThread(VISIBLE); 
				}
				else {
					//“撤销”字样不可见
					runOnUiThread(INVISIBLE); 
				}
			}
			else if (wxSales.equals(tradeType) && "00".equals(tradeStatus) && "1".equals(isCanVoid)) {
				revocationText.setText("退款");
			}
			else {
				//“撤销”字样不可见
				runOnUiThread(INVISIBLE); 
			}
		}
		//否则从commit进来，通过tradeNumber查询交易信息
		else if(tradeNo != null && !"".equals(tradeNo)){
			new Handler().post(new Runnable() {
				public void run() {
					commitThread(tradeNo);
				}
			});
		}
		else {
			// Neither a position nor a trade number was given, so the user is only asked to sign.
			signaturePromptText.setText(getResources().getString(R.string.sign_confirmation));
			signature.setVisibility(View.VISIBLE);
		}
		
		if (noCardSales.equals(tradeType) || noCardVoid.equals(tradeType)
				|| wxSales.equals(tradeType)) {
			
		}
		else if (wxRefund.equals(tradeType)) {
			
		}
		// Loaded before the handler exists; it is needed only when the M60A audio path writes the
		// connection mode.
		connectedModeConfig = getSharedPreferences("config", Context.MODE_PRIVATE);
		//处理消息
		UiHandler = new Handler() {
			@SuppressLint("ShowToast")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ToastShow:
					// Dismisses any progress dialog before the toast. ToastString is read now, so
					// a later write from another thread changes the text shown.
					PosApplication.dialogToastDismiss(transactionDetailsActivity);
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					break;
				case SignatureToast:
					Log.e(TAG, "UiHandler,case SignatureToast:");
					// A known bitmap replaces the sign button with the image. With no bitmap, the
					// sign button appears only for a successful record; otherwise nothing changes.
					if (signatureBitmap != null) {
						signaturePromptText.setText(getResources().getString(R.string.trade_details_text));
						signature.setVisibility(View.INVISIBLE);
						signatureImage.setImageBitmap(signatureBitmap);
						
					}
					else if(null == signatureBitmap && "00".equals(tradeStatus)){
						signaturePromptText.setText(getResources().getString(R.string.sign_confirmation));
						signature.setVisibility(View.VISIBLE);
					}
					break;
				case updateView:
					// Posted once for each record in a query response, so the record parsed last
					// before this message is handled is the one shown.
					merchantName.setText(MerchantInformationActivity.merchantName);
					merchantNumber.setText(bankMerchantNo);
					terminalNumber.setText(bankTerNo);
					bankCardNumber.setText(cardNo);
					tradeTypeText.setText(tradeTypeName);
					// Reversal records cannot be reversed again, so the action is hidden and
					// disabled.
					if ("void".equals(tradeType) || noCardVoid.equals(tradeType)) {
						revocationText.setVisibility(View.INVISIBLE);  
						revocationText.setTextColor(getResources().getColor(R.color.light_grey));
						revocationText.setEnabled(false);
					}
					tradeTime.setText(tradeDate);
					referenceNumber.setText(bankRefNo);
					voucher_No.setText(bankPosNo);//凭证号
					//发卡行
					if (null == bankName || "".equals(bankName)) {
						card_issuers_layout.setVisibility(View.GONE);
					}
					else {
						cardIssuersText.setText(bankName);
					}
					
					//银行卡号
					if (null == cardNo || "".equals(cardNo)) {
						bankCardNoLayout.setVisibility(View.GONE);
					}
					else {
						bankCardNumber.setText(cardNo);
						//对外业务
						if (PosApplication.isForeignPay) {
							if (cardNo.length() > 0) {
								if ("5".equals(cardNo.substring(0, 1))) {
									unionpayImage.setBackgroundResource(R.drawable.mastercard_icon);
								}
								else if ("4".equals(cardNo.substring(0, 1))) {
									unionpayImage.setBackgroundResource(R.drawable.visa_icon);
								}
							}
						}
					}
					//凭证号
					if (null == bankPosNo || "".equals(bankPosNo)) {
						voucher_no_layout.setVisibility(View.GONE);
					}
					else {
						voucher_No.setText(bankPosNo);
					}
					//授权号
					if (null == authNo || "".equals(authNo)) {
						auth_no_layout.setVisibility(View.GONE);
					}
					else {
						authNoText.setText(authNo);
					}
					//批次号
					if (null == bankBatchNo || "".equals(bankBatchNo)) {
						batch_number_layout.setVisibility(View.GONE);
					}
					else {
						batchNumberText.setText(bankBatchNo);
					}
					//若交易状态不成功
					if (!"00".equals(tradeStatus)) {
						//签名提示文字
						signaturePromptText.setVisibility(View.INVISIBLE);
						signature.setVisibility(View.INVISIBLE);
						printText.setTextColor(getResources().getColor(R.color.gray));
						printText.setEnabled(false);
						printText.setVisibility(View.INVISIBLE);
					}
					tradeAmountText.setText(tradeAmount + "元");
					
					if (noCardSales.equals(tradeType) || noCardVoid.equals(tradeType)
							|| wxSales.equals(tradeType)) {
						
					}
					else if (wxRefund.equals(tradeType)) {
						
					}
					
					break;
				}
			}
		};
		// Must be set after UiHandler is assigned, so onDestroy can tell whether the static
		// handler still belongs to this instance.
		ownUiHandler = UiHandler;
	}
	
	/**
	 * Lets worker threads change the reverse control by posting to the main thread. VISIBLE shows
	 * and enables it in white; INVISIBLE hides and disables it in light grey; any other code does
	 * nothing.
	 */
	public void runOnUiThread(final int type) {
		runOnUiThread(new Runnable() {
	        public void run() {
	            switch(type) {
	            case VISIBLE:
	            	revocationText.setVisibility(View.VISIBLE);  
	        		revocationText.setTextColor(getResources().getColor(R.color.white));
	        		revocationText.setEnabled(true);
	                break;
	            case INVISIBLE:
	            	revocationText.setVisibility(View.INVISIBLE);  
	        		revocationText.setTextColor(getResources().getColor(R.color.light_grey));
	        		revocationText.setEnabled(false);
	                break;
	            }
	        }
	    });
	}
	
	/**
	 * Two-step sequence on one Timer. The first tick comes after 50 ms and, with tag 1, starts the
	 * signature download and sets tag to 2. The next tick, about 1000 ms later, starts the query
	 * with type 1 and stops the timer. tag is static, so each call resets it to 1.
	 */
	public void commitThread(final String tradeNo) {
		time1 = new Timer();  
		tag = 1;
		time1.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.e(TAG, "run(),tag == " + tag);
				if (2 == tag) {
					tradeListQuery(tradeNo,1);
					Log.e(TAG, "run(),downloadPicture(tradeNo); tag == " + tag);
					// time1.cancel() stops the timer thread, and cancel() marks this task
					// finished, so the query is sent only once.
					time1.cancel();
					cancel();
					Log.e(TAG, "run(),cancel(); tag == " + tag);
				}
				else if(1 == tag){
					downloadPicture(tradeNo);
					tag++;
				}
			}
		}, 50, 1000);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.e(TAG, "onStart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Covers a bitmap passed in at launch or set by downloadPicture. Re-sending SignatureToast
		// updates the signature area each time the screen returns.
		if (signatureBitmap != null) {
			UiHandler.sendEmptyMessage(SignatureToast);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this instance's pending messages and installs a bare main-thread Handler.
		// Messages that worker threads post afterwards reach it and are ignored, instead of
		// touching views of a destroyed screen.
		if (UiHandler != null && UiHandler == ownUiHandler) {
			UiHandler.removeCallbacksAndMessages(null);
			UiHandler = new Handler();
		}
	}
	@Override 
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id:
			finish();
			break;
		//撤销 若交易类型为消费或DCC消费且交易没被撤销过 见交易记录详情  跳到放卡界面 再插卡交易
		case R.id.revocation_text_id:
			final EditText editText = new EditText(this);
			// Masked text field for the login password, read when a dialog button is pressed.
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			if (noCardSales.equals(tradeType) && "00".equals(tradeStatus)
					&& "1".equals(isCanVoid)) {
				new AlertDialog.Builder(this)
				.setTitle("请输入您的登录密码")
				.setView(editText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String pw = editText.getText().toString();
						if (pw.equals(PosApplication.password)) {
							// The progress dialog opens only when the password matches.
							// revocationPay checks the password again and shows an error toast on
							// a mismatch.
							PosApplication.dialogToast(transactionDetailsActivity, "", "正在撤销...");
						}
						// The last argument is not used for no-card sales; revocationPay reads it
						// only for wallet sales.
						revocationPay(tradeType,pw,0);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
				
			}
			else if (wxSales.equals(tradeType) && "00".equals(tradeStatus)
					&& "1".equals(isCanVoid)) {
				new AlertDialog.Builder(this)
				.setTitle("请输入您的登录密码")
				.setView(editText)
				//退款到余额
				.setPositiveButton("退款到余额", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						editText.getText().toString();
						String pw = editText.getText().toString();
						if (pw.equals(PosApplication.password)) {
							PosApplication.dialogToast(transactionDetailsActivity, "", "正在退款...");
						}
						revocationPay(tradeType,pw,1);
					}
				})
				//原路退回
				.setNegativeButton("原路退回", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String pw = editText.getText().toString();
						if (pw.equals(PosApplication.password)) {
							PosApplication.dialogToast(transactionDetailsActivity, "", "正在退款...");
							dialog.dismiss();
						}
						revocationPay(tradeType,pw,2);
					}
				})
				.show();
			}
			else if ("00".equals(tradeStatus) && "1".equals(isCanVoid)) {
				// Sets the operation type on the application (1 for sales, 3 for DCC sales). Any
				// other type leaves the switch with no action.
				if (TransactionDetailsActivity.sales.equals(tradeType)) {
					((PosApplication)getApplicationContext()).setOperType(1);
				}
				else if(dccSales.equals(tradeType)) {
					((PosApplication)getApplicationContext()).setOperType(3);
				}
				else {
					break;
				}
				
				// No device is connected yet, so the user is asked to choose a connection method
				// and this screen stays open.
				if (-1 == PosApplication.meansOfConnectingDevices) {//-1:未连接
					posApp.selectMeansOfConnectingDevices(transactionDetailsActivity);
				}
				
				//0:蓝牙
				else if (0 == PosApplication.meansOfConnectingDevices) {
					// Bluetooth path: the device type picks the reader activity, and any unlisted
					// type goes to the zc activity. Double.valueOf needs tradeAmount to be
					// numeric, such as "12.50".
					if ("ME30".equals(PosApplication.deviceType)) {
						intent = new Intent(this,TradeMainActivity.class);
						intent.putExtra("amount", Double.valueOf(tradeAmount));
					}
					else if("M60B".equals(PosApplication.deviceType)){
						intent = new Intent(this,TradeMainActivity.class);
						intent.putExtra("amount", Double.valueOf(tradeAmount));
					}
					else if("I21B".equals(PosApplication.deviceType)){
						intent = new Intent(this, ItronBluetoothActivity.class);
						intent.putExtra("amount", Double.valueOf(tradeAmount));
					}
					else {
						intent = new Intent(this,zcBluetoothActivity.class);
						intent.putExtra("amount", Double.valueOf(tradeAmount));
					}
					
					startActivity(intent);
					// The result is set before finish so the caller learns that a reversal was
					// started.
					transactionDetailsActivity.setResult(RESULT_OK, intent);
					//销毁当前界面
					finish();
				}
				//1：音频
				else if (1 == PosApplication.meansOfConnectingDevices) {
					//传入交易金额
					if ("M60A".equals(PosApplication.deviceType)) {
						connectedMode = CONNECTMODE.AUDIO;
						Controler.Init(transactionDetailsActivity, connectedMode);
						//存储连接的方式
						Editor editor = connectedModeConfig.edit();
						editor.putInt("CONNECTMODE", connectedMode.ordinal());
						editor.commit();
						intent = new Intent(this,M60AudioTradeActivity.class);
						intent.putExtra("amount", Double.valueOf(tradeAmount));
					}
					else if ("ME11".equals(PosApplication.deviceType)) {
						intent = new Intent(this, AudioTradeActivity.class);
						intent.putExtra("amount", Double.valueOf(tradeAmount));
					}
					else if ("I21".equals(PosApplication.deviceType)) {
						intent = new Intent(this, ItronAudioTradeActivity.class);
						intent.putExtra("amount", Double.valueOf(tradeAmount));
					}
					startActivity(intent);
					transactionDetailsActivity.setResult(RESULT_OK, intent);
					//销毁当前界面
					finish();
				}
			}
			break;
		case R.id.signature_text:
			// Request code 0. onActivityResult only logs the result, and the signature area is
			// refreshed by onResume.
			intent = new Intent(this,SignatureActivity.class);
			intent.putExtra("trade_number", tradeNo);
			intent.putExtra("activityTag", 2);
			startActivityForResult(intent, 0);
			break;
		case R.id.print_id:
			intent = new Intent(new Intent(this,
					PrintSettingActivity.class));
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	/**
	 * 撤销交易的业务处理
	 * @param payType：交易类型，noCardSales撤销或wxSales退款
	 * @param pw 登录密码
	 * @param wxRefundType 标识是微信支付宝退货到余额还是原路退回，1:退款到余额；2：原路退回
	 */
	private void revocationPay(final String payType, String pw, final int wxRefundType){
		Log.e(TAG, "run(), wxRefundType == " + wxRefundType);
		//检查密码是否正确
		if (pw.equals(PosApplication.password)) {
			new Thread(new Runnable() {
				public void run() {

					// The amount goes into cents before padding. For example, "12.50" becomes
					// 1250.0, DecimalFormat("0") gives "1250", and padleft to 12 gives
					// "000000001250".
					double balance_dbl = (Double.valueOf(tradeAmount)) * 100.00;
					DecimalFormat df = new DecimalFormat("0");
					String amount = df.format(balance_dbl).toString();
					ISOMsg msg = new ISOMsg();
					// 设置报文头header
					msg.setHeader(TransConst.header);
					msg.setBitMap(TransConst.bitMap);
					// Only these fields differ between the two types. For wallet sales, field 60
					// takes its first value only when wxRefundType is 1; any other value,
					// including 0, takes the second.
					if(noCardSales.equals(payType)){
						msg.set(0, new BCD("0200"));
						msg.set(25, new BCD("08"));
						msg.set(60, new LLLVar("23000000000501"));
					}
					else if (wxSales.equals(payType)) {
						msg.set(0, new BCD("0220"));
						msg.set(25, new BCD("00"));
						//添加域60,
						if (1 == wxRefundType) {
							//退款到余额
							msg.set(60, new LLLVar("25000000000000"));
						}
						else {
							//原路退回
							msg.set(60, new LLLVar("25000000000001"));
						}
						
					}
					// Fields shared by both types: processing code, amount, the trade number as
					// the reference, terminal and merchant numbers from PosApplication, and a
					// fixed field 49.
					msg.set(3, new BCD("200000"));
					try {
						//交易金额，以分为单位，左补零至12位
						msg.set(4, new BCD(ISOUtil.padleft(amount, 12, '0')));
					} catch (ISOException e1) {
						e1.printStackTrace();
					}
					msg.set(37, new ASCII(tradeNo));
					msg.set(41, new ASCII(PosApplication.terminalNo));
					msg.set(42, new ASCII(PosApplication.merNo));
					msg.set(49, new ASCII("156"));
					try {
						// 发送报文并接收应答
						ISOMsg isoMsg = ISO8583Utils.send(msg);
						for (int i = 0; i < 64; i++) {
							isoMsg.get(i);
						}

						Log.e(TAG, "isoMsg.get(39).getFiledValue() == "
								+ isoMsg.get(39).getFiledValue());
						if ("00".equals(isoMsg.get(39).getFiledValue())) {
							if (noCardSales.equals(payType)) {
								ToastString = "撤销成功！";
								runOnUiThread(INVISIBLE); 
							}
							else if (wxSales.equals(payType)) {
								ToastString = "退款成功！";
								runOnUiThread(INVISIBLE); 
							}
							// RESULT_OK tells the calling screen that the record changed.
							Intent intent = new Intent();
							transactionDetailsActivity.setResult(RESULT_OK, intent);
						} else {
							if (noCardSales.equals(payType)) {
								ToastString = "撤销失败！";
							}
							else if (wxSales.equals(payType)) {
								ToastString = "退款失败！";
							}
						}
						// The toast and dialog dismissal must run on the main thread.
						// BadTokenException is caught in case the window is already gone.
						transactionDetailsActivity.runOnUiThread(new Runnable() {

							public void run() {

								try {
									Toast.makeText(context, ToastString, Toast.LENGTH_SHORT)
											.show();
									PosApplication.dialogToastDismiss(transactionDetailsActivity);
								} catch (BadTokenException e) {
									System.out.println(e.getMessage());
								}
							}
						});
					} catch (ISOException e) {
						e.printStackTrace();
						// The failure text is chosen by payType. ToastShow also dismisses the
						// progress dialog opened in the password callback.
						ToastString = noCardSales.equals(payType) ? "撤销失败！" : "退款失败！";
						UiHandler.sendEmptyMessage(ToastShow);
					} catch (IOException e) {
						e.printStackTrace();
						ToastString = noCardSales.equals(payType) ? "撤销失败！" : "退款失败！";
						UiHandler.sendEmptyMessage(ToastShow);
					}
				}
			}).start();

		} else {
			// No progress dialog was opened for a wrong password, so only a toast is shown.
			ToastString = "您输入密码不正确，请重新输入!";
			transactionDetailsActivity.runOnUiThread(new Runnable() {

				public void run() {

					try {
						Toast.makeText(context, ToastString, Toast.LENGTH_SHORT)
								.show();
					} catch (BadTokenException e) {
						System.out.println(e.getMessage());
					}
				}
			});
		}
	}
	
	/**
	 * 查询此次交易的详情
	 * @param tradeNumber 交易号
	 * @param type 2：按当天成功的消费记录查询；其他：按商户号查询
	 * @return true
	 */
	public boolean tradeListQuery(final String tradeNumber,final int type) { 
		String uri = "https://api.vendor.example/mpos/api/transmgr/queryTransList";
		final HttpPost httpPost= new HttpPost(uri);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try { 
					List <NameValuePair> nvps = new ArrayList <NameValuePair>(); 
					//type为2时查询最近一天内成功的消费记录
					if (2 == type) {
						nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
						nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
						nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
						nvps.add(new BasicNameValuePair("isSucceed", "succeed"));
						nvps.add(new BasicNameValuePair("tradeNo", tradeNumber));
						nvps.add(new BasicNameValuePair("transType", "sales"));
						nvps.add(new BasicNameValuePair("isNormal", "normal"));
						nvps.add(new BasicNameValuePair("isSettle", "unsettle"));
						//添加渠道号，用于区分业务
						if (PosApplication.isForeignPay) {
							// Added only for foreign pay, on both query types.
							nvps.add(new BasicNameValuePair("channleType", "forpay"));
						}
						nvps.add(new BasicNameValuePair("transTimeStart",
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE)
										.format(new Timestamp(
												System.currentTimeMillis()-86400000))));
						nvps.add(new BasicNameValuePair("transTimeEnd",
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE)
										.format(new Timestamp(
												System.currentTimeMillis()))));
					}
					else {
						// Any type other than 2 looks the record up by merchant number and trade
						// number only.
						nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
						nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
						nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
						nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
						nvps.add(new BasicNameValuePair("tradeNo", tradeNumber));
						//添加渠道号，用于区分业务
						if (PosApplication.isForeignPay) {
							nvps.add(new BasicNameValuePair("channleType", "forpay"));
						}
					}
 
					// The form is URL-encoded as UTF-8 so Chinese values survive.
					httpPost.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8)); 
					
					HttpClient httpClient = PosApplication.getNewHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpPost);
					
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.e(TAG, "tradeListQuery(),code == " + code);
					
					// Any status other than 200 is ignored with no message to the user.
					if (code == 200) {
						
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						
						JSONObject jsonObj = new JSONObject(receivedData);
						if (jsonObj.isNull("total") == false) 
						{
							total = jsonObj.getInt("total");
							Log.e(TAG, "tradeListQuery(),jsonObj.getInt(total) == " + total);
						}
						Log.e(TAG, "tradeListQuery(),total == " + total);
						
						//交易记录总笔数
						if (0 == total) {
							// No matching record, so the reverse action is disabled.
							runOnUiThread(INVISIBLE);         
						}
						else if (total > 0) {
							// Every entry writes the same static fields and posts its own
							// updateView. When there is more than one entry, the screen ends up
							// showing whichever record was parsed last before each message is
							// handled.
							JSONArray tradeList = jsonObj.getJSONArray("transList");
							for (int i = 0; i < tradeList.length(); i++) {
								PosApplication.TradeListInfo tradeListInfo = new PosApplication.TradeListInfo();
								JSONObject dataValue = tradeList.getJSONObject(i);
								//respCode
								respCode = jsonObj.getString("respCode");
								if (!dataValue.isNull("respCode")) {
									//交易状态
									tradeStatus = dataValue.getString("respCode");
								}
								//merchantName
								if (!dataValue.isNull("merchantName")) {
									merName = dataValue.getString("merchantName");
								}
								//merchantNo
								if (!dataValue.isNull("merNo")) {
									merchantNo = dataValue.getString("merNo");
									Log.e(TAG, "tradeListQuery(),merchantNo == " + merchantNo);
								}
								//terName
								if (!dataValue.isNull("terName")) {
									dataValue.getString("terName");
								}
								//bankMerchantNo
								if (!dataValue.isNull("merchantNo")) {
									bankMerchantNo = dataValue.getString("merchantNo");
									Log.e(TAG, "tradeListQuery(),bankMerchantNo == " + bankMerchantNo);
								}
								//bankTerNo
								if (!dataValue.isNull("bankTerNo")) {
									bankTerNo = dataValue.getString("bankTerNo");
									Log.e(TAG, "tradeListQuery(),bankTerNo == " + bankTerNo);
								}
								//bankRefNo 系统参考号
								if (!dataValue.isNull("bankRefNo")) {
									bankRefNo = dataValue.getString("bankRefNo");
									Log.e(TAG, "tradeListQuery(),bankRefNo == " + bankRefNo);
								}
								//bankPosNo 凭证号
								if (!dataValue.isNull("bankPosNo")) {
									bankPosNo = dataValue.getString("bankPosNo");
									Log.e(TAG, "tradeListQuery(),bankPosNo == " + bankPosNo);
								}
								//bankBatchNo 批次号
								if (!dataValue.isNull("bankBatchNo")) {
									bankBatchNo = dataValue.getString("bankBatchNo");
									Log.e(TAG, "tradeListQuery(),bankBatchNo == " + bankBatchNo);
								}
								//terNo
								if (!dataValue.isNull("terNo")) {
									terNo = dataValue.getString("terNo");
								}
								//交易类型
								if (!dataValue.isNull("transTypeName")) {
									tradeTypeName = dataValue.getString("transTypeName");
								}
								//交易类型
								if (!dataValue.isNull("transType")) {
									tradeType = dataValue.getString("transType");
									// Reversal types disable the action and all others enable it.
									// This happens before isCanVoid is read, so the action can be
									// enabled even when isCanVoid is not "1".
									if ("void".equals(tradeType) || dccVoid.equals(tradeType)) {
										runOnUiThread(INVISIBLE);
									}
									else {
										runOnUiThread(VISIBLE);
									}
									Log.e(TAG, "tradeListQuery(),tradeType == " + tradeType);
								}
								//是否可撤销
								if (!dataValue.isNull("isCanVoid")) {
									isCanVoid = dataValue.getString("isCanVoid");
								}
								//cardType
								if (!dataValue.isNull("cardType")) {
									cardType = dataValue.getString("cardType");
								}
								//cardNo 卡号中间部分遮盖
								if (!dataValue.isNull("cardNo")) {
									// Masks the middle of numbers longer than 6 characters:
									// "6222021234567890" becomes "6222 02** ***** 7890". Numbers
									// of 6 characters or fewer are kept as they are.
									String cardNumber = dataValue.getString("cardNo");
									if (cardNumber != null && !"".equals(cardNumber)) {
										if (cardNumber.length() > 6) {
											cardNumber = cardNumber.substring(0, 4) + " " 
													+ cardNumber.substring(4, 6) + "** ***** "
													+ cardNumber.substring(cardNumber.length() - 4, 
															cardNumber.length());
										}
										cardNo = cardNumber;
									} else {
										cardNo = "";
									}
									
								} else {
									tradeListInfo.cardNo = "";
									cardNo = "";
								}
								//cardName
								if (!dataValue.isNull("cardName")) {
									cardName = dataValue.getString("cardName");
								}
								//bankName
								if (!dataValue.isNull("bankName")) {
									bankName = dataValue.getString("bankName");
								}
								//tradeNo
								if (!dataValue.isNull("tradeNo")) {
									tradeNo = dataValue.getString("tradeNo");
								}
								//referenceNo
								if (!dataValue.isNull("relNo")) {
									referenceNo = dataValue.getString("relNo");
								}
								//交易金额
								if (!dataValue.isNull("transAmount")) {
									tradeAmount = dataValue.getString("transAmount");
									// The raw amount passes through PosApplication.format before
									// it is stored for display and for the reversal amount.
									tradeAmount = PosApplication.format(tradeAmount);
								}
								//交易时间
								if(!dataValue.isNull("transDate")){
									tradeDate = dataValue.getString("transDate");
									// Drops the last two characters of the date text; a
									// 21-character value becomes 19 characters. Text shorter than
									// two characters throws, which the general catch below only
									// logs.
									tradeDate = tradeDate.substring(0, (tradeDate.length()-2));
								}
								//batchNo
								if (!dataValue.isNull("batchNo")) {
									batchNo = dataValue.getString("batchNo");
								}
								//posNo
								if (!dataValue.isNull("posNo")) {
									posNo = dataValue.getString("posNo");
								}
								//授权号
								if (!dataValue.isNull("autoCode")) {
									authNo = dataValue.getString("autoCode");
								}
								UiHandler.sendEmptyMessage(updateView);
							}

						}
						 
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG, "tradeListQuery(),ClientProtocolException e == " + e);
				} catch (IOException e) {
					Log.e(TAG, "tradeListQuery(),IOException e == " + e);
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
    				UiHandler.sendEmptyMessage(ToastShow);
				} catch (Exception e) {
					Log.e(TAG, "tradeListQuery(),Exception e == " + e);
				}
			}
		}).start();
		return true;
	}
		
	/**
	 * 下载签名图片
	 * @param tradeNo 交易号
	 * @return true
	 */
	private boolean downloadPicture(final String tradeNo){
		
		new Thread(new Runnable() {
			public void run() {
				try { 
					String uri = "https://api.vendor.example/mpos/api/basemgr/downLoadPic";
					HttpPost httpPost= new HttpPost(uri);
					
					List <NameValuePair> nvps = new ArrayList <NameValuePair>(); 
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("picExtName", "png"));
					nvps.add(new BasicNameValuePair("picType", "orderSign"));
					nvps.add(new BasicNameValuePair("picBuffer", pictureString));
					nvps.add(new BasicNameValuePair("tradeNo", tradeNo));
					httpPost.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8)); 
					
					HttpClient httpClient = PosApplication.getNewHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpPost);
					
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.e(TAG, "downloadPicture(),code == " + code);
					
					if (code == 200) {
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(receivedData);
						// getString throws when respCode or respDesc is missing. The general catch
						// then only logs, and no SignatureToast is sent.
						jsonObj.getString("respCode");
						jsonObj.getString("respDesc");
						
						if (jsonObj.isNull("picBuffer") == false) 
						{
							String picBuffer = jsonObj.getString("picBuffer");
							signatureBitmap = stringtoBitmap(picBuffer);
							UiHandler.sendEmptyMessage(SignatureToast);
						}
						// Sent even when picBuffer is absent, so the handler can show the sign
						// button for a successful record without a signature.
						UiHandler.sendEmptyMessage(SignatureToast);
					}
	
				} catch (ClientProtocolException e) {
					Log.e(TAG, "downloadPicture(),ClientProtocolException e == " + e);
				} catch (IOException e) {
					Log.e(TAG, "downloadPicture(),IOException e == " + e);
					// After the network-error toast, SignatureToast makes the signature area match
					// whatever bitmap is currently known.
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
    				UiHandler.sendEmptyMessage(ToastShow);
    				UiHandler.sendEmptyMessage(SignatureToast);
				} catch (Exception e) {
					Log.e(TAG, "downloadPicture(),Exception e == " + e);
				}
				Log.e(TAG, "Thread run(),downloadPicture();");
			}
		}).start();
		
		return true ;
	}
	
	/**
	 * 将Base64字符串转换为Bitmap
	 * @param string Base64编码的图片，可为null或“”
	 * @return Bitmap，转换失败或字符串为空时为null
	 */
	public Bitmap stringtoBitmap(String string){
		//将字符串转换成Bitmap类型
		Bitmap bitmap=null;
		if(string != null && !"".equals(string)){
			try {
				byte[] bitmapArray;
				bitmapArray = Base64.decode(string, Base64.DEFAULT);
				bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
						bitmapArray.length);
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.revocation_text_id:
			break;
		case R.id.signature_text:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:// 触摸
				signature.setTextColor(getResources().getColor(R.color.gray));
				break;

			case MotionEvent.ACTION_CANCEL:// 取消
				signature.setTextColor(getResources().getColor(R.color.gray));
				break;

			case MotionEvent.ACTION_UP:// 抬起
				signature.setTextColor(getResources().getColor(R.color.black));
				break;
			}
			break;
		default:
			// Other views are not recoloured and keep their normal handling.
			return false;
		}
		//处理撤销文本点击时字体为灰色   使之更适合用户体验
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// 触摸
			revocationText.setTextColor(getResources().getColor(R.color.gray));
			break;

		case MotionEvent.ACTION_CANCEL:// 取消
			revocationText.setTextColor(getResources().getColor(R.color.white));
			break;

		case MotionEvent.ACTION_UP:// 抬起
			revocationText.setTextColor(getResources().getColor(R.color.white));
			break;
		}
		return false;
	}
	
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult(), requestCode is " + requestCode
				+ "; resultCode is " + resultCode);
	}
	
}
