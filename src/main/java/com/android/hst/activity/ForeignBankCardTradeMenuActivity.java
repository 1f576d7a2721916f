/*
 * Shows the menu for foreign bank card trading and sends each tapped row to its next screen.
 * onCreate finds five rows and registers this activity as both the click and the touch listener on
 * each one. onTouch only gives press feedback by recoloring a row. onClick switches on the view
 * id, sets shared state on PosApplication where the next flow needs it, and then starts the
 * matching activity. onResume and onDestroy set ForeignBankCardSalesListener.isTrade to 0 and 1
 * around this screen's lifetime. The back key and the back button both open a confirmation dialog
 * instead of leaving at once.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.hst.ndl.ForeignBankCardSalesListener;
import com.android.yishua.R;

import java.util.Map;

/**
 * One instance handles clicks and touches for every row, so both callbacks must switch on
 * v.getId() to find the row.
 */
public class ForeignBankCardTradeMenuActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {
	/**
	 * Each row keeps its own view reference so that onTouch can recolor the exact row that was
	 * pressed.
	 */
	private RelativeLayout gatheringMenu, transactionQueryMenu,
			transactionCancelMenu, 
			settleStatistic,settle_the_query, trade_statistics;// 刷卡，交易查询，交易取消，结算查询，结算统计，交易统计的rl控件
	private RelativeLayout  setting_management;// 商户管理、设置
	/**
	 * Set in onCreate to the current instance, so other code can reach this screen statically. It
	 * keeps pointing at the most recently created instance.
	 */
	public static ForeignBankCardTradeMenuActivity foreignBankCardTradeActivity;
	private RelativeLayout mobileGatheringMenu;
	private static final String TAG = "ForeignBankCardTradeActivity";
	public static Map<Object, Object> map;
	public static boolean isCancelTrade = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate()");
		// Keeps the display awake for as long as this menu's window is showing.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.foreign_bank_card_trade_layout);
		// Assigned before the rows are wired, so the static reference is already valid by the time
		// any callback can run.
		foreignBankCardTradeActivity = this;
		gatheringMenu = (RelativeLayout) findViewById(R.id.gathering_menu_id);
		gatheringMenu.setOnClickListener(this);
		// onTouch returns false, so the touch is not consumed and the same tap still reaches
		// onClick.
		gatheringMenu.setOnTouchListener(this);
		mobileGatheringMenu=(RelativeLayout)findViewById(R.id.mobile_gathering_layout);
		mobileGatheringMenu.setOnClickListener(this);
		mobileGatheringMenu.setOnTouchListener(this);
		transactionQueryMenu = (RelativeLayout) findViewById(R.id.transaction_query_menu_id);
		transactionQueryMenu.setOnClickListener(this);
		transactionQueryMenu.setOnTouchListener(this);
		transactionCancelMenu = (RelativeLayout) findViewById(R.id.transaction_cancel_menu_id);
		transactionCancelMenu.setOnClickListener(this);
		transactionCancelMenu.setOnTouchListener(this);
		setting_management=(RelativeLayout)findViewById(R.id.setting_management_id);
		setting_management.setOnClickListener(this);
		setting_management.setOnTouchListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reset to 0 every time the menu comes back to the foreground. onDestroy sets it to 1, so
		// a value of 1 means this menu has been destroyed since it was last resumed.
		ForeignBankCardSalesListener.isTrade=0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Asks for confirmation through exitByClick rather than finishing directly.
		case R.id.back_btn_id:
			exitByClick();
			break;
		case R.id.gathering_menu_id:
			Log.e(TAG, "gathering_menu_id:");
			((PosApplication) getApplication()).setTradeCardType(2);
			if ("ME30".equals(PosApplication.deviceType)) {
				startActivity(new Intent(this, JARActivity.class));
			} 
			break;
		case R.id.transaction_query_menu_id:
			startActivity(new Intent(this, TradeQueryActivity.class));

			break;
		case R.id.transaction_cancel_menu_id:

			((PosApplication) getApplicationContext()).setOperType(3);
			
				// As with the swipe row, only ME30 devices continue. The amount extra is sent as
				// the double 0.00.
				if ("ME30".equals(PosApplication.deviceType)) {
					Intent intent=new Intent(new Intent(this, TradeMainActivity.class));
					intent.putExtra("amount", 0.00D);
					startActivity(intent);
				} 
			

			break;
		case R.id.mobile_gathering_layout:
			Log.e(TAG, "gathering_menu_id:");
			// Clears the foreign-pay flag before switching to the main menu. finish() removes this
			// menu, so pressing back from the main menu does not return here.
			PosApplication.isForeignPay=false;
			startActivity(new Intent(this, MainMenuActivity.class));
			finish();
			break;
		case R.id.settle_the_query_layout:
			startActivity(new Intent(this, SettlementQueryList1Activity.class));

