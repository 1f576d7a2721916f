/*
 * Collects four filter values and returns them through setResult to the activity that started it
 * for a result. The two date fields come from TradeStatisticTypeActivity.dateEdit, which routes
 * their clicks to this onClick, where pickDate fills them. The values go back as entered, except
 * that the two number fields are trimmed.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.yishua.R;

/**
 * 结算查询筛选条件: the settlement dates, terminal number and batch number for
 * SettlementQueryList1Activity. Confirm returns them with RESULT_OK; cancel returns nothing.
 */
public class SettlementQueryTypeActivity extends Activity implements View.OnClickListener {

    private EditText startTimeEdit;
    private EditText endTimeEdit;
    private EditText terminalNoEdit;
    private EditText batchNoEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_settlement_query_type);
        // dateEdit casts this activity to View.OnClickListener, which is why the two date ids
        // appear as cases in onClick.
        startTimeEdit = TradeStatisticTypeActivity.dateEdit(this, R.id.trade_start_time_edit_id);
        endTimeEdit = TradeStatisticTypeActivity.dateEdit(this, R.id.trade_end_time_edit_id);
        terminalNoEdit = (EditText) findViewById(R.id.terminal_number_id);
        batchNoEdit = (EditText) findViewById(R.id.batch_number_id);
        ((TextView) findViewById(R.id.confirm_id)).setOnClickListener(this);
        ((TextView) findViewById(R.id.cancel_id)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.trade_start_time_edit_id:
            // The field changes only when the picker's confirm button is pressed. Dismissing the
            // dialog leaves the old value.
            TradeStatisticTypeActivity.pickDate(startTimeEdit, "选取开始时间");
            break;
        case R.id.trade_end_time_edit_id:
            TradeStatisticTypeActivity.pickDate(endTimeEdit, "选取结束时间");
            break;
        case R.id.confirm_id:
            // Empty fields are sent as "", which clears that filter.
            Intent intent = new Intent();
            // Dates are not trimmed, because only the picker writes them: each is either empty or
            // yyyy-MM-dd.
            intent.putExtra("settleDateStart", startTimeEdit.getText().toString());
            intent.putExtra("settleDateEnd", endTimeEdit.getText().toString());
            intent.putExtra("terNo", terminalNoEdit.getText().toString().trim());
            intent.putExtra("batchNo", batchNoEdit.getText().toString().trim());
            // Only confirm sets RESULT_OK. Cancel finishes with the default RESULT_CANCELED and no
            // data.
            setResult(RESULT_OK, intent);
            finish();
            break;
        case R.id.cancel_id:
            finish();
            break;
        }
    }
}
