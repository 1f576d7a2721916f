/*
 * Lets the user choose an audit status, a start and end date and a trade number, then returns them
 * to the calling activity as Intent extras. Touching either date field opens a DatePicker dialog
 * that writes the chosen day, formatted as year-month-day with two trailing spaces, into that
 * field. Confirm turns the spinner label into a status code, sets result -1 (RESULT_OK) and
 * finishes. Cancel finishes without setting a result. The static auditType, which starts as an
 * empty string, decides the spinner's first selection.
 */
package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.yishua.R;

import java.util.Calendar;

/**
 * ClassName: AuditRecordQueryConditionActivity <br/> Description: 审核记录查询条件界面 <br/>
 *
 */
@SuppressLint("NewApi") public class AuditRecordQueryConditionActivity extends Activity implements View.OnClickListener, View.OnTouchListener{
    private static final String TAG = "TradeTypeListActivity";
    private TextView confirmBtn;
    private TextView cancelBtn;
    
    private Context context;
    private Spinner auditStatusSpinner;
    private EditText startTimeEdit;
    private EditText endTimeEdit;
    private EditText tradeNoEdit;
    
    private static String[] auditStatusTypes;
    private static String auditType = "";
    private static String tradeStartTime = "";
    private static String tradeEndTime = "";
    private static String tradeNo = "";
    private static String relNo = "";

    private Intent intent;
    
