/*
 * Drives a card-reading payment terminal over Bluetooth for the trade screen. It discovers nearby
 * devices, picks a remembered device or lets the user choose one, builds a device controller,
 * connects, loads keys, and then starts a card read whose listener depends on the application's
 * operation type. Discovery results arrive through a broadcast receiver registered in the
 * constructor and collect in discoveredDevices. After a fixed 4.5 second scan, selectBtAddrToInit
 * either reconnects to the remembered address or asks the user to pick one. The static fields
 * mainActivity, deviceAddress, isConnected, controller and listener are shared by every instance,
 * and initController must run after deviceAddress is set and before connectDevice.
 */
package com.android.hst.resources;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.android.hst.controller.DeviceController;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLLASCII;
import com.android.hst.iso8583.LLLBCD;
import com.android.hst.ndl.ForeignBankCardSalesListener;
import com.android.hst.ndl.ForeignCardVoidTransferListener;
import com.android.hst.ndl.QueryBalanceListener;
import com.android.hst.ndl.SalesTransferListener;
import com.android.hst.ndl.TransConst;
import com.android.hst.ndl.TransferListener;
import com.android.hst.ndl.VoidTransferListener;
import com.android.yishua.R;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

public class BluetoothImpl extends AbstractDevice {
	private static final String TAG = "BluetoothImpl";
	private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";

	/**
	 * Overwritten by every constructor call, so all instances and all background threads use the
	 * activity of the most recently built instance.
	 */
	private static TradeMainActivity mainActivity;

	/**
	 * Address the controller is built for; it starts empty, is copied from
	 * TradeMainActivity.deviceAddress during selection or set from the user's pick, and is read by
	 * initController.
	 */
	private static String deviceAddress = "";

	/**
	 * Set true by connectDevice once connect succeeds or was already done, and set false after any
	 * connect, key-load or disconnect failure; startDiscovery uses it to skip scanning and
	 * reconnect directly.
	 */
	public static boolean isConnected = false;
	
	/**
	 * Null until initController runs, and set back to null when a disconnect succeeds; it is
	 * public and static, so any class reaches the same controller.
	 */
	public static DeviceController controller = null;
	/**
	 * Replaced by connectDevice for each recognised operation type; for any other type the
	 * previously stored listener is passed on unchanged.
	 */
	public static TransferListener listener = null;

	/**
	 * Request code handed to startActivityForResult when asking the user to turn Bluetooth on.
	 */
	public int REQUEST_ENABLE = 0;

