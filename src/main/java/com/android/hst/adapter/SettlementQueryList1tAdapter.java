/*
 * Turns settlement records into ListView rows that show merchant, terminal, total amount, fee,
 * settlement amount, batch and settle date. The constructor empties the static list and then
 * points it at the settlement query activity's static list. From then on the adapter and the
 * activity share one list object, so whatever the activity puts in it shows on the next getCount
 * or getView with no copying. getView inflates a row or reuses one through a ViewHolder tag, then
 * fills its text fields, but it skips binding for recycled rows while the activity flags that it
 * is loading more data.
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
import com.android.hst.activity.SettlementQueryList1Activity;
import com.android.yishua.R;

import java.util.ArrayList;

public class SettlementQueryList1tAdapter extends BaseAdapter
{
    private LayoutInflater mInflator;
    private static final String TAG = "SettlementQueryListAdapter";
    /**
     * Static, so every instance shares it. After construction it refers to the activity's list
     * rather than the empty list created here.
     */
    public static ArrayList<PosApplication.SettlementInformation1> settlementInfoList = new ArrayList<PosApplication.SettlementInformation1>();
    
    
    public SettlementQueryList1tAdapter(Activity activity)
    {
        super();
        mInflator = activity.getLayoutInflater();
        // This clears whatever list the field holds right now. If an earlier adapter already
        // pointed it at the activity's list, that shared list is emptied here.
        settlementInfoList.clear();
        Log.i(TAG, "SettlementQueryListAdapter(),settlementInforList.size() == "+settlementInfoList.size());
        // This assigns a reference and does not copy, so later changes the activity makes to its
        // list show in this adapter.
        settlementInfoList = SettlementQueryList1Activity.settlementInforList;
    }

    @Override
    public int getCount()
    {
        
        Log.i(TAG, "tradeInfoList.size() == "+settlementInfoList.size());
        // With an empty list this returns 0, so the ListView asks for no rows.
        return settlementInfoList.size();
    }
    @Override
    public Object getItem(int i)
    {
        // An index outside 0..size-1 throws IndexOutOfBoundsException from ArrayList.
        return settlementInfoList.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The id is just the position, so it does not stay attached to a record if the list is
        // reordered.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        Log.e(TAG, "getView(),position == "+position);
        
        // Any exception during inflating or binding is dropped silently. The view comes back as
        // far as it got, and stays null if inflation itself threw.
        try
        {
            ViewHolder viewHolder;
            // Rows are bound when the activity is not loading more data, or when there is no view
            // to reuse, and the position is inside the list. Otherwise the incoming view is
            // returned untouched.
            if((view == null || !SettlementQueryList1Activity.isLoadingMoreDada) && settlementInfoList.size()>0 && position < settlementInfoList.size()
                    )
            {
                // General ListView optimization code.
                if (view == null)
                {
                    // With a null parent, the layout params on the item's root in the XML are not
                    // applied.
                    view = mInflator.inflate(R.layout.settlement_query_list_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.merchantNo = (TextView)view.findViewById(R.id.merchant_no_id);
                    viewHolder.terNoText = (TextView) view.findViewById(R.id.terminal_number_id);
                    viewHolder.transAmount = (TextView) view.findViewById(R.id.transaction_total_amount_id);
                    viewHolder.tradingFee = (TextView) view.findViewById(R.id.trading_fee_id);
                    viewHolder.settlementAmount = (TextView) view.findViewById(R.id.settlement_amount_id);
                    viewHolder.batchNo = (TextView) view.findViewById(R.id.batch_number_id);
                    viewHolder.settlementTime = (TextView) view.findViewById(R.id.settlement_time_id);
                    // The tag keeps the holder, so a recycled row skips the findViewById lookups
                    // in the else branch.
                    view.setTag(viewHolder);
                }
                else
                {
                    // The cast assumes every recycled view was inflated here and carries a
                    // ViewHolder tag.
                    viewHolder = (ViewHolder) view.getTag();
                    Log.e(TAG, "viewHolder = (ViewHolder) view.getTag();");
                }
               
                viewHolder.merchantNo.setText(settlementInfoList.get(position).merNo);
                viewHolder.terNoText.setText(settlementInfoList.get(position).terNo);
                // Only the total amount gets the "元" suffix. A tradeAmount of 100.00 is shown as
                // "100.00元", while the fee and settlement amount are shown as stored.
                viewHolder.transAmount.setText(settlementInfoList.get(position).tradeAmount+"元");
                viewHolder.tradingFee.setText(settlementInfoList.get(position).forAmount);
                viewHolder.settlementAmount.setText(settlementInfoList.get(position).settleAmount);
                viewHolder.batchNo.setText(settlementInfoList.get(position).batchNo);
                viewHolder.settlementTime.setText(settlementInfoList.get(position).settleDate);
                
                Log.e(TAG, "viewHolder = (ViewHolder) view.getTag();");
            }
        }
        catch(Exception e)
        {
        }

        return view;
    }
    /**
     * Holds the row's text views, found once when the row is inflated and reused on each later
     * bind.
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
