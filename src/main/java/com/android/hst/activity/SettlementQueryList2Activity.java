/*
 * Shows the transactions of one settlement batch in a pull-down list, fetched page by page from a
 * server on a background thread. onCreate takes the batch picked by the "item" index from the
 * static list settlementInfoList1, builds UiHandler, then calls settleListQuery. The worker thread
 * parses the JSON rows and posts them and a status code to UiHandler, which updates the adapter
 * and the PullDownView footer. Paging state lives in static fields (the "pageNum" entry of map,
 * maxPageNum, total), and the flags isDidLoadDada and isLoadingMoreDada gate onMore and item
 * clicks. The row list is shared by reference with the adapter and SettlementListDetailsActivity.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.hst.adapter.SettlementQueryList2Adapter;
import com.android.hst.view.PullDownView;
import com.android.yishua.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the PullDownView callbacks: onMore loads the next page and onRefresh only redraws.
 * Row clicks open the detail screen.
 */
public class SettlementQueryList2Activity extends Activity implements View.OnClickListener, View.OnTouchListener,
		PullDownView.OnPullDownListener, AdapterView.OnItemClickListener {
	private TextView titleText; // 标题
	private Button backBtn; // 返回按钮
	private TextView queryText; // 查询
	private TextView tradeRecord; // 无交易记录
	/**
	 * Message codes handled in UiHandler.handleMessage; WHAT_DID_LOAD_DATA is public and is the
	 * code onCreate and onMore pass to settleListQuery.
	 */
	private static final int no_transaction_records = 1; // 无交易记录
	private static final int update_trade_list = 2; // 更新列表
	public static final int WHAT_DID_LOAD_DATA = 3; // 数据加载完毕
	private static final int WHAT_DID_MORE = 4; // 更多
	private static final int WHAT_DID_REFRESH = 5; // 刷新
	private static final int updateView = 6;
	/**
	 * Static fields keep their values across instances of this activity, so a new instance starts
	 * from whatever the last query left.
	 */
	public static String agentNo = "";
	public static String realName = "";
	public static String email = "";
	public static String userName = "";
	public static String phoneNo = "";
	public static String tradeNo = "";
	/**
	 * pageSize is reset to 10 before every request; maxPageNum is derived from total and pageSize
	 * once a response reports rows.
	 */
	public static int pageNumber = 0;
	public static int pageSize = 10;
	public static int maxPageNum = 0;
	public static int selectIsSuccessedTag = 1;
	public static int selectIsSettleTag = 1;
	/**
	 * isDidLoadDada is false only while a load-more started by onMore is pending; the handler
	 * cases and the direct UI update set it back to true.
	 */
	private static boolean isDidLoadDada = false; // 是否加载完毕
	/**
	 * While true, item clicks are ignored and request failures report WHAT_DID_MORE instead of
	 * no_transaction_records.
	 */
	public static boolean isLoadingMoreDada = false; // 是否正在加载更多数据
	/**
	 * settlementInfoList1 holds the batches, indexed by the "item" extra; settlementInfoList holds
	 * the rows shown in this list.
	 */
	public static ArrayList<PosApplication.SettlementInformation1> settlementInfoList1 = new ArrayList<PosApplication.SettlementInformation1>();
	public static ArrayList<PosApplication.SettlementInformation2> settlementInfoList = new ArrayList<PosApplication.SettlementInformation2>();
	/**
	 * Only the "pageNum" entry is used: the last page requested, kept as a string, where "0" or
	 * absent means start from page 1.
	 */
	public static Map<String, String> map = new HashMap<String, String>();
	private static String tradeStatus = "";
	private static String merName = "";
	public static String merNo = "";
	public static String terNo = "";
	private static String respCode = "";
	private static String tradeDate = "";
	private static String settleDate = "";
	public static String batchNo = "";
	public static String posNo = "";
	public static String tradeAmount = "";
	private static String tradeType = "";
	private static String tradeTypeName = "";
	private static String cardType = "";
	private static String cardNo = "";
	private static String cardName = "";
	private static String bankName = "";
	private static String relNo = "";
	public static String autoCode = "";
	/**
	 * Row count reported by the server; compared with settlementInfoList.size() to decide whether
	 * another page exists.
	 */
	private static int total = 0;
	public static String isSucceedValue = "";
	public static String isSettle = "";
	public static String tradeStartTime = "";
	public static String tradeEndTime = "";
	private static String ToastString;
	/**
	 * Public key names for query parameters.
	 */
	public static final String isSucceedKey = "isSucceed";
	public static final String isSettleKey = "isSettle";
	public static final String cardNoKey = "cardNo";
	public static final String relNoKey = "relNo";
	public static final String tradeNoKey = "tradeNo";
	public static final String tradeTypeKey = "transType";
	public static final String tradeStartTimeKey = "transTimeStart";
	public static final String tradeEndTimeKey = "transTimeEnd";
	private Intent intent;
	private ListView tradeListView;
	private PullDownView mPullDownView;
	private SettlementQueryList2Adapter settleListAdapter;
	private static final int SELECT_TYPE_QUERY = 11; // 查询类型
	private static final String TAG = "SettlementQueryList2Activity";
	private Context context;
	private SettlementQueryList2Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_query_layout);
		activity = this;
		context = this;
		titleText = (TextView) findViewById(R.id.title_id);
		titleText.setText(R.string.settlement_query);
		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		queryText = (TextView) findViewById(R.id.query_text_id);
		queryText.setOnClickListener(this);
		queryText.setOnTouchListener(this);
		queryText.setVisibility(View.INVISIBLE);
		tradeRecord = (TextView) findViewById(R.id.trade_record_id);
		tradeRecord.setOnClickListener(this);
		isDidLoadDada = true;
		intent = getIntent();
		mPullDownView = (PullDownView) findViewById(R.id.pull_down_listview);
		mPullDownView.setOnPullDownListener(this);
		tradeListView = mPullDownView.getListView();
		settleListAdapter = new SettlementQueryList2Adapter(activity);
		tradeListView.setOnItemClickListener(this);
		// -1 when no "item" extra was passed; then no request is made and the list is only told
		// that loading is finished.
		final int position = intent.getIntExtra("item", -1);
		Log.i(TAG, "onCreate(),position == " + position);
		if (-1 != position) {
			Log.e(TAG, "onCreate(),settlementInfoList1.size() == " + settlementInfoList1.size());
			// With an empty batch list the merNo, terNo and batchNo from the previous query stay
			// in place.
			if (settlementInfoList1.size() > 0) {
				merNo = settlementInfoList1.get(position).merNo;
				terNo = settlementInfoList1.get(position).terNo;
				batchNo = settlementInfoList1.get(position).batchNo;
			}
			Log.e(TAG, "onCreate(),batchNo == " + batchNo);
			// Clears old rows and sets the page to "0" so settleListQuery asks for page 1.
			settlementInfoList.clear();
			map.clear();
			map.put("pageNum", "0");
		} else {
			mPullDownView.notifyDidLoad();
		}
		// The request started below posts to this handler from its own thread, so the field is
		// set before the request starts.
		UiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String message;
				switch (msg.what) {
				// First page: attaches the adapter to the list and turns on auto fetch, then
				// clears both loading flags.
				case WHAT_DID_LOAD_DATA:
					Log.e(TAG, "case WHAT_DID_LOAD_DATA: settlementInfoList.size() == " + settlementInfoList.size());
					Log.e(TAG, "case WHAT_DID_LOAD_DATA: total == " + total);
					isLoadingMoreDada = false;
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					SettlementQueryList2Adapter.tradeInfoList = settlementInfoList;
					tradeListView.setAdapter(settleListAdapter);
					mPullDownView.enableAutoFetchMore(true, 1);
					settleListAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();
					isDidLoadDada = true;
					break;
				case WHAT_DID_MORE:
					Log.e(TAG, "case WHAT_DID_MORE: tradeInfoList.size() == " + settlementInfoList.size());
					Log.e(TAG, "case WHAT_DID_MORE: total == " + total);
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					SettlementQueryList2Adapter.tradeInfoList = settlementInfoList;
					settleListAdapter.notifyDataSetChanged();
					isDidLoadDada = true;
					Log.e(TAG, "case update_trade_list:tradeInfoList.size() == " + settlementInfoList.size());
					// Footer text: load-more if the server holds more rows than are loaded, else
					// the fixed no-more-data text. Example: total 25 with 20 rows gives load-more;
					// total 20 with 20 rows gives no-more.
					if (total > settlementInfoList.size()) {
						message = getResources().getString(R.string.load_more);
					} else {
						message = "无更多数据";
					}
					Log.e(TAG, "case WHAT_DID_MORE: message == " + message);
					mPullDownView.notifyDidMore(message);
					isLoadingMoreDada = false;
					break;
				// Refresh makes no request; it rebinds the current rows and ends the pull-down
				// animation.
				case WHAT_DID_REFRESH:
					Log.e(TAG, "case WHAT_DID_REFRESH:");
					SettlementQueryList2Adapter.tradeInfoList = settlementInfoList;
					settleListAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidRefresh();
					isLoadingMoreDada = false;
					break;
				// No rows or a failed request: hides the list, shows the empty-record text and
				// clears both flags so onMore and item clicks work again.
				case no_transaction_records: // 无交易记录
					mPullDownView.setVisibility(View.INVISIBLE);
					tradeRecord.setVisibility(View.VISIBLE);
					tradeRecord.setText(R.string.no_transaction_record);
					mPullDownView.notifyDidLoad();
					isDidLoadDada = true;
					isLoadingMoreDada = false;
					break;
				// Same footer logic as WHAT_DID_MORE, but ends the load through notifyDidLoad.
				case update_trade_list: // 更新列表
					Log.e(TAG, "total == " + total);
					Log.e(TAG, "case update_trade_list:settlementInfoList.size() == " + settlementInfoList.size());
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					SettlementQueryList2Adapter.tradeInfoList = settlementInfoList;
					settleListAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();
					if (total > settlementInfoList.size()) {
						message = getResources().getString(R.string.load_more);
					} else {
						message = "无更多数据";
					}
					mPullDownView.notifyDidMore(message);
					isLoadingMoreDada = false;
					break;
				}
			}
		};
		if (-1 != position) {
			// Started only after UiHandler is assigned, since the worker thread posts to it.
			settleListQuery(merNo, terNo, batchNo, map, WHAT_DID_LOAD_DATA);
		}
	}

	/**
	 * Created in onCreate; every result from the worker threads reaches the UI through it.
	 */
	private Handler UiHandler;

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume()");
		// Clearing the flag here re-enables item clicks when returning from the detail screen.
		isLoadingMoreDada = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id: // 返回键事件
			finish();
			break;
		}
	}

	/**
	 * Returns at once; the request, parsing and paging run on a new thread, and results come back
	 * through UiHandler. type is the message sent when no load-more is pending.
	 */
	public boolean settleListQuery(final String merNo, final String terNo, final String settleBatchNo,
			final Map<String, String> queryTypeMap, final int type) {
		String uri = "https://payment.example/mpos/api/transmgr/getSettleTransList";
		final HttpPost httpPost = new HttpPost(uri);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 解析交易返回的信息
				String receivedData = "";
				JSONObject jsonObj;
				try {
					// Forced to 10 so the pageSize sent and the maxPageNum math always agree.
					pageSize = 10;
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
					nvps.add(new BasicNameValuePair("merNo", merNo));
					nvps.add(new BasicNameValuePair("terNo", terNo));
					nvps.add(new BasicNameValuePair("settleBatchNo", settleBatchNo));
					// Page choice: if "pageNum" is absent or "0", page 1 is requested and stored.
					// Otherwise the stored page is incremented unless it already reached
					// maxPageNum, which is then sent again. Example: stored "2", maxPageNum 3
					// gives request 3 and stores "3"; the next call sends 3 again. Callers in this
					// class pass map itself as queryTypeMap.
					if ((null != queryTypeMap.get("pageNum")) && (!"0".equals(queryTypeMap.get("pageNum")))) {
						int pageNum = Integer.parseInt(map.get("pageNum"));
						if (pageNum >= maxPageNum) {
							nvps.add(new BasicNameValuePair("pageNum", String.valueOf(maxPageNum)));
						} else {
							pageNum++;
							map.put("pageNum", String.valueOf(pageNum));
							nvps.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
						}
						Log.i(TAG, "settleListQuery(),else{ pageNum == " + pageNum);
					} else {
						nvps.add(new BasicNameValuePair("pageNum", "1"));
						map.put("pageNum", "1");
						Log.i(TAG, "settleListQuery(),nvps.add(new BasicNameValuePair(pageNum, 1));");
					}
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.i(TAG, "settleListQuery(),code == " + code);
					// Any status other than 200 goes to the else branch, which reports failure
					// like the catch blocks.
					if (code == 200) {
						receivedData = EntityUtils.toString(httpResponse.getEntity());
						jsonObj = new JSONObject(receivedData);
						// total and pageNumber change only when the response carries them;
						// otherwise the previous static values remain.
						if (!jsonObj.isNull("total")) {
							total = jsonObj.getInt("total");
							Log.e(TAG, "settleListQuery(),jsonObj.getInt(total) == " + total);
						}
						if (!jsonObj.isNull("pageNum")) {
							pageNumber = jsonObj.getInt("pageNum");
							Log.i(TAG, "settleListQuery(),jsonObj.getInt(pageNum) == " + pageNumber);
						}
						Log.i(TAG, "settleListQuery(),total == " + total);
						// Zero rows resets paging to page 1; a negative total sends no message at
						// all.
						if (0 == total) {
							UiHandler.sendEmptyMessage(no_transaction_records);
							pageNumber = 1;
							map.put("pageNum", "1");
						} else if (total > 0) {
							// Computed before parsing: a first load replaces the shown rows and a
							// load-more appends to them.
							final boolean replaceRows = (null != settlementInfoList) && !isLoadingMoreDada;
							final ArrayList<PosApplication.SettlementInformation2> rows = new ArrayList<PosApplication.SettlementInformation2>();
							// Ceiling division. Example: total 25, pageSize 10 gives 25 % 10 = 5,
							// so maxPageNum = 2 + 1 = 3; total 20 gives exactly 2.
							if (total % pageSize == 0) {
								maxPageNum = total / pageSize;
							} else {
								maxPageNum = (total / pageSize) + 1;
							}
							JSONArray tradeList = jsonObj.getJSONArray("transList");
							JSONObject dataValue;
							for (int i = 0; i < tradeList.length(); i++) {
								PosApplication.SettlementInformation2 tradeListInfo = new PosApplication.SettlementInformation2();
								dataValue = tradeList.getJSONObject(i);
								// getString throws if respCode is missing at either level, and the
								// exception ends the whole page in the general catch.
								respCode = jsonObj.getString("respCode");
								tradeListInfo.tradeStatus = dataValue.getString("respCode");
								if (!dataValue.isNull("terName")) {
									tradeListInfo.merName = dataValue.getString("terName");
								}
								if (!dataValue.isNull("merNo")) {
									tradeListInfo.merNo = dataValue.getString("merNo");
								}
								if (!dataValue.isNull("terNo")) {
									tradeListInfo.terNo = dataValue.getString("terNo");
								}
								if (!dataValue.isNull("transTypeName")) {
									tradeListInfo.tradeTypeName = dataValue.getString("transTypeName");
								}
								if (!dataValue.isNull("transType")) {
									tradeListInfo.tradeType = dataValue.getString("transType");
								}
								if (!dataValue.isNull("cardType")) {
									tradeListInfo.cardType = dataValue.getString("cardType");
								}
								if (!dataValue.isNull("isCanVoid")) {
									tradeListInfo.isCanVoid = dataValue.getString("isCanVoid");
								}
								// Masks the card number, keeping the first six and last four
								// characters. Example: a 16-digit number "1234567890123456"
								// becomes "1234 56** ***** 3456"; six or fewer characters are kept
								// as they are.
								if (!dataValue.isNull("cardNo")) {
									String str = dataValue.getString("cardNo");
									if ((null != str) && !"".equals(str)) {
										String result = str;
										// 卡号中间部分用*遮盖
										if (str.length() > 6) {
											result = str.substring(0, 4) + " " + str.substring(4, 6) + "** ***** "
													+ str.substring(str.length() - 4, str.length());
										}
										tradeListInfo.cardNo = result;
									} else {
										tradeListInfo.cardNo = "";
									}
								} else {
									tradeListInfo.cardNo = "";
								}
								if (!dataValue.isNull("cardName")) {
									tradeListInfo.cardName = dataValue.getString("cardName");
									Log.i(TAG, "settleListQuery(),jsonObj.getInt(pageNum) == " + pageNumber);
								}
								if (!dataValue.isNull("bankName")) {
									tradeListInfo.bankName = dataValue.getString("bankName");
								}
								if (!dataValue.isNull("tradeNo")) {
									tradeListInfo.tradeNo = dataValue.getString("tradeNo");
									tradeNo = dataValue.getString("tradeNo");
								}
								if (!dataValue.isNull("relNo")) {
									tradeListInfo.relNo = dataValue.getString("relNo");
								}
								// Formats the amount to two decimals, so "12.5" becomes "12.50"; a
								// non-numeric value throws and fails the page.
								if (!dataValue.isNull("transAmount")) {
									tradeAmount = dataValue.getString("transAmount");
									DecimalFormat df = new DecimalFormat("0.00");
									tradeAmount = df.format(Double.valueOf(tradeAmount)).toString();
									tradeListInfo.tradeAmount = tradeAmount;
								}
								// Drops the last two characters of transDate; a value shorter than
								// two characters throws.
								if (!dataValue.isNull("transDate")) {
									tradeDate = dataValue.getString("transDate");
									tradeDate = tradeDate.substring(0, tradeDate.length() - 2);
									tradeListInfo.tradeDate = tradeDate;
								}
								if (!dataValue.isNull("batchNo")) {
									tradeListInfo.batchNo = dataValue.getString("batchNo");
								}
								if (!dataValue.isNull("posNo")) {
									tradeListInfo.posNo = dataValue.getString("posNo");
								}
								// autoCode is static, so a row without its own autoCode takes the
								// previous row's value, or the value left by an earlier query.
								if (!dataValue.isNull("autoCode")) {
									autoCode = dataValue.getString("autoCode");
								}
								tradeListInfo.autoCode = autoCode;
								rows.add(tradeListInfo);
							}
							// The rows are applied on the UI thread, ahead of the refresh posted below.
							UiHandler.post(new Runnable() {
								@Override
								public void run() {
									// Clearing and adding happen together on the UI thread, so the
									// adapter never draws a half-built list.
									if (replaceRows) {
										settlementInfoList.clear();
									}
									settlementInfoList.addAll(rows);
									settleListAdapter.notifyDataSetChanged();
								}
							});
							// The detail activity gets the same list object, so later appends are
							// visible there too.
							SettlementListDetailsActivity.tradeInfoList = settlementInfoList;
							// onMore clears isDidLoadDada after starting the request, so a
							// load-more normally takes this branch and updates the footer directly
							// instead of sending type.
							if (!isDidLoadDada) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											tradeRecord.setVisibility(View.GONE);
											mPullDownView.setVisibility(View.VISIBLE);
											settleListAdapter.notifyDataSetChanged();
											isDidLoadDada = true;
											String message;
											if (total > settlementInfoList.size()) {
												message = getResources().getString(R.string.load_more);
											} else {
												message = "无更多数据";
											}
											Log.e(TAG, "case WHAT_DID_MORE: message == " + message);
											mPullDownView.notifyDidMore(message);
										} catch (WindowManager.BadTokenException e) {
											Log.e(TAG, "settleListQuery(),e.getMessage() == " + e.getMessage());
										}
									}
								});
							} else {
								// The runnable posted above goes first, so the handler sees the
								// new rows.
								Message msg = UiHandler.obtainMessage(type);
								msg.obj = settlementInfoList;
								msg.sendToTarget();
							}
						}
					} else {
						// HTTP failure: ends a pending load-more through WHAT_DID_MORE, otherwise
						// shows the empty-record state.
						UiHandler.sendEmptyMessage(isLoadingMoreDada ? WHAT_DID_MORE : no_transaction_records);
					}
					// Reached only on normal completion. An IOException clears the flag through
					// the no_transaction_records message; other exceptions clear it through the
					// message sent from their catch.
					isLoadingMoreDada = false;
				} catch (ClientProtocolException e) {
					Log.e(TAG, "settleListQuery(),ClientProtocolException e == " + e);
					UiHandler.sendEmptyMessage(isLoadingMoreDada ? WHAT_DID_MORE : no_transaction_records);
				} catch (IOException e) {
					Log.e(TAG, "settleListQuery(),IOException e == " + e);
					// Stores the network-unavailable text in the static ToastString.
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(isLoadingMoreDada ? WHAT_DID_MORE : no_transaction_records);
				} catch (Exception e) {
					Log.e(TAG, "settleListQuery(),Exception e == " + e);
					UiHandler.sendEmptyMessage(isLoadingMoreDada ? WHAT_DID_MORE : no_transaction_records);
				}
			}
		}).start();
		// Always true, returned before the request has finished.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult(), resultCode == " + resultCode);
	}

	@Override
	public void onMore() {
		Log.e(TAG, "onMore(),isDidLoadDada ==" + isDidLoadDada);
		Log.e(TAG, "onMore(),total == " + total);
		Log.e(TAG, "onMore(),tradeInfoList.size() ==" + settlementInfoList.size());
		// Loads another page only when no load-more is pending and the server reports more rows
		// than are held; otherwise it only resets the footer.
		if (isDidLoadDada && (total > settlementInfoList.size())) {
			isLoadingMoreDada = true;
			settleListQuery(merNo, terNo, batchNo, map, WHAT_DID_LOAD_DATA);
			isDidLoadDada = false;
		} else {
			Log.e(TAG, "onMore(),else { }");
			mPullDownView.notifyDidMore("无更多数据");
		}
	}

	/**
	 * 跳转到交易详情界面
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		Log.e(TAG, "onItemClick();");
		// Ignored while a load-more is running. position is passed as the "item" index into the
		// shared row list.
		if (!isLoadingMoreDada) {
			Intent intent = new Intent(context, SettlementListDetailsActivity.class);
			intent.putExtra("item", position);
			context.startActivity(intent);
		}
	}

	@Override
	public void onRefresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// No data is fetched; the two-second wait only keeps the refresh indicator
					// visible before WHAT_DID_REFRESH, whose obj the handler ignores.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = UiHandler.obtainMessage(WHAT_DID_REFRESH);
				msg.obj = "After refresh " + System.currentTimeMillis();
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.query_text_id:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				queryText.setTextColor(getResources().getColor(R.color.gray));
				break;
			case MotionEvent.ACTION_UP:
				queryText.setTextColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_CANCEL:
				queryText.setTextColor(getResources().getColor(R.color.white));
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
}
