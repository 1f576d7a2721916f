package com.android.hst.controller;

import android.app.Activity;
import android.content.Context;

import com.android.hst.ndl.TransferListener;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * ME30（蓝牙）设备控制器，由 Me3xDeviceDriver.initMe3xDeviceController 取得。
 */
public interface DeviceController {

    void connect();

    boolean isConnected();

    void disConnect();

    /** null when no reader is connected. */
    DeviceInfo getDeviceInfo();

    /** 交易流水号 */
    int getPOSNo();

    /** 批次号 */
    int getPOSBatchNO();

    void callBuzzer();

    /** 添加IC卡公钥（TLV十六进制串） */
    void addPubKey(String tlvHex);

    /** 添加AID参数（TLV十六进制串） */
    void addAid(String tlvHex);

    /** Loads a working key sent encrypted under the master key; throws DeviceRTException on a wrong check value. */
    void updateWorkingKey(WorkingKeyType type, byte[] key, byte[] checkValue);

    /**
     * Opens the card reader and waits for a card; the outcome goes to the listener: a chip card to onRequestOnline
     * (and, after its secondIssuance, onEmvFinished), a swiped card to onSwipMagneticCard(SwipResult, BigDecimal),
     * no card before the timeout or a failure to onError. Returns when that hand-off has run.
     */
    void startTransfer(Activity owner, OpenCardType[] types, String prompt, BigDecimal amount, long timeout,
            TimeUnit unit, CardRule rule, TransferListener listener, Context context);

    /** The track data of the card in the reader. */
    SwipResult getTrackText(int mode);

    byte[] caculateMac(MacAlgorithm algorithm, byte[] data);

    void clearScreen();

    /** Waits for a swipe; ProcessTimeoutException when none comes in time. */
    SwipResult swipCard(String prompt, long timeout, TimeUnit unit);

    DeviceConnParams getDeviceConnParams();

    /** PIN entry on the reader's keypad; the event holds the 8-byte PIN block (all zeros: no PIN). */
    PinInputEvent startPininput(String acctHash, int maxLength, String prompt);

    /** The same, answered through the listener. */
    void startPininput(String acctHash, int maxLength, String prompt, DeviceEventListener<PinInputEvent> listener);
}
