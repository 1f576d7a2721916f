/*
 * Drives a Bluetooth card-reader session for the trade screen. It scans for readers, reconnects to
 * the remembered address or asks the user to pick one, then opens the reader and routes a swiped
 * or inserted card into a sale, a void or a balance query. Each trade builds an ISO 8583 0200
 * message, has the reader compute the MAC over the packed bytes, sends it through ISO8583Utils and
 * opens the success or failure screen based on field 39. State is shared through static fields of
 * this class, TradeMainActivity, PosApplication and MainMenuActivity, and through the operation
 * type held by PosApplication. The constructor must run before startDiscovery, and connectDevice
 * signs in and loads work keys through loadKey before any card is read; blocking reader and
 * network calls run on worker threads, and dialogs are posted to the UI thread.
 */
package com.android.mofang;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.WindowManager;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.BINARY;
import com.android.hst.iso8583.ICDATA;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLBCD;
import com.android.hst.iso8583.LLLASCII;
import com.android.hst.iso8583.LLLBCD;
import com.android.hst.iso8583.LLLVar;
import com.android.hst.ndl.TransConst;
import com.android.hst.resources.BluetoothDeviceContext;
import com.android.yishua.R;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.newland.mtype.util.ISOUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

/**
 * MF蓝牙POS交易实现类
 * 
 */
public class MfBluetoothImpl{
	
	private static final String TAG = "MfBluetoothImpl";
	/**
	 * Static, so the activity from the most recently constructed instance is the one every
	 * instance and every worker thread uses. The constructor casts the given Activity to
	 * TradeMainActivity, so passing any other activity type fails there with ClassCastException.
	 */
	private static TradeMainActivity mainActivity;
	public static final int ToastShow = 0x00000001;
	/**
	 * Reader address passed to Controler.connectPos. It is overwritten from
	 * TradeMainActivity.deviceAddress while scan results are walked, or by the address the user
	 * picks in the device dialog. Because it is static it outlives any single instance, so
	 * startDiscovery can reconnect to it without a new scan.
	 */
	private static String deviceAddress = "";
	// 批次号
	public static String batchNO = "";
	// 流水号
	public static String posNo = "";
	public static String ToastString = "";

	public static String bankCardNumber = "";
	public static String cardPassword = "";
	/**
	 * Sale amount in cents, held as a double and set by connectDevice from
	 * TradeMainActivity.amount times 100. It is rounded with Math.round wherever it is sent: for
	 * example "0.29" gives 28.999999999999996, which rounds to 29.
	 */
	public static double tradeAmount = 0;

	/**
	 * Holds the dialog choice only between the click and the lookup of the chosen record, and is
	 * put back to -1 straight after.
	 */
	private static int selectedIndex = -1;

	public static int isTrade = -1;

	/**
	 * Set true by connectDevice once keys are in place, and set false by loadKey when the sign-in
	 * fails with ISOException. While it is true, startDiscovery skips the scan and reconnects
	 * directly to deviceAddress.
	 */
	public static boolean isConnected = false;
	/**
	 * Cleared in the exception handlers of the IC sale and the swipe sale. Nothing in this class
	 * sets it to true.
	 */
	public static boolean isTrading = false;
	/**
	 * Failure dialog for a void with no matching records. It is created on the UI thread and
	 * dismissed by its own button just before the activity finishes.
	 */
	private Dialog message_dialog;

	/**
	 * Suffix appended to the on-screen error text in the IC sale and swipe sale exception
	 * handlers. The trade entry points reset it to empty, and nothing here sets any other text.
	 */
	private String promptInformation = "";
	/**
	 * oriPosNo, oriBatchNO, tradeNo, oriAutoCode, merchantNo, merchantTerNo and cancellationAmount
	 * describe the trade being voided. They are filled either from the record chosen in a void
	 * dialog or from TransactionDetailsActivity, then read by sendIcCardVoidMessage and
	 * startSwipVoidTransfer for fields 4, 37, 38, 41, 42 and 61.
	 */
	private String oriPosNo = "";
	private String oriBatchNO = "";
	private String tradeNo = "";
	private String transAmount = "";
	private String oriAutoCode = "";
	private String merchantNo = "";
	private String merchantTerNo = "";
	private String cancellationAmount = "";
	/**
	 * Request code sent with the enable-Bluetooth intent in startDiscovery, so the activity's
	 * result callback can recognise the reply.
	 */
	public int REQUEST_ENABLE = 0x00000000;
	/**
	 * Record map for the transaction picked in a void dialog, read with the keys posNo, batchNo,
	 * tradeNo, transAmount, autoCode, merNo and terNo.
	 */
	private Map<String, String> tranInfo = null;
	/**
	 * Filled by the discovery receiver on the main thread and read from the scan worker thread,
	 * which is why it is wrapped as synchronized. selectBtAddrToInit copies it before iterating,
	 * so the dialog works on a stable snapshot.
	 */
	private List<BluetoothDeviceContext> discoveredDevices = Collections.synchronizedList(new ArrayList<BluetoothDeviceContext>());
	private BluetoothAdapter bluetoothAdapter;
	private PosApplication mposApp;
	/**
	 * One Intent object is reused for every screen change. Each use resets the target class and
	 * the flags, but extras added earlier, such as tradeType, stay on it.
	 */
	private Intent intent;
	// 海外公钥
	public String[] pubKeys = {
			"9F0605A0000000659F220109DF05083230303931323331DF060101DF070101DF028180B72A8FEF5B27F2B550398FDCC256F714BAD497FF56094B7408328CB626AA6F0E6A9DF8388EB9887BC930170BCC1213E90FC070D52C8DCD0FF9E10FAD36801FE93FC998A721705091F18BC7C98241CADC15A2B9DA7FB963142C0AB640D5D0135E77EBAE95AF1B4FEFADCF9C012366BDDA0455C1564A68810D7127676D493890BDDF040103DF03144410C6D51C2F83ADFD92528FA6E38A32DF048D0A",
			"9F0605A0000000659F220110DF05083230313231323331DF060101DF070101DF02819099B63464EE0B4957E4FD23BF923D12B61469B8FFF8814346B2ED6A780F8988EA9CF0433BC1E655F05EFA66D0C98098F25B659D7A25B8478A36E489760D071F54CDF7416948ED733D816349DA2AADDA227EE45936203CBF628CD033AABA5E5A6E4AE37FBACB4611B4113ED427529C636F6C3304F8ABDD6D9AD660516AE87F7F2DDF1D2FA44C164727E56BBC9BA23C0285DF040103DF0314C75E5210CBE6E8F0594A0F1911B07418CADB5BAB",
			"9F0605A0000000659F220112DF05083230313431323331DF060101DF070101DF0281B0ADF05CD4C5B490B087C3467B0F3043750438848461288BFEFD6198DD576DC3AD7A7CFA07DBA128C247A8EAB30DC3A30B02FCD7F1C8167965463626FEFF8AB1AA61A4B9AEF09EE12B009842A1ABA01ADB4A2B170668781EC92B60F605FD12B2B2A6F1FE734BE510F60DC5D189E401451B62B4E06851EC20EBFF4522AACC2E9CDC89BC5D8CDE5D633CFD77220FF6BBD4A9B441473CC3C6FEFC8D13E57C3DE97E1269FA19F655215B23563ED1D1860D8681DF040103DF0314874B379B7F607DC1CAF87A19E400B6A9E25163E8",
			"9F0605A0000000659F220114DF05083230313631323331DF060101DF070101DF0281F8AEED55B9EE00E1ECEB045F61D2DA9A66AB637B43FB5CDBDB22A2FBB25BE061E937E38244EE5132F530144A3F268907D8FD648863F5A96FED7E42089E93457ADC0E1BC89C58A0DB72675FBC47FEE9FF33C16ADE6D341936B06B6A6F5EF6F66A4EDD981DF75DA8399C3053F430ECA342437C23AF423A211AC9F58EAF09B0F837DE9D86C7109DB1646561AA5AF0289AF5514AC64BC2D9D36A179BB8A7971E2BFA03A9E4B847FD3D63524D43A0E8003547B94A8A75E519DF3177D0A60BC0B4BAB1EA59A2CBB4D2D62354E926E9C7D3BE4181E81BA60F8285A896D17DA8C3242481B6C405769A39D547C74ED9FF95A70A796046B5EFF36682DC29DF040103DF0314C0D15F6CD957E491DB56DCDD1CA87A03EBE06B7B",
			"9F0605A0000003339F220101DF05083230303931323331DF060101DF070101DF028180BBE9066D2517511D239C7BFA77884144AE20C7372F515147E8CE6537C54C0A6A4D45F8CA4D290870CDA59F1344EF71D17D3F35D92F3F06778D0D511EC2A7DC4FFEADF4FB1253CE37A7B2B5A3741227BEF72524DA7A2B7B1CB426BEE27BC513B0CB11AB99BC1BC61DF5AC6CC4D831D0848788CD74F6D543AD37C5A2B4C5D5A93BDF040103DF0314E881E390675D44C2DD81234DCE29C3F5AB2297A0",
			"9F0605A0000003339F220102DF05083230313431323331DF060101DF070101DF028190A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57DF040103DF031403BB335A8549A03B87AB089D006F60852E4B8060",
			"9F0605A0000003339F220103DF05083230313731323331DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26",
			"9F0605A0000003339F220104DF05083230313731323331DF060101DF070101DF0281F8BC853E6B5365E89E7EE9317C94B02D0ABB0DBD91C05A224A2554AA29ED9FCB9D86EB9CCBB322A57811F86188AAC7351C72BD9EF196C5A01ACEF7A4EB0D2AD63D9E6AC2E7836547CB1595C68BCBAFD0F6728760F3A7CA7B97301B7E0220184EFC4F653008D93CE098C0D93B45201096D1ADFF4CF1F9FC02AF759DA27CD6DFD6D789B099F16F378B6100334E63F3D35F3251A5EC78693731F5233519CDB380F5AB8C0F02728E91D469ABD0EAE0D93B1CC66CE127B29C7D77441A49D09FCA5D6D9762FC74C31BB506C8BAE3C79AD6C2578775B95956B5370D1D0519E37906B384736233251E8F09AD79DFBE2C6ABFADAC8E4D8624318C27DAF1DF040103DF0314F527081CF371DD7E1FD4FA414A665036E0F5E6E5",
			"9F0605A0000000039F220101DF05083230303931323331DF060101DF070101DF028180C696034213D7D8546984579D1D0F0EA519CFF8DEFFC429354CF3A871A6F7183F1228DA5C7470C055387100CB935A712C4E2864DF5D64BA93FE7E63E71F25B1E5F5298575EBE1C63AA617706917911DC2A75AC28B251C7EF40F2365912490B939BCA2124A30A28F54402C34AECA331AB67E1E79B285DD5771B5D9FF79EA630B75DF040103DF0314D34A6A776011C7E7CE3AEC5F03AD2F8CFC5503CC",
			"9F0605A0000000039F220107DF05083230313231323331DF060101DF070101DF028190A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844AC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725FDF040103DF0314B4BC56CC4E88324932CBC643D6898F6FE593B172",
			"9F0605A0000000049F220103DF05083230303931323331DF060101DF070101DF028180C2490747FE17EB0584C88D47B1602704150ADC88C5B998BD59CE043EDEBF0FFEE3093AC7956AD3B6AD4554C6DE19A178D6DA295BE15D5220645E3C8131666FA4BE5B84FE131EA44B039307638B9E74A8C42564F892A64DF1CB15712B736E3374F1BBB6819371602D8970E97B900793C7C2A89A4A1649A59BE680574DD0B60145DF040103DF03145ADDF21D09278661141179CBEFF272EA384B13BB",
			"9F0605A0000000039F220108DF05083230313431323331DF060101DF070101DF0281B0D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0BDF040103DF031420D213126955DE205ADC2FD2822BD22DE21CF9A8",
			"9F0605A0000000049F220104DF05083230313231323331DF060101DF070101DF028190A6DA428387A502D7DDFB7A74D3F412BE762627197B25435B7A81716A700157DDD06F7CC99D6CA28C2470527E2C03616B9C59217357C2674F583B3BA5C7DCF2838692D023E3562420B4615C439CA97C44DC9A249CFCE7B3BFB22F68228C3AF13329AA4A613CF8DD853502373D62E49AB256D2BC17120E54AEDCED6D96A4287ACC5C04677D4A5A320DB8BEE2F775E5FEC5DF040103DF0314381A035DA58B482EE2AF75F4C3F2CA469BA4AA6C",
			"9F0605A0000000039F220109DF05083230313631323331DF060101DF070101DF0281F89D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6AE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28A140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41DF040103DF03141FF80A40173F52D7D27E0F26A146A1C8CCB29046",
			"9F0605A0000000049F220105DF05083230313431323331DF060101DF070101DF0281B0B8048ABC30C90D976336543E3FD7091C8FE4800DF820ED55E7E94813ED00555B573FECA3D84AF6131A651D66CFF4284FB13B635EDD0EE40176D8BF04B7FD1C7BACF9AC7327DFAA8AA72D10DB3B8E70B2DDD811CB4196525EA386ACC33C0D9D4575916469C4E4F53E8E1C912CC618CB22DDE7C3568E90022E6BBA770202E4522A2DD623D180E215BD1D1507FE3DC90CA310D27B3EFCCD8F83DE3052CAD1E48938C68D095AAC91B5F37E28BB49EC7ED597DF040103DF0314EBFA0D5D06D8CE702DA3EAE890701D45E274C845",
			"9F0605A0000000049F220106DF05083230313631323331DF060101DF070101DF0281F8CB26FC830B43785B2BCE37C81ED334622F9622F4C89AAE641046B2353433883F307FB7C974162DA72F7A4EC75D9D657336865B8D3023D3D645667625C9A07A6B7A137CF0C64198AE38FC238006FB2603F41F4F3BB9DA1347270F2F5D8C606E420958C5F7D50A71DE30142F70DE468889B5E3A08695B938A50FC980393A9CBCE44AD2D64F630BB33AD3F5F5FD495D31F37818C1D94071342E07F1BEC2194F6035BA5DED3936500EB82DFDA6E8AFB655B1EF3D0D7EBF86B66DD9F29F6B1D324FE8B26CE38AB2013DD13F611E7A594D675C4432350EA244CC34F3873CBA06592987A1D7E852ADC22EF5A2EE28132031E48F74037E3B34AB747FDF040103DF0314F910A1504D5FFB793D94F3B500765E1ABCAD72D9",
			"9F0605A0000003339F220108DF050420301231DF060101DF070101DF028190B61645EDFD5498FB246444037A0FA18C0F101EBD8EFA54573CE6E6A7FBF63ED21D66340852B0211CF5EEF6A1CD989F66AF21A8EB19DBD8DBC3706D135363A0D683D046304F5A836BC1BC632821AFE7A2F75DA3C50AC74C545A754562204137169663CFCC0B06E67E2109EBA41BC67FF20CC8AC80D7B6EE1A95465B3B2657533EA56D92D539E5064360EA4850FED2D1BFDF040103DF0314EE23B616C95C02652AD18860E48787C079E8E85A",
			"9F0605A0000003339F220109DF05083230333031323331DF060101DF070101DF0281B0EB374DFC5A96B71D2863875EDA2EAFB96B1B439D3ECE0B1826A2672EEEFA7990286776F8BD989A15141A75C384DFC14FEF9243AAB32707659BE9E4797A247C2F0B6D99372F384AF62FE23BC54BCDC57A9ACD1D5585C303F201EF4E8B806AFB809DB1A3DB1CD112AC884F164A67B99C7D6E5A8A6DF1D3CAE6D7ED3D5BE725B2DE4ADE23FA679BF4EB15A93D8A6E29C7FFA1A70DE2E54F593D908A3BF9EBBD760BBFDC8DB8B54497E6C5BE0E4A4DAC29E5DF040103DF0314A075306EAB0045BAF72CDD33B3B678779DE1F527",
			"9F0605A0000003339F22010ADF05083230333031323331DF060101DF070101DF028180B2AB1B6E9AC55A75ADFD5BBC34490E53C4C3381F34E60E7FAC21CC2B26DD34462B64A6FAE2495ED1DD383B8138BEA100FF9B7A111817E7B9869A9742B19E5C9DAC56F8B8827F11B05A08ECCF9E8D5E85B0F7CFA644EFF3E9B796688F38E006DEB21E101C01028903A06023AC5AAB8635F8E307A53AC742BDCE6A283F585F48EFDF040103DF0314C88BE6B2417C4F941C9371EA35A377158767E4E3",
			"9F0605A0000003339F22010BDF05083230333031323331DF060101DF070101DF0281F8CF9FDF46B356378E9AF311B0F981B21A1F22F250FB11F55C958709E3C7241918293483289EAE688A094C02C344E2999F315A72841F489E24B1BA0056CFAB3B479D0E826452375DCDBB67E97EC2AA66F4601D774FEAEF775ACCC621BFEB65FB0053FC5F392AA5E1D4C41A4DE9FFDFDF1327C4BB874F1F63A599EE3902FE95E729FD78D4234DC7E6CF1ABABAA3F6DB29B7F05D1D901D2E76A606A8CBFFFFECBD918FA2D278BDB43B0434F5D45134BE1C2781D157D501FF43E5F1C470967CD57CE53B64D82974C8275937C5D8502A1252A8A5D6088A259B694F98648D9AF2CB0EFD9D943C69F896D49FA39702162ACB5AF29B90BADE005BC157DF040103DF0314BD331F9996A490B33C13441066A09AD3FEB5F66C",
			"9F0605A0000003339F220180DF05083230333031323331DF060101DF070101DF028180CCDBA686E2EFB84CE2EA01209EEB53BEF21AB6D353274FF8391D7035D76E2156CAEDD07510E07DAFCACABB7CCB0950BA2F0A3CEC313C52EE6CD09EF00401A3D6CC5F68CA5FCD0AC6132141FAFD1CFA36A2692D02DDC27EDA4CD5BEA6FF21913B513CE78BF33E6877AA5B605BC69A534F3777CBED6376BA649C72516A7E16AF85DF0403010001DF0314A5E44BB0E1FA4F96A11709186670D0835057D35E",
			"9F0605A0000000049F2201F6DF05083230303931323331DF060101DF070101DF0281E0A25A6BD783A5EF6B8FB6F83055C260F5F99EA16678F3B9053E0F6498E82C3F5D1E8C38F13588017E2B12B3D8FF6F50167F46442910729E9E4D1B3739E5067C0AC7A1F4487E35F675BC16E233315165CB142BFDB25E301A632A54A3371EBAB6572DEEBAF370F337F057EE73B4AE46D1A8BC4DA853EC3CC12C8CBC2DA18322D68530C70B22BDAC351DD36068AE321E11ABF264F4D3569BB71214545005558DE26083C735DB776368172FE8C2F5C85E8B5B890CC682911D2DE71FA626B8817FCCC08922B703869F3BAEAC1459D77CD85376BC36182F4238314D6C4212FBDD7F23D3DF040103DF0314502909ED545E3C8DBD00EA582D0617FEE9F6F684" };
	// 海外AID
	public String[] aids = {
			"9F0607A0000000031010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100",
			"9F0607A0000000032010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100",
			"9F0607A0000000033010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100",
			"9F0607A0000000041010DF0101009F08020002DF1105FC5080A000DF1205F85080F800DF130504000000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100",
			"9F0607A0000000043060DF0101009F08020002DF1105FC5058A000DF1205F85058F800DF130504000000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180101",
			"9F0607A0000000651010DF0101009F08020200DF1105FC6024A800DF1205FC60ACF800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100",
			"9F0608A000000333010101DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000000100000DF2106000000100000",
			"9F0608A000000333010102DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000000100000DF2106000000100000",
			"9F0608A000000333010103DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000000100000DF2106000000100000",
			"9F0608A000000333010106DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000000100000DF2106000000100000", };

