package com.android.hst.activity;

import android.annotation.SuppressLint;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;
import com.android.hst.resources.BluetoothDeviceContext;
import com.android.yishua.R;
import com.itron.cswiper4.CSwiperStateChangedListener;
import com.itron.cswiper4.DecodeResult;
import com.itron.protol.android.CommunicationListener;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "SdCardPath" })
public class SettingManagementActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener, TimePicker.OnTimeChangedListener {
	private static String province = "";// 省
	private Spinner citySpinner;
	private List<BluetoothDeviceContext> discoveredDevices;
	private BluetoothAdapter bluetoothAdapter;
	// Static, so the chosen device outlives this activity instance and is shared by every
	// MfBluetoothImpl.
	public static String deviceName = "";
	private static String deviceAddress = "";
	// Turns each swiper state event into a message for the user; every call passes mode 2.
	class CSwiperListener implements CSwiperStateChangedListener {

		public void onCardSwipeDetected() {
			Log.e("SettingManagementActivity", "用户已刷卡");
			appendInteractiveInfoAndShow("用户已刷卡", 2);
		}

		public void onInterrupted() {
			Log.e("SettingManagementActivity", "用户中断操作");
			appendInteractiveInfoAndShow("用户中断操作", 2);
		}

		public void onNoDeviceDetected() {
			Log.e("SettingManagementActivity", "onNoDeviceDetected(), 没有检查到设备");
			appendInteractiveInfoAndShow("没有检查到设备", 2);
		}

		public void onTimeout() {
			Log.e("SettingManagementActivity", "time out，超时！");
			appendInteractiveInfoAndShow("超时！设备未连接或设备未插上", 2);
		}

		public void onDecodingStart() {
			Log.e("SettingManagementActivity", "onDecodingStart()，用户中断操作");
			appendInteractiveInfoAndShow("用户中断操作", 2);
		}

		public void onWaitingForCardSwipe() {
			Log.e("SettingManagementActivity", "onWaitingForCardSwipe(), 请刷卡或插入IC卡");
			appendInteractiveInfoAndShow("请刷卡或插入IC卡", 2);
		}

		public void onWaitingForDevice() {
			Log.e("SettingManagementActivity", "查找设备中...");
			appendInteractiveInfoAndShow("查找设备中...", 2);
		}

		public void onDevicePlugged() {
			Log.e("SettingManagementActivity", "刷卡器已插入手机");
			appendInteractiveInfoAndShow("刷卡器已插入手机", 2);
		}

		public void onDeviceUnplugged() {
			Log.e("SettingManagementActivity", "onDeviceUnplugged(),设备未连接或设备已拔出");
			appendInteractiveInfoAndShow("设备未连接或设备已拔出", 2);
		}

		public void onDecodeCompleted(String formatID, String ksn,
				String encTracks, int track1Length, int track2Length,
				int track3Length, String randomNumber, String maskedPAN,
				String pan, String expiryDate, String cardHolderName,
				String mac, int cardType, byte[] cardSeriNo, byte[] ic55Data) {
			// Card data is only logged here and is not passed on.
			Log.e("SettingManagementActivity", "onDecodeCompleted(), 刷/插卡返回数据");
		}

		public void onError(int errcode, String paramString) {
			appendInteractiveInfoAndShow("出错了！" + paramString, 2);
			Log.e("SettingManagementActivity", "onError(), errcode :" + errcode + " paramString :"
					+ paramString);
		}

		public void onDecodeError(DecodeResult paramDecodeResult) {
			appendInteractiveInfoAndShow("解码出错！", 2);
		}

		@Override
		public void onICResponse(int result, byte[] resuiltScript, byte[] data) {
			appendInteractiveInfoAndShow("IC响应", 2);
		}

		@Override
		public void EmvOperationWaitiing() {
			Log.e("SettingManagementActivity", "EmvOperationWaitiing(), IC卡已插入，请勿拔出   ");
			appendInteractiveInfoAndShow("正在读卡，请勿拔出...", 2);
		}

	}

	class ITCommunicationCallBack implements CommunicationListener {

		@Override
		public void onTimeout() {
			Log.e("SettingManagementActivity", "onTimeout()");
			appendInteractiveInfoAndShow("交易超时！", 2);
		}

		@Override
		public void onError(int code, String msg) {
			Log.e("SettingManagementActivity", "onError()");
			appendInteractiveInfoAndShow("交易出错！", 2);
		}

		@Override
		public void onWaitingcard() {
			Log.e("SettingManagementActivity", "onWaitingcard()");
			appendInteractiveInfoAndShow("请刷卡或者插卡", 2);
		}

		@Override
		public void onWaitingPin() {
			Log.e("SettingManagementActivity", "onWaitingPin()");
			appendInteractiveInfoAndShow("请输入密码", 2);
		}

