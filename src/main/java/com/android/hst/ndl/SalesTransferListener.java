/*
 * Runs a card sale on a connected card terminal. It takes EMV and swipe callbacks, asks for a PIN
 * on the device, builds an ISO 8583 "0200" request with a MAC computed by the device, sends it,
 * and moves the user to a success or failure screen. Chip cards go through onRequestOnline, which
 * passes the host reply to the EMV controller; onEmvFinished then turns the chip outcome into a
 * screen. Magnetic swipes and EMV fallback go through the two startSwipTransfer methods, which
 * choose the result screen themselves from field 39. Both paths share the static mainActivity, one
 * reused Intent, the promptInformation suffix and the cancel flag MainMenuActivity.isCancelTrade.
 * Handlers that end a transaction release the activity's processing lock, clear
 * TradeMainActivity.isTrading, or do both.
 */
package com.android.hst.ndl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.BINARY;
import com.android.hst.iso8583.ICDATA;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLBCD;
import com.android.hst.iso8583.LLLASCII;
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
import java.util.concurrent.TimeUnit;

import org.jpos.iso.ISOUtil;

public class SalesTransferListener implements TransferListener {

    private String TAG = "SalesTransferListener";

    // 界面上显示的交互信息字样
    private String promptInformation = "";

    /**
     * Supplies the controller used for swiping, PIN entry, counters, MAC and screen clearing. Each
     * use calls getController() again instead of keeping a reference.
     */
    private AbstractDevice connected_device;
    /**
     * One Intent is reused for every screen change. setClassName replaces the target each time,
     * but an extra added with putExtra stays on the object for later launches.
     */
    private Intent intent;

    /**
     * This field is static. Building a listener replaces the activity seen by every instance and
     * by the background threads started here.
     */
    public static TradeMainActivity mainActivity = null;
    /**
     * Holds the last card read by startSwipTransfer() or reDoSwipeCard(). The two-argument
     * startSwipTransfer has a parameter with the same name, which hides this field inside it.
     */
    private SwipResult swipRslt = null;
    /**
     * The retry dialog, created on the UI thread. Its button listeners dismiss it through this
     * field, so the field must be assigned before the dialog can be clicked.
     */
    private Dialog message_dialog;

    /**
     * Replaces the shared static activity as a side effect, so callbacks on older instances also
     * reach the new activity.
     */
    public SalesTransferListener(AbstractDevice connected_device, TradeMainActivity mainActivity) {
        this.connected_device = connected_device;
        SalesTransferListener.mainActivity = mainActivity;
        intent = new Intent();
        promptInformation = "";
    }

    /*
     * 交易降级
     */
    @Override
    public void onFallback(EmvTransInfo emvTransInfo) throws Exception {
        // startSwipTransfer() returns as soon as its thread starts, so processingUnLock below runs
        // while the swipe is still pending. The swipe thread also unlocks in its own finally
        // block.
        Log.w(TAG, "onFallback(EmvTransInfo arg0),交易降级");
        // 界面显示提示“交易降级”
        mainActivity.appendInteractiveInfoAndShow("交易降级", 2);
        // 开始刷磁交易
        startSwipTransfer();
        // 解除业务处理中状态
        mainActivity.processingUnLock();
    }

    /**
     * Nothing happens when the quick contactless flow finishes.
     */
    @Override
    public void onQpbocFinished(EmvTransInfo context) {
    }

