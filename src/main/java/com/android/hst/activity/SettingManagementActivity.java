/*
 * Runs a settings menu and a three-step merchant sign-up form: personal details with two ID
 * pictures and a personal photo, then a bank account with a card photo, then merchant details.
 * Submitting uploads the four pictures and then the registration form over HTTP POST. On the first
 * step the user must also pick a card-reader type, Bluetooth or audio, connect it through one of
 * several device libraries, and read its serial number, which terVerificationInfo checks with the
 * server before Next is allowed. Form values, pictures and connection flags live in static fields,
 * so each init method restores its layout from them, and the handlers that change step copy the
 * visible fields back first. Worker threads, the submission Timer and device callbacks report
 * through ToastString with UiHandler messages, or through appendInteractiveInfoAndShow, which
 * writes status lines into the serial-number field on the UI thread.
 */
package com.android.hst.activity;

import android.annotation.SuppressLint;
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
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import com.android.hst.common.BitmapUtils;
import com.android.hst.common.UpdateManager;
import com.android.hst.controller.DeviceController;
import com.android.hst.controller.ME11DeviceController;
import com.android.hst.controller.ME11DeviceControllerImpl;
import com.android.hst.ndl.AudioTradeActivity;
import com.android.hst.resources.AbstractDevice;
import com.android.hst.resources.BluetoothDeviceContext;
import com.android.hst.resources.Me3xDeviceDriver;
import com.android.itron.BLEF2FCmdTest;
import com.android.yishua.R;
import com.imagpay.BluetoothBean;
import com.imagpay.BluetoothHandler;
import com.imagpay.Settings;
import com.imagpay.ble.BleHandler;
import com.imagpay.enums.BluetoothType;
import com.imagpay.enums.CardDetected;
import com.imagpay.enums.PinPadEvent;
import com.imagpay.spp.SppHandler;
import com.itron.cswiper4.CSwiper;
import com.itron.cswiper4.CSwiperStateChangedListener;
import com.itron.cswiper4.DecodeResult;
import com.itron.protol.android.CommunicationListener;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**设置管理Activity
 * 个人设置的所有事件
 * Registration and settings screen. Steps 1 to 3 of the form are tracked in stepTag, and each
 * click handler copies the visible fields into the static strings below before the layout changes,
 * so the entries survive moving between steps.
 * The anonymous UiHandler keeps a reference to this activity; HandlerLeak silences lint's warning
 * about that.
 */
@SuppressLint({ "HandlerLeak", "SdCardPath" })
public class SettingManagementActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener, TimePicker.OnTimeChangedListener {

	// Static fields here are shared by every instance and are written from worker threads as well
	// as the UI thread.
	// This must be assigned before either compress method fails, since the catch blocks send
	// ToastShow through it.
	public static Handler UiHandler;
	private static final String TAG = "SettingManagementActivity";
	// Holds the same driver class name that initMe11DeviceController passes as a literal string.
	private static final String ME11_DRIVER_NAME = "com.newland.me.ME11Driver";
	private Context context;
	// Last picture chosen for each slot. displayImages sets them, and onCreate and the init
	// methods draw them again, so a chosen picture survives layout switches and later instances of
	// this screen.
	protected static Bitmap idFrontBitmap;
	protected static Bitmap idBackBitmap;
	protected static Bitmap personalBitmap;
	protected static Bitmap bankCardBitmap;
	// 判断是否是开通商户号码的
	private static boolean isOpenMer = false;
	// Most recently decoded picture. getPicture and onActivityResult clear it before a new pick,
	// and displayImages copies it into the slot's static bitmap.
	private static Bitmap bitmap;
	private TextView titleText;
	private Button backBtn;
	private RelativeLayout mobileGatheringMenu;
	private RelativeLayout foreignBankCardMenu;
	private RelativeLayout queryBalanceLayout;
	private RelativeLayout resetPassword;
	private RelativeLayout connection_way_layout;
	private RelativeLayout merchant_information;
	private RelativeLayout userList;
	private RelativeLayout logout;
	private RelativeLayout checkUpdate;
	private RelativeLayout limit_the_query;
	private TextView checkUpdateText;
	private Button commitBtn;
	private UpdateManager manager;
	// Reused by the balance-query dialog's OK handler for the trade screen it starts.
	private Intent intent;
	// Static, so these values outlive the Activity instance and are shared by every instance. They
	// start empty, and the step checks treat an empty string as "not filled in".
	// Form values are static so they outlive this instance and refill the forms when the user
	// steps back.
	// 邮箱、身份证号码、银行账户名、银行账户号、开户行、商户名称、商户类型、行业、省份、城市、营业开始时间、营业结束时间、营业地址、终端序列号、最大交易金额
	private static String name = "";
	private static String email = "";
	private static String ID_number = "";
	private EditText accountNameEdit;
	private EditText bankAccountNoEdit;
	private EditText accountBankEdit;
	private EditText nameEdit;
	private EditText emailEdit;
	private EditText IdEdit;
	private EditText merchantNameEdit;
	private EditText businessAddressEdit;
	private EditText terminalSerialNumberEdit;
	private EditText maxTransAmountEdit;
	////系统绑定相关变量
	//1.绑定银行账户界面
	private static String accountName = "";
	private static String bankAccountNo = "";
	private static String accountBank = "";
	//2.填写商户信息界面
	private static String merchantName = "";
	private static String merchantType = "";
	private static String industry = "";
	private static String province = "";
	private static String city = "";
	private static String busStartTime = "";
	private static String busEndTime = "";
	private static String businessAddress = "";
	private static String terminalSerialNumber = "";
	private static String maxTradeAmount = "";
	// Message text for UiHandler. Senders set it just before sending ToastShow, TerminalToast or
	// DialogToast, and the handler reads whatever value is current when the message runs on the UI
	// thread.
	public static String ToastString;
	private Spinner accountTypeSpinner;
	private Spinner merchantTypeSpinner;
	private Spinner industryTypeSpinner;
	private Spinner provinceSpinner;
	private Spinner citySpinner;
	private Spinner busStartTimeSpinner;
	private Spinner busEndTimeEditSpinner;
	private Button lastBtn;
	private Button nextBtn;
	private TextView idFrontPictureText;
	private TextView idBackPictureText;
	private TextView personalPictureText;
	private TextView terminalSerialNumberText;
	private static ImageView idFrontPhoto;
	private static ImageView idBackPhoto;
	private static ImageView personalPhoto;
	// File URI handed to the camera as its output. onActivityResult only checks it for null;
	// processPicture then reads the photo through imagePath, which names the same file.
	private static Uri withdrawalPhotoUri;
	private static ImageView bankCardPhoto;
		// 身份证（正）、身份证（反）、个人照片、银行卡
	private static String idFrontPicture = "";
	private static String idBackPicture = "";
	private static String personalPicture = "";
	private static String bankCardPicture = "";
	// Server text returned when the connected terminal fails the check in terVerificationInfo.
	// That method fills and clears it, and a non-empty value together with
	// isTerminalEquipmentBinding blocks Next on step 1.
	private static String terminalEquipmentHaveBindingPrompt = "";
	// Name picked in a Bluetooth chooser dialog; tradeFunctionRegister sends it as bluetoothName.
	public static String deviceName = "";
	// Address of the Bluetooth device to connect. The choosers overwrite it with
	// TradeMainActivity.deviceAddress while scanning and with the user's pick, and the ME30 and
	// M60B connect steps read it.
	private static String deviceAddress = "";
	private BitmapFactory.Options options;
	private PosApplication posApp;
	private static String[] accountTypes;
	private static String[] merchantTypes;
	private static String[] industryTypes;
	private static String[] hourTime;
	// Entries of the device-type chooser. The picked index sets PosApplication.deviceType and
	// meansOfConnectingDevices (0 for the Bluetooth entries, 1 for the audio entries) and is kept
	// in selectedItem.
	private static String[] devicesTypeArray = { "蓝牙-ME30(新大陆)",
			"蓝牙-M60B(魔方)", "音频-ME11(新大陆)", "音频-M60A(魔方)", "蓝牙-I21B(艾创)",
			"音频-I21(艾创)", "imixpay-BL(中磁)" };
	////系统当前界面标识
	//（2）绑定银行账户界面（3）填写商户信息界面
	// Wizard step, read by onKeyDown: 0 or 1 leave the screen, 2 returns to personal info, 3
	// returns to the bank account form. Any other value makes Back do nothing.
	// 0 while the settings menu layout is shown, 1 while the person information layout is shown.
	private static int stepTag = 0;

	//图片标识
	// Tells which slot a picked picture fills: 1 for ID front, 2 for ID back, 3 for the personal
	// photo.
	private static int addPicture = 1;

	// Points at the Timer of the latest submission; commitThread replaces it on each run.
	public static Timer time1;
	// volatile because the Timer thread clears it in stop() while the UI thread reads it in
	// commitThread.
	private static volatile boolean isCommitting = false;
	// imixpay device last picked or auto-connected; startDiscoveryDevices reconnects it when
	// isConnected is set instead of scanning.
	private static BluetoothBean bluetoothBean;
	// This holds the live instance while the activity exists. onDestroy resets it to null.
	// Holds the most recently created instance; onCreate overwrites it on each creation.
	public static SettingManagementActivity settingManagementActivity;
	// Helper for the ME30 path. onDestroy and the device chooser disconnect it and unregister its
	// receiver before replacing or dropping it.
	public static BluetoothImpl bluetoothTools;
	// Helper for the M60B path. After an ME30 or M60B choice at most one of the two helpers is
	// non-null, since each branch sets the other to null.
	public static MfBluetoothImpl mfBluetoothTools;

	// Message codes understood by UiHandler. tradeFunctionRegister sends the literal 1, which is
	// the value of ToastShow.
	public static final int ToastShow = 0x0001;
	public static final int TerminalToast = 0x0002;
	public static final int DialogToast = 0x0003;
	public static final int UpdateAppToast = 0x0004;
	public static final int MemoryRecycle = 0x0005;

	// Last time reported by onTimeChanged.
	public static int selectedHour = 0;
	public static int selectedMinute = 0;

	private final String DATABASE_FILENAME = "province_city.db";
	// Color tags for appendInteractiveInfoAndShow: 1 black, 2 red, 3 blue, 4 green.
	private static final int Black = 0x0001; 
	private static final int Red = 0x0002;
	private static final int Blue = 0x0003;
	private static final int GREEN = 0x0004;
	// Province spinner position. getCitSet and getCityNum use it as the province_id filter, and
	// SelectProvince updates it before rebuilding the city adapter.
	private int pro_id;
	//开始营业时间和结束营业时间
	private int start_hour_id = 0;
	// Indexes into hourTime. Unlike the form strings these are instance fields, so a new instance
	// opens both hour spinners at index 0, which is 00:00.
	private int end_hour_id = 0;
	// initMerchantInformation sets this before any database call; openDatabase builds both the
	// directory and the file path from it.
	private String DATABASE_PATH = "";

	private SQLiteDatabase database;
	// Reused lists: getProSet and getCitSet clear and refill them on every call.
	private List<String> proset = new ArrayList<String>();
	private List<String> citset = new ArrayList<String>();

	// Prompt dialog shown by DialogToast messages and closed by ToastShow and TerminalToast ones;
	// tradeFunctionRegister also closes it on success.
	private AlertDialog dialogToast;

	// Set when terVerificationInfo gets any respCode other than "0000" and cleared on "0000". Step
	// 1 Next refuses to continue while it is set and a prompt text is present.
	private static boolean isTerminalEquipmentBinding = false;
	// Set by each device path once a reader answers, and set back to false whenever a device type
	// is confirmed in the chooser. Step 1 Next requires it.
	private static boolean isConnectedDevice = false;
	// Spinner positions kept across layouts; initMerchantInformation selects them again when step
	// 3 is shown.
	private static int provincePosition = 0;
	private static int cityPosition = 0;
	// onCreate replaces this default with a time-stamped name, and getPicture uses it for the
	// camera output file.
	private static String photoName = "pos_withdrawal_photo.jpg";

	/** 可请求码，用于调用其他Activity返回结果 */
	private static final int REQUEST_ENABLE = 11;
	// Devices found by the activity's own receiver (I21B) and by the imixpay handler, one entry
	// per address. The I21B and imixpay choosers list from it.
	private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();		
	
	// Chooses in startDiscoveryDevices between a new imixpay scan and reconnecting bluetoothBean.
	private static boolean isConnected = false;
	// One flag for the receiver of whichever helper registered last. The BluetoothImpl and
	// MfBluetoothImpl constructors set it, and each unregister path clears it right after
	// unregistering.
	private static boolean isRegistDeviceReciever = false;
	// unregisterReceiver throws for a receiver that is not registered, so onDestroy unregisters
	// the I21B receiver only while this is true.
	private boolean isI21bRecieverRegistered = false;

	// Stage of the running submission, 1 to 5, advanced by the Timer task after each successful
	// upload.
	public static int tag = 1;
	// Last device-type index, pre-checked when the chooser opens again. Static, so it outlives
	// this instance.
	private static int selectedItem = 0;

	// onCreate replaces this with a new instance before handing it to BLEF2FCmdTest.
	private ITCommunicationCallBack listenerCallBack = new ITCommunicationCallBack();
	private Dialog connectionTypeDialog;
	// The "config" preferences: the M60A branch writes CONNECTMODE there, and getMode and getcsid
	// read from it.
	private SharedPreferences connectedModeConfig = null;

	// State of the imixpay path: _blue is created in initZcDevice, and its connected callback sets
	// _type and the BLE or SPP handle that connectZcDevice closes before the next connection.
	private BleHandler _ble;
	private BluetoothHandler _blue;
	private SppHandler _spp;
	private BluetoothType _type;
	private Settings settings;
	private CSwiper cSwiperController;
	private CSwiperListener cSwiperListener;
	private ME11DeviceController controller;

	// Maps the stored ordinal back to a CONNECTMODE, defaulting to AUDIO when nothing was saved. A
	// stored ordinal outside the enum's range makes values()[...] throw
	// ArrayIndexOutOfBoundsException.
	private CommEnum.CONNECTMODE getMode() { 
		int connectmode = connectedModeConfig.getInt("CONNECTMODE",
				CommEnum.CONNECTMODE.AUDIO.ordinal());
		CommEnum.CONNECTMODE mode = CommEnum.CONNECTMODE.values()[connectmode];
		return mode;
	}

	// Returns the saved CSID, or 0 when none was saved; both Controler.Init calls pass this value.
	private int getcsid() {
		int connectmode = connectedModeConfig.getInt("CSID", 0);
		return connectmode;

	}
	// I21B Bluetooth link; connectI21bDevice opens it and reads the KSN through it.
	private BLEF2FCmdTest commandtest;
	// Path of the file the camera writes to. getPicture sets it and processPicture reads it.
	private String imagePath = "";// 图片路径
	// getPicture and onActivityResult use the literals 12 and 13, which equal these two codes.
	private static final int REQ_CODE_CAMERA = 12;
	private static final int REQ_CODE_PICTURE = 13;
	// Built when the instance is constructed, from whatever photoName holds at that moment, which
	// is before onCreate gives photoName a new time-stamped value.
	private File imageFile = new File(Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ photoName);
	private Uri imageUri = Uri.fromFile(imageFile);
	// Last HTML line written by appendInteractiveInfoAndShow; the field shows only this line.
	private String newString = "";

