/*
 * Shows settlement statistic records as rows of merchant, terminal, total amount, fee, settlement
 * amount and settle date. The adapter owns a static list that its constructor empties, and nothing
 * in this class adds to it. getView inflates a row or recycles one through a ViewHolder tag. While
 * the statistic activity flags that it is loading more data, recycled rows are handed back
 * unchanged.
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
import com.android.hst.activity.SettlementStatisticActivity;
import com.android.yishua.R;

import java.util.ArrayList;

public class SettlementStatisticListAdapter extends BaseAdapter
{
    private LayoutInflater mInflator;
    private static final String TAG = "SettlementQueryListAdapter";

    /**
     * Static, so all instances share it and it outlives any one adapter. Creating a new adapter
     * empties it for every holder of the reference.
     */
    public static ArrayList<PosApplication.TradeListInfo> tradeInfoList = new ArrayList<PosApplication.TradeListInfo>();
    
    public SettlementStatisticListAdapter(Activity activity)
    {
        super();
        mInflator = activity.getLayoutInflater();
        // A new adapter starts with no rows until something outside the constructor fills this
        // list.
        tradeInfoList.clear();
    }

    @Override
    public int getCount()
    {
        
        Log.e(TAG, "tradeInfoList.size() == "+tradeInfoList.size());
        // Returns 0 right after construction, because the constructor empties the list.
        return tradeInfoList.size();
    }
    @Override
    public Object getItem(int i)
    {
        // An index that is out of range throws IndexOutOfBoundsException.
        return tradeInfoList.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        Log.e(TAG, "getView(),position == "+position);
        
        ViewHolder viewHolder;
        // While the activity is loading more data, a non-null incoming view is returned as is.
        // There is no try/catch or bound check here, so a bad position throws to the caller.
        if(!SettlementStatisticActivity.isLoadingMoreDada || view == null)
        {
            // General ListView optimization code.
            if (view == null)
            {
                // The null parent means the item layout's root params from the XML are not
                // applied.
                view = mInflator.inflate(R.layout.settlement_statistic_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.merchantNo = (TextView)view.findViewById(R.id.merchant_no_id);
                viewHolder.terNoText = (TextView) view.findViewById(R.id.terminal_number_id);
                viewHolder.transAmount = (TextView) view.findViewById(R.id.transaction_total_amount_id);
                viewHolder.tradingFee = (TextView) view.findViewById(R.id.trading_fee_id);
                viewHolder.settlementAmount = (TextView) view.findViewById(R.id.settlement_amount_id);
                viewHolder.settlementTime = (TextView) view.findViewById(R.id.settlement_time_id);
                // The holder is kept as the tag, so later reuse of this view skips the lookups.
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
                Log.e(TAG, "viewHolder = (ViewHolder) view.getTag();");
            }
           
            // Each get(position) throws IndexOutOfBoundsException when position is not below the
            // list size. The exception reaches the ListView uncaught.
            viewHolder.merchantNo.setText(tradeInfoList.get(position).merNo);
            viewHolder.terNoText.setText(tradeInfoList.get(position).terNo);
            // A total amount of 250.5 is shown as "250.5元". The fee and settlement amount have no
            // suffix.
            viewHolder.transAmount.setText(tradeInfoList.get(position).tradeAmount+"元");
            viewHolder.tradingFee.setText(tradeInfoList.get(position).forAmount);
            viewHolder.settlementAmount.setText(tradeInfoList.get(position).settleAmount);
            viewHolder.settlementTime.setText(tradeInfoList.get(position).settleDate);
           
        }

        return view;
    }
    /**
     * Caches the row's text views once per inflated view, for reuse on each later bind.
     */
    public static class ViewHolder
    {
        TextView merchantNo; // 商户号码 
        TextView terNoText; // 终端号码
        TextView transAmount; // 交易总额
        TextView tradingFee; // 交易手续费
        TextView settlementAmount; //结算金额

        TextView batchNo; //批次号
        TextView settlementTime;// 结算时间
        TextView settlementAccount; // 银行账户名称
        TextView accountOfTheBank; // 银行账号
        TextView settlementAmountNumber; // 结算金额

    }
    
    
 
}
