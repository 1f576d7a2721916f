/*
 * A settings page that shows one row per account or device action and routes taps on those rows to
 * other screens or dialogs. onCreateView inflates the layout, adds the version to the update label
 * and registers this fragment on the rows. After that, onTouch shades a row while it is pressed
 * and onClick does the work for that row. The balance-query and connection-method rows read and
 * write the static PosApplication.meansOfConnectingDevices, where -1 means not chosen yet, 0 means
 * Bluetooth and 1 means audio. The balance query combines that value with
 * PosApplication.deviceType to decide which trade activity to open. onCreate must run before any
 * click is handled, because it sets posApp and manager.
 */
package com.android.hst.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.hst.activity.ForeignBankCardTradeMenuActivity;
import com.android.hst.activity.LimitQueryActivity;
import com.android.hst.activity.LoginActivity;
import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.MerchantInformationActivity;
import com.android.hst.activity.MessageQueryActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.ResetPasswordActivity;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.activity.UserListActivity;
import com.android.hst.common.UpdateManager;
import com.android.hst.ndl.AudioTradeActivity;
import com.android.itron.ItronAudioTradeActivity;
import com.android.itron.ItronBluetoothActivity;
import com.android.mofang.M60AudioTradeActivity;
import com.android.yishua.R;
import com.android.zc.zcBluetoothActivity;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

/**
 * Serves as its own click and touch listener, so a single onClick and a single onTouch handle
 * every row by switching on the view id.
 */
