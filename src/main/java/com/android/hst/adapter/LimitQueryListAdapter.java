/*
 * Feeds a list view with one row per trade limit record, held in a static list of
 * PosApplication.TradeListInfo. getView fills a cached ViewHolder with the merchant and terminal
 * numbers and with single, daily and monthly limits for two kinds of limit, marked c and d. It
 * also shows the amounts already used against the daily and monthly limits, a trading time window
 * and a trade count. The used-amount fields are written first and then replaced by 0.00 where the
 * record holds null or the text "null". Creating an adapter clears the shared list, so rows are
 * added after construction.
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

public class LimitQueryListAdapter extends BaseAdapter {
	private final static String TAG = "LimitQueryListAdapter";
	
	private LayoutInflater mInflator;
	
    /**
     * Static, so it is shared by every instance and can be filled from elsewhere before the list
     * view asks for its count.
     */
    public static ArrayList<PosApplication.TradeListInfo> tradeInfoList = new ArrayList<PosApplication.TradeListInfo>();
	public LimitQueryListAdapter(Activity act) {
		super();
		this.mInflator = act.getLayoutInflater();
		tradeInfoList.clear();
	}

	@Override
	public int getCount() {
		Log.e(TAG, "tradeInfoList.size() == " + tradeInfoList.size() );
		// Size is read from the list on each call, so rows added later appear after the list view
		// refreshes.
		return tradeInfoList.size();
	}

	@Override
	public Object getItem(int i) {
		return tradeInfoList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Caches the fourteen text views of a row and is stored as the row view's tag; being private,
	 * only this adapter builds it.
	 */
	static private class ViewHolder {
		TextView  merchantNo;
		TextView  terNoText;
		TextView  singleTransAmountLimitT;
		TextView  cDayTransAmountLimitT;
		TextView  cMonthTransAmountLimitT;
		TextView  dSingleTransAmountLimitT;
		TextView  dDayTransAmountLimitT;
		TextView  dMonthTransAmountLimitT;
		TextView  hasUseCDayTransAmountLimitT;
		TextView  hasUseCMonthTransAmountLimitT;
		TextView  hasUseDDayTransAmountLimitT;
		TextView  hasUseDMonthTransAmountLimitT;
		TextView  tradePeriodOfTimeText;
		TextView  tradeCountsText;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		Log.e(TAG, "getView(),position == " + position);
        final ViewHolder viewHolder;
        // 一般的优化ListView的方法，convertView是缓存起来准备复用的View，findViewById()是比较耗资源的
        if (view == null) {
            view = mInflator.inflate(R.layout.limit_query_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.merchantNo = (TextView) view.findViewById(R.id.merchant_no_id);
            viewHolder.terNoText = (TextView) view.findViewById(R.id.terminal_number_id);
            viewHolder.singleTransAmountLimitT = (TextView) view.findViewById(R.id.singleTransAmountLimit_id);
            viewHolder.cDayTransAmountLimitT = (TextView) view.findViewById(R.id.day_trade_amount_limit_id);
            viewHolder.cMonthTransAmountLimitT = (TextView) view.findViewById(R.id.cMonthTransAmountLimit_id);
            viewHolder.dSingleTransAmountLimitT = (TextView) view.findViewById(R.id.d_single_trade_amount_limit_id);
            viewHolder.dDayTransAmountLimitT = (TextView) view.findViewById(R.id.d_day_trade_amount_limit_id);
            viewHolder.dMonthTransAmountLimitT = (TextView) view.findViewById(R.id.d_month_trade_amount_limit_id);
            viewHolder.hasUseCDayTransAmountLimitT = (TextView) view.findViewById(R.id.has_usec_day_trans_amount_limit_id);
            viewHolder.hasUseCMonthTransAmountLimitT = (TextView) view.findViewById(R.id.has_usec_month_trans_amount_limit_id);
            viewHolder.hasUseDDayTransAmountLimitT = (TextView) view.findViewById(R.id.has_used_day_trans_amount_limit_id);
            viewHolder.hasUseDMonthTransAmountLimitT = (TextView) view.findViewById(R.id.has_used_month_trans_amount_limit_id);
            viewHolder.hasUseDMonthTransAmountLimitT = (TextView) view.findViewById(R.id.has_used_month_trans_amount_limit_id);
            viewHolder.tradePeriodOfTimeText = (TextView) view.findViewById(R.id.terminal_time_id);
            viewHolder.tradeCountsText = (TextView) view.findViewById(R.id.transaction_number_id);
            
            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) view.getTag(); // ViewHolder是一个类，把viewholder的属性拿出来,viewHolder中仅仅是记录了TextView，比如TextView什么属性等。并没缓存其中的数据，而存储页就对应在convertView中了，convertView会缓存控件中的数据进来
            Log.e(TAG, "viewHolder = (ViewHolder) view.getTag();");
        }
        
        // Both numbers are logged on every bind, before any view is set.
        Log.e(TAG, "tradeInfoList.get(position).merNo == "+tradeInfoList.get(position).merNo);
        Log.e(TAG, "tradeInfoList.get(position).terNo == "+tradeInfoList.get(position).terNo);
        // These fields are passed straight to setText and shown as given; no zero default is
        // applied except to the four used amounts below.
        viewHolder.merchantNo.setText(tradeInfoList.get(position).merNo);
        viewHolder.terNoText.setText(tradeInfoList.get(position).terNo);
        viewHolder.singleTransAmountLimitT.setText(tradeInfoList.get(position).cSingleTradeAmountLimit);
        viewHolder.cDayTransAmountLimitT.setText(tradeInfoList.get(position).cDayTransAmountLimit);
        viewHolder.cMonthTransAmountLimitT.setText(tradeInfoList.get(position).cMonthTransAmountLimit);
        viewHolder.dSingleTransAmountLimitT.setText(tradeInfoList.get(position).dSingleTransAmountLimit);
        viewHolder.dDayTransAmountLimitT.setText(tradeInfoList.get(position).dDayTransAmountLimit);
        viewHolder.dMonthTransAmountLimitT.setText(tradeInfoList.get(position).dMonthTransAmountLimit);
        viewHolder.hasUseCDayTransAmountLimitT.setText(tradeInfoList.get(position).hasUseCDayTransAmountLimit);
        viewHolder.hasUseCMonthTransAmountLimitT.setText(tradeInfoList.get(position).hasUseCMonthTransAmountLimit);
        viewHolder.hasUseDDayTransAmountLimitT.setText(tradeInfoList.get(position).hasUseDDayTransAmountLimit);
        viewHolder.hasUseDMonthTransAmountLimitT.setText(tradeInfoList.get(position).hasUseDMonthTransAmountLimit);
        // The window is built from 0-, the hour value and 时; a tradePeriodOfTime of 22 shows
        // 0-22时.
        viewHolder.tradePeriodOfTimeText.setText("0-"+tradeInfoList.get(position).tradePeriodOfTime+"时");
        // A tradeCounts of 5 shows 5次(24小时内).
        viewHolder.tradeCountsText.setText(tradeInfoList.get(position).tradeCounts+"次(24小时内)");
        
        if (tradeInfoList.get(position).hasUseCDayTransAmountLimit == null
        		|| "null".equals(tradeInfoList.get(position).hasUseCDayTransAmountLimit)) {
			// These checks run after the plain setText above and overwrite it. A used amount that
			// is null or the four-letter text null shows 0.00, and any other value stays as
			// already set.
			viewHolder.hasUseCDayTransAmountLimitT.setText("0.00");
		}
        
        if (tradeInfoList.get(position).hasUseCMonthTransAmountLimit == null
        		|| "null".equals(tradeInfoList.get(position).hasUseCMonthTransAmountLimit)) {
			viewHolder.hasUseCMonthTransAmountLimitT.setText("0.00");
		}
        
        if (tradeInfoList.get(position).hasUseDDayTransAmountLimit == null
        		|| "null".equals(tradeInfoList.get(position).hasUseDDayTransAmountLimit)) {
			viewHolder.hasUseDDayTransAmountLimitT.setText("0.00");
		}
        
        if (tradeInfoList.get(position).hasUseDMonthTransAmountLimit == null
        		|| "null".equals(tradeInfoList.get(position).hasUseDMonthTransAmountLimit)) {
			viewHolder.hasUseDMonthTransAmountLimitT.setText("0.00");
		}
        
        return view;
	}
}
