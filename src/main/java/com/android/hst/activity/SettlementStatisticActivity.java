/*
 * Shows a paged list of settlement statistics fetched from a payment server, with a filter screen
 * and pull-to-load-more paging. onCreate wires the views and starts the first query only when the
 * static row list is empty. querySettleStatisticList builds a form request from PosApplication
 * credentials and the shared static map, posts it on a worker thread, parses the JSON rows, and
 * hands results back to the main thread through runOnUiThread or UiHandler messages keyed by the
 * caller's type. onMore fetches the next page, and onActivityResult stores new filters, clears the
 * rows and reloads from page one. The rows, the paging counters, the loading flags and the
 * parameter map are static, so they persist across instances and are shared with the adapter's
 * static list.
 */
package com.android.hst.activity;

import android.app.Activity;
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

import com.android.hst.adapter.SettlementStatisticListAdapter;
import com.android.hst.view.PullDownView;
import com.android.yishua.R;

import java.io.IOException;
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
 * Acts as its own listener for clicks, touches, pull-down events and item clicks, so each callback
 * dispatches on the view id or event itself.
 */
public class SettlementStatisticActivity extends Activity implements View.OnClickListener, View.OnTouchListener, PullDownView.OnPullDownListener, AdapterView.OnItemClickListener {

	private static final String TAG = "SettlementStatisticActivity";
	private RelativeLayout tradeTypeLayout;
	private Button backBtn;
	private TextView titleText;
	private TextView queryText;
	private PullDownView mPullDownView;
	private ListView settlementStatisticListView;
	private SettlementStatisticListAdapter settlementStatisticListAdapter;
	private TextView tradeRecord;
	private Handler UiHandler;
	public static String agentNo = "";
	public static String realName = "";
	public static String email = "";
	public static String userName = "";
	public static String phoneNo = "";
	/**
	 * Overwritten with the response's respCode on every successful HTTP 200 reply.
	 */
	public static String respCode = "";
	public static String tradeNo = "";
	public static String tradeAmount = "";
	/**
	 * Reassigned for each parsed row, so after a page it holds the last row's settle date.
	 */
	public static String settleDate = "";
	public static String batchNo = "";
	public static String posNo = "";
	public static String tradeType = "transType";
	private static String ToastString = "";
	/**
	 * Taken from the response's pageNum when present, and reset to 1 when the server reports zero
	 * records.
	 */
	public static int pageNumber = 0;
	/**
	 * Reset to 10 at the start of every request; it sets the page size sent to the server and the
	 * divisor for maxPageNum.
	 */
	public static int pageSize = 10;
	/**
	 * Number of pages, rounded up from total / pageSize; total 25 with page size 10 gives 3.
	 */
	public static int maxPageNum = 0;
	/**
	 * Record count reported by the server, compared with tradeInfoList.size() to decide whether
	 * more pages remain.
	 */
	private static int total = 0;
	/**
	 * Gate for onMore: true once a load has finished, and set to false by onMore while its page
	 * request is in flight.
	 */
	private static boolean isDidLoadDada = false;
	public static boolean isLoadingMoreDada = false;
	/**
	 * Static, so rows survive the activity being recreated; onCreate skips the initial fetch when
	 * this list already has rows.
	 */
	public static ArrayList<PosApplication.TradeListInfo> tradeInfoList = new ArrayList<PosApplication.TradeListInfo>();
	
	//记录所有下拉请求可能传递的参数
	public static Map<String, String> map = new HashMap<String, String>();
	
	/**
	 * These two keys serve both as the extras keys returned by the filter screen and as the POST
	 * parameter names.
	 */
	public static String settleStartDateKey = "settleDateStart";
	public static String settleEndDateKey = "settleDateEnd";
	public static final String monthOrYearKey = "byMonthOrYear";
	public static final String byMonthKey = "byMonth";
	public static final String byYearKey = "byYear";
	
