/*
 * Lists terminal records with merchant, terminal and serial numbers, account name, account number
 * and bank, plus a terminal name and a Bluetooth name that can be edited. Each row's name text and
 * the layout around it get click listeners. A click starts an edit activity with the current name
 * and the row position as extras, stores the position in the static itemPosition, and resets the
 * matching static updated flag on MerchantInformationActivity. The record list is a static field
 * with no initial value, so it must be assigned before the ListView first calls getCount, or that
 * call throws NullPointerException.
 */
package com.android.hst.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.hst.activity.MerchantInformationActivity;
import com.android.hst.activity.ModifyBluetoothNameActivity;
import com.android.hst.activity.ModifyTerminalNameActivity;
import com.android.hst.activity.PosApplication;
import com.android.yishua.R;

import java.util.ArrayList;

public class TerminalInformationListAdapter extends BaseAdapter
{
    private LayoutInflater mInflator;
    private static final String TAG = "TerminalInformationListAdapter";
    private Activity activity;
    /**
     * This stays null until it is assigned from outside. Being static, one list serves every
     * instance.
     */
    public static ArrayList<PosApplication.TerminalInformation> terminalInformationList;

    public TerminalInformationListAdapter(Activity acti)
    {
        super();
        // The activity is kept so the click listeners can build intents and start the edit
        // screens.
        activity = acti;
        mInflator = acti.getLayoutInflater();
    }

