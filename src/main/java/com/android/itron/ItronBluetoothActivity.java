/*
 * Drives an mPOS card transaction over Bluetooth from device search to card swipe. onCreate
 * formats the amount, registers a receiver that collects found devices, and starts a system
 * discovery. After a fixed wait, it connects either to the remembered address or to one the user
 * picks. After a successful connect, loadKey sends an ISO 8583 sign-on message and hands the
 * returned keys to the terminal, then starts the EMV swipe. Background threads push status text to
 * the screen through appendInteractiveInfoAndShow. The static fields deviceAddress and isConnected
 * survive from one instance to the next, so a later search can reconnect directly.
 */
package com.android.itron;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLLASCII;
import com.android.hst.iso8583.LLLBCD;
import com.android.hst.ndl.TransConst;
import com.android.hst.resources.BluetoothDeviceContext;
import com.android.yishua.R;
import com.itron.android.bluetooth.DeviceInfo;
import com.itron.android.bluetooth.DeviceSearchListener;
import com.itron.protol.android.CommunicationListener;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

/**
 * mPOS终端复签到并且终端发送交易指令
 */
public class ItronBluetoothActivity extends Activity implements View.OnClickListener,
        View.OnTouchListener,DeviceSearchListener{

	/**
	 * Request code passed with the enable-Bluetooth intent and matched again in onActivityResult
	 * to restart the search.
	 */
	private  final int REQUEST_ENABLE = 0;
	private static final String TAG = "ItronBluetoothActivity";
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private ITCommunicationCallBack listenerCallBack = new ITCommunicationCallBack();
	/**
	 * Filled by discoveryReciever without duplicate addresses and cleared at the start of each
	 * fresh search; selectBtAddrToInit builds its chooser from this list, so chooser index i is
	 * list element i.
	 */
	private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();
	private BLEF2FCmdTest commandtest;//与终端交互的指令封装


	private ProgressBar progressBar;// 进度条
	/**
	 * Static reference to the current instance, used for dialogs and by TimeCount to reach the UI
	 * thread; each onCreate overwrites it.
	 */
	private static ItronBluetoothActivity activity;
	/**
	 * Static so other classes can post a ToastShow message whose obj is the String to show.
	 */
	public static Handler UiHandler;
	private static final int ToastShow = 1;
	public Dialog message_dialog;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private String oriPosNo = "";
	private String oriBatchNO = "";
	private String tradeNo = "";
	private String transAmount = "";
	private String oriAutoCode = "";
	private String merchantNo = "";
	private String merchantTerNo = "";
	private Button backBtn;
	private TextView titleText;
	private TextView amountText;
	private TextView amountValue;
	private TextView rmb_symbol;
	private String deviceInteraction = "";//交互信息 
	public static String amount = "0.00";//输入的交易金额
	public static double tradeAmount;
	private String newstring;
	public static String batchNO = "";
	public static String posNo = "";
	public static String ToastString = "";
	/**
	 * Static, so it keeps the last connected address after this screen closes; startDiscovery
	 * reuses it when isConnected is still true.
	 */
	private static String deviceAddress = "";//连接的蓝牙设备地址
	private static int selectedIndex = -1;
	private static int isTrade = -1;//设置是否交易：-1 未进行交易
	/**
	 * Set to true only after loadKey renews the working keys; disConnected and key failures set it
	 * back to false.
	 */
	private static boolean isConnected = false;
	public AlertDialog countdownDialog;
	private PosApplication posApp;
	private Intent intent;
	private TextView StautsPrompt;
	private TextView checkBalancePromptText;

	/**
	 * Sixty-second countdown with one-second ticks; see TimeCount for the dialog it drives and the
	 * failure screen it opens.
	 */
	public TimeCount timeCount;
	private Context tradeContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		posApp = (PosApplication)getApplication();
		activity = this;
		tradeContext = this;
		// Clears shared transaction state so a result or reason from an earlier trade is not shown
		// again.
		isTrade = -1;
		MainMenuActivity.isCancelTrade = false;
		PosApplication.reasonMessage = "";
		PosApplication.ToastString = getResources().getString(R.string.transaction_failure_prompted);
		intent = getIntent();
		// Reads the amount extra as a double, e.g. 12.5, which the DecimalFormat below turns into
		// the string "12.50".
		tradeAmount = intent.getExtras().getDouble("amount");
		Log.e(TAG, "onCreate(),tradeAmount == " + tradeAmount);
		DecimalFormat df = new DecimalFormat("0.00");
		amount = df.format(tradeAmount).toString();

		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
		titleText = (TextView) findViewById(R.id.title_text_id);
		StautsPrompt = (TextView)findViewById(R.id.connect_status_id);
		checkBalancePromptText= (TextView) findViewById(R.id.check_balance_prompt_id);
		checkBalancePromptText.setVisibility(View.GONE);
		rmb_symbol = (TextView) findViewById(R.id.rmb_symbol);
		amountText = (TextView) findViewById(R.id.amount_text);
		amountText.setVisibility(View.INVISIBLE);
		amountValue = (TextView) findViewById(R.id.amountValue);
		amountValue.setOnTouchListener(this);
		Log.e(TAG, "onCreate(),posApp.getOperType() == " + posApp.getOperType());
		// Operation types 1 and 3 show the void-transaction title and show the amount only when it
		// is not "0.00".
		if(1 == posApp.getOperType()
				|| 3 == posApp.getOperType()){
			titleText.setText("撤销交易");
			amountText.setVisibility(View.INVISIBLE);
			rmb_symbol.setTextSize(30);
			rmb_symbol.setText("￥");
			if(!"0.00".equals(amount)){ 
				amountValue.setVisibility(View.VISIBLE);
				amountValue.setText(amount+"元");
				}
			else{
				amountValue.setVisibility(View.GONE);
			}
		}else {
			amountValue.setText(amount+"元");
		}
		
		// 余额查询
		if(4 == posApp.getOperType()){
			PosApplication.ToastString = tradeContext.getResources().getString(R.string.transaction_failure_prompted);
			PosApplication.reasonMessage = "";
			amountValue.setOnTouchListener(this);
			amountValue.setText("");
			titleText.setText("余额查询");
			checkBalancePromptText.setVisibility(View.VISIBLE);
			amountText.setVisibility(View.INVISIBLE);
			amountValue.setVisibility(View.GONE);
			rmb_symbol.setTextSize(22);
			rmb_symbol.setText("请先连接设备");
			backBtn = (Button) findViewById(R.id.back_btn_id);
			backBtn.setOnClickListener(this);
			progressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
		}
		
		// Created here so UiHandler and TimeCount can always dismiss or reuse the same dialog.
		countdownDialog=new AlertDialog.Builder(this).create(); 
	    timeCount= new TimeCount(60*1000, 1000);// 构造CountDownTimer对象   
		
		// Converts the formatted yuan string to cents for loadKey and the swipe, e.g. "12.50"
		// becomes 1250.0.
		tradeAmount = Double.valueOf(amount) * 100;
		Log.e(TAG, "onCreate(), tradeAmount == " + tradeAmount);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();// 取得蓝牙适配器
		if (bluetoothAdapter.isEnabled()) {
			// The searching dialog opens only when Bluetooth is already on; startDiscovery closes
			// it at its end.
			PosApplication.dialogToast(activity,"", getResources().getString(R.string.searching_devices));
		}
		listenerCallBack = new ITCommunicationCallBack();
		commandtest = new BLEF2FCmdTest(this, tradeContext, listenerCallBack, false);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Registered before startDiscovery so that ACTION_FOUND broadcasts from the search are
		// caught into discoveredDevices.
		registerReceiver(discoveryReciever, filter);//注册BroadcastReceiver

		startDiscovery();
		// Each ToastShow message dismisses the countdown dialog and shows the text; the activity
		// then finishes, unless PosApplication.ToastString holds the Bluetooth-connection notice,
		// which is only cleared.
		UiHandler = new Handler() {
 	        @Override
 	        public void handleMessage(Message msg) {  
 	            switch (msg.what) {  
 	                case ToastShow:  
 	                	String ToastString = (String)msg.obj;  
 	                	Log.e(TAG, "case ToastShow:ToastString == " + ToastString);
 	             		if(countdownDialog != null){
 	             			countdownDialog.dismiss();
 	             		}
 	            		Toast.makeText(tradeContext, ToastString, Toast.LENGTH_SHORT).show();
 	            		if("当前的连接方式为蓝牙连接！".equals(PosApplication.ToastString)){
 	            			PosApplication.ToastString = "";
 	            		}else{
 	            			finish();
 	            		}
 	                    break;  
 	                
 	            }  
 	        }  
 		};

	}


	/**
	 * 根据MAC地址，判断该设备是否被发现
	 * @param addr 需要查询的MAC
	 * @return 如果指定的MAC地址存在于被发现列表中，返回true，否则false。
	 */
	private boolean ifAddressExist(String addr) {
		// Linear scan comparing addresses with equals; the receiver uses it to keep one entry per
		// MAC.
		for (BluetoothDeviceContext devcie : discoveredDevices) {
			if (addr.equals(devcie.deviceAddress)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * 
	 * @return 获取已经搜到的BT列表
	 */
	private List<BluetoothDeviceContext> getDiscoveredDevices() {
		return discoveredDevices;
	}

	/**
	 * 开始设备发现,使用系统Bluetooth设备发现机制。
	 */
	public void startDiscovery() {

		// Three paths. With Bluetooth off, it asks the system to enable it and resumes in
		// onActivityResult. With a connection already made, it reconnects to deviceAddress without
		// searching. Otherwise it runs a fresh search.
		if (bluetoothAdapter.isEnabled()) {
			if (!isConnected) {
				if (discoveredDevices != null) {
					discoveredDevices.clear();
				}
				bluetoothAdapter.startDiscovery();// 开始蓝牙设备搜索
				appendInteractiveInfoAndShow(getResources().getString(R.string.searching_devices), 2);

				Log.i("ItronBluetoothActivity", "startDiscovery(), 正在搜索蓝牙设备...");
				// The search has no completion hook here; this thread waits 4.5 s, stops discovery
				// even if interrupted (finally), then picks a device from what was collected.
				Thread std = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// 等待搜索结束
							Thread.sleep(4500);
						} catch (InterruptedException e) {

						} finally {
							Log.e(TAG, "startDiscovery(), 搜索完成，停止搜索...");

							bluetoothAdapter.cancelDiscovery(); // 尝试停止搜索
						}
						// Runs on the background thread, so selectBtAddrToInit posts its dialog to
						// the UI thread.
						selectBtAddrToInit();
					}
				});
				std.start();
				
			}else {//已连接过设备时直接重新连接
				Log.i(TAG, "startDiscovery(), deviceAddress == " + deviceAddress);
				connectDevice(deviceAddress);
			}
		} else {
			Log.e(TAG, "startDiscovery(), 蓝牙未打开");
			appendInteractiveInfoAndShow("蓝牙未打开，请先打开蓝牙", 2);
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);// 开启蓝牙设备
			startActivityForResult(enabler, REQUEST_ENABLE);
		}
		// Runs right after the search thread starts, so the searching dialog closes before the 4.5
		// s wait ends.
		PosApplication.dialogToastDismiss(activity);
	}

	/**
	 * 列出已搜索到的设备；若其中有上次使用的设备则直接连接，否则让用户选择设备。
	 */
	private void selectBtAddrToInit() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Names line up by index with discoveredDevices, so the chooser's "which" selects the
		// matching address.
		String[] bluetoothName = new String[discoveredDevices.size()];
		int i = 0;
		for (BluetoothDeviceContext device : discoveredDevices) {
			bluetoothName[i++] = device.deviceName;
			Log.e(TAG, "selectBtAddrToInit(), device.name == " + device.deviceName);
			Log.e(TAG, "selectBtAddrToInit(), device.address == " + device.deviceAddress);
			// The remembered address comes from TradeMainActivity on each pass. The first found
			// device with that address is connected at once, and the method returns without
			// showing a dialog.
			deviceAddress = TradeMainActivity.deviceAddress;
			if (deviceAddress != null && !deviceAddress.equals("") && deviceAddress.equals(device.deviceAddress)){
				Log.e(TAG, "selectBtAddrToInit(), deviceAddress == " + deviceAddress);
				connectDevice(deviceAddress);
				return;
			}
		}
		if (discoveredDevices.size() == 0) {
			builder.setTitle("未找到蓝牙设备");
			appendInteractiveInfoAndShow("未找到蓝牙设备", 2);

		} else {
			appendInteractiveInfoAndShow("请选取设备连接", 2);
			builder.setTitle("请选取设备连接:");
			// Item 0 is preselected. Tapping an item stores its address under "deviceAddressKey"
			// so it becomes the remembered device, then connects.
			builder.setSingleChoiceItems(bluetoothName, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PosApplication.isLoadKey = false;
					deviceAddress = discoveredDevices.get(which).deviceAddress;
					Log.e(TAG, "selectBtAddrToInit(),选取已配对设备连接: deviceAddress == " + deviceAddress);
					PosApplication.mainEditor.putString("deviceAddressKey", deviceAddress);
					PosApplication.mainEditor.commit();
					dialog.dismiss();//关闭选择已配对设备的对话框
					Log.e(TAG, "selectBtAddrToInit(), deviceAddress == " + deviceAddress );
					Log.e(TAG, "open deviceAddress:" + deviceAddress);
					connectDevice(deviceAddress);
				}
			});
		}
		// Dialogs must be shown on the UI thread. BadTokenException is caught in case the activity
		// window is gone by the time the search ends.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
				builder.show();
				} catch (WindowManager.BadTokenException e) {
						System.out.println(e.getMessage());
				}
			}
		});

	}

	 /**
	  * Opens the device on a new thread because openDevice blocks. A result of 0 counts as success
	  * and goes straight into loadKey with the amount in cents. Any other value only shows a
	  * failure message.
	  */
	 private void connectDevice(final String address){
		 Log.e(TAG, "connectDevice(), address == " + address);
 		 appendInteractiveInfoAndShow(getResources().getString(R.string.connecting_devices), 2);
		 Thread itronThread = new Thread(new Runnable() {
				@Override
				public void run() {
					int  isConnectSucceed = commandtest.openDevice(address);
					Log.e(TAG, "connectDevice(), isConnectSucceed is " + isConnectSucceed);
					if(isConnectSucceed == 0){
						appendInteractiveInfoAndShow("设备连接成功", 2);
						try {
							ItronBluetoothActivity.this.loadKey(tradeAmount);
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else{
						appendInteractiveInfoAndShow("设备连接失败", 2);
					}

				}
			});
		 	itronThread.start();
		 	
	 }
	
	/**
	 * Sends a 0800 sign-on with stan, terminal and merchant numbers, batch field, device KSN and
	 * key-download flag through ISO8583Utils.send. It then checks response field 39 and gives the
	 * keys in field 62 to the terminal. IOException is not caught here and reaches connectDevice.
	 */
	public void loadKey(final double amount) throws UnknownHostException, IOException{
		boolean isLoadPublicKeyAndAid = PosApplication.mainPrefers.getBoolean("load_public_Key_and_aid",false);
		Log.e(TAG, "loadKey(), PosApplication.isForeignPay == " + PosApplication.isForeignPay);
		Log.e(TAG, "loadKey(), isLoadPublicKeyAndAid == "+isLoadPublicKeyAndAid );
		try {
			Log.i(TAG, "loadKey()");
			appendInteractiveInfoAndShow("正在导入密钥...", 2);
			ISOMsg msg = new ISOMsg();
			msg.setHeader(TransConst.header);
			msg.setBitMap(TransConst.bitMap);
			// Local values that shadow the static posNo and batchNO fields, which stay unchanged.
			// Left-padded to six digits, e.g. 42 becomes "000042".
			String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0'); /* 流水号 */
			String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0'); /* 批次号 */
			msg.set(0, new BCD("0800")); /* 交易类型标识 */
			msg.set(11, new BCD(posNo));/* 流水号 */
			msg.set(41, new ASCII(PosApplication.terminalNo));/* 终端号 */
			msg.set(42, new ASCII(PosApplication.merNo));/* 商户号 */
			// Built as "00" + six-digit batch + "003", e.g. batch 1 gives "00000001003".
			msg.set(60, new LLLBCD("00"+batchNO +"003"));/* 终端批次号 */
			if (commandtest != null) {
				String snNo = commandtest.getKSN();
				 Log.e(TAG, "loadKey(),snNo == " + snNo);
				 // An empty or null KSN from the connected terminal stops the sign-on before
				 // anything is sent.
				 if (snNo == null || "".equals(snNo)) {
					appendInteractiveInfoAndShow("导入密钥失败，您登录时选择的终端号与连接的终端不匹配", 2);
					return;
				}
				// The KSN follows the literal "Sequence No" and six zeros.
				msg.set(62,new LLLASCII("Sequence No"+ "000000" + snNo));
			}
			msg.set(63, new LLLASCII("001"));/* 工作密钥下载标识 */
			ISOMsg isoMsg = ISO8583Utils.send(msg);
			String reasonMessage = "";
			Log.e(TAG, "loadKey(),isoMsg.get(39).getFiledValue() == "
					+ isoMsg.get(39).getFiledValue());
			// Any response code other than "00" fails the sign-on. The matching dictionary entry
			// supplies the reason text, which stays empty if no key equals the code.
			if(!"00".equals((isoMsg.get(39).getFiledValue()))){
				// 在字典中查找应答码对应的失败原因
				Iterator<?> it = MainMenuActivity.dictionaryData.keySet().iterator();
				while (it.hasNext()) {// hasNext()如果仍有元素可以迭代，则返回 true。
					Object ob1 = it.next();
					if (ob1.equals(isoMsg.get(39).getFiledValue())) {
						Log.e(TAG, "loadKey(),map.get(key) is :"
								+ MainMenuActivity.dictionaryData.get(ob1));
						reasonMessage = (String) MainMenuActivity.dictionaryData.get(ob1);
					}
				}
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				
				
				builder.setTitle(getResources().getString(R.string.prompt));
				builder.setMessage(getResources().getString(R.string.terminal_check_in_failed) + "，" +reasonMessage);
				
				builder.setPositiveButton(getResources().getString(R.string.go_back),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						finish();
					}
				});
				
				// Built on the connecting thread but shown on the UI thread. Its Back button
				// finishes the activity.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							builder.show();
						} catch (WindowManager.BadTokenException e) {
								Log.e(TAG, "e.getMessage() == " + e.getMessage());
						}
					}
				});
				return;
			}	
			Log.e(TAG, "loadKey(),isoMsg.get(62).getFiledValue() == "
					+ isoMsg.get(62).getFiledValue());
			// If field 62 is null, the method ends here with no message and no swipe.
			if (isoMsg.get(62).getFiledValue() != null) {
				String key = isoMsg.get(62).getFiledValue();
				// The key field is split into its first 40 characters for the PIN key and its last
				// 40 for the MAC key.
				String tpk = ISOUtil.takeFirstN(key, 40);
				String tak = ISOUtil.takeLastN(key, 40);
				// The MAC key is rebuilt as its first 16 chars twice plus its last 8. For a
				// 40-char tak this is 16+16+8 = 40 chars, and chars 16–31 are dropped.
				tak = tak.substring(0, 16) + tak.substring(0, 16)
						+ tak.substring(tak.length() - 8, tak.length());
				// The PIN key string is passed as both the first and third argument. The swipe
				// starts only when RenewKey returns true.
				if (commandtest != null && commandtest.RenewKey(tpk, tak, tpk)) {
					Log.e(TAG, "loadKey(), 工作密钥更新成功");
					appendInteractiveInfoAndShow("工作密钥导入成功", 2);
					PosApplication.mainEditor.putBoolean("load_MPOS_Key", true);
					PosApplication.mainEditor.commit();
					PosApplication.isLoadKey = true;
					Log.e(TAG, "MainActivity.mainEditor.putBoolean(MainActivity.load_MPOS_Key, true)");
					// Marks the link usable, so a later startDiscovery reconnects to deviceAddress
					// instead of searching.
					isConnected = true;
					//载入密钥后马上刷卡
					commandtest.statEmvSwiper(amount);
					
				} else {
					appendInteractiveInfoAndShow("工作密钥导入失败 ", 2);
					PosApplication.isLoadKey = false;
					isConnected = false;
					Log.e(TAG, "mainActivity.appendInteractiveInfoAndShow(工作密钥导入失败, MessageTag.TIP);");
				}
			}  	
		} catch (ISOException e) {
			// A message-packing error releases the device and clears isConnected, so the next
			// search starts over.
			e.printStackTrace();
			appendInteractiveInfoAndShow("工作密钥导入失败", 2);
			if(commandtest != null){
				commandtest.release();
			}
			isConnected = false;
		}
	}	
	
	
    /**
     * 扫描到设备触发的事件.
     * @param devInfo 当前发现的设备信息.
     */
	@Override
	public void discoverOneDevice(DeviceInfo devInfo) {
   	 // Each entry is the name and identifier joined by a newline. getPosition returning -1 means
   	 // it is not yet listed, which keeps the entries unique.
   	 Log.e(TAG, "发现设备:" + devInfo.name + " MAC:" + devInfo.identifier);
    	if (mNewDevicesArrayAdapter.getPosition(devInfo.name + "\n" + devInfo.identifier) == -1){
    		mNewDevicesArrayAdapter.add(devInfo.name + "\n" + devInfo.identifier);
    	}
	}


    /**
     * 扫描到设备完成的事件.
     */
	@Override
	public void discoverComplete() {
		Log.e(TAG, "discoverComplete(), 设备搜索结束");
	}


	@Override
	public void disConnected() {
		// Cleared so the next startDiscovery does a full search instead of reconnecting to the old
		// address.
		isConnected = false;
	}

	/**
	 * 在交互区域显示提示信息，messageTag: 0 普通, 1 错误, 2 提示, 4 显示金额, 5 显示余额
	 */
	public void appendInteractiveInfoAndShow( final String string,final int  messageTag) {
		// 更新UI必须在UI线程中进行
		runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				// Runs on the UI thread because callers are worker threads and device callbacks.
				// Tag 0 writes into rmb_symbol, 1 and 2 write into StautsPrompt, 4 shows an amount
				// and 5 a balance.
				switch (messageTag) {
				case 0:
					newstring = "<font color='black'>" + string + "</font>";
					rmb_symbol.setTextSize(22);
					rmb_symbol.setText(string);
					StautsPrompt.setText("");
					progressBar.setVisibility(View.GONE);
					break;
				case 1:
					newstring = "<font color='red'>" + string + "</font>";
					StautsPrompt.setText(string);
					progressBar.setVisibility(View.GONE);
					break;
				case 2:
					Log.e(TAG, "case MessageTag.TIP:string == " + string);
					newstring = "<font color='blue'>" + string + "</font>";
					StautsPrompt.setText(string);
					// The progress bar is visible only while the searching text is shown; every
					// other tip hides it.
					if(getResources().getString(R.string.searching_devices).equals(string)){
						progressBar.setVisibility(View.VISIBLE);
					}else{
						progressBar.setVisibility(View.INVISIBLE);
					}
					break;
				case 4:
					rmb_symbol.setTextSize(30);
					rmb_symbol.setText("￥");
					amountValue.setVisibility(View.VISIBLE);
					amountValue.setText(string + "元");
					progressBar.setVisibility(View.GONE);
					break;
				case 5:
					rmb_symbol.setTextSize(30);
					rmb_symbol.setText("￥");
					amountText.setVisibility(View.VISIBLE);
					amountText.setText("当前余额");
					amountValue.setVisibility(View.VISIBLE);
					amountValue.setText(string + "元");
					break;

				}

				// Newest entry first, each wrapped in a colored font tag by its tag value.
				deviceInteraction = newstring + "<br>" + deviceInteraction;
			}
		});
	}

 
 

	@Override
	protected void onDestroy() {
		super.onDestroy();
		   Log.e(TAG, "onDestroy()");
		   // Releases both the command wrapper and its inner communication object when the
		   // activity goes away.
		   commandtest.release();
		   commandtest.itcommm.release();
	}

	@Override
	protected void onStop() {
		// Releases the device link whenever the screen leaves view, before the superclass call.
		commandtest.release();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 蓝牙打开后开始搜索
		if (requestCode == REQUEST_ENABLE && resultCode == RESULT_OK) {
			// The search restarts only for this request code and only when the user agreed to turn
			// Bluetooth on.
			startDiscovery();
		}
	}


	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {

		return super.onKeyDown(keycode, event);
	}

	
