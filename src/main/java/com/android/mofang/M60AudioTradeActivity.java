/*
 * Drives one card transaction on an audio-connected card reader. It connects through Controler,
 * reads a magnetic stripe or runs EMV on a chip card, and asks for a PIN. It then builds an ISO
 * 8583 request, has the reader compute its MAC, sends it with ISO8583Utils and opens a result
 * screen. mposApp.getOperType() selects the operation at every step: 0 for a sale, 1 for a void of
 * an earlier trade and 4 for a balance query. Network and reader calls run on background threads,
 * which reach the screen through the static activity field and post UI changes with runOnUiThread.
 * A 60-second TimeCount runs while a request is outstanding.
 */
package com.android.mofang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.BINARY;
import com.android.hst.iso8583.ICDATA;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLBCD;
import com.android.hst.iso8583.LLLASCII;
import com.android.hst.iso8583.LLLBCD;
import com.android.hst.iso8583.LLLVar;
import com.android.hst.ndl.TransConst;
import com.android.hst.resources.BluetoothImpl;
import com.android.hst.view.PasswordEditText;
import com.android.yishua.R;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.CommEnum.ECASHPERMIT;
import com.mf.mpos.pub.CommEnum.EMVEXECTYPE;
import com.mf.mpos.pub.CommEnum.FORCEONLINE;
import com.mf.mpos.pub.CommEnum.KEYINDEX;
import com.mf.mpos.pub.CommEnum.MACALG;
import com.mf.mpos.pub.CommEnum.OPENCARDTYPE;
import com.mf.mpos.pub.CommEnum.PANMASK;
import com.mf.mpos.pub.CommEnum.READCARDTRACK;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;
import com.mf.mpos.pub.CommEnum.WORKKEYTYPE;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.newland.mtype.util.ISOUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

/**
 * Most state lives in fields because the card, PIN and network steps run on separate threads and
 * dialog callbacks. The static fields let those threads and the TimeCount reach the current
 * instance and its flags.
 */
@SuppressLint({ "SimpleDateFormat", "CutPasteId", "DefaultLocale", "HandlerLeak" })
public class M60AudioTradeActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {

	private static final String TAG = "M60AudioTradeActivity";
	// The Message.what value UiHandler reacts to: it dismisses the countdown dialog and toasts
	// ToastString. ToastString must therefore be written before the message is sent.
	public static final int ToastShow = 1;
	// Created in onCreate on the main thread. The PIN threads send ToastShow to it from the
	// background to get a toast on the main thread.
	public static Handler UiHandler;
	// The current instance, set in onCreate and cleared in onDestroy. Background threads and
	// TimeCount call through it to start activities and post UI updates.
	private static M60AudioTradeActivity activity;
	// Holds the intent's yuan value only briefly: onCreate and connectDevice overwrite it with the
	// amount in cents, e.g. 12.5 becomes 1250.0, which the sale requests send in field 4.
	private static double tradeAmount;
	// Two-decimal text of the amount, e.g. "12.50". The void paths treat "0.00" as "no amount
	// passed in" and then fetch a list of voidable trades from the server.
	private static String amount = "";
	// Read by tradeQuery, together with posNo and the current month and day, to build its field
	// 61.
	public static String batchNO = "";
	public static String posNo = "";
	// Text shown by the UiHandler toast; every sender writes it just before sending ToastShow.
	public static String ToastString = "";

	private static int selectedIndex = -1;// 多条交易选择的编号
	// Set by the buttons of buildAlertDialog: 1 for confirm, 0 for cancel. onCreate resets it to
	// -1.
	public static int isTrade = -1;
	public static boolean isTrading = false;//交易中
	// Reset by loadKey when key import fails with an ISOException, after it disconnects the
	// reader.
	public static boolean isConnected = false;
	private static boolean waitInputPassword = false;//等待输入密码

	private Context context;
	private Button backBtn;
	private ProgressBar progressBar;
	// Assigned only in the operation type 4 branch of onCreate; balanceQueryPrompt writes to it.
	private TextView deviceConnectStauts;
	// Status line written by appendInteractiveInfoAndShow for tags 1 and 2 and cleared for tag 0.
	private TextView StautsPrompt;
	private TextView checkBalancePromptText;
	private TextView titleText;
	// Normally shows the currency symbol. Tag 0 messages and the balance-query start replace it
	// with prompt text at a smaller size.
	private TextView rmb_symbol;
	private TextView amountText;
	private TextView amountValue;

	private ImageView deviceImage;
	// The launching intent, reused for every result screen: its class name and flags are rewritten
	// before each startActivity, so it still carries the original extras such as amount.
	private Intent intent;
	private PosApplication mposApp;

	// Kept in a field so the OK button of the "nothing to void" dialog can dismiss it.
	private Dialog message_dialog;

	// Created empty in onCreate; TimeCount.onTick fills in the remaining seconds and shows it, and
	// the completion paths dismiss it.
	public AlertDialog countdownDialog; 
	// 60 s countdown started when a request is built and cancelled when the request completes or
	// fails.
	public TimeCount timeCount;

	// Appended to 交易失败 in the failure status; each send path resets it to empty first.
	private String promptInformation = "";
	// Data of the trade being voided, copied from the chosen server list entry or from
	// TransactionDetailsActivity. It is sent in fields 37, 38, 41, 42 and 61 and the amount in
	// field 4.
	private String oriPosNo = "";
	private String oriBatchNO = "";
	private String tradeNo = "";

	private String transAmount = "";//交易金额 
	private String oriAutoCode = "";//原始授权码
	private String merchantNo = "";
	private String merchantTerNo = "";
	private String cancellationAmount = "";//选择要撤销的交易金额

	// Details of the trade picked from the void list, keyed by posNo, batchNo, tradeNo,
	// transAmount, autoCode, merNo and terNo.
	private Map<String,String> tranInfo = null;
	
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	// Shared by both PIN dialogs. It holds the digits typed in and is replaced by the reader's hex
	// PIN block once CalPin succeeds; an empty value means no PIN.
	private String pin = "";

	// Reads the amount and sets up the views for the current operation type. It then creates the
	// countdown objects and starts the device thread that runs the whole card sequence.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		setContentView(R.layout.trade_layout);

		// Published before the device thread starts, since that thread calls through activity.
		activity = this;
		context = this;
		mposApp = (PosApplication) getApplication();
		isTrade = -1;
		// Cleared so the send steps, which check this flag before sending, go ahead. onDestroy and
		// the cancel button of either PIN dialog set it again.
		MainMenuActivity.isCancelTrade = false;
		
		BluetoothImpl.isConnected = false;

		intent = getIntent();
		// The caller must supply a double extra named "amount"; a missing one reads as 0.0 and is
		// treated like a void without an amount.
		tradeAmount = intent.getExtras().getDouble("amount");
		DecimalFormat df = new DecimalFormat("0.00");
		// DecimalFormat rounds half-even to two places, e.g. 12.5 → "12.50", 0.125 → "0.12" and 0
		// → "0.00".
		amount = df.format(tradeAmount).toString();

		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
		deviceImage = (ImageView) findViewById(R.id.device_icon_id);
		deviceImage.setBackgroundResource(R.drawable.audio_device_icon);
		StautsPrompt = (TextView) findViewById(R.id.connect_status_id);
		checkBalancePromptText = (TextView) findViewById(R.id.check_balance_prompt_id);
		checkBalancePromptText.setVisibility(View.GONE);
		titleText = (TextView) findViewById(R.id.title_text_id);

		rmb_symbol = (TextView) findViewById(R.id.rmb_symbol);
		amountText = (TextView) findViewById(R.id.amount_text);
		amountText.setVisibility(View.INVISIBLE);
		amountValue = (TextView) findViewById(R.id.amountValue);
		amountValue.setOnTouchListener(this);
		amountValue.setText(amount + "元");
		Log.e(TAG, "onCreate(),mposApp.getOperType() == " + mposApp.getOperType());
		
		// Types 1 and 3 get the void title. The amount is shown only when one was passed in,
		// because "0.00" means the trade will be picked from a list after the card is read.
		if(1 == mposApp.getOperType() || 3 == mposApp.getOperType()){
			titleText.setText("撤销交易");
			amountText.setVisibility(View.INVISIBLE);
			rmb_symbol.setTextSize(30);
			rmb_symbol.setText("￥");
			if(!"0.00".equals(amount)){
				amountValue.setVisibility(View.VISIBLE);
				amountValue.setText(amount+"元");
			}else{
				amountValue.setVisibility(View.GONE);
			}
		}else{
			amountValue.setText(amount + "元");
		}
		
		// Balance query: there is nothing to charge, so the amount is hidden and the symbol area
		// shows a connect prompt until a balance arrives.
		if(4 == mposApp.getOperType()){
			deviceConnectStauts = (TextView) findViewById(R.id.connect_status_id);
			PosApplication.ToastString = context.getResources().getString(R.string.transaction_failure_prompted);
			PosApplication.reasonMessage = "";
			amountValue.setOnTouchListener(this);
			amountValue.setText("");
			titleText.setText("余额查询");
			amountText.setVisibility(View.INVISIBLE);
			amountValue.setVisibility(View.GONE);
			rmb_symbol.setTextSize(22);
			rmb_symbol.setText("请先连接设备");

			backBtn = (Button) findViewById(R.id.back_btn_id);
			backBtn.setOnClickListener(this);
			progressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
		}
		
		// Must exist before any request starts, because TimeCount.onTick writes to it without a
		// null check.
		countdownDialog = new AlertDialog.Builder(this).create();
		// 60 000 ms in total with a tick every 1 000 ms, so the dialog counts down in whole
		// seconds.
		timeCount = new TimeCount(60 * 1000, 1 * 1000);
		
		// Cents are taken from the formatted string so they match what the screen shows: "12.50"
		// gives 1250.0.
		tradeAmount = Double.valueOf(amount) * 100;
		// The thread starts before UiHandler is assigned below; the handler is first needed only
		// after PIN entry, which happens later.
		connectDeviceThread();
		
