/*
 * Runs a balance query against a payment host through a card reader, driven by its
 * TransferListener events. Chip cards go through onRequestOnline. Magnetic swipes go through
 * startSwipTransfer(), which swipes on a worker thread and then hands off to its two-argument
 * overload for the PIN, packing and sending. Both paths build an ISO 8583 0200 request, get a MAC
 * from the device and send it with ISO8583Utils.send. They then show the balance from field 54 or
 * set PosApplication.reasonMessage for TradeFailActivity. They share the static activity, its
 * countdown timer and MainMenuActivity.isCancelTrade, which each path checks before starting and
 * again after the PIN.
 */
package com.android.hst.ndl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.BINARY;
import com.android.hst.iso8583.ICDATA;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLBCD;
import com.android.hst.iso8583.LLLASCII;
import com.android.hst.iso8583.LLLVar;
import com.android.hst.resources.AbstractDevice;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.jpos.iso.ISOUtil;

public class QueryBalanceListener implements TransferListener {
	private String TAG = "QueryBalanceListener";
	// 连接的设备
	private AbstractDevice connected_device;
	/**
	 * Static, so every instance shares one activity reference and each constructor call replaces
	 * it; the callbacks and all worker threads below read it.
	 */
	public static TradeMainActivity activity;
	/**
	 * One Intent is reused for every jump to TradeFailActivity; each use sets the class name and
	 * flags again before starting it.
	 */
	private Intent intent;
	/**
	 * Written on the UI thread when a swipe-failure dialog is built, and read by that dialog's
	 * button handlers to dismiss it.
	 */
	private Dialog message_dialog;
	/**
	 * Holds the latest result of the swipe methods; the two-argument startSwipTransfer takes a
	 * parameter of the same name that hides this field.
	 */
	private SwipResult swipRslt;
	/**
	 * Suffix that doPinInput sets when PIN entry is cancelled and onError appends to its failure
	 * text; it is reset before each online request or swipe transfer.
	 */
	private String promptInformation = "";

	/**
	 * Clears the shared reasonMessage and the prompt suffix so a new query does not show text left
	 * over from an earlier one.
	 */
	public QueryBalanceListener(AbstractDevice connected_device,
			TradeMainActivity act) {
		this.connected_device = connected_device;
		activity = act;
		this.intent = new Intent();
		PosApplication.reasonMessage = "";
		promptInformation = "";
	}

	/**
	 * Chip fallback runs the magnetic-swipe flow instead. startSwipTransfer() only starts a worker
	 * thread and returns, so processingUnLock runs before the swipe is done.
	 */
	@Override
	public void onFallback(EmvTransInfo context) throws Exception {
		Log.w(TAG, "onRequestOnline(), 交易降级");
		activity.appendInteractiveInfoAndShow("交易降级", 0);
		startSwipTransfer();
		activity.processingUnLock();
	}