	// 搜索到蓝牙设备时，将未记录的设备加入列表
	private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered only by the I21B choice. A device without a name is listed under its
			// address, and a repeated ACTION_FOUND for a known address is ignored.
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (!ifAddressExist(device.getAddress())) {
					BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(
							device.getName() == null ? device.getAddress()
									: device.getName(), device.getAddress());
					getDiscoveredDevices().add(tempDevice);
				}
			}
		}
	};

	// The imixpay chooser maps its dialog index into this list, so it must hold the same devices
	// in the same order as discoveredDevices; findReader adds to both and startDiscoveryDevices
	// clears both together.
	private List<BluetoothBean> ZC_devices = new LinkedList<BluetoothBean>();
	

	// Sets up either the sign-up form or the settings menu, depending on the openMer extra, then
	// draws any pictures left in the static bitmaps and creates the device helpers, the prompt
	// dialog and UiHandler.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		posApp = (PosApplication) getApplication();

		Intent intent = getIntent();
		isOpenMer = intent.getBooleanExtra("openMer", false);
		Log.e(TAG, "onCreate(), isOpenMer 1 == " + isOpenMer);

		// hh in this pattern is the 12-hour clock field, and the name changes with each creation
		// of the screen.
		photoName = DateFormat.format("yyyyMMdd_hhmmss",
				Calendar.getInstance(Locale.CHINA)) + "_posWithdrawalPhoto.jpg";
		Log.e(TAG, "onCreate(), photoName == " + photoName);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Log.e(TAG, "onCreate(),dm.widthPixels == " + dm.widthPixels);
		Log.e(TAG, "onCreate(),dm.heightPixels == " + dm.heightPixels);

		context = this;
		settingManagementActivity = this;
		connectedModeConfig = getSharedPreferences("config",
				Activity.MODE_PRIVATE);
		// The personal fields and picture strings are cleared on each creation, while the bank and
		// merchant strings keep earlier values. The static bitmap checks below refill the picture
		// strings.
		name = "";
		email = "";
		ID_number = "";
		terminalSerialNumber = "";
		idFrontPicture = "";
		idBackPicture = "";
		personalPicture = "";
		bankCardPicture = "";
		terminalEquipmentHaveBindingPrompt = "";
		isTerminalEquipmentBinding = false;
		for (int i = 0; i < devicesTypeArray.length; i++) {
		}

		// With openMer the instance opens straight on step 1, so the menu widgets, including
		// manager, are not created in that case.
		if (isOpenMer) {
			initPersonInformation();
		} else {
			setContentView(R.layout.setting_management_layout);
			titleText = (TextView) findViewById(R.id.open_merchant_id);
			titleText.setOnClickListener(this);
			manager = new UpdateManager(this);

			// 检查更新
			checkUpdateText = (TextView) findViewById(R.id.check_update_text);

			// The version part is an empty string, so the label reads the check_update text
			// followed by "(V)".
			checkUpdateText.setText(new StringBuilder().append(
					getResources().getString(R.string.check_update)).append(
					"(V").append("").append(")").toString());


			backBtn = (Button) findViewById(R.id.back_btn_id);
			backBtn.setOnClickListener(this);

			mobileGatheringMenu = (RelativeLayout) findViewById(R.id.mobile_gathering_layout);

			foreignBankCardMenu = (RelativeLayout) findViewById(R.id.foreign_bank_card_menu_id);
			foreignBankCardMenu.setOnClickListener(this);
			foreignBankCardMenu.setOnTouchListener(this);

			resetPassword = (RelativeLayout) findViewById(R.id.reset_password_layout);
			resetPassword.setOnClickListener(this);
			resetPassword.setOnTouchListener(this);

			logout = (RelativeLayout) findViewById(R.id.logout_layout_id);
			logout.setOnClickListener(this);
			logout.setOnTouchListener(this);

			checkUpdate = (RelativeLayout) findViewById(R.id.check_update_layout);
			checkUpdate.setOnClickListener(this);
			checkUpdate.setOnTouchListener(this);

			limit_the_query = (RelativeLayout) findViewById(R.id.limit_the_query_layout);
			limit_the_query.setOnClickListener(this);
			limit_the_query.setOnTouchListener(this);

			queryBalanceLayout = (RelativeLayout) findViewById(R.id.query_balance_layout);
			queryBalanceLayout.setOnClickListener(this);
			queryBalanceLayout.setOnTouchListener(this);

			connection_way_layout = (RelativeLayout) findViewById(R.id.connection_way_layout_id);
			connection_way_layout.setOnClickListener(this);
			connection_way_layout.setOnTouchListener(this);

			merchant_information = (RelativeLayout) findViewById(R.id.merchant_information_layout);
			merchant_information.setOnClickListener(this);
			merchant_information.setOnTouchListener(this);

			userList = (RelativeLayout) findViewById(R.id.user_list_layout);// 用户管理界面
			userList.setOnClickListener(this);
			userList.setOnTouchListener(this);

			titleText.setText(R.string.setting_management);
			// The disabled title does not deliver its open_merchant_id click while the menu is
			// shown.
			titleText.setEnabled(false);
			mobileGatheringMenu.setOnClickListener(this);
			mobileGatheringMenu.setOnTouchListener(this);
			// A fresh menu starts at slot 1 and step 0.
			addPicture = 1;
			stepTag = 0;
		}

		Log.e(TAG, "onCreate(), idFrontBitmap == " + idFrontBitmap);
		Log.e(TAG, "onCreate(), idBackBitmap == " + idBackBitmap);
		Log.e(TAG, "onCreate(), personalBitmap == " + personalBitmap);
		Log.e(TAG, "onCreate(), bankCardBitmap == " + bankCardBitmap);

		// Pictures chosen before this instance existed are drawn again and encoded again, so the
		// step 1 checks count them as present.
		if (idFrontBitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(),
					idFrontBitmap);
			idFrontPhoto.setBackgroundDrawable(bd);
			if (idFrontPictureText != null) {
				idFrontPictureText.setVisibility(View.GONE);
			}
			idFrontPicture = bitmaptoString(idFrontBitmap);
		}
		if (idBackBitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(), idBackBitmap);
			idBackPhoto.setBackgroundDrawable(bd);
			if (idBackPictureText != null) {
				idBackPictureText.setVisibility(View.GONE);
			}
			idBackPicture = bitmaptoString(idBackBitmap);
		}
		if (personalBitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(),
					personalBitmap);
			personalPhoto.setBackgroundDrawable(bd);
			if (personalPictureText != null) {
				personalPictureText.setVisibility(View.GONE);
			}
			personalPicture = bitmaptoString(personalBitmap);
		}
		if (bankCardBitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(),
					bankCardBitmap);
			bankCardPhoto.setBackgroundDrawable(bd);
			bankCardPicture = bitmaptoString(bankCardBitmap);
		}
		{// 连接设备
			// BLEF2FCmdTest reports progress through this callback, which writes status lines into
			// the serial-number field.
			listenerCallBack = new ITCommunicationCallBack();
			commandtest = new BLEF2FCmdTest(context, listenerCallBack);
		}
		{
			dialogToast = new AlertDialog.Builder(this).create();
			// Prepares the imixpay handler now, so its discovery callbacks are in place when that
			// device type is picked.
			initZcDevice(settingManagementActivity);			
		}

		// new Handler() binds to the Looper of the calling thread, here the main thread, so
		// handleMessage can touch views even when the Timer or a network thread sent the message.
		UiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 此方法在ui线程运行
				switch (msg.what) {
				// ToastShow closes the prompt dialog and shows ToastString briefly.
				case SettingManagementActivity.ToastShow:
					dialogToast.dismiss();
					dialogToast.cancel();
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT)
							.show();
					break;
				// TerminalToast follows a serial-number check: it closes the prompt, puts a
				// non-empty terminalSerialNumber into the field in black, and then toasts
				// ToastString.
				case SettingManagementActivity.TerminalToast:
					Log.e(TAG, "case ToastShow: terminalSerialNumber == "
							+ terminalSerialNumber);
					dialogToast.dismiss();
					dialogToast.cancel();
					if (terminalSerialNumber != null
							&& !"".equals(terminalSerialNumber)) {
						terminalSerialNumberText.setText(getResources()
								.getString(R.string.terminal_serial_number));
						terminalSerialNumberEdit
								.setText(terminalSerialNumber);
						terminalSerialNumberEdit
								.setTextColor(getResources().getColor(
										R.color.black));
					} else if (terminalSerialNumber != null
							&& !"".equals(terminalSerialNumber)) {
						if (terminalSerialNumber
								.equals(getResources()
										.getString(
												R.string.please_select_terminal_device))) {
						}
					}
					if (isTerminalEquipmentBinding) {
						Toast.makeText(context, ToastString,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, ToastString, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				// DialogToast reuses one AlertDialog, so each new message replaces the text of the
				// one already shown.
				case SettingManagementActivity.DialogToast:
					dialogToast.setMessage(ToastString);
					dialogToast.setTitle("提示");
					dialogToast.show();
					Log.e(TAG, "case DialogToast: ToastString == " + ToastString);
					break;
				case SettingManagementActivity.UpdateAppToast:
					manager.checkUpdate(2);
					break;
				default:
					break;
				}
			}
		};
		
	}

	// Shows step 1 and refills it from the static strings and bitmaps. Callers leaving step 2 read
	// the bank EditTexts after this call; that works because those fields still hold the bank
	// layout's views, which this method does not reassign.
	private void initPersonInformation() {
		stepTag = 1;
		setContentView(R.layout.person_information_layout);

		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);

		nameEdit = (EditText) findViewById(R.id.name_edit);
		// Touches on the name field go to onTouch, which clears the enter_your_name text on the
		// first press.
		nameEdit.setOnClickListener(this);
		nameEdit.setOnTouchListener(this);

		IdEdit = (EditText) findViewById(R.id.id_edit);
		emailEdit = (EditText) findViewById(R.id.email_id);

		terminalSerialNumberEdit = (EditText) findViewById(R.id.terminal_serial_number_edit);
		// Pressing the serial-number field opens the device-type chooser in onTouch; the same
		// field also serves as the status line for appendInteractiveInfoAndShow.
		terminalSerialNumberEdit.setOnClickListener(this);
		terminalSerialNumberEdit.setOnTouchListener(this);

		idFrontPictureText = (TextView) findViewById(R.id.select_front_photo_id);
		idBackPictureText = (TextView) findViewById(R.id.select_back_photo_id);
		personalPictureText = (TextView) findViewById(R.id.personal_picture_text);
		terminalSerialNumberText = (TextView) findViewById(R.id.terminal_serial_number_text);

		idFrontPhoto = (ImageView) findViewById(R.id.id_front_picture);
		idBackPhoto = (ImageView) findViewById(R.id.id_back_picture);
		personalPhoto = (ImageView) findViewById(R.id.personal_image_id);
		nextBtn = (Button) findViewById(R.id.next_id);
		nextBtn.setOnClickListener(this);

		// An empty static string means nothing was entered yet, so the layout's own text stays in
		// place.
		if (!"".equals(name)) {
			nameEdit.setText(name);
			nameEdit.setTextColor(getResources().getColor(R.color.black));
		}
		if (!"".equals(ID_number)) {
			IdEdit.setText(ID_number);
		}
		if (!"".equals(email)) {
			emailEdit.setText(email);
		}
		if (!"".equals(terminalSerialNumber)) {
			terminalSerialNumberEdit.setText(terminalSerialNumber);
			terminalSerialNumberEdit.setTextColor(getResources().getColor(
					R.color.black));
		}
		if (idFrontBitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(),
					idFrontBitmap);
			idFrontPhoto.setBackgroundDrawable(bd);
		}
		if (idBackBitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(), idBackBitmap);
			idBackPhoto.setBackgroundDrawable(bd);
		}
		if (personalBitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(),
					personalBitmap);
			personalPhoto.setBackgroundDrawable(bd);
		}

		// Each photo area sets addPicture before opening the picker, since displayImages uses that
		// value to decide which slot the returned picture fills.
		RelativeLayout selectFrontPhoto = (RelativeLayout) findViewById(R.id.select_front_photo_layout);
		selectFrontPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addPicture = 1;
				getPicture(getResources().getString(R.string.select_a_id_photo));
			}
		});

		RelativeLayout selectBackPhoto = (RelativeLayout) findViewById(R.id.select_back_photo_layout);
		selectBackPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addPicture = 2;
				getPicture(getResources().getString(R.string.select_a_id_photo));
			}
		});

		RelativeLayout selectPersonalPhoto = (RelativeLayout) findViewById(R.id.personal_photo_layout);
		selectPersonalPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addPicture = 3;
				getPicture(getResources()
						.getString(R.string.select_a_personal_photo));
			}
		});
	}

	// Records the chosen city index in the static cityPosition, so it survives leaving and
	// re-entering the merchant screen.
	// 选择城市
	class SelectCity implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Log.e("SettingManagementActivity", "SelectCity,onItemSelected");
			// getCityNum opens the database again on every selection to put the city number into
			// the toast.
			String cityName = parent.getItemAtPosition(position).toString();
			cityPosition = position;
			Toast.makeText(context.getApplicationContext(),
					cityName + " " + getCityNum(position), 2000).show();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	// Stores the chosen closing-hour index, which initMerchantInformation uses to restore the
	// selection.
	// 选择结束时间
	class SelectEndHour implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Log.e("SettingManagementActivity", "SelectEndHour,onItemSelected");
			end_hour_id = position;
			String hour = parent.getItemAtPosition(position).toString();
			Log.e("SettingManagementActivity", "SelectEndHour,onItemSelected, end_hour_id == "
					+ end_hour_id);
			Log.e("SettingManagementActivity", "SelectEndHour,onItemSelected, hour == " + hour);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	// Rebuilds the city list whenever the province changes; pro_id is assigned first because
	// getAdapter reads it.
	class SelectProvince implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Log.e("SettingManagementActivity", "SelectProvince,onItemSelected");
			pro_id = position;
			provincePosition = position;
			String province = parent.getItemAtPosition(position).toString();
			// 省份变化后重新加载城市列表
			// 插入城市
			citySpinner.setAdapter(getAdapter());
			Log.e("SettingManagementActivity", "SelectProvince,onItemSelected, province == " + province);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	// Stores the chosen opening-hour index, which initMerchantInformation uses to restore the
	// selection.
	// 选择开始时间
	class SelectStartHour implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Log.e("SettingManagementActivity", "SelectStartHour,onItemSelected");
			start_hour_id = position;
			String hour = parent.getItemAtPosition(position).toString();
			Log.e("SettingManagementActivity", "SelectStartHour,onItemSelected, start_hour_id == "
					+ start_hour_id);
			Log.e("SettingManagementActivity", "SelectStartHour,onItemSelected, hour == " + hour);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	// Closes the application's progress dialog when the screen leaves the foreground.
	@Override
	protected void onStop() {
		super.onStop();
		PosApplication.dialogToastDismiss(settingManagementActivity);
	}

	// Releases every device link this screen may have opened: the Controler link, the ME30 helper
	// and its receiver, the M60B receiver and the I21B receiver. The registration flags are
	// checked first because unregisterReceiver throws for a receiver that is not registered.
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("SettingManagementActivity", "onDestroy()");
		if (Controler.posConnected()) {
			Controler.disconnectPos();
		}
		if (bluetoothTools != null) {
			bluetoothTools.disconnect();
			if (bluetoothTools.getDiscoveryReciever() != null) {
				if (isRegistDeviceReciever) {
					unregisterReceiver(bluetoothTools.getDiscoveryReciever());
					isRegistDeviceReciever = false;
				}
			}
		}

		if (mfBluetoothTools != null) {
			if (mfBluetoothTools.getDiscoveryReciever() != null) {
				if (isRegistDeviceReciever) {
					unregisterReceiver(mfBluetoothTools.getDiscoveryReciever());
					isRegistDeviceReciever = false;
				}
			}
		}
		if (isI21bRecieverRegistered) {
			unregisterReceiver(discoveryReciever);
			isI21bRecieverRegistered = false;
		}
		settingManagementActivity = null;
		// Recycles the shared converted bitmap once and sets it to null, so nothing draws a
		// recycled bitmap afterwards.
		if (BitmapUtils.convertedBitmap != null) {
			if (!BitmapUtils.convertedBitmap.isRecycled()) {
				BitmapUtils.convertedBitmap.recycle();
				BitmapUtils.convertedBitmap = null;
			}
		}
	}

	// Shows step 2 and restores it from the static strings. The account type is not kept between
	// steps, so its spinner opens on its first entry each time.
	private void initBankAccount() {
		stepTag = 2;
		setContentView(R.layout.bank_account_layout);
		accountBankEdit = (EditText) findViewById(R.id.account_bank_id);
		accountBankEdit.setOnTouchListener(this);
		bankAccountNoEdit = (EditText) findViewById(R.id.bank_account_number);
		accountNameEdit = (EditText) findViewById(R.id.account_name_edit);
		bankCardPhoto = (ImageView) findViewById(R.id.bank_card_picture_id);

		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		lastBtn = (Button) findViewById(R.id.last_id);
		lastBtn.setOnClickListener(this);
		nextBtn = (Button) findViewById(R.id.next_id);
		nextBtn.setOnClickListener(this);

		Log.e("SettingManagementActivity", "initBankAccount(),accountBank == "
				+ accountBank);
		// A stored value equal to the account_bank_text string is not copied back, so the field
		// keeps the layout's own text and color.
		if (!(("").equals(accountBank))
				&& !(accountBank
						.equals(getResources().getString(R.string.account_bank_text)))) {
			accountBankEdit.setText(accountBank);
			accountBankEdit.setTextColor(getResources().getColor(R.color.black));
		}

		if (!(("").equals(accountName))) {
			accountNameEdit.setText(accountName);
			accountNameEdit.setTextColor(getResources().getColor(R.color.black));
		}

		if (!(("").equals(bankAccountNo))) {
			bankAccountNoEdit.setText(bankAccountNo);
			bankAccountNoEdit.setTextColor(getResources().getColor(R.color.black));
		}
		
		if (bankCardBitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(), bankCardBitmap);
			bankCardPhoto.setBackgroundDrawable(bd);
		}
		
		accountTypes = new String[] { "对公账号", "对私账号" };
		
		//账户类型
		accountTypeSpinner = (Spinner) findViewById(R.id.account_type_id);
		accountTypeSpinner.setAdapter(new ArrayAdapter<String>(this,
				R.layout.trade_type_item_spinner, accountTypes));
		
		RelativeLayout selectBankCardPhoto = (RelativeLayout) findViewById(R.id.bank_card_layout);
		selectBankCardPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slot 4 is the bank card; displayImages fills bankCardPhoto for it.
				addPicture = 4;
				getPicture(getResources()
						.getString(R.string.fill_out_bank_card_picture));
			}
		});
	}

	/**
	 * 填写商户信息
	 */
	private void initMerchantInformation() {
		// Shows step 3, builds the fixed hour, merchant-type and industry lists, and loads
		// provinces and cities from the bundled database.
		stepTag = 3;
		setContentView(R.layout.fill_in_merchant_information_layout);
		merchantNameEdit = (EditText) findViewById(R.id.merchant_name_id);
		businessAddressEdit = (EditText) findViewById(R.id.business_address_id);
		busStartTimeSpinner = (Spinner) findViewById(R.id.busStartTime_id);
		busEndTimeEditSpinner = (Spinner) findViewById(R.id.busEndTime_id);
		// 25 entries from 00:00 to 24:00. The commit path keeps the first two characters, so 08:00
		// becomes "08" and 24:00 becomes "24".
		hourTime = new String[] { "00:00", "01:00", "02:00", "03:00", "04:00",
				"05:00", "06:00", "07:00", "08:00", "09:00", "10:00", "11:00",
				"12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00",
				"19:00", "20:00", "21:00", "22:00", "23:00", "24:00" };

		//开始营业时间
		busStartTimeSpinner.setAdapter(new ArrayAdapter<String>(this,
				R.layout.trade_type_item_spinner, hourTime));
		busStartTimeSpinner.setOnItemSelectedListener(new SelectStartHour());
		// The true argument animates the move to the restored index.
		busStartTimeSpinner.setSelection(start_hour_id, true);

		//结束营业时间
		busEndTimeEditSpinner.setAdapter(new ArrayAdapter<String>(this,
				R.layout.trade_type_item_spinner, hourTime));
		busEndTimeEditSpinner.setOnItemSelectedListener(new SelectEndHour());
		busEndTimeEditSpinner.setSelection(end_hour_id, true);
		Log.e("SettingManagementActivity", "initMerchantInformation(),start_hour_id == "
				+ start_hour_id);
		Log.e("SettingManagementActivity", "initMerchantInformation(),end_hour_id == "
				+ end_hour_id);

		//可刷最大金额
		maxTransAmountEdit = (EditText) findViewById(R.id.maxTransAmount_id);

		//商户类型
		merchantTypes = new String[] { "实物商品", "虚拟产品" };
		merchantTypeSpinner = (Spinner) findViewById(R.id.merchant_type_spinner);
		merchantTypeSpinner.setAdapter(new ArrayAdapter<String>(this,
				R.layout.trade_type_item_spinner, merchantTypes));
		
		//所属行业
		industryTypes = new String[] { "软件和信息技术", "科教旅游", "建筑房产物业",
				"交通运输", "制造业", "机械机电加工", "水电气能源", "通信电子电器", "医药生物保健", "石化冶金矿产" };
		industryTypeSpinner = (Spinner) findViewById(R.id.industrye_type_spinner);
		industryTypeSpinner.setAdapter(new ArrayAdapter<String>(this,
				R.layout.trade_type_item_spinner, industryTypes));

		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		lastBtn = (Button) findViewById(R.id.last_id);
		lastBtn.setOnClickListener(this);
		commitBtn = (Button) findViewById(R.id.commit_id);
		commitBtn.setOnClickListener(this);

		if (!(("").equals(merchantName))) {
			merchantNameEdit.setText(merchantName);
			merchantNameEdit.setTextColor(getResources().getColor(R.color.black));
		} 
		
		if (!(("").equals(businessAddress))) {
			businessAddressEdit.setText(businessAddress);
			businessAddressEdit.setTextColor(getResources().getColor(R.color.black));
		} 
		
		if (!(("").equals(maxTradeAmount))) {
			maxTransAmountEdit.setText(maxTradeAmount);
			maxTransAmountEdit.setTextColor(getResources().getColor(R.color.black));
		} 
 
		// openDatabase is called here only to make sure the database file has been copied; the
		// handle is closed at once and getProSet opens it again.
		DATABASE_PATH = getFilesDir() + "/dictionary";
		//打开数据库
		database = openDatabase();
		if (database != null) {
			database.close();
		}
		
		//开通省市弹出框
		provinceSpinner = (Spinner) findViewById(R.id.provinces_id);
		ArrayAdapter<String> pro_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getProSet());
		provinceSpinner.setAdapter(pro_adapter);
		provinceSpinner.setOnItemSelectedListener(new SelectProvince());
		// Restores the province chosen earlier; the city position is restored after the city
		// adapter is set below.
		provinceSpinner.setSelection(provincePosition, true);

		//CITY ADAPTER SET
		citySpinner = (Spinner) findViewById(R.id.city_id);
		citySpinner.setOnItemSelectedListener(new SelectCity());
		citySpinner.setAdapter(getAdapter());
		citySpinner.setSelection(cityPosition, true);
	}

	// Routes every click from both the menu and the form layouts. Form buttons act according to
	// stepTag, and the step-changing branches copy the visible fields into the static strings so
	// the other steps can refill them.
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id:
			// Step 0 is the menu and step 1 is the first form step, so the back button leaves the
			// screen from both.
			if (1 == stepTag || 0 == stepTag) {
				finish();
			} else if (2 == stepTag) {
				initPersonInformation();
				// These reads come after initPersonInformation and still see step 2's views; the
				// account_bank_text string is not stored as the bank name.
				if (!accountBankEdit.getText().toString()
						.equals(getResources().getString(R.string.account_bank_text)))
					accountBank = accountBankEdit.getText().toString();
				accountName = accountNameEdit.getText().toString();
				bankAccountNo = bankAccountNoEdit.getText().toString();
			} else if (3 == stepTag) {
				// emailEdit still refers to step 1's view, so the email it holds is saved again
				// here.
				merchantName = merchantNameEdit.getText().toString();
				merchantType = industryTypeSpinner.getSelectedItem().toString();
				email = emailEdit.getText().toString();
				industry = industryTypeSpinner.getSelectedItem().toString();
				province = provinceSpinner.getSelectedItem().toString();
				city = citySpinner.getSelectedItem().toString();
				businessAddress = businessAddressEdit.getText().toString();
				maxTradeAmount = maxTransAmountEdit.getText().toString();
				initBankAccount();
			}
			break;
		case R.id.open_merchant_id:
			Log.e("SettingManagementActivity",
					"case R.id.open_merchant_id:");
			initPersonInformation();
			break;
		case R.id.open_gathering_layout:
			Log.e("SettingManagementActivity",
					"case R.id.open_gathering_layout:");
			break;
		case R.id.last_id:
			// Same as the back button, except that accountBank is saved even when it holds the
			// account_bank_text string; initBankAccount skips that string when refilling.
			if (2 == stepTag) {
				initPersonInformation();
				accountBank = accountBankEdit.getText().toString();
				accountName = accountNameEdit.getText().toString();
				bankAccountNo = bankAccountNoEdit.getText().toString();
			} else if (3 == stepTag) {
				// initBankAccount reassigns only the bank field references, so the merchant
				// EditTexts and spinners read below are still step 3's views.
				initBankAccount();
				merchantName = merchantNameEdit.getText().toString();
				merchantType = industryTypeSpinner.getSelectedItem().toString();
				industry = industryTypeSpinner.getSelectedItem().toString();
				province = provinceSpinner.getSelectedItem().toString();
				city = citySpinner.getSelectedItem().toString();
				businessAddress = businessAddressEdit.getText().toString();
				maxTradeAmount = maxTransAmountEdit.getText().toString();
			}
			break;
		case R.id.next_id:
			// Checks run in a fixed order and the first failure toasts and stops: name (also
			// rejecting the enter_your_name text), ID number, front, back and personal pictures,
			// email, ID format, email format, serial number, device connection, binding state.
			if (1 == stepTag) {
				ID_number = IdEdit.getText().toString();
				email = emailEdit.getText().toString();
				terminalSerialNumber = terminalSerialNumberEdit.getText()
						.toString();
				name = nameEdit.getText().toString();
				if (null == name || "".equals(name)|| name.equals(getResources().getString(R.string.enter_your_name))) {
					ToastString = getResources().getString(R.string.name_is_null);
					UiHandler.sendEmptyMessage(ToastShow);
					break;
				} else if (null == ID_number || ID_number.equals("")) {
					ToastString = getResources()
							.getString(R.string.fill_out_personal_information);
					UiHandler.sendEmptyMessage(ToastShow);
					break;
				} else if (null == idFrontPicture || "".equals(idFrontPicture)) {
					ToastString = getResources().getString(R.string.select_a_id_photo);
					UiHandler.sendEmptyMessage(ToastShow);
					break;
				} else if (null == idBackPicture || "".equals(idBackPicture)) {
					ToastString = getResources().getString(R.string.select_a_id_photo);
					UiHandler.sendEmptyMessage(ToastShow);
					break;
				} else if (null == personalPicture || "".equals(personalPicture)) {
					ToastString = getResources().getString(R.string.select_a_personal_photo);
					UiHandler.sendEmptyMessage(ToastShow);
					break;
				} else if (null == email || "".equals(email)) {
					ToastString = getResources().getString(R.string.enter_email);
					UiHandler.sendEmptyMessage(ToastShow);
					break;
				} else {
					// matches() needs the whole string to fit one branch: 15 digits, 18 digits, or
					// 17 digits followed by x or X. For example 16 digits fail, and 17 digits
					// followed by X pass.
					Pattern p = Pattern
							.compile("[0-9]{17}x|[0-9]{17}X|[0-9]{15}|[0-9]{18}");
					Matcher m = p.matcher(ID_number);
					if (!m.matches()) {
						ToastString = getResources().getString(R.string.id_number_is_not_in_conformity);
						UiHandler.sendEmptyMessage(ToastShow);
						break;
					} else {
						// Accepts letters, digits, _, - and . before the @, then either dotted
						// host labels or a bracketed numeric prefix, and a final part of 2 to 4
						// letters or 1 to 3 digits. A host with no dot, or a final label of five
						// or more letters, does not match.
						String emailStr = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
						Pattern ep = Pattern.compile(emailStr);
						Matcher ma = ep.matcher(email);
						if (!ma.matches()) {
							ToastString = getResources().getString(R.string.email_is_not_in_conformity);
							UiHandler.sendEmptyMessage(ToastShow);
							break;
						}
					}
					// A field still showing the please_select_terminal_device text counts as
					// having no serial number.
					if (null == terminalSerialNumber
							|| "".equals(terminalSerialNumber) || terminalSerialNumber.equals(getResources().getString(R.string.please_select_terminal_device))) {
						ToastString = getResources().getString(R.string.please_select_terminal_device);
						UiHandler.sendEmptyMessage(ToastShow);
						break;
					}
				}
				Log.e("SettingManagementActivity",
						"case R.id.next_id: isConnectedDevice == "
								+ isConnectedDevice);
				if (!isConnectedDevice) {// 还没连接设备
					ToastString = "设备未连接，请先连接设备！";
					UiHandler.sendEmptyMessage(ToastShow);
					break;
				}
				// Both the flag and a non-empty prompt from terVerificationInfo are needed to
				// block moving on.
				if (isTerminalEquipmentBinding
						&& !"".equals(terminalEquipmentHaveBindingPrompt)) {
					ToastString = terminalEquipmentHaveBindingPrompt;
					UiHandler.sendEmptyMessage(ToastShow);
					break;
				}
				initBankAccount();
			} else if (2 == stepTag) {
				// The values are read and written back in black before the checks, so whatever the
				// user typed stays shown in black even when a check fails below.
				Log.e("SettingManagementActivity", "stepTag == " + stepTag);
				accountBank = accountBankEdit.getText().toString();
				bankAccountNo = bankAccountNoEdit.getText().toString();
				accountName = accountNameEdit.getText().toString();
				if (!"".equals(accountBank)) {
					accountBankEdit.setText(accountBank);
					accountBankEdit.setTextColor(getResources().getColor(
							R.color.black));
				}
				if (!"".equals(bankAccountNo)) {
					bankAccountNoEdit.setText(bankAccountNo);
					bankAccountNoEdit.setTextColor(getResources().getColor(
							R.color.black));
				}
				if (!"".equals(accountName)) {
					accountNameEdit.setText(accountName);
					accountNameEdit.setTextColor(getResources().getColor(
							R.color.black));
				}
				if (null != bankCardBitmap) {
					BitmapDrawable bd = new BitmapDrawable(getResources(),
							bankCardBitmap);
					bankCardPhoto.setBackgroundDrawable(bd);
				}
				// Order of the checks: bank name (the account_bank_text string counts as empty),
				// account number, account name, bank card picture.
				if (null == accountBank || "".equals(accountBank) || accountBank.equals(getResources().getString(R.string.account_bank_text))) {
					ToastString = getResources().getString(R.string.fill_out_account_bank);
					UiHandler.sendEmptyMessage(ToastShow);
					break;
				} else if (null == bankAccountNo || "".equals(bankAccountNo)) {
					ToastString = getResources().getString(R.string.fill_out_account_number);
					UiHandler.sendEmptyMessage(ToastShow);
					break;
				} else if (null == accountName || "".equals(accountName)) {
					ToastString = getResources().getString(R.string.fill_out_account_name);
					UiHandler.sendEmptyMessage(ToastShow);
					break;
				} else if (null == bankCardPicture || "".equals(bankCardPicture)) {
					ToastString = getResources().getString(
							R.string.fill_out_bank_card_picture);
					UiHandler.sendEmptyMessage(ToastShow);
					break;
				}
				// These reads come after the layout switch and still see step 2's views, because
				// initMerchantInformation does not reassign those fields.
				initMerchantInformation();
				accountBank = accountBankEdit.getText().toString();
				accountName = accountNameEdit.getText().toString();
				bankAccountNo = bankAccountNoEdit.getText().toString();
			}
			break;
		case R.id.commit_id:
			// Copies the final step 3 values before submitting; tradeFunctionRegister reads the
			// spinners again for the hours, merchant type, industry and account type.
			merchantName = merchantNameEdit.getText().toString();
			merchantType = industryTypeSpinner.getSelectedItem().toString();
			industry = industryTypeSpinner.getSelectedItem().toString();
			province = provinceSpinner.getSelectedItem().toString();
			city = citySpinner.getSelectedItem().toString();
			businessAddress = businessAddressEdit.getText().toString();
			busStartTime = busStartTimeSpinner.getSelectedItem().toString();
			// substring(0, 2) keeps the hour digits, so "18:00" gives "18".
			busStartTime = busStartTime.substring(0, 2);
			busEndTime = busEndTimeEditSpinner.getSelectedItem().toString();
			busEndTime = busEndTime.substring(0, 2);
			maxTradeAmount = maxTransAmountEdit.getText().toString();
			commitThread();
			break;
		case R.id.mobile_gathering_layout:
			Log.e("SettingManagementActivity",
					"case R.id.mobile_gathering_layout:");
			// The main menu and foreign card entries finish this screen; the other menu entries
			// start their screen and leave this one on the back stack.
			startActivity(new Intent(this, MainMenuActivity.class));
			finish();
			break;
		case R.id.foreign_bank_card_menu_id:
			Log.e("SettingManagementActivity",
					"foreign_bank_card_menu_id:");
			startActivity(new Intent(this, ForeignBankCardTradeMenuActivity.class));
			finish();
			break;
		case R.id.merchant_information_layout:
			Intent merchantInformIntent = new Intent(this, MerchantInformationActivity.class);
			startActivity(merchantInformIntent);
			break;
		case R.id.user_list_layout:
			Intent cardIdIntent = new Intent(this, UserListActivity.class);
			startActivity(cardIdIntent);
			break;
		case R.id.limit_the_query_layout:
			Intent limitIntent = new Intent(this, LimitQueryActivity.class);
			startActivity(limitIntent);
			break;
		case R.id.query_balance_layout:
			Log.e("SettingManagementActivity",
					"case R.id.query_balance_layout:");
			Log.e("SettingManagementActivity",
					"PosApplication.meansOfConnectingDevices == "
							+ PosApplication.meansOfConnectingDevices);
			posApp.setOperType(4);
			if (-1 == PosApplication.meansOfConnectingDevices) {// 还没选择 连接的方式
																// 必须选择了才进入查询余额
				AlertDialog.Builder builder = new AlertDialog.Builder(
						settingManagementActivity);

				// Tapping a row writes meansOfConnectingDevices at once, before OK; -1 as the
				// checked index shows the list with no row checked.
				builder.setTitle("请选择连接方式:");
				// 指定下拉列表的显示数据
				final String[] types = { "蓝牙连接", "音频连接" };
				// 设置一个下拉的列表选择项
				builder.setSingleChoiceItems(types,
						PosApplication.meansOfConnectingDevices,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									PosApplication.meansOfConnectingDevices = 0;
									break;
								case 1:
									PosApplication.meansOfConnectingDevices = 1;
									break;
								}
							}
						});
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// OK with no row tapped leaves the value at -1 and starts nothing.
								// Cancel keeps any row already tapped, since the value was written
								// on the tap.
								connectionTypeDialog.dismiss();

								if (PosApplication.meansOfConnectingDevices == 0) {
									intent = new Intent(
											settingManagementActivity,
											TradeMainActivity.class);
									// The trade screen is given a zero amount for the balance
									// query.
									intent.putExtra("amount", 0.00);
									startActivity(intent);
									PosApplication.meansOfConnectingDevices = 0;
									return;
								} else if (1 == PosApplication.meansOfConnectingDevices) {
									intent = new Intent(
											settingManagementActivity,
											AudioTradeActivity.class);
									intent.putExtra("amount", 0.00);
									settingManagementActivity
											.startActivity(intent);
									return;
								}
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								connectionTypeDialog.dismiss();
							}
						});

				// runOnUiThread runs the block at once when called on the UI thread, as here
				// inside a click handler.
				if (settingManagementActivity != null) {
					settingManagementActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connectionTypeDialog = builder.create();
							connectionTypeDialog.setCancelable(false);
							connectionTypeDialog
									.setCanceledOnTouchOutside(false);
							connectionTypeDialog.show();
						} // end public void run
					});
				}
			} else {
				if (PosApplication.meansOfConnectingDevices == 0) {
					PosApplication.meansOfConnectingDevices = 0;
					Intent unionPayIntent = new Intent(
							settingManagementActivity, TradeMainActivity.class);
					unionPayIntent.putExtra("amount", 0.00);
					startActivity(unionPayIntent);
				} else if (1 == PosApplication.meansOfConnectingDevices) {
					PosApplication.meansOfConnectingDevices = 1;
					Intent audioIntent = new Intent(settingManagementActivity,
							AudioTradeActivity.class);
					audioIntent.putExtra("amount", 0.00);
					startActivity(audioIntent);
				}
			}
			break;
		case R.id.connection_way_layout_id:
			// The value from before the dialog opens is kept so that Cancel can undo a row tapped
			// in the list; OK keeps the tapped value.
			final int meansOfConnectedDevice = PosApplication.meansOfConnectingDevices;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					settingManagementActivity);
			builder.setTitle("请选择连接方式:");
			// 指定下拉列表的显示数据
			final String[] types = { "蓝牙连接", "音频连接" };
			// 设置一个下拉的列表选择项
			builder.setSingleChoiceItems(types,
					PosApplication.meansOfConnectingDevices,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								PosApplication.meansOfConnectingDevices = 0;
								break;
							case 1:
								PosApplication.meansOfConnectingDevices = 1;
								break;
							}
						}
					});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							connectionTypeDialog.dismiss();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							connectionTypeDialog.dismiss();
							PosApplication.meansOfConnectingDevices = meansOfConnectedDevice;
						}
					});
			settingManagementActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connectionTypeDialog = builder.create();
					connectionTypeDialog.setCancelable(false);
					connectionTypeDialog.setCanceledOnTouchOutside(false);
					connectionTypeDialog.show();
				} // end public void run
			});
			break;
		case R.id.reset_password_layout:
			startActivity(new Intent(this, ResetPasswordActivity.class));
			break;
		case R.id.logout_layout_id:
			// OK finishes the trade and main-menu screens if their static references are set,
			// starts LoginActivity and then finishes this screen.
			new AlertDialog.Builder(this)
					.setTitle("确定退出登录？")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int w) {
									dialog.dismiss();
									if (TradeMainActivity.mainActivity != null) {
										TradeMainActivity.mainActivity.finish();
									}
									if (MainMenuActivity.mainMenuActivity != null) {
										MainMenuActivity.mainMenuActivity
												.finish();
									}
									startActivity(new Intent(
											SettingManagementActivity.this,
											LoginActivity.class));
									finish();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int arg1) {
									dialog.dismiss();
								}
							}).show();
			Log.e("SettingManagementActivity",
					"case R.id.logout_layout_id:");
			break;
		case R.id.check_update_layout:
			// The progress dialog opened here is closed through PosApplication.dialogToastDismiss,
			// for example by onStop.
			PosApplication.dialogToast(settingManagementActivity, "检查更新", "正在检查...");
			manager.queryVersionInfo(2, settingManagementActivity);
			break;
		}
	}

	/***
	 * 提交线程
	 */
	public void commitThread() {
		// Runs one stage per tick on the Timer's own thread: first run after 1 s, then every 1 s
		// after the previous run. Toasts go through UiHandler because this thread cannot touch
		// views. For example, with fast uploads: pictures 1 to 4 at about 1, 2, 3 and 4 s, then
		// registration at about 5 s.
		// A second tap while a submission runs is ignored, so nothing is sent twice.
		if (isCommitting) {
			return;
		}
		isCommitting = true;
		// The timer is also kept in a final local, so stop() cancels this submission's timer even
		// if a later call replaces time1.
		final Timer timer = new Timer();
		time1 = timer;
		// tag is static and shared, so a new submission always starts over at the front ID
		// picture.
		tag = 1;
		time1.schedule(new TimerTask() {
			/** Ends this submission's timer, so that commit can be tapped again. */
			private void stop() {
				timer.cancel();
				cancel();
				isCommitting = false;
			}

			@Override
			public void run() {
				Log.e("SettingManagementActivity", "run(),tag == " + tag);
				// The fifth tick sends the form. tradeFunctionRegister reports its own outcome
				// through UiHandler or the success screen, and stop() then clears isCommitting
				// whatever that outcome was.
				if (5 == tag) {
					// 上送注册
					tradeFunctionRegister(PosApplication.phoneNumber,
							PosApplication.password);
					stop();
					Log.e("SettingManagementActivity",
							"run(),cancel(); tag == " + tag);
				} else if (1 == tag) {
					ToastString = "正在提交身份证照片...";
					UiHandler.sendEmptyMessage(DialogToast);
					// 上送身份证照
					if (!uploadPicture(1)) {
						stop();
						return;
					}
					// The stage moves on once uploadPicture succeeds; a failed upload stops the
					// timer. A slow upload delays the later stages because runs never overlap.
					tag = tag + 1;
				} else if (2 == tag) {
					// Stage 2 sends the back of the ID without a prompt of its own; uploadPicture
					// shows one after it succeeds.
					if (!uploadPicture(2)) {
						stop();
						return;
					}
					tag = tag + 1;
				} else if (3 == tag) {
					ToastString = "正在提交个人照片...";
					UiHandler.sendEmptyMessage(DialogToast);
					// 上送个人照片
					if (!uploadPicture(3)) {
						stop();
						return;
					}
					tag = tag + 1;
				} else if (4 == tag) {
					ToastString = "正在提交银行照片...";
					UiHandler.sendEmptyMessage(DialogToast);
					// 上送银行照
					if (!uploadPicture(4)) {
						stop();
						return;
					}
					tag = tag + 1;
				}
			}
		}, 1000, 1000);
	}

	/**
	 * 商户交易功能注册
	 */
	private boolean tradeFunctionRegister(String user_name, String phone_number){
		String uri = "https://pos-server.example/mpos/api/transmgr/transfunctionregister";
		
		// Runs on the Timer thread, so the blocking HTTP call does not hold up the UI thread.
		HttpPost httpPost = new HttpPost(uri);
		try {
			// Sent as a URL-encoded form in UTF-8; the pictures went out earlier through
			// uploadPicture, so only text fields are sent here.
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
			nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
			nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
			nvps.add(new BasicNameValuePair("IDCardNo", ID_number));
			nvps.add(new BasicNameValuePair("email", email));
			nvps.add(new BasicNameValuePair("province", province));
			nvps.add(new BasicNameValuePair("city", city));
			nvps.add(new BasicNameValuePair("comName", merchantName));
			nvps.add(new BasicNameValuePair("accountName", accountName));
			nvps.add(new BasicNameValuePair("accountNo", bankAccountNo));
			nvps.add(new BasicNameValuePair("accountAddress", accountBank));
			nvps.add(new BasicNameValuePair("comAdress", businessAddress));
			// The hours are read from the spinners again, cutting "HH:00" down to "HH" as in the
			// commit click.
			busStartTime = busStartTimeSpinner.getSelectedItem().toString();
            busStartTime = busStartTime.substring(0, 2);
            busEndTime = busEndTimeEditSpinner.getSelectedItem().toString();
            busEndTime = busEndTime.substring(0, 2);
            nvps.add(new BasicNameValuePair("busTimeStart", busStartTime));
            nvps.add(new BasicNameValuePair("busTimeEnd", busEndTime));
            nvps.add(new BasicNameValuePair("maxTransAmount", maxTradeAmount));
            nvps.add(new BasicNameValuePair("serNo", terminalSerialNumber));
            nvps.add(new BasicNameValuePair("bluetoothName", deviceName));
            
	        String accountType = accountTypeSpinner.getSelectedItem().toString();
        	merchantType = merchantTypeSpinner.getSelectedItem().toString();
        	industry = industryTypeSpinner.getSelectedItem().toString();
        	
        	nvps.add(new BasicNameValuePair("industry", industry));
        	// The account type goes out as "0" for the first spinner entry and "1" for any other;
        	// the merchant type goes out as "1" for the first entry and "2" otherwise.
        	if("对公账号".equals(accountType)){
        		nvps.add(new BasicNameValuePair("accountType", "0"));
        	} else {
        		nvps.add(new BasicNameValuePair("accountType", "1"));
        	}
        	
        	if("实物商品".equals(merchantType)){
        		nvps.add(new BasicNameValuePair("merchantType", "1"));
        	} else {
        		nvps.add(new BasicNameValuePair("merchantType", "2"));
        	}
        	
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			
			// PosApplication supplies the client; execute blocks until a response arrives or an
			// exception is thrown.
			HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
	        int code = httpResponse.getStatusLine().getStatusCode();
	        Log.i("SettingManagementActivity", "tradeFunctionRegister(),code == " + code);
	        // Only status 200 is parsed. The body must be JSON with respCode and respDesc; a
	        // missing key makes getString throw JSONException, which falls into the last catch.
	        if(code == 200){
	        	String receivedData =  EntityUtils.toString(httpResponse.getEntity());
	        	JSONObject jsonObj = new JSONObject(receivedData);
	        	
	        	String respCode = jsonObj.getString("respCode");
	        	String respDesc = jsonObj.getString("respDesc");
	        	Log.i("SettingManagementActivity", "tradeFunctionRegister(),respCode == " + respCode);
	        	// On "0000" the prompt is closed and RegistrationSuccessfulActivity starts with
	        	// tag 2. On "0010" the server's text is toasted after one second through message
	        	// 1, which is ToastShow. Any other code shows the failure text, a full-width comma
	        	// and the server's text.
	        	if(respCode.equals("0000")){
	        		dialogToast.dismiss();
	        		Intent intent = new Intent(SettingManagementActivity.this, RegistrationSuccessfulActivity.class);
	        		intent.putExtra("tag", 2);
	        		startActivity(intent);
	        	} else if(respCode.equals("0010")){
					ToastString = respDesc;
					UiHandler.sendEmptyMessageDelayed(1, 1000);
	        	} else {
	        		ToastString = getResources().getString(R.string.submit_audit_failure) + "\uff0c" + respDesc;
	    			UiHandler.sendEmptyMessage(ToastShow);
	    		}
	        } else {
	        	ToastString = getResources().getString(R.string.submit_audit_failure);
	        	UiHandler.sendEmptyMessage(ToastShow);
	        }
		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so it is caught first and gets the
			// generic failure text rather than the network message.
			Log.e("SettingManagementActivity", "tradeFunctionRegister(),ClientProtocolException e == " + e);
			ToastString = getResources().getString(R.string.submit_audit_failure);
			UiHandler.sendEmptyMessage(ToastShow);
		} catch (IOException e) {
			Log.e("SettingManagementActivity", "tradeFunctionRegister(),IOException e == " + e);
			ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
    		UiHandler.sendEmptyMessage(ToastShow);
		} catch (Exception e) {
			Log.e("SettingManagementActivity", "tradeFunctionRegister(),Exception e == " + e);
			ToastString = getResources().getString(R.string.submit_audit_failure);
			UiHandler.sendEmptyMessage(ToastShow);
		}
		
		// Returns true on every path, so the caller learns the outcome only from the messages
		// above.
		return true;
	}
	
	/**
	 * Upload one of the pictures: 1 ID front, 2 ID back, 3 personal photo, 4 bank card
	 * 
	 * @param flag
	 */
	private boolean uploadPicture(int flag){
		String uri = "https://pos-server.example/mpos/api/basemgr/uploadPic";
		
		HttpPost httpPost = new HttpPost(uri);
		try {
			// The same credential fields go with every picture, and picType names the slot whose
			// text goes in picBuffer.
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
			nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
			nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
			nvps.add(new BasicNameValuePair("picExtName", "png"));
			// A flag outside 1 to 4 sends only the credentials and the extension field.
			if(1 == flag){
				nvps.add(new BasicNameValuePair("picType", "idCard"));
				nvps.add(new BasicNameValuePair("picBuffer", idFrontPicture));
				Log.e("SettingManagementActivity", "uploadPicture(),nvps.add(new BasicNameValuePair(picBuffer, idFrontPicture));");
			} else if(2 == flag){
				nvps.add(new BasicNameValuePair("picType", "idCardReverse"));
				nvps.add(new BasicNameValuePair("picBuffer", idBackPicture));
				Log.e("SettingManagementActivity", "uploadPicture(),nvps.add(new BasicNameValuePair(picBuffer, idBackPicture));");
			} else if(3 == flag){
				nvps.add(new BasicNameValuePair("picType", "person"));
				nvps.add(new BasicNameValuePair("picBuffer", personalPicture));
				Log.e("SettingManagementActivity", "uploadPicture(),nvps.add(new BasicNameValuePair(picBuffer, personalPicture));");
			} else if(4 == flag){
				nvps.add(new BasicNameValuePair("picType", "card"));
				nvps.add(new BasicNameValuePair("picBuffer", bankCardPicture));
				Log.e("SettingManagementActivity", "uploadPicture(),nvps.add(new BasicNameValuePair(picBuffer, bankCardPicture));");
			}
			
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			
			HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
	        int code = httpResponse.getStatusLine().getStatusCode();
	        Log.e("SettingManagementActivity", "uploadPicture(),code == " + code);
	        // A 200 response still fails unless respCode is "0000". Every failure toasts and
	        // returns false, which makes commitThread stop its timer.
	        if(code == 200){
	        	JSONObject jsonObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
	        	if (!"0000".equals(jsonObj.getString("respCode"))) {
	        		ToastString = getResources().getString(R.string.submit_audit_failure);
	        		UiHandler.sendEmptyMessage(ToastShow);
	        		return false;
	        	}
	        	
	        	// Flag 1 shows no success prompt; the prompt for flag 2 covers the ID pictures.
	        	switch (flag) {
				case 2:
					ToastString = "身份证照片上传成功";
					UiHandler.sendEmptyMessage(DialogToast);
					break;

				case 3:
					ToastString = "个人照片上传成功";
					UiHandler.sendEmptyMessage(DialogToast);
					break;
					
				case 4:
					ToastString = "银行照片上传成功";
					UiHandler.sendEmptyMessage(DialogToast);
					break;
				}
	        } else {
	        	ToastString = getResources().getString(R.string.submit_audit_failure);
	        	UiHandler.sendEmptyMessage(ToastShow);
	        	return false;
	        }
		} catch (ClientProtocolException e) {
			Log.e("SettingManagementActivity", "uploadPicture(),ClientProtocolException e == " + e);
			ToastString = getResources().getString(R.string.submit_audit_failure);
			UiHandler.sendEmptyMessage(ToastShow);
			return false;
		} catch (IOException e) {
			Log.e("SettingManagementActivity", "uploadPicture(),IOException e == " + e);
			ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
    		UiHandler.sendEmptyMessage(ToastShow);
    		return false;
		} catch (Exception e) {
			Log.e("SettingManagementActivity", "uploadPicture(),Exception e == " + e);
			ToastString = getResources().getString(R.string.submit_audit_failure);
			UiHandler.sendEmptyMessage(ToastShow);
			return false;
		}
		
		return true;
	}
	
	/**
	 * 获取照片
	 */
	private void getPicture(String string){
		// Item 0 opens the gallery under request 13 and item 1 the camera under request 12;
		// onActivityResult routes the result by that code.
		new AlertDialog.Builder(this).setTitle(string).setItems(R.array.update_photo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:  // 相册
                	if (null != bitmap){
    					bitmap = null;
    				}
                	
                	// ACTION_PICK on the external images table returns a content URI, which
                	// processPictureFromAlbum turns into a file path.
                	Intent picture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                	startActivityForResult(picture, 13);
					
                    break;
                case 1:  // 拍照
                	Log.e("SettingManagementActivity", "getPicture(), BitmapUtils.convertedBitmap == " + BitmapUtils.convertedBitmap);
                	if (null != BitmapUtils.convertedBitmap){
                		BitmapUtils.convertedBitmap = null;
    				}
                    
                    File fos = null;
                    
                    try {
                    	// imagePath and the output URI name the same file, so processPicture can
                    	// read the photo from imagePath after the camera returns.
                    	imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + photoName;
    					Log.e("SettingManagementActivity", "case R.id.photograph_id: imagePath == " + imagePath);
    					
    					fos = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + photoName);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
                    
                    withdrawalPhotoUri = Uri.fromFile(fos);
                    Log.e("SettingManagementActivity", "case R.id.photograph_id: withdrawalPhotoUri == " + withdrawalPhotoUri);
                    
                    Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                    Log.e("SettingManagementActivity", "case R.id.photograph_id: withdrawalPhotoUri == " + withdrawalPhotoUri);
                    cameraIntent.putExtra("orientation", 0);
                    // With EXTRA_OUTPUT the camera writes the full picture to that file and the
                    // result intent may carry no data, which is why case 12 does not use data.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, withdrawalPhotoUri);
                    
                    startActivityForResult(cameraIntent, 12);
					
                    break;
                }
            }
          }).create().show();
	}
	
	// Only RESULT_OK results are handled, so a cancelled pick or capture leaves every slot as it
	// was. Request 11, the Bluetooth enable request, matches neither case.
	@SuppressLint("NewApi") 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Uri pictureUri;
		Log.e("SettingManagementActivity", "onActivityResult(), requestCode == " + requestCode + ", resultCode == " + resultCode);
		Log.e("SettingManagementActivity", "onActivityResult(), data == " + data);
		
		if (resultCode == RESULT_OK){
			bitmap = null;
			
			switch (requestCode){
			case 12:
				// The storage state is only logged; processing goes on either way.
				String sdState = Environment.getExternalStorageState();
				Log.e("SettingManagementActivity", "onActivityResult(), sdState == " + sdState);
				if(!sdState.equals(Environment.MEDIA_MOUNTED)){
					Log.e("SettingManagementActivity", "onActivityResult(), sd card unmount");
				} else {
					Log.e("SettingManagementActivity", "onActivityResult(), SD card has been mounted");
				}
				
				if (null != withdrawalPhotoUri) {
					processPicture(withdrawalPhotoUri);
				}
				
				break;
				
			case 13:
				// A gallery result without an intent is reported, and no slot changes.
				if(null == data){
					ToastString = "不能获取照片，请重新选择！";
					UiHandler.sendEmptyMessage(ToastShow);
				}else{
					pictureUri = data.getData();
					Log.e("SettingManagementActivity", "onActivityResult(),case REQ_CODE_PICTURE: pictureUri == " + pictureUri);
					
					if (null != pictureUri) {
						processPictureFromAlbum(pictureUri);
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * Handle the picture that you have selected or take out
	 * 
	 * @param uri
	 */
	private void processPicture(Uri uri){
		Log.e("SettingManagementActivity", "processPicture(Uri uri), uri == " + uri);
		Log.e("SettingManagementActivity", "processPicture(Uri uri), imagePath == " + imagePath);
		// targetPath is a name that BitmapUtils derives from imagePath. compressBitmap writes a
		// reduced copy there with 640.0f passed through, while the bitmap that is shown and
		// encoded is decoded from imagePath itself.
		String targetPath = BitmapUtils.toRegularHashCode(imagePath) + ".jpg";
		BitmapUtils.compressBitmap(imagePath, targetPath, 640.0f);

		bitmap = BitmapUtils.decodeBitmap(imagePath, 150);
		displayImages(bitmap);
	}
	
	// Resolves the picked content URI to a file path through the MediaStore DATA column, then
	// follows the same steps as processPicture. When the query returns no cursor the method ends
	// with no message.
	private void processPictureFromAlbum(Uri uri){
		Log.e("SettingManagementActivity", "processPicture(Uri uri), uri == " + uri);
		
		String[] filePathColumns = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(uri, filePathColumns, null, null, null);
		if (null != cursor) {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndexOrThrow(filePathColumns[0]);
			// This local imagePath shadows the field of the same name, so the camera path stays as
			// getPicture left it.
			String imagePath = cursor.getString(columnIndex);
			Log.e("SettingManagementActivity", "processPicture(Uri uri), imagePath == " + imagePath);

			// The cursor is closed on both branches; an empty path is reported and no slot
			// changes.
			if(null == imagePath || "".equals(imagePath)){
				ToastString = "不能获取图片的路径，请重新选择！";
				UiHandler.sendEmptyMessage(ToastShow);
				cursor.close();
			}else{
		        String targetPath = BitmapUtils.toRegularHashCode(imagePath) + ".jpg";
				BitmapUtils.compressBitmap(imagePath, targetPath, 640.0f);

				bitmap = BitmapUtils.decodeBitmap(imagePath, 150);
				displayImages(bitmap);
				cursor.close();
			}
		}
	}
	
	// Starts a crop activity for uri, asking for an outputX by outputY JPEG returned inside the
	// result intent. onActivityResult acts only on codes 12 and 13, so any other requestCode is
	// ignored there.
	protected void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
		Log.e("SettingManagementActivity", "cropImageUri()");
	    Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setType("image/*");
	    
	    // setDataAndType sets both values together, since setType alone clears the data.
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
	 * Display pictures that you have selected or take out
	 * 
	 * @param imageBitmap
	 */
	private void displayImages(Bitmap imageBitmap){
		Log.e("SettingManagementActivity", "displayImages(),case REQ_CODE_PICTURE: imageBitmap == " + imageBitmap);
		
		// A null bitmap, such as one from a failed decode, leaves every slot unchanged.
		if(null != imageBitmap){
			bitmap = imageBitmap;
			Log.e("SettingManagementActivity", "displayImages(),case REQ_CODE_PICTURE: bitmap == " + bitmap);
			
			if(null != bitmap){
				// addPicture picks the slot: the view shows the picture, the slot's text is
				// hidden, and both the Base64 string for upload and the static bitmap for later
				// redraws are kept. Slot 4 has no text view to hide.
				if (1 == addPicture) {
	        		BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
					idFrontPhoto.setBackgroundDrawable(bd);
					idFrontPictureText.setVisibility(View.GONE);
					
	        		idFrontPicture = bitmaptoString(bitmap);
	        		idFrontBitmap = bitmap;
	        		Log.e("SettingManagementActivity", "displayImages(),case REQ_CODE_PICTURE: idFrontBitmap == " + idFrontBitmap);
	        	}else if(2 == addPicture){
	        		BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
					idBackPhoto.setBackgroundDrawable(bd);
					idBackPictureText.setVisibility(View.GONE);
					
	        		idBackPicture = bitmaptoString(bitmap);
	        		idBackBitmap = bitmap;
	        		Log.e("SettingManagementActivity", "displayImages(),case REQ_CODE_PICTURE: idBackBitmap == " + idBackBitmap);
	        	}else if(3 == addPicture){
	        		BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
					personalPhoto.setBackgroundDrawable(bd);
					personalPictureText.setVisibility(View.GONE);
					
	        		personalPicture = bitmaptoString(bitmap);
	        		personalBitmap = bitmap;
	        		Log.e("SettingManagementActivity", "displayImages(),case REQ_CODE_PICTURE: personalBitmap == " + personalBitmap);
	        	}else if(4 == addPicture){
	        		BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
					bankCardPhoto.setBackgroundDrawable(bd);
					
	        		bankCardPicture = bitmaptoString(bitmap);
	        		bankCardBitmap = bitmap;
	        		Log.e("SettingManagementActivity", "displayImages(),case REQ_CODE_PICTURE: bankCardBitmap == " + bankCardBitmap);
	        	}
			}
		}
	}

	/**
	 * 压缩bitmap的质量
	 */
	private Bitmap compressImageQuality(Bitmap bitmapImage) {
		if (bitmapImage != null) {
			Log.e("SettingManagementActivity",
					"compressImageQuality(Bitmap bitmapImage), bitmapImage.getWidth() == "
							+ bitmapImage.getWidth());
			Log.e("SettingManagementActivity",
					"compressImageQuality(Bitmap bitmapImage), bitmapImage.getHeight() == "
							+ bitmapImage.getHeight());
		}
		// Stays null when the input is null or compression throws.
		Bitmap bitmap_ = null;
		try {

			if (bitmapImage != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int compressionRatio = 100;
				bitmapImage.compress(Bitmap.CompressFormat.JPEG,
						compressionRatio, baos);
				Log.e("SettingManagementActivity",
						"compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length 1 == "
								+ baos.toByteArray().length);
				Log.e("SettingManagementActivity",
						"compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length/1024 == "
								+ baos.toByteArray().length / 1024);
				// Each pass lowers JPEG quality by 10 until the output is at most 1024 KB by
				// integer division; for example 1,049,599 bytes counts as 1024 KB and ends the
				// loop. If quality 0 is still too large the next pass uses -10, Bitmap.compress
				// throws IllegalArgumentException, and the catch shows the too-large message.
				while (baos.toByteArray().length / 1024 > 1024) {
					baos.reset();
					compressionRatio -= 10;
					bitmapImage.compress(Bitmap.CompressFormat.JPEG,
							compressionRatio, baos);
					Log.e("SettingManagementActivity",
							"compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length 2 == "
									+ baos.toByteArray().length);
					Log.e("SettingManagementActivity",
							"compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length/1024 == "
									+ baos.toByteArray().length / 1024);
				}
				Log.e("SettingManagementActivity",
						"compressImageQuality(), baos.toByteArray().length/1024 == "
								+ baos.toByteArray().length / 1024);
				ByteArrayInputStream isBm = new ByteArrayInputStream(
						baos.toByteArray());
				// Decoding the compressed bytes gives a new bitmap that carries the JPEG loss.
				bitmap_ = BitmapFactory.decodeStream(isBm, null, null);
				isBm.close();

			}

		} catch (Exception e) {
			Log.e("SettingManagementActivity",
					"compressImageQuality(Bitmap imageBitmap),e == " + e);
			ToastString = "照片选择失败，您选择的照片太大了，请换一张小的照片！";
			UiHandler.sendEmptyMessage(ToastShow);
		}
		return bitmap_;
	}

	/**
	 * 用BitmapFactory.Options按比例缩小图片，降低图片的像素，缩小它占用的内存大小，然后再压缩质量。
	 * 
	 * @param imageBitmap
	 */
	private Bitmap compressImageSize(Bitmap imageBitmap) {
		Log.e("SettingManagementActivity", "compressImageSize(Bitmap image)");
		Log.e("SettingManagementActivity",
				"compressImageSize(Bitmap bitmapImage), imageBitmap.getWidth() == "
						+ imageBitmap.getWidth());
		Log.e("SettingManagementActivity",
				"compressImageSize(Bitmap bitmapImage), imageBitmap.getHeight() == "
						+ imageBitmap.getHeight());
		Bitmap bitmap = null;
		options = new BitmapFactory.Options();
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			Log.e("SettingManagementActivity",
					"compressImageSize(),baos.toByteArray().length 1 == "
							+ baos.toByteArray().length);
			Log.e("SettingManagementActivity",
					"compressImageSize(),baos.toByteArray().length / 1024 == "
							+ baos.toByteArray().length / 1024);
			// Only output of at least 1024 KB at full quality gets a sample size and lower
			// quality; smaller output is decoded with default options.
			if (baos.toByteArray().length / 1024 >= 1024) {
				options.inPurgeable = true;
				options.inSampleSize = 1;
				// Inside this block the size is at least 1024 KB, so the last branch always holds
				// when the others fail and inSampleSize ends up at least 2. For example 5000 KB is
				// above 3 * 1024 but not above 8 * 1024, which gives 4.
				if ((baos.toByteArray().length / 1024) > 10 * 1024) {
					options.inSampleSize = 8;
				} else if ((baos.toByteArray().length / 1024) > 8 * 1024) {
					options.inSampleSize = 6;
				} else if ((baos.toByteArray().length / 1024) > 3 * 1024) {
					options.inSampleSize = 4;
				} else if ((baos.toByteArray().length / 1024) > 800) {
					options.inSampleSize = 2;
				}
				int compressionRatio = 100;
				// Quality drops by 5 per pass until the bytes fit 800 KB; the decode below then
				// samples those bytes.
				while (baos.toByteArray().length / 1024 > 8 * 100) {
					baos.reset();
					compressionRatio -= 5;
					imageBitmap.compress(Bitmap.CompressFormat.JPEG,
							compressionRatio, baos);
					Log.e("SettingManagementActivity",
							"compressImageSize(Bitmap bitmapImage), compressionRatio == "
									+ compressionRatio);
					Log.e("SettingManagementActivity",
							"compressImageSize(Bitmap bitmapImage), baos.toByteArray().length 2 == "
									+ baos.toByteArray().length);
					Log.e("SettingManagementActivity",
							"compressImageSize(Bitmap bitmapImage), baos.toByteArray().length/1024 == "
									+ baos.toByteArray().length / 1024);
				}
				Log.e("SettingManagementActivity",
						"compressImageSize(), baos.toByteArray().length/1024 == "
								+ baos.toByteArray().length / 1024);
				options.inTempStorage = new byte[100 * 1024];
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inInputShareable = true;
				// The bounds-only decode returns no pixels; inJustDecodeBounds is set back to
				// false before the real decode below.
				options.inJustDecodeBounds = true;
				Log.e("SettingManagementActivity",
						"compressImageSize(),options.inSampleSize == "
								+ options.inSampleSize);
				ByteArrayInputStream isBm = new ByteArrayInputStream(
						baos.toByteArray());
				bitmap = BitmapFactory.decodeStream(isBm, null, options);
				options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
				Log.e("SettingManagementActivity",
						"compressImageSize(),options.inTargetDensity == "
								+ options.inTargetDensity);
				options.inScaled = true;

			}
			options.inJustDecodeBounds = false;
			ByteArrayInputStream isBm = new ByteArrayInputStream(
					baos.toByteArray());
			// The real decode uses the sample size, RGB_565 and density set above when that block
			// ran; the result then passes through compressImageQuality.
			bitmap = BitmapFactory.decodeStream(isBm, null, options);
			Log.e("SettingManagementActivity", "compressImageSize(), bitmap == "
					+ bitmap);
			Log.e("SettingManagementActivity",
					"compressImageSize(), baos.toByteArray().length/1024 == "
							+ baos.toByteArray().length / 1024);
		} catch (Exception e) {
			Log.e("SettingManagementActivity",
					"compressImageSize(Bitmap imageBitmap),e == " + e);
			ToastString = "照片选择失败，您选择的照片太大了，请换一张小的照片！";
			UiHandler.sendEmptyMessage(ToastShow);
		}
		Log.e("SettingManagementActivity", "compressImageSize(),bitmap == "
				+ bitmap);
		return compressImageQuality(bitmap);

	}

	/**
	 * 将bitmap转换为string
	 */
	private String bitmaptoString(Bitmap bitmap) {
		// 将Bitmap转换成字符串
		String string = "";
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		if ((bitmap == null) || (bStream == null)) {
			return "";
		}
		// Quality 95 JPEG. Base64.DEFAULT wraps the text with line breaks; the result is what
		// uploadPicture sends and what the Next checks test for emptiness.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bStream);
		byte[] bytes = bStream.toByteArray();
		string = Base64.encodeToString(bytes, Base64.DEFAULT);

		return string;
	}

	// Gives menu rows a pressed color on ACTION_DOWN and restores it on ACTION_UP or
	// ACTION_CANCEL, clears the preset text in two fields, and opens the device-type chooser when
	// the serial field is pressed. Returning false leaves the event unconsumed, so the view's own
	// click handling still runs.
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.merchant_information_layout:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					merchant_information.setBackgroundColor(getResources().getColor(R.color.light_grey));
					break;
				case MotionEvent.ACTION_UP:
					merchant_information.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				case MotionEvent.ACTION_CANCEL:
					merchant_information.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				default:
					break;
			}
			break;
		case R.id.name_edit:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// name is captured before the preset text is cleared, so it may hold that text
					// until Next reads the field again.
					name = nameEdit.getText().toString();
					if (nameEdit.getText().toString().equals(getResources().getString(R.string.enter_your_name))) {
						nameEdit.setText("");
						nameEdit.setTextColor(getResources().getColor(R.color.black));
					}
					break;
				default:
					break;
			}
			break;
		case R.id.account_bank_id:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (accountBankEdit.getText().toString().equals(getResources().getString(R.string.account_bank_text))) {
						accountBankEdit.setText("");
						accountBankEdit.setTextColor(getResources().getColor(R.color.black));
					}
					break;
				default:
					break;
			}
			break;
		case R.id.user_list_layout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				userList.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				userList.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				userList.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			default:
				break;
			}
			break;
		case R.id.limit_the_query_layout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				limit_the_query.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				limit_the_query.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				limit_the_query.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			default:
				break;
			}
			break;
		case R.id.query_balance_layout:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					queryBalanceLayout.setBackgroundColor(getResources().getColor(R.color.light_grey));
					break;
				case MotionEvent.ACTION_UP:
					queryBalanceLayout.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				case MotionEvent.ACTION_CANCEL:
					queryBalanceLayout.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				default:
					break;
			}
			break;
		case R.id.connection_way_layout_id:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					connection_way_layout.setBackgroundColor(getResources().getColor(R.color.light_grey));
					break;
				case MotionEvent.ACTION_UP:
					connection_way_layout.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				case MotionEvent.ACTION_CANCEL:
					connection_way_layout.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				default:
					break;
			}
			break;
		case R.id.reset_password_layout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				resetPassword.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				resetPassword.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				resetPassword.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			default:
				break;
			}
			break;
		case R.id.check_update_layout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				checkUpdate.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				checkUpdate.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				checkUpdate.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			default:
				break;
			}
			break;
		case R.id.terminal_serial_number_edit:
			 switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	Log.e("SettingManagementActivity", "case R.id.terminal_serial_number_edit:,isOpenMer == "+isOpenMer);
		        	Log.e("SettingManagementActivity", "PosApplication.meansOfConnectingDevices == "+PosApplication.meansOfConnectingDevices);
		            AlertDialog.Builder builder = new AlertDialog.Builder(settingManagementActivity); 
		            builder.setTitle("请选择连接方式:"); 
		            // selectedItem pre-checks the last choice. Tapping a row only records the
		            // device type and link kind; nothing connects until OK.
		            builder.setSingleChoiceItems(devicesTypeArray, selectedItem, new DialogInterface.OnClickListener() { 
		            	public void onClick(DialogInterface dialog, int which) {
		            		switch (which) {
		            		//支持ME30连接的只能是蓝牙设备
		            		case 0:
		            			PosApplication.meansOfConnectingDevices = 0;
		            			PosApplication.deviceType = "ME30";
		            			selectedItem = which;
		            			break;
		            		//支持M60B连接的只能是蓝牙设备
		            		case 1:
		            			PosApplication.meansOfConnectingDevices = 0;
		            			PosApplication.deviceType = "M60B";
		            			selectedItem = which;
		            			break;
		            		//只有ME11，M60A,I21设备支持音频模式连接
		            		case 2:
		            			PosApplication.meansOfConnectingDevices = 1;
		            			PosApplication.deviceType = "ME11";
		            			selectedItem = which;
		            			break;
		            		case 3:
		            			PosApplication.meansOfConnectingDevices = 1;
		            			PosApplication.deviceType = "M60A";
		            			selectedItem = which;
		            			break;
		            		case 4:
		            			PosApplication.meansOfConnectingDevices = 0;
		            			PosApplication.deviceType = "I21B";
		            			selectedItem = which;
		            			break;
		            		case 5:
		            			PosApplication.meansOfConnectingDevices = 1;
		            			PosApplication.deviceType = "I21";
		            			selectedItem = which;
		            			break;
		            		case 6:
		            			PosApplication.meansOfConnectingDevices = 0;
		            			PosApplication.deviceType = "imixpay-BL";
		            			selectedItem = which;
		            			break;
		            		default:
		            			break;
		            		}
		            	} 
		            }); 
		            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	connectionTypeDialog.dismiss();
		                	// Confirming starts a fresh connection attempt, so the previous
		                	// connected state is dropped first.
		                	isConnectedDevice = false;
		                	Log.e("SettingManagementActivity", "setPositiveButton,PosApplication.meansOfConnectingDevices == "+PosApplication.meansOfConnectingDevices);
		                	Log.e("SettingManagementActivity", "setPositiveButton,PosApplication.deviceType == "+PosApplication.deviceType);
		                	//当是蓝牙连接的时候
		                	if (0 == PosApplication.meansOfConnectingDevices) {
		                		// ME30: the M60B receiver and any Controler link are released,
		                		// then a new BluetoothImpl registers its own receiver and scans.
		                		if ("ME30".equals(PosApplication.deviceType)) {
		                			if ((mfBluetoothTools != null) && (mfBluetoothTools.getDiscoveryReciever() != null) && isRegistDeviceReciever) {
		                    			unregisterReceiver(mfBluetoothTools.getDiscoveryReciever());
		                    			isRegistDeviceReciever = false;
		                    		}
		                    		if (Controler.posConnected()) {
		                    			Controler.disconnectPos();
		                    		}
		                    		if (bluetoothTools != null) {
		                    			if ((bluetoothTools.getDiscoveryReciever() != null) && isRegistDeviceReciever) {
		                    				unregisterReceiver(bluetoothTools.getDiscoveryReciever());
		                    				isRegistDeviceReciever = false;
		                    			}
		                    		}
		                    		bluetoothTools = new BluetoothImpl(settingManagementActivity);
		                    		bluetoothTools.startDiscovery();
		                    		mfBluetoothTools = null;
		                		}
		                		else if("M60B".equals(PosApplication.deviceType)){
		                			if (bluetoothTools != null) {
				                    	bluetoothTools.disconnect();
				                    	if ((bluetoothTools.getDiscoveryReciever() != null) && (isRegistDeviceReciever)) {
				                    		unregisterReceiver(bluetoothTools.getDiscoveryReciever());
				                    		isRegistDeviceReciever = false;
				                    	}
				                    }
		                			// M60B: Controler is initialised in Bluetooth mode here,
		                			// before MfBluetoothImpl's scan leads to Controler.connectPos.
		                			CommEnum.CONNECTMODE cm = CommEnum.CONNECTMODE.BLUETOOTH;
		                			Controler.Init(settingManagementActivity, cm, getcsid());
		                			mfBluetoothTools = new MfBluetoothImpl(settingManagementActivity);
		                			mfBluetoothTools.startDiscovery();
		                			bluetoothTools = null;
		                		}
		                		else if ("I21B".equals(PosApplication.deviceType)) {
		                			// I21B: the activity's own receiver fills discoveredDevices,
		                			// and isI21bRecieverRegistered lets onDestroy unregister it.
		                			IntentFilter mDiscoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		                			registerReceiver(discoveryReciever, mDiscoveryFilter);
		                			isI21bRecieverRegistered = true;
		                			startDiscovery();
		                		}
		                		else if ("imixpay-BL".equals(PosApplication.deviceType)) {
		                			// imixpay: startDiscoveryDevices either scans through _blue or
		                			// reconnects the last device.
		                			startDiscoveryDevices();
		                		}
							}
		                	else if (1 == PosApplication.meansOfConnectingDevices) {
								// The ME11 controller is a shared instance; it is initialised with
								// the audio port parameters before connectDeviceThread connects on
								// a worker thread.
								if("ME11".equals(PosApplication.deviceType)){
									
									if (Controler.posConnected()) {
										Controler.disconnectPos();
									}
									controller = ME11DeviceControllerImpl.getInstance();
									initMe11Controller();
		                			connectDeviceThread();
								}
								else if ("M60A".equals(PosApplication.deviceType)){
									// M60A: Controler is set to audio mode, and the mode is saved
									// so getMode can return it later.
									try {
										CommEnum.CONNECTMODE cm = CommEnum.CONNECTMODE.AUDIO;
										Controler.Init(settingManagementActivity, cm, getcsid());
										//记录当前连接方式
			                			SharedPreferences.Editor edit = connectedModeConfig.edit();
			                			edit.putInt("CONNECTMODE", cm.ordinal());
			                			edit.commit();
										new Thread(new Runnable() {
											public void run() {
												try {
													// connectDevice blocks, so it runs off the UI
													// thread; an empty string is passed as the
													// connection info.
													connectDevice("", true);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}).start();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
		                		//I21音频连接
								else if ("I21".equals(PosApplication.deviceType)) {
									// I21: CSwiper is created here on the UI thread, and its
									// events reach CSwiperListener.
									cSwiperListener = new CSwiperListener();
									cSwiperController = CSwiper.GetInstance(settingManagementActivity, cSwiperListener);
									if (cSwiperController != null) {
										// The device KSN serves as the terminal serial number. An
										// empty KSN is reported through UiHandler TerminalToast and
										// skips verification.
										terminalSerialNumber = cSwiperController.getKSN();
										Log.e("SettingManagementActivity", "connectDevice(),terminalSerialNumber == "+ terminalSerialNumber);
										// isConnectedDevice is set before the KSN is checked, so
										// an empty KSN still counts as connected.
										isConnectedDevice = true;
										if ("".equals(terminalSerialNumber)) {
											ToastString = "获取不到设备的序列号！";
											UiHandler.sendEmptyMessage(TerminalToast);
										}
										else {
											terVerificationInfo(terminalSerialNumber);
											//将终端设备号显示在页面上
											appendInteractiveInfoAndShow(terminalSerialNumber, 1);
										}
									}
								}
							}
		                }
		            });
		            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	connectionTypeDialog.dismiss();
		                }
		            });
		            if (settingManagementActivity != null) {
		            	settingManagementActivity.runOnUiThread(new Runnable() {
		    				
		    				@Override
		    				public void run() {
		    					connectionTypeDialog = builder.create();
		    					connectionTypeDialog.setCancelable(false);
		    					connectionTypeDialog.setCanceledOnTouchOutside(false);
		            			connectionTypeDialog.show();
		    				}
		    			});
					}
		        	break;
		        default:
		            break;
		        }
			break;
		case R.id.logout_layout_id:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					logout.setBackgroundColor(getResources().getColor(R.color.light_grey));
					break;
				case MotionEvent.ACTION_UP:
					logout.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				case MotionEvent.ACTION_CANCEL:
					logout.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				default:
					break;
			}
			break;
		case R.id.mobile_gathering_layout:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mobileGatheringMenu.setBackgroundColor(getResources().getColor(R.color.gray));
					break;
				case MotionEvent.ACTION_UP:
					mobileGatheringMenu.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					break;
				case MotionEvent.ACTION_CANCEL:
					mobileGatheringMenu.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					break;
				default:
					break;
			}
			break;
		case R.id.foreign_bank_card_menu_id:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					foreignBankCardMenu.setBackgroundColor(getResources().getColor(R.color.gray));
					break;
				case MotionEvent.ACTION_UP:
					foreignBankCardMenu.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					break;
				case MotionEvent.ACTION_CANCEL:
					foreignBankCardMenu.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					break;
				default:
					break;
			}
			break;
		}
		return false;
	}
	
	/**连接不同的终端设备
	 * @param audioconnectinfo
	 * @param show
	 * @throws Exception
	 */
	private void connectDevice(String audioconnectinfo, boolean show) throws Exception {
    	// Runs on a worker thread; status lines reach the field through runOnUiThread, and an
    	// existing link is reset before connecting again.
    	appendInteractiveInfoAndShow("设备连接中...", 2);
        if(Controler.posConnected()){//判断是否已经连接上
            Controler.ResetPos();
        }
        // Nothing happens unless Controler is in audio mode, which the M60A branch sets just
        // before. With show false the link is made but the serial is not read.
        if (CommEnum.CONNECTMODE.AUDIO == Controler.GetMode()) {
        	ConnectPosResult cpr = Controler.connectPos(audioconnectinfo);
    		if (show) {
    			if(cpr.bConnected)
        		{
        			appendInteractiveInfoAndShow("设备连接成功", 2);
        			isConnectedDevice = true;
        			// ReadPosInfo supplies the serial number; a null result leaves the serial
        			// unchanged and shows the mismatch text in red.
        			ReadPosInfoResult rpiResult = Controler.ReadPosInfo();
    				if (rpiResult != null) {
    					//获取设备的设备号
    					String m60aSnNo = rpiResult.sn;
    					terminalSerialNumber = m60aSnNo;
    					Log.e("SettingManagementActivity", "connectDevice(),m60aSnNo == " + m60aSnNo);
    					//验证设备的合法性
    					terVerificationInfo(terminalSerialNumber);
    					//将终端设备号显示在页面上
        				appendInteractiveInfoAndShow(m60aSnNo, 1);
					}
    				else {
    					appendInteractiveInfoAndShow("导入密钥失败，您登录时选择的终端号与连接的终端不匹配", 2);
					}
        			
        		}else{
        			
        			appendInteractiveInfoAndShow("连接失败，设备未插入或您插入的设备类型不匹配与选择的设备类型", 2);
        		}
    		}
		}
	}

	// Back walks the form backwards like the back button, saving the current step's fields first;
	// super.onKeyDown is not called for Back, so this switch alone decides.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e("SettingManagementActivity", "onKeyDown()");
			switch (stepTag) {
			case 1:
				finish();
				break;
			case 2:
				initPersonInformation();
				// These reads run after the layout switch and still see step 2's views held in the
				// fields.
				bankAccountNo = bankAccountNoEdit.getText().toString();
				accountBank = accountBankEdit.getText().toString();
				accountName = accountNameEdit.getText().toString();
				Log.e("SettingManagementActivity", "onKeyDown(),bankAccountNo == "+bankAccountNo);
				break;
			case 3:
				initBankAccount();
				merchantName = merchantNameEdit.getText().toString();
				merchantType = industryTypeSpinner.getSelectedItem().toString();
				industry = industryTypeSpinner.getSelectedItem().toString();
				province = provinceSpinner.getSelectedItem().toString();
				city = citySpinner.getSelectedItem().toString();
				businessAddress = businessAddressEdit.getText().toString();
				maxTradeAmount = maxTransAmountEdit.getText().toString();
				break;
			case 0:
				finish();
				break;
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Me11controller初始化
	 */
	public void initMe11Controller(){
		Log.e("SettingManagementActivity", "initMe11Controller()");
		// AudioPortV100ConnParams selects the audio link for the ME11 driver.
		DeviceConnParams connParams = new AudioPortV100ConnParams();
		initMe11DeviceController(connParams);
	}
	
	private void initMe11DeviceController(DeviceConnParams connParams) {
		// The listener reports the link closing: a successful close shows the user-disconnect text
		// in black, and a failed one adds the exception message.
		controller.init(SettingManagementActivity.this, "com.newland.me.ME11Driver",
        		connParams,  new DeviceEventListener<ConnectionCloseEvent>() {
						
						@Override
						public Handler getUIHandler() {
							return null;
						}

						@Override
						public void onEvent(ConnectionCloseEvent event, Handler handler) {
							if(event.isSuccess()){
								appendInteractiveInfoAndShow("设备被客户主动断开！", Black);
								Log.e("SettingManagementActivity", "initMe11DeviceController(),设备被客户主动断开！");
							}
							if(event.isFailed()){
								appendInteractiveInfoAndShow("设备链接异常断开！" + event.getException().getMessage(),
										1);
									Log.e("SettingManagementActivity", "initMe11DeviceController(),设备链接异常断开！");
							}
						}
					});
		appendInteractiveInfoAndShow("驱动版本号：" + controller.getCurrentDriverVersion(), 1);
	}

	// Connects the ME11 on a new thread because connect blocks; the one-second sleep afterwards
	// only delays the log line.
	protected void connectDeviceThread()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					connectDevice();
					Thread.sleep(1000);

					Log.e("SettingManagementActivity", "connectDeviceThread1()");

				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

			}

		}).start();
	}

	// Connects the ME11 controller and, on success, reads its serial, starts the server check and
	// marks the device connected. Any exception, a failed connect included, shows the mismatch
	// text in red.
	public void connectDevice()
	{
		appendInteractiveInfoAndShow("设备连接中......", 1);
		try
		{
			/**
			 * 连接设备
			 */
			controller.connect();
			appendInteractiveInfoAndShow("设备连接成功", 1);

			if (controller != null)
			{
				String me11SnNo = controller.getDeviceInfo().getSN();
				terminalSerialNumber = me11SnNo;
				terVerificationInfo(terminalSerialNumber); //判断当前设备是否被绑定
				appendInteractiveInfoAndShow(me11SnNo, 1);
				isConnectedDevice = true;
				Log.e("SettingManagementActivity", "connectDevice(),me11SnNo == " + me11SnNo);
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			appendInteractiveInfoAndShow("设备未插入或您插入的设备类型不匹配与选择的设备类型", 2);

		}
	}
	
	 // 实时显示手机的交互信息
    public void appendInteractiveInfoAndShow(final String info,final int tag)
    {
    	Log.e("SettingManagementActivity", "newString == " + newString);
    
    	// Callers on any thread go through runOnUiThread, so the EditText is only touched on the
    	// UI thread. The field shows only the latest line: for example ("ok", 1) sets it to <font
    	// color='black'>ok</font><br>.
    	runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	switch (tag)
            	{
            		case 1:
                		newString = "<font color='black'>" + info + "</font>";
            			break;
            		case 2:
                		newString = "<font color='red'>" + info + "</font>";
                		// Red lines also set the text size to 14, which later lines of other
                		// colors keep.
                		terminalSerialNumberEdit.setTextSize(14);			
            			break;
            		case 3:
                		newString = "<font color='blue'>" + info + "</font>";		
            			break;
            		case 4:
                		newString = "<font color='green'>" + info + "</font>";			
            			break;
            	}
            	// A tag outside 1 to 4 keeps the previous line and adds another <br>.
            	newString = newString + "<br>";
                if(newString != null && !"null".equals(newString) &&!"".equals(newString) ) {  
                	terminalSerialNumberEdit.setText(Html.fromHtml(newString));  
                }  
                
                Log.i("SettingManagementActivity", "newString == " + newString);
            }
        });
    }
	
	// Connects the M60B over Bluetooth to deviceAddress through Controler, which the chooser set
	// to Bluetooth mode, and on success reads the serial and starts the server check. It blocks,
	// so MfBluetoothImpl calls it from worker threads.
	private void connectM60bDevice() //配对后连接M60b
	{
		Log.e("SettingManagementActivity", "connectM60bDevice(), 连接蓝牙设备中...");

		appendInteractiveInfoAndShow(getResources().getString(R.string.connecting_devices), 2);

		try
		{
			if (Controler.posConnected())
			{
				Controler.disconnectPos();
			}
			
			Log.e("SettingManagementActivity", "connectM60bDevice(), deviceAddress == " + deviceAddress);
			
			// The result of connectPos is not used; posConnected decides whether the link counts
			// as made.
			Controler.connectPos(deviceAddress);
			if (Controler.posConnected())
			{
				appendInteractiveInfoAndShow(getResources().getString(R.string.device_is_connected), 2); 
				Log.e("SettingManagementActivity", "connectM60bDevice(), 设备连接成功");

				isConnectedDevice = true;
				ReadPosInfoResult result1 = Controler.ReadPosInfo();
				if(result1 != null)
				{
					String m60aSnNo = result1.sn;
					terminalSerialNumber = m60aSnNo;
					Log.e("SettingManagementActivity", "connectDevice(),m60aSnNo == " + m60aSnNo);
					terVerificationInfo(terminalSerialNumber); //判断当前设备是否被绑定
					appendInteractiveInfoAndShow(m60aSnNo, 1);
				}
				else
				{
					appendInteractiveInfoAndShow("连接设备，您登录时选择的终端号与连接的终端不匹配", 2);
				}	
			}		
			else
			{ 
				Log.e("SettingManagementActivity", "connectDevice(), 连接不上设备，您插入的设备类型不匹配与选择的设备类型");
				appendInteractiveInfoAndShow("连接不上设备，您插入的设备类型不匹配与选择的设备类型", 1);	
			}			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			appendInteractiveInfoAndShow("设备连接失败，连接异常", 1);
		}		
	}
	
	// Opens the I21B link to address on a new thread. A result of 0 from openDevice counts as
	// success, after which the KSN becomes the terminal serial and is checked with the server;
	// isConnectedDevice is then set by terVerificationInfo on a "0000" reply.
	private void connectI21bDevice(final String address)
	{
		//显示匹配过程中的提示
		Log.e("SettingManagementActivity", "connectDevice(), address == " + address);
		appendInteractiveInfoAndShow(getResources().getString(R.string.connecting_devices), 2);

		new Thread(new Runnable() 
		{		
			@Override
			public void run() {
				int isConnectSucceed = commandtest.openDevice(address);
				
				Log.e("SettingManagementActivity", "connectDevice(), isConnectSucceed is " + isConnectSucceed);
				
				if(isConnectSucceed == 0)
				{
					appendInteractiveInfoAndShow("设备连接成功", 2);
					if(commandtest!= null)
					{
						terminalSerialNumber = commandtest.getKSN();
						Log.e("SettingManagementActivity", "connectDevice(), I21B terminalSerialNumber == " + terminalSerialNumber);
						terVerificationInfo(terminalSerialNumber); //判断当前设备是否被绑定
						appendInteractiveInfoAndShow(terminalSerialNumber, 1);
					}
				}
				else
				{
					appendInteractiveInfoAndShow("设备连接失败", 2);
				}
			}
		}).start();
	}
	
	// Always returns true right away, before the server answers. The outcome is reported only
	// through the static fields and UiHandler. TerminalToast follows a 200 response and ToastShow
	// follows an IOException. Other status codes, protocol errors and JSON errors send no message.
	private boolean terVerificationInfo(final String terminalSerialNumber)
	{
		Log.e("SettingManagementActivity", "terVerificationInfo(),terminalSerialNumber == " + terminalSerialNumber);
		// The request runs on its own thread. The parameter shadows the static
		// terminalSerialNumber, and every caller here sets that static to the same value first.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = "https://pay.example/mpos/api/basemgr/terVerificationInfo";

					HttpPost request = new HttpPost(url);
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("snNo", terminalSerialNumber));

					request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

					HttpResponse response = PosApplication.getNewHttpClient().execute(request);
					
					int code = response.getStatusLine().getStatusCode();
					
					Log.e("SettingManagementActivity", "code == " + code);
					
					if(code == 200)
					{
						String receivedData = EntityUtils.toString(response.getEntity());

						JSONObject jsonObj = new JSONObject(receivedData);

						String respCode = jsonObj.getString("respCode");

						String respDesc = jsonObj.getString("respDesc");

						Log.e("SettingManagementActivity", "terVerificationInfo(),respCode == " + respCode);
						Log.e("SettingManagementActivity", "terVerificationInfo(),respDesc == " + respDesc);

						// Only "0000" clears the binding state and marks the device connected; any
						// other code stores respDesc as the prompt that blocks step 1. Either way
						// TerminalToast then shows ToastString.
						if("0000".equals(respCode))
						{
							ToastString = "此终端设备未绑定，可以使用";
							isTerminalEquipmentBinding = false;
							terminalEquipmentHaveBindingPrompt = "";
							settingManagementActivity.appendInteractiveInfoAndShow(terminalSerialNumber, 1);
							isConnectedDevice = true;
						} 
						else
						{
							isTerminalEquipmentBinding = true;
							terminalEquipmentHaveBindingPrompt = respDesc;
							ToastString = terminalEquipmentHaveBindingPrompt;
						}
						UiHandler.sendEmptyMessage(TerminalToast);
					}			
				}
				catch (ClientProtocolException e)
				{
					Log.e("SettingManagementActivity", "ClientProtocolException e == " + e);
				}
				catch (IOException e)
				{
					Log.e("SettingManagementActivity", "IOException e == " + e);
					ToastString = getResources().getString(R.string.unable_to_connect_to_the_server);
					UiHandler.sendEmptyMessage(ToastShow);
				}
				catch (Exception e)
				{
					Log.e("SettingManagementActivity", "Exception e == " + e);
				}
			}
		}).start();
		return true;
	}
	
