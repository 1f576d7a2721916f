/*
 * Receives the card-reader and EMV callbacks for one trade screen and drives the online step of
 * sale (operation type 0), refund (1) and balance query (4) transactions. When the reader asks to
 * go online, onRequestOnline gathers the original-trade details for a refund and then calls
 * doPinInputShower. That method shows a PIN dialog whose confirm handler encrypts the PIN on a
 * worker thread and calls sendMessageData. sendMessageData packs an ISO 8583 request, has the
 * device MAC it, sends it, stores the reply in the application, turns the response code into a
 * message, and passes the codes back to the EMV controller for the second issuance step.
 * onEmvFinished, onError and the other callbacks then open the result screens, unlock the trade
 * screen and clear the static AudioTradeActivity.isTrading flag. The activity, the intent and the
 * refund details are held in fields that these callbacks read and overwrite in turn.
 */
package com.android.hst.ndl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.hst.common.ByteUtils;
import com.android.hst.controller.ME11DeviceController;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.BINARY;
import com.android.hst.iso8583.ICDATA;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLBCD;
import com.android.hst.iso8583.LLLASCII;
import com.android.hst.iso8583.LLLVar;
import com.android.hst.view.PasswordEditText;
import com.android.yishua.R;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.external.me11.ME11SwipResult;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jpos.iso.ISOUtil;

/** 
 * 音频设备交易监听器
 * 
*/
@SuppressLint("SimpleDateFormat")
public class AudioDeviceTransferListener implements TransferListener {

	private final String TAG = "AudioDeviceTransferListener";

	// 交易界面Activity对象
	public static AudioTradeActivity tradeActivity;

	// 提示信息
	private String promptInformation = "";

	// 退货信息
	/** 原交易POS号(用于退货交易) */
	private String oriPosNo = ""; 
	/** 原交易批次号(用于退货交易) */
	private String oriBatchNO = ""; 
	/** 原交易流水号(用于退货交易) */
	private String tradeNo = ""; 
	/** 原交易金额(用于退货交易) */
	private String transAmount = ""; 
	/** 原交易授权码(用于退货交易) */
	private String oriAutoCode = ""; 
	/** 退货的商户号 */
	private String merchantNo = "";
	/** 退货的商户终端号 */
	private String merchantTerNo = "";

	// 是否正在处理交易
	private Boolean processing = false; 
	// 时间控制(交易耗时)
	private long mTime = 0; 
	// 交易明细Map(用于退货交易)
	private Map<String, String> tranInfo = null;

	/**
	 * Supplies the POS and batch numbers and computes the MAC for every outgoing message. It is
	 * the controller passed to the constructor and is separate from tradeActivity.controller,
	 * which encrypts the PIN and is reset when the user cancels.
	 */
	private ME11DeviceController device_controller;

	// 供应用之间传递信息的意图对象
	private Intent intent;

	// Application对象
	private PosApplication posApp;

	// 密码
	private String pin = "";

	/**
	 * Holds the "no trade to refund" dialog so that its OK handler can dismiss it. It is assigned
	 * on the UI thread just before show().
	 */
	private Dialog message_dialog;

	/**
	 * Static, so every listener shares it. It is set to the tapped row in the refund picker and
	 * put back to -1 right after the chosen record is looked up.
	 */
	private static int selectedIndex = -1; // 代表弹出单选列表被选中的项的位置
	/**
	 * Static flag that is true from the moment a PIN dialog is requested until a valid entry is
	 * sent, encryption fails or the user cancels. Since it is private, only this class writes it.
	 */
	private static boolean waitInputPassword = false;

	/**
	 * 构造方法
	 * 
	 * @param tradeActivity
	 *            交易界面Activity类
	 * @param controller
	 *            音频设备控制类
	 */
	public AudioDeviceTransferListener(AudioTradeActivity tradeActivity, ME11DeviceController controller) {
		super();
		this.device_controller = controller;
		// tradeActivity is static, so each listener built here replaces the activity that every
		// instance and every callback uses.
		AudioDeviceTransferListener.tradeActivity = tradeActivity;
		// 实例化意图类
		intent = new Intent();
		// 初始化提示信息为空串
		promptInformation = "";
		// 取得PosApplication对象
		posApp = (PosApplication) tradeActivity.getApplication();
	}

