/*
 * Keypad screen that builds a payment amount as a string and, on confirmation, either starts a
 * card-reader activity or, for union pay, fetches a transaction number over ISO 8583 on a worker
 * thread. Each key press edits the shared static amountTotal and shows it through formatAmount.
 * The confirm handlers read the displayed text back, check it with the patterns compiled in
 * onResume, and pass it on as a double extra named "amount". The union-pay path runs run() on a
 * new thread, which posts the number to mHandler so that handleMessage, on the main thread, hands
 * it to the subclass's doStartUnionPayPlugin; the plugin's outcome comes back in onActivityResult.
 * The card path picks a target activity from PosApplication.deviceType and the remembered
 * connection choice, asking for that choice in a dialog when none is stored.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.iso8583.ASCII;
import com.android.hst.iso8583.BCD;
import com.android.hst.iso8583.ISO8583Utils;
import com.android.hst.iso8583.ISOMsg;
import com.android.hst.iso8583.LLLVar;
import com.android.hst.ndl.AudioTradeActivity;
import com.android.hst.ndl.TransConst;
import com.android.itron.ItronAudioTradeActivity;
import com.android.itron.ItronBluetoothActivity;
import com.android.mofang.M60AudioTradeActivity;
import com.android.yishua.R;
import com.android.zc.zcBluetoothActivity;
import com.hx.messagejar.GetMessage;
import com.hx.messagejar.InfoListener;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

/**
 * 金额输入页面.
 * 
 */
