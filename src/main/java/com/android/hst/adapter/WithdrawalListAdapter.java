/*
 * Shows withdrawable trades with number, amount plus the 元 suffix, date, card number and an icon.
 * Each row's withdraw text opens WithdrawalActivity with that trade's amount as balance and its
 * trade number, with request code 11, on the hosting activity. getCount repoints the static
 * tradeInfoList at WithdrawalListActivity.tradeInfoList, so that activity owns the data that
 * getItem, getView and the click read.
 */
package com.android.hst.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.hst.activity.PosApplication;
import com.android.hst.activity.WithdrawalActivity;
import com.android.hst.activity.WithdrawalListActivity;
import com.android.yishua.R;

import java.util.ArrayList;

public class WithdrawalListAdapter extends BaseAdapter{

    private static final String TAG = "WithdrawalListAdapter";
    
    public static ArrayList<PosApplication.TradeListInfo> tradeInfoList = new ArrayList<PosApplication.TradeListInfo>();
    
    private LayoutInflater mInflator;
    
    /**
     * Needed to start WithdrawalActivity so the hosting activity receives its result.
     */
    private Activity ac;
    
    public WithdrawalListAdapter(Activity activity){
        super();
        ac = activity;
        mInflator = activity.getLayoutInflater();
        // After any getCount call, the field refers to WithdrawalListActivity.tradeInfoList, so a
        // later instance clears that list too.
        tradeInfoList.clear();
    }

    @Override
    public int getCount() {
        // Taken fresh on each count, so a list the activity has replaced is used before rows are
        // requested.
        tradeInfoList = WithdrawalListActivity.tradeInfoList;
        Log.i(TAG, "tradeInfoList.size() == " + tradeInfoList.size());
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
        // While WithdrawalListActivity loads more rows, they are not bound and a recycled
        // convertView is returned as given.
        if(WithdrawalListActivity.isLoadingMoreDada && convertView != null){
            return convertView;
        }
        ViewHolder viewHolder;
        // Only new rows are inflated and have their views cached in the tag; recycled rows reuse
        // the holder.
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.withdrawal_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tradeNo = (TextView) convertView.findViewById(R.id.trade_no_id);
            viewHolder.transAmount = (TextView) convertView.findViewById(R.id.trade_amount_id);
            viewHolder.transDate = (TextView) convertView.findViewById(R.id.trade_time_id);
            viewHolder.tradeTypeImage = (ImageView) convertView.findViewById(R.id.trade_type_logo);
            viewHolder.bankCardNoText = (TextView) convertView.findViewById(R.id.bank_card_no_id);
            viewHolder.bankCardNoText = (TextView) convertView.findViewById(R.id.bank_card_no_id);
            viewHolder.withdrawText = (TextView) convertView.findViewById(R.id.withdraw_id);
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

        Log.e(TAG, "viewHolder = (ViewHolder) view.getTag();");
        // The raw card number is set on every bind, so a recycled row drops the earlier one.
        viewHolder.bankCardNoText.setText(cardNo);
        // 按交易类型显示图标
        if("sales".equals(tradeType)||"void".equals(tradeType)){
            viewHolder.tradeTypeImage.setBackgroundResource(R.drawable.hst_logo_2);
        }else if("noCardSales".equals(tradeType)||"noCardVoid".equals(tradeType)){
            viewHolder.tradeTypeImage.setBackgroundResource(R.drawable.union_pay_icon);
        }else if("wxSales".equals(tradeType)||"wxRefund".equals(tradeType)){
            viewHolder.tradeTypeImage.setBackgroundResource(R.drawable.weixin_icon);
        }else{
            // Resource 0 clears the icon, so a recycled row does not show the previous type's
            // image.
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
        // Reset on every bind, so the position captured by the listener matches the row's current
        // data.
        viewHolder.withdrawText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Log.e(TAG, "onClick(), position == " + position);
                Intent intent = new Intent(ac, WithdrawalActivity.class);
                // Amount and trade number are read at click time, so they follow the list as it
                // stands then.
                intent.putExtra("balance",
                        tradeInfoList.get(position).tradeAmount);
                intent.putExtra("tradeNo", tradeInfoList.get(position).tradeNo);
                // Request code 11 marks this result in the hosting activity's onActivityResult.
                ac.startActivityForResult(intent, 11);
            }
        });
        
        
        
        return convertView;
    }
    /**
     * Child views of one withdrawal row, kept as the row's tag.
     */
    public static class ViewHolder {
        TextView tradeNo;
        TextView transAmount;
        TextView transDate;
        TextView withdrawText;
        TextView cardType;
        TextView bankCardNoText;
        ImageView tradeTypeImage;
    }
}
