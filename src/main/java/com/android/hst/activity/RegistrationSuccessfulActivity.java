/*
 * Shows one of two confirmation screens, chosen by the integer "tag" extra of the launching
 * intent. Tag 1 inflates the registration-success layout: ok closes this screen and opens
 * LoginActivity, and cancel only closes it. Tag 2 inflates the submit-success layout, whose back
 * button closes the screen through onClick.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.yishua.R;

public class RegistrationSuccessfulActivity extends Activity implements View.OnClickListener, View.OnTouchListener{

	private static final String TAG = "RegistrationSuccessfulActivity";
	
	/**
	 * Set to the newest instance in onCreate, so other code can reach this screen.
	 */
	public static RegistrationSuccessfulActivity devicesListBackgroundActivity = null;
	private Intent intent;
	private TextView ok;
	private TextView cancel;
	private Button backBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "DevicesListBackgroundActivity onCreate()");
		devicesListBackgroundActivity = this; 
		intent = getIntent();
		// The intent must carry extras. With a tag other than 1 or 2, neither branch runs and no
		// layout is set.
		int tag = intent.getExtras().getInt("tag");
		if(1==tag){
			setContentView(R.layout.registration_successfully_layout);
			ok = (TextView) findViewById(R.id.ok_id);
			ok.setOnTouchListener(this);
			ok.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// finish() only schedules teardown, so the login screen below is still started
					// from this context.
					RegistrationSuccessfulActivity.this.finish();
					startActivity(new Intent(RegistrationSuccessfulActivity.this,LoginActivity.class));
				}
				
			});
			cancel = (TextView) findViewById(R.id.cancel_id);
			cancel.setOnTouchListener(this);
			cancel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					RegistrationSuccessfulActivity.this.finish();
				}
				
			});
		}else if(2==tag){
			setContentView(R.layout.submit_success);
			backBtn = (Button) findViewById(R.id.back_btn_id);
			backBtn.setOnClickListener(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult(), requestCode is " + requestCode + "; resultCode is " + resultCode);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ok and cancel register this listener, and only in the tag 1 layout. The text turns
		// blue on press and back to black on release or on a cancelled gesture.
		switch (v.getId()) {
		case R.id.ok_id:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				ok.setTextColor(this.getResources().getColor(R.color.blue));
				break;

			case MotionEvent.ACTION_UP:
				ok.setTextColor(this.getResources().getColor(R.color.black));
				break;

			case MotionEvent.ACTION_CANCEL:
				ok.setTextColor(this.getResources().getColor(R.color.black));
				break;
			}
			break;
		case R.id.cancel_id:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				cancel.setTextColor(this.getResources().getColor(R.color.blue));
				break;

			case MotionEvent.ACTION_UP:
				cancel.setTextColor(this.getResources().getColor(R.color.black));
				break;

			case MotionEvent.ACTION_CANCEL:
				cancel.setTextColor(this.getResources().getColor(R.color.black));
				break;
			}
			break;
		}
		// Returning false leaves the event unconsumed, so the view still performs its click and
		// the click listeners run.
		return false;
	}

	@Override
	public void onClick(View v) {
		// Only the back button of the tag 2 layout registers this listener.
		switch (v.getId()) {
		case R.id.back_btn_id:
			finish();
			break;
		}		
	}

}
