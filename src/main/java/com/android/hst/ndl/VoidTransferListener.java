/*
 * Reverses an earlier card payment on a terminal, for both chip (IC) and magnetic-stripe cards, by
 * reacting to card-reader events and exchanging one ISO 8583 message with the host. On the chip
 * path, onRequestOnline identifies the original transaction. sendMessageDataICCard then builds,
 * MACs and sends the reversal on a worker thread and hands the host's answer back through
 * secondIssuance, after which onEmvFinished opens the success or failure screen. On the stripe
 * path, startSwipTransfer or onSwipMagneticCard reaches startSwipTransfer(SwipResult, BigDecimal),
 * which identifies the original the same way and calls sendMessageDataSwipTrade; that method picks
 * the result screen itself from field 39. Both paths must fill the original-transaction fields
 * before calling a send method, because only the send methods read them. The activity reference is
 * static and shared by every instance, while message_dialog, intent and promptInformation are
 * instance state reused across callbacks.
 */
package com.android.hst.ndl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.WindowManager;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.BINARY;
import com.android.hst.iso8583.ICDATA;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLBCD;
import com.android.hst.iso8583.LLLBCD;
import com.android.hst.iso8583.LLLVar;
import com.android.hst.resources.AbstractDevice;
import com.android.yishua.R;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jpos.iso.ISOUtil;

/**
 * 撤销交易处理
 */
public class VoidTransferListener implements TransferListener {
    /**
     * Static even though the constructor sets it, so each new instance replaces the activity that
     * every instance and every pending worker thread uses for UI calls.
     */
    public static TradeMainActivity mainActivity;
    /**
     * Assigned on the UI thread when a dialog is built. Button handlers dismiss whatever dialog
     * this field holds at the moment they run.
     */
    private Dialog message_dialog;//该对象用于显示对话框信息，如重新刷卡对话框
    private SwipResult swipRslt;//刷卡结果
    private AbstractDevice connected_device;//接口类对象，通过该类获得主控对象
    private PosApplication posApp;
    /**
     * The chip path pads these to six digits in onRequestOnline and reads them in
     * sendMessageDataICCard for fields 11 and 60. sendMessageDataSwipTrade declares locals of the
     * same names and leaves these fields untouched.
     */
    private String posNo;//流水号
    private String batchNO;//批次号
    private String TAG = "VoidTransferListener";
    /**
     * These seven fields describe the transaction being reversed. Every flow fills them, either
     * from the chosen query row or from TransactionDetailsActivity's statics, before calling a
     * send method, which reads them on its worker thread. transAmount must parse as a BigDecimal
     * there, or the send fails into its catch block.
     */
    private String oriPosNo = "";//被撤销IC卡流水号
    private String oriBatchNO = "";//被撤销IC卡批次号
    private String tradeNo = "";//被撤销IC卡交易参考号
    private String transAmount = "";//被撤销IC卡交易金额
    private String oriAutoCode = "";//被撤销交易授权码
    private String merchantNo = "";//被撤销IC卡商户号
    private String merchantTerNo = "";//被撤销IC卡终端号
    /**
     * Cleared when each flow starts. doPinInput sets it to a cancellation note when the PIN prompt
     * returns no event, and onError appends it to the failure text.
     */
    private String promptInformation = "";//提示信息
    /**
     * A single Intent reused for every navigation. Each use resets the class name and flags, but
     * extras already put on it stay.
     */
    private Intent intent;
    private Map<String, String> tranInfo = null;//交易信息
    /**
     * Static. It holds the tapped row index only while the chosen row is looked up and is reset to
     * -1 straight after.
     */
    private static int selectedIndex = -1;//选择变量

    /**
     * Keeps the device and activity. posApp is cast from the activity's Application, so that
     * Application must be a PosApplication or construction throws ClassCastException.
     */
    public VoidTransferListener(AbstractDevice connected_device, TradeMainActivity mainActivity) {
        this.connected_device = connected_device;
        this.mainActivity = mainActivity;
        intent = new Intent();
        promptInformation = "";
        posApp = (PosApplication) mainActivity.getApplication();
    }

    /**
     * 处理磁条降级
     */
    public void onFallback(EmvTransInfo arg0) throws Exception {
        // The chip read fell back to the stripe, so the swipe flow starts. startSwipTransfer only
        // starts a thread and returns, so the unlock below runs before the swipe completes; that
        // thread unlocks again in its finally block.
        Log.w(TAG, "onFallback(EmvTransInfo arg0),交易降级");
        mainActivity.appendInteractiveInfoAndShow("交易降级", 2);
        startSwipTransfer();
        mainActivity.processingUnLock();
    }