			break;

		case R.id.settlement_statistics_layout:
			startActivity(new Intent(this, SettlementStatisticActivity.class));
			break;

		case R.id.setting_management_id:
			Intent it = new Intent();
			// Opens settings with "openMer" set to false.
			it.putExtra("openMer", false);
			it.setClass(this, SettingManagementActivity.class);
			startActivity(it);
			break;
		case R.id.trade_statistics_layout:
			startActivity(new Intent(this, TradeStatisticActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every row is drawn darker on ACTION_DOWN and restored on ACTION_UP or ACTION_CANCEL.
		// Handling CANCEL means a finger that slides off the row does not leave it highlighted.
		// The settings row restores to lightwhite, while the other rows restore to white.
		switch (v.getId()) {
		case R.id.gathering_menu_id:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				gatheringMenu.setBackgroundColor(getResources().getColor(
						R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				gatheringMenu.setBackgroundColor(getResources().getColor(
						R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				gatheringMenu.setBackgroundColor(getResources().getColor(
						R.color.white));
				break;
			}
			break;
		case R.id.transaction_cancel_menu_id:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				transactionCancelMenu.setBackgroundColor(getResources()
						.getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				transactionCancelMenu.setBackgroundColor(getResources()
						.getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				transactionCancelMenu.setBackgroundColor(getResources()
						.getColor(R.color.white));
				break;
			}
			break;
		case R.id.transaction_query_menu_id:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				transactionQueryMenu.setBackgroundColor(getResources()
						.getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				transactionQueryMenu.setBackgroundColor(getResources()
						.getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				transactionQueryMenu.setBackgroundColor(getResources()
						.getColor(R.color.white));
				break;
			}
			break;
		case R.id.mobile_gathering_layout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mobileGatheringMenu.setBackgroundColor(getResources().getColor(
						R.color.gray));
				break;
			case MotionEvent.ACTION_UP:
				mobileGatheringMenu.setBackgroundColor(getResources().getColor(
						R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				mobileGatheringMenu.setBackgroundColor(getResources().getColor(
						R.color.white));
				break;
			}
			break;
		case R.id.setting_management_id:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setting_management.setBackgroundColor(getResources().getColor(
						R.color.gray));
				break;
			case MotionEvent.ACTION_UP:
				setting_management.setBackgroundColor(getResources().getColor(
						R.color.lightwhite));
				break;
			case MotionEvent.ACTION_CANCEL:
				setting_management.setBackgroundColor(getResources().getColor(
						R.color.lightwhite));
				break;
			}
			break;
		case R.id.settle_the_query_layout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				 settle_the_query.setBackgroundColor(getResources().getColor(
						R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				 settle_the_query.setBackgroundColor(getResources().getColor(
						R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				settle_the_query.setBackgroundColor(getResources().getColor(
						R.color.white));
				break;
			}
			break;

		case R.id.settlement_statistics_layout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				settleStatistic.setBackgroundColor(getResources().getColor(
						R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				settleStatistic.setBackgroundColor(getResources().getColor(
						R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				settleStatistic.setBackgroundColor(getResources().getColor(
						R.color.white));
				break;
			}
			break;

		case R.id.trade_statistics_layout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				trade_statistics.setBackgroundColor(getResources().getColor(
						R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				trade_statistics.setBackgroundColor(getResources().getColor(
						R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				trade_statistics.setBackgroundColor(getResources().getColor(
						R.color.white));
				break;
			}
			break;
		}
		// Returning false leaves the event unconsumed, so the view's normal click detection still
		// runs and onClick fires.
		return false;
	}

	// 退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// For the back key, super.onKeyDown is not called. Leaving the screen therefore happens
		// only through the dialog's OK button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			exitByClick();
			Log.e(TAG, "onKeyDown()");
			return false;

		}
		return super.onKeyDown(keyCode, event);
	}

	// 确认退出
	private void exitByClick() {
		// OK dismisses the dialog and finishes the activity. Cancel only dismisses the dialog and
		// keeps the menu open.
		new AlertDialog.Builder(this).setTitle(R.string.is_exit_app)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int w) {
						dialog.dismiss();
						finish();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 标志获取刷卡信息Activity是否执行过onDestroy()
		ForeignBankCardSalesListener.isTrade = 1;
		Log.e(TAG, "onDestroy(),ForeignBankCardSalesListener.isTrade == "
				+ ForeignBankCardSalesListener.isTrade);
	}
}
