package com.android.hst.iso8583;

/** A text field of up to 999 characters after a BCD length. */
public class LLLASCII extends ISOField {
    public LLLASCII(String value) {
        super(value);
    }
}
