/*
 * Shows a paged, filterable list of settlement records fetched from a server by form POST, and
 * opens a detail screen for a tapped row. onCreate wires the views and, when the shared list is
 * empty, starts querySettleList for the first page; onMore asks for later pages and
 * onActivityResult reloads with filters chosen on SettlementQueryTypeActivity. querySettleList
 * runs on a background thread, parses the JSON into rows and hands results to the main thread
 * through UiHandler messages or runOnUiThread runnables. The row list, query map, totals and
 * loading flags are static, so every instance shares them and they persist between activity
 * instances.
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

import com.android.hst.adapter.SettlementQueryList1tAdapter;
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
 * Acts as its own click, touch, pull-down and item-click listener, so each callback below picks
 * its work by view id or event.
 */
public class SettlementQueryList1Activity extends Activity implements View.OnClickListener, View.OnTouchListener, PullDownView.OnPullDownListener, AdapterView.OnItemClickListener{
	
	public static String agentNo = "";
	public static String realName = "";
	public static String email = "";
	public static String userName = "";
	public static String phoneNo = "";
	
	public static String respCode = "";
	
	public static String tradeNo = "";
	public static String tradeAmount = "";
	
	public static String settleDate = "";
	
	public static String ToastString;
	public static String batchNo = "";
	public static String posNo = "";
	public static String tradeType = "transType";
	
	/**
	 * Holds the page number the server last reported; the page actually requested comes from the
	 * "pageNum" entry in map.
	 */
	public static int pageNumber = 0;//页数index
	
	/**
	 * Reset to 10 before every request and used as the divisor for maxPageNum.
	 */
	public static int pageSize = 10;//搜索的每页的条数
	
	/**
	 * Page count derived from total and pageSize, which caps the page a load-more asks for.
	 */
	public static int maxPageNum = 0;
	
	/**
	 * Drives both the onMore guard and the choice between the load-more and no-more footer text.
	 */
	private static int total = 0;//json返回的total值，总条数
	
	/**
	 * True once the last result has been shown; false marks a request whose success is shown
	 * through the runOnUiThread path instead of a UiHandler message.
	 */
	private static boolean isDidLoadDada = true;//是否已经加载完数据
	
	/**
	 * True only while a load-more request is outstanding; the worker reads it to append the new
	 * page instead of replacing the rows.
	 */
	public static boolean isLoadingMoreDada = false;//是否正在加载更多的数据
	
	/**
	 * Rows on screen, shared by reference with the adapter's static list and
	 * SettlementQueryList2Activity; the shown code clears and fills it only on the main thread.
	 */
	public static ArrayList<PosApplication.SettlementInformation1> settlementInforList = new ArrayList<PosApplication.SettlementInformation1>();
	
	private SettlementQueryList1Activity activity;
	private Context context;
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may touch views.
	 */
	private Handler UiHandler;
	
	private PullDownView mPullDownView;
	private ListView settleListView;
	private SettlementQueryList1tAdapter settlementQueryListAdapter;
	
	/**
	 * The WHAT_ codes double as the type passed to querySettleList, so a failed request can post
	 * the same code to reset the pull-down state.
	 */
	private static final int WHAT_DID_LOAD_DATA = 3;
	private static final int WHAT_DID_REFRESH = 5;
	private static final int WHAT_DID_MORE = 4;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int SETTLEMENT_TYPE_QUERY = 6;
	private static final int SETTLEMENT_QUERY_INFOR = 7;
	
	private final static int no_transaction_records = 1;
	
	private Button backBtn;
	private TextView titleText;
	private TextView queryText;
	private TextView tradeRecord;
	
	private final static String TAG = "SettlementQueryList1Activity";
	
	/**
	 * Query parameters for querySettleList, including "pageNum", where "0" means start again from
	 * the first page; filter entries stay until overwritten or cleared in onCreate.
	 */
	public static Map<String, String> map = new HashMap<String, String>();
	public static String settleStartTimeKey = "settleDateStart";
	public static String settleEndTimeKey = "settleDateEnd";
	public static String terNoKey = "terNo";
	public static String batchNoKey = "batchNo";
	
	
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
		
		tradeRecord = (TextView) findViewById(R.id.trade_record_id);
		tradeRecord.setOnClickListener(this);
		
		Log.e(TAG, "onCreate(), settlementInforList.size() == " + settlementInforList.size());
		
		mPullDownView = (PullDownView) findViewById(R.id.pull_down_listview);
		