    /**
     * 处理联机请求
     */
    @Override
    public void onRequestOnline(final EmvTransController controller, final EmvTransInfo emvTransInfo) throws Exception {
        ((PosApplication) mainActivity.getApplication()).setOperType(0);
        // Called when the chip transaction needs the host. operType is set to 0, the same value
        // the stripe path sets. promptInformation is cleared so an earlier cancellation note
        // cannot reach onError.
        Log.e(TAG, "onRequestOnline(),IC卡 交易");
        promptInformation = "";
        // Any flag value other than 1 runs the reversal here. With 1, the track data is only
        // stored on the application and nothing is sent.
        if (((PosApplication) mainActivity.getApplication()).getOpen_card_reader_flag() != 1) {
            final SwipResult swipResult = connected_device.getController().getTrackText(1);
            // The device returns the counters as numbers, and they are left-padded with zeros to
            // six characters, e.g. 123 becomes "000123". They are also copied to
            // TradeMainActivity's static fields.
            posNo = ISOUtil.padleft(String.valueOf(connected_device.getController().getPOSNo()), 6, '0');
            batchNO = ISOUtil.padleft(String.valueOf(connected_device.getController().getPOSBatchNO()), 6, '0');
            TradeMainActivity.posNo = posNo;
            TradeMainActivity.batchNO = batchNO;
            //非交易明细选择交易撤销
            if ("0.00".equals(TradeMainActivity.amount)) {
                // An amount equal to the exact string "0.00" means the original must be looked up
                // among the transactions tradeListQuery returns for this user and card number. Any
                // other string, including "0.0", takes the details-screen branch.
                final Map<String, Map<String, String>> tranInfoMap = posApp.tradeListQuery(PosApplication.userName, PosApplication.phoneNumber, PosApplication.password, emvTransInfo.getCardNo());
                if (tranInfoMap.size() > 0) {
                    // Each label is the map key followed by the amount, e.g. key K with amount
                    // 12.00 gives "K，金额：12.00". Labels follow the key set's iteration order, which
                    // is also the order used to map a tapped index back to its row.
                    final String tradeNos[] = new String[tranInfoMap.size()];
                    for (int i = 0; i < tranInfoMap.keySet().size(); i++) {
                        tradeNos[i] = tranInfoMap.keySet().toArray()[i].toString() + "，金额：" + tranInfoMap.get(tranInfoMap.keySet().toArray()[i]).get("transAmount");
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle("请选择要撤销的交易");
                    // Item 0 starts checked, but nothing happens until a row is tapped. The tap
                    // dismisses the dialog and immediately runs the reversal for that row, with no
                    // confirm button.
                    builder.setSingleChoiceItems(tradeNos, 0, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            selectedIndex = which;
                            mainActivity.appendInteractiveInfoAndShow(tranInfoMap.get(tranInfoMap.keySet().toArray()[which]).get("transAmount"), 4);
                            // The row is found again by cutting its label at the first full-width
                            // comma and using the key before it, e.g. "K，金额：12.00" gives K.
                            tranInfo = tranInfoMap.get(tradeNos[selectedIndex].split("，")[0]);
                            selectedIndex = -1;
                            oriPosNo = tranInfo.get("posNo");
                            oriBatchNO = tranInfo.get("batchNo");
                            tradeNo = tranInfo.get("tradeNo");
                            transAmount = tranInfo.get("transAmount");
                            oriAutoCode = tranInfo.get("autoCode");
                            merchantNo = tranInfo.get("merNo");
                            merchantTerNo = tranInfo.get("terNo");
                            // Every original-transaction field must be set before this call,
                            // because the worker thread it starts reads them.
                            sendMessageDataICCard(controller, emvTransInfo, swipResult);
                        }
                    });
                    if (mainActivity != null) {
                        // Posted to the UI thread to create and show the dialog. When show()
                        // throws, the exception is only printed, and nothing here sends or cancels
                        // the EMV transaction.
                        mainActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    //窗口已失效时显示对话框会抛出BadTokenException
                                    builder.create().show();
                                    mainActivity.appendInteractiveInfoAndShow("请选择要撤销的交易", 2);
                                } catch (WindowManager.BadTokenException e) {
                                    System.out.println(e.getMessage());
                                }
                            }
                        });
                    }
                } else {
                    // Nothing can be reversed, so the EMV transaction is cancelled and isTrading
                    // is cleared before the message. The dialog's only button closes the activity.
                    controller.cancelEmv();
                    TradeMainActivity.isTrading = false;
                    mainActivity.appendInteractiveInfoAndShow("没有查询到可以撤销的交易", 0);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle("撤销失败").setMessage("没有查询到可以撤销的交易.");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // message_dialog is assigned on the UI thread before this dialog is
                            // shown, so it already holds the dialog by the time this button can be
                            // pressed.
                            message_dialog.dismiss();
                            mainActivity.finish();
                        }
                    });
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(new Runnable() {

                            //在UI线程中显示对话框
                            @Override
                            public void run() {
                                if (mainActivity != null) {
                                    message_dialog = builder.create();
                                    message_dialog.setCancelable(false);//不可取消
                                    message_dialog.setCanceledOnTouchOutside(false);// 不管是否点击，都不会消失
                                    message_dialog.show();
                                }
                            }
                        });
                    }
                }
            }
            //交易明细选择交易撤销
            else {
                // The void started from the transaction details screen, so the original's data is
                // copied from that screen's static fields, which must already be filled.
                oriPosNo = TransactionDetailsActivity.posNo;
                oriBatchNO = TransactionDetailsActivity.batchNo;
                tradeNo = TransactionDetailsActivity.tradeNo;
                transAmount = TransactionDetailsActivity.tradeAmount;
                oriAutoCode = TransactionDetailsActivity.authNo;
                merchantNo = TransactionDetailsActivity.merchantNo;
                merchantTerNo = TransactionDetailsActivity.terNo;
                sendMessageDataICCard(controller, emvTransInfo, swipResult);
            }
        } else {
            // With the flag at 1, the track data is only handed to the application object. No
            // message is sent, and the EMV transaction is neither continued nor cancelled here.
            Log.e(TAG, "onRequestOnline(),else {.....");
            SwipResult swipResult = connected_device.getController().getTrackText(1);
            ((PosApplication) mainActivity.getApplication()).setSwipResult(swipResult);
        }
    }

    /**
     * 用于报文交互
     *
     * @param controller
     * @param emvTransInfo
     * @param swipResult
     */
    private void sendMessageDataICCard(final EmvTransController controller, final EmvTransInfo emvTransInfo, final SwipResult swipResult) {
        // Runs on its own thread because PIN entry and the host exchange block. One of its callers
        // is the selection dialog's click handler, which runs on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String icpin = "0000000000000000";
                    // A PIN is asked for only when the flag is 0. Otherwise icpin keeps its
                    // initial all-zero no-PIN value and no prompt is shown.
                    if (((PosApplication) mainActivity.getApplication()).getIc_pinInput_flag() == 0) {
                        // The account hash for the PIN comes from the track text read in
                        // onRequestOnline. A cancelled prompt returns null.
                        icpin = doPinInput(swipResult, new BigDecimal(transAmount));//输入密码
                    }
                    // A null PIN means the prompt was cancelled or could not start; the else
                    // branch then cancels the EMV transaction.
                    if (icpin != null) {
                        // The timer starts only once the message is about to be built;
                        // onEmvFinished and onError cancel it.
                        mainActivity.timeCount.start();// 开始计数
                        // Field 4 carries the amount in cents, left-padded to 12 digits, e.g.
                        // "12.34" times 100 is 1234, giving "000000001234"; intValue drops any
                        // further fraction, so "12.345" also gives 1234. Field 37 carries the
                        // original's reference number, 41 and 42 its terminal and merchant
                        // numbers, 60 "23" plus the current batch plus a fixed suffix, and 61 the
                        // original batch number followed by the original sequence number.
                        ISOMsg msg = new ISOMsg();
                        msg.setHeader(TransConst.header);// 域0:报文头
                        // 域1:位图
                        msg.setBitMap(TransConst.bitMap);
                        // 域0:域0:消息类型为"0200"
                        msg.set(0, new BCD("0200"));
                        // 域2:主帐号

                        if (emvTransInfo.getCardNo() != null) {
                            // Field 2 is left out when the chip reports no card number; fields 14,
                            // 23, 35 and 55 use the same null check.
                            msg.set(2, new LLBCD(emvTransInfo.getCardNo()));
                        }
                        // 域3:交易处理码 撤销
                        msg.set(3, new BCD("200000"));
                        // 域4:交易金额
                        msg.set(4, new BCD(ISOUtil.padleft(String.valueOf(new BigDecimal(transAmount).multiply(new BigDecimal(100)).intValue()),
                                12, '0')));
                        // 域11:终端流水号
                        msg.set(11, new BCD(posNo));
                        // 域14:卡有效期
                        if (emvTransInfo.getCardExpirationDate() != null) {
                            // Only the first four characters of the expiry date go into field 14.
                            msg.set(14, new BCD(ISOUtil.takeFirstN(emvTransInfo.getCardExpirationDate(), 4)));
                        }
                        // Field 22 takes one fixed code when icpin differs from its starting value
                        // and the other code when it does not.
                        if (!"0000000000000000".equals(icpin)) {
                            msg.set(22, new BCD("0510"));
                        } else {
                            msg.set(22, new BCD("0520"));
                        }
                        // 域23:卡片序列号
                        if (emvTransInfo.getCardSequenceNumber() != null) {
                            // The sequence number is left-padded to four characters, e.g. "1"
                            // becomes "0001".
                            msg.set(23, new BCD(ISOUtil.padleft(emvTransInfo.getCardSequenceNumber(), 4, '0')));
                        }
                        // 域25:服务点条件码
                        msg.set(25, new BCD("00"));
                        // 域26:服务点密码获取码
                        if (!"0000000000000000".equals(icpin)) {
                            // Field 26 is set only when a PIN was entered, like field 52 below.
                            msg.set(26, new BCD("12"));
                        }

                        // 域35:二磁道
                        if (emvTransInfo.getTrack_2_eqv_data() != null) {
                            // The track 2 equivalent bytes become a hex string with every "F"
                            // removed.
                            msg.set(35, new LLBCD(ISOUtils.hexString(emvTransInfo.getTrack_2_eqv_data()).replace("F", "")));
                        }
                        // 域37:交易流水号
                        msg.set(37, new ASCII(tradeNo));
                        // 域38:授权码
                        if (oriAutoCode != null && !"".equals(oriAutoCode)) {
                            // The original's authorisation code is added only when it is non-null
                            // and non-empty.
                            msg.set(38, new ASCII(oriAutoCode));
                        }
                        // 域41:特殊商户终端号
                        msg.set(41, new ASCII(merchantTerNo));
                        // 域42:特殊商户号
                        msg.set(42, new ASCII(merchantNo));
                        // 域49:交易货币代码
                        msg.set(49, new ASCII("156"));
                        // 域52 PIN Data
                        if (!"0000000000000000".equals(icpin)) {
                            // Field 52 carries the encrypted PIN as hex and is set only when a PIN
                            // was entered.
                            msg.set(52, new BINARY(icpin));
                        }
                        // 域53
                        msg.set(53, new BCD("2600000000000000"));
                        // 域55 ICCARD数据
                        if (emvTransInfo.setExternalInfoPackage(TransConst.L_55TAGS) != null) {
                            // The tag package is built twice, once for the null test and once for
                            // packing.
                            msg.set(55, new ICDATA(ISOUtil.hexString(emvTransInfo.setExternalInfoPackage(TransConst.L_55TAGS).pack())));
                        }
                        // 域60 自定义域
                        msg.set(60, new LLLVar("23" + batchNO + "000501"));
                        // 域61 自定义域:(被撤销交易的批次号+流水号)
                        msg.set(61, new LLLVar(oriBatchNO + oriPosNo));
                        // 域64 MAC
                        msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));
                        // //生成64域MAC//
                        String msgPackString = ISOUtils.hexString(msg.pack());
                        // 截取参与MAC计算的报文数据
                        byte[] mac = connected_device.getController()
                                .caculateMac(MacAlgorithm.MAC_ECB,
                                        ISOUtils.hex2byte(msgPackString.substring(26, msgPackString.length() - 16)));
                        // The message is first packed with a sixteen-F placeholder in field 64 so
                        // its layout is final. The device then MACs the hex string minus its first
                        // 26 characters and its last 16, which is the length of the eight-byte
                        // placeholder, and the result replaces the placeholder. E.g. a
                        // 300-character packing gives substring(26, 284). A field set after this
                        // point would not be covered by the MAC.
                        msg.set(64, new BINARY(ISOUtils.hexString(mac)));
                        // 发送到前置
                        ISOMsg recMsg = ISO8583Utils.send(msg);
                        ((PosApplication) mainActivity.getApplication()).setMsg(recMsg);
                        for (int i = 0; i < 64; i++) {
                            recMsg.get(i);// Field i is optional
                        }
                        // A response code other than "00" is first stored raw as the reason, then
                        // replaced by its dictionary text when the dictionary holds that code.
                        if (!"00".equals(recMsg.get(39).getFiledValue())) {// 域39返回码
                            PosApplication.reasonMessage = recMsg.get(39).getFiledValue();
                            // A linear scan of the dictionary keys. On a match, the reason becomes
                            // the mapped text, or the key itself when the mapped value is null.
                            for (Iterator<?> it = MainMenuActivity.dictionaryData
                                    .keySet().iterator(); it.hasNext(); ) {
                                Object key = it.next();
                                if (key.equals(recMsg.get(39).getFiledValue())
                                        && key.equals(recMsg.get(39)
                                        .getFiledValue())) {
                                    if (MainMenuActivity.dictionaryData.get(key) != null) {
                                        PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData
                                                .get(key);
                                    } else {
                                        PosApplication.reasonMessage = (String) key;
                                    }
                                }
                            }
                        }
                        // The host's response code and authorisation code (empty when field 38 is
                        // absent) go back to the card. This method opens no result screen itself;
                        // onEmvFinished does.
                        SecondIssuanceRequest secondIssuanceRequest = new SecondIssuanceRequest();
                        secondIssuanceRequest.setAuthorisationResponseCode(recMsg.get(39).getFiledValue());
                        secondIssuanceRequest.setAuthorisationCode(recMsg.get(Integer.valueOf(38)) != null ? recMsg.get(Integer.valueOf(38)).getFiledValue() : "");
                        controller.secondIssuance(secondIssuanceRequest);
                    } else {
                        // The PIN was cancelled, so the EMV transaction is cancelled and isTrading
                        // is cleared. No failure screen is opened here.
                        mainActivity.appendInteractiveInfoAndShow("撤销失败，您取消了输入密码", 2);
                        controller.cancelEmv();
                        TradeMainActivity.isTrading = false;
                    }
                } catch (Exception e) {
                    // Any failure while building, sending or reading the message cancels the EMV
                    // transaction. A failure of that cancel is only printed, so isTrading is still
                    // cleared.
                    e.printStackTrace();
                    try {
                        controller.cancelEmv();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    TradeMainActivity.isTrading = false;
                }
            }
        }).start();
    }

    /**
     * 请求输入PIN
     */
    @Override
    public void onRequestPinEntry(EmvTransController arg0, EmvTransInfo arg1) throws Exception {
        // The shown message treats a PIN request as unexpected at this stage, so the EMV
        // transaction is cancelled and isTrading is cleared.
        Log.e(TAG, "onRequestPinEntry()........");
        mainActivity.appendInteractiveInfoAndShow("错误的事件返回，不可能要求密码输入！", 1);
        arg0.cancelEmv();
        TradeMainActivity.isTrading = false;

    }

    /**
     * 请求应用选择
     */
    @Override
    public void onRequestSelectApplication(EmvTransController arg0, EmvTransInfo arg1) throws Exception {
        // Handled like onRequestPinEntry: an application-selection request cancels the EMV
        // transaction.
        Log.e(TAG, "onRequestSelectApplication()........");
        mainActivity.appendInteractiveInfoAndShow("错误的事件返回，不可能要求应用选择！", 1);
        arg0.cancelEmv();
        TradeMainActivity.isTrading = false;
    }

    /**
     * emv事务完成通知
     */
    @Override
    public void onEmvFinished(boolean isSuccess, EmvTransInfo context) throws Exception {
        // End of a chip transaction. It stops the timer and countdown dialog, then opens either
        // the success screen, with the reversal-success label as tradeType, or the failure screen.
        // It then closes the activity and unlocks. Nothing runs when the activity reference is
        // null.
        Log.e(TAG, "onEmvFinished(),交易完成。");
        if (mainActivity != null) {
            mainActivity.appendInteractiveInfoAndShow("交易完成！", 1);
            if (mainActivity.timeCount != null) {
                mainActivity.timeCount.cancel();// 计数器
            }
            if (mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()) {
                mainActivity.countdownDialog.dismiss();
            }
            if (isSuccess) {
                Log.e(TAG, "onEmvFinished(),交易成功");
                intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeOrderActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("tradeType", mainActivity.getResources().getString(R.string.revocation_success));
                mainActivity.startActivity(intent);
            } else {
                Log.e(TAG, "onEmvFinished(),交易失败");
                intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                mainActivity.startActivity(intent);
            }
            // finish() comes after startActivity, so the result screen is already requested when
            // this activity closes.
            mainActivity.finish();
            mainActivity.processingUnLock();
        }
    }

    /**
     * 请求交易确认
     */
    @Override
    public void onRequestTransferConfirm(EmvTransController arg0, EmvTransInfo arg1) throws Exception {
        // Handled like onRequestPinEntry: a confirmation request cancels the EMV transaction.
        Log.i(TAG, "onRequestTransferConfirm()........");
        mainActivity.appendInteractiveInfoAndShow("错误的事件返回，不可能要求交易确认！", 1);
        arg0.cancelEmv();
        TradeMainActivity.isTrading = false;
    }

    /**
     * 异常通知
     */
    @Override
    public void
    onError(EmvTransController arg0, Exception arg1) {
        // Reports a failed chip transaction. Only the exact message "device invoke timeout!7" is
        // shown as a timeout, and it opens no result screen. Every other error shows "撤销失败" plus
        // promptInformation, e.g. "撤销失败，您取消了密码输入" after a cancelled PIN, and opens the failure
        // screen. Both cases then unlock, clear isTrading and stop the timer.
        Log.e(TAG, "onError(EmvTransController arg0, Exception arg1)");
        Log.e(TAG, "onError(),arg1.getMessage() == " + arg1.getMessage());
        if (mainActivity != null) {
            if ("device invoke timeout!7".equals(arg1.getMessage())) {
                mainActivity.appendInteractiveInfoAndShow("操作超时，交易失败", 1);
            } else {
                mainActivity.appendInteractiveInfoAndShow("撤销失败" + promptInformation, 1);
                intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                mainActivity.startActivity(intent);
            }
            mainActivity.processingUnLock();
            TradeMainActivity.isTrading = false;
            if (mainActivity.timeCount != null) {
                mainActivity.timeCount.cancel();// 计数器
            }
            if (mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()) {
                mainActivity.countdownDialog.dismiss();
            }
        }
    }

    /**
     * 启动磁条卡撤销
     */
    public void startSwipTransfer() {
        // Swipe-only entry point. On a worker thread it prompts for a swipe with a 30-second
        // limit, and on a result it continues in startSwipTransfer(SwipResult, BigDecimal) on that
        // same thread.
        Log.e(TAG, "startSwipTransfer()");
        promptInformation = "";
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    BigDecimal amt = ((PosApplication) mainActivity.getApplication()).getAmt();
                    // "#.00" drops a zero integer part, so 0.5 shows as ".50" while 12 shows as
                    // "12.00".
                    DecimalFormat df = new DecimalFormat("#.00");
                    mainActivity.appendInteractiveInfoAndShow("输入金额为:" + df.format(amt).toString() + "<br>请刷卡...", 0);
                    connected_device.getController().clearScreen();
                    try {
                        // Blocks for up to 30000 ms. A null result only clears the device screen
                        // and shows a message.
                        swipRslt = connected_device.getController().swipCard("输入金额为:" + df.format(amt).toString() + "\n请刷卡", 30000, TimeUnit.MILLISECONDS);
                        if (swipRslt != null) {
                            startSwipTransfer(swipRslt, amt);
                        } else {
                            connected_device.getController().clearScreen();
                            mainActivity.appendInteractiveInfoAndShow("刷卡撤销", 0);
                        }
                    } catch (Exception e) {
                        // A timeout only reports and unlocks, and a device runtime error offers a
                        // retry dialog. Any other exception type is caught here without a message.
                        if (e instanceof ProcessTimeoutException) {
                            mainActivity.appendInteractiveInfoAndShow("swipe failed:超时！", 1);
                            mainActivity.processingUnLock();
                        } else if (e instanceof DeviceRTException) {
                            mainActivity.appendInteractiveInfoAndShow("swipe failed:交易失败", 1);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                            builder.setTitle("swipe failed:").setMessage("是否重新刷卡或插卡?");
                            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                    // The retry runs on a new thread because reDoSwipeCard blocks
                                    // waiting for the card, while this click handler runs on the
                                    // UI thread.
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            message_dialog.dismiss();
                                            reDoSwipeCard();//重新刷卡
                                        }
                                    }).start();

                                }
                            });
                            // Declining only closes the dialog and unlocks; isTrading is not
                            // changed here.
                            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    message_dialog.dismiss();
                                    mainActivity.processingUnLock();
                                }
                            });
                            if (mainActivity != null) {
                                // The dialog has to be built and shown on the UI thread, but this
                                // code runs on the worker thread.
                                mainActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mainActivity != null) {
                                            message_dialog = builder.create();
                                            message_dialog.setCancelable(false);//不可取消
                                            message_dialog.setCanceledOnTouchOutside(false);//不管是否处理，都不会消失
                                            message_dialog.show();

                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    // The outer catch covers failures outside the swipe call, such as the amount
                    // formatting or clearScreen. The finally block unlocks in every case, so after
                    // a timeout the unlock runs twice.
                    mainActivity.appendInteractiveInfoAndShow("交易处理异常", 1);
                    TradeMainActivity.isTrading = false;
                    Log.e(TAG, "startSwipTransfer(),e == " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    mainActivity.processingUnLock();
                }
            }
        }).start();
    }

    /**
     * 启动磁条卡撤销
     *
     * @param swipRslt
     * @param amt
     */
    public void startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt) {
        // Runs the stripe reversal for a swipe result. It identifies the original the same two
        // ways as the chip path and then calls sendMessageDataSwipTrade. Because that method
        // starts its own thread, the unlock in the finally block here runs as soon as the thread
        // or the selection dialog has been started.
        Log.e(TAG, "startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt)");
        promptInformation = "";
        posApp.setOperType(0);
        try {
            connected_device.getController().clearScreen();
            // A null result only clears the screen and shows a message; the finally block still
            // unlocks.
            if (swipRslt == null) {
                connected_device.getController().clearScreen();
                mainActivity.appendInteractiveInfoAndShow("刷卡撤销", 2);
                return;
            } else {
                //非交易明细选择交易撤销
                if ("0.00".equals(TradeMainActivity.amount)) {
                    // Queries by the stripe's account number. Label building, the selection dialog
                    // and the empty-result dialog match onRequestOnline, except that the empty
                    // case cancels nothing and leaves isTrading unchanged.
                    final Map<String, Map<String, String>> tranInfoMap = posApp.tradeListQuery(PosApplication.userName, PosApplication.phoneNumber, PosApplication.password, swipRslt.getAccount().getAcctNo());
                    if (tranInfoMap.size() > 0) {
                        final String tradeNos[] = new String[tranInfoMap.size()];
                        for (int i = 0; i < tranInfoMap.keySet().size(); i++) {
                            tradeNos[i] = tranInfoMap.keySet().toArray()[i].toString() + "，金额：" + tranInfoMap.get(tranInfoMap.keySet().toArray()[i]).get("transAmount");
                        }
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setTitle("请选择要撤销的交易");
                        builder.setSingleChoiceItems(tradeNos, 0, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                selectedIndex = which;
                                mainActivity.appendInteractiveInfoAndShow(tranInfoMap.get(tranInfoMap.keySet().toArray()[which]).get("transAmount"), 4);
                                tranInfo = tranInfoMap.get(tradeNos[selectedIndex].split("，")[0]);
                                selectedIndex = -1;
                                oriPosNo = tranInfo.get("posNo");
                                oriBatchNO = tranInfo.get("batchNo");
                                tradeNo = tranInfo.get("tradeNo");
                                transAmount = tranInfo.get("transAmount");
                                oriAutoCode = tranInfo.get("autoCode");
                                merchantNo = tranInfo.get("merNo");
                                merchantTerNo = tranInfo.get("terNo");
                                // Runs on the UI thread; sendMessageDataSwipTrade moves PIN entry
                                // and the host exchange to a worker thread.
                                sendMessageDataSwipTrade(swipRslt);
                            }
                        });
                        if (mainActivity != null) {
                            mainActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        //窗口已失效时显示对话框会抛出BadTokenException
                                        builder.create().show();
                                        mainActivity.appendInteractiveInfoAndShow("请选择要撤销的交易", 2);
                                    } catch (WindowManager.BadTokenException e) {
                                        System.out.println(e.getMessage());
                                    }
                                }
                            });
                        }
                    } else {
                        mainActivity.appendInteractiveInfoAndShow("没有查询到可以撤销的交易", 0);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setTitle("撤销失败").setMessage("没有查询到可以撤销的交易.");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                message_dialog.dismiss();
                                mainActivity.finish();
                            }
                        });
                        if (mainActivity != null) {
                            mainActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (mainActivity != null) {
                                        message_dialog = builder.create();
                                        message_dialog.setCancelable(false);//不可取消
                                        message_dialog.setCanceledOnTouchOutside(false);// 不管是否点击，都不会消失
                                        message_dialog.show();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // The void started from the details screen, so the original's data is copied
                    // from that screen's static fields.
                    oriPosNo = TransactionDetailsActivity.posNo;
                    oriBatchNO = TransactionDetailsActivity.batchNo;
                    tradeNo = TransactionDetailsActivity.tradeNo;
                    transAmount = TransactionDetailsActivity.tradeAmount;
                    oriAutoCode = TransactionDetailsActivity.authNo;
                    merchantNo = TransactionDetailsActivity.merchantNo;
                    merchantTerNo = TransactionDetailsActivity.terNo;
                    sendMessageDataSwipTrade(swipRslt);
                }
            }
        } catch (Exception e) {
            // Any exception here clears isTrading, reports the failure, and stops the timer and
            // countdown dialog when they exist.
            TradeMainActivity.isTrading = false;
            Log.e(TAG, "startSwipTransfer(),e == " + e.getMessage());
            if (mainActivity != null) {
                mainActivity.appendInteractiveInfoAndShow("交易处理异常", 1);
                if (mainActivity.timeCount != null) {
                    mainActivity.timeCount.cancel();// 计数器
                }
                if (mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()) {
                    mainActivity.countdownDialog.dismiss();
                }
            }
            e.printStackTrace();
        } finally {
            if (mainActivity != null) {
                mainActivity.processingUnLock();
            }
        }
    }

    /**
     * 用于与服务器交互
     *
     * @param swipRslt
     */
    private void sendMessageDataSwipTrade(final SwipResult swipRslt) {
        // Stripe counterpart of sendMessageDataICCard. It always calls doPinInput, builds and MACs
        // the reversal message, sends it, and opens the success or failure screen from field 39
        // itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String encrypin = doPinInput(swipRslt, new BigDecimal(transAmount));
                    // A fixed value placed after the batch number in field 60.
                    String cardSN = "000501";
                    // Fresh six-digit counters are read from the device here, hiding the fields of
                    // the same names, and copied to TradeMainActivity's statics.
                    String posNo = ISOUtil.padleft(String.valueOf(connected_device.getController().getPOSNo()), 6, '0');
                    String batchNO = ISOUtil.padleft(String.valueOf(connected_device.getController().getPOSBatchNO()), 6, '0');
                    TradeMainActivity.posNo = posNo;
                    TradeMainActivity.batchNO = batchNO;
                    // Null means no PIN was obtained: the prompt was cancelled, there were no
                    // connection parameters, or the connection is the IM81 type. Only a message is
                    // shown, and the activity stays open.
                    if (encrypin != null) {
                        mainActivity.timeCount.start();// 开始计数
                        ISOMsg msg = new ISOMsg();
                        msg.setHeader(TransConst.header);// 域0:报文头
                        // 域1:位图
                        msg.setBitMap(TransConst.bitMap);
                        // 域0:域0:消息类型为"0200"
                        msg.set(0, new BCD("0200"));
                        // 域3:交易处理码 撤销
                        msg.set(3, new BCD("200000"));
                        // 域4:交易金额
                        msg.set(4, new BCD(ISOUtil.padleft(String.valueOf(new BigDecimal(transAmount).multiply(new BigDecimal(100)).intValue()),
                                12, '0')));
                        // 域11:终端流水号
                        msg.set(11, new BCD(posNo));
                        // 域22: 服务点输入方式码 磁条输入
                        if (!"0000000000000000".equals(encrypin)) {
                            // Fields 22, 26 and 52 follow the same comparison against the
                            // sixteen-character constant as in sendMessageDataICCard.
                            msg.set(22, new BCD("0210"));
                        } else {
                            msg.set(22, new BCD("0220"));
                        }
                        // 域25:服务点条件码
                        msg.set(25, new BCD("00"));
                        // 域26:服务点密码获取码
                        if (!"0000000000000000".equals(encrypin)) {
                            // After field 26, tracks 2 and 3 are read as text with "=" turned into
                            // "D" and every "F" removed, e.g. "1234=5678" becomes "1234D5678".
                            // Either track is left out when the swipe has none.
                            msg.set(26, new BCD("12"));
                        }
                        // 域35:二磁道
                        if (swipRslt.getSecondTrackData() != null)
                            msg.set(35, new LLBCD(new String(swipRslt.getSecondTrackData()).replace("=", "D").replace("F", "")));
                        // 域36:三磁道
                        if (swipRslt.getThirdTrackData() != null)
                            msg.set(36, new LLLBCD(new String(swipRslt.getThirdTrackData()).replace("=", "D").replace("F", "")));
                        // 域37:交易流水号
                        msg.set(37, new ASCII(tradeNo));
                        // 域38:原交易授权码
                        if (oriAutoCode != null && !"".equals(oriAutoCode)) {
                            msg.set(38, new ASCII(oriAutoCode));
                        }
                        // Logs the original authorisation code on every send, even when it is
                        // empty.
                        Log.e(TAG, "sendMessageDataSwipTrade(),oriAutoCode == " + oriAutoCode);
                        // 域41:特殊商户终端号
                        msg.set(41, new ASCII(merchantTerNo));
                        // 域42:特殊商户号
                        msg.set(42, new ASCII(merchantNo));
                        // 域49:交易货币代码
                        msg.set(49, new ASCII("156"));
                        // 域52:个人标识输入的数据
                        if (!"0000000000000000".equals(encrypin)) {
                            msg.set(52, new BINARY(encrypin));
                        }
                        // 域53:要求PIN码支持的语言信息
                        msg.set(53, new BCD("2600000000000000"));
                        // 域60:自定义域(批次号+cardSN+操作员号)
                        msg.set(60, new LLLVar("23" + batchNO + cardSN));
                        // 域61 自定义域:(流水号)
                        msg.set(61, new LLLVar(oriBatchNO + oriPosNo));//被撤销交易的批次号+流水号
                        // 域64:mac
                        // 先设置初始域，指导报文打包
                        msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));
                        // 生成64域MAC//
                        String msgPackString = ISOUtils.hexString(msg.pack());
                        // 截取参与MAC计算的报文数据
                        byte[] mac = connected_device.getController()
                                .caculateMac(MacAlgorithm.MAC_ECB,
                                        ISOUtils.hex2byte(msgPackString.substring(26, msgPackString.length() - 16)));
                        // The MAC is computed as in sendMessageDataICCard, excluding the first 26
                        // and last 16 hex characters.
                        msg.set(64, new BINARY(ISOUtils.hexString(mac)));
                        // 发送到前置
                        ISOMsg recMsg = ISO8583Utils.send(msg);
                        for (int i = 0; i < 64; i++) {
                            recMsg.get(i);// Field i is optional
                        }
                        ((PosApplication) mainActivity.getApplication()).setMsg(recMsg);
                        ((PosApplication) mainActivity.getApplication()).setOperType(0);// 设置执行是撤销操作还是消费|预授权完成操作

                        // "00" opens the success screen with the reversal-success label. Any other
                        // code sets reasonMessage from the dictionary, as in the chip path, and
                        // opens the failure screen.
                        if ("00".equals(recMsg.get(39).getFiledValue())) {
                            Log.e(TAG, "startSwipTransfer(),跳转到支付成功界面");
                            intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeOrderActivity");
                            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            intent.putExtra("tradeType", mainActivity.getResources().getString(R.string.revocation_success));
                            mainActivity.startActivity(intent);
                        } else {
                            if (!"00".equals(recMsg.get(39).getFiledValue())) {// 域39返回码
                                PosApplication.reasonMessage = recMsg.get(39).getFiledValue();
                                for (Iterator<?> it = MainMenuActivity.dictionaryData.keySet().iterator(); it.hasNext(); ) {
                                    Object key = it.next();
                                    if (key.equals(recMsg.get(39).getFiledValue())) {
                                        if (MainMenuActivity.dictionaryData.get(key) != null) {
                                            PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
                                        } else {
                                            PosApplication.reasonMessage = (String) key;
                                        }
                                    }
                                }
                            }
                            intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
                            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            mainActivity.startActivity(intent);
                        }
                        // The activity closes after either screen is requested. It stays open only
                        // on the no-PIN branch or after an exception.
                        mainActivity.finish();
                    } else {
                        mainActivity.appendInteractiveInfoAndShow("撤销失败，您取消了输入密码", 2);
                    }
                } catch (Exception e) {
                    // Failures clear isTrading, stop the timer and show "撤销失败". There is no EMV
                    // transaction to cancel on this path.
                    e.printStackTrace();
                    TradeMainActivity.isTrading = false;
                    if (mainActivity != null) {
                        if (mainActivity.timeCount != null) {
                            mainActivity.timeCount.cancel();// 计数器
                        }
                        mainActivity.appendInteractiveInfoAndShow("撤销失败", 1);
                    }
                }
            }
        }).start();
    }

    /**
     * 输入密码
     *
     * @param acctHash 磁道帐号.
     * @param amt      交易金额.
     * @param swipRslt 刷卡结果
     * @param listener 异步监听.
     * @throws Exception 密码输入过程中的异常
     */
    private PinInputEvent inputPwd(String acctHash, BigDecimal amt, SwipResult swipRslt, DeviceEventListener<PinInputEvent> listener)
            throws Exception {
        // 界面提示用户输入密码
        Log.e(TAG, "inputPwd()");
        // "0.00" keeps a leading zero, so 0.5 shows as "0.50" on the device prompt, unlike the
        // "#.00" format used for the swipe prompt.
        DecimalFormat df = new DecimalFormat("0.00");
        String msg = "撤销金额为:" + df.format(amt) + "\n请输入密码:";
        mainActivity.appendInteractiveInfoAndShow("请输入密码", 2);
        // Without a listener, the device call blocks and returns the event. With one, it returns
        // at once and this method returns null. doPinInput always passes null, so it gets the
        // blocking form.
        if (null == listener) {
            PinInputEvent event = connected_device.getController().startPininput(acctHash, 6, msg);
            return event;
        } else {
            connected_device.getController().startPininput(acctHash, 6, msg, listener);
            return null;
        }
    }

    /**
     * 输入密码
     *
     * @param swipRslt
     * @param amt
     * @return 加密后的密码，取消或无法输入时为null
     * @throws Exception
     */
    public String doPinInput(SwipResult swipRslt, BigDecimal amt) throws Exception {
        String encrypin = null;
        Log.e(TAG, "doPinInput()");
        // Without connection parameters the PIN step cannot start, so a message is shown and null
        // is returned.
        DeviceConnParams connParams = connected_device.getController().getDeviceConnParams();
        if (null == connParams) {
            mainActivity.appendInteractiveInfoAndShow("无法获得设备连接方式!密码输入停止!", 1);
            return null;
        }

        // For IM81CONNECTOR_V100 connections no prompt is made and encrypin stays null, which
        // callers handle like a cancelled PIN.
        if (DeviceConnType.IM81CONNECTOR_V100 != connParams.getConnectType()) {
            PinInputEvent event = inputPwd(swipRslt.getAccount().getAcctHashId(), amt, swipRslt, null);
            Log.e(TAG, "doPinInput(),提示输入密码");
            // A null event counts as cancellation. The note stored in promptInformation is later
            // appended to the failure text by onError.
            if (event == null) {
                promptInformation = "，您取消了密码输入";
                mainActivity.appendInteractiveInfoAndShow("密码输入撤销", 2);
                return encrypin;
            } else {
                promptInformation = "";
                // The encrypted PIN bytes are returned as a hex string, which the send methods put
                // in field 52.
                encrypin = ISOUtil.hexString(event.getEncrypPin());
            }
        }
        return encrypin;
    }

    /**
     * 重新刷卡或者插卡
     */
    private void reDoSwipeCard() {
        // Retries after a failed swipe or insert and is run from a worker thread. It locks
        // processing first. On a result, startSwipTransfer(SwipResult, BigDecimal) continues and
        // unlocks in its finally block, and a timeout reports and unlocks. A device error offers
        // the retry dialog again, so retries can repeat any number of times.
        Log.e(TAG, "reDoSwipeCard()");
        mainActivity.processingLock();
        Log.e(TAG, "reDoSwipeCard(),mainActivity.processingLock();");
        BigDecimal amt = ((PosApplication) mainActivity.getApplication()).getAmt();
        DecimalFormat df = new DecimalFormat("#.00");
        connected_device.getController().clearScreen();
        try {
            swipRslt = connected_device
                    .getController()
                    .swipCard("交易金额:" + df.format(amt).toString() + "\n请刷卡或者插入IC卡", 30000,
                            TimeUnit.MILLISECONDS);
            // A null result only clears the device screen.
            if (swipRslt == null) {
                connected_device.getController().clearScreen();
            } else {
                startSwipTransfer(swipRslt, amt);
                Log.e(TAG, "reDoSwipeCard(),输入密码");
            }
        } catch (Exception e3) {
            if (e3 instanceof ProcessTimeoutException) {
                mainActivity.appendInteractiveInfoAndShow("刷卡失败:超时！", 1);
                mainActivity.processingUnLock();
            } else if (e3 instanceof DeviceRTException) {
                // The device's exception message is appended to the failure text; other exception
                // types are caught without any report.
                mainActivity.appendInteractiveInfoAndShow("刷卡失败，注意：IC卡只能插卡:" + e3.getMessage(), 1);
                final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle("刷卡失败或者插卡失败:").setMessage("是否重新刷卡或插卡?");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                message_dialog.dismiss();
                                reDoSwipeCard();//重新刷卡
                            }
                        }).start();

                    }
                });
                builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        message_dialog.dismiss();
                        mainActivity.processingUnLock();
                    }
                });
                if (mainActivity != null) {
                    mainActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mainActivity != null) {
                                message_dialog = builder.create();
                                message_dialog.setCancelable(false);//不可取消
                                message_dialog.setCanceledOnTouchOutside(false);//不管是否处理，都不会消失
                                message_dialog.show();
                            }
                        }
                    });
                }
                mainActivity.appendInteractiveInfoAndShow("刷卡交易失败", 1);
            }
        }
    }

    /**
     * The user cancelled opening the card reader. isTrading is cleared and the activity is
     * finished, and the message and unlock calls still go to that finishing activity.
     */
    @Override
    public void onOpenCardreaderCanceled() {
        Log.e(TAG, "onOpenCardreaderCanceled()");
        TradeMainActivity.isTrading = false;
        mainActivity.finish();
        mainActivity.appendInteractiveInfoAndShow("用户撤销刷卡操作！", 2);
        mainActivity.processingUnLock();
    }

    @Override
    public void onSwipMagneticCard(SwipResult swipRslt) {

    }

    @Override
    public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt) {
        // The reader supplies a swipe with an amount, which goes straight to the stripe reversal
        // on the caller's thread; PIN entry and sending still move to a worker thread in
        // sendMessageDataSwipTrade.
        Log.e(TAG, "onSwipMagneticCard()");
        startSwipTransfer(swipRslt, amt);
    }

    @Override
    public void onQpbocFinished(EmvTransInfo arg0) {
        // Only unlocks processing; no result screen is opened and isTrading is unchanged.
        mainActivity.processingUnLock();
    }

}
