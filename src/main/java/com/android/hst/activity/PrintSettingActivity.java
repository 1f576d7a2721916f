/*
 * Lets the user find a Bluetooth printer, connect to it, and print a two-copy sales slip as soon
 * as the connection succeeds. onCreate builds two Handlers and hands them to PrinterClassFactory.
 * statusHandler reacts to scan, connect and write events, while handler collects discovered
 * devices into deviceList without duplicates. Scan results are read back from
 * BlueToothService.deviceList and shown through InitListView and getData, and tapping a row
 * connects to that address. A background thread polls pc's state every two seconds until a
 * connection is seen, and a broadcast receiver starts scanning again when Bluetooth is switched
 * on.
 */
package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.printer.BlueToothService;
import com.android.hst.printer.PrinterClass;
import com.android.hst.printer.PrinterClassFactory;
import com.android.hst.resources.BluetoothDeviceContext;
import com.android.yishua.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 设置连接打印机
public class PrintSettingActivity extends ListActivity implements View.OnClickListener {
	
	private static final String TAG = "PrintSettingActivity";
	public Handler statusHandler; //连接设备状态显示
	private TextView statusText; //状态文本显示
	private ProgressBar progressBar; //进度条
	
	/**
	 * Loop condition of statusUpdate; it is set false on connection success or in onDestroy, which
	 * ends the polling loop after its current sleep.
	 */
	private boolean statusFlag = true;	
	private Thread statusUpdate; // 状态线程更新
	
	private Button backBtn; // 返回
	private TextView scanDevice; // 搜索连接打印机文本
	
	/**
	 * Address of the chosen printer. onListItemClick sets it, but it is persisted under
	 * printerAddressKey only when statusHandler sees STATE_CONNECTED, so a failed attempt never
	 * overwrites the saved value.
	 */
	public static String printerAddress="";
	public static final String printerAddressKey = "printerAddressKey"; // 保存已经连接打印机的地址
	
	/**
	 * Set true in onCreate and on connection success, and false when the user confirms leaving the
	 * screen.
	 */
	public static boolean checkState = true;
	/**
	 * Reset to false in onCreate and onResume, and set true by either the CONNECT_SUCCESS branch
	 * or the polling thread; the polling thread checks it so its connected-state UI update runs
	 * once.
	 */
	public static boolean isConnectedPrinter = false; // 已经连接的打印机
	
	public static ArrayAdapter<String> mNewDevicesArrayAdapter= null;
	/**
	 * Static and reassigned in several places (pc.getDeviceList(), BlueToothService.deviceList),
	 * so after a scan event it is the same object as BlueToothService.deviceList rather than a
	 * copy.
	 */
	public static List<BluetoothDeviceContext> deviceList = new ArrayList<BluetoothDeviceContext>();
	
	public static PrinterClass pc = null;
	public Context context;
	public Handler handler = null;
	/** 当前activity */
	private PrintSettingActivity printSettingActivity; 
	/**
	 * Same action string as BluetoothAdapter.ACTION_STATE_CHANGED; the receiver reads the
	 * adapter's current state instead of the intent extra.
	 */
	public static final String ACTION_BLE_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";

	/**
	 * 初始化界面，控件
	 */
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate()");
		setContentView(R.layout.print_setting);
		// Cleared so the polling thread and the connect handler can report a connection again for
		// this instance.
		isConnectedPrinter = false;
		
		IntentFilter filter = new IntentFilter();  
        filter.addAction(ACTION_BLE_STATE_CHANGED);  
        // Receiver callbacks run on the main thread, so none can arrive before onCreate returns
        // and pc has been assigned by the factory call below.
        this.registerReceiver(bluetoothReceiver, filter);  
		
		// Permits every operation on the main thread, where the printer calls made from the
		// handlers and click listeners run, so StrictMode does not flag them.
		StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		printSettingActivity = this;
		context = this;
		
