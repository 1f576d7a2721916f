package com.android.hst.iso8583;

/** A numeric field of up to 999 digits, two digits a byte after a BCD length. */
public class LLLBCD extends ISOField {
    public LLLBCD(String value) {
        super(value);
    }
}
