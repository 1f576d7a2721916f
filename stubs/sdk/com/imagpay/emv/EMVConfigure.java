// Stand-in for the imixpay-BL reader SDK: the settings of one EMV run (the amount in fen).
package com.imagpay.emv;

public class EMVConfigure {
    public final int amount;

    public EMVConfigure(int amount) {
        this.amount = amount;
    }

    public EMVConfigure getEmvConfig() {
        return this;
    }
}
