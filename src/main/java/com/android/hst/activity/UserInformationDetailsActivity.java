/*
 * Shows the terminals of one user chosen elsewhere. The launcher fills the static userList and
 * passes the chosen index as the "item" extra. onCreate takes that user's terminalList into the
 * static terminalList and binds it to the list view through UserInformationDetailsAdapter. The
 * back button and back key both close with RESULT_OK.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ListView;

import com.android.hst.adapter.UserInformationDetailsAdapter;
import com.android.yishua.R;

import java.util.ArrayList;

public class UserInformationDetailsActivity extends Activity implements OnClickListener, OnTouchListener{
	
	private static final String TAG = "UserInformationDetailsActivity";
	
	private UserInformationDetailsActivity activity;
	
	/**
	 * 返回按钮
	 */
	private Button backBtn;
	private ListView userInformationDetailsListView;
	private UserInformationDetailsAdapter userInformationDetailsAdapter;
	
	/**
	 * Static so another screen can fill it before starting this one; it is only read here, never
	 * cleared.
	 */
	public static ArrayList<PosApplication.UserInformation> userList = new ArrayList<PosApplication.UserInformation>();
	/**
	 * Reassigned to the chosen user's own list, so it refers to that list rather than holding a
	 * copy.
	 */
	public static ArrayList<PosApplication.UserInformation> terminalList = new ArrayList<PosApplication.UserInformation>();
	
	private Intent intent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_information_details_list_layout);
		activity = this;
		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		userInformationDetailsListView = (ListView)findViewById(R.id.user_information_details_list_id);
		intent = getIntent();
		// The -1 default means no index was passed, and then nothing is bound to the list view.
		int position = intent.getIntExtra("item", -1);
		Log.i(TAG, "onCreate(),position == "+position);
		Log.e(TAG, "onCreate(),userList.size() == "+userList.size());
		if (-1 != position && userList.size() > 0) {
			Log.e(TAG, "onCreate(),userInformationDetailsList.get(position).realName == "+userList.get(position).realName);
			terminalList = userList.get(position).terminalList;
			Log.i(TAG, "onCreate(),terminalList.size() == "+terminalList.size());
			// With no terminals no adapter is set, so the list view stays empty.
			if (terminalList.size() > 0) {
				Log.e(TAG, "onCreate(),terminalList.size() == "+terminalList.size());
				userInformationDetailsAdapter = new UserInformationDetailsAdapter(activity, terminalList);
				userInformationDetailsListView.setAdapter(userInformationDetailsAdapter);
			}
		}
	}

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

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves all touch handling to the views themselves.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id:
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e(TAG, "onKeyDown()");
			setResult(RESULT_OK, intent);
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
