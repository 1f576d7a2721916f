package com.android.hst.controller;

import android.content.Context;

import com.android.hst.ndl.TransferListener;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.external.me11.ME11SwipResult;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * ME11（音频）设备控制器，由 ME11DeviceControllerImpl.getInstance() 取得。
 */
public interface ME11DeviceController {

    /** closeListener hears when the connection closes. */
    void init(Context context, String driverName, DeviceConnParams connParams,
            DeviceEventListener<ConnectionCloseEvent> closeListener);

    String getCurrentDriverVersion();

    void connect();

    void disConnect();

    /** null when no reader is connected. */
    DeviceInfo getDeviceInfo();

    /** 交易流水号 */
    int getPOSNo();

    /** 批次号 */
    int getPOSBatchNO();

    /** Loads a working key sent encrypted under the master key; throws DeviceRTException on a wrong check value. */
    void updateWorkingKey(WorkingKeyType type, byte[] key, byte[] checkValue);

    /**
     * Opens the card reader and waits for a card; the outcome goes to the listener: a chip card to onRequestOnline
     * (and, after its secondIssuance, onEmvFinished), a swiped card to onSwipMagneticCard(SwipResult, BigDecimal),
     * no card before the timeout or a failure to onError. Returns when that hand-off has run.
     */
    void startTransfer(OpenCardType[] types, BigDecimal amount, long timeout, TimeUnit unit,
            TransferListener listener);

    /** 8-byte MAC under the MAC key. */
    byte[] caculateMac(byte[] data);

    /** The 8-byte PIN block of a PIN typed on the phone, under the PIN key. */
    byte[] encrypt(WorkingKey key, String pin, String pan);

    /** Leaves the running trade: its chip session ends without a result. */
    void reset();

    /** Waits for a swipe and hands back the plain track data. */
    ME11SwipResult swipCardForPlain_me11(byte[] random, long timeout, TimeUnit unit);
}
