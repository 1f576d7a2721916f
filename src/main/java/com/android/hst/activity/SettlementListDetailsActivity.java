/*
 * Shows the details of one settlement transaction, taken either from an entry of the static
 * tradeInfoList (chosen by the "item" extra) or, when no entry is given, from server requests
 * keyed by the trade number. Background threads post form requests: one downloads the signature
 * picture and one queries the settlement record. They write the results into the class's static
 * fields and then send messages to UiHandler, which runs on the main thread and copies those
 * statics into the views. commitThread uses a Timer so the picture request goes out before the
 * query. onDestroy swaps UiHandler so replies that arrive later no longer reach this instance's
 * views.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.yishua.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*
*
*结算-交易流水详情界面
*
*
**/
public class SettlementListDetailsActivity  extends Activity implements View.OnClickListener,View.OnTouchListener{
	
	
	
	private final static String TAG="SettlementListDetailsActivity";
	private Button backBtn;
	private Intent intent;
	private TextView merchantName;
	private TextView merchantNumber;
	private TextView terminalNumber;
	private TextView tradeTypeText;
	private TextView tradeNumber;
	private TextView revocationText;
	private TextView tradeTime;
	private TextView cardIssuersText;
	private TextView referenceNoText;
	private TextView authNoText;
	private TextView batchNumber;
	private TextView tradeAmountText;
	private TextView titleText;
	private TextView tradeStatusText;
	private TextView bankCardNoText;
	private static Map<String,String> map=new HashMap<String, String>();
	private ImageView signatureImage;
	private RelativeLayout cardOrgLayout;
	private LinearLayout signatureLayout;
	private TextView signaturePromptText;
	private TextView signature;
	private TextView voucher_No;
	/**
	 * Type codes for runOnUiThread(int), which acts only on INVISIBLE. Because 4 equals
	 * View.INVISIBLE, passing INVISIBLE to setVisibility also hides a view.
	 */
	private static final int VISIBLE=3;
	private static final int INVISIBLE=4;
	private RelativeLayout card_issuers_layout;
	private RelativeLayout bankCardNoLayout;
	private RelativeLayout voucher_no_layout;
	private RelativeLayout auth_no_layout;
	private RelativeLayout batch_number_layout;
	/**
	 * Holds the signature string from the intent; downloadPicture sends it as picBuffer.
	 */
	private static String pictureString="";
	/**
	 * These statics are shared by onCreate, the worker threads and UiHandler; workers write them
	 * and the updateView message renders them, and the public ones stay readable from other
	 * classes after this screen closes.
	 */
	public static String tradeNo="";//交易号
	private static String tradeStatus="";//交易状态
	public static String merNo="";//商户号
	public static String terNo="";//终端号
	private static String respCode="";//返回码
	private static String tradeDate="";//交易时间
	private static String settleDate="";//结算日期
	public static String batchNo="";//批次号
	public static String posNo="";//终端流水号
	public static String tradeAmount="";//交易金额
	private static String tradeType="";//交易类型
	private static String tradeTypeName="";//交易类型名称
	private static String cardType="";//卡种
	private final static String noCardSales="noCardSales";
	private final static String noCardVoid="noCardVoid";
	private final static String wxSales="wxSales";
	private final static String wxRefund="wxRefund";
	private static String bankCardNo="";//银行卡号
	private static String cardName="";//卡名称
	private static String bankName="";//银行名称
	private static String ToastString;
	private static String referenceNo="";//交易参考号
	public static String authNo="";//授权码
	/**
	 * Record count from the last query response; being static, it keeps the previous value when a
	 * response has no "total".
	 */
	private static int total=0;
	public static Bitmap signatureBitmap=null;//电子签名图片
	/**
	 * Looked up by the "item" position, so it must hold an entry at that index before this
	 * activity starts with one.
	 */
	public static ArrayList<PosApplication.SettlementInformation2> tradeInfoList=new ArrayList<PosApplication.SettlementInformation2>();
	public static Timer time1;
	/**
	 * Step counter for commitThread's timer: 1 means download the picture next, 2 means run the
	 * query and stop.
	 */
	public static int tag=1;//标志
	/**
	 * Static so worker threads can post to it; ownUiHandler remembers which handler this instance
	 * created so that onDestroy only replaces its own.
	 */
	public static Handler UiHandler;
	private Handler ownUiHandler;
	public static final int SignatureToast=1;
	public static final int updateView=2;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_details_layout);
		
		intent=getIntent();		
		
		tradeNo=intent.getStringExtra("trade_number");//交易号
		
		// Cleared first because the field is static and would otherwise still show the previous
		// transaction's signature; stringtoBitmap returns null for a null or empty extra.
		signatureBitmap=null;
		pictureString=intent.getStringExtra("BitmapString");//电子签名图片字符串
		signatureBitmap=stringtoBitmap(pictureString);//电子签名字符串转换成图片
		
		backBtn=(Button)findViewById(R.id.back_btn_id);//返回按钮
		backBtn.setOnClickListener(this);
		
		signatureImage=(ImageView)findViewById(R.id.signature_image_id);//电子签名
		titleText=(TextView)findViewById(R.id.details_title_id);//标题
		titleText.setText("结算详情");
		merchantName=(TextView)findViewById(R.id.merchant_name_id);//商户名称
		
		merchantNumber=(TextView)findViewById(R.id.merchant_no_id);//商户号
		
		terminalNumber=(TextView)findViewById(R.id.terminal_number_id);//终端号
		
		signaturePromptText=(TextView)findViewById(R.id.signature_prompt_text);//电子签名提示
		
		tradeTypeText=(TextView)findViewById(R.id.transaction_type_id);//交易类型
		
		tradeNumber=(TextView)findViewById(R.id.trade_number_id);//交易号
		
		tradeTime=(TextView)findViewById(R.id.trade_time_id);//交易时间
		
		cardIssuersText=(TextView)findViewById(R.id.receiving_bank_id);//收卡行
		
		referenceNoText=(TextView)findViewById(R.id.reference_number_id);//参考号
		
		voucher_No=(TextView)findViewById(R.id.voucher_no_id);//凭证号
		
		batchNumber=(TextView)findViewById(R.id.batch_number_id);//批次号
		
		bankCardNoText=(TextView)findViewById(R.id.bank_card_number_id);//银行卡号
		
		tradeStatusText=(TextView)findViewById(R.id.trade_status_id);//交易状态
		
		tradeAmountText=(TextView)findViewById(R.id.trade_amount_id);//交易金额
		
		authNoText=(TextView)findViewById(R.id.authorization_number_id);//授权码
		
		card_issuers_layout=(RelativeLayout)findViewById(R.id.card_issuers_layout);//收卡行布局
		
		bankCardNoLayout=(RelativeLayout)findViewById(R.id.bank_card_number_layout);//银行卡布局
		
		voucher_no_layout=(RelativeLayout)findViewById(R.id.voucher_no_layout);//凭证号布局
		
		auth_no_layout=(RelativeLayout)findViewById(R.id.auth_no_layout);//授权码布局
		
		batch_number_layout=(RelativeLayout)findViewById(R.id.batch_number_layout);//批次号布局
		
		signature=(TextView)findViewById(R.id.signature_text);
		signature.setOnClickListener(this);
		signature.setOnTouchListener(this);
		// The sign link stays hidden until one of the branches below decides a signature is
		// needed.
		signature.setVisibility(INVISIBLE);
		
		signatureLayout=(LinearLayout)findViewById(R.id.signature_layout);
		signatureLayout.setOnClickListener(this);//点击事件
		
		revocationText=(TextView)findViewById(R.id.revocation_text_id);//撤销按钮
		revocationText.setOnClickListener(this);
		revocationText.setOnTouchListener(this);
		revocationText.setVisibility(INVISIBLE);
		
		// -1 means no list entry was passed, so the details must come from the server.
		int position=intent.getIntExtra("item", -1);//列表的位置
		Log.i(TAG,"onCreate(),position == "+position);
		if(-1!=position){
			Log.e(TAG,"onCreate(),tradeInfoList.size() == "+tradeInfoList.size());
			// The merchant name comes from another activity's static field, not from the list
			// entry.
			merchantName.setText(MerchantInformationActivity.merchantName);
			merchantNumber.setText(tradeInfoList.get(position).merNo);
			merNo=tradeInfoList.get(position).merNo;//商户号
			posNo=tradeInfoList.get(position).posNo;
			batchNo=tradeInfoList.get(position).batchNo;
			terminalNumber.setText(tradeInfoList.get(position).terNo);
			terNo=tradeInfoList.get(position).terNo;
			tradeTypeText.setText(tradeInfoList.get(position).tradeTypeName);
			tradeType=tradeInfoList.get(position).tradeType;//交易类型
			tradeNumber.setText(tradeInfoList.get(position).tradeNo);
			tradeNo=tradeInfoList.get(position).tradeNo;//交易号
			tradeTime.setText(tradeInfoList.get(position).tradeDate);
			referenceNo=tradeInfoList.get(position). relNo;//参考号
			referenceNoText.setText(referenceNo);
			authNoText.setText(tradeInfoList.get(position).autoCode);
			authNo=tradeInfoList.get(position).autoCode;//授权码
			tradeAmountText.setText(tradeInfoList.get(position).tradeAmount+"元");
			tradeAmount=tradeInfoList.get(position).tradeAmount;//交易金额
			tradeStatus=tradeInfoList.get(position).tradeStatus;
			bankName=tradeInfoList.get(position).bankName;//银行名称
			// Each optional row (issuing bank, card number, voucher, auth code, batch) is removed
			// with GONE when its value is null or empty, so it leaves no blank space.
			if(bankName==null || "".equals(bankName)){
				card_issuers_layout.setVisibility(View.GONE);
			}else{
				cardIssuersText.setText(bankName);
			}
			bankCardNo=tradeInfoList.get(position).cardNo;//银行卡号
			if(bankCardNo==null || "".equals(bankCardNo)){
				bankCardNoLayout.setVisibility(View.GONE);
			}else{
				bankCardNoText.setText(bankCardNo);
			}
			if(posNo==null || "".equals(posNo)){
				voucher_no_layout.setVisibility(View.GONE);
			}else{
				voucher_No.setText(posNo);
			}
			if(authNo==null || "".equals(authNo)){
				auth_no_layout.setVisibility(View.GONE);
			}else{
				authNoText.setText(authNo);
			}
			if(batchNo==null || "".equals(batchNo)){
				batch_number_layout.setVisibility(View.GONE);
			}else{
				batchNumber.setText(batchNo);
			}
			// Status "00" counts as success; only successful sales or voids fetch the signature
			// and refresh from the server, and here both requests start at once instead of one
			// after the other.
			if("00".equals(tradeInfoList.get(position).tradeStatus)){
				tradeStatusText.setText("交易成功");
			
				if("sales".equals(tradeType)|| "void".equals(tradeType)){
					//读取电子签名
					downloadPicture(tradeNo);//下载电子签名图片
					// The trade number is sent as the query's settleBatchNo value.
					settleListQuery(tradeNo, 1);
				}
				
			}else{
				tradeStatusText.setText("交易失败");
				signaturePromptText.setVisibility(View.INVISIBLE);//隐藏文字
				signature.setVisibility(View.INVISIBLE);
			}		
			// No-card trades fetch the picture whatever their status; if none arrives, the
			// SignatureToast branch hides the whole signature area.
			if("noCardSales".equals(tradeType) || "noCardVoid".equals(tradeType)){
				Log.e(TAG,"onCreate(),noCardSales || noCardVoid");
				downloadPicture(tradeNo);
			}
			
		}else{
			// Without a trade number there is nothing to look up, so the user is prompted to sign;
			// otherwise commitThread loads the picture and then the details.
			if(tradeNo==null || "".equals(tradeNo)){
				signaturePromptText.setText(getResources().getString(R.string.sign_confirmation));
				signature.setVisibility(View.VISIBLE);
			}else{
				commitThread();
			}

		}
		/*
		*无卡支付界面,无银行卡布局
		*
		**/
		if("noCardSales".equals(tradeType) || "noCardVoid".equals(tradeType)||"wxSales".equals(tradeType)||
				"wxRefund".equals(tradeType)){
			bankCardNoLayout.setVisibility(View.GONE);//隐藏
		}
		
		
		// Created on the main thread, so its messages are handled there and it may touch views.
		UiHandler=new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case SignatureToast:
				{
					Log.e(TAG,"UiHandler,case SignatureToast:");
					Log.e(TAG,"UiHandler,case SignatureToast:signatureBitmap == "+signatureBitmap);
					// A decoded signature replaces the prompt text and hides the sign link; with
					// no bitmap, only no-card trades remove the signature area.
					if(signatureBitmap!=null){
						signaturePromptText.setText(getResources().getString(R.string.trade_details_text));
						signature.setVisibility(View.INVISIBLE);
						signatureImage.setImageBitmap(signatureBitmap);
					}else{
						if(signatureBitmap==null && 
								(noCardSales.equals(tradeType) || noCardVoid.equals(tradeType))){
							runOnUiThread(INVISIBLE);//隐藏电子签名
						}
					}
				}	
					break;
				// Re-renders everything from the statics the query thread wrote; it is sent once
				// per transList element, so the views show whatever the statics hold when each
				// message is handled.
				case updateView:
					merchantName.setText(MerchantInformationActivity.merchantName);
					merchantNumber.setText(merNo);
					terminalNumber.setText(terNo);
					bankCardNoText.setText(bankCardNo);
					tradeTypeText.setText(tradeTypeName);//交易类型
					tradeNumber.setText(tradeNo);//交易号
					tradeTime.setText(tradeDate);//交易时间
					referenceNoText.setText(referenceNo);
					authNoText.setText(authNo);//授权码
					tradeAmountText.setText(tradeAmount+"元");//交易金额
					
					// When the screen came from the list, the list entry's bank, card, voucher,
					// auth and batch values replace those from the query response before the empty
					// checks run.
					if(-1!=position) bankName=tradeInfoList.get(position).bankName;//银行名称
					if(bankName==null || "".equals(bankName)){
						
						card_issuers_layout.setVisibility(View.GONE);
					}else{
						cardIssuersText.setText(bankName);
					}
					if(-1!=position) bankCardNo=tradeInfoList.get(position).cardNo;//银行卡号
					if(bankCardNo==null || "".equals(bankCardNo)){
						bankCardNoLayout.setVisibility(View.GONE);
					}else{
						bankCardNoText.setText(bankCardNo);
					}
					if(-1!=position) posNo=tradeInfoList.get(position).posNo;
					if(posNo==null || "".equals(posNo)){
						voucher_no_layout.setVisibility(View.GONE);
					}else{
						voucher_No.setText(posNo);
					}
					if(-1!=position) authNo=tradeInfoList.get(position).autoCode;
					if(authNo==null || "".equals(authNo)){
						auth_no_layout.setVisibility(View.GONE);
					}else{
						authNoText.setText(authNo);
					}
					if(-1!=position) batchNo=tradeInfoList.get(position).batchNo;
					if(batchNo==null || "".equals(batchNo)){
						batch_number_layout.setVisibility(View.GONE);
					}else{
						batchNumber.setText(batchNo);
					}
					if("00".equals(tradeStatus)){
						tradeStatusText.setText("交易成功");
					}else{
						tradeStatusText.setText("交易失败");
					}
					if("noCardSales".equals(tradeType) || "noCardVoid".equals(tradeType)){
						Log.e(TAG,"case updateView:noCardPayType");
						runOnUiThread(INVISIBLE);//隐藏电子签名
					}
				
					Log.e(TAG,"UiHandler, case updateView:");
					break;
				default:
					break;
				}
			};
		};
		ownUiHandler=UiHandler;
	}
	
	/**
	 * Overload of Activity.runOnUiThread(Runnable) that takes a type code; when called on the main
	 * thread the Runnable runs at once. GONE removes the signature layout from the layout space.
	 */
	public void runOnUiThread(final int type){
	  super.runOnUiThread(new Runnable() {
		
		@Override
		public void run() {
			switch (type) {
			case INVISIBLE:
				signatureLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			
		}
	});
	}
	
	//先下载电子签名图片,下一轮再查询交易详情并停止定时器
	public void commitThread(){
		// Each call makes a new Timer and resets tag. The first tick comes after 50 ms and runs
		// downloadPicture, setting tag to 2. The next tick, at about 1050 ms, runs the query and
		// stops.
		time1=new Timer();
		tag=1;
	
			 time1.schedule(new TimerTask() {
				
				@Override
				public void run() {
					Log.e(TAG,"run(),tag == "+tag);
					if(2==tag){
						settleListQuery(tradeNo, 1);
						Log.e(TAG,"run(),downloadPicture(tradeNo); tag == "+tag);
						// time1.cancel() ends the Timer thread and cancel() ends this task, so the
						// query is sent only once.
						time1.cancel();
						cancel();
						Log.e(TAG,"run(),cancel(); tag == "+tag);
					}else if(1==tag){
						downloadPicture(tradeNo);
						tag++;
					}
				}
			}, 50,1*1000);
		}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e(TAG,"onStart()");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Shows a signature that was already decoded, e.g. from the intent extra. UiHandler is set
		// in onCreate, which runs before onResume.
		if(signatureBitmap!=null){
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
		// Drops queued messages for this instance. If UiHandler is still ours, it becomes a plain
		// Handler, whose default handleMessage does nothing, so later worker replies are ignored.
		ownUiHandler.removeCallbacksAndMessages(null);
		if(UiHandler==ownUiHandler){
			UiHandler=new Handler();
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id:
			finish();
			break;
		case R.id.revocation_text_id:
			Intent intent = new Intent(new Intent(this, TradeMainActivity.class));
			// tradeAmount must parse as a number here; Double.valueOf throws on text such as an
			// empty string.
			intent.putExtra("amount", Double.valueOf(tradeAmount));
			((PosApplication)getApplicationContext()).setOperType(1);       
			startActivity(intent);
			break;
		case R.id.signature_text:
			//文字电子签名
			//传签名图片的交易订单号过去
			Intent intent1=new Intent(new Intent(this, SignatureActivity.class));
			// SignatureActivity receives this trade number and activityTag 2; its result is only
			// logged in onActivityResult.
			intent1.putExtra("trade_number", tradeNo);
			intent1.putExtra("activityTag", 2);
			startActivityForResult(intent1, 0);
			
			break;
		default:
			break;
		}
	}
	
	/*
	 * 通用请求函数
	 * 
	 * */
	public boolean settleListQuery(final String settleBatchNo,int type){
	
		String uri="https://gateway.example/mpos/api/transmgr/getSettleTransList";
		// Built on the caller's thread but sent on the worker thread below.
		HttpPost httpPost=new HttpPost(uri);
		
		new Thread(new Runnable() {
			public void run() {
				HttpResponse httpResponse;
				HttpEntity entity;
				try {
					
					List<NameValuePair> nvps= new ArrayList<NameValuePair>();
					Log.e(TAG,"settleListQuery(),settleBatchNo == "+settleBatchNo);

					nvps.add(new BasicNameValuePair("userName",PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo",PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord",PosApplication.password));
					nvps.add(new BasicNameValuePair("merNo",PosApplication.merNo));
					nvps.add(new BasicNameValuePair("terNo",PosApplication.terminalNo));
					nvps.add(new BasicNameValuePair("settleBatchNo",settleBatchNo));
					
					httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));	
					
					httpResponse=PosApplication.getNewHttpClient().execute(httpPost);
					
					int code=httpResponse.getStatusLine().getStatusCode();
					Log.e(TAG,"settleListQuery(),code == "+code);
					// Only HTTP 200 is parsed; any other status is logged and nothing is posted to
					// the UI.
					if(code==200){
						 entity=httpResponse.getEntity();
						 String receivedData=EntityUtils.toString(entity);
							 JSONObject jsonObj=new JSONObject(receivedData);
						
							//判断是否为空
							if(!jsonObj.isNull("total")){	
								total=jsonObj.getInt("total");
								Log.e(TAG,"settleListQuery(),jsonObj.getInt(total) == "+total);
							}
							Log.e(TAG,"settleListQuery(),total == "+total);
							if(!jsonObj.isNull("terNo")){		
								
								terNo=jsonObj.getString("terNo");
								Log.e(TAG,"settleListQuery(),terNo == "+terNo);
							}
							if(!jsonObj.isNull("merNo")){		
								
								merNo=jsonObj.getString("merNo");
								Log.e(TAG,"settleListQuery(),merNo == "+merNo);
							}
							if(!jsonObj.isNull("settleBatchNo")){
								batchNo=jsonObj.getString("settleBatchNo");
								Log.e(TAG,"settleListQuery(),batchNo == "+batchNo);
							}
							if(!jsonObj.isNull("transType")){
								
								tradeType=jsonObj.getString("transType");
								Log.e(TAG,"settleListQuery(),tradeType == "+tradeType);
							}
							
							
							if(!jsonObj.isNull("tradeNo")){
								tradeNo=jsonObj.getString("tradeNo");
								Log.e(TAG,"settleListQuery(),tradeNo == "+tradeNo);
							}
							if(!jsonObj.isNull("relNo")){
								referenceNo=jsonObj.getString("relNo");
								Log.e(TAG,"settleListQuery(),referenceNo == "+referenceNo);
							}
							if(!jsonObj.isNull("tradeNo")){
								tradeNo=jsonObj.getString("tradeNo");
								Log.e(TAG,"settleListQuery(),tradeNo == "+tradeNo);
							}
					
							
							// transList is read only for a positive total. A JSON error in any
							// element, such as a missing top-level respCode, ends the loop through
							// the general catch.
							if(total!=0 && total>0){
								
								JSONArray tradeList=(JSONArray)jsonObj.getJSONArray("transList");
								
								for(int i=0;i<tradeList.length();i++){
									
									PosApplication.TradeListInfo tradeListInfo=new PosApplication.TradeListInfo();//交易流水类
									JSONObject dataValue=tradeList.getJSONObject(i);
									respCode=jsonObj.getString("respCode");
									Log.e(TAG,"settleListQuery(),respCode 1== "+respCode);
									// Each element's own respCode becomes the trade status that
									// updateView compares with "00".
									tradeStatus=dataValue.getString("respCode");
									Log.e(TAG,"settleListQuery(),tradeStatus == "+tradeStatus);
									if(!jsonObj.isNull("transType")){
										tradeType=jsonObj.getString("transType");
										Log.e(TAG,"settleListQuery(),tradeType == "+tradeType);
									}
									if(!dataValue.isNull("transTypeName")){
										tradeTypeName=dataValue.getString("transTypeName");
										Log.e(TAG,"settleListQuery(),tradeTypeName == "+tradeTypeName);
									}
									if(!dataValue.isNull("merNo")){
									
										merNo=dataValue.getString("merNo");
										Log.e(TAG,"settleListQuery(),merNo == "+merNo);
									}
									if(!dataValue.isNull("terNo")){
									
										terNo=dataValue.getString("terNo");
										Log.e(TAG,"settleListQuery(),terNo == "+terNo);
									}
									if(!dataValue.isNull("tradeNo")){
										tradeNo=dataValue.getString("tradeNo");
										Log.e(TAG,"settleListQuery(),tradeNo == "+tradeNo);
										
									}
									if(!dataValue.isNull("relNo")){
										referenceNo=dataValue.getString("relNo");
										Log.e(TAG,"settleListQuery(),referenceNo == "+referenceNo);
									}
									if(!dataValue.isNull("cardType")){
										cardType=dataValue.getString("cardType");//卡种
										Log.e(TAG,"settleListQuery(),cardType == "+cardType);
										
									}
									// Masks cards of 6 or more digits: "6222021234567890" becomes
									// "6222 02** ***** 7890" (first four, a space, digits 5–6, a
									// fixed mask, last four). Shorter numbers are kept unchanged.
									if(!dataValue.isNull("cardNo")){
										bankCardNo=dataValue.getString("cardNo");
										if(bankCardNo==null || "".equals(bankCardNo)){
											bankCardNo="";
											tradeListInfo.cardNo=bankCardNo;
										}else{
											if(bankCardNo.length()>=6){
												bankCardNo=new StringBuilder(bankCardNo.substring(0, 4)).append(" ").append(bankCardNo.substring(4, 6)).append("** ***** ").append(bankCardNo.substring(bankCardNo.length()-4, bankCardNo.length())).toString();
												
											}
										}
									}else{
										bankCardNo="";
										tradeListInfo.cardNo=bankCardNo;
									}
									
									if(!dataValue.isNull("cardName")){
										cardName=dataValue.getString("cardName");
										Log.e(TAG,"settleListQuery(),cardName == "+cardName);
									}
									if(!dataValue.isNull("bankName")){//不为空
										bankName=dataValue.getString("bankName");
									}			
									if(!dataValue.isNull("transAmount")){
										tradeAmount=dataValue.getString("transAmount");
										tradeAmount=PosApplication.format(tradeAmount);
										Log.e(TAG,"settleListQuery(),tradeAmount == "+tradeAmount);
									}
									
									if(!dataValue.isNull("settleDate")){
										settleDate=dataValue.getString("settleDate");
										Log.i(TAG,"settleListQuery(),settleDate == "+settleDate);
									}
									if(!dataValue.isNull("transDate")){
										tradeDate=dataValue.getString("transDate");
										Log.i(TAG,"settleListQuery(),tradeDate 1 == "+tradeDate);
										// Drops the last two characters of the date text; text
										// shorter than two characters throws and ends parsing via
										// the general catch.
										tradeDate=tradeDate.substring(0, tradeDate.length()-2);
										Log.i(TAG,"settleListQuery(),tradeDate 2 == "+tradeDate);
									}
									if(!dataValue.isNull("batchNo")){
										batchNo=dataValue.getString("batchNo");
										
									}
									if(!dataValue.isNull("posNo")){
										posNo=dataValue.getString("posNo");
										
									}
									if(!dataValue.isNull("autoCode")){
										authNo=dataValue.getString("autoCode");
										Log.e(TAG,"settleListQuery(),authNo == "+authNo);
									}

									// Sent per element, so with several elements the statics are
									// overwritten each round, and the screen ends up with the last
									// element's values.
									UiHandler.sendEmptyMessage(updateView);
								}
							}
		
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG,"settleListQuery(),ClientProtocolException e == "+e);
				} catch (IOException e) {
					Log.e(TAG,"settleListQuery(),IOException e == "+e);
					// A network failure also posts SignatureToast, which then shows or hides the
					// signature area based on the current bitmap.
					ToastString=getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(SignatureToast);
				} catch (Exception e) {
					Log.e(TAG,"settleListQuery(),Exception e == "+e);
				}
			}
		}).start();
		return true;
	}

	/*
	 * 下载图片,显示电子签名
	 * 
	 * */
	private boolean downloadPicture(final String tradeNo){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpResponse httpResponse;
				HttpEntity entity;
				try {
					String uri="https://gateway.example/mpos/api/basemgr/downLoadPic";
					HttpPost httpPost=new HttpPost(uri);
					
					List<NameValuePair> nvps= new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName",PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo",PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord",PosApplication.password));
					nvps.add(new BasicNameValuePair("picExtName","png"));
					nvps.add(new BasicNameValuePair("picType","orderSign"));
					nvps.add(new BasicNameValuePair("picBuffer",pictureString));//图片字符串
					nvps.add(new BasicNameValuePair("tradeNo",tradeNo));//订单号
					Log.e(TAG,"downloadPicture(),tradeNo == "+tradeNo);
					
					httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));	
					
					httpResponse=PosApplication.getNewHttpClient().execute(httpPost);
					
					int code=httpResponse.getStatusLine().getStatusCode();
					Log.e(TAG,"downloadPicture(),code == "+code);
					if(code==200){
						entity=httpResponse.getEntity();
						String receivedData=EntityUtils.toString(entity);
						 JSONObject jsonObj=new JSONObject(receivedData);
						 // respCode and respDesc must both be present; if either is missing,
						 // getString throws and the general catch skips the UI message.
						 String respCode=jsonObj.getString("respCode");
						 Log.e(TAG,"downloadPicture(),respCode == "+respCode);
						 String respDesc=jsonObj.getString("respDesc");
						 Log.e(TAG,"downloadPicture(),respDesc == "+respDesc);
							 					
						 // Both branches post SignatureToast, so the handler decides whether to
						 // show the decoded image or hide the signature area.
						 if(!jsonObj.isNull("picBuffer")){
							 String picBuffer=jsonObj.getString("picBuffer");
							 signatureBitmap=stringtoBitmap(picBuffer);
							 UiHandler.sendEmptyMessage(SignatureToast);
						 }else{
							 UiHandler.sendEmptyMessage(SignatureToast);
						 }	
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG,"downloadPicture(),ClientProtocolException e == "+e);
				} catch (IOException e) {
					Log.e(TAG,"downloadPicture(),IOException e == "+e);
					ToastString=getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(SignatureToast);
				} catch (Exception e) {
					Log.e(TAG,"downloadPicture(),Exception e == "+e);
				}
				Log.e(TAG,"Thread run(),downloadPicture();");
			}
		}).start();
		
		return true;
	}
	
	
	//字符串转换成图片,电子签名
	public Bitmap stringtoBitmap(String string){
		
	Bitmap bitmap=null;
		if(null != string && !"".equals(string)){
			try { 
				byte[] bitmapArray;
				 bitmapArray=Base64.decode(string, Base64.DEFAULT);
				 bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
		return bitmap;
	}

	/**
	 * Shows a pressed colour while touched and restores it on release or cancel; returning false
	 * lets the click listener still get the tap.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (v.getId()) {
		case R.id.signature_text:
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				signature.setTextColor(getResources().getColor(R.color.gray));
				break;
			case MotionEvent.ACTION_UP:
				signature.setTextColor(getResources().getColor(R.color.black));
				break;
			case MotionEvent.ACTION_CANCEL:
				signature.setTextColor(getResources().getColor(R.color.black));
				break;
			}
			break;
		case R.id.revocation_text_id:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				revocationText.setTextColor(getResources().getColor(R.color.gray));
				break;
			case MotionEvent.ACTION_UP:
				revocationText.setTextColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				revocationText.setTextColor(getResources().getColor(R.color.white));
				break;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Only logs the result; a signature decoded earlier is shown again by onResume when
	 * signatureBitmap is non-null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG,"onActivityResult(), requestCode is"
				+" "+requestCode+"; resultCode is "+resultCode);
	}
}
