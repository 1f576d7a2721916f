/*
 * Runs one card transaction through a Bluetooth card reader: it discovers readers, connects to a
 * remembered or chosen one, signs in with an 0800 request whose returned keys are written into the
 * reader, then reads a swiped or inserted card, asks for a PIN and sends a MAC-protected 0200
 * request. The operation type held by PosApplication picks operation type 0, void (1) or balance
 * query (4) at each step. Reader callbacks, dialogs and network work run on separate threads and
 * meet through shared fields: bankCardType, the selected void record, the static isConnected flag
 * and the reused launching intent that opens the result screen.
 */
package com.android.zc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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
import com.android.hst.resources.BluetoothDeviceContext;
import com.android.hst.view.PasswordEditText;
import com.android.yishua.R;
import com.imagpay.BluetoothBean;
import com.imagpay.BluetoothHandler;
import com.imagpay.Settings;
import com.imagpay.SwipeHandler;
import com.imagpay.ble.BleHandler;
import com.imagpay.emv.EMVConfigure;
import com.imagpay.enums.BluetoothType;
import com.imagpay.enums.CardDetected;
import com.imagpay.enums.PayCompany;
import com.imagpay.enums.PinPadEvent;
import com.imagpay.spp.SppHandler;
import com.newland.mtype.util.ISOUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