public class SettingManageFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "SettingManageFragment";
    private TextView checkUpdateText;
    private RelativeLayout resetPassword;
    private RelativeLayout logout;
    private RelativeLayout checkUpdate;
    private RelativeLayout limit_the_query;
    private RelativeLayout queryBalanceLayout;
    private RelativeLayout messageLayout;
    /**
     * Built in onCreate from the host activity; only the update-check row uses it.
     */
    private UpdateManager manager;
    private RelativeLayout userList;
    private RelativeLayout merchant_information;
    /**
     * The application object, cast in onCreate; only the balance-query branch uses it, to set the
     * operation type.
     */
    private PosApplication posApp;
    /**
     * Shared by the balance-query and message branches. Every path that calls startActivity with
     * it first assigns a new Intent, so an earlier intent is never started again.
     */
    private Intent intent;
    // 连接设备方式选择对话框
    private Dialog connectionTypeDialog;

    /**
     * Inflates with attachToRoot false because the fragment manager attaches the returned view
     * itself. Every row except the connection-method row gets both listeners; that row gets only
     * the click listener, so it shows no pressed colour.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View settingManageView = inflater.inflate(
                R.layout.setting_management_pager_layout, container, false);
        checkUpdateText = (TextView) settingManageView
                .findViewById(R.id.check_update_text);
        // The label becomes the check_update string followed by "(V", the version_number string
        // and ")".
        checkUpdateText.setText(getResources().getString(R.string.check_update)
                + "(V" + getResources().getString(R.string.version_number) + ")");
        // The connection-method row is not kept in a field, because onClick only needs its id and
        // onTouch changes nothing for it.
        settingManageView.findViewById(R.id.connection_way_layout_id).setOnClickListener(this);
        resetPassword = (RelativeLayout) settingManageView
                .findViewById(R.id.reset_password_layout);
        resetPassword.setOnClickListener(this);
        resetPassword.setOnTouchListener(this);
        logout = (RelativeLayout) settingManageView
                .findViewById(R.id.logout_layout_id);
        logout.setOnClickListener(this);
        logout.setOnTouchListener(this);
        checkUpdate = (RelativeLayout) settingManageView
                .findViewById(R.id.check_update_layout);
        checkUpdate.setOnClickListener(this);
        checkUpdate.setOnTouchListener(this);

        limit_the_query = (RelativeLayout) settingManageView
                .findViewById(R.id.limit_the_query_layout);
        limit_the_query.setOnClickListener(this);
        limit_the_query.setOnTouchListener(this);

        queryBalanceLayout = (RelativeLayout) settingManageView.findViewById(R.id.query_balance_layout);
        queryBalanceLayout.setOnClickListener(this);
        queryBalanceLayout.setOnTouchListener(this);

        messageLayout = (RelativeLayout) settingManageView.findViewById(R.id.message_layout);
        messageLayout.setOnClickListener(this);
        messageLayout.setOnTouchListener(this);

        merchant_information = (RelativeLayout) settingManageView
                .findViewById(R.id.merchant_information_layout);
        merchant_information.setOnClickListener(this);
        merchant_information.setOnTouchListener(this);

        userList = (RelativeLayout) settingManageView
                .findViewById(R.id.user_list_layout);
        userList.setOnClickListener(this);
        userList.setOnTouchListener(this);
        return settingManageView;
    }

    /**
     * Runs before onCreateView, so posApp and manager already exist when a row can first be
     * clicked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
        // The cast requires the app's application class to be PosApplication; any other class
        // throws ClassCastException here.
        posApp = (PosApplication) getActivity().getApplication();
        manager = new UpdateManager(getActivity());

    }

    /**
     * Only logs after the superclass call, as do onResume and onPause below.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onActivityCreated()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
    }

    /**
     * On ACTION_DOWN, paints the touched row light grey. On ACTION_UP or ACTION_CANCEL, restores
     * it to white, so the row also recovers when a parent takes over the gesture. ACTION_MOVE and
     * other actions leave the colour unchanged.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.merchant_information_layout:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        merchant_information
                                .setBackgroundColor(getResources().getColor(
                                        R.color.light_grey));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        merchant_information.setBackgroundColor(getResources()
                                .getColor(R.color.white));
                        break;
                }
                break;
            case R.id.user_list_layout:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        userList.setBackgroundColor(getResources().getColor(
                                R.color.light_grey));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        userList.setBackgroundColor(getResources().getColor(
                                R.color.white));
                        break;
                }
                break;
            case R.id.limit_the_query_layout:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        limit_the_query.setBackgroundColor(getResources().getColor(
                                R.color.light_grey));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        limit_the_query.setBackgroundColor(getResources().getColor(
                                R.color.white));
                        break;
                }
                break;
            case R.id.query_balance_layout:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        queryBalanceLayout.setBackgroundColor(getResources().getColor(
                                R.color.light_grey));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        queryBalanceLayout.setBackgroundColor(getResources().getColor(
                                R.color.white));
                        break;
                }
                break;
            // This row has no touch listener attached, and this case leaves its background
            // unchanged.
            case R.id.connection_way_layout_id:
                break;
            case R.id.reset_password_layout:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        resetPassword.setBackgroundColor(getResources().getColor(
                                R.color.light_grey));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        resetPassword.setBackgroundColor(getResources().getColor(
                                R.color.white));
                        break;
                }
                break;
            case R.id.logout_layout_id:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        logout.setBackgroundColor(getResources().getColor(
                                R.color.light_grey));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        logout.setBackgroundColor(getResources().getColor(
                                R.color.white));
                        break;
                }
                break;
            case R.id.check_update_layout:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        checkUpdate.setBackgroundColor(getResources().getColor(
                                R.color.light_grey));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        checkUpdate.setBackgroundColor(getResources().getColor(
                                R.color.white));
                        break;
                }
                break;
        }

        // Returning false leaves the event unconsumed, so the view still handles it and fires
        // onClick on release. Returning true would stop every click on these rows.
        return false;
    }

    /**
     * Dispatches on the clicked view's id. Most rows simply open an activity. Balance query,
     * connection method, logout and update check run the longer flows below.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mobile_gathering_layout:
                Log.e(TAG, "case R.id.mobile_gathering_layout:");
                // Finishes the host activity after starting the menu, so pressing back does not
                // return to this screen.
                startActivity(new Intent(getActivity(), MainMenuActivity.class));
                getActivity().finish();
                break;
            case R.id.foreign_bank_card_menu_id:
                Log.e(TAG, "foreign_bank_card_menu_id:");
                startActivity(new Intent(getActivity(), ForeignBankCardTradeMenuActivity.class));
                getActivity().finish();
                break;
            case R.id.merchant_information_layout:
                startActivity(new Intent(getActivity(),
                        MerchantInformationActivity.class));
                break;

            case R.id.user_list_layout:
                startActivity(new Intent(getActivity(),
                        UserListActivity.class));
                break;
            case R.id.limit_the_query_layout:
                startActivity(new Intent(getActivity(),
                        LimitQueryActivity.class));
                break;
            case R.id.query_balance_layout:
                Log.e(TAG, "case R.id.outstanding_the_query_layout:");
                Log.e(TAG, "PosApplication.meansOfConnectingDevices == " + PosApplication.meansOfConnectingDevices);
                // Sets the operation type before any dialog or trade screen opens. The value stays
                // set even if the chooser is then cancelled.
                posApp.setOperType(4);
                // -1 means no connection method is stored, so the chooser dialog opens first.
                // Otherwise the else branch uses the stored method directly.
                if (-1 == PosApplication.meansOfConnectingDevices) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("请选择连接方式:");
                    // Passing -1 as the checked item leaves no option pre-selected. Each tap
                    // writes the option's index (0 Bluetooth, 1 audio) straight into the static
                    // field, so the choice takes effect before OK is pressed.
                    builder.setSingleChoiceItems(new String[]{"蓝牙连接", "音频连接",
                            }, PosApplication.meansOfConnectingDevices, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {    // 选择了那个单选按钮
                                case 0:
                                    PosApplication.meansOfConnectingDevices = 0;
                                    break;

                                case 1:
                                    PosApplication.meansOfConnectingDevices = 1;
                                    break;
                            }
                        }
                    });

                    // OK routes on the stored method. If the user presses OK without tapping an
                    // option, the field is still -1, neither branch matches, and the dialog just
                    // closes.
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Dismisses through the field. The runOnUiThread block below assigns
                            // that field before the dialog is shown, so it is set by the time a
                            // button can be pressed.
                            connectionTypeDialog.dismiss();
                            if (PosApplication.meansOfConnectingDevices == 0) {
                                PosApplication.meansOfConnectingDevices = 0;
                                // Bluetooth: ME30, M60B and I21B each map to their own activity,
                                // and any other device type falls back to zcBluetoothActivity. So
                                // a Bluetooth choice always starts some activity.
                                if ("ME30".equals(PosApplication.deviceType)) {
                                    intent = new Intent(getActivity(), TradeMainActivity.class);
                                    // The amount is passed as a double 0.00, so receivers must
                                    // read it with getDoubleExtra.
                                    intent.putExtra("amount", 0.00);
                                } else if ("M60B".equals(PosApplication.deviceType)) {
                                    // For M60B, initialises the SDK controller in Bluetooth mode
                                    // and commits the enum ordinal under CONNECTMODE in
                                    // MainMenuActivity's preferences. commit writes synchronously.
                                    // The stored number would change if the enum constants were
                                    // reordered.
                                    CommEnum.CONNECTMODE selectedConnectMode = CommEnum.CONNECTMODE.BLUETOOTH;
                                    Controler.Init(getActivity(), selectedConnectMode);
                                    SharedPreferences.Editor editor = MainMenuActivity.connectedModeConfig
                                            .edit();
                                    editor.putInt("CONNECTMODE", selectedConnectMode.ordinal());
                                    editor.commit();
                                    intent = new Intent(getActivity(), TradeMainActivity.class);
                                    intent.putExtra("amount", 0.00);
                                } else if("I21B".equals(PosApplication.deviceType)) {
                                    intent = new Intent(getActivity(), ItronBluetoothActivity.class);
                                    intent.putExtra("amount", 0.00);
                                } else{
                                    intent = new Intent(getActivity(), zcBluetoothActivity.class);
                                    intent.putExtra("amount", 0.00);
                                }
                                startActivity(intent);
                            } else if (1 == PosApplication.meansOfConnectingDevices) {
                                // Audio has no fallback: only M60A, ME11 and I21 open an activity.
                                // For any other device type the handler returns, leaving the field
                                // at 1 and opening nothing.
                                if ("M60A".equals(PosApplication.deviceType)) {
                                    // M60A sets up the controller the same way as M60B but in
                                    // AUDIO mode, and stores that ordinal instead.
                                    CommEnum.CONNECTMODE selectedConnectMode = CommEnum.CONNECTMODE.AUDIO;
                                    Controler.Init(getActivity(), selectedConnectMode);
                                    SharedPreferences.Editor editor = MainMenuActivity.connectedModeConfig
                                            .edit();
                                    editor.putInt("CONNECTMODE", selectedConnectMode.ordinal());
                                    editor.commit();
                                    intent = new Intent(getActivity(), M60AudioTradeActivity.class);
                                } else if("ME11".equals(PosApplication.deviceType)) {
                                    intent = new Intent(getActivity(), AudioTradeActivity.class);
                                } else if("I21".equals(PosApplication.deviceType)){
                                    intent = new Intent(getActivity(), ItronAudioTradeActivity.class);
                                } else {
                                    return;
                                }
                                PosApplication.meansOfConnectingDevices = 1;
                                intent.putExtra("amount", 0.00);
                                startActivity(intent);
                            }
                        }
                    });

                    // Cancel resets the field to -1, so the next balance query shows the chooser
                    // again.
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            connectionTypeDialog.dismiss();
                            PosApplication.meansOfConnectingDevices = -1;
                        }
                    });

                    // Shows the dialog only while the fragment is attached to an activity. Click
                    // handlers run on the UI thread, where runOnUiThread runs the block at once.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectionTypeDialog = builder.create();
                                // Back presses and outside taps are disabled, so the dialog closes
                                // only through OK or Cancel and one of those handlers always runs.
                                connectionTypeDialog.setCancelable(false);
                                connectionTypeDialog.setCanceledOnTouchOutside(false);
                                connectionTypeDialog.show();
                            }
                        });
                    }

                } else {
                    // Same routing as the OK handler above, minus the dialog. Any change to the
                    // device-type mapping has to be made in both places to keep the two paths in
                    // step.
                    if (PosApplication.meansOfConnectingDevices == 0) {
                        PosApplication.meansOfConnectingDevices = 0;
                        if ("ME30".equals(PosApplication.deviceType)) {
                            intent = new Intent(getActivity(), TradeMainActivity.class);
                            intent.putExtra("amount", 0.00);
                        } else if ("M60B".equals(PosApplication.deviceType)) {
                            // Re-initialises the controller and re-commits the mode on every
                            // query, not only the first time, so the preference always matches the
                            // latest M60B Bluetooth use.
                            CommEnum.CONNECTMODE selectedConnectMode = CommEnum.CONNECTMODE.BLUETOOTH;
                            Controler.Init(getActivity(), selectedConnectMode);
                            SharedPreferences.Editor editor = MainMenuActivity.connectedModeConfig
                                    .edit();
                            editor.putInt("CONNECTMODE", selectedConnectMode.ordinal());
                            editor.commit();
                            intent = new Intent(getActivity(), TradeMainActivity.class);
                            intent.putExtra("amount", 0.00);
                        } else if("I21B".equals(PosApplication.deviceType)) {
                            intent = new Intent(getActivity(), ItronBluetoothActivity.class);
                            intent.putExtra("amount", 0.00);
                        } else {
                            intent = new Intent(getActivity(), zcBluetoothActivity.class);
                            intent.putExtra("amount", 0.00);
                        }
                        startActivity(intent);
                    } else if (1 == PosApplication.meansOfConnectingDevices) {
                        // As in the dialog path, unknown device types return without starting
                        // anything, so a stored audio choice with an unmatched device type makes
                        // this row do nothing visible.
                        if ("M60A".equals(PosApplication.deviceType)) {
                            CommEnum.CONNECTMODE selectedConnectMode = CommEnum.CONNECTMODE.AUDIO;
                            Controler.Init(getActivity(), selectedConnectMode);
                            SharedPreferences.Editor editor = MainMenuActivity.connectedModeConfig
                                    .edit();
                            editor.putInt("CONNECTMODE", selectedConnectMode.ordinal());
                            editor.commit();
                            intent = new Intent(getActivity(), M60AudioTradeActivity.class);
                        } else if ("ME11".equals(PosApplication.deviceType)){
                            intent = new Intent(getActivity(), AudioTradeActivity.class);
                        } else if("I21".equals(PosApplication.deviceType)){
                            intent = new Intent(getActivity(), ItronAudioTradeActivity.class);
                        } else {
                            return;
                        }
                        PosApplication.meansOfConnectingDevices = 1;
                        intent.putExtra("amount", 0.00);
                        startActivity(intent);
                    }
                }

                break;
            case R.id.message_layout:
                // Assigns the shared intent field before starting the message screen, as the
                // balance-query paths do.
                intent = new Intent(getActivity(), MessageQueryActivity.class);
                startActivity(intent);
                break;

            // Changes the stored connection method without opening a trade screen. temp keeps the
            // old value because the selection listener overwrites the static field on every tap.
            // Example: the stored value is 0, the user taps audio (field becomes 1), then presses
            // Cancel, and the field goes back to 0. Pressing OK instead keeps 1.
            case R.id.connection_way_layout_id:
                final int temp= PosApplication.meansOfConnectingDevices;
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("请选择连接方式:");
                builder.setSingleChoiceItems(new String[]{"蓝牙连接", "音频连接",
                }, PosApplication.meansOfConnectingDevices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {    // 选择了那个单选按钮
                            case 0:
                                PosApplication.meansOfConnectingDevices = 0;
                                break;

                            case 1:
                                PosApplication.meansOfConnectingDevices = 1;
                                break;
                        }
                    }
                });

                // OK only dismisses, because the selection listener has already written the chosen
                // value.
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        connectionTypeDialog.dismiss();
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        connectionTypeDialog.dismiss();
                        PosApplication.meansOfConnectingDevices = temp;
                    }
                });

                // Creates and shows the dialog, assigning connectionTypeDialog before it becomes
                // visible so both button handlers can dismiss it. The balance-query dialog uses
                // the same field.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectionTypeDialog = builder.create();
                        connectionTypeDialog.setCancelable(false);
                        connectionTypeDialog.setCanceledOnTouchOutside(false);
                        connectionTypeDialog.show();
                    }
                });

                break;
            case R.id.reset_password_layout:
                startActivity(new Intent(getActivity(),
                        ResetPasswordActivity.class));
                break;

            // Asks for confirmation before logging out. Cancel only closes the confirmation
            // dialog.
            case R.id.logout_layout_id:
                Log.e(TAG, "case R.id.logout_layout_id:");
                new AlertDialog.Builder(getActivity()).setTitle("确定退出登录？")
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int w) {
                                        // Finishes the trade and main-menu activities through
                                        // their static references when they are set. It then opens
                                        // the login screen and finishes the host, so those screens
                                        // do not remain under the login screen.
                                        dialog.dismiss();
                                        if (null != TradeMainActivity.mainActivity)
                                            TradeMainActivity.mainActivity.finish();
                                        if (null != MainMenuActivity.mainMenuActivity)
                                            MainMenuActivity.mainMenuActivity.finish();
                                        // Starts the login screen before finishing the host, while
                                        // getActivity() still returns the attached activity.
                                        startActivity(new Intent(getActivity(), LoginActivity.class));
                                        getActivity().finish();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int arg1) {
                                        dialog.dismiss();
                                    }
                                }).show();

                break;

            case R.id.check_update_layout:
                // Shows a "checking" message through PosApplication.dialogToast, then starts the
                // version query through the UpdateManager built in onCreate.
                PosApplication.dialogToast(getActivity(), "检查更新", "正在检查...");
                manager.queryVersionInfo(2, getActivity());
                break;
        }
    }
}
