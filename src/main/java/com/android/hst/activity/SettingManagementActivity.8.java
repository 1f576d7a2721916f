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
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;
import com.android.hst.controller.DeviceController;
import com.android.hst.controller.ME11DeviceController;
import com.android.hst.resources.AbstractDevice;
import com.android.hst.resources.BluetoothDeviceContext;
import com.android.hst.resources.Me3xDeviceDriver;
import com.android.yishua.R;
import com.imagpay.BluetoothBean;
import com.imagpay.BluetoothHandler;
import com.imagpay.Settings;
import com.imagpay.ble.BleHandler;
import com.imagpay.enums.BluetoothType;
import com.imagpay.enums.CardDetected;
import com.imagpay.enums.PinPadEvent;
import com.imagpay.spp.SppHandler;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "SdCardPath" })
public class SettingManagementActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
		TimePicker.OnTimeChangedListener {

	private static BluetoothBean bluetoothBean;

	public static SettingManagementActivity settingManagementActivity;

	private static String terminalSerialNumber = "";

	private ME11DeviceController controller;
	
	public static String deviceName = "";
	

	private static String deviceAddress = "";

	private static boolean isConnectedDevice = false;
	

	private static boolean isConnected = false;
	
	private static boolean isRegistDeviceReciever = false;

	private BleHandler _ble;

	private BluetoothHandler _blue;

	private SppHandler _spp;

	private BluetoothType _type;

	private Intent intent;

	private Settings settings;

	private List<BluetoothDeviceContext> discoveredDevices;

	private BluetoothAdapter bluetoothAdapter;

	private List<BluetoothBean> ZC_devices;




	private void initZcDevice(SettingManagementActivity tradeMainActivity) {
		this._blue = new BluetoothHandler(tradeMainActivity) {

			public void findReader(final BluetoothBean device) {
				Log.e("SettingManagementActivity", "findReader(final BluetoothBean device)");
				// 活动蓝牙加到设备列表
				
				
				Log.e("SettingManagementActivity", "初始化单双模混用API");
				// Only one bean is kept per address, so a reader reported more than once during a
				// scan is listed once.
				int count = 0;
				for (BluetoothBean device2 : ZC_devices) {
					if (device2.getDevice().getAddress()
							.equals(device.getDevice().getAddress())) {
						count++;
					}
				}
				if (count == 0) {
					ZC_devices.add(device);
				}

				// The display list is changed only on the UI thread, and only for addresses it
				// does not already hold.
				runOnUiThread(new Runnable() {
					public void run() {
						if (!ifAddressExist(device.getDevice().getAddress())) {
							Log.e("SettingManagementActivity",
									"findReader(), device.getDevice() == "
											+ device.getDevice());
							Log.e("SettingManagementActivity",
									"findReader(), device.getDevice().getName() == "
											+ device.getDevice().getName());
							Log.e("SettingManagementActivity",
									"findReader(), device.getDevice().getAddress() == "
											+ device.getDevice().getAddress());
							// A device with no reported name is shown by its address, so every
							// entry in the picker has a label.
							BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(
									(device.getDevice().getName()) == null ? device
											.getDevice().getAddress() : device
											.getDevice().getName(), device
											.getDevice().getAddress());
							getDiscoveredDevices().add(tempDevice);
						}
					}
				});
			}

			public void connected(BluetoothType type) {
				Log.e("SettingManagementActivity", "connected(BluetoothType type)");
				Log.e("SettingManagementActivity", "connected(BluetoothType type), type.toString() == " + type.toString());

				_type = type;
				try {
					if (_type == BluetoothType.BLE) {
						_ble = _blue.shareBleInstance();
					}

					if (_type == BluetoothType.SPP) {
						_spp = _blue.shareSppInstance();
					}
					settings = _blue.shareSettingsInstance();
					Log.e("SettingManagementActivity", "connected(), _blue.isConnected() == " + _blue.isConnected());
					Log.e("SettingManagementActivity", "connected(), settings == " + String.valueOf(settings));
					appendInteractiveInfoAndShow("设备连接成功！", 2);
					
					// The device is marked connected before the serial number is checked, so it
					// stays marked even when the serial number cannot be read.
					isConnectedDevice = true;

					String snNo;
					if (settings != null) {
						snNo = settings.getSN();
						Log.e("SettingManagementActivity", "connected(), snNo 1 == " + snNo);
						if (snNo == null || "".equals(snNo)) {
							appendInteractiveInfoAndShow("终端序列号获取失败！", 2);
							return;
						}
						
						// Serial numbers of 16 or more characters are cut to their first 16 and
						// upper-cased. For example, 20 lowercase characters become 16 uppercase
						// ones. Shorter values pass through unchanged, case included.
						if ( snNo.length() >= 16) {
							snNo = snNo.substring(0, 16).toUpperCase();
							Log.e("SettingManagementActivity", "connected(), snNo 2 == " + snNo);
						}

						appendInteractiveInfoAndShow(snNo, 1);
						
						
						terVerificationInfo(snNo);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			public void disconnect() {
				Log.e("SettingManagementActivity", "disconnect()");
				appendInteractiveInfoAndShow("设备断开连接！", 2);


			}
			
			public void parseData(String data) {
				Log.e("SettingManagementActivity", "parseData(String data), data == " + data);
			}

			public void finishedDiscovery() {
				Log.e("SettingManagementActivity", "finishedDiscovery()");
				appendInteractiveInfoAndShow("设备扫描完成！", 2);
				selectDeviceToConnect();
			}

			public void cardDetected(CardDetected arg0) {
			}

			public void pinPad(PinPadEvent arg0) {
			}

			public void startedDiscovery() {
				Log.e("SettingManagementActivity", "startedDiscovery()");
				appendInteractiveInfoAndShow("正在搜索设备...", 2);

			}
			
			

		};

	}

	// If Bluetooth is off, this asks the user to enable it (request code 11). If a device is
	// already connected, it reconnects to the last chosen bean instead of scanning.
	public void startDiscoveryDevices() {
		Log.e("SettingManagementActivity", "startDiscovery(), isConnected == " + isConnected);
		if (bluetoothAdapter.isEnabled()) {
			if (!isConnected) {
				if (discoveredDevices != null) {
					// The list is cleared so the picker after this scan shows only newly found
					// devices.
					discoveredDevices.clear();
				}
				_blue.startDiscovery();
				appendInteractiveInfoAndShow(getResources().getString(R.string.searching_devices), 2);
				Log.i("SettingManagementActivity", "startDiscovery(), 正在搜索设备...");

			} else {
				Log.e("SettingManagementActivity", "startDiscovery(), bluetoothBean == " + bluetoothBean);
				connectZcDevice(bluetoothBean);
				
			}
		} else {
			Log.e("SettingManagementActivity", "startDiscovery(), 蓝牙未打开");
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enabler, 11);
		}

		PosApplication.dialogToastDismiss(settingManagementActivity);
	}


	private void selectDeviceToConnect() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				settingManagementActivity);
		int selectIndex = 0;

		// The array is filled in list order, so a dialog position equals the list index.
		String[] bluetoothName = new String[discoveredDevices.size()];
		
		for (final BluetoothDeviceContext device : discoveredDevices) {
			bluetoothName[selectIndex++] = device.deviceName + "\n" + device.deviceAddress;
			Log.e("SettingManagementActivity", "selectDeviceToConnect(), device.name == "
					+ device.deviceName);
			Log.e("SettingManagementActivity", "selectDeviceToConnect(), device.address == "
					+ device.deviceAddress);
			
			deviceAddress = TradeMainActivity.deviceAddress;
			
	        if (deviceAddress != null && !deviceAddress.equals("")
	        		&& deviceAddress == device.deviceAddress) {
	    		Log.e("SettingManagementActivity", "selectDeviceToConnect(), deviceAddress == " + deviceAddress);
	    		connectZcDevice(bluetoothBean);
	    		return;
	        }
		}

		
		if (discoveredDevices.size() == 0) {
			builder.setTitle("未找到蓝牙设备");
			appendInteractiveInfoAndShow("未找到蓝牙设备", 2);
		} else {
			appendInteractiveInfoAndShow("请选取设备连接", 2);
			builder.setTitle("请选取设备连接:");
			// The position picked here indexes both discoveredDevices (for the address) and
			// ZC_devices (for the bean), so both lists must hold the same devices in the same
			// order.
			builder.setSingleChoiceItems(bluetoothName, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PosApplication.isLoadKey = false;
							deviceAddress = discoveredDevices.get(which).deviceAddress;
							Log.e("SettingManagementActivity", "selectBtAddrToInit(),选取已配对设备连接: deviceAddress == "
									+ deviceAddress);
					        // The chosen address is stored under "deviceAddressKey" before the
					        // connect starts.
					        PosApplication.mainEditor.putString("deviceAddressKey", deviceAddress);
			                PosApplication.mainEditor.commit();
			                dialog.dismiss();
			                Log.e("SettingManagementActivity", "selectDeviceToConnect(), deviceAddress == " + deviceAddress);
			        		Log.e("SettingManagementActivity", "open deviceAddress:" + deviceAddress);
			        		bluetoothBean = ZC_devices.get(which);
			        		connectZcDevice(ZC_devices.get(which));
						}
					});
		}

		// The dialog is shown on the UI thread. If the activity window is already gone, the
		// BadTokenException is caught and the dialog is skipped.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					builder.show();
				} catch (android.view.WindowManager.BadTokenException e) {
					System.out.println(e.getMessage());
				}
			}
		});

	}


	// The previous link of the current type is closed before a new connect, all on a fresh worker
	// thread.
	private void connectZcDevice(final BluetoothBean devices) {
		Log.e("SettingManagementActivity", "connectZcDevice(), devices.getDevice().getAddress() == " + devices.getDevice().getAddress());
		Log.e("SettingManagementActivity", "connectZcDevice(), _type == " + _type);
		appendInteractiveInfoAndShow(getResources().getString(R.string.connecting_devices), 2);

		new Thread(new Runnable() {
			@Override
			public void run() {

				if (_type == BluetoothType.SPP) {
					_spp.close();
				}
				if (_type == BluetoothType.BLE) {
					_ble.cancelConnect();
				}

				BluetoothBean bean = devices;

				Log.e("SettingManagementActivity", "connectDevice(), bean == " + bean);
				// This gives the worker thread a Looper so code run on it can create Handlers.
				// Each call starts a new thread, so prepare() is never called twice on one thread.
				Looper.prepare();
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				_blue.connect(bean);
			}
		}).start();

	}


	public class BluetoothImpl extends AbstractDevice {

		private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";

		private SettingManagementActivity settingManagementActivity;

		public BluetoothImpl(SettingManagementActivity activity) {

			this.settingManagementActivity = activity;

			// Field initializers run before the constructor body, so discoveryReciever is already
			// built when it is registered here.
			IntentFilter filter = new IntentFilter(
					BluetoothDevice.ACTION_FOUND);
			settingManagementActivity.registerReceiver(discoveryReciever, filter);
			isRegistDeviceReciever = true;
		}

		/**
		 * This field and discoveredDevices below shadow the outer class's fields of the same name,
		 * so the methods of this class read and write their own copies.
		 */
		private boolean isConnected = false;

		private AlertDialog dialog;

		private DeviceController controller = null;

		private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();


		public boolean ifAddressExist(String addr) {
			for (BluetoothDeviceContext device : discoveredDevices) {
				if (addr.equals(device.deviceAddress)) {
					return true;
				}
			}
			return false;
		}

		public List<BluetoothDeviceContext> getDiscoveredDevices() {
			return discoveredDevices;
		}

		/**
		 * The scan runs for 4 seconds before it is cancelled and the picker is built. The finally
		 * block stops discovery even if the wait is interrupted.
		 */
		public void startDiscovery() {
			dialog = new AlertDialog.Builder(settingManagementActivity)
					.create();
			if (bluetoothAdapter.isEnabled()) {
				if (!isConnected) {
					if (discoveredDevices != null) {
						discoveredDevices.clear();
					}
					bluetoothAdapter.startDiscovery();
					dialog.setMessage(SettingManagementActivity.this.getResources().getString(
							R.string.searching_devices));
					dialog.setTitle("提示");
					showDialog();
					Log.e("SettingManagementActivity", "startDiscovery(), 正在搜索蓝牙设备...");

					new Thread(new Runnable() {

						public void run() {
							try {
								Thread.sleep(4 * 1000);
							} catch (InterruptedException e) {
							} finally {
								Log.e("SettingManagementActivity", "startDiscovery(), 搜索完成，停止搜索...");
								bluetoothAdapter.cancelDiscovery();
							}
							selectBtAddrToInit();
						}
					}).start();

				} else {
					// When already connected, this reconnects with the existing controller and
					// does not call initController.
					Thread thread = new Thread(new Runnable() {
						public void run() {
							Log.e("SettingManagementActivity", "startDiscovery(), deviceAddress == " + deviceAddress);
							connectDevice();

						}

					});
					thread.start();
				}
			} else {
				dialog.setMessage("蓝牙未打开,请先打开蓝牙");
				dialog.setTitle("提示");
				showDialog();
				Log.e("SettingManagementActivity", "startDiscovery(), 蓝牙未打开");
			}
		}

		public void selectBtAddrToInit() {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					settingManagementActivity);
			int selectIndex = 0;

			String[] bluetoothName = new String[discoveredDevices.size()];
			for (final BluetoothDeviceContext device : discoveredDevices) {
				bluetoothName[selectIndex++] = device.deviceName;
				if (deviceAddress != null && !deviceAddress.equals("")
						&& deviceAddress == device.deviceAddress) {
					Thread thread = new Thread(new Runnable() {
						public void run() {
							Log.e("SettingManagementActivity", "selectBtAddrToInit(), deviceAddress == " + deviceAddress);
					        initController();
							connectDevice();
						}
					});
					thread.start();
					return;
				}
			}

			dialog.cancel();

			if (discoveredDevices.size() == 0) {
				builder.setTitle("未找到蓝牙设备");

			} else {
				builder.setTitle("请选取已配对设备连接:");
				builder.setSingleChoiceItems(bluetoothName, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								deviceAddress = discoveredDevices
										.get(which).deviceAddress;
								deviceName = discoveredDevices
										.get(which).deviceName;
								
								// initController must run before connectDevice, which dereferences
								// controller. Both run off the UI thread.
								Thread thread = new Thread(new Runnable() {
									public void run() {
								        initController();
										connectDevice();
									}

								});
								thread.start();
							}
						});
			}

			settingManagementActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						builder.show();
					} catch (android.view.WindowManager.BadTokenException e) {
						System.out.println(e.getMessage());
					}
				}
			});

		}

		private void showDialog() {
			settingManagementActivity.runOnUiThread(new Runnable() {

				@SuppressWarnings("deprecation")
				public void run() {
					try {
						if (dialog != null) {
							dialog.show();
						}
					} catch (android.view.WindowManager.BadTokenException e) {
						System.out.println(e.getMessage());
					}

				}
			});
		}


		/**
		 * The serial number is read and verified even when isConnected() returned false. If
		 * controller is null or the read throws, the failure branch reports a connection error.
		 */
		public void connectDevice() {
			Log.e("SettingManagementActivity", "connectDevice(), 连接蓝牙设备中...");
			appendInteractiveInfoAndShow("连接蓝牙设备中...", 1);
			try {

				controller.connect();
				Log.e("SettingManagementActivity", "connectDevice(), controller.isConnected() == " + controller.isConnected());
				if (controller.isConnected()) {
					Log.e("SettingManagementActivity", "connectDevice(), 设备连接成功");
					// 标记设备已连接
					isConnected = true;
					isConnectedDevice = true;
					appendInteractiveInfoAndShow("设备连接成功", 1);

				} else {
					Log.e("SettingManagementActivity", "connectDevice(), 连接不上设备，您插入的设备类型不匹配与选择的设备类型");
					appendInteractiveInfoAndShow("连接不上设备，您插入的设备类型不匹配与选择的设备类型",
							1);
				}
				
				String snNo = controller.getDeviceInfo().getSN();
				terminalSerialNumber = snNo;
				terVerificationInfo(terminalSerialNumber);
			} catch (Exception e1) {
				Log.e("SettingManagementActivity", "connectDevice(), 设备连接失败，连接异常");
				appendInteractiveInfoAndShow("设备连接失败，连接异常", 1);
				e1.printStackTrace();
			}
		}

		/**
		 * Clearing controller makes isControllerAlive() return false, so the next connection needs
		 * initController first.
		 */
		public void disconnect() {
			Log.e("SettingManagementActivity", "disconnect()");

			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						if (controller != null) {
							controller.disConnect();
							controller = null;
							isConnected = false;
						}
					} catch (Exception e) {
						Log.e("SettingManagementActivity", "disconnect() delete CSwiper failed! e == ", e);
					}
				}

			});
			thread.start();
		}

		public DeviceController getController() {
			return controller;
		}

		public boolean isControllerAlive() {
			return controller != null;
		}

		/**
		 * The connection parameters take deviceAddress as it is at this call, so the address must
		 * be set beforehand.
		 */
		public void initController() {
			Me3xDeviceDriver me3xDeviceController = new Me3xDeviceDriver(settingManagementActivity);
			this.controller = me3xDeviceController
					.initMe3xDeviceController(ME3X_DRIVER_NAME,
							new BlueToothV100ConnParams(deviceAddress));
		}

		private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				// Only ACTION_FOUND broadcasts are handled. Devices are kept once per address, and
				// the address stands in for a missing name.
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// 活动蓝牙加到设备列表
					BluetoothDevice device = (BluetoothDevice) intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (!ifAddressExist(device.getAddress())) {

						BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(
								(device.getName()) == null ? device
										.getAddress() : device.getName(),
								device.getAddress());
						getDiscoveredDevices().add(tempDevice);
					}
				}
			}
		};

		private BroadcastReceiver getDiscoveryReciever() {
			return discoveryReciever;
		}
	}

}