    public static final String QUERY_TRADE_TYPE = "QUERY_TRADE_TYPE";
    public static SharedPreferences queryTypePrefers;
    public static SharedPreferences.Editor queryTypeEditor;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.audit_record_query_conditon_layout);
        context = this;
        startTimeEdit = (EditText) findViewById(R.id.start_date_edit_id);
        endTimeEdit = (EditText) findViewById(R.id.end_date_edit_id);
        startTimeEdit.setOnClickListener(this);
        // Each date field has both listeners: onTouch opens the picker on ACTION_DOWN, and because
        // onTouch returns false the click listener also fires, though onClick has no case for
        // these ids.
        endTimeEdit.setOnTouchListener(this);
        startTimeEdit.setOnTouchListener(this);
        endTimeEdit.setOnClickListener(this);
        
        tradeNoEdit = (EditText) findViewById(R.id.trade_number_edit_id);
        tradeNoEdit .setOnClickListener(this);
        
        confirmBtn = (TextView) findViewById(R.id.confirm_id);
        confirmBtn.setOnClickListener(this);
        cancelBtn = (TextView) findViewById(R.id.cancel_id);
        cancelBtn.setOnClickListener(this);
        
        // The dates read from WithdrawalAuditListActivity.map are put into the fields and then
        // replaced by empty text a few lines later, so both date fields start blank.
        tradeStartTime = WithdrawalAuditListActivity.map.get("transStartDate");
        tradeEndTime = WithdrawalAuditListActivity.map.get("transEndDate");
        
        startTimeEdit.setText(tradeStartTime);
        endTimeEdit.setText(tradeEndTime);
        startTimeEdit.clearFocus();
        endTimeEdit.clearFocus();
        startTimeEdit.setText("");
        endTimeEdit.setText("");
        
        // 隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(endTimeEdit.getWindowToken(), 0); 
        imm.hideSoftInputFromWindow(startTimeEdit.getWindowToken(), 0); 
        
        auditStatusSpinner = (Spinner) findViewById(R.id.audit_status_type_id);
        
        // The order matters: positions 0-4 here match the setSelection calls below, and the labels
        // must equal the strings compared in onClick.
        auditStatusTypes = new String[]{
                "待审核", 
                "待复核", 
                "已通过",
                "未通过",
                "所有"
        };
        
        auditStatusSpinner.setAdapter(new ArrayAdapter(this,
                R.layout.trade_type_item_spinner, 
                auditStatusTypes));
        // While auditType holds its initial empty string, the else branch runs and selects index
        // 4, 所有.
        if("待审核".equals(auditType)) {
            auditStatusSpinner.setSelection(0);
        } else if("待复核".equals(auditType)) {
            auditStatusSpinner.setSelection(1);
        } else if("已通过".equals(auditType)) {
            auditStatusSpinner.setSelection(2);
        } else if("未通过".equals(auditType)) {
            auditStatusSpinner.setSelection(3);
        } else {
            auditStatusSpinner.setSelection(4);
        }
        
        intent = new Intent();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.confirm_id:
            Log.e(TAG, "case R.id.confirm_id:");
            String startTime = startTimeEdit.getText().toString();
            String endTime = endTimeEdit.getText().toString();
            String tradeNumber = tradeNoEdit.getText().toString();
            // The selected label maps to a code: 待审核 gives 0, 待复核 1, 已通过 2 and 未通过 3, while 所有 or
            // any other label gives an empty auditStatus.
            String status = auditStatusSpinner.getSelectedItem().toString();
            if("待审核".equals(status)){
                intent.putExtra("auditStatus", "0");
            } else if("待复核".equals(status)) {
                intent.putExtra("auditStatus", "1");
            } else if("已通过".equals(status)) {
                intent.putExtra("auditStatus", "2");
            } else if("未通过".equals(status)) {
                intent.putExtra("auditStatus", "3");
            } else {
                intent.putExtra("auditStatus", "");
            }
            
            // Dates are returned exactly as shown in the fields, including the two trailing spaces
            // the picker adds; an untouched field returns an empty string.
            intent.putExtra("transStartDate", startTime);
            intent.putExtra("transEndDate", endTime);
            intent.putExtra("tradeNo", tradeNumber);
            setResult(-1, intent);
            finish();
            break;
        case R.id.cancel_id:
            // No setResult call here, so the caller receives RESULT_CANCELED.
            finish();
            break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A new dialog is built on every ACTION_DOWN, while move and up events do nothing. A view
        // other than the two date fields would get an untitled dialog with no OK button, but only
        // those two register this listener.
        if (event.getAction()==MotionEvent.ACTION_DOWN) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View view = View.inflate(this, R.layout.date_time_dialog, null);
            final DatePicker datePicker=(DatePicker)view.findViewById(R.id.date_picker);
            builder.setView(view);
            //实例化一个日历控件来获取当前的系统时间
            Calendar cal=Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            datePicker.init(cal.get(Calendar.YEAR), 
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH), null);
            if (v.getId()==R.id.start_date_edit_id) {
                // The touch is forwarded while the input type is 0, so the field takes focus and
                // moves its cursor without opening the soft keyboard. The old input type is then
                // restored and the cursor is placed at the end.
                int inType = startTimeEdit.getInputType();
                startTimeEdit.setInputType(0);  
                startTimeEdit.onTouchEvent(event);
                startTimeEdit.setInputType(inType);
                startTimeEdit.setSelection(startTimeEdit.getText().length());
                builder.setTitle("选取开始时间");
                builder.setPositiveButton(
                        "确  定",                      
                        new DialogInterface.OnClickListener()  {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StringBuffer sb=new StringBuffer();
                                // getMonth() is zero-based, so 1 is added; for example, month
                                // index 2 and day 5 format as -03-05, padded to two digits by
                                // %02d.
                                sb.append(String.format("%d-%02d-%02d",
                                        datePicker.getYear(), 
                                        datePicker.getMonth() + 1,
                                        datePicker.getDayOfMonth()));
                                sb.append("  ");
                                startTimeEdit.setText(sb);
                                // After a start date is picked, focus moves on to the end-date
                                // field.
                                endTimeEdit.requestFocus();
                                dialog.cancel();
                            }
                });
                
            } else if (v.getId()==R.id.end_date_edit_id) {
                int inType = endTimeEdit.getInputType();
                endTimeEdit.setInputType(0);  
                endTimeEdit.onTouchEvent(event);
                endTimeEdit.setInputType(inType);
                endTimeEdit.setSelection(endTimeEdit.getText().length());
                builder.setTitle("选取结束时间");
                builder.setPositiveButton(
                        "确  定",
                        new DialogInterface.OnClickListener()  {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StringBuffer sb=new StringBuffer();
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
            Dialog dialog = builder.create();
            dialog.show();
        }
        // Returning false leaves the touch unconsumed, so the EditText's own handling and its
        // click listener still see it.
        return false;
    }
}
