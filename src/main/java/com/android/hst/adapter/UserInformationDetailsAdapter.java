/*
 * Shows one row per user-information record with merchant number, terminal name, terminal number,
 * serial number and Bluetooth name. The constructor stores the caller's list in the static
 * userInformationDetailsList, so the adapter reads that same list object, and later changes to it
 * show once the adapter is notified. Rows are recycled through a ViewHolder held in each view's
 * tag.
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

public class UserInformationDetailsAdapter extends BaseAdapter{

    private static final String TAG = "UserInformationDetailsAdapter";
    
    /**
     * Static, so constructing a new adapter replaces the list seen by every instance.
     */
    public static ArrayList<PosApplication.UserInformation> userInformationDetailsList = new ArrayList<PosApplication.UserInformation>();
    
    private LayoutInflater mInflator;
    
    public UserInformationDetailsAdapter(Activity activity, ArrayList<PosApplication.UserInformation> users){
        super();
        // users must not be null: size() is called on it before anything is stored.
        Log.e(TAG, "list.size() == " + users.size());
        mInflator = activity.getLayoutInflater();
        // Only the reference is assigned; no copy is made, so the caller and the adapter share one
        // list.
        userInformationDetailsList = users;
        Log.e(TAG, "userInformationDetailsList.size() == " + userInformationDetailsList.size());
    }

    @Override
    public int getCount() {
        Log.i(TAG, "userInformationDetailsList.size() == " + userInformationDetailsList.size());
        // Count, items and ids all come from that list, with the position used as the id.
        return userInformationDetailsList.size();
    }

    @Override
    public Object getItem(int position) {
        return userInformationDetailsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // General ListView optimization code.
        Log.i(TAG, "getView(),position == " + position);
        ViewHolder viewHolder;
        // New rows are inflated and their five text views looked up once; recycled rows reuse the
        // holder from the tag.
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.user_information_details_item_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.merNo = (TextView) convertView.findViewById(R.id.mer_no_id);
            viewHolder.terName = (TextView) convertView.findViewById(R.id.ter_name_id);
            viewHolder.terNo = (TextView) convertView.findViewById(R.id.terminal_number_id);
            viewHolder.serNo = (TextView) convertView.findViewById(R.id.ser_no_id);
            viewHolder.bluetoothName = (TextView) convertView.findViewById(R.id.bluetooth_name_id);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            Log.i(TAG, "viewHolder = (ViewHolder) view.getTag();");
        }
        // Every shown field is set on each bind, so a recycled row never keeps a previous record's
        // text.
        viewHolder.merNo.setText(userInformationDetailsList.get(position).merNo);
        viewHolder.terName.setText(userInformationDetailsList.get(position).terName);
        viewHolder.terNo.setText(userInformationDetailsList.get(position).terNo);
        viewHolder.serNo.setText(userInformationDetailsList.get(position).serNo);
        viewHolder.bluetoothName.setText(userInformationDetailsList.get(position).bluetoothName);

        return convertView;
    }
    /**
     * Text views of one user-information row, stored as the row's tag.
     */
    public static class ViewHolder {
        TextView userName;
        TextView realName;
        TextView phoneNo;
        TextView email;
        TextView terName;
        TextView merNo;
        TextView terNo;
        TextView serNo;
        TextView bluetoothName;
    }
}
