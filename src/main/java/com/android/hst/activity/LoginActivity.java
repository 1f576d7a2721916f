/*
 * Runs the sign-in screen: it collects a user name, phone number and password, checks them
 * locally, posts them as a form on a background thread, and copies the JSON reply into static
 * fields that other screens read (PosApplication, MerchantInformationActivity,
 * TerminalInformationListAdapter). Results reach the UI only as UiHandler messages: ToastShow
 * reports an outcome, and the SELECT_DEVICES_* codes open a terminal picker. The chosen entry
 * fills PosApplication's terminal, server and device fields before MainMenuActivity starts.
 * Remembered-account state is stored in the "MPOS_SharedPreferences" file. onCreate reads it, and
 * the remember toggle, a successful login and onDestroy write it. onCreate must run before
 * anything posts to UiHandler, because it creates the handler.
 */
package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.adapter.TerminalInformationListAdapter;
import com.android.hst.common.UpdateManager;
import com.android.yishua.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 登录主界面
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Disabled when a login click starts; re-enabled at the end of every UiHandler message, in
	 * onResume and at the end of a completed login request.
	 */
	private Button loginBtn;

	private TextView forgotPasswordText, shuaText, registerText;

	private Context loginContext;

	/**
	 * Static, so other classes can reach the same preferences file that
	 * PosApplication.merchantInformationPrefers also opens in onCreate.
	 */
	public static SharedPreferences loginPrefers;

	public static SharedPreferences.Editor loginEditor;

	/**
	 * UiHandler code that shows the modal "logging in, please wait" dialog.
	 */
	public static final int DialogToast = 2;

	private EditText userNameEdit, accountEdit, pwEdit;

	/**
	 * Text shown by the next ToastShow message; callers set it right before sending, so the last
	 * write before the handler runs wins.
	 */
	public static String ToastString;

	/**
	 * UiHandler code that closes the progress dialog, shows ToastString and clears isLogging.
	 */
	public static final int ToastShow = 1;

	/**
	 * Filled from the "loginHisInfo" object of a successful reply and left unchanged when that
	 * object or its keys are absent.
	 */
	public static String lastLoginTime, lastLoginIP;

	/**
	 * Sent by login when the first terminal entry has a non-empty label; opens a picker labelled
	 * with bluetoothNames.
	 */
	private static final int SELECT_DEVICES_BLUETOOTH_NAME = 3;

	/**
	 * Opens a picker labelled with terminal numbers; the choice is handled the same way as in the
	 * bluetooth-name picker.
	 */
	private static final int SELECT_DEVICES_TERMINAL = 4;

	/**
	 * Sent when the first terminal entry has neither a label nor a terminal number; the handler
	 * only logs it.
	 */
	private static final int SELECT_DEVICES_TYPE = 5;

	/**
	 * Makes the handler call manager.checkUpdate(1); manager is only created in onCreate when a
	 * version query was requested.
	 */
	public static final int UpdateAppToast = 6;

	/**
	 * Set in onCreate and cleared in onDestroy; the handler checks it before building dialogs or
	 * starting screens.
	 */
	public static LoginActivity loginActivity;

	/**
	 * Built in onCreate on the main thread, so messages sent from the login worker thread run
	 * their UI work there.
	 */
	public static Handler UiHandler;

	public static String languageFlag = null;

	/**
	 * Account details from the last successful login reply; each keeps its previous value when the
	 * reply omits its key.
	 */
	public static String enabled = "", merchantName = "", serNo = "", terName = "", bluetoothName = "", accountName = "", bankCardNo = "", accountBank = "", industry = "";

	public static String province = "", city = "", address = "", agentNo = "", realName = "", email = "", merchantType = "";

	private static final String USER_NAME = "userName";

	/**
	 * Terminal number per terInfoList entry; an entry without "terNo" leaves a null slot.
	 */
	public static String terminalNoArray[];

	/**
	 * Picker label per terInfoList entry: the entry's bluetooth name, or else its terminal number.
	 */
	public static String[] bluetoothNames;

	/**
	 * Labels of the manual device picker; the position picked maps to a type code in
	 * selecteDeviceType.
	 */
	private static String[] DevicesType = { "蓝牙-ME30(新大陆)", "蓝牙-M60B(魔方)", "音频-ME11(新大陆)", "音频-M60A(魔方)", "蓝牙-I21B(艾创)",
			"音频-I21(艾创)", "imixpay-BL(中磁)" };

	public static int countriesListItem = 0;

	/**
	 * Connection mode per terInfoList entry: the reply's "connetMode" text, "" when it is empty,
	 * null when the key is absent.
	 */
	public static String connetModeArray[];

	/**
	 * Device type per terInfoList entry, "" when the entry has no "type"; index-aligned with the
	 * arrays above.
	 */
	private ArrayList<String> devicesTypeArray = new ArrayList<String>();

	/**
	 * Stops a second login thread from starting while one is marked as running; cleared by
	 * ToastShow, onCreate and onResume.
	 */
	private static boolean isLogging = false;

	/**
	 * Set when a successful login uses a phone number different from the one loaded from
	 * preferences.
	 */
	public static boolean isSwitchToAnotherUser = false;

	private static final String TAG = "LoginActivity";

	/**
	 * Always false here, so the log calls guarded by it never run.
	 */
	private static boolean isLogCat = false;

	private static final String PASSWORD_KEY = "password";

	private static final String PHONE_NUMBER = "phoneNo";

	/**
	 * Host and port per terInfoList entry, read by both pickers with the index the user chose.
	 */
	private ArrayList<ServerHost> serverHost = new ArrayList<ServerHost>();

	private static final String Selected_Remember_Account = "SelectedRememberAccount";

	/**
	 * Mirrors the Selected_Remember_Account preference; decides in onDestroy whether the typed
	 * name and phone are kept.
	 */
	private static boolean isSelectedRememberAccount = false;

	private ImageView rememberAccount;

	/**
	 * Rebuilt on each successful login and handed to TerminalInformationListAdapter by reference.
	 */
	private static ArrayList<PosApplication.TerminalInformation> terminalInformationList = new ArrayList<PosApplication.TerminalInformation>();

	private UpdateManager manager;

	/**
	 * Server address for one terminal entry; both fields stay "" when the reply has no "host" or
	 * "port".
	 */
	public class ServerHost {
		String serverIpAddress = "";

		String serverPort = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/** 调用父类的onCreate() */
		super.onCreate(savedInstanceState);

		// Handler code and dialogs use this static reference as their context, so it must be set
		// before anything can send a message.
		loginActivity = this;

		/** 记录当前的上下文 */
		loginContext = this;

		// Prefs are opened before initUserNameLoginView, which reads the PosApplication values
		// loaded from them below.
		loginPrefers = getSharedPreferences("MPOS_SharedPreferences", Context.MODE_PRIVATE);
		loginEditor = loginPrefers.edit();

		PosApplication.merchantInformationPrefers = getSharedPreferences("MPOS_SharedPreferences", Context.MODE_PRIVATE);
		PosApplication.merchantInformationEditor = PosApplication.merchantInformationPrefers.edit();

		// Missing keys load as "", which initUserNameLoginView treats as "show the hint text".
		PosApplication.userName = loginPrefers.getString(USER_NAME, "");
		PosApplication.phoneNumber = loginPrefers.getString(PHONE_NUMBER, "");
		PosApplication.password = loginPrefers.getString(PASSWORD_KEY, "");
		// Reads the stored password into memory and then deletes the key from the preferences
		// file.
		loginEditor.remove(PASSWORD_KEY);
		loginEditor.commit();
		isSelectedRememberAccount = loginPrefers.getBoolean(Selected_Remember_Account, false);
		/** 设置主屏布局 */
		initUserNameLoginView();

		isLogging = false;

		isSwitchToAnotherUser = false;

		// A version query is made only once: the flag is cleared right after, so recreating this
		// screen does not query again.
		if (PosApplication.isQueryVersionInformation) {

			manager = new UpdateManager(this);

			manager.queryVersionInfo(1, loginActivity);

		}

		PosApplication.isQueryVersionInformation = false;

		// Clears photos held by SettingManagementActivity so a later user does not see the
		// previous user's images.
		SettingManagementActivity.idFrontBitmap = null;
		SettingManagementActivity.idBackBitmap = null;
		SettingManagementActivity.personalBitmap = null;
		SettingManagementActivity.bankCardBitmap = null;

		UiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Whatever case runs, the button is re-enabled after the switch, so each message
				// ends any disabled state.
				switch (msg.what) {

				case DialogToast:
					PosApplication.dialogToast(loginActivity, "", "正在登录，请稍后...");

					break;

				// Clearing isLogging here lets the next click start a new login thread.
				case ToastShow:

					PosApplication.dialogToastDismiss(loginActivity);

					Toast.makeText(loginContext, ToastString, Toast.LENGTH_SHORT).show();

					isLogging = false;
					break;

				case UpdateAppToast:

					manager.checkUpdate(1);

					break;

				case SELECT_DEVICES_TYPE:

					Log.e(TAG, "case SELECT_DEVICES_TYPE:");

					break;

				// A successful login sends this code only when terInfoList is non-empty and its
				// first entry has a label.
				case SELECT_DEVICES_BLUETOOTH_NAME:

					isLogging = false;

					// With no labels to show, the user is sent to the settings screen with
					// "openMer" set instead of a picker.
					if (loginActivity != null && bluetoothNames != null && bluetoothNames.length > 0) {

						AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);
						builder.setTitle("请选择设备");
						builder.setSingleChoiceItems(bluetoothNames, -1, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface d, int which) {
								Log.e(TAG, "case SELECT_DEVICES_BLUETOOTH_NAME: which == " + which);

								Log.e(TAG, "case SELECT_DEVICES_BLUETOOTH_NAME: terminalNoArray.length == " + terminalNoArray.length);

								d.dismiss();

								// "which" indexes bluetoothNames, terminalNoArray,
								// connetModeArray, serverHost and devicesTypeArray alike, since
								// login filled one slot per entry.
								bluetoothName = bluetoothNames[which];

								if (terminalNoArray != null) {

									if (which < terminalNoArray.length) {

										PosApplication.terminalNo = terminalNoArray[which];

									}
								}

								PosApplication.serverIpAddress = serverHost.get(which).serverIpAddress;

								PosApplication.serverPort = serverHost.get(which).serverPort;

								Log.e(TAG, "case SELECT_DEVICES_BLUETOOTH_NAME: PosApplication.serverIpAddress == " + PosApplication.serverIpAddress);

								Log.e(TAG, "case SELECT_DEVICES_BLUETOOTH_NAME: connetModeArray[which] == " + connetModeArray[which]);

								// Maps the reply's mode text to 0 for bluetooth and 1 for audio;
								// any other text, empty or null gives -1.
								if ("blueTooth".equals(connetModeArray[which])) {

									PosApplication.meansOfConnectingDevices = 0;

								} else if ("audio".equals(connetModeArray[which])) {

									PosApplication.meansOfConnectingDevices = 1;

								} else {

									PosApplication.meansOfConnectingDevices = -1;

								}

								PosApplication.deviceType = devicesTypeArray.get(which);

								Log.e(TAG, "case SELECT_DEVICES_BLUETOOTH_NAME: PosApplication.meansOfConnectingDevices == " + PosApplication.meansOfConnectingDevices);

								Log.e(TAG, "case SELECT_DEVICES_BLUETOOTH_NAME: PosApplication.deviceType == " + PosApplication.deviceType);

								// Goes straight to the main menu only when both mode and type are
								// known; an entry missing either makes the user pick the device
								// type by hand.
								if (connetModeArray[which] != null && !"".equals(connetModeArray[which]) && !"".equals(PosApplication.deviceType)) {

									startActivity(new Intent(LoginActivity.this, MainMenuActivity.class));

									finish();

								} else {

									selecteDeviceType();

								}
							}
						});
						builder.create().show();

					} else {

						if (loginActivity != null) {

							Intent intent = new Intent();
							intent.putExtra("openMer", true);
							intent.setClass(LoginActivity.this, SettingManagementActivity.class);
							startActivity(intent);
							finish();

						}
					}
					break;

				// Same flow as the bluetooth-name case, but the list shows terminal numbers and
				// the terminal number is always taken from the chosen slot.
				case SELECT_DEVICES_TERMINAL:

					if (isLogCat)
						Log.e(TAG, "case SELECT_DEVICES_TERMINAL: terminalNoArray.length == " + terminalNoArray.length);

					if (loginActivity != null && terminalNoArray != null && terminalNoArray.length > 0) {

						AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);
						builder.setTitle("请选择设备");
						builder.setSingleChoiceItems(terminalNoArray, -1, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface d, int which) {
								Log.e(TAG, "case SELECT_DEVICES_TERMINAL: which == " + which);

								d.dismiss();

								PosApplication.terminalNo = terminalNoArray[which];

								PosApplication.serverIpAddress = serverHost.get(which).serverIpAddress;

								PosApplication.serverPort = serverHost.get(which).serverPort;

								Log.e(TAG, "case SELECT_DEVICES_TERMINAL: PosApplication.serverIpAddress == " + PosApplication.serverIpAddress);

								Log.e(TAG, "case SELECT_DEVICES_TERMINAL: connetModeArray[which] == " + connetModeArray[which]);

								if ("blueTooth".equals(connetModeArray[which])) {

									PosApplication.meansOfConnectingDevices = 0;

								} else if ("audio".equals(connetModeArray[which])) {

									PosApplication.meansOfConnectingDevices = 1;

								} else {

									PosApplication.meansOfConnectingDevices = -1;

								}

								PosApplication.deviceType = devicesTypeArray.get(which);

								Log.e(TAG, "case SELECT_DEVICES_TERMINAL: PosApplication.meansOfConnectingDevices == " + PosApplication.meansOfConnectingDevices);

								Log.e(TAG, "case SELECT_DEVICES_TERMINAL: PosApplication.deviceType == " + PosApplication.deviceType);

								if (connetModeArray[which] != null && !"".equals(connetModeArray[which]) && !"".equals(PosApplication.deviceType)) {

									startActivity(new Intent(LoginActivity.this, MainMenuActivity.class));

									finish();

								} else {

									selecteDeviceType();
								}
							}
						});
						builder.create().show();

					} else {

						if (loginActivity != null) {

							Intent intent = new Intent();
							intent.putExtra("openMer", true);
							intent.setClass(LoginActivity.this, SettingManagementActivity.class);
							startActivity(intent);
							finish();
						}
					}
					break;

				default:
					break;
				}

				loginBtn.setEnabled(true);
			}
		};
	}

	/**
	 * Shows the fixed list of supported readers and stores the type code and connection mode for
	 * the one picked, then opens the main menu. Example: picking position 2 sets deviceType to
	 * "ME11" and meansOfConnectingDevices to 1.
	 */
	private void selecteDeviceType() {

		DevicesType = new String[] { "蓝牙-ME30(新大陆)", "蓝牙-M60B(魔方)", "音频-ME11(新大陆)", "音频-M60A(魔方)", "蓝牙-I21B(艾创)", "音频-I21(艾创)",
				"imixpay-BL(中磁)" };

		if (loginActivity != null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);
			builder.setTitle("请选择设备");
			builder.setSingleChoiceItems(DevicesType, -1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface d, int which) {

					Log.e(TAG, "case SELECT_DEVICES_TERMINAL: which == " + which);

					d.dismiss();

					// Positions follow DevicesType order; a position outside 0 to 6 leaves
					// deviceType unchanged.
					switch (which) {

					case 0:
						PosApplication.deviceType = "ME30";
						break;

					case 1:
						PosApplication.deviceType = "M60B";
						break;

					case 2:
						PosApplication.deviceType = "ME11";
						break;

					case 3:
						PosApplication.deviceType = "M60A";
						break;

					case 4:
						PosApplication.deviceType = "I21B";
						break;

					case 5:
						PosApplication.deviceType = "I21";
						break;

					case 6:
						PosApplication.deviceType = "imixpay-BL";
						break;

					default:

						break;
					}

					// 蓝牙设备为0，其余为音频
					if (0 == which || 1 == which || 4 == which || 6 == which) {

						PosApplication.meansOfConnectingDevices = 0;

					} else {

						PosApplication.meansOfConnectingDevices = 1;

					}

					Log.e(TAG, "case SELECT_DEVICES_TERMINAL: PosApplication.meansOfConnectingDevices == " + PosApplication.meansOfConnectingDevices);

					Log.e(TAG, "case SELECT_DEVICES_TERMINAL: PosApplication.deviceType == " + PosApplication.deviceType);

					startActivity(new Intent(LoginActivity.this, MainMenuActivity.class));

					finish();

				}
			});
			builder.create().show();

		} else {

			if (loginActivity != null) {

				Intent intent = new Intent();
				intent.putExtra("openMer", true);
				intent.setClass(LoginActivity.this, SettingManagementActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Inflates the layout and routes clicks and touches of every input and link to this activity's
	 * onClick and onTouch, then fills the name and phone fields from remembered values or grey
	 * hint text.
	 */
	private void initUserNameLoginView() {
		setContentView(R.layout.login_layout);

		loginBtn = (Button) findViewById(R.id.login_id);

		registerText = (TextView) findViewById(R.id.register_text);

		forgotPasswordText = (TextView) findViewById(R.id.forgot_password_id);

		forgotPasswordText.setOnClickListener(this);

		forgotPasswordText.setOnTouchListener(this);

		shuaText = (TextView) findViewById(R.id.shua_text_id);

		shuaText.setOnClickListener(this);

		shuaText.setOnTouchListener(this);

		accountEdit = (EditText) findViewById(R.id.user_accounts);

		pwEdit = (EditText) findViewById(R.id.user_pw);

		rememberAccount = (ImageView) findViewById(R.id.remember_account_id);

		rememberAccount.setOnClickListener(this);

		userNameEdit = (EditText) findViewById(R.id.user_name);
		userNameEdit.setOnClickListener(this);
		userNameEdit.setOnTouchListener(this);

		accountEdit.setOnClickListener(this);
		accountEdit.setOnTouchListener(this);

		pwEdit.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		registerText.setOnClickListener(this);
		registerText.setOnTouchListener(this);

		pwEdit.setOnTouchListener(this);

		if (isLogCat) {
			Log.e(TAG, "isSelectedRememberAccount == " + isSelectedRememberAccount);
		}

		// Prefills only when remembering is on and a real name (not the hint text) was stored; the
		// stored phone number is shown alongside it.
		if (isSelectedRememberAccount && !"".equals(PosApplication.userName) && !PosApplication.userName.equals(getResources().getString(R.string.enter_your_user_name))) {

			userNameEdit.setText(PosApplication.userName);
			accountEdit.setText(PosApplication.phoneNumber);

			userNameEdit.setTextColor(getResources().getColor(R.color.black));
			accountEdit.setTextColor(getResources().getColor(R.color.black));

			rememberAccount.setBackgroundResource(R.drawable.select_icon);

		} else if ("".equals(PosApplication.userName)) {

			userNameEdit.setText(getResources().getString(R.string.enter_your_user_name));

			userNameEdit.setTextColor(getResources().getColor(R.color.gray));
		}

		// An empty phone value shows the grey hint, which login validation and onDestroy both
		// recognise and treat as empty.
		if ("".equals(PosApplication.phoneNumber)) {

			accountEdit.setText(getResources().getString(R.string.enter_your_phone_number));

			accountEdit.setTextColor(getResources().getColor(R.color.gray));

		}

	}

	/**
	 * Returning to this screen, for example after a picker opened another one, allows a fresh
	 * login.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isLogging = false;
		loginBtn.setEnabled(true);
	}

	/**
	 * Runs on a worker thread. It returns false only for the wrong-credentials reply; every other
	 * path, errors included, returns true. A non-200 status or an error posts a failure toast.
	 */
	private boolean login(String name, String number, String pw) {

		String uri = "https://pos-gateway.example/mpos/api/usermgr/login";

		HttpPost httpPost = new HttpPost(uri);
		try {

			// Sends the three values as a UTF-8 URL-encoded form under the keys userName, phoneNo
			// and passWord.
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("userName", name));

			nvps.add(new BasicNameValuePair("phoneNo", number));

			nvps.add(new BasicNameValuePair("passWord", pw));

			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			// Blocking network call, which is why login is only started from the worker thread in
			// onClick.
			HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);

			int code = httpResponse.getStatusLine().getStatusCode();

			if (isLogCat)
				Log.e(TAG, "login()" + ",code == " + code);

			// Any status other than 200 skips parsing and shows the generic failure text.
			if (code == 200) {

				String receivedData = EntityUtils.toString(httpResponse.getEntity());

				JSONObject jsonObj = new JSONObject(receivedData);

				String respCode = jsonObj.getString("respCode"), respDesc = jsonObj.getString("respDesc");

				if (isLogCat)
					Log.e(TAG, "login()" + ",respCode == " + respCode);

				if (isLogCat)
					Log.e(TAG, "login()" + ",respDesc == " + respDesc);

				// "0001" means wrong credentials and "0000" means success; any other code shows
				// the generic failure text.
				if (respCode.equals("0001")) {

					ToastString = getResources().getString(R.string.account_password_is_not_correct);

					UiHandler.sendEmptyMessage(ToastShow);

					return false;

				} else if (respCode.equals("0000")) {// 校验成功

					// A different phone number than the one loaded means a different user, so
					// cached picture paths and the picture-download flag are reset.
					if (!number.equals(PosApplication.phoneNumber)) {

						PosApplication.phoneNumber = number;

						isSwitchToAnotherUser = true;

						MerchantInformationActivity.idCardFrontPicture = MerchantInformationActivity.idCardBackPicture = MerchantInformationActivity.bankCardPicture = "";
						MerchantInformationActivity.personalPicture = MerchantInformationActivity.regNoPicture = MerchantInformationActivity.occNoPicture = MerchantInformationActivity.taxNoPicture = "";

						PosApplication.merchantInformationEditor.putBoolean("download_picture_key", false);
						PosApplication.merchantInformationEditor.commit();

					}

					// Each optional key below is copied only when present and non-null; otherwise
					// the static field keeps its value from an earlier login.
					if (!jsonObj.isNull("loginHisInfo")) {

						JSONObject loginInfo = jsonObj.getJSONObject("loginHisInfo");

						if (!loginInfo.isNull("lastLoginTime")) {

							lastLoginTime = loginInfo.getString("lastLoginTime");

							if (isLogCat)
								Log.e(TAG, "login(),lastLoginTime is " + lastLoginTime);
						}

						if (!loginInfo.isNull("lastLoginIP")) {

							lastLoginIP = loginInfo.getString("lastLoginIP");

							if (isLogCat)
								Log.e(TAG, "login(),lastLoginIP is " + lastLoginIP);
						}

					}

					if (!jsonObj.isNull("lastLoginAddress")) {

						String lastLoginAddress = jsonObj.getString("lastLoginAddress");

						if (isLogCat)
							Log.e(TAG, "login(),lastLoginAddress is " + lastLoginAddress);
					}

					if (!jsonObj.isNull("functionList")) {

						String functionList = jsonObj.getString("functionList");

						if (isLogCat)
							Log.e(TAG, "login(),functionList is " + functionList);
					}

					if (!jsonObj.isNull("enabled")) {

						enabled = jsonObj.getString("enabled");

						if (isLogCat)
							Log.e(TAG, "login(),enabled is " + enabled);
					}
					if (!jsonObj.isNull("agentNo")) {

						agentNo = jsonObj.getString("agentNo");

						if (isLogCat)
							Log.e(TAG, "login(),agentNo is " + agentNo);
					}

					if (!jsonObj.isNull("merchantInfo")) {

						JSONObject merchantInfo = jsonObj.getJSONObject("merchantInfo");

						if (!merchantInfo.isNull("address")) {

							address = merchantInfo.getString("address");

							MerchantInformationActivity.address = address;

							if (isLogCat)
								Log.e(TAG, "login(),address is " + address);
						}

						if (!merchantInfo.isNull("merchantName")) {

							merchantName = merchantInfo.getString("merchantName");

							MerchantInformationActivity.merchantName = merchantName;

							if (isLogCat)
								Log.e(TAG, "login(),merchantName is " + merchantName);
						}

					}

					if (!jsonObj.isNull("busInfo")) {

						JSONObject busInfo = jsonObj.getJSONObject("busInfo");

						if (isLogCat)
							Log.e(TAG, "login(),busInfo is " + busInfo);

						if (!busInfo.isNull("city")) {

							city = busInfo.getString("city");

							MerchantInformationActivity.city = city;

							if (isLogCat)
								Log.e(TAG, "login(),city is " + city);
						}

						if (!busInfo.isNull("industry")) {

							industry = busInfo.getString("industry");

							if (isLogCat)
								Log.e(TAG, "login(),industry is " + industry);

							// Industry codes "1" and "2" become display names; any other value is
							// kept as received.
							if ("1".equals(industry)) {

								industry = "食品行业";

							} else if ("2".equals(industry)) {

								industry = "电器行业";

							}

						}

						if (!busInfo.isNull("province")) {

							province = busInfo.getString("province");

							MerchantInformationActivity.province = province;

							if (isLogCat)
								Log.e(TAG, "login(),province is " + province);
						}

						if (!busInfo.isNull("merchantType")) {

							merchantType = busInfo.getString("merchantType");

							// Merchant type codes "1" and "2" become display names; other values
							// stay as received.
							if ("1".equals(merchantType)) {

								merchantType = "实物商户";

							} else if ("2".equals(merchantType)) {

								merchantType = "虚拟商品";

							}

							if (isLogCat)
								Log.e(TAG, "login(),merchantType is " + merchantType);
						}

						if (!busInfo.isNull("email")) {

							email = busInfo.getString("email");

							MerchantInformationActivity.email = email;

							if (isLogCat)
								Log.e(TAG, "login(),email is " + email);
						}

					}

					if (!jsonObj.isNull("realName")) {

						realName = jsonObj.getString("realName");
					}

					// Name and phone from the server replace the typed values when present.
					if (!jsonObj.isNull("userName")) {

						PosApplication.userName = jsonObj.getString("userName");

					}

					if (!jsonObj.isNull("phoneNo")) {

						PosApplication.phoneNumber = jsonObj.getString("phoneNo");

					}

					isLogging = false;

					// Per-login collections are emptied first so a user's terminals never mix with
					// a previous login's.
					terminalInformationList.clear();
					serverHost.clear();
					devicesTypeArray.clear();

					{

						// A missing "terInfoList" counts as an empty list, which leads to the
						// settings screen below.
						JSONArray terInfoList = jsonObj.isNull("terInfoList") ? new JSONArray() : jsonObj.getJSONArray("terInfoList");

						Log.e(TAG, "login(),terInfoList.length() == " + terInfoList.length());

						// These three arrays and serverHost get one slot per terInfoList item, so
						// a dialog's "which" indexes all of them alike. devicesTypeArray gets ""
						// for an item without "type", so its device type is chosen by hand.
						bluetoothNames = new String[terInfoList.length()];
						terminalNoArray = new String[terInfoList.length()];
						connetModeArray = new String[terInfoList.length()];

						// Reset so the shared field reflects only this reply's entries.
						bluetoothName = "";

						for (int i = 0; i < terInfoList.length(); i++) {

							PosApplication.TerminalInformation terminalInformation = new PosApplication.TerminalInformation();

							JSONObject dataValue = terInfoList.getJSONObject(i);

							ServerHost serverHost_ = new ServerHost();

							if (!dataValue.isNull("host")) {

								serverHost_.serverIpAddress = dataValue.getString("host");

							}
							if (!dataValue.isNull("port")) {

								serverHost_.serverPort = dataValue.getString("port");

								if (isLogCat)
									Log.e(TAG, "serverAddress.serverPort == " + serverHost_.serverPort);
							}

							serverHost.add(serverHost_);

							// These single-value static fields are overwritten per entry, so after
							// the loop they hold the last entry's values.
							if (!dataValue.isNull("merNo")) {

								PosApplication.merNo = dataValue.getString("merNo");

								terminalInformation.merNo = PosApplication.merNo;
							}

							if (!dataValue.isNull("terName")) {

								terName = dataValue.getString("terName");

								MerchantInformationActivity.terName = terName;

								terminalInformation.terName = terName;

								MerchantInformationActivity.hasBeenUpdatedTerName = false;

							}

							if (isLogCat)
								Log.e(TAG, "terName == " + terName);

							if (!dataValue.isNull("bluetoothName")) {

								bluetoothName = dataValue.getString("bluetoothName");

								if (isLogCat)
									Log.e(TAG, "login(),bluetoothName == " + bluetoothName);

								if (isLogCat)
									Log.e(TAG, "login(),bluetoothName.length() == " + bluetoothName.length());

								// An empty bluetooth name leaves the slot null so the
								// terminal-number fallback below can fill it.
								if (!"".equals(bluetoothName) && bluetoothName.length() > 0) {

									bluetoothNames[i] = bluetoothName;

									MerchantInformationActivity.bluetoothName = bluetoothName;

									Log.e(TAG, "login(),bluetoothNames[" + i + "] == " + bluetoothNames[i]);

									terminalInformation.bluetoothName = bluetoothName;

									MerchantInformationActivity.hasBeenUpdatedBluetoothName = false;

								}

							}

							if (!dataValue.isNull("terNo")) {

								String terNo = dataValue.getString("terNo");

								terminalNoArray[i] = terNo;

								MerchantInformationActivity.terminalNumber = terNo;

								terminalInformation.terNo = terNo;

								Log.e(TAG, "login(),terNo == " + terNo);

								// Runs after the bluetooth-name step, so the terminal number
								// becomes the label only where no bluetooth name was set. Example:
								// an entry with only terNo "T1" is listed as "T1".
								if (null == bluetoothNames[i] || "".equals(bluetoothNames[i])) {

									bluetoothNames[i] = terNo;

								}

							}

							if (!dataValue.isNull("connetMode")) {

								String connetMode = dataValue.getString("connetMode");

								Log.e(TAG, "login(),connetMode == " + connetMode);

								// An empty mode is stored as "", which the pickers treat as
								// unknown and answer with the manual device picker.
								if (connetMode == null || "".equals(connetMode)) {

									connetModeArray[i] = "";

								} else {

									connetModeArray[i] = connetMode;

									Log.e(TAG, "login(),connetModeArray[" + i + "] == " + connetModeArray[i]);

								}
							}

							Log.e(TAG, "terminalNoArray[" + i + "] == " + terminalNoArray[i]);

							if (!dataValue.isNull("serNo")) {

								serNo = dataValue.getString("serNo");

								terminalInformation.serNo = serNo;
							}

							if (isLogCat)
								Log.e(TAG, "serNo == " + serNo);

							if (!dataValue.isNull("accountName")) {

								accountName = dataValue.getString("accountName");

								terminalInformation.accountName = accountName;
							}

							if (!dataValue.isNull("accountNo")) {

								bankCardNo = dataValue.getString("accountNo");

								// The literal text "null" is treated like a missing card number.
								if (bankCardNo == null || "".equals(bankCardNo) || "null".equals(bankCardNo)) {

									terminalInformation.accountNo = "";

								} else {

									// Keeps the first six and last four digits. Example:
									// "1234567890123456" becomes "1234 56** ***** 3456". Numbers
									// of six digits or fewer are stored unmasked.
									if (bankCardNo.length() > 6) {

										bankCardNo = bankCardNo.substring(0, 4) + " " + bankCardNo.substring(4, 6) + "** ***** " + bankCardNo.substring(bankCardNo.length() - 4, bankCardNo.length());
									}

									terminalInformation.accountNo = bankCardNo;
								}

							}

							if (!dataValue.isNull("accountAddress")) {

								accountBank = dataValue.getString("accountAddress");

								terminalInformation.accountBank = accountBank;
							}

							// Adds exactly one value per entry, "" when absent, so
							// devicesTypeArray stays aligned with the arrays indexed by "which".
							if (!dataValue.isNull("type")) {

								PosApplication.deviceType = dataValue.getString("type");

								Log.e(TAG, "login(),deviceType == " + PosApplication.deviceType);

								terminalInformation.devicesType = PosApplication.deviceType;

								devicesTypeArray.add(PosApplication.deviceType);
							} else {

								devicesTypeArray.add("");
							}

							terminalInformationList.add(terminalInformation);

							if (isLogCat)
								Log.e(TAG, "terminalInformationList.add(terminalInfor);");
						}

						TerminalInformationListAdapter.terminalInformationList = terminalInformationList;

						ToastString = getResources().getString(R.string.login_successful);

						UiHandler.sendEmptyMessage(ToastShow);

						// Clearing these flags makes later screens load terminal data and download
						// pictures again for this login.
						PosApplication.mainEditor.putBoolean("load_MPOS_Key", false);
						PosApplication.mainEditor.commit();

						PosApplication.merchantInformationEditor.putBoolean("download_picture_key", false);
						PosApplication.merchantInformationEditor.commit();

						Log.e(TAG, "login(), name == " + name);

						Log.e(TAG, "login(), loginPrefers.getString(USER_NAME, PosApplication.userName) == " + loginPrefers.getString(USER_NAME, PosApplication.userName));

						// Must run before the name is saved below: a name that differs from the
						// stored one clears the public-key and AID loaded flag. When no name is
						// stored, the current PosApplication.userName is the default compared.
						if (!name.equals(loginPrefers.getString(USER_NAME, PosApplication.userName))) {

							PosApplication.mainEditor.putBoolean("load_public_Key_and_aid", false);
							PosApplication.mainEditor.commit();

						}

						loginEditor.putString(USER_NAME, name);
						loginEditor.commit();

						// The first entry decides which picker opens: a label (bluetooth name or
						// terminal number) opens the label picker, otherwise the later branches
						// apply.
						if (terInfoList != null && terInfoList.length() > 0) {

							if (null != bluetoothNames && bluetoothNames.length > 0 && null != bluetoothNames[0] && !"".equals(bluetoothNames[0])) {

								Log.e(TAG, "login(),bluetoothNames[0] == " + bluetoothNames[0]);

								UiHandler.sendEmptyMessage(SELECT_DEVICES_BLUETOOTH_NAME);

							} else if (terminalNoArray != null && terminalNoArray.length > 0 && terminalNoArray[0] != null && !"".equals(terminalNoArray[0])) {

								UiHandler.sendEmptyMessage(SELECT_DEVICES_TERMINAL);

							} else {

								UiHandler.sendEmptyMessage(SELECT_DEVICES_TYPE);

							}

						} else {

							Intent intent = new Intent();
							intent.putExtra("openMer", true);
							intent.setClass(this, SettingManagementActivity.class);
							startActivity(intent);
							finish();
						}

					}

				} else {

					ToastString = "登录失败";
					UiHandler.sendEmptyMessage(ToastShow);
				}
			} else {

				ToastString = "登录失败";
				UiHandler.sendEmptyMessage(ToastShow);
			}

			loginBtn.setEnabled(true);

		} catch (ClientProtocolException e) {
			Log.e(TAG, "login()" + ",ClientProtocolException e == " + e);
			ToastString = "登录失败";
			UiHandler.sendEmptyMessage(ToastShow);
		} catch (IOException e) {
			Log.e(TAG, "login()" + ",IOException e == " + e);
			ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
			UiHandler.sendEmptyMessage(ToastShow);
		} catch (Exception e) {
			Log.e(TAG, "login()" + ",Exception e == " + e);
			ToastString = "登录失败";
			UiHandler.sendEmptyMessage(ToastShow);
		}

		return true;
	}

	/**
	 * Handles the remember toggle, the login button and the three text links; the login case
	 * validates input before starting a worker thread.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.remember_account_id:

			// Turning remembering on with no stored name copies the typed values; only the phone
			// number is written then, unless the name field still shows its hint, which blanks all
			// three keys.
			if (!isSelectedRememberAccount) {

				isSelectedRememberAccount = true;

				loginEditor.putBoolean(Selected_Remember_Account, true);

				rememberAccount.setBackgroundResource(R.drawable.select_icon);

				if ("".equals(loginPrefers.getString(USER_NAME, ""))) {

					PosApplication.userName = userNameEdit.getText().toString().trim();
					PosApplication.phoneNumber = accountEdit.getText().toString();
					PosApplication.password = pwEdit.getText().toString();

					if (!PosApplication.userName.equals(getResources().getString(R.string.enter_your_user_name))) {

						loginEditor.putString(PHONE_NUMBER, PosApplication.phoneNumber);
						loginEditor.remove(PASSWORD_KEY);

					} else {

						loginEditor.putString(USER_NAME, "");
						loginEditor.putString(PHONE_NUMBER, "");
						loginEditor.putString(PASSWORD_KEY, "");

					}
				}

			} else {

				// Turning it off blanks the stored name, phone and password at once.
				isSelectedRememberAccount = false;

				loginEditor.putBoolean(Selected_Remember_Account, false);

				loginEditor.putString(USER_NAME, "");
				loginEditor.putString(PHONE_NUMBER, "");
				loginEditor.putString(PASSWORD_KEY, "");

				rememberAccount.setBackgroundResource(R.drawable.not_select_icon);
			}

			// One commit covers both toggle branches.
			loginEditor.commit();

			break;

		case R.id.forgot_password_id:

			startActivity(new Intent(LoginActivity.this, RetrievePasswordActivity.class));

			break;

		case R.id.login_id:

			Log.e(TAG, "case R.id.login_id:");

			// Disabled first; every validation failure below sends ToastShow, which re-enables the
			// button through the handler.
			loginBtn.setEnabled(false);

			final String name = userNameEdit.getText().toString(), phoneNum = accountEdit.getText().toString();

			PosApplication.password = pwEdit.getText().toString();

			// Checks run in order name, phone, password, format; each treats its hint text as
			// empty, and only the first failure is reported.
			if (name == null || "".equals(name) || name.equals(getResources().getString(R.string.enter_your_user_name))) {

				ToastString = getResources().getString(R.string.user_name_is_null);
				UiHandler.sendEmptyMessage(ToastShow);

			} else if (phoneNum == null || "".equals(phoneNum) || phoneNum.equals(getResources().getString(R.string.enter_your_phone_number))) {

				ToastString = getResources().getString(R.string.phone_number_is_null);
				UiHandler.sendEmptyMessage(ToastShow);

			} else {

				// The phone number is saved even if the password check below then fails.
				loginEditor.putString(PHONE_NUMBER, phoneNum);
				loginEditor.commit();

				if (PosApplication.password == null || "".equals(PosApplication.password) || PosApplication.password.equals(getResources().getString(R.string.enter_your_pw))) {

					ToastString = getResources().getString(R.string.pw_is_null);
					UiHandler.sendEmptyMessage(ToastShow);

				} else {

					// Accepts 11 digits starting with 13x, 147, 15x except 154, 17x or 18x.
					// Example: "15912345678" passes; "15412345678" fails.
					Pattern pattern = Pattern.compile("^((13[0-9])|(147)|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
					Matcher m = pattern.matcher(phoneNum);

					if (!m.find()) {

						ToastString = getResources().getString(R.string.phone_number_is_not_correct);
						UiHandler.sendEmptyMessage(ToastShow);

						if (isLogCat)
							Log.e(TAG, "ToastString == " + ToastString);

					} else {
						// The progress dialog is shown before the thread starts, and the thread's
						// ToastShow closes it.
						UiHandler.sendEmptyMessage(DialogToast);

						if (!isLogging) {

							new Thread(new Runnable() {

								@Override
								public void run() {
									if (isLogCat)
										Log.e(TAG, "Thread run()");

									// Name and phone are trimmed only here, so surrounding spaces
									// pass validation but are not sent.
									String name_ = name.trim();

									if (isLogCat)
										Log.e(TAG, "Thread run(),name == " + name);

									PosApplication.userName = name_;

									if (isLogCat)
										Log.e(TAG, "case R.id.login_id:" + "name_ == " + name_);

									final String phoneNo = phoneNum.trim();

									if (isLogCat)
										Log.e(TAG, "case R.id.login_id:" + "phoneNo_ == " + phoneNo);

									login(name_, phoneNo, PosApplication.password);

									isLogging = true;
								}

							}).start();

						} else {

							// While a login is marked running, the dialog is closed after 500 ms
							// with whatever ToastString holds.
							UiHandler.sendEmptyMessageDelayed(ToastShow, 500);

						}
					}
				}
			}

			break;

		case R.id.shua_text_id:

			startActivity(new Intent(LoginActivity.this, KnowAppActivity.class));

			break;

		case R.id.register_text:

			startActivity(new Intent(LoginActivity.this, RegisterActivity.class));

			break;

		default:
			break;
		}
	}

	/**
	 * Clears hint text when a field is touched, switches the password field to masked input, and
	 * gives the text links pressed colours. It returns false so the click listeners still fire.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.user_name:

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				if (userNameEdit.getText().toString().equals(getResources().getString(R.string.enter_your_user_name))) {

					userNameEdit.setText("");

					userNameEdit.setTextColor(getResources().getColor(R.color.black));
				}

				break;

			default:
				break;
			}

			break;

		// Unlike the other fields, this check runs for every touch action, not only ACTION_DOWN.
		case R.id.user_accounts:

			final String number = accountEdit.getText().toString();

			if (number.equals(getResources().getString(R.string.enter_your_account)) || number.equals(getResources().getString(R.string.enter_your_phone_number))) {

				accountEdit.setText("");

				accountEdit.setTextColor(getResources().getColor(R.color.black));
			}

			break;

		case R.id.user_pw:

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				pwEdit.setTextSize(15f);

				PosApplication.password = pwEdit.getText().toString();

				if (PosApplication.password.equals(getResources().getString(R.string.enter_your_pw))) {

					pwEdit.setText("");

					pwEdit.setTextColor(getResources().getColor(R.color.black));
				}

				pwEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

				break;

			default:
				break;
			}

			break;

		// Grey while pressed, blue again on release or cancel; the two links below do the same.
		case R.id.forgot_password_id:

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				forgotPasswordText.setTextColor(getResources().getColor(R.color.gray));

				break;

			case MotionEvent.ACTION_UP:

				forgotPasswordText.setTextColor(getResources().getColor(R.color.blue));

				break;

			case MotionEvent.ACTION_CANCEL:

				forgotPasswordText.setTextColor(getResources().getColor(R.color.blue));

				break;
			}

			break;

		case R.id.shua_text_id:

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				shuaText.setTextColor(getResources().getColor(R.color.gray));

				break;

			case MotionEvent.ACTION_UP:

				shuaText.setTextColor(getResources().getColor(R.color.blue));

				break;

			case MotionEvent.ACTION_CANCEL:

				shuaText.setTextColor(getResources().getColor(R.color.blue));

				break;
			}

			break;

		case R.id.register_text:

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				registerText.setTextColor(getResources().getColor(R.color.gray));

				break;

			case MotionEvent.ACTION_UP:

				registerText.setTextColor(getResources().getColor(R.color.blue));

				break;

			case MotionEvent.ACTION_CANCEL:

				registerText.setTextColor(getResources().getColor(R.color.blue));

				break;
			}

			break;

		// While held, shows the password in plain text and masks it again on release; the hint
		// text is never switched.
		case R.id.visible_pw:

			PosApplication.password = pwEdit.getText().toString();

			if (!PosApplication.password.equals(getResources().getString(R.string.enter_your_pw))) {

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					pwEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

					break;

				case MotionEvent.ACTION_UP:

					pwEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

					break;

				default:
					break;
				}

			}

			break;

		default:
			break;
		}

		return false;
	}

	/**
	 * Back goes through the double-press check; returning false without calling super keeps a
	 * single press from closing the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			exitBy2Click();

			if (isLogCat)
				Log.e(TAG, "onKeyDown()");

			return false;

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Saves the current field contents according to the remember flag, drops the Bluetooth link
	 * and clears the static activity reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");

		if (PosApplication.merchantInformationEditor != null && PosApplication.merchantInformationEditor != null) {

			PosApplication.merchantInformationEditor.putBoolean("download_picture_key", false);
			PosApplication.merchantInformationEditor.commit();
		}

		if (TradeMainActivity.bluetoothTools != null) {

			// 断开蓝牙连接
			TradeMainActivity.bluetoothTools.disconnect();
		}

		PosApplication.userName = userNameEdit.getText().toString().trim();

		PosApplication.phoneNumber = accountEdit.getText().toString();

		PosApplication.password = pwEdit.getText().toString();

		// With remembering on, the typed name and phone are saved, or "" when a field shows its
		// hint; the password key is removed or set to "", never given the typed value.
		if (isSelectedRememberAccount) {

			loginEditor.putBoolean(Selected_Remember_Account, true);

			rememberAccount.setBackgroundResource(R.drawable.select_icon);

			if (!PosApplication.userName.equals(getResources().getString(R.string.enter_your_user_name))) {

				loginEditor.putString(USER_NAME, PosApplication.userName);

			} else {

				loginEditor.putString(USER_NAME, "");

			}

			if (!PosApplication.phoneNumber.equals(getResources().getString(R.string.enter_your_phone_number))) {

				loginEditor.putString(PHONE_NUMBER, PosApplication.phoneNumber);

			} else {

				loginEditor.putString(PHONE_NUMBER, "");

			}

			if (!PosApplication.password.equals(getResources().getString(R.string.enter_your_pw))) {

				loginEditor.remove(PASSWORD_KEY);

			} else {

				loginEditor.putString(PASSWORD_KEY, "");

			}

		} else {

			loginEditor.putBoolean(Selected_Remember_Account, false);

			loginEditor.putString(USER_NAME, "");
			loginEditor.putString(PHONE_NUMBER, "");
			loginEditor.putString(PASSWORD_KEY, "");

			rememberAccount.setBackgroundResource(R.drawable.not_select_icon);

		}

		loginEditor.commit();

		// After this the handler cases that need loginActivity skip their dialogs and screen
		// changes.
		loginActivity = null;
	}

	/**
	 * Static, so the pending-exit state is shared by every instance of this screen.
	 */
	private static Boolean isExit = false;

	/**
	 * The first back press sets isExit, shows the exit tip and schedules a reset after 2000 ms; a
	 * second press before the reset closes the screen. Example: presses at 0 s and 1.5 s exit,
	 * presses at 0 s and 2.5 s only show the tip twice.
	 */
	private void exitBy2Click() {
		Timer tExit = null;
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, R.string.exit_tips, Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

		} else {
			finish();
		}
	}

}