	/**
	 * 交易完成回调函数,整个交易完成
	 * 
	 * @param isSuccess
	 *            交易是否成功
	 * @param emvTransInfo
	 *            EMV交易信息
	 * @throws Exception
	 */
	@Override
	public void onEmvFinished(boolean isSuccess, EmvTransInfo emvTransInfo) throws Exception {
		Log.e(TAG, "onEmvFinished(),emv交易结束");
		Log.e(TAG, "onEmvFinished(),isSuccess == " + isSuccess);

		// 取消倒计时
		if (tradeActivity != null) {
			// Stops the countdown that sendMessageData started and closes its dialog before any
			// screen change.
			if (tradeActivity.timeCount != null) {
				tradeActivity.timeCount.cancel();
			}
			if ((tradeActivity.countdownDialog != null) && (tradeActivity.countdownDialog.isShowing())) {
				tradeActivity.countdownDialog.dismiss();
			}
		}
		// 如果不是查询操作，发信息给TradeOrderActivity
		if (4 != posApp.getOperType()) {
			// 交易成功
			if (isSuccess) {
				Log.e(TAG, "onEmvFinished(),交易成功");
				// 交易成功，意图跳转到TradeOrderActivity
				intent.setClassName(tradeActivity.getPackageName(), "com.android.hst.activity.TradeOrderActivity");
				// Each navigation reuses the one intent field, so the class name and flags set
				// here overwrite whatever an earlier callback set.
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				// 交易成功类型，正常交易、撤销交易或退货
				if (posApp.getOperType() == 0 || 2 == posApp.getOperType()) {
					// Types 0 and 2 get the success text and types 1 and 3 the revocation text.
					// Any other type reaching this branch sets no new tradeType extra.
					intent.putExtra("tradeType", tradeActivity.getResources().getString(R.string.successful_trade));
				} else if (1 == posApp.getOperType() || 3 == posApp.getOperType()) {
					intent.putExtra("tradeType", tradeActivity.getResources().getString(R.string.revocation_success));
				}
				tradeActivity.startActivity(intent);
			} else { // 交易失败
				Log.e(TAG, "onEmvFinished(),交易失败");
				// 交易失败，意图跳转到TradeFailActivity
				intent.setClassName(tradeActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				tradeActivity.startActivity(intent);				
			}
			// For every non-query type, the trade screen is unlocked and finished after the result
			// screen starts, so it leaves the back stack.
			tradeActivity.processingUnLock();
			tradeActivity.finish();

			processingFinished();
			mTime = System.currentTimeMillis() - mTime;
		} else if (4 == posApp.getOperType()) { // 余额查询
			// A balance query keeps the trade screen open and only writes the outcome into it. On
			// failure it shows PosApplication.reasonMessage, which sendMessageData filled from the
			// response code.
			if (!isSuccess) {
				// 显示失败原因
				tradeActivity.appendInteractiveInfoAndShow(PosApplication.reasonMessage, 1);
			} else {
				// 交易成功，提示用户
				tradeActivity.appendInteractiveInfoAndShow("查询成功", 1);
			}  
		}
		// Cleared on both the query and non-query paths, so another trade may start afterwards.
		AudioTradeActivity.isTrading = false;
	}

	@Override
	public void onError(EmvTransController controller, Exception exception) {
		Log.e(TAG, "onError(EmvTransController controller, Exception exception)，交易出错！");
		Log.e(TAG, "onError(),exception.getMessage() == " + exception.getMessage());
		// The exception message is matched as an exact string. The two known timeout texts only
		// show a message; any other message also opens the failure screen. processingFinished runs
		// even when tradeActivity is null.
		if (tradeActivity != null) {
			// 操作超时异常
			if ("device invoke timeout!7".equals(exception.getMessage())) { 
				tradeActivity.appendInteractiveInfoAndShow("操作超时，交易失败！", 1);
			} else if ("recvfrom failed: ETIMEDOUT (Connection timed out)".equals(exception.getMessage())) {
				promptInformation = "连接超时！";
				tradeActivity.appendInteractiveInfoAndShow("交易失败，" + promptInformation, 1);
			} else {
				// 交易失败原因
				promptInformation = exception.getMessage();
				tradeActivity.appendInteractiveInfoAndShow("交易失败！", 1);
				// 交易失败，意图跳转到TradeFailActivity
				intent.setClassName(tradeActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				tradeActivity.startActivity(intent);				
			}
			tradeActivity.processingUnLock();
			// 标识交易结束
			AudioTradeActivity.isTrading = false;
			// 关闭计时器
			if ((tradeActivity != null) && (tradeActivity.timeCount != null)) {
				tradeActivity.timeCount.cancel();
				tradeActivity.countdownDialog.dismiss();
			}
		}
		// 标识交易结束
		AudioTradeActivity.isTrading = false;
		processingFinished();
	}

	@Override
	public void onFallback(EmvTransInfo arg0) throws Exception {
		// A fallback ends the trade here: processing is released, the screen is unlocked and
		// isTrading is cleared. cancelEmv is not called from this callback.
		Log.w(TAG, "onFallback(EmvTransInfo arg0),交易降级");
		// 提示交易联机降级操作
		tradeActivity.appendInteractiveInfoAndShow("交易降级", 2);

		processingFinished();

		tradeActivity.appendInteractiveInfoAndShow("交易降级", 2);
		tradeActivity.processingUnLock();
		AudioTradeActivity.isTrading = false;
	}

	@Override
	public void onRequestOnline(EmvTransController controller, EmvTransInfo emvTransInfo) throws Exception {
		Log.e(TAG, "onRequestOnline(), IC卡交易, 开启联机交易");
		promptInformation = "";
		Log.e(TAG, "posApp.getOpen_card_reader_flag() == " + posApp.getOpen_card_reader_flag());
		Log.e(TAG, "posApp.getIc_pinInput_flag() == " + posApp.getIc_pinInput_flag());
		// Non-refund types go straight to the PIN dialog, except when the card-reader flag is 1
		// and the IC PIN flag is not 0. In that case this callback shows nothing and sends
		// nothing.
		if (1 != posApp.getOperType()) { // 不是退货交易
			if (posApp.getOpen_card_reader_flag() == 1) {
				if (posApp.getIc_pinInput_flag() == 0) {
					doPinInputShower(emvTransInfo.getCardNo(), controller, emvTransInfo);
				}
			} else {
				doPinInputShower(emvTransInfo.getCardNo(), controller, emvTransInfo);
			}
		} else if (1 == posApp.getOperType()) { // 退货交易
			// An amount of exactly "0.00" means the refund starts without a chosen record, so the
			// trades on this card are fetched and offered in a picker. Any other amount uses the
			// record already chosen on TransactionDetailsActivity.
			if ("0.00".equals(AudioTradeActivity.amount)) {
				Map<String, Map<String, String>> tranInfoMap = posApp.tradeListQuery(PosApplication.userName,
						PosApplication.phoneNumber, PosApplication.password, emvTransInfo.getCardNo());
				// The picker lists every key of the result map. An empty map instead cancels the
				// EMV flow and shows a dialog.
				if (tranInfoMap.size() > 0) {
					final String[] tradeNos = new String[tranInfoMap.size()];
					for (int i = 0; i < tranInfoMap.keySet().size(); i++) {
						// Each row reads "<key>，金额：<amount>", e.g. key T1 with transAmount 12.34
						// gives "T1，金额：12.34". The click handler reads the key order the same way
						// through keySet().toArray(), so a row index maps back to the same record.
						tradeNos[i] = tranInfoMap.keySet().toArray()[i].toString()
								+ "，金额："
								+ tranInfoMap.get(tranInfoMap.keySet().toArray()[i]).get(
										"transAmount");
					}
					final AlertDialog.Builder builder = new AlertDialog.Builder(tradeActivity);
					builder.setTitle("请选择要撤销的交易");
					// Item 0 is preselected, but nothing happens until a row is tapped. The tap
					// dismisses the picker and continues the refund.
					builder.setSingleChoiceItems(tradeNos, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.e(TAG, "builder.setSingleChoiceItems,which == " + which);
							dialog.dismiss(); // 关闭对话框
							// 用户单击了对话框中的列表
							selectedIndex = which;
							tradeActivity.appendInteractiveInfoAndShow(
									tranInfoMap.get(tranInfoMap.keySet().toArray()[which]).get("transAmount"), 4);
							// The record is found again from the row text: splitting on the
							// full-width comma leaves the original key as element 0, e.g.
							// "T1，金额：12.34" gives "T1".
							tranInfo = tranInfoMap.get(tradeNos[selectedIndex].split("，")[0]);
							selectedIndex = -1;
							// Copies the picked record into the original-trade fields.
							// sendMessageData puts them into fields 4, 37, 38, 41, 42 and 61 of
							// the refund message. The PIN dialog then opens.
							oriPosNo = tranInfo.get("posNo");
							oriBatchNO = tranInfo.get("batchNo");
							tradeNo = tranInfo.get("tradeNo");
							transAmount = tranInfo.get("transAmount");
							oriAutoCode = tranInfo.get("autoCode");

							merchantNo = tranInfo.get("merNo");
							merchantTerNo = tranInfo.get("terNo");

							doPinInputShower(emvTransInfo.getCardNo(), controller, emvTransInfo);
						}
					});

					
					if (null != tradeActivity) {
						// runOnUiThread makes show() run on the UI thread whatever thread this
						// callback arrives on. A BadTokenException, raised when the activity's
						// window can no longer show a dialog, is only logged.
						tradeActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									builder.create().show();
									tradeActivity.appendInteractiveInfoAndShow("请选择要撤销的交易", 2);
								} catch (WindowManager.BadTokenException e) {
									System.out.println(e.getMessage());
									Log.e(TAG, "onRequestOnline(), e.getMessage() == " + e.getMessage());
								}
							}

						});
					}
				} else {
					// With no refundable record, the EMV flow is cancelled at once. The dialog
					// below only lets the user close the trade screen.
					controller.cancelEmv();
					AudioTradeActivity.isTrading = false;
					tradeActivity.appendInteractiveInfoAndShow("没有查询到可以撤销的交易", 0);
					// 没有原交易信息，无法进行退货交易
					AlertDialog.Builder builder = new AlertDialog.Builder(tradeActivity);
					builder.setTitle("撤销失败").setMessage("没有查询到可以撤销的交易.");

					// The OK handler reads message_dialog, which the UI-thread runnable below
					// assigns before show(), so the field is set by the time the button can be
					// pressed.
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							message_dialog.dismiss();
							tradeActivity.finish();
						}
					});

					if (null != tradeActivity) {
						tradeActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (null != tradeActivity) {
									message_dialog = builder.create();
									// Neither back nor an outside touch closes the dialog, so OK,
									// which finishes the activity, is the only way out.
									message_dialog.setCancelable(false);
									message_dialog.setCanceledOnTouchOutside(false);
									message_dialog.show();
								}
							}
						});
					}
				}
			} else {
				// Refund details chosen earlier on the details screen are read from that
				// activity's static fields.
				oriPosNo = TransactionDetailsActivity.posNo;
				oriBatchNO = TransactionDetailsActivity.batchNo;
				tradeNo = TransactionDetailsActivity.tradeNo;
				transAmount = TransactionDetailsActivity.tradeAmount;
				oriAutoCode = TransactionDetailsActivity.authNo;
				merchantNo = TransactionDetailsActivity.merchantNo;
				merchantTerNo = TransactionDetailsActivity.terNo;

				doPinInputShower(emvTransInfo.getCardNo(), controller, emvTransInfo);
			}
		}
	}

	@Override
	public void onSwipMagneticCard(SwipResult swipRslt) {
		Log.e(TAG, "onSwipMagneticCard(SwipResult swipRslt)");
		// Only the variant without an amount reaches startSwipTransfer; the variant with an amount
		// only logs.
		startSwipTransfer(swipRslt);
	}

	@Override
	public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt) {
		Log.e(TAG, "onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt)");
	}

	public void startSwipTransfer(final SwipResult swipRslt) {
		Log.e(TAG, "startSwipTransfer(final SwipResult swipRslt)");
		promptInformation = "";
		// A pending user cancel opens the failure screen. Otherwise only a null result (the swipe
		// was cancelled) produces a message, and a real swipe result is not used further here.
		if (MainMenuActivity.isCancelTrade) { // 撤销交易
			PosApplication.reasonMessage = "用户已取消交易";
			// 交易失败，意图跳转到TradeFailActivity
			intent.setClassName(tradeActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			tradeActivity.startActivity(intent);
		} else {
			if (swipRslt == null) { // 用户取消刷卡操作
				tradeActivity.appendInteractiveInfoAndShow("刷卡撤销", 2);
			}
		}
	}

	/**
	 * 弹出输入密码框
	 * 
	 * @param controller
	 *            音频设备控制器
	 * @param emvTransInfo
	 *            EMV支付数据对象
	 */
	public String doPinInputShower(final String strCardNo, final EmvTransController controller, final EmvTransInfo emvTransInfo) {
		// Set before the dialog is posted and cleared only by the handlers below, so it stays true
		// while the dialog is open or being reopened.
		waitInputPassword = true;
		// All dialog work is posted to the UI thread. This method does not wait for it.
		tradeActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tradeActivity.appendInteractiveInfoAndShow("请输入密码", 2);
				LayoutInflater factory = LayoutInflater.from(tradeActivity);
				final View DialogView = factory.inflate(R.layout.pin_dialog, null);
				final PasswordEditText pinEdit = (PasswordEditText) DialogView.findViewById(R.id.dialog_backup_edit);
				pinEdit.requestFocus();
				pinEdit.setFocusable(true);
				pinEdit.setFocusableInTouchMode(true);
				final AlertDialog dlg = new AlertDialog.Builder(tradeActivity)
						.setTitle("请输入密码")
						.setView(DialogView)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int which) {
								// The confirm handler does its work on a new thread, so PIN
								// encryption and sendMessageData run off the UI thread.
								// sendMessageData sends the message and returns only with its
								// reply.
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											pin = pinEdit.getEditNumber();
											// Only an empty entry or exactly six characters goes
											// on. Empty means no PIN: field 22 is then "0520", and
											// fields 26 and 52 are left out. Any other length shows
											// a message and reopens the dialog, and waitInputPassword
											// stays true.
											if ("".equals(pin) || pin.length() == 6) {
												if (!"".equals(pin)) {
													// The reader encrypts the PIN with a WorkingKey
													// built from 2 and the card number, through
													// tradeActivity.controller rather than the
													// controller parameter. The ciphertext becomes
													// uppercase hex, two digits per byte: bytes 0x1A,
													// 0x05 give "1A05". That string replaces pin and
													// goes into field 52.
													WorkingKey wk = new WorkingKey(2);
													byte[] bKey = tradeActivity.controller.encrypt(wk, pin, strCardNo);
													String strKey = "";
													for (int i = 0; i < bKey.length; i++) {
														strKey += String.format("%02X", bKey[i]);
													}
													pin = strKey;
												}
												waitInputPassword = false;
												// pin is a field, so the value sent is the one just
												// stored; a later dialog overwrites it.
												sendMessageData(controller, emvTransInfo, pin);
											} else {
												AudioTradeActivity.ToastString = "密码长度不正确，请输入6位数密码";
												AudioTradeActivity.UiHandler.sendEmptyMessage(AudioTradeActivity.ToastShow);
												tradeActivity.appendInteractiveInfoAndShow("密码长度不正确，请输入6位数密码", 2);
												// The dialog is reopened from this worker thread.
												// That works because doPinInputShower posts its UI
												// work with runOnUiThread.
												doPinInputShower(strCardNo, controller, emvTransInfo);
											}
										} catch (Exception e) {
											// Any exception from encryption or from
											// sendMessageData, including the send and the second
											// issuance call, ends the flow here: the EMV
											// controller is cancelled and isTrading is cleared.
											tradeActivity.appendInteractiveInfoAndShow("pin加密失败！" + e.getMessage(), 2);
											waitInputPassword = false;
											controller.cancelEmv();
											AudioTradeActivity.isTrading = false;
										}
									}
								}).start();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Cancel resets the reader only while a trade is running, then
								// marks the trade cancelled and drops tradeActivity.controller.
								// Because isCancelTrade was just set to true, the check below
								// always passes and the failure screen opens.
								arg0.dismiss();
								if (AudioTradeActivity.isTrading) {
									tradeActivity.controller.reset();
								}
								AudioTradeActivity.isTrading = false;
								waitInputPassword = false;
								MainMenuActivity.isCancelTrade = true;
								tradeActivity.controller = null;
								tradeActivity.appendInteractiveInfoAndShow("您取消了密码输入", 2);
								if (MainMenuActivity.isCancelTrade) { // 撤销交易
									PosApplication.reasonMessage = "用户已取消交易";
									// 交易失败，意图跳转到TradeFailActivity
									intent.setClassName(tradeActivity.getPackageName(),
											"com.android.hst.activity.TradeFailActivity");
									intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
									tradeActivity.startActivity(intent);
								}
							}
						}).create();
				dlg.show();
			}
		});
		// This log and the check below run as soon as the runnable is posted, before the user has
		// typed anything.
		Log.e(TAG, "doPinInputShower(),waitInputPassword == " + waitInputPassword);
		if (AudioTradeActivity.isTrading) {
			tradeActivity.appendInteractiveInfoAndShow("操作进行中...", 2);
		}

		// Returns the pin field as it is now: the value from an earlier entry, or empty, not the
		// one typed into the dialog just posted. The typed value reaches sendMessageData only
		// through the confirm handler.
		return pin;
	}

	/**
	 * Builds and sends the request for the current operation type: 0 sale, 1 refund, 4 balance
	 * query. Any other type sends nothing. pin is either empty or the hex ciphertext from
	 * doPinInputShower. After the reply, every sending branch hands the response and authorisation
	 * codes to controller.secondIssuance.
	 */
	private void sendMessageData(EmvTransController controller, EmvTransInfo emvTransInfo,
			String pin) throws Exception {
		if (posApp.getOperType() == 0) { // 交易
			// POS and batch numbers are left-padded with zeros to six digits, so 42 becomes
			// "000042". They are also copied to AudioTradeActivity's static fields.
			promptInformation = "";
			// 格式化POS号
			String posNo = ISOUtil.padleft(String.valueOf(device_controller.getPOSNo()), 6, '0');
			// 格式化批次号
			String batchNO = ISOUtil.padleft(String.valueOf(device_controller.getPOSBatchNO()), 6, '0');
			// 将取到的posNo赋给AudioTradeActivity中同名变量
			AudioTradeActivity.posNo = posNo;
			// 将取到的batchNO赋给AudioTradeActivity中同名变量
			AudioTradeActivity.batchNO = batchNO;

			// 启动计时器
			tradeActivity.timeCount.start();

			// Fields go onto a new message with the fixed header and bitmap from TransConst.
			// Values read from the card (PAN, expiry, sequence number, track 2, IC data) are added
			// only when present.
			ISOMsg msg = new ISOMsg();
			// 设置消息头
			msg.setHeader(TransConst.header);
			// 设置位图
			msg.setBitMap(TransConst.bitMap);
			msg.set(0, new BCD("0200"));
			// 主账号（卡号）
			if (emvTransInfo.getCardNo() != null) {
				msg.set(2, new LLBCD(emvTransInfo.getCardNo()));
			}

			// 交易处理码 传000000
			msg.set(3, new BCD("000000"));
			// 交易金额
			msg.set(4, new BCD(ISOUtil.padleft(emvTransInfo.getAmountAuthorisedNumeric(),12, '0')));
			// POS号
			msg.set(11, new BCD(posNo));
			// 卡有效期
			if (emvTransInfo.getCardExpirationDate() != null) {
				// Only the first four characters of the card's expiration date are sent.
				msg.set(14, new BCD(ISOUtil.takeFirstN(emvTransInfo.getCardExpirationDate(), 4)));
			}

			// 服务点输入方式码,
			if (!"".equals(pin)) {
				msg.set(22, new BCD("0510"));
			} else {
				msg.set(22, new BCD("0520"));
			}

			// 卡片序列号
			if (emvTransInfo.getCardSequenceNumber() != null) {
				// The card sequence number is zero-padded to four digits, e.g. "1" becomes "0001".
				msg.set(23, new BCD(ISOUtil.padleft(emvTransInfo.getCardSequenceNumber(), 4, '0')));
			}

			// 服务点条件码 传00表示客户在场
			msg.set(25, new BCD("00"));
			if (!"".equals(pin)) {
				msg.set(26, new BCD("12"));
			}

			// 二磁道数据
			if (emvTransInfo.getTrack_2_eqv_data() != null) {
				// The track-2 data becomes a hex string with every F removed, which drops F
				// padding digits, e.g. "1234D567F" becomes "1234D567".
				msg.set(35, new LLBCD(ISOUtils.hexString(emvTransInfo.getTrack_2_eqv_data()).replace("F", "")));
			}

			// 终端号
			msg.set(41, new ASCII(PosApplication.terminalNo));
			// 商户号
			msg.set(42, new ASCII(PosApplication.merNo));
			// 币种代码 传156
			msg.set(49, new ASCII("156"));
			if (!"".equals(pin)) {
				msg.set(52, new BINARY(pin));
			}

			msg.set(53, new BCD("2600000000000000"));

			// IC卡数据（55域取值标签）
			if (emvTransInfo.setExternalInfoPackage(TransConst.L_55TAGS) != null) {
				// Field 55 carries, as hex, the packed IC data for the tags listed in
				// TransConst.L_55TAGS. It is left out when no package is returned.
				msg.set(55, new ICDATA(ISOUtil.hexString(emvTransInfo.setExternalInfoPackage(TransConst.L_55TAGS).pack())));
			}
			// 60域：交易类型码 + 批次号 + 000501
			msg.set(60, new LLLVar("22" + batchNO + "000501"));
			
			// The field 60 value above is "22", the six-digit batch number and "000501" in that
			// order, e.g. batch "000012" gives "22000012000501".
			msg.set(63, new LLLASCII(PosApplication.field_63));
			// Field 64 is first filled with an 8-byte placeholder, so the packed message already
			// has its final length and bitmap; the MAC replaces it below.
			msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

			// 消息数据封包
			String msgPackString = ISOUtils.hexString(msg.pack());
			// The MAC input is the packed message in hex minus its first 26 hex digits (13 bytes)
			// and its last 16 (the 8-byte placeholder). For a 200-digit packing that is digits 26
			// to 183, or 79 bytes. The hex is turned back into bytes for the device.
			byte[] mac = device_controller
					.caculateMac(ISOUtils.hex2byte(msgPackString.substring(26, msgPackString.length() - 16)));
			// Setting field 64 again swaps the placeholder for the real MAC before the send.
			msg.set(64, new BINARY(ISOUtils.hexString(mac)));
			// 查看所有域值
			for (int j = 0; j < 64; j++) { 
				// Each field from 0 to 63 is fetched and the result discarded; nothing here uses
				// it.
				msg.get(j);
			}
			
			// 发送报文
			ISOMsg isoMsg = ISO8583Utils.send(msg);
			// 待返回报文存入PosApplication
			((PosApplication) tradeActivity.getApplication()).setMsg(isoMsg);
			// 查看所有域值
			for (int j = 0; j < 64; j++) { 
				isoMsg.get(j);
			}
			// 交易不成功
			if (!"00".equals(isoMsg.get(39).getFiledValue())) { 
				// reasonMessage starts as the raw code. The loop then checks every key of
				// MainMenuActivity.dictionaryData: a key equal to the code, e.g. "A1" mapped to a
				// text, replaces reasonMessage with that text, or with the key itself when the
				// mapped value is null.
				PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
				for (Iterator<?> it = MainMenuActivity.dictionaryData.keySet().iterator(); it
						.hasNext();) {
					Object obj = it.next();
					if (obj.equals(isoMsg.get(39).getFiledValue())) {
						if (MainMenuActivity.dictionaryData.get(obj) != null) {
							PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(obj);
							Log.e(TAG, "sendMessageData(),PosApplication.reasonMessage 1 == " + PosApplication.reasonMessage);
						} else {
							PosApplication.reasonMessage = (String) obj;
							Log.e(TAG, "sendMessageData(),PosApplication.reasonMessage 2 == " + PosApplication.reasonMessage);
						}
					}
				}
			}

			// 发送二次授权数据
			SecondIssuanceRequest request = new SecondIssuanceRequest();
			// The second issuance request is sent whether or not the code was "00". Field 38 is
			// passed when present, else an empty string.
			request.setAuthorisationResponseCode(isoMsg.get(39).getFiledValue());
			request.setAuthorisationCode(isoMsg.get(38) != null ? isoMsg.get(38).getFiledValue() : "");

			// 通知controller联机之后做第二次交易METHOD
			controller.secondIssuance(request);
		} else if (1 == posApp.getOperType()) { // 退货交易
			// The operation type reads 0 while the refund is being sent and is set back to 1 only
			// after the reply is handled below. The card-reader and cancel branches leave it at 0.
			posApp.setOperType(0);
			// 读卡器标志不为1时组包联机
			if (((PosApplication) tradeActivity.getApplication()).getOpen_card_reader_flag() != 1) {
				// 格式化POS号
				String posNo = ISOUtil.padleft(String.valueOf(device_controller.getPOSNo()), 6, '0');
				// 格式化批次号
				String batchNO = ISOUtil.padleft(String.valueOf(device_controller.getPOSBatchNO()), 6, '0');

				// 将取到的posNo赋给AudioTradeActivity中同名变量
				AudioTradeActivity.posNo = posNo;
				// 将取到的batchNO赋给AudioTradeActivity中同名变量
				AudioTradeActivity.batchNO = batchNO;

				// A refund cancelled earlier still reaches this point. It skips the message and
				// opens the failure screen.
				if (!MainMenuActivity.isCancelTrade) { // 不是撤销交易
					// 启动计时器
					tradeActivity.timeCount.start();

					ISOMsg msg = new ISOMsg();

					msg.setHeader(TransConst.header);
					msg.setBitMap(TransConst.bitMap);
					msg.set(0, new BCD("0200"));

					// 主账号（卡号）
					if (emvTransInfo.getCardNo() != null) {
						msg.set(2, new LLBCD(emvTransInfo.getCardNo()));
					}
					// 交易处理码 传200000
					msg.set(3, new BCD("200000"));
					// The original amount is scaled to whole cents and padded to twelve digits,
					// e.g. "12.34" becomes 1234 and then "000000001234". intValue drops any
					// fraction left after the scaling, so "12.345" also gives 1234.
					msg.set(4, new BCD(ISOUtil.padleft(
							String.valueOf(new BigDecimal(transAmount).multiply(new BigDecimal(100)).intValue()), 12, '0')));

					// POS号
					msg.set(11, new BCD(posNo));
					// 卡有效期
					if (emvTransInfo.getCardExpirationDate() != null) {
						msg.set(14, new BCD(ISOUtil.takeFirstN(emvTransInfo.getCardExpirationDate(), 4)));
					}

					// 服务点输入方式码,
					if (!"".equals(pin)) {
						msg.set(22, new BCD("0510"));
					} else {
						msg.set(22, new BCD("0520"));
					}

					// 卡片序列号
					if (emvTransInfo.getCardSequenceNumber() != null) {
						msg.set(23, new BCD(ISOUtil.padleft(emvTransInfo.getCardSequenceNumber(), 4, '0')));
					}

					// 服务点条件码 传00表示客户在场
					msg.set(25, new BCD("00"));

					// As in the sale and balance paths, field 26 is set only when a PIN was
					// entered.
					if (!"".equals(pin)) {
						msg.set(26, new BCD("12"));
					}

					// 二磁道数据
					if (emvTransInfo.getTrack_2_eqv_data() != null) {
						msg.set(35, new LLBCD(ISOUtils.hexString(emvTransInfo.getTrack_2_eqv_data()).replace("F", "")));
					}

					// 原交易流水号
					msg.set(37, new ASCII(tradeNo));

					// 授权码
					if (oriAutoCode != null && !"".equals(oriAutoCode)) {
						// Field 38 is sent only when the original authorisation code is non-null
						// and non-empty.
						msg.set(38, new ASCII(oriAutoCode));
					}

					// 退货商户终端号
					msg.set(41, new ASCII(merchantTerNo));
					// 退货商户号
					msg.set(42, new ASCII(merchantNo));
					// 币种代码 传156
					msg.set(49, new ASCII("156"));

					if (!"".equals(pin)) {
						msg.set(52, new BINARY(pin));
					}

					msg.set(53, new BCD("2600000000000000"));

					// 60域：交易类型码 + 批次号 + 000501
					msg.set(60, new LLLVar("23" + batchNO + "000501"));
					// 原批次号 + 原POS号
					msg.set(61, new LLLVar(oriBatchNO + oriPosNo));

					// The refund message has no field 55 or 63, and its field 60 starts with "23".
					// Field 61 joins the original batch and POS numbers, e.g. "000003" and
					// "000145" give "000003000145". Field 64 is a placeholder for the MAC, as in
					// the sale path.
					msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

					// 消息数据封包
					String msgPackString = ISOUtils.hexString(msg.pack());
					byte[] mac = device_controller
							.caculateMac(ISOUtils.hex2byte(msgPackString.substring(26, msgPackString.length() - 16)));
					msg.set(64, new BINARY(ISOUtils.hexString(mac)));
					
					// 发送报文
					ISOMsg isoMsg = ISO8583Utils.send(msg);
					// 待返回报文存入PosApplication
					((PosApplication) tradeActivity.getApplication()).setMsg(isoMsg);
					// 查看所有域值
					for (int j = 0; j < 64; j++) { 
						isoMsg.get(j);
					}
					// 交易不成功
					if (!"00".equals(isoMsg.get(39).getFiledValue())) { 
						PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
						for (Iterator<?> it = MainMenuActivity.dictionaryData.keySet().iterator(); it
								.hasNext();) {
							Object obj = it.next();
							if (obj.equals(isoMsg.get(39).getFiledValue())) {
								if (obj.equals(isoMsg.get(39).getFiledValue())) {
									if (MainMenuActivity.dictionaryData.get(obj) != null) {
										PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(obj);
									} else {
										PosApplication.reasonMessage = (String) obj;
									}
								}
							}
						}
					}

					posApp.setOperType(1);

					// 发送二次授权数据
					SecondIssuanceRequest request = new SecondIssuanceRequest();
					request.setAuthorisationResponseCode(isoMsg.get(39).getFiledValue());
					request.setAuthorisationCode(isoMsg.get(38) != null ? isoMsg.get(38).getFiledValue() : "");

					// 通知controller联机之后做第二次交易METHOD
					controller.secondIssuance(request);
				} else { // 撤销交易
					PosApplication.reasonMessage = "用户已取消交易";
					// 交易失败，意图跳转到TradeFailActivity
					intent.setClassName(tradeActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					tradeActivity.startActivity(intent);
				}
			} else {
				// With the card-reader flag at 1, no message is built. The device reads the card
				// as plain data instead, and the result is only stored in PosApplication.
				Log.e(TAG, "onRequestOnline(),else {.....");
				// 以当前时间作为刷卡参数
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
				// The yyyyMMddHHmmss timestamp loses its first two characters, leaving twelve
				// digits that hexString2ByteArray packs into six bytes, two digits per byte. The
				// device is given 30 seconds.
				String strDate = formatter.format(curDate);
				// 刷卡读取明文数据
				ME11SwipResult swipRslt = device_controller.swipCardForPlain_me11(
						ByteUtils.hexString2ByteArray(strDate.substring(2)), 30000, TimeUnit.MILLISECONDS);
				// 返回值存入Application:SwipResult
				((PosApplication) tradeActivity.getApplication()).setSwipResult(swipRslt);
			}
		} else if (4 == posApp.getOperType()) { // 余额查询
			// The balance query sends no amount field and starts no countdown, but stops the
			// countdown on a "00" reply. Its field 60 starts with "01".
			if (!MainMenuActivity.isCancelTrade) { // 不是撤销交易
				// 取POS号
				String posNo = ISOUtil.padleft(String.valueOf(device_controller.getPOSNo()), 6, '0');
				// 取批次号
				String batchNO = ISOUtil.padleft(String.valueOf(device_controller.getPOSBatchNO()), 6, '0');

				ISOMsg msg = new ISOMsg();
				msg.setHeader(TransConst.header);
				msg.setBitMap(TransConst.bitMap);

				msg.set(0, new BCD("0200"));
				// 主账号（卡号）
				if (emvTransInfo.getCardNo() != null) {
					msg.set(2, new LLBCD(emvTransInfo.getCardNo()));
				}
				// 交易处理码 传310000
				msg.set(3, new BCD("310000"));

				// POS号
				msg.set(11, new BCD(posNo));
				// 卡有效期
				if (emvTransInfo.getCardExpirationDate() != null) {
					msg.set(14, new BCD(ISOUtil.takeFirstN(emvTransInfo.getCardExpirationDate(), 4)));
				}

				// 服务点输入方式码,
				if (!"".equals(pin)) {
					msg.set(22, new BCD("0510"));
				} else {
					msg.set(22, new BCD("0520"));
				}

				// 卡片序列号
				if (emvTransInfo.getCardSequenceNumber() != null) {
					msg.set(23, new BCD(ISOUtil.padleft(emvTransInfo.getCardSequenceNumber(), 4, '0')));
				}

				// 服务点条件码 传00表示客户在场
				msg.set(25, new BCD("00"));
				if (!"".equals(pin)) {
					msg.set(26, new BCD("12"));
				}

				// 二磁道数据
				if (emvTransInfo.getTrack_2_eqv_data() != null) {
					msg.set(35, new LLBCD(ISOUtils.hexString(emvTransInfo.getTrack_2_eqv_data()).replace("F", "")));
				}

				// POS参数
				msg.set(41, new ASCII(PosApplication.terminalNo));
				msg.set(42, new ASCII(PosApplication.merNo));
				msg.set(49, new ASCII("156"));
				if (!"".equals(pin)) {
					msg.set(52, new BINARY(pin));
				}
				msg.set(53, new BCD("2600000000000000"));

				// IC卡数据（55域取值标签）
				if (emvTransInfo.setExternalInfoPackage(TransConst.L_55TAGS) != null) {
					msg.set(55,
							new ICDATA(ISOUtil.hexString(emvTransInfo.setExternalInfoPackage(TransConst.L_55TAGS)
									.pack())));
				}

				// 60域：交易类型码 + 批次号 + 000501
				msg.set(60, new LLLVar("01" + batchNO + "000501"));

				msg.set(63, new LLLASCII(PosApplication.field_63));
				msg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));

				// 消息数据封包
				String msgPackString = ISOUtils.hexString(msg.pack());
				// Same MAC range as the sale path: the first 26 and last 16 hex digits are
				// excluded.
				byte[] mac = device_controller
						.caculateMac(ISOUtils.hex2byte(msgPackString.substring(26, msgPackString.length() - 16)));
				msg.set(64, new BINARY(ISOUtils.hexString(mac)));
				// 查看所有域值
				for (int j = 0; j < 64; j++) { 
					msg.get(j);
				}

				ISOMsg isoMsg = ISO8583Utils.send(msg);

				((PosApplication) tradeActivity.getApplication()).setMsg(isoMsg);
				// 查看所有域值
				for (int j = 0; j < 64; j++) {
					isoMsg.get(j);
				}
				// As in the sale and refund paths, reasonMessage is first set to the raw code, so a
				// code missing from the dictionary is shown as is.
				if (!("00").equals(isoMsg.get(39).getFiledValue())) {
					PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
					for (Iterator<?> it = MainMenuActivity.dictionaryData.keySet().iterator(); it
							.hasNext();) {
						Object obj = it.next();
						if (obj.equals(isoMsg.get(39).getFiledValue())) {
							if (MainMenuActivity.dictionaryData.get(obj) != null) {
								PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(obj);
							} else {
								PosApplication.reasonMessage = (String) obj;
							}
						}
					}
				} else {
					// 取消倒计时
					if (tradeActivity != null) {
						// Cancelled only on success; on failure the countdown keeps running.
						if (tradeActivity.timeCount != null) {
							tradeActivity.timeCount.cancel();
						}
						if ((tradeActivity.countdownDialog != null) && (tradeActivity.countdownDialog.isShowing())) {
							tradeActivity.countdownDialog.dismiss();
						}
					}
					// The balance is the last twelve characters of field 54, read as ten digits of
					// whole units and two of cents. For "...000000012345", tmp is "0000000123",
					// which parseInt and format turn into "123", the cents are "45", and the shown
					// amount is "123.45".
					String amount = isoMsg.get(54).getFiledValue();
					amount = amount.substring(amount.length() - 12, amount.length());
					String tmp = amount.substring(0, amount.length() - 2);
					tmp = String.format("%d", Integer.parseInt(tmp));
					amount = amount.substring(amount.length() - 2, amount.length());
					amount = tmp + "." + amount;
					// 余额查询
					tradeActivity.balanceQueryPrompt(amount, 4);
				}

				// 发送二次授权数据
				SecondIssuanceRequest request = new SecondIssuanceRequest();
				// As in the other paths, the codes go back to the controller whatever the reply
				// was.
				request.setAuthorisationResponseCode(isoMsg.get(39).getFiledValue());
				request.setAuthorisationCode(isoMsg.get(38) != null ? isoMsg.get(38).getFiledValue() : "");
				// 通知controller联机之后做第二次交易METHOD
				controller.secondIssuance(request);
			} else { // 撤销交易
				// A cancelled query opens the failure screen instead of sending.
				PosApplication.reasonMessage = "用户已取消交易";
				intent.setClassName(tradeActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				tradeActivity.startActivity(intent);
			}
		}
	}

	@Override
	public void onRequestPinEntry(EmvTransController arg0, EmvTransInfo arg1)
			throws Exception {
		// The PIN is collected by this class's own dialog at the online step, so a PIN-entry
		// request from the reader is treated as an error and the EMV flow is cancelled.
		tradeActivity.appendInteractiveInfoAndShow("错误的事件返回，不可能要求密码输入！", 1);
		Log.e(TAG, "onRequestPinEntry(),错误的事件返回，不可能要求密码输入！");
		arg0.cancelEmv();
		AudioTradeActivity.isTrading = false;
	}

	@Override
	public void onRequestSelectApplication(EmvTransController arg0, EmvTransInfo arg1)
		    throws Exception
		  {
		Log.e(TAG, "onRequestSelectApplication(),错误的事件返回，不可能要求应用选择！");
		// Application selection is refused the same way, by cancelling the EMV flow.
		arg0.cancelEmv();
		tradeActivity.appendInteractiveInfoAndShow("交易出错，不可能要求应用选择！", 1);
		AudioTradeActivity.isTrading = false;
	}

	@Override
	public void onRequestTransferConfirm(EmvTransController arg0, EmvTransInfo arg1)
		    throws Exception
		  {
		Log.w(TAG, "onRequestTransferConfirm(),错误的事件返回，不可能要求交易确认！");
		// A transfer-confirmation request is also refused by cancelling the EMV flow.
		arg0.cancelEmv();
		tradeActivity.appendInteractiveInfoAndShow("交易出错，不可能要求交易确认！", 1);
		AudioTradeActivity.isTrading = false;
	}

	@Override
	public void onOpenCardreaderCanceled() {
		Log.w(TAG, "onOpenCardreaderCanceled()");
		// Ends the trade after the user cancels at the reader. finish() comes before the message
		// and the unlock, which still act on the static activity reference.
		processingFinished();
		AudioTradeActivity.isTrading = false;
		tradeActivity.finish();
		tradeActivity.appendInteractiveInfoAndShow("用户撤销刷卡操作！", 2);
		tradeActivity.processingUnLock();
	}

	@Override
	public void onQpbocFinished(EmvTransInfo emvTransInfo) {
		// Only logged; no result screen is opened and isTrading is left as it is.
		Log.w(TAG, "onQpbocFinished(EmvTransInfo emvTransInfo)");
	}

	private void processingFinished() {
		// Clears the processing flag. It is called from onEmvFinished (for non-query types only),
		// onError, onFallback and onOpenCardreaderCanceled.
		synchronized (processing) {
			processing = false;
		}
	}

}
