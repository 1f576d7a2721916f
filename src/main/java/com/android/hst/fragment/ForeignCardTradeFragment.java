/*
 * A foreign-card menu page for a view pager. onCreateView inflates the layout and registers the
 * fragment as both click and touch listener on the gathering, query and cancel tiles. onCreate
 * caches the application object, which onClick then updates before launching an activity. On
 * devices other than "ME30", the gathering and cancel choices instead post a toast through
 * MainMenuActivity's static handler. onTouch shows pressed feedback by swapping a tile's
 * background color, and lets the click go through.
 */
package com.android.hst.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.hst.activity.JARActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.SettingManagementActivity;
import com.android.hst.activity.SettlementQueryList1Activity;
import com.android.hst.activity.SettlementStatisticActivity;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.activity.TradeQueryActivity;
import com.android.hst.activity.TradeStatisticActivity;
import com.android.yishua.R;

public class ForeignCardTradeFragment extends Fragment implements View.OnClickListener ,View.OnTouchListener{
	private static final String TAG = "ForeignCardTradeMenuFragment";

	/**
	 * Tile views that onTouch recolors. The switch matches the touched view's id to the field
	 * holding that view.
	 */
	private RelativeLayout gatheringMenu,mobileGatheringMenu, transactionCancelMenu, transactionQueryMenu;
	//交易统计
	private RelativeLayout  trade_statistics, settle_the_query,setting_management,settleStatistic;
	/**
	 * Cast from the host activity's application in onCreate, which runs before onCreateView, so it
	 * is set before any tile can be clicked. onClick writes the trade card type and operation type
	 * into it.
	 */
	private PosApplication posApp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");

		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		View viewPagerLayout = inflater.inflate(R.layout.view_pager_2_layout, container, false);
		// Each tile gets both listeners. Touch handles the pressed color and click handles
		// navigation, so a tile wired with only one would lose either feedback or action.
		gatheringMenu = (RelativeLayout) viewPagerLayout.findViewById(R.id.gathering_menu_id);
		gatheringMenu.setOnClickListener(this);
        gatheringMenu.setOnTouchListener(this);
		transactionQueryMenu = (RelativeLayout) viewPagerLayout.findViewById(R.id.transaction_query_menu_id);
		transactionQueryMenu.setOnClickListener(this);
        transactionQueryMenu.setOnTouchListener(this);
		transactionCancelMenu = (RelativeLayout) viewPagerLayout.findViewById(R.id.transaction_cancel_menu_id);
		transactionCancelMenu.setOnClickListener(this);
		transactionCancelMenu.setOnTouchListener(this);
		return viewPagerLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		// The cast assumes the manifest's application class is PosApplication; any other class
		// throws ClassCastException here.
		posApp = (PosApplication) getActivity().getApplication();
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
	public void onClick(View v) {
		// Dispatch is on view id alone. Ids with no case here, or views never given this listener,
		// fall through to default and do nothing.
		switch (v.getId()) {
		case R.id.back_btn_id:
			exitByClick();
			break;
		case R.id.gathering_menu_id:
			Log.e(TAG,"gathering_menu_id:");
			// The card type of 2 is stored before the device check, so it is recorded even when
			// the device is refused and only the toast is shown.
			posApp.setTradeCardType(2);
			// Putting the constant first means a null deviceType takes the else branch instead of
			// throwing. Only the exact string "ME30" opens JARActivity.
			if("ME30".equals(PosApplication.deviceType)){
				startActivity(new Intent(getActivity(), JARActivity.class));
			}else{
				// The text goes into the shared static field before ToastShow is posted, so keep
				// this order.
				MainMenuActivity.ToastString = "该终端设备不支持国际卡交易！";
				MainMenuActivity.UiHandler.sendEmptyMessage(MainMenuActivity.ToastShow);
			}
			
			break;
		case R.id.mobile_gathering_layout:
			Log.e(TAG,"gathering_menu_id:");
			// Clears the shared static foreign-pay flag before opening MainMenuActivity. The host
			// activity is then finished, so Back does not return to this menu.
			PosApplication.isForeignPay=false;
			startActivity(new Intent(getActivity(), MainMenuActivity.class));
			getActivity().finish();
			break;
		case R.id.transaction_cancel_menu_id:
			// Like the gathering case, the operation type of 3 is written before the device check
			// and stays set on the refusal path too.
			posApp.setOperType(3);
			if("ME30".equals(PosApplication.deviceType)){
				// The outer Intent copies the inner one. The amount extra is a double 0.0, so the
				// receiver must read it as a double.
				Intent intent = new Intent(new Intent(getActivity(), TradeMainActivity.class));
				intent.putExtra("amount",0.0);
				startActivity(intent);
			}else{
				// Same refusal path as the gathering case: set the static text first, then post
				// ToastShow.
				MainMenuActivity.ToastString = "该终端设备不支持国际卡交易！";
				MainMenuActivity.UiHandler.sendEmptyMessage(MainMenuActivity.ToastShow);
			}
			
			break;
		case R.id.transaction_query_menu_id:
			startActivity(new Intent(getActivity(), TradeQueryActivity.class));
			break;
        case R.id.setting_management_id:
            // Targets the settings screen with an explicit class and passes openMer as false.
            Intent intent = new Intent();
            intent.putExtra("openMer", false);
            intent.setClass(getActivity(), SettingManagementActivity.class);
            startActivity(intent);
            break;
        case R.id.settle_the_query_layout:
            startActivity(new Intent(getActivity(), SettlementQueryList1Activity.class));
            break;
            case R.id.settlement_statistics_layout:
                startActivity(new Intent(getActivity(), SettlementStatisticActivity.class));
                break;
        case R.id.trade_statistics_layout:
            startActivity(new Intent(getActivity(), TradeStatisticActivity.class));
            break;
		default:
			break;
		}
	}
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every tile follows the same pattern: ACTION_DOWN darkens it, and ACTION_UP or
        // ACTION_CANCEL restores it. Handling CANCEL matters because a parent such as the view
        // pager can take over a swipe, and without it the tile would stay grey. Other actions,
        // such as ACTION_MOVE, leave the color unchanged.
        switch (v.getId()) {
            case R.id.gathering_menu_id:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        gatheringMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
                        break;
                    case MotionEvent.ACTION_UP:
                        gatheringMenu.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        gatheringMenu.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                }
                break;
            case R.id.transaction_cancel_menu_id:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        transactionCancelMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
                        break;
                    case MotionEvent.ACTION_UP:
                        transactionCancelMenu.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        transactionCancelMenu.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                }
                break;
            case R.id.transaction_query_menu_id:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        transactionQueryMenu.setBackgroundColor(getResources().getColor(R.color.light_grey));
                        break;
                    case MotionEvent.ACTION_UP:
                        transactionQueryMenu.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        transactionQueryMenu.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                }
                break;
		case R.id.mobile_gathering_layout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// This tile darkens to gray rather than light_grey, so its pressed color differs
				// from the others.
				mobileGatheringMenu.setBackgroundColor(getResources().getColor(R.color.gray));
				break;
			case MotionEvent.ACTION_UP:
				mobileGatheringMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				mobileGatheringMenu.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			}
			break;
        case R.id.setting_management_id:
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The settings tile also darkens to gray but returns to lightwhite rather than
                    // white, so its resting color differs from the other tiles.
                    setting_management.setBackgroundColor(getResources().getColor(R.color.gray));
                    break;
                case MotionEvent.ACTION_UP:
                    setting_management.setBackgroundColor(getResources().getColor(R.color.lightwhite));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    setting_management.setBackgroundColor(getResources().getColor(R.color.lightwhite));
                    break;
            }
            break;
        case R.id.settle_the_query_layout:
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    settle_the_query.setBackgroundColor(getResources().getColor(R.color.light_grey));
                    break;
                case MotionEvent.ACTION_UP:
                    settle_the_query.setBackgroundColor(getResources().getColor(R.color.white));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    settle_the_query.setBackgroundColor(getResources().getColor(R.color.white));
                    break;
            }
            break;
            case R.id.settlement_statistics_layout:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        settleStatistic.setBackgroundColor(getResources().getColor(R.color.light_grey));
                        break;
                    case MotionEvent.ACTION_UP:
                        settleStatistic.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        settleStatistic.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                }
                break;
        case R.id.trade_statistics_layout:
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    trade_statistics.setBackgroundColor(getResources().getColor(R.color.light_grey));
                    break;
                case MotionEvent.ACTION_UP:
                    trade_statistics.setBackgroundColor(getResources().getColor(R.color.white));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    trade_statistics.setBackgroundColor(getResources().getColor(R.color.white));
                    break;
            }
            break;
	}
        // Returning false leaves the event unconsumed. The View's own touch handling therefore
        // still runs and fires onClick on release, which is what lets one gesture give both the
        // color change and the navigation.
        return false;
    }
	/**
	 * 提示用户退出按钮对话框
	 */
	private void exitByClick(){
		 // Builds and shows a two-button dialog. The positive button dismisses it and then
		 // finishes the host activity, while the negative button only dismisses it.
		 new AlertDialog.Builder(getActivity())
		    .setTitle(R.string.is_exit_app)
		    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();
		        	getActivity().finish();
		        }
		    })
		    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();
		        }
		    }).show();
	}
}
