/*
 * Collects the settlement date range and a month or year grouping, and returns them through
 * setResult with RESULT_OK. The date fields use TradeStatisticTypeActivity's shared dateEdit and
 * pickDate helpers. The radio choice starts from the grouping stored in
 * SettlementStatisticActivity's static map, so the screen opens showing the current setting.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.yishua.R;

/**
 * 结算统计筛选条件: the settlement dates and month or year grouping for
 * SettlementStatisticActivity. Confirm returns them with RESULT_OK; cancel returns nothing.
 */
public class SettlementStatisticTypeActivity extends Activity implements View.OnClickListener {

    private EditText startTimeEdit;
    private EditText endTimeEdit;
    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_settlement_statistics_type);
        startTimeEdit = TradeStatisticTypeActivity.dateEdit(this, R.id.trade_start_time_edit);
        endTimeEdit = TradeStatisticTypeActivity.dateEdit(this, R.id.trade_end_time_edit);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Year is preselected only when the map's value equals byYearKey. A missing or different
        // value selects month.
        radioGroup.check(SettlementStatisticActivity.byYearKey.equals(SettlementStatisticActivity.map
                .get(SettlementStatisticActivity.monthOrYearKey)) ? R.id.radioYear : R.id.radioMonth);
        ((TextView) findViewById(R.id.confirm_id)).setOnClickListener(this);
        ((TextView) findViewById(R.id.cancel_id)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.trade_start_time_edit:
            // pickDate opens a dialog starting at today and writes yyyy-MM-dd back to the field on
            // confirm.
            TradeStatisticTypeActivity.pickDate(startTimeEdit, "选取开始时间");
            break;
        case R.id.trade_end_time_edit:
            TradeStatisticTypeActivity.pickDate(endTimeEdit, "选取结束时间");
            break;
        case R.id.confirm_id:
            Intent intent = new Intent();
            intent.putExtra("settleDateStart", startTimeEdit.getText().toString());
            intent.putExtra("settleDateEnd", endTimeEdit.getText().toString());
            // monthOrYear maps month to 1 and year to 2. Because onCreate always checks one
            // button, the value here is 1 or 2.
            intent.putExtra("byMonthOrYear", TradeStatisticTypeActivity.monthOrYear(radioGroup));
            // Cancel, by contrast, returns the default RESULT_CANCELED with no extras.
            setResult(RESULT_OK, intent);
            finish();
            break;
        case R.id.cancel_id:
            finish();
            break;
        }
    }
}
