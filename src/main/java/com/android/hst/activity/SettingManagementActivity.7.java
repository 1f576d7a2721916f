package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TimePicker;
import com.android.hst.controller.ME11DeviceController;
import com.android.hst.resources.BluetoothDeviceContext;
import com.android.itron.BLEF2FCmdTest;
import com.android.yishua.R;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "SdCardPath" })
public class SettingManagementActivity extends Activity implements View.OnClickListener, View.OnTouchListener,TimePicker.OnTimeChangedListener
{
	// Static fields here are shared by every instance and are written from worker threads as well
	// as the UI thread.
	private ME11DeviceController controller;
	public static SettingManagementActivity settingManagementActivity;
	public static Handler UiHandler = null;
	public static String ToastString;
	private static String terminalSerialNumber = "";
	private static String terminalEquipmentHaveBindingPrompt = "";//终端设备已经被绑定的提示信息
	public static String deviceName = "";// 设备序列号或者设备名称
	private static String deviceAddress = ""; // 当前配对的设备地址
	public static int selectedHour = 0,selectedMinute = 0;
	private List<BluetoothDeviceContext> discoveredDevices;
	private BluetoothAdapter bluetoothAdapter;
	private static boolean isTerminalEquipmentBinding = false;
	private SQLiteDatabase database; // 调用静态数据库
	private static boolean isConnectedDevice = false; //是否连接了刷卡设备
	private String DATABASE_PATH; // 数据库文件存放路径
	private EditText terminalSerialNumberEdit;
	private BLEF2FCmdTest commandtest; //提供连接I21B和打开设备
	private Context context;
	private String newString ;
	private int pro_id; // 当前选择的省份编号
	private List<String> proset; // 省份名称集合
	private List<String> citset; // 城市名称集合

	// Runs connectDevice off the UI thread because connecting to the device may block; the
	// one-second sleep only delays the log line after it.
	protected void connectDeviceThread()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					connectDevice();
					Thread.sleep(1000);