	/**
	 * Online step of the chip path. When the card-reader flag is not 1, it gets the PIN when
	 * needed and sends the request. It then shows the balance or the mapped failure reason, and
	 * passes the response to controller.secondIssuance. When the flag is 1, it only stores the
	 * track text in the application.
	 */
	@Override
	public void onRequestOnline(EmvTransController controller,
			EmvTransInfo emvTransInfo) throws Exception {
		// The all-zero string means no PIN was entered. It stays so when ic_pinInput_flag is not
		// 0, and it later decides fields 22, 26 and 52.
		String pin = "0000000000000000";
		promptInformation = "";
		if (MainMenuActivity.isCancelTrade) {
			PosApplication.reasonMessage = "用户已取消交易";
			intent.setClassName(activity.getPackageName(),
					"com.android.hst.activity.TradeFailActivity");
			intent.setFlags(4194304);
			activity.startActivity(intent);
		} else {
			if (((PosApplication) activity.getApplication())
					.getOpen_card_reader_flag() != 1) {
				SwipResult swipResult = connected_device.getController()
						.getTrackText(1);
				if (((PosApplication) activity.getApplication())
						.getIc_pinInput_flag() == 0) {
					// The authorised amount is in minor units and is divided by 100, e.g. 12345
					// becomes 123.45.
					pin = doPinInput(
							swipResult,
							new BigDecimal(
									emvTransInfo.getAmountAuthorisedNumeric())
									.divide(new BigDecimal(100)));
					// null means doPinInput found no connection params or the user cancelled; the
					// EMV flow is cancelled and nothing is sent.
					if (pin == null) {
						activity.appendInteractiveInfoAndShow("交易失败，您取消了输入密码",
								2);
						controller.cancelEmv();
						activity.processingUnLock();
						return;
					}
				}
				// Checked again because the user may cancel while the PIN pad is open.
				if (!MainMenuActivity.isCancelTrade) {
					// Both numbers are left-padded with zeros to six digits, e.g. 42 becomes
					// "000042", and are also stored in TradeMainActivity statics.
					String posNo = ISOUtil.padleft(
							String.valueOf(connected_device.getController()
									.getPOSNo()), 6, '0');
					String batchNO = ISOUtil.padleft(
							String.valueOf(connected_device.getController()
									.getPOSBatchNO()), 6, '0');
					TradeMainActivity.posNo = posNo;
					TradeMainActivity.batchNO = batchNO;
					// The countdown starts before sending; it is cancelled on a "00" reply here,
					// or by onError or onEmvFinished.
					activity.timeCount.start();
					ISOMsg isoMsg = new ISOMsg();
					isoMsg.setHeader(TransConst.header);
					isoMsg.setBitMap(TransConst.bitMap);
					isoMsg.set(0, new BCD("0200"));
					if (emvTransInfo.getCardNo() != null) {
						isoMsg.set(2, new LLBCD(emvTransInfo.getCardNo()));
					}
					isoMsg.set(3, new BCD("310000"));
					isoMsg.set(11, new BCD(posNo));
					if (emvTransInfo.getCardExpirationDate() != null) {
						// Only the first four characters of the expiration date are sent.
						isoMsg.set(14, new BCD(ISOUtil.takeFirstN(
								emvTransInfo.getCardExpirationDate(), 4)));
					}
					// Fields 22, 26 and 52 follow whether a PIN was entered. An all-zero pin gives
					// "0520" and leaves out 26 and 52. Any other pin gives "0510" and puts the
					// encrypted PIN in 52.
					if (!"0000000000000000".equals(pin)) {
						isoMsg.set(22, new BCD("0510"));
					} else {
						isoMsg.set(22, new BCD("0520"));
					}
					if (emvTransInfo.getCardSequenceNumber() != null) {
						// The card sequence number is left-padded to four digits, e.g. "1" becomes
						// "0001".
						isoMsg.set(23, new BCD(ISOUtil.padleft(
								emvTransInfo.getCardSequenceNumber(), 4, '0')));
					}
					isoMsg.set(25, new BCD("00"));

					if (!"0000000000000000".equals(pin)) {
						isoMsg.set(26, new BCD("12"));
					}
					if (emvTransInfo.getTrack_2_eqv_data() != null) {
						// The track-2 equivalent bytes become hex and every 'F' is removed, e.g.
						// "1234D5678F" becomes "1234D5678".
						isoMsg.set(
								35,
								new LLBCD(ISOUtils.hexString(
										emvTransInfo.getTrack_2_eqv_data())
										.replace("F", "")));
					}
					isoMsg.set(41, new ASCII(PosApplication.terminalNo));
					isoMsg.set(42, new ASCII(PosApplication.merNo));
					isoMsg.set(49, new ASCII("156"));

					if (!"0000000000000000".equals(pin)) {
						isoMsg.set(52, new BINARY(pin));
					}
					isoMsg.set(53, new BCD("2600000000000000"));
					// Field 55 carries the chip tags listed in TransConst.L_55TAGS, packed and
					// hex-encoded; it is left out when that package is null.
					if (emvTransInfo
							.setExternalInfoPackage(TransConst.L_55TAGS) != null) {
						isoMsg.set(
								55,
								new ICDATA(
										ISOUtil.hexString(emvTransInfo
												.setExternalInfoPackage(
														TransConst.L_55TAGS)
												.pack())));
					}

					// Field 60 wraps the padded batch number, e.g. batch 7 gives "01000007000501".
					isoMsg.set(60, new LLLVar("01" + batchNO + "000501"));
					isoMsg.set(63, new LLLASCII(PosApplication.field_63));
					// Field 64 is filled first so the packed message already has its final layout.
					// The device MAC is computed over the packed hex minus its first 26 and last
					// 16 characters, i.e. 13 and 8 bytes. The trailing 8 bytes are field 64, the
					// last field packed. The result then replaces field 64.
					isoMsg.set(64, new BINARY("FFFFFFFFFFFFFFFF"));
					String msgPackString = ISOUtils.hexString(isoMsg.pack());
					byte[] mac = connected_device.getController().caculateMac(
							MacAlgorithm.MAC_ECB,
							ISOUtils.hex2byte(msgPackString.substring(26,
									msgPackString.length() - 16)));
					isoMsg.set(64, new BINARY(ISOUtils.hexString(mac)));

					for (int i = 0; i < 64; i++) {
						isoMsg.get(i);
					}
					// The host reply replaces isoMsg and is stored in the application, so every
					// field read below comes from the response.
					isoMsg = ISO8583Utils.send(isoMsg);
					((PosApplication) activity.getApplication())
							.setMsg(isoMsg);
					for (int i = 0; i < 64; i++) {
						isoMsg.get(i);
					}
					Log.e(TAG,
							"onRequestOnline(),isoMsg.get(39).getFiledValue() == "
									+ isoMsg.get(39).getFiledValue());
					// The response code is looked up in dictionaryData. If no key matches, or a
					// key matches with a null value, the raw code is used.
					if (!"00".equals(isoMsg.get(39).getFiledValue())) {
						PosApplication.reasonMessage = isoMsg.get(39).getFiledValue();
						for (Iterator<?> it = MainMenuActivity.dictionaryData
								.keySet().iterator(); it.hasNext();) {
							Object key = it.next();
							if (key.equals(isoMsg.get(39).getFiledValue())) {
								if (MainMenuActivity.dictionaryData.get(key) != null) {
									PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData
											.get(key);
								} else {
									PosApplication.reasonMessage = (String) key;
								}
							}
						}
					} else {
						if ((activity != null) && (activity.timeCount != null)) {
							Log.e(TAG,
									"onRequestOnline(),mainActivity.timeCount.cancel();");
							activity.timeCount.cancel();
							activity.countdownDialog.dismiss();
						}
						// The balance is the last 12 characters of field 54. For example,
						// "000000012345" splits into "0000000123" and "45". parseInt turns the
						// first part into 123, so "123.45" is shown.
						String amount = isoMsg.get(54).getFiledValue();
						amount = amount.substring(
								amount.length() - 12,
								amount.length());
						String intAmount = amount.substring(0,
								amount.length() - 2);
						intAmount = String.format("%d",
								Integer.parseInt(intAmount));
						String decimalAmount = amount.substring(
								amount.length() - 2, amount.length());
						amount = intAmount + "." + decimalAmount;
						activity.appendInteractiveInfoAndShow(amount, 5);
					}

					// Runs for approved and declined replies alike. The response code from field
					// 39 and the authorisation code from field 38 go to controller.secondIssuance.
					// If field 38 is absent, an empty string is sent.
					SecondIssuanceRequest secondIssuanceRequest = new SecondIssuanceRequest();
					secondIssuanceRequest.setAuthorisationResponseCode(isoMsg
							.get(39).getFiledValue());
					secondIssuanceRequest.setAuthorisationCode(isoMsg
							.get(38) == null ? "" : isoMsg.get(38)
							.getFiledValue());
					controller.secondIssuance(secondIssuanceRequest);
				} else {// 如果取消交易，跳到交易失败页面
					Log.e(TAG, "onRequestOnline(), 用户已取消交易");
					PosApplication.reasonMessage = "用户已取消交易";
					intent.setClassName(activity.getPackageName(),
							"com.android.hst.activity.TradeFailActivity");
					intent.setFlags(4194304);
					activity.startActivity(intent);
				}
			} else {// 读卡器已打开：只读取磁道数据并保存
				Log.e(TAG, "onRequestOnline...else {.....");
				SwipResult swipResult = connected_device
						.getController()
						.getTrackText(1);
				((PosApplication) activity.getApplication())
						.setSwipResult(swipResult);
			}
		}
	}

