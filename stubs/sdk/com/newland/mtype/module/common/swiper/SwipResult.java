// Stands in for the Newland card-reader SDK (ME30/ME11): the track data of a swiped card.
package com.newland.mtype.module.common.swiper;

public class SwipResult {
    private final Account account;
    private final String secondTrack;
    private final String thirdTrack;
    private final String validDate;
    private final String serviceCode;

    /** secondTrack uses '=' as the separator, e.g. 6222021234567890=2512201. */
    public SwipResult(String pan, String secondTrack, String thirdTrack, String validDate, String serviceCode) {
        this.account = new Account(pan);
        this.secondTrack = secondTrack;
        this.thirdTrack = thirdTrack;
        this.validDate = validDate;
        this.serviceCode = serviceCode;
    }

    protected SwipResult(SwipResult other) {
        this(other.account.acctNo, other.secondTrack, other.thirdTrack, other.validDate, other.serviceCode);
    }

    public Account getAccount() {
        return account;
    }

    public byte[] getSecondTrackData() {
        return secondTrack == null ? null : secondTrack.getBytes();
    }

    public byte[] getThirdTrackData() {
        return thirdTrack == null ? null : thirdTrack.getBytes();
    }

    /** YYMM */
    public String getValidDate() {
        return validDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public static class Account {
        private final String acctNo;

        Account(String acctNo) {
            this.acctNo = acctNo;
        }

        public String getAcctNo() {
            return acctNo;
        }

        /** The handle the reader takes back for PIN entry: the account the PIN block is formed with. */
        public String getAcctHashId() {
            return acctNo;
        }
    }
}
