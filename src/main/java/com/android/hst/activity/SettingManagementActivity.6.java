package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import com.android.hst.controller.ME11DeviceController;
import com.android.hst.controller.ME11DeviceControllerImpl;
import com.android.yishua.R;
import com.itron.cswiper4.CSwiper;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;

/**设置管理Activity
 */
@SuppressLint({"HandlerLeak", "SdCardPath"})
public class SettingManagementActivity extends Activity implements View.OnClickListener,View.OnTouchListener, TimePicker.OnTimeChangedListener{
	private RelativeLayout resetPassword;
	private RelativeLayout connection_way_layout;
	private RelativeLayout limit_the_query;
	private RelativeLayout queryBalanceLayout;
	private RelativeLayout merchant_information;
	private RelativeLayout userList;
	private RelativeLayout checkUpdate;
	private RelativeLayout logout;
	private RelativeLayout mobileGatheringMenu;
	private RelativeLayout foreignBankCardMenu;
	private EditText nameEdit;
	private EditText accountBankEdit;
	private EditText accountNameEdit;
	private EditText bankAccountNoEdit;
	private EditText merchantNameEdit;
	private Spinner industryTypeSpinner;
	private Spinner provinceSpinner;
	private Spinner citySpinner;
	private EditText businessAddressEdit;
	private EditText maxTransAmountEdit;
	public static String ToastString;
	// Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
	// registered. Clear it after every unregister.
	private static boolean isRegistDeviceReciever = false;
	private static boolean isConnectedDevice = false;
	// 判断是否是开通商户号码的
	private static boolean isOpenMer = false;
	public static SettingManagementActivity settingManagementActivity;
	public static MfBluetoothImpl mfBluetoothTools;
	public static Handler UiHandler;
	public static BluetoothImpl bluetoothTools;
	// Form values are static so they outlive this instance and refill the forms when the user
	// steps back.
	private static String name = "";
	private static String accountName = "";
	private static String bankAccountNo = "";
	private static String accountBank = "";
	private static String merchantName = "";
	private static String merchantType = "";
	private static String industry = "";
	private static String province = "";
	private static String city = "";
	private static String businessAddress = "";
	private static String terminalSerialNumber = "";
	private static String maxTradeAmount = "";
	// Wizard step, read by onKeyDown: 0 or 1 leave the screen, 2 returns to personal info, 3
	// returns to the bank account form. Any other value makes Back do nothing.
	private static int stepTag = 0;
	private ME11DeviceController controller;
	private Dialog connectionTypeDialog;
	// Static so the connection dialog reopens with the last chosen row checked.
	private static int selectedItem =0;
	private CSwiper cSwiperController;
	private CSwiperListener cSwiperListener;
	private SharedPreferences connectedModeConfig;
	private final BroadcastReceiver discoveryReciever;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.merchant_information_layout:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					merchant_information.setBackgroundColor(getResources().getColor(R.color.light_grey));
					break;
				case MotionEvent.ACTION_UP:
					merchant_information.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				case MotionEvent.ACTION_CANCEL:
					merchant_information.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				default:
					break;
			}
			break;
		case R.id.name_edit:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					name = nameEdit.getText().toString();
					// Clears the field only while it still shows the hint text, so real input is
					// kept.
					if (nameEdit.getText().toString().equals(getResources().getString(R.string.enter_your_name))) {
						nameEdit.setText("");
						nameEdit.setTextColor(getResources().getColor(R.color.black));
					}
					break;
				default:
					break;
			}
			break;
		case R.id.account_bank_id:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (accountBankEdit.getText().toString().equals(getResources().getString(R.string.account_bank_text))) {
						accountBankEdit.setText("");
						accountBankEdit.setTextColor(getResources().getColor(R.color.black));
					}
					break;
				default:
					break;
			}
			break;
		case R.id.user_list_layout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				userList.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				userList.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				userList.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			default:
				break;
			}
			break;
		case R.id.limit_the_query_layout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				limit_the_query.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				limit_the_query.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				limit_the_query.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			default:
				break;
			}
			break;
		case R.id.query_balance_layout:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					queryBalanceLayout.setBackgroundColor(getResources().getColor(R.color.light_grey));
					break;
				case MotionEvent.ACTION_UP:
					queryBalanceLayout.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				case MotionEvent.ACTION_CANCEL:
					queryBalanceLayout.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				default:
					break;
			}
			break;
		case R.id.connection_way_layout_id:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					connection_way_layout.setBackgroundColor(getResources().getColor(R.color.light_grey));
					break;
				case MotionEvent.ACTION_UP:
					connection_way_layout.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				case MotionEvent.ACTION_CANCEL:
					connection_way_layout.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				default:
					break;
			}
			break;
		case R.id.reset_password_layout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				resetPassword.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				resetPassword.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				resetPassword.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			default:
				break;
			}
			break;
		case R.id.check_update_layout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				checkUpdate.setBackgroundColor(getResources().getColor(R.color.light_grey));
				break;
			case MotionEvent.ACTION_UP:
				checkUpdate.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				checkUpdate.setBackgroundColor(getResources().getColor(R.color.white));
				break;
			default:
				break;
			}
			break;
		case R.id.terminal_serial_number_edit:
			 switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	Log.e("SettingManagementActivity", "case R.id.terminal_serial_number_edit:,isOpenMer == "+isOpenMer);
		        	Log.e("SettingManagementActivity", "PosApplication.meansOfConnectingDevices == "+PosApplication.meansOfConnectingDevices);
		            // Opens on ACTION_DOWN rather than on click, so the field works as a button.
		            // Every touch-down builds a fresh dialog.
		            AlertDialog.Builder builder = new AlertDialog.Builder(settingManagementActivity); 
		            builder.setTitle("请选择连接方式:"); 
		            builder.setSingleChoiceItems(devicesTypeArray, selectedItem, new DialogInterface.OnClickListener() { 
		            	public void onClick(DialogInterface dialog, int which) {
		            		// Picking a row only records the device type and transport (0
		            		// Bluetooth, 1 audio). Nothing connects until "确定" is pressed, and
		            		// "取消" keeps the new choice anyway. Rows here must stay in the same
		            		// order as devicesTypeArray.
		            		switch (which) {
		            		//支持ME30连接的只能是蓝牙设备
		            		case 0:
		            			PosApplication.meansOfConnectingDevices = 0;
		            			PosApplication.deviceType = "ME30";
		            			selectedItem = which;
		            			break;
		            		//支持M60B连接的只能是蓝牙设备
		            		case 1:
		            			PosApplication.meansOfConnectingDevices = 0;
		            			PosApplication.deviceType = "M60B";
		            			selectedItem = which;
		            			break;
		            		//只有ME11，M60A,I21设备支持音频模式连接
		            		case 2:
		            			PosApplication.meansOfConnectingDevices = 1;
		            			PosApplication.deviceType = "ME11";
		            			selectedItem = which;
		            			break;
		            		case 3:
		            			PosApplication.meansOfConnectingDevices = 1;
		            			PosApplication.deviceType = "M60A";
		            			selectedItem = which;
		            			break;
		            		case 4:
		            			PosApplication.meansOfConnectingDevices = 0;
		            			PosApplication.deviceType = "I21B";
		            			selectedItem = which;
		            			break;
		            		case 5:
		            			PosApplication.meansOfConnectingDevices = 1;
		            			PosApplication.deviceType = "I21";
		            			selectedItem = which;
		            			break;
		            		case 6:
		            			PosApplication.meansOfConnectingDevices = 0;
		            			PosApplication.deviceType = "imixpay-BL";
		            			selectedItem = which;
		            			break;
		            		default:
		            			break;
		            		}
		            	} 
		            }); 
		            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	connectionTypeDialog.dismiss();
		                	// Reset before reconnecting so a failed attempt does not leave the
		                	// previous device marked connected.
		                	isConnectedDevice = false;
		                	Log.e("SettingManagementActivity", "setPositiveButton,PosApplication.meansOfConnectingDevices == "+PosApplication.meansOfConnectingDevices);
		                	Log.e("SettingManagementActivity", "setPositiveButton,PosApplication.deviceType == "+PosApplication.deviceType);
		                	//当是蓝牙连接的时候
		                	if (0 == PosApplication.meansOfConnectingDevices) {
		                		if ("ME30".equals(PosApplication.deviceType)) {
		                			// Tear down the other Bluetooth helper before replacing it.
		                			// Otherwise its receiver stays registered and the next switch
		                			// could unregister the wrong one.
		                			if ((mfBluetoothTools != null) && (mfBluetoothTools.getDiscoveryReciever() != null) && isRegistDeviceReciever) {
		                    			unregisterReceiver(mfBluetoothTools.getDiscoveryReciever());
		                    			isRegistDeviceReciever = false;
		                    		}
		                    		if (Controler.posConnected()) {
		                    			Controler.disconnectPos();
		                    		}
		                    		bluetoothTools = new BluetoothImpl(settingManagementActivity);
		                    		bluetoothTools.startDiscovery();
		                    		// Only one of bluetoothTools and mfBluetoothTools is kept
		                    		// non-null, and it matches the current device type.
		                    		mfBluetoothTools = null;
		                		}
		                		else if("M60B".equals(PosApplication.deviceType)){
		                			if (bluetoothTools != null) {
				                    	bluetoothTools.disconnect();
				                    	if ((bluetoothTools.getDiscoveryReciever() != null) && (isRegistDeviceReciever)) {
				                    		unregisterReceiver(bluetoothTools.getDiscoveryReciever());
				                    		isRegistDeviceReciever = false;
				                    	}
				                    }
		                			CommEnum.CONNECTMODE cm = CommEnum.CONNECTMODE.BLUETOOTH;
		                			// Controler must be initialised in Bluetooth mode before
		                			// MfBluetoothImpl starts discovery.
		                			Controler.Init(settingManagementActivity, cm, getcsid());
		                			mfBluetoothTools = new MfBluetoothImpl(settingManagementActivity);
		                			mfBluetoothTools.startDiscovery();
		                			bluetoothTools = null;
		                		}
		                		else if ("I21B".equals(PosApplication.deviceType)) {
		                			IntentFilter mDiscoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		                			// Registered here each time I21B is confirmed, without the
		                			// isRegistDeviceReciever flag.
		                			registerReceiver(discoveryReciever, mDiscoveryFilter);
		                			startDiscovery();
		                		}
		                		else if ("imixpay-BL".equals(PosApplication.deviceType)) {
		                			startDiscoveryDevices();
		                		}
							}
		                	else if (1 == PosApplication.meansOfConnectingDevices) {
								if("ME11".equals(PosApplication.deviceType)){
									
									if (Controler.posConnected()) {
										Controler.disconnectPos();
									}
									// Drop any Controler link first, because ME11 uses its own
									// controller on the same audio port.
									controller = ME11DeviceControllerImpl.getInstance();
									initMe11Controller();
		                			connectDeviceThread();
								}
								else if ("M60A".equals(PosApplication.deviceType)){
									try {
										CommEnum.CONNECTMODE cm = CommEnum.CONNECTMODE.AUDIO;
										Controler.Init(settingManagementActivity, cm, getcsid());
										//记录当前连接方式
			                			SharedPreferences.Editor edit = connectedModeConfig.edit();
			                			// Stores the enum ordinal, so reordering
			                			// CommEnum.CONNECTMODE changes what saved values mean.
			                			// commit() writes synchronously before connecting.
			                			edit.putInt("CONNECTMODE", cm.ordinal());
			                			edit.commit();
										// Empty connect info with show=true, so the result and
										// serial number are reported on screen.
										connectDevice("",true);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
		                		//I21音频连接
								else if ("I21".equals(PosApplication.deviceType)) {
									cSwiperListener = new CSwiperListener();
									cSwiperController = CSwiper.GetInstance(settingManagementActivity, cSwiperListener);
									if (cSwiperController != null) {
										// The device KSN serves as the terminal serial number. An
										// empty KSN is reported through UiHandler message 2 and
										// skips verification.
										terminalSerialNumber = cSwiperController.getKSN();
										Log.e("SettingManagementActivity", "connectDevice(),terminalSerialNumber == "+ terminalSerialNumber);
										// Set true even when the KSN comes back empty.
										isConnectedDevice = true;
										if ("".equals(terminalSerialNumber)) {
											ToastString = "获取不到设备的序列号！";
											UiHandler.sendEmptyMessage(2);
										}
										else {
											terVerificationInfo(terminalSerialNumber);
											//将终端设备号显示在页面上
											appendInteractiveInfoAndShow(terminalSerialNumber, 1);
										}
									}
								}
							}
		                }
		            });
		            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	connectionTypeDialog.dismiss();
		                }
		            });
		            if (settingManagementActivity != null) {
		            	// The dialog is built and shown on the UI thread. connectionTypeDialog is
		            	// assigned here, so the button handlers must only run after show().
		            	settingManagementActivity.runOnUiThread(new Runnable() {
		    				
		    				@Override
		    				public void run() {
		    					connectionTypeDialog = builder.create();
		    					// Not cancelable, so only the two buttons can close it and the
		    					// Back key cannot skip the choice.
		    					connectionTypeDialog.setCancelable(false);
		    					connectionTypeDialog.setCanceledOnTouchOutside(false);
		            			connectionTypeDialog.show();
		    				}
		    			});
					}
		        	break;
		        default:
		            break;
		        }
			break;
		case R.id.logout_layout_id:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					logout.setBackgroundColor(getResources().getColor(R.color.light_grey));
					break;
				case MotionEvent.ACTION_UP:
					logout.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				case MotionEvent.ACTION_CANCEL:
					logout.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				default:
					break;
			}
			break;
		case R.id.mobile_gathering_layout:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mobileGatheringMenu.setBackgroundColor(getResources().getColor(R.color.gray));
					break;
				case MotionEvent.ACTION_UP:
					mobileGatheringMenu.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					break;
				case MotionEvent.ACTION_CANCEL:
					mobileGatheringMenu.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					break;
				default:
					break;
			}
			break;
		case R.id.foreign_bank_card_menu_id:
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					foreignBankCardMenu.setBackgroundColor(getResources().getColor(R.color.gray));
					break;
				case MotionEvent.ACTION_UP:
					foreignBankCardMenu.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					break;
				case MotionEvent.ACTION_CANCEL:
					foreignBankCardMenu.setBackgroundColor(getResources().getColor(R.color.lightwhite));
					break;
				default:
					break;
			}
			break;
		}
		// Returning false leaves the event unconsumed, so click handling and EditText focus still
		// run after the highlight or dialog code.
		return false;
	}
	
	/**连接不同的终端设备
	 * @param audioconnectinfo
	 * @param show
	 * @throws Exception
	 */
	private void connectDevice(String audioconnectinfo, boolean show) throws Exception {
    	// Resets a live connection first so connectPos starts from a clean state.
    	appendInteractiveInfoAndShow("设备连接中...", 2);
        if(Controler.posConnected()){//判断是否已经连接上
            Controler.ResetPos();
        }
        // Only audio mode connects here. In any other mode this method shows "连接中" and returns.
        if (CommEnum.CONNECTMODE.AUDIO == Controler.GetMode()) {
        	ConnectPosResult cpr = Controler.connectPos(audioconnectinfo);
    		// With show=false the connection is made but neither the result nor the serial number
    		// is read or shown.
    		if (show) {
    			if(cpr.bConnected)
        		{
        			appendInteractiveInfoAndShow("设备连接成功", 2);
        			isConnectedDevice = true;
        			ReadPosInfoResult rpiResult = Controler.ReadPosInfo();
    				// A null info result means the serial number could not be read, so terminal
    				// verification is not run.
    				if (rpiResult != null) {
    					//获取设备的设备号
    					String m60aSnNo = rpiResult.sn;
    					terminalSerialNumber = m60aSnNo;
    					Log.e("SettingManagementActivity", "connectDevice(),m60aSnNo == " + m60aSnNo);
    					//验证设备的合法性
    					terVerificationInfo(terminalSerialNumber);
    					//将终端设备号显示在页面上
        				appendInteractiveInfoAndShow(m60aSnNo, 1);
					}
    				else {
    					appendInteractiveInfoAndShow("导入密钥失败，您登录时选择的终端号与连接的终端不匹配", 2);
					}
        			
        		}else{
        			
        			appendInteractiveInfoAndShow("连接失败，设备未插入或您插入的设备类型不匹配与选择的设备类型", 2);
        		}
    		}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed (returns false without calling super), so the system never
		// finishes the activity directly. Leaving happens only through finish() at steps 0 and 1.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e("SettingManagementActivity", "onKeyDown()");
			switch (stepTag) {
			case 1:
				finish();
				break;
			case 2:
				// Before rebuilding the previous form, the bank fields currently shown are saved
				// into the statics so a later forward step can restore them.
				initPersonInformation();
				bankAccountNo = bankAccountNoEdit.getText().toString();
				accountBank = accountBankEdit.getText().toString();
				accountName = accountNameEdit.getText().toString();
				Log.e("SettingManagementActivity", "onKeyDown(),bankAccountNo == "+bankAccountNo);
				break;
			case 3:
				initBankAccount();
				merchantName = merchantNameEdit.getText().toString();
				// merchantType and industry both come from the industry spinner, so they always
				// hold the same text.
				merchantType = industryTypeSpinner.getSelectedItem().toString();
				industry = industryTypeSpinner.getSelectedItem().toString();
				province = provinceSpinner.getSelectedItem().toString();
				city = citySpinner.getSelectedItem().toString();
				businessAddress = businessAddressEdit.getText().toString();
				maxTradeAmount = maxTransAmountEdit.getText().toString();
				break;
			case 0:
				finish();
				break;
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Me11controller初始化
	 */
	public void initMe11Controller(){
		Log.e("SettingManagementActivity", "initMe11Controller()");
		// The ME11 is reached through the phone audio port with V100 parameters.
		DeviceConnParams connParams = new AudioPortV100ConnParams();
		initMe11DeviceController(connParams);
	}
	
	private void initMe11DeviceController(DeviceConnParams connParams) {
		// The driver is named by class string. Renaming or removing that class breaks init at run
		// time, not at compile time.
		controller.init(SettingManagementActivity.this, "com.newland.me.ME11Driver",
        		connParams,  new DeviceEventListener<ConnectionCloseEvent>() {
						
						@Override
						public Handler getUIHandler() {
							// No UI handler is given, so onEvent is not posted to the main thread
							// by this listener.
							return null;
						}

						@Override
						public void onEvent(ConnectionCloseEvent event, Handler handler) {
							// A successful close means the user disconnected the device. A failed
							// close carries the exception, and its message is shown.
							if(event.isSuccess()){
								appendInteractiveInfoAndShow("设备被客户主动断开！", Color.BLACK);
								Log.e("SettingManagementActivity", "initMe11DeviceController(),设备被客户主动断开！");
							}
							if(event.isFailed()){
								appendInteractiveInfoAndShow("设备链接异常断开！" + event.getException().getMessage(),
										1);
									Log.e("SettingManagementActivity", "initMe11DeviceController(),设备链接异常断开！");
							}
						}
					});
		appendInteractiveInfoAndShow("驱动版本号：" + controller.getCurrentDriverVersion(), 1);
	}
	
}