	/**
	 * PIN entry is handled inside onRequestOnline through doPinInput, so this event ends the
	 * transaction: EMV is cancelled and TradeMainActivity.isTrading is cleared.
	 */
	@Override
	public void onRequestPinEntry(EmvTransController controller,
			EmvTransInfo context) throws Exception {
		Log.e(TAG, "onRequestPinEntry(),错误的事件返回，不可能要求密码输入！");
		activity.appendInteractiveInfoAndShow("交易出错，不可能要求密码输入！", 1);
		controller.cancelEmv();
		TradeMainActivity.isTrading = false;
	}

	/**
	 * Application selection and, below, transfer confirmation get the same handling: each cancels
	 * EMV and clears isTrading.
	 */
	@Override
	public void onRequestSelectApplication(EmvTransController arg0,
			EmvTransInfo arg1) throws Exception {
		Log.e(TAG, "onRequestSelectApplication(),错误的事件返回，不可能要求应用选择！");
		activity.appendInteractiveInfoAndShow("交易出错，不可能要求应用选择！", 1);
		arg0.cancelEmv();
		TradeMainActivity.isTrading = false;
	}

	@Override
	public void onRequestTransferConfirm(EmvTransController arg0,
			EmvTransInfo arg1) throws Exception {
		Log.w(TAG, "onRequestTransferConfirm(),错误的事件返回，不可能要求交易确认！");
		activity.appendInteractiveInfoAndShow("交易出错，不可能要求交易确认！", 1);
		arg0.cancelEmv();
		TradeMainActivity.isTrading = false;
	}

