/*
 * Runs an interactive tuning loop for an audio-link card reader and holds several hand-run device
 * checks. AutoAudioParams drives the tuning: a params table holds candidate values for each
 * connection setting, TestAudioParams connects with the current values and grades the result on
 * the TestIndex scale, and changeparams moves to the next value combination until a large-packet
 * test passes, the user cancels, or no values remain. The static test methods call Controler to
 * load AIDs and public keys, run an EMV sale, load work keys and encrypt data. Building the helper
 * also starts a background TCP listener that logs incoming text.
 */
package com.mf.mpos.pub;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.CommTestResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.ICAidResult;
import com.mf.mpos.pub.result.ICPublicKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.SetKeyIndexResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.MFUtils;
import com.mf.mpos.util.Misc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class CommTestHelper {
	/**
	 * Lazily created shared instance, so the TCP listener below is started once per process unless
	 * the public constructor is called again.
	 */
	static CommTestHelper _instance = null;
	public static CommTestHelper instance(){
		if(_instance == null){
			_instance = new CommTestHelper();
		}
		return _instance;
	}
	
	IAutoAudio m_auto;
	void showmsg(String msg){
		testlog(msg);
		m_auto.onmsg(msg,null);
	}
	/**
	 * Each new CommTestHelper starts its own listener thread on port 8000.
	 */
	Thread desktopServerThread = new Thread(new TCPDesktopServer());  
	public CommTestHelper(){
		desktopServerThread.start();
	}
		
	/**
	 * Returns the tuned parameter array, or null if the user cancels or the settings for the
	 * current failure type run out; autoAudio is kept in m_auto and receives every progress
	 * message.
	 */
	public int[] AutoAudioParams(IAutoAudio autoAudio){
		int[] result = null;
		m_auto = autoAudio;
		params ps = new params();
		int testcount = 2;
		
		TestIndex resultweight = ps.testAudioParams(testcount);
		// Loops until the graded result reaches the best value, R_LARGE_SUCC, so each pass changes
		// one setting and probes again.
		while(resultweight!=TestIndex.R_LARGE_SUCC && !m_auto.isCancel()){
			int changeindex = -1;
			showmsg("结果:" + resultweight.name());
			// the arrays list indices into the parameter table, tried in order
			if(resultweight == TestIndex.R_CONNECT_ERR){
				changeindex = ps.changeparams(new int[]{6});
				if(changeindex==-1){
					showmsg("无法连接音频设备");
					return result;
				}
				testcount = 2;
			}else if(resultweight == TestIndex.R_SMALL_SENDERR){
				changeindex = ps.changeparams(new int[]{6,1,2});
				if(changeindex==-1){
					showmsg("无法发送数据");
					return result;
				}
				testcount = 2;
			}else if(resultweight == TestIndex.R_SMALL_RECVERR){
				changeindex = ps.changeparams(new int[]{7});
				if(changeindex==-1){
					showmsg("无法收到数据");
					return result;
				}
				testcount = 2;
			}else if(resultweight == TestIndex.R_SMALL_PARSEERR){
				changeindex = ps.changeparams(new int[]{0,4,3,7});
				if(changeindex==-1){
					showmsg("无法解析数据");
					return result;
				}
				testcount = 2;
			}else if(resultweight == TestIndex.R_LARGE_SENDERR){
				changeindex = ps.changeparams(new int[]{9});
				if(changeindex==-1){
					showmsg("无法收到大包数据");
					return result;
				}
				// Large send failures are retried 5 times per probe and every other case 2 times,
				// so results from the bigger payload get more samples.
				testcount = 5;
			}else if(resultweight == TestIndex.R_LARGE_RECVERR){
				changeindex = ps.changeparams(new int[]{0,7,4,3});
				if(changeindex==-1){
					showmsg("无法解析数据");
					return result;
				}
				testcount = 2;
			}else if(resultweight == TestIndex.R_LARGE_PARSEERR){
				changeindex = ps.changeparams(new int[]{4});
				if(changeindex==-1){
					showmsg("无法解析数据");
					return result;
				}
				testcount = 2;
			}
			
			showmsg("尝试:" + ModelConnectInfo.ValueToString(ps.toParams()));
			TestIndex newresultweight = ps.testAudioParams(testcount);
			// The TestIndex constants run from worst to best, so a higher ordinal means the change
			// helped; only then is the new grade kept and the changed setting locked by weight, so
			// later changeparams calls skip it.
			if(newresultweight.ordinal()>resultweight.ordinal()){
				resultweight = newresultweight;
				ps.setweight(changeindex);
			}
		}
		// On cancel, result stays null even if a working set was found.
		if(!m_auto.isCancel())result = ps.toParams();
		return result;
	}
	
	/**
	 * The order is part of the contract: ordinals grow from connection failure to large-packet
	 * success, and R_COUNT only sizes arrays.
	 */
	enum TestIndex{
		R_CONNECT_ERR,
		R_SMALL_SENDERR,
		R_SMALL_RECVERR,
		R_SMALL_PARSEERR,
		R_LARGE_SENDERR,
		R_LARGE_RECVERR,
		R_LARGE_PARSEERR,
		R_SMALL_SUCC,
		R_LARGE_SUCC,
		R_COUNT,
		;
	}
	
	/**
	 * onmsg returns the index of the option the user picks; checkrecv treats 1 as "received".
	 */
	public interface IAutoAudio{
		public int onmsg(String msg,String[] options);
		public boolean isCancel();
	}
	/**
	 * Joins all arguments with spaces into one verbose log line; byte arrays are printed as hex,
	 * capped at the first 100 bytes.
	 */
	static void testlog(Object ... args){
		int argsLength = args.length;
		StringBuffer result = new StringBuffer();
		for(int i=0;i<argsLength;i++){
		    if(args[i] == null){
		        result.append("null");
            }else if(args[i].getClass().getCanonicalName().equals("byte[]")){
                byte[] data = (byte[])args[i];
				result.append(MFUtils.printHex(data,data.length>100?100:data.length));
            }else{
                result.append(args[i].toString());
            }
			result.append(" ");
		}
		Log.v("testlog", result.toString());
	}
	/**
	 * Holds one paramitem per connection setting; the current index of each item together makes
	 * the array that toParams returns and TestAudioParams uses to connect.
	 */
	class params{
		paramitem[] paramstest = new paramitem[ModelConnectInfo.paramscount];
		// candidate values for each connection parameter, the default first
		public params(){
			paramstest[0] = new paramitem(new int[]{ModelConnectInfo.defaultv[0],1});
			paramstest[1] = new paramitem(new int[]{ModelConnectInfo.defaultv[1],500,50,800});
			paramstest[2] = new paramitem(new int[]{ModelConnectInfo.defaultv[2],500,50,800});
			paramstest[3] = new paramitem(new int[]{ModelConnectInfo.defaultv[3],500,50,800});
			paramstest[4] = new paramitem(new int[]{ModelConnectInfo.defaultv[4],4});
			paramstest[5] = new paramitem(new int[]{ModelConnectInfo.defaultv[5]});
			paramstest[6] = new paramitem(new int[]{ModelConnectInfo.defaultv[6],80});
			paramstest[7] = new paramitem(new int[]{ModelConnectInfo.defaultv[7],2});
			paramstest[8] = new paramitem(new int[]{ModelConnectInfo.defaultv[8],32});
			paramstest[9] = new paramitem(new int[]{ModelConnectInfo.defaultv[9],32});
			paramstest[10] = new paramitem(new int[]{ModelConnectInfo.defaultv[10]});
			paramstest[11] = new paramitem(new int[]{ModelConnectInfo.defaultv[11]});
			paramstest[12] = new paramitem(new int[]{ModelConnectInfo.defaultv[12]});
		}
		
		/**
		 * Locks the item so nextvalue and reset leave it alone from then on; always returns 0.
		 */
		int setweight(int index){
			paramstest[index].weight();
			return 0;
		}
		
		int lastchangeindex = 0;
		
		TestIndex testAudioParams(int testcount){
			int[] counts = new int[TestIndex.R_COUNT.ordinal()];
			int nTrycount = 0;
			// Each pass rebuilds the value array from the items' current indices and runs one full
			// connect-and-probe cycle.
			for(nTrycount = 0;nTrycount < testcount;nTrycount++){
				TestAudioParams(toParams());
			}
			for(int i=0;i<counts.length;i++){
				counts[i] = counts[i]*100/nTrycount;	
			}
			return null;
		}
		
		/**
		 * Asks the user whether the terminal got the data (red light flashing); this splits a send
		 * failure from a receive failure.
		 */
		boolean checkrecv(){
			return m_auto.onmsg("终端是否收到数据", new String[]{"未收到,不闪红灯", "已收到,闪红灯"})==1;
		}
		
		/**
		 * Grades one attempt: connect, push the settings with a 2000 ms timeout, then echo a
		 * 128-byte packet with a 3000 ms timeout.
		 */
		TestIndex TestAudioParams(int[] values){
			TestIndex index = TestIndex.R_CONNECT_ERR;
			String naddress = ModelConnectInfo.ValueToAddress(values);
			boolean bConnected = MessageComm.connect(naddress);
			if(bConnected){
				// A failure at this small settings exchange is graded as a small-packet error, and
				// a failure in the 128-byte test as a large-packet error.
				MessageRecv recv = Controler.SetDevParams(naddress, 2000);
				if(recv.getCommRet()== CommEnum.COMMRET.NOERROR){
					int datalen = 128;
					CommTestResult testResult = Controler.CommTest(new byte[datalen], datalen, 3000);
					if(testResult.commResult== CommEnum.COMMRET.NOERROR){
						index = TestIndex.R_LARGE_SUCC;
					}else{
						if(!checkrecv())index = TestIndex.R_LARGE_SENDERR;
						else index = TestIndex.R_LARGE_RECVERR;
					}
				}else{
					// If the audio recorder saw a packet header, the bytes arrived but could not
					// be parsed, so the user is not asked.
					if(MfAudioRecord.recvheaderdata)index = TestIndex.R_SMALL_PARSEERR;
					else {
						if(!checkrecv())index = TestIndex.R_SMALL_SENDERR;
						else index = TestIndex.R_SMALL_RECVERR;
					}
				}
			}else{
				index = TestIndex.R_CONNECT_ERR;
			}
			// Runs on every path, so each attempt starts from a fresh connection.
			MessageComm.disconnect();
			return index;
		}
		int[] toParams(){
			int[] paramscurrent = new int[ModelConnectInfo.paramscount];
			for(int i=0;i<ModelConnectInfo.paramscount;i++){
				paramscurrent[i] = paramstest[i].currentvalue();
			}
			return paramscurrent;
		}
		
		/**
		 * Treats the listed items like odometer digits: the first item that can still advance is
		 * moved, and the items before it go back to their first value. Example for {6,1,2}: the
		 * first call moves item 6 to 80 and returns 6; the next finds item 6 at its last value,
		 * moves item 1 to 500, resets item 6 and returns 1; the call after that moves item 6
		 * again.
		 */
		int changeparams(int[] changeindex){
			int i=0;
			boolean bnext = false;
			for(;i<changeindex.length;i++){
				int itemindex = changeindex[i];
				bnext = paramstest[itemindex].nextvalue();
				if(bnext){// advanced this item: reset the earlier items to their first value
					for(int j=i-1;j>=0;j--){
						paramstest[changeindex[j]].reset();
					}
					break;
				}
			}
			// i reaches the list length only when no item could advance; the caller reads the -1
			// as "no settings left".
			if(i<changeindex.length)lastchangeindex = changeindex[i];
			return i<changeindex.length?changeindex[i]:-1;
		}
		
	}
	
	/**
	 * One setting's candidate values and the index of the value in use; index 0 holds the default
	 * from ModelConnectInfo.
	 */
	class paramitem{
		public static final int NULLVALUE = -1;
		public int weight = 0;
		int valueindex = 0;
		int[] values;
		public paramitem(int[] templevalues){
			values = templevalues;
		}
		public boolean nextvalue(){
			// A locked item (weight 1) or one at its last value does not advance, and false tells
			// changeparams to try the next item.
			if(weight == 0 && valueindex < values.length-1){
				valueindex++;
				return true;
			}
			return false;
		}
		
		public void weight(){
			weight = 1;
		}
		
		public void reset(){
			// Locked items keep the value that improved the result.
			if(weight==0){
				valueindex = 0;
			}
		}
		public int currentvalue(){
			return values[valueindex];
		}
	}
	
	/**
	 * Clears the terminal's AID list, then adds each hex record in turn, logging the terminal's
	 * reply each time.
	 */
	static void testaid(){
		
		ICAidResult iar = Controler.ICAidManage(CommEnum.ICAIDACTION.CLEAR,null);
		testlog("ICAidManage",iar.commResult,iar.aidLen,iar.aid);
		String[] keys = new String[]{
		"9F0608A000000333010101DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000"
		,"9F0608A000000333010102DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500500000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000"
		,"9F0608A000000333010103DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000"
		,"9F0608A000000333010106DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160120DF170110DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000"
		};
		for(String key:keys){
			int keyLen = key.length();
			// keyLen is read before the padding, so the array size (keyLen+1)/2 and the loop bound
			// still fit: a 5-character string becomes 6 characters and fills 3 bytes.
			if (keyLen % 2 == 1){
				key+= "0";
			}
			byte[] bcdByte = new byte[(keyLen + 1) / 2];
			for (int i = 0; i < keyLen; i += 2) {
				try {
					// A pair that fails to parse is logged and its byte stays 0.
					bcdByte[i / 2] = (byte) (Integer.decode("0x" + key.substring(i, i + 2)) & 0xFF);
				}catch(Exception e){
					Log.v("error", "asc2hex error");
				}
			}
			iar = Controler.ICAidManage(CommEnum.ICAIDACTION.ADD,bcdByte);
			testlog("ICAidManage",iar.commResult,iar.aidLen,iar.aid);
		}
	}
	
	/**
	 * Copies datalen bytes from data at index and packs them under tag at outoffsize, returning
	 * what Misc.packTlv returns.
	 */
	static int packtlv(byte[] outbuff,int outoffsize,byte[] tag,byte[] data,int index,int datalen){
		byte[] part = Misc.getByteArray(data, index, datalen);
		return Misc.packTlv(outbuff, outoffsize, tag, tag.length, part, datalen);
	}
	
	/**
	 * Same flow as testaid for the public key list: clear first, then add each hex-decoded record.
	 */
	static void testcapk(){
		
		ICPublicKeyResult ikr = Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.CLEAR,null);
		testlog("ICPublicKeyManage",ikr.commResult,ikr.publicKeyLen,ikr.publicKey);
		
		String[] keys = new String[]{
		"9F0605A0000003339F220108DF05083230333031323330DF060101DF070101DF028190B61645EDFD5498FB246444037A0FA18C0F101EBD8EFA54573CE6E6A7FBF63ED21D66340852B0211CF5EEF6A1CD989F66AF21A8EB19DBD8DBC3706D135363A0D683D046304F5A836BC1BC632821AFE7A2F75DA3C50AC74C545A754562204137169663CFCC0B06E67E2109EBA41BC67FF20CC8AC80D7B6EE1A95465B3B2657533EA56D92D539E5064360EA4850FED2D1BFDF040103DF0314EE23B616C95C02652AD18860E48787C079E8E85A"
		,"9F0605A0000003339F220109DF05083230333031323330DF060101DF070101DF0281B0EB374DFC5A96B71D2863875EDA2EAFB96B1B439D3ECE0B1826A2672EEEFA7990286776F8BD989A15141A75C384DFC14FEF9243AAB32707659BE9E4797A247C2F0B6D99372F384AF62FE23BC54BCDC57A9ACD1D5585C303F201EF4E8B806AFB809DB1A3DB1CD112AC884F164A67B99C7D6E5A8A6DF1D3CAE6D7ED3D5BE725B2DE4ADE23FA679BF4EB15A93D8A6E29C7FFA1A70DE2E54F593D908A3BF9EBBD760BBFDC8DB8B54497E6C5BE0E4A4DAC29E5DF040103DF0314A075306EAB0045BAF72CDD33B3B678779DE1F527"
		,"9F0605A0000003339F22010ADF05083230333031323330DF060101DF070101DF028180B2AB1B6E9AC55A75ADFD5BBC34490E53C4C3381F34E60E7FAC21CC2B26DD34462B64A6FAE2495ED1DD383B8138BEA100FF9B7A111817E7B9869A9742B19E5C9DAC56F8B8827F11B05A08ECCF9E8D5E85B0F7CFA644EFF3E9B796688F38E006DEB21E101C01028903A06023AC5AAB8635F8E307A53AC742BDCE6A283F585F48EFDF040103DF0314C88BE6B2417C4F941C9371EA35A377158767E4E3"
		,"9F0605A0000003339F22010BDF05083230333031323330DF060101DF070101DF0281F8CF9FDF46B356378E9AF311B0F981B21A1F22F250FB11F55C958709E3C7241918293483289EAE688A094C02C344E2999F315A72841F489E24B1BA0056CFAB3B479D0E826452375DCDBB67E97EC2AA66F4601D774FEAEF775ACCC621BFEB65FB0053FC5F392AA5E1D4C41A4DE9FFDFDF1327C4BB874F1F63A599EE3902FE95E729FD78D4234DC7E6CF1ABABAA3F6DB29B7F05D1D901D2E76A606A8CBFFFFECBD918FA2D278BDB43B0434F5D45134BE1C2781D157D501FF43E5F1C470967CD57CE53B64D82974C8275937C5D8502A1252A8A5D6088A259B694F98648D9AF2CB0EFD9D943C69F896D49FA39702162ACB5AF29B90BADE005BC157DF040103DF0314BD331F9996A490B33C13441066A09AD3FEB5F66C"
		};
		for(String key:keys){
			int keyLen = key.length();
			if (keyLen % 2 == 1){
				key+= "0";
			}
			byte[] bcdByte = new byte[(keyLen + 1) / 2];
			for (int i = 0; i < keyLen; i += 2) {
				try {
					bcdByte[i / 2] = (byte) (Integer.decode("0x" + key.substring(i, i + 2)) & 0xFF);
				}catch(Exception e){
					Log.v("error", "asc2hex error");
				}
			}
			ikr = Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.ADD,bcdByte);
			testlog("ICPublicKeyManage",ikr.commResult,ikr.publicKeyLen,ikr.publicKey);
		}
	}
	
	/**
	 * Walks one EMV sale in order: start, optional online PIN, read the cryptogram tags, compute a
	 * MAC, apply the online response, then EndEmv.
	 */
	static void testemv(){
		
		StartEmvResult resultStartEmv = Controler.StartEmv(1000L, 0L, CommEnum.TRANSTYPE.FUNC_SALE,
				CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
		// A communication error at start, or a REJECT or FAIL result, makes the method return
		// without calling EndEmv.
		if(resultStartEmv.commResult.equals(CommEnum.COMMRET.NOERROR)){
			if(!(resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.REJECT)
					|| resultStartEmv.execResult.equals(CommEnum.STARTEMVRESULT.FAIL))){
				
				// A PIN failure ends the EMV session before returning.
				if(resultStartEmv.onlinePinInput){
					CalPinResult cpin = Controler.CalPin("12345678".getBytes(),"123456789012345678");
					if(!cpin.commResult.equals(CommEnum.COMMRET.NOERROR)){
						Controler.EndEmv();
						return;
					}
				}
				
				// These tags are requested together in one GetEmvData call.
				List<byte[]> tags = new ArrayList<byte[]>();
				tags.add(EmvTagDef.EMV_TAG_9F26_IC_AC);        //AC: application cryptogram.
				tags.add(EmvTagDef.EMV_TAG_9F27_IC_CID);       //CID: cryptogram info.
				tags.add(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA);        //issuer appl data.
				tags.add(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM);        //Unpredicatable number.
				
				GetEmvDataResult getREmvDataResult = Controler.GetEmvData(tags);
				if(getREmvDataResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
					byte[] byte8583 = new byte[512];
					//byte8583从交易报文二域开始填充
					for(int i=0;i<15;i++){
						// Test message bytes hold 0 to 14, and only these 15 bytes go into the
						// MAC.
						byte8583[i] = (byte) i;
					}
					int actual8583Len = 15; //表示实际的域长度
					CalMacResult macResult = Controler.CalMac(CommEnum.MACALG.EBC,byte8583,actual8583Len);
					if(macResult.commResult.equals(CommEnum.COMMRET.NOERROR)){
						//计算mac成功
					}else{
						Controler.EndEmv();
						return;
					}
					
					String rspField39 = "00";
					byte[] rspField55 = new byte[256];
					int rspField55Len = 0;
					
					// Approval is passed as field 39 equal to "00"; the field 55 buffer is sent
					// with length 0.
					EmvDealOnlineRspResult emvDealResult = Controler.EmvDealOnlineRsp(rspField39.equals("00"),rspField55,rspField55Len);
					if(emvDealResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
						if(emvDealResult.authResult.equals(CommEnum.EMVDEALONLINERSP.SUCC)){
							//成功，并返回55域
						}else{
							//失败
						}
					}
					
					
					// Runs after the online response whatever its result.
					Controler.EndEmv();
					
					return;
				}else{
					Controler.EndEmv();
					return;
				}
			}else{
				return;
			}
		}
		
	}
	
	/**
	 * Selects key index 0, then loads the PIN key and MAC key as one joined work key under that
	 * index.
	 */
	static void testloadwork(){
		SetKeyIndexResult skr = Controler.SetKeyIndex(CommEnum.KEYINDEX.INDEX0);
		testlog("SetKeyIndex",skr.commResult,skr.setResult);
		
		// placeholder key material
		byte[] pinkey = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
				0x00,0x00,0x00,0x00};
		byte[] macKey = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
				0x00,0x00,0x00,0x00};

		// The two 12-byte keys are joined back to back, PIN key first, into a 24-byte buffer, and
		// its full length is passed to LoadWorkKey.
		byte[] workKey = new byte[pinkey.length+macKey.length];

		int copyedLen = 0;
		System.arraycopy(pinkey, 0, workKey, copyedLen, pinkey.length);
		copyedLen+=pinkey.length;
		System.arraycopy(macKey, 0, workKey, copyedLen, macKey.length);
		copyedLen+=macKey.length;
		
		LoadWorkKeyResult lwr = Controler.LoadWorkKey(CommEnum.KEYINDEX.INDEX0,CommEnum.WORKKEYTYPE.SIGNALE,workKey,workKey.length);
		testlog("LoadWorkKey",lwr.commResult,lwr.loadResult);
	}
	
	
	/**
	 * Reads a magnetic card, then connects to addr and, on success, encrypts a test block; the
	 * context is not used.
	 */
	public static void test(Context ct,String addr){
		
		{
			// The card-read result is discarded.
			Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED,CommEnum.PANMASK.NOMASK);
		}
		{
			ConnectPosResult cor = Controler.connectPos(addr);
			testlog("connectPos",cor.bConnected);
			if(cor.bConnected){
				// Key and input use the same pattern: bytes 0 and 8 are zero, bytes 1 to 7 and 9
				// to 15 hold 1 to 7.
				byte[] keydata = new byte[16];
				keydata[1]=1;
				keydata[2]=2;
				keydata[3]=3;
				keydata[4]=4;
				keydata[5]=5;
				keydata[6]=6;
				keydata[7]=7;
				keydata[9]=1;
				keydata[10]=2;
				keydata[11]=3;
				keydata[12]=4;
				keydata[13]=5;
				keydata[14]=6;
				keydata[15]=7;
				byte[] inputdata = new byte[16];
				inputdata[1]=1;
				inputdata[2]=2;
				inputdata[3]=3;
				inputdata[4]=4;
				inputdata[5]=5;
				inputdata[6]=6;
				inputdata[7]=7;
				inputdata[9]=1;
				inputdata[10]=2;
				inputdata[11]=3;
				inputdata[12]=4;
				inputdata[13]=5;
				inputdata[14]=6;
				inputdata[15]=7;
				Controler.CalData(keydata,inputdata);
			}
			// Called whether or not the connection succeeded.
			Controler.disconnectPos();
		}
	}
	
	/**
	 * Accepts clients one at a time, logs one read of at most 1024 characters from each, then
	 * closes the client.
	 */
	class TCPDesktopServer implements Runnable{  
        public TCPDesktopServer(){  
          
        }  
        @Override  
        public void run() {  
            try{  
                // Any error here, such as the port already being taken, ends the listener for good
                // after the stack trace is printed.
                ServerSocket serverSocket = new ServerSocket(8000);  
                while(true){  
                    Socket client = serverSocket.accept();  
                    Log.d("TCP","服务器：正在接收...");
                    InetAddress addr = client.getInetAddress();
                    Log.d("TCP", "Connection from==>" +  
                            addr.getHostName() + "/t" +  
                            addr.getHostAddress());
                    try{  
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));  
                        Log.d("TCP", "__________2");
                        char[] data = new char[1024];  
                        // Only one read is made, so text longer than the buffer, or split across
                        // packets, is logged only in part.
                        int len = in.read(data);  
                        // At end of stream read returns -1, and the negative array size throws,
                        // which the catch below logs.
                        char[] dataRe = new char[len];  
                        System.arraycopy(data, 0, dataRe, 0, len);  
                        String str = new String(dataRe);  
                        Log.d("TCP","服务器：接收到:'" + str + "'");
                    }catch(Exception e){  
                    	Log.d("TCP", "服务器：出错！");
                    }finally{  
                        // The client is closed on every path, so the next accept starts with no
                        // open client.
                        client.close();  
                        System.out.println("服务器：关闭。");  
                    }  
                }  
            }catch(Exception e){  
                System.out.println("服务器：出错！");  
                e.printStackTrace();  
            }     
        }
	}
}