					Log.e("SettingManagementActivity", "connectDeviceThread1()");

				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

			}

		}).start();
	}

	public void connectDevice()
	{
		// Tag 1 shows black text and tag 2 shows red text; see appendInteractiveInfoAndShow.
		appendInteractiveInfoAndShow("设备连接中......", 1);
		try
		{
			/**
			 * 连接设备
			 */
			controller.connect();
			appendInteractiveInfoAndShow("设备连接成功", 1);

			if (controller != null)
			{
				String me11SnNo = controller.getDeviceInfo().getSN();
				terminalSerialNumber = me11SnNo;
				terVerificationInfo(terminalSerialNumber); //判断当前设备是否被绑定
				appendInteractiveInfoAndShow(me11SnNo, 1);
				isConnectedDevice = true;
				Log.e("SettingManagementActivity", "connectDevice(),me11SnNo == " + me11SnNo);
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			appendInteractiveInfoAndShow("设备未插入或您插入的设备类型不匹配与选择的设备类型", 2);

		}
	}
	
	 // 实时显示手机的交互信息
    public void appendInteractiveInfoAndShow(final String info,final int tag)
    {
    	// This logs the previous message, because newString is only reassigned later on the UI
    	// thread.
    	Log.e("SettingManagementActivity", "newString == " + newString);
    
    	runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	// Each call replaces the shown text rather than adding to it. A tag outside 1 to 4
            	// reuses the previous newString, which then gains another "<br>".
            	switch (tag)
            	{
            		case 1:
                		newString = "<font color='black'>" + info + "</font>";
            			break;
            		case 2:
                		newString = "<font color='red'>" + info + "</font>";
                		// Only red (tag 2) messages shrink the text size, and the size stays at 14
                		// for later messages.
                		terminalSerialNumberEdit.setTextSize(14);			
            			break;
            		case 3:
                		newString = "<font color='blue'>" + info + "</font>";		
            			break;
            		case 4:
                		newString = "<font color='green'>" + info + "</font>";			
            			break;
            	}
            	newString = newString + "<br>";
                if(newString != null && !"null".equals(newString) &&!"".equals(newString) ) {  
                	terminalSerialNumberEdit.setText(Html.fromHtml(newString));  
                }  
                
                Log.i("SettingManagementActivity", "newString == " + newString);
            }
        });
    }
	
	private void connectM60bDevice() //配对后连接M60b
	{
		Log.e("SettingManagementActivity", "connectM60bDevice(), 连接蓝牙设备中...");

		appendInteractiveInfoAndShow(getResources().getString(R.string.connecting_devices), 2);

		try
		{
			// Any existing POS link is closed first so that the connection check after connectPos
			// reflects the new address.
			if (Controler.posConnected())
			{
				Controler.disconnectPos();
			}
			
			Log.e("SettingManagementActivity", "connectM60bDevice(), deviceAddress == " + deviceAddress);
			
			Controler.connectPos(deviceAddress);
			// Success is judged by polling posConnected after connectPos returns, not by a result
			// from connectPos.
			if (Controler.posConnected())
			{
				appendInteractiveInfoAndShow(getResources().getString(R.string.device_is_connected), 2); 
				Log.e("SettingManagementActivity", "connectM60bDevice(), 设备连接成功");

				isConnectedDevice = true;
				ReadPosInfoResult result1 = Controler.ReadPosInfo();
				if(result1 != null)
				{
					String m60aSnNo = result1.sn;
					terminalSerialNumber = m60aSnNo;
					Log.e("SettingManagementActivity", "connectDevice(),m60aSnNo == " + m60aSnNo);
					terVerificationInfo(terminalSerialNumber); //判断当前设备是否被绑定
					appendInteractiveInfoAndShow(m60aSnNo, 1);
				}
				else
				{
					appendInteractiveInfoAndShow("连接设备，您登录时选择的终端号与连接的终端不匹配", 2);
				}	
			}		
			else
			{ 
				Log.e("SettingManagementActivity", "connectDevice(), 连接不上设备，您插入的设备类型不匹配与选择的设备类型");
				appendInteractiveInfoAndShow("连接不上设备，您插入的设备类型不匹配与选择的设备类型", 1);	
			}			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			appendInteractiveInfoAndShow("设备连接失败，连接异常", 1);
		}		
	}
	
	private void connectI21bDevice(final String address)
	{
		//显示匹配过程中的提示
		Log.e("SettingManagementActivity", "connectDevice(), address == " + address);
		appendInteractiveInfoAndShow(getResources().getString(R.string.connecting_devices), 2);

		// openDevice blocks, so it runs on a worker thread; UI updates go through
		// appendInteractiveInfoAndShow, which posts to the UI thread.
		new Thread(new Runnable() 
		{		
			@Override
			public void run() {
				int isConnectSucceed = commandtest.openDevice(address);
				
				Log.e("SettingManagementActivity", "connectDevice(), isConnectSucceed is " + isConnectSucceed);
				
				// openDevice reports success as 0; any other value counts as failure.
				if(isConnectSucceed == 0)
				{
					appendInteractiveInfoAndShow("设备连接成功", 2);
					if(commandtest!= null)
					{
						terminalSerialNumber = commandtest.getKSN();
						Log.e("SettingManagementActivity", "connectDevice(), I21B terminalSerialNumber == " + terminalSerialNumber);
						terVerificationInfo(terminalSerialNumber); //判断当前设备是否被绑定
						appendInteractiveInfoAndShow(terminalSerialNumber, 1);
					}
				}
				else
				{
					appendInteractiveInfoAndShow("设备连接失败", 2);
				}
			}
		}).start();
	}
	
	// Always returns true right away, before the server answers. The outcome is reported only
	// through the static fields and UiHandler. Message 2 follows a 200 response and message 1
	// follows an IOException. Other status codes, protocol errors and JSON errors send no message.
	private boolean terVerificationInfo(final String terminalSerialNumber)
	{
		Log.e("SettingManagementActivity", "terVerificationInfo(),terminalSerialNumber == " + terminalSerialNumber);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = "https://pay.example/mpos/api/basemgr/terVerificationInfo";

					HttpPost request = new HttpPost(url);
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("snNo", terminalSerialNumber));

					request.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

					HttpResponse response = PosApplication.getNewHttpClient().execute(request);
					
					int code = response.getStatusLine().getStatusCode();
					
					Log.e("SettingManagementActivity", "code == " + code);
					
					if(code == 200)
					{
						String receivedData = EntityUtils.toString(response.getEntity());

						JSONObject jsonObj = new JSONObject(receivedData);

						String respCode = jsonObj.getString("respCode");

						String respDesc = jsonObj.getString("respDesc");

						Log.e("SettingManagementActivity", "terVerificationInfo(),respCode == " + respCode);
						Log.e("SettingManagementActivity", "terVerificationInfo(),respDesc == " + respDesc);

						// respCode "0000" marks the terminal as not yet bound; any other code is
						// treated as bound, and respDesc becomes the prompt shown.
						if("0000".equals(respCode))
						{
							ToastString = "此终端设备未绑定，可以使用";
							isTerminalEquipmentBinding = false;
							terminalEquipmentHaveBindingPrompt = "";
							// Goes through the static instance, so settingManagementActivity must
							// be set before this thread runs.
							settingManagementActivity.appendInteractiveInfoAndShow(terminalSerialNumber, 1);
							isConnectedDevice = true;
						} 
						else
						{
							isTerminalEquipmentBinding = true;
							terminalEquipmentHaveBindingPrompt = respDesc;
							ToastString = terminalEquipmentHaveBindingPrompt;
						}
						// UiHandler must be non-null here, or the worker thread throws and the
						// catch-all only logs it.
						UiHandler.sendEmptyMessage(2);
					}			
				}
				catch (ClientProtocolException e)
				{
					Log.e("SettingManagementActivity", "ClientProtocolException e == " + e);
				}
				catch (IOException e)
				{
					Log.e("SettingManagementActivity", "IOException e == " + e);
					ToastString = getResources().getString(R.string.unable_to_connect_to_the_server);
					UiHandler.sendEmptyMessage(1);
				}
				catch (Exception e)
				{
					Log.e("SettingManagementActivity", "Exception e == " + e);
				}
			}
		}).start();
		return true;
	}
	
