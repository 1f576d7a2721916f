// Stand-in for the Mofang reader SDK: the EMV tags the app asks the reader for.
package com.mf.mpos.pub;

public class EmvTagDef {
    public static final byte[] EMV_TAG_9F26_IC_AC = {(byte) 0x9F, 0x26};
    public static final byte[] EMV_TAG_9F27_IC_CID = {(byte) 0x9F, 0x27};
    public static final byte[] EMV_TAG_9F10_IC_ISSAPPDATA = {(byte) 0x9F, 0x10};
    public static final byte[] EMV_TAG_9F37_TM_UNPNUM = {(byte) 0x9F, 0x37};
}
