/*
 * Lets the user edit trade-query filters and returns them as result extras to the activity that
 * started this one. onCreate fills the fields from TradeQueryActivity.map and restores the two
 * three-way button groups. It restores them from static flags together with TradeQueryActivity's
 * shared tags. Clicks in each group update those flags and tags, and touches on the two date
 * fields open a date-picker dialog that writes the chosen day back. Confirm turns the shown labels
 * and tags into code strings in an Intent, calls setResult with RESULT_OK and finishes; cancel
 * finishes without setting a result.
 */
package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.yishua.R;

import java.util.Calendar;

@SuppressLint("NewApi")
public class TradeTypeListActivity extends Activity implements
		View.OnClickListener , View.OnTouchListener{
	private static final String TAG = "TradeTypeListActivity";
	public static final String QUERY_TRADE_TYPE = "QUERY_TRADE_TYPE";
	/**
	 * These filter values are static, so they outlive a single instance; onCreate overwrites all
	 * eight from TradeQueryActivity.map each time the screen opens.
	 */
	private static String cardNo = "";
	private static String isSucceed = "";
	private static String isSettle = "";
	private static String tradeType = "";
	private static String tradeStartTime = "";
	private static String tradeEndTime = "";
	private static String tradeNo = "";
	private static String relNo = "";
	/**
	 * Together with TradeQueryActivity.selectIsSuccessedTag, these decide which success button is
	 * highlighted on reopen. A button is drawn selected only when its flag is true and the tag
	 * holds its number (1 all, 2 succeeded, 3 not succeeded).
	 */
	private static boolean isAll = false;
	private static boolean isSuccessed = false;
	private static boolean isSelectedNotSuccessed = false;
	//isSettle 3 Settle items
	private static boolean isAllSettleSelected = false;
	//isSettle selected tags.
	private static boolean isSettleSelected = false;
	/**
	 * Settle-group counterpart of the success flags, checked against
	 * TradeQueryActivity.selectIsSettleTag with the same 1/2/3 numbering.
	 */
	private static boolean notSettleSelected = false;
	
	private TextView cancelBtn;
	private TextView confirmBtn;
	
	private EditText cardEdit;
	private Spinner tradeTypeSpinner;
	private EditText startTimeEdit;
	private EditText endTimeEdit;
	private EditText tradeNoEdit;
	private EditText relNoEdit;
	private Button selectIsSucceed;
	private Button selectNotSucceed;
	private Button isSuccessedAll;

	private Button selectIsSettle;
	private Button isSettleAll;
	private Button selectNotSettle;
	
	/**
	 * Created once in onCreate and reused by confirm, which rewrites every extra it puts before
	 * returning it.
	 */
	private Intent intent;
	/**
	 * The array order is load-bearing: index 0 to 4 must match the setSelection indices in
	 * onCreate and the labels compared on confirm.
	 */
	private static String[] tradeTypes;
	
	/**
	 * Public and static, so other classes can reach the preferences opened in onCreate under the
	 * QUERY_TRADE_TYPE name.
	 */
	public static SharedPreferences queryTypePrefers;
	public static SharedPreferences.Editor queryTypeEditor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.trade_type_list_layout);
		
		selectIsSucceed = (Button) findViewById(R.id.select_is_succeed_id);
		selectNotSucceed = (Button) findViewById(R.id.select_not_succeed_id);
		selectNotSucceed.setOnClickListener(this);
		selectIsSucceed.setOnClickListener(this);
		isSuccessedAll = (Button) findViewById(R.id.isSuccessed_all_id);
		isSuccessedAll.setOnClickListener(this);
		//isSettle 3 buttons
		selectIsSettle = (Button)findViewById(R.id.select_is_settle_id);
		selectNotSettle = (Button)findViewById(R.id.select_not_settle_id);
		isSettleAll = (Button)findViewById(R.id.isSettle_all_id);
		selectIsSettle.setOnClickListener(this);
		selectNotSettle.setOnClickListener(this);
		isSettleAll.setOnClickListener(this);
		cardEdit = (EditText) findViewById(R.id.card_number_id);
		tradeTypeSpinner = (Spinner) findViewById(R.id.trade_type_spinner);
		tradeTypes = new String[]{"默认", "刷卡消费", "刷卡撤销", "无卡消费", "无卡撤销"};
		ArrayAdapter<String> tradeTypeAdapter = new ArrayAdapter<String>(
				TradeTypeListActivity.this, R.layout.trade_type_item_spinner,tradeTypes);
		tradeTypeSpinner.setAdapter(tradeTypeAdapter);
		startTimeEdit = (EditText) findViewById(R.id.trade_start_time_edit);
		endTimeEdit = (EditText) findViewById(R.id.trade_end_time_edit);
		// Both date fields get touch and click listeners; the touch listener is the one that opens
		// the date picker.
		startTimeEdit.setOnClickListener(this);
		endTimeEdit.setOnTouchListener(this);
		startTimeEdit.setOnTouchListener(this);
		endTimeEdit.setOnClickListener(this);
		tradeNoEdit = (EditText) findViewById(R.id.trade_number_edit);
		relNoEdit = (EditText) findViewById(R.id.rel_number_edit);
	
		confirmBtn = (TextView) findViewById(R.id.confirm_id);
		confirmBtn.setOnClickListener(this);
		cancelBtn = (TextView) findViewById(R.id.cancel_id);
		cancelBtn.setOnClickListener(this);
		
		queryTypePrefers = getSharedPreferences(QUERY_TRADE_TYPE,
					MODE_PRIVATE);
		
		// Loads the previous query's values by key; these keys match the extra names that confirm
		// puts into the result Intent.
		cardNo = TradeQueryActivity.map.get("cardNo");
		isSucceed = TradeQueryActivity.map.get("isSucceed");
		isSettle = TradeQueryActivity.map.get("isSettle");
		tradeType = TradeQueryActivity.map.get("transType");
		tradeStartTime = TradeQueryActivity.map.get("transTimeStart");
		tradeEndTime = TradeQueryActivity.map.get("transTimeEnd");
		tradeNo = TradeQueryActivity.map.get("tradeNo");
		relNo = TradeQueryActivity.map.get("relNo");
		
		cardEdit.setText(cardNo);
		startTimeEdit.setText(tradeStartTime);
		endTimeEdit.setText(tradeEndTime);
		tradeNoEdit.setText(tradeNo);
		relNoEdit.setText(relNo);
		cardEdit.setText(cardNo);
		
		// Maps the stored code back to a spinner position, the reverse of the mapping in confirm.
		// Any other value, including a missing key, falls to index 0, the default entry.
		if("sales".equals(tradeType)){
			tradeTypeSpinner.setSelection(1);
		} else if("void".equals(tradeType)){
			tradeTypeSpinner.setSelection(2);
		} else if("noCardSales".equals(tradeType)){
			tradeTypeSpinner.setSelection(3);
		}else if("noCardVoid".equals(tradeType)){
			tradeTypeSpinner.setSelection(4);
		} else {
			tradeTypeSpinner.setSelection(0);
		}
		
		// Each group highlights at most one button here, because the tag can only equal one of 1,
		// 2 or 3. With no prior selection, all three buttons are drawn unselected.
		if(isAll && 1==TradeQueryActivity.selectIsSuccessedTag){
			isSuccessedAll.setBackgroundResource(R.drawable.selected_image);
		}else{
			isSuccessedAll.setBackgroundResource(R.drawable.not_selected_image);
		}
		if(isSuccessed && 2==TradeQueryActivity.selectIsSuccessedTag){
			selectIsSucceed.setBackgroundResource(R.drawable.selected_image);
		}else{
			selectIsSucceed.setBackgroundResource(R.drawable.not_selected_image);
		}
		
		if(isSelectedNotSuccessed && 3==TradeQueryActivity.selectIsSuccessedTag){
			selectNotSucceed.setBackgroundResource(R.drawable.selected_image);
		}else{
			selectNotSucceed.setBackgroundResource(R.drawable.not_selected_image);
		}
		
		//3 isSettle types.
		if(isAllSettleSelected && 1==TradeQueryActivity.selectIsSettleTag){
			isSettleAll.setBackgroundResource(R.drawable.selected_image);
		}
		else{
			isSettleAll.setBackgroundResource(R.drawable.not_selected_image);
		}
		if(isSettleSelected && 2==TradeQueryActivity.selectIsSettleTag){
			selectIsSettle.setBackgroundResource(R.drawable.selected_image);
		}
		else{
			selectIsSettle.setBackgroundResource(R.drawable.not_selected_image);
		}
		
		if(notSettleSelected && 3==TradeQueryActivity.selectIsSettleTag){
			selectNotSettle.setBackgroundResource(R.drawable.selected_image);
		}
		else{
			selectNotSettle.setBackgroundResource(R.drawable.not_selected_image);
		}
		
		intent = new Intent();
	}


    @Override
    protected void onResume(){
    	super.onResume();
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    }
    
	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
			case R.id.confirm_id:
				Log.e("TradeTypeListActivity", "case R.id.confirm_id:");
				// Tag 2 yields "succeed" and tag 3 "unsucceed"; tag 1 ("all") and any other value
				// yield an empty string, meaning no success filter.
				if(2 == TradeQueryActivity.selectIsSuccessedTag){
					intent.putExtra("isSucceed", "succeed");		
				} else if(3 == TradeQueryActivity.selectIsSuccessedTag){
					intent.putExtra("isSucceed", "unsucceed");
				} else {
					intent.putExtra("isSucceed", "");
				}
				/*
				 * set put intent isSettle
				 */
				if(2 == TradeQueryActivity.selectIsSettleTag){
					intent.putExtra("isSettle","settle");
				}else if(3 == TradeQueryActivity.selectIsSettleTag){
					intent.putExtra("isSettle", "unsettle");
				}else{
					intent.putExtra("isSettle","");
				}
				
				String cardNo = cardEdit.getText().toString();
				String tradeType = tradeTypeSpinner.getSelectedItem().toString();
				String startTime = startTimeEdit.getText().toString();
				String endTime = endTimeEdit.getText().toString();
				String tradeNumber = tradeNoEdit.getText().toString();
				String relNumber = relNoEdit.getText().toString();
				intent.putExtra("cardNo", cardNo);
				// Converts the visible Chinese label back to its code string; the default entry at
				// index 0 sends an empty transType.
				if("刷卡消费".equals(tradeType)){
					intent.putExtra("transType", "sales");
				} else if("刷卡撤销".equals(tradeType)){
					intent.putExtra("transType", "void");
				} else if("无卡消费".equals(tradeType)){
					intent.putExtra("transType", "noCardSales");
				} else if("无卡撤销".equals(tradeType)){
					intent.putExtra("transType", "noCardVoid");
				} else {
					intent.putExtra("transType", "");
				}
				intent.putExtra("transTimeStart", startTime);
				intent.putExtra("transTimeEnd", endTime);
				intent.putExtra("tradeNo", tradeNumber);
				intent.putExtra("relNo", relNumber);

				Log.e("TradeTypeListActivity", "transactionTypeString == " + tradeType);
				// The result Intent goes back to the starting activity; without setResult the
				// caller would see the standard cancelled result instead.
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.cancel_id:
				// Ends the screen without setting a result, but any group button already clicked
				// has changed the static flags and shared tags. The next opening will still show
				// those choices.
				finish();
				break;
			// Each of the three success buttons highlights itself, clears the other two, and sets
			// the matching flag and shared tag. For example, this one sets tag 2, which confirm
			// turns into "succeed".
			case R.id.select_is_succeed_id:
				Log.e("TradeTypeListActivity", "case R.id.select_is_succeed_id: isSuccessed == " + isSuccessed);
				selectIsSucceed.setBackgroundResource(R.drawable.selected_image);
				selectNotSucceed.setBackgroundResource(R.drawable.not_selected_image);
				isSuccessedAll.setBackgroundResource(R.drawable.not_selected_image);
				isSuccessed = true;
				isAll = false;
				isSelectedNotSuccessed = false;
				TradeQueryActivity.selectIsSuccessedTag = 2;
				break;
			case R.id.select_not_succeed_id:
				Log.e("TradeTypeListActivity", "case R.select_not_succeed_id: isSelectedNotSuccessed == " + isSelectedNotSuccessed);
				selectNotSucceed.setBackgroundResource(R.drawable.selected_image);
				selectIsSucceed.setBackgroundResource(R.drawable.not_selected_image);
				isSuccessedAll.setBackgroundResource(R.drawable.not_selected_image);
				isSelectedNotSuccessed = true;
				isAll = false;
				isSuccessed = false;
				TradeQueryActivity.selectIsSuccessedTag = 3;
				break;
			case R.id.isSuccessed_all_id:
				Log.e("TradeTypeListActivity", "case R.isSuccessed_all_id: isAll == " + isAll);
				isSuccessedAll.setBackgroundResource(R.drawable.selected_image);
				selectIsSucceed.setBackgroundResource(R.drawable.not_selected_image);
				selectNotSucceed.setBackgroundResource(R.drawable.not_selected_image);
				isAll = true;
				isSuccessed = false;
				isSelectedNotSuccessed = false;
				TradeQueryActivity.selectIsSuccessedTag = 1;
				break;
			// The settle group works like the success group, writing
			// TradeQueryActivity.selectIsSettleTag with 2 here, 3 for not settled and 1 for all.
			case R.id.select_is_settle_id:
				Log.e("TradeTypeListActivity", "case R.id.select_is_settle_id:");
				selectIsSettle.setBackgroundResource(R.drawable.selected_image);
				isSettleAll.setBackgroundResource(R.drawable.not_selected_image);
				selectNotSettle.setBackgroundResource(R.drawable.not_selected_image);
				isSettleSelected = true;
				isAllSettleSelected = false;
				notSettleSelected = false;
				TradeQueryActivity.selectIsSettleTag = 2;
				break;
			case R.id.select_not_settle_id:
				Log.e("TradeTypeListActivity", "case R.select_not_settle_id:");
				selectNotSettle.setBackgroundResource(R.drawable.selected_image);
				selectIsSettle.setBackgroundResource(R.drawable.not_selected_image);
				isSettleAll.setBackgroundResource(R.drawable.not_selected_image);
				notSettleSelected=true;
				isAllSettleSelected=false;
				isSettleSelected=false;
				TradeQueryActivity.selectIsSettleTag=3;
				break;
			case R.id.isSettle_all_id:
				Log.e("TradeTypeListActivity", "case R.isSettle_all_id:");
				isSettleAll.setBackgroundResource(R.drawable.selected_image);
				selectIsSettle.setBackgroundResource(R.drawable.not_selected_image);
				selectNotSettle.setBackgroundResource(R.drawable.not_selected_image);
				isAllSettleSelected=true;
				isSettleSelected=false;
				notSettleSelected=false;
				TradeQueryActivity.selectIsSettleTag=1;
				break;
			case R.id.trade_type_spinner:
				tradeTypeSpinner.getSelectedItem().toString();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Acts only on the initial press, so a dialog is created once per touch gesture rather
		// than on every move or release.
		if(event.getAction()==MotionEvent.ACTION_DOWN){  
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			View view = View.inflate(this, R.layout.date_time_dialog, null);  
			final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);  
			builder.setView(view);  
			Calendar cal = Calendar.getInstance();  
			cal.setTimeInMillis(System.currentTimeMillis());  
			// The picker opens on the current day, not on the date already shown in the field.
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);  
			if(v.getId() == R.id.trade_start_time_edit){
				// The field handles this touch while its input type is TYPE_NULL, then the
				// original type is restored and the cursor is moved to the end of the text.
				int inType = startTimeEdit.getInputType();
				startTimeEdit.setInputType(InputType.TYPE_NULL);
				startTimeEdit.onTouchEvent(event);
				startTimeEdit.setInputType(inType);
				startTimeEdit.setSelection(startTimeEdit.getText().length());
				builder.setTitle("选取开始时间");
				builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
						StringBuffer sb = new StringBuffer();  
						// DatePicker months start at 0, so 1 is added. For example, month 0 and
						// day 5 give "-01-05" after the year. The string then gets two trailing
						// spaces.
						sb.append(String.format("%d-%02d-%02d",   
								datePicker.getYear(),   
								datePicker.getMonth() + 1,  
								datePicker.getDayOfMonth()));  
						sb.append("  ");  
						startTimeEdit.setText(sb);  
						// After a start date is picked, focus moves to the end-date field for the
						// next entry.
						endTimeEdit.requestFocus();
						dialog.cancel();   
					}
				}); 
				
			}else if(v.getId() == R.id.trade_end_time_edit){
				int inType = endTimeEdit.getInputType();
				endTimeEdit.setInputType(InputType.TYPE_NULL);
				endTimeEdit.onTouchEvent(event);
				endTimeEdit.setInputType(inType);
				endTimeEdit.setSelection(endTimeEdit.getText().length());
				builder.setTitle("选取结束时间");
				builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(DialogInterface dialog, int which) {    
						StringBuffer sb = new StringBuffer();  
						// Formats the end date the same way as the start date: a year-month-day
						// string padded with zeros, followed by two spaces.
						sb.append(String.format("%d-%02d-%02d",   
								datePicker.getYear(),   
								datePicker.getMonth() + 1,  
								datePicker.getDayOfMonth()));  
						sb.append("  ");  
						endTimeEdit.setText(sb);  
						dialog.cancel();   
					}
				}); 
			}
			// The dialog has only the positive button, so dismissing it any other way leaves the
			// field text unchanged.
			Dialog dialog = builder.create();  
			dialog.show();  
		}  
		return false;

	}
}
