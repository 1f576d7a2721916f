package com.android.hst.iso8583;

/** A fixed-length numeric field, two digits a byte. */
public class BCD extends ISOField {
    public BCD(String value) {
        super(value);
    }
}
