/*
 * Runs a foreign-card purchase on a card terminal. It takes EMV callbacks for chip cards and
 * magnetic-swipe events, asks the user to confirm, builds an ISO 8583 request with message type
 * 0200 and sends it through ISO8583Utils.send. For chip cards, the response code (field 39) and
 * the chip data (field 55) go back to the EMV controller through secondIssuance, and onEmvFinished
 * then opens the success or failure screen. For swiped cards the response code alone picks the
 * screen. Blocking device and network calls run on new threads, dialogs are shown through
 * runOnUiThread, and state is shared through static fields such as mainActivity, isTrade,
 * MainMenuActivity.isCancelTrade, PosApplication.reasonMessage and TradeMainActivity.isTrading.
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
import com.newland.mtype.util.ISOUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;
import org.jpos.tlv.TLVList;

/**
 * 描述：外卡消费交易监听类，处理IC卡联机请求与磁条卡刷卡交易，并将交易报文发送到服务器。
 */
public class ForeignBankCardSalesListener implements TransferListener {
    /**
     * Log tag used by every Log call in this class.
     */
    private String TAG = ForeignBankCardSalesListener.class.getSimpleName();
    // 这是要进行交易处理的联网设备
    private AbstractDevice connected_device;
    
    // 获取主界面对象
    public static TradeMainActivity mainActivity;   
    /**
     * Result of the latest blocking swipe. startSwipTransfer() and reDoSwipeCard overwrite it on
     * each attempt before it is handed to doPinInput and swipeSendMessageData.
     */
    private SwipResult swipRslt;
    
    // 提示信息
    private String promptInformation = "";
    // 存储Intent
    private Intent intent;
    // 交易标识
    public static int isTrade = 0;
    
    /**
     * Retry dialog shown after a DeviceRTException. It is assigned on the UI thread and dismissed
     * by its own "是"/"否" handlers, so only those two buttons close it.
     */
    private Dialog message_dialog;

    /**
     * <pre>
     * 构造函数描述：
     *      保存设备控制器与交易主界面，供交易流程使用。
     * </pre>
     * 
     * @param connected_device 
     *          上层获取的设备控制器
     * @param mainActivity 
     *          交易主界面
     */
    public ForeignBankCardSalesListener(AbstractDevice connected_device,TradeMainActivity mainActivity) {
        this.connected_device = connected_device;
        // mainActivity is static, so this assignment replaces the activity for every instance of
        // the class, not just this one.
        this.mainActivity = mainActivity;
        // One Intent is reused for every navigation below; each use overwrites its class name and
        // flags before startActivity.
        intent = new Intent();
        promptInformation = "";
    }

    /**
     * <pre>
     * 交易降级处理描述：
     *      降级后转为刷卡流程。
     * </pre>
     * 
     * @param emvTransInfo
     * @throws Exception
     */
    @Override
    public void onFallback(EmvTransInfo emvTransInfo) throws Exception {
        // Fallback hands the sale to the swipe flow. startSwipTransfer returns as soon as it has
        // started its worker thread, so processingUnLock on the next lines runs while the swipe is
        // still pending.
        Log.w(TAG, "onFallback(EmvTransInfo arg0),交易降级");
        mainActivity.appendInteractiveInfoAndShow("交易降级", 2);
        startSwipTransfer();
        mainActivity.processingUnLock();
    }

    @Override
    public void onEmvFinished(boolean isSuccess, EmvTransInfo context) throws Exception {
        // Stops the countdown first, with each part null-checked, so the timer and its dialog
        // cannot outlive the EMV flow. It then picks the result screen from isSuccess.
        Log.e(TAG,"onEmvFinished(),交易完成。");
        if (mainActivity != null) {
            // 取消倒计时动画
            if(mainActivity.timeCount != null)
            {
                mainActivity.timeCount.cancel();
            }
            
            // 取消倒计时窗口
            if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing())
            {
                mainActivity.countdownDialog.dismiss();
            }
        }
        
        // On success the order screen receives the successful_trade string as the "tradeType"
        // extra. On failure only the fail screen is started and no extra is set here.
        if (isSuccess) {
            Log.e(TAG,"onEmvFinished(),交易成功");
            // 跳转到交易成功界面
       	 	intent.setClassName(mainActivity.getPackageName(),"com.android.hst.activity.TradeOrderActivity");
       	 	intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
       	 	intent.putExtra("tradeType",
            mainActivity.getResources().getString(R.string.successful_trade));
            mainActivity.startActivity(intent);
        }else {
            Log.e(TAG,"onEmvFinished(),交易失败");
            // 跳转到交易失败界面
       	 	intent.setClassName(mainActivity.getPackageName(),"com.android.hst.activity.TradeFailActivity");
       	 	intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
       	 	mainActivity.startActivity(intent);
        }
        
