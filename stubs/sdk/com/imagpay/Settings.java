// Stand-in for the imixpay-BL reader SDK: the reader's settings.
package com.imagpay;

import com.imagpay.enums.PayCompany;

import reader.stub.Keys;

/**
 * Its serial number (-Dreader.sn, default MPOS000000000001), its key store (reader.stub.Keys) and chip reset.
 */
public class Settings {
    private final BluetoothHandler link;

    Settings(BluetoothHandler link) {
        this.link = link;
    }

    public String getSN() {
        return System.getProperty("reader.sn", "MPOS000000000001");
    }

    /**
     * keys: PIN key (32 hex) and its check value (8 hex), then MAC key (32 hex) and its check value (8 hex), all
     * under the master key. Once they are in, the reader waits for the card.
     */
    public boolean writeSignIn(PayCompany company, String keys) {
        boolean ok = Keys.load(Keys.Kind.PIN, Keys.hex(keys.substring(0, 32)), Keys.hex(keys.substring(32, 40)))
                && Keys.load(Keys.Kind.MAC, Keys.hex(keys.substring(40, 72)), Keys.hex(keys.substring(72, 80)));
        if (ok) {
            link.awaitCard();
        }
        return ok;
    }

    /** The answer to reset of the chip card in the slot (a minimal ATR), null when there is none. */
    public String icReset() {
        SwipeHandler h = link.handler();
        return h != null && h.card != null && h.card.isIc() ? "3b00" : null;
    }

    public String getMacBlock(PayCompany company, String hex) {
        return Keys.hex(Keys.mac(Keys.hex(hex)));
    }

    public String getEncryptedPIN(PayCompany company, String cardNo, String pin) {
        return Keys.hex(Keys.pinBlock(pin, cardNo));
    }
}
