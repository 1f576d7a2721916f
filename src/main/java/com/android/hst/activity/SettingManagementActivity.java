package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import com.android.hst.common.UpdateManager;
import com.android.hst.controller.ME11DeviceController;
import com.android.hst.resources.BluetoothDeviceContext;
import com.android.itron.BLEF2FCmdTest;
import com.android.yishua.R;
import com.imagpay.BluetoothBean;
import com.imagpay.BluetoothHandler;
import com.imagpay.Settings;
import com.imagpay.ble.BleHandler;
import com.imagpay.enums.BluetoothType;
import com.imagpay.spp.SppHandler;
import com.itron.cswiper4.CSwiper;
import com.mf.mpos.pub.CommEnum;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * The anonymous UiHandler keeps a reference to this activity; HandlerLeak silences lint's warning
 * about that.
 */
@SuppressLint( { "HandlerLeak", "SdCardPath" })
public class SettingManagementActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener, TimePicker.OnTimeChangedListener {

	public static Handler UiHandler;
	private static final String TAG = "SettingManagementActivity";
	private static final String ME11_DRIVER_NAME = "com.newland.me.ME11Driver";
	private Context context;
	protected static Bitmap idFrontBitmap;
	protected static Bitmap idBackBitmap;
	protected static Bitmap personalBitmap;
	protected static Bitmap bankCardBitmap;
	private static boolean isOpenMer = false;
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
	private Intent intent;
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
	private static String accountName = "";
	private static String bankAccountNo = "";
	private static String accountBank = "";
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
	private static Uri withdrawalPhotoUri;
	private static ImageView bankCardPhoto;
	private static String idFrontPicture = "";
	private static String idBackPicture = "";
	private static String personalPicture = "";
	private static String bankCardPicture = "";
	private static String terminalEquipmentHaveBindingPrompt = "";
	public static String deviceName = "";
	private static String deviceAddress = "";
	private BitmapFactory.Options options;
	private PosApplication posApp;
	private static String[] accountTypes;
	private static String[] merchantTypes;
	private static String[] industryTypes;
	private static String[] hourTime;
	private static String[] devicesTypeArray = { "蓝牙-ME30(新大陆)",
			"蓝牙-M60B(魔方)", "音频-ME11(新大陆)", "音频-M60A(魔方)", "蓝牙-I21B(艾创)",
			"音频-I21(艾创)", "imixpay-BL(中磁)" };
	// 0 while the settings menu layout is shown, 1 while the person information layout is shown.
	private static int stepTag = 0;

	// Tells which slot a picked picture fills: 1 for ID front, 2 for ID back, 3 for the personal
	// photo.
	private static int addPicture = 1;

	public static Timer time1;
	private static BluetoothBean bluetoothBean;
	// Holds the most recently created instance; onCreate overwrites it on each creation.
	public static SettingManagementActivity settingManagementActivity;
	public static BluetoothImpl bluetoothTools;
	public static MfBluetoothImpl mfBluetoothTools;

	// Message codes for UiHandler's "what" field. They must stay distinct, because the handler
	// switches on them.
	public static final int ToastShow = 0x0001;
	public static final int TerminalToast = 0x0002;
	public static final int DialogToast = 0x0003;
	public static final int UpdateAppToast = 0x0004;
	public static final int MemoryRecycle = 0x0005;

	public static int selectedHour = 0;
	public static int selectedMinute = 0;

	private final String DATABASE_FILENAME = "province_city.db";
	private static final int Black = 0x0001; 
	private static final int Red = 0x0002;
	private static final int Blue = 0x0003;
	private static final int GREEN = 0x0004;
	private int pro_id;
	private int start_hour_id = 0;
	private int end_hour_id = 0;
	private String DATABASE_PATH = "";

	private SQLiteDatabase database;
	private List<String> proset = new ArrayList<String>();
	private List<String> citset = new ArrayList<String>();

	private AlertDialog dialogToast;

	private static boolean isTerminalEquipmentBinding = false;
	private static boolean isConnectedDevice = false;
	private static int provincePosition = 0;
	private static int cityPosition = 0;
	private static String photoName = "pos_withdrawal_photo.jpg";

	/** 可请求码，用于调用其他Activity返回结果 */
	private static final int REQUEST_ENABLE = 11;
	private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();		
	
	private static boolean isConnected = false;
	private static boolean isRegistDeviceReciever = false;

	public static int tag = 1;
	private static int selectedItem = 0;

	private ITCommunicationCallBack listenerCallBack = new ITCommunicationCallBack();
	private Dialog connectionTypeDialog;
	private SharedPreferences connectedModeConfig = null;

	private BleHandler _ble;
	private BluetoothHandler _blue;
	private SppHandler _spp;
	private BluetoothType _type;
	private Settings settings;
	private CSwiper cSwiperController;
	private CSwiperListener cSwiperListener;
	private ME11DeviceController controller;

	// The stored int is an ordinal of CommEnum.CONNECTMODE, with AUDIO as the default when the key
	// is absent. Reordering that enum changes what saved values mean, and a stored value outside
	// values() throws ArrayIndexOutOfBoundsException.
	private CommEnum.CONNECTMODE getMode() { 
		int connectmode = connectedModeConfig.getInt("CONNECTMODE",
				CommEnum.CONNECTMODE.AUDIO.ordinal());
		CommEnum.CONNECTMODE mode = CommEnum.CONNECTMODE.values()[connectmode];
		return mode;
	}

