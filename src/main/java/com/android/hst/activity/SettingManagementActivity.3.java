package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TimePicker;
import com.android.hst.common.UpdateManager;
import com.android.hst.ndl.AudioTradeActivity;
import com.android.yishua.R;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registration and settings screen. Steps 1 to 3 of the form are tracked in stepTag, and each
 * click handler copies the visible fields into the static strings below before the layout changes,
 * so the entries survive moving between steps.
 */
@SuppressLint({ "HandlerLeak", "SdCardPath" })
public class SettingManagementActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener, TimePicker.OnTimeChangedListener {
	public static SettingManagementActivity settingManagementActivity;
	private Intent intent;
	private PosApplication posApp;
	private Dialog connectionTypeDialog;
	private AlertDialog dialogToast;
	private EditText nameEdit;
	public static String ToastString;
	public static Timer time1;
	private EditText IdEdit;
	private EditText emailEdit;
	private EditText accountBankEdit;
	private EditText accountNameEdit;
	private EditText bankAccountNoEdit;
	private EditText merchantNameEdit;
	private Spinner industryTypeSpinner;
	private Spinner provinceSpinner;
	private Spinner citySpinner;
	private EditText businessAddressEdit;
	private Spinner busStartTimeSpinner;
	private Spinner busEndTimeEditSpinner;
	private EditText maxTransAmountEdit;
	private EditText terminalSerialNumberEdit;
	// Static, so these values outlive the Activity instance and are shared by every instance. They
	// start empty, and the step checks treat an empty string as "not filled in".
	private static String name = "";
	private static String email = "";
	private static String ID_number = "";
	private static String accountName = "";
	private static String bankAccountNo = "";
	private static String accountBank = "";
	private static String merchantName = "";
	private static String merchantType = "";
	private static String industry = "";
	private static String province = "";
	private static String city = "";
	private static String busStartTime = "";
	private static String busEndTime = "";
	private static String businessAddress = "";
	private static String terminalSerialNumber = "";
	private static String maxTradeAmount = "";
	private static String idFrontPicture = "";
	private static String idBackPicture = "";
	private static String bankCardPicture = "";
	private static String terminalEquipmentHaveBindingPrompt = "";
	private static int stepTag = 0;
	private static ImageView bankCardPhoto;
	protected static Bitmap bankCardBitmap;
	private static boolean isTerminalEquipmentBinding = false;
	private static boolean isConnectedDevice = false;
	// Stage counter for commitThread: 1 to 4 select a picture upload, and 5 sends the
	// registration.
	public static int tag = 1;
	private UpdateManager manager;
	public static Handler UiHandler;

