/*
 * Implements DeviceController over one Device. initMe3xDeviceController stores the driver name and
 * connection parameters that connect then opens the device with. Each card, key, MAC and PIN call
 * goes through device(), which throws DeviceRTException before connect or after disConnect.
 * startTransfer waits for a card and reads it: a chip card becomes an EmvSession passed to the
 * listener's onRequestOnline, and any other card is read as magnetic tracks. Every failure in
 * startTransfer goes to onError. The terminal and batch numbers come from PosApplication, not from
 * the device.
 */
package com.android.hst.resources;

import android.app.Activity;
import android.content.Context;

import com.android.hst.activity.PosApplication;
import com.android.hst.controller.DeviceController;
import com.android.hst.controller.ME11DeviceControllerImpl.EmvSession;
import com.android.hst.ndl.TransferListener;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * ME30（蓝牙）驱动：按驱动名和蓝牙连接参数初始化，交出操作读卡器的 DeviceController。
 */
public class Me3xDeviceDriver implements DeviceController {

    private final Context context;
    private String driverName;
    private DeviceConnParams connParams;
    private Device device;

    public Me3xDeviceDriver(Context context) {
        this.context = context;
    }

    /**
     * Returns this so connect can follow directly; connect uses whatever was stored here, so this
     * call comes first.
     */
    public DeviceController initMe3xDeviceController(String driverName, DeviceConnParams connParams) {
        this.driverName = driverName;
        this.connParams = connParams;
        return this;
    }

    /**
     * The one guard for every operation that needs the reader; it turns a missing connection into
     * DeviceRTException rather than a NullPointerException.
     */
    private Device device() {
        if (device == null) {
            throw new DeviceRTException("device not connected");
        }
        return device;
    }

    @Override
    public void connect() {
        device = Device.connect(driverName, connParams);
    }

    @Override
    public boolean isConnected() {
        // Needs both a device and its own liveness check, so a dropped link reads as disconnected
        // even before disConnect.
        return device != null && device.isAlive();
    }

    @Override
    public void disConnect() {
        // Once device is null, further calls do nothing.
        if (device != null) {
            device.disconnect();
            device = null;
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        // Returns null rather than throwing when not connected, unlike the calls that go through
        // device().
        return device == null ? null : device.getDeviceInfo();
    }

    @Override
    public int getPOSNo() {
        // Comes from the application, so it is available even while the reader is disconnected.
        return PosApplication.getPOSNo();
    }

    @Override
    public int getPOSBatchNO() {
        return PosApplication.getPOSBatchNO();
    }

    @Override
    public void callBuzzer() {
        // The reader beeps; nothing comes back.
    }

    @Override
    public void addPubKey(String tlvHex) {
        // Public keys and AIDs both go to addEmvParameter as TLV hex.
        device().addEmvParameter(tlvHex);
    }

    @Override
    public void addAid(String tlvHex) {
        device().addEmvParameter(tlvHex);
    }

    @Override
    public void updateWorkingKey(WorkingKeyType type, byte[] key, byte[] checkValue) {
        device().loadWorkingKey(type, key, checkValue);
    }

    @Override
    public void startTransfer(Activity owner, OpenCardType[] types, String prompt, BigDecimal amount, long timeout,
            TimeUnit unit, CardRule rule, TransferListener listener, Context context) {
        // The fallback and retry swipes of the listeners read the amount back from the application.
        ((PosApplication) this.context.getApplicationContext()).setAmt(amount);
        // Declared outside the try so that onError gets the session if the failure came after the
        // chip was read, and null otherwise.
        EmvSession session = null;
        try {
            // unit.toMillis turns the timeout into milliseconds: 60 SECONDS becomes 60000. Any
            // card type other than ICCARD, including a swipe, is read as tracks.
            if (device().waitForCard(types, unit.toMillis(timeout)) == OpenCardType.ICCARD) {
                EmvTransInfo info = device().readChip(amount);
                session = new EmvSession(device(), info, listener);
                listener.onRequestOnline(session, info);
            } else {
                listener.onSwipMagneticCard(device().readTracks(), amount);
            }
        } catch (Exception e) {
            listener.onError(session, e);
        }
    }

    @Override
    public SwipResult getTrackText(int mode) {
        return device().readTracks();
    }

    @Override
    public byte[] caculateMac(MacAlgorithm algorithm, byte[] data) {
        return device().mac(data);
    }

    @Override
    public void clearScreen() {
        // The reader's display goes blank; nothing comes back.
    }

    @Override
    public SwipResult swipCard(String prompt, long timeout, TimeUnit unit) {
        // Waits for a swipe only, then reads the tracks.
        device().waitForCard(new OpenCardType[] { OpenCardType.SWIPER }, unit.toMillis(timeout));
        return device().readTracks();
    }

    @Override
    public DeviceConnParams getDeviceConnParams() {
        return connParams;
    }

    @Override
    public PinInputEvent startPininput(String acctHash, int maxLength, String prompt) {
        // Blocks until the device returns the PIN input, which is then wrapped in a PinInputEvent.
        return new PinInputEvent(device().inputPin(acctHash));
    }

    @Override
    public void startPininput(final String acctHash, final int maxLength, final String prompt,
            final DeviceEventListener<PinInputEvent> listener) {
        // Runs the blocking overload on a new thread and gives its result to the listener along
        // with the listener's own UI handler; if that call throws, the listener gets no event.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(startPininput(acctHash, maxLength, prompt), listener.getUIHandler());
            }
        }).start();
    }
}
