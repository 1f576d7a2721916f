// Stand-in for the imixpay-BL reader SDK: the payment host whose keys the reader uses (the stand-in keeps one key set).
package com.imagpay.enums;

public enum PayCompany { DEFAULT, SS }
