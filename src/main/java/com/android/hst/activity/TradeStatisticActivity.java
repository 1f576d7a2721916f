/*
 * Shows a paged list of transaction totals fetched from a server, with load-more paging and a
 * filter screen. A query posts a form on a background thread, parses the JSON rows and appends
 * them to the static tradeInfoList on the UI thread. It then signals UiHandler with a message code
 * that picks the screen update. The list, filter map, page counters and total are static, so they
 * outlive a single instance of the activity. isDidLoadDada keeps onMore from starting another page
 * while one is outstanding, and onActivityResult applies new filters, clears the rows and reloads
 * from page one.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.adapter.TradeStatisticListAdapter;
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

//总计交易统计
public class TradeStatisticActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener, PullDownView.OnPullDownListener, AdapterView.OnItemClickListener {
	/**
	 * Kept so the worker thread in queryTradeStatisticList can call runOnUiThread and reach the
	 * views.
	 */
	private TradeStatisticActivity activity;
	private TextView titleText;
	private Button backBtn;
	private TextView queryText;
	private ListView tradeStatisticListView;
	private TradeStatisticListAdapter tradeListAdapter;
	private static final String TAG = "TradeStatisticActivity";
	private TextView tradeRecord;
	/**
	 * Message codes handled by UiHandler; WHAT_DID_LOAD_DATA and WHAT_DID_MORE are also passed as
	 * the type argument of queryTradeStatisticList and sent back when a request ends or fails.
	 */
	private static final int no_transaction_records = 1;
	/**
	 * Written on the worker thread in the IOException path and read on the UI thread when the
	 * toast is shown.
	 */
	private static String ToastString;
	private static final int update_trade_list = 2;
	private RelativeLayout tradeTypeLayout;
	public static String agentNo = "";
	public static String realName = "";
	public static String email = "";
	public static String userName = "";
	public static String phoneNo = "";
	/**
	 * respCode, tradeAmount and tradeDate are overwritten by each parsed response or row; the
	 * other strings here are not assigned in this class.
	 */
	public static String respCode = "";
	public static String tradeNo = "";
	public static String tradeAmount = "";
	public static String tradeDate = "";
	public static String batchNo = "";
	public static String posNo = "";
	public static String tradeType = "transType";
	/**
	 * Set from the response pageNum field, and reset to 1 when the server reports no records.
	 */
	public static int pageNumber = 0;
	/**
	 * Reset to 10 at the start of every query; it is both the pageSize form field and the divisor
	 * for maxPageNum.
	 */
	public static int pageSize = 10;// 默认一页显示的交易结算条数
	public static int maxPageNum = 0;// 查询获取到的交易结算总页码
	/**
	 * Server-reported record count; comparing it with tradeInfoList.size() decides whether more
	 * pages remain.
	 */
	private static int total = 0;// 查询交易结算记录总条数
	public static int selectIsSuccessedTag = 1;
	public static int selectIsSettleTag = 1;
	/**
	 * True when no load-more request is outstanding; onMore clears it and the UI updates set it
	 * again. The worker also reads it to choose how to report a finished page.
	 */
	private static boolean isDidLoadDada = false;
	/**
	 * Cleared whenever a request finishes and in onResume.
	 */
	public static boolean  isLoadingDada = false;
	/**
	 * Rows accumulated over all loaded pages; the adapter gets this same reference, and rows are
	 * appended or cleared only on the UI thread.
	 */
	public static ArrayList<PosApplication.TradeListInfo> tradeInfoList = new ArrayList<PosApplication.TradeListInfo>();
	/**
	 * Holds the active filters plus the current page under "pageNum"; the worker thread advances
	 * "pageNum" as pages are requested.
	 */
	public static Map<String, String> map = new HashMap<String, String>();
	private static final int WHAT_DID_LOAD_DATA = 3;
	private PullDownView mPullDownView;
	private static final int WHAT_DID_MORE = 4;
	private static final int WHAT_DID_REFRESH = 5;
	private Context context;
	/**
	 * Request code that routes the filter screen's result to onActivityResult.
	 */
	private static final int SELECT_TYPE_QUERY = 11;// 自定义筛选查询tag
	/**
	 * Keys into map; the same strings name the extras read in onActivityResult, and terNo and the
	 * date keys are also the form field names sent.
	 */
	public static final String tradeStartDateKey = "transDateStart";
	public static final String tradeEndDateKey = "transDateEnd";
	public static final String monthOrYearKey = "byMonthOrYear";
	public static final String byMonthKey = "byMonth";
	public static final String byYearKey = "byYear";
	public static final String terNoKey = "terNo";
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may touch views.
	 */
	private Handler UiHandler;
	/**
	 * Wires the views and pull-down list, then either requests page one or reuses rows kept in the
	 * static list from an earlier instance.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_query_layout);
		activity = this;
		context = this;
		titleText = (TextView) findViewById(R.id.title_id);
		titleText.setText(R.string.transaction_statistics);
		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		queryText = (TextView) findViewById(R.id.query_text_id);
		queryText.setOnClickListener(this);
		queryText.setOnTouchListener(this);
		tradeRecord = (TextView) findViewById(R.id.trade_record_id);
		tradeRecord.setOnClickListener(this);
		Log.e(TAG, "onCreate(), tradeInfoList.size() == "
				+ tradeInfoList.size());
		// 下拉刷新
		mPullDownView = (PullDownView) findViewById(R.id.pull_down_listview);
		mPullDownView.setOnPullDownListener(this);
		tradeStatisticListView = mPullDownView.getListView();
		tradeListAdapter = new TradeStatisticListAdapter(activity);
		tradeStatisticListView.setAdapter(tradeListAdapter);
		mPullDownView.enableAutoFetchMore(true, 1);
		// Allows onMore to start a page request.
		isDidLoadDada = true;
		// Drops filters and page state left from an earlier instance.
		map.clear();
		// An empty list triggers a fresh load; "pageNum" set to "0" makes the query send page 1.
		// Otherwise the kept rows are shown and only the loading indicator is closed.
		if(tradeInfoList.size() == 0){
			map.put("pageNum", "0");
			queryTradeStatisticList(PosApplication.userName,
					PosApplication.password, map,WHAT_DID_LOAD_DATA);
		} else {
			mPullDownView.notifyDidLoad();
		}
		UiHandler = new Handler() {
			public void handleMessage(Message msg) {
				String message;
				switch (msg.what) {
				// Server reported zero records: hide the list, show the empty text and allow
				// paging again.
				case no_transaction_records:
					mPullDownView.setVisibility(View.GONE);
					tradeRecord.setVisibility(View.VISIBLE);
					tradeRecord.setText(R.string.no_transaction_record);
					mPullDownView.notifyDidLoad();
					isDidLoadDada = true;
					isLoadingDada = false;
					break;
				case update_trade_list:
					Log.e(TAG, "total == " + total);
					Log.e(TAG, "case update_trade_list:tradeInfoList.size() == "
							+ tradeInfoList.size());
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					// The adapter reads its own static list, so the reference is handed over
					// before notifyDataSetChanged.
					TradeStatisticListAdapter.tradeInfoList = tradeInfoList;
					tradeListAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();
					// Footer text: with total 25 and 20 rows it offers load more; with total 20
					// and 20 rows it shows that no more data exists.
					if (total > tradeInfoList
							.size()) {
						message = getResources().getString(
								R.string.load_more);
					} else {
						message = "无更多数据";
					}
					mPullDownView.notifyDidMore(message);
					isLoadingDada = false;
					break;
				// Reached after a first-page load or filter reload, and also after a failed
				// request of that type; setAdapter rebinds the list from the top.
				case WHAT_DID_LOAD_DATA:
					Log.e(TAG, "case WHAT_DID_LOAD_DATA: tradeInfoList.size() == "
							+ tradeInfoList.size());
					Log.e(TAG, "case WHAT_DID_LOAD_DATA: total == "
							+ total);
					isLoadingDada = false;
					// The empty-record text is hidden only when rows exist, so after a failed load
					// with no rows its visibility stays as before.
					if(tradeInfoList != null && tradeInfoList.size() > 0){
						tradeRecord.setVisibility(View.GONE);
					}
					mPullDownView.setVisibility(View.VISIBLE);
					TradeStatisticListAdapter.tradeInfoList = tradeInfoList;
					tradeStatisticListView.setAdapter(tradeListAdapter);
					tradeListAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();
					isDidLoadDada = true;
					break;
				// Reached when a load-more request fails; it re-enables onMore and refreshes the
				// footer text.
				case WHAT_DID_MORE:
					Log.e(TAG, "case WHAT_DID_MORE: tradeInfoList.size() == "
							+ tradeInfoList.size());
					Log.e(TAG, "case WHAT_DID_MORE: total == "
							+ total);
					if(tradeInfoList != null && tradeInfoList.size() > 0){
						tradeRecord.setVisibility(View.GONE);
						mPullDownView.setVisibility(View.VISIBLE);
						TradeStatisticListAdapter.tradeInfoList = tradeInfoList;
						tradeListAdapter.notifyDataSetChanged();
					}
					isDidLoadDada = true;
					Log.e(TAG, "case update_trade_list:tradeInfoList.size() == "
							+ tradeInfoList.size());
					if (total > tradeInfoList
							.size()) {
						message = getResources().getString(
								R.string.load_more);
					} else {
						message = "无更多数据";
					}
					Log.e(TAG, "case WHAT_DID_MORE: message == "
							+ message);
					mPullDownView.notifyDidMore(message);
					isLoadingDada = false;
					break;
				// Ends the pull-to-refresh animation and rebinds the current rows; no request is
				// made.
				case WHAT_DID_REFRESH:
					Log.e(TAG, "case WHAT_DID_REFRESH:");
					TradeStatisticListAdapter.tradeInfoList = tradeInfoList;
					tradeListAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidRefresh();
					isLoadingDada = false;
					break;
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the loading flag whenever the screen comes back to the foreground.
		isLoadingDada = false;
		Log.i(TAG, "onResume()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back closes the screen; the query text opens the filter screen with SELECT_TYPE_QUERY so its
	 * result reaches onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id:
			this.finish();
			break;

		case R.id.query_text_id:
			Intent intent = new Intent(this,TradeStatisticTypeActivity.class);
			startActivityForResult(intent, SELECT_TYPE_QUERY);
			break;

		default:
			break;
		}
	}

	/**
	 * Returns true at once; the HTTP request runs on a new thread. The outcome reaches the UI
	 * through runOnUiThread or a UiHandler message whose code is the type argument.
	 */
	public boolean queryTradeStatisticList(final String userName,
			final String passWord, final Map<String, String> queryTypeMap,final int type) {
		String uri = "https://api.example/mpos/api/transmgr/totalTransInfoList";
		// Built on the calling thread and executed on the worker thread.
		final HttpPost httpPost = new HttpPost(uri);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 参数设置
					pageSize = 10;
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName",
							PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo",PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("pageSize",
							String.valueOf(pageSize)));// 每页条数参数
					nvps.add(new BasicNameValuePair("merNo",
							PosApplication.merNo));
					Log.e(TAG, "queryTradeStatisticList(),maxPageNum == "
							+ maxPageNum);
					Log.e(TAG,
							"queryTradeStatisticList(),queryTypeMap.get(pageNum) == "
									+ queryTypeMap.get("pageNum"));
					// Callers here pass map itself, so reading map and queryTypeMap is the same.
					// For example, "0" sends page 1 and stores "1". With maxPageNum 3, "1" sends
					// and stores 2. At "3", page 3 is sent again without advancing.
					if (queryTypeMap.get("pageNum") != null && !"0".equals(queryTypeMap.get("pageNum"))) {
						int pageNum = Integer
								.parseInt(map.get("pageNum"));
						if (pageNum >= maxPageNum) {
							nvps.add(new BasicNameValuePair("pageNum",
									String.valueOf(maxPageNum)));
						} else {
							pageNum = pageNum + 1;
							map.put("pageNum",
									String.valueOf(pageNum));
							nvps.add(new BasicNameValuePair("pageNum",
									String.valueOf(pageNum)));
						}
					}  else {
						nvps.add(new BasicNameValuePair("pageNum","1"));
						map.put("pageNum", "1");
					}
					Log.e(TAG,
							"queryTradeStatisticList(),queryTypeMap.get(terNoKey) == "
									+ queryTypeMap.get(terNoKey));
					// Terminal and date filters are sent only when set.
					if (queryTypeMap.get(terNoKey) != null) {
						nvps.add(new BasicNameValuePair("terNo",
								queryTypeMap.get(terNoKey)));
					}
					if (queryTypeMap.get(tradeStartDateKey) != null) {
						nvps.add(new BasicNameValuePair("transDateStart",
								queryTypeMap.get(tradeStartDateKey)));
						Log.e(TAG,
								"queryTradeStatisticList()111,queryTypeMap.get(tradeStartDateKey) == "
										+ queryTypeMap
												.get(tradeStartDateKey));
					}
					if (queryTypeMap.get(tradeEndDateKey) != null) {
						nvps.add(new BasicNameValuePair("transDateEnd",
								queryTypeMap.get(tradeEndDateKey)));
						Log.e(TAG,
								"queryTradeStatisticList()222,queryTypeMap.get(tradeEndDateKey) == "
										+ queryTypeMap.get(tradeEndDateKey));
					}
					// totalBy passes byMonth or byYear through; any other value or no value falls
					// back to byMonth.
					if (queryTypeMap.get(monthOrYearKey) != null
							&& "byMonth".equals(queryTypeMap
									.get(monthOrYearKey))) {
						nvps.add(new BasicNameValuePair("totalBy",
								queryTypeMap.get(monthOrYearKey)));
						Log.e(TAG,
								"queryTradeStatisticList(),queryTypeMap.get(monthOrYearKey) == "
										+ queryTypeMap.get(monthOrYearKey));
					} else if (queryTypeMap.get(monthOrYearKey) != null
							&& "byYear".equals(queryTypeMap
									.get(monthOrYearKey))) {
						nvps.add(new BasicNameValuePair("totalBy",
								queryTypeMap.get(monthOrYearKey)));
						Log.e(TAG,
								"queryTradeStatisticList(),queryTypeMap.get(monthOrYearKey) == "
										+ queryTypeMap.get(monthOrYearKey));
					} else {
						nvps.add(new BasicNameValuePair("totalBy",
								"byMonth"));
						Log.e(TAG,
								"nvps.add(new BasicNameValuePair(totalBy, queryTypeMap.get(byMonth)));");
					}
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					// 向服务器发送请求
					HttpResponse httpResponse = PosApplication
							.getNewHttpClient().execute(httpPost);
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.e(TAG, "queryTradeStatisticList(),code == " + code);
					// Only a 200 response is parsed. Other status codes only end the loading state.
					if (code == 200) {
						String receivedData = EntityUtils.toString(httpResponse
								.getEntity());
						Log.e(TAG,
								"queryTradeStatisticList(),receivedData== "
										+ receivedData);
						JSONObject jsonObj = new JSONObject(receivedData);
						// total and pageNum are updated only when present, so otherwise the
						// previous static values stay in use.
						if (!jsonObj.isNull("total")) {
							total = jsonObj.getInt("total");
							Log.e(TAG,
									"queryTradeStatisticList(),jsonObj.getInt(total) == "
											+ total);
						}
						if (!jsonObj.isNull("pageNum")) {
							pageNumber = jsonObj.getInt("pageNum");
							Log.e(TAG,
									"queryTradeStatisticList(),jsonObj.getInt(pageNum) == "
											+ pageNumber);
						}
						// A missing respCode or respDesc throws JSONException, handled by the
						// generic catch; the branching below depends only on total.
						respCode = jsonObj.getString("respCode");
						Log.e(TAG, "queryTradeStatisticList(),respCode 1== "
								+ respCode);
						String respDesc = jsonObj.getString("respDesc");
						Log.e(TAG,
								"queryTradeStatisticList(),respDesc 1== "
										+ respDesc);
						Log.e(TAG, "queryTradeStatisticList(),total == "
								+ total);
						// No records: show the empty message and reset the page so the next query
						// starts at page 1.
						if (total == 0) {// 此商户没有交易结算记录信息
							UiHandler.sendEmptyMessage(no_transaction_records);
							pageNumber = 1;
							map.put("pageNum", "1");
						} else if (total > 0) {// 此商户有交易结算记录信息
							// Page count rounded up: total 25 with pageSize 10 gives 25 % 10 = 5,
							// so 2 + 1 = 3 pages; total 20 gives exactly 2.
							if(0 == total%pageSize){
								maxPageNum = total/pageSize;
							} else {
								maxPageNum = total/pageSize + 1;
							}
							JSONArray settleList = jsonObj.getJSONArray("transList");
							// Rows are first collected in a local list so the shared list is
							// changed only on the UI thread.
							final ArrayList<PosApplication.TradeListInfo> newRows = new ArrayList<PosApplication.TradeListInfo>();
							for (int i = 0; i < settleList.length(); i++) {
								PosApplication.TradeListInfo tradeListInfo = new PosApplication.TradeListInfo();
								JSONObject dataValue = settleList.getJSONObject(i);
								// merNo, terNo, transAmount and transDate must be present or
								// getString throws and the page is dropped; forAmount is optional.
								tradeListInfo.merNo = dataValue.getString("merNo");
								tradeListInfo.terNo = dataValue.getString("terNo");
								tradeAmount = dataValue.getString("transAmount");
								// Amounts are shown with two decimals; for example, "12.5" becomes
								// "12.50". A non-numeric amount ends parsing through the generic
								// catch.
								DecimalFormat df = new DecimalFormat("0.00");
								tradeAmount = df.format(Double.valueOf(tradeAmount)).toString();
								tradeListInfo.tradeAmount = tradeAmount;
								if (!dataValue.isNull("forAmount")) {
									tradeListInfo.forAmount = dataValue.getString("forAmount");
								}
								tradeDate = dataValue.getString("transDate");
								tradeListInfo.tradeDate = tradeDate;
								newRows.add(tradeListInfo);
							}
							// Posted to the main thread's queue before the message below, so the
							// rows are appended before any handler case reads the list.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									tradeInfoList.addAll(newRows);
									tradeListAdapter.notifyDataSetChanged();
								}
							});
							// A request started by onMore clears isDidLoadDada, so this branch
							// updates the list and footer itself and re-enables paging; otherwise
							// the caller's type message is sent.
							if (!isDidLoadDada) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										try {
											Log.e(TAG,
													"tradeListQuery(),activity.runOnUiThread run(),tradeInfoList.size() == "
															+ tradeInfoList
																	.size());
											Log.i(TAG,
													"tradeListQuery(),tradeInfoList.isEmpty() == "
															+ tradeInfoList
																	.isEmpty());
											tradeRecord.setVisibility(View.GONE);
											mPullDownView.setVisibility(View.VISIBLE);
											tradeListAdapter
													.notifyDataSetChanged();
											isDidLoadDada = true;
											Log.e(TAG,
													"activity.runOnUiThread run(),tradeInfoList.size() == "
															+ tradeInfoList
																	.size());
											String message;
											if (total > tradeInfoList
													.size()) {
												message = getResources().getString(
														R.string.load_more);
											} else {
												message = "无更多数据";
											}
											Log.e(TAG,
													"case WHAT_DID_MORE: message == "
															+ message);
											mPullDownView.notifyDidMore(message);
											isLoadingDada = false;
										} catch (WindowManager.BadTokenException e) {
											Log.e(TAG,
													"tradeListQuery(),"
															+ e.getMessage());
										}
									}
								});
							} else {
								Message msg = UiHandler.obtainMessage(type);
								msg.obj = tradeInfoList;
								msg.sendToTarget();
							}
						}
					} else {
						UiHandler.sendEmptyMessage(type);
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG,
							"queryTradeStatisticList(),ClientProtocolException e == "
									+ e);
					UiHandler.sendEmptyMessage(type);
				} catch (IOException e) {
					Log.e(TAG,
							"queryTradeStatisticList(),IOException e == "
									+ e);
					ToastString = getResources().getString(
							R.string.network_connection_is_unavailabl);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
						}
					});
					UiHandler.sendEmptyMessage(type);
				} catch (Exception e) {
					Log.e(TAG, "queryTradeStatisticList(),Exception e == " + e);
					UiHandler.sendEmptyMessage(type);
				}
			}
		}).start();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult(), resultCode == " + resultCode);
		// -1 is Activity.RESULT_OK; a cancelled or any other result leaves the list and filters
		// untouched.
		if (resultCode != -1)
			return;

		switch (requestCode) { // 返回时根据不同的请求码分别处理
		case SELECT_TYPE_QUERY:
			Log.e(TAG, "onActivityResult(),case SETTLEMENT_TYPE_QUERY:");
			String tradeStartTime = data.getExtras().getString("transDateStart");
			String tradeEndTime = data.getExtras().getString("transDateEnd");
			String terNum = data.getExtras().getString("terNo");
			// getInt returns 0 when the extra is absent, so neither grouping branch runs and any
			// earlier grouping in map is kept.
			int QueryByMonthOrYear = data.getExtras().getInt("byMonthOrYear");
			Log.e(TAG, "onActivityResult(),tradeStartTime is "
					+ tradeStartTime);
			Log.e(TAG, "onActivityResult(),tradeEndTime is " + tradeEndTime);
			Log.e(TAG, "onActivityResult(),QueryByMonthOrYear is "
					+ QueryByMonthOrYear);
			Log.e(TAG, "onActivityResult(),terNum is " + terNum);
			// Filters are only added or replaced, never removed, so values from earlier selections
			// remain unless overwritten.
			if (tradeStartTime != null) {
				map.put(tradeStartDateKey, tradeStartTime);
			}
			if (tradeEndTime != null) {
				map.put(tradeEndDateKey, tradeEndTime);
			}
			if (terNum != null){
				map.put(terNoKey, terNum);
			}
			if (1 == QueryByMonthOrYear) {
				map.put(monthOrYearKey, byMonthKey);
			} else if (2 == QueryByMonthOrYear) {
				map.put(monthOrYearKey, byYearKey);
			}
			// Both references are cleared, whether or not the adapter holds the same list.
			if (null != tradeInfoList) {
				tradeInfoList.clear();
			}
			if (null != TradeStatisticListAdapter.tradeInfoList) {
				TradeStatisticListAdapter.tradeInfoList.clear();
			}
			// Page "0" forces the query to request page 1 again.
			map.put("pageNum", "0");
			queryTradeStatisticList(PosApplication.userName,
					PosApplication.password, map,WHAT_DID_LOAD_DATA);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the next page only when no request is outstanding and rows remain; for example, total
	 * 25 with 20 rows fetches more, while 20 with 20 just shows the no-more text.
	 */
	@Override
	public void onMore() {
		Log.e(TAG, "onMore(),isDidLoadDada ==" + isDidLoadDada);
		Log.e(TAG, "onMore(),total ==" + total);
		Log.e(TAG, "onMore(),tradeInfoList.size() ==" + tradeInfoList.size());
		if (isDidLoadDada
				&& total > tradeInfoList.size()) {
			queryTradeStatisticList(PosApplication.userName,
					PosApplication.password, map,WHAT_DID_MORE);
			// Cleared after the thread starts, which blocks further onMore calls until a UI update
			// sets it again.
			isDidLoadDada = false;
			Log.e(TAG, "onMore(),queryTradeStatisticList();");
		} else{
			Log.e(TAG, "onMore(),else { }");
			mPullDownView.notifyDidMore("无更多数据");
		}
	}

	/**
	 * Item taps are only logged.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		Log.e(TAG, "onItemClick();");
		
	}

	/**
	 * Performs no request: it waits two seconds on a new thread, then sends WHAT_DID_REFRESH to
	 * close the refresh indicator.
	 */
	@Override
	public void onRefresh() {
		new Thread(new Runnable() {
			public void run() {
				try {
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
	
	/**
	 * Gives the query text a gray pressed color, restored to white on release or cancel; returning
	 * false lets the click still reach onClick.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {		
		case R.id.query_text_id:
			switch(event.getAction()){
			case MotionEvent.ACTION_CANCEL:
				queryText.setTextColor(getResources().getColor(R.color.white));
				break;
			case MotionEvent.ACTION_DOWN:
				queryText.setTextColor(getResources().getColor(R.color.gray));
				break;
			case MotionEvent.ACTION_UP:
				queryText.setTextColor(getResources().getColor(R.color.white));
				break;
			}
			break;
		}
		return false;
	}
	
}
