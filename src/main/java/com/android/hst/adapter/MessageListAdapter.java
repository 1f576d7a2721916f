/*
 * Feeds a list view with one row per message, showing its title, creation date and content. Its
 * static messageList is cleared on construction, but each getCount call points it at
 * MessageQueryActivity.messageList. So the rows come from that activity's list, and getView and
 * getItem read whatever list the last getCount chose.
 */
package com.android.hst.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.hst.activity.MessageQueryActivity;
import com.android.hst.activity.PosApplication;
import com.android.yishua.R;

import java.util.ArrayList;

public class MessageListAdapter extends BaseAdapter {
	private final static String TAG = "MessageListAdapter";
	
	private LayoutInflater mInflator;
	
    public static ArrayList<PosApplication.PosMessage> messageList = new ArrayList<PosApplication.PosMessage>();
	public MessageListAdapter(Activity act) {
		super();
		this.mInflator = act.getLayoutInflater();
		messageList.clear();
	}

	@Override
	public int getCount() {
		// After this assignment both names refer to one list object, so a later constructor's
		// clear() empties the activity's list too.
		messageList = MessageQueryActivity.messageList;
		Log.i(TAG, "tradeInfoList.size() == " + messageList.size() );
		return messageList.size();
	}

	@Override
	public Object getItem(int i) {
		return messageList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Six text views are declared, but only the title, create date and content views are looked up
	 * and filled below.
	 */
	static public class ViewHolder {
		TextView  startTimeText;
		TextView  endTimeText;
		TextView  enabledText;
		TextView  createDateText;
		TextView  titleText;
		TextView  contentText;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		Log.e(TAG, "getView(),position == " + position);
        final ViewHolder viewHolder;
        // 一般的优化ListView的方法，convertView是缓存起来准备复用的View，findViewById()是比较耗资源的
        if (view == null) {
            // Only the three views that getView uses are found and cached; the holder is kept as
            // the row's tag for reuse.
            view = mInflator.inflate(R.layout.message_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.titleText = (TextView) view.findViewById(R.id.message_title_id);
            viewHolder.createDateText = (TextView) view.findViewById(R.id.message_create_date);
            viewHolder.contentText = (TextView) view.findViewById(R.id.message_content_id);
            
            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) view.getTag(); // ViewHolder是一个类，把viewholder的属性拿出来,viewHolder中仅仅是记录了TextView，比如TextView什么属性等。并没缓存其中的数据，而存储页就对应在convertView中了，convertView会缓存控件中的数据进来
            Log.i(TAG, "viewHolder = (ViewHolder) view.getTag();");
        }
        
        viewHolder.titleText.setText(messageList.get(position).title);
        viewHolder.createDateText.setText(messageList.get(position).createDate);
        viewHolder.contentText.setText(messageList.get(position).content);
        
        return view;
	}
}
