package com.android.hst.iso8583;

/**
 * A field value as the caller gives it: digits (a 'D' allowed) for the BCD fields, text for the
 * ASCII fields, hex for BINARY and ICDATA. How it goes on the wire is decided by the field number
 * (ISOMsg's field table), so a reply field reads back in the same form.
 */
public abstract class ISOField {
    private final String value;

    protected ISOField(String value) {
        this.value = value;
    }

    public String getFiledValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