	/**
	 * Finishes the screen first, then still posts the cancel text and releases the processing
	 * lock.
	 */
	@Override
	public void onOpenCardreaderCanceled() {
		Log.w(TAG, "onOpenCardreaderCanceled()");
		TradeMainActivity.isTrading = false;
		activity.finish();
		activity.appendInteractiveInfoAndShow("用户撤销刷卡操作！", 2);
		activity.processingUnLock();
	}

	/**
	 * A swipe that comes with an amount goes straight to the PIN and request step; the
	 * one-argument overload below does nothing.
	 */
	@Override
	public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt) {
		Log.e(TAG, "onSwipMagneticCard()");
		startSwipTransfer(swipRslt, amt);
	}

	@Override
	public void onSwipMagneticCard(SwipResult swipRslt) {
	}

	/**
	 * An error message exactly equal to "device invoke timeout!7" gives the timeout text. Any
	 * other message appends promptInformation, so after a cancelled PIN the text reads
	 * "查询失败，您取消了密码输入".
	 */
	@Override
	public void onError(EmvTransController arg0, Exception arg1) {
		Log.e(TAG, "onError(EmvTransController arg0, Exception arg1)");
		Log.e(TAG, "onError(),arg1.getMessage() == " + arg1.getMessage());
		if (activity != null) {
			if("device invoke timeout!7".equals(arg1.getMessage()) ){
				activity.appendInteractiveInfoAndShow("操作超时，查询失败", 1);
			} else {
				activity.appendInteractiveInfoAndShow("查询失败" + promptInformation, 1);
			}
			activity.processingUnLock();
			TradeMainActivity.isTrading = false;
			if ((activity != null) && (activity.timeCount != null)) {
				activity.timeCount.cancel();
				activity.countdownDialog.dismiss();
			}
		}
	}

	/**
	 * 刷卡
	 */
	public void startSwipTransfer() {
		// If the trade is not cancelled, the swipe runs on a new thread because swipCard waits up
		// to 30000 ms; this method returns at once.
		if (MainMenuActivity.isCancelTrade) {
			Log.e(TAG, "startSwipTransfer(), 用户已取消交易");
			PosApplication.reasonMessage = "用户已取消交易";
			intent.setClassName(activity.getPackageName(),
					"com.android.hst.activity.TradeFailActivity");
			intent.setFlags(4194304);
			activity.startActivity(intent);
		} else {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						BigDecimal amt = ((PosApplication) activity
								.getApplication()).getAmt();
						// "#.00" writes an amount below 1 with no leading zero, e.g. 0.5 gives
						// ".50", which new BigDecimal still parses below.
						DecimalFormat df = new DecimalFormat("#.00");
						activity.appendInteractiveInfoAndShow("输入金额为:"
								+ df.format(amt).toString() + "<br>请刷卡...", 0);
						connected_device.getController().clearScreen();
						try {
							swipRslt = connected_device.getController()
									.swipCard(
											"输入金额为:"
													+ df.format(amt).toString()
													+ "\n请刷卡", 30000L,
											TimeUnit.MILLISECONDS);
							// A null result means the swipe was cancelled on the device, and
							// nothing is sent.
							if (swipRslt == null) {
								connected_device.getController().clearScreen();
								activity.appendInteractiveInfoAndShow("刷卡撤销", 0);
							} else {
								byte secondTrackData[] = swipRslt
										.getSecondTrackData();
								byte thirdTrackData[] = swipRslt
										.getThirdTrackData();

								activity.appendInteractiveInfoAndShow(
										"getValidDate:"
												+ swipRslt.getValidDate(), 3);
								activity.appendInteractiveInfoAndShow(
										"getValidDate:"
												+ swipRslt
														.getServiceCode(), 3);
								activity.appendInteractiveInfoAndShow("刷卡成功", 0);
								activity.appendInteractiveInfoAndShow(
										"二磁道:"
												+ (secondTrackData == null ? "null"
														: Dump.getHexDump(secondTrackData)),
										3);
								activity.appendInteractiveInfoAndShow(
										"三磁道:"
												+ (thirdTrackData == null ? "null"
														: Dump.getHexDump(thirdTrackData)),
										3);

								activity.appendInteractiveInfoAndShow(
										"<br>请输入密码:", 0);
								// Hands over to the two-argument overload, which starts its own
								// thread, so the cancel check right after runs at once, not after
								// the query.
								startSwipTransfer(swipRslt, new BigDecimal(df
										.format(amt)));
								if (MainMenuActivity.isCancelTrade) {// 如果取消交易，跳到交易失败页面
									Log.e(TAG,
											"用户已取消交易，MainMenuActivity.isCancelTrade == "
													+ MainMenuActivity.isCancelTrade);
									PosApplication.reasonMessage = "用户已取消交易";
									intent.setClassName(activity
											.getPackageName(),
											"com.android.hst.activity.TradeFailActivity");
									intent.setFlags(4194304);
									activity.startActivity(intent);
								}
							}
						} catch (Exception e) {
							// A timeout ends the flow, while a device runtime error offers a retry
							// dialog instead.
							if (e instanceof ProcessTimeoutException) {
								// 刷卡失败:超时！
								activity.appendInteractiveInfoAndShow(
										"swipe failed:超时！", 1);
								activity.processingUnLock();
							} else if (e instanceof DeviceRTException) {
								activity.appendInteractiveInfoAndShow(
										"swipe failed:交易失败", 1);
								AlertDialog.Builder builder = new AlertDialog.Builder(
										activity)
										.setTitle("swipe failed:")
										.setMessage("是否重新刷卡或插卡?");
								// Click handlers run on the UI thread, so the retry goes to a new
								// thread: reDoSwipeCard can wait up to 30000 ms in swipCard.
								builder.setPositiveButton("是",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// 重新刷卡
												Thread thread = new Thread(
														new Runnable() {
															@Override
															public void run() {
																message_dialog
																		.dismiss();
																reDoSwipeCard();
															}

														});
												thread.start();
											}
										});
								builder.setNegativeButton("否",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												message_dialog.dismiss();
												activity.processingUnLock();
											}
										});
								// This code is on a worker thread, so the dialog is built and
								// shown through runOnUiThread. message_dialog is assigned there
								// before any button can be pressed.
								if (activity != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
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
					} catch (Exception e) {
						Log.e(TAG, "startSwipTransfer(),交易处理异常, e == "
								+ e.getMessage());
						activity.appendInteractiveInfoAndShow("交易处理异常", 1);
						TradeMainActivity.isTrading = false;
						e.printStackTrace();
					} finally {
						// Releases the lock when this thread ends on every path; the nested
						// transfer releases it again in its own finally.
						activity.processingUnLock();
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * 刷卡
	 */
	public void startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt) {
		Log.e(TAG, "startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt)");
		promptInformation = "";
		if (MainMenuActivity.isCancelTrade) {
			Log.e(TAG, "startSwipTransfer(),用户已取消交易"
					+ " ,MainMenuActivity.isCancelTrade == "
					+ MainMenuActivity.isCancelTrade);
			PosApplication.reasonMessage = "用户已取消交易";
			intent.setClassName(activity.getPackageName(),
					"com.android.hst.activity.TradeFailActivity");
			intent.setFlags(4194304);
			activity.startActivity(intent);
		} else {
			// Runs on a new thread. It asks for the PIN, packs a 0200 request and MACs it as
			// onRequestOnline does, then sends it. It shows the balance on "00" and opens
			// TradeFailActivity with the mapped reason otherwise.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						connected_device.getController().clearScreen();
						if (swipRslt == null) {
							connected_device.getController().clearScreen();
							activity.appendInteractiveInfoAndShow("刷卡撤销", 2);
						} else {
							String encrypin = doPinInput(swipRslt, amt);
							// A null PIN ends the thread here; the finally block still releases
							// the lock.
							if (encrypin == null) {
								activity.appendInteractiveInfoAndShow("查询失败，您取消了输入密码", 2);
								return;
							}
							String posNo = ISOUtil.padleft(
									String.valueOf(connected_device
											.getController().getPOSNo()), 6,
									'0');
							String batchNO = ISOUtil
									.padleft(
											String
													.valueOf(connected_device
															.getController()
															.getPOSBatchNO()),
											6, '0');
							TradeMainActivity.posNo = posNo;
							TradeMainActivity.batchNO = batchNO;
							if (!MainMenuActivity.isCancelTrade) {
								activity.timeCount.start();
								ISOMsg isoMsg = new ISOMsg();
								isoMsg.setHeader(TransConst.header);
								isoMsg.setBitMap(TransConst.bitMap);
								isoMsg.set(0, new BCD("0200"));
								isoMsg.set(3, new BCD("310000"));
								isoMsg.set(11, new BCD(posNo));
								// Swiped cards use "0210" with a PIN and "0220" without one in
								// field 22, where the chip path uses "0510" and "0520".
								if (!"0000000000000000".equals(encrypin))
									isoMsg.set(22, new BCD("0210"));
								else
									isoMsg.set(22, new BCD("0220"));

								isoMsg.set(25, new BCD("00"));
								if (!"0000000000000000".equals(encrypin))
									isoMsg.set(26, new BCD("12"));
								// The track-2 bytes are read as text, '=' becomes 'D' and every
								// 'F' is dropped, e.g. "1234=5678F" becomes "1234D5678".
								if (swipRslt.getSecondTrackData() != null) {
									isoMsg.set(
											35,
											new LLBCD(new String(swipRslt.getSecondTrackData()).replace("=", "D").replace("F", "")));
								}
								isoMsg.set(41, new ASCII(
										PosApplication.terminalNo));
								isoMsg.set(42,
										new ASCII(PosApplication.merNo));
								isoMsg.set(49, new ASCII("156"));
								if (!"0000000000000000".equals(encrypin))
									isoMsg.set(52, new BINARY(encrypin));

								isoMsg.set(53, new BCD("2600000000000000"));
								isoMsg.set(60, new LLLVar("01" + batchNO
										+ "000501"));
								isoMsg.set(63, new LLLASCII(
										PosApplication.field_63));
								isoMsg.set(64, new BINARY(
										"FFFFFFFFFFFFFFFF"));

								// The MAC is computed over the same range as in onRequestOnline:
								// the packed hex without its first 26 and last 16 characters.
								String msgPackString = ISOUtils
										.hexString(isoMsg.pack());
								byte[] mac = connected_device.getController()
										.caculateMac(
												MacAlgorithm.MAC_ECB,
												ISOUtils.hex2byte(msgPackString
														.substring(
																26,
																msgPackString.length() - 16)));
								isoMsg.set(64, new BINARY(ISOUtils
										.hexString(mac)));
								isoMsg = ISO8583Utils.send(isoMsg);
								((PosApplication) activity.getApplication())
										.setMsg(isoMsg);
								for (int i = 0; i < 64; i++) {
									isoMsg.get(i);
								}
								// On "00" the countdown is stopped, with null and visibility
								// checks, and field 54 is parsed as in onRequestOnline, e.g.
								// "000000012345" shows "123.45".
								if ("00".equals(isoMsg.get(39)
										.getFiledValue())) {
									if (activity != null) {
										if (activity.timeCount != null) {
											activity.timeCount.cancel();
										}
										if (activity.countdownDialog != null && activity.countdownDialog
														.isShowing()) {
											activity.countdownDialog.dismiss();
										}
									}
									String amount = isoMsg.get(54).getFiledValue();
									amount = amount.substring(amount.length() - 12, amount.length());
									String intAmount = amount.substring(0, amount.length() - 2);
									intAmount = String.format("%d", Integer.parseInt(intAmount));
									String decimalAmount = amount.substring(amount.length() - 2, amount.length());
									amount = intAmount + "." + decimalAmount;
									activity.appendInteractiveInfoAndShow(amount, 5);

								} else {
									// Uses the same dictionaryData lookup as onRequestOnline; the
									// raw code stays when no key matches, and then the failure
									// screen opens.
									if (!"00".equals(isoMsg.get(39)
											.getFiledValue())) {
										PosApplication.reasonMessage = isoMsg
												.get(39).getFiledValue();
										for (Iterator<?> it = MainMenuActivity.dictionaryData
												.keySet().iterator(); it
												.hasNext();) {
											Object key = it.next();
											if (key.equals(isoMsg.get(39)
													.getFiledValue())) {
												if (MainMenuActivity.dictionaryData
														.get(key) != null) {
													PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData
															.get(key);
												} else {
													PosApplication.reasonMessage = (String) key;
												}
											}
										}
									}
									Log.e(TAG, "startSwipTransfer(),跳转到支付失败界面");
									intent.setClassName(activity.getPackageName(),
											"com.android.hst.activity.TradeFailActivity");
									intent.setFlags(4194304);
									activity.startActivity(intent);
								}
							} else {// 如果取消交易，跳到交易失败页面
								PosApplication.reasonMessage = "用户已取消交易";
								intent.setClassName(activity.getPackageName(),
										"com.android.hst.activity.TradeFailActivity");
								intent.setFlags(4194304);
								activity.startActivity(intent);
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "startSwipTransfer(final SwipResult swipRslt, "
								+ "final BigDecimal amt),交易处理异常, e == " + e.getMessage());
						activity.appendInteractiveInfoAndShow("交易处理异常", 1);
						TradeMainActivity.isTrading = false;
						// On any exception the countdown is stopped so its dialog is not left on
						// screen.
						if ((activity != null) && (activity.timeCount != null)) {
							activity.timeCount.cancel();
							activity.countdownDialog.dismiss();
						}
						e.printStackTrace();
					} finally {
						activity.processingUnLock();
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * 输入密码
	 */
	private PinInputEvent inputPwd(String acctHash, BigDecimal amt, SwipResult swipRslt,
			DeviceEventListener<PinInputEvent> devListener) throws Exception {
		Log.e(TAG, "inputPwd()");
		String msg = "请输入密码:";
		activity.appendInteractiveInfoAndShow("请输入密码", 0);
		PinInputEvent pinInputEvent = null;
		// Without a listener the returned event carries the encrypted PIN, and doPinInput treats
		// null as a cancel. With a listener the event goes to devListener, and this method returns
		// null.
		if (devListener == null) {
			pinInputEvent = connected_device.getController().startPininput(acctHash, 6, msg);
		} else {
			connected_device.getController().startPininput(acctHash, 6, msg, devListener);
		}
		return pinInputEvent;
	}
	
	/**
	 * Returns the encrypted PIN as hex. It returns the all-zero string when the connection is
	 * IM81CONNECTOR_V100. It returns null when the connection params are missing, or when the
	 * user cancels; in the cancel case, promptInformation is also set for onError.
	 */
	public String doPinInput(final SwipResult swipRslt,  final BigDecimal amt) throws Exception {
		Log.e(TAG, "doPinInput()");
		String encrypin = null;
		DeviceConnParams params = connected_device.getController().getDeviceConnParams();
		if (params == null) {
			activity.appendInteractiveInfoAndShow("无法获得设备连接方式!密码输入停止!", 1);
		} else if (DeviceConnType.IM81CONNECTOR_V100 == params.getConnectType()) {
			// 此连接方式下不输入密码
			encrypin = "0000000000000000";
		} else {
			// Needs a non-null swipe result with an account; the account's hash id is what the PIN
			// pad receives.
			PinInputEvent pinInputEvent = inputPwd(swipRslt.getAccount().getAcctHashId(), amt, swipRslt, null);
			if (pinInputEvent == null) {
				promptInformation = "，您取消了密码输入";
				activity.appendInteractiveInfoAndShow("密码输入撤销", 2);
			} else {
				promptInformation = "";
				// The encrypted PIN bytes become hex, which later goes into field 52 as BINARY.
				encrypin = ISOUtil.hexString(pinInputEvent.getEncrypPin());
			}
		}
		return encrypin;
	}

	/**
	 * Retry path from the failure dialog. It takes the processing lock and swipes again with a
	 * 30000 ms timeout. On success it hands over to the two-argument startSwipTransfer. Another
	 * device error shows the dialog again, so retries can repeat.
	 */
	private void reDoSwipeCard() {
		Log.i(TAG, "reDoSwipeCard()");
		activity.processingLock();
		BigDecimal amt = ((PosApplication) activity.getApplication()).getAmt();
		// "0.00" keeps the leading zero, e.g. 0.5 gives "0.50".
		DecimalFormat df = new DecimalFormat("0.00");
		connected_device.getController().clearScreen();
		try {
			swipRslt = connected_device.getController().swipCard("交易金额:" + df.format(amt).toString()+ "\n请刷卡或者插入IC卡", 30000L, TimeUnit.MILLISECONDS);// 刷卡
			if (swipRslt == null) {
				connected_device.getController().clearScreen();
			} else {
				// 刷卡成功
				startSwipTransfer(swipRslt, new BigDecimal(df.format(amt)));
			}
			// Releases the lock right after starting the transfer thread, which releases it again
			// when it ends.
			activity.processingUnLock();
		} catch (Exception e) {
			if (e instanceof ProcessTimeoutException) {
				activity.appendInteractiveInfoAndShow("刷卡失败:超时！", 1);
				activity.processingUnLock();
			} else if (e instanceof DeviceRTException) {
				// 刷卡失败
				activity.appendInteractiveInfoAndShow("刷卡失败，注意：IC卡只能插卡:" + e.getMessage(), 1);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle("刷卡失败或者插卡失败:")
						.setMessage("是否重新刷卡或插卡?");
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 重新刷卡
								Thread thread = new Thread(new Runnable() {
									@Override
									public void run() {
										message_dialog.dismiss();
										reDoSwipeCard();
									}

								});
								thread.start();
							}
						});
				builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								message_dialog.dismiss();
								activity.processingUnLock();
							}
						});
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							message_dialog = builder.create();
							message_dialog.setCancelable(false);
							message_dialog.setCanceledOnTouchOutside(false);
							message_dialog.show();
						}
					});
					activity.appendInteractiveInfoAndShow("刷卡失败", 1);
				}
			}
		}
	}

	/**
	 * Stops the countdown on either outcome. A failure opens TradeFailActivity with whatever
	 * reasonMessage onRequestOnline left.
	 */
	@Override
	public void onEmvFinished(boolean isSuccess, EmvTransInfo arg1)
			throws Exception {
		Log.e(TAG, "onEmvFinished(),交易完成。");
		if (activity != null) {
			if (activity.timeCount != null) {
				activity.timeCount.cancel();
			}
			if (activity.countdownDialog != null && activity.countdownDialog.isShowing()) {
				activity.countdownDialog.dismiss();
			}
		}
		if (isSuccess) {
			Log.e(TAG, "onEmvFinished(),交易成功");
		} else {
			Log.e(TAG, "onEmvFinished(),交易失败");
			intent.setClassName(activity.getPackageName(),
					"com.android.hst.activity.TradeFailActivity");
			intent.setFlags(4194304);
			activity.startActivity(intent);
		}
		activity.processingUnLock();
	}

	/**
	 * Only releases the processing lock; no result or screen change happens here.
	 */
	@Override
	public void onQpbocFinished(EmvTransInfo arg0) {
		activity.processingUnLock();
	}
}