	// 8583报文体
	private ISOMsg isoMsg = null;

	/**
	 * Registers the scan receiver on the trade activity and captures the Bluetooth adapter and the
	 * application object. The receiver stays registered on that activity after construction, so
	 * later scans add to discoveredDevices.
	 */
	public MfBluetoothImpl(Activity activity) {
		mainActivity = (TradeMainActivity) activity;
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		mainActivity.registerReceiver(discoveryReciever, filter);
		// Tells TradeMainActivity that a receiver is now registered on it.
		TradeMainActivity.isRegistDeviceReciever = true;

		// Always null on a new instance, so the default adapter is fetched here. getDefaultAdapter
		// returns null on a device without Bluetooth.
		if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		mposApp = (PosApplication) mainActivity.getApplication();
		intent = new Intent();
	}

	/**
	 * Linear search used by the receiver to drop repeated ACTION_FOUND broadcasts for the same
	 * device, which discovery can deliver more than once. It compares the address text with exact
	 * string equality.
	 */
	private boolean ifAddressExist(String addr) {
		boolean result = false;
		for (BluetoothDeviceContext devcie : discoveredDevices) {
			if (addr.equals(devcie.deviceAddress)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private List<BluetoothDeviceContext> getDiscoveredDevices() {
		return discoveredDevices;
	}

	/**
	 * Entry point for connecting. With Bluetooth on and no reader connected, it clears old
	 * results, scans for 4.5 seconds on a worker thread and then hands over to selectBtAddrToInit.
	 * With a reader already marked connected, it calls connectDevice on a worker thread, because
	 * the reader calls block. With Bluetooth off, it asks the system to enable it and returns
	 * without scanning.
	 */
	public void startDiscovery() {
		// 检测蓝牙是否打开
		if (bluetoothAdapter.isEnabled()) {
			// 若没有连接，进行扫描
			if (!isConnected) {
				// Cleared so that devices from an earlier scan are neither offered nor matched
				// again.
				if (discoveredDevices != null) {
					discoveredDevices.clear();
				}
				// Results arrive asynchronously through discoveryReciever while the worker below
				// sleeps.
				bluetoothAdapter.startDiscovery();

				mainActivity.appendInteractiveInfoAndShow(mainActivity
						.getResources().getString(R.string.searching_devices),
						2);

				Log.i(TAG, "startDiscovery(), 正在搜索蓝牙设备...");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Fixed scan window. An interrupt ends the wait early, but the finally
							// block still cancels discovery and the device choice still runs
							// afterwards.
							Thread.sleep(4500);
						} catch (InterruptedException e) {
						} finally {
							Log.e(TAG, "startDiscovery(), 搜索完成，停止搜索...");
							// Stops the scan before selectBtAddrToInit may start a connection on
							// this same thread.
							bluetoothAdapter.cancelDiscovery();
						}
						// Runs on this worker thread; the dialog it builds is shown through
						// runOnUiThread.
						selectBtAddrToInit();
					}
				}).start();
			}
			// 已连接时直接连接设备
			else {
				// Reconnects to the stored deviceAddress without rescanning. connectDevice blocks
				// on the reader, so it is kept off the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "startDiscovery(), deviceAddress == "
								+ deviceAddress);
						connectDevice();
					}
				}).start();
			}
		} else {
			Log.e(TAG, "startDiscovery(), 蓝牙未打开");
			mainActivity.appendInteractiveInfoAndShow("蓝牙未打开，请先打开蓝牙",
					2);
			// Uses the ACTION_REQUEST_ENABLE action string. The user's answer returns to the
			// activity with REQUEST_ENABLE as the request code, and nothing in this method starts
			// discovery after that answer.
			Intent enabler = new Intent(
					"android.bluetooth.adapter.action.REQUEST_ENABLE");
			mainActivity.startActivityForResult(enabler, REQUEST_ENABLE);
		}
		// Runs in all three branches as soon as any worker thread has been started, not when that
		// thread finishes.
		PosApplication.dialogToastDismiss(mainActivity);
	}

	/**
	 * Called on the main thread for each ACTION_FOUND broadcast. It adds one
	 * BluetoothDeviceContext per new address and uses the address as the label when the device
	 * reports no name, so the selection list never shows a null entry.
	 */
	private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (!ifAddressExist(device.getAddress())) {
					BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(
							device.getName() == null ? device.getAddress()
									: device.getName(), device.getAddress());
					getDiscoveredDevices().add(tempDevice);
				}
			}
		}

	};

	/**
	 * @功能: 请选择最后一次连接的设备连接
	 */
	private void selectBtAddrToInit() {
		// Runs on the scan worker thread after discovery stops. It first looks for the remembered
		// address among the found devices; on a match it connects on a new thread and shows no
		// dialog. Otherwise it builds either a "none found" dialog or a single-choice list whose
		// pick is saved to preferences and then connected. The builder is configured on this
		// thread and shown only on the UI thread.
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

		// 初始化对话框
		int i = 0;
		// Snapshot copy. The ArrayList copy constructor takes the synchronized list's contents in
		// one call, so the receiver adding devices meanwhile cannot disturb the loop below.
		List<BluetoothDeviceContext> devices = new ArrayList<BluetoothDeviceContext>(discoveredDevices);
		// Sized to the snapshot so its indices match devices. When the loop returns early on a
		// match, the array is left partly filled and is not used.
		String bluetoothName[] = new String[devices.size()];
		for (final BluetoothDeviceContext device : devices) {

			bluetoothName[i++] = device.deviceName;
			Log.e(TAG, "selectBtAddrToInit(), device.name == "
					+ device.deviceName);
			Log.e(TAG, "selectBtAddrToInit(), device.address == "
					+ device.deviceAddress);
			// Reread on every pass from TradeMainActivity.deviceAddress. After the loop, the
			// static field holds the remembered address whether or not that device was found; with
			// no devices the loop does not run and the field keeps its old value.
			deviceAddress = TradeMainActivity.deviceAddress;
			Log.e(TAG, "selectBtAddrToInit(), MainActivity.deviceAddress == "
					+ TradeMainActivity.deviceAddress);
			// 找到上次连接的设备时直接连接
			if (deviceAddress != null && !deviceAddress.equals("")
					&& deviceAddress.equals(device.deviceAddress)) {
				// Match found: connect on another worker thread and skip the dialog entirely. An
				// empty or null remembered address never matches.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "selectBtAddrToInit(), deviceAddress == "
								+ deviceAddress);
						connectDevice();
					}
				}).start();
				return;
			}
		}
		// Both dialog variants fall through to the show at the end. The "none found" variant has a
		// title but no items and no buttons.
		if (devices.size() == 0) {
			builder.setTitle("未找到蓝牙设备");

			mainActivity.appendInteractiveInfoAndShow("未找到蓝牙设备",
					2);
		} else {
			mainActivity.appendInteractiveInfoAndShow("请选取设备连接",
					2);
			builder.setTitle("请选取设备连接:");
			// Item 0 is shown pre-selected, but only a click triggers a connection.
			builder.setSingleChoiceItems(bluetoothName, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								final int which) {
							// 点击需要重新导入密钥
							PosApplication.isLoadKey = false;
							// The chosen address becomes the static deviceAddress that
							// connectDevice connects to, and it is committed to preferences under
							// deviceAddressKey.
							deviceAddress = discoveredDevices.get(which).deviceAddress;
							PosApplication.mainEditor.putString(
									"deviceAddressKey", deviceAddress);
							PosApplication.mainEditor.commit();
							dialog.dismiss();
							// The click arrives on the UI thread and connectDevice blocks on the
							// reader, so the connection is moved to a worker thread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									connectDevice();
								}
							}).start();
						}
					});
		}
		// Dialogs must be shown from the UI thread. BadTokenException is caught for the case where
		// the activity window is already gone; the scan then ends with no dialog and no
		// connection.
		mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					builder.show();
				} catch (WindowManager.BadTokenException e) {
					System.out.println(e.getMessage());
				}
			}
		});
	}

	/**
	 * 连接设备，遵循以下顺寻：<br>
	 * 1.连接指定蓝牙设备；<br>
	 * 2.密钥导入;<br>
	 * 3.密钥导入后，初始化公钥和aid；<br>
	 * 4.在完成密钥、公钥、aid导入，表明设备初始化完成后，执行其他交易<br>
	 * 
	 */
	private void connectDevice() {
		// Blocking connection and trade start, called only from worker threads. The order matters:
		// read the stored key flag, close any old reader link, connect to deviceAddress, load keys
		// through loadKey when needed, reset the reader, and open it for swipe or insert with the
		// sale amount. The card data then goes to startSwipTransfer or, through EMV, to
		// startIcCardTransfer. Any exception, including one from connecting, ends in the catch at
		// the bottom with a generic error message.
		Log.e(TAG, "connectDevice(), 连接蓝牙设备中...");
		Log.e(TAG, "connectDevice(), isConnected == " + isConnected);
		mainActivity.appendInteractiveInfoAndShow(mainActivity.getResources().
				getString(R.string.connecting_devices), 2);

		try {
			// 连接设备
			PosApplication.isLoadKey = PosApplication.mainPrefers.getBoolean(
					"load_MPOS_Key", false);
			Log.e(TAG, "connectDevice(), PosApplication.isLoadKey == "
					+ PosApplication.isLoadKey);
			// An existing link is closed first, so connectPos starts with no link open.
			if (Controler.posConnected()) {
				Controler.disconnectPos();
			}

			Log.e(TAG, "connectDevice(), deviceAddress == " + deviceAddress);
			// Connects to the static deviceAddress, which was either picked in selectBtAddrToInit
			// or kept from an earlier session.
			Controler.connectPos(deviceAddress);
			mainActivity.appendInteractiveInfoAndShow(mainActivity
					.getResources().getString(R.string.device_is_connected),
					2);
			Log.e(TAG, "connectDevice(), 设备连接成功");

			// 密钥导入
			if (!PosApplication.isLoadKey) {
				// Runs only when the stored flag says keys are not loaded. loadKey signs in and
				// sets PosApplication.isLoadKey to true after a successful work-key load; its
				// foreign-payment branch never touches that flag.
				loadKey();
				// For domestic payments the method stops here when key loading did not succeed.
				// isConnected stays false, so the next startDiscovery scans again. Foreign
				// payments carry on whatever the flag says.
				if (!PosApplication.isForeignPay && !PosApplication.isLoadKey) {
					return;
				}
			}

			// Reached only with keys loaded or for a foreign payment, so a true isConnected lets
			// startDiscovery reconnect without a scan next time.
			isConnected = true;

			((PosApplication) mainActivity.getApplication())
					.setIc_pinInput_flag(0);

			// All four listed operation types show the same prompt, and the same text is appended
			// again after the chain. Types 0 to 3 therefore see the prompt twice; any other type
			// sees it once.
			int operType = ((PosApplication) mainActivity.getApplication())
					.getOperType();
			Log.e(TAG, "connectDevice(), operType == " + operType);
			if (operType == 0)
			{
				String msg = "请刷卡或者插入IC卡";
				mainActivity.appendInteractiveInfoAndShow(msg, 2);
			} else if (operType == 1)
			{
				String msg = "请刷卡或者插入IC卡";
				mainActivity.appendInteractiveInfoAndShow(msg, 2);
			}

			else if (operType == 2)
			{
				String msg = "请刷卡或者插入IC卡";
				mainActivity.appendInteractiveInfoAndShow(msg, 2);
			} else if (operType == 3)
			{
				String msg = "请刷卡或者插入IC卡";
				mainActivity.appendInteractiveInfoAndShow(msg, 2);
			}

			mainActivity.appendInteractiveInfoAndShow("请刷卡或者插入IC卡", 2);

			Log.e(TAG, "connectDevice(), Controler.posConnected() == "
					+ Controler.posConnected());
			if (Controler.posConnected()) {
				Controler.ResetPos();
			}
			// TradeMainActivity.amount is a decimal string in currency units, and multiplying by
			// 100 gives cents: "12.34" becomes 1234.0. A non-numeric amount throws
			// NumberFormatException here and ends in the catch below.
			tradeAmount = Double.valueOf(TradeMainActivity.amount) * 100;
			// Opens the reader for both swipe and insert with the amount rounded to whole cents.
			// The call blocks until the reader returns a result, and its commResult and cardType
			// decide which path runs next.
			OpenCardReaderResult openCardReaderResult = Controler
					.OpenCardReader("消费", Math.round(tradeAmount), 60,
							CommEnum.OPENCARDTYPE.COMBINED, "");
			Log.e(TAG, "connectDevice(), openCardReaderResult == "
					+ openCardReaderResult);
			if (openCardReaderResult.commResult
					.equals(CommEnum.COMMRET.NOERROR)) {
				openCardReaderResult.cardType.toDisplayName();
				// Magnetic stripe: read the tracks unmasked and pass them to startSwipTransfer,
				// which chooses sale, void or query from the operation type.
				if (openCardReaderResult.cardType == CommEnum.SWIPECARDTYPE.MAGCARD) {
					// 磁条卡
					Log.e(TAG, "connectDevice(), 正在读取磁条卡信息");
					mainActivity.appendInteractiveInfoAndShow("正在读取磁条卡信息",
							2);
					ReadMagcardResult readMagcardResult = Controler
							.ReadMagcard(CommEnum.READCARDTRACK.COMBINED_N,
									CommEnum.PANMASK.NOMASK);
					if (readMagcardResult.commResult
							.equals(CommEnum.COMMRET.NOERROR)) {
						startSwipTransfer(readMagcardResult);
						String msg = "主账号:" + readMagcardResult.sPan + "\n";
						msg += "卡有效期:" + readMagcardResult.sExpData + "\n";
					}
				} else if (openCardReaderResult.cardType
						.equals(CommEnum.SWIPECARDTYPE.ICCARD)) {
					mainActivity.appendInteractiveInfoAndShow("开启emv...",
							2);
					// IC card: starts a full EMV sale with online processing forced and electronic
					// cash not permitted, going by the enum values passed.
					StartEmvResult resultStart = Controler.StartEmv(1000, 0,
							CommEnum.TRANSTYPE.FUNC_SALE,
							CommEnum.ECASHPERMIT.FORBIT,
							CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
					if (resultStart.commResult.equals(CommEnum.COMMRET.NOERROR)) {
						// SUCC, ONLINE and ACCEPT all continue to the online path. Any other
						// result ends the method without reading EMV data.
						if (resultStart.execResult
								.equals(CommEnum.STARTEMVRESULT.SUCC)
								|| resultStart.execResult
										.equals(CommEnum.STARTEMVRESULT.ONLINE)
								|| resultStart.execResult
										.equals(CommEnum.STARTEMVRESULT.ACCEPT)) {
							mainActivity.appendInteractiveInfoAndShow(
									"正在获取emv数据...", 2);
							// The track2, expiredate, pansn and tlvData of this result are what
							// IcCardSendMessageData puts into fields 35, 14, 23 and 55.
							GetEmvDataResult getResult = Controler
									.GetEmvData(CommEnum.TRANSTYPE.FUNC_SALE,
											true);
							if (getResult.commResult
									.equals(CommEnum.COMMRET.NOERROR)) {
								startIcCardTransfer(getResult);
							}
							// EndEmv runs after startIcCardTransfer returns, whether or not the
							// data read succeeded.
							Controler.EndEmv();
						}
					} else {
						String s1 = "出现异常";
						s1 += resultStart.commResult.name();
					}
				}

			}
		} catch (Exception e) {
			// Catches anything from connecting, key loading and card reading. The user sees a
			// generic error, and isConnected keeps whatever value it had.
			e.printStackTrace();
			mainActivity.appendInteractiveInfoAndShow("交易出现异常", 1);
		}

	}

	/**
	 * @功能: ASCAII码转换为BCD码
	 * @param key
	 * @return
	 */
	private byte[] string2hex(String key) {
		// Turns a hex string into bytes, two characters per byte. For example, "ABC" has odd
		// length 3, so it is padded to "ABC0" and gives (3+1)/2 = 2 bytes, 0xAB and 0xC0.
		int i = key.length();
		// 奇数个字符时，将最后一个添加0,构建成偶数字符
		if (i % 2 == 1) {
			key += "0";
		}

		// BCD码字节数
		i = (i + 1) / 2;
		byte b[] = new byte[i];

		// BCD码
		for (int j = 0; j < i; j++) {
			// Each pair is parsed with Integer.decode as "0x" plus the pair and then narrowed to a
			// byte, so "AB" becomes 171 and then -85. A pair that is not hex throws, is logged,
			// and leaves that byte as 0, so bad input yields zeros instead of an error.
			try {
				// 两个字符转换成一个字节
				b[j] = (byte) Integer.decode(
						"0x" + key.substring(j * 2, j * 2 + 2)).intValue();

			}
			// 异常提示
			catch (Exception e2) {
				Log.v("error", "asc2hex error");
			}
		}
		return b;
	}

	/**
	 * 蓝牙断开连接
	 */
	public void disconnect() {
		// Closes the reader link on a worker thread because disconnectPos blocks. The method
		// returns at once, failures are only logged, and isConnected is left unchanged.
		Log.e(TAG, "disconnect()");

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 断开设备连接
					if (Controler.posConnected()) {
						Controler.disconnectPos();
					}
				} catch (Exception e) {
					Log.e(TAG, "disconnect(), e == ", e);
				}
			}
		}).start();

	}

	/**
	 * IC卡撤销时输入密码，并发起撤销交易
	 * 
	 * @param swipRslt
	 * @param bankCardNo
	 * @return
	 */
	private String doPinInputForIcCard(GetEmvDataResult swipRslt,
			String bankCardNo) {
		// Asks the reader for a PIN for an IC void. When a PIN block comes back and the operation
		// type is 1, it passes the block to startIcCardVoidTrade, which sends on yet another
		// thread. It returns the PIN block as hex, or "" when the user cancels or the reader call
		// fails. Only cancellation sets isCancelTrade and opens the failure screen; a
		// communication error returns "" without either.
		mainActivity.appendInteractiveInfoAndShow("请输入密码", 2);
		String pin = "";
		InputPinResult result = Controler.InputPin((byte) 0x06, (byte) 0x3C,
				bankCardNo);
		if (result.commResult == CommEnum.COMMRET.NOERROR) {
			if (result.keyType.equals(CommEnum.POSKEYTYPE.OK)) {
				// byte2hex writes each PIN-block byte as two lowercase hex digits, the form that
				// field 52 receives through BINARY.
				pin = byte2hex(result.pinBlock);
				// 交易撤销
				if (1 == mposApp.getOperType()) {
					Log.e(TAG, "doPinInputForIcCard(), "
							+ "1 == mposApp.getOperType()");
					try {
						startIcCardVoidTrade(swipRslt, bankCardNo, pin);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Cancel: the flag and the reason text are set before the failure screen starts,
				// and pin stays empty.
				MainMenuActivity.isCancelTrade = true;
				// 取消
				PosApplication.reasonMessage = "用户已取消交易";
				intent.setClassName(mainActivity.getPackageName(),
						"com.android.hst.activity.TradeFailActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				mainActivity.startActivity(intent);

				mainActivity.appendInteractiveInfoAndShow("您取消了输入密码",
						2);
			}

		}
		return pin;
	}

	/**
	 * 用户输入交易银行卡密码
	 * 
	 * @param bankCardNo
	 * @return
	 */
	private String doPinInput(String bankCardNo) {

		// Blocking PIN entry used by the sale, void and query paths. It returns the PIN block as
		// hex, or "" when the user cancels or the reader call fails. Both failures set
		// MainMenuActivity.isCancelTrade, which callers check right after the call to stop the
		// trade. This method only ever sets that flag to true and never clears it.
		mainActivity.appendInteractiveInfoAndShow("请输入密码", 2);

		InputPinResult result = Controler.InputPin((byte) 0x06, (byte) 0x3C,
				bankCardNo);
		String pin = "";
		if (result.commResult == CommEnum.COMMRET.NOERROR) {

			// A PIN comes back only with no communication error and an OK key. Callers also use an
			// empty result to choose the field 22 code and to decide whether fields 26 and 52 are
			// sent.
			if (result.keyType.equals(CommEnum.POSKEYTYPE.OK)) {
				pin = byte2hex(result.pinBlock);

			} else {
				mainActivity.appendInteractiveInfoAndShow("您取消了输入密码",
						2);
				MainMenuActivity.isCancelTrade = true;
			}

		} else {
			MainMenuActivity.isCancelTrade = true;
		}

		return pin;
	}

	/**
	 * 
	 * IC卡交易循环方式获取交易的金额、校验方式
	 * 
	 * @param swipRslt
	 * @throws Exception
	 */
	public void startIcCardTransfer(final GetEmvDataResult swipRslt)
			throws Exception {
		// Routes EMV card data by operation type. Any type other than 1 goes straight to
		// IcCardSendMessageData; type 1, a void, first needs the original trade. When the main
		// amount is "0.00", the original is chosen from the card's history in a dialog; otherwise
		// it comes from the static fields of TransactionDetailsActivity. This runs on the connect
		// worker thread, so the history query blocks there, and the dialogs are posted to the UI
		// thread.
		Log.e(TAG, "startIcCardTransfer(final GetEmvDataResult swipRslt)");
		promptInformation = "";
		Log.e(TAG, "startIcCardTransfer()," + "mposApp.getOperType() == "
				+ mposApp.getOperType());
		// 二磁道获取方法
		final String cardNo = new String(swipRslt.track2).split("D")[0];
		// cardNo, computed just above, is the part of track 2 before the first 'D':
		// "1234567890123456D2512..." gives "1234567890123456". A track with no 'D' yields the
		// whole string.
		if (1 != mposApp.getOperType()) {
			IcCardSendMessageData(swipRslt, cardNo);
		}
		// 交易撤销
		else if (1 == mposApp.getOperType()) {
			// 主页面金额为空，弹出对话框
			if ("0.00".equals(TradeMainActivity.amount)) {
				// 交易记录查询
				final Map<String, Map<String, String>> tranInfoMap = mposApp
						.tradeListQuery(
								PosApplication.userName,
								PosApplication.phoneNumber,
								PosApplication.password,
								cardNo);
				// Each map key is a trade number and each value is that trade's record map. An
				// empty result shows the failure dialog instead of a list.
				if (tranInfoMap.size() > 0) {
					// 汇总显示信息
					String[] tradeNos = new String[tranInfoMap.size()];
					// Each label is the key, then "，金额：", then the record amount, with keys in the
					// map's own iteration order, for example "1001，金额：10.00". The click handler
					// recovers the key by splitting on the full-width comma.
					for (int i = 0; i < tranInfoMap.keySet().size(); i++) {
						tradeNos[i] = tranInfoMap.keySet().toArray()[i]
								.toString()
								+ "，金额："
								+ tranInfoMap.get(
										tranInfoMap.keySet().toArray()[i]).get(
										"transAmount");
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mainActivity);
					builder.setTitle("请选择要撤销的交易")
							.setSingleChoiceItems(
									tradeNos,
									0,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Log.e(TAG,
													"startIcCardTransfer(),which == "
															+ which);
											dialog.dismiss();
											// The click index is used for two lookups. The amount
											// shown comes from the key array at that position, and
											// the record comes from splitting the label:
											// "1001，金额：10.00".split("，")[0] gives "1001".
											selectedIndex = which;

											mainActivity.appendInteractiveInfoAndShow(
													tranInfoMap.get(tranInfoMap
															.keySet()
															.toArray()[which])
															.get("transAmount"),
													4);

											tranInfo = tranInfoMap
													.get(tradeNos[selectedIndex]
															.split("，")[0]);
											selectedIndex = -1;

											oriPosNo = tranInfo.get("posNo");
											oriBatchNO = tranInfo
													.get("batchNo");
											tradeNo = tranInfo.get("tradeNo");
											cancellationAmount = tranInfo
													.get("transAmount");
											Log.e(TAG,
													"startIcCardTransfer(), cancellationAmount == "
															+ cancellationAmount);
											oriAutoCode = tranInfo
													.get("autoCode");
											merchantNo = tranInfo.get("merNo");
											merchantTerNo = tranInfo
													.get("terNo");
											// This click runs on the UI thread and PIN entry
											// blocks on the reader, so the PIN and the void that
											// follows run on a new thread.
											new Thread(new Runnable() {

												@Override
												public void run() {
													try {
														// 用户输入交易银行卡密码
														doPinInputForIcCard(
																swipRslt,
																cardNo);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}).start();
										}
									});
					// The dialog is shown from the UI thread. The method then returns, so this
					// worker thread ends and the void continues only from the click handler.
					if (mainActivity != null) {
						mainActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									builder.create().show();
									mainActivity
											.appendInteractiveInfoAndShow(
													"请选择要撤销的交易",
													2);
								} catch (WindowManager.BadTokenException e) {
									System.out.println(e.getMessage());
								}

							}
						});
					}
					return;
				} else {
					// No voidable trades were found for this card, so a non-cancelable dialog is
					// shown whose only button closes the activity.
					mainActivity.appendInteractiveInfoAndShow("没有查询到可以撤销的交易",
							0);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mainActivity);
					builder.setTitle("撤销失败")
							.setMessage("没有查询到可以撤销的交易.");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									// message_dialog is assigned on the UI thread before show, so
									// it is non-null by the time this button can be pressed.
									message_dialog.dismiss();
									mainActivity.finish();
								}
							});
					if (mainActivity != null) {
						mainActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (mainActivity == null) {
									return;
								}
								message_dialog = builder.create();
								message_dialog.setCancelable(false);
								message_dialog
										.setCanceledOnTouchOutside(false);
								message_dialog.show();
							}
						});
					}
				}
			}
			// 在交易详情中撤销，使用交易详情中的原交易参数
			else {
				// 原交易的流水号
				oriPosNo = TransactionDetailsActivity.posNo;
				// 原交易批次号
				oriBatchNO = TransactionDetailsActivity.batchNo;
				// Void from the transaction details screen. The original trade's sequence, batch,
				// reference, amount, auth code, merchant and terminal come from that screen's
				// static fields. IcCardSendMessageData then takes the PIN and sends the void,
				// because the operation type is still 1.
				tradeNo = TransactionDetailsActivity.tradeNo;
				cancellationAmount = TransactionDetailsActivity.tradeAmount;
				Log.e(TAG, "startIcCardTransfer(), "
						+ "在交易详情中撤销交易 : cancellationAmount == "
						+ cancellationAmount);
				
				oriAutoCode = TransactionDetailsActivity.authNo;
				merchantNo = TransactionDetailsActivity.merchantNo;
				merchantTerNo = TransactionDetailsActivity.terNo;
				IcCardSendMessageData(swipRslt, cardNo);

			}
		}

	}

	/***
	 * 刷卡方式获取交易的金额、校验方式, 消费交易、撤销、查询.
	 * 
	 * 
	 * @param swipRslt
	 */
	public void startSwipTransfer(final ReadMagcardResult swipRslt) {
		// Magnetic-stripe counterpart of startIcCardTransfer, taking the card number from track 2
		// before the first 'D'. Type 0 starts a sale and type 4 a balance query, each on its own
		// thread; any type other than 0, 1 or 4 does nothing. Type 1 picks the original trade from
		// a history dialog when the main amount is "0.00", or from TransactionDetailsActivity
		// otherwise, and then calls startSwipVoidTransfer.
		promptInformation = "";
		// 二磁道获取方法
		final String cardNo = new String(swipRslt.sTrack2).split("D")[0];
		if (1 != mposApp.getOperType()) {

			// 不是撤销
			if (mposApp.getOperType() == 0) {
				startSwipPayTrade(swipRslt,cardNo);
			}
			// 查询的交易
			else if (4 == mposApp.getOperType()) {
				// 交易查询
				startSwipQuery(swipRslt,cardNo);
			}

		} else
		// 撤销
		if (1 == mposApp.getOperType()) {
			// 主页面金额为空，弹出对话框
			if ("0.00".equals(TradeMainActivity.amount)) {
				// 交易记录查询
				final Map<String, Map<String, String>> tranInfoMap = mposApp.tradeListQuery(
						PosApplication.userName,
						PosApplication.phoneNumber,
						PosApplication.password,
						cardNo);
				if (tranInfoMap.size() > 0) {
					// 汇总显示信息
					String[] tradeNos = new String[tranInfoMap.size()];
					for (int i = 0; i < tranInfoMap.keySet().size(); i++) {
						tradeNos[i] = tranInfoMap.keySet().toArray()[i]
								.toString()
								+ "，金额："
								+ tranInfoMap.get(
										tranInfoMap.keySet().toArray()[i]).get(
										"transAmount");
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mainActivity);
					builder.setTitle("请选择要撤销的交易")
							.setSingleChoiceItems(
									tradeNos,
									0,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											selectedIndex = which;

											mainActivity.appendInteractiveInfoAndShow(
													tranInfoMap.get(tranInfoMap
															.keySet()
															.toArray()[which])
															.get("transAmount"),
													4);

											// The record key is the label text before the
											// full-width comma, matching how the labels were built
											// above.
											tranInfo = tranInfoMap
													.get(tradeNos[selectedIndex]
															.split("，")[0]);
											selectedIndex = -1;

											oriPosNo = tranInfo.get("posNo");
											oriBatchNO = tranInfo
													.get("batchNo");
											tradeNo = tranInfo.get("tradeNo");
											cancellationAmount = tranInfo
													.get("transAmount");
											Log.e(TAG,
													"startSwipTransfer(),请选择要撤销的交易: cancellationAmount == "
															+ cancellationAmount);
											oriAutoCode = tranInfo
													.get("autoCode");
											// Once the original-trade fields are filled,
											// startSwipVoidTransfer can be called straight from
											// this UI-thread click, because it starts its own
											// worker thread for the PIN and network steps.
											merchantNo = tranInfo.get("merNo");
											merchantTerNo = tranInfo
													.get("terNo");

											// 刷卡撤销
											startSwipVoidTransfer(swipRslt,cardNo);
										}
									});
					// Shown on the UI thread. The connect worker then returns, and the void
					// proceeds from the click.
					if (mainActivity != null) {
						mainActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									builder.create().show();
									mainActivity
											.appendInteractiveInfoAndShow(
													"请选择要撤销的交易",
													2);
								} catch (WindowManager.BadTokenException e) {
									System.out.println(e.getMessage());
								}

							}
						});
					}
					return;
				} else {
					mainActivity.appendInteractiveInfoAndShow("没有查询到可以撤销的交易",
							0);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mainActivity);
					builder.setTitle("撤销失败")
							.setMessage("没有查询到可以撤销的交易.");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									message_dialog.dismiss();
									mainActivity.finish();
								}
							});
					if (mainActivity != null) {
						mainActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (mainActivity == null) {
									return;
								}
								message_dialog = builder.create();
								message_dialog.setCancelable(false);
								message_dialog
										.setCanceledOnTouchOutside(false);
								message_dialog.show();
							}
						});
					}
				}
			}
			// 在交易详情中撤销，使用交易详情中的原交易参数
			else {
				// 原交易的流水号
				oriPosNo = TransactionDetailsActivity.posNo;
				// 原交易批次号
				oriBatchNO = TransactionDetailsActivity.batchNo;
				// Detail-screen void: the original trade data is copied from
				// TransactionDetailsActivity before the swipe void is started on its own thread.
				tradeNo = TransactionDetailsActivity.tradeNo;
				cancellationAmount = TransactionDetailsActivity.tradeAmount;
				Log.e(TAG, "startSwipTransfer()," + "在交易详情中撤销交易"
						+ ": cancellationAmount == " + cancellationAmount);
				oriAutoCode = TransactionDetailsActivity.authNo;
				merchantNo = TransactionDetailsActivity.merchantNo;
				merchantTerNo = TransactionDetailsActivity.terNo;
				// 刷卡撤销
				startSwipVoidTransfer(swipRslt,cardNo);

			}


		}

	}

	/**
	 * byte转换成16进制字符
	 * 
	 * @param b
	 * @return
	 */
	String byte2hex(byte[] b) // 二進制轉字符串
	{
		// Writes bytes as two lowercase hex digits each. For Byte values, String.format prints the
		// unsigned form, so (byte)0xAB gives "ab" and {0x0A, (byte)0xFF} gives "0aff".
		return byte2hex(b, 0, b.length);
	}

	String byte2hex(byte[] b, int index, int len) // 二進制轉字符串
	{
		String ret = new String();
		// With the index of 0 used throughout this class, the loop covers all len bytes.
		for (int i = index; i < len - index; i++) {
			ret += String.format("%02x", b[i]);
		}
		return ret;
	}


	/**
	 * IC卡交易报文发送（消费、撤销、查询）
	 * 
	 * 
	 * @param emvDataResult
	 * @param cardNo
	 * @throws Exception 
	 */
	public void IcCardSendMessageData(GetEmvDataResult emvDataResult,String cardNo) throws Exception {
		// Sends the online message for an IC card, chosen by operation type. Type 0 is a sale
		// (processing code 000000, amount from tradeAmount), type 4 is a balance query (310000, no
		// amount, balance read from field 54), and type 1 takes a PIN and hands off to
		// sendIcCardVoidMessage. The sale and query pack the message with a placeholder MAC, have
		// the reader compute the real MAC, send through ISO8583Utils and open the result screen
		// based on field 39. Exceptions are caught here, not rethrown, and they close the
		// activity.
		Log.e(TAG, "IcCardSendMessageData(),"
				+ "mposApp.getOperType() == " + mposApp.getOperType());
		
		try {
			if (0 == mposApp.getOperType()) {

				// 用户输入交易银行卡密码
				String inputPin = doPinInput(cardNo);

				// doPinInput sets isCancelTrade on both a cancel and a reader error, so in either
				// case no message is built or sent.
				if(MainMenuActivity.isCancelTrade){
					PosApplication.reasonMessage = "您已取消交易了！";
					intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					mainActivity.startActivity(intent);
					return;
				}
				promptInformation = "";
				// Starts the activity's countdown. The success, failure and exception paths each
				// cancel it and dismiss countdownDialog when it is showing.
				mainActivity.timeCount.start();

				// 获取POS流水
				String posNo = ISOUtil.padleft(String.valueOf(PosApplication
						.getPOSNo()), 6, '0');
				// 获取POS批次
				String batchNO = ISOUtil.padleft(String
						.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
				// posNo and batchNO just above are PosApplication's counters, left-padded with
				// zeros to six digits: 42 becomes "000042". They fill field 11 and the middle of
				// field 60, and these local names hide the static fields of the same names.
				ISOMsg msg = new ISOMsg();
				// 指定发送报文头
				msg.setHeader(TransConst.header);
				// 指定报文位图
				msg.setBitMap(TransConst.bitMap);

				// 设置
				// 消息类型码(MTI)0200
				msg.set(0, new BCD("0200"));

				// P2 主账号
				if (cardNo != null && !"".equals(cardNo)) {
					msg.set(2, new LLBCD(cardNo));
				}
				// P3 处理码
				msg.set(3, new BCD("000000"));
					
				// P4 交易金额
				Log.e(TAG, "IcCardSendMessageData(), tradeAmount == " + tradeAmount);
				// Amount field: tradeAmount rounded to whole cents and left-padded to 12 digits,
				// so 1234.0 gives "000000001234".
				msg.set(
						4,
						new BCD(ISOUtil.padleft(String
								.valueOf(Math.round(tradeAmount)), 12, '0')));
				// P11 终端流水号
				msg.set(11, new BCD(posNo));

				// The expiry is the first four characters of expiredate. A value shorter than four
				// characters throws StringIndexOutOfBoundsException and ends in the catch.
				if (emvDataResult.expiredate != null) {
					msg.set(
							14,
							new BCD(ISOUtil.takeFirstN(
									emvDataResult.expiredate.substring(0, 4), 4)));
				}
				// P22 服务点输入方式码 后面的补位
				if (!"".equals(inputPin)) {
					// The code depends only on whether a PIN was entered: "0510" with a PIN and
					// "0520" without. The swipe paths use "0210" and "0220" instead.
					msg.set(22, new BCD("0510"));
				} else {
					msg.set(22, new BCD("0520"));
				}

				// P23 卡序列号
				if (emvDataResult.pansn != null) {
					// The PAN sequence number is left-padded with zeros to four characters, so "1"
					// becomes "0001".
					msg.set(23, new BCD(ISOUtil.padleft(
							emvDataResult.pansn, 4, '0')));
				}

				// P25 服务点条件码
				msg.set(25, new BCD("00"));
				// P26 服务点PIN获取码
				if (!"".equals(inputPin)) {
					msg.set(26, new BCD("12"));
				}
				// P35 二磁道
				if (emvDataResult.track2 != null) {
				    // Track 2 from the card, with every '=' turned into 'D' and every 'F' removed,
				    // so a trailing 'F' pad disappears: "1234=2512F" becomes "1234D2512".
				    msg.set(35, new LLBCD(new String(emvDataResult.track2).replace("=", "D").replace("F", "")));
				}

				// P41 终端代码
				msg.set(41, new ASCII(PosApplication.terminalNo));

				// P42 商户代码
				msg.set(42, new ASCII(PosApplication.merNo));

				// P49 交易货币代码
				msg.set(49, new ASCII("156"));

				// P52 个人标识码
				if (!"".equals(inputPin)) {
					// Added only when a PIN block came back; a PIN-less card leaves out both field
					// 26 and field 52.
					msg.set(52, new BINARY(inputPin));
				}
				// P53 安全控制信息
				msg.set(53, new BCD("2600000000000000"));
				// P55 IC 卡数据
				if (emvDataResult.tlvData != null) {
					// The raw EMV TLV bytes go into field 55 as lowercase hex.
					msg.set(55, new ICDATA(byte2hex(emvDataResult.tlvData)));
				}

				// Field 60 joins a two-digit prefix, the padded batch and a fixed tail. The sale
				// uses "22", the query "01", the void "23" and the sign-in in loadKey "00". For
				// example, "22" + "000001" + "000501" gives "22000001000501".
				msg.set(60, new LLLVar("22" + batchNO + "000501"));
				msg.set(63, new LLLASCII(PosApplication.field_63));
				// P64 报文认证码，先占位，计算MAC后替换
				msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

				// MAC input: the message is packed with the sixteen-F placeholder in field 64 and
				// turned into hex. The hex is then cut to drop the first 26 characters (13 bytes)
				// and the last 16 (the 8-byte placeholder), and the remaining bytes go to the
				// reader's CalMac. Any field changed after this pack would not be covered by the
				// MAC computed here.
				String msgPackString = ISOUtils.hexString(msg.pack());

				// 取出参与MAC计算的数据
				String toMac = msgPackString.substring(26,
						msgPackString.length() - 16);

				// 将未打包字符转成BCD
				byte[] toCalByte = ISOUtils.hex2byte(toMac);

				// 用银联方式计算MAC
				CalMacResult calMacResult = Controler.CalMac(
						CommEnum.MACALG.UCB, toCalByte, toCalByte.length);
				calMacResult.commResult.toDisplayName();

				// On success the reader's MAC replaces the placeholder. Any MAC error throws
				// IllegalStateException, which is caught below, and nothing is sent.
				if (calMacResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
					msg.set(64, new BINARY(ISOUtils
							.hexString(calMacResult.macvalue)));
				} else {
					String s1 = "出现异常";
					s1 = s1 + calMacResult.commResult.name();
					throw new IllegalStateException(s1);
				}

				for (int i = 0; i < 64; i++) {
					if (msg.get(i) != null) {
					}
				}

				// 交易报文发送类
				isoMsg = ISO8583Utils.send(msg);

				((PosApplication) mainActivity.getApplication()).setMsg(isoMsg);

				for (int i = 0; i < 64; i++) {
					if (isoMsg.get(i) != null) {
					}
				}
				// isoMsg here is the instance field, so IC sale and query responses stay on this
				// object after the method ends; they are also stored in PosApplication through
				// setMsg.
				Log.e(TAG, "onRequestOnline(),"
						+ "isoMsg.get(39).getFiledValue() == "
						+ isoMsg.get(Integer.valueOf(39)).getFiledValue());

				// Response code "00" means approved: open TradeOrderActivity with the success
				// label, stop the countdown and close the trade screen.
				if ("00".equals(isoMsg.get(39).getFiledValue())) {
					Log.e(TAG, "startSwipTransfer(),跳转到支付成功界面");
					// 接收返回报文
					if (mainActivity != null) {
						intent.setClassName(mainActivity.getPackageName(),
								"com.android.hst.activity.TradeOrderActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						intent.putExtra("tradeType", mainActivity.getResources()
								.getString(R.string.successful_trade));
						mainActivity.startActivity(intent);
						// 关闭计时器
						if(mainActivity.timeCount != null){
							mainActivity.timeCount.cancel();
						}
						if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()){
							mainActivity.countdownDialog.dismiss();
						}
						// 关闭当前主页面
						mainActivity.finish();
					}
				} else if (!"00".equals(isoMsg.get(39).getFiledValue())){
					// 接收返回报文
					PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
					// Turns the response code into text. reasonMessage starts as the raw code; it
					// is replaced by the dictionary entry for that code, or by the code itself
					// when the entry is null. A code missing from the dictionary leaves the raw
					// code in place.
					Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet()
							.iterator();
					while (iterator.hasNext()) {
						Object key = iterator.next();
						if (key.equals(isoMsg.get(39).getFiledValue())) {
							if (MainMenuActivity.dictionaryData.get(key) != null) {
								PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData
										.get(key);
								Log.e(TAG,
										"sendMessageData(),"
												+ "PosApplication.reasonMessage 1 == "
												+ PosApplication.reasonMessage);
							} else {
								PosApplication.reasonMessage = (String) key;
								Log.e(TAG,
										"sendMessageData(),"
												+ "PosApplication.reasonMessage 2 == "
												+ PosApplication.reasonMessage);
							}
						}
					}
					
					// The failure path mirrors success: open TradeFailActivity, stop the countdown
					// and close the trade screen.
					if (mainActivity != null) {
						intent.setClassName(mainActivity.getPackageName(),
								"com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						mainActivity.startActivity(intent);
						
						// 关闭计时器
						if(mainActivity.timeCount != null){
							mainActivity.timeCount.cancel();
						}
						if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()){
							mainActivity.countdownDialog.dismiss();
						}
						// 关闭当前主页面
						mainActivity.finish();
					}
				} 
			}
			// IC卡撤销
			else if (1 == mposApp.getOperType()) {
				// 用户输入交易银行卡密码
				String inputPin = doPinInput(cardNo);
				// Void reached from the detail screen. The PIN is taken here, and
				// sendIcCardVoidMessage checks isCancelTrade itself before building the void on
				// this same thread.
				sendIcCardVoidMessage(emvDataResult,cardNo,inputPin);
			} else if (4 == mposApp.getOperType()) {
				// 用户输入交易银行卡密码
				String inputPin = doPinInput(cardNo);
				if(MainMenuActivity.isCancelTrade){
					PosApplication.reasonMessage = "用户已取消交易";
					intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					mainActivity.startActivity(intent);
					return;
				}
				// Balance query for an IC card. The message has the same shape as the sale, but
				// with processing code "310000", no amount field and the field 60 prefix "01".
				mainActivity.timeCount.start();

				String posNo = ISOUtil.padleft(String.valueOf(PosApplication
						.getPOSNo()), 6, '0');
				// 获取POS批次
				String batchNO = ISOUtil.padleft(String
						.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
				ISOMsg msg = new ISOMsg();
				// 指定发送报文头
				msg.setHeader(TransConst.header);
				// 指定报文位图
				msg.setBitMap(TransConst.bitMap);

				// 设置
				// 消息类型码(MTI)0200
				msg.set(0, new BCD("0200"));

				// P2 主账号
				if (cardNo != null && !"".equals(cardNo)) {
					msg.set(2, new LLBCD(cardNo));
				}

				msg.set(3, new BCD("310000"));
				// P11 终端流水号
				msg.set(11, new BCD(posNo));

				if (emvDataResult.expiredate != null) {
					msg.set(
							14,
							new BCD(ISOUtil.takeFirstN(
									emvDataResult.expiredate.substring(0, 4), 4)));
				}
				// P22 服务点输入方式码 后面的补位
				if (!"".equals(inputPin)) {
					msg.set(22, new BCD("0510"));
				} else {
					msg.set(22, new BCD("0520"));
				}

				// P23 卡序列号
				if (emvDataResult.pansn != null) {
					msg.set(23, new BCD(ISOUtil.padleft(
							emvDataResult.pansn, 4, '0')));
				}

				// P25 服务点条件码
				msg.set(25, new BCD("00"));
				// P26 服务点PIN获取码
				if (!"".equals(inputPin)) {
					msg.set(26, new BCD("12"));
				}
				// P35 二磁道
				if (emvDataResult.track2 != null) {
					msg.set(35, new LLBCD(new String(emvDataResult.track2).replace("=", "D").replace("F", "")));
				}

				// P41 终端代码
				msg.set(41, new ASCII(PosApplication.terminalNo));

				// P42 商户代码
				msg.set(42, new ASCII(PosApplication.merNo));

				// P49 交易货币代码
				msg.set(49, new ASCII("156"));

				// P52 个人标识码
				if (!"".equals(inputPin)) {
					msg.set(52, new BINARY(inputPin));
				}
				// P53 安全控制信息
				msg.set(53, new BCD("2600000000000000"));
				// P55 IC 卡数据
				if (emvDataResult.tlvData != null) {
					msg.set(55, new ICDATA(byte2hex(emvDataResult.tlvData)));
				}

				msg.set(60, new LLLVar("01" + batchNO + "000501"));
				// P63
				msg.set(63, new LLLASCII(PosApplication.field_63));
				// P64 报文认证码，先占位，计算MAC后替换
				msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

				String msgPackString = ISOUtils.hexString(msg.pack());

				// 取出参与MAC计算的数据
				String toMac = msgPackString.substring(26,
						msgPackString.length() - 16);

				// 将未打包字符转成BCD
				byte[] toCalByte = ISOUtils.hex2byte(toMac);

				// 用银联方式计算MAC
				CalMacResult calMacResult = Controler.CalMac(
						CommEnum.MACALG.UCB, toCalByte, toCalByte.length);
				calMacResult.commResult.toDisplayName();

				if (calMacResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
					String s = "";
					for (int i = 0; i < calMacResult.macvalue.length; i++) {
						s += String.format("%02x",
								calMacResult.macvalue[i]);
					}
					msg.set(64, new BINARY(ISOUtils
							.hexString(calMacResult.macvalue)));

				} else {
					throw new IllegalStateException("出现异常"
							+ calMacResult.commResult.name());
				}

				for (int i = 0; i < 64; i++) {
					if (msg.get(i) != null) {
					}
				}

				// 交易报文发送类
				isoMsg = ISO8583Utils.send(msg);

				((PosApplication) mainActivity.getApplication()).setMsg(isoMsg);

				for (int i = 0; i < 64; i++) {
					if (isoMsg.get(i) != null) {

					}
				}

				// On failure the countdown is stopped before the failure screen opens, and the
				// trade screen is not closed.
				if (!"00".equals(isoMsg.get(39).getFiledValue())){
					PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
					// 接收返回报文
					Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet()
							.iterator();
					while (iterator.hasNext()) {
						Object key = iterator.next();
						if (key.equals(isoMsg.get(39).getFiledValue())) {
							if (MainMenuActivity.dictionaryData.get(key) != null) {
								PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData
										.get(key);
							} else {
								PosApplication.reasonMessage = (String) key;
							}
						}
					}
					if (mainActivity != null) {
						// 关闭计时器
						if(mainActivity.timeCount != null){
							mainActivity.timeCount.cancel();
						}
						if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()){
							mainActivity.countdownDialog.dismiss();
						}
						intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						mainActivity.startActivity(intent);
					}
				} else {
					// 接收返回报文
					String amount = isoMsg.get(54).getFiledValue();
					// Balance parsing from field 54. The last 12 characters are taken, the first
					// 10 are parsed as an integer to drop leading zeros, and the last 2 are kept
					// as cents: a value ending "000000012345" gives "123" and "45", shown as
					// "123.45". A field shorter than 12 characters, or an integer part above
					// Integer.MAX_VALUE, throws and lands in the catch.
					amount = amount.substring(amount.length() - 12, amount.length());
					String intAmount = amount.substring(0, amount.length()-2);
					intAmount = String.format("%d", Integer.parseInt(intAmount));
					String decimalAmount = amount.substring(amount.length()-2, amount.length());
					amount = intAmount + "." + decimalAmount;
					
					if (mainActivity != null) {
						
						// Shows the balance and then the success text, leaving the trade screen
						// open.
						mainActivity.appendInteractiveInfoAndShow(amount, 5);
						mainActivity.appendInteractiveInfoAndShow("查询成功", 2);

						// 关闭计时器
						if(mainActivity.timeCount != null){
							mainActivity.timeCount.cancel();
						}
						if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()){
							mainActivity.countdownDialog.dismiss();
						}
					}
				}
			}

			// 如果报文返回为空，做以下处理
			if (isoMsg == null) {
				Log.e(TAG, "isoMsg is null !");
			}
		} catch (Exception e) {

			Log.e(TAG, "IcCardSendMessageData(),交易处理异常, e == " + e.getMessage());
			
			// Any failure, including a MAC error or a failed send, clears isTrading and shows the
			// error with promptInformation appended. It then stops the countdown and closes the
			// trade screen.
			isTrading = false;
			if (mainActivity != null) {
				mainActivity.appendInteractiveInfoAndShow("交易出现异常" + promptInformation, 1);
				// 关闭计时器
				if(mainActivity.timeCount != null){
					mainActivity.timeCount.cancel();
				}
				if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()){
					mainActivity.countdownDialog.dismiss();
				}
				// 关闭当前主页面
				mainActivity.finish();
			}
			e.printStackTrace();
		} 
	}

	/**
	 * @功能: IC卡撤销交易实现
	 * @param emvDataResult
	 * @param cardNo
	 * @param inputPin
	 */
	public void startIcCardVoidTrade(final GetEmvDataResult emvDataResult,final String cardNo,final String inputPin) {
		// Moves sendIcCardVoidMessage onto a new thread and returns at once.
		Log.e(TAG, "startIcCardVoidTrade(final GetEmvDataResult emvDataResult,"
				+ " final String cardNo, final String inputPin)");
		promptInformation = "";
		new Thread(new Runnable() {

			@Override
			public void run() {
				sendIcCardVoidMessage(emvDataResult,cardNo,inputPin);
			}
		}).start();
	}

	/**
	 * 发送IC卡的撤销交易
	 * 
	 * @param emvDataResult
	 * @param cardNo
	 * @param inputPin
	 */
	private void sendIcCardVoidMessage(GetEmvDataResult emvDataResult,String cardNo,String inputPin) {
		// Builds and sends the IC void. The operation type is set to 0 while this runs and set
		// back to 1 only after a response has been handled; the cancel return and the exception
		// path leave it at 0. The void carries the original trade's reference, auth code, terminal
		// and merchant numbers, plus its batch and sequence in field 61. The finally block unlocks
		// processing on every exit, including the cancel return.
		try {
			mposApp.setOperType(0);
			// 取消
			if(MainMenuActivity.isCancelTrade){
				PosApplication.reasonMessage = "用户已取消交易";
				intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				mainActivity.startActivity(intent);
				return;
			} else {
				// New sequence and batch counters for this void message. oriBatchNO and oriPosNo
				// separately identify the trade being voided.
				String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
				String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
				mainActivity.timeCount.start();
				ISOMsg msg = new ISOMsg();
				// 指定发送报文头
				msg.setHeader(TransConst.header);
				// 指定报文位图
				msg.setBitMap(TransConst.bitMap);

				// 设置
				// P0 消息类型码(MTI)0200
				msg.set(0, new BCD("0200"));

				// P2 主账号
				if (cardNo != null && !"".equals(cardNo)) {
					msg.set(2, new LLBCD(cardNo));
				}
				// P3 处理码
				msg.set(3, new BCD("200000"));
				// P4 交易金额
				Log.e(TAG, "sendIcCardVoidMessage(), cancellationAmount == " + cancellationAmount);
				// The amount is the original trade amount in cents, computed with BigDecimal, so
				// "12.34" gives exactly 1234 and then "000000001234". intValue drops any fraction
				// below a cent. A null or non-numeric cancellationAmount throws and goes to the
				// catch.
				msg.set(
						4,
						new BCD(ISOUtil.padleft(String
								.valueOf(new BigDecimal(cancellationAmount)
										.multiply(new BigDecimal(100)).intValue()), 12, '0')));
				// P11 终端流水号
				msg.set(11, new BCD(posNo));
				// P14 卡有效期
				if (emvDataResult.expiredate != null) {
					msg.set(
							14,
							new BCD(ISOUtil.takeFirstN(
									emvDataResult.expiredate.substring(0, 4), 4)));
				}
				// P22 服务点输入方式码
				if (!"".equals(inputPin)) {
					msg.set(22, new BCD("0510"));
				} else {
					msg.set(22, new BCD("0520"));
				}
				// P23 卡序列号
				if (emvDataResult.pansn != null) {
					msg.set(23, new BCD(ISOUtil.padleft(
							emvDataResult.pansn, 4, '0')));
				}
				// P25 服务点条件码
				msg.set(25, new BCD("00"));
				// P26 服务点PIN获取码
				if (!"".equals(inputPin)) {
					msg.set(26, new BCD("12"));
				}
				// P-35 二磁道
				if (emvDataResult.track2 != null) {
					msg.set(35, new LLBCD(new String(emvDataResult.track2).replace("=", "D").replace("F", "")));
				}
				// P37 检索参考号
				msg.set(37, new ASCII(tradeNo));
				// P38 授权标识应答码
				if (oriAutoCode != null && !"".equals(oriAutoCode)) {
					// The auth code is optional and is sent only when the original record has a
					// non-empty one.
					msg.set(38, new ASCII(oriAutoCode));
				}

				// P41 终端代码
				msg.set(41, new ASCII(merchantTerNo));
				// P42 商户代码
				msg.set(42, new ASCII(merchantNo));
				// P49 交易货币代码
				msg.set(49, new ASCII("156"));
				// P52 个人标识码
				if (!"".equals(inputPin)) {
					msg.set(52, new BINARY(inputPin));
				}
				// P53 安全控制信息
				msg.set(53, new BCD("2600000000000000"));

				// P60 第二批次号
				msg.set(60, new LLLVar("23" + batchNO + "000501"));
				// P61 原始交易信息,撤销查询原交易
				msg.set(61, new LLLVar(oriBatchNO + oriPosNo));
				// P64 报文认证码，先占位，计算MAC后替换
				msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

				// 将报文按ISO8583域的长度打包
				String msgPackString = ISOUtils.hexString(msg.pack());

				// 取出参与MAC计算的数据
				String toMac = msgPackString.substring(26,
						msgPackString.length() - 16);

				// 将未打包字符转成BCD
				byte[] toCalByte = ISOUtils.hex2byte(toMac);

				// 用银联方式计算MAC
				CalMacResult calMacResult = Controler.CalMac(
						CommEnum.MACALG.UCB, toCalByte, toCalByte.length);
				// As in the sale, a MAC error throws before anything is sent. The void has no
				// field 55 or 63, and field 61 holds the original batch followed by the original
				// sequence: "000001" + "000123" gives "000001000123".
				if (calMacResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
					msg.set(64, new BINARY(ISOUtils
							.hexString(calMacResult.macvalue)));

				} else {
					throw new IllegalStateException("出现异常"
							+ calMacResult.commResult.name());
				}
				// 交易报文发送类
				isoMsg = ISO8583Utils.send(msg);
				((PosApplication) mainActivity.getApplication()).setMsg(isoMsg);

				for (int i = 0; i < 64; i++) {
					if (isoMsg.get(i) != null) {

					}
				}

				Log.e(TAG, "撤销交易,isoMsg.get(39).getFiledValue() == "
						+ isoMsg.get(Integer.valueOf(39)).getFiledValue());
				// A code other than "00" is turned into text through dictionaryData, as in the
				// sale, and then the failure screen opens. "00" opens TradeOrderActivity with the
				// revocation-success label.
				if (!"00".equals(isoMsg.get(39).getFiledValue())) {
					PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
					Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet()
							.iterator();
					while (iterator.hasNext()) {
						Object key = iterator.next();
						if (key.equals(isoMsg.get(39).getFiledValue())) {
							if (key.equals(isoMsg.get(39).getFiledValue())) {
								if (MainMenuActivity.dictionaryData.get(key) != null) {
									PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData
											.get(key);
								} else {
									PosApplication.reasonMessage = (String) key;
								}
							}
						}
					}

					// 接收返回报文
					Log.e(TAG, "startSwipTransfer(),跳转到支付失败界面");
					intent.setClassName(mainActivity.getPackageName(),
							"com.android.hst.activity.TradeFailActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					mainActivity.startActivity(intent);

				} else if ("00".equals(isoMsg.get(39).getFiledValue())) {

					// 接收返回报文
					Log.e(TAG, "startSwipTransfer(),跳转到支付成功界面");
					intent.setClassName(mainActivity.getPackageName(),
							"com.android.hst.activity.TradeOrderActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.putExtra(
							"tradeType",
							mainActivity.getResources().getString(
									R.string.revocation_success));
					mainActivity.startActivity(intent);

				} else {
					if (!"00".equals(isoMsg.get(39).getFiledValue())) {
						PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
						Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet()
								.iterator();
						while (iterator.hasNext()) {
							Object key = iterator.next();
							if (key.equals(isoMsg.get(39).getFiledValue())) {
								if (MainMenuActivity.dictionaryData.get(key) != null) {
									PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData
											.get(key);
								} else {
									PosApplication.reasonMessage = (String) key;
								}
							}
						}
					}

					// 接收返回报文
					Log.e(TAG, "startSwipTransfer(),跳转到支付失败界面");
					intent.setClassName(mainActivity.getPackageName(),
							"com.android.hst.activity.TradeFailActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					mainActivity.startActivity(intent);

				}
				
				// Both outcomes then stop the countdown and close the trade screen.
				if (mainActivity != null) {
					// 关闭计时器
					if(mainActivity.timeCount != null){
						mainActivity.timeCount.cancel();
					}
					if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()){
						mainActivity.countdownDialog.dismiss();
					}
					// 关闭当前主页面
					mainActivity.finish();
				}
				mposApp.setOperType(1);
			}
			

		} catch (Exception e) {
			Log.e(TAG, "startSwipQuery(final SwipResult swipRslt, "
					+ "final BigDecimal amt),交易处理异常, e == " + e.getMessage());
			// Error path: clears TradeMainActivity.isTrading, stops the countdown and shows a
			// generic error without closing the trade screen. The finally block still unlocks
			// processing.
			TradeMainActivity.isTrading = false;
			if (mainActivity != null) {
				// 关闭计时器
				if(mainActivity.timeCount != null){
					mainActivity.timeCount.cancel();
				}
				if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()){
					mainActivity.countdownDialog.dismiss();
				}
				mainActivity.appendInteractiveInfoAndShow("交易处理异常", 1);
			}
			e.printStackTrace();
		} finally {
			// 解除处理锁定
			mainActivity.processingUnLock();
		}
	}

	/**
	 * 刷卡消费
	 * 
	 * @param swipRslt
	 * @param cardNo
	 */
	public void startSwipPayTrade(final ReadMagcardResult swipRslt,final String cardNo) {

		// 启动消费方法,发送消费信息
		new Thread(new Runnable() {
			// Swipe sale, run entirely on a new worker thread: PIN entry, then a 0200 message with
			// processing code 000000, the amount from tradeAmount and track 2, then the reader
			// MAC, the send, and the success or failure screen. It differs from the IC sale in its
			// field 22 codes "0210"/"0220" and in having no expiry, sequence number or field 55. A
			// cancelled or failed PIN entry opens the failure screen without sending.
			@Override
			public void run() {
				try {
					final String encrypin = doPinInput(cardNo);
					if (!MainMenuActivity.isCancelTrade) {
						mainActivity.timeCount.start();

						// 获取POS流水
						String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
						// 获取POS批次
						String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
						ISOMsg msg = new ISOMsg();
						// 指定发送报文头
						msg.setHeader(TransConst.header);
						// 指定报文位图
						msg.setBitMap(TransConst.bitMap);

						// 设置
						// 消息类型码(MTI)0200
						msg.set(0, new BCD("0200"));

						// P2 主账号
						if (cardNo != null && !"".equals(cardNo)) {
							msg.set(2, new LLBCD(cardNo));
						}
						// P3 处理码
						msg.set(3, new BCD("000000"));
							
						// P4 交易金额
						msg.set(4, new BCD(ISOUtil.padleft(String.valueOf(Math.round(tradeAmount)), 12, '0')));
						// P11 终端流水号
						msg.set(11, new BCD(posNo));

						// P22 服务点输入方式码 后面的补位
						if (!"".equals(encrypin)) {
							msg.set(22, new BCD("0210"));
						} else {
							msg.set(22, new BCD("0220"));
						}

						// P25 服务点条件码
						msg.set(25, new BCD("00"));
						// P26 服务点PIN获取码
						if (!"".equals(encrypin)) {
							msg.set(26, new BCD("12"));
						}
						// 二磁道
						if (swipRslt.sTrack2 != null) {
							// Track 2 with '=' turned into 'D' and 'F' pads removed. When the
							// reader returned no track 2, the message goes out without field 35
							// and only a log line records it.
							msg.set(35, new LLBCD(new String(swipRslt.sTrack2).replace("=", "D").replace("F", "")));
						} else {
							Log.e(TAG, "startSwipPayTrade(), swipRslt.sTrack2 is null");
						}
						// P41 终端代码
						msg.set(41, new ASCII(PosApplication.terminalNo));

						// P42 商户代码
						msg.set(42, new ASCII(PosApplication.merNo));

						// P49 交易货币代码
						msg.set(49, new ASCII("156"));

						// P52 个人标识码
						if (!"".equals(encrypin)) {
							msg.set(52, new BINARY(encrypin));
						}
						// P53 安全控制信息
						msg.set(53, new BCD("2600000000000000"));

						msg.set(60, new LLLVar("22" + batchNO + "000501"));

						msg.set(63, new LLLASCII(PosApplication.field_63));
						// P64 报文认证码，先占位，计算MAC后替换
						msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));
						// 将报文按ISO8583域的长度打包
						String msgPackString = ISOUtils
								.hexString(msg.pack());

						// 取出参与MAC计算的数据
						String toMac = msgPackString.substring(26,
								msgPackString.length() - 16);

						// 将未打包字符转成BCD
						byte[] toCalByte = ISOUtils.hex2byte(toMac);

						// 用银联方式计算MAC
						CalMacResult calMacResult = Controler.CalMac(
								CommEnum.MACALG.UCB, toCalByte,
								toCalByte.length);
						calMacResult.commResult.toDisplayName();

						if (calMacResult.commResult
								.equals(CommEnum.COMMRET.NOERROR)) {
							String s = "";
							for (int i = 0; i < calMacResult.macvalue.length; i++) {
								s += String.format("%02x",
										calMacResult.macvalue[i]);
							}
							msg.set(64, new BINARY(ISOUtils
									.hexString(calMacResult.macvalue)));
						} else {
							throw new IllegalStateException("出现异常"
									+ calMacResult.commResult.name());
						}

						for (int i = 0; i < 64; i++) {
							if (msg.get(i) != null) {

							}
						}
						// 交易报文发送类
						ISOMsg isoMsg = ISO8583Utils.send(msg);
						((PosApplication) mainActivity.getApplication()).setMsg(isoMsg);
						for (int i = 0; i < 64; i++) {
							if (isoMsg.get(i) != null) {

							}
						}
						// The response is kept in a local variable here, so swipe trades do not
						// update the isoMsg field; PosApplication still receives the response
						// through setMsg.
						if (!"00".equals(isoMsg.get(39).getFiledValue())) {
							PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
							Iterator<?> iterator = MainMenuActivity.dictionaryData.keySet().iterator();
							while (iterator.hasNext()) {
								Object key = iterator.next();
								if (key.equals(isoMsg.get(39).getFiledValue())) {
									if (MainMenuActivity.dictionaryData.get(key) != null) {
										PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
									} else {
										PosApplication.reasonMessage = (String) key;
									}
								}
							}
						}

						// The screen is chosen separately from the reason lookup above; both test
						// field 39 against "00".
						if ("00".equals(isoMsg.get(39).getFiledValue())) {
							// 接收返回报文
							Log.e(TAG, "startSwipTransfer(),跳转到支付成功界面");
							
							intent.setClassName(mainActivity.getPackageName(),
									"com.android.hst.activity.TradeOrderActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							intent.putExtra(
									"tradeType",
									mainActivity.getResources().getString(
											R.string.successful_trade));
							mainActivity.startActivity(intent);

						} else {
							// 接收返回报文
							
							Log.e(TAG, "startSwipTransfer(),跳转到支付失败界面");
							intent.setClassName(mainActivity.getPackageName(),
									"com.android.hst.activity.TradeFailActivity");
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							mainActivity.startActivity(intent);

						}
						if (mainActivity != null) {
							// 关闭计时器
							if(mainActivity.timeCount != null){
								mainActivity.timeCount.cancel();
							}
							if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()){
								mainActivity.countdownDialog.dismiss();
							}
							// 关闭当前主页面
							mainActivity.finish();
						}
						// The return ends the worker after the screen change. The else below
						// handles a PIN cancel or reader error by opening the failure screen, with
						// no message sent.
						return;
					}else{
						PosApplication.reasonMessage = "用户已取消交易";
						intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						mainActivity.startActivity(intent);
					}
				} catch (Exception e) {
					Log.e(TAG, "startSwipTransfer(final SwipResult swipRslt, "
							+ "final BigDecimal amt),交易处理异常, e == "
							+ e.getMessage());
					// On an exception the countdown is stopped and the trade screen stays open
					// with an error message.
					isTrading = false;
					if (mainActivity != null) {
						// 关闭计时器
						if(mainActivity.timeCount != null){
							mainActivity.timeCount.cancel();
						}
						if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()){
							mainActivity.countdownDialog.dismiss();
						}
						mainActivity.appendInteractiveInfoAndShow(
								"交易出现异常" + promptInformation, 1);
					}
					e.printStackTrace();
				} 
			}
		}).start();
	}

	/**
	 * 刷卡撤销
	 * 
	 * @param swipRslt
	 * @param cardNo
	 */
	public void startSwipVoidTransfer(final ReadMagcardResult swipRslt,final String cardNo) {
		// Swipe void. It switches the operation type to 0 on the calling thread, then on a worker
		// thread takes the PIN and builds a 0200 with processing code 200000. The message carries
		// the original amount, trade reference, auth code, terminal and merchant numbers, field 61
		// from the original batch and sequence, and track 3 when present, and it is sent with a
		// reader MAC. The operation type is set to 0 again after the response and is not restored
		// to 1 here. The finally block unlocks processing on every exit.
		Log.e(TAG, "startSwipVoidTransfer(final ReadMagcardResult swipRslt, final String cardNo)");
		mposApp.setOperType(0);
		// 启动撤销方法,发送撤销信息
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String encrypin = doPinInput(cardNo);
					if (MainMenuActivity.isCancelTrade) {
						PosApplication.reasonMessage = "用户已取消交易";
						intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						mainActivity.startActivity(intent);
						return;
					}
					mainActivity.timeCount.start();

					// 获取POS流水
					String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
					// 获取POS批次
					String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
					// 保存流水号和批次号
					TradeMainActivity.posNo = posNo;
					TradeMainActivity.batchNO = batchNO;
					ISOMsg msg = new ISOMsg();
					// 指定发送报文头
					msg.setHeader(TransConst.header);
					// 指定报文位图
					msg.setBitMap(TransConst.bitMap);

					// 设置
					// P0 消息类型码(MTI)0200
					msg.set(0, new BCD("0200"));

					// P2 主账号
					if (cardNo != null && !"".equals(cardNo)) {
						msg.set(2, new LLBCD(cardNo));
					}
					// P3 处理码
					msg.set(3, new BCD("200000"));
					// P4 交易金额
					Log.e(TAG, "startSwipVoidTransfer(), cancellationAmount == "
							+ cancellationAmount);
					// Same cents conversion as the IC void: BigDecimal times 100, so "8.50" gives
					// 850, padded to "000000000850".
					msg.set(
							4,
							new BCD(ISOUtil.padleft(String
									.valueOf(new BigDecimal(cancellationAmount)
											.multiply(new BigDecimal(100)).intValue()), 12, '0')));

					// P11 终端流水号
					msg.set(11, new BCD(posNo));
					// P22 服务点输入方式码
					if (!"".equals(encrypin)) {
						msg.set(22, new BCD("0210"));
					} else {
						msg.set(22, new BCD("0220"));
					}
					// P25 服务点条件码
					msg.set(25, new BCD("00"));
					// P26 服务点PIN获取码
					if (!"".equals(encrypin)) {
						msg.set(26, new BCD("12"));
					}
					// 二磁道
					if (swipRslt.sTrack2 != null) {
						msg.set(35,
								new LLBCD(new String(swipRslt.sTrack2)
										.replace("=", "D").replace("F", "")));
					}
					// P-36 三磁道
					if (swipRslt.sTrack3 != null
							&& !"".equals(swipRslt.sTrack3)) {
						// Track 3 is added as a BCD field with a three-digit length, only when it
						// is present and non-empty, using the same '=' to 'D' and 'F' removal as
						// track 2.
						msg.set(36,
								new LLLBCD(new String(swipRslt.sTrack3)
										.replace("=", "D").replace("F", "")));
					}
					// P37 检索参考号
					msg.set(37, new ASCII(tradeNo));
					// P38 授权标识应答码
					if (oriAutoCode != null && !"".equals(oriAutoCode)) {
						msg.set(38, new ASCII(oriAutoCode));
					}

					// P41 终端代码
					msg.set(41, new ASCII(merchantTerNo));
					// P42 商户代码
					msg.set(42, new ASCII(merchantNo));
					// P49 交易货币代码
					msg.set(49, new ASCII("156"));
					// P52 个人标识码
					if (!"".equals(encrypin)) {
						msg.set(52, new BINARY(encrypin));
					}
					// P53 安全控制信息
					msg.set(53, new BCD("2600000000000000"));
					// P60 第二批次号
					msg.set(60, new LLLVar("23" + batchNO + "000501"));
					// P61 原始交易信息,撤销查询原交易
					msg.set(61,
							new LLLVar(oriBatchNO + oriPosNo));
					// P64 报文认证码，先占位，计算MAC后替换
					msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

					// 将报文按ISO8583域的长度打包
					String msgPackString = ISOUtils
							.hexString(msg.pack());

					// 取出参与MAC计算的数据
					String toMac = msgPackString.substring(26,
							msgPackString.length() - 16);

					// 将未打包字符转成BCD
					byte[] toCalByte = ISOUtils.hex2byte(toMac);

					// 用银联方式计算MAC
					CalMacResult calMacResult = Controler.CalMac(
							CommEnum.MACALG.UCB, toCalByte, toCalByte.length);
					calMacResult.commResult.toDisplayName();

					if (calMacResult.commResult
							.equals(CommEnum.COMMRET.NOERROR)) {
						String s = "";
						for (int i = 0; i < calMacResult.macvalue.length; i++) {
							s += String.format("%02x",
									calMacResult.macvalue[i]);
						}
						msg.set(64, new BINARY(ISOUtils
								.hexString(calMacResult.macvalue)));
					} else {

						String s1 = "出现异常";
						s1 = s1 + calMacResult.commResult.name();
						throw new IllegalStateException(s1);
					}

					// 交易报文发送类
					ISOMsg isoMsg = ISO8583Utils.send(msg);
					// 打印返回报文各域
					for (int i = 0; i < 64; i++) {
						// Logs every non-null response field from 0 to 63.
						if (isoMsg.get(i) != null) {
							Log.e(TAG, "startSwipVoidTransfer(),"
									+ "第" + i + "域：,"
									+ isoMsg.get(Integer.valueOf(i))
											.getFiledValue() + "");
						}
					}
					((PosApplication) mainActivity.getApplication())
							.setMsg(isoMsg);
					((PosApplication) mainActivity.getApplication())
							.setOperType(0);
					// Success opens TradeOrderActivity with the revocation label. Otherwise the
					// reason is looked up as in the other paths and the failure screen opens. In
					// both cases the trade screen is then closed.
					if ("00".equals(isoMsg.get(39).getFiledValue())) {

						// 接收返回报文
						Log.e(TAG, "startSwipTransfer(),跳转到支付成功界面");
						intent.setClassName(mainActivity.getPackageName(),
								"com.android.hst.activity.TradeOrderActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						intent.putExtra(
								"tradeType",
								mainActivity.getResources().getString(
										R.string.revocation_success));
						mainActivity.startActivity(intent);

					} else {
						// 接收返回报文
						if (!"00".equals(isoMsg.get(39).getFiledValue())) {
							PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
							Iterator<?> iterator = MainMenuActivity.dictionaryData
									.keySet().iterator();
							while (iterator.hasNext()) {
								Object key = iterator.next();
								if (key.equals(isoMsg.get(39).getFiledValue())) {
									if (MainMenuActivity.dictionaryData.get(key) != null) {
										PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData
												.get(key);
									} else {
										PosApplication.reasonMessage = (String) key;
									}
								}
							}

						}

						intent.setClassName(mainActivity.getPackageName(),
								"com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						mainActivity.startActivity(intent);

					}
					if (mainActivity != null) {
						// 关闭计时器
						if(mainActivity.timeCount != null){
							mainActivity.timeCount.cancel();
						}
						if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()){
							mainActivity.countdownDialog.dismiss();
						}
					}
					// 关闭当前主页面
					mainActivity.finish();
				} catch (Exception e) {
					// Exceptions leave the trade screen open with a generic error message.
					TradeMainActivity.isTrading = false;
					Log.e(TAG, "startSwipTransfer(),e == " + e.getMessage());
					if (mainActivity != null) {
						// 关闭计时器
						if(mainActivity.timeCount != null){
							mainActivity.timeCount.cancel();
						}
						if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()){
							mainActivity.countdownDialog.dismiss();
						}
						mainActivity.appendInteractiveInfoAndShow("交易处理异常",
								1);
					}
					e.printStackTrace();
				} finally {
					// 解除处理锁定
					mainActivity.processingUnLock();
				}
			}
		}).start();
	}

	/** 刷卡查询 *****/
	public void startSwipQuery(final ReadMagcardResult swipRslt,final String cardNo) {
		
		// Swipe balance query on a worker thread: PIN entry, then a 0200 with processing code
		// 310000 and the field 60 prefix "01". Unlike the other swipe messages it has no field 2,
		// but it does carry tradeAmount in field 4. On success it shows the balance from field 54
		// and returns with the trade screen still open; on failure it opens the failure screen.
		Log.e(TAG, "startSwipQuery(final ReadMagcardResult swipRslt, final String cardNo)");
		promptInformation = "";
		// 启动查询方法,发送查询信息
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String encrypin = doPinInput(cardNo);
					if (MainMenuActivity.isCancelTrade) {
						PosApplication.reasonMessage = "用户已取消交易";
						intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						mainActivity.startActivity(intent);
						return;
					}
					mainActivity.timeCount.start();

					// 获取POS流水
					String posNo = ISOUtil.padleft(String.valueOf(PosApplication.getPOSNo()), 6, '0');
					// 获取POS批次
					String batchNO = ISOUtil.padleft(String.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
					// 保存流水号和批次号
					TradeMainActivity.posNo = posNo;
					TradeMainActivity.batchNO = batchNO;
					ISOMsg msg = new ISOMsg();
					// 指定发送报文头
					msg.setHeader(TransConst.header);
					// 指定报文位图
					msg.setBitMap(TransConst.bitMap);

					// 设置
					// 消息类型码(MTI)0200
					msg.set(0, new BCD("0200"));

					// P3 处理码
					msg.set(3, new BCD("310000"));

					// P4 交易金额
					msg.set(4, new BCD(ISOUtil.padleft(String.valueOf(Math.round(tradeAmount)), 12, '0')));

					// P11 终端流水号
					msg.set(11, new BCD(posNo));

					// P22 服务点输入方式码 后面的补位
					if (!"".equals(encrypin)) {
						msg.set(22, new BCD("0210"));
					} else {
						msg.set(22, new BCD("0220"));
					}

					// P25 服务点条件码
					msg.set(25, new BCD("00"));
					// P26 服务点PIN获取码
					if (!"".equals(encrypin)) {
						msg.set(26, new BCD("12"));
					}
					// 二磁道
					if (swipRslt.sTrack2 != null) {
						msg.set(35, new LLBCD(new String(swipRslt.sTrack2).replace("=", "D").replace("F", "")));
					}
					// P41 终端代码
					msg.set(41, new ASCII(PosApplication.terminalNo));

					// P42 商户代码
					msg.set(42, new ASCII(PosApplication.merNo));

					// P49 交易货币代码
					msg.set(49, new ASCII("156"));

					// P52 个人标识码
					if (!"".equals(encrypin)) {
						msg.set(52, new BINARY(encrypin));
					}
					// P53 安全控制信息
					msg.set(53, new BCD("2600000000000000"));

					msg.set(60, new LLLVar("01" + batchNO + "000501"));

					msg.set(63, new LLLASCII(PosApplication.field_63));
					// P64 报文认证码，先占位，计算MAC后替换
					msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

					String msgPackString = ISOUtils.hexString(msg.pack());

					// 取出参与MAC计算的数据
					String toMac = msgPackString.substring(26,
							msgPackString.length() - 16);

					// 将未打包字符转成BCD
					byte[] toCalByte = ISOUtils.hex2byte(toMac);

					// 用银联方式计算MAC
					CalMacResult calMacResult = Controler.CalMac(
							CommEnum.MACALG.UCB, toCalByte, toCalByte.length);

					if (calMacResult.commResult
							.equals(CommEnum.COMMRET.NOERROR)) {
						String s = "";
						for (int i = 0; i < calMacResult.macvalue.length; i++) {
							s += String.format("%02x",
									calMacResult.macvalue[i]);
						}
						msg.set(64, new BINARY(ISOUtils
								.hexString(calMacResult.macvalue)));
					} else {
						throw new IllegalStateException("出现异常"
								+ calMacResult.commResult.name());
					}

					// 交易报文发送类
					ISOMsg isoMsg = ISO8583Utils.send(msg);
					((PosApplication) mainActivity.getApplication())
							.setMsg(isoMsg);
					for (int i = 0; i < 64; i++) {
						if (isoMsg.get(i) != null) {

						}
					}
					// On approval the countdown is cancelled and countdownDialog is dismissed
					// whenever it exists, without checking whether it is showing.
					if ("00".equals(isoMsg.get(39).getFiledValue())) {
						if (mainActivity != null) {
							// 关闭计时器
							if ((mainActivity.timeCount != null)) {
								Log.e(TAG, "startSwipQuery(),"
										+ "mainActivity.timeCount.cancel();");
								mainActivity.timeCount.cancel();
								if (mainActivity.countdownDialog != null) {
									mainActivity.countdownDialog.dismiss();
								}

							}
						}
						// 接收返回报文
						String amount = isoMsg.get(54).getFiledValue();
						// Same field 54 parsing as the IC query: the last 12 characters split into
						// a 10-digit integer part and 2-digit cents, so "000000100000" gives
						// "1000.00".
						amount = amount.substring(amount.length() - 12,
								amount.length());
						String intAmount = amount.substring(0,
								amount.length() - 2);
						intAmount = String.format("%d",
								Integer.parseInt(intAmount));
						String decimalAmount = amount.substring(
								amount.length() - 2, amount.length());
						amount = intAmount + "." + decimalAmount;
						mainActivity.appendInteractiveInfoAndShow(
								"查询成功", 2);
						mainActivity.appendInteractiveInfoAndShow(amount, 4);
						mainActivity.timeCount.cancel();
						// This return still runs the finally block, so processing is unlocked on
						// success as well.
						return;

					} else if (!"00".equals(isoMsg.get(39).getFiledValue())) {
						// 接收返回报文
						PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
						Iterator<?> iterator = MainMenuActivity.dictionaryData
								.keySet().iterator();
						while (iterator.hasNext()) {
							Object key = iterator.next();
							if (key.equals(isoMsg.get(39).getFiledValue())) {
								if (MainMenuActivity.dictionaryData.get(key) != null) {
									PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData
											.get(key);
								} else {
									PosApplication.reasonMessage = (String) key;
								}
							}
						}

					} 
					// Reached only for a code other than "00": stop the countdown, then open the
					// failure screen without closing the trade screen.
					if (mainActivity != null) {
						// 关闭计时器
						if (mainActivity.timeCount != null) {
							mainActivity.timeCount.cancel();
						}
						if (mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()) {
							mainActivity.countdownDialog.dismiss();
						}
						Log.e(TAG, "startSwipQuery(),跳转到支付失败界面");
						intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						mainActivity.startActivity(intent);
					}
				} catch (Exception e) {
					Log.e(TAG, "startSwipQuery(final SwipResult swipRslt, "
							+ "final BigDecimal amt),交易处理异常, e == "
							+ e.getMessage());
					TradeMainActivity.isTrading = false;
					if (mainActivity != null) {
						// 关闭计时器
						if(mainActivity.timeCount != null){
							mainActivity.timeCount.cancel();
						}
						if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()){
							mainActivity.countdownDialog.dismiss();
						}
						mainActivity.appendInteractiveInfoAndShow(
								"交易处理异常", 1);
					}
					e.printStackTrace();
				} finally {
					// 解除处理锁定
					mainActivity.processingUnLock();
				}
			}
		}).start();
	}

	/**
	 * 签到并导入工作密钥；境外支付时初始化公钥和AID
	 * @throws IOException 
	 * @throws UnknownHostException 
	 */
	public void loadKey() throws UnknownHostException, IOException{
		// Prepares the reader before trades. For foreign payments it walks the built-in pubKeys
		// and aids arrays once, then records load_public_Key_and_aid. For domestic payments it
		// reads the reader's serial number, sends an 0800 sign-in, splits the returned field 62
		// into key parts and loads the combined work key into the reader at index 0. Success sets
		// load_MPOS_Key and PosApplication.isLoadKey, which connectDevice checks; an IOException
		// from sending propagates to connectDevice, while an ISOException disconnects the reader.
		boolean isLoadPublicKeyAndAid = PosApplication.mainPrefers.
				getBoolean("load_public_Key_and_aid", false);
		Log.e(TAG, "loadKey(), PosApplication.isForeignPay == " + PosApplication.isForeignPay);
		Log.e(TAG, "loadKey(), isLoadPublicKeyAndAid == " + isLoadPublicKeyAndAid);
		// 境外支付
		if(PosApplication.isForeignPay){
			// 公钥是否导入成功，否则重新导入
			if(!isLoadPublicKeyAndAid){
				// 设置公钥
				for (String key : pubKeys) {
					mainActivity.appendInteractiveInfoAndShow(
									"正在初始化设备...", 2);
					Log.i(TAG, "add pubKeys, " + "添加成功");
				}

				// 添加AID
				for (String key : aids) {
					mainActivity.appendInteractiveInfoAndShow(
									"正在初始化设备...", 2);
					Log.i(TAG, "add AID, " + "添加成功");
				}
				// Committed so that later calls read it as true and skip both loops.
				PosApplication.mainEditor
						.putBoolean(
								"load_public_Key_and_aid",
								true);
				PosApplication.mainEditor.commit();
			}
		} 
		// 国内支付
		else{
			try {
				// The reader info supplies the serial number for field 62. A null result skips the
				// sign-in and shows the terminal-mismatch message instead.
				ReadPosInfoResult result = Controler.ReadPosInfo();
				Log.i(TAG, "loadKey()");
				mainActivity.appendInteractiveInfoAndShow("正在导入密钥...",
						2);

				// Sign-in message: MTI 0800 with the sequence number, the terminal and merchant
				// numbers, and field 60 as "00" + batch + "003" in LLLBCD, for example
				// "00000001003".
				ISOMsg msg = new ISOMsg();
				// 指定发送报文头
				msg.setHeader(TransConst.header);
				// 指定报文位图
				msg.setBitMap(TransConst.bitMap);
				String posNo = ISOUtil.padleft(String.valueOf(PosApplication
						.getPOSNo()), 6, '0');
				// 获取POS批次
				String batchNO = ISOUtil.padleft(String
						.valueOf(PosApplication.getPOSBatchNO()), 6, '0');
				// 0800
				msg.set(0, new BCD("0800"));
				// 11
				msg.set(11, new BCD(posNo));
				// 41
				msg.set(41, new ASCII(PosApplication.terminalNo));
				// 42
				msg.set(42, new ASCII(PosApplication.merNo));
				// 60
				msg.set(60, new LLLBCD("00" + batchNO + "003"));

				if (result != null) {
					// 62
					String snNo = result.sn;
					// Field 62 is the text "Sequence No", then six zeros, then the reader serial
					// number. No field 64 is set for this message.
					msg.set(62, new LLLASCII("Sequence No" + "000000" + snNo));
					Log.e(TAG, "loadKey(),"
							+ "snNo == " + snNo);
					// 63
					msg.set(63, new LLLASCII("001"));
					// 交易报文发送类
					ISOMsg isoMsg = ISO8583Utils.send(msg);
					String reasonMessage = "";
					Log.e(TAG, "loadKey(),"
							+ "isoMsg.get(39).getFiledValue() == "
							+ isoMsg.get(Integer.valueOf(39))
									.getFiledValue());
					// A sign-in answered with anything other than "00" shows a dialog with the
					// failure text and the dictionary reason; its button closes the activity. The
					// method then returns with isLoadKey unchanged, so a domestic connectDevice
					// stops without reading a card.
					if (!"00".equals(isoMsg.get(39).getFiledValue())) {
						Iterator<?> iterator = MainMenuActivity.dictionaryData
								.keySet().iterator();
						while (iterator.hasNext()) {
							Object key = iterator.next();
							if (key.equals(isoMsg.get(39).getFiledValue())) {
									Log.e(TAG, "loadKey(),"
											+ "map.get(key) is :"
											+ MainMenuActivity.dictionaryData.get(key));
									// Unlike the trade paths, a code missing from the dictionary
									// leaves reasonMessage empty instead of set to the raw code.
									reasonMessage = (String) MainMenuActivity.dictionaryData
											.get(key);
								
							}
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
						builder.setTitle(mainActivity.getResources().
								getString(R.string.prompt));
						builder.setMessage(mainActivity.getResources().
								getString(R.string.terminal_check_in_failed)
								+ "，" + reasonMessage);
						
						builder.setPositiveButton(mainActivity.getResources().getString(
								R.string.go_back), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int w) {
								dialog.dismiss();
								mainActivity.finish();
							}
						});
						
						// loadKey runs on a connect worker thread, so the dialog is shown through
						// runOnUiThread.
						mainActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									builder.show();
								} catch (WindowManager.BadTokenException e) {
									System.out.println(e.getMessage());
								}
							}
						});
						return;
					}

					Log.e(TAG, "loadKey(),"
							+ "isoMsg.get(62) received == "
							+ (isoMsg.get(Integer.valueOf(62))
									.getFiledValue() != null));
					// Key material is read from field 62 only when it is present; when it is
					// absent nothing is loaded and isLoadKey keeps its value.
					if (isoMsg.get(62).getFiledValue() != null) {
						String key = isoMsg.get(62).getFiledValue();
						// tpk is the first 40 characters and t the last 40. The MAC part is built
						// from the first 16 characters of t twice, followed by the last 8 of t,
						// which is also 40 characters: for t = A16 + M16 + C8 it gives A16 + A16 +
						// C8.
						String tpk = ISOUtil.takeFirstN(key, 40);
						String t = ISOUtil.takeLastN(key, 40);
						String tak = t.substring(0, 16) + t.substring(0, 16)
								+ t.substring(t.length() - 8, t.length());
						
						// string2hex turns each 40-character part into 20 bytes. The PIN part is
						// used twice, once as the PIN key and once as the track key.
						byte pinkey[] = string2hex(tpk);
						byte macKey[] = string2hex(tak);
						byte trackKey[] = string2hex(tpk);
						
						// The three parts are copied back to back into one array, PIN part, then
						// MAC part, then PIN part again, with copyedLen tracking the write offset.
						// With 20-byte parts the offsets are 0, 20 and 40, ending at 60.
						byte workKey[] = new byte[pinkey.length + macKey.length
								+ trackKey.length];
						int copyedLen = 0;
						System.arraycopy(pinkey, 0, workKey, copyedLen,
								pinkey.length);
						copyedLen = copyedLen + pinkey.length;
						System.arraycopy(macKey, 0, workKey, copyedLen,
								macKey.length);
						copyedLen = copyedLen + macKey.length;
						System.arraycopy(trackKey, 0, workKey, copyedLen,
								trackKey.length);
						copyedLen = copyedLen + trackKey.length;
						Log.e(TAG, "loadKey(), workKey.length == "
								+ workKey.length);
						// 工作密钥三合一WORKKEY
						LoadWorkKeyResult loadWorkKeyResult = Controler
								.LoadWorkKey(CommEnum.KEYINDEX.INDEX0,
										CommEnum.WORKKEYTYPE.DOUBLEMAG, workKey,
										workKey.length);
						// Keys are marked as loaded, in the preference and in
						// PosApplication.isLoadKey, only when the reader replies without error and
						// loadResult is true. A false loadResult clears the in-memory flag, and a
						// reader communication error changes neither.
						if (loadWorkKeyResult.commResult
								.equals(CommEnum.COMMRET.NOERROR)) {
							if (loadWorkKeyResult.loadResult) {
								mainActivity
										.appendInteractiveInfoAndShow(
												"密钥导入成功",
												2);
								PosApplication.mainEditor
										.putBoolean(
												"load_MPOS_Key",
												true);
								PosApplication.mainEditor.commit();
								PosApplication.isLoadKey = true;
								Log.e(TAG, "MainActivity.mainEditor.putBoolean(MainActivity.load_MPOS_Key, true)");
							} else {
								mainActivity.appendInteractiveInfoAndShow(
										"密钥导入失败", 2);
								PosApplication.isLoadKey = false;
								Log.e(TAG, "mainActivity.appendInteractiveInfoAndShow("
										+ "密钥导入失败1"
										+ ", MessageTag.TIP);");
							}
						}
					}
				} else {
					// No reader info: the sign-in is not sent and isLoadKey stays false, so a
					// domestic connectDevice stops after this.
					mainActivity.appendInteractiveInfoAndShow("导入密钥失败，您登录时选择的终端号与连接的终端不匹配", 2);
				}
				
			} catch (ISOException e) {
				// An ISOException ends the attempt: it shows the failure, drops the reader link
				// and clears isConnected, so the next startDiscovery scans again.
				e.printStackTrace();
				mainActivity.appendInteractiveInfoAndShow("密钥导入失败", 2);
				if(Controler.posConnected()){
					Controler.disconnectPos();
				}
				isConnected = false;
			}
		}
	}
}
