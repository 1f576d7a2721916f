/*
 * Backs a ListView of trade statistics, one row per entry with merchant number, terminal number,
 * amount with the 元 suffix, fee and date. Data lives in the static tradeInfoList, which the
 * constructor empties and this class never fills, so rows appear only once other code adds entries
 * to it. Rows are recycled through a ViewHolder in the view tag, and while
 * TradeStatisticActivity.isLoadingDada is set, recycled rows come back unbound.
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
import com.android.hst.activity.TradeStatisticActivity;
import com.android.yishua.R;

import java.util.ArrayList;

public class TradeStatisticListAdapter extends BaseAdapter{

    private static final String TAG = "TradeStatisticListAdapter";
    
    /**
     * Static, so every instance and any class writing to it share one list, and a new adapter
     * empties it for all of them.
     */
    public static ArrayList<PosApplication.TradeListInfo> tradeInfoList = new ArrayList<PosApplication.TradeListInfo>();
    
    private LayoutInflater mInflator;
    
    public TradeStatisticListAdapter(Activity activity){
        super();
        mInflator = activity.getLayoutInflater();
        tradeInfoList.clear();
    }

    @Override
    public int getCount() {
        Log.e(TAG, "tradeInfoList.size() == " + tradeInfoList.size());
        // Count and item lookup come straight from the shared list; ids are the positions
        // themselves.
        return tradeInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return tradeInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // General ListView optimization code.
        Log.e(TAG, "getView(),position == " + position);
        // While TradeStatisticActivity.isLoadingDada is set, rows are not bound and a non-null
        // convertView is handed back as given.
        if(TradeStatisticActivity.isLoadingDada && convertView != null){
            return convertView;
        }
        ViewHolder viewHolder;
        // Only a new row is inflated and searched for its child views; a recycled row takes the
        // holder from its tag.
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.trade_statistic_query_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.merchantNo = (TextView) convertView.findViewById(R.id.merchant_no_id);
            viewHolder.terNoText = (TextView) convertView.findViewById(R.id.terminal_number_id);
            viewHolder.tradeAmount = (TextView) convertView.findViewById(R.id.transaction_amount_id);
            viewHolder.tradingFee = (TextView) convertView.findViewById(R.id.trading_fee_id);
            viewHolder.transDate = (TextView) convertView.findViewById(R.id.trade_time_id);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            Log.e(TAG, "viewHolder = (ViewHolder) view.getTag();");
        }
        viewHolder.merchantNo.setText(tradeInfoList.get(position).merNo);
        viewHolder.terNoText.setText(tradeInfoList.get(position).terNo);
        // The amount is joined to the suffix by string concatenation, so a null amount would
        // appear as the text null followed by the suffix.
        viewHolder.tradeAmount.setText(tradeInfoList.get(position).tradeAmount
                + "元");
        viewHolder.tradingFee.setText(tradeInfoList.get(position).forAmount);
        viewHolder.transDate.setText(tradeInfoList.get(position).tradeDate);
        return convertView;
    }

    /**
     * Text views of one statistic row, kept as the row's tag.
     */
    public static class ViewHolder {
        TextView merchantNo;
        TextView tradeAmount;
        TextView tradingFee;
        TextView transDate;
        TextView terNoText;
    }
}
