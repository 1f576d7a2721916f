// Stands in for the Newland card-reader SDK (ME30/ME11): the running chip (EMV) trade, handed to the listener.
package com.newland.mtype.module.common.emv;

public interface EmvTransController {
    void cancelEmv();

    /** Hands the host's answer to the card; the trade then ends in onEmvFinished or onError. */
    void secondIssuance(SecondIssuanceRequest request);
}
