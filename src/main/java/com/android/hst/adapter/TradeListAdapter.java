/*
 * Backs a ListView of trade-query results. Each row shows a trade's number, amount, date, type
 * name, a success or failure status, an optional void or refund hint, and an icon chosen from the
 * trade type and card number. Rows are read from the static tradeInfoList, which getCount repoints
 * at TradeQueryActivity.tradeInfoList, so that activity owns the data and getItem and getView
 * index the same list the count came from. Rows are recycled through a ViewHolder kept in each
 * view's tag.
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
import com.android.hst.activity.TradeQueryActivity;
import com.android.yishua.R;

import java.util.ArrayList;

public class TradeListAdapter extends BaseAdapter{

    private static final String TAG = "TradeListAdapter";
    
    /**
     * Static, so every instance and any class reading TradeListAdapter.tradeInfoList share
     * whatever list this field refers to at the moment.
     */
    public static ArrayList<PosApplication.TradeListInfo> tradeInfoList = new ArrayList<PosApplication.TradeListInfo>();
    
    private LayoutInflater mInflator;
    
    public TradeListAdapter(Activity activity){
        super();
        mInflator = activity.getLayoutInflater();
        // If getCount has already run on any instance, the field points at
        // TradeQueryActivity.tradeInfoList, so this clears the activity's list as well.
        tradeInfoList.clear();
    }

    @Override
    public int getCount() {
        // Re-read on every count, so a list the activity has replaced is picked up before the
        // ListView asks for rows.
        tradeInfoList = TradeQueryActivity.tradeInfoList;
        Log.i(TAG, "tradeInfoList.size() == " + tradeInfoList.size());
        return tradeInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return tradeInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes when rows are inserted ahead of it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // General ListView optimization code.
        Log.e(TAG, "getView(),position == " + position);
        // While more data is loading a recycled row is not bound and convertView is returned as given;
        // a row never shown before is still inflated and bound.
        if(TradeQueryActivity.isLoadingMoreDada && convertView != null){
            return convertView;
        }
        ViewHolder viewHolder;
        // Inflation and the findViewById lookups happen only for a new row; a recycled row reuses
        // the holder stored in its tag.
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.trade_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tradeNo = (TextView) convertView.findViewById(R.id.trade_no_id);
            viewHolder.transAmount = (TextView) convertView.findViewById(R.id.trade_amount_id);
            viewHolder.tradeTypeName = (TextView) convertView.findViewById(R.id.trade_type_id);
            viewHolder.transDate = (TextView) convertView.findViewById(R.id.trade_time_id);
            viewHolder.tradeStatusText = (TextView) convertView.findViewById(R.id.trade_status_id);
            viewHolder.tradeTypeImage = (ImageView) convertView.findViewById(R.id.trade_type_logo);
            viewHolder.cancleTradeText = (TextView) convertView.findViewById(R.id.cancel_trade_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            Log.i(TAG, "viewHolder = (ViewHolder) view.getTag();");
        }
        String tradeType = tradeInfoList.get(position).tradeType;
        String cardNo = tradeInfoList.get(position).cardNo;
        viewHolder.tradeNo.setText(tradeInfoList.get(position).tradeNo);
        viewHolder.transAmount.setText(String.valueOf(tradeInfoList.get(position).tradeAmount)
                + "元");
        viewHolder.transDate.setText(tradeInfoList.get(position).tradeDate);
        viewHolder.tradeTypeName.setText(tradeInfoList.get(
                position).tradeTypeName);
        // Only a tradeStatus equal to "00" counts as success; any other value, null included,
        // shows the failure text and clears the hint.
        if("00".equals(tradeInfoList.get(
                position).tradeStatus)){
            viewHolder.tradeStatusText.setText("交易成功");
            // The void hint needs both a card or no-card sale type and isCanVoid equal to "1"; for
            // example, type "sales" with isCanVoid "0" falls through to the empty text.
            if(("noCardSales".equals(tradeType)||"sales".equals(tradeType))&&"1".equals(tradeInfoList
                    .get(position).isCanVoid)){
                Log.e(TAG, "onCreate(),noCardSales");
                viewHolder.cancleTradeText.setText("可撤销");
            }else if("wxSales".equals(tradeType)&&"1".equals(tradeInfoList
                    .get(position).isCanVoid)){
                viewHolder.cancleTradeText.setText("可退款");
            }else{
                // Every branch sets the hint, even to empty, because a recycled row would
                // otherwise keep the previous trade's hint.
                viewHolder.cancleTradeText.setText("");
            }
        }else{
            viewHolder.tradeStatusText.setText("交易失败");
            viewHolder.cancleTradeText.setText("");
        }

        // 按交易类型显示图标
        if("sales".equals(tradeType)||"void".equals(tradeType)){
            viewHolder.tradeTypeImage.setBackgroundResource(R.drawable.hst_logo_2);
        }else if("noCardSales".equals(tradeType)||"noCardVoid".equals(tradeType)){
            viewHolder.tradeTypeImage.setBackgroundResource(R.drawable.union_pay_icon);
        }else if("wxSales".equals(tradeType)||"wxRefund".equals(tradeType)){
            viewHolder.tradeTypeImage.setBackgroundResource(R.drawable.weixin_icon);
        }else{
            // Resource 0 removes the background, so an unknown type does not inherit a recycled
            // row's icon.
            viewHolder.tradeTypeImage.setBackgroundResource(0);
        }

        // 显示国际卡图标 visa  master
        if(PosApplication.isForeignPay && cardNo!=null && cardNo.length()>0){
            if("5".equals(cardNo.substring(0, 1))){
                viewHolder.tradeTypeImage.setBackgroundResource(R.drawable.mastercard_icon);
            }else if("4".equals(cardNo.substring(0, 1))){
                viewHolder.tradeTypeImage.setBackgroundResource(R.drawable.visa_icon);
            }
        }


        return convertView;
    }
    /**
     * One row's child views, found once at inflation and stored through setTag so recycled rows
     * skip the lookups.
     */
    public static class ViewHolder {
        TextView tradeNo;
        TextView transAmount;
        TextView tradeTypeName;
        TextView transDate;
        TextView tradeStatusText;
        TextView posNo;
        ImageView tradeTypeImage;
        TextView cardType;
        TextView batchNo;
        TextView cancleTradeText;
        TextView terNoText;
    }
}
