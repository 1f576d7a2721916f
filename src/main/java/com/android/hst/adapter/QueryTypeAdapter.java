/*
 * Feeds a list view with query condition rows, one per label in a private static list. Each row
 * shows its label and either an edit box or a radio button, chosen by the row position. QueryType
 * holds two static strings shared by any code that reads or writes them.
 */
package com.android.hst.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.yishua.R;

import java.util.ArrayList;

/**
 * 查询条件适配器
 */
public class QueryTypeAdapter extends BaseAdapter {
	
	private LayoutInflater mInflator;
	
	/**
	 * 交易类型list
	 */
	private static ArrayList<String> queryTypeList = new ArrayList<String>();
	
	/**
	 * Does not set queryTypeList. It starts empty, so the list shows no rows until it holds the
	 * query type labels.
	 */
	public QueryTypeAdapter(Activity parent) {
		super();
        mInflator = parent.getLayoutInflater();
	}
	
	@Override
	public int getCount() {
		return queryTypeList.size();
	}

	@Override
	public Object getItem(int i) {
		return queryTypeList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // 一般的优化ListView的方法，convertView是缓存起来准备复用的View，findViewById()是比较耗资源的
        if (view == null) {
        	
            view = mInflator.inflate(R.layout.query_trade_type_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tradeType = (TextView) view.findViewById(R.id.type_text_id);
            viewHolder.editType = (EditText) view.findViewById(R.id.type_edit_id);
            viewHolder.isSelectedBtn = (RadioButton) view.findViewById(R.id.raido_button_id);
            view.setTag(viewHolder);

        }else {
            viewHolder = (ViewHolder) view.getTag(); // ViewHolder是一个类，把viewholder的属性拿出来,viewHolder中仅仅是记录了TextView，比如TextView什么属性等。并没缓存其中的数据，而存储页就对应在convertView中了，convertView会缓存控件中的数据进来
        }
        viewHolder.tradeType.setText(queryTypeList.get(position));
        // Rows 1 and 2 hide the edit box and show the radio button; every other row, 0 included,
        // shows the edit box and hides the radio button. Both views are set in every branch, so a
        // reused row never keeps the previous row's visibility.
        if (1 == position) {
        	viewHolder.editType.setVisibility(View.GONE);
        	viewHolder.isSelectedBtn.setVisibility(View.VISIBLE);
		}else if (2 == position) {
        	viewHolder.editType.setVisibility(View.GONE);
        	viewHolder.isSelectedBtn.setVisibility(View.VISIBLE);
		}else {
			viewHolder.editType.setVisibility(View.VISIBLE);
			viewHolder.isSelectedBtn.setVisibility(View.GONE);
		}
        
        return view;
	}

	/**
	 * 优化ListView，ViewHolder用于缓存控件
	 */
	static class ViewHolder {  
		TextView  tradeType; // 交易类型
		EditText editType; // 编辑框
		RadioButton isSelectedBtn;  // 是否选择
    } 

	/**
	 * Both fields are static and mutable, so a value written by one screen is seen by every other
	 * reader until it is reassigned.
	 */
	public static class QueryType {
		public static String type = "";
		public static String merNo = "";
		
	}


}
