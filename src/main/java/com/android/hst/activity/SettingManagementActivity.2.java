package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.hst.common.BitmapUtils;
import com.android.yishua.R;
import com.mf.mpos.pub.Controler;

/**
 * 个人设置的所有事件
 */
@SuppressLint({ "HandlerLeak", "SdCardPath" }) public class SettingManagementActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, TimePicker.OnTimeChangedListener {

	private Button backBtn;

	private Button commitBtn;

	private Button nextBtn;

	private Button lastBtn;

	private EditText accountNameEdit;

	private EditText bankAccountNoEdit;

	private EditText accountBankEdit;

	private Spinner accountTypeSpinner;

	private static String[] accountTypes;

	private Spinner industryTypeSpinner;

	private static String[] industryTypes;

	private EditText merchantNameEdit;

	private EditText businessAddressEdit;

	private Spinner busStartTimeSpinner;

	private Spinner busEndTimeEditSpinner;

	private static String[] hourTime;

	private EditText maxTransAmountEdit;

	private Spinner merchantTypeSpinner;

	private static String[] merchantTypes;

	private static ImageView bankCardPhoto;

	protected static Bitmap bankCardBitmap;

	////系统绑定相关变量
	//1.绑定银行账户界面
	private static String accountName = "";
	private static String bankAccountNo = "";
	private static String accountBank = "";

	//2.填写商户信息界面
	private static String merchantName = "";
	private static String businessAddress = "";
	private static String maxTradeAmount = "";

	////系统当前界面标识
	//（2）绑定银行账户界面（3）填写商户信息界面
	private static int stepTag = 0;

	//图片标识
	private static int addPicture = 1;

	//开始营业时间和结束营业时间
	private int start_hour_id, end_hour_id;

	private SQLiteDatabase database;

	private String DATABASE_PATH;

	private Spinner provinceSpinner, citySpinner;

	private static int provincePosition = 0;

	private static int cityPosition = 0;

	private static boolean isRegistDeviceReciever = false;

	public static BluetoothImpl bluetoothTools;

	public static MfBluetoothImpl mfBluetoothTools;

	// Records the chosen city index in the static cityPosition, so it survives leaving and
	// re-entering the merchant screen.
	class SelectCity implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Log.e("SettingManagementActivity", "SelectCity,onItemSelected");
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

	// Stores the chosen province index and rebuilds the city list for that province.
	class SelectProvince implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Log.e("SettingManagementActivity", "SelectProvince,onItemSelected");
			pro_id = position;
			provincePosition = position;
			String province = parent.getItemAtPosition(position).toString();
			// 省份变化后重新加载城市列表
			citySpinner.setAdapter(getAdapter());
			Log.e("SettingManagementActivity", "SelectProvince,onItemSelected, province == " + province);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	// Stores the chosen opening-hour index, which initMerchantInformation uses to restore the
	// selection.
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

	@Override
	protected void onStop() {
		super.onStop();
		PosApplication.dialogToastDismiss(settingManagementActivity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("SettingManagementActivity", "onDestroy()");
		// The reader is disconnected only while a connection is up, so destroying the activity
		// with no reader attached does nothing here.
		if (Controler.posConnected()) {
			Controler.disconnectPos();
		}
		if (bluetoothTools != null) {
			bluetoothTools.disconnect();
			if (bluetoothTools.getDiscoveryReciever() != null) {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered, so the shared flag is checked first and cleared right after.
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
		// Clearing the static instance keeps this destroyed activity from being held alive through
		// the class.
		settingManagementActivity = null;
		// The shared converted bitmap is recycled once and then nulled, so a later destroy skips
		// it instead of recycling it twice.
		if (BitmapUtils.convertedBitmap != null) {
			if (!BitmapUtils.convertedBitmap.isRecycled()) {
				BitmapUtils.convertedBitmap.recycle();
				BitmapUtils.convertedBitmap = null;
			}
		}
	}

	// Shows the bank account step (stepTag 2) and fills its fields from the static values kept
	// between steps.
	private void initBankAccount() {
		stepTag = 2;
		// setContentView replaces the whole view tree, so every view field below must be looked up
		// again from the new layout.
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
		// The bank name is restored only when it is non-empty and not the placeholder text from
		// account_bank_text.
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
		
		// Shows the bank card photo picked earlier, if there is one.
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
				// Sets picture marker 4 before the picker opens. The field starts at 1.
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
		// Shows the merchant information step (stepTag 3) and restores the fields kept from
		// earlier visits.
		stepTag = 3;
		setContentView(R.layout.fill_in_merchant_information_layout);
		merchantNameEdit = (EditText) findViewById(R.id.merchant_name_id);
		businessAddressEdit = (EditText) findViewById(R.id.business_address_id);
		busStartTimeSpinner = (Spinner) findViewById(R.id.busStartTime_id);
		busEndTimeEditSpinner = (Spinner) findViewById(R.id.busEndTime_id);
		hourTime = new String[] { "00:00", "01:00", "02:00", "03:00", "04:00",
				"05:00", "06:00", "07:00", "08:00", "09:00", "10:00", "11:00",
				"12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00",
				"19:00", "20:00", "21:00", "22:00", "23:00", "24:00" };

		//开始营业时间
		busStartTimeSpinner.setAdapter(new ArrayAdapter<String>(this,
				R.layout.trade_type_item_spinner, hourTime));
		busStartTimeSpinner.setOnItemSelectedListener(new SelectStartHour());
		// The listener is attached before the selection is restored, so start_hour_id is written
		// back with the same index. Index n maps to hour n, e.g. 9 is "09:00" and 24 is "24:00".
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

		// The back and previous buttons are looked up again because the views from the bank
		// account layout are gone after setContentView.
		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		lastBtn = (Button) findViewById(R.id.last_id);
		lastBtn.setOnClickListener(this);
		commitBtn = (Button) findViewById(R.id.commit_id);
		commitBtn.setOnClickListener(this);

		// An empty stored value leaves the field's default text and colour unchanged.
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
 
		// The path is assigned before the database is opened on the next line, so this order must
		// stay.
		DATABASE_PATH = getFilesDir() + "/dictionary";
		//打开数据库
		database = openDatabase();
		
		//开通省市弹出框
		provinceSpinner = (Spinner) findViewById(R.id.provinces_id);
		ArrayAdapter<String> pro_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getProSet());
		provinceSpinner.setAdapter(pro_adapter);
		provinceSpinner.setOnItemSelectedListener(new SelectProvince());
		// provincePosition is static, so a reopened screen shows the last chosen province.
		provinceSpinner.setSelection(provincePosition, true);

		//CITY ADAPTER SET
		citySpinner = (Spinner) findViewById(R.id.city_id);
		citySpinner.setOnItemSelectedListener(new SelectCity());
		citySpinner.setAdapter(getAdapter());
		// The city adapter is set before cityPosition is restored, because setSelection needs a
		// list to index into.
		citySpinner.setSelection(cityPosition, true);
	}

	// This holds the live instance while the activity exists. onDestroy resets it to null.
	public static SettingManagementActivity settingManagementActivity;

}