		//monitor
		mPullDownView.setOnPullDownListener(this);
		settleListView = mPullDownView.getListView();
		
		settlementQueryListAdapter = new SettlementQueryList1tAdapter(activity);
		settleListView.setOnItemClickListener(this);
		settleListView.setAdapter(settlementQueryListAdapter);
		
		//auto fetch more
		mPullDownView.enableAutoFetchMore(true, 1);
		
		// With this true, the first load's result goes through UiHandler as WHAT_DID_LOAD_DATA.
		isDidLoadDada = true;
		//0,初始化
		map.clear();
		// Rows left in the static list by an earlier instance are shown again without a new
		// request; only an empty list triggers a fetch of page 1.
		if (settlementInforList.size() == 0) {
			
			map.put("pageNum", "0");
			querySettleList(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);
			
		} else {
			
			mPullDownView.notifyDidLoad();
		}
		
		
		UiHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				String message;
				switch (msg.what) {
					case WHAT_DID_LOAD_DATA:
						
						Log.e(TAG, "case WHAT_DID_LOAD_DATA: settlementInforList.size() == " + settlementInforList.size());
						Log.e(TAG, "case WHAT_DID_LOAD_DATA: total == " + total);
						
						isLoadingMoreDada = false;
						// Rows are shown only when there are any; the empty-state text is left as
						// it is otherwise.
						if (settlementInforList != null && settlementInforList.size() > 0) {
							tradeRecord.setVisibility(View.GONE);
							mPullDownView.setVisibility(View.VISIBLE);
						}
						
						// The adapter reads its rows through this static field, so it must point
						// at the shared list before notifying.
						SettlementQueryList1tAdapter.settlementInfoList = settlementInforList;
						
						settleListView.setAdapter(settlementQueryListAdapter);
						settlementQueryListAdapter.notifyDataSetChanged();
						mPullDownView.notifyDidLoad();
						isDidLoadDada = true;
						
						break;
						
					case WHAT_DID_MORE:
						
						Log.e(TAG, "case WHAT_DID_MORE: settlementInforList.size() == " + settlementInforList.size());
						Log.e(TAG, "case WHAT_DID_MORE: total == " + total);
						
						if (settlementInforList != null && settlementInforList.size() > 0) {
							tradeRecord.setVisibility(View.GONE);
							mPullDownView.setVisibility(View.VISIBLE);
							
							SettlementQueryList1tAdapter.settlementInfoList = settlementInforList;
							settlementQueryListAdapter.notifyDataSetChanged();
						}
						
						isDidLoadDada = true;
							
							// With total 25 and 20 rows shown, the footer offers more; with all 25
							// shown it reads "无更多数据" (no more data).
							if (total > settlementInforList.size()) {
								message = getResources().getString(R.string.load_more);
							} else {
								message = "无更多数据";
							}
							
							Log.e(TAG, "case WHAT_DID_MORE: message == " + message);
							
							mPullDownView.notifyDidMore(message);
							isLoadingMoreDada = false;
						
						
						break;
						
					case WHAT_DID_REFRESH:
						
						Log.e(TAG, "case WHAT_DID_REFRESH:");
						
						// onRefresh fetches nothing, so this only redraws the current rows and
						// ends the refresh animation.
						SettlementQueryList1tAdapter.settlementInfoList = settlementInforList;
						settlementQueryListAdapter.notifyDataSetChanged();
						mPullDownView.notifyDidRefresh();
						isLoadingMoreDada = false;
						break;
						
					case no_transaction_records:
						
						// Used both for a zero total and for an initial load that failed with an
						// IOException, so it also clears both flags and dismisses the loading
						// dialog.
						mPullDownView.setVisibility(View.GONE);
						tradeRecord.setVisibility(View.VISIBLE);
						
						tradeRecord.setText(R.string.no_transaction_record);
						
						mPullDownView.notifyDidLoad();
						isDidLoadDada = true;
						isLoadingMoreDada = false;
						
						PosApplication.dialogToastDismiss(activity);
						
						break;
				}
			}
		};
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Clears the load-more flag and the drag flag whenever the screen returns, so onItemClick
		// and the next request start from a known state.
		isLoadingMoreDada = false;
		PullDownView.isOnMove = false;
		Log.i(TAG, "onResume()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy()");
	}
	@Override
	public void onClick(View v) {
		
		// tradeRecord also routes clicks here but has no case, so tapping it does nothing.
		switch (v.getId()) {
			
			case R.id.back_btn_id:
				
				finish();
				break;
				
				
			case R.id.query_text_id:
				
				Intent intent = new Intent(SettlementQueryList1Activity.this, SettlementQueryTypeActivity.class);
				// The chosen filters come back through onActivityResult with
				// SETTLEMENT_TYPE_QUERY.
				startActivityForResult(intent, SETTLEMENT_TYPE_QUERY);
				Log.e(TAG, "case R.id.query_text_id:");
				
				break;
		}
		
	}

	
	
	
	
	/**
	 * Returns true at once; the result arrives later on the main thread as a message of the given
	 * type or a runnable. Credentials and phone number are read from PosApplication fields.
	 */
	public boolean querySettleList(String account, String pw, final Map<String, String> queryTypeMap, final int type) {
		String uri = "https://payment.example/mpos/api/transmgr/querySettleList";
		
		// Built on the caller's thread and only filled and executed on the worker thread.
		final HttpPost httpPost = new HttpPost(uri);
		new Thread(new Runnable() {
			
			public void run() {
				try {
					pageSize = 10;
					
					HttpResponse httpResponse;
					List <NameValuePair> nvps = new ArrayList <NameValuePair>();
					
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
				
					nvps.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
					
					nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
					
					Log.i(TAG, "querySettleList(),maxPageNum == " + maxPageNum);
					Log.i(TAG, "querySettleList(),queryTypeMap.get(pageNum) == " + queryTypeMap.get("pageNum"));
					//0,初始化。如果第一次加载，或直接返回时加载，默认按1为第一页
					if (queryTypeMap.get("pageNum") == null || "0".equals(queryTypeMap.get("pageNum"))) {
						
						// Pages sent are 1-based; a missing or "0" entry restarts at page 1 and
						// records it in map so the next load-more asks for page 2.
						nvps.add(new BasicNameValuePair("pageNum", "1"));
						map.put("pageNum", "1");
						Log.i(TAG, "querySettleList(),nvps.add(new BasicNameValuePair(pageNum, 1));");
					} else {
						
						//如果pageNum不等于0，则说明是加载更多
						int pageNum = Integer.parseInt(map.get("pageNum"));
						//加载后页数等于或超过最大值，则停留在最大值
						if (pageNum >= maxPageNum) {
							
							// At the last page the same page is requested again; for example with
							// maxPageNum 3 and pageNum 3, page 3 is sent and map stays at 3.
							nvps.add(new BasicNameValuePair("pageNum", String.valueOf(maxPageNum)));
						} else {
							//加载后页数小于最大值，则添加页数
							pageNum += 1;//剩下的就是pageNum小于maxPageNum，先加1
							// Advances and stores the page before sending, so pageNum 1 becomes 2
							// in both map and the request.
							map.put("pageNum", String.valueOf(pageNum));
							nvps.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
						}
						// Every call in this class passes map as queryTypeMap, so reading map
						// above sees the same entries.
						Log.i(TAG, "querySettleList(),else{ pageNum == " + pageNum);
					}
					
					//获取检索时间类型的起始时间，结束时间
					if (queryTypeMap.get(settleStartTimeKey) != null) {
						
						// Each filter is sent only when present, so an empty map asks for all
						// settlements.
						nvps.add(new BasicNameValuePair(settleStartTimeKey, queryTypeMap.get(settleStartTimeKey)));
						
						Log.i(TAG, "querySettleList(),queryTypeMap.get(tradeStartTimeKey) == " + queryTypeMap.get(settleStartTimeKey));
					}
					if (queryTypeMap.get(settleEndTimeKey) != null) {
						
						nvps.add(new BasicNameValuePair(settleEndTimeKey, queryTypeMap.get(settleEndTimeKey)));
						
						Log.i(TAG, "querySettleList(),queryTypeMap.get(tradeEndTimeKey) == " + queryTypeMap.get(settleEndTimeKey));
					}
					
					//检索条件：终端号，批次号
					
					Log.i(TAG, "querySettleList(),queryTypeMap.get(terNoKey) == " + queryTypeMap.get(terNoKey));
					if (queryTypeMap.get(terNoKey) != null) {
						
						nvps.add(new BasicNameValuePair(terNoKey, queryTypeMap.get(terNoKey)));
					}
					
					Log.i(TAG, "querySettleList(),queryTypeMap.get(batchNoKey) == " + queryTypeMap.get(batchNoKey));
					if (queryTypeMap.get(batchNoKey) != null) {
						
						nvps.add(new BasicNameValuePair(batchNoKey, queryTypeMap.get(batchNoKey)));
					}
					
					// Parameters are sent as a UTF-8 URL-encoded form body.
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					
					int code = httpResponse.getStatusLine().getStatusCode();
					
					Log.i(TAG, "querySettleList(),code == " + code);
					
					// Any other status posts the requested type without new rows, so the list stays
					// as it was and the loading flags are reset.
					if (code == 200) {
						
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						
						JSONObject jsonObj = new JSONObject(receivedData);
						
						// When total or pageNum is absent, the value from the previous response is
						// kept.
						if (!jsonObj.isNull("total")) {
							total = jsonObj.getInt("total");
							
							Log.i(TAG, "querySettleList(),jsonObj.getInt(total) == " + total);
						}
						
						if (!jsonObj.isNull("pageNum")) {
							pageNumber = jsonObj.getInt("pageNum");
							
							Log.i(TAG, "querySettleList(),jsonObj.getInt(pageNum) == " + pageNumber);
						}
						
						// getString throws when respCode or respDesc is missing, which lands in
						// the generic catch and posts the requested type with no new rows.
						respCode = jsonObj.getString("respCode");
						Log.i(TAG, "querySettleList(),respCode 1== " + respCode);
						String respDesc = jsonObj.getString("respDesc");
						Log.i(TAG, "querySettleList(),respDesc 1== " + respDesc);
						
						Log.i(TAG, "querySettleList(),total == " + total);
						if (total == 0) {
							
							//没有交易记录
							UiHandler.sendEmptyMessage(no_transaction_records);
							
							// Resets paging so the next request asks for page 1's successor from a
							// clean start.
							pageNumber = 1;
							map.put("pageNum", "1");
							
							
						} else if (total > 0) {
							
							// Decided on the worker before posting: a load-more appends, any other
							// request replaces the rows.
							final boolean replaceRows = settlementInforList != null && !isLoadingMoreDada;
							final ArrayList<PosApplication.SettlementInformation1> pageRows = new ArrayList<PosApplication.SettlementInformation1>();
							
							//计算最大页数
							if (total % pageSize == 0) {
								// Rounds up: total 20 gives 2 pages, total 25 gives 25 / 10 + 1 =
								// 3.
								maxPageNum = total / pageSize;
							} else {
								//不能整除时多一页
								maxPageNum = total / pageSize + 1;
							}
							
							
							// A missing settleList array throws and is handled by the generic
							// catch.
							JSONArray settleList = jsonObj.getJSONArray("settleList");
							
							int i = 0;
							for (i = 0; i < settleList.length(); i++) {
								// Fields absent or null in the JSON keep the object's defaults.
								PosApplication.SettlementInformation1 settlementInformation = new PosApplication.SettlementInformation1();
								JSONObject dataValue= settleList.getJSONObject(i);
								
								if (!dataValue.isNull("merNo")) {
									settlementInformation.merNo = dataValue.getString("merNo");
								}
								
								if (!dataValue.isNull("terNo")) {
									settlementInformation.terNo = dataValue.getString("terNo");
								}
								
								if (!dataValue.isNull("transAmount")) {
									settlementInformation.tradeAmount = dataValue.getString("transAmount");
								}
								
								if (!dataValue.isNull("forAmount")) {
									settlementInformation.forAmount = dataValue.getString("forAmount");
								}
								
								if (!dataValue.isNull("settleAmount")) {
									settlementInformation.settleAmount = dataValue.getString("settleAmount");
								}
								
								if (!dataValue.isNull("batchNo")) {
									settlementInformation.batchNo = dataValue.getString("batchNo");
								}
								
								if (!dataValue.isNull("settleDate")) {
									settleDate = dataValue.getString("settleDate");
									// Drops the last two characters of the settlement date, so a
									// 10-character value keeps its first 8. A value shorter than
									// two characters throws, and the outer catch logs it and posts
									// the requested type without adding this page.
									settleDate = settleDate.substring(0, settleDate.length() - 2);
									settlementInformation.settleDate = settleDate;
								}
								
								if (!dataValue.isNull("accountName")) {
									settlementInformation.accountName = dataValue.getString("accountName");
								}
								
								if (!dataValue.isNull("accountAddress")) {
									settlementInformation.accountAddress = dataValue.getString("accountAddress");
								}
								
								if (!dataValue.isNull("accountNo")) {
									settlementInformation.accountNo = dataValue.getString("accountNo");
								}
								
								if (!dataValue.isNull("transTypeName")) {
									settlementInformation.tradeTypeName = dataValue.getString("transTypeName");
								}
								
								if (!dataValue.isNull("transType")) {
									settlementInformation.tradeType = dataValue.getString("transType");
								}
								
								pageRows.add(settlementInformation);
							}
							
							// The list is changed only on the main thread, where the adapter reads
							// it.
							activity.runOnUiThread(new Runnable() {
								
								public void run() {
									if (replaceRows) {
										settlementInforList.clear();
									}
									settlementInforList.addAll(pageRows);
									settlementQueryListAdapter.notifyDataSetChanged();
								}
							});
							
							// Shares the same list object, so the detail screen sees the rows by
							// position.
							SettlementQueryList2Activity.settlementInfoList1 = settlementInforList;
								
								// Load-more and filtered reloads set the flag false, so they take
								// this branch; the first load in onCreate takes the UiHandler
								// branch.
								if (!isDidLoadDada) {
									
									//在runOnUiThread里，需要new Runnable
									activity.runOnUiThread(new Runnable() {
										
										public void run() {
											try {
												//有交易记录，去掉查询文字提示，显示列表
												tradeRecord.setVisibility(View.GONE);
												mPullDownView.setVisibility(View.VISIBLE);
												
												settlementQueryListAdapter.notifyDataSetChanged();
												
												isDidLoadDada = true;
												
												String message;
												
												if (total > settlementInforList.size()) {
													message = getResources().getString(R.string.load_more);
												} else {
													message = "无更多数据";
												}
												Log.e(TAG, "case WHAT_DID_MORE: message == " + message);	
												mPullDownView.notifyDidMore(message);
												
												
												// Closes the loading dialog opened in
												// onActivityResult; a BadTokenException from the
												// window is logged and swallowed.
												PosApplication.dialogToastDismiss(activity);
												
											} catch (WindowManager.BadTokenException ex) {
												
												Log.e(TAG, "querySettleList()," + ex.getMessage());
											}
											
										}
									});
									
								} else {
									
									// The message carries the shared list, though the handler
									// reads the static field directly.
									Message msg = UiHandler.obtainMessage(type);
									msg.obj = settlementInforList;
									msg.sendToTarget();
									
									PosApplication.dialogToastDismiss(activity);
								}
							
						}
					} 
					
					// Any non-200 status posts the requested type so the pull-down state is reset.
					if (code != 200) {
						UiHandler.sendEmptyMessage(type);
						PosApplication.dialogToastDismiss(activity);
					}
					
					// Reached only when no exception was thrown; on failure the flag is cleared by
					// the handler case the catch posts or by onResume instead.
					isLoadingMoreDada = false;

				} catch (ClientProtocolException e) {
					
					Log.e(TAG, "querySettleList(),ClientProtocolException e == " + e);
					UiHandler.sendEmptyMessage(type);
					PosApplication.dialogToastDismiss(activity);
					
				} catch (IOException e) {
					
					Log.e(TAG, "querySettleList(),IOException e == " + e);
					
					// A failed load-more keeps its rows and resets the footer; any other load with
					// no network shows the empty-records state, which also dismisses the dialog.
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					
					//在未连接网络的情况下
					UiHandler.sendEmptyMessage(type == WHAT_DID_MORE ? WHAT_DID_MORE : no_transaction_records);
					
				} catch (Exception e) {
					
					Log.e(TAG, "querySettleList(),Exception e == " + e);
					UiHandler.sendEmptyMessage(type);
					PosApplication.dialogToastDismiss(activity);
				} 
			}
		}).start();
		return true;
	}
	
	
	/**
	 * Only RESULT_OK is handled; a cancelled filter screen leaves the list and map untouched.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.e(TAG, "onActivityResult(), 1111111111 resultCode == " + resultCode);
		
		switch (resultCode) {
			
		case Activity.RESULT_OK:
			
			switch (requestCode) {
				
				case SETTLEMENT_TYPE_QUERY:
					
					Log.e(TAG, "onActivityResult(), case SETTLEMENT_TYPE_QUERY:");
					
					// Assumes the returned intent carries an extras bundle whenever the result is
					// RESULT_OK.
					String tradeStartTime = data.getExtras().getString(settleStartTimeKey);
					String tradeEndTime = data.getExtras().getString(settleEndTimeKey);
					String terNum = data.getExtras().getString(terNoKey);
					String batchNum = data.getExtras().getString(batchNoKey);
					
					
					Log.e(TAG, "onActivityResult(),tradeStartTime is " + tradeStartTime);
					Log.e(TAG, "onActivityResult(),tradeEndTime is " + tradeEndTime);
					Log.e(TAG, "onActivityResult(),terNum is " + terNum);
					Log.e(TAG, "onActivityResult(),batchNum is " + batchNum);
					
					// Only keys that came back are overwritten, so filters from an earlier search
					// stay in map when not returned.
					if (tradeStartTime != null) {
						
						map.put(settleStartTimeKey, tradeStartTime);
						Log.e(TAG, "onActivityResult(),map.put(tradeStartTimeKey, tradeStartTime);");
					} 
					
					if (tradeEndTime != null) {
						
						map.put(settleEndTimeKey, tradeEndTime);
						Log.e(TAG, "onActivityResult(),map.put(tradeEndTimeKey, tradeEndTime);");
					} 
					
					if (terNum != null) {
						
						map.put(terNoKey, terNum);
						Log.e(TAG, "onActivityResult(),map.put(terNoKey, terNum);");
					} 
					
					if (batchNum != null) {
						
						map.put(batchNoKey, batchNum);
						Log.e(TAG, "onActivityResult(),map.put(batchNoKey, batchNum);");
					} 
					
					// Both may refer to the same list object; clearing each covers the case where
					// they differ.
					if (settlementInforList != null) {
						settlementInforList.clear();
					}
					
					if (SettlementQueryList1tAdapter.settlementInfoList != null) {
						SettlementQueryList1tAdapter.settlementInfoList.clear();
					}
					
					// Routes the result to the runOnUiThread path, which shows the list and
					// dismisses the dialog opened below.
					isDidLoadDada = false;
					// "0" makes querySettleList restart from page 1.
					map.put("pageNum", "0");
					
					PosApplication.dialogToast(activity, "", "正在加载数据...");
					querySettleList(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);
					
					break;
					
				case SETTLEMENT_QUERY_INFOR:
					
					Log.e(TAG, "onActivityResult(), case SETTLEMENT_QUERY_INFOR:" + 11111111);
					
					break;
					
					
				default:
					break;
			}
			
			break;
			
		default:
			
			break;
		}
		
	}
	
	@Override
	public void onMore() {
		
		Log.e(TAG, "onMore(),isDidLoadDada ==" + isDidLoadDada);
		Log.i(TAG, "onMore(),total ==" + total);
		Log.i(TAG, "onMore(),tradeInfoList.size() ==" + settlementInforList.size());
		// Fetches only when the last result was shown and the server reported more rows than are
		// loaded, for example total 25 with 20 rows.
		if (isDidLoadDada && (total > settlementInforList.size())) {
			
			// Set before starting the request so the worker sees it and appends instead of
			// replacing.
			isLoadingMoreDada = true;
			querySettleList(PosApplication.userName, PosApplication.password, map, WHAT_DID_MORE);
			// Cleared after the thread starts, so the result uses the runOnUiThread path and a
			// second onMore is refused until it is shown.
			isDidLoadDada = false;
			Log.e(TAG, "onMore(),querySettleList();");
		} else {
			
			Log.e(TAG, "onMore(),else { }");
			mPullDownView.notifyDidMore("无更多数据");
		}
		
	}
	
	
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		
		Log.e(TAG, "onItemClick(), mPullDownView.isOnMove 11111111 == " + PullDownView.isOnMove);
		
		// Taps during a pull-down drag are ignored so a drag does not open a detail screen.
		if (!PullDownView.isOnMove) {
			Intent intent = new Intent(this.context, SettlementQueryList2Activity.class);
			
			//传递list position值
			intent.putExtra("item", position);
			
			// The row position passed as "item" indexes the list shared with
			// SettlementQueryList2Activity.
			startActivityForResult(intent, SETTLEMENT_QUERY_INFOR);
		}
	}
	/**
	 * Waits two seconds on a background thread, then posts WHAT_DID_REFRESH; no data is requested.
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
	 * Gives press feedback on the query text by greying it on ACTION_DOWN and restoring white on
	 * ACTION_UP or ACTION_CANCEL.
	 */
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
			}
			
			break;

		default:
			break;
		}
		
		// Returning false leaves the event unconsumed, so onClick still fires for the query text.
		return false;
	}
	
	
}
