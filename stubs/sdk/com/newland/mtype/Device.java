// Stands in for the Newland SDK's reader (ME30/ME11): the card from reader.stub.Card, keys, PIN block, MAC from Keys.
package com.newland.mtype;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import reader.stub.Card;
import reader.stub.Keys;

public class Device {
    public static final String DRIVER_VERSION = "1.0";
    /** The text the reader reports when no card came before the timeout. */
    public static final String TIMEOUT_MESSAGE = "device invoke timeout!7";

    private final String driverName;
    private final List<String> emvParameters = new ArrayList<String>();
    private boolean alive = true;

    private Device(String driverName) {
        this.driverName = driverName;
    }

    /** Opens the reader the named driver reaches through params (a Bluetooth address or the audio port). */
    public static Device connect(String driverName, DeviceConnParams params) {
        if (params == null) {
            throw new DeviceRTException("no connection parameters for " + driverName);
        }
        return new Device(driverName);
    }

    public void disconnect() {
        alive = false;
    }

    public boolean isAlive() {
        return alive;
    }

    /** The reader's serial number: system property reader.sn, else the one the back-end replacement knows. */
    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(System.getProperty("reader.sn",
                driverName.endsWith("ME11Driver") ? "ME1100000003" : "ME3000000001"));
    }

    /**
     * The card presented in one of the open ways: a chip card is inserted, others are swiped. A reader whose card
     * doesn't answer reports the time-out at once.
     */
    public OpenCardType waitForCard(OpenCardType[] types, long timeoutMs) {
        Card card = Card.current();
        List<OpenCardType> open = Arrays.asList(types);
        if (card.answers()) {
            if (card.isIc() && open.contains(OpenCardType.ICCARD)) {
                return OpenCardType.ICCARD;
            }
            if (open.contains(OpenCardType.SWIPER)) {
                return OpenCardType.SWIPER;
            }
        }
        throw new ProcessTimeoutException(TIMEOUT_MESSAGE);
    }

    /** The presented card's stripe ('=' as the track-2 separator). */
    public SwipResult readTracks() {
        Card c = Card.current();
        return new SwipResult(c.pan(), c.track2().replace('D', '='), c.track3(), c.expiry(), c.serviceCode());
    }

    /** Reads the inserted chip card for a trade of amountYuan (null: no amount, as for a balance query). */
    public EmvTransInfo readChip(BigDecimal amountYuan) {
        Card c = Card.current();
        String fen = amountYuan == null ? "0"
                : amountYuan.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String expiry = c.expiry() == null ? null : c.expiry() + YearMonth.of(
                2000 + Integer.parseInt(c.expiry().substring(0, 2)),
                Integer.parseInt(c.expiry().substring(2, 4))).lengthOfMonth();
        String track2 = c.track2().length() % 2 == 0 ? c.track2() : c.track2() + "F";
        return new EmvTransInfo(c.pan(), fen, expiry, c.sequenceNo(), Keys.hex(track2), Keys.hex(c.icData()));
    }

    /** The card's answer to the host's: it completes the trade when the host approved it. */
    public boolean secondIssuance(SecondIssuanceRequest request) {
        return "00".equals(request.getAuthorisationResponseCode());
    }

    /** Keeps a CA public key or an AID parameter set (TLV hex) for the chip kernel. */
    public void addEmvParameter(String tlvHex) {
        emvParameters.add(tlvHex);
    }

    /** Loads a working key sent encrypted under the master key, checking it against its check value. */
    public void loadWorkingKey(WorkingKeyType type, byte[] key, byte[] checkValue) {
        if (!Keys.load(type == WorkingKeyType.MAC ? Keys.Kind.MAC : Keys.Kind.PIN, key, checkValue)) {
            throw new DeviceRTException("working key check value mismatch: " + type);
        }
    }

    /** The person types the card's PIN on the reader's keypad: the PIN block for pan. */
    public byte[] inputPin(String pan) {
        return pinBlock(Card.current().pin(), pan);
    }

    /** The PIN block of a PIN typed on the phone; all zeros for no PIN. */
    public byte[] pinBlock(String pin, String pan) {
        if (pin != null && !pin.isEmpty() && !Keys.loaded(Keys.Kind.PIN)) {
            throw new DeviceRTException("PIN key not loaded");
        }
        return Keys.pinBlock(pin, pan);
    }

    public byte[] mac(byte[] data) {
        if (!Keys.loaded(Keys.Kind.MAC)) {
            throw new DeviceRTException("MAC key not loaded");
        }
        return Keys.mac(data);
    }
}
