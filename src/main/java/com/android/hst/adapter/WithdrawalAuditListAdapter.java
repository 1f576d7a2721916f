/*
 * Displays withdrawal audit records, one row each with date, amount, audit status, trade number
 * and remark. Entries come from the static withdrawalAuditList, which the constructor empties and
 * other code must fill before rows appear. Rows are recycled through a ViewHolder in the view tag.
 * There is no loading flag here, so every getView call binds the row.
 */
package com.android.hst.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.hst.activity.PosApplication;
import com.android.yishua.R;

import java.util.ArrayList;

public class WithdrawalAuditListAdapter extends BaseAdapter {

    private static final String TAG = "WithdrawalAuditListAdapter";

    /**
     * Static and shared, so creating a new adapter clears it for every reader.
     */
    public static ArrayList<PosApplication.TradeListInfo> withdrawalAuditList = new ArrayList<PosApplication.TradeListInfo>();

    private LayoutInflater mInflator;

    public WithdrawalAuditListAdapter(Activity activity) {
        super();
        mInflator = activity.getLayoutInflater();
        withdrawalAuditList.clear();
    }

    @Override
    public int getCount() {
        Log.i(TAG, "withdrawalAuditList.size() == " + withdrawalAuditList.size());
        // Count and item lookup use that list directly, and the id is the position.
        return withdrawalAuditList.size();
    }

    @Override
    public Object getItem(int position) {
        return withdrawalAuditList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // General ListView optimization code.
        Log.e(TAG, "getView(),position == " + position);
        ViewHolder viewHolder;
        // The layout is inflated and its five text views looked up only for a new row; a recycled
        // row reads its holder from the tag.
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.withdrawal_audit_record_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.time_id);
            viewHolder.amountText = (TextView) convertView.findViewById(R.id.amount_id);
            viewHolder.statusText = (TextView) convertView.findViewById(R.id.status_id);
            viewHolder.tradeNoText = (TextView) convertView.findViewById(R.id.trade_no_id);
            viewHolder.remarkText = (TextView) convertView.findViewById(R.id.remark_id);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            Log.i(TAG, "viewHolder = (ViewHolder) view.getTag();");
        }
        // Every field goes through String.valueOf, so a number becomes its text and a null
        // reference shows as the word null instead of throwing.
        viewHolder.timeText.setText(String
                .valueOf(withdrawalAuditList.get(position).tradeDate));
        viewHolder.amountText.setText(String
                .valueOf(withdrawalAuditList.get(position).tradeAmount));
        viewHolder.statusText.setText(String
                .valueOf(withdrawalAuditList.get(position).auditStatus));
        viewHolder.tradeNoText.setText(String
                .valueOf(withdrawalAuditList.get(position).tradeNo));
        viewHolder.remarkText.setText(String
                .valueOf(withdrawalAuditList.get(position).remark));

        return convertView;
    }

    /**
     * Text views of one audit row, stored as the row's tag.
     */
    public static class ViewHolder {
        TextView tradeNoText;
        TextView amountText;
        TextView timeText;
        TextView statusText;
        TextView remarkText;
    }
}
