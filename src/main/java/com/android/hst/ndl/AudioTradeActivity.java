/*
 * Runs one ME11 card-trade screen. onCreate sets the title and amount display from
 * posApp.getOperType(). It then gives the shared ME11 controller the driver name, the audio
 * connection parameters and a close listener, and starts a thread for connectDevice. That thread
 * connects, signs in with loadKey only when the saved load_MPOS_Key flag is false, then calls
 * startTransfer with an AudioDeviceTransferListener. View changes made from any thread go through
 * appendInteractiveInfoAndShow, balanceQueryPrompt or UiHandler. isTrading marks that a card is
 * awaited, so leaving then needs confirmation, and onDestroy disconnects the reader.
 */
package com.android.hst.ndl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.controller.ME11DeviceController;
import com.android.hst.controller.ME11DeviceControllerImpl;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLLASCII;
import com.android.hst.iso8583.LLLBCD;
import com.android.yishua.R;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import org.jpos.iso.ISOUtil;

/**
 * ME11（音频）刷卡交易界面：连接设备，未导入密钥时先签到导入密钥，再打开读卡器；
 * 消费、撤销和余额查询由 AudioDeviceTransferListener 完成。
 */
@SuppressLint("HandlerLeak")
public class AudioTradeActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "AudioTradeActivity";
    /**
     * Driver class name that the controller hands to Device.connect.
     */
    private static final String ME11_DRIVER_NAME = "com.newland.me.ME11Driver";
    private static final String PBOC_LOCK = "PBOC_LOCK";
    public static final int ToastShow = 1;

    /**
     * Created in onCreate. A message whose what is ToastShow dismisses countdownDialog and shows
     * ToastString, so set ToastString before sending.
     */
    public static Handler UiHandler;
    /** 交易金额，"0.00" 表示撤销时未选原交易 */
    public static String amount = "0.00";
    public static String posNo = "";
    public static String batchNO = "";
    public static String ToastString = "";
    /**
     * Set true just before the reader opens and false in onDestroy; confirmLeave reads it.
     */
    public static boolean isTrading = false;

    public ME11DeviceController controller;
    public AlertDialog countdownDialog;
    public TimeCount timeCount;

    private PosApplication posApp;
    private ProgressBar progressBar;
    private TextView StautsPrompt;
    private TextView titleText;
    private TextView rmb_symbol;
    private TextView amountText;
    private TextView amountValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trade_layout);
        posApp = (PosApplication) getApplication();
        // Reset for each trade, because onDestroy of an earlier screen leaves it true.
        MainMenuActivity.isCancelTrade = false;
        PosApplication.reasonMessage = "";
        PosApplication.ToastString = getResources().getString(R.string.transaction_failure_prompted);
        // Formats to two decimals, e.g. an extra of 12.5 becomes "12.50"; with no extra it is
        // "0.00".
        amount = new DecimalFormat("0.00").format(getIntent().getDoubleExtra("amount", 0D));

        findViewById(R.id.back_btn_id).setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
        ((ImageView) findViewById(R.id.device_icon_id)).setBackgroundResource(R.drawable.audio_device_icon);
        findViewById(R.id.check_balance_prompt_id).setVisibility(View.GONE);
        StautsPrompt = (TextView) findViewById(R.id.connect_status_id);
        titleText = (TextView) findViewById(R.id.title_text_id);
        rmb_symbol = (TextView) findViewById(R.id.rmb_symbol);
        amountText = (TextView) findViewById(R.id.amount_text);
        amountText.setVisibility(View.INVISIBLE);
        amountValue = (TextView) findViewById(R.id.amountValue);
        amountValue.setText(amount + "元");
        int operType = posApp.getOperType();
        // Types 1 and 3 show as revocation, and the amount line hides when the amount is "0.00".
        // Type 4 is the balance query, with no amount. Other types keep the layout's defaults.
        if (1 == operType || 3 == operType) {
            titleText.setText("撤销交易");
            rmb_symbol.setTextSize(30);
            rmb_symbol.setText("￥");
            amountValue.setVisibility("0.00".equals(amount) ? View.GONE : View.VISIBLE);
        } else if (4 == operType) {
            titleText.setText("余额查询");
            amountValue.setVisibility(View.GONE);
            rmb_symbol.setTextSize(22);
            rmb_symbol.setText("请先连接设备");
        }

        countdownDialog = new AlertDialog.Builder(this).create();
        // Runs 60 s in 1 s ticks: each tick rewrites countdownDialog's message, and the end opens
        // the trade-failure screen.
        timeCount = new TimeCount(60 * 1000, 1000);
        // Created on the main thread, so handleMessage runs there and can touch views directly.
        UiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ToastShow) {
                    countdownDialog.dismiss();
                    Toast.makeText(AudioTradeActivity.this, ToastString, Toast.LENGTH_SHORT).show();
                }
            }
        };

        controller = ME11DeviceControllerImpl.getInstance();
        controller.init(this, ME11_DRIVER_NAME, new AudioPortV100ConnParams(),
                new DeviceEventListener<ConnectionCloseEvent>() {
                    @Override
                    public Handler getUIHandler() {
                        // Null here; the controller's disConnect passes this value back as
                        // onEvent's handler, which onEvent does not use.
                        return null;
                    }

                    @Override
                    public void onEvent(ConnectionCloseEvent event, Handler handler) {
                        // Only a failed close is shown. appendInteractiveInfoAndShow posts to the
                        // UI thread, so the thread this event arrives on does not matter.
                        if (event.isFailed()) {
                            appendInteractiveInfoAndShow("设备链接异常断开！" + event.getException().getMessage(), 1);
                        }
                    }
                });
        // 连接设备、签到和读卡都要等设备或主机应答，放在子线程中
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectDevice();
            }
        }).start();

        // A one-time notice: clearing the flag keeps later trades from repeating it.
        if (PosApplication.connectionMeansPrompt) {
            Toast.makeText(this, "当前的连接方式为音频连接！", Toast.LENGTH_SHORT).show();
            PosApplication.connectionMeansPrompt = false;
        }
    }

    /**
     * Runs on the worker thread started in onCreate, and each step blocks. Any early return leaves
     * isTrading false, so the back key then leaves without asking.
     */
    private void connectDevice() {
        appendInteractiveInfoAndShow(getResources().getString(R.string.connecting_devices), 2);
        try {
            controller.connect();
        } catch (Exception e) {
            Log.e(TAG, "connectDevice(), 设备连接失败", e);
            PosApplication.dialogToastDismiss(this);
            appendInteractiveInfoAndShow("设备未插入或您插入的设备类型不匹配与选择的设备类型", 2);
            return;
        }
        PosApplication.dialogToastDismiss(this);
        appendInteractiveInfoAndShow(getResources().getString(R.string.device_is_connected), 2);
        // The saved flag is read again on each run, so a sign-in stored by an earlier run of
        // loadKey is honoured.
        PosApplication.isLoadKey = PosApplication.mainPrefers.getBoolean(PosApplication.load_MPOS_Key, false);
        // loadKey runs only when no key is recorded, and if it fails the trade stops before the
        // reader opens.
        if (!PosApplication.isLoadKey && !loadKey()) {
            return;
        }
        // 撤销金额为0，余额查询不带金额
        int operType = posApp.getOperType();
        // Type 0 uses the screen amount, e.g. "12.50" becomes 12.50; type 4 sends null; any other
        // type keeps zero.
        BigDecimal amt = new BigDecimal(0);
        if (operType == 0) {
            amt = new BigDecimal(amount);
        } else if (operType == 4) {
            amt = null;
        }
        // Set before startTransfer because that call blocks until the card outcome has been handed
        // to the listener.
        isTrading = true;
        appendInteractiveInfoAndShow("请刷卡或者插入IC卡", 2);
        // The reader accepts a swipe, a chip card or ACARD, with 60 s to present one; the ME11
        // controller reads anything but a chip card as tracks.
        controller.startTransfer(new OpenCardType[] { OpenCardType.SWIPER, OpenCardType.ICCARD, OpenCardType.ACARD },
                amt, 60L, TimeUnit.SECONDS, new AudioDeviceTransferListener(this, controller));
    }

    /**
     * 签到：0800 取主机下发的PIN密钥和MAC密钥并导入设备；成功返回 true。
     * Field 62 of the reply holds two 40-character halves, key first and 8-character check value last.
     */
    private boolean loadKey() {
        appendInteractiveInfoAndShow("正在导入密钥...", 2);
        try {
            ISOMsg msg = new ISOMsg();
            msg.setHeader(TransConst.header);
            msg.setBitMap(TransConst.bitMap);
            msg.set(0, new BCD("0800"));
            // The trace number is zero-padded to 6 digits, e.g. 42 becomes "000042".
            msg.set(11, new BCD(ISOUtil.padleft(String.valueOf(controller.getPOSNo()), 6, '0')));
            msg.set(41, new ASCII(PosApplication.terminalNo));
            msg.set(42, new ASCII(PosApplication.merNo));
            // Built as "00", then the batch number padded to 6 digits, then "003"; batch 1 gives
            // "00000001003", 11 digits sent as LLLBCD.
            msg.set(60, new LLLBCD("00" + ISOUtil.padleft(String.valueOf(controller.getPOSBatchNO()), 6, '0') + "003"));
            msg.set(62, new LLLASCII("Sequence No" + "000000" + controller.getDeviceInfo().getSN()));
            msg.set(63, new LLLASCII("001"));
            // Blocks on the network for up to the 60 s connect and read timeouts of ISO8583Utils;
            // a timeout throws into the catch below.
            ISOMsg isoMsg = ISO8583Utils.send(msg);
            String respCode = isoMsg.get(39).getFiledValue();
            // Any code but "00" is a refusal. Its text comes from MainMenuActivity.dictionaryData,
            // and is empty when the code is not listed there.
            if (!"00".equals(respCode)) {
                Object reason = MainMenuActivity.dictionaryData.get(respCode);
                showCheckInFailed(reason == null ? "" : reason.toString());
                return false;
            }
            String key = isoMsg.get(62).getFiledValue();
            // With an 80-character field 62, the first 40 characters are the PIN key half and the
            // last 40 the MAC key half.
            String tpk = ISOUtil.takeFirstN(key, 40);
            String tak = ISOUtil.takeLastN(key, 40);
            // The PIN key is the first 32 hex digits (16 bytes) of its half, and the check value
            // is the last 8 (4 bytes). A wrong check value throws DeviceRTException into the
            // catch, so the flag below is not saved.
            controller.updateWorkingKey(WorkingKeyType.PININPUT, ISOUtils.hex2byte(ISOUtil.takeFirstN(tpk, 32)),
                    ISOUtils.hex2byte(ISOUtil.takeLastN(tpk, 8)));
            // The MAC key is only the first 16 hex digits (8 bytes) of its half, again with the
            // last 8 digits as the check value.
            controller.updateWorkingKey(WorkingKeyType.MAC, ISOUtils.hex2byte(ISOUtil.takeFirstN(tak, 16)),
                    ISOUtils.hex2byte(ISOUtil.takeLastN(tak, 8)));
            // Saved only after both keys have loaded, so later trades can skip sign-in; commit
            // writes synchronously.
            PosApplication.mainEditor.putBoolean(PosApplication.load_MPOS_Key, true);
            PosApplication.mainEditor.commit();
            PosApplication.isLoadKey = true;
            appendInteractiveInfoAndShow("密钥导入成功", 2);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "loadKey(), 密钥导入失败", e);
            appendInteractiveInfoAndShow("密钥导入失败", 2);
            return false;
        }
    }

    // 签到失败：提示原因，返回即关闭界面
    private void showCheckInFailed(final String reasonMessage) {
        // loadKey runs off the UI thread, so the dialog is posted. BadTokenException covers a
        // window that is already gone when the dialog shows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(AudioTradeActivity.this).setTitle(R.string.prompt)
                            .setMessage(getResources().getString(R.string.terminal_check_in_failed) + "，" + reasonMessage)
                            .setPositiveButton(R.string.go_back, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).show();
                } catch (WindowManager.BadTokenException e) {
                    Log.e(TAG, "showCheckInFailed(), " + e.getMessage());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 关闭设备，未完成的交易不再上送
        ME11DeviceControllerImpl.getInstance().disConnect();
        // Set for code that checks MainMenuActivity.isCancelTrade; onCreate resets it for the next
        // trade.
        MainMenuActivity.isCancelTrade = true;
        isTrading = false;
        // Cancelling stops a late onFinish from opening the failure screen after this screen is
        // gone.
        if (timeCount != null) {
            timeCount.cancel();
        }
        if (countdownDialog != null && countdownDialog.isShowing()) {
            countdownDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn_id) {
            confirmLeave();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmLeave();
            // The back key goes to confirmLeave instead of to super.onKeyDown.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 交易进行中离开需确认
    private void confirmLeave() {
        // No confirmation is needed before the reader opens, or after a failed connect or sign-in.
        if (!isTrading) {
            finish();
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.prompt)
                .setMessage(R.string.determine_to_cancel_the_transaction)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finish leads to onDestroy, which disconnects the reader.
                        finish();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /** 解处理锁定 */
    public void processingUnLock() {
        // Mode 0 is MODE_PRIVATE, and commit writes PBOC_LOCK synchronously.
        SharedPreferences.Editor editor = getSharedPreferences("setting", 0).edit();
        editor.putBoolean(PBOC_LOCK, false);
        editor.commit();
    }

    /**
     * 往设备交互区显示信息，可在任意线程调用。
     * messageTag：0 大字提示，1 状态，2 状态（搜索设备时显示进度条），4 金额（元）。
     */
    public void appendInteractiveInfoAndShow(final String text, final int messageTag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tag 3 and any other unlisted tag change nothing.
                switch (messageTag) {
                case 0:
                    rmb_symbol.setTextSize(22);
                    rmb_symbol.setText(text);
                    StautsPrompt.setText("");
                    progressBar.setVisibility(View.GONE);
                    break;
                case 1:
                    StautsPrompt.setText(text);
                    progressBar.setVisibility(View.GONE);
                    break;
                case 2:
                    StautsPrompt.setText(text);
                    // Unlike tags 0 and 1, this makes the bar INVISIBLE, which keeps its layout
                    // space; the bar shows only for the exact searching_devices text.
                    progressBar.setVisibility(getResources().getString(R.string.searching_devices).equals(text)
                            ? View.VISIBLE : View.INVISIBLE);
                    break;
                case 4:
                    rmb_symbol.setTextSize(30);
                    rmb_symbol.setText("￥");
                    amountValue.setVisibility(View.VISIBLE);
                    amountValue.setText(text + "元");
                    progressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
                }
            }
        });
    }

    /** 显示余额查询结果，messageTag 4：当前余额（元）。 */
    public void balanceQueryPrompt(final String text, final int messageTag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tag 4 shows text as the balance; any other tag puts text in the status line and
                // leaves the amount area unchanged.
                progressBar.setVisibility(View.GONE);
                if (messageTag == 4) {
                    rmb_symbol.setTextSize(30);
                    rmb_symbol.setText("￥");
                    amountText.setVisibility(View.VISIBLE);
                    amountText.setText("当前余额");
                    amountValue.setVisibility(View.VISIBLE);
                    amountValue.setText(text + "元");
                    StautsPrompt.setText("");
                } else {
                    StautsPrompt.setText(text);
                }
            }
        });
    }

    /** 上送主机后的60秒倒计时，超时转交易失败界面。 */
    public class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Sets the shared failure text, then opens the screen named by
            // PosApplication.TradeFailActivityClassName.
            PosApplication.ToastString = "交易失败，数据没有返回！";
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), PosApplication.TradeFailActivityClassName);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            // The timer is built on the main thread, so its callbacks already run there; posting
            // keeps the dialog work on the UI thread either way.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        countdownDialog.setTitle(R.string.prompt);
                        // For example, with 59000 ms left the message reads "59s，交易处理中...".
                        countdownDialog.setMessage(millisUntilFinished / 1000 + "s" + "，交易处理中...");
                        if (!countdownDialog.isShowing()) {
                            countdownDialog.show();
                        }
                    } catch (WindowManager.BadTokenException e) {
                        Log.e(TAG, "onTick(), " + e.getMessage());
                    }
                }
            });
        }
    }
}