//监听器接口
	class ITCommunicationCallBack implements CommunicationListener{
        //设备超时响应
		@Override
		public void onTimeout() {
			Log.e(TAG, "onTimeout()");
			appendInteractiveInfoAndShow("交易超时！", 2);
		}
        //设备接受数据异常
		@Override
		public void onError(int code, String msg) {
			Log.e(TAG, "onError()");
			appendInteractiveInfoAndShow("交易出错！", 2);
		}

		//设备等待输入卡
		@Override
		public void onWaitingcard() {
			Log.e(TAG, "onWaitingcard()");
			appendInteractiveInfoAndShow("请刷卡或者插卡", 2);
		}

		//等待输入密码
		@Override
		public void onWaitingPin() {
			Log.e(TAG, "onWaitingPin()");
			appendInteractiveInfoAndShow("请输入密码", 2);
		}

		@Override
		public void onWaitingOper() {
			Log.e(TAG, "onWaitingOper()");
			appendInteractiveInfoAndShow("请刷卡", 2);
			
		}

		@Override
		public void onShowMessage(String msg) {
	       Log.e(TAG, "onShowMessage(String msg), msg == " + msg);
			// Only these two exact device messages are shown, as user-cancel and PIN-cancel
			// prompts; all other messages are logged only.
			if("失败，应答码:0E".equals(msg)){
				appendInteractiveInfoAndShow("您取消了交易！", 2);
			}else if("失败，应答码:0A".equals(msg)){
				appendInteractiveInfoAndShow("交易失败，您取消了密码输入！", 2);
			}
		}

		@Override
		public void onICWaitingOper() {
			Log.e(TAG, "onICWaitingOper()");
			appendInteractiveInfoAndShow("IC卡以插入,请勿拔卡！", 2);
		}

	}

	//触摸监听器函数
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch to the view's normal handling.
		return false;
	}

	
	//返回按钮：确认是否取消交易
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id:
			// Asks for confirmation first. OK finishes the activity and Cancel only closes the
			// dialog.
			AlertDialog.Builder backBuilder = new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(getResources().getString(R.string.determine_to_cancel_the_transaction));
				backBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								finish();
							}
						})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
							}
						}).show();
			break;
		}
	}
	
    /*定义一个倒计时的内部类*/   
    public class TimeCount extends CountDownTimer {     
        /**
         * Total time and tick interval in milliseconds, e.g. 60*1000 and 1000 give about sixty
         * ticks.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {     
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔     
        }     
        @Override    
        public void onFinish() {//计时完毕时触发

        	// Opens TradeFailActivity with the data-not-returned message. It reuses the intent
        	// that started this screen, which keeps its extras.
        	new Thread(new Runnable() { 
				@Override
				public void run() {
		    		Log.e(TAG, "onFinish(),tradeQuery() ;");
		    		PosApplication.ToastString = "交易失败，数据没有返回！";
		    		intent.setClassName(getPackageName(),"com.android.hst.activity.TradeFailActivity");                    
		    		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);              
		    		startActivity(intent);     
				}
        	}).start();
        	
        }     
        @Override    
        public void onTick(final long millisUntilFinished) {//计时过程显示     
               // Shows the whole seconds left, e.g. 59400 ms gives "59s", and opens the dialog
               // only on the first tick so later ticks just update the text.
               if (activity != null) {
    				activity.runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						try {
    							countdownDialog.setTitle(R.string.prompt);    
    							countdownDialog.setMessage(millisUntilFinished / 1000+ "s" + "，交易处理中...");
    							if(!countdownDialog.isShowing()){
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
	
		/**
		 * 发现其他蓝牙设备的广播接收器，发现设备后回调该方法。
		 */
    private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_FOUND is handled, and only addresses not yet listed are added to
            // discoveredDevices.
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 新搜索的蓝牙设备
                if ( !ifAddressExist(device.getAddress())){
                	// A device with no reported name is listed under its address so the chooser
                	// never shows a null entry.
                	BluetoothDeviceContext tempDevice = new BluetoothDeviceContext((device.getName()==null?device.getAddress():device.getName()), device.getAddress());
                	getDiscoveredDevices().add(tempDevice);
                }
            }
        }
    };
}