public class zcBluetoothActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	private static final String TAG = "zcBluetoothActivity";
	private TextView StautsPrompt;
	private static final int REQUEST_ENABLE = 0;
	private static final String ACTION_BLE_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";
	private PosApplication posApp;
	/**
	 * Set to the newest instance in onCreate; background threads, the countdown timer and the
	 * dialogs reach the live screen through this static reference, so a later instance replaces
	 * what earlier threads see.
	 */
	private static zcBluetoothActivity activity;
	private Context context;
	public AlertDialog countdownDialog;
	/**
	 * Sixty-second countdown started just before a request is sent; its ticks show countdownDialog
	 * and its finish opens the failure screen, so the reply and exception paths cancel it.
	 */
	public TimeCount timeCount;
	private TextView rmb_symbol, amountText, amountValue;
	private TextView checkBalancePromptText;
	private String promptInformation = "";
	private Intent intent;
	/**
	 * Holds the tapped row of the void list only while its record is looked up in the click
	 * handler; it is put back to -1 right after.
	 */
	private static int selectedIndex=-1;
	/**
	 * Starts as the amount extra, is rewritten in onCreate to minor units (times 100), and is
	 * rounded into field 4 of the type-0 and swipe-query requests.
	 */
	public static double tradeAmount;
	/**
	 * Two-decimal text of the amount extra; on the void path "0.00" means no original transaction
	 * was supplied, so startCardTransfer lists the card's transactions for the user to pick.
	 */
	public static String amount = "0.00";
	public static String batchNO = "";
	public static String posNo = "";
	/**
	 * This field and the ori*, tradeNo and merchant fields below describe the transaction being
	 * voided; startCardTransfer fills them from the chosen list entry or from
	 * TransactionDetailsActivity, and the void requests copy them into fields 4, 37, 38, 41, 42
	 * and 61.
	 */
	private String cancellationAmount = "";
	private String oriPosNo = "";
	private String oriBatchNO = "";
	private String tradeNo = "";
	public static String ToastString = "";
	private String oriAutoCode = "";
	private String merchantNo = "";
	private String merchantTerNo = "";
	/**
	 * 0 for a magnetic-stripe swipe, 1 for an IC card read; showMagInfo or emv sets it before
	 * startCardTransfer, and the PIN dialog reads it to choose the swipe methods or
	 * IcCardSendMessageData.
	 */
	private int bankCardType = 0;

	private Button backBtn;
	private TextView titleText;
	public Dialog message_dialog;
	private ProgressBar progressBar;
	private Settings settings;
	private SppHandler _spp;
	private BleHandler _ble;
	private BluetoothHandler _blue;
	/**
	 * Set in connected(); it decides whether card reads use _ble or _spp and which link
	 * connectDevice closes before reconnecting. It is null until the first connection, so no close
	 * runs on the first connect.
	 */
	private BluetoothType _type;
	/**
	 * discoveredDevices supplies the chooser's labels, while devices holds the BluetoothBean
	 * objects handed to connect; startDiscovery clears both together and each list rejects a
	 * second entry with the same address.
	 */
	private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();
	private List<BluetoothBean> devices = new LinkedList<BluetoothBean>();
	private Map<String, String> tranInfo = null;
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Static so worker threads can post to it; it is assigned at the end of onCreate, after
	 * startDiscovery has been called.
	 */
	public static Handler UiHandler;
	private static final int ToastShow = 1;
	/**
	 * Filled from TradeMainActivity.deviceAddress while matching discovered readers, or from the
	 * user's choice, which is also committed to preferences under deviceAddressKey.
	 */
	private static String deviceAddress = "";
	public static int isTrade = -1;
	/**
	 * Becomes true after loadKey writes the working keys and false when that write or message
	 * building fails; while true, startDiscovery skips scanning and reconnects bluetoothBean.
	 * Being static, it outlives this activity instance.
	 */
	public static boolean isConnected = false;
	/**
	 * Last reader chosen for connection; startDiscovery reuses it when isConnected is already
	 * true.
	 */
	private static BluetoothBean bluetoothBean;
	private String deviceInteraction = "";
	private String newstring;
	/**
	 * Keyed by transaction number; each value map supplies transAmount, posNo, batchNo, tradeNo,
	 * autoCode, merNo and terNo when a void entry is chosen.
	 */
	private Map<String, Map<String, String>> tranInfoMap = new HashMap<>();
	/**
	 * Written by the PIN dialog's worker thread, first with the typed digits and then with the
	 * reader's encrypted PIN block.
	 */
	private String pin = "";

	// Display modes used by appendInteractiveInfoAndShow
	private static final class MessageTag {
		static final int ERROR = 0;
		static final int ERROR_API = 1;
		static final int TIP = 2;
		static final int TRADEFAIL = 4;
		static final int QUERY_INFO = 5;
	}

	/**
	 * Reads the amount, shapes the screen for the operation type, registers the adapter-state
	 * receiver, builds the reader callback handler and starts discovery; UiHandler is created
	 * last, after startDiscovery returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		posApp = (PosApplication) getApplication();
		activity = this;
		context = this;

		// Every request thread checks MainMenuActivity.isCancelTrade before sending, so a true
		// value left by an earlier PIN cancel would send this attempt straight to the failure
		// screen.
		MainMenuActivity.isCancelTrade = false;
		PosApplication.reasonMessage = "";
		PosApplication.ToastString = getResources().getString(R.string.transaction_failure_prompted);
		intent = getIntent();
		// The launching intent has to carry extras; getDouble gives 0.0 when "amount" is missing,
		// which formats to "0.00".
		tradeAmount = intent.getExtras().getDouble("amount");
		Log.e(TAG, "onCreate(),tradeAmount == " + tradeAmount);
		DecimalFormat df = new DecimalFormat("0.00");
		// Two fixed decimals, e.g. 12.5 becomes "12.50"; this string is what the void path later
		// compares with "0.00".
		amount = df.format(tradeAmount).toString();
		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
		titleText = (TextView) findViewById(R.id.title_text_id);
		StautsPrompt = (TextView) findViewById(R.id.connect_status_id);
		checkBalancePromptText = (TextView) findViewById(R.id.check_balance_prompt_id);
		checkBalancePromptText.setVisibility(View.GONE);
		rmb_symbol = (TextView) findViewById(R.id.rmb_symbol);
		amountText = (TextView) findViewById(R.id.amount_text);
		amountText.setVisibility(View.INVISIBLE);
		amountValue = (TextView) findViewById(R.id.amountValue);
		amountValue.setOnTouchListener(this);
		Log.e(TAG, "onCreate(),posApp.getOperType() == " + posApp.getOperType());
		// Types 1 and 3 get the void title; the amount line appears only when a non-zero amount
		// was passed in.
		if (1 == posApp.getOperType() || 3 == posApp.getOperType()) {
			titleText.setText("撤销交易");
			amountText.setVisibility(View.INVISIBLE);
			rmb_symbol.setTextSize(30);
			rmb_symbol.setText("￥");
			if (!"0.00".equals(amount)) {
				amountValue.setVisibility(View.VISIBLE);
				amountValue.setText(amount + "元");
			} else {
				amountValue.setVisibility(View.GONE);
			}
		} else {
			amountValue.setText(amount + "元");
		}

		// Type 4 hides the amount and uses the symbol line as a connect prompt until a balance
		// arrives through QUERY_INFO, which puts back the currency sign.
		if (4 == posApp.getOperType()) {
			PosApplication.ToastString = context.getResources().getString(R.string.transaction_failure_prompted);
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

		countdownDialog = new AlertDialog.Builder(this).create();
		// 60000 ms with 1000 ms ticks: onTick fires about once a second, so the dialog counts down
		// through 59s, 58s and so on.
		timeCount = new TimeCount(60000, 1000);
		// Converts from the formatted string, not the raw extra: 12.5 gives "12.50", then 1250.0,
		// which Math.round later turns into 1250 for field 4.
		tradeAmount = Double.valueOf(amount) * 100;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
		// Registered here and unregistered in onDestroy; its STATE_ON case restarts discovery
		// after the user enables Bluetooth from the request made in startDiscovery.
		registerReceiver(bluetoothReceiver, intentFilter);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The searching toast is shown only when the adapter is already on; startDiscovery
		// dismisses it at its end.
		if (bluetoothAdapter.isEnabled())
			PosApplication.dialogToast(activity, "", getResources().getString(R.string.searching_devices));
		_blue = new BluetoothHandler(this) {

            @Override
            public void findReader(final BluetoothBean device) {
                Log.e(TAG, "findReader(final BluetoothBean device)");
                Log.e(TAG, "初始化单双模混用API");
                // devices is checked on this callback's thread and discoveredDevices on the UI
                // thread; both reject an address already listed, so repeated reports of one reader
                // add one entry to each list.
                boolean _tmp = false;
                for (BluetoothBean bean : devices) {
                    if (bean.getDevice().getAddress().equals(device.getDevice().getAddress())) {
                        _tmp = true;
                        break;
                    }
                }

                if (!_tmp)
                    devices.add(device);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ifAddressExist(device.getDevice().getAddress())) {
                            Log.e(TAG, "findReader(), device.getDevice() == " + device.getDevice());
                            Log.e(TAG, "findReader(), device.getDevice().getName() == " + device.getDevice().getName());
                            Log.e(TAG, "findReader(), device.getDevice().getAddress() == " + device.getDevice().getAddress());
                            // A reader without a name is labelled by its address, so every chooser
                            // row has text.
                            BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(
                                    device.getDevice().getName() == null ? device.getDevice().getAddress() : device.getDevice().getName(),
                                    device.getDevice().getAddress());
                            getDiscoveredDevices().add(tempDevice);
                        }
                    }
                });
            }

			@Override
			public void cardDetected(CardDetected status) {
				// INSERTED runs emv on a new thread; emv is synchronized, so two inserts are
				// handled one after the other. SWIPED calls showMagInfo directly on this callback.
				if (status == CardDetected.INSERTED) {

					appendInteractiveInfoAndShow("检测到IC卡已插入", MessageTag.TIP);
					appendInteractiveInfoAndShow("开始读取IC卡，请勿拔卡......", MessageTag.TIP);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {

								if (_type == BluetoothType.BLE)
									emv(_ble);
								else
									emv(_spp);

							} catch (Exception e) {

								e.printStackTrace();
							}
						}
					}).start();
				} else if (status == CardDetected.REMOVED)
					appendInteractiveInfoAndShow("检测到IC卡被拔出！", MessageTag.TIP);
				else if (status == CardDetected.SWIPED) {
					appendInteractiveInfoAndShow("刷卡成功！", MessageTag.TIP);

					if (_type == BluetoothType.BLE)
						showMagInfo(_ble);
					else
						showMagInfo(_spp);
				}
			}

			@Override
			public void connected(BluetoothType type) {

				Log.e(TAG, "connected(BluetoothType type)");
				Log.e(TAG, "connected(BluetoothType type), _blue == " + _blue);
				appendInteractiveInfoAndShow("设备连接成功！", MessageTag.TIP);
				if (_blue != null)
					_blue.setDebug(true);
				_type = type;
				try {
					// Only the instance matching the new link type is refreshed; the other field
					// keeps whatever it held before.
					if (_type == BluetoothType.BLE)
						_ble = _blue.shareBleInstance();
					if (_type == BluetoothType.SPP)
						_spp = _blue.shareSppInstance();
					settings = _blue.shareSettingsInstance();


					Log.e(TAG, "connected(), _blue.isConnected() == " + _blue.isConnected());
					Log.e(TAG, "connected(), settings == " + settings);
					try {
						// Sign-in follows immediately on connection; IOException from the network
						// send is reported here as a key-import failure, and any other exception
						// is only printed.
						loadKey(tradeAmount);
					} catch (UnknownHostException e) {
						e.printStackTrace();
						appendInteractiveInfoAndShow("工作密钥导入失败", MessageTag.TIP);
					} catch (IOException e) {
						e.printStackTrace();
						appendInteractiveInfoAndShow("工作密钥导入失败", MessageTag.TIP);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void disconnect() {
				Log.e(TAG, "disconnect()");
				appendInteractiveInfoAndShow("设备断开了连接！", MessageTag.TIP);
			}

			@Override
			public void finishedDiscovery() {
				Log.e(TAG, "finishedDiscovery()");
				appendInteractiveInfoAndShow("设备搜索完成！", MessageTag.TIP);

				selectBtAddrToInit();
			}

			@Override
			public void parseData(String data) {
				Log.e(TAG, "parseData(String data), data == " + data);
			}

			@Override
			public void startedDiscovery() {

				Log.e(TAG, "startedDiscovery()");
				appendInteractiveInfoAndShow("正在搜索设备...", MessageTag.TIP);
			}

			@Override
			public void pinPad(PinPadEvent arg0) {

			}
		};
		startDiscovery();
		UiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case ToastShow:
					String ToastString = (String) msg.obj;
					Log.e(TAG, "case ToastShow:ToastString == " + ToastString);
					if (null != countdownDialog)
						countdownDialog.dismiss();
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					// The Bluetooth-connection notice in PosApplication.ToastString is consumed
					// once and keeps the screen open; any other value closes the activity after
					// the toast. A wrong-length PIN, for instance, posts this message while
					// ToastString still holds the failure prompt set in onCreate, so the activity
					// finishes.
					if ("当前的连接方式为蓝牙连接！".equals(PosApplication.ToastString)) {
						PosApplication.ToastString = "";
					} else {
						finish();
					}
					break;
				}
			}
		};

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Linear scan by address over discoveredDevices, called from the UI-thread part of findReader
	 * where that list is also appended.
	 */
	private boolean ifAddressExist(String addr) {
		for (BluetoothDeviceContext devcie : discoveredDevices) {
			if (addr.equals(devcie.deviceAddress)) {
				return true;
			}
		}
		return false;
	}

	private List<BluetoothDeviceContext> getDiscoveredDevices() {
		return discoveredDevices;
	}

	/**
	 * Three outcomes: with Bluetooth off it asks the system to enable it and lets the receiver
	 * resume on STATE_ON; with a reader already signed in it reconnects bluetoothBean; otherwise
	 * it clears both device lists and starts a scan. In every case it ends by dismissing the
	 * searching toast.
	 */
	public void startDiscovery() {

		Log.e(TAG, "startDiscovery(), isConnected == " + isConnected);
		if (bluetoothAdapter.isEnabled()) {
			if (!isConnected) {
				if (discoveredDevices != null)
					discoveredDevices.clear();
				devices.clear();
				_blue.startDiscovery();
				appendInteractiveInfoAndShow(getResources().getString(R.string.searching_devices), MessageTag.TIP);
				Log.i(TAG, "startDiscovery(), 正在搜索设备...");
			} else {
				Log.e(TAG, "startDiscovery(), bluetoothBean == " + bluetoothBean);
				connectDevice(bluetoothBean);
			}
		} else {
			Log.e(TAG, "startDiscovery(), 蓝牙未打开");
			appendInteractiveInfoAndShow("蓝牙未打开，请先打开蓝牙", MessageTag.TIP);
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enabler, REQUEST_ENABLE);
		}

		PosApplication.dialogToastDismiss(activity);
	}

	/**
	 * Builds chooser labels as name, newline, address. If the address saved by TradeMainActivity
	 * matches a discovered reader, that reader is connected without a dialog; otherwise a
	 * single-choice list is shown, or a title-only dialog when nothing was found.
	 */
	private void selectBtAddrToInit() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String[] bluetoothName = new String[discoveredDevices.size()];
		int i = 0;
		for (BluetoothDeviceContext device : discoveredDevices) {
			bluetoothName[i++] = device.deviceName + "\n" + device.deviceAddress;

			Log.e(TAG, "selectBtAddrToInit(), device.name == " + device.deviceName);
			Log.e(TAG, "selectBtAddrToInit(), device.address == " + device.deviceAddress);
			// Re-read on each pass from TradeMainActivity's static field; an empty or null value
			// never matches, so the chooser is shown.
			deviceAddress = TradeMainActivity.deviceAddress;
			// When the address saved by TradeMainActivity matches a discovered device, that
			// device is reconnected and no dialog is shown.
			if (deviceAddress != null && !deviceAddress.equals("") && deviceAddress.equals(device.deviceAddress)) {
				Log.e(TAG, "selectBtAddrToInit(), deviceAddress == " + deviceAddress);
				// devices holds the same readers in the same order as discoveredDevices.
				bluetoothBean = devices.get(i - 1);
				connectDevice(bluetoothBean);
				return;
			}
		}
		if (discoveredDevices.size() == 0) {
			builder.setTitle("未找到蓝牙设备");
			appendInteractiveInfoAndShow("未找到蓝牙设备", MessageTag.TIP);
		}
		else {
			appendInteractiveInfoAndShow("请选取设备连接", MessageTag.TIP);
			builder.setTitle("请选取设备连接:");
			// The pre-checked row 0 is only highlighted; nothing connects until a row is tapped.
			builder.setSingleChoiceItems(bluetoothName, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Clearing isLoadKey means the newly chosen reader has to complete its own
					// sign-in; the address is committed under deviceAddressKey before connecting.
					PosApplication.isLoadKey = false;
					deviceAddress = discoveredDevices.get(which).deviceAddress;
					Log.e(TAG, "selectBtAddrToInit(),选取已配对设备连接: deviceAddress == " + deviceAddress);
					PosApplication.mainEditor.putString("deviceAddressKey", deviceAddress);
					PosApplication.mainEditor.commit();
					dialog.dismiss();

					Log.e(TAG, "selectBtAddrToInit(), deviceAddress == " + deviceAddress);
					Log.e(TAG, "open deviceAddress:" + deviceAddress);
					bluetoothBean = devices.get(which);
					connectDevice(devices.get(which));
				}
			});
		}

		// finishedDiscovery may call this off the UI thread, so the dialog is shown through
		// runOnUiThread; a BadTokenException, raised when the window can no longer host it, is
		// only printed.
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
	 * Connects on a new thread: closes the link of the type last connected, waits one second, then
	 * asks the handler to connect the given reader, whose connected() callback continues with
	 * sign-in.
	 */
	private void connectDevice(final BluetoothBean devices) {

		Log.e(TAG, "connectDevice(), devices.getDevice().getAddress() == " + devices.getDevice().getAddress());
		Log.e(TAG, "connectDevice(), _type == " + _type);
		appendInteractiveInfoAndShow(getResources().getString(R.string.connecting_devices), MessageTag.TIP);
		new Thread(new Runnable() {
			@Override
			public void run() {

				if (_type == BluetoothType.SPP)
					_spp.close();
				if (_type == BluetoothType.BLE)
					_ble.cancelConnect();

				BluetoothBean bean = devices;
				Log.e(TAG, "connectDevice(), bean == " + bean);
				// Gives this worker thread a Looper, which any Handler created on it during
				// connect needs.
				Looper.prepare();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				_blue.connect(bean);
			}
		}).start();
	}

	/**
	 * Signs the terminal in. It sends an 0800 request with terminal, merchant, trace, batch and
	 * the reader serial; on response code "00" it splits field 62 into two key blocks and writes
	 * them with writeSignIn. Success sets isConnected and the key flags and asks for a card; a
	 * non-"00" code shows a dialog whose button finishes the activity.
	 */
	@SuppressLint("DefaultLocale")
	public void loadKey(double amount) throws UnknownHostException, IOException {

		boolean isLoadPublicKeyAndAid = PosApplication.mainPrefers.getBoolean("load_public_Key_and_aid", false);
		Log.e(TAG, "loadKey(), PosApplication.isForeignPay == " + PosApplication.isForeignPay);
		Log.e(TAG, "loadKey(), isLoadPublicKeyAndAid == " + isLoadPublicKeyAndAid);


		try {
			ISOMsg msg = null;
			Log.i(TAG, "loadKey()");
			appendInteractiveInfoAndShow("正在导入密钥...", MessageTag.TIP);

			msg = new ISOMsg();
			msg.setHeader(TransConst.header);
			msg.setBitMap(TransConst.bitMap);
			// Pads to six digits, e.g. POS number 42 becomes "000042"; the batch is padded the
			// same way and placed in field 60 as "00" + batch + "003".
			String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
			String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
			msg.set(0, new BCD("0800"));
			msg.set(11, new BCD(posNo));
			msg.set(41, new ASCII(PosApplication.terminalNo));
			msg.set(42, new ASCII(PosApplication.merNo));
			msg.set(60, new LLLBCD("00" + batchNO + "003"));

			// With settings null the serial check is skipped and field 62 is left out of the
			// request.
			String snNo = null;
			if (settings != null) {
				snNo = settings.getSN();
				Log.e(TAG, "loadKey(), snNo 1 == " + snNo);
				if (null == snNo || "".equals(snNo)) {
					appendInteractiveInfoAndShow("导入密钥失败，您登录时选择的终端号与连接的终端不匹配", MessageTag.TIP);
					return;
				}
				// A longer serial is cut to its first 16 characters and upper-cased; a shorter one
				// shows the prompt and the request is still sent without field 62.
				if (snNo.length() >= 16) {
					snNo = snNo.substring(0, 16).toUpperCase();
					Log.e(TAG, "loadKey(), snNo 2 == " + snNo);
					msg.set(62, new LLLASCII("Sequence No" + "000000" + snNo));
				} else {
					appendInteractiveInfoAndShow("获取的终端序列号不正确！", MessageTag.TIP);
				}
			}

			msg.set(63, new LLLASCII("001"));
			ISOMsg isoMsg = null;
			isoMsg = ISO8583Utils.send(msg);

			String reasonMessage = "";
			Log.e(TAG, "loadKey()," + "isoMsg.get(39).getFiledValue() == " + isoMsg.get(39).getFiledValue());
			if (!"00".equals(isoMsg.get(39).getFiledValue())) {
				// Finds a readable reason for the response code in
				// MainMenuActivity.dictionaryData; when no key matches, reasonMessage stays empty
				// and the dialog shows only the failure text.
				Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();
				while (iterator.hasNext()) {
					Object key = iterator.next();
					if (key.equals(isoMsg.get(39).getFiledValue())) {
						Log.e(TAG, "loadKey(),map.get(key) is :" + MainMenuActivity.dictionaryData.get(key));
						reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
					}

				}

				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getResources().getString(R.string.prompt));
				builder.setMessage(getResources().getString(R.string.terminal_check_in_failed) + "，" + reasonMessage);
				builder.setPositiveButton(getResources().getString(R.string.go_back), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						finish();
					}
				});
				// loadKey runs on the reader callback thread, so the dialog is shown through
				// runOnUiThread.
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

			Log.e(TAG, "loadKey()," + "isoMsg.get(62) received == " + (isoMsg.get(62).getFiledValue() != null));
			// A "00" reply without field 62 ends sign-in silently, leaving isConnected and
			// isLoadKey as they were.
			if (isoMsg.get(62).getFiledValue() == null)
				return;
			String key = isoMsg.get(62).getFiledValue();
			// For an 80-character field, the first 40 hex characters become tpk and the last 40
			// tak; a longer field drops its middle, while a shorter one makes the two blocks
			// overlap.
			String tpk = ISOUtil.takeFirstN(key, 40);
			String tak = ISOUtil.takeLastN(key, 40);
			// The 8-byte TAK is doubled and followed by its check value
			tak = tak.substring(0, 16) + tak.substring(0, 16) + tak.substring(tak.length() - 8, tak.length());
			Log.e(TAG, "loadKey(), settings == " + settings);
			// After the rewrite above tak is 16 + 16 + 8 = 40 characters, so writeSignIn receives
			// 80; its boolean result alone decides success.
			if (settings.writeSignIn(PayCompany.DEFAULT, tpk + tak)) {

				Log.e(TAG, "loadKey(), 工作密钥导入成功");
				appendInteractiveInfoAndShow("工作密钥导入成功", MessageTag.TIP);

				// The persisted load_MPOS_Key flag and the in-memory isLoadKey both record the
				// successful write.
				PosApplication.mainEditor.putBoolean("load_MPOS_Key", true);
				PosApplication.mainEditor.commit();
				PosApplication.isLoadKey = true;

				Log.e(TAG, "MainActivity.mainEditor.putBoolean(MainActivity.load_MPOS_Key, true)");
				isConnected = true;
				appendInteractiveInfoAndShow("请刷卡或插卡", MessageTag.TIP);
			} else {
				appendInteractiveInfoAndShow("工作密钥导入失败 ", MessageTag.TIP);
				PosApplication.isLoadKey = false;
				isConnected = false;
				Log.e(TAG, "mainActivity.appendInteractiveInfoAndShow(工作密钥导入失败, MessageTag.TIP);");
				return;
			}
		} catch (ISOException e) {
			// Only ISOException from building or parsing is caught here; it clears isConnected.
			// IOException propagates to connected(), which shows the same failure text.
			e.printStackTrace();
			appendInteractiveInfoAndShow("工作密钥导入失败" , MessageTag.TIP);
			isConnected = false;
		}
	}

	/**
	 * Synchronized on the activity, so overlapping inserts run one at a time. A null ATR or one
	 * starting with "ff3f" is reported as a reversed card; otherwise the EMV process runs, the
	 * card is powered off, bankCardType becomes 1 and PAN, expiry, sequence, track 2 and field 55
	 * go to startCardTransfer.
	 */
	private synchronized void emv(SwipeHandler _handler) {

		Log.e(TAG, "emv(SwipeHandler _handler)");
		appendInteractiveInfoAndShow("开始读取卡数据，请勿拔卡...", MessageTag.TIP);

		System.currentTimeMillis();

		String atr = settings.icReset();

		if (null == atr || atr.startsWith("ff3f")) {
			appendInteractiveInfoAndShow("IC卡复位失败！您的IC卡插反了", MessageTag.TIP);
		} else {

			EMVConfigure configure = new EMVConfigure(1000);
			_handler.emvProcess(configure.getEmvConfig());
			_handler.icOff();
			System.currentTimeMillis();

			bankCardType = 1;
			try {
				startCardTransfer(_handler.getIcPan(), _handler.getIcExpDate(), _handler.getIcSeq(), _handler.getICTrack2Data(),
						_handler.getIcField55());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stripe path: passes the PAN and track 2 with empty expiry, sequence and IC data, which the
	 * request builders treat as absent fields.
	 */
	private void showMagInfo(SwipeHandler _handler) {
		Log.e(TAG, "showMagInfo(SwipeHandler _handler)，正在读取磁条卡数据");
		bankCardType = 0;
		try {
			startCardTransfer(_handler.getMagPan(), "", "", _handler.getTrack2Data(), "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts to the UI thread, so any thread may call it. TIP writes the status line and shows the
	 * spinner only for the searching-devices text; ERROR moves the message into the symbol line;
	 * ERROR_API writes the status line; TRADEFAIL and QUERY_INFO show an amount followed by 元,
	 * with QUERY_INFO adding the balance label.
	 */
	public void appendInteractiveInfoAndShow(final String string, final int messageTag) {

		runOnUiThread(new Runnable() {
			public void run() {

				switch (messageTag) {
				case MessageTag.ERROR:
					newstring = "<font color='black'>" + string + "</font>";
					rmb_symbol.setTextSize(22);
					rmb_symbol.setText(string);
					StautsPrompt.setText("");
					progressBar.setVisibility(View.GONE);
					break;
				case MessageTag.ERROR_API:
					newstring = "<font color='red'>" + string + "</font>";
					StautsPrompt.setText(string);
					progressBar.setVisibility(View.GONE);
					break;
				case MessageTag.TIP:
					Log.e(TAG, "case MessageTag.TIP:string == " + string);
					newstring = "<font color='blue'>" + string + "</font>";
					StautsPrompt.setText(string);
					if (getResources().getString(R.string.searching_devices).equals(string))
						progressBar.setVisibility(View.VISIBLE);
					else
						progressBar.setVisibility(View.INVISIBLE);
					break;
				case MessageTag.TRADEFAIL:
					rmb_symbol.setTextSize(30);
					rmb_symbol.setText("￥");
					amountValue.setVisibility(View.VISIBLE);
					amountValue.setText(string + "元");
					progressBar.setVisibility(View.GONE);
					break;
				case MessageTag.QUERY_INFO:
					rmb_symbol.setTextSize(30);
					rmb_symbol.setText("￥");
					amountText.setVisibility(View.VISIBLE);
					amountText.setText("当前余额");
					amountValue.setVisibility(View.VISIBLE);
					amountValue.setText(string + "元");
					break;
				default:
					break;
				}
				// Builds a colour-tagged log in deviceInteraction, newest entry first, entries
				// separated by <br>.
				deviceInteraction = newstring + "<br>" + deviceInteraction;
			}
		});
	}

	/**
	 * Cancelling the countdown stops its onFinish from opening the failure screen after teardown;
	 * the reader handler is released before the receiver registered in onCreate is unregistered.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		Log.e(TAG, "onDestroy()");
		if (timeCount != null)
			timeCount.cancel();
		_blue.onDestory();
		if (bluetoothReceiver != null)
			this.unregisterReceiver(bluetoothReceiver);
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * Only STATE_ON acts: it updates the status, shows the searching toast and reruns
	 * startDiscovery. The state is read from the default adapter rather than from the broadcast's
	 * extras.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (ACTION_BLE_STATE_CHANGED.equals(action)) {
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				switch (bluetoothAdapter.getState()) {
				case BluetoothAdapter.STATE_OFF:
					Log.i(TAG, "onReceive(), Bluetooth has closed 蓝牙已关闭");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.i(TAG, "bluetoothReceiver,蓝牙正在打开...");
					break;
				case BluetoothAdapter.STATE_ON:
					Log.i(TAG, "case BluetoothAdapter.STATE_ON:,蓝牙已打开");
					StautsPrompt.setText("蓝牙已打开");
					PosApplication.dialogToast(activity, "", getResources().getString(R.string.searching_devices));
					Log.i(TAG, "bluetoothTools.startDiscovery();");
					startDiscovery();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.i(TAG, "onReceive(),Bluetooth is closing 蓝牙正在关闭...");
					break;
				}
			}
		}

	};

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {

		return super.onKeyDown(keycode, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return false;
	}

	/**
	 * Back asks for confirmation; OK finishes the activity, Cancel just closes the dialog.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_btn_id:
			new AlertDialog.Builder(this).setTitle(R.string.prompt)
					.setMessage(getResources().getString(R.string.determine_to_cancel_the_transaction))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
						}
					}).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on a new thread. For any type other than 1 it goes straight to the PIN dialog. A void
	 * first needs the original transaction: with amount "0.00" it queries the card's transactions
	 * and lets the user pick one, or shows a failure dialog that finishes the activity when none
	 * come back; otherwise it copies TransactionDetailsActivity's static fields.
	 */
	private void startCardTransfer(final String cardNo, final String expiryDate, final String cardSeriNoStr, final String encTracks, final String ic55Data)
			throws Exception {
		Log.e(TAG, "startCardTransfer()");
		new Thread(new Runnable() {
			@Override
			public void run() {

				promptInformation = "";
				// For a swipe, expiry, sequence and IC data are replaced with empty strings before
				// the PIN step, whatever was passed in.
				if (1 != posApp.getOperType()) {
					if (1 == bankCardType)
						doPinInput(cardNo, expiryDate, cardSeriNoStr, encTracks, ic55Data);
					else
						doPinInput(cardNo, "", "", encTracks, "");
				}
				else if (1 == posApp.getOperType()) {

					if ("0.00".equals(amount)) {
						tranInfoMap = posApp.tradeListQuery(PosApplication.userName, PosApplication.phoneNumber, PosApplication.password, cardNo);
						if (tranInfoMap.size() > 0) {
							final String tradeNos[] = new String[tranInfoMap.size()];
							// keySet().toArray() is rebuilt for each index; while the map is
							// unchanged its order is the same on each call, so label i matches
							// entry i.
							for (int i = 0; i < tranInfoMap.keySet().size(); i++) {
								tradeNos[i] = tranInfoMap.keySet().toArray()[i].toString() + "，金额："
										+ tranInfoMap.get(tranInfoMap.keySet().toArray()[i]).get("transAmount");
							}
							final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle("请选择要撤销的交易");
							builder.setSingleChoiceItems(tradeNos, 0, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Log.e(TAG, "startIcCardTransfer(),which == " + which);
									dialog.dismiss();
									selectedIndex = which;
									activity.appendInteractiveInfoAndShow(
											(String) tranInfoMap.get(tranInfoMap.keySet().toArray()[which]).get("transAmount"), MessageTag.TRADEFAIL);
									// The map key is recovered from the label text before the
									// full-width comma: a key "123456" with transAmount "10.00"
									// gives "123456，金额：10.00", and split("，")[0] returns "123456".
									tranInfo = tranInfoMap.get(tradeNos[selectedIndex].split("，")[0]);
									selectedIndex = -1;
									oriPosNo = tranInfo.get("posNo");
									oriBatchNO = tranInfo.get("batchNo");
									tradeNo = tranInfo.get("tradeNo");
									cancellationAmount = tranInfo.get("transAmount");
									oriAutoCode = tranInfo.get("autoCode");
									merchantNo = tranInfo.get("merNo");
									merchantTerNo = tranInfo.get("terNo");
									if (1 == bankCardType)
										doPinInput(cardNo, expiryDate, cardSeriNoStr, encTracks, ic55Data);
									else
										doPinInput(cardNo, "", "", encTracks, "");
								}
							});

							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {

										try {

											builder.create().show();
											appendInteractiveInfoAndShow("请选择要撤销的交易", MessageTag.TIP);
										} catch (WindowManager.BadTokenException e) {
											System.out.println(e.getMessage());
										}
									}
								});
							}
							return;
						}
						appendInteractiveInfoAndShow("没有查询到可以撤销的交易", MessageTag.ERROR);
						final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("撤销失败").setMessage("没有查询到可以撤销的交易.");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// message_dialog is assigned on the UI thread before show, so it
								// is set by the time this button can be pressed.
								message_dialog.dismiss();
								finish();
							}
						});
						if (null != (activity)) {
							activity.runOnUiThread(new Runnable() {
								@Override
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
					}
					else {

						// A non-zero amount takes the original record from
						// TransactionDetailsActivity's static fields instead of asking the server.
						oriPosNo = TransactionDetailsActivity.posNo;
						oriBatchNO = TransactionDetailsActivity.batchNo;
						tradeNo = TransactionDetailsActivity.tradeNo;
						cancellationAmount = TransactionDetailsActivity.tradeAmount;
						oriAutoCode = TransactionDetailsActivity.authNo;
						merchantNo = TransactionDetailsActivity.merchantNo;
						merchantTerNo = TransactionDetailsActivity.terNo;
						if (1 == bankCardType)
							doPinInput(cardNo, expiryDate, cardSeriNoStr, encTracks, ic55Data);
						else
							doPinInput(cardNo, "", "", encTracks, "");
					}
				}

			}
		}).start();
	}

	/**
	 * Builds, MACs and sends the IC-card request for the current type on a new thread. Type 0 uses
	 * processing code 000000 and the rounded tradeAmount; type 1 uses 200000 with the original
	 * amount, reference, authorisation code, terminal, merchant and field 61; type 4 uses 310000
	 * with no amount. Types 0 and 1 open TradeOrderActivity on "00" or TradeFailActivity
	 * otherwise, then finish; type 4 shows the balance or reason in place.
	 */
	private void IcCardSendMessageData(final String cardNo, final String inputPin, final String expiredate, final String cardSeriNo,
			final String encTracks, final String ic55Data) throws Exception {

		Log.e(TAG, "IcCardSendMessageData(), posApp.getOperType() == " + posApp.getOperType());
		new Thread(new Runnable() {
			@Override
			public void run() {

				ISOMsg isoMsg = null;
				// Captured before the void branch changes the type to 0, so the catch block can
				// still tell a void failed and restore type 1.
				boolean isVoid = 1 == posApp.getOperType();
				try {
					if (posApp.getOperType() == 0) {

						if (!MainMenuActivity.isCancelTrade) {
							promptInformation = "";
							// Started before sending, so a reply slower than 60 s ends on the
							// failure screen through onFinish.
							zcBluetoothActivity.activity.timeCount.start();
							String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
							String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
							ISOMsg msg = new ISOMsg();
							msg.setHeader(TransConst.header);
							msg.setBitMap(TransConst.bitMap);
							msg.set(0, new BCD("0200"));
							// Optional fields are added only when the reader supplied a value:
							// card number (2), expiry (14), sequence (23), track 2 (35), PIN block
							// (52) and IC data (55).
							if (cardNo != null && !"".equals(cardNo))
								msg.set(2, new LLBCD(cardNo));
							msg.set(3, new BCD("000000"));
							msg.set(4, new BCD(ISOUtil.padleft(String.valueOf(Math.round(tradeAmount)), 12, '0')));
							msg.set(11, new BCD(posNo));
							// Only the first four characters are sent: "123456" becomes "1234";
							// shorter values leave field 14 out.
							if (!"".equals(expiredate) && expiredate.length() >= 4)
								msg.set(14, new BCD(ISOUtil.takeFirstN(expiredate.substring(0, 4), 4)));
							// Field 22 ends in 1 when a PIN was entered and 2 when the entry was
							// empty; the IC requests use the 05 prefix, the swipe requests 02.
							if (!"".equals(inputPin))
								msg.set(22, new BCD("0510"));
							else
								msg.set(22, new BCD("0520"));
							// Padded to four digits, so a sequence "1" becomes "0001".
							if (!"".equals(cardSeriNo))
								msg.set(23, new BCD(ISOUtil.padleft(cardSeriNo, 4, '0')));
							msg.set(25, new BCD("00"));
							if (!"".equals(inputPin))
								msg.set(26, new BCD("12"));
							// Track 2 is normalised by turning each "=" into "D" and removing
							// every "F": "1234=5678F" becomes "1234D5678".
							if (!"".equals(encTracks))
								msg.set(35, new LLBCD(encTracks.replace("=", "D").replace("F", "")));

							msg.set(41, new ASCII(PosApplication.terminalNo));
							msg.set(42, new ASCII(PosApplication.merNo));
							msg.set(49, new ASCII("156"));
							if (!"".equals(inputPin))
								msg.set(52, new BINARY(inputPin));
							msg.set(53, new BCD("2600000000000000"));
							if (!"".equals(ic55Data))
								msg.set(55, new ICDATA(ic55Data));
							// For batch "000001" field 60 is "22000001000501"; the void uses
							// prefix 23 and the query 01 with the same layout.
							msg.set(60, new LLLVar("22" + batchNO + "000501"));
							msg.set(63, new LLLASCII(PosApplication.field_63));
							// Placeholder of eight 0xFF bytes so the packed message already
							// contains field 64; the reader's MAC replaces it below.
							msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

							// MAC over the packed message, skipping the header and the trailing MAC field
							String msgPackString = ISOUtils.hexString(msg.pack());
							// For a packed hex string of 300 characters the MAC input is
							// characters 26 to 283, i.e. it leaves out the first 13 bytes and the
							// final 8 bytes.
							String toMac = msgPackString.substring(26, msgPackString.length() - 16);
							String mac = settings.getMacBlock(PayCompany.SS, toMac);
							msg.set(64, new BINARY(mac));

							for (int i = 0; i < 64; i++) {
								msg.get(i);
							}
							isoMsg = ISO8583Utils.send(msg);
							posApp.setMsg(isoMsg);
							for (int i = 0; i < 64; i++) {
								isoMsg.get(i);
							}

							// On a non-"00" code reasonMessage starts as the raw code, then takes
							// the dictionary text for that code, or keeps the code when the
							// dictionary maps it to null.
							if (!"00".equals(isoMsg.get(39).getFiledValue())) {
								PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();

								Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();
								while (iterator.hasNext()) {
									Object key = iterator.next();
									if (key.equals(isoMsg.get(39).getFiledValue())) {
										if (MainMenuActivity.dictionaryData.get(key) != null) {
											PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
											Log.e(TAG, "sendMessageData()," + "PosApplication.reasonMessage 1 == " + PosApplication.reasonMessage);
										} else {
											PosApplication.reasonMessage = (String) key;
											Log.e(TAG, "sendMessageData()," + "PosApplication.reasonMessage 2 == " + PosApplication.reasonMessage);
										}
									}
								}
								Log.e(TAG, "IcCardSendMessageData(),跳转到支付失败界面");
								// intent is the launching intent reused, so the result screen also
								// receives the original extras such as amount.
								intent.setClassName(activity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
								activity.startActivity(intent);
							}

							else if ("00".equals(isoMsg.get(39).getFiledValue())) {
								Log.e(TAG, "startSwipTransfer(),跳转到支付成功界面");
								intent.setClassName(activity.getPackageName(), "com.android.hst.activity.TradeOrderActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
								intent.putExtra("tradeType", activity.getResources().getString(R.string.successful_trade));
								activity.startActivity(intent);
							}
							if (null != activity.timeCount)
								activity.timeCount.cancel();
							if (activity.countdownDialog != null && activity.countdownDialog.isShowing()) {
								activity.countdownDialog.dismiss();
							}
							// Reached on both outcomes after the timer and dialog are cleared, so
							// this screen closes behind the result screen.
							activity.finish();
						} else {
							// The PIN dialog's cancel set isCancelTrade: nothing is sent and the
							// failure screen shows the cancel reason while this activity stays
							// open.
							PosApplication.reasonMessage = "用户已取消交易";
							intent.setClassName(context.getPackageName(), "com.android.hst.activity.TradeFailActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							context.startActivity(intent);
							return;
						}
					}
					else if (1 == posApp.getOperType()) {
						// The operation type is set to 0 for the duration of the void and set back
						// to 1 when the void ends, including on cancel or an exception.
						posApp.setOperType(0);
						if (!MainMenuActivity.isCancelTrade) {
							String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
							String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
							zcBluetoothActivity.activity.timeCount.start();
							ISOMsg msg = new ISOMsg();
							msg.setHeader(TransConst.header);
							msg.setBitMap(TransConst.bitMap);
							msg.set(0, new BCD("0200"));
							if (cardNo != null && !"".equals(cardNo))
								msg.set(2, new LLBCD(cardNo));
							msg.set(3, new BCD("200000"));
							// The amount string is scaled with BigDecimal to avoid double
							// rounding: "12.34" becomes 1234 and then "000000001234".
							msg.set(4, new BCD(ISOUtil.padleft(
									String.valueOf(new BigDecimal(cancellationAmount).multiply(new BigDecimal(100)).intValue()), 12, '0')));
							msg.set(11, new BCD(posNo));

							if (!"".equals(expiredate) && expiredate.length() >= 4)
								msg.set(14, new BCD(ISOUtil.takeFirstN(expiredate.substring(0, 4), 4)));
							if (!"".equals(inputPin))
								msg.set(22, new BCD("0510"));
							else
								msg.set(22, new BCD("0520"));

							if (!"".equals(cardSeriNo))
								msg.set(23, new BCD(ISOUtil.padleft(cardSeriNo, 4, '0')));
							msg.set(25, new BCD("00"));
							if (!"".equals(inputPin))
								msg.set(26, new BCD("12"));
							if (!"".equals(encTracks))
								msg.set(35, new LLBCD(encTracks.replace("=", "D").replace("F", "")));
							msg.set(37, new ASCII(tradeNo));
							// Field 38 is sent only when the original record carried an
							// authorisation code.
							if (oriAutoCode != null && !"".equals(oriAutoCode))
								msg.set(38, new ASCII(oriAutoCode));
							// The void is sent under the original transaction's terminal and
							// merchant numbers, not the signed-in ones.
							msg.set(41, new ASCII(merchantTerNo));
							msg.set(42, new ASCII(merchantNo));
							msg.set(49, new ASCII("156"));
							if (!"".equals(inputPin))
								msg.set(52, new BINARY(inputPin));
							msg.set(53, new BCD("2600000000000000"));
							msg.set(60, new LLLVar("23" + batchNO + "000501"));
							// Original batch followed by original POS number, e.g. "000001" +
							// "000042" gives "000001000042".
							msg.set(61, new LLLVar(oriBatchNO + oriPosNo));
							msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

							String msgPackString = ISOUtils.hexString(msg.pack());
							String toMac = msgPackString.substring(26, msgPackString.length() - 16);
							String mac = settings.getMacBlock(PayCompany.SS, toMac);
							msg.set(64, new BINARY(mac));

							isoMsg = ISO8583Utils.send(msg);
							posApp.setMsg(isoMsg);
							for (int i = 0; i < 64; i++) {
								isoMsg.get(i);
							}

							if (!"00".equals(isoMsg.get(39).getFiledValue())) {

								PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();

								Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();
								while (iterator.hasNext()) {
									Object key = iterator.next();
									if (key.equals(isoMsg.get(39).getFiledValue())) {

										if (key.equals(isoMsg.get(39).getFiledValue())) {
											if (MainMenuActivity.dictionaryData.get(key) != null) {
												PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
											} else {
												PosApplication.reasonMessage = (String) key;
											}
										}
									}
								}
								Log.e(TAG, "IcCardSendMessageData(),跳转到支付失败界面");
								intent.setClassName(activity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
								activity.startActivity(intent);
							}

							else if ("00".equals(isoMsg.get(39).getFiledValue())) {

								Log.e(TAG, "IcCardSendMessageData(),跳转到支付成功界面");
								intent.setClassName(activity.getPackageName(), "com.android.hst.activity.TradeOrderActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
								intent.putExtra("tradeType", activity.getResources().getString(R.string.revocation_success));
								activity.startActivity(intent);
							}
							if (null != activity.timeCount)
								activity.timeCount.cancel();
							if (activity.countdownDialog != null && activity.countdownDialog.isShowing()) {
								activity.countdownDialog.dismiss();
							}

							activity.finish();
							posApp.setOperType(1);

						} else {
							PosApplication.reasonMessage = "用户已取消交易";
							posApp.setOperType(1);
							intent.setClassName(activity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							activity.startActivity(intent);
							return;
						}

					}

					else if (4 == posApp.getOperType()) {

						if (!MainMenuActivity.isCancelTrade) {
							activity.timeCount.start();
							String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
							String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
							ISOMsg msg = new ISOMsg();
							msg.setHeader(TransConst.header);
							msg.setBitMap(TransConst.bitMap);
							msg.set(0, new BCD("0200"));
							if (cardNo != null && !"".equals(cardNo))
								msg.set(2, new LLBCD(cardNo));
							// Unlike the swipe query, the IC balance query carries no field 4.
							msg.set(3, new BCD("310000"));
							msg.set(11, new BCD(posNo));

							if (!"".equals(expiredate) && expiredate.length() >= 4)
								msg.set(14, new BCD(ISOUtil.takeFirstN(expiredate.substring(0, 4), 4)));
							if (!"".equals(inputPin))
								msg.set(22, new BCD("0510"));
							else
								msg.set(22, new BCD("0520"));
							if (!"".equals(cardSeriNo))
								msg.set(23, new BCD(ISOUtil.padleft(cardSeriNo, 4, '0')));

							msg.set(25, new BCD("00"));
							if (!"".equals(inputPin))
								msg.set(26, new BCD("12"));
							if (!"".equals(encTracks))
								msg.set(35, new LLBCD(encTracks.replace("=", "D").replace("F", "")));

							msg.set(41, new ASCII(PosApplication.terminalNo));
							msg.set(42, new ASCII(PosApplication.merNo));
							msg.set(49, new ASCII("156"));

							if (!"".equals(inputPin))
								msg.set(52, new BINARY(inputPin));
							msg.set(53, new BCD("2600000000000000"));
							if (!"".equals(ic55Data))
								msg.set(55, new ICDATA(ic55Data));
							msg.set(60, new LLLVar("01" + batchNO + "000501"));
							msg.set(63, new LLLASCII(PosApplication.field_63));
							msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

							String msgPackString = ISOUtils.hexString(msg.pack());
							String toMac = msgPackString.substring(26, msgPackString.length() - 16);
							String mac = settings.getMacBlock(PayCompany.SS, toMac);
							msg.set(64, new BINARY(mac));

							for (int i = 0; i < 64; i++) {
								msg.get(i);
							}

							isoMsg = ISO8583Utils.send(msg);
							posApp.setMsg(isoMsg);

							for (int i = 0; i < 64; i++) {
								isoMsg.get(i);
							}

							if (!"00".equals(isoMsg.get(39).getFiledValue())) {
								Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();
								while (iterator.hasNext()) {
									Object key = iterator.next();
									if (key.equals(isoMsg.get(39).getFiledValue())) {
										if (MainMenuActivity.dictionaryData.get(key) != null) {
											PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
										} else {
											PosApplication.reasonMessage = (String) key;
										}
									}
								}

								Log.e(TAG, "余额查询,PosApplication.reasonMessage == " + PosApplication.reasonMessage);
								activity.appendInteractiveInfoAndShow("查询失败！" + PosApplication.reasonMessage, MessageTag.TIP);
								if (null != activity.timeCount)
									activity.timeCount.cancel();
								if (activity.countdownDialog != null && activity.countdownDialog.isShowing()) {
									activity.countdownDialog.dismiss();
								}
							}

							else {

								String amount = isoMsg.get(54).getFiledValue();
								// Keeps the last 12 digits and inserts a decimal point:
								// "000000012345" gives integer part "0000000123", which parseInt
								// makes "123", and decimals "45", so "123.45". A shorter field, or
								// an integer part above Integer.MAX_VALUE, throws and ends in the
								// catch block below.
								amount = amount.substring(amount.length() - 12, amount.length());
								String intAmount = amount.substring(0, amount.length() - 2);
								intAmount = String.format("%d", Integer.parseInt(intAmount));
								String decimalAmount = amount.substring(amount.length() - 2, amount.length());
								amount = intAmount + "." + decimalAmount;

								activity.appendInteractiveInfoAndShow("查询成功", MessageTag.TIP);
								activity.appendInteractiveInfoAndShow(amount, MessageTag.QUERY_INFO);
								if (null != activity.timeCount)
									activity.timeCount.cancel();
								if (activity.countdownDialog != null && activity.countdownDialog.isShowing()) {
									activity.countdownDialog.dismiss();
								}
							}
						} else {
							PosApplication.reasonMessage = "用户已取消交易";
							intent.setClassName(activity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							activity.startActivity(intent);
							return;
						}
					}
					// isoMsg stays null when the type matched none of the three branches, for
					// example type 3.
					if (isoMsg == null) {
						Log.e(TAG, "IcCardSendMessageData(), isoMsg is null !");
						return;
					}
				} catch (Exception e) {
					// Any failure in packing, MAC computation, sending or parsing lands here: type
					// 1 is restored for a void, the status shows the error with promptInformation
					// appended, and the timer and dialog are cleared.
					Log.e(TAG, "IcCardSendMessageData(),交易处理异常, e == " + e.getMessage());
					if (isVoid)
						posApp.setOperType(1);
					activity.appendInteractiveInfoAndShow("交易出现异常" + promptInformation, MessageTag.ERROR_API);
					if (null != activity.timeCount)
						activity.timeCount.cancel();
					if (activity.countdownDialog != null && activity.countdownDialog.isShowing()) {
						activity.countdownDialog.dismiss();
					}
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Shows the PIN dialog on the UI thread and returns without waiting for it. Confirm hands the
	 * entry to a new thread, which encrypts it and lets bankCardType and the operation type pick
	 * the request method. Cancel sets isCancelTrade and opens the failure screen.
	 */
	public String doPinInput(final String cardNo, final String expiryDate, final String cardSeriNoStr, final String encTracks, final String ic55Data) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				appendInteractiveInfoAndShow("请输入密码", MessageTag.TIP);
				View DialogView = LayoutInflater.from(zcBluetoothActivity.this).inflate(R.layout.pin_dialog, null);
				final PasswordEditText pinEdit = (PasswordEditText) DialogView.findViewById(R.id.dialog_backup_edit);
				pinEdit.requestFocus();
				pinEdit.setFocusable(true);
				pinEdit.setFocusableInTouchMode(true);
				final AlertDialog dlg = new AlertDialog.Builder(zcBluetoothActivity.this).setTitle("请输入密码").setView(DialogView)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();
								new Thread(new Runnable() {

									@Override
									public void run() {

										try {

											pin = pinEdit.getEditNumber();
											// An empty entry continues with no PIN; any other
											// length than six is refused, e.g. "1234" stops here
											// while "123456" goes on to encryption.
											if (!"".equals(pin) && pin.length() != 6) {
												ToastString = "密码长度不正确，请输入6位数密码";
												// This runs off the UI thread, so the toast goes
												// through UiHandler, whose handler also finishes the
												// activity in this case.
												UiHandler.obtainMessage(ToastShow, ToastString).sendToTarget();
												appendInteractiveInfoAndShow("密码长度不正确，请输入6位数密码", MessageTag.TIP);
												return;
											} else {
												if (!"".equals(pin)) {
													// The card number read earlier is passed with the
													// digits, and the returned value replaces pin before
													// it is sent in field 52.
													pin = settings.getEncryptedPIN(PayCompany.DEFAULT, cardNo, pin);
												}
												appendInteractiveInfoAndShow("操作进行中...", MessageTag.TIP);
												if (bankCardType == 0) {
													if (posApp.getOperType() == 0)
														startSwipPayTrade(cardNo, pin, encTracks);
													else if (1 == posApp.getOperType())
														startSwipVoidTransfer(cardNo, pin, encTracks);
													else if (4 == posApp.getOperType())
														startSwipQuery(cardNo, pin, encTracks);
												} else
													IcCardSendMessageData(cardNo, pin, expiryDate, cardSeriNoStr, encTracks, ic55Data);
											}
										} catch (Exception e) {
											appendInteractiveInfoAndShow("pin加密失败！" + e.getMessage(), MessageTag.TIP);
										}
									}
								}).start();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
								// Setting the flag makes any request thread started later stop
								// before sending and show the cancel reason.
								MainMenuActivity.isCancelTrade = true;
								appendInteractiveInfoAndShow("您取消了密码输入", MessageTag.TIP);
								if (MainMenuActivity.isCancelTrade) {
									PosApplication.reasonMessage = "用户已取消交易";
									intent.setClassName(getPackageName(), "com.android.hst.activity.TradeFailActivity");
									intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
									startActivity(intent);
								}
							}
						}).create();
				dlg.show();
			}
		});
		return pin;
	}

	/**
	 * Stripe version of the type-0 request: same processing code, amount and field 60, but field
	 * 22 uses the 02 prefix and no expiry, sequence or field 55 are sent. On any reply it opens
	 * the order or failure screen and finishes.
	 */
	private void startSwipPayTrade(final String cardNo, final String inputPin, final String encTracks) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					if (!MainMenuActivity.isCancelTrade) {
						timeCount.start();

						String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
						String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
						ISOMsg msg = new ISOMsg();

						msg.setHeader(TransConst.header);
						msg.setBitMap(TransConst.bitMap);
						msg.set(0, new BCD("0200"));
						if (cardNo != null && !"".equals(cardNo))
							msg.set(2, new LLBCD(cardNo));
						msg.set(3, new BCD("000000"));
						// Rounding absorbs double error: an amount of 19.99 times 100 is
						// 1998.9999999999998, which Math.round turns into 1999, padded to
						// "000000001999".
						msg.set(4, new BCD(ISOUtil.padleft(String.valueOf(Math.round(tradeAmount)), 12, '0')));
						msg.set(11, new BCD(posNo));

						if (!"".equals(inputPin))
							msg.set(22, new BCD("0210"));
						else
							msg.set(22, new BCD("0220"));
						msg.set(25, new BCD("00"));
						if (!"".equals(inputPin))
							msg.set(26, new BCD("12"));
						if (!"".equals(encTracks))
							msg.set(35, new LLBCD(encTracks.replace("=", "D").replace("F", "")));
						else 
							Log.e(TAG, "startSwipPayTrade(), encTracks is null");

						msg.set(41, new ASCII(PosApplication.terminalNo));
						msg.set(42, new ASCII(PosApplication.merNo));
						msg.set(49, new ASCII("156"));
						if (!"".equals(inputPin))
							msg.set(52, new BINARY(inputPin));
						msg.set(53, new BCD("2600000000000000"));
						msg.set(60, new LLLVar("22" + batchNO + "000501"));
						msg.set(63, new LLLASCII(PosApplication.field_63));
						msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

						String msgPackString = ISOUtils.hexString(msg.pack());
						String toMac = msgPackString.substring(26, msgPackString.length() - 16);
						String mac = settings.getMacBlock(PayCompany.SS, toMac);
						msg.set(64, new BINARY(mac));
						
						for (int i = 0; i < 64; i++) {
							msg.get(i);
						}

						ISOMsg isoMsg = ISO8583Utils.send(msg);
						posApp.setMsg(isoMsg);
						for (int i = 0; i < 64; i++) {
							isoMsg.get(i);
						}
						if ("00".equals(isoMsg.get(39).getFiledValue())) {
							Log.e(TAG, "startSwipPayTrade(),跳转到支付成功界面");
							intent.setClassName(getPackageName(), "com.android.hst.activity.TradeOrderActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							intent.putExtra("tradeType", getResources().getString(R.string.successful_trade));
							startActivity(intent);
						}
						else {
							if (!"00".equals(isoMsg.get(39).getFiledValue())) {
								PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();

								Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();
								while (iterator.hasNext()) {
									Object key = iterator.next();
									if (key.equals(isoMsg.get(39).getFiledValue())) {
										if (MainMenuActivity.dictionaryData.get(key) != null) {
											PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
										} else {
											PosApplication.reasonMessage = (String) key;
										}
									}
								}
							}
							Log.e(TAG, "startSwipPayTrade(),跳转到支付失败界面");
							intent.setClassName(getPackageName(), "com.android.hst.activity.TradeFailActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							startActivity(intent);
						}
						if (timeCount != null)
							timeCount.cancel();
						if (countdownDialog != null && countdownDialog.isShowing()) {
							countdownDialog.dismiss();
						}
						finish();
					} else {
						PosApplication.reasonMessage = "用户已取消交易";
						intent.setClassName(getPackageName(), "com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intent);
					}
				} catch (Exception e) {
					Log.e(TAG, "startSwipPayTrade(),交易处理异常, e == " + e.getMessage());
					appendInteractiveInfoAndShow("交易出现异常 " + promptInformation, MessageTag.ERROR_API);
					if (timeCount != null)
						timeCount.cancel();
					if (countdownDialog != null && countdownDialog.isShowing()) {
						countdownDialog.dismiss();
					}
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Countdown shown while a request is pending. Each tick updates countdownDialog with the
	 * seconds left and shows it if hidden; on finish a new thread sets PosApplication.ToastString
	 * and opens TradeFailActivity with the reused intent, without finishing this activity.
	 */
	public class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.e(TAG, "onFinish(),tradeQuery();");
					PosApplication.ToastString = "交易失败，数据没有返回！";
					intent.setClassName(getPackageName(), "com.android.hst.activity.TradeFailActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent);
				}
			}).start();
		}

		@Override
		public void onTick(final long millisUntilFinished) {
			if (null != activity)
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							countdownDialog.setTitle(R.string.prompt);
							// Integer division truncates, so 58999 ms left shows as 58s.
							countdownDialog.setMessage((millisUntilFinished / 1000) + "s" + "，" + "交易处理中...");
							if (!countdownDialog.isShowing())
								countdownDialog.show();
						} catch (WindowManager.BadTokenException e) {
							System.out.println(e.getMessage());
						}
					}
				});
		}
	}

	/**
	 * Swipe void: sets the type to 0 before the worker starts, sends processing code 200000 with
	 * the original record's amount, reference, authorisation code, terminal, merchant and field
	 * 61, then opens the order or failure screen and finishes. The type is set to 0 again after
	 * the reply.
	 */
	public void startSwipVoidTransfer(final String cardNo, final String inputPin, final String encTracks) {

		Log.e(TAG, "startSwipVoidTransfer()");
		posApp.setOperType(0);
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					if (!MainMenuActivity.isCancelTrade) {
						timeCount.start();
						String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
						String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
						// The padded trace and batch are also stored on TradeMainActivity's static
						// fields before sending.
						TradeMainActivity.posNo = posNo;
						TradeMainActivity.batchNO = batchNO;

						ISOMsg msg = new ISOMsg();
						msg.setHeader(TransConst.header);
						msg.setBitMap(TransConst.bitMap);
						msg.set(0, new BCD("0200"));
						if (cardNo != null && !"".equals(cardNo))
							msg.set(2, new LLBCD(cardNo));
						msg.set(3, new BCD("200000"));
						msg.set(4, new BCD(ISOUtil.padleft(String.valueOf(new BigDecimal(cancellationAmount).multiply(new BigDecimal(100)).intValue()),
								12, '0')));
						msg.set(11, new BCD(posNo));
						if (!"".equals(inputPin))
							msg.set(22, new BCD("0210"));
						else
							msg.set(22, new BCD("0220"));

						msg.set(25, new BCD("00"));
						if (!"".equals(inputPin))
							msg.set(26, new BCD("12"));
						if (!"".equals(encTracks))
							msg.set(35, new LLBCD(encTracks.replace("=", "D").replace("F", "")));
						else 
							Log.e(TAG, "startSwipVoidTransfer(), encTracks is null");
						msg.set(37, new ASCII(tradeNo));
						if (oriAutoCode != null && !"".equals(oriAutoCode))
							msg.set(38, new ASCII(oriAutoCode));
						msg.set(41, new ASCII(merchantTerNo));
						msg.set(42, new ASCII(merchantNo));
						msg.set(49, new ASCII("156"));
						if (!"".equals(inputPin))
							msg.set(52, new BINARY(inputPin));
						msg.set(53, new BCD("2600000000000000"));
						msg.set(60, new LLLVar("23" + batchNO + "000501"));
						msg.set(61, new LLLVar(oriBatchNO + oriPosNo));
						msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

						String msgPackString = ISOUtils.hexString(msg.pack());
						String toMac = msgPackString.substring(26, msgPackString.length() - 16);
						String mac = settings.getMacBlock(PayCompany.SS, toMac);
						msg.set(64, new BINARY(mac));

						ISOMsg isoMsg = ISO8583Utils.send(msg);
						for (int i = 0; i < 64; i++) {
							isoMsg.get(i);
						}
						posApp.setMsg(isoMsg);
						posApp.setOperType(0);
						if ("00".equals(isoMsg.get(39).getFiledValue())) {
							Log.e(TAG, "startSwipTransfer(),跳转到支付成功界面");
							intent.setClassName(getPackageName(), "com.android.hst.activity.TradeOrderActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							intent.putExtra("tradeType", getResources().getString(R.string.revocation_success));
							activity.startActivity(intent);
						} else {
							if (!"00".equals(isoMsg.get(39).getFiledValue())) {
								PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
								Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();
								while (iterator.hasNext()) {
									Object key = iterator.next();
									if (key.equals(isoMsg.get(39).getFiledValue())) {
										if (MainMenuActivity.dictionaryData.get(key) != null) {
											PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
										} else {
											PosApplication.reasonMessage = (String) key;
										}
									}
								}
							}
							intent.setClassName(activity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							startActivity(intent);
						}
						if (null != timeCount)
							timeCount.cancel();
						if (countdownDialog != null && countdownDialog.isShowing()) {
							countdownDialog.dismiss();
						}
						finish();
					} else {
						PosApplication.reasonMessage = "用户已取消交易";
						intent.setClassName(getPackageName(), "com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intent);
					}
				} catch (Exception e) {
					appendInteractiveInfoAndShow("交易处理异常", MessageTag.ERROR_API);
					TradeMainActivity.isTrading = false;
					Log.e(TAG, "startSwipVoidTransfer(),e == " + e.getMessage());
					if (null != timeCount)
						timeCount.cancel();
					if (countdownDialog != null && countdownDialog.isShowing()) {
						countdownDialog.dismiss();
					}
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Swipe balance query: processing code 310000 plus field 4 from tradeAmount. On "00" it shows
	 * the balance from field 54 in place and returns without finishing; other codes open the
	 * failure screen.
	 */
	public void startSwipQuery(final String cardNo, final String inputPin, final String encTracks) {

		Log.e(TAG, "startSwipQuery()");
		promptInformation = "";
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!MainMenuActivity.isCancelTrade) {
						timeCount.start();
						String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
						String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
						TradeMainActivity.posNo = posNo;
						TradeMainActivity.batchNO = batchNO;

						ISOMsg msg = new ISOMsg();
						msg.setHeader(TransConst.header);
						msg.setBitMap(TransConst.bitMap);
						msg.set(0, new BCD("0200"));
						if (cardNo != null && !"".equals(cardNo))
							msg.set(2, new LLBCD(cardNo));
						msg.set(3, new BCD("310000"));
						// Unlike the IC query, this request carries the rounded tradeAmount in
						// field 4.
						msg.set(4, new BCD(ISOUtil.padleft(String.valueOf(Math.round(tradeAmount)), 12, '0')));
						msg.set(11, new BCD(posNo));
						if (!"".equals(inputPin))
							msg.set(22, new BCD("0210"));
						else
							msg.set(22, new BCD("0220"));

						msg.set(25, new BCD("00"));
						if (!"".equals(inputPin))
							msg.set(26, new BCD("12"));
						if (!"".equals(encTracks))
							msg.set(35, new LLBCD(encTracks.replace("=", "D").replace("F", "")));
						else 
							Log.e(TAG, "startSwipQuery(), encTracks is null");
						
						msg.set(41, new ASCII(PosApplication.terminalNo));
						msg.set(42, new ASCII(PosApplication.merNo));
						msg.set(49, new ASCII("156"));
						if (!"".equals(inputPin))
							msg.set(52, new BINARY(inputPin));
						msg.set(53, new BCD("2600000000000000"));
						msg.set(60, new LLLVar("01" + batchNO + "000501"));
						msg.set(63, new LLLASCII(PosApplication.field_63));
						msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

						String msgPackString = ISOUtils.hexString(msg.pack());
						String toMac = msgPackString.substring(26, msgPackString.length() - 16);
						String mac = settings.getMacBlock(PayCompany.SS, toMac);
						msg.set(64, new BINARY(mac));

						ISOMsg isoMsg = ISO8583Utils.send(msg);
						posApp.setMsg(isoMsg);
						for (int i = 0; i < 64; i++) {
							isoMsg.get(i);
						}
						if ("00".equals(isoMsg.get(39).getFiledValue())) {
							appendInteractiveInfoAndShow("查询成功", MessageTag.TIP);
							String amount = isoMsg.get(54).getFiledValue();
							// Same parsing as the IC query: "000000100050" gives integer part
							// "0000001000", shown as "1000", plus decimals "50", so "1000.50".
							amount = amount.substring(amount.length() - 12, amount.length());
							String intAmount = amount.substring(0, amount.length() - 2);
							intAmount = String.format("%d", Integer.parseInt(intAmount));
							String decimalAmount = amount.substring(amount.length() - 2, amount.length());
							amount = intAmount + "." + decimalAmount;
							appendInteractiveInfoAndShow(amount, MessageTag.QUERY_INFO);
							timeCount.cancel();
							if (null != timeCount)
								timeCount.cancel();
							if (countdownDialog != null && countdownDialog.isShowing()) {
								countdownDialog.dismiss();
							}
							return;
						} else {
							if (!"00".equals(isoMsg.get(39).getFiledValue())) {
								PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();

								Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();
								while (iterator.hasNext()) {
									Object key = iterator.next();
									if (key.equals(isoMsg.get(39).getFiledValue())) {
										if (MainMenuActivity.dictionaryData.get(key) != null) {
											PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
										} else {
											PosApplication.reasonMessage = (String) key;
										}
									}
								}
							}
							if (null != timeCount)
								timeCount.cancel();
							if (countdownDialog != null && countdownDialog.isShowing()) {
								countdownDialog.dismiss();
							}
							Log.e(TAG, "startSwipQuery(), 跳转到支付失败界面");
							intent.setClassName(activity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							activity.startActivity(intent);
						}
					} else {
						PosApplication.reasonMessage = "用户已取消交易";
						intent.setClassName(activity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intent);
					}
				} catch (Exception e) {
					Log.e(TAG, "startSwipQuery(),交易处理异常, e == " + e.getMessage());
					appendInteractiveInfoAndShow("交易处理异常", MessageTag.ERROR_API);
					TradeMainActivity.isTrading = false;
					if (null != timeCount)
						timeCount.cancel();
					if (countdownDialog != null && countdownDialog.isShowing()) {
						countdownDialog.dismiss();
					}
					e.printStackTrace();
				}
			}
		}).start();
	}

}
