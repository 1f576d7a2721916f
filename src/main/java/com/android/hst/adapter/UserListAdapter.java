/*
 * Lists users with real name, user name, phone and email, plus a modify text. Tapping it opens
 * UpdateUserInformationActivity for that row's user name, with request code 6, on the hosting
 * activity. Data sits in the static userList, which the constructor empties and other code fills;
 * while it is empty, getView binds nothing. The modify text turns gray while pressed and black
 * again on release or cancel, without consuming the touch, so the click still fires.
 */
package com.android.hst.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.hst.activity.PosApplication;
import com.android.hst.activity.UpdateUserInformationActivity;
import com.android.hst.activity.UserListActivity;
import com.android.yishua.R;

import java.util.ArrayList;

public class UserListAdapter extends BaseAdapter{

    private static final String TAG = "UserListAdapter";
    
    /**
     * Static, so every instance reads the same list and each constructor call empties it.
     */
    public static ArrayList<PosApplication.UserInformation> userList = new ArrayList<PosApplication.UserInformation>();
    
    private LayoutInflater mInflator;
    /**
     * The activity starts the update screen so its onActivityResult receives the result; context
     * builds the intent and supplies the color resources.
     */
    private Activity activity;
    private Context context;
    
    public UserListAdapter(Activity ac, Context context){
        super();
        this.context = context;
        this.activity =ac;
        mInflator = activity.getLayoutInflater();
        userList.clear();
    }

    @Override
    public int getCount() {
        // UserListActivity.userList is only logged for comparison; the count comes from this
        // adapter's own userList.
        Log.i(TAG, "UserListActivity.userList.size() == " + UserListActivity.userList.size());
        Log.i(TAG, "userList.size() == " + userList.size());
        return userList.size();
    }

    @Override
    public Object getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // General ListView optimization code.
        Log.i(TAG, "getView(),position == " + position);
        // With no users, the view is returned as given, possibly null, and no text or listener is
        // set.
        if(userList.size()<=0){
            return convertView;
        }
        // Declared final so the anonymous touch listener can reach the holder.
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.user_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.realName = (TextView) convertView.findViewById(R.id.real_name_id);
            viewHolder.userName = (TextView) convertView.findViewById(R.id.user_name_id);
            viewHolder.phoneNo = (TextView) convertView.findViewById(R.id.phone_no_id);
            viewHolder.email = (TextView) convertView.findViewById(R.id.email_id);
            viewHolder.modifyText = (TextView) convertView.findViewById(R.id.modify_text_id);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            Log.i(TAG, "viewHolder = (ViewHolder) view.getTag();");
        }
        viewHolder.realName.setText(userList.get(position).realName);
        viewHolder.userName.setText(userList.get(position).userName);
        viewHolder.phoneNo.setText(userList.get(position).phoneNo);
        viewHolder.email.setText(userList.get(position).email);
        // Listeners are set on every bind, so a recycled row's button refers to the position it
        // was last bound to, captured through the final position parameter.
        viewHolder.modifyText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.e(TAG, "onClick(), position == " + position);
                Intent intent = new Intent(context,
                        UpdateUserInformationActivity.class);
                // The user name is read when clicked, not when bound, so it reflects the list at
                // click time.
                intent.putExtra("userName",
                        userList.get(position).userName);
                // Request code 6 identifies this result in the hosting activity's
                // onActivityResult.
                activity.startActivityForResult(intent, 6);
            }
        });

        viewHolder.modifyText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {// 抬起 
                    viewHolder.modifyText.setTextColor(context.getResources()
                            .getColor(R.color.black));
                    break;
                }
                case MotionEvent.ACTION_DOWN: {// 按下 
                    viewHolder.modifyText.setTextColor(context.getResources()
                            .getColor(R.color.gray));
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {// 移出按钮区域 
                    viewHolder.modifyText.setTextColor(context.getResources()
                            .getColor(R.color.black));
                    break;
                }
                default:
                    break;
                }
                // Returning false leaves the event unconsumed, so the click listener still runs
                // after ACTION_UP.
                return false;
            }
        });

        return convertView;
    }
    /**
     * Child views of one user row, kept as the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView userName;
        TextView realName;
        TextView phoneNo;
        TextView email;
        TextView modifyText;
        TextView terName;
        TextView merNo;
        TextView terNo;
        TextView serNo;
        TextView bluetoothName;
    }
}
