// Stand-in for the imixpay-BL reader SDK: key events of a PIN pad; the stand-in reader has none (the app takes the PIN).
package com.imagpay.enums;

public enum PinPadEvent { }
