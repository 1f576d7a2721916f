/*
 * Shows one message picked from a list. onCreate reads the "item" extra as an index into the
 * static messageList, which MessageQueryActivity assigns whenever a page loads, and copies that
 * entry's title, creation date and content into three text views. A Handler is published through
 * the static UiHandler so other code can post toast requests to this screen. onDestroy drops any
 * queued messages and clears the static handle only while it still points at this instance's
 * handler.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.yishua.R;

import java.util.ArrayList;

public class MessageDetailsActivity extends Activity implements View.OnClickListener, View.OnTouchListener{
	 
	private static final String TAG = "MessageDetailsActivity";
	private Context context;
	/**
	 * Static, so these values outlive the instance and still hold the last message shown when a
	 * new instance starts with no valid index.
	 */
	private static String respCode = "";
	private static String messageTitle = "";
	private static String messageTime = "";
	private static String messageContent = "";
	private static String messageCreateDate = "";
	private TextView messageTitleText;
	private TextView messageTimeText;
	private TextView messageContentText;
	
	/**
	 * Codes for UiHandler's msg.what; handleMessage has no case for updateView, so a message with
	 * code 2 is ignored.
	 */
	public static final int SignatureToast = 1;
	public static final int updateView = 2;
	public static final int ToastShow = 3;
	private String ToastString = "";
	private static int total = 0;
	public static Handler UiHandler;
	private Handler ownUiHandler;
	private Button backBtn;
	private Intent intent;
	public static Bitmap signatureBitmap = null;
    public SharedPreferences connectedModeConfig = null;
    private MessageDetailsActivity messageDetailsActivity;
    /**
     * Row positions in the list screen index straight into this list, because the list screen
     * assigns this same object to its adapter.
     */
    protected static ArrayList<PosApplication.PosMessage> messageList = new ArrayList<PosApplication.PosMessage>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.message_details_layout);
         context = this;
         messageDetailsActivity = this;
         intent = getIntent();
         signatureBitmap = null;
         backBtn = (Button)findViewById(R.id.back_btn_id);
         backBtn.setOnClickListener(this);
        
         messageTitleText = (TextView)findViewById(R.id.message_details_title_id);
         messageTimeText = (TextView)findViewById(R.id.message_details_time_id);
         messageContentText = (TextView)findViewById(R.id.message_details_content_id);
         
         // The default of -1 marks an absent extra and skips the fill. For example, tapping the
         // third row sends 2, which reads messageList.get(2).
         int position = intent.getIntExtra("item", -1);
    	 Log.e(TAG, "onCreate(),position == "+position);
    	 if (-1 != position) {
	     	messageTitle = messageList.get(position).title;
	     	messageTime = messageList.get(position).startTime;
	     	messageContent = messageList.get(position).content;
	     	messageCreateDate = messageList.get(position).createDate;
	     	messageTitleText.setText(messageTitle);
	     	// The time view shows createDate; the startTime value is kept in messageTime but not
	     	// displayed.
	     	messageTimeText.setText(messageCreateDate);
	     	messageContentText.setText(messageContent);
    	 }

    	  UiHandler = new Handler() {
              @Override
              public void handleMessage(Message msg) {
                  switch (msg.what) {
                  case SignatureToast:
                	  Log.e(TAG, "UiHandler,case SignatureToast:");
                	  break;
                  case ToastShow:
                	  PosApplication.dialogToastDismiss(messageDetailsActivity);
                	  Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
                      break;
                  }
              }
          };
    	  // This private copy lets onDestroy tell whether the static UiHandler still belongs to
    	  // this instance or has been replaced by a newer one.
    	  ownUiHandler = UiHandler;
    }

	@Override
	protected void onStart() {
		super.onStart();
		Log.e(TAG, "onStart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending messages are removed first so none reach a destroyed screen. The static handle
		// is nulled only if it is still ours, so a newer instance's handler is left in place.
		ownUiHandler.removeCallbacksAndMessages(null);
		if (UiHandler == ownUiHandler) {
			UiHandler = null;
		}
	}

	@Override
	public void onClick(View v) {
	     switch (v.getId()) {
	     
	     case R.id.back_btn_id:
	      	finish();
	     break;
	     }
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		   switch (v.getId()) {
	     }
		// Returning false leaves the touch event unconsumed, so normal view handling continues.
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    Log.e(TAG, "onActivityResult(), requestCode is "+requestCode+"; resultCode is "+resultCode);
	}
}
