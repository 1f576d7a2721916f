package com.android.hst.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import payplugin.PayPluginActivity;

/**
 * 收款金额输入页面, as the gathering menus start it: EnterAmountActivity with the card-free
 * payment plug-in behind its UnionPay button. The plug-in's answer comes back to
 * EnterAmountActivity.onActivityResult as the "pay_result" extra.
 */
public class JARActivity extends EnterAmountActivity {

    @Override
    public void doStartUnionPayPlugin(Activity activity, String tn, String mode) {
        int ret = PayPluginActivity.startPay(activity, tn, mode);
        // PLUGIN_NOT_INSTALLED or PLUGIN_NEED_UPGRADE
        if (ret != PLUGIN_VALID) {
            new AlertDialog.Builder(activity).setTitle("提示").setMessage("请先安装或升级支付插件")
                    .setNegativeButton("确定", null).create().show();
        }
    }

    @Override
    public void updateTextView(TextView view) {
    }
}