public abstract class EnterAmountActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
		View.OnTouchListener, Handler.Callback, Runnable {

	private static final String TAG = "EnterAmountActivity";

	/**
	 * Message code that enterAmountHandler turns into a toast; run() sends it after setting
	 * ToastString.
	 */
	private static final int ToastShow = 1;

	/**
	 * Text for the next toast; written by run() on the worker thread and read by
	 * enterAmountHandler on the main thread, and set directly by the click handlers.
	 */
	private static String ToastString;

	// 打印Log
	private static boolean isLogCat = false;

	/**
	 * Raw amount as typed, e.g. "12." or "12.3", before formatAmount pads it; being static it
	 * outlives the instance, and run() reads it on the worker thread.
	 */
	public static String amountTotal = "";

	private Intent intent;

	private Context context;

	private EnterAmountActivity activity;

	private Dialog connectionTypeDialog;

	/**
	 * Digit-key gate, compiled in onResume: up to 8 integer digits, up to 9 digits with a trailing
	 * point, up to 9 digits with one decimal, or "0.0"/"0.00".
	 */
	private Pattern pattern1;

	/**
	 * Valid amount for confirmation: a 1 to 9 digit integer without a leading zero, a value below
	 * 1 with two decimals not both zero (e.g. "0.05"), or such an integer followed by one or two
	 * decimals.
	 */
	private Pattern pattern4;

	/**
	 * Matches "0", "0.0", "0.00" and, through its empty middle alternative, the empty string; such
	 * values are refused as no amount entered.
	 */
	private Pattern pattern5;

	/**
	 * These hold the text of the last digit key pressed; each is reread from its button before it
	 * is appended.
	 */
	private static String one = " ";

	private static String two = " ";

	private static String three = " ";

	private static String four = " ";

	private static String five = " ";

	private static String six = " ";

	private static String seven = " ";

	private static String eight = " ";

	private static String nine = " ";

	private static String zero = " ";

	private Matcher matcher1;

	private Matcher matcher4;

	private Matcher matcher5;

	/**
	 * Main-thread handler that shows ToastString when it receives what == 1; installed in
	 * onCreate.
	 */
	private Handler enterAmountHandler;

	private TextView amountText;

	private RelativeLayout backspaceLayout;

	private Button oneBtn;

	private Button twoBtn;

	private Button threeBtn;

	private Button fourBtn;

	private Button fiveBtn;

	private Button sixBtn;

	private Button sevenBtn;

	private Button eightBtn;

	private Button nineBtn;

	private Button zeroBtn;

	private Button zzBtn;

	private Button backspaceBtn; // 退格

	private Button decimalPointBtn; // 小数点

	private TextView weixinPayBtn;

	private TextView confirmBtn;

	private Button backBtn;

	private RelativeLayout weixinPayLayout;

	private RelativeLayout unionPayLayout;

	private RelativeLayout swipingCardPayLayout;

	private TextView unionPayBtn;

	/**
	 * Read from PosApplication in onCreate; 1 selects the union-pay layout and device routing, any
	 * other value the foreign-card flow.
	 */
	private int tradeCardType;

	public static final int PLUGIN_NOT_INSTALLED = -1;

	public static final int PLUGIN_VALID = 0;

	public static final int PLUGIN_NEED_UPGRADE = 2;

	/**
	 * The "config" preferences loaded by init(); the card path stores the chosen CONNECTMODE
	 * ordinal here, so init must have run (it does in onCreate) before confirmation.
	 */
	public static SharedPreferences connectedModeConfig = null;

	/**
	 * Handler whose callback is this activity's handleMessage; created in onCreate on the main
	 * thread, so run() can post to it from its worker thread and the work lands on the main
	 * thread.
	 */
	private Handler mHandler = null;

	private final String mMode = "00";

	/**
	 * Set by the connection dialog or the device branches, saved as its ordinal, and passed to
	 * Controler.Init for the M60 devices.
	 */
	private CommEnum.CONNECTMODE connectedMode = CommEnum.CONNECTMODE.BLUETOOTH;

	private final View.OnClickListener mClickListener = new View.OnClickListener() {

		public void onClick(View v) {
		}
	};

	/**
	 * Resets amountTotal, chooses the layout by trade card type, then wires the two handlers. Both
	 * layouts must provide every id initView looks up, since it dereferences each result directly.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
        activity = this;
		amountTotal = "";
		tradeCardType = ((PosApplication) getApplicationContext()).getTradeCardType();
		Log.e("EnterAmountActivity", "onCreate(), tradeCardType == " + tradeCardType);
		// Only the union-pay layout carries the union-pay views, so they are looked up here rather
		// than in initView.
		if (1 == tradeCardType) {
			// 为银联交易时
			setContentView(R.layout.enter_amount_layout);
			initView();
			unionPayLayout = (RelativeLayout) findViewById(R.id.union_pay_layout);
			unionPayLayout.setOnClickListener(this);
			unionPayLayout.setTag(0);
			unionPayBtn = (TextView) findViewById(R.id.union_pay_id);
			unionPayBtn.setTag(0);
			unionPayBtn.setOnClickListener(this);
			unionPayBtn.setOnTouchListener(this);

		} else {
			// 为外卡交易时
			setContentView(R.layout.foreign_card_enter_amount_layout);
			initView();
		}

		((PosApplication) getApplication()).setOperType(0);
		// Loads connectedModeConfig, which the swipe confirmation writes to later.
		init(context);
		mHandler = new Handler(this);
		// run() cannot show a Toast from its worker thread, so it sets ToastString and sends
		// ToastShow to this handler.
		this.setEnterAmountHandler(new Handler() {

			@SuppressWarnings("static-access")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// ToastString is read when the message is handled, so the toast shows whatever
					// value was set last.
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * 初始化TextView
	 */
	private void initView() {
		// Binds the keypad, the amount display and the confirm, back and backspace views, and
		// routes their clicks to onClick; backspace also gets a long-click listener and the
		// confirm views get onTouch for press feedback.
		oneBtn = (Button) findViewById(R.id.one_id);
		twoBtn = (Button) findViewById(R.id.two_id);
		threeBtn = (Button) findViewById(R.id.three_id);
		fourBtn = (Button) findViewById(R.id.four_id);
		fiveBtn = (Button) findViewById(R.id.five_id);
		sixBtn = (Button) findViewById(R.id.six_id);
		sevenBtn = (Button) findViewById(R.id.seven_id);
		eightBtn = (Button) findViewById(R.id.eight_id);
		nineBtn = (Button) findViewById(R.id.nine_id);
		zeroBtn = (Button) findViewById(R.id.zero_id);
		zzBtn = (Button) findViewById(R.id.zz_id);
		backspaceBtn = (Button) findViewById(R.id.backspaceBtn_id);
		decimalPointBtn = (Button) findViewById(R.id.decimal_point_id);
		amountText = (TextView) findViewById(R.id.amount_id);
		confirmBtn = (TextView) findViewById(R.id.swiping_card_pay_id);

		backspaceBtn.setOnClickListener(this); // 退格
		backspaceBtn.setOnLongClickListener(this);
		oneBtn.setOnClickListener(this);
		twoBtn.setOnClickListener(this);
		threeBtn.setOnClickListener(this);
		fourBtn.setOnClickListener(this);
		fiveBtn.setOnClickListener(this);
		sixBtn.setOnClickListener(this);
		sevenBtn.setOnClickListener(this);
		eightBtn.setOnClickListener(this);
		nineBtn.setOnClickListener(this);
		zeroBtn.setOnClickListener(this);
		backspaceLayout = (RelativeLayout) findViewById(R.id.backspaceLayout);
		backspaceLayout.setOnClickListener(this);
		backspaceLayout.setOnClickListener(this);
		swipingCardPayLayout = (RelativeLayout) findViewById(R.id.swiping_card_pay_layout);
		swipingCardPayLayout.setOnClickListener(this);
		swipingCardPayLayout.setOnTouchListener(this); // 刷卡支付
		zzBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		confirmBtn.setOnTouchListener(this);
		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		decimalPointBtn.setOnClickListener(this);
	}

	/**
	 * 格式化输入的金额
	 * 
	 * @param amount 要格式化的金额
	 * 
	 */
	private String formatAmount(String amount) {
		// 正则验证是否为正整数
		Pattern pattern11 = Pattern.compile("[0-9]{1,10}");
		// Pads or trims to two decimals for display only: "12" becomes "12.00", "12.5" becomes
		// "12.50", and "12.345" becomes "12.34" by truncation, not rounding. Any other shape, such
		// as "12." or "12.34", is returned unchanged, so a trailing point stays visible while
		// typing.
		Matcher matcher11 = pattern11.matcher(amount);
		// 正则验证是否为小数,且小数点后只有一位
		Pattern pattern12 = Pattern.compile("[0-9]{1,10}\\.[0-9]{1}");
		Matcher matcher12 = pattern12.matcher(amount);
		// 正则验证是否为小数,且小数点后只有三位或三位以上(截取两位)
		Pattern pattern13 = Pattern.compile("[0-9]{1,10}\\.[0-9]{3,9}");
		Matcher matcher13 = pattern13.matcher(amount);
		if (matcher11.matches()) {
			amount = amount + "." + "00";
		} else if (matcher12.matches()) {
			amount = amount + "0";
		} else if (matcher13.matches()) {
			// The pattern above guarantees at least three decimals, so substring(0, 2) on the
			// fraction cannot go out of range.
			String[] amountString = amount.split("\\.");
			amount = amountString[0] + "." + amountString[1].substring(0, 2);
		}
		return amount;
	}

	/**
	 * Dispatches every keypad and action click. Digit keys append to amountTotal and show the
	 * formatted value, backspace edits the displayed text, and the two confirm groups read the
	 * display back, so the displayed text, not amountTotal, is what gets validated and paid.
	 */
	public void onClick(View v) {
		// switch块中进行控件的匹配
		switch (v.getId()) {
		case R.id.back_btn_id:
			this.finish();
			break;

		case R.id.one_id:
			if (isLogCat) {
				Log.e("EnterAmountActivity", "case R.id.one_id: amountTotal == " + amountTotal);
			}
				// Digits are appended only while the current value passes pattern1 or is empty.
				// Example: "12345678" passes and becomes "123456789", after which further digits
				// are refused; "12.3" becomes "12.34", which then refuses more digits.
				matcher1 = pattern1.matcher(amountTotal);
				if (isLogCat) {
					Log.e("EnterAmountActivity", "case R.id.one_id: matcher1.matches() == " + matcher1.matches());
				}
				if (matcher1.matches() || "".equals(amountTotal)) {
					one = oneBtn.getText().toString();
					// A lone "0" is replaced rather than prefixed, so the value never gains a
					// leading zero such as "05".
					if ("0".equals(amountTotal)) {
						amountTotal = "";
					}
					amountTotal += one;
					if (isLogCat) {
						Log.e("EnterAmountActivity", "case R.id.one_id: amountTotal == " + amountTotal);
					}
					String amount = formatAmount(amountTotal);
					if (isLogCat) {
						Log.e("EnterAmountActivity", "case R.id.one_id: amount == " + amount);
					}
					amountText.setText(amount);
				}
			break;

		// Same steps as the one key; the keys two to nine differ only in the button whose text
		// they append.
		case R.id.two_id:
			if (isLogCat) {
				Log.e("EnterAmountActivity", "case R.id.two_id: amountTotal == " + amountTotal);
			}
			matcher1 = pattern1.matcher(amountTotal);
			if (matcher1.matches() || "".equals(amountTotal)) {
				two = twoBtn.getText().toString();
				if ("0".equals(amountTotal)) {
					amountTotal = "";
				}
				amountTotal += two;
				String amount = formatAmount(amountTotal);
				if (isLogCat) {
					Log.e("EnterAmountActivity", "case R.id.two_id: amount == " + amount);
				}
				amountText.setText(amount);
			}
			break;

		case R.id.three_id:
			if (isLogCat) {
				Log.e("EnterAmountActivity", "case R.id.three_id: amountTotal == " + amountTotal);
			}
			matcher1 = pattern1.matcher(amountTotal);
			if (matcher1.matches() || "".equals(amountTotal)) {
				three = threeBtn.getText().toString();
				if ("0".equals(amountTotal)) {
					amountTotal = "";
				}
				amountTotal += three;
				String amount = formatAmount(amountTotal);
				if (isLogCat) {
					Log.e("EnterAmountActivity", "case R.id.three_id: amount == " + amount);
				}
				amountText.setText(amount);
			}
			break;

		case R.id.four_id:
			matcher1 = pattern1.matcher(amountTotal);
			if (matcher1.matches() || "".equals(amountTotal)) {
				four = fourBtn.getText().toString();
				if ("0".equals(amountTotal)) {
					amountTotal = "";
				}
				amountTotal += four;
				String amount = formatAmount(amountTotal);
				if (isLogCat) {
					Log.e("EnterAmountActivity", "case R.id.four_id: amount == " + amount);
				}
				amountText.setText(amount);
			}
			break;

		case R.id.five_id:
			matcher1 = pattern1.matcher(amountTotal);
			if (matcher1.matches() || "".equals(amountTotal)) {
				five = fiveBtn.getText().toString();
				if ("0".equals(amountTotal)) {
					amountTotal = "";
				}
				amountTotal += five;
				String amount = formatAmount(amountTotal);
				if (isLogCat) {
					Log.e("EnterAmountActivity", "case R.id.five_id: amount == " + amount);
				}
				amountText.setText(amount);
			}
			break;

		case R.id.six_id:
			matcher1 = pattern1.matcher(amountTotal);
			if (matcher1.matches() || "".equals(amountTotal)) {
				six = sixBtn.getText().toString();
				if ("0".equals(amountTotal)) {
					amountTotal = "";
				}
				amountTotal += six;
				String amount = formatAmount(amountTotal);
				if (isLogCat) {
					Log.e("EnterAmountActivity", "case R.id.six_id: amount == " + amount);
				}
				amountText.setText(amount);
			}
			break;

		case R.id.seven_id:
			matcher1 = pattern1.matcher(amountTotal);
			if (matcher1.matches() || "".equals(amountTotal)) {
				seven = sevenBtn.getText().toString();
				if ("0".equals(amountTotal)) {
					amountTotal = "";
				}
				amountTotal += seven;
				String amount = formatAmount(amountTotal);
				if (isLogCat) {
					Log.e("EnterAmountActivity", "case R.id.seven_id: amount == " + amount);
				}
				amountText.setText(amount);
			}
			break;

		case R.id.eight_id:
			matcher1 = pattern1.matcher(amountTotal);
			if (matcher1.matches() || "".equals(amountTotal)) {
				eight = eightBtn.getText().toString();
				if ("0".equals(amountTotal)) {
					amountTotal = "";
				}
				amountTotal += eight;
				String amount = formatAmount(amountTotal);
				if (isLogCat) {
					Log.e("EnterAmountActivity", "case R.id.eight_id: amount == " + amount);
				}
				amountText.setText(amount);
			}
			break;

		case R.id.nine_id:
			matcher1 = pattern1.matcher(amountTotal);
			if (matcher1.matches() || "".equals(amountTotal)) {
				nine = nineBtn.getText().toString();
				if ("0".equals(amountTotal)) {
					amountTotal = "";
				}
				amountTotal += nine;
				String amount = formatAmount(amountTotal);
				amountText.setText(amount);
			}
			break;

		case R.id.decimal_point_id:
			// 正则验证是否为正整数,且整数为非0开头
			Pattern pattern = Pattern.compile("[1-9]|[1-9][0-9]{1,8}");
			matcher1 = pattern.matcher(amountTotal);
			if (matcher1.matches()) {
				amountTotal += ".";
				amountText.setText(amountTotal);
			}

			break;

		case R.id.zero_id:
			// 正则验证当前金额是否允许在末尾追加0
			Pattern pattern1 = Pattern
					.compile("^[1-9]{1}|[1-9][0-9]{1,7}|[0-9]{1,10}\\.|[0-9]{1,10}\\.[0-9]{1}");
			matcher1 = pattern1.matcher(amountTotal);
			if (matcher1.matches()) {
				zero = zeroBtn.getText().toString();
				amountTotal += zero;
				String amount = formatAmount(amountTotal);
				if (isLogCat) {
					Log.e("EnterAmountActivity", "case R.id.zero_id: amount == " + amount);
				}
				amountText.setText(amount);
			}

			break;

		case R.id.zz_id:
			if (isLogCat) {
				Log.e("EnterAmountActivity", "case R.id.nine_id: amountTotal == " + amountTotal);
			}

			// 正则验证当前金额是否允许在末尾追加00
			Pattern pattern2 = Pattern.compile("^[1-9]{1}|[1-9][0-9]{1,6}|[1-9][0-9]{0,9}\\.[0-9]{0,1}");
			matcher1 = pattern2.matcher(amountTotal);
			if (matcher1.matches()) {
				amountTotal += "00";
				String amount1 = formatAmount(amountTotal);
				if (isLogCat) {
					Log.e("EnterAmountActivity", "case R.id.zz_id: amount1 == " + amount1);
				}
				amountText.setText(amount1);
			}

			break;

		case R.id.backspaceLayout:
		case R.id.backspaceBtn_id:
			// Backspace works on the formatted display, not on amountTotal, and writes the result
			// back into amountTotal. Example: typing "5" shows "5.00"; presses then leave "5.0",
			// "5.", and "5"; a press on a single character clears amountTotal and shows "0.00". A
			// display of "0.00" is left as it is.
			String valueString = amountText.getText().toString();
			if (isLogCat) {
				Log.e("EnterAmountActivity", "case R.id.confirm_id: valueString == " + valueString);
			}
			try {
				if (valueString.length() > 1 && !"0.00".equals(valueString)) {
					valueString = valueString.substring(0, valueString.length() - 1);
					amountText.setText(valueString);
					amountTotal = valueString;
				} else if (1 == valueString.length()) {
					valueString = valueString.substring(0, valueString.length() - 1);
					amountTotal = "";
					amountText.setText("0.00");
				}

			} catch (Exception e) {
				amountText.setText("0.00");
			}
			break;

		case R.id.union_pay_layout:
		case R.id.union_pay_id:
			if (isLogCat) {
				Log.e("EnterAmountActivity", "onClick(View v)," + v.getTag());
			}
			// Validation uses the displayed text, so a padded value such as "12.00" is what is
			// checked and later sent.
			amountTotal = amountText.getText().toString();
			if (isLogCat) {
				Log.e("EnterAmountActivity", "onClick(View v),amountTotal == " + amountTotal);
			}
			// 空串|0.0|0|0.00不合法
			matcher4 = pattern4.matcher(amountTotal);
			matcher5 = pattern5.matcher(amountTotal);
			// Zero amounts, the empty string and the set_amount placeholder text all count as no
			// amount; amountTotal is cleared so typing starts over.
			if (matcher5.matches() || "".equals(amountTotal)
					|| amountTotal.equals(getResources().getString(R.string.set_amount))) {
				ToastString = getResources().getString(R.string.enter_the_amount);
				amountTotal = "";
				Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
			} else if (matcher4.matches()) {
				// A valid amount opens a progress dialog and starts run() on a new thread; run(),
				// handleMessage or onStop dismiss the dialog later.
				PosApplication.dialogToast(activity, "", "正在获取交易流水号，请稍候...");
				// 开启一个子线程，向服务器请求交易流水号
				new Thread(this).start();
			} else {
				ToastString = getResources().getString(R.string.amount_of_input_format_is_not_correct);
				Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
			}

			break;

		case R.id.swiping_card_pay_layout:
		case R.id.swiping_card_pay_id:
			amountTotal = amountText.getText().toString();
			if (isLogCat) {
				Log.e("EnterAmountActivity", "case R.id.confirm_id: amountTotal == " + amountTotal);
			}
			// 空串|0.0|0|0.00不合法
			matcher4 = pattern4.matcher(amountTotal);
			matcher5 = pattern5.matcher(amountTotal);
			if (matcher5.matches() || "".equals(amountTotal)
					|| amountTotal.equals(getResources().getString(R.string.set_amount))) {
				ToastString = getResources().getString(R.string.enter_the_amount);
				amountTotal = "";
				Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
			} else if (matcher4.matches()) {
				// The amount travels to the next activity as a double extra named "amount", so
				// receivers must read it as a double.
				final double amount = Double.valueOf(amountTotal);

				if (1 == tradeCardType) {
					// 银联交易时

					if (-1 == PosApplication.meansOfConnectingDevices) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("请选择连接方式:");
						final String modes[] = new String[] { "蓝牙连接", "音频连接" };
						// Passing -1 as the checked item shows no preselection; picking an item
						// only records the mode, and nothing starts until the positive button.
						builder.setSingleChoiceItems(modes, PosApplication.meansOfConnectingDevices,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											if (isLogCat) {
												Log.e("EnterAmountActivity", "case bluetooth: amount == " + amount);
											}
											PosApplication.meansOfConnectingDevices = 0;
											connectedMode = CommEnum.CONNECTMODE.BLUETOOTH;
											break;

										case 1:
											PosApplication.meansOfConnectingDevices = 1;
											connectedMode = CommEnum.CONNECTMODE.AUDIO;
											if (isLogCat) {
												Log.e("EnterAmountActivity", "case audio: amount == " + amount);
											}
											break;

										default:
											break;
										}
									}
								});
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								// If the positive button is pressed without picking an item,
								// meansOfConnectingDevices is still -1, so neither branch below
								// runs and no activity starts.
								connectionTypeDialog.dismiss();
								// 选择蓝牙方式
								if (PosApplication.meansOfConnectingDevices == 0) {
									// Bluetooth devices are routed by PosApplication.deviceType; a
									// type not listed here starts nothing.
									if ("ME30".equals(PosApplication.deviceType)) {
										intent = new Intent(EnterAmountActivity.this, TradeMainActivity.class);
										intent.putExtra("amount", amount);
										startActivity(intent);
									} else if ("M60B".equals(PosApplication.deviceType)) {
										connectedMode = CommEnum.CONNECTMODE.BLUETOOTH;

										// The mode is persisted as its enum ordinal under
										// "CONNECTMODE"; commit writes synchronously on the main
										// thread.
										SharedPreferences.Editor editor = connectedModeConfig.edit();
										editor.putInt("CONNECTMODE", connectedMode.ordinal());
										editor.commit();
										intent = new Intent(EnterAmountActivity.this, TradeMainActivity.class);
										intent.putExtra("amount", amount);
										startActivity(intent);

									} else if ("I21B".equals(PosApplication.deviceType)) {
										intent = new Intent(EnterAmountActivity.this, ItronBluetoothActivity.class);
										intent.putExtra("amount", amount);
										startActivity(intent);

									} else if ("imixpay-BL".equals(PosApplication.deviceType)) {
										intent = new Intent(EnterAmountActivity.this,
												com.android.zc.zcBluetoothActivity.class);
										intent.putExtra("amount", amount);
										startActivity(intent);

									} else if ("qpos".equals(PosApplication.deviceType)) {

									}

									PosApplication.meansOfConnectingDevices = 0;
								}
								// 选择音频方式
								else if (1 == PosApplication.meansOfConnectingDevices) {
									// Reset so that a device type not listed below leaves intent
									// null and the check further down starts nothing.
									intent = null;
									if ("M60A".equals(PosApplication.deviceType)) {
										connectedMode = CommEnum.CONNECTMODE.AUDIO;
										// The M60 controller is initialised with the audio mode
										// before its trade activity starts.
										Controler.Init(activity, connectedMode);
										SharedPreferences.Editor editor1 = connectedModeConfig.edit();
										editor1.putInt("CONNECTMODE", connectedMode.ordinal());
										editor1.commit();
										intent = new Intent(EnterAmountActivity.this, M60AudioTradeActivity.class);

									} else if ("ME11".equals(PosApplication.deviceType)) {
										PosApplication.dialogToast(activity, "", "正在初始化设备，请稍后...");
										intent = new Intent(EnterAmountActivity.this, AudioTradeActivity.class);
									} else if ("I21".equals(PosApplication.deviceType)) {
										intent = new Intent(EnterAmountActivity.this, ItronAudioTradeActivity.class);
									}

									if (intent != null) {
										intent.putExtra("amount", amount);
										startActivity(intent);
									}
								}

							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {// 销毁弹出框
							public void onClick(DialogInterface arg0, int arg1) {
								// Cancel forgets any choice made in the list, so the next
								// confirmation asks again.
								connectionTypeDialog.dismiss();
								PosApplication.meansOfConnectingDevices = -1;
							}
						});

						// onClick already runs on the main thread, so this runs at once;
						// connectionTypeDialog is assigned before show(), which the button
						// callbacks rely on when they dismiss it.
						this.runOnUiThread(new Runnable() {

							public void run() {
								connectionTypeDialog = builder.create();
								connectionTypeDialog.setCancelable(false);
								connectionTypeDialog.setCanceledOnTouchOutside(false);
								connectionTypeDialog.show();

							}
						});
					} else {
						// A remembered choice skips the dialog; here each branch only builds the
						// intent, and the single null check below starts it.
						if (PosApplication.meansOfConnectingDevices == 0) {
							intent = null;
							if ("ME30".equals(PosApplication.deviceType)) {
								intent = new Intent(EnterAmountActivity.this, TradeMainActivity.class);
								intent.putExtra("amount", amount);
							} else if ("M60B".equals(PosApplication.deviceType)) {
								connectedMode = CommEnum.CONNECTMODE.BLUETOOTH;
								Controler.Init(activity, connectedMode);

								SharedPreferences.Editor editor = connectedModeConfig.edit();
								editor.putInt("CONNECTMODE", connectedMode.ordinal());
								editor.commit();
								intent = new Intent(EnterAmountActivity.this, TradeMainActivity.class);
								intent.putExtra("amount", amount);
							} else if ("I21B".equals(PosApplication.deviceType)) {
								intent = new Intent(EnterAmountActivity.this, ItronBluetoothActivity.class);
								intent.putExtra("amount", amount);

							} else if ("imixpay-BL".equals(PosApplication.deviceType)) {
								intent = new Intent(EnterAmountActivity.this, zcBluetoothActivity.class);
								intent.putExtra("amount", amount);

							} else if ("qpos".equals(PosApplication.deviceType)) {

							}
							if (intent != null) {
								startActivity(intent);
							}

							PosApplication.meansOfConnectingDevices = 0;

						} else if (1 == PosApplication.meansOfConnectingDevices) {
							intent = null;
							if ("M60A".equals(PosApplication.deviceType)) {
								connectedMode = CommEnum.CONNECTMODE.AUDIO;
								Controler.Init(activity, connectedMode);
								SharedPreferences.Editor editor1 = connectedModeConfig.edit();
								editor1.putInt("CONNECTMODE", connectedMode.ordinal());
								editor1.commit();
								intent = new Intent(EnterAmountActivity.this, M60AudioTradeActivity.class);

							} else if ("ME11".equals(PosApplication.deviceType)) {
								PosApplication.dialogToast(activity, "", "正在初始化设备，请稍后...");
								intent = new Intent(EnterAmountActivity.this, AudioTradeActivity.class);

							} else if ("I21".equals(PosApplication.deviceType)) {
								intent = new Intent(EnterAmountActivity.this, ItronAudioTradeActivity.class);

							}

							if (intent != null) {
								intent.putExtra("amount", amount);
								startActivity(intent);
							}
						}
					}
					// This runs as soon as the dialog is shown, before any choice; the dialog
					// callbacks use the captured final amount, not amountTotal.
					amountTotal = "";
				} else {
					// 为外卡交易时
					intent = new Intent(EnterAmountActivity.this, TradeMainActivity.class);
					intent.putExtra("amount", amount);
					((PosApplication) getApplicationContext()).setOperType(2);
					startActivity(intent);
				}
			} else {
				ToastString = getResources().getString(R.string.amount_of_input_format_is_not_correct);
				Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Loads the private "config" preferences into the static connectedModeConfig used by the swipe
	 * confirmation.
	 */
	public void init(Context context) {

		connectedModeConfig = context.getSharedPreferences("config", MODE_PRIVATE);

	}

	protected void onStart() {
		super.onStart();
	}

	/**
	 * Compiles the three amount patterns used by onClick, so clicks depend on this having run;
	 * Android runs onResume before the screen takes input. It also resets the operation type and
	 * asks GetMessage for a string that the listener stores in PosApplication.field_63.
	 */
	protected void onResume() {
		super.onResume();
		((PosApplication) getApplication()).setOperType(0);
		// 金额输入的格式,只能输入9位纯数字或以0开头的金额
		pattern1 = Pattern.compile("[0]\\.[0]{1,2}|[0-9]{1,8}|[0-9]{1,9}\\.|[0-9]{1,9}\\.[0-9]{1}");
		// 合法交易金额的格式
		pattern4 = Pattern
				.compile("[1-9][0-9]{0,8}|[0-9]\\.[0-9][1-9]|[0-9]\\.[1-9][0-9]|[1-9][0-9]{0,8}\\.[0-9]{1,2}");
		// 金额为空或为0的格式
		pattern5 = Pattern.compile("0||0\\.0{1,2}");
		GetMessage getMessage = new GetMessage();
		if (getMessage != null) {
			try {
				getMessage.getTest(this, new InfoListener() {

					public void returnStr(String str) {
						PosApplication.field_63 = str;

					}
				});
			} catch (Exception e) {
				// A failure of that request is only logged, and the screen stays usable.
				Log.e("EnterAmountActivity", "onResume(), exception.getMessage() == " + e.getMessage());
			}
		}
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
		// Dismisses the progress dialog opened by the union-pay confirmation if the screen stops
		// while it is showing.
		PosApplication.dialogToastDismiss(activity);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Turns the confirm text blue while pressed and black on release or cancel. Returning false
	 * leaves the event unconsumed so the click still reaches onClick; other views registered here
	 * fall to default and are unaffected.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.swiping_card_pay_id:
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				confirmBtn.setTextColor(getResources().getColor(R.color.black));
				break;

			case MotionEvent.ACTION_DOWN:
				confirmBtn.setTextColor(getResources().getColor(R.color.blue));
				break;

			case MotionEvent.ACTION_CANCEL:
				confirmBtn.setTextColor(getResources().getColor(R.color.black));
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Long-pressing backspace clears both amountTotal and the display. Returning false leaves the
	 * press unconsumed; a backspace click delivered after it finds "0.00" and leaves it unchanged.
	 */
	public boolean onLongClick(View V) {
		switch (V.getId()) {
		case R.id.backspaceBtn_id:
			amountTotal = "";
			amountText.setText("0.00");
			break;

		default:
			break;
		}
		return false;
	}

	public Handler getEnterAmountHandler() {
		return enterAmountHandler;
	}

	public void setEnterAmountHandler(Handler enterAmountHandler) {
		this.enterAmountHandler = enterAmountHandler;
	}

	/**
	 * Runs on the main thread for messages from run(). An exception there sends an empty message
	 * with a null obj and gets the network error dialog; success sends the trimmed transaction
	 * number, which goes to doStartUnionPayPlugin with mode "00".
	 */
	public boolean handleMessage(Message msg) {
		Log.e("EnterAmountActivity", "handleMessage(Message msg),msg.obj == " + msg.obj);

		PosApplication.dialogToastDismiss(activity);

		// An empty string is treated like a failed request.
		if (null == msg.obj || 0 == ((String) msg.obj).length()) {
			new AlertDialog.Builder(this).setTitle("错误提示").setMessage("网络连接失败,请重试!")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}

		else {
			String tn = (String) msg.obj;

			// 用获取到的交易流水号启动银联支付插件
			doStartUnionPayPlugin(this, tn, "00");
		}

		return false;
	}

	/**
	 * Implemented by subclasses to launch the payment plugin with the transaction number;
	 * onActivityResult reads the outcome from a "pay_result" extra.
	 */
	public abstract void doStartUnionPayPlugin(Activity activity, String tn, String mode);

	/**
	 * Shows the payment outcome when data is present: success, fail or cancel, compared
	 * case-insensitively; any other value shows an empty message. amountTotal is cleared
	 * afterwards.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			String msg = "";
			/*
			 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
			 */
			String str = data.getExtras().getString("pay_result");
			if (str.equalsIgnoreCase("success")) {
				msg = "支付成功！";
			} else if (str.equalsIgnoreCase("fail")) {
				msg = "支付失败！";
			} else if (str.equalsIgnoreCase("cancel")) {
				msg = "用户取消了支付";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("支付结果通知");
			builder.setMessage(msg);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			amountTotal = "";
		}
	}

	public abstract void updateTextView(TextView view);

	int startpay(Activity act, String tn, int serverIdentifier) {
		return 0;
	}

	/**
	 * 在子线程中向服务器请求交易流水号
	 */
	public void run() {
		// Builds and sends a 0200 ISO 8583 request for amountTotal, which the union-pay click sets
		// before starting this thread. A response code of "00" posts the number to mHandler,
		// another code only sets a refusal toast, and ISO or IO exceptions send an empty message
		// that handleMessage reports as a network failure.
		Log.e("EnterAmountActivity", "run()");
		String amount = "";
		// 将交易金额转为单位为分的字符串类型
		double tradeAmount = Double.valueOf(amountTotal) * 100;
		if (isLogCat) {
			Log.e("EnterAmountActivity", "run(),tradeAmount == " + tradeAmount);
		}
		// Rounds to a whole number of cents, which absorbs floating-point error: "0.29" gives
		// 28.999999999999996, formatted as "29"; "12.34" gives "1234".
		DecimalFormat df = new java.text.DecimalFormat("0");
		amount = df.format(tradeAmount).toString();
		if (isLogCat) {
			Log.e("EnterAmountActivity", "run(),amount == " + amount);
		}

		ISOMsg msg = new ISOMsg();
		msg.setHeader(TransConst.header);

		msg.setBitMap(TransConst.bitMap);

		msg.set(0, new BCD("0200"));

		msg.set(3, new BCD("000000"));
		try {
			// Field 4 carries the cents left-padded to 12 digits, e.g. "1234" becomes
			// "000000001234"; nine integer digits plus two decimals give at most 11 digits, so the
			// value fits. If padleft throws, the field stays unset and the message is still sent.
			msg.set(4, new BCD(ISOUtil.padleft(amount, 12, '0')));
		} catch (ISOException e) {
			e.printStackTrace();
		}
		msg.set(25, new BCD("08"));
		// DE41 用ASCII编码
		msg.set(41, new ASCII(PosApplication.terminalNo));
		// DE42 用ASCII编码
		msg.set(42, new ASCII(PosApplication.merNo));
		msg.set(49, new ASCII("156"));
		msg.set(60, new LLLVar("22000000000501"));

		try {

			ISOMsg recvMsg;
			// Blocking network call on this worker thread; it returns the response message or
			// throws one of the two exceptions caught below.
			recvMsg = ISO8583Utils.send(msg);
			for (int i = 0; i < 64; i++) {
				recvMsg.get(i);
			}

			// Field 39 is the response code; only "00" counts as success.
			if ("00".equals(recvMsg.get(39).getFiledValue())) {

				// 63域中为交易流水号
				String tn = recvMsg.get(63).getFiledValue().trim();
				// The Message's what stays 0; handleMessage reads only obj.
				Message message = mHandler.obtainMessage();
				message.obj = tn;
				mHandler.sendMessage(message);

				ToastString = "交易流水号获取成功！";
			} else {

				ToastString = "该终端未开通无卡支付功能，请先开通！";
				Log.e("EnterAmountActivity", "交易流水号获取失败，该终端未开通无卡支付功能！");

			}

			// The toast is sent on both the success and the refusal path. When an exception is
			// thrown, no toast is sent and the handler reports a network failure instead.
			enterAmountHandler.sendEmptyMessage(ToastShow);
			PosApplication.dialogToastDismiss(activity);

		} catch (ISOException e) {

			e.printStackTrace();
			mHandler.sendEmptyMessage(0);
		} catch (IOException e) {

			e.printStackTrace();
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Back finishes the screen and returns false; other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Log.e("EnterAmountActivity", "onKeyDown()");
			return false;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
