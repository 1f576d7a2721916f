/*
 * Runs one trade on an audio card reader screen. onCreate sets up the screen from the operation
 * type and amount, then a worker thread signs in to load work keys when needed and starts the
 * reader. The reader's callbacks report progress, and onDecodeCompleted turns the decoded tracks
 * into the card array for BLEF2FCmdTest.trade. trade calls back into this activity, as its
 * Terminal, for the PIN, the MAC, the host countdown and the screen messages. The PIN dialog runs
 * on the UI thread and hands its answer through a SynchronousQueue to the waiting worker;
 * onDestroy releases that wait and the reader.
 */
package com.android.itron;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLLASCII;
import com.android.hst.iso8583.LLLBCD;
import com.android.hst.ndl.TransConst;
import com.android.hst.view.PasswordEditText;
import com.android.yishua.R;
import com.itron.cswiper4.CSwiper;
import com.itron.cswiper4.CSwiperStateChangedListener;

import java.text.DecimalFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

import org.jpos.iso.ISOUtil;

/**
 * I21音频刷卡器交易：签到导入工作密钥，刷卡或插卡，输入密码，计算MAC，发送消费、撤销或余额查询报文。
 */
public class ItronAudioTradeActivity extends Activity implements View.OnClickListener,
        CSwiperStateChangedListener, BLEF2FCmdTest.Terminal {
    private static final String TAG = "ItronAudioTradeActivity";
    private CSwiper swiper;
    private String amount;
    private TextView statusText;
    private TextView rmbSymbol;
    private TextView amountText;
    private TextView amountValue;
    private ProgressBar progressBar;
    /**
     * Shows the seconds left while the host is awaited; it is created once and reused by every
     * tick.
     */
    private AlertDialog countdownDialog;
    private CountDownTimer timeCount;
    /** The PIN dialog's answer: {pin}, {null} when cancelled. */
    private final BlockingQueue<String[]> typed = new SynchronousQueue<String[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trade_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Cleared for each new trade screen, because the previous screen's onDestroy set it.
        MainMenuActivity.isCancelTrade = false;
        PosApplication.reasonMessage = "";
        PosApplication.ToastString = getResources().getString(R.string.transaction_failure_prompted);
        // The intent must carry an "amount" extra in yuan, formatted with two decimals: 12.5
        // becomes "12.50". "0.00" later means there is no amount, which for a void brings up the
        // trade list.
        amount = new DecimalFormat("0.00").format(getIntent().getExtras().getDouble("amount"));

        findViewById(R.id.back_btn_id).setOnClickListener(this);
        ((ImageView) findViewById(R.id.device_icon_id)).setBackgroundResource(R.drawable.audio_device_icon);
        progressBar = (ProgressBar) findViewById(R.id.searchProgressBar);
        statusText = (TextView) findViewById(R.id.connect_status_id);
        rmbSymbol = (TextView) findViewById(R.id.rmb_symbol);
        amountText = (TextView) findViewById(R.id.amount_text);
        amountText.setVisibility(View.INVISIBLE);
        amountValue = (TextView) findViewById(R.id.amountValue);
        amountValue.setText(amount + "元");
        TextView titleText = (TextView) findViewById(R.id.title_text_id);
        int op = ((PosApplication) getApplication()).getOperType();
        findViewById(R.id.check_balance_prompt_id).setVisibility(op == 4 ? View.VISIBLE : View.GONE);
        // Types 1 and 3 show as a void; a void without an amount hides the amount until the
        // original trade supplies it.
        if (op == 1 || op == 3) {
            titleText.setText("撤销交易");
            amountValue.setVisibility("0.00".equals(amount) ? View.GONE : View.VISIBLE);
        } else if (op == 4) {
            titleText.setText("余额查询");
            amountValue.setVisibility(View.GONE);
            rmbSymbol.setTextSize(22);
            rmbSymbol.setText("请先连接设备");
        }

        countdownDialog = new AlertDialog.Builder(this).create();
        // Runs 60 s in 1 s ticks; each tick updates the dialog's seconds and shows the dialog if
        // it is hidden.
        timeCount = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownDialog.setTitle(R.string.prompt);
                countdownDialog.setMessage(millisUntilFinished / 1000 + "s，交易处理中...");
                if (!countdownDialog.isShowing()) {
                    countdownDialog.show();
                }
            }

            @Override
            public void onFinish() {
                // If the countdown runs out before the host answers, the failure screen opens with
                // an empty reason and this toast text.
                PosApplication.ToastString = "交易失败，数据没有返回！";
                BLEF2FCmdTest.end(ItronAudioTradeActivity.this, null, "");
            }
        };

        swiper = CSwiper.GetInstance(this, this);
        // Sign-in sends to the host and blocks, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                signIn();
            }
        }).start();
    }

    /**
     * Signs in with the reader's serial number and loads the work keys from the reply into the reader, unless they
     * are loaded since the login; then starts the card read.
     */
    private void signIn() {
        // The preference flag skips sign-in when the keys are already in the reader. The yuan
        // amount is turned into fen for the reader, so "12.50" becomes 1250.
        if (PosApplication.mainPrefers.getBoolean(PosApplication.load_MPOS_Key, false)) {
            swiper.startCSwiper(Math.round(Double.valueOf(amount) * 100));
            return;
        }
        appendInteractiveInfoAndShow("正在导入密钥...", 2);
        // The reader's serial number goes into field 62 below; without it, sign-in stops.
        String sn = swiper.getKSN();
        if (sn == null || "".equals(sn)) {
            appendInteractiveInfoAndShow("获取不到设备的序列号！", 1);
            return;
        }
        try {
            ISOMsg msg = new ISOMsg();
            msg.setHeader(TransConst.header);
            msg.setBitMap(TransConst.bitMap);
            msg.set(0, new BCD("0800"));
            msg.set(11, new BCD(ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0')));
            msg.set(41, new ASCII(PosApplication.terminalNo));
            msg.set(42, new ASCII(PosApplication.merNo));
            // Field 60 is "00", then the 6-digit batch, then "003".
            msg.set(60, new LLLBCD("00" + ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0') + "003"));
            msg.set(62, new LLLASCII("Sequence No" + "000000" + sn));
            msg.set(63, new LLLASCII("001"));
            ISOMsg reply = ISO8583Utils.send(msg);
            String code = reply.get(39).getFiledValue();
            if (!"00".equals(code)) {
                Object reason = MainMenuActivity.dictionaryData == null ? null : MainMenuActivity.dictionaryData.get(code);
                // A refused sign-in ends at the failure screen, with the sign-in failure text
                // followed by the dictionary text or the raw code.
                BLEF2FCmdTest.end(this, code, getResources().getString(R.string.terminal_check_in_failed)
                        + "，" + (reason != null ? reason : code));
                return;
            }
            // 62: PIN key and check value (40), MAC key (16), 16 unused, check value (8)
            String key = reply.get(62).getFiledValue();
            // The first 40 hex digits, the PIN key with its check value, are passed as both the
            // PIN key and the data key.
            String tpk = ISOUtil.takeFirstN(key, 40);
            String tak = ISOUtil.takeLastN(key, 40);
            // The MAC part laid out as key K (16), unused (16), check C (8) becomes K + K + C: the
            // 16-digit key doubled to 32 digits, then its check value.
            tak = tak.substring(0, 16) + tak.substring(0, 16) + tak.substring(32);
            if (!swiper.RenewKey(tpk, tak, tpk)) {
                appendInteractiveInfoAndShow("工作密钥导入失败", 1);
                return;
            }
            appendInteractiveInfoAndShow("工作密钥导入成功", 2);
            // Recorded only after the reader accepts the keys, so a failed load means sign-in runs
            // again next time.
            PosApplication.mainEditor.putBoolean(PosApplication.load_MPOS_Key, true).commit();
            swiper.startCSwiper(Math.round(Double.valueOf(amount) * 100));
        } catch (Exception e) {
            Log.e(TAG, "signIn(), " + e);
            appendInteractiveInfoAndShow("工作密钥导入失败", 1);
        }
    }

    @Override
    public void onWaitingForCardSwipe() {
        appendInteractiveInfoAndShow("请刷卡或者插入IC卡", 2);
    }

    @Override
    public void onCardSwipeDetected() {
        appendInteractiveInfoAndShow("正在读取磁条卡信息", 2);
    }

    @Override
    public void EmvOperationWaitiing() {
        appendInteractiveInfoAndShow("IC卡已插入，请勿拔卡！", 2);
    }

    @Override
    public void onTimeout() {
        appendInteractiveInfoAndShow("交易超时！", 1);
    }

    @Override
    public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
            int track3Length, String randomNumber, String maskedPAN, String pan, String expiryDate,
            String cardHolderName, String mac, int cardType, byte[] cardSeriNo, byte[] ic55Data) {
        // encTracks holds the three tracks back to back; with lengths 0, 37 and 104, track 2 is
        // characters 0 to 37 and track 3 is 37 to 141.
        int t2 = track1Length + track2Length;
        String[] card = {pan, encTracks.substring(track1Length, t2),
                track3Length > 0 ? encTracks.substring(t2, t2 + track3Length) : null, expiryDate,
                cardSeriNo == null ? null : new String(cardSeriNo),
                cardType == 1 && ic55Data != null ? ISOUtil.hexString(ic55Data) : null};
        // This activity is the Terminal, so the trade's PIN, MAC and messages come back here.
        BLEF2FCmdTest.trade(this, this, card, amount);
    }

    @Override
    public void onICResponse(int result, byte[] script, byte[] data) {
    }

    /** Asks for the PIN in the app (6 digits, or none) and has the reader encrypt it. */
    @Override
    public String pinBlock(String cardNo) {
        String pin;
        try {
            // Asks again until the dialog gives no PIN, a 6-digit PIN or a cancel; typing "1234"
            // brings up a new dialog.
            do {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        askPin();
                    }
                });
                // take blocks until a dialog button or onDestroy hands over an answer, so this
                // must run off the UI thread.
                pin = typed.take()[0];
            } while (pin != null && pin.length() != 0 && pin.length() != 6);
        } catch (InterruptedException e) {
            // An interrupt counts as a cancel.
            return null;
        }
        // Only a 6-digit PIN is encrypted by the reader with the card number; "" passes through as
        // no PIN and null as a cancel.
        return pin == null || pin.length() == 0 ? pin : swiper.encryptPin(pin, cardNo);
    }

    private void askPin() {
        appendInteractiveInfoAndShow("请输入密码", 2);
        View view = LayoutInflater.from(this).inflate(R.layout.pin_dialog, null);
        final PasswordEditText pinEdit = (PasswordEditText) view.findViewById(R.id.dialog_backup_edit);
        new AlertDialog.Builder(this).setTitle("请输入密码").setView(view).setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String pin = pinEdit.getEditNumber();
                        // A wrong length is only reported here; the answer still goes to pinBlock,
                        // which then asks again.
                        if (pin.length() != 0 && pin.length() != 6) {
                            appendInteractiveInfoAndShow("密码长度不正确，请输入6位数密码", 2);
                        }
                        // offer on a SynchronousQueue succeeds only while pinBlock waits in
                        // take(); otherwise the answer is dropped.
                        typed.offer(new String[]{pin});
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        typed.offer(new String[]{null});
                    }
                }).show();
    }

    @Override
    public String mac(String hex) {
        return swiper.calcMac(hex);
    }

    @Override
    public void timing(boolean on) {
        if (on) {
            timeCount.start();
            return;
        }
        timeCount.cancel();
        // timing(false) comes from the trade's worker thread, so the dialog is dismissed on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countdownDialog.dismiss();
            }
        });
    }

    /** messageTag: 1 error, 2 prompt, 4 amount, 5 balance. */
    @Override
    public void appendInteractiveInfoAndShow(final String text, final int messageTag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tags 1 and 2 replace the status line and hide the progress bar; every other tag
                // writes to the amount area.
                if (messageTag == 1 || messageTag == 2) {
                    statusText.setText(text);
                    progressBar.setVisibility(View.INVISIBLE);
                    return;
                }
                // Restores the currency sign that the balance screen replaced with its connect
                // prompt.
                rmbSymbol.setTextSize(30);
                rmbSymbol.setText("￥");
                if (messageTag == 5) {
                    amountText.setVisibility(View.VISIBLE);
                    amountText.setText("当前余额");
                }
                amountValue.setVisibility(View.VISIBLE);
                amountValue.setText(text + "元");
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn_id) {
            new AlertDialog.Builder(this).setTitle(R.string.prompt)
                    .setMessage(getResources().getString(R.string.determine_to_cancel_the_transaction))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishing leads to onDestroy, which cancels any trade still waiting.
                            finish();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a trade that hasn't sent yet ends at TradeFailActivity
        MainMenuActivity.isCancelTrade = true;
        // Wakes a pinBlock that is waiting in take() with a cancel; when nothing is waiting, the
        // offer has no effect.
        typed.offer(new String[]{null});
        // Stops the countdown so that onFinish cannot open the failure screen after this screen is
        // gone.
        timeCount.cancel();
        countdownDialog.dismiss();
        // Stops the reader before deleting it.
        swiper.stopCSwiper();
        swiper.deleteCSwiper();
    }
}