		@Override
		public void onWaitingOper() {
			Log.e("SettingManagementActivity", "onWaitingOper()");
			appendInteractiveInfoAndShow("请刷卡", 2);
		}

		@Override
		public void onShowMessage(String msg) {
			Log.e("SettingManagementActivity", "onShowMessage(String msg), msg == " + msg);
			// Only these two response codes get their own message; every other message is logged
			// and not shown.
			if ("失败，应答码:0E".equals(msg)) {
				appendInteractiveInfoAndShow("您取消了交易！", 2);
			} else if ("失败，应答码:0A".equals(msg)) {
				appendInteractiveInfoAndShow("交易失败，您取消了密码输入！", 2);
			}
		}

		@Override
		public void onICWaitingOper() {
			Log.e("SettingManagementActivity", "onICWaitingOper()");
			appendInteractiveInfoAndShow("IC卡以插入,请勿拔卡！", 2);
		}

	}
	/**
	 * 蓝牙相关设置
	 * 
	 */
	public class MfBluetoothImpl {

		private BroadcastReceiver getDiscoveryReciever() {
			return discoveryReciever;
		}

		private boolean isConn = false;
		private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		private SettingManagementActivity settingManagementActivity;
		private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();
		private AlertDialog dialog;

		/**
		 * Registers for ACTION_FOUND as soon as the helper is built, so results are collected from
		 * the first startDiscovery() on.
		 */
		public MfBluetoothImpl(SettingManagementActivity context) {
			this.settingManagementActivity = context;
			IntentFilter i = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			context.registerReceiver(getDiscoveryReciever(), i);
			// Records in a static flag that the discovery receiver has been registered.
			isRegistDeviceReciever = true;
		}
		
