/*
 * Drives the voiding of a foreign-card sale from the card reader's callbacks, for both chip (EMV)
 * and magnetic-stripe cards. When TradeMainActivity.amount is exactly "0.00", the card's
 * successful sales from the last 24 hours are fetched from the server and offered in a pick list;
 * otherwise the trade number and amount come from TransactionDetailsActivity's static fields and
 * the user only confirms. Once confirmed, a background thread builds an ISO 8583 "0200" request
 * with processing code "020100" and sends it. For chip cards the response goes back to the EMV
 * controller, which later calls onEmvFinished; for stripe cards the success or failure screen
 * opens directly. The tradeNo and transAmount fields carry the chosen trade from the dialog
 * handlers to the sending threads, and the static TradeMainActivity flags plus
 * processingLock/processingUnLock keep the activity in step.
 */
package com.android.hst.ndl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.WindowManager;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;
import com.android.hst.activity.TradeMainActivity;
import com.android.hst.activity.TransactionDetailsActivity;
import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.ICDATA;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLBCD;
import com.android.hst.resources.AbstractDevice;
import com.android.yishua.R;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;
import org.jpos.tlv.TLVList;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForeignCardVoidTransferListener implements TransferListener {

	private String TAG = "ForeignCardVoidTransferListener";
	private AbstractDevice connected_device;
	/**
	 * Static, yet set by the constructor, so each new instance replaces the activity seen by every
	 * instance's callbacks and by any thread still running.
	 */
	public static TradeMainActivity mainActivity;
	private Intent intent;
	private SwipResult swipRslt;
	/**
	 * Reference number of the sale being voided, packed into field 37; it must be set from the
	 * chosen server record or from TransactionDetailsActivity before either send method runs.
	 */
	private String tradeNo = "";
	/**
	 * Amount of the sale being voided as a decimal string such as "10.50"; both send methods turn
	 * it into field 4.
	 */
	private String transAmount = "";
	/**
	 * Holds the last modal built inside a runOnUiThread block so its button handlers can dismiss
	 * it; it is only assigned once that UI-thread block has run.
	 */
	private Dialog message_dialog;
	/**
	 * Suffix added to failure messages; doPinInput sets it when PIN entry is cancelled, and each
	 * start path resets it to empty.
	 */
	private String promptInformation = "";
	/**
	 * Index of the list item last tapped in the pick dialog; shared by all instances, and reset to
	 * 0 after confirm or cancel so the next list matches its preselected first item.
	 */
	private static int selectedIndex = 0;
	/**
	 * Field map of the trade picked from the server list, holding keys such as tradeNo and
	 * transAmount.
	 */
	private Map<String, String> tranInfo = null;

	public ForeignCardVoidTransferListener(AbstractDevice connected_device, TradeMainActivity mainActivity) {
		this.connected_device = connected_device;
		this.mainActivity = mainActivity;
		// One Intent is reused for every result screen, so its class name, flags and extras are
		// overwritten on each use.
		this.intent = new Intent();
		promptInformation = "";
	}

	@Override
	public void onFallback(EmvTransInfo emvTransInfo) throws Exception {
		// Chip reading degraded, so the stripe flow takes over; startSwipTransfer swipes on its
		// own thread, so processingUnLock below runs without waiting for the swipe.
		Log.w(TAG, "onFallback(EmvTransInfo arg0),交易降级");
		mainActivity.appendInteractiveInfoAndShow("交易降级", 2);
		startSwipTransfer();
		mainActivity.processingUnLock();
	}

	/**
	 * Called when the chip kernel needs online authorisation. This method only picks and confirms
	 * the trade in a dialog; the request is sent later by IcCardSendMessageData from the positive
	 * button, while the kernel waits.
	 */
	@Override
	public void onRequestOnline(final EmvTransController controller, final EmvTransInfo emvTransInfo)
			throws Exception {
		PosApplication application = (PosApplication) mainActivity.getApplication();
		application.setOperType(0);
		Log.e(TAG, "onRequestOnline(),IC卡 交易");
		promptInformation = "";
		TradeMainActivity.isTrade = -1;
		// With the open-card-reader flag at 1, no void is attempted and only the track text is
		// stored in the application.
		int isOpenCardRead = ((PosApplication) mainActivity.getApplication()).getOpen_card_reader_flag();
		if (isOpenCardRead != 1) {
			// POS serial and batch numbers are left-padded to six digits, so 42 becomes "000042";
			// both are also published on TradeMainActivity for later screens.
			final String posNo = ISOUtil.padleft(String.valueOf(connected_device.getController().getPOSNo()), 6, '0');
			final String batchNO = ISOUtil.padleft(String.valueOf(connected_device.getController().getPOSBatchNO()), 6,
					'0');

			TradeMainActivity.posNo = posNo;
			TradeMainActivity.batchNO = batchNO;

			// Exactly "0.00" is taken as no trade preselected, so the card's recent sales are
			// listed; any other text uses the trade chosen on the details screen.
			if ("0.00".equals(TradeMainActivity.amount)) {
				final Map<String, Map<String, String>> tranInfoMap;
				final String[] tradeNos;
				// Blocking HTTP call on the callback thread; it yields an empty map on a non-200
				// status or on any caught error.
				tranInfoMap = tradeListQuery(PosApplication.userName, PosApplication.phoneNumber,
						PosApplication.password, emvTransInfo.getCardNo());
				// An empty map leads to the "nothing to void" dialog further down.
				if (tranInfoMap.size() > 0) {
					tradeNos = new String[tranInfoMap.size()];
					// Each label reads "<tradeNo>，金额：<amount>", e.g. "T1，金额：10.00"; the full-width
					// comma is later split on to recover the key "T1". Labels follow the map's key
					// order, which holds while the map is unchanged, so index i here and which in
					// the listener name the same entry.
					for (int i = 0; i < tranInfoMap.keySet().size(); i++) {
						tradeNos[i] = tranInfoMap.keySet().toArray()[i].toString() + "，金额："
								+ tranInfoMap.get(tranInfoMap.keySet().toArray()[i]).get("transAmount");
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
					builder.setTitle("请选择要撤销的交易");
					// 设置一个下拉的列表选择项
					builder.setSingleChoiceItems(tradeNos, 0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selectedIndex = which;
							mainActivity.appendInteractiveInfoAndShow(
									tranInfoMap.get(tranInfoMap.keySet().toArray()[which]).get("transAmount"), 4);
						}
					});
					// Confirm looks the trade up by the label's text before the full-width comma,
					// copies its number and amount into the fields read by the send thread, then
					// starts the send.
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TradeMainActivity.isTrade = selectedIndex;
							dialog.dismiss();
							tranInfo = tranInfoMap.get(tradeNos[selectedIndex].split("，")[0]);
							tradeNo = tranInfo.get("tradeNo");
							transAmount = tranInfo.get("transAmount");
							selectedIndex = 0;
							IcCardSendMessageData(controller, emvTransInfo, posNo);
						}
					});
					// Cancelling also cancels the EMV transaction so the kernel stops waiting for
					// an online result.
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TradeMainActivity.isTrade = -1;
							selectedIndex = 0;
							controller.cancelEmv();
							mainActivity.processingUnLock();
							mainActivity.appendInteractiveInfoAndShow("撤销失败，您取消了交易！", 2);
						}
					});

					if (mainActivity != null) {
						// Dialogs must be shown on the UI thread; BadTokenException occurs when
						// the activity window is no longer valid and is only printed.
						mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									builder.create().show();
									mainActivity.appendInteractiveInfoAndShow("请选择要撤销的交易", 2);
								} catch (WindowManager.BadTokenException e) {
									System.out.println(e.getMessage());
								}
							}
						});
					}
					// Returning leaves the kernel waiting; the flow continues from whichever
					// dialog button is pressed.
					TradeMainActivity.isTrade = 0;
					return;
				}
				// No trade to void: the EMV transaction is cancelled and a non-cancellable dialog
				// is shown whose OK button finishes the activity.
				controller.cancelEmv();
				TradeMainActivity.isTrading = false;
				mainActivity.appendInteractiveInfoAndShow("没有查询到可以撤销的交易", 0);
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				// 2、设置标题
				builder.setTitle("撤销失败").setMessage("没有查询到可以撤销的交易.");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissal and finish run on a new thread started from the OK click.
						new Thread(new Runnable() {
							@Override
							public void run() {
								message_dialog.dismiss();
								mainActivity.finish();
							}
						}).start();
					}
				});
				if (mainActivity != null) {
					mainActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mainActivity != null) {
								message_dialog = builder.create();
								message_dialog.setCancelable(false);
								message_dialog.setCanceledOnTouchOutside(false);
								message_dialog.show();
							}
						}
					});
				}
				return;
			} else {
				// A trade was already picked on the details screen, so only a yes/no confirmation
				// is needed.
				tradeNo = TransactionDetailsActivity.tradeNo;
				transAmount = TransactionDetailsActivity.tradeAmount;
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				// 2、设置标题
				builder.setTitle("插卡成功").setMessage("是否撤销交易？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirmation sends the void at once with the preselected trade and
						// amount.
						TradeMainActivity.isTrade = 1;
						IcCardSendMessageData(controller, emvTransInfo, posNo);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TradeMainActivity.isTrade = 0;
						// Refusing cancels the EMV transaction and releases the processing lock.
						controller.cancelEmv();
						mainActivity.processingUnLock();
						mainActivity.appendInteractiveInfoAndShow("您取消了交易！", 2);
					}
				});

				if (mainActivity != null) {
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								builder.create().show();
								mainActivity.appendInteractiveInfoAndShow("是否撤销交易？", 2);
							} catch (WindowManager.BadTokenException e) {
								System.out.println(e.getMessage());
							}
						}
					});
				}
			}
		} else {
			Log.e(TAG, "onRequestOnline(),else {.....");
			// Reads track text from the controller with argument 1 and stores it on the
			// application for other screens.
			SwipResult swipResult = connected_device.getController().getTrackText(1);
			application.setSwipResult(swipResult);
		}
		// Runs right after a dialog is queued and before the user answers, so values set by the
		// dialog buttons replace this one.
		TradeMainActivity.isTrade = 0;
	}

	/**
	 * Sends the chip void on a new thread because ISO8583Utils.send does network I/O; tradeNo and
	 * transAmount must already be set. The response code, authorisation code and issuer TLV data
	 * are handed to controller.secondIssuance, after which the kernel finishes the card session
	 * and reports through onEmvFinished.
	 */
	private void IcCardSendMessageData(final EmvTransController controller, final EmvTransInfo emvTransInfo,
			final String posNo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// Starts the activity's countdown; onError and onEmvFinished cancel it.
					mainActivity.timeCount.start();
					ISOMsg msg = new ISOMsg();
					msg.setHeader(TransConst.header);
					msg.setBitMap(TransConst.bitMap);
					msg.set(0, new BCD("0200"));// 交易类型
					if (emvTransInfo.getCardNo() != null) {
						// Field 2 is only set when the chip reported a card number.
						msg.set(2, new LLBCD(emvTransInfo.getCardNo()));// 3.卡号
					}
					msg.set(3, new BCD("020100"));// 4.交易处理码
					// Converts the amount to minor units and pads to 12 digits: "10.50" × 100 =
					// 1050, giving "000000001050".
					int intA = (new BigDecimal(transAmount)).multiply(new BigDecimal(100)).intValue();
					String strA = String.valueOf(intA);
					String strB = ISOUtil.padleft(strA, 12, '0');
					msg.set(4, new BCD(strB));// 5.交易金额
					// Field 11 carries the padded POS serial number.
					msg.set(11, new BCD(posNo));// 6.pos交易序列号
					// Entry mode "052" here; the stripe path sends "022" instead.
					msg.set(22, new BCD("052"));// 服务点输入方式码
					msg.set(24, new BCD("026"));
					msg.set(25, new BCD("00"));// 8.服务点条件码
					if (emvTransInfo.getTrack_2_eqv_data() != null) {
						// The track 2 equivalent bytes are turned into hex text and every 'F'
						// character is removed before packing into field 35.
						msg.set(35, new LLBCD(ISOUtils.hexString(emvTransInfo.getTrack_2_eqv_data()).replace("F", "")));// 3.二磁道信息
					}
					msg.set(37, new ASCII(tradeNo));// 11.系统参考号
					msg.set(41, new ASCII(PosApplication.terminalNo));// 12.终端代码
					msg.set(42, new ASCII(PosApplication.merNo));// 13.商户代码
					// The tag package for TransConst.L_55TAGS is built twice, once to test for
					// null and once to pack into field 55.
					if (emvTransInfo.setExternalInfoPackage(TransConst.L_55TAGS) != null) {
						msg.set(55, new ICDATA(
								ISOUtil.hexString(emvTransInfo.setExternalInfoPackage(TransConst.L_55TAGS).pack())));
					}

					for (int i = 0; i < 64; ++i) {
						msg.get(i);
					}

					// Blocks until the host responds; ISOException or IOException skip straight to
					// the handlers below.
					ISOMsg MS = ISO8583Utils.send(msg);
					((PosApplication) mainActivity.getApplication()).setMsg(MS);
					for (int i = 0; i < 64; ++i) {
						MS.get(i);
					}
					// On any code other than "00", reasonMessage starts as the raw code and is
					// replaced by the dictionary text for the matching key; a key mapped to null
					// keeps the code itself. For example, code "51" with no dictionary entry
					// leaves "51".
					if (!"00".equals(MS.get(39).getFiledValue())) {
						PosApplication.reasonMessage = MS.get(39).getFiledValue();
						Iterator<?> iter = MainMenuActivity.dictionaryData.keySet().iterator();
						while (iter.hasNext()) {
							Object key = iter.next();
							if (key.equals(MS.get(39).getFiledValue())
									&& key.equals(MS.get(39).getFiledValue())) {
								if (MainMenuActivity.dictionaryData.get(key) != null) {
									PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
								} else {
									PosApplication.reasonMessage = (String) key;
								}
							}
						}
					}
					SecondIssuanceRequest req = new SecondIssuanceRequest();
					// The host response code is passed to the card whether or not it is "00", so
					// the card decides the outcome during second issuance.
					req.setAuthorisationResponseCode(MS.get(39).getFiledValue());
					Log.e(TAG, "onRequestOnline(),isoMsg.get(55) == " + MS.get(55));
					TLVList tlv = new TLVList();
					// Field 55 is only parsed when present and non-empty.
					if (MS.get(55) != null && MS.get(55).getFiledValue() != null
							&& !"".equals(MS.get(55).getFiledValue())) {
						tlv.unpack(ISOUtils.hex2byte(MS.get(55).getFiledValue()));
						// Tags 145, 113 and 114 are decimal for 0x91, 0x71 and 0x72, filling the
						// issuer authentication data and the two issuer script templates; empty
						// values are skipped.
						if (tlv.getValue(145) != null && !"".equals(tlv.getValue(145))) {
							req.setIssuerAuthenticationData(tlv.getValue(145));
						}
						if (tlv.getValue(113) != null && !"".equals(tlv.getValue(113))) {
							req.setIssuerScriptTemplate1(tlv.getValue(113));
						}
						if (tlv.getValue(114) != null && !"".equals(tlv.getValue(114))) {
							req.setIssuerScriptTemplate2(tlv.getValue(114));
						}
					}
					// A missing field 38 gives an empty authorisation code.
					req.setAuthorisationCode(MS.get(38) != null ? MS.get(38).getFiledValue() : "");
					controller.secondIssuance(req);

				} catch (ISOException e) {
					// Network or packing failure: the EMV transaction is cancelled and onError
					// shows the failure screen, unlocks and stops the countdown.
					e.printStackTrace();
					controller.cancelEmv();
					onError(controller, e);
				} catch (IOException e) {
					e.printStackTrace();
					controller.cancelEmv();
					onError(controller, e);
				}
			}
		}).start();
	}

	/**
	 * A void of this kind does not expect the kernel to request a PIN; the request is reported as
	 * an error and the EMV transaction cancelled.
	 */
	@Override
	public void onRequestPinEntry(EmvTransController controller, EmvTransInfo emvTransInfo) throws Exception {
		Log.e(TAG, "onRequestPinEntry()........");
		mainActivity.appendInteractiveInfoAndShow("错误的事件返回，不可能要求密码输入！", 1);
		controller.cancelEmv();
		TradeMainActivity.isTrading = false;
	}

	@Override
	public void onRequestSelectApplication(EmvTransController controller, EmvTransInfo emvTransInfo) throws Exception {
		Log.e(TAG, "onRequestSelectApplication()........");
		mainActivity.appendInteractiveInfoAndShow("错误的事件返回，不可能要求应用选择！", 1);
		controller.cancelEmv();
		TradeMainActivity.isTrading = false;
	}

	@Override
	public void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo emvTransInfo) throws Exception {
		Log.i(TAG, "onRequestTransferConfirm()........");
		mainActivity.appendInteractiveInfoAndShow("错误的事件返回，不可能要求交易确认！", 1);
		controller.cancelEmv();
		TradeMainActivity.isTrading = false;
	}

	@Override
	public void onOpenCardreaderCanceled() {
		Log.e(TAG, "onOpenCardreaderCanceled()");
		TradeMainActivity.isTrading = false;
		mainActivity.finish();
		mainActivity.appendInteractiveInfoAndShow("用户撤销刷卡操作！", 2);
		mainActivity.processingUnLock();
	}

	@Override
	public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt) {
		Log.e(TAG, "onSwipMagneticCard()");
		startSwipTransfer(swipRslt, amt);
	}

	@Override
	public void onError(EmvTransController controller, Exception exception) {
		Log.e(TAG, "onError(EmvTransController arg0, Exception arg1)");
		Log.e(TAG, "onError(),arg1.getMessage() == " + exception.getMessage());
		if (mainActivity != null) {

			if ("device invoke timeout!7".equals(exception.getMessage())) {
				mainActivity.appendInteractiveInfoAndShow("操作超时，交易失败", 1);
			} else {
				mainActivity.appendInteractiveInfoAndShow("撤销失败" + promptInformation, 1);
				intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				mainActivity.startActivity(intent);
			}

			mainActivity.processingUnLock();
			TradeMainActivity.isTrading = false;
			if (mainActivity.timeCount != null) {
				mainActivity.timeCount.cancel();
			}
			if (mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()) {
				mainActivity.countdownDialog.dismiss();
			}
		}
	}

	/**
	 * Swipe flow started on fallback: on a new thread it asks the device for a swipe within 30 s,
	 * shows track data, takes a PIN, then hands the card to startSwipTransfer(swipRslt, amt). A
	 * null swipe result means the swipe was cancelled.
	 */
	public void startSwipTransfer() {
		Log.e(TAG, "startSwipTransfer()");
		promptInformation = "";
		TradeMainActivity.isTrade = -1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PosApplication application = (PosApplication) mainActivity.getApplication();
					BigDecimal amt = application.getAmt();
					// "#.00" gives two decimals with no forced leading zero: 5 → "5.00", 0.5 →
					// ".50"; new BigDecimal(".50") still parses as 0.50.
					DecimalFormat df = new DecimalFormat("#.00");
					mainActivity.appendInteractiveInfoAndShow("输入金额为:" + df.format(amt).toString() + "<br>请刷卡...", 0);
					connected_device.getController().clearScreen();
					try {
						swipRslt = connected_device.getController().swipCard(
								"输入金额为:" + df.format(amt).toString() + "\n请刷卡", 30000, TimeUnit.MILLISECONDS);
						if (swipRslt != null) {
							byte[] track2 = swipRslt.getSecondTrackData();
							byte[] track3 = swipRslt.getThirdTrackData();
							mainActivity.appendInteractiveInfoAndShow("getValidDate:" + swipRslt.getValidDate(), 3);
							mainActivity
									.appendInteractiveInfoAndShow("getValidDate:" + swipRslt.getServiceCode(), 3);
							mainActivity.appendInteractiveInfoAndShow("刷卡成功", 0);
							mainActivity.appendInteractiveInfoAndShow(
									"二磁道:" + (track2 == null ? "null" : Dump.getHexDump(track2)), 3);
							mainActivity.appendInteractiveInfoAndShow(
									"三磁道:" + (track3 == null ? "null" : Dump.getHexDump(track3)), 3);
							mainActivity.appendInteractiveInfoAndShow("<br>请输入密码:", 0);
							// Only a non-null encrypted PIN continues; a cancelled PIN, a missing
							// connection or the connector type that skips PIN entry returns null
							// and stops here.
							if (doPinInput(swipRslt, new BigDecimal(df.format(amt))) != null) {
								startSwipTransfer(swipRslt, new BigDecimal(df.format(amt)));
							}
						} else {
							connected_device.getController().clearScreen();
							mainActivity.appendInteractiveInfoAndShow("刷卡撤销", 0);
						}
					} catch (Exception e) {
						// A timeout only reports and unlocks; a device error offers a retry
						// dialog.
						if (e instanceof ProcessTimeoutException) {
							mainActivity.appendInteractiveInfoAndShow("swipe failed:超时！", 1);
							mainActivity.processingUnLock();
						} else if ((e instanceof DeviceRTException)) {
							mainActivity.appendInteractiveInfoAndShow("swipe failed:交易失败", 1);
							AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
							// 2、设置标题
							builder.setTitle("swipe failed:").setMessage("是否重新刷卡或插卡?");
							builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Retry runs on a new thread because reDoSwipeCard blocks on
									// the card reader.
									new Thread(new Runnable() {
										@Override
										public void run() {
											message_dialog.dismiss();
											reDoSwipeCard();
										}
									}).start();
								}
							});
							builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Declining the retry just dismisses and releases the lock.
									message_dialog.dismiss();
									mainActivity.processingUnLock();
								}
							});

							if (mainActivity != null) {
								mainActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (mainActivity != null) {
											message_dialog = builder.create();
											message_dialog.setCancelable(false);
											message_dialog.setCanceledOnTouchOutside(false);
											message_dialog.show();
										}
									}
								});
							}
						}
					}
				} catch (Exception e) {
					mainActivity.appendInteractiveInfoAndShow("交易处理异常", 1);
					TradeMainActivity.isTrading = false;
					Log.e(TAG, "startSwipTransfer(),e == " + e.getMessage());
					e.printStackTrace();
				} finally {
					// The lock is released on every exit, including after the retry dialog is
					// queued but before it is answered.
					mainActivity.processingUnLock();
				}
			}
		}).start();
	}

	/**
	 * Posts a form to the trade-query endpoint for this card's successful, normal "dccSales"
	 * trades from the last 24 hours and returns them keyed by tradeNo. Login values come from
	 * PosApplication statics. Any caught failure, or a status other than 200, yields an empty or
	 * partly filled map, never null.
	 */
	@SuppressWarnings("resource")
	private Map<String, Map<String, String>> tradeListQuery(String userName, String phoneNumber, String password,
			String cardNo) {

		String uri = "https://pos-gateway.example/mpos/api/transmgr/queryTransList";
		HttpPost post = new HttpPost(uri);

		Map<String, Map<String, String>> transInfoList = new HashMap<String, Map<String, String>>();
		HttpResponse response = null;
		int code = 0;
		String receivedData = null;
		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("userName", PosApplication.userName));// 登陆名
			nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));// 手机号
			nvps.add(new BasicNameValuePair("passWord", PosApplication.password));// 密码
			nvps.add(new BasicNameValuePair("isSucceed", "succeed"));// 查询成功的交易
			// The channel filter is only sent when PosApplication.isForeignPay is set.
			if (PosApplication.isForeignPay) {
				nvps.add(new BasicNameValuePair("channleType", "forpay"));// 外卡渠道
			}
			nvps.add(new BasicNameValuePair("cardNo", cardNo));// 银行卡卡号
			nvps.add(new BasicNameValuePair("transType", "dccSales"));// 交易类型
			nvps.add(new BasicNameValuePair("isNormal", "normal"));// 查询正常交易
			// 86400000 ms is 24 hours; both ends of the window use "yyyy-MM-dd HH:mm:ss" in the
			// device's default time zone.
			nvps.add(new BasicNameValuePair("transTimeStart", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.CHINESE)).format(new Timestamp(System.currentTimeMillis() - 86400000L))));// 交易开始时间
			nvps.add(new BasicNameValuePair("transTimeEnd",
					(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE))
							.format(new Timestamp(System.currentTimeMillis()))));// 交易结束时间
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpClient client = PosApplication.getNewHttpClient();
			response = client.execute(post);
			code = response.getStatusLine().getStatusCode();
			Log.e(TAG, "tradeListQuery(),code == " + code);
			if (code == 200) {
				receivedData = EntityUtils.toString(response.getEntity());
				JSONObject jsonObj = new JSONObject(receivedData);
				// A missing "transList" throws and falls to the generic catch, which returns the
				// empty map.
				JSONArray trandeList = jsonObj.getJSONArray("transList");
				Log.e(TAG, "tradeListQuery(),trandeList is " + trandeList);
				for (int i = 0; i < trandeList.length(); i++) {
					Map<String, String> tempMap = new HashMap<String, String>();
					JSONObject dataValue = trandeList.getJSONObject(i);
					String respCode = jsonObj.getString("respCode");
					Log.i(TAG, "tradeListQuery(),respCode == " + respCode);

					tempMap.put("merNo", dataValue.getString("merNo"));
					tempMap.put("terNo", dataValue.getString("terNo"));
					tempMap.put("tradeNo", dataValue.getString("tradeNo"));
					tempMap.put("transAmount", dataValue.getString("transAmount"));
					tempMap.put("posNo", dataValue.getString("posNo"));
					tempMap.put("batchNo", dataValue.getString("batchNo"));
					tempMap.put("autoCode", dataValue.getString("autoCode"));

					// Keyed by tradeNo, so a repeated tradeNo keeps only the last record.
					transInfoList.put(dataValue.getString("tradeNo"), tempMap);
				}
				return transInfoList;
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "tradeListQuery(),ClientProtocolException e == " + e);
		} catch (IOException e) {
			// Network failure posts a toast through the activity's UI handler because this may run
			// off the UI thread.
			Log.e(TAG, "tradeListQuery(),IOException e == " + e);
			PosApplication.ToastString = mainActivity.getResources().getString(
					R.string.network_connection_is_unavailabl);
			TradeMainActivity.UiHandler.sendEmptyMessage(TradeMainActivity.ToastShow);
		} catch (Exception e) {
			Log.e(TAG, "tradeListQuery(),Exception e == " + e);
		}
		return transInfoList;
	}

	/**
	 * Stripe counterpart of onRequestOnline's selection: on a new thread it lists or confirms the
	 * trade to void and, on confirmation, starts swipeSendMessageData. No EMV controller is
	 * involved, so cancelling only unlocks.
	 */
	public void startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt) {
		Log.e(TAG, "startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt)");
		promptInformation = "";
		TradeMainActivity.isTrade = -1;
		((PosApplication) mainActivity.getApplication()).setOperType(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					connected_device.getController().clearScreen();
					if (swipRslt != null) {
						swipRslt.getAccount().getAcctNo();
						if ("0.00".equals(TradeMainActivity.amount)) {
							final Map<String, Map<String, String>> tranInfoMap;
							final String[] tradeNos;
							tranInfoMap = tradeListQuery(PosApplication.userName, PosApplication.phoneNumber,
									PosApplication.password, swipRslt.getAccount().getAcctNo());
							if (tranInfoMap.size() > 0) {
								tradeNos = new String[tranInfoMap.size()];
								for (int i = 0; i < tranInfoMap.keySet().size(); i++) {
									tradeNos[i] = tranInfoMap.keySet().toArray()[i].toString() + "，金额："
											+ tranInfoMap.get(tranInfoMap.keySet().toArray()[i]).get("transAmount");
								}

								AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
								builder.setTitle("请选择要撤销的交易");
								// 设置一个下拉的列表选择项
								builder.setSingleChoiceItems(tradeNos, 0, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										selectedIndex = which;
										mainActivity.appendInteractiveInfoAndShow(
												tranInfoMap.get(tranInfoMap.keySet().toArray()[which])
														.get("transAmount"),
												4);
										Log.e(TAG, "startSwipTransfer(),setSingleChoiceItems,selectedIndex == "
												+ selectedIndex);
									}
								});
								builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										TradeMainActivity.isTrade = selectedIndex;
										dialog.dismiss();
										// Same lookup as the chip path: the label's text before
										// the full-width comma is the tradeNo key.
										tranInfo = tranInfoMap.get(tradeNos[selectedIndex].split("，")[0]);
										tradeNo = tranInfo.get("tradeNo");
										transAmount = tranInfo.get("transAmount");
										selectedIndex = 0;
										swipeSendMessageData(swipRslt, amt);
									}
								});
								// Cancel only unlocks and reports; there is no EMV session to
								// cancel on this path.
								builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										TradeMainActivity.isTrade = -1;
										selectedIndex = 0;
										mainActivity.processingUnLock();
										mainActivity.appendInteractiveInfoAndShow("撤销失败，您取消了交易！", 2);
									}
								});

								if (mainActivity != null) {
									mainActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												builder.create().show();
												mainActivity.appendInteractiveInfoAndShow("请选择要撤销的交易", 2);
											} catch (WindowManager.BadTokenException e) {
												System.out.println(e.getMessage());
											}
										}
									});
								}
								// Returning inside the try still runs the finally block, so the
								// processing lock is released while the dialog waits for the user.
								return;
							}
							// No trade found: a non-cancellable dialog is shown whose OK finishes
							// the activity.
							mainActivity.appendInteractiveInfoAndShow("没有查询到可以撤销的交易", 0);
							AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
							// 2、设置标题
							builder.setTitle("撤销失败").setMessage("没有查询到可以撤销的交易.");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new Thread(new Runnable() {
										@Override
										public void run() {
											message_dialog.dismiss();
											mainActivity.finish();
										}
									}).start();
								}
							});
							if (mainActivity != null) {
								mainActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (mainActivity != null) {
											message_dialog = builder.create();
											message_dialog.setCancelable(false);
											message_dialog.setCanceledOnTouchOutside(false);
											message_dialog.show();
										}
									}
								});
							}
							return;
						} else {
							// The trade preselected on the details screen is used and only
							// confirmation is asked.
							tradeNo = TransactionDetailsActivity.tradeNo;
							transAmount = TransactionDetailsActivity.tradeAmount;
							AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
							// 2、设置标题
							builder.setTitle("刷卡成功").setMessage("是否撤销交易？");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									TradeMainActivity.isTrade = 1;
									swipeSendMessageData(swipRslt, amt);
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									TradeMainActivity.isTrade = 0;
									mainActivity.processingUnLock();
									mainActivity.appendInteractiveInfoAndShow("您取消了交易！", 2);
								}
							});

							if (mainActivity != null) {
								mainActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											builder.create().show();
											mainActivity.appendInteractiveInfoAndShow("是否撤销交易？", 2);
										} catch (WindowManager.BadTokenException e) {
											System.out.println(e.getMessage());
										}
									}
								});
							}
						}
					} else {
						// A null swipe result means the swipe was cancelled.
						connected_device.getController().clearScreen();
						mainActivity.appendInteractiveInfoAndShow("刷卡撤销", 2);
					}
				} catch (Exception e) {
					// Any failure on this thread clears isTrading and stops the countdown and its
					// dialog.
					mainActivity.appendInteractiveInfoAndShow("交易处理异常", 1);
					TradeMainActivity.isTrading = false;
					Log.e(TAG, "startSwipTransfer(),e == " + e.getMessage());
					if (mainActivity != null) {
						if (mainActivity.timeCount != null) {
							mainActivity.timeCount.cancel();
						}
						if (mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()) {
							mainActivity.countdownDialog.dismiss();
						}
					}
					e.printStackTrace();
				} finally {
					mainActivity.processingUnLock();
				}
			}
		}).start();
	}

	/**
	 * Sends the stripe void on a new thread and routes to the result screen itself, since no chip
	 * kernel follows. It re-reads the POS serial and batch numbers, then needs tradeNo and
	 * transAmount already set.
	 */
	private void swipeSendMessageData(final SwipResult swipRslt, final BigDecimal amt) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String posNo = ISOUtil
							.padleft(String.valueOf(connected_device.getController().getPOSNo()), 6, '0');
					final String batchNO = ISOUtil
							.padleft(String.valueOf(connected_device.getController().getPOSBatchNO()), 6, '0');

					TradeMainActivity.posNo = posNo;
					TradeMainActivity.batchNO = batchNO;

					mainActivity.timeCount.start();
					ISOMsg msg = new ISOMsg();
					msg.setHeader(TransConst.header);
					msg.setBitMap(TransConst.bitMap);
					msg.set(0, new BCD("0200"));// 交易类型
					// Track 2 bytes are read as text; the card number is the part before '='. For
					// "1234=5678", field 2 gets "1234" and field 35 gets "1234D5678".
					String accountno = new String(swipRslt.getSecondTrackData());
					String strA = accountno.split("\\=")[0];
					msg.set(2, new LLBCD(strA));// 3.卡号
					msg.set(3, new BCD("020100"));// 4.交易处理码
					// Same minor-unit conversion as the chip path: "10.50" becomes "000000001050".
					int intA = (new BigDecimal(transAmount)).multiply(new BigDecimal(100)).intValue();
					String strB = ISOUtil.padleft(String.valueOf(intA), 12, '0');
					msg.set(4, new BCD(strB));// 5.交易金额
					msg.set(11, new BCD(posNo));// 6.pos交易序列号
					swipRslt.getValidDate();
					// Entry mode "022" for the stripe path.
					msg.set(22, new BCD("022"));// 服务点输入方式码
					msg.set(24, new BCD("026"));
					msg.set(25, new BCD("00"));// 8.服务点条件码
					if (swipRslt.getSecondTrackData() != null) {
						msg.set(35, new LLBCD(accountno.replace("=", "D").replace("F", "")));// 3.二磁道信息
					}
					msg.set(37, new ASCII(tradeNo));// 11.系统参考号
					msg.set(41, new ASCII(PosApplication.terminalNo));// 12.终端代码
					msg.set(42, new ASCII(PosApplication.merNo));// 13.商户代码

					for (int i = 0; i < 64; ++i) {
						msg.get(i);
					}

					ISOMsg MS = ISO8583Utils.send(msg);
					((PosApplication) mainActivity.getApplication()).setMsg(MS);
					for (int i = 0; i < 64; ++i) {
						MS.get(i);
					}
					// The response is stored again with operation type 0 before the result screen
					// reads it.
					PosApplication application = (PosApplication) mainActivity.getApplication();
					application.setMsg(MS);
					application.setOperType(0);
					// Response code "00" opens the order screen with the revocation-success title;
					// any other code resolves reasonMessage from the dictionary and opens
					// TradeFailActivity.
					if ("00".equals(MS.get(39).getFiledValue())) {
						intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeOrderActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						intent.putExtra("tradeType",
								mainActivity.getResources().getString(R.string.revocation_success));
						mainActivity.startActivity(intent);
					} else {
						if (!"00".equals(MS.get(39).getFiledValue())) {
							PosApplication.reasonMessage = MS.get(39).getFiledValue();
							Iterator<?> iter = MainMenuActivity.dictionaryData.keySet().iterator();
							while (iter.hasNext()) {
								Object key = iter.next();
								if (key.equals(MS.get(39).getFiledValue())) {
									if (key.equals(MS.get(39).getFiledValue())) {
										if (MainMenuActivity.dictionaryData.get(key) != null) {
											PosApplication.reasonMessage = (String) MainMenuActivity.dictionaryData.get(key);
										} else {
											PosApplication.reasonMessage = (String) key;
										}
									}
								}
							}
						}
						intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						mainActivity.startActivity(intent);
					}
					// The trade activity finishes after the result screen is started.
					mainActivity.finish();
					TradeMainActivity.isTrade = 0;
				} catch (Exception e) {
					Log.e(TAG, "startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt),交易处理异常, e == "
							+ e.getMessage());
					mainActivity.appendInteractiveInfoAndShow("交易失败" + promptInformation, 1);
					TradeMainActivity.isTrading = false;
					if (mainActivity != null) {
						if (mainActivity.timeCount != null) {
							mainActivity.timeCount.cancel();
						}
						if (mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()) {
							mainActivity.countdownDialog.dismiss();
						}
					}
					e.printStackTrace();
				} finally {
					mainActivity.processingUnLock();
				}
			}
		}).start();
	}

	/**
	 * Asks the device for a 6-digit PIN with the amount shown as "0.00" format (e.g. 5 → "5.00").
	 * Without a listener the call blocks and returns the event; with a listener it returns null at
	 * once and the result goes to the listener.
	 */
	private PinInputEvent inputPwd(String acctNo, BigDecimal amt, SwipResult swipRslt,
			DeviceEventListener<PinInputEvent> listener) throws Exception {
		Log.e(TAG, "inputPwd()");
		Log.e(TAG, "inputPwd(), amt == " + amt);
		DecimalFormat df = new DecimalFormat("0.00");
		String displayMessage = "撤销金额为:" + df.format(amt) + "\n请输入密码:";

		mainActivity.appendInteractiveInfoAndShow("请输入密码", 2);
		if (listener == null) {
			return (PinInputEvent) this.connected_device.getController().startPininput(acctNo, 6, displayMessage);
		} else {
			this.connected_device.getController().startPininput(acctNo, 6, displayMessage, listener);
			return null;
		}
	}

	/**
	 * Returns the encrypted PIN block as hex, or null when no connection parameters are available,
	 * when the connector type is IM81CONNECTOR_V100, or when PIN entry is cancelled. Callers only
	 * continue the void on a non-null result.
	 */
	public String doPinInput(final SwipResult swipRslt, final BigDecimal amt) throws Exception {

		Log.e(TAG, "doPinInput()");
		Log.e(TAG, "doPinInput(),amt == " + amt);
		PinInputEvent event = null;
		DeviceConnParams connParams = this.connected_device.getController().getDeviceConnParams();
		String encrypPin = null;
		if (connParams == null) {
			mainActivity.appendInteractiveInfoAndShow("无法获得设备连接方式!密码输入停止!", 1);
		} else if (DeviceConnType.IM81CONNECTOR_V100 == connParams.getConnectType()) {
			return encrypPin;
		} else {
			event = this.inputPwd(swipRslt.getAccount().getAcctHashId(), amt, swipRslt, null);
			Log.e(TAG, "doPinInput(),提示输入密码");
			if (event == null) {
				// Kept so later failure messages explain that the PIN was cancelled.
				promptInformation = "，您取消了密码输入";
				mainActivity.appendInteractiveInfoAndShow("密码输入撤销", 2);
				return encrypPin;
			} else {
				promptInformation = "";
				encrypPin = ISOUtil.hexString(event.getEncrypPin());
			}
		}
		return encrypPin;
	}

	/**
	 * Blocking retry of the swipe, run on a background thread from a dialog button. It locks
	 * processing, asks for a swipe or chip within 30 s, takes a PIN, and on a further device error
	 * offers the same retry dialog again, so retries can repeat without limit.
	 */
	private void reDoSwipeCard() {
		Log.e(TAG, "reDoSwipeCard()");
		mainActivity.processingLock();
		Log.e(TAG, "reDoSwipeCard(),mainActivity.processingLock();");
		PosApplication application = (PosApplication) mainActivity.getApplication();
		BigDecimal amt = application.getAmt();
		DecimalFormat df = new DecimalFormat("#.00");
		connected_device.getController().clearScreen();
		try {
			swipRslt = connected_device.getController().swipCard("交易金额:" + df.format(amt).toString() + "\n请刷卡或者插入IC卡",
					30000, TimeUnit.MILLISECONDS);
			if (swipRslt == null) {
				connected_device.getController().clearScreen();
				mainActivity.processingUnLock();
			} else {
				// startSwipTransfer runs on its own thread, so the unlock below happens without
				// waiting for the void.
				if (doPinInput(swipRslt, new BigDecimal(df.format(amt))) != null) {
					startSwipTransfer(swipRslt, new BigDecimal(df.format(amt)));
				}
				Log.e(TAG, "reDoSwipeCard(),输入密码");
				mainActivity.processingUnLock();
			}
		} catch (Exception e) {
			// A timeout only reports and unlocks.
			if (e instanceof ProcessTimeoutException) {
				mainActivity.appendInteractiveInfoAndShow("刷卡失败:超时！", 1);
				mainActivity.processingUnLock();
			} else if ((e instanceof DeviceRTException)) {
				mainActivity.appendInteractiveInfoAndShow("刷卡失败，注意：IC卡只能插卡:" + e.getMessage(), 1);
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				// 2、设置标题
				builder.setTitle("刷卡失败或者插卡失败:").setMessage("是否重新刷卡或插卡?");
				// Yes retries on a new thread, recursing into this method.
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								message_dialog.dismiss();
								reDoSwipeCard();
							}
						}).start();
					}
				});
				builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						message_dialog.dismiss();
						mainActivity.processingUnLock();
					}
				});

				if (mainActivity != null) {
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mainActivity != null) {
								message_dialog = builder.create();
								message_dialog.setCancelable(false);
								message_dialog.setCanceledOnTouchOutside(false);
								message_dialog.show();
							}
						}
					});
				}
				mainActivity.appendInteractiveInfoAndShow("刷卡交易失败", 1);
			}
		}
	}

	@Override
	public void onEmvFinished(boolean isSuccess, EmvTransInfo context) throws Exception {
		Log.e(TAG, "onEmvFinished(),交易完成。");

		if (mainActivity != null) {
			if (mainActivity.timeCount != null) {
				mainActivity.timeCount.cancel();
			}
			if (mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()) {
				mainActivity.countdownDialog.dismiss();
			}
		}

		if (isSuccess) {
			Log.e(TAG, "onEmvFinished(),交易成功");
			intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeOrderActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.putExtra("tradeType", mainActivity.getResources().getString(R.string.revocation_success));
			mainActivity.startActivity(intent);
		} else {
			Log.e(TAG, "onEmvFinished(),交易失败");
			intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			mainActivity.startActivity(intent);
		}
		mainActivity.finish();

		mainActivity.processingUnLock();
	}

	@Override
	public void onQpbocFinished(EmvTransInfo context) {
		mainActivity.processingUnLock();
	}

	@Override
	public void onSwipMagneticCard(SwipResult swipResult) {
	}
}
