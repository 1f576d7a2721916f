/*
 * Runs the card-reader trade screen for sales, voids (operation types 1 and 3) and balance queries
 * (type 4), and starts Bluetooth discovery for the reader model named in
 * PosApplication.deviceType. onCreate sets up the layout, a 60-second countdown timer with its
 * dialog, a Bluetooth on/off receiver and the static UiHandler. Other classes reach the screen
 * through the static mainActivity and UiHandler, so both are only usable between onCreate and
 * onDestroy. Status text reaches the screen through appendInteractiveInfoAndShow, and tradeQuery
 * sends an ISO 8583 query whose reply opens the result screen and posts a toast to UiHandler.
 */
package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.BINARY;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLLBCD;
import com.android.hst.ndl.SalesTransferListener;
import com.android.hst.ndl.TransConst;
import com.android.hst.ndl.VoidTransferListener;
import com.android.hst.resources.BluetoothImpl;
import com.android.mofang.MfBluetoothImpl;
import com.android.yishua.R;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

/**
 * Activity for one trade: it reads the amount from the launching intent, shows connection
 * progress, and hands result screens and toasts to the UI thread through static state shared with
 * listener classes.
 */
@SuppressLint("SimpleDateFormat")
public class TradeMainActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	 /**
     * The Constant SharedPreferences.
     */
    public static final String SharedPreferences = "POS";
    public static final String POS_BLUETOOTH_ADDRESS = "POS_BLUETOOTH_ADDRESS"; //保存蓝牙地址
   
	/**
	 * Created on the main thread in onCreate, so background code such as tradeQuery can post
	 * ToastShow messages that run on the UI thread; null until onCreate has run.
	 */
	public static Handler UiHandler;
	public static final String deviceAddressKey = "deviceAddressKey";
	
	/**
	 * Set in onCreate and cleared in onDestroy together with the listener classes' references;
	 * TimeCount.onTick skips its work when this is null.
	 */
	public static TradeMainActivity mainActivity;
	public static String selected_device_name ="";
	public static String selected_BT_device_address ="";//当前连接的蓝牙设备地址
	private static final String TAG = "TradeMainActivity";
	
	private final static int REQUEST_CONNECT_DEVICE = 1;
	private final static int REQUEST_CONNECTED_DEVICE = 2;
	private Context tradeContext;
	
	public static String deviceAddress = "";// 当前连接的蓝牙设备
	public static BluetoothImpl bluetoothTools;
	public static MfBluetoothImpl mfbluetoothTools;
	
	private TextView titleText;
	private Button backBtn;
	private TextView checkBalancePromptText;
	private ProgressBar progressBar;
	public static BluetoothAdapter bluetoothAdapter;
	/**
	 * Holds the launch amount formatted to two decimals, e.g. 12.5 becomes "12.50".
	 */
	public static String amount = "0.00";
	public static String cashbackAmount = "";
    private Intent intent;
    public static final String ACTION_BLE_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";
	
	
	
	private PosApplication posApp;
	public static String key = "";
	public static String field_63 = "";
	public static String batchNO = "";
	public static String posNo = "";
	
	public static boolean isPosComm = false;
	
	public static boolean isConnectedQpos = false;// 检测Q POS是否已经连接上手机;
	public static boolean isRegistDeviceReciever = false;// BluetoothTools类中的查找蓝牙设备的广播接收者是否已经注册;
	
	private static final String  PBOC_LOCK = "PBOC_LOCK";
	
	/**
	 * Read by the back button and back key: when true, leaving the screen first needs a
	 * confirmation dialog.
	 */
	public static  boolean isTrading = false; // 表示当前是否正在进行交易
	public   static int  isTrade = -1;
	
	/**
	 * newstring holds the latest HTML-coloured status line; deviceInteraction collects every such
	 * line, newest first.
	 */
	private String newstring;  // 存储交易明细
	private String deviceInteraction = "";   // 存储全部的交易明细
	private TextView rmb_symbol;
	private TextView amountValue;
	private TextView amountText;
	private TextView StautsPrompt; //显示连接状态

	//当修改M60B的连接模式时，用于存储信息；
	public static SharedPreferences connectedModeConfig = null;
	
	/**
	 * 获取蓝牙连接的方式
	 * 
	 * @return
	 */
	public CommEnum.CONNECTMODE getMode() {
		// Stores the mode as an enum ordinal, defaulting to BLUETOOTH; the stored number must be a
		// valid index into CONNECTMODE.values() or the lookup below throws.
		int connectmode = connectedModeConfig.getInt("CONNECTMODE",
				CommEnum.CONNECTMODE.BLUETOOTH.ordinal());
		Log.e(TAG, "onCreate(),connectmode == " + connectmode);
		CommEnum.CONNECTMODE mode = CommEnum.CONNECTMODE.values()[connectmode];
		return mode;
	}

	/**
	 * 获取蓝牙连接的串口
	 * 
	 * @return
	 */
	public int getcsid() {
		// Serial port id stored under "CSID", 0 when nothing has been saved.
		int csid = connectedModeConfig.getInt("CSID", 0);
		return csid;
	}
	
	@SuppressLint("HandlerLeak") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//屏幕长亮
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//强制为竖屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);       
		setContentView(R.layout.trade_layout);
		posApp = (PosApplication)this.getApplication();
		mainActivity = this;
		tradeContext = this;
		// Resets the trade state and the shared cancel flag so nothing left by an earlier trade
		// screen carries into this one.
		isTrade = -1;
		MainMenuActivity.isCancelTrade = false;
		
		PosApplication.reasonMessage = "";
		PosApplication.ToastString = this.getResources().getString(R.string.transaction_failure_prompted);
		intent = this.getIntent();
		Bundle bd = intent.getExtras();
		// A missing "amount" extra reads as 0.0, which formats to "0.00".
		double tradeAmount = bd.getDouble("amount");
		Log.e(TAG, "onCreate(),tradeAmount == " + tradeAmount);
		// DecimalFormat rounds half-even, so 0.125 becomes "0.12" and 5 becomes "5.00".
		DecimalFormat  df = new DecimalFormat("0.00");//格式化小数  
		amount = df.format(tradeAmount).toString();
		
		backBtn = (Button)this.findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		progressBar = (ProgressBar) this.findViewById(R.id.searchProgressBar);
		titleText = (TextView) this.findViewById(R.id.title_text_id);
		StautsPrompt = (TextView) this.findViewById(R.id.connect_status_id);
		
		checkBalancePromptText = (TextView)this.findViewById(R.id.check_balance_prompt_id);
		checkBalancePromptText.setVisibility(View.GONE);
		rmb_symbol = (TextView) findViewById(R.id.rmb_symbol);
		amountText = (TextView)this.findViewById(R.id.amount_text);
		amountText.setVisibility(View.INVISIBLE);
		amountValue = (TextView)this.findViewById(R.id.amountValue);
		amountValue.setOnTouchListener(this);  //添加触摸服务监听器
		Log.e(TAG, "onCreate(),posApp.getOperType() == " + posApp.getOperType());
		// Void layout: the amount is shown only when it is not "0.00"; any other operation type
		// just shows the amount.
		if(1 ==  posApp.getOperType() || 3 ==  posApp.getOperType()){
			titleText.setText("撤销交易");
			amountText.setVisibility(View.INVISIBLE);
			rmb_symbol.setTextSize(30f);
			rmb_symbol.setText("￥");
			// 撤销金额为“0.00”时不显示金额;
	        if(!"0.00".equals(amount)){
	        	amountValue.setVisibility(View.VISIBLE);
				amountValue.setText(amount + "元");
	        }else{
	        	amountValue.setVisibility(View.GONE);
	        }
		}else{
			amountValue.setText(amount + "元");
		}
		
		// Balance query overrides the earlier layout: the amount is hidden and the prompt asks the
		// user to connect the device first.
		if(4 == posApp.getOperType()){
			PosApplication.ToastString = tradeContext.getResources().getString(R.string.transaction_failure_prompted);
			PosApplication.reasonMessage = "";
			amountValue.setOnTouchListener(this);  //添加触摸服务监听器
			amountValue.setText("");
			titleText.setText("余额查询");
			checkBalancePromptText.setVisibility(View.VISIBLE);
			amountText.setVisibility(View.INVISIBLE);
			amountValue.setVisibility(View.GONE);
			rmb_symbol.setTextSize(22f);
			rmb_symbol.setText("请先连接设备");
			backBtn = (Button)this.findViewById(R.id.back_btn_id);
			backBtn.setOnClickListener(this);
			progressBar = (ProgressBar) this.findViewById(R.id.searchProgressBar);
		}
		// The dialog and timer are made once per activity; TimeCount fills the dialog each second
		// and opens the fail screen after 60 seconds.
		countdownDialog = new AlertDialog.Builder(TradeMainActivity.this).create();
		timeCount = new TimeCount(60 * 1000, 1000);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The searching prompt is shown here only when Bluetooth is already on; otherwise the
		// STATE_ON broadcast shows it once the adapter turns on.
		if(bluetoothAdapter.isEnabled()) {
	    	PosApplication.dialogToast(mainActivity, "", this.getResources().getString(R.string.searching_devices));
	   }
		Log.e(TAG, "onCreate(),PosApplication.deviceType == " + PosApplication.deviceType);
		// Only ME30 and M60B start discovery; any other device type gets no reader tool here.
		if("ME30".equals(PosApplication.deviceType)){
	    	bluetoothTools = new BluetoothImpl(mainActivity);
	    	bluetoothTools.startDiscovery();
		}else if("M60B".equals(PosApplication.deviceType)){
			// The config must be loaded before getMode and getcsid read it, and Controler.Init
			// must receive the mode and port before discovery starts.
			connectedModeConfig = this.getSharedPreferences("config",Context.MODE_PRIVATE);
			Log.e(TAG, "onCreate(),getcsid() == " + getcsid());
			CommEnum.CONNECTMODE mode = getMode();
			Controler.Init(TradeMainActivity.this, mode, getcsid());
			mfbluetoothTools = new MfBluetoothImpl(mainActivity);
			mfbluetoothTools.startDiscovery();
		}
		
		  /**
	        * 1.动态注册蓝牙广播接收者
	        */
	       IntentFilter intentFilter = new IntentFilter();
	       //监听蓝牙开关状态 打开/关闭
	       intentFilter.addAction(ACTION_BLE_STATE_CHANGED);  
	      // Registered here and unregistered in onDestroy; the two calls must stay paired.
	      registerReceiver(bluetoothReceiver, intentFilter);  
		
		UiHandler = new Handler(){ //Activity 中UI处理
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case ToastShow:
						String ToastString = (String) msg.obj;
						Log.e(TAG, "case ToastShow:ToastString == " + ToastString);
						// Any countdown dialog is dismissed before the toast. The screen closes
						// unless PosApplication.ToastString (not the message text) holds the
						// Bluetooth-mode prompt; in that case the prompt is cleared and the screen
						// stays open.
						if(countdownDialog !=  null){
							countdownDialog.dismiss();
						}
						Toast.makeText(tradeContext, ToastString, Toast.LENGTH_SHORT).show();
						if("当前的连接方式为蓝牙连接！".equals(PosApplication.ToastString)){//提示连接的为蓝牙设备
							PosApplication.ToastString = "";
						}else{
							finish();
						}
						break;
					default:
						break;
				}
			}
		};

		// One-shot prompt: the flag is cleared so later trade screens do not repeat it.
		if(PosApplication.connectionMeansPrompt){//为true时提示当前的连接方式为蓝牙连接；
			Toast.makeText(tradeContext,"当前的连接方式为蓝牙连接！", Toast.LENGTH_SHORT).show();
			PosApplication.connectionMeansPrompt = false;
		}
	}
	
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
 
			if (ACTION_BLE_STATE_CHANGED.equals(action)) {
				final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				// Reads the adapter's current state directly rather than the state extra of the
				// broadcast.
				final int blueState = bluetoothAdapter.getState();
				switch (blueState) {  
				    case BluetoothAdapter.STATE_TURNING_OFF:
				        //蓝牙正在关闭
				    	Log.i(TAG,"onReceive(),Bluetooth is closing 蓝牙正在关闭...");
				        break;
				    case BluetoothAdapter.STATE_OFF:  
				        Log.i(TAG,"onReceive(), Bluetooth has closed 蓝牙已关闭");
				        if("ME30".equals(PosApplication.deviceType)){
				        	// Marks the ME30 link as dropped only if an ME30 tool was created in
				        	// onCreate.
				        	if(bluetoothTools != null){
				        		BluetoothImpl.isConnected = false;
				        	}
				        }else if("M60B".equals(PosApplication.deviceType)){// M60B 无需额外处理
				        }
				        break;   	  
				    case BluetoothAdapter.STATE_TURNING_ON: 
						Log.i(TAG,"bluetoothReceiver,蓝牙正在打开...");
				        break;   
				    case BluetoothAdapter.STATE_ON:
				        //蓝牙已打开
				    	Log.i(TAG,"case BluetoothAdapter.STATE_ON:,蓝牙已打开");
				    	// When Bluetooth comes back on, discovery restarts with whichever reader
				    	// tool exists, showing the searching prompt first.
				    	StautsPrompt.setText("蓝牙已打开");
				    	PosApplication.dialogToast(mainActivity, "", TradeMainActivity.this.getResources().getString(R.string.searching_devices));
						if("ME30".equals(PosApplication.deviceType)){
					    	if(bluetoothTools != null){
					    		bluetoothTools.startDiscovery();
					    	}
						}else if("M60B".equals(PosApplication.deviceType)){
					    	if(mfbluetoothTools != null){
					    		mfbluetoothTools.startDiscovery();
					    	}
						}
						Log.i(TAG,"bluetoothTools.startDiscovery();");
				        break;  
					}  
			}
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();  
	}
	
	@Override
	public void onResume() {
		super.onResume();  
		SharedPreferences  mSharedPreferences = PosApplication.mainPrefers;
		// Refreshes the remembered device address on every resume; an empty string means none has
		// been stored.
		deviceAddress = mSharedPreferences.getString(deviceAddressKey, "");  //再次获取存储在SharedPreferences中的deviceAddress的值
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e(TAG, "onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy()");
		/*include Blue tooths and serial port 关闭mpos*/ 
		if (Controler.posConnected()) {
			Controler.disconnectPos();
		}
		if (timeCount != null) {
			timeCount.cancel();
		}
		if (countdownDialog != null) {
			countdownDialog.dismiss();
		}
		MainMenuActivity.isCancelTrade = true;
		mainActivity = null;
		VoidTransferListener.mainActivity = null;
		SalesTransferListener.mainActivity = null;
	
		// Unregisters the discovery receiver only when it was registered, then clears the flag so
		// it is not unregistered twice.
		if (bluetoothTools != null && bluetoothTools.getDiscoveryReciever() != null  && isRegistDeviceReciever) {
	        this.unregisterReceiver(bluetoothTools.getDiscoveryReciever());
	        isRegistDeviceReciever = false;
		}
		
		unregisterReceiver(bluetoothReceiver);   
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id:
			// Stopping the countdown first keeps its dialog from reappearing while the
			// confirmation dialog is open.
			if(mainActivity !=  null && mainActivity.timeCount != null) {
				timeCount.cancel();
				countdownDialog.dismiss();
			}
			// During a trade, OK closes the screen and Cancel only closes the dialog; outside a
			// trade the screen closes at once.
			if(isTrading){
				new AlertDialog.Builder(this).setTitle(R.string.prompt)
				.setMessage(this.getResources().getString(R.string.determine_to_cancel_the_transaction))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,int i) {
								finish();
							}
						}).setNegativeButton(android.R.string.cancel, 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,int i) {
								dialogInterface.dismiss();
							}
						}).show();
			} else {
				finish();
			}
			break;
		case R.id.ok_id:
			// Starts a thread that only writes a log line.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.e(TAG, "onClick,Thread run()");
				}
			}).start();
		}
	}

	  @Override 
	  public boolean onTouch(View v, MotionEvent event) { 
	    switch (v.getId()) { 
	         case R.id.account_name: 
	        	 switch (event.getAction()) { 
		         	case MotionEvent.ACTION_DOWN: 
		          return false; 
	        	 }
	    } 
	    return false; 
	  } 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult()");
		// Both request codes are only logged; no result data is used.
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			Log.e(TAG, "onActivityResult(),case REQUEST_CONNECT_DEVICE:");
			break;
		case REQUEST_CONNECTED_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				Log.e(TAG, "case REQUEST_CONNECTED_DEVICE:");
			}
			break;
		}

	}

	public TimeCount timeCount;
	public AlertDialog countdownDialog;

	/**
	 * 60-second countdown (set in onCreate) that refreshes the progress dialog each second and,
	 * when it runs out, sends the user to the fail screen.
	 */
	public class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Runs off the UI thread: sets the failure text, reuses the launch intent (its extras
			// included) retargeted at TradeFailActivity, and starts it through mainActivity.
			new Thread(new Runnable() {
				@Override
				public void run() {  
					Log.e(TAG, "onFinish(),tradeQuery() ;");
			    	PosApplication.ToastString = "交易失败，数据没有返回！";
					intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					mainActivity.startActivity(intent);
				}
			}).start();  
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Does nothing once onDestroy has cleared mainActivity; dialog work is posted to the
			// UI thread.
			if(mainActivity != null){
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							countdownDialog.setTitle(R.string.prompt);
							// Integer division drops the fraction: 59400 ms left shows as
							// "59s，交易处理中...".
							countdownDialog.setMessage(millisUntilFinished/ 1000 + "s" + "，交易处理中...");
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
	
	/**设备和拓展口交互消息标识*/
	public final static int	IcCardSendMessageData = 2;
	/**
	 * Message code that UiHandler handles; its other codes fall through to default.
	 */
	public static final int ToastShow = 1;
	
	/** 处理是否锁定*/
	public void processingLock() {
		// Mode 0 is private; commit writes synchronously, so the lock is stored before this method
		// returns.
		SharedPreferences filename = getSharedPreferences("setting", 0);
		SharedPreferences.Editor editor = filename.edit();
		editor.putBoolean(PBOC_LOCK, true);
		editor.commit();
	}

	/** 返回处理是否锁定，true锁定false没有*/
	public boolean processingisLocked() {
		SharedPreferences filename = getSharedPreferences("setting", 0);
		// Defaults to true, so a lock that was never written reads as locked.
		return filename.getBoolean(PBOC_LOCK, true);
	}

	/** 解处理锁定*/
	public void processingUnLock() {
		SharedPreferences filename = getSharedPreferences("setting", 0);
		SharedPreferences.Editor editor = filename.edit();
		editor.putBoolean(PBOC_LOCK, false);
		editor.commit();
	}
	
	/*
	 * function：往设备交互区显示信息 
	 * parameters：string 显示的值
	 *             messageTag 不同显示的标识：0 代表黑色，1为红色，2为蓝色，4为消费金额，5为余额，
	 * */ 
	public void appendInteractiveInfoAndShow(final String text, final int messageTag) {
		this.runOnUiThread(new Runnable() {
			public void run() { 
				switch (messageTag) {
				case 0:// 黑色
					newstring = "<font color='black'>" + text + "</font>";
					rmb_symbol.setTextSize(22f);
					rmb_symbol.setText(text);
					StautsPrompt.setText("");
					progressBar.setVisibility(View.GONE);
					break;
				case 1:// 红色
					newstring = "<font color='red'>" + text + "</font>";
					StautsPrompt.setText(text);
					progressBar.setVisibility(View.GONE);
					break;
				case 2:// 蓝色
					Log.e(TAG, "case MessageTag.TIP:string == " + text);
					newstring = "<font color='blue'>" + text + "</font>";
					StautsPrompt.setText(text);
					// The spinner shows only while the text equals the searching prompt; any other
					// blue text hides it.
					if(TradeMainActivity.this.getResources().getString(R.string.searching_devices).equals(text)){
						progressBar.setVisibility(View.VISIBLE);
					}else{
						progressBar.setVisibility(View.INVISIBLE);
					}
					break;
					case 4:// 普通字体,消费查询余额时
				        rmb_symbol.setTextSize(30f);	
				        rmb_symbol.setText("￥"); 
				        amountValue.setVisibility(View.VISIBLE);
				        amountValue.setText(text + "元"); 
						progressBar.setVisibility(View.GONE);
						break;
					case 5:// 普通字体,余额查询时
				        rmb_symbol.setTextSize(30f);	
				        rmb_symbol.setText("￥"); 
				        amountText.setVisibility(View.VISIBLE);
				        amountText.setText("当前余额"); 
				        amountValue.setVisibility(View.VISIBLE);
				        amountValue.setText(text + "元"); 
						break;	
				default:
					break;
				}
					// Prepends with a line break so deviceInteraction reads newest first.
					deviceInteraction = newstring + "<br>" + deviceInteraction;
			}
		});
	}

	  // 键盘按键“返回”按钮监听事件; 
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	  	// For the back key it returns false after handling the request itself; every other key
	  	// goes to the default handling.
	  	boolean isBack = false;
	  	// 键盘返回键
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	  		if(mainActivity !=  null && mainActivity.timeCount != null) {
				timeCount.cancel();
				countdownDialog.dismiss();
			}
	  		if(isTrading){
	  			new AlertDialog.Builder(this).setTitle(R.string.prompt)
	  			.setMessage(R.string.determine_to_cancel_the_transaction)
	  			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	  						@Override
	  						public void onClick(DialogInterface dialogInterface,int i) {
	  							finish();
	  						}
	  					}).setNegativeButton(android.R.string.cancel, 
	  							new DialogInterface.OnClickListener() {
	  						@Override
	  						public void onClick(DialogInterface dialogInterface,int i) {
	  							dialogInterface.dismiss();
	  						}
	  					}).show();
	  		} else {
	  			finish();
	  		}
	  		Log.e(TAG, "onKeyDown()");
	  		return isBack;
	  	} 
	    return super.onKeyDown(keyCode, event);
	  }

	/**
	 * 查询结果明细
	 */
	public void tradeQuery() {
	        // 构造请求报文
			ISOMsg msg = new ISOMsg();
			msg.setHeader(TransConst.header);
			msg.setBitMap(TransConst.bitMap);
			msg.set(0, new BCD("0200"));// 应答报文识别码(消息类型)
			msg.set(3, new BCD("180000"));// 处理码
			msg.set(41, new ASCII(PosApplication.terminalNo));// 终端号
			msg.set(42, new ASCII(PosApplication.merNo));// 商户编号
			// Concatenates batch number, POS serial and month-day: batch "000001", serial "000123"
			// on 5 March gives "0000010001230305".
			msg.set(61, new LLLBCD(batchNO + posNo + new SimpleDateFormat("MMdd").format(new Timestamp(System.currentTimeMillis()))));// 批次POS流水
			msg.set(64, new BINARY("3446343243443845"));// 64域
			ISOMsg isoMsg;/******** 发送报文  *****/
			try {
				isoMsg = ISO8583Utils.send(msg);
				Log.e(TAG, "TimeCount, onFinish(),isoMsg.get(39) == " + isoMsg.get(Integer.valueOf(39)));
				// No response code means no usable reply: both messages are set and the fail
				// screen opens.
				if (isoMsg.get(39) == null) {// 未返回应答码
					PosApplication.ToastString ="交易失败，数据没有返回！";
					PosApplication.reasonMessage ="交易失败，数据没有返回！";
					intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					mainActivity.startActivity(intent);
				} else if (isoMsg.get(39).getFiledValue() != null && "00".equals(isoMsg.get(39).getFiledValue())
						&& isoMsg.get(62) != null) {// 查询成功
						// Field 62's first two characters are the trade's own result code; the
						// calls below then drop leading widths 2, 2, 6, 6, 6, 12, 6, 4, 12 and 4,
						// i.e. 60 characters in all, so a 70-character value keeps its last 10.
						String result = isoMsg.get(62).getFiledValue();
						String respCode = ISOUtil.takeFirstN(result, 2);
						result = ISOUtil.takeLastN(result,result.length() - 2);
						result = ISOUtil.takeLastN(result,result.length() - 2);
						result = ISOUtil.takeLastN(result,result.length() - 6);
						result = ISOUtil.takeLastN(result,result.length() - 6);
						result = ISOUtil.takeLastN(result,result.length() - 6);
						result = ISOUtil.takeLastN(result,result.length() - 12);
						result = ISOUtil.takeLastN(result,result.length() - 6);
						result = ISOUtil.takeLastN(result,result.length() - 4);
						result = ISOUtil.takeLastN(result,result.length() - 12);
						result = ISOUtil.takeLastN(result,result.length() - 4);
						String ToastString;
						// Both outcomes open TradeFailActivity; only the toast text differs. The
						// toast message then makes UiHandler close this screen.
						if ("00".equals(respCode)) {// 交易成功
							ToastString = "交易成功.";
							intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							mainActivity.startActivity(intent);
						} else {// 交易失败
							ToastString = "交易失败！";
							intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							mainActivity.startActivity(intent);
						}
						Message message = UiHandler.obtainMessage(ToastShow);
						message.obj = ToastString;
						message.sendToTarget();
				} else {
					// Any other reply posts ToastShow without text; the handler still dismisses
					// the dialog and closes the screen.
					UiHandler.sendEmptyMessage(ToastShow);
				}
			}  catch (ISOException e) {
				e.printStackTrace();
				Message message = UiHandler.obtainMessage(ToastShow);
				message.obj = "交易失败！";
				message.sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				Message message = UiHandler.obtainMessage(ToastShow);
				message.obj = "交易失败！";
				message.sendToTarget();
			}
	}
}