    @Override
    public int getCount()
    {
        
        Log.i(TAG, "terminalInformationList.size() == "+terminalInformationList.size());
        // If the list was never assigned, this dereference throws NullPointerException.
        return terminalInformationList.size();
    }
    @Override
    public Object getItem(int i)
    {
        // An index outside the list range throws IndexOutOfBoundsException.
        return terminalInformationList.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        Log.e(TAG, "getView(),position == "+position);
        ViewHolder viewHolder;
        // General ListView optimization code.
        if (view == null)
        {
            // With a null parent, the item XML's root layout params are ignored.
            view = mInflator.inflate(R.layout.terminal_information_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.merchantNo = (TextView)view.findViewById(R.id.merchant_number_id);
            viewHolder.terminalNo = (TextView) view.findViewById(R.id.terminal_number_id);
            viewHolder.terminalName = (TextView) view.findViewById(R.id.terminal_name_id);
            viewHolder.deviceBluetoothName = (TextView) view.findViewById(R.id.bluetooth_name_id);
            viewHolder.terminalSerialNumberText = (TextView) view.findViewById(R.id.terminal_serial_number_id);
            viewHolder.accountName = (TextView) view.findViewById(R.id.account_name_id);
            viewHolder.bankAccountNumber = (TextView) view.findViewById(R.id.account_no_id);
            viewHolder.accountBank = (TextView) view.findViewById(R.id.account_bank_id);
            view.setTag(viewHolder);
        }
        else
        {
            // The cast relies on every recycled view having been inflated by this adapter with a
            // holder tag.
            viewHolder = (ViewHolder) view.getTag();
            Log.i(TAG, "getView(),viewHolder = (ViewHolder) view.getTag();");
        }
       
        // All fields are read straight from the record at this position, so an out-of-range
        // position throws here.
        viewHolder.merchantNo.setText(terminalInformationList.get(position).merNo);
        viewHolder.terminalNo.setText(terminalInformationList.get(position).terNo);
        viewHolder.terminalSerialNumberText.setText(terminalInformationList.get(position).serNo);
        
        viewHolder.accountName.setText(terminalInformationList.get(position).accountName);
        viewHolder.bankAccountNumber.setText(terminalInformationList.get(position).accountNo);
        viewHolder.accountBank.setText(terminalInformationList.get(position).accountBank);
        
        // These layouts are looked up on every bind, not cached at inflate. A recycled row still
        // finds its own layouts, so the listeners below attach to the right views.
        viewHolder.terminalNameLayout =  (RelativeLayout)view.findViewById(R.id.terminal_name_layout);
        viewHolder.bluetoothNameLayout =  (RelativeLayout)view.findViewById(R.id.bluetooth_name_layout);
        
        
        Log.e(TAG, "MerchantInformationActivity.hasBeenUpdatedTerName == "+MerchantInformationActivity.hasBeenUpdatedTerName);
        
        // itemPosition holds the row last clicked in any instance, or -1 if none has been clicked.
        Log.e(TAG, "itemPosition == "+itemPosition);
        viewHolder.terminalName.setText(terminalInformationList.get(position).terName);
        viewHolder.deviceBluetoothName.setText(terminalInformationList.get(position).bluetoothName);
        
        // Listeners are replaced on every bind, so a recycled row's click uses the position it now
        // shows, captured through the final parameter.
        viewHolder.terminalNameLayout.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                Log.i(TAG, "viewHolder.terminalNameLayout(),position == "+position);
                Intent intent = new Intent(activity,ModifyTerminalNameActivity.class);
                itemPosition = position ;
                // The name is read from the list when the click happens, not at bind time, so it
                // reflects the list's state at that moment.
                intent.putExtra("terminalName", terminalInformationList.get(position).terName);
                intent.putExtra("position", position);
                itemPosition = position ;
                activity.startActivity(intent);
                // startActivity returns at once, so the flag is reset before the edit screen is
                // even shown.
                MerchantInformationActivity.hasBeenUpdatedTerName = false;
            }
        });
        
        // This does the same thing as the layout listener, so a tap on the name text opens the
        // same edit screen, with the text view handling the click itself.
        viewHolder.terminalName.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                Log.i(TAG, "viewHolder.terminalNameonClick(),position == "+position);
                Log.e(TAG, "case R.id.terminal_name_layout:");
                Intent intent = new Intent(activity,ModifyTerminalNameActivity.class);
                itemPosition = position ;
                intent.putExtra("terminalName", terminalInformationList.get(position).terName);
                intent.putExtra("position", position);
              
                activity.startActivity(intent);
                MerchantInformationActivity.hasBeenUpdatedTerName = false;
            }
        });
        // This mirrors the terminal-name listener, but passes the name under the key
        // "bluetoothName" and resets hasBeenUpdatedBluetoothName.
        viewHolder.bluetoothNameLayout.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                Log.i(TAG, "viewHolder.bluetoothNameLayout(),position == "+position);
                Intent intent = new Intent(activity,ModifyBluetoothNameActivity.class);
                itemPosition = position ;
                intent.putExtra("bluetoothName", terminalInformationList.get(position).bluetoothName);
                intent.putExtra("position", position);
              
                activity.startActivity(intent);
                MerchantInformationActivity.hasBeenUpdatedBluetoothName = false;
            }
        });
        
        // A tap on the Bluetooth name text opens the same screen as a tap on its layout.
        viewHolder.deviceBluetoothName.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                Log.i(TAG, "viewHolder.deviceBluetoothName(),position == "+position);
                Intent intent = new Intent(activity,ModifyBluetoothNameActivity.class);
                itemPosition = position ;
                intent.putExtra("bluetoothName", terminalInformationList.get(position).bluetoothName);
                intent.putExtra("position", position);
               
                activity.startActivity(intent);
                MerchantInformationActivity.hasBeenUpdatedBluetoothName = false;
            }
        });

       
        
        return view;
    }
    /**
     * Caches the row's views. The two layouts are filled on each bind rather than at inflate.
     */
    public static class ViewHolder
    {
        TextView merchantNo; // 商户号
        TextView terminalNo; // 终端号
        TextView terminalSerialNumberText; // pos序列号
        TextView terminalName; // 终端名称
        TextView deviceBluetoothName; // pos蓝牙名
        RelativeLayout terminalNameLayout ;
        RelativeLayout bluetoothNameLayout;
        
        TextView accountName;
        TextView bankAccountNumber;//账号
        TextView accountBank;
        
    }
    /**
     * -1 means no row has been clicked yet. Being static, the value is shared by all instances and
     * survives when an adapter is recreated.
     */
    private static int itemPosition = -1;
}
