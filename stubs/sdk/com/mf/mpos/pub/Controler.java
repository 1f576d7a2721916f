// Stand-in for the Mofang M60A/M60B reader SDK's facade.
package com.mf.mpos.pub;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.CommTestResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.ICAidResult;
import com.mf.mpos.pub.result.ICPublicKeyResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.SetKeyIndexResult;
import com.mf.mpos.pub.result.StartEmvResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import reader.stub.Card;
import reader.stub.Keys;

/**
 * The link to the reader is the first commit's MessageComm (CommAudio, CommBluetooth); the reader itself (card slot,
 * keypad, key store) answers in-process from reader.stub.Card and reader.stub.Keys. Its serial number is -Dreader.sn
 * (default MPOS000000000001).
 */
public class Controler {
    private static boolean connected;
    /** The card in the reader since OpenCardReader, until EndEmv or ResetPos. */
    private static Card card;

    public static void Init(Context context, CommEnum.CONNECTMODE mode) {
        MessageComm.init(context, mode);
    }

    public static void Init(Context context, CommEnum.CONNECTMODE mode, int csid) {
        Init(context, mode);
    }

    public static CommEnum.CONNECTMODE GetMode() {
        return MessageComm.getmode();
    }

    public static ConnectPosResult connectPos(String info) {
        ConnectPosResult r = new ConnectPosResult();
        try {
            r.bConnected = MessageComm.connect(info);
        } catch (RuntimeException e) {
            Log.e("Controler", "connectPos " + info + ": " + e);
        }
        connected = r.bConnected;
        return r;
    }

    public static boolean posConnected() {
        return connected && MessageComm.isConnected();
    }

    public static void disconnectPos() {
        connected = false;
        card = null;
        MessageComm.disconnect();
    }

    public static void ResetPos() {
        card = null;
    }

    private static COMMRET link() {
        return posConnected() ? COMMRET.NOERROR : COMMRET.CONNDISCONNECT;
    }

    private static COMMRET withCard() {
        return card == null ? COMMRET.OTHERERR : link();
    }

    private static COMMRET withKey(Keys.Kind kind) {
        return Keys.loaded(kind) ? link() : COMMRET.OTHERERR;
    }

    public static ReadPosInfoResult ReadPosInfo() {
        if (!posConnected()) {
            return null;
        }
        ReadPosInfoResult r = new ReadPosInfoResult();
        r.sn = System.getProperty("reader.sn", "MPOS000000000001");
        return r;
    }

    /** The card is read at once: a reader whose card doesn't answer reports the time-out. */
    public static OpenCardReaderResult OpenCardReader(String title, long amount, int timeoutS,
            CommEnum.OPENCARDTYPE type, String extra) {
        OpenCardReaderResult r = new OpenCardReaderResult();
        Card c = Card.current();
        r.commResult = link();
        if (r.commResult == COMMRET.NOERROR && !c.answers()) {
            r.commResult = COMMRET.TIMEOUT;
        }
        if (r.commResult == COMMRET.NOERROR) {
            card = c;
            r.cardType = c.isIc() ? CommEnum.SWIPECARDTYPE.ICCARD : CommEnum.SWIPECARDTYPE.MAGCARD;
        }
        return r;
    }

    public static ReadMagcardResult ReadMagcard(CommEnum.READCARDTRACK track, CommEnum.PANMASK mask) {
        ReadMagcardResult r = new ReadMagcardResult();
        r.commResult = withCard();
        if (r.commResult == COMMRET.NOERROR) {
            r.sTrack2 = bytes(card.track2());
            r.sTrack3 = bytes(card.track3());
            r.serviceCode = (card.serviceCode() == null ? "000" : card.serviceCode()).getBytes();
            r.sPan = card.pan();
            r.sExpData = card.expiry();
        }
        return r;
    }

    public static StartEmvResult StartEmv(long amount, long otherAmount, CommEnum.TRANSTYPE type,
            CommEnum.ECASHPERMIT ecash, CommEnum.EMVEXECTYPE exec, CommEnum.FORCEONLINE online) {
        StartEmvResult r = new StartEmvResult();
        r.commResult = card != null && card.isIc() ? link() : COMMRET.OTHERERR;
        if (r.commResult == COMMRET.NOERROR) {
            r.execResult = CommEnum.STARTEMVRESULT.ONLINE;
            r.onlinePinInput = card.pin() != null;
        }
        return r;
    }

    public static GetEmvDataResult GetEmvData(CommEnum.TRANSTYPE type, boolean all) {
        GetEmvDataResult r = new GetEmvDataResult();
        r.commResult = withCard();
        if (r.commResult == COMMRET.NOERROR) {
            r.pan = card.pan();
            r.track2 = bytes(card.track2());
            r.expiredate = card.expiry();
            r.pansn = card.sequenceNo();
            r.tlvData = card.isIc() ? Keys.hex(card.icData()) : null;
        }
        return r;
    }

    /** The chip data of the listed tags only. */
    public static GetEmvDataResult GetEmvData(List<byte[]> tags) {
        GetEmvDataResult r = GetEmvData(CommEnum.TRANSTYPE.FUNC_SALE, true);
        if (r.tlvData != null) {
            r.tlvData = pick(r.tlvData, tags);
        }
        return r;
    }

