package com.android.hst.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.yishua.R;

import java.util.Calendar;

/**
 * 交易统计筛选条件: the dates, terminal number and month or year grouping for
 * TradeStatisticActivity. Confirm returns them with RESULT_OK; cancel returns nothing.
 */
public class TradeStatisticTypeActivity extends Activity implements View.OnClickListener {

    private EditText startTimeEdit;
    private EditText endTimeEdit;
    private EditText terminalNoEdit;
    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_trade_statistic_type);
        startTimeEdit = dateEdit(this, R.id.trade_start_time_edit);
        endTimeEdit = dateEdit(this, R.id.trade_end_time_edit);
        terminalNoEdit = (EditText) findViewById(R.id.terminal_number_id);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.check(TradeStatisticActivity.byYearKey.equals(TradeStatisticActivity.map
                .get(TradeStatisticActivity.monthOrYearKey)) ? R.id.radioYear : R.id.radioMonth);
        ((TextView) findViewById(R.id.confirm_id)).setOnClickListener(this);
        ((TextView) findViewById(R.id.cancel_id)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.trade_start_time_edit:
            pickDate(startTimeEdit, "选取开始时间");
            break;
        case R.id.trade_end_time_edit:
            pickDate(endTimeEdit, "选取结束时间");
            break;
        case R.id.confirm_id:
            // Empty fields are sent as "", which clears that filter.
            Intent intent = new Intent();
            intent.putExtra("transDateStart", startTimeEdit.getText().toString());
            intent.putExtra("transDateEnd", endTimeEdit.getText().toString());
            intent.putExtra("terNo", terminalNoEdit.getText().toString().trim());
            intent.putExtra("byMonthOrYear", monthOrYear(radioGroup));
            setResult(RESULT_OK, intent);
            finish();
            break;
        case R.id.cancel_id:
            finish();
            break;
        }
    }

    /** 1 by month, 2 by year, 0 (keep the caller's choice) when neither is checked. */
    static int monthOrYear(RadioGroup radioGroup) {
        int checked = radioGroup.getCheckedRadioButtonId();
        return checked == R.id.radioMonth ? 1 : checked == R.id.radioYear ? 2 : 0;
    }

    /** A date field of a filter screen: not typed in, a click opens the date picker. */
    static EditText dateEdit(Activity activity, int id) {
        EditText edit = (EditText) activity.findViewById(id);
        edit.setFocusable(false);
        edit.setOnClickListener((View.OnClickListener) activity);
        return edit;
    }

    /**
     * Picks a date in date_time_dialog, starting at today, and writes it to edit as yyyy-MM-dd.
     * The three filter screens share it.
     */
    static void pickDate(final EditText edit, String title) {
        View view = View.inflate(edit.getContext(), R.layout.date_time_dialog, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        Calendar cal = Calendar.getInstance();
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        new AlertDialog.Builder(edit.getContext()).setTitle(title).setView(view)
                .setPositiveButton("确  定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getMonth() counts from 0.
                        edit.setText(String.format("%d-%02d-%02d", datePicker.getYear(),
                                datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
                    }
                }).create().show();
    }
}