	private SettlementStatisticActivity activity;
	/**
	 * The WHAT_DID_LOAD_DATA and WHAT_DID_MORE codes are also passed as the query's type, so the
	 * worker reports back under the same code.
	 */
	private static final int WHAT_DID_LOAD_DATA = 3;
	private static final int WHAT_DID_REFRESH = 5;
	private static final int WHAT_DID_MORE = 4;
	private static final int update_trade_list = 2;
	private static final int no_transaction_records = 1;
	/**
	 * Request code for the filter screen, matched in onActivityResult.
	 */
	private static final int SETTLEMENT_TYPE_QUERY = 11;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_query_layout);
		activity = this;
		titleText = (TextView) findViewById(R.id.title_id);
		titleText.setText(R.string.settlement_statistics);
		
		
		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		
		queryText = (TextView) findViewById(R.id.query_text_id);
		queryText.setOnClickListener(this);
		queryText.setOnTouchListener(this);
		tradeRecord = (TextView) findViewById(R.id.trade_record_id);
		tradeRecord.setOnClickListener(this);
		Log.e(TAG, "onCreate(), tradeInfoList.size() == "+
				tradeInfoList.size());
		
		mPullDownView = (PullDownView) findViewById(R.id.pull_down_listview);
		mPullDownView.setOnPullDownListener(this);
		settlementStatisticListView = mPullDownView.getListView();
		
		settlementStatisticListAdapter = new SettlementStatisticListAdapter(activity);
		settlementStatisticListView.setAdapter(settlementStatisticListAdapter);
		
		mPullDownView.enableAutoFetchMore(true, 1);
		// Allows onMore to run until a page request is started.
		isDidLoadDada = true;
		// The map is static, so clearing it drops filters and paging left by an earlier instance.
		map.clear();
		if (0 == tradeInfoList.size()) {
			
			// A pageNum of "0" tells the query to request page 1 and reset paging.
			map.put("pageNum", "0");
			querySettleStatisticList(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);
			
		} else if (0 != tradeInfoList.size()) {
			
			// Rows are already cached, so no request is made and only the loading indicator is
			// ended.
			mPullDownView.notifyDidLoad();
			
		}
		
		// Created on the main thread, so every message the worker sends is handled on the UI
		// thread.
		UiHandler = new Handler() {
			
			public void handleMessage(Message msg) {
				String message = "";
				switch (msg.what) {
				// Reached when the server reports zero records, or when a first load or reload
				// fails with an IOException: the list is hidden, the no-record text is shown and
				// both flags are reset.
				case no_transaction_records:
					mPullDownView.setVisibility(View.GONE);
					tradeRecord.setVisibility(View.VISIBLE);
					tradeRecord.setText(R.string.no_transaction_record);
					mPullDownView.notifyDidLoad();
					isDidLoadDada = true;
					isLoadingMoreDada = false;
					break;
				case update_trade_list:
					
					Log.e(TAG, "total == "+total);
					Log.e(TAG, "case update_trade_list:tradeInfoList.size() == "+
							tradeInfoList.size());
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					// Points the adapter's static list at this class's static list before
					// notifying, so both refer to the same rows.
					SettlementStatisticListAdapter.tradeInfoList = tradeInfoList;
					settlementStatisticListAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();
					
					// More pages remain while total exceeds the rows held; total 25 with 20 rows
					// shows the load-more text, and 25 rows shows the end text.
					if (total > SettlementStatisticActivity.tradeInfoList.size()) {
						message =  getResources().getString(R.string.load_more);
					} 
					else {
						message =  "无更多数据";
					}
					
					mPullDownView.notifyDidMore(message);
					
					isLoadingMoreDada = false;
					break;
					
				// First load or filtered reload: setting the adapter again rebinds the list view
				// to the fresh row set.
				case WHAT_DID_LOAD_DATA:
				{
					Log.e(TAG, "case WHAT_DID_LOAD_DATA: tradeInfoList.size() == "+
							tradeInfoList.size());
					Log.e(TAG, "case WHAT_DID_LOAD_DATA: total == "+
							total);
					isLoadingMoreDada = false;
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					SettlementStatisticListAdapter.tradeInfoList = tradeInfoList;
					settlementStatisticListView.setAdapter(settlementStatisticListAdapter);
					settlementStatisticListAdapter.notifyDataSetChanged();
					
					mPullDownView.notifyDidLoad();
					isDidLoadDada = true;
				}
				break;
				
				case WHAT_DID_MORE:
				{
					Log.e(TAG, "case WHAT_DID_MORE: tradeInfoList.size() == "+
							tradeInfoList.size());
					Log.e(TAG, "case WHAT_DID_MORE: total == "+
							total);
					
					// Only switches the list view back in when rows exist, so a failed page on an
					// empty list leaves the current views unchanged.
					if (null != tradeInfoList && 0 < tradeInfoList.size()) {
						
						tradeRecord.setVisibility(View.GONE);
						mPullDownView.setVisibility(View.VISIBLE);
						
						SettlementStatisticListAdapter.tradeInfoList = tradeInfoList;
						settlementStatisticListAdapter.notifyDataSetChanged();
					}
					
					// Re-enables onMore after the page result or failure has been handled.
					isDidLoadDada = true;
					
					Log.e(TAG, "case update_trade_list:tradeInfoList.size() == "+
							tradeInfoList.size());
					if (total >  SettlementStatisticActivity.tradeInfoList.size()) {
						message =  getResources().getString(R.string.load_more);
					} 
					else {
						message =  "无更多数据";
					}
					Log.e(TAG, "case WHAT_DID_MORE: message == "+message);
					mPullDownView.notifyDidMore(message);
					
					isLoadingMoreDada = false;
				}
					break;
					
				// No refetch happens here; the current rows are re-notified and the pull-down
				// header is closed after onRefresh's delay.
				case WHAT_DID_REFRESH:
					Log.e(TAG, "case WHAT_DID_REFRESH:");
					SettlementStatisticListAdapter.tradeInfoList = tradeInfoList;
					settlementStatisticListAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidRefresh();
					isLoadingMoreDada = false;
					break;
					
				default:
					break;
				}
			}
			
		
		};
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Clears the flag on every return to the screen.
		isLoadingMoreDada = false;
		
		Log.i(TAG, "onResume()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id:
			finish();
			break;
			
		case R.id.query_text_id:
			// Opens the filter screen; the chosen dates and period come back in onActivityResult
			// under SETTLEMENT_TYPE_QUERY.
			startActivityForResult(new Intent(activity, SettlementStatisticTypeActivity.class), SETTLEMENT_TYPE_QUERY);
			Log.e(TAG, "case R.id.query_text_id:");
			break;

		default:
			break;
		}
		
	}
	
	/*******************************************************************************************
	 * 根据|商户编号|查询|结算统计|列表
	 *******************************************************************************************/
	public boolean querySettleStatisticList(final String account, final String pw, final Map<String, String> queryTypeMap, final int type) {
		// Returns true as soon as the worker thread is started; the outcome reaches the UI later,
		// either through a UiHandler message whose code is type or through runOnUiThread.
		String url = "https://payment.example/mpos/api/transmgr/totalSettleList";
		// The request object is created on the calling thread and executed only inside the worker.
		final HttpPost httpPost = new HttpPost(url);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					
					pageSize = 10;
					
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					
					// Credentials, phone number and merchant number are read from PosApplication's
					// static fields at send time.
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
					nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
					Log.e(TAG, "querySettleStatisticList(),maxPageNum == "+maxPageNum);
					Log.e(TAG, "querySettleStatisticList(),queryTypeMap.get(pageNum) == "+
							queryTypeMap.get("pageNum"));
					
					// A null or "0" pageNum requests page 1. Otherwise the current page in the
					// shared map is advanced unless it has reached maxPageNum: with pageNum 1 and
					// maxPageNum 3, page 2 is sent and stored; at 3, page 3 is sent again.
					if (null != queryTypeMap.get("pageNum") && false == "0".equals(queryTypeMap.get("pageNum"))) {
						
						int pageNum = Integer.parseInt(map.get("pageNum"));
						//当前加载更多所显示最大的|交易记录|
						
						if (pageNum >= maxPageNum) {
							nvps.add(new BasicNameValuePair("pageNum", String.valueOf(maxPageNum)));
						} 
						else {
							pageNum++;
							map.put("pageNum", String.valueOf(pageNum));
							nvps.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
						}
						
						Log.e(TAG, "querySettleStatisticList(),else { pageNum == "+pageNum);
							
					} 
					else {
						
						nvps.add(new BasicNameValuePair("pageNum", "1"));
						map.put("pageNum", "1");
						Log.e(TAG, "querySettleStatisticList(),nvps.add(new BasicNameValuePair(pageNum, 1));");
					}
					
					// byMonth and byYear are passed through as totalBy; any other value, including
					// none, falls back to byMonth.
					if (null != queryTypeMap.get("byMonthOrYear") && "byMonth".equals(queryTypeMap.get("byMonthOrYear"))) {
						
						nvps.add(new BasicNameValuePair("totalBy", queryTypeMap.get("byMonthOrYear")));
						Log.e(TAG, "querySettleStatisticList(),queryTypeMap.get(monthOrYearKey)1 == "+queryTypeMap.get("byMonthOrYear"));
					
					} 
					else if (null != queryTypeMap.get("byMonthOrYear") && "byYear".equals(queryTypeMap.get("byMonthOrYear"))){
						
						nvps.add(new BasicNameValuePair("totalBy", queryTypeMap.get("byMonthOrYear")));
						Log.e(TAG, "querySettleStatisticList(),queryTypeMap.get(monthOrYearKey)2 == "+queryTypeMap.get("byMonthOrYear"));
						
					}
					else {
						
						nvps.add(new BasicNameValuePair("totalBy", "byMonth"));
						Log.e(TAG, "nvps.add(new BasicNameValuePair(totalBy, queryTypeMap.get(byMonth)));");
					}
					
					// Date bounds are sent only when the filter screen supplied them.
					if (null != queryTypeMap.get(settleStartDateKey)) {
						
						nvps.add(new BasicNameValuePair(settleStartDateKey, queryTypeMap.get(settleStartDateKey)));
						Log.e(TAG, "querySettleStatisticList(),queryTypeMap.get(settleStartDateKey) == "+queryTypeMap.get(settleStartDateKey));
					}
					
					if (null != queryTypeMap.get(settleEndDateKey)) {
						
						nvps.add(new BasicNameValuePair(settleEndDateKey, queryTypeMap.get(settleEndDateKey)));
						Log.e(TAG, "querySettleStatisticList(),queryTypeMap.get(settleEndDateKey) == "+queryTypeMap.get(settleEndDateKey));
					}
					// Parameters are form-encoded as UTF-8 in the POST body.
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.e(TAG, "querySettleStatisticList(),code == "+code);
					
					// Only status 200 is parsed; any other code posts the caller's type to end loading.
					if (200 == code) {
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						
						JSONObject jsonObj = new JSONObject(receivedData);
						// total and pageNum are updated only when present and non-null; otherwise
						// the static values from the previous response remain.
						if (false == jsonObj.isNull("total")) {
							total = jsonObj.getInt("total");
							Log.e(TAG, "querySettleStatisticList(),jsonObj.getInt(total) == "+
									total);
						}
						
						if (false == jsonObj.isNull("pageNum")) {
							pageNumber = jsonObj.getInt("pageNum");
							Log.e(TAG, "querySettleStatisticList(),jsonObj.getInt(pageNum) == "+
									pageNumber);
						}
						
						// getString throws JSONException when respCode is absent; the generic
						// catch below logs it and ends the loading state.
						respCode = jsonObj.getString("respCode");
						Log.e(TAG, "querySettleStatisticList(),respCode 1== "+respCode);
						
						jsonObj.getString("respDesc");
						
						Log.e(TAG, "querySettleStatisticList(),total == "+
								total);
						
						//在查询交易流水后，交易流水为零。
						if (0 == total) {
							UiHandler.sendEmptyMessage(no_transaction_records);
							pageNumber = 1;
							map.put("pageNum", ""+pageNumber);
						}
						else if (0 < total)
						{
							
							// Ceiling division: total 25 gives 25 / 10 + 1 = 3 pages, while total
							// 20 gives exactly 2.
							if (total % pageSize == 0) {
								maxPageNum = total / pageSize;
							} 
							else {
								maxPageNum = total / pageSize + 1;
							}
							
							// Rows are parsed into a separate list first, so a missing field
							// throws before any row of that page reaches tradeInfoList.
							JSONArray  jsonArray = jsonObj.getJSONArray("settleList");
							final ArrayList<PosApplication.TradeListInfo> newRows = new ArrayList<PosApplication.TradeListInfo>();
							
							for (int i = 0; i < jsonArray.length(); i++) {
								
								PosApplication.TradeListInfo tradeListInfo = new PosApplication.TradeListInfo();
								JSONObject jsonObjec = jsonArray.getJSONObject(i);
								
								tradeListInfo.merNo = jsonObjec.getString("merNo");
								tradeListInfo.terNo = jsonObjec.getString("terNo");
								tradeListInfo.tradeAmount = jsonObjec.getString("transAmount");
								tradeListInfo.forAmount = jsonObjec.getString("forAmount");
								tradeListInfo.settleAmount = jsonObjec.getString("settleAmount");
								tradeListInfo.batchNo = jsonObjec.getString("batchNo");
								settleDate = jsonObjec.getString("settleDate");
								tradeListInfo.settleDate = settleDate;
								tradeListInfo.accountName = jsonObjec.getString("accountName");
								tradeListInfo.accountAddress = jsonObjec.getString("accountAddress");
								tradeListInfo.accountNo = jsonObjec.getString("accountNo");
								
								newRows.add(tradeListInfo);
							}
							// The shared list is extended on the main thread, so the adapter never
							// sees it change between notifications.
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									tradeInfoList.addAll(newRows);
									settlementStatisticListAdapter.notifyDataSetChanged();
								}
							});
							
							// The flag is false only while an onMore request is pending; in that
							// case the worker updates the footer directly and returns, so no
							// handler message is sent.
							if (false == isDidLoadDada) {
								
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										try {
											tradeRecord.setVisibility(View.GONE);
											mPullDownView.setVisibility(View.VISIBLE);
											settlementStatisticListAdapter.notifyDataSetChanged();
											isDidLoadDada = true;
											Log.e(TAG, "activity.runOnUiThread run(),tradeInfoList.size() == "+
													tradeInfoList.size());
											String message = "";	
											if (total > SettlementStatisticActivity.tradeInfoList.size()) {
												message =  getResources().getString(R.string.load_more);
											} 
											else {
												message =  "无更多数据";
											}
											Log.e(TAG, "case WHAT_DID_MORE: message == "+message);
											mPullDownView.notifyDidMore(message);
											isLoadingMoreDada = false;
										} catch (WindowManager.BadTokenException e) {
											Log.e(TAG, "querySettleStatisticList(),"+e.getMessage());
										}
									}
								});
								
								return;
							}
							
							// Otherwise the caller's type selects the handler branch; msg.obj
							// carries the list, though the branches read the static field.
							Message msg = UiHandler.obtainMessage(type);
							msg.obj = tradeInfoList;
							msg.sendToTarget();
							
						}
						
					}
					else {
						UiHandler.sendEmptyMessage(type);
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG, "querySettleStatisticList(),ClientProtocolException e == "+e);
					UiHandler.sendEmptyMessage(type);
				} catch (IOException e) {
					Log.e(TAG, "querySettleStatisticList(),IOException e == "+e);
					// On network failure a load-more request gets WHAT_DID_MORE to restore the
					// footer, and any other request shows the no-record view.
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(type == WHAT_DID_MORE ? WHAT_DID_MORE : no_transaction_records);
				} catch (Exception e) {
					Log.e(TAG, "querySettleStatisticList(),Exception e == "+e);
					UiHandler.sendEmptyMessage(type);
				}
			}
			
		}).start();
		
		return true;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.e(TAG, "onActivityResult(), resultCode == "+resultCode);
		// -1 is Activity.RESULT_OK; cancelled filter screens leave the list untouched.
		if(-1 == resultCode) {
			//requestCode区别于跳转的activity
			switch (requestCode) {
			
			case SETTLEMENT_TYPE_QUERY:
				
				Log.e(TAG, "onActivityResult(),case SETTLEMENT_TYPE_QUERY:");
				// The filter screen is expected to return extras whenever it reports RESULT_OK.
				String tradeStartTime = data.getExtras().getString(settleStartDateKey);
				String tradeEndTime = data.getExtras().getString(settleEndDateKey);
				int QueryByMonthOrYear = data.getExtras().getInt("byMonthOrYear");
				Log.e(TAG, "onActivityResult(),tradeStartTime is "+
						tradeStartTime);
				Log.e(TAG, "onActivityResult(),tradeEndTime is "+
						tradeEndTime);
				Log.e(TAG, "onActivityResult(),QueryByMonthOrYear is "+
						QueryByMonthOrYear);
				if (null != tradeStartTime) {
					map.put(settleStartDateKey, tradeStartTime);
				}
				if (null != tradeEndTime) {
					map.put(settleEndDateKey, tradeEndTime);
				}
				
				// 1 selects byMonth and 2 selects byYear; any other value keeps whatever period
				// the static map already holds.
				if (1 == QueryByMonthOrYear) {
					map.put(monthOrYearKey, byMonthKey);
				}
				else if (2 == QueryByMonthOrYear){
					map.put(monthOrYearKey, byYearKey);
				}
				//先清空，里面可能包含旧值，交易流水类型和交易流水状态也可能不同，但是服务器端请求的商户编号是通用的。
				if (null != tradeInfoList) {
					tradeInfoList.clear();
				}
				if (null != SettlementStatisticListAdapter.tradeInfoList) {
					SettlementStatisticListAdapter.tradeInfoList.clear();
				}
				
				// Restarts paging at page 1 while keeping the newly stored filters.
				map.put("pageNum", "0");
				querySettleStatisticList(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);
				break;
	
			default:
				break;
			}
			
		}
	}
	
	/****************************************
	 * 下拉更多
	 ****************************************/
	@Override
	public void onMore() {
		Log.e(TAG, "onMore(),isDidLoadDada =="+isDidLoadDada);
		Log.e(TAG, "onMore(),total =="+total);
		Log.e(TAG, "onMore(),tradeInfoList.size() =="+tradeInfoList.size());
		
		// A page is requested only when the previous load has finished and fewer rows are held
		// than total; with total 25 and 20 rows it fetches, and with 25 rows it shows the end
		// text.
		if (isDidLoadDada && total > tradeInfoList.size()) {
			
				querySettleStatisticList(PosApplication.userName, PosApplication.password, map, WHAT_DID_MORE);
				// Set after the thread starts, so repeated pulls are ignored until the result
				// arrives.
				isDidLoadDada = false;
				Log.e(TAG, "onMore(),querySettleStatisticList();");
				
		} else {
			Log.e(TAG, "onMore(),else { }");
			mPullDownView.notifyDidMore("无更多数据");
		}
			
	}

	/**************************************
	 * 交易流水列表的item点击事件
	 **************************************/
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// Item clicks are only logged.
		Log.e(TAG, "onItemClick();");
		
	}
	
	/***************************************
	 * 下拉刷新
	 ***************************************/
	@Override
	public void onRefresh() {
		// Refresh does no network work; it waits two seconds on a worker thread and then posts
		// WHAT_DID_REFRESH.
		new Thread(new Runnable() {

			@Override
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
	
	/****************************************
	 *|查询文本|按下改变文本的方法
	 ****************************************/
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Gives press feedback on the query text: grey while pressed and white on release or
		// cancel. Returning false lets the click listener still fire.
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