    private static byte[] pick(byte[] tlv, List<byte[]> tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < tlv.length; ) {
            int start = i;
            int tagLen = (tlv[i] & 0x1F) == 0x1F ? 2 : 1;
            i += tagLen;
            int len = tlv[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                for (len = 0; n > 0; n--) {
                    len = len << 8 | tlv[i++] & 0xFF;
                }
            }
            i += len;
            for (byte[] tag : tags) {
                if (Arrays.equals(tag, Arrays.copyOfRange(tlv, start, start + tagLen))) {
                    out.write(tlv, start, i - start);
                }
            }
        }
        return out.toByteArray();
    }

    public static void EndEmv() {
        card = null;
    }

    public static EmvDealOnlineRspResult EmvDealOnlineRsp(boolean approved, byte[] field55, int len) {
        EmvDealOnlineRspResult r = new EmvDealOnlineRspResult();
        r.commResult = withCard();
        r.authResult = approved ? CommEnum.EMVDEALONLINERSP.SUCC : CommEnum.EMVDEALONLINERSP.DECLINE;
        return r;
    }

    public static CalPinResult CalPin(byte[] clearPin, String cardNo) {
        CalPinResult r = new CalPinResult();
        r.commResult = withKey(Keys.Kind.PIN);
        if (r.commResult == COMMRET.NOERROR) {
            r.pinBlock = Keys.pinBlock(new String(clearPin), cardNo);
        }
        return r;
    }

    /** The PIN typed on the reader's keypad (Card.pin); none typed gives an empty block. */
    public static InputPinResult InputPin(byte pinLen, byte timeoutS, String cardNo) {
        InputPinResult r = new InputPinResult();
        Card c = Card.current();
        r.commResult = withKey(Keys.Kind.PIN);
        if (r.commResult == COMMRET.NOERROR && !c.answers()) {
            r.commResult = COMMRET.TIMEOUT;
        }
        if (r.commResult == COMMRET.NOERROR) {
            r.keyType = CommEnum.POSKEYTYPE.OK;
            r.pinBlock = c.pin() == null ? new byte[0] : Keys.pinBlock(c.pin(), cardNo);
        }
        return r;
    }

    public static CalMacResult CalMac(CommEnum.MACALG alg, byte[] data, int len) {
        CalMacResult r = new CalMacResult();
        r.commResult = withKey(Keys.Kind.MAC);
        if (r.commResult == COMMRET.NOERROR) {
            r.macvalue = Keys.mac(Arrays.copyOf(data, len));
        }
        return r;
    }

    /** Each key is its encrypted value followed by a 4-byte check value. */
    public static LoadWorkKeyResult LoadWorkKey(CommEnum.KEYINDEX index, CommEnum.WORKKEYTYPE type, byte[] keys, int len) {
        LoadWorkKeyResult r = new LoadWorkKeyResult();
        r.commResult = link();
        if (r.commResult == COMMRET.NOERROR) {
            Keys.Kind[] kinds = type == CommEnum.WORKKEYTYPE.DOUBLEMAG
                    ? new Keys.Kind[]{Keys.Kind.PIN, Keys.Kind.MAC, Keys.Kind.TRACK}
                    : new Keys.Kind[]{Keys.Kind.PIN, Keys.Kind.MAC};
            int part = len / kinds.length;
            r.loadResult = true;
            for (int i = 0; i < kinds.length; i++) {
                int end = (i + 1) * part;
                r.loadResult &= Keys.load(kinds[i], Arrays.copyOfRange(keys, i * part, end - 4),
                        Arrays.copyOfRange(keys, end - 4, end));
            }
        }
        return r;
    }

    /** The reader holds one key set. */
    public static SetKeyIndexResult SetKeyIndex(CommEnum.KEYINDEX index) {
        SetKeyIndexResult r = new SetKeyIndexResult();
        r.commResult = link();
        r.setResult = r.commResult == COMMRET.NOERROR;
        return r;
    }

    /** The stand-in reader's EMV steps need no AIDs or CA public keys: each is acknowledged. */
    public static ICAidResult ICAidManage(CommEnum.ICAIDACTION action, byte[] aid) {
        ICAidResult r = new ICAidResult();
        r.commResult = link();
        if (r.commResult == COMMRET.NOERROR) {
            r.aid = aid;
            r.aidLen = aid == null ? 0 : aid.length;
        }
        return r;
    }

    public static ICPublicKeyResult ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION action, byte[] key) {
        ICPublicKeyResult r = new ICPublicKeyResult();
        r.commResult = link();
        if (r.commResult == COMMRET.NOERROR) {
            r.publicKey = key;
            r.publicKeyLen = key == null ? 0 : key.length;
        }
        return r;
    }

    /** The audio parameters concern the link only; the reply tells whether the reader is there (-5: no link). */
    public static MessageRecv SetDevParams(String address, int timeoutMs) {
        return new MessageRecv(null, posConnected() ? 0 : -5);
    }

    public static CommTestResult CommTest(byte[] data, int len, int timeoutMs) {
        CommTestResult r = new CommTestResult();
        r.commResult = link();
        return r;
    }

    /** Encrypts data under the given key (3DES, ECB). */
    public static byte[] CalData(byte[] key, byte[] data) {
        return Keys.tdes(key, data, true);
    }

    private static byte[] bytes(String s) {
        return s == null ? null : s.getBytes();
    }
}