//--------------------------------------------------------------------------------------------------------------------------------------------//
	// 打开数据库
	private SQLiteDatabase openDatabase()
	{
		// Copies the bundled db_weather raw resource to DATABASE_PATH/province_city.db the first
		// time, in 8 KB chunks, then opens the file. Any exception is swallowed and null is
		// returned.
		SQLiteDatabase database = null;
		try
		{
			// 数据库全路径
			String databaseFileName = DATABASE_PATH + "/" + "province_city.db";
			// mkdir creates only the last level; getFilesDir, which DATABASE_PATH starts from,
			// already exists.
			File dir = new File(DATABASE_PATH);

			// 如果目录不存在，创建这个目录
			if (!dir.exists())
				dir.mkdir();
			// 如果数据库文件不存在，则从res\raw目录中复制到该目录

			if (!(new File(databaseFileName)).exists())
			{
				// 获得封装数据库文件的InputStream对象
				InputStream is = context.getResources().openRawResource((R.raw.db_weather));
				// The copy runs only when the file is missing, so an existing file is kept as it
				// is.
				FileOutputStream fos = new FileOutputStream(databaseFileName);
				byte[] buffer = new byte[8192];
				int count = 0;
				// 开始复制数据库文件
				while ((count = is.read(buffer)) > 0)
				{
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			}

			database = SQLiteDatabase.openOrCreateDatabase(databaseFileName, null);
			return database;

		}
		catch (Exception e)
		{
		}
		return database;
	}

	// Returns the reused proset list refilled from the provinces table in query order; the
	// database is opened and closed on every call.
	public List<String> getProSet()

	{
		proset.clear();
		String pro;
		database = openDatabase();
		Cursor cursor = database.query("provinces", null, null, null, null, null, null);
		while (cursor.moveToNext())
		{
			pro = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			proset.add(pro);
		}
		cursor.close();
		database.close();
		return proset;

	}

	// Returns the reused citset list with the names of rows whose province_id equals the given
	// value, in query order.
	public List<String> getCitSet(int pro_id)

	{
		citset.clear();
		String pro;
		database = openDatabase();
		Cursor cursor = database.query("citys", null, "province_id=" + pro_id, null, null, null, null);
		while (cursor.moveToNext())
		{
			pro = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			citset.add(pro);
		}
		cursor.close();
		database.close();
		return citset;

	}

	// Builds a city adapter for the current pro_id; SelectProvince calls it after updating pro_id.
	public ArrayAdapter<String> getAdapter()
	{
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, getCitSet(pro_id));
		return adapter1;
	}

	// 获得城市编号
	public long getCityNum(int position)
	{
		// Repeats getCitSet's query so the position lines up with the spinner row, then parses
		// city_num as a long; a value that is not a number throws NumberFormatException.
		long cityNumber;

		database = openDatabase();
		Cursor cursor = database.query("citys", null, "province_id=" + pro_id, null, null, null, null);
		cursor.moveToPosition(position);
		cityNumber = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("city_num")));
		cursor.close();
		database.close();
		return cityNumber;

	}
	
	// Records the last hour and minute from a TimePicker that has this activity as its listener.
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
		Log.e("SettingManagementActivity", "onTimeChanged(), hourOfDay == " + hourOfDay);
		Log.e("SettingManagementActivity", "onTimeChanged(), minute == " + minute);
		selectedHour = hourOfDay;
		selectedMinute = minute;		
	}

	/**
	 * 开始搜索蓝牙设备
	 */
	public void startDiscovery()
	{
		// Scans for the I21B: the list is cleared, discovery runs for 4.5 s, is cancelled on a
		// worker thread, and the chooser is built there. With Bluetooth off the system enable
		// request starts with code 11 and no scan happens.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // 获取本地蓝牙适配器，即蓝牙设备

		if (bluetoothAdapter.isEnabled())
		{
			if (discoveredDevices != null)
			{
				discoveredDevices.clear(); //清空集合
			}
			bluetoothAdapter.startDiscovery();
			appendInteractiveInfoAndShow(getResources().getString(R.string.searching_devices), 2);
			Log.i("SettingManagementActivity", "startDiscovery(), 正在搜索蓝牙设备...");

			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Thread.sleep(4500); // 这里可以修改搜索蓝牙设备的时间来快速搜索
					}
					catch (InterruptedException e)
					{
					}
					finally
					{
						Log.e("SettingManagementActivity", "startDiscovery(), 搜索完成，停止搜索...");
						bluetoothAdapter.cancelDiscovery();
					}

					// selectBtAddrToInit runs on this worker thread; only its builder.show() step
					// moves to the UI thread.
					selectBtAddrToInit();

				}
			}).start();
		}
		else
		{
			Log.e("SettingManagementActivity", "startDiscovery(), 蓝牙未打开");
			appendInteractiveInfoAndShow("蓝牙未打开，请先打开蓝牙", 2);
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enabler, 11);
		}

		// The application's progress dialog is closed on both branches.
		PosApplication.dialogToastDismiss(settingManagementActivity);
	}

	/**
	 * 搜索的时候选择要连接的蓝牙
	 */
	private void selectBtAddrToInit()
	{
		// A listed device whose address equals TradeMainActivity.deviceAddress is connected at
		// once with no dialog. Otherwise the user picks from the list, and the pick is saved under
		// deviceAddressKey before connecting.
		final AlertDialog.Builder builder = new AlertDialog.Builder(settingManagementActivity);
		String[] bluetoothName = new String[discoveredDevices.size()];

		int i = 0;
		for (BluetoothDeviceContext device : discoveredDevices)
		{
			bluetoothName[i++] = device.deviceName;
			
			Log.e("SettingManagementActivity", "selectBtAddrToInit(), device.name == " + device.deviceName);
			Log.e("SettingManagementActivity", "selectBtAddrToInit(), device.address == " + device.deviceAddress);

			deviceAddress = TradeMainActivity.deviceAddress;
			
			//如果设备之前以前配对过，则连接此设备
			if(deviceAddress != null&& !deviceAddress.equals("") && deviceAddress.equals(device.deviceAddress))
			{
				Log.e("SettingManagementActivity", "selectBtAddrToInit(), deviceAddress == " + deviceAddress);
				
				connectI21bDevice(deviceAddress);				
				return;
			}
		}

		// An empty list still shows a dialog, titled as not found, with no items.
		if (discoveredDevices.size() == 0)
		{
			builder.setTitle("未找到蓝牙设备");
			appendInteractiveInfoAndShow("未找到蓝牙设备", 2);
		}
		else
		{
			appendInteractiveInfoAndShow("请选取设备连接", 2);
			builder.setTitle("请选取设备连接:");
			builder.setSingleChoiceItems(bluetoothName, // 蓝牙设备集合
					0, // 默认为第0个
					new DialogInterface.OnClickListener()
					{// 选择列表回调
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							PosApplication.isLoadKey = false;

							deviceAddress = discoveredDevices.get(which).deviceAddress;
							Log.e("SettingManagementActivity", "selectBtAddrToInit(),选取已配对设备连接: deviceAddress == " + deviceAddress);

							PosApplication.mainEditor.putString("deviceAddressKey", deviceAddress);
							PosApplication.mainEditor.commit();

							dialog.dismiss();

							Log.e("SettingManagementActivity", "selectBtAddrToInit(), deviceAddress == " + deviceAddress);

							Log.e("SettingManagementActivity", "open deviceAddress:" + deviceAddress);

							connectI21bDevice(deviceAddress);
						}
					});
		}
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					builder.show();
				}
				catch (WindowManager.BadTokenException e)
				{
					System.out.println(e.getMessage());
				}
			}
		});
	}

	// Linear search by address, which keeps discoveredDevices free of duplicates.
	private boolean ifAddressExist(String addr)
	{
		for (BluetoothDeviceContext devcie : discoveredDevices)
		{
			if (addr.equals(devcie.deviceAddress))
			{
				return true;
			}
		}
		return false;
	}

	private List<BluetoothDeviceContext> getDiscoveredDevices()
	{
		return this.discoveredDevices;
	}

	// Builds the imixpay handler whose callbacks drive that path: findReader collects devices
	// during a scan, finishedDiscovery opens the chooser, and connected reads the serial and
	// starts the server check.
	private void initZcDevice(SettingManagementActivity tradeMainActivity) {
		this._blue = new BluetoothHandler(tradeMainActivity) {

			public void findReader(final BluetoothBean device) {
				Log.e("SettingManagementActivity", "findReader(final BluetoothBean device)");
				// 活动蓝牙加到设备列表
				
				
				Log.e("SettingManagementActivity", "初始化单双模混用API");
				// count above 0 means the address is already listed, so a device seen again in the
				// same scan is added once.
				int count = 0;
				for (BluetoothBean device2 : ZC_devices) {
					if (device2.getDevice().getAddress()
							.equals(device.getDevice().getAddress())) {
						count++;
					}
				}
				if (count == 0) {
					ZC_devices.add(device);
				}

				// discoveredDevices is changed on the UI thread while ZC_devices is changed here,
				// in the same callback order.
				runOnUiThread(new Runnable() {
					public void run() {
						if (!ifAddressExist(device.getDevice().getAddress())) {
							Log.e("SettingManagementActivity",
									"findReader(), device.getDevice() == "
											+ device.getDevice());
							Log.e("SettingManagementActivity",
									"findReader(), device.getDevice().getName() == "
											+ device.getDevice().getName());
							Log.e("SettingManagementActivity",
									"findReader(), device.getDevice().getAddress() == "
											+ device.getDevice().getAddress());
							BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(
									(device.getDevice().getName()) == null ? device
											.getDevice().getAddress() : device
											.getDevice().getName(), device
											.getDevice().getAddress());
							getDiscoveredDevices().add(tempDevice);
						}
					}
				});
			}

			public void connected(BluetoothType type) {
				Log.e("SettingManagementActivity", "connected(BluetoothType type)");
				Log.e("SettingManagementActivity", "connected(BluetoothType type), type.toString() == " + type.toString());

				// _type decides which handle connectZcDevice closes before the next connection.
				_type = type;
				try {
					if (_type == BluetoothType.BLE) {
						_ble = _blue.shareBleInstance();
					}

					if (_type == BluetoothType.SPP) {
						_spp = _blue.shareSppInstance();
					}
					settings = _blue.shareSettingsInstance();
					Log.e("SettingManagementActivity", "connected(), _blue.isConnected() == " + _blue.isConnected());
					Log.e("SettingManagementActivity", "connected(), settings == " + String.valueOf(settings));
					appendInteractiveInfoAndShow("设备连接成功！", 2);
					
					isConnectedDevice = true;

					String snNo;
					if (settings != null) {
						snNo = settings.getSN();
						Log.e("SettingManagementActivity", "connected(), snNo 1 == " + snNo);
						if (snNo == null || "".equals(snNo)) {
							appendInteractiveInfoAndShow("终端序列号获取失败！", 2);
							return;
						}
						
						// Serials of 16 or more characters are cut to 16 and upper-cased, so 20
						// characters keep their first 16; shorter ones are kept as they are, case
						// included.
						if ( snNo.length() >= 16) {
							snNo = snNo.substring(0, 16).toUpperCase();
							Log.e("SettingManagementActivity", "connected(), snNo 2 == " + snNo);
						}

						appendInteractiveInfoAndShow(snNo, 1);
						
						
						terminalSerialNumber = snNo;
						terVerificationInfo(snNo);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			public void disconnect() {
				Log.e("SettingManagementActivity", "disconnect()");
				appendInteractiveInfoAndShow("设备断开连接！", 2);


			}
			
			public void parseData(String data) {
				Log.e("SettingManagementActivity", "parseData(String data), data == " + data);
			}

			public void finishedDiscovery() {
				Log.e("SettingManagementActivity", "finishedDiscovery()");
				appendInteractiveInfoAndShow("设备扫描完成！", 2);
				selectDeviceToConnect();
			}

			public void cardDetected(CardDetected arg0) {
			}

			public void pinPad(PinPadEvent arg0) {
			}

			public void startedDiscovery() {
				Log.e("SettingManagementActivity", "startedDiscovery()");
				appendInteractiveInfoAndShow("正在搜索设备...", 2);

			}
			
			

		};

	}

	// Starts an imixpay scan, clearing both device lists together so their indexes stay aligned;
	// with isConnected set it reconnects bluetoothBean instead. finishedDiscovery carries the flow
	// on.
	public void startDiscoveryDevices() {
		Log.e("SettingManagementActivity", "startDiscovery(), isConnected == " + isConnected);
		if (bluetoothAdapter.isEnabled()) {
			if (!isConnected) {
				if (discoveredDevices != null) {
					discoveredDevices.clear();
					ZC_devices.clear();
				}
				_blue.startDiscovery();
				appendInteractiveInfoAndShow(getResources().getString(R.string.searching_devices), 2);
				Log.i("SettingManagementActivity", "startDiscovery(), 正在搜索设备...");

			} else {
				Log.e("SettingManagementActivity", "startDiscovery(), bluetoothBean == " + bluetoothBean);
				connectZcDevice(bluetoothBean);
				
			}
		} else {
			Log.e("SettingManagementActivity", "startDiscovery(), 蓝牙未打开");
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enabler, 11);
		}

		PosApplication.dialogToastDismiss(settingManagementActivity);
	}


	// Like selectBtAddrToInit, but each row shows name and address, and the pick is connected
	// through the ZC_devices entry at the same index. A remembered address found in
	// discoveredDevices but not in ZC_devices falls through to the dialog.
	private void selectDeviceToConnect() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				settingManagementActivity);
		int selectIndex = 0;

		String[] bluetoothName = new String[discoveredDevices.size()];
		
		for (final BluetoothDeviceContext device : discoveredDevices) {
			bluetoothName[selectIndex++] = device.deviceName + "\n" + device.deviceAddress;
			Log.e("SettingManagementActivity", "selectDeviceToConnect(), device.name == "
					+ device.deviceName);
			Log.e("SettingManagementActivity", "selectDeviceToConnect(), device.address == "
					+ device.deviceAddress);
			
			deviceAddress = TradeMainActivity.deviceAddress;
			
	        if (deviceAddress != null && !deviceAddress.equals("")
	        		&& deviceAddress.equals(device.deviceAddress)) {
	    		Log.e("SettingManagementActivity", "selectDeviceToConnect(), deviceAddress == " + deviceAddress);
	    		for (BluetoothBean bean : ZC_devices) {
	    			if (deviceAddress.equals(bean.getDevice().getAddress())) {
	    				bluetoothBean = bean;
	    				connectZcDevice(bean);
	    				return;
	    			}
	    		}
	        }
		}

		
		if (discoveredDevices.size() == 0) {
			builder.setTitle("未找到蓝牙设备");
			appendInteractiveInfoAndShow("未找到蓝牙设备", 2);
		} else {
			appendInteractiveInfoAndShow("请选取设备连接", 2);
			builder.setTitle("请选取设备连接:");
			builder.setSingleChoiceItems(bluetoothName, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PosApplication.isLoadKey = false;
							deviceAddress = discoveredDevices.get(which).deviceAddress;
							Log.e("SettingManagementActivity", "selectBtAddrToInit(),选取已配对设备连接: deviceAddress == "
									+ deviceAddress);
					        PosApplication.mainEditor.putString("deviceAddressKey", deviceAddress);
			                PosApplication.mainEditor.commit();
			                dialog.dismiss();
			                Log.e("SettingManagementActivity", "selectDeviceToConnect(), deviceAddress == " + deviceAddress);
			        		Log.e("SettingManagementActivity", "open deviceAddress:" + deviceAddress);
			        		bluetoothBean = ZC_devices.get(which);
			        		connectZcDevice(ZC_devices.get(which));
						}
					});
		}

		runOnUiThread(new Runnable() {
			public void run() {
				try {
					builder.show();
				} catch (android.view.WindowManager.BadTokenException e) {
					System.out.println(e.getMessage());
				}
			}
		});

	}


	// Closes the previous SPP or BLE link according to _type, waits one second on a new thread,
	// then connects; the result arrives later through connected or disconnect.
	private void connectZcDevice(final BluetoothBean devices) {
		Log.e("SettingManagementActivity", "connectZcDevice(), devices.getDevice().getAddress() == " + devices.getDevice().getAddress());
		Log.e("SettingManagementActivity", "connectZcDevice(), _type == " + _type);
		appendInteractiveInfoAndShow(getResources().getString(R.string.connecting_devices), 2);

		new Thread(new Runnable() {
			@Override
			public void run() {

				if (_type == BluetoothType.SPP) {
					_spp.close();
				}
				if (_type == BluetoothType.BLE) {
					_ble.cancelConnect();
				}

				BluetoothBean bean = devices;

				Log.e("SettingManagementActivity", "connectDevice(), bean == " + bean);
				// Looper.prepare gives this worker thread a Looper, which Android requires before
				// a Handler can be created on the thread; the loop is not started here.
				Looper.prepare();
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				_blue.connect(bean);
			}
		}).start();

	}


	// ME30 helper with its own receiver and device list: construction registers the receiver,
	// startDiscovery scans for 4 s and then offers a chooser, and a pick builds a Me3x controller
	// for deviceAddress and connects on a worker thread. Its isConnected field shadows the
	// activity's static one.
	public class BluetoothImpl extends AbstractDevice {

		private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";

		private SettingManagementActivity settingManagementActivity;

		public BluetoothImpl(SettingManagementActivity activity) {

			this.settingManagementActivity = activity;

			IntentFilter filter = new IntentFilter(
					BluetoothDevice.ACTION_FOUND);
			// Inside this class discoveryReciever names the helper's own receiver, which fills
			// this helper's list, not the activity's.
			settingManagementActivity.registerReceiver(discoveryReciever, filter);
			isRegistDeviceReciever = true;
		}

		private boolean isConnected = false;

		private AlertDialog dialog;

		private DeviceController controller = null;

		private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();


		public boolean ifAddressExist(String addr) {
			for (BluetoothDeviceContext device : discoveredDevices) {
				if (addr.equals(device.deviceAddress)) {
					return true;
				}
			}
			return false;
		}

		public List<BluetoothDeviceContext> getDiscoveredDevices() {
			return discoveredDevices;
		}

		public void startDiscovery() {
			dialog = new AlertDialog.Builder(settingManagementActivity)
					.create();
			if (bluetoothAdapter.isEnabled()) {
				// After a successful connection a new startDiscovery connects straight away with
				// the existing controller instead of scanning.
				if (!isConnected) {
					if (discoveredDevices != null) {
						discoveredDevices.clear();
					}
					bluetoothAdapter.startDiscovery();
					dialog.setMessage(SettingManagementActivity.this.getResources().getString(
							R.string.searching_devices));
					dialog.setTitle("提示");
					showDialog();
					Log.e("SettingManagementActivity", "startDiscovery(), 正在搜索蓝牙设备...");

					new Thread(new Runnable() {

						public void run() {
							try {
								Thread.sleep(4 * 1000);
							} catch (InterruptedException e) {
							} finally {
								Log.e("SettingManagementActivity", "startDiscovery(), 搜索完成，停止搜索...");
								bluetoothAdapter.cancelDiscovery();
							}
							selectBtAddrToInit();
						}
					}).start();

				} else {
					Thread thread = new Thread(new Runnable() {
						public void run() {
							Log.e("SettingManagementActivity", "startDiscovery(), deviceAddress == " + deviceAddress);
							connectDevice();

						}

					});
					thread.start();
				}
			} else {
				dialog.setMessage("蓝牙未打开,请先打开蓝牙");
				dialog.setTitle("提示");
				showDialog();
				Log.e("SettingManagementActivity", "startDiscovery(), 蓝牙未打开");
			}
		}

		public void selectBtAddrToInit() {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					settingManagementActivity);
			int selectIndex = 0;

			String[] bluetoothName = new String[discoveredDevices.size()];
			for (final BluetoothDeviceContext device : discoveredDevices) {
				bluetoothName[selectIndex++] = device.deviceName;
				// deviceAddress here is the activity's static field, so an address picked before
				// connects at once when it is found again.
				if (deviceAddress != null && !deviceAddress.equals("")
						&& deviceAddress.equals(device.deviceAddress)) {
					Thread thread = new Thread(new Runnable() {
						public void run() {
							Log.e("SettingManagementActivity", "selectBtAddrToInit(), deviceAddress == " + deviceAddress);
					        initController();
							connectDevice();
						}
					});
					thread.start();
					return;
				}
			}

			// Closes the searching prompt before the list is shown.
			dialog.cancel();

			if (discoveredDevices.size() == 0) {
				builder.setTitle("未找到蓝牙设备");

			} else {
				builder.setTitle("请选取已配对设备连接:");
				builder.setSingleChoiceItems(bluetoothName, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								deviceAddress = discoveredDevices
										.get(which).deviceAddress;
								// deviceName is sent later as bluetoothName in the registration
								// form.
								deviceName = discoveredDevices
										.get(which).deviceName;
								
								Thread thread = new Thread(new Runnable() {
									public void run() {
								        initController();
										connectDevice();
									}

								});
								thread.start();
							}
						});
			}

			settingManagementActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						builder.show();
					} catch (android.view.WindowManager.BadTokenException e) {
						System.out.println(e.getMessage());
					}
				}
			});

		}

		private void showDialog() {
			settingManagementActivity.runOnUiThread(new Runnable() {

				@SuppressWarnings("deprecation")
				public void run() {
					try {
						if (dialog != null) {
							dialog.show();
						}
					} catch (android.view.WindowManager.BadTokenException e) {
						System.out.println(e.getMessage());
					}

				}
			});
		}


		public void connectDevice() {
			Log.e("SettingManagementActivity", "connectDevice(), 连接蓝牙设备中...");
			appendInteractiveInfoAndShow("连接蓝牙设备中...", 1);
			try {

				controller.connect();
				Log.e("SettingManagementActivity", "connectDevice(), controller.isConnected() == " + controller.isConnected());
				if (controller.isConnected()) {
					Log.e("SettingManagementActivity", "connectDevice(), 设备连接成功");
					// 标记设备已连接
					isConnected = true;
					isConnectedDevice = true;
					appendInteractiveInfoAndShow("设备连接成功", 1);

				} else {
					Log.e("SettingManagementActivity", "connectDevice(), 连接不上设备，您插入的设备类型不匹配与选择的设备类型");
					appendInteractiveInfoAndShow("连接不上设备，您插入的设备类型不匹配与选择的设备类型",
							1);
				}
				
				String snNo = controller.getDeviceInfo().getSN();
				terminalSerialNumber = snNo;
				terVerificationInfo(terminalSerialNumber);
			} catch (Exception e1) {
				Log.e("SettingManagementActivity", "connectDevice(), 设备连接失败，连接异常");
				appendInteractiveInfoAndShow("设备连接失败，连接异常", 1);
				e1.printStackTrace();
			}
		}

		public void disconnect() {
			Log.e("SettingManagementActivity", "disconnect()");

			// Disconnect runs on a new thread and clears controller, so a later connection needs
			// initController again.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						if (controller != null) {
							controller.disConnect();
							controller = null;
							isConnected = false;
						}
					} catch (Exception e) {
						Log.e("SettingManagementActivity", "disconnect() delete CSwiper failed! e == ", e);
					}
				}

			});
			thread.start();
		}

		public DeviceController getController() {
			return controller;
		}

		public boolean isControllerAlive() {
			return controller != null;
		}

		/**
		 * Builds the controller for the current deviceAddress, so deviceAddress must be set before
		 * this call.
		 */
		public void initController() {
			Me3xDeviceDriver me3xDeviceController = new Me3xDeviceDriver(settingManagementActivity);
			this.controller = me3xDeviceController
					.initMe3xDeviceController(ME3X_DRIVER_NAME,
							new BlueToothV100ConnParams(deviceAddress));
		}

		private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// 活动蓝牙加到设备列表
					BluetoothDevice device = (BluetoothDevice) intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (!ifAddressExist(device.getAddress())) {

						BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(
								(device.getName()) == null ? device
										.getAddress() : device.getName(),
								device.getAddress());
						getDiscoveredDevices().add(tempDevice);
					}
				}
			}
		};

		private BroadcastReceiver getDiscoveryReciever() {
			return discoveryReciever;
		}
	}

	// Mirrors each CSwiper event from the I21 audio reader as a red status line in the serial
	// field; the decoded card data is only logged.
	class CSwiperListener implements CSwiperStateChangedListener {

		public void onCardSwipeDetected() {
			Log.e("SettingManagementActivity", "用户已刷卡");
			appendInteractiveInfoAndShow("用户已刷卡", 2);
		}

		public void onInterrupted() {
			Log.e("SettingManagementActivity", "用户中断操作");
			appendInteractiveInfoAndShow("用户中断操作", 2);
		}

		public void onNoDeviceDetected() {
			Log.e("SettingManagementActivity", "onNoDeviceDetected(), 没有检查到设备");
			appendInteractiveInfoAndShow("没有检查到设备", 2);
		}

		public void onTimeout() {
			Log.e("SettingManagementActivity", "time out，超时！");
			appendInteractiveInfoAndShow("超时！设备未连接或设备未插上", 2);
		}

		public void onDecodingStart() {
			Log.e("SettingManagementActivity", "onDecodingStart()，用户中断操作");
			appendInteractiveInfoAndShow("用户中断操作", 2);
		}

		public void onWaitingForCardSwipe() {
			Log.e("SettingManagementActivity", "onWaitingForCardSwipe(), 请刷卡或插入IC卡");
			appendInteractiveInfoAndShow("请刷卡或插入IC卡", 2);
		}

		public void onWaitingForDevice() {
			Log.e("SettingManagementActivity", "查找设备中...");
			appendInteractiveInfoAndShow("查找设备中...", 2);
		}

		public void onDevicePlugged() {
			Log.e("SettingManagementActivity", "刷卡器已插入手机");
			appendInteractiveInfoAndShow("刷卡器已插入手机", 2);
		}

		public void onDeviceUnplugged() {
			Log.e("SettingManagementActivity", "onDeviceUnplugged(),设备未连接或设备已拔出");
			appendInteractiveInfoAndShow("设备未连接或设备已拔出", 2);
		}

		public void onDecodeCompleted(String formatID, String ksn,
				String encTracks, int track1Length, int track2Length,
				int track3Length, String randomNumber, String maskedPAN,
				String pan, String expiryDate, String cardHolderName,
				String mac, int cardType, byte[] cardSeriNo, byte[] ic55Data) {
			Log.e("SettingManagementActivity", "onDecodeCompleted(), 刷/插卡返回数据");
		}

		public void onError(int errcode, String paramString) {
			appendInteractiveInfoAndShow("出错了！" + paramString, 2);
			Log.e("SettingManagementActivity", "onError(), errcode :" + errcode + " paramString :"
					+ paramString);
		}

		public void onDecodeError(DecodeResult paramDecodeResult) {
			appendInteractiveInfoAndShow("解码出错！", 2);
		}

		@Override
		public void onICResponse(int result, byte[] resuiltScript, byte[] data) {
			appendInteractiveInfoAndShow("IC响应", 2);
		}

		@Override
		public void EmvOperationWaitiing() {
			Log.e("SettingManagementActivity", "EmvOperationWaitiing(), IC卡已插入，请勿拔出   ");
			appendInteractiveInfoAndShow("正在读卡，请勿拔出...", 2);
		}

	}

	// Status callbacks from BLEF2FCmdTest shown as red status lines; onShowMessage reacts only to
	// two exact message strings and ignores all others.
	class ITCommunicationCallBack implements CommunicationListener {

		@Override
		public void onTimeout() {
			Log.e("SettingManagementActivity", "onTimeout()");
			appendInteractiveInfoAndShow("交易超时！", 2);
		}

		@Override
		public void onError(int code, String msg) {
			Log.e("SettingManagementActivity", "onError()");
			appendInteractiveInfoAndShow("交易出错！", 2);
		}

		@Override
		public void onWaitingcard() {
			Log.e("SettingManagementActivity", "onWaitingcard()");
			appendInteractiveInfoAndShow("请刷卡或者插卡", 2);
		}

		@Override
		public void onWaitingPin() {
			Log.e("SettingManagementActivity", "onWaitingPin()");
			appendInteractiveInfoAndShow("请输入密码", 2);
		}

		@Override
		public void onWaitingOper() {
			Log.e("SettingManagementActivity", "onWaitingOper()");
			appendInteractiveInfoAndShow("请刷卡", 2);
		}

		@Override
		public void onShowMessage(String msg) {
			Log.e("SettingManagementActivity", "onShowMessage(String msg), msg == " + msg);
			if ("失败，应答码:0E".equals(msg)) {
				appendInteractiveInfoAndShow("您取消了交易！", 2);
			} else if ("失败，应答码:0A".equals(msg)) {
				appendInteractiveInfoAndShow("交易失败，您取消了密码输入！", 2);
			}
		}

		@Override
		public void onICWaitingOper() {
			Log.e("SettingManagementActivity", "onICWaitingOper()");
			appendInteractiveInfoAndShow("IC卡以插入,请勿拔卡！", 2);
		}

	}
	/**
	 * 蓝牙相关设置
	 * 
	 */
	public class MfBluetoothImpl {

		/**
		 * The outer activity calls this private method, which access between nested classes
		 * allows.
		 */
		private BroadcastReceiver getDiscoveryReciever() {
			return discoveryReciever;
		}

		private boolean isConn = false;
		private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		private SettingManagementActivity settingManagementActivity;
		private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();
		private AlertDialog dialog;

		/**
		 * Registers this helper's receiver and sets the shared flag; onDestroy and the device
		 * chooser unregister it through getDiscoveryReciever.
		 */
		public MfBluetoothImpl(SettingManagementActivity context) {
			this.settingManagementActivity = context;
			IntentFilter i = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			context.registerReceiver(getDiscoveryReciever(), i);
			isRegistDeviceReciever = true;
		}
		
		private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (!ifAddressExist(device.getAddress())) {
						BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(
								device.getName() == null ? device.getAddress()
										: device.getName(),
								device.getAddress());
						getDiscoveredDevices().add(tempDevice);
					}
				}
			}
		};

		// 检测地址是否存在
		public boolean ifAddressExist(String addr) {
			boolean exist = false;
			for (BluetoothDeviceContext devcie : discoveredDevices) {
				if (addr.equals(devcie.deviceAddress)) {
					exist = true;
					break;
				}
			}
			return exist;
		}

		public List<BluetoothDeviceContext> getDiscoveredDevices() {
			return discoveredDevices;
		}

		/**
		 * 蓝牙搜索
		 */
		public void startDiscovery() {
			dialog = new AlertDialog.Builder(settingManagementActivity)
					.create();
			if (bluetoothAdapter.isEnabled()) {// 判断蓝牙是否开启
				// With isConn set the scan is skipped and connectM60bDevice reconnects to
				// deviceAddress.
				if (!isConn) {// 判断是否已经连接蓝牙设备，如果没有则搜索
					if (discoveredDevices != null) {
						discoveredDevices.clear();
					}
					bluetoothAdapter.startDiscovery();// 开始搜索
					dialog.setMessage(SettingManagementActivity.this.getResources()
							.getString(R.string.searching_devices));// 设置搜索蓝牙设备提示语
					dialog.setTitle("提示");// 设置标题
					showDialog();// 显示
					Log.e("SettingManagementActivity",
							"MfBluetoothImpl, startDiscovery(), " + "正在搜索蓝牙设备...");
					new Thread(new Runnable() {
						public void run() {
							try {
								// 搜索四秒
								Thread.sleep(4 * 1000);
							} catch (InterruptedException e) {
							} finally {
								// 搜索完成后自动停止搜索
								Log.e("SettingManagementActivity",
										"startDiscovery(), "
												+ "搜索完成，停止搜索...");
								bluetoothAdapter.cancelDiscovery();
							}
							// 选中地址初始化
							selectBtAddrToInit();
						}
					}).start();

				} else {
					new Thread(new Runnable() {
						public void run() {
							Log.e("SettingManagementActivity", "startDiscovery(), deviceAddress == "
											+ deviceAddress);
							connectM60bDevice();
						}
					}).start();
				}
			} else {
				dialog.setMessage("蓝牙未打开,请先打开蓝牙");
				dialog.setTitle("提示");
				showDialog();
				Log.e("SettingManagementActivity", "startDiscovery(), " + "蓝牙未打开");
			}

		}

		public void selectBtAddrToInit() {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					settingManagementActivity);// new alertDialog
			// 蓝牙名显示按钮数组
			String[] bluetoothName = new String[discoveredDevices.size()];
			int i = 0;
			for (BluetoothDeviceContext deviceContext : discoveredDevices) {// 初始化蓝牙名数组
				bluetoothName[i++] = deviceContext.deviceName;
				// A remembered deviceAddress found in the scan connects with no dialog.
				if (deviceAddress != null
						&& !deviceAddress.equals("")
						&& deviceAddress.equals(deviceContext.deviceAddress)) {
					new Thread(new Runnable() {
						public void run() {
							Log.e("SettingManagementActivity",
									"MfBluetoothImpl, selectBtAddrToInit(), "
											+ "deviceAddress == "
											+ deviceAddress);
							connectM60bDevice();
						}
					}).start();
					return;
				}
			}
			dialog.cancel();
			// 输出数组显示的内容
			if (discoveredDevices.size() == 0) {// 搜索不到时
				builder.setTitle("未找到蓝牙设备");
			} else {// 如果找到
				builder.setTitle("请选取已配对设备连接:");
				// 设置列表项的内容、样式和监听
				builder.setSingleChoiceItems(bluetoothName, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The pick sets the shared deviceAddress and deviceName before
								// connectM60bDevice reads them.
								deviceAddress = discoveredDevices.get(which).deviceAddress;
								deviceName = discoveredDevices.get(which).deviceName;
								new Thread(new Runnable() {
									public void run() {
										connectM60bDevice();
									}
								}).start();
							}
						});
			}
			settingManagementActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// 显示弹出窗口
						builder.show();
					} catch (WindowManager.BadTokenException e) {
						System.out.println(e.getMessage());
					}
				}
			});
		}

		private void showDialog() {
			settingManagementActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (dialog != null) {
							dialog.show();
						}
					} catch (WindowManager.BadTokenException e) {
						System.out.println(e.getMessage());
					}
				}
			});
		}
	}

}