		/**
		 * Field initializers run before the constructor body, so this receiver is already set when
		 * the constructor registers it.
		 */
		private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// A device can be reported more than once during one search, so repeat
					// addresses are skipped.
					if (!ifAddressExist(device.getAddress())) {
						// Devices without a name are listed under their address so the choice list
						// never shows a null entry.
						BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(
								device.getName() == null ? device.getAddress()
										: device.getName(),
								device.getAddress());
						getDiscoveredDevices().add(tempDevice);
					}
				}
			}
		};

		// 检测地址是否存在
		public boolean ifAddressExist(String addr) {
			// Linear scan by address; a null addr throws, but the receiver only passes addresses
			// from found devices.
			boolean exist = false;
			for (BluetoothDeviceContext devcie : discoveredDevices) {
				if (addr.equals(devcie.deviceAddress)) {
					exist = true;
					break;
				}
			}
			return exist;
		}

		public List<BluetoothDeviceContext> getDiscoveredDevices() {
			return discoveredDevices;
		}

		/**
		 * 蓝牙搜索
		 */
		public void startDiscovery() {
			dialog = new AlertDialog.Builder(settingManagementActivity)
					.create();
			if (bluetoothAdapter.isEnabled()) {// 判断蓝牙是否开启
				if (!isConn) {// 判断是否已经连接蓝牙设备，如果没有则搜索
					if (discoveredDevices != null) {
						// Results from an earlier search are dropped so the list holds only
						// devices seen in this search.
						discoveredDevices.clear();
					}
					bluetoothAdapter.startDiscovery();// 开始搜索
					dialog.setMessage(SettingManagementActivity.this.getResources()
							.getString(R.string.searching_devices));// 设置搜索蓝牙设备提示语
					dialog.setTitle("提示");// 设置标题
					showDialog();// 显示
					Log.e("SettingManagementActivity",
							"MfBluetoothImpl, startDiscovery(), " + "正在搜索蓝牙设备...");
					// Discovery runs for 4 seconds, then the result list is built on this worker
					// thread.
					new Thread(new Runnable() {
						public void run() {
							try {
								// 搜索四秒
								Thread.sleep(4 * 1000);
							} catch (InterruptedException e) {
							} finally {
								// 搜索完成后自动停止搜索
								Log.e("SettingManagementActivity",
										"startDiscovery(), "
												+ "搜索完成，停止搜索...");
								// In finally so discovery is cancelled even if the sleep is
								// interrupted.
								bluetoothAdapter.cancelDiscovery();
							}
							// 选中地址初始化
							selectBtAddrToInit();
						}
					}).start();

				} else {
					new Thread(new Runnable() {
						public void run() {
							Log.e("SettingManagementActivity", "startDiscovery(), deviceAddress == "
											+ deviceAddress);
							connectM60bDevice();
						}
					}).start();
				}
			} else {
				dialog.setMessage("蓝牙未打开,请先打开蓝牙");
				dialog.setTitle("提示");
				showDialog();
				Log.e("SettingManagementActivity", "startDiscovery(), " + "蓝牙未打开");
			}

		}

		public void selectBtAddrToInit() {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					settingManagementActivity);// new alertDialog
			// 蓝牙名显示按钮数组
			String[] bluetoothName = new String[discoveredDevices.size()];
			int i = 0;
			for (BluetoothDeviceContext deviceContext : discoveredDevices) {// 初始化蓝牙名数组
				bluetoothName[i++] = deviceContext.deviceName;
				// If the remembered address turns up again, it connects straight away and no
				// choice list is shown.
				if (deviceAddress != null
						&& !deviceAddress.equals("")
						&& deviceAddress.equals(deviceContext.deviceAddress)) {
					new Thread(new Runnable() {
						public void run() {
							Log.e("SettingManagementActivity",
									"MfBluetoothImpl, selectBtAddrToInit(), "
											+ "deviceAddress == "
											+ deviceAddress);
							connectM60bDevice();
						}
					}).start();
					// Returns before the progress dialog is cancelled and before the list dialog
					// is built.
					return;
				}
			}
			dialog.cancel();
			// 输出数组显示的内容
			if (discoveredDevices.size() == 0) {// 搜索不到时
				builder.setTitle("未找到蓝牙设备");
			} else {// 如果找到
				builder.setTitle("请选取已配对设备连接:");
				// 设置列表项的内容、样式和监听
				builder.setSingleChoiceItems(bluetoothName, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Index `which` matches discoveredDevices because bluetoothName
								// was filled in the same order. The choice is kept in static
								// fields, so the next search reconnects to it automatically.
								deviceAddress = discoveredDevices.get(which).deviceAddress;
								deviceName = discoveredDevices.get(which).deviceName;
								new Thread(new Runnable() {
									public void run() {
										connectM60bDevice();
									}
								}).start();
							}
						});
			}
			// This method runs on the search worker thread, so the dialog has to be shown on the
			// UI thread.
			settingManagementActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// 显示弹出窗口
						builder.show();
					} catch (WindowManager.BadTokenException e) {
						System.out.println(e.getMessage());
					}
				}
			});
		}

		/**
		 * Can be called from any thread; it posts to the UI thread and skips a null dialog.
		 */
		private void showDialog() {
			settingManagementActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (dialog != null) {
							dialog.show();
						}
					} catch (WindowManager.BadTokenException e) {
						System.out.println(e.getMessage());
					}
				}
			});
		}
	}
	// Static, so the chosen positions stay set across new instances of this activity in the same
	// process.
	private static int provincePosition=0;
	private static int cityPosition=0;
	class SelectProvince implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			Log.e("SettingManagementActivity", "SelectProvince,onItemSelected");
			pro_id = position;
			// Stored in two places: the instance field pro_id and the static provincePosition.
			provincePosition = position;
			// This local variable hides the static field, so the static province value is not
			// changed here.
			String province = parent.getItemAtPosition(position).toString();
			// 插入城市
			citySpinner.setAdapter(getAdapter());
			Log.e("SettingManagementActivity", "SelectProvince,onItemSelected, " + "province == "
					+ province);
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	private Context context;
	private Intent intent;
	// 选择城市
	class SelectCity implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			Log.e("SettingManagementActivity", "SelectCity,onItemSelected");
			String cityName = parent.getItemAtPosition(position).toString();
			// Only the position is saved; the city name is used just for the toast.
			cityPosition = position;
			Toast.makeText(context.getApplicationContext(),
					cityName + " " + getCityNum(position), 2000)
					.show();
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	private int pro_id;
	private int start_hour_id;

	// 选择开始时间
	class SelectStartHour implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			Log.e("SettingManagementActivity", "SelectStartHour,onItemSelected");

			// Saves the spinner position, not the hour text; the text is only logged.
			start_hour_id = position;
			String hour = parent.getItemAtPosition(position).toString();
			Log.e("SettingManagementActivity", "SelectStartHour,onItemSelected, " + "start_hour_id == "
					+ start_hour_id);
			Log.e("SettingManagementActivity", "SelectStartHour,onItemSelected, " + "hour == " + hour);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private int end_hour_id;

	// 选择结束时间
	class SelectEndHour implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			Log.e("SettingManagementActivity", "SelectEndHour,onItemSelected");
			end_hour_id = position;
			String hour = parent.getItemAtPosition(position).toString();
			Log.e("SettingManagementActivity", "SelectEndHour,onItemSelected, " + "end_hour_id == "
					+ end_hour_id);
			Log.e("SettingManagementActivity", "SelectEndHour,onItemSelected, " + "hour == " + hour);
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	private static boolean isRegistDeviceReciever = false;

}
