/*
 * Packs ISOMsg messages built with the TransConst header and bitmap and unpacks the bytes again to
 * check each field. sale builds a chip sale that covers BCD, LL and LLL, ASCII, binary and
 * chip-data fields, and the tests compare every field from 0 to 64 after the round trip. Other
 * tests add reply-only fields, check the packed layout that the MAC is cut from, and check that
 * short fixed fields are padded while overlong ones make pack throw.
 */
package com.android.hst.iso8583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;
import org.junit.Test;

import com.android.hst.ndl.TransConst;

public class ISOMsgTest {
    /** An IC sale as SalesTransferListener.onRequestOnline builds it, before the MAC. */
    private static ISOMsg sale() {
        ISOMsg m = new ISOMsg();
        m.setHeader(TransConst.header);
        m.setBitMap(TransConst.bitMap);
        m.set(0, new BCD("0200"));
        m.set(2, new LLBCD("6222021234567890123"));
        m.set(3, new BCD("000000"));
        m.set(4, new BCD("000000000100"));
        m.set(11, new BCD("000042"));
        m.set(14, new BCD("2512"));
        m.set(22, new BCD("0510"));
        m.set(23, new BCD("0001"));
        m.set(25, new BCD("00"));
        m.set(26, new BCD("12"));
        m.set(35, new LLBCD("6222021234567890123D25122011234567890"));
        m.set(41, new ASCII("12345678"));
        m.set(42, new ASCII("123456789012345"));
        m.set(49, new ASCII("156"));
        // Written in lower-case hex; unpacking returns upper-case, which is why the comparison
        // upper-cases the expected value.
        m.set(52, new BINARY("0a1b2c3d4e5f6071"));
        m.set(53, new BCD("2600000000000000"));
        m.set(55, new ICDATA("9F2608A1B2C3D4E5F607089F2701809F3704A1B2C3D4"));
        m.set(60, new LLLVar("22000001000501"));
        m.set(63, new LLLASCII("CUP"));
        m.set(64, new BINARY("FFFFFFFFFFFFFFFF"));
        return m;
    }

    @Test
    public void saleUnpacksToTheFieldsSet() throws Exception {
        ISOMsg sale = sale();
        ISOMsg back = ISOMsg.unpack(sale.pack());
        // The loop covers all 64 fields, so a field that was never set must also be absent after
        // unpacking.
        for (int n = 0; n <= 64; n++) {
            if (sale.get(n) == null) {
                assertEquals(null, back.get(n));
            } else {
                // hex comes back upper-case
                assertEquals(sale.get(n).getFiledValue().toUpperCase(), back.get(n).getFiledValue());
            }
        }
    }

    @Test
    public void aReplyWithSettlementDateAndAcquirerUnpacks() throws Exception {
        ISOMsg reply = sale();
        // The sale becomes a reply by adding fields 15 and 32, which the sale itself does not
        // carry.
        reply.set(0, new BCD("0210"));
        reply.set(15, new BCD("1217"));
        reply.set(32, new LLBCD("01020000"));
        ISOMsg back = ISOMsg.unpack(reply.pack());
        assertEquals("1217", back.get(15).getFiledValue());
        assertEquals("01020000", back.get(32).getFiledValue());
    }

    @Test
    public void macWindowRunsFromMessageTypeToField64() throws Exception {
        ISOMsg sale = sale();
        String hex = ISOUtil.hexString(sale.pack());
        // The first two bytes give the length of everything after them: for example, a 100-byte
        // packed message starts with 98.
        assertEquals(hex.length() / 2 - 2, Integer.parseInt(hex.substring(0, 4), 16));
        // The header takes 22 hex characters (11 bytes), so the message type starts at hex index
        // 26.
        assertEquals(TransConst.header, hex.substring(4, 26));
        // cut as the callers cut it
        String macBlock = hex.substring(26, hex.length() - 16);
        assertTrue(macBlock.startsWith("0200"));
        // Field 63 ends the window, with its three-digit length 003 packed into two bytes and
        // followed by its ASCII text.
        assertTrue(macBlock.endsWith("0003" + ISOUtil.hexString("CUP".getBytes())));

        // A different field 64 must leave the window unchanged, so the MAC never covers its own
        // placeholder.
        sale.set(64, new BINARY("0102030405060708"));
        String signed = ISOUtil.hexString(sale.pack());
        assertEquals(macBlock, signed.substring(26, signed.length() - 16));
        assertTrue(signed.endsWith("0102030405060708"));
    }

    @Test
    public void shortFixedFieldsArePaddedAndLongOnesThrow() throws Exception {
        ISOMsg m = new ISOMsg();
        m.setHeader(TransConst.header);
        m.setBitMap(TransConst.bitMap);
        m.set(0, new BCD("0200"));
        // Field 22 given three digits unpacks with a trailing zero to four, while field 24 keeps
        // its three digits.
        m.set(22, new BCD("052"));
        m.set(24, new BCD("026"));
        m.set(41, new ASCII("1234"));
        ISOMsg back = ISOMsg.unpack(m.pack());
        // the foreign builders' n3 entry mode reads like the domestic 4-digit one
        assertEquals("0520", back.get(22).getFiledValue());
        assertEquals("026", back.get(24).getFiledValue());
        // A short ASCII field 41 is padded with spaces to its 8 characters.
        assertEquals("1234    ", back.get(41).getFiledValue());

        // Nine characters exceed field 41's 8, so pack must throw ISOException.
        m.set(41, new ASCII("123456789"));
        try {
            m.pack();
            fail();
        } catch (ISOException expected) {
        }
    }
}
