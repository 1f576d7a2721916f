/*
 * Serves one menu page of rows. Each row opens an activity when clicked, and all rows except the
 * account row also show press feedback. onCreate caches the application object, and onCreateView
 * uses this fragment as the listener for each row. onClick routes each row's id to its activity.
 * onTouch turns the pressed row grey and turns it back to white, without consuming the event. The
 * cancel-transaction path reads the static connection mode and device type on PosApplication to
 * choose a card-reader activity, and for the M60 models it first initialises Controler and saves
 * the connect mode.
 */
package com.android.hst.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.hst.activity.AccountInformationActivity;
import com.android.hst.activity.ForeignBankCardTradeMenuActivity;
import com.android.hst.activity.JARActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.SettingManagementActivity;
import com.android.hst.activity.SettlementQueryList1Activity;
import com.android.hst.activity.SettlementStatisticActivity;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.activity.TradeQueryActivity;
import com.android.hst.activity.TradeStatisticActivity;
import com.android.hst.ndl.AudioTradeActivity;
import com.android.itron.ItronAudioTradeActivity;
import com.android.itron.ItronBluetoothActivity;
import com.android.mofang.M60AudioTradeActivity;
import com.android.yishua.R;
import com.android.zc.zcBluetoothActivity;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

public class TradeMenuFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
	private static final String TAG = "TradeMenuFragment";
	
	/**
	 * Each row is kept as a field so that onTouch can recolour the row that was touched.
	 */
	private RelativeLayout gatheringMenu;
	private RelativeLayout transactionQueryMenu;
	private RelativeLayout transactionCancelMenu;
	private RelativeLayout settleQueryMenu;
	private RelativeLayout settleStatisticMenu;
	private RelativeLayout tradeStatisticsMenu;
	private RelativeLayout myAccountLayout;
		
	/**
	 * Cast in onCreate, which runs before onCreateView, so it is already set when any click
	 * arrives.
	 */
	private PosApplication posApp;
	
	/**
	 * Set only by the cancel-transaction branch, which reuses it on every tap.
	 */
	private Intent intent;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View viewPager1 = inflater.inflate(R.layout.view_pager_1_layout, container, false);
		// The account row gets a click listener only, so it shows no grey press feedback.
		myAccountLayout = (RelativeLayout) viewPager1.findViewById(R.id.my_account_layout);
		myAccountLayout.setOnClickListener(this);
		gatheringMenu = (RelativeLayout)viewPager1.findViewById(R.id.gathering_menu_id);
		gatheringMenu.setOnClickListener(this);
		gatheringMenu.setOnTouchListener(this);
		transactionQueryMenu = (RelativeLayout)viewPager1.findViewById(R.id.transaction_query_menu_id);
		transactionQueryMenu.setOnClickListener(this);
		transactionQueryMenu.setOnTouchListener(this);
		transactionCancelMenu = (RelativeLayout)viewPager1.findViewById(R.id.transaction_cancel_menu_id);
		transactionCancelMenu.setOnClickListener(this);
		transactionCancelMenu.setOnTouchListener(this);
		
		settleQueryMenu = (RelativeLayout) viewPager1.findViewById(R.id.settle_the_query_layout);
		settleQueryMenu.setOnClickListener(this);
		settleQueryMenu.setOnTouchListener(this);
		
		settleStatisticMenu = (RelativeLayout)viewPager1.findViewById(R.id.settlement_statistics_layout);
		settleStatisticMenu.setOnClickListener(this);
		settleStatisticMenu.setOnTouchListener(this);
		
		tradeStatisticsMenu = (RelativeLayout)viewPager1.findViewById(R.id.trade_statistics_layout);
		tradeStatisticsMenu.setOnClickListener(this);
		tradeStatisticsMenu.setOnTouchListener(this);
		return viewPager1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		// The cast only succeeds if the app's Application class is PosApplication or a subclass of
		// it.
		posApp = (PosApplication)getActivity().getApplication();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "onActivityCreated()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause()");
	}
	

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.gathering_menu_id:   //收款菜单
			Log.e(TAG, "gathering_menu_id:");
			// Setting trade card type 1 here matters later, because the cancel branch only
			// continues when the type is 1.
			posApp.setTradeCardType(1);
			startActivity(new Intent(getActivity(), JARActivity.class));
			break;

		case R.id.transaction_query_menu_id:
			startActivity(new Intent(getActivity(), TradeQueryActivity.class));
			break;
		case R.id.foreign_bank_card_menu_id:   //外卡菜单
			Log.e(TAG, "foreign_bank_card_menu_id:");
			startActivity(new Intent(getActivity(),ForeignBankCardTradeMenuActivity.class));
			// The static flag is set after startActivity has only queued the launch. finish() then
			// removes this host activity from the back stack.
			PosApplication.isForeignPay = true;
			getActivity().finish();
			break;
		
		case R.id.transaction_cancel_menu_id:  //取消菜单
			Log.e(TAG, "transaction_cancel_menu_id: PosApplication.meansOfConnectingDevices == " + PosApplication.meansOfConnectingDevices);
			Log.e(TAG, "transaction_cancel_menu_id: PosApplication.deviceType == " + PosApplication.deviceType);
			((PosApplication)getActivity().getApplication()).setOperType(1);
			// When the card type is not 1, the tap does nothing beyond the logging and setOperType
			// above.
			if (1 == posApp.getTradeCardType()) {
				((PosApplication)getActivity().getApplication()).setOperType(1);
				// A mode of -1 means no connection method has been chosen yet. posApp prompts for
				// one, and nothing is launched on this tap.
				if (-1 == PosApplication.meansOfConnectingDevices) {

					posApp.selectMeansOfConnectingDevices(getActivity());
					
				} else if (0 == PosApplication.meansOfConnectingDevices) {
					//全部是蓝牙设备
					
					if ("ME30".equals(PosApplication.deviceType)) {
						// Wrapping one explicit intent in another copies it, so the target is
						// still TradeMainActivity.
						intent = new Intent(new Intent(getActivity(), TradeMainActivity.class));
					} else if ("M60B".equals(PosApplication.deviceType)) {
						// For M60B, Controler is initialised over Bluetooth before the trade
						// screen opens. The mode's ordinal is then stored under "CONNECTMODE" so
						// it can be read back later.
						CommEnum.CONNECTMODE connectedMode = CommEnum.CONNECTMODE.BLUETOOTH;
				        Controler.Init(getActivity(), connectedMode);
						SharedPreferences.Editor editor = MainMenuActivity.connectedModeConfig.edit();
					    editor.putInt("CONNECTMODE", connectedMode.ordinal());
					    // commit() writes synchronously, so the saved mode is on disk before the
					    // next activity starts.
					    editor.commit();
						intent = new Intent(getActivity(), TradeMainActivity.class);
					} else if ("I21B".equals(PosApplication.deviceType)) {
						intent = new Intent(getActivity(), ItronBluetoothActivity.class);
					} else {
						// Any Bluetooth device type without a match here, including null, falls
						// through to the zc Bluetooth screen.
						intent = new Intent(getActivity(), zcBluetoothActivity.class);						
					}
					// Every Bluetooth target receives a double amount of 0.0 under the "amount"
					// key, whichever activity was chosen.
					intent.putExtra("amount", 0.000);
					startActivity(intent);
					
				} else if (1 == PosApplication.meansOfConnectingDevices) {
					// A mode of 1 selects audio-jack readers. Any mode other than -1, 0 or 1 makes
					// this tap do nothing.
					if ("M60A".equals(PosApplication.deviceType)) {
						// The progress dialog is shown before the blocking-looking init call.
						// M60AudioTradeActivity, or another caller, is left to dismiss it.
						PosApplication.dialogToast(getActivity(), "", "正在初始化设备，请稍后...");
						CommEnum.CONNECTMODE connectedMode = CommEnum.CONNECTMODE.AUDIO;
				         Controler.Init(getActivity(), connectedMode);
						 // Unlike the M60B branch, this editor is stored in a static field on
						 // MainMenuActivity rather than in a local.
						 MainMenuActivity.M60A_editor = MainMenuActivity.connectedModeConfig.edit();
						 MainMenuActivity.M60A_editor.putInt("CONNECTMODE", connectedMode.ordinal());
						 MainMenuActivity.M60A_editor.commit();
						intent = new Intent(getActivity(), M60AudioTradeActivity.class);
						intent.putExtra("amount", 0.000);
						startActivity(intent);
					} else if ("ME11".equals(PosApplication.deviceType)) {
						intent = new Intent(getActivity(), AudioTradeActivity.class);
						intent.putExtra("amount", 0.000);
						startActivity(intent);
					} else if ("I21".equals(PosApplication.deviceType)) {
						intent = new Intent(getActivity(), ItronAudioTradeActivity.class);
						intent.putExtra("amount", 0.000);
						startActivity(intent);
					} else {
						// For an audio device type with no match, the user sees a mismatch toast,
						// and the dialog is dismissed in case one is showing.
						Toast.makeText(getActivity(),"您所选择的终端设备不匹配！", Toast.LENGTH_SHORT).show();
						PosApplication.dialogToastDismiss(getActivity());						
					}
				}
			}
			break;
			
		case R.id.setting_management_id:   //设置管理菜单
			// This local declaration shadows the intent field only from this point to the end of
			// the switch block.
			Intent intent = new Intent();  
	        // The "openMer" extra is false, as the flag that SettingManagementActivity receives
	        // from this menu.
	        intent.putExtra("openMer",false); 
	        intent.setClass(getActivity(), SettingManagementActivity.class);  
	        startActivity(intent);
			
			break;
			
		case R.id.my_account_layout:   //我的账户菜单
			startActivity(new Intent(getActivity(), AccountInformationActivity.class));
			break;
			
		case R.id.settle_the_query_layout:    //查结算菜单
			startActivity(new Intent(getActivity(), SettlementQueryList1Activity.class));
			break;
		case R.id.settlement_statistics_layout:  //统计结算菜单
			startActivity(new Intent(getActivity(), SettlementStatisticActivity.class));
			break;
		case R.id.trade_statistics_layout:   //点击交易统计菜单
			startActivity(new Intent(getActivity(), TradeStatisticActivity.class));
			break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Each case below follows the same pattern for its own row: grey on press, white on
		// release or cancel.
		switch(view.getId()){
		case R.id.gathering_menu_id:
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// getColor(int) resolves the colour resource from this fragment's Resources, so
				// the fragment must be attached.
				gatheringMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			// A move leaves the row grey, so sliding a finger around within a pressed row keeps
			// the highlight.
			case MotionEvent.ACTION_MOVE:
				break;
			// On cancel, for example when a parent scroller steals the gesture, the row is reset
			// so it does not stay grey.
			case MotionEvent.ACTION_CANCEL:
				gatheringMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			// The row is reset on release. The click, if any, is dispatched by the view after this
			// handler returns.
			case MotionEvent.ACTION_UP:
				gatheringMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;	
			}
			break;
		case R.id.transaction_query_menu_id:
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				transactionQueryMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_CANCEL:
				transactionQueryMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_UP:
				transactionQueryMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;	
			}
			break;
		case R.id.transaction_cancel_menu_id: 
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				transactionCancelMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_CANCEL:
				transactionCancelMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_UP:
				transactionCancelMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;	
			}
			break;						
		case R.id.settle_the_query_layout: 
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				settleQueryMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_CANCEL:
				settleQueryMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_UP:
				settleQueryMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;	
			}
			break;
		case R.id.settlement_statistics_layout:  
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				settleStatisticMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_CANCEL:
				settleStatisticMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_UP:
				settleStatisticMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;	
			}
			break;
		case R.id.trade_statistics_layout:   
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				tradeStatisticsMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_CANCEL:
				tradeStatisticsMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_UP:
				tradeStatisticsMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;	
			}
			break;
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still runs
		// and can call onClick.
		return false;
	}

}
