package com.android.hst.iso8583;

/** A numeric field of up to 99 digits, two digits a byte after a BCD length. */
public class LLBCD extends ISOField {
    public LLBCD(String value) {
        super(value);
    }
}
