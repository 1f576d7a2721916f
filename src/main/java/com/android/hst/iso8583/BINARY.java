package com.android.hst.iso8583;

/** A fixed-length binary field, given as hex. */
public class BINARY extends ISOField {
    public BINARY(String value) {
        super(value);
    }
}
