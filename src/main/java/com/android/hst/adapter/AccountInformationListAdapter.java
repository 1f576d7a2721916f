/*
 * Feeds a list view with one row per account settlement record held in a static list, and turns
 * each row's balance button into the way into a withdrawal. getView fills a cached ViewHolder with
 * the record's type label and five amounts, works out a balance from those amounts, and binds a
 * click listener that starts WithdrawalActivity for a result. The list is static, so every
 * instance shares the same rows. Building a new adapter clears them, so rows must be added after
 * construction and before the list view asks for its count.
 */
package com.android.hst.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.hst.activity.AccountInformationListActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.WithdrawalActivity;
import com.android.yishua.R;

import java.util.ArrayList;

public class AccountInformationListAdapter extends BaseAdapter {
	private final static String TAG = "AccountInformationListAdapter";
	
	private LayoutInflater mInflator;
	/**
	 * 存放账户结账信息List
	 */
    public static ArrayList<AccountInformationListActivity.AccountInformation> accountInformationList = new ArrayList<AccountInformationListActivity.AccountInformation>();
	/**
	 * Inflates rows and starts WithdrawalActivity, so its onActivityResult receives request code
	 * 2.
	 */
	private Activity ac;

	/**
	 * Clearing the shared static list here drops rows that any earlier instance was showing.
	 */
	public AccountInformationListAdapter(Activity c) {
		super();
		ac = c;
		mInflator = c.getLayoutInflater();
		accountInformationList.clear();
	}

	@Override
	public int getCount() {
		Log.i(TAG, "accountInformationList.size() == " + accountInformationList.size() );
		// The count is read from the static list on each call, so rows added later show up once
		// the list view refreshes, for example after notifyDataSetChanged.
		return accountInformationList.size();
	}

	@Override
	public Object getItem(int i) {
		return accountInformationList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Holds the row's eight text views so that a reused row skips the findViewById lookups; one
	 * instance is stored as the row view's tag.
	 */
	static public class ViewHolder {
		TextView  accountType;
		TextView  toAccountAmountValue;
		TextView  toAccountProcedureFee;
		TextView  notToAccountsAmount;
		TextView  notToAccountsProcedureFee;
		TextView  withdrawAmountValue;
		TextView  balanceValue;
		TextView  balanceOfWthdrawal;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		Log.e(TAG, "getView(),position == " + position);
        final ViewHolder viewHolder;
        // 一般的优化ListView的方法，convertView是缓存起来准备复用的View，findViewById()是比较耗资源的
        if (view == null) {
            view = mInflator.inflate(R.layout.account_information_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.accountType = (TextView) view.findViewById(R.id.payment_type_id);
            viewHolder.toAccountAmountValue = (TextView) view.findViewById(R.id.to_account_amount_value_id);
            viewHolder.toAccountProcedureFee = (TextView) view.findViewById(R.id.to_account_procedure_fee_id);
            viewHolder.notToAccountsAmount = (TextView) view.findViewById(R.id.not_to_accounts_amount_value_id);
            viewHolder.notToAccountsProcedureFee = (TextView) view.findViewById(R.id.not_to_accounts_procedure_fee_id);
            viewHolder.withdrawAmountValue = (TextView) view.findViewById(R.id.withdraw_amount_value_id);
            viewHolder.balanceValue = (TextView) view.findViewById(R.id.balance_value_id);
            viewHolder.balanceOfWthdrawal = (TextView) view.findViewById(R.id.balance_of_withdrawal_id);
            
            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) view.getTag(); // ViewHolder是一个类，把viewholder的属性拿出来,viewHolder中仅仅是记录了TextView，比如TextView什么属性等。并没缓存其中的数据，而存储页就对应在convertView中了，convertView会缓存控件中的数据进来
            Log.i(TAG, "viewHolder = (ViewHolder) view.getTag();");
        }
        
        // Only these four type codes set a label. Any other code clears the label.
        final String type = accountInformationList.get(position).accountType;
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
        
        // String.valueOf turns each amount into text whatever its type; only the balance goes
        // through PosApplication.format.
        viewHolder.toAccountAmountValue.setText(String.valueOf(accountInformationList.get(position).toAccountAmountValue));
        viewHolder.toAccountProcedureFee.setText(String.valueOf(accountInformationList.get(position).toAccountProcedureFee));
        viewHolder.notToAccountsAmount.setText(String.valueOf(accountInformationList.get(position).notToAccountsAmount));
        viewHolder.notToAccountsProcedureFee.setText(String.valueOf(accountInformationList.get(position).notToAccountsProcedureFee));
        viewHolder.withdrawAmountValue.setText(String.valueOf(accountInformationList.get(position).withdrawAmountValue));
        
        // The balance combines, with +, the to-account amount and fee, the not-to-account amount
        // and fee, and the withdrawal amount. It then passes the result to PosApplication.format
        // and shows its toString. The same text is sent to the withdrawal screen.
        final String balance = PosApplication.format(accountInformationList.get(position).toAccountAmountValue
        		+ accountInformationList.get(position).toAccountProcedureFee
        		+ accountInformationList.get(position).notToAccountsAmount
        		+ accountInformationList.get(position).notToAccountsProcedureFee
        		+ accountInformationList.get(position).withdrawAmountValue).toString();
        viewHolder.balanceValue.setText(balance);
		Log.i(TAG, "balance == " + balance);
		
        // A new listener replaces the old one on each bind, so a reused row's button acts on the
        // position it was last bound to. It captures balance as computed now, but reads
        // accountType from the list at click time.
        viewHolder.balanceOfWthdrawal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "onClick(), position == " + position);
				final Intent intent = new Intent(ac,WithdrawalActivity.class);
				intent.putExtra("tradeType", accountInformationList.get(position).accountType);
				intent.putExtra("balance", balance);
				// Request code 2 marks this result for the hosting activity's onActivityResult.
				ac.startActivityForResult(intent, 2);
			}
		});
        
        return view;
	}
}