    /*
     * 上送数据给服务端进行联机处理
     */
    @Override
    public void onRequestOnline(EmvTransController emvController, EmvTransInfo emvTransInfo) throws Exception {
        // The suffix is reset here so that only doPinInput in this call can set it to the
        // cancellation text.
        Log.e(TAG, "onRequestOnline()");
        promptInformation = "";

        // 判断用户是否取消交易，如果取消了交易则跳转到交易失败界面
        if (MainMenuActivity.isCancelTrade) {
            // A cancel seen at this point opens the failure screen and returns without calling
            // emvController.
            PosApplication.reasonMessage = "用户已取消交易";
            intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); // 将activity
            // 放到最前端
            mainActivity.startActivity(intent);

        } else {
            // A flag value of 1 skips the online request and only stores the track text on the
            // application. Any other value goes on to pack and send the sale.
            if (((PosApplication) mainActivity.getApplication()).getOpen_card_reader_flag() != 1) {
                // 获得磁道信息
                SwipResult swipResult = connected_device.getController().getTrackText(1);

                // 如果无需pin输入，则重置加密串
                String encrypin = "0000000000000000";

                // A flag value of 0 means the PIN is entered here. Any other value leaves encrypin
                // as the no-PIN block, so fields 26 and 52 are left out.
                if (((PosApplication) mainActivity.getApplication()).getIc_pinInput_flag() == 0) {
                    // 获得加密pin,需要金额参数
                    encrypin = doPinInput(swipResult,
                            (new BigDecimal(emvTransInfo.getAmountAuthorisedNumeric())).divide(new BigDecimal(100)));

                    // 输入密码的过程被技术取消就不再处理，结束本次交易流程
                    if (encrypin == null) {
                        // doPinInput returned null. That happens when the user cancelled, when the
                        // connection parameters are missing, or when the connector is
                        // IM81CONNECTOR_V100. The amount it received was the minor-unit string
                        // divided by 100 for display, e.g. "1234" became 12.34.
                        mainActivity.appendInteractiveInfoAndShow(
                                "交易失败，您取消了输入密码",
                                2);
                        // No online request is made, so the EMV trade is cancelled and processing
                        // unlocked.
                        emvController.cancelEmv();
                        mainActivity.processingUnLock();
                        return;
                    }
                }

                // 输入密码的过程没有被取消才组包发送
                if (!MainMenuActivity.isCancelTrade) {

                    // 获取pos流水号
                    int poss_no_int = connected_device.getController().getPOSNo();
                    // Left-pads the device counter to six digits, e.g. 42 becomes "000042". jPOS
                    // padleft throws if the number already has more than six digits.
                    String poss_no =  ISOUtil.padleft(String.valueOf(poss_no_int), 6, '0');

                    // 获取pos批次号
                    int batch_no_int = connected_device.getController().getPOSBatchNO();
                    String batch_no = ISOUtil.padleft(String.valueOf(batch_no_int), 6, '0');

                    // The padded sequence and batch numbers go into TradeMainActivity statics
                    // before the request is sent.
                    TradeMainActivity.posNo = poss_no;
                    TradeMainActivity.batchNO = batch_no;

                    // Starts the countdown. onError and onEmvFinished cancel it and hide
                    // countdownDialog.
                    mainActivity.timeCount.start();
                    ISOMsg packMsg = new ISOMsg();
                    // The header and bitmap come from TransConst. Fields set below must fit that
                    // bitmap layout.
                    packMsg.setHeader(TransConst.header);
                    packMsg.setBitMap(TransConst.bitMap);
                    // msg_type
                    packMsg.set(0, new BCD("0200"));
                    // Bit 2, Pan, 主账号
                    if (emvTransInfo.getCardNo() != null) {
                        // The card number is left out of the message when the EMV data has none.
                        packMsg.set(2, new LLBCD(emvTransInfo.getCardNo()));
                    }
                    // Bit 3, Pcode, 处理码
                    packMsg.set(3, new BCD("000000"));

                    // Bit 4, Amount, authorised
                    packMsg.set(4,
                            new BCD(ISOUtil.padleft(emvTransInfo.getAmountAuthorisedNumeric(), 12, '0')));

                    // Bit 11, Stan（系统跟踪标识，POS记录交易流水，自动累加，满6位归零）
                    packMsg.set(11, new BCD(poss_no));

                    // Bit 14, Expiry_date，Bit 23, app_PAN_seq(这两个字段一般同时上送)
                    if (emvTransInfo.getCardExpirationDate() != null) {
                        // Keeps the first four characters of the expiry date, e.g. "251231"
                        // becomes "2512".
                        packMsg.set(14, new BCD(ISOUtil.takeFirstN(emvTransInfo.getCardExpirationDate(), 4)));
                    }

                    // Bit 22, 服务点输入方式码， Chip card pin capab
                    if (!"0000000000000000".equals(encrypin)) {
                        // The entry mode depends only on whether a PIN block was captured. Any
                        // value other than the sixteen-zero no-PIN value selects the first code.
                        packMsg.set(22, new BCD("0510"));
                    } else {
                        packMsg.set(22, new BCD("0520"));
                    }

                    // Bit 23, app_PAN_seq(这两个字段一般同时上送)
                    if (emvTransInfo.getCardSequenceNumber() != null) {
                        // Pads the card sequence number to four digits, e.g. "1" becomes "0001".
                        packMsg.set(23, new BCD(ISOUtil.padleft(emvTransInfo.getCardSequenceNumber(), 4, '0')));
                    }

                    // Bit 25, 服务点条件码（服务点条件码, 如果刷卡则必须有值）, b
                    packMsg.set(25, new BCD("00"));

                    // Bit 26, PIN_capab：服务点PIN获取码，不空则必须填值
                    if (!"0000000000000000".equals(encrypin)) {
                        // Fields 26 and 52 are added together, and only when a PIN block was
                        // captured.
                        packMsg.set(26, new BCD("12"));
                    }

                    // Bit 35, Track2
                    if (emvTransInfo.getTrack_2_eqv_data() != null) {
                        // Converts the track 2 equivalent bytes to hex and removes every "F",
                        // which drops the trailing padding nibble.
                        packMsg.set(35, new LLBCD(
                                ISOUtils.hexString(emvTransInfo.getTrack_2_eqv_data()).replace("F", "")));
                    }

                    // Bit 41, 受卡机终端识别码,终端号
                    packMsg.set(41, new ASCII(PosApplication.terminalNo));

                    // Bit 42, 受卡机代码识别码, 商户号
                    packMsg.set(42, new ASCII(PosApplication.merNo));

                    // Bit 49, 交易货币代码
                    packMsg.set(49, new ASCII("156"));

                    // Bit 52, PIN_data:个人识别码密文
                    if (!"0000000000000000".equals(encrypin)) {
                        // The PIN block is the hex string returned by doPinInput, packed as
                        // binary.
                        packMsg.set(52, new BINARY(encrypin));
                    }

                    // Bit 53, Sec_cntl_inf(个人密码相关信息，会根据实际需要变化)
                    packMsg.set(53, new BCD("2600000000000000"));

                    // Bit 55, IC卡数据
                    if (emvTransInfo.setExternalInfoPackage(TransConst.L_55TAGS) != null) {
                        // setExternalInfoPackage is called twice with the same tag list. The first
                        // call tests for null, and the second packs the tag data into the hex
                        // carried by ICDATA.
                        String hex = ISOUtil.hexString(emvTransInfo.setExternalInfoPackage(
                                TransConst.L_55TAGS).pack());
                        packMsg.set(55, new ICDATA(hex));
                    }

                    // Bit 60, self_def_field(自定义域)
                    packMsg.set(60, new LLLVar("22" + batch_no + "000501"));

                    // Bit 63, Commn_info(通讯信息)
                    packMsg.set(63, new LLLASCII(PosApplication.field_63));

                    // A placeholder MAC gives the packed message its final layout, with field 64
                    // as the last eight bytes. The real MAC replaces it below.
                    packMsg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

                    String hexData = ISOUtils.hexString(packMsg.pack());
                    // The MAC input is the packed hex without its first 26 characters (13 bytes)
                    // and its last 16 (the placeholder). A 200-byte message gives 400 hex
                    // characters and a 358-character block.
                    String macBlock = hexData.substring(26, hexData.length() - 16);
                    byte[] mac_data = ISOUtils.hex2byte(macBlock);
                    // The device computes the MAC over that block with MAC_ECB. The result, as
                    // hex, overwrites the placeholder in field 64.
                    byte[] mac = connected_device.getController().caculateMac(
                            MacAlgorithm.MAC_ECB, mac_data);

                    packMsg.set(64, new BINARY(ISOUtils.hexString(mac)));

                    for (int i = 0; i < 64; i++) {
                        packMsg.get(i);
                    }

                    // Blocking network round trip on the thread that delivered this EMV callback.
                    ISOMsg resMsg = ISO8583Utils.send(packMsg);

                    ((PosApplication) mainActivity.getApplication()).setMsg(resMsg);

                    for (int i = 0; i < 64; i++) {
                        resMsg.get(i);
                    }

                    Log.e(TAG,
                            "onRequestOnline(),isoMsg.get(39).getFiledValue() == "
                                    + resMsg.get(39).getFiledValue());

                    // A code other than "00" becomes the failure reason. First the raw code is
                    // used; if dictionaryData has an equal key, its mapped text replaces it, or
                    // the key itself when the mapping is null. For example, "05" with no entry
                    // stays "05".
                    if (!"00".equals(resMsg.get(39).getFiledValue())) {
                        PosApplication.reasonMessage = resMsg.get(39).getFiledValue();
                        // Walks every key and compares with equals, instead of looking the code up
                        // directly.
                        Iterator iterator = MainMenuActivity.dictionaryData.keySet().iterator();
                        while (iterator.hasNext()) {
                            Object obj = iterator.next();

                            if (obj.equals(resMsg.get(39).getFiledValue())) {
                                if (MainMenuActivity.dictionaryData.get(obj) != null) {
                                    PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(obj);
                                    Log.e(TAG, "onRequestOnline(),PosApplication.reasonMessage 1 == " +
                                            PosApplication.reasonMessage);

                                } else {
                                    PosApplication.reasonMessage = (String) obj;
                                    Log.e(TAG, "onRequestOnline(),PosApplication.reasonMessage 2 == " +
                                            PosApplication.reasonMessage);
                                }
                            }
                        }
                    }

                    // 发卡行授权应答
                    SecondIssuanceRequest sir = new SecondIssuanceRequest();
                    // The reply goes to the EMV controller whatever the response code is. A
                    // missing field 38 is passed as an empty authorisation code.
                    sir.setAuthorisationResponseCode(resMsg.get(39).getFiledValue());
                    sir.setAuthorisationCode(resMsg.get(38) != null ? resMsg.get(38).getFiledValue() : "");
                    emvController.secondIssuance(sir);
                } else {
                    // A cancel noticed after PIN entry opens the failure screen, so the request is
                    // never packed or sent.
                    PosApplication.reasonMessage = "用户已取消交易";
                    intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); // 将activity
                    // 放到最前端
                    mainActivity.startActivity(intent);
                }
            } else {
                Log.e(TAG, "onRequestOnline...else {.....");
                // In this branch no request is sent and emvController is not called. The track
                // text is kept on the application for later use.
                SwipResult swipResult = connected_device.getController().getTrackText(1);
                ((PosApplication) mainActivity.getApplication()).setSwipResult(swipResult);
            }
        }
    }

    @Override
    public void onRequestPinEntry(EmvTransController emvTransController, EmvTransInfo emvTransInfo)
            throws Exception {
        // This sale takes the PIN itself in onRequestOnline, so a kernel PIN request is treated as
        // an error. The EMV flow is cancelled and isTrading cleared.
        Log.e(TAG, "onRequestPinEntry(),错误的事件返回，不可能要求密码输入！");
        mainActivity.appendInteractiveInfoAndShow("交易出错，不可能要求密码输入！", 1);
        emvTransController.cancelEmv();
        TradeMainActivity.isTrading = false;
    }

    @Override
    public void onRequestSelectApplication(EmvTransController emvTransController, EmvTransInfo emvTransInfo)
            throws Exception {
        // Application selection is treated as an error here. The EMV flow is cancelled and
        // isTrading cleared.
        Log.e(TAG, "onRequestSelectApplication(),错误的事件返回，不可能要求应用选择！");
        mainActivity.appendInteractiveInfoAndShow("交易出错，不可能要求应用选择！", 1);
        emvTransController.cancelEmv();
        TradeMainActivity.isTrading = false;
    }

    @Override
    public void onRequestTransferConfirm(EmvTransController emvTransController,
                                         EmvTransInfo emvTransInfo) throws Exception {
        // A transfer confirmation request is handled the same way: cancel EMV and clear isTrading.
        Log.w(TAG, "onRequestTransferConfirm(),错误的事件返回，不可能要求交易确认！");
        mainActivity.appendInteractiveInfoAndShow("交易出错，不可能要求交易确认！", 1);
        emvTransController.cancelEmv();
        TradeMainActivity.isTrading = false;
    }

    @Override
    public void onOpenCardreaderCanceled() {

        Log.w(TAG, "onOpenCardreaderCanceled()");
        TradeMainActivity.isTrading = false;
        // finish() only schedules the activity to close, so the message and the unlock below still
        // run on it.
        mainActivity.finish();

        // 界面显示提示：“用户撤销刷卡操作”
        mainActivity.appendInteractiveInfoAndShow("用户撤销刷卡操作！", 2);
        // 取消刷卡后解除处理状态
        mainActivity.processingUnLock();

    }

    /*
     * 刷卡交易
     */
    @Override
    public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt) {
        Log.e(TAG, "onSwipMagneticCard()");
        // Passes the card and amount straight to the worker that takes the PIN and sends the sale.
        startSwipTransfer(swipRslt, amt);
    }

    /*
     * 交易出错
     */
    @Override
    public void onError(EmvTransController controller,Exception exception) {
        Log.e(TAG, "onError(EmvTransController controller, Exception exception)，交易出错！");
        Log.e(TAG, "onError(),exception.getMessage() == " + exception.getMessage());

        if (mainActivity != null) {
            // Only this exact message text gets the timeout notice without a failure screen. Any
            // other message also opens TradeFailActivity.
            if ("device invoke timeout!7".equals(exception.getMessage())) {
                mainActivity.appendInteractiveInfoAndShow("操作超时，交易失败", 1);
            } else {
                mainActivity.appendInteractiveInfoAndShow("交易失败" + promptInformation, 1);

                intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); // 将activity 放到最前端
                mainActivity.startActivity(intent);
            }

            // The unlock and the isTrading reset run in both branches.
            mainActivity.processingUnLock();

            TradeMainActivity.isTrading = false;

            // 关闭倒计时
            if (mainActivity != null) {
                if (mainActivity.timeCount != null) {
                    // Stops the countdown started before sending and hides its dialog.
                    mainActivity.timeCount.cancel();
                    mainActivity.countdownDialog.dismiss();
                }
            }
        }
    }

    /**
     * 开始刷磁交易
     */
    public void startSwipTransfer() {
        // 为确保在后续出错时不会读到上次的异常提示信息，这里重置异常提示信息
        promptInformation = "";
        // Checks for a cancel before opening the reader. The swipe runs on a new thread because
        // swipCard waits for up to 30 seconds.
        if (MainMenuActivity.isCancelTrade) {
            PosApplication.reasonMessage = "用户已取消交易";
            intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); // 将activity
            // 放到最前端
            mainActivity.startActivity(intent);
        } else {
            (new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        // The amount comes from the application, not from a parameter. It is shown
                        // with two decimals, e.g. 12.5 shows as "12.50".
                        BigDecimal beDecimal = ((PosApplication) mainActivity.getApplication())
                                .getAmt();

                        DecimalFormat df = new DecimalFormat("0.00");

                        mainActivity.appendInteractiveInfoAndShow("输入金额为:"
                                + df.format(beDecimal).toString() + "<br>请刷卡...",
                                0);

                        connected_device.getController().clearScreen();

                        try {
                            // Waits up to 30000 ms. A null result is treated as the user
                            // cancelling the swipe.
                            swipRslt = connected_device.getController().swipCard(
                                    "输入金额为:" + df.format(beDecimal).toString() + "\n请刷卡",
                                    30000L, TimeUnit.MILLISECONDS);
                            if (swipRslt != null) {

                                // The amount is parsed again from its "0.00" text, so the worker
                                // gets exactly two decimals. That worker starts its own thread, so
                                // the cancel check below and this thread's finally run without
                                // waiting for it.
                                startSwipTransfer(swipRslt, new BigDecimal(df.format(beDecimal)));
                                if (MainMenuActivity.isCancelTrade) {
                                    PosApplication.reasonMessage = "用户已取消交易";
                                    intent.setClassName(mainActivity.getPackageName(),
                                            "com.android.hst.activity.TradeFailActivity");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); // 将activity
                                    // 放到最前端
                                    mainActivity.startActivity(intent);
                                }

                            } else {
                                // Clears the device screen and shows a cancel notice; the outer
                                // finally still releases the lock.
                                connected_device.getController().clearScreen();
                                mainActivity.appendInteractiveInfoAndShow("刷卡撤销",
                                        0);
                                // 刷卡撤销解除业务处理中状态
                                return;
                            }
                        } catch (Exception e) {
                            // A timeout reports the error and unlocks processing.
                            if (e instanceof ProcessTimeoutException) {// 刷卡超时
                                // 界面显示提示：“交易出现异常，刷卡超时！”
                                mainActivity.appendInteractiveInfoAndShow("交易出现异常，刷卡超时！",
                                        1);
                                mainActivity.processingUnLock();


                            } else if (e instanceof DeviceRTException) {
                                // 界面显示交易失败，提示原因
                                mainActivity.appendInteractiveInfoAndShow("交易失败，出现异常",
                                        1);

                                // A device error offers a retry dialog. "是" retries the swipe
                                // through reDoSwipeCard on a new thread; "否" only unlocks
                                // processing.
                                final AlertDialog.Builder builder = new AlertDialog.Builder(
                                        mainActivity);
                                builder.setTitle("swipe failed:").setMessage("是否重新刷卡或插卡?");
                                builder.setPositiveButton("是",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        message_dialog.dismiss(); // dialog消失
                                                        reDoSwipeCard();
                                                    }
                                                }).start();
                                            }
                                        });
                                builder.setNegativeButton("否",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                message_dialog.dismiss(); // dialog消失

                                                mainActivity.processingUnLock();
                                            }
                                        });

                                if (mainActivity != null) {

                                    // The dialog is built and shown on the UI thread because this
                                    // code runs on the swipe thread. Back and outside touches
                                    // cannot close it, so one of the two buttons must be pressed.
                                    mainActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            message_dialog = builder.create();
                                            message_dialog.setCancelable(false);
                                            message_dialog.setCanceledOnTouchOutside(false);
                                            message_dialog.show();

                                        }
                                    });
                                }
                            }
                            // Other exception types get no message here. Every case leaves through
                            // the outer finally, which calls processingUnLock.
                            return;
                        }
                    } catch (Exception e) {
                        // Reached by errors while reading the amount, showing the prompt or
                        // clearing the screen. The message includes promptInformation.
                        Log.e(TAG, "startSwipTransfer(),交易处理异常, e == " + e.getMessage());

                        // 界面显示：交易失败，提示原因
                        mainActivity.appendInteractiveInfoAndShow("交易失败" + promptInformation,
                                1);

                        TradeMainActivity.isTrading = false;
                        e.printStackTrace();
                    } finally {

                        // Runs after each outcome of this thread, including the early returns
                        // above.
                        mainActivity.processingUnLock();
                    }
                }
            })).start();
        }
    }

    /**
     * 开始刷磁交易
     *
     * @param swipRslt
     * @param amt
     */
    public void startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt) {
        // Takes the PIN, builds and MACs the request, sends it and opens the result screen, all on
        // a new thread.
        Log.e(TAG, "startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt)");
        // 为确保在后续出错时不会读到上次的异常提示信息，这里重置异常提示信息
        promptInformation = "";

        // First cancel check, made before any PIN entry.
        if (MainMenuActivity.isCancelTrade) {
            PosApplication.reasonMessage = "用户已取消交易";
            intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); // 将activity
            // 放到最前端
            mainActivity.startActivity(intent);

        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Clears the device screen before the PIN prompt appears.
                        connected_device.getController().clearScreen();
                        if (swipRslt != null) {

                            // A null result stops the worker; its finally still unlocks
                            // processing. The causes are the same as in onRequestOnline: a cancel,
                            // no connection parameters, or IM81CONNECTOR_V100.
                            String encrypin = doPinInput(swipRslt, amt);
                            if (encrypin == null) {
                                mainActivity.appendInteractiveInfoAndShow("交易失败，您取消了输入密码",
                                        2);
                                return;
                            }

                            // 获取pos流水号
                            int poss_no_int = connected_device.getController().getPOSNo();
                            String poss_no =  ISOUtil.padleft(String.valueOf(poss_no_int), 6, '0');

                            // 获取pos批次号
                            int batch_no_int = connected_device.getController().getPOSBatchNO();
                            String batch_no = ISOUtil.padleft(String.valueOf(batch_no_int), 6, '0');

                            TradeMainActivity.posNo = poss_no;
                            TradeMainActivity.batchNO = batch_no;

                            // Checks for a cancel again, because the user may cancel while the PIN
                            // pad is active.
                            if (MainMenuActivity.isCancelTrade) {
                                PosApplication.reasonMessage = "用户已取消交易";
                                intent.setClassName(mainActivity.getPackageName(),
                                        "com.android.hst.activity.TradeFailActivity");
                                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); // 将activity
                                // 放到最前端
                                mainActivity.startActivity(intent);
                            } else {

                                // Countdown started here is stopped in the catch block below or by
                                // onError.
                                mainActivity.timeCount.start();

                                ISOMsg packMsg = new ISOMsg();
                                packMsg.setHeader(TransConst.header);
                                packMsg.setBitMap(TransConst.bitMap);

                                // Bit 0, MsgTypeISO8583;
                                packMsg.set(0, new BCD("0200"));

                                // Bit 3, Pcode, 处理码
                                packMsg.set(3, new BCD("000000"));

                                // Bit 4, Amount, authorised
                                String factStr = String.valueOf((amt)
                                        .multiply(new BigDecimal(100)).intValue()); // 分单位
                                // The amount goes out in minor units: 12.34 times 100 gives 1234,
                                // padded to "000000001234". intValue drops any digits past two
                                // decimals.
                                packMsg.set(4,
                                        new BCD(ISOUtil.padleft(factStr, 12, '0')));

                                // Bit 11, Stan（系统跟踪标识，POS记录交易流水，自动累加，满6位归零）
                                packMsg.set(11, new BCD(poss_no));

                                // Bit 22, 服务点输入方式码， Chip card pin capab
                                if (!"0000000000000000".equals(encrypin)) {
                                    // The swipe path has its own pair of entry-mode codes. The
                                    // choice again depends only on whether a PIN block exists.
                                    packMsg.set(22,
                                            new BCD("0210"));
                                } else {
                                    packMsg.set(22,
                                            new BCD("0220"));
                                }

                                // Bit 25, 服务点条件码（服务点条件码, 如果刷卡则必须有值）
                                packMsg.set(25, new BCD("00"));

                                // Bit 26, PIN_capab：服务点PIN获取码，不空则必须填值
                                if (!"0000000000000000".equals(encrypin)) {
                                    packMsg.set(26, new BCD("12"));
                                }

                                // Bit 35, Track2
                                if (swipRslt.getSecondTrackData() != null) {
                                    // Uses the raw track 2 text: "=" becomes "D" and every "F" is
                                    // removed, e.g. "1234=5678" becomes "1234D5678".
                                    packMsg.set(35,
                                            new LLBCD(new String(swipRslt
                                                    .getSecondTrackData()).replace("=", "D")
                                                    .replace("F", "")));
                                }

                                // Bit 41, 受卡机终端识别码,终端号
                                packMsg.set(41, new ASCII(PosApplication.terminalNo));

                                // Bit 42, 受卡机代码识别码, 商户号
                                packMsg.set(42, new ASCII(PosApplication.merNo));

                                // Bit 49, 交易货币代码
                                packMsg.set(49, new ASCII("156"));

                                // Bit 52, PIN_data:个人识别码密文
                                if (!"0000000000000000".equals(encrypin)) {
                                    packMsg.set(52, new BINARY(encrypin));
                                }

                                // Bit 53, Sec_cntl_inf(个人密码相关信息，会根据实际需要变化)
                                packMsg.set(53, new BCD("2600000000000000"));

                                // Bit 60, self_def_field(自定义域)
                                packMsg.set(60, new LLLVar("22" + batch_no + "000501"));

                                // Bit 63, Commn_info(通讯信息)
                                packMsg.set(63, new LLLASCII(PosApplication.field_63));

                                // Same placeholder-then-MAC steps as the chip path, with the same
                                // 26 leading and 16 trailing hex characters left out.
                                packMsg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

                                // 计算mac，位置64
                                String hexData = ISOUtils.hexString(packMsg.pack());
                                String macBlock = hexData.substring(26,
                                        hexData.length() - 16);
                                byte[] mac_data = ISOUtils.hex2byte(macBlock);
                                byte[] mac = connected_device.getController().caculateMac(
                                        MacAlgorithm.MAC_ECB, mac_data);
                                packMsg.set(64, new BINARY(ISOUtils.hexString(mac)));

                                // Blocking send on this worker thread.
                                ISOMsg resMsg = ISO8583Utils.send(packMsg);

                                ((PosApplication) mainActivity.getApplication())
                                        .setMsg(resMsg);

                                for (int i = 0; i < 64; i++) {
                                    resMsg.get(i);
                                }

                                // Unlike the chip path, this path picks the result screen itself
                                // from field 39.
                                if ("00".equals(resMsg.get(39).getFiledValue())) {
                                    Log.e(TAG, "startSwipTransfer(),跳转到支付成功界面");
                                    intent.setClassName(mainActivity.getPackageName(),
                                            "com.android.hst.activity.TradeOrderActivity");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); // 将activity
                                    // 放到最前端

                                    intent.putExtra(
                                            "tradeType",
                                            mainActivity.getResources().getString(
                                                    R.string.successful_trade));

                                    // The tradeType extra stays on the shared intent after this
                                    // launch.
                                    mainActivity.startActivity(intent);
                                } else {
                                    // Same code-to-reason lookup as in onRequestOnline, without
                                    // logging.
                                    if (!"00".equals(resMsg.get(39).getFiledValue())) {
                                        PosApplication.reasonMessage = resMsg.get(39).getFiledValue();
                                        Iterator iterator = MainMenuActivity.dictionaryData.keySet().iterator();
                                        while (iterator.hasNext()) {
                                            Object obj = iterator.next();
                                            if (obj.equals(resMsg.get(39).getFiledValue())) {
                                                if (MainMenuActivity.dictionaryData.get(obj) != null) {
                                                    PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(obj);

                                                } else {
                                                    PosApplication.reasonMessage = (String) obj;
                                                }
                                            }

                                        }
                                    }

                                    Log.e(TAG, "startSwipTransfer(),跳转到支付失败界面");
                                    intent.setClassName(mainActivity.getPackageName(),
                                            "com.android.hst.activity.TradeFailActivity");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); // 将activity
                                    // 放到最前端
                                    mainActivity.startActivity(intent);
                                }

                                // 处理完逻辑，记得finish
                                mainActivity.finish();
                            }
                        } else {
                            // A null card clears the device screen and shows a cancel notice; the
                            // finally still unlocks processing.
                            connected_device.getController().clearScreen();
                            mainActivity.appendInteractiveInfoAndShow("刷卡撤销", 2);
                        }
                    } catch (Exception e) {
                        // Any failure in PIN entry, packing, MAC or sending ends here. The message
                        // carries promptInformation, and the countdown and its dialog are stopped
                        // when present.
                        Log.e(TAG,
                                "startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt)"
                                        + "," + "交易处理异常, e == " + e.getMessage());

                        TradeMainActivity.isTrading = false;
                        if (mainActivity != null) {
                            // 界面显示：交易失败，提示原因
                            mainActivity.appendInteractiveInfoAndShow(
                                    "交易失败" + promptInformation,
                                    1);

                            if (mainActivity.timeCount != null) {
                                mainActivity.timeCount.cancel();
                            }
                            if (mainActivity.countdownDialog != null) {
                                if (mainActivity.countdownDialog.isShowing()) {
                                    mainActivity.countdownDialog.dismiss();
                                }
                            }
                        }

                        e.printStackTrace();
                    } finally {
                        // Releases the lock after every outcome, including the early return on a
                        // null PIN.
                        mainActivity.processingUnLock();
                    }
                }
            })).start();
        }
    }

    /**
     * 输入密码，返回加密PIN的十六进制串；未输入密码时返回null
     *
     * @param swipRslt
     * @throws Exception
     */
    public String doPinInput(SwipResult swipRslt, BigDecimal amt) throws Exception {
        // Both callers read a null result as a cancelled PIN entry.
        Log.e(TAG, "doPinInput()");
        String encrypin = null;

        // IM81连接方式下不进行密码输入
        DeviceConnParams params = connected_device.getController().getDeviceConnParams();

        // Without connection parameters it cannot choose how to take the PIN, so it returns null.
        if (params == null) {
            mainActivity.appendInteractiveInfoAndShow(
                    "无法获得设备连接方式!密码输入停止!",
                    1);
            return encrypin;
        }

        // On IM81CONNECTOR_V100 no PIN is requested and encrypin stays null. Both callers handle
        // that as a cancellation, not as a no-PIN sale.
        if (DeviceConnType.IM81CONNECTOR_V100 != params.getConnectType()) {
            // Passes the swiped account's acctHashId to the PIN pad with the amount.
            PinInputEvent event = inputPwd(swipRslt.getAccount().getAcctHashId(), amt, swipRslt, null);
            // 输入密码的过程被技术取消就不再处理，结束本次交易流程
            if (event == null) {
                // Sets the suffix added to later failure and completion messages.
                promptInformation = "，您取消了交易！";
                mainActivity.appendInteractiveInfoAndShow("您取消了交易！",
                        2);

            } else {
                promptInformation = "";
                // Returns the encrypted PIN bytes as hex; eight bytes would give 16 characters.
                encrypin = ISOUtil.hexString(event.getEncrypPin());
            }
        }
        return encrypin;
    }

    /**
     * 在设备上输入密码
     *
     * @param acctHash       卡号 HASH值等
     * @param amt            BigDecimal格式的消费金额，用于PIN显示
     * @param swipRslt       刷卡数据体
     * @param dsele          EVENT回调
     * @return
     * @throws Exception
     */
    private PinInputEvent inputPwd(final String acctHash, BigDecimal amt, SwipResult swipRslt,
                                   DeviceEventListener<PinInputEvent> dsele) throws Exception {
        // Shows the PIN prompt on the screen, then starts PIN entry on the device with the amount
        // text.
        Log.e(TAG, "inputPwd()");
        DecimalFormat df = new DecimalFormat("0.00");
        PinInputEvent event;
        // The device text shows the amount with two decimals, e.g. 12.5 gives "消费金额为:12.50",
        // followed by the PIN prompt.
        String msg = "消费金额为:" + df.format(amt) + "\n请输入密码:";
        // 界面提示“请输入密码”
        mainActivity.appendInteractiveInfoAndShow("请输入密码", 2);

        if (dsele == null) { // 现在为同步调用
            // Synchronous: blocks until the device returns the PIN event. The 6 and the text are
            // passed through as given.
            event = connected_device.getController().startPininput(acctHash, 6, msg);
        } else {// 异步调用
            event = null;
            // Asynchronous: the event goes to dsele, and this method returns null.
            connected_device.getController().startPininput(acctHash, 6, msg, dsele);
        }
        return event;
    }

    /**
     * Retries a failed swipe on the thread started by a dialog button. It waits on swipCard like
     * startSwipTransfer() does, but without starting a thread of its own.
     */
    private void reDoSwipeCard() {
        Log.i(TAG, "reDoSwipeCard()");
        // Locks processing again for the retry. It is released on timeout, when the swipe is
        // cancelled, when the user declines another attempt, or when the sale that a swipe starts
        // ends.
        mainActivity.processingLock();

        BigDecimal beDecimal = ((PosApplication) mainActivity.getApplication()).getAmt();

        DecimalFormat df = new DecimalFormat("0.00");

        connected_device.getController().clearScreen();

        try {
            // Same 30000 ms limit. The device text also invites the user to insert a chip card.
            swipRslt = connected_device.getController().swipCard(
                    "交易金额:" + df.format(beDecimal).toString() + "\n请刷卡或者插入IC卡",
                    30000L, TimeUnit.MILLISECONDS);
            if (swipRslt != null) {

                // Starts the sale worker, which releases the lock in its finally.
                startSwipTransfer(swipRslt, new BigDecimal(df.format(beDecimal)));

            } else {

                connected_device.getController().clearScreen();
                // A null result counts as a cancelled swipe, so the lock taken above is released.
                mainActivity.processingUnLock();

            }
        } catch (Exception e) {
            if (e instanceof ProcessTimeoutException) {
                // 刷卡超时
                mainActivity.appendInteractiveInfoAndShow("刷卡失败:超时！",
                        1);
                // A timeout releases the lock taken at the start of this retry.
                mainActivity.processingUnLock();

            } else if (e instanceof DeviceRTException) {
                // 界面显示刷卡失败原因，并询问是否重新刷卡或插卡
                mainActivity.appendInteractiveInfoAndShow("刷卡失败，注意：IC卡只能插卡:" + e.getMessage(),
                        1);

                // Another device error shows the same kind of retry dialog. Retries can repeat
                // until the user picks "否" or another outcome ends them.
                final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle("刷卡失败或者插卡失败:").setMessage("是否重新刷卡或插卡?");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                message_dialog.dismiss();
                                reDoSwipeCard();
                            }
                        }).start();
                    }
                });
                builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        message_dialog.dismiss();
                        mainActivity.processingUnLock();

                    }
                });

                if (mainActivity != null) {

                    mainActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            message_dialog = builder.create();
                            message_dialog.setCancelable(false);
                            message_dialog.setCanceledOnTouchOutside(false);
                            message_dialog.show();

                        }
                    });
                    // This message is posted right after the dialog is queued for the UI thread.
                    mainActivity.appendInteractiveInfoAndShow("刷卡失败",
                            1);

                }
            }
            return;
        }
    }

    /*
     * 交易相关的处理流程结束
     */
    @Override
    public void onEmvFinished(boolean isSuccess, EmvTransInfo context) throws Exception {
        // Turns the chip outcome into a screen. It also stops the countdown when the activity is
        // present.
        Log.e(TAG, "onEmvFinished(),交易完成。");
        // The completion text carries promptInformation, which doPinInput set to either the
        // cancellation text or empty.
        if (mainActivity != null) {
            // 界面显示提示：“交易完成！”
            mainActivity.appendInteractiveInfoAndShow("交易完成！" + promptInformation,
                    1);

            // 界面进行的交易操作结束，隐藏计时器
            if (mainActivity.timeCount != null) {
                mainActivity.timeCount.cancel();
            }
            if (mainActivity.countdownDialog != null) {
                if (mainActivity.countdownDialog.isShowing()) {
                    mainActivity.countdownDialog.dismiss();
                }
            }
        }

        // 交易完成不同状态处理
        if (isSuccess) {
            Log.e(TAG, "onEmvFinished(),交易成功");

            // The success screen gets a tradeType extra taken from resources.
            intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeOrderActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); // 将activity
            // 放到最前端

            intent.putExtra("tradeType",
                    mainActivity.getResources().getString(R.string.successful_trade));

            mainActivity.startActivity(intent);

        } else {
            Log.e(TAG, "onEmvFinished(),交易失败");
            // The failure screen shows the reason already set in PosApplication.reasonMessage, if
            // one was set.
            intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); // 将activity
            // 放到最前端
            mainActivity.startActivity(intent);
        }

        // 交易处理完成。解除“处理中”状态
        mainActivity.processingUnLock();
        // The unlock runs before finish(), and finish() only schedules the activity to close.
        mainActivity.finish();
    }

    /**
     * This overload does nothing; swipes are handled by the overload that also receives the
     * amount.
     */
    @Override
    public void onSwipMagneticCard(SwipResult swipRslt) {
    }

}
