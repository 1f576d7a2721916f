package com.android.hst.iso8583;

/** A variable field of up to 999 digits or characters, after a BCD length (fields 60 and 61: digits). */
public class LLLVar extends ISOField {
    public LLLVar(String value) {
        super(value);
    }
}
