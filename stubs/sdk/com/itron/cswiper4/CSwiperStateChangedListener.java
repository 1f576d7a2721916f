// Stand-in for the Itron I21 audio reader SDK: the reader's events, and the card data it read.
package com.itron.cswiper4;

public interface CSwiperStateChangedListener {
    void onWaitingForCardSwipe();

    void onCardSwipeDetected();

    void EmvOperationWaitiing();

    void onTimeout();

    /**
     * encTracks: track 2 then track 3 as the reader read them, with 'D' as the separator (tracks go out unencrypted:
     * field 53 says so), split by the lengths; cardType 0 magnetic stripe, 1 chip (ic55Data: its TLV data).
     */
    void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
            int track3Length, String randomNumber, String maskedPAN, String pan, String expiryDate,
            String cardHolderName, String mac, int cardType, byte[] cardSeriNo, byte[] ic55Data);

    /** The chip's answer to the issuer's script after the online reply. */
    void onICResponse(int result, byte[] script, byte[] data);
}
