/*
 * Shows a menu screen with a back button and three tappable rows, and opens the matching list
 * screen for whichever row is tapped. onCreate registers this activity as the click listener of
 * every control, and as the touch listener of the three rows as well. onClick and onTouch each
 * branch on the view id they receive. onTouch only changes the pressed row's background colour,
 * and onClick does the navigation.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.yishua.R;

public class AccountInformationActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	/*返回Btn*/
	private Button backBtn;
	/*财务信息Layout*/
	private RelativeLayout accountInformationLayout;
	
	/**
	 * Row that opens WithdrawalListActivity; it is assigned in onCreate and tinted in onTouch like
	 * the other two rows.
	 */
	private RelativeLayout withdrawalSingleTransactionLayout;
	/*余额提现记录Layout*/
	private RelativeLayout balanceWithdrawalRecordLayout;
	
	/**
	 * Every findViewById here must come after setContentView, because before it the views do not
	 * exist and the setOnClickListener calls would throw NullPointerException.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		/*设置布局*/
		setContentView(R.layout.my_account_layout);
		
		/*获取返回Btn*/
		backBtn = (Button) findViewById(R.id.back_btn_id);
		
		/*设置返回Btn监听*/
		backBtn.setOnClickListener(this);
		
		/*获取财务信息Layout*/
		accountInformationLayout = (RelativeLayout) findViewById(R.id.account_information_layout);
		
		/*设置财务信息Layout监听*/
		accountInformationLayout.setOnClickListener(this);
		
		/*设置财务信息Layout触摸监听*/
		accountInformationLayout.setOnTouchListener(this);
		
		
		/*获取提现单笔交易Layout*/
		withdrawalSingleTransactionLayout = (RelativeLayout) findViewById(R.id.withdrawal_single_transaction_layout);
		
		/*设置提现单笔交易Layout点击监听*/
		withdrawalSingleTransactionLayout.setOnClickListener(this);
		
		/*设置提现单笔交易Layout触摸监听*/
		withdrawalSingleTransactionLayout.setOnTouchListener(this);
		
		
		/*获取余额提现记录Layout*/
		balanceWithdrawalRecordLayout = (RelativeLayout) findViewById(R.id.withdrawal_record_layout);
		
		/*设置余额提现记录Layout点击监听*/
		balanceWithdrawalRecordLayout.setOnClickListener(this);
		
		/*设置余额提现记录Layout触摸监听*/
		balanceWithdrawalRecordLayout.setOnTouchListener(this);
		
	}
	
	/**
	 * These lifecycle overrides only call through to Activity and add no behaviour of their own.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * The back button finishes this activity, and each row starts an explicit Intent for its own
	 * list activity. Any other id falls to default and nothing happens.
	 */
	@Override
	public void onClick(View v) {
		
		// Only the three row cases assign and start an Intent; the back and default cases leave it
		// null.
		Intent intent = null;
		
		/*获取View的id*/
		int viewId = v.getId();
		
		switch(viewId) {
			
			case R.id.back_btn_id:
				
				finish();
				
				break;
			
			case R.id.account_information_layout:
				
				intent = new Intent(AccountInformationActivity.this,AccountInformationListActivity.class);
				
				startActivity(intent);
				
				break;
			
			case R.id.withdrawal_single_transaction_layout:
				
				intent = new Intent(AccountInformationActivity.this,WithdrawalListActivity.class);
				
				startActivity(intent);
				
				break;
				
			case R.id.withdrawal_record_layout:
				
				intent = new Intent(AccountInformationActivity.this,BalanceWithdrawalInformationListActivity.class);
				
				startActivity(intent);
				
				break;
				
			default:
				
				break;
            
		}
		
	}
	
	/**
	 * A row turns light grey on ACTION_DOWN and white again on ACTION_UP or ACTION_CANCEL.
	 * ACTION_MOVE changes nothing, so the grey stays while a finger drags within the row.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		/*获取View的id*/
		int viewId = v.getId();
		
		switch(viewId) {
		
			case R.id.account_information_layout:
				
				switch(event.getAction()){
		            
		            case MotionEvent.ACTION_DOWN:
		            	
		            	accountInformationLayout.setBackgroundColor(getResources().getColor(R.color.light_grey));
		                
		                break;
		              
		            case MotionEvent.ACTION_MOVE:
		                
		                break;
		            
		            case MotionEvent.ACTION_CANCEL:
		               
		            	accountInformationLayout.setBackgroundColor(getResources().getColor(R.color.white));
		                
		                break;
		               
		            case MotionEvent.ACTION_UP:
		                
		            	accountInformationLayout.setBackgroundColor(getResources().getColor(R.color.white));
		                
		                break;
		                
		        }
			
				break;
				
				
			case R.id.withdrawal_single_transaction_layout:
				
				switch(event.getAction()){
		            
		            case MotionEvent.ACTION_DOWN:
		            	
		            	withdrawalSingleTransactionLayout.setBackgroundColor(getResources().getColor(R.color.light_grey));
		                
		                break;
		              
		            case MotionEvent.ACTION_MOVE:
		                
		                break;
		            
		            case MotionEvent.ACTION_CANCEL:
		               
		            	withdrawalSingleTransactionLayout.setBackgroundColor(getResources().getColor(R.color.white));
		                
		                break;
		               
		            case MotionEvent.ACTION_UP:
		                
		            	withdrawalSingleTransactionLayout.setBackgroundColor(getResources().getColor(R.color.white));
		                
		                break;
		                
		        }
			
				break;
				
			case R.id.withdrawal_record_layout:
				
				switch(event.getAction()){
		            
		            case MotionEvent.ACTION_DOWN:
		            	
		            	balanceWithdrawalRecordLayout.setBackgroundColor(getResources().getColor(R.color.light_grey));
		                
		                break;
		              
		            case MotionEvent.ACTION_MOVE:
		                
		                break;
		            
		            case MotionEvent.ACTION_CANCEL:
		               
		            	balanceWithdrawalRecordLayout.setBackgroundColor(getResources().getColor(R.color.white));
		                
		                break;
		               
		            case MotionEvent.ACTION_UP:
		                
		            	balanceWithdrawalRecordLayout.setBackgroundColor(getResources().getColor(R.color.white));
		                
		                break;
		                
		        }
			
				break;
				
			default:
				
				break;
				
		}
		
		// Returning false leaves the touch unconsumed, so the view's own handling still runs and
		// the same tap reaches onClick on release.
		return false;
		
	}
	
}