		// 初始化
		progressBar = (ProgressBar)findViewById(R.id.searchProgressBar);
		// Cleared before some scans; the rows the user sees come from the SimpleAdapter built in
		// InitListView.
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,R.drawable.device_name);
		deviceList = new ArrayList<BluetoothDeviceContext>();		
		
		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		
		// 点击搜索可打印设备
		scanDevice = (TextView)findViewById(R.id.scan_id);
		scanDevice.setOnClickListener(new TextView.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// With Bluetooth on, it empties the lists, drops any current link, starts a new
				// scan and shows whatever pc.getDeviceList() returns; otherwise it asks the user
				// to enable Bluetooth and the receiver starts the scan later.
				if(pc.IsOpenBluetooth())
				{					
					if(deviceList != null)
					{
						deviceList.clear();
					}
					if(!pc.IsOpenBluetooth())
					{
						pc.RequestToOpenBluetooth(context);
					}
					mNewDevicesArrayAdapter.clear();
					// Disconnecting before scanning means the next row tap starts from no open
					// link.
					pc.disconnect();
					pc.scan();	
					deviceList = pc.getDeviceList();
					InitListView();
				}else{
					pc.RequestToOpenBluetooth(context);
				}
			}
		});
		// Created on the main thread, so every branch may touch views. Text size is reset to 20 on
		// every message, and only the print-success branch enlarges it to 24.
		statusHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Log.e(TAG, "statusHandler, msg.what == "+msg.what);
				statusText.setTextSize(20);
				switch (msg.what) {
				// A completed write is treated as a finished print, which closes the printing
				// dialog opened in the CONNECT_SUCCESS branch.
				case PrinterClass.MESSAGE_WRITE:
					Log.e(TAG, "statusHandler, case PrinterClass.MESSAGE_WRITE:");
					statusText.setTextSize(24);
					statusText.setText("打印成功");
					Toast.makeText(context, "打印成功", Toast.LENGTH_SHORT).show();
					PosApplication.dialogToastDismiss(printSettingActivity);
					break;
				case PrinterClass.MESSAGE_READ:
					Log.e(TAG, "statusHandler, case PrinterClass.MESSAGE_READ:");
					break;
				case PrinterClass.SCANING_STATE:
					Log.e(TAG,"statusHandler, PrinterClass.SCANING_STATE:");
					// The list is refreshed from BlueToothService.deviceList while scanning, so
					// devices appear as they are found rather than only at the end.
					deviceList = BlueToothService.deviceList;
					InitListView();
					statusText.setText("正在搜索设备...");
					progressBar.setVisibility(View.VISIBLE);
					for (int i = 0; i < deviceList.size(); i++) 
					{
						Log.e(TAG, "statusHandler, PrinterClass.SCANING_STATE: deviceList.get(i) "+deviceList.get(i));
					}
					break;
				case PrinterClass.STATE_SCAN_STOP:
					Log.e(TAG,"statusHandler, PrinterClass.STATE_SCAN_STOP:");
					// Closes the searching dialog opened by onCreate or by the receiver's STATE_ON
					// branch, resets pc's state to 0, then shows the final list.
					PosApplication.dialogToastDismiss(printSettingActivity);
					pc.setState(0);
					deviceList = BlueToothService.deviceList;
					InitListView();
					progressBar.setVisibility(View.GONE);
					statusText.setText("请选择设备打印");
					for (int i = 0; i < deviceList.size(); i++) 
					{
						Log.e(TAG, "statusHandler, PrinterClass.STATE_SCAN_STOP: deviceList.get(i).deviceAddress == "+deviceList.get(i).deviceAddress);
					}
					break;
				// This message code carries a connection sub-state in arg1, and the inner switch
				// dispatches on that value.
				case 11: // 连接状态
					switch (msg.arg1) 
					{
					case 2: // 正在连接
						statusText.setText(getResources().getString(R.string.connecting_devices));
						progressBar.setVisibility(View.VISIBLE);
						break;
					case PrinterClass.STATE_CONNECTED:
						Log.e(TAG, "statusHandler,case PrinterClass.STATE_CONNECTED:");					
						// The address is saved here rather than at click time, so only an address
						// that actually connected is remembered; commit writes it synchronously.
						PosApplication.mainEditor.putString(printerAddressKey, printerAddress);
						PosApplication.mainEditor.commit();
						break;
					case PrinterClass.LOSE_CONNECT:
						Log.e(TAG, "statusHandler, case PrinterClass.LOSE_CONNECT:");
						break;					
					case PrinterClass.CONNECT_SUCCESS:
						Log.e(TAG, "statusHandler, case PrinterClass.CONNECT_SUCCESS:");
						// Swaps the connecting dialog for a printing dialog, stops the polling
						// thread and prints at once; MESSAGE_WRITE later closes the printing
						// dialog.
						PosApplication.dialogToastDismiss(printSettingActivity);
						PosApplication.dialogToast(printSettingActivity, "", "正在打印...");
						statusText.setText(getResources().getString(R.string.the_connected_device));
						pc.setState(PrinterClass.STATE_CONNECTED);
						checkState = true;
						statusFlag = false; // 停止更新状态
						isConnectedPrinter = true; // 已经连接打印机
						progressBar.setVisibility(View.GONE);
						
						// Any trade type other than the four listed sales types, including a null
						// tradeType (equals(null) is false), gets the slip with the REFERENCE and
						// OLD VOUCHER lines filled from referenceNo. For example, tradeType
						// "refund" takes this branch, while "sales" takes the else branch. Either
						// slip prints the same block twice, split by a dashed line, with blank
						// lines left for the signature.
						if(!"sales".equals(TransactionDetailsActivity.tradeType) && !"dccSales".equals(TransactionDetailsActivity.tradeType) && !"noCardSales".equals(TransactionDetailsActivity.tradeType) && !"wxSales".equals(TransactionDetailsActivity.tradeType))
						{
							pc.printText("             签购单\r\n       SALES ELECTRO-SLIP\r\n商户名称:     "+MerchantInformationActivity.merchantName+ "\r\nMERCHANT NAME: \r\n商户号:      "+TransactionDetailsActivity.bankMerchantNo+"\r\nMERCHANT NO:   "
									+ "\r\n终端号:      "+TransactionDetailsActivity.bankTerNo+"\r\nTERMINAL NO:   "
									+ "\r\n发卡行:   "+TransactionDetailsActivity.bankName+"\r\nISS:           "
									+ "\r\n银行卡号:   "+TransactionDetailsActivity.cardNo+"\r\nCARD NUMBER:"
									+ "\r\n交易类型:    "+TransactionDetailsActivity.tradeTypeName+"\r\nTXN TYPE:      "
									+ "\r\n授权号:      "+TransactionDetailsActivity.authNo+"\r\nAUTH NO:       "
									+ "\r\n参考号:      "+TransactionDetailsActivity.tradeNo+"\r\nREF NO:        "
									+ "\r\n凭证号:      "+TransactionDetailsActivity.bankPosNo+"\r\nVOUCHER NO:    "
									+ "\r\n批次号:      "+TransactionDetailsActivity.bankBatchNo+"\r\nBATCH NO:      "
									+ "\r\n金额:        "+TransactionDetailsActivity.tradeAmount+"\r\nAMOUNT:        "
									+ "\r\n日期/时间:  "+TransactionDetailsActivity.tradeDate+"\r\nDATE/TIME:   "
									+ "\r\n备注（REFERENCE）:   "
									+ "\r\n原参考号（OLD VOUCHER）:"+TransactionDetailsActivity.referenceNo+"\r\n-------------------------------"
									+ "\r\n持卡人签名:"
									+ "\r\n                  "
									+ "\r\n                  "
									+ "\r\n                  "
									+ "\r\n-------------------------------"
									+ "\r\n                  "
									+ "\r\n                  "
									+ "\r\n-------------------------------"
									+ "\r\n             签购单\r\n       SALES ELECTRO-SLIP\r\n商户名称:    "+ MerchantInformationActivity.merchantName+ "\r\nMERCHANT NAME: "
									+ "\r\n商户号:      "+TransactionDetailsActivity.bankMerchantNo+"\r\nMERCHANT NO:   "
									+ "\r\n终端号:      "+TransactionDetailsActivity.bankTerNo+"\r\nTERMINAL NO:   "
									+ "\r\n发卡行:   "+TransactionDetailsActivity.bankName+"\r\nISS:           "
									+ "\r\n银行卡号:   "+TransactionDetailsActivity.cardNo+"\r\nCARD NUMBER:"
									+ "\r\n交易类型:    "+TransactionDetailsActivity.tradeTypeName+"\r\nTXN TYPE:      "
									+ "\r\n授权号:      "+TransactionDetailsActivity.authNo+"\r\nAUTH NO:       "
									+ "\r\n参考号:      "+TransactionDetailsActivity.tradeNo+"\r\nREF NO:        "
									+ "\r\n凭证号:      "+TransactionDetailsActivity.bankPosNo+"\r\nVOUCHER NO:    "
									+ "\r\n批次号:      "+TransactionDetailsActivity.bankBatchNo+"\r\nBATCH NO:      "
									+ "\r\n金额:        "+TransactionDetailsActivity.tradeAmount+"\r\nAMOUNT:        "
									+ "\r\n日期/时间:  "+TransactionDetailsActivity.tradeDate+"\r\nDATE/TIME:   "
									+ "\r\n备注（REFERENCE）:   "
									+ "\r\n原参考号（OLD VOUCHER）:"+TransactionDetailsActivity.referenceNo+"\r\n-------------------------------"
									+ "\r\n持卡人签名:"
									+ "\r\n                  "
									+ "\r\n                  "
									+ "\r\n                  "
									+ "\r\n-------------------------------"
									+ "\r\n                  "
									+ "\r\n                  \r\n");
							
						}else{
							// Sales types print the same two copies without the reference and
							// original voucher lines.
							pc.printText("             签购单\r\n       SALES ELECTRO-SLIP\r\n商户名称:     "+MerchantInformationActivity.merchantName+ "\r\nMERCHANT NAME: \r\n商户号:      "+TransactionDetailsActivity.bankMerchantNo+"\r\nMERCHANT NO:   "
									+ "\r\n终端号:      "+TransactionDetailsActivity.bankTerNo+"\r\nTERMINAL NO:   "
									+ "\r\n发卡行:   "+TransactionDetailsActivity.bankName+"\r\nISS:           "
									+ "\r\n银行卡号:   "+TransactionDetailsActivity.cardNo+"\r\nCARD NUMBER:"
									+ "\r\n交易类型:   "+TransactionDetailsActivity.tradeTypeName+"\r\nTXN TYPE:      "
									+ "\r\n授权号:     "+TransactionDetailsActivity.authNo+"\r\nAUTH NO:       "
									+ "\r\n参考号:     "+TransactionDetailsActivity.tradeNo+"\r\nREF NO:        "
									+ "\r\n凭证号:     "+TransactionDetailsActivity.bankPosNo+"\r\nVOUCHER NO:    "
									+ "\r\n批次号:     "+TransactionDetailsActivity.bankBatchNo+"\r\nBATCH NO:      "
									+ "\r\n金额:       "+TransactionDetailsActivity.tradeAmount+"\r\nAMOUNT:        "
									+ "\r\n日期/时间:  "+TransactionDetailsActivity.tradeDate+"\r\nDATE/TIME:   "
									+ "\r\n-------------------------------"
									+ "\r\n持卡人签名:"
									+ "\r\n                  "
									+ "\r\n                  "
									+ "\r\n                  "
									+ "\r\n-------------------------------"
									+ "\r\n                  "
									+ "\r\n                  "
									+ "\r\n-------------------------------"
									+ "\r\n             签购单\r\n       SALES ELECTRO-SLIP\r\n商户名称:     "+MerchantInformationActivity.merchantName+ "\r\nMERCHANT NAME: \r\n商户号:      "+TransactionDetailsActivity.bankMerchantNo+"\r\nMERCHANT NO:   "
									+ "\r\n终端号:      "+TransactionDetailsActivity.bankTerNo+"\r\nTERMINAL NO:   "
									+ "\r\n发卡行:   "+TransactionDetailsActivity.bankName+"\r\nISS:           "
									+ "\r\n银行卡号:   "+TransactionDetailsActivity.cardNo+"\r\nCARD NUMBER:"
									+ "\r\n交易类型:    "+TransactionDetailsActivity.tradeTypeName+"\r\nTXN TYPE:      "
									+ "\r\n授权号:      "+TransactionDetailsActivity.authNo+"\r\nAUTH NO:       "
									+ "\r\n参考号:      "+TransactionDetailsActivity.tradeNo+"\r\nREF NO:        "
									+ "\r\n凭证号:      "+TransactionDetailsActivity.bankPosNo+"\r\nVOUCHER NO:    "
									+ "\r\n批次号:      "+TransactionDetailsActivity.bankBatchNo+"\r\nBATCH NO:      "
									+ "\r\n金额:        "+TransactionDetailsActivity.tradeAmount+"\r\nAMOUNT:        "
									+ "\r\n日期/时间:  "+TransactionDetailsActivity.tradeDate+"\r\nDATE/TIME:   "
									+ "\r\n-------------------------------"
									+ "\r\n持卡人签名:"
									+ "\r\n                  "
									+ "\r\n                  "
									+ "\r\n                  "
									+ "\r\n-------------------------------"
									+ "\r\n                  "
									+ "\r\n                  \r\n");
						}
						
						break;
					default:
						break;
					}
					
					break;
					
				default:
					break;
				}
			}
			
		};
		
		// Receives each discovered device as msg.obj with what == 1, ignores null objects, and
		// adds the device only when checkData finds no entry with the same printerAddress. It does
		// not refresh the view; that happens on SCANING_STATE or STATE_SCAN_STOP.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					BluetoothDeviceContext d = (BluetoothDeviceContext) msg.obj;
					if(null != d)
					{
						// deviceList is reassigned from pc.getDeviceList() and
						// BlueToothService.deviceList, so it is rebuilt here if one of those left
						// it null.
						if(deviceList == null)
						{
							deviceList = new ArrayList<BluetoothDeviceContext>();
						}				
						if(!checkData(deviceList, d))
						{
							deviceList.add(d);
						}
					}
					break;

				default:
					break;
				}
			}			
		};
		
		// Must be assigned before statusUpdate starts and before any handler message arrives,
		// because both dereference statusText.
		statusText = (TextView)findViewById(R.id.connect_status_id);
		
		// 更新连接状态
		statusUpdate = new Thread()
		{
			public void run() 
			{
				while(statusFlag)
				{
					try 
					{
						// The thread sleeps before the first check, so it first looks about two
						// seconds after start. The null check below covers a first launch where pc
						// is not yet set.
						sleep(2000);
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
						break;
					}
					statusText.post(new Runnable() {
						
						@Override
						public void run() 
						{
							if(pc != null)
							{
								Log.i(TAG, "run(),PrintActivity.pl.getState() == "+pc.getState());
								// Covers a connection that no CONNECT_SUCCESS message reported. It
								// repeats that branch's UI changes without printing, and
								// !isConnectedPrinter stops it from running twice.
								if(pc.getState() == PrinterClass.STATE_CONNECTED && !isConnectedPrinter)
								{
									statusText.setText(getResources().getString(R.string.the_connected_device));
									pc.setState(PrinterClass.STATE_CONNECTED);
									checkState = true;
									statusFlag = false; // 停止更新状态
									isConnectedPrinter = true; // 已经连接打印机
									progressBar.setVisibility(View.GONE);
									Log.e(TAG, "run(),PrintActivity.pl.getState() 22 == "+pc.getState());
								}else if (pc.getState() == 2 || pc.getState() == PrinterClass.STATE_SCAN_STOP || pc.getState() == PrinterClass.SCANING_STATE) 
								{
									// 连接或搜索中，保持进度条
								}else{
									progressBar.setVisibility(View.GONE);
								}
							}
							
						}			
					});
				}
			};
		};
		statusUpdate.start();
		
		// Both handlers must exist before this call, because the factory receives them.
		pc = PrinterClassFactory.create(0,this, statusHandler, handler);
		checkState = true;
		if(deviceList != null)
		{
			Log.e(TAG, "onCreate(), deviceList.size() == "+deviceList.size());
			// Both lists are emptied so a new screen shows no devices left over from an earlier
			// scan; statusHandler later reads BlueToothService.deviceList.
			deviceList.clear();
		}
		if (BlueToothService.deviceList != null) 
		{
			BlueToothService.deviceList.clear();
		}
		// The empty default means no printer has been saved yet.
		printerAddress = PosApplication.mainPrefers.getString(printerAddressKey, "");		
		Log.i(TAG, "onCreate(),printerAddress  == "+ printerAddress);
		Log.e(TAG, "onCreate(), pc.getState() == "+pc.getState());
		// Both branches scan, and a saved address only changes the status text. With Bluetooth
		// off, the status views are hidden until the receiver's STATE_ON branch shows them and
		// scans.
		if(pc.IsOpenBluetooth())
		{
			PosApplication.dialogToast(printSettingActivity, "", "正在搜索设备...");
			if(!"".equals(printerAddress))
			{
				statusText.setText(getResources().getString(R.string.connecting_devices));
				Log.e(TAG, "onCreate(), printerAddress == "+printerAddress);
				pc.scan();
			}else{
				mNewDevicesArrayAdapter.clear();
				pc.scan();
			}
		}else{
			pc.RequestToOpenBluetooth(context);
			statusText.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}
	
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume(), deviceList == "+deviceList);
		// Cleared on every resume, including the first one right after onCreate.
		isConnectedPrinter = false; // 重置打印机连接状态
	}
	
	/**
	 * Builds a new SimpleAdapter from the current deviceList on each call; each row of
	 * simple_list_item_2 shows the name above the address.
	 */
	private void InitListView()
	{
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, getData("device-list-item"), 
				android.R.layout.simple_list_item_2, 
				new String[]{"deviceName","deviceAddress"}, 
				new int[]{android.R.id.text1, android.R.id.text2});  
		setListAdapter(simpleAdapter);  
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		Log.e(TAG, "onListItemClick()");
		PosApplication.dialogToast(printSettingActivity, "", "正在连接设备...");
		// Rows are the maps built by getData, where "deviceAddress" holds the device's
		// printerAddress. Storing it lets the STATE_CONNECTED branch persist it.
		String macAddress=((Map)l.getItemAtPosition(position)).get("deviceAddress").toString();
		printerAddress = macAddress;
		Log.e(TAG, "onListItemClick(),address == "+macAddress);
		// Disconnecting first means only the newly chosen printer stays linked.
		pc.disconnect();
		pc.connect(macAddress);
	}
	
	/**
	 * Returns one map per device in deviceList order; a null or empty list yields an empty list,
	 * which clears the visible rows.
	 */
	private List<Map<String, String>> getData(String tag)
	{
		List<Map<String, String>> lists = new ArrayList<Map<String, String>>();
		Map<String,String> map = null;
		if(deviceList != null)
		{
			for (int i = 0; i < deviceList.size(); i++) {
				map = new HashMap<String,String>();
				map.put("deviceName",deviceList.get(i).printerName);
				map.put("deviceAddress",deviceList.get(i).printerAddress);
				lists.add(map);	
			}
		}
		return lists;
	}

	/**
	 * STATE_ON opens the searching dialog and scans, and STATE_OFF closes it. The state is read
	 * from the default adapter when the broadcast is delivered, not from the intent.
	 */
	final private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {	   
	    	String action = intent.getAction();
	        if (ACTION_BLE_STATE_CHANGED.equals(action))
	        {
        	    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	            switch (adapter.getState())
	            {
	            	case BluetoothAdapter.STATE_ON:
	            		Log.i(TAG, "case BluetoothAdapter.STATE_ON:,蓝牙已打开");
	            		statusText.setText("蓝牙已打开");
	            		PosApplication.dialogToast(printSettingActivity, "", "正在搜索设备...");
	            		statusText.setVisibility(View.VISIBLE);
	            		progressBar.setVisibility(View.VISIBLE);
	            		pc.scan();
	            		Log.i(TAG, "case BluetoothAdapter.STATE_ON:pc.scan();");
	                    break;	
	            	case BluetoothAdapter.STATE_OFF:
	            		Log.i(TAG, "onReceive(), Bluetooth has closed 蓝牙已关闭");
	            		PosApplication.dialogToastDismiss(printSettingActivity);
	            		statusText.setText("蓝牙已关闭");
	            		progressBar.setVisibility(View.GONE);
	            		break;
	                case BluetoothAdapter.STATE_TURNING_OFF:
	                    Log.i(TAG, "onReceive(),Bluetooth is closing 蓝牙正在关闭...");
	                    progressBar.setVisibility(View.GONE);
	                    statusText.setText("蓝牙正在关闭...");
	                    break;
	                case BluetoothAdapter.STATE_TURNING_ON:
	                    Log.i(TAG, "bluetoothReceiver,蓝牙正在打开...");
	                    statusText.setVisibility(View.VISIBLE);
	                    statusText.setText("蓝牙正在打开...");
	                    break;
	                default:
	                    break;
	            }
	        }
	    }
	};
	
	@Override
	protected void onDestroy() {
		// Clearing the flag and interrupting breaks the thread out of its sleep at once. Scanning
		// and the link are then stopped before the receiver is unregistered.
		statusFlag = false; // 停止更新状态
		statusUpdate.interrupt();
		pc.stopScan(); // 停止扫描
		pc.disconnect(); // 取消连接
		// 解绑receiver
		if(bluetoothReceiver != null){
			unregisterReceiver(bluetoothReceiver);  
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {

		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The back key opens a confirmation instead of being passed to super, so only a confirmed
		// exit finishes the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			exitByClick();
			Log.e(TAG, "onKeyDown()");
		}else
		{
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	
	/**
	 * OK clears checkState and finishes the activity, while Cancel only closes the dialog.
	 */
	private void exitByClick() 
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.print_exit)
		.setPositiveButton(R.string.ok,
		new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				checkState =false;			
				dialog.dismiss();
				finish();

			}
		})
		.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
					}
		}).show();
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.back_btn_id:
			// Same confirmation as exitByClick, but with literal button labels.
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.print_exit))
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkState =false;
					finish();
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {	
				}
			}).show();
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Linear search by printerAddress that stops at the first match. With addresses A and B
	 * already listed and d having address B, it returns true and the handler skips the add; an
	 * empty list returns false.
	 */
	private boolean checkData(List<BluetoothDeviceContext> list,BluetoothDeviceContext d){
		
		boolean returnFlag=false;
		
		for(BluetoothDeviceContext item :list ){
			
			if(item.printerAddress.equals(d.printerAddress)){
				returnFlag = true;
				break;
			}
		}
		return returnFlag;
	}
}
