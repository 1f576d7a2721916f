/*
 * Runs the reader controllers against the card stub and records, in a Recorder, which
 * TransferListener callbacks fire and in what order. Each test connects a controller and loads a
 * PIN working key and a MAC working key, each encrypted under the card's master key. It then
 * starts a transfer and either answers the online request through the EmvTransController it was
 * handed or reads the swipe result. The stub card comes from stubs/card.properties. present swaps
 * in a copy with one setting changed, and takeCardBack restores the default after every test so a
 * changed setting never reaches the next test.
 */
package com.android.hst.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.hst.activity.PosApplication;
import com.android.hst.ndl.TransferListener;
import com.android.hst.resources.Me3xDeviceDriver;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import reader.stub.Card;
import reader.stub.Keys;

/** The order in which the ME30 and ME11 controllers call the trade listener for each card a person presents. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PosApplication.class)
public class DeviceControllerTest {

    /**
     * Opening all three reader kinds lets the stub card, not the test, decide whether the trade
     * goes the swipe, contact-chip or contactless way.
     */
    private static final OpenCardType[] ALL = { OpenCardType.SWIPER, OpenCardType.ICCARD, OpenCardType.ACARD };
    /**
     * Clear working keys: connectedMe30 sends each one encrypted under the card's master key
     * together with its check value.
     */
    private static final byte[] PIN_KEY = Keys.hex("11223344556677888877665544332211");
    private static final byte[] MAC_KEY = Keys.hex("0102030405060708");

    @After
    public void takeCardBack() {
        // Passing null goes back to the default card for the next test.
        Card.use(null);
    }

    @Test
    public void chipCardGoesOnlineAndEndsWithTheHostsDecision() {
        // One connected controller serves both trades, so ending a trade must leave it ready for
        // the next one.
        DeviceController c = connectedMe30();
        // Only "00" is expected to end with finished:true, so "51" checks that any other host code
        // reports failure.
        for (String respCode : new String[] { "00", "51" }) {
            Recorder r = new Recorder();
            // The amount 12.50 reaches the EMV info as "1250", in minor units without the decimal
            // point.
            c.startTransfer(null, ALL, "", new BigDecimal("12.50"), 1, TimeUnit.SECONDS, CardRule.UN_ALLOW_LOWER, r,
                    null);
            assertEquals(Arrays.asList("online"), r.calls);
            assertEquals("1250", r.info.getAmountAuthorisedNumeric());
            // The trade stays at "online" until the host's answer is handed back here, and only
            // then does onEmvFinished fire.
            r.emv.secondIssuance(answer(respCode));
            assertEquals(Arrays.asList("online", "finished:" + "00".equals(respCode)), r.calls);
        }
    }

    @Test
    public void swipedCardTakesThePinOnTheReaderOrNone() throws IOException {
        DeviceController c = connectedMe30();
        // Once the card's chip data is emptied, the trade goes the magnetic path and fires only
        // the amount-carrying swipe callback.
        present("icData", "");
        Recorder r = new Recorder();
        BigDecimal amount = new BigDecimal("8.00");
        c.startTransfer(null, ALL, "", amount, 1, TimeUnit.SECONDS, CardRule.UN_ALLOW_LOWER, r, null);
        assertEquals(Arrays.asList("swipe"), r.calls);
        // The stub's track 2 uses 'D' as the separator, while the swipe result reports '='.
        assertEquals(Card.current().track2().replace('D', '='), new String(r.swip.getSecondTrackData()));
        // startTransfer also keeps the amount on the application object for later screens.
        assertEquals(amount, ((PosApplication) RuntimeEnvironment.getApplication()).getAmt());
        // The PIN is taken on the reader against the account's hash id, and the result must be a
        // nonzero 8-byte block.
        byte[] pinBlock = c.startPininput(r.swip.getAccount().getAcctHashId(), 6, "").getEncrypPin();
        assertEquals(8, pinBlock.length);
        assertFalse(Arrays.equals(new byte[8], pinBlock));

        // With the card's pin setting emptied, the same call returns eight zero bytes.
        present("pin", "");
        assertArrayEquals(new byte[8], c.startPininput(r.swip.getAccount().getAcctHashId(), 6, "").getEncrypPin());
    }

    @Test
    public void noCardBeforeTheTimeoutReportsTheReadersTimeout() throws IOException {
        DeviceController c = connectedMe30();
        // A card that never answers, with a 10 ms wait, must produce exactly one onError carrying
        // the reader's timeout message and no other callback.
        present("answers", "false");
        Recorder r = new Recorder();
        c.startTransfer(null, ALL, "", BigDecimal.ONE, 10, TimeUnit.MILLISECONDS, CardRule.UN_ALLOW_LOWER, r, null);
        assertEquals(Arrays.asList("error:device invoke timeout!7"), r.calls);
    }

    @Test
    public void me11ChipCardTakesThePhonePinAndResetDropsTheTrade() {
        ME11DeviceController c = ME11DeviceControllerImpl.getInstance();
        // The driver is named by class name and reached over the audio port.
        c.init(RuntimeEnvironment.getApplication(), "com.newland.me.ME11Driver", new AudioPortV100ConnParams(), null);
        c.connect();
        byte[] master = Keys.hex(Card.current().masterKey());
        c.updateWorkingKey(WorkingKeyType.PININPUT, Keys.tdes(master, PIN_KEY, true), Keys.checkValue(PIN_KEY));
        c.updateWorkingKey(WorkingKeyType.MAC, Keys.tdes(master, MAC_KEY, true), Keys.checkValue(MAC_KEY));

        Recorder r = new Recorder();
        // This overload takes no amount.
        c.startTransfer(ALL, null, 1, TimeUnit.SECONDS, r);
        assertEquals(Arrays.asList("online"), r.calls);
        // Both the PIN block and the MAC come back as 8 bytes, which needs the working keys loaded
        // above.
        assertEquals(8, c.encrypt(new WorkingKey(2), "123456", r.info.getCardNo()).length);
        assertEquals(8, c.caculateMac(new byte[30]).length);
        // After reset, a late host answer must not finish the dropped trade, so the call list
        // stays at "online".
        c.reset();
        r.emv.secondIssuance(answer("00"));
        assertEquals(Arrays.asList("online"), r.calls);

        r = new Recorder();
        // A fresh trade after the reset runs to the end normally.
        c.startTransfer(ALL, null, 1, TimeUnit.SECONDS, r);
        r.emv.secondIssuance(answer("00"));
        assertEquals(Arrays.asList("online", "finished:true"), r.calls);
        c.disConnect();
    }

    private static DeviceController connectedMe30() {
        // The Bluetooth address is only a connection parameter for the stubbed reader.
        DeviceController c = new Me3xDeviceDriver(RuntimeEnvironment.getApplication())
                .initMe3xDeviceController("com.newland.me.ME3xDriver", new BlueToothV100ConnParams("00:11:22:33:44:55"));
        c.connect();
        // The master key comes from the current card, so a test that presents another card must do
        // so before connecting.
        byte[] master = Keys.hex(Card.current().masterKey());
        c.updateWorkingKey(WorkingKeyType.PININPUT, Keys.tdes(master, PIN_KEY, true), Keys.checkValue(PIN_KEY));
        c.updateWorkingKey(WorkingKeyType.MAC, Keys.tdes(master, MAC_KEY, true), Keys.checkValue(MAC_KEY));
        return c;
    }

    /** Presents the card of stubs/card.properties with one setting changed. */
    private static void present(String key, String value) throws IOException {
        Properties p = new Properties();
        // The file is read again on each call, so each changed setting starts from the default
        // card.
        try (FileInputStream in = new FileInputStream("stubs/card.properties")) {
            p.load(in);
        }
        p.setProperty(key, value);
        Card.use(p);
    }

    private static SecondIssuanceRequest answer(String respCode) {
        SecondIssuanceRequest request = new SecondIssuanceRequest();
        request.setAuthorisationResponseCode(respCode);
        // Only the response code decides the outcome in these tests, so the authorisation code is
        // left empty.
        request.setAuthorisationCode("");
        return request;
    }

    /**
     * Every callback appends its own tag, so comparing the whole list also catches any callback
     * the test did not expect. The online callback keeps the controller and info so the test can
     * answer the host request, and the swipe callback keeps the result for the PIN step.
     */
    private static class Recorder implements TransferListener {
        final List<String> calls = new ArrayList<String>();
        EmvTransController emv;
        EmvTransInfo info;
        SwipResult swip;

        @Override
        public void onRequestOnline(EmvTransController controller, EmvTransInfo emvTransInfo) {
            calls.add("online");
            emv = controller;
            info = emvTransInfo;
        }

        @Override
        public void onEmvFinished(boolean isSuccess, EmvTransInfo emvTransInfo) {
            calls.add("finished:" + isSuccess);
        }

        @Override
        public void onError(EmvTransController controller, Exception exception) {
            // The exception message is recorded so a test can compare the reader's error text.
            calls.add("error:" + exception.getMessage());
        }

        @Override
        public void onSwipMagneticCard(SwipResult swipResult, BigDecimal amount) {
            calls.add("swipe");
            swip = swipResult;
        }

        @Override
        public void onSwipMagneticCard(SwipResult swipResult) {
            // This tag differs from "swipe" so a test can tell which swipe overload fired.
            calls.add("swipe1");
        }

        @Override
        public void onRequestPinEntry(EmvTransController controller, EmvTransInfo emvTransInfo) {
            calls.add("pinEntry");
        }

        @Override
        public void onRequestSelectApplication(EmvTransController controller, EmvTransInfo emvTransInfo) {
            calls.add("selectApplication");
        }

        @Override
        public void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo emvTransInfo) {
            calls.add("transferConfirm");
        }

        @Override
        public void onFallback(EmvTransInfo emvTransInfo) {
            calls.add("fallback");
        }

        @Override
        public void onQpbocFinished(EmvTransInfo emvTransInfo) {
            calls.add("qpboc");
        }

        @Override
        public void onOpenCardreaderCanceled() {
            calls.add("canceled");
        }
    }
}
