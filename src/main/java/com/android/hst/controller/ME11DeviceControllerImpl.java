/*
 * Keeps one app-wide link to the ME11 audio reader and runs card trades on it. init stores the
 * driver name, connection parameters and close listener that connect() later uses, so init must
 * come before connect. Every device operation goes through device(), which throws
 * DeviceRTException until connect has set the device, and again after disConnect clears it.
 * startTransfer waits for a card and hands it to the TransferListener. A chip card gets an
 * EmvSession, which is kept in session so reset() can end it, and the host's answer later flows
 * back through that session's secondIssuance.
 */
package com.android.hst.controller;

import android.content.Context;

import com.android.hst.activity.PosApplication;
import com.android.hst.ndl.TransferListener;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.external.me11.ME11SwipResult;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * ME11（音频）设备控制器，整个应用共用一个。
 */
public class ME11DeviceControllerImpl implements ME11DeviceController {

    /**
     * Created lazily by getInstance, which is synchronized so two threads can't each build one.
     */
    private static ME11DeviceControllerImpl instance;

    private String driverName;
    private DeviceConnParams connParams;
    private DeviceEventListener<ConnectionCloseEvent> closeListener;
    private Device device;
    /**
     * The chip session of the latest startTransfer, or null; reset() cancels it.
     */
    private EmvSession session;

    private ME11DeviceControllerImpl() {
    }

    public static synchronized ME11DeviceController getInstance() {
        if (instance == null) {
            instance = new ME11DeviceControllerImpl();
        }
        return instance;
    }

    private Device device() {
        if (device == null) {
            throw new DeviceRTException("device not connected");
        }
        return device;
    }

    @Override
    public void init(Context context, String driverName, DeviceConnParams connParams,
            DeviceEventListener<ConnectionCloseEvent> closeListener) {
        this.driverName = driverName;
        this.connParams = connParams;
        this.closeListener = closeListener;
    }

    @Override
    public String getCurrentDriverVersion() {
        return Device.DRIVER_VERSION;
    }

    @Override
    public void connect() {
        // Uses the values stored by init, so before init both arguments are null.
        device = Device.connect(driverName, connParams);
    }

    @Override
    public void disConnect() {
        // Does nothing when not connected. The reference is cleared before the listener runs, so
        // device() already throws inside the listener.
        if (device != null) {
            device.disconnect();
            device = null;
            if (closeListener != null) {
                // The listener's own getUIHandler result is passed back to it as the handler
                // argument.
                closeListener.onEvent(new ConnectionCloseEvent(null), closeListener.getUIHandler());
            }
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return device == null ? null : device.getDeviceInfo();
    }

    @Override
    public int getPOSNo() {
        return PosApplication.getPOSNo();
    }

    @Override
    public int getPOSBatchNO() {
        return PosApplication.getPOSBatchNO();
    }

    @Override
    public void updateWorkingKey(WorkingKeyType type, byte[] key, byte[] checkValue) {
        device().loadWorkingKey(type, key, checkValue);
    }

    @Override
    public void startTransfer(OpenCardType[] types, BigDecimal amount, long timeout, TimeUnit unit,
            TransferListener listener) {
        // Cleared first so that a failure before any chip session exists reaches onError with a
        // null session, not with one left from an earlier trade.
        session = null;
        try {
            // Any card type other than ICCARD, including ACARD when requested, takes the track
            // path below. The timeout becomes milliseconds, e.g. 60 SECONDS gives 60000.
            if (device().waitForCard(types, unit.toMillis(timeout)) == OpenCardType.ICCARD) {
                session = new EmvSession(device(), device().readChip(amount), listener);
                // The session is itself the controller the listener answers through; this callback
                // runs on the caller's thread before startTransfer returns.
                listener.onRequestOnline(session, session.info);
            } else {
                listener.onSwipMagneticCard(device().readTracks(), amount);
            }
        } catch (Exception e) {
            // Catches failures from the wait, from the reads and from the listener callbacks
            // themselves.
            listener.onError(session, e);
        }
    }

    @Override
    public byte[] caculateMac(byte[] data) {
        return device().mac(data);
    }

    @Override
    public byte[] encrypt(WorkingKey key, String pin, String pan) {
        return device().pinBlock(pin, pan);
    }

    @Override
    public void reset() {
        if (session != null) {
            session.cancelEmv();
        }
    }

    @Override
    public ME11SwipResult swipCardForPlain_me11(byte[] random, long timeout, TimeUnit unit) {
        device().waitForCard(new OpenCardType[] { OpenCardType.SWIPER }, unit.toMillis(timeout));
        return new ME11SwipResult(device().readTracks());
    }

    /** 一次IC卡交易：secondIssuance 把主机应答交给卡片，卡片的决定回调 onEmvFinished。 */
    public static class EmvSession implements EmvTransController {
        private final Device device;
        private final EmvTransInfo info;
        private final TransferListener listener;
        /**
         * volatile so that a cancel made on one thread is seen by a secondIssuance running on
         * another.
         */
        private volatile boolean ended;

        public EmvSession(Device device, EmvTransInfo info, TransferListener listener) {
            this.device = device;
            this.info = info;
            this.listener = listener;
        }

        @Override
        public void cancelEmv() {
            ended = true;
        }

        @Override
        public void secondIssuance(SecondIssuanceRequest request) {
            // Once cancelled or already answered, later calls return without touching the card, so
            // onEmvFinished never follows a cancel.
            if (ended) {
                return;
            }
            ended = true;
            try {
                listener.onEmvFinished(device.secondIssuance(request), info);
            } catch (Exception e) {
                // The session stays ended after a failure, so a retry through this same session
                // does nothing.
                listener.onError(this, e);
            }
        }
    }
}