        // Both outcomes unlock processing and finish the trade activity after the next screen has
        // been requested.
        mainActivity.processingUnLock();
        mainActivity.finish();
    }

    @Override
    public void onQpbocFinished(EmvTransInfo context) {

    }  

    @Override
    public void onRequestOnline(EmvTransController controller,EmvTransInfo ctx) throws Exception {
        // Resets the prompt and trade flag, then checks the shared cancel flag before any dialog
        // or network work, so a cancelled trade goes straight to TradeFailActivity with the reason
        // "用户已取消交易".
        promptInformation = "";
        // 重置交易标识
        isTrade = 0;
        if (MainMenuActivity.isCancelTrade == true) {
            // 跳转到交易失败界面
            PosApplication.reasonMessage = "用户已取消交易";
            intent.setClassName(mainActivity.getPackageName(),"com.android.hst.activity.TradeFailActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            mainActivity.startActivity(intent);
        }else {
            // When the application's open-card-reader flag is anything other than 1, the user must
            // confirm before the online request is sent. When it is 1, the else branch only reads
            // track text into the application and sends nothing.
            if (((PosApplication)mainActivity.getApplication()).getOpen_card_reader_flag() != 1) {

                if (MainMenuActivity.isCancelTrade == true) {
                    // 跳转到交易失败界面
                    PosApplication.reasonMessage = "用户已取消交易";
                    intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    mainActivity.startActivity(intent);
                }else {
                    // The builder is prepared on the callback thread, but create().show() runs
                    // inside runOnUiThread because dialogs must be shown on the UI thread.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle("插卡成功").setMessage("是否确定交易？");
                    // Confirm calls IcCardSendMessageData, which starts its own thread, so the
                    // click handler returns at once on the UI thread.
                    builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            isTrade = 0;

                            // 用户确认后发送IC卡交易报文
                            IcCardSendMessageData(controller, ctx);
                        }
                    });
                    // Cancel only unlocks processing and shows a message; no request is sent.
                    builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            isTrade = 0;

                            mainActivity.processingUnLock();
                            mainActivity.appendInteractiveInfoAndShow("您取消了交易！",2);
                        }
                    });
                    // 启动确认对话框，让用户确定交易
                    if(mainActivity != null)
                    {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // BadTokenException means the activity window is no longer
                                    // valid. It is printed, no dialog appears, and the trade is
                                    // left waiting.
                                    builder.create().show();
                                    mainActivity.appendInteractiveInfoAndShow("是否确定交易？",2);
                                }
                                catch (WindowManager.BadTokenException e) {
                                    System.out.println(e.getMessage());
                                }  
                            }
                        }); 
                    }
                }
            }else {
                Log.e(TAG,"onRequestOnline...else {.....");
                // Reads track text from the device and stores the result in PosApplication for
                // other code to use.
                SwipResult swipResult = connected_device.getController().getTrackText(1);
                ((PosApplication)mainActivity.getApplication()).setSwipResult(swipResult);
            }
        }  
    }

    /**
     * IC卡发送交易
     * @param controller
     * @param ctx
     */
    private void IcCardSendMessageData(final EmvTransController controller, final EmvTransInfo ctx) {

    	// Runs on a new thread because the device queries and the network send block. The EMV
    	// controller waits until secondIssuance or cancelEmv is called.
    	new Thread(new Runnable() {
    		@Override
    		public void run() {
    			// Sequence and batch numbers are left-padded to six digits, e.g. 42 becomes
    			// "000042", and are also saved on TradeMainActivity for later screens.
    			try{
    				/* 获取终端流水号 */
    				String term_seq = ISOUtil.padleft(String.valueOf(connected_device.getController().getPOSNo()), 6, '0');
    				/* 获取终端批次号 */
    				String batchNo = ISOUtil.padleft(String.valueOf(connected_device.getController().getPOSBatchNO()), 6, '0');
    				TradeMainActivity.posNo = term_seq;
    				TradeMainActivity.batchNO = batchNo;

    				// The countdown starts before sending. It is stopped by onEmvFinished,
    				// onError, or the dictionary match below.
    				mainActivity.timeCount.start();// 开始计时  
    				ISOMsg isp = new ISOMsg();   		
    				//设置报文头
    				isp.setHeader(TransConst.header);
    				//设置报文bit位图
    				isp.setBitMap(TransConst.bitMap);
    				//设置消息类型
    				isp.set(0, new BCD("0200"));
    				//设置卡号
    				if (ctx.getCardNo() != null) {
    					// Fields 2 and 14 are set only when the chip supplies the card number and
    					// expiry date. takeFirstN keeps the first four characters, e.g. "251231"
    					// becomes "2512".
    					isp.set(2, new LLBCD(ctx.getCardNo()));
				}
    				//设置交易处理码
    				isp.set(3, new BCD("000100"));
    				//设置交易金额
    				isp.set(4, new BCD(ISOUtil.padleft(ctx.getAmountAuthorisedNumeric(), 12, '0')));
    				//设置终端流水号
    				isp.set(11, new BCD(term_seq));
    				//设置卡有效期
    				if (ctx.getCardExpirationDate() != null) {
    					isp.set(14, new BCD(ISOUtil.takeFirstN(ctx.getCardExpirationDate(), 4)));
				}
    				//设置服务点输入方式码
					isp.set(22, new BCD("052"));
					isp.set(24, new BCD("026"));
    				isp.set(25, new BCD("00"));
    				
    				if (ctx.getTrack_2_eqv_data() != null) {
    					// Track-2 equivalent bytes are turned into hex and every "F" is removed,
    					// so padding such as "…D2512101F" becomes "…D2512101".
    					isp.set(35, new LLBCD(ISOUtils.hexString(ctx.getTrack_2_eqv_data()).replace("F", "")));
    				}
    				
    				isp.set(41, new ASCII(PosApplication.terminalNo));
    				isp.set(42, new ASCII(PosApplication.merNo));
    				isp.set(49, new ASCII("156"));
    				
                	// 获取外部扩展数据包
                	if (ctx.setExternalInfoPackage(TransConst.L_55TAGS) != null) {
                	    // 将TLVList结构数据转成紧凑型byte数组，再转为可视化
                		isp.set(55, new ICDATA(ISOUtil.hexString(ctx.setExternalInfoPackage(
                				TransConst.L_55TAGS).pack())));
                	}
    				for(int i=0;i<64;i++){
    					isp.get(i);
    				}
    				// ISO8583Utils.send returns the parsed response. It is stored in
    				// PosApplication so later screens can read it.
    				ISOMsg isp1 = ISO8583Utils.send(isp);
    				
    				((PosApplication)mainActivity.getApplication()).setMsg(isp1);

    				for(int i=0;i<64;i++){
    					isp1.get(i);
    				}

    				Log.e(TAG, "onRequestOnline(),isoMsg.get(39).getFiledValue() == " + isp1.get(39).getFiledValue());
    				
    				//获取应答码
    				if(!"00".equals(isp1.get(39).getFiledValue())){
    					PosApplication.reasonMessage = isp1.get(39).getFiledValue();
    					for (Object obj:MainMenuActivity.dictionaryData.keySet())
    					{
    						// isoMsg.get(39).getFiledValue()与配置文件中的参数进行比较,如果有这个参数则拿到它的参数名称。
    						if (obj.equals(isp1.get(39).getFiledValue()))
    						{
    							if ((String)MainMenuActivity.dictionaryData.get(obj) != null) {
    								PosApplication.reasonMessage = (String)MainMenuActivity.dictionaryData.get(obj);
    								// Only when the dictionary has text for the code is the
    								// countdown stopped and the text shown. A null entry keeps the
    								// key itself as the reason and shows nothing here.
    								if (mainActivity != null) {
    						            // 取消倒计时动画
    						            if(mainActivity.timeCount != null)
    						            {
    						                mainActivity.timeCount.cancel();
    						                mainActivity.countdownDialog.dismiss();
    						            }
    						        }
    								
    								//在界面上显示信息
    								mainActivity.appendInteractiveInfoAndShow(PosApplication.reasonMessage, 2);
    								Log.e(TAG, "onRequestOnline(),PosApplication.reasonMessage 1 == " + PosApplication.reasonMessage);
								}else {
									PosApplication.reasonMessage = (String)obj;
									Log.e(TAG, "onRequestOnline(),PosApplication.reasonMessage 2 == " + PosApplication.reasonMessage);
								}
    						}
    					}
    				}
    				
    				// The second-issuance request is built for both approved and declined codes,
    				// so the EMV controller always receives the host's answer and decides the
    				// final result.
    				SecondIssuanceRequest sir = new SecondIssuanceRequest();

    				sir.setAuthorisationResponseCode(isp1.get(39).getFiledValue());

					TLVList CResponseField = new TLVList();
					// Field 55 is parsed as hex TLV only when it is present and non-empty. Tags
					// 0x91, 0x71 and 0x72 are copied to the matching setters only when they have a
					// non-empty value.
					if (isp1.get(55) != null && isp1.get(55).getFiledValue() != null && !"".equals(isp1.get(55).getFiledValue())) {
						CResponseField.unpack(ISOUtils.hex2byte(isp1.get(55).getFiledValue()));
						
						if (CResponseField.getValue(0x91) != null && !"".equals(CResponseField.getValue(0x91))) {
							sir.setIssuerAuthenticationData(CResponseField.getValue(0x91));
						}
						if (CResponseField.getValue(0x71) != null && !"".equals(CResponseField.getValue(0x71))) {
							sir.setIssuerScriptTemplate1(CResponseField.getValue(0x71));
						}
						if (CResponseField.getValue(0x72) != null && !"".equals(CResponseField.getValue(0x72))) {
							sir.setIssuerScriptTemplate2(CResponseField.getValue(0x72));
						}
					}
					
    				// The authorisation code comes from field 38, or is "" when the response has
    				// no field 38.
    				sir.setAuthorisationCode(isp1.get(38) != null ? isp1.get(38).getFiledValue() : "");
    				controller.secondIssuance(sir);   				
    			} catch (ISOException e) {
    				e.printStackTrace();
    				abortOnline(controller, e);
    			}catch (IOException e) {
    				e.printStackTrace();
    				abortOnline(controller, e);
    			}
    		}
    	}).start();
    }

    /**
     * 联机报文发送失败时结束EMV流程，并像其他失败一样显示交易失败、停止倒计时并解锁。
     */
    private void abortOnline(EmvTransController controller, Exception e) {
        // cancelEmv is wrapped separately so a failure to cancel still reaches onError.
        try {
            controller.cancelEmv();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        onError(controller, e);
    }

    /**
     * 不应出现的密码输入请求，直接取消EMV流程。
     * 
     * @param controller
     * @param ctx
     * @throws Exception
     */
    @Override
    public void onRequestPinEntry(EmvTransController controller,EmvTransInfo ctx) throws Exception{
    	// These three EMV requests are not expected in this flow. Each one shows an error, cancels
    	// the EMV flow and clears TradeMainActivity.isTrading.
    	Log.e(TAG, "onRequestPinEntry(),错误的事件返回，不可能要求密码输入！");
        mainActivity.appendInteractiveInfoAndShow("交易出错，不可能要求密码输入！", 1);
        controller.cancelEmv();
        TradeMainActivity.isTrading = false;
    }

    /**
     * 不应出现的应用选择请求，直接取消EMV流程。
     */
    @Override
    public void onRequestSelectApplication(EmvTransController controller ,EmvTransInfo ctx) throws Exception {
        Log.e(TAG, "onRequestSelectApplication(),错误的事件返回，不可能要求应用选择！");
        mainActivity.appendInteractiveInfoAndShow("交易出错，不可能要求应用选择！", 1);
        controller.cancelEmv();
        TradeMainActivity.isTrading = false;
    }

    /**
     * 不应出现的交易确认请求，直接取消EMV流程。
     */
    @Override
    public void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo ctx) throws Exception{
        Log.w(TAG, "onRequestTransferConfirm(),错误的事件返回，不可能要求交易确认！");
        mainActivity.appendInteractiveInfoAndShow("交易出错，不可能要求交易确认！", 1);
        controller.cancelEmv();
        TradeMainActivity.isTrading = false;
    }

    /**
     * 用户取消刷卡操作
     */
    @Override
    public void onOpenCardreaderCanceled() {
        // Clears the trading flag and finishes the activity before showing the message and
        // unlocking processing.
        Log.w(TAG,"onOpenCardreaderCanceled()");
        TradeMainActivity.isTrading = false;
    	mainActivity.finish();
        mainActivity.appendInteractiveInfoAndShow("用户撤销刷卡操作！", 2);
        
        mainActivity.processingUnLock();
    }

	@Override
	public void onError(EmvTransController arg0, Exception arg1) {

		// Reports every failure path, including abortOnline. It logs the exception message, shows
		// it, opens TradeFailActivity, unlocks processing and stops the countdown.
		Log.e(TAG, "onError(EmvTransController arg0, Exception arg1)");
		Log.e(TAG, "onError(),arg1.getMessage() == " + arg1.getMessage());
		
		if (mainActivity != null) {
			
			// The timeout case is chosen only by an exact match on the exception message "device
			// invoke timeout!7". Any other text falls to the generic failure branch.
			if ("device invoke timeout!7".equals(arg1.getMessage())) {
			    mainActivity.appendInteractiveInfoAndShow("操作超时，交易失败", 1);
			    // 跳转到交易失败界面
                PosApplication.reasonMessage = "操作超时";
                intent.setClassName(mainActivity.getPackageName(),"com.android.hst.activity.TradeFailActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                mainActivity.startActivity(intent);
			}else {
                mainActivity.appendInteractiveInfoAndShow("交易失败"+promptInformation, 1);

                // 跳转到交易失败界面
                intent.setClassName(mainActivity.getPackageName(),"com.android.hst.activity.TradeFailActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                mainActivity.startActivity(intent);

			}
			// After navigation, processing is unlocked, the trading flag is cleared and the
			// countdown and its dialog are stopped. Note that countdownDialog is dismissed
			// whenever timeCount is non-null.
			mainActivity.processingUnLock();
			
			TradeMainActivity.isTrading = false;
			if (mainActivity != null) {
				// 取消倒计时动画
				if(mainActivity.timeCount != null)
				{
					mainActivity.timeCount.cancel();
					mainActivity.countdownDialog.dismiss();
				}
			} 
		}
	}

	/**
	 * 启动刷卡流程并进行密码输入。
	 */
	public void startSwipTransfer() {

		// Swipe flow used after chip fallback: a blocking swipe, then PIN entry, then sending. All
		// of it runs on a worker thread unless the trade was already cancelled.
		promptInformation = "";
		// 重置交易标识
        isTrade = 0;
        if (MainMenuActivity.isCancelTrade == true) {
            // 跳转到交易失败界面
            PosApplication.reasonMessage = "用户已取消交易";
           intent.setClassName(mainActivity.getPackageName(),"com.android.hst.activity.TradeFailActivity");
           intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
           mainActivity.startActivity(intent);
        }else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
						BigDecimal amt = 
								((PosApplication)mainActivity.getApplication()).getAmt();
						
			    		// "0.00" formats the amount with two decimals, e.g. 5 becomes "5.00". That
			    		// text is shown and then parsed back into the BigDecimal passed on.
			    		DecimalFormat df = new DecimalFormat("0.00");
						
						// 设置交易提示
						mainActivity.appendInteractiveInfoAndShow("输入金额为:"+df.format(amt).toString()+"<br>"
								+"请刷卡...", 0);
						connected_device.getController().clearScreen();
						try {
							// swipCard blocks for up to 30000 ms. A null result means the swipe
							// was withdrawn; a timeout or device error is thrown and handled
							// below.
							swipRslt = connected_device.getController().swipCard("输入金额为:"+df.format(amt).toString()+"\n"
									+"请刷卡", 30000L, TimeUnit.MILLISECONDS);

							if (swipRslt == null) {
								connected_device.getController().clearScreen();
								mainActivity.appendInteractiveInfoAndShow("刷卡撤销", 0);
							}else {
								// The PIN is requested before the cancel check, so a cancel made
								// during PIN entry still stops the trade before anything is sent.
								doPinInput(swipRslt, new BigDecimal(df.format(amt)));
								if (MainMenuActivity.isCancelTrade == true) {
									PosApplication.reasonMessage = "用户已取消交易";
									intent.setClassName(mainActivity.getPackageName(),"com.android.hst.activity.TradeFailActivity");
									intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
									mainActivity.startActivity(intent);
								} else {
									swipeSendMessageData(swipRslt, new BigDecimal(df.format(amt)));
								}
							}
						}catch (Exception e) {
							// A timeout only reports and unlocks. A DeviceRTException offers a
							// retry dialog instead.
							if(e instanceof ProcessTimeoutException ){
								mainActivity.appendInteractiveInfoAndShow("swipe failed:超时！",
										1);
								mainActivity.processingUnLock();
							
							}else if(e instanceof DeviceRTException){
								mainActivity.appendInteractiveInfoAndShow("swipe failed:交易失败",
										1);
								AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
								
								builder.setTitle("swipe failed:").setMessage("是否重新刷卡或插卡?");	
								builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The "是" click runs on the UI thread, so the retry is
										// started on a new thread; reDoSwipeCard blocks on the
										// card reader.
										Thread t = new Thread(new Runnable() {
											
											@Override
											public void run() {
												//处理没插入IC卡或刷卡失败的业务逻辑
												message_dialog.dismiss();
												reDoSwipeCard();
											}
										});
										t.start();
									}
								});
								builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										message_dialog.dismiss();
										mainActivity.processingUnLock();
									}
								});
								if(mainActivity != null)
								{
									mainActivity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// The dialog is kept in message_dialog so both button
											// handlers can dismiss it. Making it non-cancelable
											// means the only way out is one of the two buttons.
											message_dialog = builder.create();
											message_dialog.setCancelable(false);
											message_dialog.setCanceledOnTouchOutside(false);
											message_dialog.show();
										}
									});
								}
																
							}
							// Ends this run after the catch. The outer finally still runs and
							// unlocks processing on this path as well.
							return;
						}
    				} catch (Exception e){
    				    Log.e(TAG,"startSwipTransfer(),交易处理异常, e == " + e.getMessage());
    					mainActivity.appendInteractiveInfoAndShow("交易失败"+promptInformation, 1);
    					TradeMainActivity.isTrading = false;
    					e.printStackTrace();
    				} finally {
        				// Runs on every exit of the worker thread: normal completion, the inner
        				// return, or an exception caught by the outer catch.
        				mainActivity.processingUnLock();
    				}
				}
			}).start();  
		}
	}
	
	/**
	 * 刷卡完成后弹出交易确认对话框。
	 */
	public void startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt) {
		// Confirm-then-send flow for a swipe reported by onSwipMagneticCard. Unlike
		// startSwipTransfer(), it asks for no PIN and runs on the caller's thread until the dialog
		// is posted.
		Log.e(TAG, "startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt)");
		
		promptInformation = "";
		// 重置交易标识
	    isTrade = 0;
	    if (MainMenuActivity.isCancelTrade == true) {
	        // 跳转到交易失败界面
	        PosApplication.reasonMessage = "用户已取消交易";
           intent.setClassName(mainActivity.getPackageName(),"com.android.hst.activity.TradeFailActivity");
           intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
           mainActivity.startActivity(intent);
        }else {
			connected_device.getController().clearScreen();
			// A null swipe result only shows "刷卡撤销"; no dialog is created and nothing is sent.
			if (swipRslt == null) {
				connected_device.getController().clearScreen();
				mainActivity.appendInteractiveInfoAndShow("刷卡撤销", 2);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

				builder.setTitle("刷卡成功").setMessage("是否确定交易？");
				// Confirm hands the stored swipe and amount to swipeSendMessageData, which sends
				// on its own thread.
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isTrade = 0;

						// 用户确认后发送刷卡交易报文
						swipeSendMessageData(swipRslt, amt);
					}
				});
				// Cancel unlocks processing and shows a message; nothing is sent.
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isTrade = 0;

						mainActivity.processingUnLock();
						mainActivity.appendInteractiveInfoAndShow("您取消了交易！", 2);
					}
				});
				// 启动确认对话框，让用户确定交易
				if (mainActivity != null) {
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								builder.create().show();
								mainActivity.appendInteractiveInfoAndShow("是否确定交易？", 2);
							} catch (WindowManager.BadTokenException e) {
								System.out.println(e.getMessage());
							}
						}
					});
				}
			}
		}
	}

	/**
	 * 刷卡发送交易
	 * @param swipRslt
	 * @param amt 
	 */
	private void swipeSendMessageData(final SwipResult swipRslt, final BigDecimal amt) {
		// Builds, sends and settles a swiped-card sale on a new thread. The screen is chosen from
		// field 39 here, since no EMV controller is involved.
		new Thread(new Runnable() { 
			@Override
			public void run() {
				try {
					/* 获取终端流水号 */
    				String term_seq = ISOUtil.padleft(String.valueOf(connected_device.getController().getPOSNo()), 6, '0');
    				/* 获取终端批次号 */
    				String batchNo = ISOUtil.padleft(String.valueOf(connected_device.getController().getPOSBatchNO()), 6, '0');
    				TradeMainActivity.posNo = term_seq;
    				TradeMainActivity.batchNO = batchNo;
					
					// The cancel flag is checked again here because time may have passed in the
					// confirm dialog or PIN entry. The return skips the send, but the finally
					// still unlocks processing.
					if (MainMenuActivity.isCancelTrade == true) {
						// 跳转到交易失败界面
						PosApplication.reasonMessage = "用户已取消交易";
						intent.setClassName(mainActivity.getPackageName(), "com.android.hst.activity.TradeFailActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						mainActivity.startActivity(intent);
						return;
					}
					
					mainActivity.timeCount.start();// 开始计时 
					
					ISOMsg isp = new ISOMsg();
					//设置报文头
					isp.setHeader(TransConst.header);
					//设置报文bit位图
					isp.setBitMap(TransConst.bitMap);
					//设置消息类型
					isp.set(0, new BCD("0200"));
					
					// Track 2 is read as text and split on "=". E.g. "1234567890123456=2512101"
					// gives card number "1234567890123456" and expiry "2512". A track with no "="
					// or fewer than four characters after it throws, and the catch below reports
					// the failure.
					String cardInfo = new String(swipRslt.getSecondTrackData());
					String cardNo = cardInfo.split("\\=")[0];
					String exp_date = cardInfo.split("\\=")[1].substring(0, 4);
					
					//设置卡号
					isp.set(2, new LLBCD(cardNo));
					//设置交易处理码
					isp.set(3, new BCD("000100"));
					//设置交易金额
					isp.set(4, new BCD(ISOUtil.padleft(String.valueOf(amt.multiply(new BigDecimal(100)).intValue()), 12, '0')));
					//设置终端流水号
					isp.set(11, new BCD(term_seq));
					//设置卡有效期
					if (swipRslt.getValidDate() == null) {
						Log.e(TAG, "swipRslt.getValidDate() is null == " + swipRslt.getValidDate());
					}
					isp.set(14, new BCD(exp_date));
					//设置服务点输入方式码
					isp.set(22, new BCD("022"));
					isp.set(24, new BCD("026"));
					isp.set(25, new BCD("00"));
					//二磁道
					if (swipRslt.getSecondTrackData() != null) {
						// Field 35 is the track text with "=" replaced by "D" and every "F"
						// removed, e.g. "1234567890123456=2512101" becomes
						// "1234567890123456D2512101".
						isp.set(35, new LLBCD(cardInfo.replace("=", "D").replace("F", "")));
					}else if ("".equals(swipRslt.getSecondTrackData())) {

					}
					isp.set(41, new ASCII(PosApplication.terminalNo));
    				isp.set(42, new ASCII(PosApplication.merNo));
    				isp.set(49, new ASCII("156"));
                	ISOMsg isp1 = ISO8583Utils.send(isp);
                	
                	((PosApplication)mainActivity.getApplication()).setMsg(isp1);
                	
    				for(int i=0;i<64;i++){
    					isp.get(i);
    				}
    				for(int i=0;i<64;i++){
    					isp1.get(i);
    				}
                	// "00" opens TradeOrderActivity. Any other code is first mapped through the
                	// response-code dictionary the same way as the chip path, then
                	// TradeFailActivity is opened.
                	if ("00".equals(isp1.get(39).getFiledValue())) {
                		Log.e(TAG, "startSwipTransfer(),跳转到支付成功界面");
                		//在界面上显示信息
        				mainActivity.appendInteractiveInfoAndShow("交易成功！", 2);
                		 // 跳转到交易成功界面
                        intent.setClassName(mainActivity.getPackageName(),"com.android.hst.activity.TradeOrderActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        intent.putExtra("tradeType",
                            mainActivity.getResources().getString(R.string.successful_trade));
                        mainActivity.startActivity(intent);
                    }else {
                    	if (!"00".equals(isp1.get(39).getFiledValue())) {
                    		
        					PosApplication.reasonMessage = isp1.get(39).getFiledValue();
        					for (Object obj:MainMenuActivity.dictionaryData.keySet())
        					{
        						// isoMsg.get(39).getFiledValue()与配置文件中的参数进行比较,如果有这个参数则拿到它的参数名称。
        						if (obj.equals(isp1.get(39).getFiledValue()))
        						{
        							if ((String)MainMenuActivity.dictionaryData.get(obj) != null) {
        								PosApplication.reasonMessage = (String)MainMenuActivity.dictionaryData.get(obj);
									}else {
										PosApplication.reasonMessage = (String)obj;
									}
        						}
        					}
        				}					
                		Log.e(TAG, "startSwipTransfer(),跳转到支付失败界面");
                		//在界面上显示信息
        				mainActivity.appendInteractiveInfoAndShow("交易失败！", 2);
                		// 跳转到交易失败界面
                        intent.setClassName(mainActivity.getPackageName(),"com.android.hst.activity.TradeFailActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        mainActivity.startActivity(intent);
                    }
                	// The activity finishes after either result screen is started. The exception
                	// path below does not finish it.
                	mainActivity.finish();
				} catch (Exception e) {
				    
				    Log.e(TAG,"startSwipTransfer(final SwipResult swipRslt, final BigDecimal amt),交易处理异常, e == " + e.getMessage());
				    
					// Any exception, including bad track data or a failed send, shows a failure,
					// clears the trading flag and stops the countdown and its dialog when they
					// exist.
					mainActivity.appendInteractiveInfoAndShow("交易失败"+promptInformation, 1);
					
					TradeMainActivity.isTrading = false;
					
					if(mainActivity != null){
						if(mainActivity.timeCount != null){
						mainActivity.timeCount.cancel(); 
						}
						if(mainActivity.countdownDialog != null && mainActivity.countdownDialog.isShowing()){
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
	 * 启动密码键盘输入。
	 * 
	 * @param acctHash
	 * @param pinInputListener
	 *          密码键盘监听器，为null时同步等待输入结果
	 * @throws Exception
	 */
	private PinInputEvent inputPwd(String acctHash, BigDecimal amt,
			SwipResult swipRslt,
			DeviceEventListener<PinInputEvent> pinInputListener)
			throws Exception {
		// Asks the PIN pad for a six-digit PIN, with the amount and a confirm prompt on the device
		// display.
		Log.e(TAG, "inputPwd()");
		
		DecimalFormat df = new DecimalFormat("0.00");
		String msg = "消费金额为:"+df.format(amt)+"\n"
				+"是否确定交易";
		// 设置交易提示
		mainActivity.appendInteractiveInfoAndShow("是否确定交易", 2);
		PinInputEvent rslt = null;
		// With no listener the call blocks and returns the PIN event. With a listener the result
		// arrives through it and this method returns null.
		if (pinInputListener == null) {
			rslt = this.connected_device.getController()
					.startPininput(acctHash, 6, msg);
		} else {
			this.connected_device.getController().startPininput(acctHash, 6,
					msg, pinInputListener);
			// 注：如果采用密码键盘监听器，则此方法直接返回null,请相应处理。
			rslt = null;
		}
		return rslt;
	}

	/**
	 * <pre>
	 * 执行密码键盘输入描述：
	 *      获得加密密码
	 * </pre>
	 * 
	 * @param swipRslt
	 * @param amt
	 * @throws Exception
	 */
	public String doPinInput(final SwipResult swipRslt, final BigDecimal amt)
			throws Exception {
		Log.e(TAG, "doPinInput()");
		
		// Returns the encrypted PIN as hex, or null when the connection parameters are missing or
		// the connection type is IM81CONNECTOR_V100, since both cases skip PIN entry.
		String encrypPinData = null;
		DeviceConnParams dcp = this.connected_device.getController()
				.getDeviceConnParams();
		if(dcp == null)
		{
			mainActivity.appendInteractiveInfoAndShow("无法获得设备连接方式!密码输入停止!", 
					1);
			return encrypPinData;
		}
		//申请密码输入
		if(DeviceConnType.IM81CONNECTOR_V100 != dcp.getConnectType()){
			// The PIN is requested synchronously, keyed to the account hash from the swipe. A null
			// event would fail at getEncrypPin and the exception goes to the caller.
			PinInputEvent pi = 
					this.inputPwd(swipRslt.getAccount().getAcctHashId(), amt,
							swipRslt,null);
			encrypPinData = ISOUtil.hexString(pi.getEncrypPin());
		}
		return encrypPinData;
	}
	
	private void reDoSwipeCard()
	{
		Log.i(TAG, "reDoSwipeCard()");
		// This locks processing again because it may run after an earlier failure already unlocked
		// it. Only the timeout, "否" and send paths unlock. Each "是" retry calls this method again on a
		// new thread.
		mainActivity.processingLock();
		// Retry of the swipe flow, used by the "是" button. Unlike startSwipTransfer(), it runs on
		// the calling thread and sends with no cancel check of its own before
		// swipeSendMessageData.
		final BigDecimal amt = 
				((PosApplication)mainActivity.getApplication()).getAmt();
		DecimalFormat df = new DecimalFormat("0.00");
		connected_device.getController().clearScreen();
		try {
			// The device prompt here asks for either a swipe or a chip insert, with the same 30000
			// ms limit.
			swipRslt = connected_device.getController()
					.swipCard((	"交易金额:"+df.format(amt).toString()+"\n"+
								"请刷卡或者插入IC卡"), 30000L,TimeUnit.MILLISECONDS);
			if (swipRslt == null) {
				connected_device.getController().clearScreen();
				//刷卡撤销
			}else {
				//申请密码输入
				doPinInput(swipRslt, new BigDecimal(df.format(amt)));
				// Sending starts its own thread, so this method returns as soon as the PIN step is
				// done.
				swipeSendMessageData(swipRslt, new BigDecimal(df.format(amt)));
			}
		}catch (Exception e) {
			// Error handling mirrors startSwipTransfer(): a timeout unlocks, a DeviceRTException
			// shows a retry dialog whose "是" starts another reDoSwipeCard on a new thread. Retries
			// can repeat for as long as the user keeps choosing "是".
			if(e instanceof ProcessTimeoutException ){
				mainActivity.appendInteractiveInfoAndShow("刷卡失败:超时！",
						1);
				mainActivity.processingUnLock();
			
			}else if(e instanceof DeviceRTException){
				mainActivity.appendInteractiveInfoAndShow("刷卡失败，注意：IC卡只能插卡:"+e.getMessage(),
						1);
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				
				builder.setTitle("刷卡失败或者插卡失败:").setMessage("是否重新刷卡或插卡?");	
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Thread t = new Thread(new Runnable() {
							
							@Override
							public void run() {
								//处理没插入IC卡或刷卡失败的业务逻辑
								message_dialog.dismiss();
								reDoSwipeCard();
							}
						});
						t.start();
					}
				});
				builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						message_dialog.dismiss();
						mainActivity.processingUnLock();
					}
				});
				if(mainActivity != null)
				{
					mainActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							message_dialog = builder.create();
							message_dialog.setCancelable(false);
							message_dialog.setCanceledOnTouchOutside(false);
							message_dialog.show();
						}
					});
					mainActivity.appendInteractiveInfoAndShow("刷卡失败", 
							1);
				}
			}
			return;
		}
	}

	@Override
	public void onSwipMagneticCard(SwipResult swipRslt) {
		
	}

	@Override
	public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt) {
		// Swipes reported with an amount go to the confirm dialog flow and never to PIN entry.
		Log.e(TAG, "onSwipMagneticCard()");
		
		startSwipTransfer(swipRslt,amt);
	}
	
}