	/**
	 * Filled by the discovery receiver with one entry per distinct address and cleared at the
	 * start of each scan; an entry's index here is its index in the selection dialog.
	 */
	private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();
	/**
	 * The one adapter used both to start discovery and to cancel it after the timed wait.
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();

	/**
	 * Hex strings passed one at a time, in array order, to controller.addPubKey by loadKey on the
	 * foreign-payment path, and only while the load_public_Key_and_aid preference is still false.
	 */
	public String[] pubKeys = new String[] {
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

	/**
	 * Passed to controller.addAid after all pubKeys entries, under the same foreign-payment and
	 * preference conditions; once both loops finish, the preference is set so later connections
	 * skip both loops.
	 */
	public String[] aids = new String[] {
			"9F0607A0000000031010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100",
			"9F0607A0000000032010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100",
			"9F0607A0000000033010DF0101009F08020140DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100",
			"9F0607A0000000041010DF0101009F08020002DF1105FC5080A000DF1205F85080F800DF130504000000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100",
			"9F0607A0000000043060DF0101009F08020002DF1105FC5058A000DF1205F85058F800DF130504000000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180101",
			"9F0607A0000000651010DF0101009F08020200DF1105FC6024A800DF1205FC60ACF800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180100",
			"9F0608A000000333010101DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000000100000DF2106000000100000",
			"9F0608A000000333010102DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000000100000DF2106000000100000",
			"9F0608A000000333010103DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000000100000DF2106000000100000",
			"9F0608A000000333010106DF0101009F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000DF1906000000100000DF2006000000100000DF2106000000100000" };

	/**
	 * Registers the discovery receiver on the activity and sets
	 * TradeMainActivity.isRegistDeviceReciever to true; the cast throws ClassCastException if the
	 * activity is not a TradeMainActivity.
	 */
	public BluetoothImpl(Activity activity) {
		mainActivity = (TradeMainActivity) activity;
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		mainActivity.registerReceiver(discoveryReciever, filter);
		TradeMainActivity.isRegistDeviceReciever = true;
	}

	/**
	 * Reacts only to ACTION_FOUND. A device with no name is listed under its address, and a device
	 * whose address is already listed is ignored, so repeated broadcasts for one device add a
	 * single entry.
	 */
	private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				// 从intent中获取搜索的device
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// 把搜索到的device放到List中
				if (!ifAddressExist(device.getAddress())) {
					BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(
							(device.getName() == null ? device.getAddress()
									: device.getName()), device.getAddress());
					getDiscoveredDevices().add(tempDevice);
				}
			}
		}
	};

	// 检查地址是否在List中已经存在
	public boolean ifAddressExist(String addr) {
		// The outer for loop has no condition and runs once. The inner while loop scans linearly,
		// returning true at the first address match, and false after the last entry or when the
		// list is empty.
		for (Iterator<BluetoothDeviceContext> iter = discoveredDevices
				.iterator();;) {
			while (iter.hasNext()) {
				BluetoothDeviceContext discoveredDevice = iter.next();
				if (addr.equals(discoveredDevice.deviceAddress)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns the live list rather than a copy, so callers see later additions and the clear done
	 * by startDiscovery.
	 */
	public List<BluetoothDeviceContext> getDiscoveredDevices() {
		return discoveredDevices;
	}

	/**
	 * Has three outcomes. With Bluetooth off, it asks the user to enable it. When already
	 * connected, it reconnects on a background thread without scanning. Otherwise it clears the
	 * list and starts a 4.5 second scan. The progress dialog is dismissed at once in every case,
	 * before any scan or connect thread finishes.
	 */
	public void startDiscovery() {
		if (bluetoothAdapter.isEnabled()) {
			// 未连接
			if (!isConnected) {
				if (discoveredDevices != null) {
					// Clearing before the scan means a device from an earlier scan reappears only
					// if it is found again.
					discoveredDevices.clear();
				}
				bluetoothAdapter.startDiscovery();
				mainActivity.appendInteractiveInfoAndShow(mainActivity
						.getResources().getString(R.string.searching_devices),
						2);
				Log.i(TAG, "startDiscovery(), 正在搜索蓝牙设备...");
				// 4.5秒后关闭搜索
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// The cancel sits in finally so discovery stops even if the sleep is
							// interrupted; selectBtAddrToInit then runs on this background thread,
							// which is why it posts its dialog to the UI thread.
							Thread.sleep(4500);
						} catch (InterruptedException e) {
						} finally {
							Log.e(TAG, "startDiscovery(), 搜索完成，停止搜索...");
							bluetoothAdapter.cancelDiscovery();
						}
						selectBtAddrToInit();
					}

				}).start();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "startDiscovery(), deviceAddress == "
								+ deviceAddress);
						// Calls connectDevice without initController, so it relies on the
						// controller from the earlier connection still being set.
						connectDevice();
					}

				}).start();
			}
		} else {// 蓝牙未打开
			Log.e(TAG, "startDiscovery(), 蓝牙未打开");
			mainActivity.appendInteractiveInfoAndShow("蓝牙未打开，请先打开蓝牙",
					2);
			// 打开蓝牙
			Intent enabler = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The outcome of this request goes to the activity's result callback with
			// REQUEST_ENABLE as the request code; nothing here waits for it.
			mainActivity.startActivityForResult(enabler, REQUEST_ENABLE);
		}
		// 关闭progress Dialog
		PosApplication.dialogToastDismiss(mainActivity);
	}

	/**
	 * Chooses the device to use after a scan. For each discovered device it copies
	 * TradeMainActivity.deviceAddress into deviceAddress. If that remembered address matches the
	 * device, it runs initController and then connectDevice on a new thread and returns without
	 * showing any dialog. Otherwise it shows a dialog listing every discovered device.
	 */
	public void selectBtAddrToInit() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				mainActivity);
		// Sized from the list before the loop and filled in list order, so the dialog index which
		// maps straight back to discoveredDevices.get(which).
		final String[] bluetoothName = new String[discoveredDevices.size()];
		int dN = 0;
		for (final BluetoothDeviceContext device : discoveredDevices) {
			bluetoothName[dN++] = device.deviceName;
			Log.e(TAG, "selectBtAddrToInit(), device.name == "
					+ device.deviceName);
			Log.e(TAG, "selectBtAddrToInit(), device.address == "
					+ device.deviceAddress);
			// Re-read on every pass; when the list is empty the loop body never runs and
			// deviceAddress keeps its previous value.
			deviceAddress = TradeMainActivity.deviceAddress;
			Log.e(TAG, "selectBtAddrToInit(), MainActivity.deviceAddress == "
					+ TradeMainActivity.deviceAddress);
			// 上一次连接的设备
			if (deviceAddress != null
					&& !deviceAddress.equals("")
					&& deviceAddress.equals(device.deviceAddress)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "selectBtAddrToInit(), deviceAddress == "
								+ deviceAddress);
						initController();
						connectDevice();
					}
				}).start();
				return;
			}
		}
		// With no devices the dialog gets only a title and no choices, so the user can only
		// dismiss it.
		if (discoveredDevices.size() == 0) {
			builder.setTitle("未找到蓝牙设备");
			mainActivity.appendInteractiveInfoAndShow("未找到蓝牙设备",
					2);
		} else {
			mainActivity.appendInteractiveInfoAndShow("请选取设备连接",
					2);
			builder.setTitle("请选取设备连接:");
			// Item 0 starts out checked, but nothing happens until the user taps an item, which
			// calls onClick with that item's index.
			builder.setSingleChoiceItems(bluetoothName, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 更换设备时密钥未经过更新
							PosApplication.isLoadKey = false;
							// Saves the chosen address under deviceAddressKey and commits before
							// dismissing, then builds the controller and connects on a new thread,
							// away from the UI thread that onClick runs on.
							deviceAddress = discoveredDevices.get(which).deviceAddress;
							PosApplication.mainEditor.putString(
									"deviceAddressKey", deviceAddress);
							PosApplication.mainEditor.commit();
							dialog.dismiss();
							new Thread(new Runnable() {
								@Override
								public void run() {
									initController();
									connectDevice();
								}
							}).start();
						}

					});
		}
		// Posted to the UI thread because this method is reached from the discovery thread;
		// BadTokenException, thrown when the activity's window is no longer valid, is caught so a
		// closed screen does not crash the app.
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

	@Override
	public void connectDevice() {
		Log.e(TAG, "connectDevice(), 连接蓝牙设备中...");
		Log.e(TAG, "connectDevice(), isConnected == " + isConnected);
		mainActivity.appendInteractiveInfoAndShow(mainActivity.getResources()
				.getString(R.string.connecting_devices), 2);
		try {
			// The in-memory flag is refreshed from the load_MPOS_Key preference on every connect,
			// so key loading repeats until loadKey stores that preference as true.
			PosApplication.isLoadKey = PosApplication.mainPrefers.getBoolean(
					"load_MPOS_Key", false);
			Log.e(TAG, "connectDevice(), PosApplication.isLoadKey == "
					+ PosApplication.isLoadKey);
			if (!isConnected) {
				controller.connect();
				mainActivity.appendInteractiveInfoAndShow(mainActivity
						.getResources().getString(R.string.device_is_connected),
						2);
				Log.e(TAG, "connectDevice(), 设备连接成功");
			}
			// Set before loadKey so that loadKey's failure paths, which clear it, can be detected
			// right after the call.
			isConnected = true;
			// On the foreign-payment path loadKey never sets load_MPOS_Key, so it runs on each
			// connect, though its key loops are skipped once load_public_Key_and_aid is true; a
			// key-load failure leaves isConnected false and no card read starts.
			if (!PosApplication.isLoadKey) {
				loadKey();
				if (!isConnected) {
					return;
				}
			}
			((PosApplication) mainActivity.getApplication()).setIc_pinInput_flag(0);
			// Types 0 and 2 pass the amount and show it in the device prompt, and types 1 and 3
			// pass zero. Type 4 passes a null amount and returns after its own call. Any other
			// value keeps amt at zero and reuses the previous listener.
			int operType = ((PosApplication) mainActivity.getApplication())
					.getOperType();
			Log.e(TAG, "connectDevice(), operType == " + operType);

			BigDecimal amt = new BigDecimal(0);
			controller.callBuzzer();
			String msg = "请刷卡或者插入IC卡";
			if (operType == 0) {
				listener = new SalesTransferListener(this, mainActivity);
				amt = new BigDecimal(TradeMainActivity.amount);
				DecimalFormat df = new DecimalFormat("0.00");
				// The device prompt shows the amount with two decimals, so an amount of 12.5
				// appears as 12.50, while the activity shows only the card prompt.
				msg = "交易金额为:" + df.format(amt) + "\n请刷卡或者插入IC卡";
				mainActivity.appendInteractiveInfoAndShow("请刷卡或者插入IC卡",
						2);
			} else if (operType == 1) {
				listener = new VoidTransferListener(this, mainActivity);
				msg = "请刷卡或者插入IC卡";
				mainActivity.appendInteractiveInfoAndShow(msg,
						2);
			} else if (operType == 2) {// 外卡消费
				listener = new ForeignBankCardSalesListener(this, mainActivity);
				amt = new BigDecimal(TradeMainActivity.amount);
				DecimalFormat df = new DecimalFormat("0.00");
				msg = "交易金额为:" + df.format(amt) + "\n请刷卡或者插入IC卡";
				mainActivity.appendInteractiveInfoAndShow("请刷卡或者插入IC卡",
						2);
			} else if (operType == 3) {// 外卡撤销
				listener = new ForeignCardVoidTransferListener(this,
						mainActivity);
				msg = "请刷卡或者插入IC卡";
				mainActivity.appendInteractiveInfoAndShow(msg,
						2);
			} else if (4 == operType) {
				// Balance query passes 0 rather than 2 as the second argument to the activity
				// message and sends a null amount; it returns right after so the shared
				// startTransfer call below is not made a second time.
				listener = new QueryBalanceListener(this, mainActivity);
				mainActivity.appendInteractiveInfoAndShow("请刷卡或者插入IC卡",
						0);
				controller.startTransfer(
						// MainActivity
						mainActivity,
						// 刷卡、IC卡、射频卡
						new OpenCardType[] { OpenCardType.SWIPER,
								OpenCardType.ICCARD, OpenCardType.ACARD },
						// 提示字符串
						msg,
						// 交易金额
						null,
						// 连接模块的超时时间
						60L,
						// 连接模块超时时间的描述单位
						TimeUnit.SECONDS,
						// 卡检测规则
						CardRule.UN_ALLOW_LOWER,
						// 传输监听器
						listener,
						// 上下文
						mainActivity);
				return;
			}
			// This shared call serves types 0 to 3 and any unknown type. It accepts swiped, IC or
			// radio-frequency cards for up to 60 seconds and hands the results to listener.
			controller.startTransfer(
					// MainActivity
					mainActivity,
					// 刷卡、IC卡、射频卡
					new OpenCardType[] { OpenCardType.SWIPER,
							OpenCardType.ICCARD, OpenCardType.ACARD },
					// 提示字符串
					msg,
					// 交易金额
					amt,
					// 连接模块的超时时间
					60L,
					// 连接模块超时时间的描述单位
					TimeUnit.SECONDS,
					// 卡检测规则
					CardRule.UN_ALLOW_LOWER,
					// 传输监听器
					listener,
					// 上下文
					mainActivity);

		} catch (Exception e) {
			e.printStackTrace();
			mainActivity.appendInteractiveInfoAndShow("操作失败，请重试",
					2);
			disconnect();
			isConnected = false;
		}
	}

	/**
	 * Takes one of two paths chosen by PosApplication.isForeignPay. The foreign path loads the
	 * pubKeys and aids tables into the device once, guarded by a preference. The other path signs
	 * in with the host using an 0800 message and installs the PIN and MAC working keys returned in
	 * field 62. Host-path failures show a message, request a disconnect and clear isConnected,
	 * which connectDevice checks after the call.
	 */
	public void loadKey() {

		boolean isLoadPublicKeyAndAid = PosApplication.mainPrefers.getBoolean(
				"load_public_Key_and_aid", false);
		Log.e(TAG, "loadKey(), PosApplication.isForeignPay == "
				+ PosApplication.isForeignPay);
		Log.e(TAG, "loadKey(), isLoadPublicKeyAndAid == "
				+ isLoadPublicKeyAndAid);
		if (PosApplication.isForeignPay) {
			if (!isLoadPublicKeyAndAid) {
				for (String key : pubKeys) {
					// The progress text is re-posted for each entry. An unchecked exception from
					// addPubKey or addAid propagates to connectDevice's handler before the
					// preference is set, so the whole set is loaded again next time.
					controller.addPubKey(key);
					mainActivity.appendInteractiveInfoAndShow("正在初始化设备...",
							2);
					Log.i(TAG, "add pubKeys, 添加成功");
				}
				for (String aid : aids) {
					controller.addAid(aid);
					mainActivity.appendInteractiveInfoAndShow("正在初始化设备...",
							2);
					Log.i(TAG, "add AID, 添加成功");
				}
				PosApplication.mainEditor.putBoolean("load_public_Key_and_aid",
						true);
				PosApplication.mainEditor.commit();
			}
		} else {
			try {
				Log.i(TAG, "loadKey()");
				mainActivity.appendInteractiveInfoAndShow("正在导入密钥...",
						2);
				ISOMsg msg = new ISOMsg();
				msg.setHeader(TransConst.header);
				msg.setBitMap(TransConst.bitMap);
				// The POS and batch numbers are left-padded with zeros to six digits, so 123
				// becomes 000123; the padded POS number fills field 11.
				String posNo = ISOUtil.padleft(
						String.valueOf(controller.getPOSNo()), 6, '0');
				String batchNO = ISOUtil.padleft(
						String.valueOf(controller.getPOSBatchNO()), 6, '0');
				msg.set(0, new BCD("0800"));
				msg.set(11, new BCD(posNo));// 交易流水号
				msg.set(41, new ASCII(PosApplication.terminalNo));
				msg.set(42, new ASCII(PosApplication.merNo));
				// Field 60 is 00, then the six-digit batch, then 003; batch 1 gives 00000001003,
				// eleven digits.
				msg.set(60, new LLLBCD("00" + batchNO + "003"));
				Log.e(TAG, "loadKey(),controller.getDeviceInfo() == "
						+ controller.getDeviceInfo());
				// The sign-in is sent only when the device reports its info. Otherwise a terminal
				// mismatch message is shown, isConnected stays true and connectDevice goes on to
				// start the card read.
				if (controller.getDeviceInfo() != null) {
					String snNo = controller.getDeviceInfo().getSN();
					// Field 62 carries the fixed text Sequence No, six zeros and the device serial
					// number.
					msg.set(62, new LLLASCII("Sequence No" + "000000" + snNo));
					Log.e(TAG, "loadKey(),snNo == " + snNo);
					msg.set(63, new LLLASCII("001"));
					// Returns the host's reply message; host lookup and network failures surface
					// as UnknownHostException or IOException and are handled by the catch blocks
					// below.
					ISOMsg isoMsg = ISO8583Utils.send(msg);
					String reasonMessage = "";
					Log.e(TAG,
							"loadKey(),isoMsg.get(39).getFiledValue() == "
									+ isoMsg.get(39).getFiledValue());
					// Any response code in field 39 other than 00 counts as a refusal; the reason
					// text comes from the dictionaryData entry whose key equals the code, and
					// stays empty when no key matches.
					if (!"00".equals(isoMsg.get(39).getFiledValue())) {
						for (Object key : MainMenuActivity.dictionaryData.keySet()) {
							if (key.equals(isoMsg.get(39).getFiledValue())) {
								Log.e(TAG,
										"loadKey(),map.get(key) is :"
												+ MainMenuActivity.dictionaryData
														.get(key));
								reasonMessage = (String) MainMenuActivity.dictionaryData
										.get(key);
								break;
							}
						}
						// 签到失败
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								mainActivity);
						builder.setTitle(mainActivity.getResources().getString(
								R.string.prompt));
						builder.setMessage(mainActivity.getResources()
								.getString(R.string.terminal_check_in_failed)
								+ "，" + reasonMessage);
						// Going back finishes the trade activity, so a failed sign-in ends the
						// screen rather than offering a retry here.
						builder.setPositiveButton(
								mainActivity.getResources().getString(
										R.string.go_back),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();// 签到失败时关闭当前界面
										mainActivity.finish();
									}

								});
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
						// Disconnect runs on its own thread, so isConnected is also cleared here
						// at once for the check in connectDevice.
						disconnect();
						isConnected = false;
						return;
					}
					// With an 80-character value, the first 40 characters hold the PIN key and the
					// last 40 the MAC key, each ending in an 8-character check value. The PIN key
					// keeps its first 32 characters (16 bytes) and the MAC key its first 16 (8
					// bytes). hex2byte turns each check value into 4 bytes.
					if (isoMsg.get(62).getFiledValue() != null) {
						String key = isoMsg.get(62).getFiledValue();
						String tpk = ISOUtil.takeFirstN(key, 40);
						String tak = ISOUtil.takeLastN(key, 40);
						String tpkCheckValue = ISOUtil.takeLastN(tpk, 8);
						String takCheckValue = ISOUtil.takeLastN(tak, 8);
						tpk = ISOUtil.takeFirstN(tpk, 32);
						tak = ISOUtil.takeFirstN(tak, 16);
						// 更新PIN密钥和MAC密钥
						controller.updateWorkingKey(WorkingKeyType.PININPUT,
								ISOUtils.hex2byte(tpk),
								ISOUtils.hex2byte(tpkCheckValue));
						controller.updateWorkingKey(WorkingKeyType.MAC,
								ISOUtils.hex2byte(tak),
								ISOUtils.hex2byte(takCheckValue));
						// Stored only after both updateWorkingKey calls return, so if either
						// throws, the preference stays false and the next connect signs in again.
						PosApplication.mainEditor.putBoolean("load_MPOS_Key",
								true);// 标记密钥已导入
						PosApplication.mainEditor.commit();
						mainActivity.appendInteractiveInfoAndShow("密钥导入成功",
								2);
					}
				} else {
					// 连接的设备号与登录时选择的设备号不匹配
					mainActivity
							.appendInteractiveInfoAndShow(
									"导入密钥失败，您登录时选择的终端号与连接的终端不匹配",
									2);
				}
			} catch (UnknownHostException e) {
				// The three caught failures are handled alike: a failure message, a disconnect
				// request, and isConnected cleared so connectDevice stops before the card read.
				e.printStackTrace();
				mainActivity.appendInteractiveInfoAndShow("密钥导入失败",
						2);
				disconnect();
				isConnected = false;
			} catch (ISOException e) {
				e.printStackTrace();
				mainActivity.appendInteractiveInfoAndShow("密钥导入失败",
						2);
				disconnect();
				isConnected = false;
			} catch (IOException e) {
				e.printStackTrace();
				mainActivity.appendInteractiveInfoAndShow("密钥导入失败",
						2);
				disconnect();
				isConnected = false;
			}
		}
	}

	@Override
	public void disconnect() {
		Log.e(TAG, "disconnect()");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (BluetoothImpl.controller != null) {
						controller.disConnect();
						mainActivity.appendInteractiveInfoAndShow("已断开连接",
								2);
						controller = null;
						isConnected = false;
					}
				} catch (Exception e) {
					Log.e(TAG, "disconnect() delete CSwiper failed! e == ", e);
				}
			}
		}).start();
	}

	@Override
	public DeviceController getController() {
		return controller;
	}

	@Override
	public boolean isControllerAlive() {
		if (controller != null) {
			return true;
		}
		return false;
	}

	@Override
	public void initController() {
		Me3xDeviceDriver me3xDeviceController = new Me3xDeviceDriver(
				mainActivity);
		controller = me3xDeviceController.initMe3xDeviceController(
				ME3X_DRIVER_NAME, new BlueToothV100ConnParams(deviceAddress));
	}

	/**
	 * Returns the same receiver instance that the constructor registered, which is the object an
	 * unregisterReceiver call needs.
	 */
	public BroadcastReceiver getDiscoveryReciever() {
		return discoveryReciever;
	}

}
