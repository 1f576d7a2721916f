/*
 * Shows a failed trade's status tip and reason, both read from PosApplication's static fields when
 * the screen is created. Those fields must be set before launch. Confirm opens the main menu and
 * finishes this screen. Touching confirm recolors its text.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.yishua.R;

/**交易失败界面*/
public class TradeFailActivity extends Activity implements View.OnClickListener, View.OnTouchListener{
	private TextView confirmText;
	private TextView  tradeStatusTipText;
	private TextView reasonMessageText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_fail_layout);
		confirmText = (TextView) findViewById(R.id.confirm_btn_id);
		tradeStatusTipText = (TextView) findViewById(R.id.trade_status_tip);
		// Read once here, so later changes to these fields are not shown.
		tradeStatusTipText.setText(PosApplication.ToastString);
		confirmText.setOnClickListener(this);
		confirmText.setOnTouchListener(this);
		reasonMessageText = (TextView) findViewById(R.id.reason_message_text);
		reasonMessageText.setText(PosApplication.reasonMessage);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn_id:  //确认
			// Starts the menu before finishing, so the user lands there rather than on the screen
			// below.
			startActivity(new Intent(TradeFailActivity.this, MainMenuActivity.class));
			finish();
			break;
		default:
			break;
		}
			
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Turns the confirm text blue while pressed and black on release or cancel; returning
		// false lets onClick still run.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: //按下
			confirmText.setTextColor(getResources().getColor(R.color.blue));
			break;
			
		case MotionEvent.ACTION_UP://抬起
		     confirmText.setTextColor(getResources().getColor(R.color.black));
		     break;
			 
		case MotionEvent.ACTION_CANCEL: 
			confirmText.setTextColor(getResources().getColor(R.color.black));
	     
		default:
			break;
		}
		return false;
	}
	
}
