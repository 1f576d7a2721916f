/*
 * Feeds a list view with one row per balance withdrawal record from a static list shared by all
 * instances. getView reuses a cached ViewHolder when the list view hands back a row, sets a
 * channel label from the record's channelType, and copies five record fields into text views.
 * Creating an adapter clears the shared list, so records must be added after construction.
 */
package com.android.hst.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.hst.activity.BalanceWithdrawalInformationListActivity;
import com.android.yishua.R;

import java.util.ArrayList;

public class BalanceWithdrawalInformationListAdapter extends BaseAdapter {
	private final static String TAG = "BalanceWithdrawalInformationListAdapter";
	
	private LayoutInflater mInflator;
	/**
	 * 存放账户提现信息List
	 */
    public static ArrayList<BalanceWithdrawalInformationListActivity.AccountPayInformation> acountPayInformationList = new ArrayList<BalanceWithdrawalInformationListActivity.AccountPayInformation>();
	/**
	 * No activity is kept, since these rows have no click handling; only the inflater is needed.
	 */
	public BalanceWithdrawalInformationListAdapter(Activity act) {
		super();
		this.mInflator = act.getLayoutInflater();
		acountPayInformationList.clear();
	}

	@Override
	public int getCount() {
		Log.i(TAG, "acountPayInformationList.size() == " + acountPayInformationList.size() );
		// Size is read from the static list on each call, so rows added after construction appear
		// once the list view refreshes.
		return acountPayInformationList.size();
	}

	@Override
	public Object getItem(int i) {
		return acountPayInformationList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Caches the six text views of one row; it is stored as the row's tag and fetched back when
	 * the row is reused.
	 */
	static public class ViewHolder {
		TextView  accountType;
		TextView  accountNameText;
		TextView  accountAddressText;
		TextView  accountNoText;
		TextView  transAmountText;
		TextView  forAmountText;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		Log.e(TAG, "getView(),position == " + position);
        final ViewHolder viewHolder;
        // 一般的优化ListView的方法，convertView是缓存起来准备复用的View，findViewById()是比较耗资源的
        if (view == null) {
            view = mInflator.inflate(R.layout.balance_withdrawal_information_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.accountType = (TextView) view.findViewById(R.id.payment_type_id);
            viewHolder.accountNameText = (TextView) view.findViewById(R.id.account_name_id);
            viewHolder.accountAddressText = (TextView) view.findViewById(R.id.account_bank_id);
            viewHolder.accountNoText = (TextView) view.findViewById(R.id.bank_card_no_id);
            viewHolder.transAmountText = (TextView) view.findViewById(R.id.withdraw_amount_value_id);
            viewHolder.forAmountText = (TextView) view.findViewById(R.id.procedure_fee_id);
            
            // The tag links this view to its holder; without it the else branch below would get
            // null from getTag and fail on the first reused row.
            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) view.getTag(); // ViewHolder是一个类，把viewholder的属性拿出来,viewHolder中仅仅是记录了TextView，比如TextView什么属性等。并没缓存其中的数据，而存储页就对应在convertView中了，convertView会缓存控件中的数据进来
            Log.i(TAG, "viewHolder = (ViewHolder) view.getTag();");
        }
        
        // The label comes from channelType. Only the four codes below set it, and any other code
        // clears the text already on a reused view.
        final String type = acountPayInformationList.get(position).channelType;
		if ("mpos".equals(type)) {
			viewHolder.accountType.setText("移动支付");
		}else if ("nocardpay".equals(type)) {
			viewHolder.accountType.setText("外卡支付");
		}else if ("wx".equals(type)) {
			viewHolder.accountType.setText("微信支付");
		}else if ("forpay".equals(type)) {
			viewHolder.accountType.setText("国际卡支付");
		}else {
			viewHolder.accountType.setText("");
		}
        
        // Each field goes through String.valueOf, so a null object field shows as the text null
        // rather than throwing.
        viewHolder.accountNameText.setText(String.valueOf(acountPayInformationList.get(position).accountName));
        viewHolder.accountAddressText.setText(String.valueOf(acountPayInformationList.get(position).accountAddress));
        viewHolder.accountNoText.setText(String.valueOf(acountPayInformationList.get(position).accountNo));
        // transAmount fills the withdrawal amount view and forAmount the fee view, going by the
        // layout ids they were found under.
        viewHolder.transAmountText.setText(String.valueOf(acountPayInformationList.get(position).transAmount));
        viewHolder.forAmountText.setText(String.valueOf(acountPayInformationList.get(position).forAmount));
        
        return view;
	}
}
