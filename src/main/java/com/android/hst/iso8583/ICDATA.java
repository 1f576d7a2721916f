package com.android.hst.iso8583;

/** The chip data (EMV TLV) of field 55, given as hex; up to 999 bytes after a BCD length. */
public class ICDATA extends ISOField {
    public ICDATA(String value) {
        super(value);
    }
}