	@Override
	public void onClick(View v) {
		// Inside this switch, a bare break in a nested if leaves the whole switch. That is how a
		// failed check stops the step.
		switch (v.getId()) {
		case R.id.back_btn_id:
			// On step 0 or 1 the back button closes the screen. On later steps it saves the
			// current step's fields and rebuilds the previous one.
			if (1 == stepTag || 0 == stepTag) {
				finish();
			} else if (2 == stepTag) {
				initPersonInformation();
				// The account bank is saved only when it differs from the hint text, so the hint
				// is never stored as a value.
				if (!accountBankEdit.getText().toString()
						.equals(getResources().getString(R.string.account_bank_text)))
					accountBank = accountBankEdit.getText().toString();
				accountName = accountNameEdit.getText().toString();
				bankAccountNo = bankAccountNoEdit.getText().toString();
			} else if (3 == stepTag) {
				merchantName = merchantNameEdit.getText().toString();
				// merchantType and industry are both read from the same spinner, so they always
				// hold the same text.
				merchantType = industryTypeSpinner.getSelectedItem().toString();
				email = emailEdit.getText().toString();
				industry = industryTypeSpinner.getSelectedItem().toString();
				province = provinceSpinner.getSelectedItem().toString();
				city = citySpinner.getSelectedItem().toString();
				businessAddress = businessAddressEdit.getText().toString();
				maxTradeAmount = maxTransAmountEdit.getText().toString();
				initBankAccount();
			}
			break;
		case R.id.open_merchant_id:
			Log.e("SettingManagementActivity",
					"case R.id.open_merchant_id:");
			initPersonInformation();
			break;
		case R.id.open_gathering_layout:
			Log.e("SettingManagementActivity",
					"case R.id.open_gathering_layout:");
			break;
		case R.id.last_id:
			if (2 == stepTag) {
				initPersonInformation();
				accountBank = accountBankEdit.getText().toString();
				accountName = accountNameEdit.getText().toString();
				bankAccountNo = bankAccountNoEdit.getText().toString();
			} else if (3 == stepTag) {
				initBankAccount();
				merchantName = merchantNameEdit.getText().toString();
				merchantType = industryTypeSpinner.getSelectedItem().toString();
				industry = industryTypeSpinner.getSelectedItem().toString();
				province = provinceSpinner.getSelectedItem().toString();
				city = citySpinner.getSelectedItem().toString();
				businessAddress = businessAddressEdit.getText().toString();
				maxTradeAmount = maxTransAmountEdit.getText().toString();
			}
			break;
		case R.id.next_id:
			if (1 == stepTag) {
				ID_number = IdEdit.getText().toString();
				email = emailEdit.getText().toString();
				terminalSerialNumber = terminalSerialNumberEdit.getText()
						.toString();
				name = nameEdit.getText().toString();
				// The name is also rejected when it still equals the hint string. The checks run
				// in order, and only the first failure is shown.
				if (null == name || "".equals(name)|| name.equals(getResources().getString(R.string.enter_your_name))) {
					ToastString = getResources().getString(R.string.name_is_null);
					// The handler shows ToastString, so it must be set before the message is sent.
					UiHandler.sendEmptyMessage(1);
					break;
				} else if (null == ID_number || ID_number.equals("")) {
					ToastString = getResources()
							.getString(R.string.fill_out_personal_information);
					UiHandler.sendEmptyMessage(1);
					break;
				} else if (null == idFrontPicture || "".equals(idFrontPicture)) {
					ToastString = getResources().getString(R.string.select_a_id_photo);
					UiHandler.sendEmptyMessage(1);
					break;
				} else if (null == idBackPicture || "".equals(idBackPicture)) {
					ToastString = getResources().getString(R.string.select_a_id_photo);
					UiHandler.sendEmptyMessage(1);
					break;
				} else if (null == email || "".equals(email)) {
					ToastString = getResources().getString(R.string.enter_email);
					UiHandler.sendEmptyMessage(1);
					break;
				} else {
					// matches() needs the whole string to match: 15 digits, 18 digits, or 17
					// digits followed by x or X. For example, 17 digits plus "X" passes, while 16
					// digits fails.
					Pattern p = Pattern
							.compile("[0-9]{17}x|[0-9]{17}X|[0-9]{15}|[0-9]{18}");
					Matcher m = p.matcher(ID_number);
					if (!m.matches()) {
						ToastString = getResources().getString(R.string.id_number_is_not_in_conformity);
						UiHandler.sendEmptyMessage(1);
						break;
					} else {
						String emailStr = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
						Pattern ep = Pattern.compile(emailStr);
						Matcher ma = ep.matcher(email);
						if (!ma.matches()) {
							ToastString = getResources().getString(R.string.email_is_not_in_conformity);
							UiHandler.sendEmptyMessage(1);
							break;
						}
					}
					if (null == terminalSerialNumber
							|| "".equals(terminalSerialNumber) || terminalSerialNumber.equals(getResources().getString(R.string.please_select_terminal_device))) {
						ToastString = getResources().getString(R.string.please_select_terminal_device);
						UiHandler.sendEmptyMessage(1);
						break;
					}
				}
				Log.e("SettingManagementActivity",
						"case R.id.next_id: isConnectedDevice == "
								+ isConnectedDevice);
				// The device check runs only after every field check has passed.
				if (!isConnectedDevice) {// 还没连接设备
					ToastString = "设备未连接，请先连接设备！";
					UiHandler.sendEmptyMessage(1);
					break;
				}
				if (isTerminalEquipmentBinding
						&& !"".equals(terminalEquipmentHaveBindingPrompt)) {
					ToastString = terminalEquipmentHaveBindingPrompt;
					UiHandler.sendEmptyMessage(1);
					break;
				}
				initBankAccount();
			} else if (2 == stepTag) {
				Log.e("SettingManagementActivity", "stepTag == " + stepTag);
				accountBank = accountBankEdit.getText().toString();
				bankAccountNo = bankAccountNoEdit.getText().toString();
				accountName = accountNameEdit.getText().toString();
				// A non-empty value is written back and turned black, so it no longer looks like
				// hint text.
				if (!"".equals(accountBank)) {
					accountBankEdit.setText(accountBank);
					accountBankEdit.setTextColor(getResources().getColor(
							R.color.black));
				}
				if (!"".equals(bankAccountNo)) {
					bankAccountNoEdit.setText(bankAccountNo);
					bankAccountNoEdit.setTextColor(getResources().getColor(
							R.color.black));
				}
				if (!"".equals(accountName)) {
					accountNameEdit.setText(accountName);
					accountNameEdit.setTextColor(getResources().getColor(
							R.color.black));
				}
				if (null != bankCardBitmap) {
					BitmapDrawable bd = new BitmapDrawable(getResources(),
							bankCardBitmap);
					bankCardPhoto.setBackgroundDrawable(bd);
				}
				// As with the name, the hint text counts as an empty account bank.
				if (null == accountBank || "".equals(accountBank) || accountBank.equals(getResources().getString(R.string.account_bank_text))) {
					ToastString = getResources().getString(R.string.fill_out_account_bank);
					UiHandler.sendEmptyMessage(1);
					break;
				} else if (null == bankAccountNo || "".equals(bankAccountNo)) {
					ToastString = getResources().getString(R.string.fill_out_account_number);
					UiHandler.sendEmptyMessage(1);
					break;
				} else if (null == accountName || "".equals(accountName)) {
					ToastString = getResources().getString(R.string.fill_out_account_name);
					UiHandler.sendEmptyMessage(1);
					break;
				} else if (null == bankCardPicture || "".equals(bankCardPicture)) {
					ToastString = getResources().getString(
							R.string.fill_out_bank_card_picture);
					UiHandler.sendEmptyMessage(1);
					break;
				}
				initMerchantInformation();
				// The three account fields are read again after initMerchantInformation, so the
				// stored values hold what the edit fields contain at that point.
				accountBank = accountBankEdit.getText().toString();
				accountName = accountNameEdit.getText().toString();
				bankAccountNo = bankAccountNoEdit.getText().toString();
			}
			break;
		case R.id.commit_id:
			merchantName = merchantNameEdit.getText().toString();
			merchantType = industryTypeSpinner.getSelectedItem().toString();
			industry = industryTypeSpinner.getSelectedItem().toString();
			province = provinceSpinner.getSelectedItem().toString();
			city = citySpinner.getSelectedItem().toString();
			businessAddress = businessAddressEdit.getText().toString();
			busStartTime = busStartTimeSpinner.getSelectedItem().toString();
			// Keeps the first two characters of the spinner text, e.g. "09:00" becomes "09". Text
			// shorter than two characters throws StringIndexOutOfBoundsException.
			busStartTime = busStartTime.substring(0, 2);
			busEndTime = busEndTimeEditSpinner.getSelectedItem().toString();
			busEndTime = busEndTime.substring(0, 2);
			maxTradeAmount = maxTransAmountEdit.getText().toString();
			commitThread();
			break;
		case R.id.mobile_gathering_layout:
			Log.e("SettingManagementActivity",
					"case R.id.mobile_gathering_layout:");
			startActivity(new Intent(this, MainMenuActivity.class));
			finish();
			break;
		case R.id.foreign_bank_card_menu_id:
			Log.e("SettingManagementActivity",
					"foreign_bank_card_menu_id:");
			startActivity(new Intent(this, ForeignBankCardTradeMenuActivity.class));
			finish();
			break;
		case R.id.merchant_information_layout:
			Intent merchantInformIntent = new Intent(this, MerchantInformationActivity.class);
			startActivity(merchantInformIntent);
			break;
		case R.id.user_list_layout:
			Intent cardIdIntent = new Intent(this, UserListActivity.class);
			startActivity(cardIdIntent);
			break;
		case R.id.limit_the_query_layout:
			Intent limitIntent = new Intent(this, LimitQueryActivity.class);
			startActivity(limitIntent);
			break;
		case R.id.query_balance_layout:
			Log.e("SettingManagementActivity",
					"case R.id.query_balance_layout:");
			Log.e("SettingManagementActivity",
					"PosApplication.meansOfConnectingDevices == "
							+ PosApplication.meansOfConnectingDevices);
			posApp.setOperType(4);
			// -1 means no connection type chosen yet. It is also passed as the checked item, so
			// the list opens with nothing selected.
			if (-1 == PosApplication.meansOfConnectingDevices) {// 还没选择 连接的方式
																// 必须选择了才进入查询余额
				AlertDialog.Builder builder = new AlertDialog.Builder(
						settingManagementActivity);

				builder.setTitle("请选择连接方式:");
				// 指定下拉列表的显示数据
				final String[] types = { "蓝牙连接", "音频连接" };
				// 设置一个下拉的列表选择项
				builder.setSingleChoiceItems(types,
						PosApplication.meansOfConnectingDevices,
						new DialogInterface.OnClickListener() {
							// A selection writes PosApplication.meansOfConnectingDevices at once,
							// before any button is pressed.
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									PosApplication.meansOfConnectingDevices = 0;
									break;
								case 1:
									PosApplication.meansOfConnectingDevices = 1;
									break;
								}
							}
						});
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								connectionTypeDialog.dismiss();

								// If nothing was picked, the value is still -1. OK then only
								// closes the dialog and starts nothing.
								if (PosApplication.meansOfConnectingDevices == 0) {
									intent = new Intent(
											settingManagementActivity,
											TradeMainActivity.class);
									intent.putExtra("amount", 0.00);
									startActivity(intent);
									PosApplication.meansOfConnectingDevices = 0;
									return;
								} else if (1 == PosApplication.meansOfConnectingDevices) {
									intent = new Intent(
											settingManagementActivity,
											AudioTradeActivity.class);
									intent.putExtra("amount", 0.00);
									settingManagementActivity
											.startActivity(intent);
									return;
								}
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								connectionTypeDialog.dismiss();
							}
						});

				if (settingManagementActivity != null) {
					settingManagementActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connectionTypeDialog = builder.create();
							// Not cancelable, so the dialog can only be closed with its buttons.
							connectionTypeDialog.setCancelable(false);
							connectionTypeDialog
									.setCanceledOnTouchOutside(false);
							connectionTypeDialog.show();
						} // end public void run
					});
				}
			} else {
				if (PosApplication.meansOfConnectingDevices == 0) {
					PosApplication.meansOfConnectingDevices = 0;
					Intent unionPayIntent = new Intent(
							settingManagementActivity, TradeMainActivity.class);
					unionPayIntent.putExtra("amount", 0.00);
					startActivity(unionPayIntent);
				} else if (1 == PosApplication.meansOfConnectingDevices) {
					PosApplication.meansOfConnectingDevices = 1;
					Intent audioIntent = new Intent(settingManagementActivity,
							AudioTradeActivity.class);
					audioIntent.putExtra("amount", 0.00);
					startActivity(audioIntent);
				}
			}
			break;
		case R.id.connection_way_layout_id:
			// Saves the type in effect before the dialog, because picking an item overwrites the
			// global at once and Cancel must restore it.
			final int meansOfConnectedDevice = PosApplication.meansOfConnectingDevices;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					settingManagementActivity);
			builder.setTitle("请选择连接方式:");
			// 指定下拉列表的显示数据
			final String[] types = { "蓝牙连接", "音频连接" };
			// 设置一个下拉的列表选择项
			builder.setSingleChoiceItems(types,
					PosApplication.meansOfConnectingDevices,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								PosApplication.meansOfConnectingDevices = 0;
								break;
							case 1:
								PosApplication.meansOfConnectingDevices = 1;
								break;
							}
						}
					});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							connectionTypeDialog.dismiss();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							connectionTypeDialog.dismiss();
							// Restores the type captured before the dialog opened.
							PosApplication.meansOfConnectingDevices = meansOfConnectedDevice;
						}
					});
			settingManagementActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connectionTypeDialog = builder.create();
					connectionTypeDialog.setCancelable(false);
					connectionTypeDialog.setCanceledOnTouchOutside(false);
					connectionTypeDialog.show();
				} // end public void run
			});
			break;
		case R.id.reset_password_layout:
			startActivity(new Intent(this, ResetPasswordActivity.class));
			break;
		case R.id.logout_layout_id:
			new AlertDialog.Builder(this)
					.setTitle("确定退出登录？")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int w) {
									dialog.dismiss();
									// Finishes the other screens through their static references
									// before opening login, so they are not left on the back
									// stack.
									if (TradeMainActivity.mainActivity != null) {
										TradeMainActivity.mainActivity.finish();
									}
									if (MainMenuActivity.mainMenuActivity != null) {
										MainMenuActivity.mainMenuActivity
												.finish();
									}
									startActivity(new Intent(
											SettingManagementActivity.this,
											LoginActivity.class));
									finish();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int arg1) {
									dialog.dismiss();
								}
							}).show();
			Log.e("SettingManagementActivity",
					"case R.id.logout_layout_id:");
			break;
		case R.id.check_update_layout:
			PosApplication.dialogToast(settingManagementActivity, "检查更新", "正在检查...");
			manager.queryVersionInfo(2, settingManagementActivity);
			break;
		}
	}

	/***
	 * 提交线程
	 */
	public void commitThread() {
		// Runs one stage per tick on the Timer's own thread: first run after 1 s, then every 1 s
		// after the previous run. Toasts go through UiHandler because this thread cannot touch
		// views. For example, with fast uploads: pictures 1 to 4 at about 1, 2, 3 and 4 s, then
		// registration at about 5 s.
		time1 = new Timer();
		// Reset so every submit starts from the first upload.
		tag = 1;
		time1.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.e("SettingManagementActivity", "run(),tag == " + tag);
				if (5 == tag) {
					// 上送注册
					tradeFunctionRegister(PosApplication.phoneNumber,
							PosApplication.password);
					// Stops the timer thread and this task after registration, so registration is
					// sent only once per commitThread call.
					time1.cancel();
					cancel();
					Log.e("SettingManagementActivity",
							"run(),cancel(); tag == " + tag);
				} else if (1 == tag) {
					ToastString = "正在提交身份证照片...";
					UiHandler.sendEmptyMessage(3);
					// 上送身份证照
					uploadPicture(1);
					// The stage moves on once uploadPicture returns, whatever the upload's
					// outcome. A slow upload delays the later stages because runs never overlap.
					tag = tag + 1;
				} else if (2 == tag) {
					uploadPicture(2);
					tag = tag + 1;
				} else if (3 == tag) {
					ToastString = "正在提交个人照片...";
					UiHandler.sendEmptyMessage(3);
					// 上送个人照片
					uploadPicture(3);
					tag = tag + 1;
				} else if (4 == tag) {
					ToastString = "正在提交银行照片...";
					UiHandler.sendEmptyMessage(3);
					// 上送银行照
					uploadPicture(4);
					tag = tag + 1;
				}
			}
		}, 1000, 1000);
	}

}
