/*
 * Holds process-wide session state and shared helpers for a card-payment terminal client. Static
 * fields keep login details, merchant and terminal identifiers, and preference handles that every
 * activity reads. Instance fields hold the current swipe result, amount, ISO message and card-slot
 * map, which trade screens set and read through this Application object. onCreate must run before
 * the static format helpers and the POS number counters are used, because it creates the
 * DecimalFormat and the preferences handles. The class also provides a shared progress dialog, a
 * Bluetooth-or-audio connection chooser that opens a device-specific activity based on deviceType,
 * an HTTPS query for the last 24 hours of unsettled sales, and a receiver that clears the
 * Bluetooth connected flag when the adapter turns off.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import com.android.hst.iso8583.ISOMsg;
import com.android.hst.ndl.AudioTradeActivity;
import com.android.hst.resources.BluetoothImpl;
import com.android.itron.ItronAudioTradeActivity;
import com.android.itron.ItronBluetoothActivity;
import com.android.mofang.M60AudioTradeActivity;
import com.android.yishua.R;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.external.me11.ME11SwipResult;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PosApplication extends Application {

	private final static String TAG = "PosApplication";

	public static String userName = "";
	public static String phoneNumber = "";
	public static String password = "";
	public static String merNo = "";
	public static String terminalNo = "";
	public static String deviceType = "";
	public static String ToastString = "";
	public static String reasonMessage = "";
	/**
	 * These are public and non-final, so they act as defaults that other code can replace at
	 * runtime.
	 */
	public static String serverIpAddress = "203.0.113.10";
	public static String serverPort = "6013";
	/**
	 * Name of the private preferences file opened in onCreate; POSNoKey and batchNOKey are keys
	 * inside that file.
	 */
	public final static String SharedPreferences = "MPOS_SharedPreferences";
	public final static String POSNoKey = "POSNoKey";
	public final static String batchNOKey = "batchNOKey";

	public static SharedPreferences merchantInformationPrefers;
	public static SharedPreferences.Editor merchantInformationEditor;

	/**
	 * Assigned only in onCreate; getPOSNo and getPOSBatchNO dereference both fields, so calling
	 * either before onCreate throws NullPointerException.
	 */
	public static SharedPreferences mainPrefers;
	public static SharedPreferences.Editor mainEditor;

	/**
	 * The two path fields start differently, one as an empty string and one as null, so callers of
	 * their getters must handle both cases.
	 */
	private String NLDPath = "";
	private String NLDPathString = null;
	/**
	 * MPOS是否签名
	 */
	public static boolean isSignature;
	public static boolean isForeignPay = false;

	

	private int Ic_pinInput_flag = 0;// 1 代表 ic卡已经输入了密码。
	private int Open_card_reader_flag = 0;// 1 打开刷卡器。 0关闭刷卡器。

	public int tradeCardType = 1;// 1 代表刷卡 2 代表插卡 3刷卡插卡

	/**
	 * Null until setSwipResult(SwipResult) is called.
	 */
	private SwipResult SwipResult = null;
	private BigDecimal amt;
	private byte[] result;
	/**
	 * Starts as an empty map, so getMap returns null only after setMap(null).
	 */
	private Map<ICCardSlot, ICCardSlotState> map = new HashMap<ICCardSlot, ICCardSlotState>();
	private ISOMsg isoMsg;
	public int operType;

	/**
	 * A single shared dialog: each dialogToast call replaces it, so dialogToastDismiss can close
	 * only the most recently created dialog.
	 */
	private static ProgressDialog dialog;
	private static Activity activity;

	/**
	 * Created in onCreate; both format overloads throw NullPointerException if they run before it
	 * exists.
	 */
	private static DecimalFormat df;

	/**
	 * -1 means no choice. The chooser passes this as the checked index, so -1 shows no item
	 * selected and a previous choice is preselected.
	 */
	public static int meansOfConnectingDevices = -1;
	public static boolean connectionMeansPrompt = true;
	public static boolean isQueryVersionInformation = false;

	public static boolean isLoadKey = false;

	/**
	 * Each call builds a new client with its own thread-safe connection pool, using HTTP/1.1,
	 * UTF-8 content, plain sockets on port 80 and SSL on 443. If any setup step throws, it returns
	 * a plain DefaultHttpClient without these parameters or schemes.
	 */
	public static HttpClient getNewHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// The thread-safe manager lets the returned client run requests from several threads
			// at once.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate()");
		// Preferences and the editor must exist before getPOSNo or getPOSBatchNO can run.
		mainPrefers = getSharedPreferences(SharedPreferences, MODE_PRIVATE);
		mainEditor = mainPrefers.edit();
		// The pattern always gives two decimals, for example 12.5 becomes "12.50" and 3 becomes
		// "3.00".
		df = new DecimalFormat("0.00");
		isSignature = false;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_BLE_STATE_CHANGED);
		// Paired with the unregisterReceiver call in onTerminate.
		registerReceiver(bluetoothReceiver, intentFilter);
	}

	@Override
	public void onTerminate() {
		// Android does not call onTerminate on production devices, so this disconnect and
		// unregister cannot be relied on at process exit.
		super.onTerminate();
		Log.i(TAG, "onTerminate()");
		if (TradeMainActivity.bluetoothTools != null) {
			TradeMainActivity.bluetoothTools.disconnect();
		}
		if (bluetoothReceiver != null) {
			unregisterReceiver(bluetoothReceiver);
		}
	}

	/**
	 * Returns true only when the state is exactly MEDIA_MOUNTED; a read-only mount returns false.
	 */
	public boolean ifSDCardExit() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	public String getNLDPath() {
		return NLDPath;
	}

	public void setNLDPath(String nLDPath) {
		NLDPath = nLDPath;
	}

	public String getNLDPathString() {
		return NLDPathString;
	}

	public void setNLDPathString(String nLDPathString) {
		NLDPathString = nLDPathString;
	}

	public SwipResult getSwipResult() {
		return SwipResult;
	}

	public void setSwipResult(SwipResult swipResult) {
		SwipResult = swipResult;
	}

	public void setSwipResult(ME11SwipResult swipResult) {
	}

	public int getIc_pinInput_flag() {
		return Ic_pinInput_flag;
	}

	public void setIc_pinInput_flag(int ic_pinInput_flag) {
		Ic_pinInput_flag = ic_pinInput_flag;
	}

	public int getOpen_card_reader_flag() {
		return Open_card_reader_flag;
	}

	public void setOpen_card_reader_flag(int open_card_reader_flag) {
		Open_card_reader_flag = open_card_reader_flag;
	}

	public BigDecimal getAmt() {
		return amt;
	}

	public void setAmt(BigDecimal amt) {
		this.amt = amt;
	}

	public byte[] getResult() {
		return result;
	}

	public void setResult(byte[] result) {
		this.result = result;
	}

	public Map<ICCardSlot, ICCardSlotState> getMap() {
		return map;
	}

	public void setMap(Map<ICCardSlot, ICCardSlotState> map) {
		this.map = map;
	}

	public ISOMsg getMsg() {
		return isoMsg;
	}

	public void setMsg(ISOMsg msg) {
		this.isoMsg = msg;
	}

	public int getOperType() {
		return operType;
	}

	public void setOperType(int operType) {
		this.operType = operType;
	}

	public int getTradeCardType() {
		return tradeCardType;
	}

	public void setTradeCardType(int cardType) {
		this.tradeCardType = cardType;
	}

	/**
	 * Parses with Double.valueOf, so non-numeric text throws NumberFormatException and null throws
	 * NullPointerException; for example "7" returns "7.00".
	 */
	public static String format(String str) {
		String formatted = df.format(Double.valueOf(str)).toString();
		return formatted;
	}

	public static String format(double d) {
		String formatted = df.format(d).toString();
		return formatted;
	}

	/**
	 * Creates a new ProgressDialog on the calling thread and stores it in the shared static, then
	 * sets its text and shows it on the UI thread, which lets background threads call this method.
	 */
	public static void dialogToast(Activity _activity,
			final String title, final String message) {
		PosApplication.dialog = new ProgressDialog(_activity);
		activity = _activity;
		if (activity != null)
			activity.runOnUiThread(new Runnable() {

				public void run() {
					try {
						dialog.setTitle(title);
						dialog.setMessage(message);
						dialog.setCancelable(true);
						// Guards against calling show a second time on a dialog that is already
						// visible.
						if (!dialog.isShowing()) {
							dialog.show();
						}
					} catch (WindowManager.BadTokenException e) {
						System.out.println(e.getMessage());
					}

				}
			});

	}

	/**
	 * The activity only supplies the UI thread; the dialog dismissed is whichever one was created
	 * last, even if it belongs to a different activity.
	 */
	public static void dialogToastDismiss(Activity _activity) {
		activity = _activity;
		if (activity != null)
			activity.runOnUiThread(new Runnable() {

				public void run() {
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (WindowManager.BadTokenException e) {
						System.out.println(e.getMessage());
					}
				}
			});
	}

	/** 获取当前登录用户最近24小时内成功且未结算的刷卡消费交易列表 */
	public Map<String, Map<String, String>> tradeListQuery(String userName,
			String account, String pw, String cardNo) {
		String posURI = "https://pay.example/mpos/api/transmgr/queryTransList";
		HttpPost httppost = new HttpPost(posURI);
		// Keyed by tradeNo, so if two list entries share a tradeNo, the later one overwrites the
		// earlier.
		Map<String, Map<String, String>> transInfoList = new HashMap<String, Map<String, String>>();
		List<NameValuePair> nvps = null;
		try {
			nvps = new ArrayList<NameValuePair>();
			// The credentials posted come from the static session fields; cardNo is the only
			// method argument sent.
			nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
			nvps.add(new BasicNameValuePair("phoneNo", phoneNumber));
			nvps.add(new BasicNameValuePair("passWord", password));
			nvps.add(new BasicNameValuePair("isSucceed", "succeed"));
			nvps.add(new BasicNameValuePair("cardNo", cardNo));
			nvps.add(new BasicNameValuePair("transType", "sales"));
			nvps.add(new BasicNameValuePair("isNormal", "normal"));
			nvps.add(new BasicNameValuePair("isSettle", "unsettle"));
			// The window starts 86,400,000 ms (24*60*60*1000, which fits in an int) before now.
			// For example, a call at 10:00 covers the previous day's 10:00 up to now, both
			// formatted in the device's default time zone.
			nvps.add(new BasicNameValuePair("transTimeStart",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE)
							.format(new Timestamp(System.currentTimeMillis()
									- 24 * 60 * 60 * 1000))));
			nvps.add(new BasicNameValuePair("transTimeEnd",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE)
							.format(new Timestamp(System.currentTimeMillis()))));
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = getNewHttpClient().execute(httppost);

			int code = response.getStatusLine().getStatusCode();
			// Only status 200 is parsed; any other status falls through and returns the empty map.
			if (code == 200) {
				String receivedData = EntityUtils.toString(response
						.getEntity());
				JSONObject jsonObj = new JSONObject(receivedData);
				// A missing transList, or a missing field in an entry, throws JSONException into
				// the generic catch. The method then returns only the entries added before the
				// failure.
				JSONArray trandeList = jsonObj.getJSONArray("transList");
				for (int i = 0; i < trandeList.length(); i++) {
					Map<String, String> temp = new HashMap<String, String>();
					JSONObject dataValue = trandeList.getJSONObject(i);
					// respCode is logged for each entry but never checked before the entry is
					// stored.
					String respCode = jsonObj.getString("respCode");
					Log.i(TAG, "tradeListQuery(),respCode == " + respCode);
					temp.put("merNo", dataValue.getString("merNo"));
					temp.put("terNo", dataValue.getString("terNo"));
					temp.put("tradeNo", dataValue.getString("tradeNo"));
					temp.put("transAmount",
							dataValue.getString("transAmount"));
					temp.put("posNo", dataValue.getString("posNo"));
					temp.put("batchNo", dataValue.getString("batchNo"));
					temp.put("autoCode", dataValue.getString("autoCode"));
					transInfoList.put(dataValue.getString("tradeNo"), temp);
				}
				return transInfoList;
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "tradeListQuery(),ClientProtocolException e == " + e);
		} catch (IOException e) {
			Log.e(TAG, "tradeListQuery(),IOException e == " + e);
			// Only network failures reach the user, through ToastShow on
			// TradeMainActivity.UiHandler. A non-200 status and other errors fall through to an
			// empty map.
			ToastString = getResources().getString(
					R.string.network_connection_is_unavailabl);
			// ToastString is set just before this message is sent, so the new text is already in
			// place when the handler shows it.
			TradeMainActivity.UiHandler.sendEmptyMessage(TradeMainActivity.ToastShow);
		} catch (Exception e) {
			Log.e(TAG, "tradeListQuery(),Exception e == " + e);
		}
		return transInfoList;
	}

	/**
	 * Plain holder of account and terminal details; terminalList nests further UserInformation
	 * entries, one per terminal.
	 */
	public static class UserInformation {
		public String realName = "";// 真实姓名
		public String userName = "";// 用户账号
		public String phoneNo = "";// 手机号码
		public String password = "";// 密码
		public String email = "";// 邮箱
		public String merNo = "";// 商户编号
		public String terName = "";// 终端名称
		public String terNo = "";// 终端编号
		public String serNo = "";// 终端序列号
		public String bluetoothName = "";// 蓝牙名称
		public String accountName = "";// 开户名
		public String accountNo = "";// 开户账号
		public String accountAddress = "";// 开户地址
		public ArrayList<UserInformation> terminalList = new ArrayList<PosApplication.UserInformation>();
	}

	/**
	 * String fields with an empty default start as ""; the others start as null until assigned.
	 */
	public static class TradeListInfo {
		public String tradeStatus = "";
		public String auditStatus = "";
		public String remark = "";
		public String merName = "";
		public String merNo = "";
		public String terNo = "";
		public String tradeType = "";
		public String tradeTypeName = "";
		public String cardType = "";
		public String cardNo = "";
		public String tradeNo = "";
		public String relNo = "";
		public String tradeAmount = "";
		public String tradeDate = "";
		public String settleDate = "";
		public String batchNo = "";
		public String posNo = "";
		public String forAmount = "";
		public String autoCode = "";
		public String isCanVoid = "";
		public String cardName;
		public String accountName;
		public String accountNo;
		public String settleAmount;
		public String accountAddress;
		public String bankName;
		public String cDayTransAmountLimit;
		public String dSingleTransAmountLimit;
		public String cSingleTradeAmountLimit;
		public String cMonthTransAmountLimit;
		public String dMonthTransAmountLimit;
		public String hasUseCDayTransAmountLimit;
		public String hasUseCMonthTransAmountLimit;
		public String hasUseDDayTransAmountLimit;
		public String hasUseDMonthTransAmountLimit;
		public String dDayTransAmountLimit;
		public String tradePeriodOfTime;
		public String tradeCounts;
		public String bankTerNo = "";
		public String bankRefNo = "";
		public String bankPosNo = "";
		public String bankBatchNo = "";
	}

	public static class SettlementInformation1 {
		public String tradeStatus = "";
		public String merName = "";
		public String merNo = "";
		public String terNo = "";
		public String tradeType = "";
		public String tradeTypeName = "";
		public String cardType = "";
		public String tradeNo = "";
		public String relNo = "";
		public String tradeAmount = "";
		public String tradeDate = "";
		public String settleDate = "";
		public String batchNo = "";
		public String posNo = "";
		public String forAmount = "";
		public String autoCode = "";
		public String cardName;
		public String cardNo;
		public String accountName;
		public String accountNo;
		public String settleAmount;
		public String accountAddress;
		public String bankName;
	}

	/**
	 * Same fields as SettlementInformation1, plus isCanVoid.
	 */
	public static class SettlementInformation2 {
		public String tradeStatus = "";
		public String merName = "";
		public String merNo = "";
		public String terNo = "";
		public String tradeType = "";
		public String tradeTypeName = "";
		public String cardType = "";
		public String tradeNo = "";
		public String relNo = "";
		public String tradeAmount = "";
		public String tradeDate = "";
		public String settleDate = "";
		public String batchNo = "";
		public String posNo = "";
		public String forAmount = "";
		public String autoCode = "";
		public String isCanVoid = "";
		public String cardName;
		public String cardNo;
		public String accountName;
		public String accountNo;
		public String settleAmount;
		public String accountAddress;
		public String bankName;
	}

	public static class TerminalInformation {
		public String merNo = "";// 终端对应的商户编号
		public String terNo = "";// 终端编号
		public String serNo = "";// 终端序列号
		public String terName = "";// 终端名称
		public String bluetoothName = "";// 蓝牙名称
		public String accountName = "";// 开户名
		public String accountNo = "";// 开户账号
		public String accountBank = "";// 开户银行
		public String devicesType = "";// 终端类型
	}

	public static class PosMessage {
		public String startTime = "";
		public String endTime = "";
		public String enabled = "";
		public String createDate = "";
		public String content = "";
		public String title = "";
		public String statusMessage = "";
	}

	/**
	 * Shows a non-cancellable single-choice dialog. Tapping an item only records the index in
	 * meansOfConnectingDevices; the positive button then starts the connection, and the negative
	 * button clears the choice.
	 */
	public void selectMeansOfConnectingDevices(final Activity _activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle("请选择连接方式:");
		String[] items = new String[] { "蓝牙连接", "音频连接" };
		builder.setSingleChoiceItems(items, meansOfConnectingDevices,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case 0:
							meansOfConnectingDevices = 0;
							break;
						case 1:
							meansOfConnectingDevices = 1;
							break;
						default:
							break;
						}
					}
				});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// connectionTypeDialog is assigned on the UI thread before show(), so it is set by
				// the time a button can be pressed.
				connectionTypeDialog.dismiss();
				// 0: 蓝牙连接, 1: 音频连接
				if (meansOfConnectingDevices == 0) {
					meansOfConnectingDevices = 0;
					// With Bluetooth, ME30 and M60B open TradeMainActivity. M60B first initialises
					// Controler in Bluetooth mode and saves the mode's ordinal under
					// "CONNECTMODE". Every other device type opens ItronBluetoothActivity.
					if ("ME30".equals(PosApplication.deviceType)) {
						intent = new Intent(_activity, TradeMainActivity.class);
						intent.putExtra("amount", 0D);
					} else if ("M60B".equals(PosApplication.deviceType)) {
						CommEnum.CONNECTMODE connectedMode = CommEnum.CONNECTMODE.BLUETOOTH;
						Controler.Init(_activity, connectedMode);
						SharedPreferences.Editor editor = MainMenuActivity.connectedModeConfig.edit();
						editor.putInt("CONNECTMODE", connectedMode.ordinal());
						// commit writes synchronously, so the saved mode is on disk before the
						// next activity starts.
						editor.commit();
						intent = new Intent(_activity, TradeMainActivity.class);
						intent.putExtra("amount", 0D);
					} else {
						intent = new Intent(_activity, ItronBluetoothActivity.class);
						intent.putExtra("amount", 0D);
					}
					_activity.startActivity(intent);
				} else if (1 == meansOfConnectingDevices) {
					// The progress dialog stays open when a trade activity is started; it is
					// dismissed here only in the fallback branch.
					dialogToast(_activity, "", "正在初始化设备，请稍后...");
					meansOfConnectingDevices = 1;
					if ("M60A".equals(PosApplication.deviceType)) {
						CommEnum.CONNECTMODE connectedMode = CommEnum.CONNECTMODE.AUDIO;
						Controler.Init(_activity, connectedMode);
						SharedPreferences.Editor editor = MainMenuActivity.connectedModeConfig.edit();
						editor.putInt("CONNECTMODE", connectedMode.ordinal());
						editor.commit();
						intent = new Intent(_activity, M60AudioTradeActivity.class);
					} else if ("ME11".equals(PosApplication.deviceType)) {
						intent = new Intent(_activity, AudioTradeActivity.class);
					} else if ("I21".equals(PosApplication.deviceType)) {
						intent = new Intent(_activity,ItronAudioTradeActivity.class);
					} else {
						// An unrecognised device type starts no activity and closes the progress
						// dialog that was just opened.
						intent = null;
						dialogToastDismiss(_activity);
					}
					if (intent != null) {
						// The amount extra is a double of zero, put under the key "amount".
						intent.putExtra("amount", 0D);
						_activity.startActivity(intent);
					}
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				connectionTypeDialog.dismiss();
				// Resetting to -1 means the next time the chooser opens, no item is preselected.
				meansOfConnectingDevices = -1;
			}
		});
		// The dialog is built and shown on the UI thread, so this method can be called from a
		// background thread.
		if (_activity != null)
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					connectionTypeDialog = builder.create();
					connectionTypeDialog.setCancelable(false);
					connectionTypeDialog.setCanceledOnTouchOutside(false);
					connectionTypeDialog.show();
				}
			});
	}

	/**
	 * Despite the name, the output includes the date. The long is boxed and accepted as a Number;
	 * 0 formats as "1970-01-01 00:00:00" when the default zone is UTC.
	 */
	public static String timeFormatToHourMinuteSecond(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(time);
	}

	/**
	 * Alias for the adapter on/off state broadcast, registered in onCreate.
	 */
	public final static String ACTION_BLE_STATE_CHANGED = BluetoothAdapter.ACTION_STATE_CHANGED;

	/**
	 * Reads the current state from the default adapter rather than from the intent's extras. Only
	 * STATE_OFF changes anything, by clearing BluetoothImpl.isConnected; the other states are only
	 * logged.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (ACTION_BLE_STATE_CHANGED.equals(action)) {
				final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				switch (bluetoothAdapter.getState()) {
				case BluetoothAdapter.STATE_OFF:
					Log.i(TAG, "onReceive(), Bluetooth has closed 蓝牙已关闭");
					BluetoothImpl.isConnected = false;
					break;
				case BluetoothAdapter.STATE_ON:
					Log.i(TAG,
							"onReceive(),case BluetoothAdapter.STATE_ON: 蓝牙已打开");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.i(TAG,
							"onReceive(),case BluetoothAdapter.STATE_TURNING_ON:蓝牙正在打开...");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.i(TAG, "onReceive(),Bluetooth is closing 蓝牙正在关闭...");
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Shared by the chooser's button callbacks, which run after selectMeansOfConnectingDevices has
	 * returned.
	 */
	private Intent intent;
	private Dialog connectionTypeDialog;

	/**
	 * Returns the stored counter (default 1) and saves the next value. For example, if 999999 is
	 * stored it returns 999999 and saves 1000000; the next call sees a value above 999999, returns
	 * 1 and saves 2, so numbers cycle through 1 to 999999.
	 */
	public static int getPOSNo() {
		int POSNo = mainPrefers.getInt(POSNoKey, 1);
		if (POSNo > 999999)
			POSNo = 1;
		mainEditor.putInt(POSNoKey, POSNo + 1);
		mainEditor.commit();
		return POSNo;
	}

	/**
	 * Reads the batch number (default 1) and maps values above 999999 to 1 without writing it
	 * back. The commit flushes whatever is pending on the shared mainEditor but stores nothing
	 * itself.
	 */
	public static int getPOSBatchNO() {
		int POSNo = mainPrefers.getInt(batchNOKey, 1);
		if (POSNo >999999)
			POSNo = 1;
		mainEditor.commit();
		return POSNo;
	}
	public static String field_63 ="";
	/**
	 * These fully qualified names are plain strings, so they must be updated by hand if those
	 * classes move to another package.
	 */
	public static final String TradeOrderActivityClassName = "com.android.hst.activity.TradeOrderActivity";
	public static final String TradeFailActivityClassName = "com.android.hst.activity.TradeFailActivity";
	
	/**
	 * String constants so that every reader and writer uses the same key spelling.
	 */
	public static final String load_MPOS_Key = "load_MPOS_Key";
	public static final String download_picture_key = "download_picture_key";
	public static final String load_public_Key_and_aid = "load_public_Key_and_aid";
}