	private int getcsid() {
		int connectmode = connectedModeConfig.getInt("CSID", 0);
		return connectmode;

	}
	private BLEF2FCmdTest commandtest;
	private String imagePath = "";// 图片路径
	private static final int REQ_CODE_CAMERA = 12;
	private static final int REQ_CODE_PICTURE = 13;
	// Field initializers run before onCreate, so this uses photoName as it stands when the
	// instance is built. On the first instance that is the default name; later instances get the
	// timestamped name set by the previous onCreate, because photoName is static.
	private File imageFile = new File(Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ photoName);
	// This Uri is fixed at construction together with imageFile and does not follow later changes
	// to photoName.
	private Uri imageUri = Uri.fromFile(imageFile);
	private String newString = "";

	// 搜索到蓝牙设备时，将未记录的设备加入列表
	private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {

		// An unnamed device is listed under its address, so the list never holds a null name.
		@Override
		public void onReceive(Context context, Intent intent) {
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

	private List<BluetoothBean> ZC_devices = new LinkedList<BluetoothBean>();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while this screen is in front.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		posApp = (PosApplication) getApplication();

		Intent intent = getIntent();
		// "openMer" chooses the person information form instead of the settings menu; it defaults
		// to the menu.
		isOpenMer = intent.getBooleanExtra("openMer", false);
		Log.e(TAG, "onCreate(), isOpenMer 1 == " + isOpenMer);

		// "hh" is a 12-hour field, so 3 a.m. and 3 p.m. on the same day give the same name. The
		// result is 8 date digits, an underscore, 6 time digits, then the suffix.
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
		// These fields are static and outlive the previous instance, so they are cleared on every
		// creation. The static bitmaps are not cleared here; they carry over and are shown again
		// below.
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

		// Only one layout is inflated. Views that belong to the other layout stay null in this
		// instance, so the two branches must not touch each other's views.
		if (isOpenMer) {
			initPersonInformation();
		} else {
			setContentView(R.layout.setting_management_layout);
			titleText = (TextView) findViewById(R.id.open_merchant_id);
			titleText.setOnClickListener(this);
			manager = new UpdateManager(this);

			// 检查更新
			checkUpdateText = (TextView) findViewById(R.id.check_update_text);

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
			titleText.setEnabled(false);
			mobileGatheringMenu.setOnClickListener(this);
			mobileGatheringMenu.setOnTouchListener(this);
			// Opening the menu resets the photo slot and step, so a later form starts from the ID
			// front slot.
			addPicture = 1;
			stepTag = 0;
		}

		Log.e(TAG, "onCreate(), idFrontBitmap == " + idFrontBitmap);
		Log.e(TAG, "onCreate(), idBackBitmap == " + idBackBitmap);
		Log.e(TAG, "onCreate(), personalBitmap == " + personalBitmap);
		Log.e(TAG, "onCreate(), bankCardBitmap == " + bankCardBitmap);

		// The static photo ImageViews and the picture TextViews are bound only in
		// initPersonInformation. The string forms are re-encoded from the bitmaps on each
		// creation.
		if (idFrontBitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(),
					idFrontBitmap);
			idFrontPhoto.setBackgroundDrawable(bd);
			idFrontPictureText.setVisibility(View.GONE);
			idFrontPicture = bitmaptoString(idFrontBitmap);
		}
		if (idBackBitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(), idBackBitmap);
			idBackPhoto.setBackgroundDrawable(bd);
			idBackPictureText.setVisibility(View.GONE);
			idBackPicture = bitmaptoString(idBackBitmap);
		}
		if (personalBitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(),
					personalBitmap);
			personalPhoto.setBackgroundDrawable(bd);
			personalPictureText.setVisibility(View.GONE);
			personalPicture = bitmaptoString(personalBitmap);
		}
		// The bank card slot has no placeholder text to hide, unlike the three slots above.
		if (bankCardBitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(),
					bankCardBitmap);
			bankCardPhoto.setBackgroundDrawable(bd);
			bankCardPicture = bitmaptoString(bankCardBitmap);
		}
		{// 连接设备
			listenerCallBack = new ITCommunicationCallBack();
			commandtest = new BLEF2FCmdTest(context, listenerCallBack);
		}
		{
			dialogToast = new AlertDialog.Builder(this).create();
			initZcDevice(settingManagementActivity);			
		}

		// UiHandler is static and replaced on every onCreate, so messages sent from elsewhere
		// always reach the newest instance. Senders set the static ToastString before sending,
		// because the handler reads it when the message runs, not when it is sent.
		UiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 此方法在ui线程运行
				switch (msg.what) {
				// Closes any prompt that DialogToast opened, then shows ToastString briefly.
				case SettingManagementActivity.ToastShow:
					dialogToast.dismiss();
					dialogToast.cancel();
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT)
							.show();
					break;
				// The serial number field is filled only when terminalSerialNumber is neither null
				// nor empty. Otherwise the field keeps its current text.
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
					}
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT)
							.show();
					break;
				// One AlertDialog is reused for every prompt, so a new message replaces the text
				// of any prompt already showing.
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

	// Sets stepTag to 1 and inflates the form. Values kept in static fields from an earlier visit
	// are copied back into the new views.
	private void initPersonInformation() {
		stepTag = 1;
		setContentView(R.layout.person_information_layout);

		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);

		nameEdit = (EditText) findViewById(R.id.name_edit);
		nameEdit.setOnClickListener(this);
		nameEdit.setOnTouchListener(this);

		IdEdit = (EditText) findViewById(R.id.id_edit);
		emailEdit = (EditText) findViewById(R.id.email_id);

		terminalSerialNumberEdit = (EditText) findViewById(R.id.terminal_serial_number_edit);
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

		// Comparing from the literal side avoids a NullPointerException if a field is null.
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

		RelativeLayout selectFrontPhoto = (RelativeLayout) findViewById(R.id.select_front_photo_layout);
		selectFrontPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The slot must be recorded before getPicture, so the picture that comes back is
				// put in the right place.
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

}