//--------------------------------------------------------------------------------------------------------------------------------------------//
	// 打开数据库
	private SQLiteDatabase openDatabase()
	{
		SQLiteDatabase database = null;
		try
		{
			// 数据库全路径
			String databaseFileName = DATABASE_PATH + "/" + "province_city.db";
			// mkdir creates only the last directory level, so the parent of DATABASE_PATH must
			// already exist.
			File dir = new File(DATABASE_PATH);

			// 如果目录不存在，创建这个目录
			if (!dir.exists())
				dir.mkdir();
			// 如果数据库文件不存在，则从res\raw目录中复制到该目录

			if (!(new File(databaseFileName)).exists())
			{
				// 获得封装数据库文件的InputStream对象
				InputStream is = context.getResources().openRawResource((R.raw.db_weather));
				FileOutputStream fos = new FileOutputStream(databaseFileName);
				byte[] buffer = new byte[8192];
				int count = 0;
				// 开始复制数据库文件
				while ((count = is.read(buffer)) > 0)
				{
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			}

			database = SQLiteDatabase.openOrCreateDatabase(databaseFileName, null);
			return database;

		}
		catch (Exception e)
		{
		}
		return database;
	}

	// proset is not cleared here, so each call appends the full province list after whatever the
	// list already holds.
	public List<String> getProSet()

	{
		String pro;
		database = openDatabase();
		Cursor cursor = database.query("provinces", null, null, null, null, null, null);
		while (cursor.moveToNext())
		{
			pro = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			proset.add(pro);
		}
		cursor.close();
		database.close();
		return proset;

	}

	public List<String> getCitSet(int pro_id)

	{
		// Cleared first so the returned list holds only the cities of pro_id.
		citset.clear();
		String pro;
		database = openDatabase();
		Cursor cursor = database.query("citys", null, "province_id=" + pro_id, null, null, null, null);
		while (cursor.moveToNext())
		{
			pro = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			citset.add(pro);
		}
		cursor.close();
		database.close();
		return citset;

	}

	public ArrayAdapter<String> getAdapter()
	{
		// Uses the current pro_id field, not a parameter, so pro_id must be set before building
		// the adapter.
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, getCitSet(pro_id));
		return adapter1;
	}

	// 获得城市编号
	public long getCityNum(int position)
	{
		long cityNumber;

		database = openDatabase();
		Cursor cursor = database.query("citys", null, "province_id=" + pro_id, null, null, null, null);
		cursor.moveToPosition(position);
		cityNumber = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("city_num")));
		cursor.close();
		database.close();
		return cityNumber;

	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
		Log.e("SettingManagementActivity", "onTimeChanged(), hourOfDay == " + hourOfDay);
		Log.e("SettingManagementActivity", "onTimeChanged(), minute == " + minute);
		// Stored in static fields so the selected time can be read without a reference to this
		// activity.
		selectedHour = hourOfDay;
		selectedMinute = minute;		
	}

	/**
	 * 开始搜索蓝牙设备
	 */
	public void startDiscovery()
	{
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // 获取本地蓝牙适配器，即蓝牙设备

		if (bluetoothAdapter.isEnabled())
		{
			if (discoveredDevices != null)
			{
				discoveredDevices.clear(); //清空集合
			}
			// The results are read from discoveredDevices once the fixed search window below ends.
			bluetoothAdapter.startDiscovery();
			appendInteractiveInfoAndShow(getResources().getString(R.string.searching_devices), 2);
			Log.i("SettingManagementActivity", "startDiscovery(), 正在搜索蓝牙设备...");

			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Fixed 4.5 second search window; a shorter sleep finds fewer devices.
						Thread.sleep(4500); // 这里可以修改搜索蓝牙设备的时间来快速搜索
					}
					catch (InterruptedException e)
					{
					}
					finally
					{
						Log.e("SettingManagementActivity", "startDiscovery(), 搜索完成，停止搜索...");
						// Cancelling in finally stops discovery even if the sleep is interrupted.
						bluetoothAdapter.cancelDiscovery();
					}

					// Runs on this worker thread; the dialog itself is shown through
					// runOnUiThread.
					selectBtAddrToInit();

				}
			}).start();
		}
		else
		{
			Log.e("SettingManagementActivity", "startDiscovery(), 蓝牙未打开");
			appendInteractiveInfoAndShow("蓝牙未打开，请先打开蓝牙", 2);
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Request code 11 identifies the enable-Bluetooth result.
			startActivityForResult(enabler, 11);
		}

		// Runs in both branches, whether or not discovery started.
		PosApplication.dialogToastDismiss(settingManagementActivity);
	}

	/**
	 * 搜索的时候选择要连接的蓝牙
	 */
	private void selectBtAddrToInit()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(settingManagementActivity);
		String[] bluetoothName = new String[discoveredDevices.size()];

		int i = 0;
		for (BluetoothDeviceContext device : discoveredDevices)
		{
			bluetoothName[i++] = device.deviceName;
			
			Log.e("SettingManagementActivity", "selectBtAddrToInit(), device.name == " + device.deviceName);
			Log.e("SettingManagementActivity", "selectBtAddrToInit(), device.address == " + device.deviceAddress);

			// If a previously used address is among the discovered devices, it connects directly
			// and returns without showing the chooser.
			deviceAddress = TradeMainActivity.deviceAddress;
			
			//如果设备之前以前配对过，则连接此设备
			if(deviceAddress != null&& !deviceAddress.equals("") && deviceAddress.equals(device.deviceAddress))
			{
				Log.e("SettingManagementActivity", "selectBtAddrToInit(), deviceAddress == " + deviceAddress);
				
				connectI21bDevice(deviceAddress);				
				return;
			}
		}

		// With no devices the dialog has only a title and no items.
		if (discoveredDevices.size() == 0)
		{
			builder.setTitle("未找到蓝牙设备");
			appendInteractiveInfoAndShow("未找到蓝牙设备", 2);
		}
		else
		{
			appendInteractiveInfoAndShow("请选取设备连接", 2);
			builder.setTitle("请选取设备连接:");
			builder.setSingleChoiceItems(bluetoothName, // 蓝牙设备集合
					0, // 默认为第0个
					new DialogInterface.OnClickListener()
					{// 选择列表回调
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							PosApplication.isLoadKey = false;

							deviceAddress = discoveredDevices.get(which).deviceAddress;
							Log.e("SettingManagementActivity", "selectBtAddrToInit(),选取已配对设备连接: deviceAddress == " + deviceAddress);

							// commit writes synchronously, so the chosen address is stored before
							// the connection attempt starts.
							PosApplication.mainEditor.putString("deviceAddressKey", deviceAddress);
							PosApplication.mainEditor.commit();

							dialog.dismiss();

							Log.e("SettingManagementActivity", "selectBtAddrToInit(), deviceAddress == " + deviceAddress);

							Log.e("SettingManagementActivity", "open deviceAddress:" + deviceAddress);

							connectI21bDevice(deviceAddress);
						}
					});
		}
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					builder.show();
				}
				catch (WindowManager.BadTokenException e)
				{
					System.out.println(e.getMessage());
				}
			}
		});
	}

	// addr must be non-null, because equals is called on it.
	private boolean ifAddressExist(String addr)
	{
		for (BluetoothDeviceContext devcie : discoveredDevices)
		{
			if (addr.equals(devcie.deviceAddress))
			{
				return true;
			}
		}
		return false;
	}

	private List<BluetoothDeviceContext> getDiscoveredDevices()
	{
		return this.discoveredDevices;
	}

	


}
