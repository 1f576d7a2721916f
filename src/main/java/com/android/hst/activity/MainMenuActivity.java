/*
 * Runs the main screen: a three-page ViewPager holding the trade menu, foreign-card and settings
 * fragments, with bottom tab layouts whose clicks change the page and whose page listener restyles
 * the tabs and sets PosApplication.isForeignPay. onCreate stores the activity, its context and a
 * main-thread Handler in static fields. Background code can then set ToastString, title or content
 * and post a message code to show a toast, a dialog, an update check or a notice. Two network
 * loads start from onCreate: a one-shot Timer that fills dictionaryData after one second, and a
 * thread that fetches a notice. The back key and the back button both go through a confirm dialog
 * before the activity finishes.
 */
package com.android.hst.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.common.UpdateManager;
import com.android.hst.fragment.ForeignCardTradeFragment;
import com.android.hst.fragment.SettingManageFragment;
import com.android.hst.fragment.TradeMenuFragment;
import com.android.hst.ndl.AudioTradeActivity;
import com.android.yishua.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainMenuActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Assigned in onCreate and never cleared here, so it refers to the most recently created
	 * instance.
	 */
	public static MainMenuActivity mainMenuActivity;
	public static Context mainContext;
	public static boolean isCancelTrade = false;
	/**
	 * Message codes for UiHandler. Each code is handled in one branch of its switch, and any other
	 * value is ignored.
	 */
	public static final int ToastShow = 1;
	public static final int DialogToast = 2;
	public static final int UpdateAppToast = 3;
	public static final int MessageDialog = 4;
	/**
	 * Text read by the ToastShow and DialogToast branches when the message is handled, so it must
	 * be set before the message is sent.
	 */
	public static String ToastString;

	public static Handler UiHandler;// 主线程中的UI Handler
	private PosApplication posApp;

	private ImageView menu1;
	private ImageView menu2;
	private ImageView menu3;

	/**
	 * Filled in onCreate with the private "config" preferences and shared statically.
	 */
	public static SharedPreferences connectedModeConfig = null;
	/**
	 * Replaced with a new map after each HTTP 200 dictionary response, and left unchanged (null
	 * before the first success) when a request fails.
	 */
	public static Map<Object, Object> dictionaryData;// 字典表数据
	public static SharedPreferences.Editor M60A_editor;

	private static final String TAG = "MainMenuActivity";
	private TextView titleText;
	private RelativeLayout gatheringMenu;
	private RelativeLayout transactionCancelMenu;
	private RelativeLayout transactionQueryMenu;
	private RelativeLayout gatheringMenuLayout;
	private RelativeLayout foreignBankCardLayout;
	private RelativeLayout settingManagementLayout;
	private TextView gatheringText;
	private TextView foreignBankCardText;
	private TextView settingManagementText;

	private RelativeLayout settleQueryMenu;
	private RelativeLayout settleStatisticMenu;
	private RelativeLayout tradeStatisticsMenu;

	private UpdateManager manager;
	private AlertDialog dialogToast;// 提示框
	public static Timer time1;// 字典表数据下载进程

	private Intent intent;// 意图

	/**
	 * Keeps its last parsed value across notice responses that omit "enabled".
	 */
	private int enabled = 0;

	/**
	 * Static, so a notice response without a title or content reuses the text from an earlier
	 * response.
	 */
	private static String title;
	private static String content;
	/**
	 * Holds the most recent notice dialog, which its OK button dismisses.
	 */
	private Dialog message_dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 保持屏幕长亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.e(TAG, "onCreate(),downloadDictionaryData()");
		setContentView(R.layout.main_menu_layout);
		mainMenuActivity = this;
		mainContext = this;
		posApp = (PosApplication) getApplication();

		titleText = (TextView) findViewById(R.id.title_text_id);

		foreignBankCardLayout = (RelativeLayout) findViewById(R.id.foreign_bank_card_menu_id);
		foreignBankCardLayout.setOnClickListener(this);
		foreignBankCardLayout.setOnTouchListener(this);

		settingManagementLayout = (RelativeLayout) findViewById(R.id.setting_management_id);
		settingManagementLayout.setOnClickListener(this);
		settingManagementLayout.setOnTouchListener(this);

		initViewPager();
		// Stored in a static field so other classes can read the same preferences without a
		// Context.
		connectedModeConfig = mainMenuActivity.getSharedPreferences("config", Context.MODE_PRIVATE);
		manager = new UpdateManager(MainMenuActivity.this);// 版本更新

		// 每次进入主界面都自动启动下载线程
		downloadThread();
		// 用于提示框
		dialogToast = new AlertDialog.Builder(MainMenuActivity.this).create();

		/**
		 * 此Handler用于主线程的UI更新
		 */
		UiHandler = new Handler() {

			// The handler is created on the main thread inside onCreate, so this runs on the UI
			// thread even when the message comes from the timer or the notice thread.
			public void handleMessage(Message msg) {

				switch (msg.what) {

				case ToastShow:
					// Closes any prompt shown by DialogToast before the short toast of ToastString
					// appears.
					dialogToast.dismiss();
					dialogToast.cancel();
					Toast.makeText(mainContext, ToastString, Toast.LENGTH_SHORT).show();
					break;

				case DialogToast:
					// One AlertDialog is reused, so a second DialogToast while it is showing only
					// replaces its text.
					dialogToast.setTitle("提示");
					dialogToast.setMessage(ToastString);
					dialogToast.show();
					break;

				case UpdateAppToast:
					manager.checkUpdate(2);
					break;

				case MessageDialog:
					// A new dialog is built for each message from the static title and content. It
					// cannot be dismissed by back or an outside touch, only by its button.
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(mainMenuActivity);
					builder.setTitle(title).setMessage(content);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							message_dialog.dismiss();
						}
					});
					message_dialog = builder.create();
					message_dialog.setCancelable(false);
					message_dialog.setCanceledOnTouchOutside(false);
					message_dialog.show();
					break;
				default:
					break;
				}
			}
		};

		// Called after UiHandler is assigned, because the notice thread posts to UiHandler and
		// would find it null if started earlier.
		getNoticeInfo();
	}

	private List<Fragment> fragmentsList = new ArrayList<Fragment>();
	private ViewPager mViewPager;
	private FragmentPagerAdapter viewPagerAdapter;

	private void initViewPager() {

		// initView must run before the listeners and the adapter below, because it assigns the tab
		// layouts and adds the three fragments that the adapter serves.
		mViewPager = (ViewPager) findViewById(R.id.view_pager_id);

		initView();
		initTabLine();

		gatheringMenuLayout.setOnClickListener(this);
		foreignBankCardLayout.setOnClickListener(this);
		settingManagementLayout.setOnClickListener(this);

		// Pages come straight from fragmentsList by index: 0 is the trade menu, 1 the foreign card
		// page, 2 settings.
		viewPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return fragmentsList.size();
			}

			@Override
			public Fragment getItem(int arg0) {

				return fragmentsList.get(arg0);
			}
		};
		mViewPager.setCurrentItem(0);
		// Set here because the page listener is attached after the adapter and so never reports
		// the initial page 0.
		PosApplication.isForeignPay = false;
		mViewPager.setAdapter(viewPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {

				resetTextView();

				switch (position) {
				case 0:

					titleText.setText(R.string.app_name);
					gatheringMenuLayout.setBackgroundColor(getResources().getColor(R.color.blue));
					foreignBankCardLayout.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					settingManagementLayout.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					menu1.setBackgroundResource(R.drawable.phone_gathering_selected);
					menu2.setBackgroundResource(R.drawable.master_card_visa);
					menu3.setBackgroundResource(R.drawable.setting_icon);
					PosApplication.isForeignPay = false;
					break;

				case 1:

					titleText.setText(R.string.app_name);
					gatheringMenuLayout.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					foreignBankCardLayout.setBackgroundColor(getResources().getColor(R.color.blue));
					settingManagementLayout.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					menu1.setBackgroundResource(R.drawable.phone_gathering);
					menu2.setBackgroundResource(R.drawable.master_card_visa_selected);
					menu3.setBackgroundResource(R.drawable.setting_icon);
					// isForeignPay is true only while page 1 is selected. It is set false when the
					// pager is built, and otherwise written only on page selection.
					PosApplication.isForeignPay = true;
					break;

				case 2:

					titleText.setText("设置管理");
					gatheringMenuLayout.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					foreignBankCardLayout.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					settingManagementLayout.setBackgroundColor(getResources().getColor(R.color.blue));
					menu1.setBackgroundResource(R.drawable.phone_gathering);
					menu2.setBackgroundResource(R.drawable.master_card_visa);
					menu3.setBackgroundResource(R.drawable.setting_selected_icon);
					PosApplication.isForeignPay = false;
					break;

				default:
					break;
				}
			}
		});
	}

	private void initView() {
		// Each tab layout gets both listeners: onTouch for press colouring, onClick for switching
		// the page.
		gatheringMenuLayout = (RelativeLayout) findViewById(R.id.mobile_gathering_layout);
		gatheringMenuLayout.setOnClickListener(this);
		gatheringMenuLayout.setOnTouchListener(this);

		foreignBankCardLayout = (RelativeLayout) findViewById(R.id.foreign_bank_card_menu_id);
		foreignBankCardLayout.setOnClickListener(this);
		foreignBankCardLayout.setOnTouchListener(this);

		settingManagementLayout = (RelativeLayout) findViewById(R.id.setting_management_id);
		settingManagementLayout.setOnClickListener(this);
		settingManagementLayout.setOnTouchListener(this);

		gatheringText = (TextView) findViewById(R.id.gathering_text);
		foreignBankCardText = (TextView) findViewById(R.id.foreign_bank_card_text);
		settingManagementText = (TextView) findViewById(R.id.setting_management_text);

		// 底部图标
		menu1 = (ImageView) findViewById(R.id.gathering_icon_id);
		menu2 = (ImageView) findViewById(R.id.foreign_bank_card_icon_id);
		menu3 = (ImageView) findViewById(R.id.setting_icon_id);

		TradeMenuFragment mFragmentOne = new TradeMenuFragment();
		ForeignCardTradeFragment mFragmentTwo = new ForeignCardTradeFragment();
		SettingManageFragment mFragmentThree = new SettingManageFragment();

		// The order of these adds fixes the page index of each fragment, which onPageSelected and
		// onClick rely on.
		fragmentsList.add(mFragmentOne);
		fragmentsList.add(mFragmentTwo);
		fragmentsList.add(mFragmentThree);
	}

	private void initTabLine() {

		DisplayMetrics outMetrics = new DisplayMetrics();

		getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
	}

	protected void resetTextView() {

		// Only the label colours are reset here. Backgrounds and icons are set per page in
		// onPageSelected.
		gatheringText.setTextColor(getResources().getColor(R.color.black));
		foreignBankCardText.setTextColor(getResources().getColor(R.color.black));
		settingManagementText.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * 延时下载字典表数据的线程
	 */
	public void downloadThread() {

		// 一秒后下载一次字典表数据，随后取消定时器
		final Timer timer = new Timer();
		// Exposes the timer through a public static field.
		time1 = timer;

		// TimerTask runs on the Timer's own background thread, so the network call in
		// downloadDictionaryData stays off the main thread.
		time1.schedule(new TimerTask() {
			public void run() {
				downloadDictionaryData();
				// Cancelling the Timer ends its thread after this single run. The download is not
				// repeated until downloadThread is called again, which onCreate does.
				timer.cancel();
				cancel();
				Log.e(TAG, "downloadThread(),cancel();");
			}
		}, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id:
			exitByClick();
			break;

		case R.id.gathering_menu_id:
			Log.e(TAG, "gathering_menu_id:");
			// 记录交易卡类型
			posApp.setTradeCardType(1);
			startActivity(new Intent(MainMenuActivity.this, JARActivity.class));
			break;

		case R.id.transaction_cancel_menu_id:
			Log.e(TAG, "gathering_menu_id:PosApplication.meansOfConnectingDevices == " + PosApplication.meansOfConnectingDevices);
			// This branch acts only when the recorded card type is 1. It then dispatches on
			// meansOfConnectingDevices: -1 asks for a connection method, 0 opens
			// TradeMainActivity, 1 shows a waiting prompt and opens AudioTradeActivity, and any
			// other value does nothing. Both trade screens get an amount of 0.0.
			if (1 == posApp.getTradeCardType()) {
				((PosApplication) mainMenuActivity.getApplication()).setOperType(1);
				if (-1 == PosApplication.meansOfConnectingDevices) {
					posApp.selectMeansOfConnectingDevices(mainMenuActivity);
				} else {
					if (0 == PosApplication.meansOfConnectingDevices) {
						intent = new Intent(MainMenuActivity.this, TradeMainActivity.class);
						intent.putExtra("amount", 0.0);
						startActivity(intent);
					} else if (1 == PosApplication.meansOfConnectingDevices) {
						PosApplication.dialogToast(mainMenuActivity, "", "正在初始化设备，请稍后...");
						intent = new Intent(MainMenuActivity.this, AudioTradeActivity.class);
						intent.putExtra("amount", 0.0);
						startActivity(intent);
					}
				}
			}
			break;

		case R.id.transaction_query_menu_id:
			startActivity(new Intent(MainMenuActivity.this, TradeQueryActivity.class));
			break;

		case R.id.mobile_gathering_layout:
			Log.e(TAG, "case R.id.mobile_gathering_layout: mViewPager.getCurrentItem() == " + mViewPager.getCurrentItem());
			mViewPager.setCurrentItem(0);
			break;

		case R.id.foreign_bank_card_menu_id:
			Log.e(TAG, "case R.id.foreign_bank_card_menu_id: mViewPager.getCurrentItem() == " + mViewPager.getCurrentItem());
			mViewPager.setCurrentItem(1);
			break;

		case R.id.setting_management_id:
			Log.e(TAG, "case R.id.setting_management_id: mViewPager.getCurrentItem() == " + mViewPager.getCurrentItem());
			mViewPager.setCurrentItem(2);
			Log.e(TAG, "case R.id.setting_management_id: mViewPager.setCurrentItem(2);");
			break;

		case R.id.settle_the_query_layout:
			startActivity(new Intent(MainMenuActivity.this, SettlementQueryList1Activity.class));
			break;

		case R.id.settlement_statistics_layout:
			startActivity(new Intent(MainMenuActivity.this, SettlementStatisticActivity.class));
			break;

		case R.id.trade_statistics_layout:
			startActivity(new Intent(MainMenuActivity.this, TradeStatisticActivity.class));
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {

		case R.id.gathering_menu_id:

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				gatheringMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
				gatheringMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;

			case MotionEvent.ACTION_CANCEL:
				gatheringMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;

			default:
				break;
			}

			break;

		case R.id.transaction_cancel_menu_id:

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				transactionCancelMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
				transactionCancelMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;

			case MotionEvent.ACTION_CANCEL:
				transactionCancelMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;

			default:
				break;
			}

			break;

		case R.id.transaction_query_menu_id:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				transactionQueryMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
				transactionQueryMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;

			case MotionEvent.ACTION_CANCEL:
				transactionQueryMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;

			default:
				break;
			}
			break;

		case R.id.foreign_bank_card_menu_id:

			// The selected tab is skipped so that its blue highlight from onPageSelected is not
			// replaced by gray or lightwhite.
			if (1 != mViewPager.getCurrentItem()) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					foreignBankCardLayout.setBackgroundColor(getResources().getColor(R.color.gray));
					break;

				case MotionEvent.ACTION_MOVE:

					break;

				case MotionEvent.ACTION_UP:
					foreignBankCardLayout.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					break;

				case MotionEvent.ACTION_CANCEL:
					foreignBankCardLayout.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					break;

				default:
					break;
				}
			}

			break;

		case R.id.setting_management_id:

			// Same guard as the foreign tab, applied to page 2.
			if (2 != mViewPager.getCurrentItem()) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					settingManagementLayout.setBackgroundColor(getResources().getColor(R.color.gray));
					break;

				case MotionEvent.ACTION_MOVE:

					break;

				case MotionEvent.ACTION_UP:
					settingManagementLayout.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					break;

				case MotionEvent.ACTION_CANCEL:
					settingManagementLayout.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					break;

				default:
					break;
				}
			}

			break;

		case R.id.settle_the_query_layout:

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				settleQueryMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
				settleQueryMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;

			case MotionEvent.ACTION_CANCEL:
				settleQueryMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;

			default:
				break;
			}

			break;

		case R.id.settlement_statistics_layout:
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				settleStatisticMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
				settleStatisticMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;

			case MotionEvent.ACTION_CANCEL:
				settleStatisticMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;

			default:
				break;
			}

			break;

		case R.id.trade_statistics_layout:

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				tradeStatisticsMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
				tradeStatisticsMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;

			case MotionEvent.ACTION_CANCEL:
				tradeStatisticsMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;

			default:
				break;
			}

			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * 字典表数据下载
	 */
	private void downloadDictionaryData() {
		Log.e(TAG, "downloadDictionaryData()");
		final String uri = "https://pay.example/mpos/api/basemgr/getBaseData";
		HttpPost httpPost = new HttpPost(uri);
		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
			nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
			nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
			nvps.add(new BasicNameValuePair("tableName", "RESP_INFO"));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
			int code = httpResponse.getStatusLine().getStatusCode();
			Log.e(TAG, "downloadDictionaryData(),code == " + code);
			if (code == 200) {
				String receivedData = EntityUtils.toString(httpResponse.getEntity());
				JSONArray jsonArray = new JSONArray(receivedData);
				// The map is created only after the array parses. A 200 response with an empty
				// array therefore leaves an empty map, and a malformed element stops the loop with
				// the earlier entries kept.
				dictionaryData = new HashMap<Object, Object>();
				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject job = jsonArray.getJSONObject(i);
						dictionaryData.put(job.get("columnKey"), job.get("columnvalue"));
					}
					return;
				}

			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "downloadDictionaryData(),ClientProtocolException e == " + e);
		} catch (IOException e) {
			Log.e(TAG, "downloadDictionaryData(),IOException e == " + e);
		} catch (Exception e) {
			Log.e(TAG, "downloadDictionaryData(),Exception e == " + e);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitByClick();
			Log.e(TAG, "onKeyDown()");
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	/**
	 * OK dismisses the dialog and finishes this activity. Cancel only closes the dialog.
	 */
	private void exitByClick() {
		new AlertDialog.Builder(MainMenuActivity.this).setTitle(R.string.is_exit_app).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int w) {
				dialog.dismiss();
				MainMenuActivity.this.finish();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears any prompt PosApplication.dialogToast put up, such as the waiting prompt shown
		// before AudioTradeActivity starts.
		PosApplication.dialogToastDismiss(mainMenuActivity);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns true as soon as the thread starts, whatever the request later yields. The thread
	 * posts the stored login fields and, on HTTP 200, reads an object with optional enabled, title
	 * and content fields. Each field is read only when present and non-null. For example,
	 * {"enabled":1,"title":"T","content":"C"} posts MessageDialog showing T and C.
	 */
	protected boolean getNoticeInfo() {
		String uri = "https://pay.example/mpos/api/notice/getNoticeInfo";
		final HttpPost httpPost = new HttpPost(uri);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.i(TAG, "getNoticeInfo(),code == " + code);
					if (code == 200) {
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						Log.e(TAG, "getNoticeInfo(), receivedData == " + receivedData);
						JSONObject jsonObj = new JSONObject(receivedData);
						if (!jsonObj.isNull("enabled")) {
							enabled = jsonObj.getInt("enabled");
							Log.e(TAG, "messageListQuery(),enabled == " + enabled);
						}
						if (!jsonObj.isNull("title")) {
							title = jsonObj.getString("title");
							Log.e(TAG, "messageListQuery(),enabled == " + title);
						}
						if (!jsonObj.isNull("content")) {
							content = jsonObj.getString("content");
							Log.e(TAG, "messageListQuery(),content == " + content);
						}
						// The notice dialog is requested only for a notice marked enabled (1).
						if (enabled == 1) {
							UiHandler.sendEmptyMessage(MainMenuActivity.MessageDialog);
						}

					}
				} catch (ClientProtocolException e) {
					Log.e(TAG, "getNoticeInfo(),ClientProtocolException e == " + e);
				} catch (IOException e) {
					Log.e(TAG, "getNoticeInfo(),IOException e == " + e);
					// ToastString is written before the message is sent, because the handler reads
					// it only when it handles ToastShow. Among the failures, only an IOException
					// reaches the user. The other catch blocks just log.
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(MainMenuActivity.ToastShow);
				} catch (Exception e) {
					Log.e(TAG, "getNoticeInfo(),Exception e == " + e);
				}

			}
		}).start();
		return true;
	}
}
