// Stands in for the Newland card-reader SDK (ME30/ME11): what the chip card hands over for the online request.
package com.newland.mtype.module.common.emv;

import java.util.List;

import org.jpos.tlv.TLVList;
import org.jpos.tlv.TLVMsg;

public class EmvTransInfo {
    private final String cardNo;
    private final String amountAuthorisedNumeric;
    private final String cardExpirationDate;
    private final String cardSequenceNumber;
    private final byte[] track2EqvData;
    private final byte[] iccData;

    public EmvTransInfo(String cardNo, String amountAuthorisedNumeric, String cardExpirationDate,
            String cardSequenceNumber, byte[] track2EqvData, byte[] iccData) {
        this.cardNo = cardNo;
        this.amountAuthorisedNumeric = amountAuthorisedNumeric;
        this.cardExpirationDate = cardExpirationDate;
        this.cardSequenceNumber = cardSequenceNumber;
        this.track2EqvData = track2EqvData;
        this.iccData = iccData;
    }

    public String getCardNo() {
        return cardNo;
    }

    /** The authorised amount in fen, digits only. */
    public String getAmountAuthorisedNumeric() {
        return amountAuthorisedNumeric;
    }

    /** YYMMDD */
    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    public String getCardSequenceNumber() {
        return cardSequenceNumber;
    }

    /** Tag 57: track 2 in BCD with 'D' as the separator, padded with 'F'. */
    public byte[] getTrack_2_eqv_data() {
        return track2EqvData;
    }

    /** The card's data objects with the given tags, in that order; null when the card has none of them. */
    public TLVList setExternalInfoPackage(List<Integer> tags) {
        TLVList card = new TLVList();
        card.unpack(iccData);
        TLVList out = new TLVList();
        for (int tag : tags) {
            TLVMsg m = card.find(tag);
            if (m != null) {
                out.append(m);
            }
        }
        return out.getTags().isEmpty() ? null : out;
    }
}
