/*
 * Binds trade records from the second settlement query activity into rows that show trade number,
 * amount, date, type name, a success or failure label and a type icon. Each call to getCount
 * points the static list at the activity's current list object, and getItem and getView then read
 * through that reference. getView always inflates or recycles a row, but fills it only when the
 * activity is not loading more data and the list is not empty. Otherwise the row keeps the text it
 * showed before. An exception while binding is logged and the view is still returned.
 */
package com.android.hst.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.hst.activity.PosApplication;
import com.android.hst.activity.SettlementQueryList2Activity;
import com.android.yishua.R;

import java.util.ArrayList;

public class SettlementQueryList2Adapter extends BaseAdapter
{
    private LayoutInflater mInflator;
    private static final String TAG = "SettleListAdapter";

    /**
     * This starts as an empty list and is replaced by the activity's list on the first getCount. A
     * getItem call before any getCount reads this empty list.
     */
    public static ArrayList<PosApplication.SettlementInformation2> tradeInfoList = new ArrayList<PosApplication.SettlementInformation2>();   

    public SettlementQueryList2Adapter(Activity activity)
    {
        super();
        mInflator = activity.getLayoutInflater();
        // If an earlier adapter's getCount already pointed the static field at the activity's
        // list, this clear empties that shared list.
        tradeInfoList.clear();
    }

    @Override
    public int getCount()
    {
        // The reference is taken again on every count, so if the activity swaps in a new list
        // object the adapter follows it with no extra call.
        tradeInfoList = SettlementQueryList2Activity.settlementInfoList;
        Log.i(TAG, "tradeInfoList.size() == "+tradeInfoList.size());
        return tradeInfoList.size();
    }
    @Override
    public Object getItem(int i)
    {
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
        Log.i(TAG, "getView(),position == "+position);
        Log.e(TAG, "getView(),SettlementListActivity.isLoadingMoreDada == "+SettlementQueryList2Activity.isLoadingMoreDada);
        try
        {
            // The holder is set on both branches below, so it is never null at the binding step,
            // unless inflation throws first.
            ViewHolder viewHolder;
            // Unlike the other settlement adapter, there is no position bound check. An
            // out-of-range index throws and is caught below, which returns the view unchanged.
                // General ListView optimization code.
                if (view == null)
                {
                    // With a null parent, the root layout params from the item XML are ignored.
                    view = mInflator.inflate(R.layout.trade_list_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.tradeNo = (TextView)view.findViewById(R.id.trade_no_id);
                    viewHolder.transAmount = (TextView) view.findViewById(R.id.trade_amount_id);
                    viewHolder.transDate = (TextView) view.findViewById(R.id.trade_time_id);
                    viewHolder.tradeStatusText = (TextView) view.findViewById(R.id.trade_status_id);
                    viewHolder.tradeTypeName = (TextView) view.findViewById(R.id.trade_type_id);
                    viewHolder.tradeTypeImage = (ImageView) view.findViewById(R.id.trade_type_logo);
                    view.setTag(viewHolder);
                }
                else
                {
                    viewHolder = (ViewHolder) view.getTag();
                    Log.i(TAG, "viewHolder = (ViewHolder) view.getTag();");
                }
            // When this is false, a recycled row is returned still showing the data of the
            // position it last held.
            if(!SettlementQueryList2Activity.isLoadingMoreDada && tradeInfoList.size()>0 )
            {
                
                viewHolder.tradeNo.setText(tradeInfoList.get(position).tradeNo);
                viewHolder.transAmount.setText(tradeInfoList.get(position).tradeAmount+"元");
                viewHolder.transDate.setText(tradeInfoList.get(position).tradeDate);
                viewHolder.tradeTypeName.setText(tradeInfoList.get(position).tradeTypeName);
                // Only the exact string "00" shows success. Any other code, null included, shows
                // the failure label, since "00".equals(null) is false.
                if("00".equals(tradeInfoList.get(position).tradeStatus))
                {
                    viewHolder.tradeStatusText.setText("交易成功");
                    
                }
                else
                {
                    viewHolder.tradeStatusText.setText("交易失败");
                }
                
                String tradeType = tradeInfoList.get(position).tradeType;
                // A null type becomes "" and surrounding spaces are removed, so " sales " still
                // matches "sales" below.
                tradeType = tradeType == null ? "" : tradeType.trim();
                Log.e(TAG, "tradeType == "+tradeType);
                Log.e(TAG, "tradeInfoList.get(position).tradeType 11111 == "+tradeInfoList.get(position).tradeType);
                // sales and void show hst_logo_2, and the noCard variants show union_pay_icon. Any
                // other type shows no icon.
                if("sales".equals(tradeType) ||"void".equals(tradeType) )
                {
                    viewHolder.tradeTypeImage.setBackgroundResource(R.drawable.hst_logo_2);
                    Log.e(TAG, "tradeInfoList.get(position).tradeType 2222 == "+tradeInfoList.get(position).tradeType);
                }
                else if("noCardSales".equals(tradeType) ||"noCardVoid".equals(tradeType) )
                {
                    viewHolder.tradeTypeImage.setBackgroundResource(R.drawable.union_pay_icon);
                }
                else
                {
                    // A resource id of 0 removes the background. This clears any icon a recycled
                    // row still carries from its earlier position.
                    viewHolder.tradeTypeImage.setBackgroundResource(0);
                }
               
            }
        }
        catch(Exception e)
        {
            // The stack trace is logged. The returned view may be inflated but left unbound, or
            // only partly bound.
            Log.e(TAG, "getView() failed, position == "+position, e);
        }

        return view;
    }
    /**
     * Caches the row's views, found once at inflate, so later binds reuse them without searching
     * again.
     */
    public static class ViewHolder
    {
        TextView tradeNo; // 交易流水号
        TextView posNo; // posId
        TextView transAmount; // 交易金额
        TextView cardType; // 卡类型
        TextView transDate; // 交易时间
        TextView cancleTradeText; //退款交易时间
        TextView batchNo; //批次号
        TextView tradeTypeName;// 交易类型
        TextView tradeStatusText; // 交易状态
        ImageView tradeTypeImage; // 交易类型
        TextView terNoText; // 终端号码
    }
    
    
 
}
