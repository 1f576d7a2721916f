package com.android.hst.iso8583;

/** A fixed-length text field. */
public class ASCII extends ISOField {
    public ASCII(String value) {
        super(value);
    }
}
