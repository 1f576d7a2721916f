// Stand-in for the imixpay-BL reader SDK: the card data the reader read (the card is reader.stub.Card).
package com.imagpay;

import com.imagpay.emv.EMVConfigure;

import reader.stub.Card;

public class SwipeHandler {
    private final BluetoothHandler link;
    Card card;
    private Card chip;

    protected SwipeHandler(BluetoothHandler link) {
        this.link = link;
    }

    protected void closeLink() {
        link.close();
    }

    /** Runs the EMV steps on the inserted chip card; its data is then read with the getIc* calls. */
    public void emvProcess(EMVConfigure config) {
        chip = card != null && card.isIc() ? card : null;
    }

    public void icOff() {
        card = null;
    }

    public String getIcPan() {
        return chip == null ? null : chip.pan();
    }

    public String getIcExpDate() {
        return chip == null ? null : chip.expiry();
    }

    public String getIcSeq() {
        return chip == null ? null : chip.sequenceNo();
    }

    public String getICTrack2Data() {
        return chip == null ? null : chip.track2();
    }

    public String getIcField55() {
        return chip == null ? null : chip.icData();
    }

    public String getMagPan() {
        return card == null ? null : card.pan();
    }

    public String getTrack2Data() {
        return card == null ? null : card.track2();
    }
}