		// Created on the main thread, so its messages run there. It is the only handler for
		// ToastShow.
		UiHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ToastShow:
					Log.e(TAG, "case ToastShow:");
					if(countdownDialog != null){
						countdownDialog.dismiss();
					}			
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		// Shows the audio-connection notice once; clearing the application flag stops later
		// screens from repeating it.
		if(PosApplication.connectionMeansPrompt){
			Toast.makeText(context, "当前的连接方式为音频连接！", Toast.LENGTH_SHORT).show();
			PosApplication.connectionMeansPrompt = false;
		}
	}

	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart()");
	}

	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");
	}

	// Disconnects the reader, marks the trade cancelled so workers that have not sent yet divert
	// to the failure screen, stops the countdown and drops the static reference.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Controler.disconnectPos();
		waitInputPassword = false;
		// Worker threads that have not yet sent their request see this flag and open the failure
		// screen instead of sending.
		MainMenuActivity.isCancelTrade = true;
		if (timeCount != null) {
			timeCount.cancel();
		}
		if(countdownDialog != null && countdownDialog.isShowing()){
			countdownDialog.dismiss();
		}
		activity = null;
	}

	// Runs connectDevice off the main thread because the Controler and network calls block. Any
	// exception other than an interrupt shows 交易处理异常 in the status line.
	protected void connectDeviceThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					connectDevice("",true);
					Thread.sleep(1000);
					Log.e(TAG, "connectDeviceThread()");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
					appendInteractiveInfoAndShow("交易处理异常", 1);
				}
			}
		}).start();
	}	
	
	// Runs the card-reading sequence for the audio reader. It connects, imports keys once, opens
	// the reader for a swipe or chip, then hands the card data to startSwipTransfer or
	// startIcCardTransfer. It does nothing unless the mode is AUDIO, and with show false it
	// connects without reading a card.
	private void connectDevice(String audioconnectinfo, boolean show) throws Exception {
		appendInteractiveInfoAndShow("设备连接中...", 2);
		// A reader left connected from an earlier session is reset before connecting again.
		if(Controler.posConnected())
		{
			Controler.ResetPos();
		}
		
		if(CONNECTMODE.AUDIO == Controler.GetMode())
		{
			// audioconnectinfo is passed through unchanged; connectDeviceThread passes an empty
			// string.
			ConnectPosResult connectPosResult=Controler.connectPos(audioconnectinfo);
			if(show)
			{
				//show connect result
				if(connectPosResult.bConnected)
				{
					appendInteractiveInfoAndShow("设备连接成功", 2);
					
					// The flag persists in preferences, so keys are imported only until loadKey
					// records a successful load.
					PosApplication.isLoadKey = PosApplication.mainPrefers.getBoolean("load_MPOS_Key", false);
					Log.e(TAG, "connectDevice(), PosApplication.isLoadKey == " + PosApplication.isLoadKey);
					if(!PosApplication.isLoadKey){//如果还没有导入过密钥，自动去导入密钥
						loadKey();
					}
					
					// Status is set before OpenCardReader, which waits for the card.
					activity.appendInteractiveInfoAndShow("请刷卡或者插入IC卡", 2);
					
					tradeAmount=Double.valueOf(amount)*100;
					// The amount is rounded to whole cents for the reader, e.g. 1250.0 → 1250.
					// COMBINED lets this one call accept either a swipe or a chip.
					OpenCardReaderResult openCardReaderResult=Controler.OpenCardReader("消费", Math.round(tradeAmount), 60, OPENCARDTYPE.COMBINED, "");
					if(openCardReaderResult.commResult.equals(COMMRET.NOERROR))
					{
						String cardtype=openCardReaderResult.cardType.toDisplayName();
						// Only MAGCARD and ICCARD are handled. Any other card type, or an open
						// that fails, ends the method with the last status message left on screen.
						if(openCardReaderResult.cardType== SWIPECARDTYPE.MAGCARD)
						{
							//read magcard
							Log.e(TAG, "connectDevice(), 正在读取磁条卡信息");
							activity.appendInteractiveInfoAndShow("正在读取磁条卡信息", 2);
							// Tracks are read unmasked because the full track 2 goes into field 35
							// and the card number is cut from it.
							ReadMagcardResult readMagcardResult=Controler.ReadMagcard(READCARDTRACK.COMBINED_N, PANMASK.NOMASK);
							if(readMagcardResult.commResult.equals(COMMRET.NOERROR))
							{
								// Returns after scheduling the PIN dialog (and, for a void, the
								// trade list); the request itself is sent later from the dialog's
								// thread.
								startSwipTransfer(readMagcardResult);
								
								String serviceCode = new String();
								for(int i = 0;i < 3;i++){
									serviceCode += String.format("%02x", readMagcardResult.serviceCode[i]);
								}
								return;
							}
						}
						else if(openCardReaderResult.cardType.equals(SWIPECARDTYPE.ICCARD))
						{
							// ic card, start emv
							activity.appendInteractiveInfoAndShow("开启emv...", 2);
							
							// Runs the full EMV flow with online forced; the TLV data it produces
							// later goes into field 55.
							StartEmvResult resultStart = Controler.StartEmv(1000, 0, TRANSTYPE.FUNC_SALE, ECASHPERMIT.FORBIT, EMVEXECTYPE.FULL, FORCEONLINE.YES);
							if(resultStart.commResult.equals(COMMRET.NOERROR))
							{
								// SUCC, ONLINE and ACCEPT all continue to the online request. Any
								// other outcome skips it, and EndEmv is then not called.
								if(resultStart.execResult.equals(STARTEMVRESULT.SUCC)||resultStart.execResult.equals(STARTEMVRESULT.ONLINE)||resultStart.execResult.equals(STARTEMVRESULT.ACCEPT))
								{
									// get data
									activity.appendInteractiveInfoAndShow("正在获取emv数据...", 2);
									
									// Supplies track 2, expiry, PAN sequence number and TLV data,
									// which IcCardSendMessageData copies into the request.
									GetEmvDataResult getResult = Controler.GetEmvData(TRANSTYPE.FUNC_SALE,true);
									if(getResult.commResult.equals(COMMRET.NOERROR))
									{
										String pan = getResult.pan;
										
										//start IC card transfer
										startIcCardTransfer(getResult);
									}
									// startIcCardTransfer only posts dialogs and returns. EMV is
									// therefore ended here before the PIN is entered and before
									// the request is sent.
									Controler.EndEmv();
								}

							}
							else
							{
								String s1 = "出现异常" + resultStart.commResult.name();
							}
						}

					}
				}
				else
				{
					// No retry follows in this method; the status stays until the screen is left.
					appendInteractiveInfoAndShow("连接失败，请插入设备", 2);
				}
			}

		}	
	}
	/**
	 * 验证密码
	 */
	public String doPinInputForIC(final GetEmvDataResult emvDataResult, final String cardNo){
		// Posts the PIN dialog to the main thread and returns at once. The dialog's OK starts a
		// thread that checks the length, has the reader encrypt the PIN against cardNo and calls
		// IcCardSendMessageData for types 0, 1 and 4. The return value is whatever pin held at
		// call time, not the new entry; the shown callers ignore it.
		waitInputPassword = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				appendInteractiveInfoAndShow("请输入密码", 2);		
				LayoutInflater layoutInflater = LayoutInflater.from(M60AudioTradeActivity.this);
				final View DialogView = layoutInflater.inflate(R.layout.pin_dialog, null);
				final PasswordEditText pinEdit =(PasswordEditText) DialogView.findViewById(R.id.dialog_backup_edit);
				pinEdit.requestFocus();
                pinEdit.setFocusable(true);
                pinEdit.setFocusableInTouchMode(true);
				final AlertDialog dlg = new AlertDialog.Builder(M60AudioTradeActivity.this)
				        .setTitle("请输入密码")
				        .setView(DialogView)
				        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {				 
				            public void onClick(DialogInterface dialog, int which) { 
				                dialog.dismiss();	
				                new Thread(new Runnable() {
									@Override
									public void run() {
										try{
											// An empty entry is allowed and means no PIN; any
											// length other than 6 is rejected. For example,
											// "12345" only toasts and updates the status, and no
											// request is sent.
											pin = pinEdit.getEditNumber();
											if(!"".equals(pin) && pin.length() != 6){
												ToastString = "密码长度不正确，请输入6位数密码";					
												UiHandler.sendEmptyMessage(ToastShow);
												
												appendInteractiveInfoAndShow("密码长度不正确，请输入6位数密码", 2);
												
											}else{												
												if(!"".equals(pin)){//输入了密码						
													// The reader builds the PIN block from the digits
													// and the card number. Its bytes replace pin as a
													// hex string, which becomes field 52.
													CalPinResult result=Controler.CalPin(pin.getBytes(), cardNo);
													if(result.commResult==COMMRET.NOERROR)
													{
														pin = ISOUtils.hexString(result.pinBlock);
													}
													else
													{
														// Caught below and shown as pin加密失败 followed by the
														// reader's error name.
														throw new Exception(result.commResult.name());
													}
												}
												waitInputPassword = false;
												
												// All three branches call the same method, which
												// branches on the type again; types other than 0, 1
												// and 4 send nothing.
												if(mposApp.getOperType() == 0){//交易
													IcCardSendMessageData(emvDataResult, cardNo, pin);
												}
												else if(1 == mposApp.getOperType()){
													IcCardSendMessageData(emvDataResult, cardNo, pin);
												}else if(4 == mposApp.getOperType()){	//余额查询
													IcCardSendMessageData(emvDataResult, cardNo, pin);
												}
											}
                                        }catch(Exception e){
                                        	appendInteractiveInfoAndShow("pin加密失败！"+e.getMessage(), 2);	
											waitInputPassword = false;
                                        }
									}
								}).start();
			                    
				            }
				        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						// Cancelling marks the trade cancelled and opens the failure screen with a
						// cancellation reason, reusing the launch intent.
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							if (isTrading) {
								isTrading = false;							
							}
							waitInputPassword = false;
							MainMenuActivity.isCancelTrade = true;
							appendInteractiveInfoAndShow("您取消了密码输入", 2);
							if(MainMenuActivity.isCancelTrade){
								PosApplication.reasonMessage = "用户已取消交易";
								intent.setClassName(getPackageName(),
										"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
								intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
								startActivity(intent);
							}
						}
				}).create();
				dlg.show();
			}
		});
		// Runs right after posting the dialog, before the user has answered.
		if(isTrading){
			appendInteractiveInfoAndShow("操作进行中...", 2);
		}
		return pin;
	}
	
	/**
	 * 取交易类型,根据不同交易类型进行不同处理，发送不同报文类型，消费与查询操作不同
	 * @param swipRslt
	 */
	public void startIcCardTransfer(final GetEmvDataResult swipRslt) throws Exception{
		promptInformation = "";
		// Track 2 holds the card number before the "D" separator, e.g. "1234567890123456D2512" →
		// "1234567890123456". Without a "D" the whole track becomes the card number.
		String cardNo = new String(swipRslt.track2).split("D")[0];

		// Every type except 1 goes straight to PIN entry; a void first needs the original trade's
		// data.
		if(1 != mposApp.getOperType()){//非撤销
			doPinInputForIC(swipRslt, cardNo);
		}else if(1 == mposApp.getOperType()){//撤销
			if("0.00".equals(amount)){//无传递过来的金额信息，选择要撤销的单笔交易
				// A network call on the device thread. The map is keyed by a trade identifier, and
				// each value holds that trade's fields such as transAmount.
				Map<String, Map<String,String>> tranInfoMap = mposApp.tradeListQuery(PosApplication.userName, PosApplication.phoneNumber, PosApplication.password,cardNo);
				
				if(tranInfoMap.size() > 0){
					final String[] tradeNos = new String[tranInfoMap.size()];
					for (int i = 0; i < tranInfoMap.keySet().size(); i++) {
						// Each label is "<key>，金额：<transAmount>", e.g. "A1，金额：10.00"; the click
						// handler recovers the key by splitting on the full-width comma.
						tradeNos[i] = tranInfoMap.keySet().toArray()[i].toString() + "，金额：" + tranInfoMap.get(tranInfoMap.keySet().toArray()[i]).get("transAmount");
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setTitle("请选择要撤销的交易");
					// Choosing a row starts the void at once: there is no separate confirm button,
					// and row 0 is preselected.
					builder.setSingleChoiceItems(tradeNos, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Log.e(TAG, "startIcCardTransfer(),which == " + which);
									dialog.dismiss();
									selectedIndex = which;
									// Tag 4 displays the amount of the trade being voided.
									activity.appendInteractiveInfoAndShow(tranInfoMap.get(tranInfoMap.keySet().toArray()[which]).get("transAmount"), 4);
									
									// Looked up by the text before the first "，" of the label,
									// e.g. "A1，金额：10.00" → "A1".
									tranInfo = tranInfoMap.get(tradeNos[selectedIndex].split("，")[0]);
									selectedIndex = -1;
									oriPosNo = tranInfo.get("posNo");
									oriBatchNO = tranInfo.get("batchNo");
									tradeNo = tranInfo.get("tradeNo");
									cancellationAmount = tranInfo.get("transAmount");
									Log.e(TAG, "请选择要撤销的交易：cancellationAmount == " + cancellationAmount);
									oriAutoCode = tranInfo.get("autoCode");
									merchantNo = tranInfo.get("merNo");
									merchantTerNo = tranInfo.get("terNo");
									
									doPinInputForIC(swipRslt, cardNo);
								}
							});

					// Dialogs must be shown on the main thread; a BadTokenException from a window
					// that is closing is only printed.
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								try {

									builder.create().show();
									appendInteractiveInfoAndShow("请选择要撤销的交易", 2);
								} catch (WindowManager.BadTokenException e) {
									System.out.println(e.getMessage());
								}
							}
						});
					}
				}else{
					// Tag 0 puts this text where the currency symbol was and clears the status
					// line.
					activity.appendInteractiveInfoAndShow("没有查询到可以撤销的交易", 0);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setTitle("撤销失败").setMessage("没有查询到可以撤销的交易.");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {//退出	
							message_dialog.dismiss();
							activity.finish();
						}
					});
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (activity != null) {
									message_dialog = builder.create();
									// Not cancellable, so the only way out is OK, which dismisses
									// it and finishes the activity.
									message_dialog.setCancelable(false);
									message_dialog.setCanceledOnTouchOutside(false);
									message_dialog.show();
								}
							}
						});
					}
					
					return;
				}
			}else{//有撤销时选择的交易的信息
				// A void started from the transaction details screen, which left the original
				// trade's data in its static fields.
				oriPosNo = TransactionDetailsActivity.posNo;
				oriBatchNO = TransactionDetailsActivity.batchNo;
				tradeNo = TransactionDetailsActivity.tradeNo;
				cancellationAmount = TransactionDetailsActivity.tradeAmount;
				Log.e(TAG, "请选择要撤销的交易：cancellationAmount == " + cancellationAmount);
				oriAutoCode = TransactionDetailsActivity.authNo;
				merchantNo = TransactionDetailsActivity.merchantNo;
				merchantTerNo = TransactionDetailsActivity.terNo;
				
				doPinInputForIC(swipRslt, cardNo);
			}
		}
	}

	
	/**
	 * ic卡交易发送报文
	 * @param emvDataResult
	 * @param cardNo
	 * @param inputPin
	 * @throws Exception
	 */
	public void IcCardSendMessageData(final GetEmvDataResult emvDataResult,final String cardNo,final String inputPin) throws Exception{	
		// Builds, MACs and sends the chip-card request for the current operation type on its own
		// thread, then routes to a result screen. Each branch checks
		// MainMenuActivity.isCancelTrade and starts the countdown. It then fills the fields, packs
		// the message with a placeholder MAC, asks the reader for the real MAC and sends. A field
		// 39 value of "00" counts as success.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					ISOMsg isoMsg = null;
					if(mposApp.getOperType() == 0){//交易
						if(MainMenuActivity.isCancelTrade) {//用户已经取消交易
							PosApplication.reasonMessage = "用户已取消交易";
							intent.setClassName(activity.getPackageName(),
									"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							activity.startActivity(intent);
							return;
						}
						promptInformation = "";
						activity.timeCount.start();//开始计时
						// Trace and batch numbers are zero-padded to six digits, e.g. 37 →
						// "000037".
						String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
						String batchNO=ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
						ISOMsg msg = new ISOMsg();
						msg.setHeader(TransConst.header);
						msg.setBitMap(TransConst.bitMap);
						msg.set(0, new BCD("0200"));
						// Field 2 is left out when no card number could be cut from track 2.
						if(cardNo != null && !"".equals(cardNo)){
							msg.set(2, new LLBCD(cardNo));
						}
						msg.set(3, new BCD("000000"));					
						// tradeAmount already holds cents as a double, set in onCreate. It is
						// rounded to whole cents before the value is padded to 12 digits: 0.50
						// yuan is 50.0 and is sent as "000000000050".
						msg.set(4, new BCD(ISOUtil.padleft(String.valueOf(Math.round(tradeAmount)), 12, '0')));
						msg.set(11, new BCD(posNo));
						if(emvDataResult.expiredate != null){
							// Only the first four characters of the card's expiry go into field
							// 14.
							msg.set(14, new BCD(ISOUtil.takeFirstN(emvDataResult.expiredate.substring(0, 4), 4)));//卡有效期
						}
						// Field 22 differs only by whether a PIN was entered: 0510 with one, 0520
						// without. Fields 26 and 52 are likewise sent only with a PIN.
						if(!"".equals(inputPin)){
							msg.set(22, new BCD("0510"));
						}else{
							msg.set(22, new BCD("0520"));
						}
						if(emvDataResult.pansn != null){
							// The sequence number is padded to four digits, e.g. "1" → "0001".
							msg.set(23, new BCD(ISOUtil.padleft(emvDataResult.pansn, 4,'0')));//卡序列号
						}
						msg.set(25, new BCD("00"));
						if(!"".equals(inputPin)){
							msg.set(26, new BCD("12")); //PIN
						}
						
						if(emvDataResult.track2 != null){
							// Any "=" separator becomes "D" and every "F", including padding, is
							// dropped before the track is packed as BCD.
							msg.set(35, new LLBCD(new String(emvDataResult.track2).replace("=", "D").replace("F", "")));
						}

						// A sale uses the logged-in terminal and merchant numbers held by
						// PosApplication.
						msg.set(41, new ASCII(PosApplication.terminalNo));
						msg.set(42, new ASCII(PosApplication.merNo));
						msg.set(49, new ASCII("156"));
						if(!"".equals(inputPin)){
							msg.set(52, new BINARY(inputPin));
						}
						msg.set(53, new BCD("2600000000000000"));
						if(emvDataResult.tlvData != null){
							// The reader's TLV bytes become lowercase hex, e.g. {0x9F, 0x26} →
							// "9f26".
							msg.set(55, new ICDATA(byte2hex(emvDataResult.tlvData)));//IC卡数据域
						}
						// The six-digit batch number sits between a fixed prefix and suffix, e.g.
						// batch 1 → "22000001000501".
						msg.set(60, new LLLVar("22" + batchNO + "000501"));
						msg.set(63, new LLLASCII(PosApplication.field_63));
						// An all-F placeholder, so the packed message already has its final length
						// when the MAC range is cut out.
						msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));
						
						String msgPackString=ISOUtils.hexString(msg.pack());
						// Drops the first 26 hex characters (13 bytes) and the last 16 (the 8-byte
						// field 64), so the MAC covers everything between them. For example, a
						// 100-byte packed message gives 79 bytes to MAC.
						String toMac=msgPackString.substring(26, msgPackString.length()-16);
						byte[] toCalByte=ISOUtils.hex2byte(toMac);
						CalMacResult calMacResult=Controler.CalMac(MACALG.UCB, toCalByte, toCalByte.length);
						if(calMacResult.commResult.equals(COMMRET.NOERROR))
						{
							// The placeholder is replaced by the reader's MAC; if the reader
							// reports an error, the request is still sent with the placeholder and
							// only a log line records it.
							msg.set(64, new BINARY(ISOUtils.hexString(calMacResult.macvalue)));
						}
						else
						{
							Log.e(TAG, "startSwipPayTrade(),MAC 出现异常！");
						}
						for(int i = 0;i < 64;i++){
							msg.get(i);
						}
						// A blocking network round trip. The reply is stored on the application so
						// the result screens can read it.
						isoMsg = ISO8583Utils.send(msg);
						((PosApplication)activity.getApplication()).setMsg(isoMsg);
						for(int i = 0;i < 64;i++){
							isoMsg.get(i);
						}
						
						Log.e(TAG, "onRequestOnline(),isoMsg.get(39).getFiledValue() == " + isoMsg.get(39).getFiledValue());
						// A code other than "00" becomes the failure reason: the dictionary text
						// if the code is a key with a non-null value, otherwise the code itself.
						if(!("00").equals(isoMsg.get(39).getFiledValue())){//交易失败
							PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
							for(Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();iterator.hasNext();) {
								Object key = iterator.next();
								if(key.equals(isoMsg.get(39).getFiledValue())){
									if(MainMenuActivity.dictionaryData.get(key) != null){
										PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
										Log.e(TAG, "sendMessageData(),PosApplication.reasonMessage 1 == " + PosApplication.reasonMessage);
									}else{
										PosApplication.reasonMessage = (String)key;
										Log.e(TAG, "sendMessageData(),PosApplication.reasonMessage 2 == " + PosApplication.reasonMessage);
									}
									
								}
							}
							Log.e(TAG, "startSwipTransfer(),跳转到支付失败界面");
							intent.setClassName(activity.getPackageName(),
									"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							activity.startActivity(intent);
						}else if(("00").equals(isoMsg.get(39).getFiledValue())){//交易成功
							Log.e(TAG, "startSwipTransfer(),跳转到支付成功界面");
							intent.setClassName(activity.getPackageName(),
									"com.android.hst.activity.TradeOrderActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							// The order screen reads tradeType to tell which kind of success to
							// show.
							intent.putExtra("tradeType",activity.getResources().getString(R.string.successful_trade));
							activity.startActivity(intent);
						}
						// Stopped on both outcomes so the countdown cannot open a second failure
						// screen after this one.
						if (timeCount != null) {
							timeCount.cancel();
						}
						if(countdownDialog != null && countdownDialog.isShowing()){
							countdownDialog.dismiss();
						}			
						// Calls the enclosing activity's finish through the inner class, closing
						// this screen behind the result screen.
						finish();
					}else if(1 == mposApp.getOperType()){//撤销
						// Set to 0 while the void runs and back to 1 after finishing. An exception
						// skips the restore and leaves it at 0.
						mposApp.setOperType(0);
						if(MainMenuActivity.isCancelTrade) {//用户已经取消交易
							PosApplication.reasonMessage = "用户已取消交易";
							intent.setClassName(activity.getPackageName(),
									"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							activity.startActivity(intent);
							return;
						}
						String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
						String batchNO=ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
						activity.timeCount.start();
						ISOMsg msg = new ISOMsg();
						msg.setHeader(TransConst.header);
						msg.setBitMap(TransConst.bitMap);
						msg.set(0, new BCD("0200"));
						if(cardNo != null && !"".equals(cardNo)){
							msg.set(2, new LLBCD(cardNo));
						}
						msg.set(3, new BCD("200000"));					
						// The chosen trade's amount in yuan, scaled exactly with BigDecimal, e.g.
						// "12.34" → 1234 → "000000001234".
						msg.set(4, new BCD(ISOUtil.padleft(String.valueOf(new BigDecimal(cancellationAmount).multiply(new BigDecimal(100)).intValue()), 12, '0')));
						msg.set(11, new BCD(posNo));
						if(emvDataResult.expiredate != null){
							msg.set(14, new BCD(ISOUtil.takeFirstN(emvDataResult.expiredate.substring(0, 4), 4)));//卡有效期
						}
						if(!"".equals(inputPin)){
							msg.set(22, new BCD("0510"));
						}else{
							msg.set(22, new BCD("0520"));
						}
						if(emvDataResult.pansn != null){
							msg.set(23, new BCD(ISOUtil.padleft(emvDataResult.pansn, 4,'0')));//卡序列号
						}
						msg.set(25, new BCD("00"));
						if(!"".equals(inputPin)){
							msg.set(26, new BCD("12")); //PIN
						}
						if(emvDataResult.track2 != null){
							msg.set(35, new LLBCD(new String(emvDataResult.track2).replace("=", "D").replace("F", "")));
						}

						// Field 37 carries the original trade number, and field 38 carries its
						// authorization code when there is one.
						msg.set(37, new ASCII(tradeNo));//原交易凭证号
						if(oriAutoCode != null && !"".equals(oriAutoCode)){
							msg.set(38, new ASCII(oriAutoCode));//原交易授权码
						}
						// Terminal and merchant come from the original trade, not from the
						// logged-in values a sale uses.
						msg.set(41, new ASCII(merchantTerNo));
						msg.set(42, new ASCII(merchantNo));
						msg.set(49, new ASCII("156"));
						if(!"".equals(inputPin)){
							msg.set(52, new BINARY(inputPin));
						}
						msg.set(53, new BCD("2600000000000000"));
						// Uses a different prefix from a sale. Field 61 joins the original batch
						// and trace numbers, e.g. "000001" + "000037".
						msg.set(60, new LLLVar("23" + batchNO + "000501"));//批次号后匹配域
						msg.set(61, new LLLVar(oriBatchNO + oriPosNo));//前匹配域
						msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));
						
						String msgPackString=ISOUtils.hexString(msg.pack());
						String toMac=msgPackString.substring(26, msgPackString.length()-16);
						byte[] toCalByte=ISOUtils.hex2byte(toMac);
						CalMacResult calMacResult=Controler.CalMac(MACALG.UCB, toCalByte, toCalByte.length);
						if(calMacResult.commResult.equals(COMMRET.NOERROR))
						{
							msg.set(64, new BINARY(ISOUtils.hexString(calMacResult.macvalue)));
						}
						else
						{
							Log.e(TAG, "IcCardSendMessageData(),出现异常");
						}
						
						// Unlike the sale branch, the request fields are not read back before
						// sending; the reply is read back as in the other branches.
						isoMsg = ISO8583Utils.send(msg);
						((PosApplication)activity.getApplication()).setMsg(isoMsg);
						for(int i = 0;i < 64;i++){
							isoMsg.get(i);
						}
						if(!("00").equals(isoMsg.get(39).getFiledValue())){
							PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
							for(Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();iterator.hasNext();) {
								Object key = iterator.next();
								if(key.equals(isoMsg.get(39).getFiledValue())){
									if((key).equals(isoMsg.get(39).getFiledValue())){
										if(MainMenuActivity.dictionaryData.get(key) != null){
											PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
										}else{
											PosApplication.reasonMessage = (String)key;
										}
									}
								}
							}
							Log.e(TAG, "startSwipTransfer(),跳转到支付失败界面");
							intent.setClassName(activity.getPackageName(),
									"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							activity.startActivity(intent);
						}else if(("00").equals(isoMsg.get(39).getFiledValue())){
							Log.e(TAG, "startSwipTransfer(),跳转到支付成功界面");
							intent.setClassName(activity.getPackageName(),
									"com.android.hst.activity.TradeOrderActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							intent.putExtra("tradeType",
									activity.getResources().getString(R.string.revocation_success));
							activity.startActivity(intent);
						}
						if (timeCount != null) {
							timeCount.cancel();
						}
						if(countdownDialog != null && countdownDialog.isShowing()){
							countdownDialog.dismiss();
						}			
						activity.finish();
						mposApp.setOperType(1);
					}else if(4 == mposApp.getOperType()){//余额查询
						// The balance query checks for cancellation, starts the countdown and MACs
						// the request just as a sale does.
						if(MainMenuActivity.isCancelTrade) {//用户已经取消交易
							PosApplication.reasonMessage = "用户已取消交易";
							intent.setClassName(activity.getPackageName(),
									"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							activity.startActivity(intent);
							return;
						}		
						activity.timeCount.start();//开始计时
						String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
						String batchNO=ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
						ISOMsg msg = new ISOMsg();
						msg.setHeader(TransConst.header);
						msg.setBitMap(TransConst.bitMap);
						msg.set(0, new BCD("0200"));
						if(cardNo != null && !"".equals(cardNo)){
							msg.set(2, new LLBCD(cardNo));
						}
						// No field 4 is sent, since a balance query moves no money.
						msg.set(3, new BCD("310000"));
						msg.set(11, new BCD(posNo));
						if(emvDataResult.expiredate != null){
							msg.set(14, new BCD(ISOUtil.takeFirstN(emvDataResult.expiredate.substring(0, 4), 4)));//卡有效期
						}
						if(!"".equals(inputPin)){
							msg.set(22, new BCD("0510"));
						}else{
							msg.set(22, new BCD("0520"));
						}
						if(emvDataResult.pansn != null){
							msg.set(23, new BCD(ISOUtil.padleft(emvDataResult.pansn, 4,'0')));//卡序列号
						}
						msg.set(25, new BCD("00"));
						if(!"".equals(inputPin)){							
							msg.set(26, new BCD("12")); //PIN
						}

						if(emvDataResult.track2 != null){
							msg.set(35, new LLBCD(new String(emvDataResult.track2).replace("=", "D").replace("F", "")));
						}
						
						msg.set(41, new ASCII(PosApplication.terminalNo));
						msg.set(42, new ASCII(PosApplication.merNo));
						msg.set(49, new ASCII("156"));
						if(!"".equals(inputPin)){
							msg.set(52, new BINARY(inputPin));
						}
						msg.set(53, new BCD("2600000000000000"));
						if(emvDataResult.tlvData != null){
							msg.set(55, new ICDATA(byte2hex(emvDataResult.tlvData)));//IC卡数据域
						}
						// Same layout as the sale's field 60 with a different prefix, e.g. batch 1
						// → "01000001000501".
						msg.set(60, new LLLVar("01" + batchNO + "000501"));
						msg.set(63, new LLLASCII(PosApplication.field_63));
						msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));
						String msgPackString=ISOUtils.hexString(msg.pack());
						String toMac=msgPackString.substring(26, msgPackString.length()-16);
						byte[] toCalByte=ISOUtils.hex2byte(toMac);
						CalMacResult calMacResult=Controler.CalMac(MACALG.UCB, toCalByte, toCalByte.length);
						if(calMacResult.commResult.equals(COMMRET.NOERROR))
						{
							msg.set(64, new BINARY(ISOUtils.hexString(calMacResult.macvalue)));
						}
						else
						{
							Log.e(TAG, "IcCardSendMessageData(),出现异常");
						}
						
						for(int i = 0;i < 64;i++){
							msg.get(i);
						}
						isoMsg = ISO8583Utils.send(msg);
						((PosApplication)activity.getApplication()).setMsg(isoMsg);
						for(int i = 0;i < 64;i++){
							isoMsg.get(i);
						}
						if(!("00").equals(isoMsg.get(39).getFiledValue())){
							PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
							for(Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();iterator.hasNext();) {
								Object key = iterator.next();
								if(key.equals(isoMsg.get(39).getFiledValue())){
									if((key).equals(isoMsg.get(39).getFiledValue())){
										if(MainMenuActivity.dictionaryData.get(key) != null){
											PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
										}else{
											PosApplication.reasonMessage = (String)key;
										}
									}
								}
							}
							intent.setClassName(activity.getPackageName(),
									"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							activity.startActivity(intent);
							// On failure the countdown is stopped here, because this branch,
							// unlike sale and void, does not finish the activity.
							if (timeCount != null) {
								timeCount.cancel();
							}
							if(countdownDialog != null && countdownDialog.isShowing()){
								countdownDialog.dismiss();
							}
						}else{//交易成功 54域存放当前余额
							// Field 54 ends with 12 digits of balance in cents. For example,
							// "...000000012345" gives "0000000123", parsed to "123", plus "45",
							// which yields "123.45".
							String amount = isoMsg.get(54).getFiledValue();
							
							amount = amount.substring(amount.length() - 12,amount.length());
							String intAmount = amount.substring(0,amount.length() - 2);
							intAmount = String.format("%d", Integer.parseInt(intAmount));
							String decimalAmount = amount.substring(amount.length() - 2,amount.length());
							amount = intAmount + "." + decimalAmount;
							activity.appendInteractiveInfoAndShow("查询成功", 2);
							// Tag 4 shows the balance with the currency symbol; the activity stays
							// open so the user can read it.
							activity.appendInteractiveInfoAndShow(amount, 4);//显示查询到的余额
							
							if (timeCount != null) {
								timeCount.cancel();//关闭后台查询
							}
							if(countdownDialog != null && countdownDialog.isShowing()){
								countdownDialog.dismiss();
							}			
						}
					}
					
					if(isoMsg == null){
						Log.e(TAG,"isoMsg is null !");
					}
				}catch(Exception e){
					// Any exception, such as a network, packing or parsing error, lands here. The
					// status shows the failure and the countdown stops, but no result screen
					// opens.
					Log.e(TAG, "startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt),交易处理异常, e == " + e.getMessage());		
					
					appendInteractiveInfoAndShow("交易失败" + promptInformation, 1);
					
					isTrading = false;
					if (timeCount != null) {
						timeCount.cancel();
					}
					if(countdownDialog != null && countdownDialog.isShowing()){
						countdownDialog.dismiss();
					}
					e.printStackTrace();	
				}
			}	
		}).start();
	}

	/**
	 * 向后台签到获取工作密钥，并导入设备。
	 */
	public void loadKey() throws UnknownHostException,IOException {
		// Signs the terminal in with a 0800 request, takes the working keys from response field 62
		// and loads them into the reader. It is called from connectDevice on the device thread
		// while the saved import flag is false.
		boolean isLoadPublicKeyAndAid = PosApplication.mainPrefers.getBoolean("load_public_Key_and_aid", false);
		Log.e(TAG,"loadKey(), PosApplication.isForeignPay == " + PosApplication.isForeignPay);
		Log.e(TAG,"loadKey(), isLoadPublicKeyAndAid == " + isLoadPublicKeyAndAid);
		try {
			// The reader's serial number goes into field 62; a null result stops the import with a
			// terminal-mismatch message.
			ReadPosInfoResult result=Controler.ReadPosInfo();
			
			Log.i(TAG,"loadKey()");
			activity.appendInteractiveInfoAndShow("正在导入密钥...", 2);			
			ISOMsg msg = new ISOMsg();
			msg.setHeader(TransConst.header);
			msg.setBitMap(TransConst.bitMap);
			String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
			String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
			msg.set(0, new BCD("0800"));
			msg.set(11, new BCD(posNo));
			msg.set(41, new ASCII(PosApplication.terminalNo));
			msg.set(42, new ASCII(PosApplication.merNo));
			// The batch number sits between fixed digits, e.g. batch 1 → "00000001003".
			msg.set(60, new LLLBCD("00" + batchNO + "003"));
			String snNo;
			if(result!=null)
			{
				snNo=result.sn;
			}else{
				activity.appendInteractiveInfoAndShow("导入密钥失败，您登录时选择的终端号与连接的终端不匹配", 2);
				return;
			}
			// The serial number follows a fixed label and six zeros, e.g. sn "ABC" → "Sequence
			// No000000ABC".
			msg.set(62, new LLLASCII("Sequence No" + "000000"+ snNo));
			Log.e(TAG, "loadKey(),snNo == " + snNo);
			msg.set(63, new LLLASCII("001"));
			
			ISOMsg isoMsg = ISO8583Utils.send(msg);
			String reasonMessage = "";
			Log.e(TAG, "loadKey(),isoMsg.get(39).getFiledValue() == " + isoMsg.get(39).getFiledValue());
			// On failure the reason comes from the dictionary when the code is a key; otherwise
			// reasonMessage stays empty and the dialog shows only the check-in failure text.
			if (!("00").equals(isoMsg.get(39).getFiledValue())) {
				for(Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();iterator.hasNext();) {
					Object key = iterator.next();
					if(key.equals(isoMsg.get(39).getFiledValue())){
						Log.e(TAG, "loadKey(),map.get(key) is :" + MainMenuActivity.dictionaryData.get(key));
						reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						activity);
				builder.setTitle(
						activity.getResources().getString(
								R.string.prompt))
						.setMessage(
								activity.getResources().getString(
										R.string.terminal_check_in_failed)
										+ "，"
										+ reasonMessage);
				builder.setPositiveButton(
						activity.getResources().getString(
								R.string.go_back),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog,
									int w) {
								dialog.dismiss();
								activity.finish();
							}
						});


				// builder was made on this worker thread but is shown on the main thread; its
				// button finishes the activity.
				activity.runOnUiThread(new Runnable() {
							public void run() {
								try {
									builder.show();
								} catch (WindowManager.BadTokenException e) {
									System.out.println(e.getMessage());
								}
							}
						});
				return;
			}
			Log.e(TAG, "loadKey(),isoMsg.get(62) received");
			if (isoMsg.get(62).getFiledValue() != null) {
				String key = isoMsg.get(62).getFiledValue();
				// The first 40 hex characters of field 62 serve as the PIN key and the last 40 as
				// the MAC key; an 80-character value splits exactly in two.
				String tpk = ISOUtil.takeFirstN(key, 40);
				String tak = ISOUtil.takeLastN(key, 40);
				
				// 将16位mac密钥补为32位密钥，后接8位校验值
				tak = tak.substring(0, 16) + tak.substring(0, 16) + tak.substring(tak.length() - 8, tak.length());
				
				// Each 40-character hex string becomes 20 bytes, so workkeybuff is 60 bytes: the
				// PIN key, the MAC key, then the PIN-key bytes again in the third slot.
				byte[] pinkeybyte=string2hex(tpk);
				byte[] mackeybyte=string2hex(tak);
				byte[] trackkeybyte=string2hex(tpk);
				byte[] workkeybuff=new byte[pinkeybyte.length+mackeybyte.length+trackkeybyte.length];
				int index=0;
				System.arraycopy(pinkeybyte, 0, workkeybuff, index,pinkeybyte.length);index+=pinkeybyte.length;
				System.arraycopy(mackeybyte, 0, workkeybuff, index,mackeybyte.length);index+=mackeybyte.length;
				System.arraycopy(trackkeybyte, 0, workkeybuff, index,trackkeybyte.length);index+=trackkeybyte.length;
				
				LoadWorkKeyResult loadWorkKeyResult;
				// Loaded at INDEX0 as a DOUBLEMAG set. The flag is saved only when the reader
				// reports success, so a failed load is tried again on the next connection.
				loadWorkKeyResult=Controler.LoadWorkKey(KEYINDEX.INDEX0,WORKKEYTYPE.DOUBLEMAG,workkeybuff,workkeybuff.length);
				if(loadWorkKeyResult.commResult.equals(COMMRET.NOERROR))
				{
					if(loadWorkKeyResult.loadResult)
					{
						activity.appendInteractiveInfoAndShow("密钥导入成功 audio.", 2);
						PosApplication.mainEditor.putBoolean("load_MPOS_Key",true);
						PosApplication.mainEditor.commit();
						PosApplication.isLoadKey = true;
						Log.e(TAG, "MainActivity.mainEditor.putBoolean(MainActivity.load_MPOS_Key, true)");
					}
					else
					{
						activity.appendInteractiveInfoAndShow("密钥导入失败 audio.", 2);
						PosApplication.isLoadKey = false;
						Log.e(TAG, "mainActivity.appendInteractiveInfoAndShow(密钥导入失败1, MessageTag.TIP);");
					}
				}
			}
			
		} catch (ISOException e) {
			// Only ISOException is handled here. An IOException from the send propagates to
			// connectDeviceThread, which shows 交易处理异常.
			e.printStackTrace();
			activity.appendInteractiveInfoAndShow("密钥导入失败", 2);
			if(Controler.posConnected())
			{
				Controler.disconnectPos();
			}
			isConnected = false;
		}
	}

	/**
	 * 以String类型存储的密钥转为以16进制存储的字节数组
	 * @param key
	 */
	private byte[] string2hex(String key){
		// Packs hex text into bytes, two characters per byte, e.g. "1A2B" → {0x1A, 0x2B}. An odd
		// length gets a trailing "0", so "ABC" → {0xAB, 0xC0}. A pair that is not hex is logged
		// and leaves 0 in its slot.
		int keyLen=key.length();
		if (keyLen % 2 == 1) {
			key += "0";
		}
		// (keyLen + 1) / 2 rounds up, leaving room for the padded last pair.
		int bcdLen = (keyLen + 1) / 2;
		byte[] bcdByte = new byte[bcdLen];
		for (int i = 0; i < keyLen; i += 2) {
			try {
				bcdByte[i / 2] = (byte) (Integer.decode(
						"0x" + key.substring(i, i + 2)).intValue());
			} catch (Exception e) {
				Log.v("error", "asc2hex error");
			}
		}
		return bcdByte;
		
	}
	
	// Callable from any thread; it posts the update to the main thread. messageTag 0 puts the text
	// in the symbol area and clears the status. Tag 1 shows it as status and hides progress. Tag 2
	// shows status, with progress only for the searching_devices text. Tag 4 shows it as an amount
	// followed by 元. Other tags change nothing.
	public void appendInteractiveInfoAndShow(final String string, final int messageTag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (messageTag) {
				case 0:
					rmb_symbol.setTextSize(22);
					rmb_symbol.setText(string);
					StautsPrompt.setText("");
					progressBar.setVisibility(View.GONE);
					break;
				case 1:
					StautsPrompt.setText(string);
					progressBar.setVisibility(View.GONE);
					break;
				case 2:
					StautsPrompt.setText(string);
					// The progress bar is shown only for the exact searching_devices string; any
					// other tag-2 text hides it but keeps its space.
					if (getResources().getString(R.string.searching_devices).equals(string)) {
						// 显示进度条
						progressBar.setVisibility(View.VISIBLE);
					} else {
						progressBar.setVisibility(View.INVISIBLE);
					}
					break;
				case 4:
					rmb_symbol.setTextSize(30);
					rmb_symbol.setText("￥");
					amountValue.setVisibility(View.VISIBLE);
					amountValue.setText(string+"元");
					progressBar.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		});
	}
	// Uses the same tag scheme as appendInteractiveInfoAndShow but writes deviceConnectStauts,
	// which onCreate assigns only for operation type 4. Tag 4 also shows the 当前余额 label.
	public void balanceQueryPrompt(final String string, final int messageTag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Written for every tag before the switch, so tags other than 0 and 4 leave the
				// text in place.
				deviceConnectStauts.setText(string);
				progressBar.setVisibility(View.GONE);
				switch (messageTag) {
				case 0:
					rmb_symbol.setTextSize(22);
					rmb_symbol.setText(string);
					deviceConnectStauts.setText("");
					break;
				case 1:
					deviceConnectStauts.setText(string);
					break;
				case 4:
					rmb_symbol.setTextSize(30);
					rmb_symbol.setText("￥");
					amountText.setVisibility(View.VISIBLE);
					amountText.setText("当前余额");
					amountValue.setVisibility(View.VISIBLE);
					amountValue.setText(string+"元");
					deviceConnectStauts.setText("");
					break;
				default:
					break;
				}
			}
		});
	}

	// Asks whether to void the trade and records the answer in isTrade: 1 for OK, 0 for cancel.
	// The builder is made on the calling thread, and the dialog is shown on the main thread.
	public void buildAlertDialog(final String title, final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title).setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				isTrade = 1;
				Log.e(TAG, "buildAlertDialog(),isTrade == " + isTrade);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				isTrade = 0;
				activity.appendInteractiveInfoAndShow("您取消了交易！", 2);
			}
		});
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						builder.create().show();
						activity.appendInteractiveInfoAndShow("是否撤销交易？", 2);
					} catch (WindowManager.BadTokenException e) {
						System.out.println(e.getMessage());
					}
				}
			});
		}

	}

	// Posts a short toast to the main thread, so it can be called from worker threads.
	protected void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(M60AudioTradeActivity.this, message, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
	
	
	// Returns false so touches on the amount still reach the view's normal handling.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	// The title-bar back button asks for confirmation. Finishing runs onDestroy, which disconnects
	// the reader and marks the trade cancelled.
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.back_btn_id:
			new AlertDialog.Builder(M60AudioTradeActivity.this).setTitle(R.string.prompt)
	        .setMessage(getResources().getString(R.string.determine_to_cancel_the_transaction))
	        .setPositiveButton(android.R.string.ok,
	                new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int w) {
	            	M60AudioTradeActivity.this.finish();
	            }
	        })
	        .setNegativeButton(android.R.string.cancel,
	                new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int arg1) {
	                dialog.dismiss();
	            }
	        }).show();
			break;
		}
	}

	/**
	 * 单笔交易查询
	 * @throws IOException
	 */
	public void tradeQuery() throws IOException {
		// Sends a single-trade query for the batch and trace numbers and today's month and day,
		// then toasts the outcome through UiHandler. The send is synchronous, so callers need to
		// be off the main thread.
		ISOMsg msg = new ISOMsg();
		msg.setHeader(TransConst.header);
		msg.setBitMap(TransConst.bitMap);
		msg.set(0, new BCD("0200"));
		msg.set(3, new BCD("180000"));
		msg.set(41, new ASCII(PosApplication.terminalNo));
		msg.set(42, new ASCII(PosApplication.merNo));
		// Batch, trace and MMdd text are joined into one string, e.g. "000001" + "000037" + the
		// month and day.
		msg.set(61, new LLLBCD(batchNO + posNo+new SimpleDateFormat("MMdd").format(new Timestamp(System.currentTimeMillis()))));
		msg.set(64, new BINARY("FFFFFFFFFFFFFFFF")); 
		{
			try {
				ISOUtils.hexString(msg.pack());
			} catch (ISOException e1) {
				e1.printStackTrace();
			}
		}
		try {
				ISOMsg isoMsg = ISO8583Utils.send(msg);
				Log.e(TAG, "TimeCount, isoMsg.get(39).getFiledValue() == " + isoMsg.get(39).getFiledValue());
				if(("00").equals(isoMsg.get(39).getFiledValue()) && isoMsg.get(62)!=null){//报文解析并设置
					String field62 = isoMsg.get(62).getFiledValue();
					// The outcome below depends only on these first two characters of field 62.
					String respCode = ISOUtil.takeFirstN(field62, 2);//响应代码
					field62 = ISOUtil.takeLastN(field62, field62.length() - 2);
					field62 = ISOUtil.takeLastN(field62, field62.length() - 2);
					field62 = ISOUtil.takeLastN(field62, field62.length() - 6);
					field62 = ISOUtil.takeLastN(field62, field62.length() - 6);
					field62 = ISOUtil.takeLastN(field62, field62.length() - 6);
					field62 = ISOUtil.takeLastN(field62, field62.length() - 12);
					field62 = ISOUtil.takeLastN(field62, field62.length() - 6);
					field62 = ISOUtil.takeLastN(field62, field62.length() - 4);
					field62 = ISOUtil.takeLastN(field62, field62.length() - 12);
					ISOUtil.takeLastN(field62, field62.length() - 4);
					
					// Both outcomes open the same result activity; only ToastString differs.
					if("00".equals(respCode)){
						ToastString = "交易成功.";
						intent.setClassName(activity.getPackageName(),
								"com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						activity.startActivity(intent);
					}else{
						ToastString = "交易失败!";
						intent.setClassName(activity.getPackageName(),
								"com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						activity.startActivity(intent);
					}
					UiHandler.sendEmptyMessage(ToastShow);
				}else{
					// A reply without "00" or without field 62 only toasts and opens no screen.
					ToastString = "交易失败!";
					UiHandler.sendEmptyMessage(ToastShow);
				}
		}catch (ISOException e) {
			e.printStackTrace();
		}
	}

	/**
	 *取刷卡的交易类型,根据不同交易类型进行不同处理，发送不同报文类型，消费与查询操作不同
	 * @param swipRslt
	 */
	public void startSwipTransfer(final ReadMagcardResult swipRslt){
		// The magnetic-stripe counterpart of startIcCardTransfer. It cuts the card number from
		// track 2 and, for a void, first gathers the original trade's data from the server list or
		// from TransactionDetailsActivity, then asks for the PIN.
		Log.e(TAG, "startSwipTransfer(final ReadMagcardResult swipRslt)");
		promptInformation = "";
		String cardNo = new String(swipRslt.sTrack2).split("D")[0];

		if(1 != mposApp.getOperType()){//非撤销
			doPinInputForSwip(swipRslt, cardNo);
		}else if(1 == mposApp.getOperType()){//撤销
			if("0.00".equals(amount)){//无传递过来的金额信息，选择要撤销的单笔交易
				// The same network lookup and list labels as the chip path; a row click fills the
				// void fields and opens the swipe PIN dialog.
				Map<String, Map<String,String>> tranInfoMap = mposApp.tradeListQuery(PosApplication.userName, PosApplication.phoneNumber, PosApplication.password,cardNo);
				
				if(tranInfoMap.size()>0){
					final String[] tradeNos = new String[tranInfoMap.size()];
					for (int i = 0; i < tranInfoMap.keySet().size(); i++) {
						tradeNos[i] = tranInfoMap.keySet().toArray()[i].toString() + "，金额：" + tranInfoMap.get(tranInfoMap.keySet().toArray()[i]).get("transAmount");
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setTitle("请选择要撤销的交易");
					builder.setSingleChoiceItems(tradeNos, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									selectedIndex = which;
									activity.appendInteractiveInfoAndShow(tranInfoMap.get(tranInfoMap.keySet().toArray()[which]).get("transAmount"), 4);
									
									tranInfo = tranInfoMap.get(tradeNos[selectedIndex].split("，")[0]);
									selectedIndex = -1;
									oriPosNo = tranInfo.get("posNo");
									oriBatchNO = tranInfo.get("batchNo");
									tradeNo = tranInfo.get("tradeNo");
									cancellationAmount = tranInfo.get("transAmount");
									Log.e(TAG, "startSwipTransfer(),请选择要撤销的交易：cancellationAmount == " + cancellationAmount);
									oriAutoCode = tranInfo.get("autoCode");
									merchantNo = tranInfo.get("merNo");
									merchantTerNo = tranInfo.get("terNo");
									
									doPinInputForSwip(swipRslt, cardNo);
								}
							});

					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								try {

									builder.create().show();
									activity.appendInteractiveInfoAndShow("请选择要撤销的交易", 2);
								} catch (WindowManager.BadTokenException e) {
									System.out.println(e.getMessage());
								}
							}
						});
					}
				}else{
					activity.appendInteractiveInfoAndShow("没有查询到可以撤销的交易", 0);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setTitle("撤销失败").setMessage("没有查询到可以撤销的交易.");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {//退出
							message_dialog.dismiss();
							activity.finish();
						}
					});
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (activity != null) {
									message_dialog = builder.create();
									message_dialog.setCancelable(false);
									message_dialog.setCanceledOnTouchOutside(false);
									message_dialog.show();
								}
							}
						});
					}
					
					return;
				}
			}else{//有撤销时选择的交易的信息
				// Same source as the chip path: the details screen's static fields describe the
				// trade to void.
				oriPosNo = TransactionDetailsActivity.posNo;
				oriBatchNO = TransactionDetailsActivity.batchNo;
				tradeNo = TransactionDetailsActivity.tradeNo;
				cancellationAmount = TransactionDetailsActivity.tradeAmount;
				Log.e(TAG, "startSwipTransfer(),在交易详情中撤销交易：cancellationAmount == " + cancellationAmount);
				oriAutoCode = TransactionDetailsActivity.authNo;
				merchantNo = TransactionDetailsActivity.merchantNo;
				merchantTerNo = TransactionDetailsActivity.terNo;
				
				doPinInputForSwip(swipRslt, cardNo);
			}
		}
	}
	
	// Sends a swiped sale on a new thread after PIN entry. Fields match the chip sale except that
	// fields 14, 23 and 55 are absent and field 22 is 0210 with a PIN or 0220 without. Both
	// outcomes finish the activity.
	public void startSwipPayTrade(final ReadMagcardResult swipRslt,final String cardNo,final String encrypin){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					if(MainMenuActivity.isCancelTrade) {//用户已经取消交易
						PosApplication.reasonMessage = "用户已取消交易";
						intent.setClassName(activity.getPackageName(),
								"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						activity.startActivity(intent);
						return;
					}
					activity.timeCount.start();//开始计时
					String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
					String batchNO=ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
					ISOMsg msg = new ISOMsg();
					msg.setHeader(TransConst.header);
					msg.setBitMap(TransConst.bitMap);
					msg.set(0, new BCD("0200"));
					if(cardNo != null && !"".equals(cardNo)){
						msg.set(2, new LLBCD(cardNo));
					}
					msg.set(3, new BCD("000000"));
					// tradeAmount is already in cents, so 1250.0 is sent as "000000001250".
					msg.set(4, new BCD(ISOUtil.padleft(String.valueOf(Math.round(tradeAmount)), 12, '0')));
					msg.set(11, new BCD(posNo));
					if(!"".equals(encrypin)){
						msg.set(22, new BCD("0210"));
					}else{
						msg.set(22, new BCD("0220"));
					}
					msg.set(25, new BCD("00"));
					if(!"".equals(encrypin)){
						msg.set(26, new BCD("12"));
					}
					if(swipRslt.sTrack2 != null){
						// A null track only logs, and field 35 is then omitted.
						msg.set(35, new LLBCD(new String(swipRslt.sTrack2).replace("=", "D").replace("F", "")));
					}else{
						Log.e(TAG, "doPinInputForSwip(), swipRslt.sTrack2 is null");
					}
					msg.set(41, new ASCII(PosApplication.terminalNo));
					msg.set(42, new ASCII(PosApplication.merNo));
					msg.set(49, new ASCII("156"));
					if(!"".equals(encrypin)){
						msg.set(52, new BINARY(encrypin));
					}
					msg.set(53, new BCD("2600000000000000"));
					msg.set(60, new LLLVar("22" + batchNO + "000501"));
					msg.set(63, new LLLASCII(PosApplication.field_63));
					msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));
					
					String msgPackString=ISOUtils.hexString(msg.pack());
					String toMac=msgPackString.substring(26, msgPackString.length()-16);
					byte[] toCalByte=ISOUtils.hex2byte(toMac);
					CalMacResult calMacResult=Controler.CalMac(MACALG.UCB, toCalByte, toCalByte.length);
					if(calMacResult.commResult.equals(COMMRET.NOERROR))
					{
						msg.set(64, new BINARY(ISOUtils.hexString(calMacResult.macvalue)));
					}
					else
					{
						Log.e(TAG, "startSwipPayTrade(), MAC 出现异常！");
					}
					
					for(int i = 0;i < 64;i++){
						msg.get(i);
					}
					ISOMsg isoMsg = ISO8583Utils.send(msg);
					((PosApplication)activity.getApplication()).setMsg(isoMsg);
					for(int i = 0;i < 64;i++){
						isoMsg.get(i);
					}
					// Success passes tradeType to the order screen; failure fills reasonMessage
					// from the dictionary in the same way as the chip paths.
					if(("00").equals(isoMsg.get(39).getFiledValue())){
						Log.e(TAG, "startSwipTransfer(),跳转到支付成功界面");
						intent.setClassName(activity.getPackageName(),
								"com.android.hst.activity.TradeOrderActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						intent.putExtra("tradeType",
								activity.getResources().getString(R.string.successful_trade));
						activity.startActivity(intent);
					}else if(!("00").equals(isoMsg.get(39).getFiledValue())){
						PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
						for(Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();iterator.hasNext();) {
							Object key = iterator.next();
							if(key.equals(isoMsg.get(39).getFiledValue())){
								if((key).equals(isoMsg.get(39).getFiledValue())){
									if(MainMenuActivity.dictionaryData.get(key) != null){
										PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
									}else{
										PosApplication.reasonMessage = (String)key;
									}
								}
							}
						}
						Log.e(TAG, "startSwipTransfer(),跳转到支付失败界面");
						intent.setClassName(activity.getPackageName(),
								"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						activity.startActivity(intent);
					}
					
					if (timeCount != null) {
						timeCount.cancel();
					}
					if(countdownDialog != null && countdownDialog.isShowing()){
						countdownDialog.dismiss();
					}			
					activity.finish();
				}catch(Exception e){
					Log.e(TAG, "startSwipPayTrade(final SwipResult swipRslt, final BigDecimal amt),交易处理异常, e == " + e.getMessage());					
					// The failure status appears on this screen, which stays open with the
					// countdown stopped.
					appendInteractiveInfoAndShow("交易失败" + promptInformation, 1);
					
					isTrading = false;
					if (timeCount != null) {
						timeCount.cancel();
					}
					if(countdownDialog != null && countdownDialog.isShowing()){
						countdownDialog.dismiss();
					}
					e.printStackTrace();	
				}
			}
		}).start();
	}
	
	// Sends a swiped void. It is like the chip void, but it also sends track 3 in field 36 when
	// present and copies the new trace and batch numbers to TradeMainActivity. It sets the
	// operation type to 0 before starting and again after the reply, and does not set it back to
	// 1.
	public void startSwipVoidTransfer(final ReadMagcardResult swipRslt,final String cardNo, final String encrypin) {
		Log.e(TAG, "startSwipVoidTransfer(final ReadMagcardResult swipRslt, final String cardNo, final String encrypin)");
		mposApp.setOperType(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					if(MainMenuActivity.isCancelTrade) {//用户已经取消交易
						PosApplication.reasonMessage = "用户已取消交易";
						intent.setClassName(activity.getPackageName(),
								"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						activity.startActivity(intent);
						return;
					}		
					activity.timeCount.start();//开始计时
					String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
					String batchNO=ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
					TradeMainActivity.posNo = posNo;
					TradeMainActivity.batchNO = batchNO;
					ISOMsg msg = new ISOMsg();
					msg.setHeader(TransConst.header);
					msg.setBitMap(TransConst.bitMap);
					msg.set(0, new BCD("0200"));
					if(cardNo != null && !"".equals(cardNo)){
						msg.set(2, new LLBCD(cardNo));
					}
					msg.set(3, new BCD("200000"));
					// For example, cancellationAmount "0.50" → 50 → "000000000050".
					msg.set(4, new BCD(ISOUtil.padleft(String.valueOf(new BigDecimal(cancellationAmount).multiply(new BigDecimal(100)).intValue()), 12, '0')));
					msg.set(11, new BCD(posNo));
					if(!"".equals(encrypin)){
						msg.set(22, new BCD("0210"));
					}
					else{
						msg.set(22, new BCD("0220"));
					}
					msg.set(25, new BCD("00"));
					if(!"".equals(encrypin)){
						msg.set(26, new BCD("12")); //PIN
					}
					
					if(swipRslt.sTrack2 != null){
						msg.set(35, new LLBCD(new String(swipRslt.sTrack2).replace("=", "D").replace("F", "")));
					}
					
					if(swipRslt.sTrack3 != null){
						// Track 3 gets the same "=" to "D" and "F" removal as track 2 and is
						// packed with a three-digit length prefix.
						msg.set(36, new LLLBCD(new String(swipRslt.sTrack3).replace("=", "D").replace("F", "")));//发送刷卡获取的第三磁道
					}
					
					msg.set(37, new ASCII(tradeNo));//原交易凭证号
					if(oriAutoCode != null && !"".equals(oriAutoCode)){
						msg.set(38, new ASCII(oriAutoCode));//原交易授权码
					}
					msg.set(41, new ASCII(merchantTerNo));
					msg.set(42, new ASCII(merchantNo));
					msg.set(49, new ASCII("156"));
					if(!"".equals(encrypin)){
						msg.set(52, new BINARY(encrypin));
					}
					msg.set(53, new BCD("2600000000000000"));
					msg.set(60, new LLLVar("23" + batchNO + "000501"));//批次号后匹配域
					msg.set(61, new LLLVar(oriBatchNO + oriPosNo));//前匹配域
					msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));
					
					String msgPackString=ISOUtils.hexString(msg.pack());
					String toMac=msgPackString.substring(26, msgPackString.length()-16);
					byte[] toCalByte=ISOUtils.hex2byte(toMac);
					CalMacResult calMacResult=Controler.CalMac(MACALG.UCB, toCalByte, toCalByte.length);
					// If the reader fails, no log line is written and the placeholder MAC is sent.
					if(calMacResult.commResult.equals(COMMRET.NOERROR))
					{
						msg.set(64, new BINARY(ISOUtils.hexString(calMacResult.macvalue)));
					}
					ISOMsg isoMsg = ISO8583Utils.send(msg);
					for(int i = 0;i < 64;i++){
						isoMsg.get(i);
					}
					((PosApplication)activity.getApplication()).setMsg(isoMsg);
					((PosApplication)activity.getApplication()).setOperType(0);
					if(("00").equals(isoMsg.get(39).getFiledValue())){
						Log.e(TAG, "startSwipTransfer(),跳转到支付成功界面");
						intent.setClassName(activity.getPackageName(),
								"com.android.hst.activity.TradeOrderActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						intent.putExtra("tradeType",
								activity.getResources().getString(R.string.revocation_success));
						activity.startActivity(intent);
					}else if(!("00").equals(isoMsg.get(39).getFiledValue())){
						PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
						for(Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();iterator.hasNext();) {
							Object key = iterator.next();
							if(key.equals(isoMsg.get(39).getFiledValue())){
								if((key).equals(isoMsg.get(39).getFiledValue())){
									if(MainMenuActivity.dictionaryData.get(key) != null){
										PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
									}else{
										PosApplication.reasonMessage = (String)key;
									}
								}
							}
						}
						intent.setClassName(activity.getPackageName(),
								"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						activity.startActivity(intent);
					}			
					if (timeCount != null) {
						timeCount.cancel();
					}
					if(countdownDialog != null && countdownDialog.isShowing()){
						countdownDialog.dismiss();
					}			
					activity.finish();
				}catch(Exception e){
					appendInteractiveInfoAndShow("交易处理异常", 1);
					// Clears TradeMainActivity's flag rather than this class's isTrading.
					TradeMainActivity.isTrading = false;
					Log.e(TAG, "startSwipVoidTransfer(),e == " + e.getMessage());
					if (timeCount != null) {
						timeCount.cancel();
					}				
					if(countdownDialog != null && countdownDialog.isShowing()){
						countdownDialog.dismiss();
					}
					e.printStackTrace();	
				}
			}
		}).start();
	}
	
	// Sends a swiped balance query. On success the balance from field 54 is shown on this screen
	// and the activity stays open; on failure the failure screen opens.
	public void startSwipQuery(final ReadMagcardResult swipRslt,final String cardNo, final String encrypin) {
		Log.e(TAG, "startSwipTransfer(final ReadMagcardResult swipRslt, final BigDecimal amt)");
		promptInformation = "";
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					if(MainMenuActivity.isCancelTrade) {//用户已经取消交易
						PosApplication.reasonMessage = "用户已取消交易";
						intent.setClassName(activity.getPackageName(),
								"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						activity.startActivity(intent);
						return;
					}
					activity.timeCount.start();//开始计时
					String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
					String batchNO=ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
					TradeMainActivity.posNo = posNo;
					TradeMainActivity.batchNO = batchNO;			
					ISOMsg msg = new ISOMsg();
					msg.setHeader(TransConst.header);
					msg.setBitMap(TransConst.bitMap);
					msg.set(0, new BCD("0200"));
					msg.set(3, new BCD("310000"));					
					msg.set(11, new BCD(posNo));//流水号
					if(!"".equals(encrypin)){
						msg.set(22, new BCD("0210"));
					}else{
						msg.set(22, new BCD("0220"));
					}
					msg.set(25, new BCD("00"));
					if(!"".equals(encrypin)){
						msg.set(26, new BCD("12")); //PIN
					}
					if(swipRslt.sTrack2 != null){
						msg.set(35, new LLBCD(new String(swipRslt.sTrack2).replace("=", "D").replace("F", "")));
					}
					msg.set(41, new ASCII(PosApplication.terminalNo));
					msg.set(42, new ASCII(PosApplication.merNo));
					msg.set(49, new ASCII("156"));
					if(!"".equals(encrypin)){
						msg.set(52, new BINARY(encrypin));
					}
					msg.set(53, new BCD("2600000000000000"));
					msg.set(60, new LLLVar("01" + batchNO + "000501"));
					msg.set(63, new LLLASCII(PosApplication.field_63));
					msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));
					
					String msgPackString=ISOUtils.hexString(msg.pack());
					String toMac=msgPackString.substring(26, msgPackString.length()-16);
					byte[] toCalByte=ISOUtils.hex2byte(toMac);
					CalMacResult calMacResult=Controler.CalMac(MACALG.UCB, toCalByte, toCalByte.length);
					if(calMacResult.commResult.equals(COMMRET.NOERROR))
					{
						msg.set(64, new BINARY(ISOUtils.hexString(calMacResult.macvalue)));
					}
					else
					{
						Log.e(TAG, "startSwipQuery(), MAC 出现异常 ");
					}
					
					ISOMsg isoMsg = ISO8583Utils.send(msg);
					((PosApplication)activity.getApplication()).setMsg(isoMsg);
					for(int i = 0;i < 64;i++){
						isoMsg.get(i);
					}
					if(("00").equals(isoMsg.get(39).getFiledValue())){
						activity.appendInteractiveInfoAndShow("查询成功", 2);
						// Field 54 is parsed as in the chip query, e.g. a last 12 digits of
						// "000000100000" → "1000.00".
						String amount = isoMsg.get(54).getFiledValue();
						
						amount = amount.substring(amount.length() - 12,amount.length());
						String intAmount = amount.substring(0,amount.length() - 2);
						intAmount = String.format("%d", Integer.parseInt(intAmount));
						String decimalAmount = amount.substring(amount.length() - 2,amount.length());
						amount = intAmount + "." + decimalAmount;
						
						activity.appendInteractiveInfoAndShow(amount, 4);//显示查询到的余额
						activity.timeCount.cancel();//关闭后台查询
					}else if(!("00").equals(isoMsg.get(39).getFiledValue())){
						PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
						for(Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();iterator.hasNext();) {
							Object key = iterator.next();
							if(key.equals(isoMsg.get(39).getFiledValue())){
								if((key).equals(isoMsg.get(39).getFiledValue())){
									if(MainMenuActivity.dictionaryData.get(key) != null){
										PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
									}else{
										PosApplication.reasonMessage = (String)key;
									}
								}
							}
						}
						Log.e(TAG, "startSwipTransfer(),跳转到支付失败界面");
						intent.setClassName(activity.getPackageName(),
								"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						activity.startActivity(intent);
					}
					
					// Runs on both outcomes; on success the timer was already cancelled above, and
					// a second cancel has no further effect.
					if (timeCount != null) {
						timeCount.cancel();
					}
					if(countdownDialog != null && countdownDialog.isShowing()){
						countdownDialog.dismiss();
					}
				}catch(Exception e){
					Log.e(TAG, "startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt),交易处理异常, e == " + e.getMessage());					
					appendInteractiveInfoAndShow("交易处理异常", 1);
									
					TradeMainActivity.isTrading = false;
					if (timeCount != null) {
						timeCount.cancel();
					}
					if(countdownDialog != null && countdownDialog.isShowing()){
						countdownDialog.dismiss();
					}
					e.printStackTrace();	
				}
			}
		}).start();
	}
	
	/**
	 * input pin
	 */
	public String doPinInputForSwip(final ReadMagcardResult swipRslt, final String cardNo){
		// The swipe counterpart of doPinInputForIC. The OK thread checks the length, gets the PIN
		// block from the reader and dispatches to startSwipPayTrade, startSwipVoidTransfer or
		// startSwipQuery for types 0, 1 and 4. It returns before the user answers.
		waitInputPassword = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				appendInteractiveInfoAndShow("请输入密码", 2);		
				LayoutInflater layoutInflater = LayoutInflater.from(M60AudioTradeActivity.this);
				final View DialogView = layoutInflater.inflate(R.layout.pin_dialog, null);
				final PasswordEditText pinEdit =(PasswordEditText) DialogView.findViewById(R.id.dialog_backup_edit);
				pinEdit.requestFocus();
                pinEdit.setFocusable(true);
                pinEdit.setFocusableInTouchMode(true);
				final AlertDialog dlg = new AlertDialog.Builder(M60AudioTradeActivity.this)
				        .setTitle("请输入密码")
				        .setView(DialogView)
				        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {				 
				            public void onClick(DialogInterface dialog, int which) { 
				                dialog.dismiss();	
				                new Thread(new Runnable() {
									@Override
									public void run() {
										try{
											pin = pinEdit.getEditNumber();
											// Empty means no PIN; otherwise exactly six digits are
											// required, and a wrong length sends nothing.
											if(!"".equals(pin) && pin.length() != 6){
												ToastString = "密码长度不正确，请输入6位数密码";					
												UiHandler.sendEmptyMessage(ToastShow);
												
												appendInteractiveInfoAndShow("密码长度不正确，请输入6位数密码", 2);
											}else{											
												if(!"".equals(pin)){//输入了密码						
													// On success pin becomes the reader's hex PIN block,
													// which the send methods place in field 52.
													CalPinResult result=Controler.CalPin(pin.getBytes(), cardNo);
													if(result.commResult==COMMRET.NOERROR)
													{
														pin = ISOUtils.hexString(result.pinBlock);
													}
													else
													{
														throw new Exception(result.commResult.name());
													}
												}
												waitInputPassword = false;
												
												if(mposApp.getOperType() == 0){//交易
													startSwipPayTrade(swipRslt, cardNo, pin);
												}
												else if(1 == mposApp.getOperType()){
													startSwipVoidTransfer(swipRslt, cardNo, pin);
												}else if(4 == mposApp.getOperType()){	
													startSwipQuery(swipRslt, cardNo, pin);
												}
											}
                                        }catch(Exception e){
                                        	appendInteractiveInfoAndShow("pin加密失败！"+e.getMessage(), 2);	
											waitInputPassword = false;
                                        }
									}
								}).start();
				            }
				        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						// As in the chip dialog, cancelling marks the trade cancelled and opens
						// the failure screen with a cancellation reason.
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							if (isTrading) {
								isTrading = false;							
							}
							waitInputPassword = false;
							MainMenuActivity.isCancelTrade = true;
							appendInteractiveInfoAndShow("您取消了密码输入", 2);
							if(MainMenuActivity.isCancelTrade){
								PosApplication.reasonMessage = "用户已取消交易";
								intent.setClassName(getPackageName(),
										"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
								intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
								startActivity(intent);
							}
						}
				}).create();
				dlg.show();
			}
		});
		
		if(isTrading)
			appendInteractiveInfoAndShow("操作进行中...", 2);
		return pin;
	}
	
	/**
	 * 返回键退出操作处理
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of leaving. Since the key is not passed to the
		// superclass, the activity closes only through the dialog's OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(M60AudioTradeActivity.this).setTitle(R.string.prompt)
			        .setMessage(R.string.determine_to_cancel_the_transaction)
			        .setPositiveButton(android.R.string.ok,
			                new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int w) {			            	
			            	M60AudioTradeActivity.this.finish();
			            }
			        })
			        .setNegativeButton(android.R.string.cancel,
			                new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int arg1) {
			                dialog.dismiss();			            
			            }
			        }).show();
			Log.e(TAG, "onKeyDown()");
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// Hex of the whole array, used for the EMV TLV data in field 55.
	private String byte2hex(byte[] b){
		return byte2hex(b,0,b.length);
	}
	/**
	 * 将字节数组转换为十六进制字符串
	 * @return
	 */
	private String byte2hex(byte[] b,int index,int len){
		// Writes lowercase two-digit hex per byte, e.g. {0x0A, 0xFF} → "0aff"; the loop runs from
		// index up to len - index.
		String ret=new String();
		for(int i=index;i<len-index;i++)
		{
			ret+=String.format("%02x", b[i]);
		}
		return ret;
	}
	
	// Counts down a running request. onFinish opens the failure screen with the no-reply message.
	public class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		/**
		 * Fires only if no completion or error path cancelled the timer first; it does not stop
		 * the request thread, which may still be waiting for a reply.
		 */
		@Override
		public void onFinish() {// 计时完毕时触发		
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "onFinish(),tradeQuery() ;");
						// The message goes to PosApplication.ToastString, not this class's
						// ToastString, so the failure screen can read it.
						PosApplication.ToastString = "交易失败，数据没有返回！";	
						intent.setClassName(activity.getPackageName(),
								"com.android.hst.activity.TradeFailActivity");//跳转到交易失败界面
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						activity.startActivity(intent);
					}
				}).start();			
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Each tick rewrites the countdown dialog on the main thread and shows it if hidden,
			// e.g. 45 000 ms left shows "45s，交易处理中...".
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							countdownDialog.setTitle(R.string.prompt);
							countdownDialog.setMessage(new StringBuilder().
									append(millisUntilFinished / 1000).append("s").
									append("，交易处理中...").toString());
							if (!countdownDialog.isShowing()) {							
								countdownDialog.show();
							}							
						} catch (WindowManager.BadTokenException e) {
							System.out.println(e.getMessage());

						}
					}
				});
			}
		}
	}
}
