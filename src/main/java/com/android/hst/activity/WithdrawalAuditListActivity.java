/*
 * Shows a paged list of audit records that a background thread fetches with form-encoded HTTP
 * POSTs and parses from JSON. onCreate builds the views and UiHandler, and asks for page 1 only
 * when the static record list is empty. onMore, the filter screen's reply and the detail screen's
 * reply call queryPayList again. queryPayList reads the page counter and filters from the static
 * map, posts the request, turns the "list" array into TradeListInfo rows and passes them to the UI
 * thread, followed by a message whose handler case redraws the adapter and the pull-down view.
 * Paging state, filters and rows are kept in static fields, so they outlast one instance and are
 * shared with the adapter and the detail screen.
 */
package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.adapter.WithdrawalAuditListAdapter;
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
 * Acts as its own listener for clicks, touches, pull-down callbacks and list item clicks. The
 * anonymous Handler built in onCreate keeps a reference to this instance.
 */
@SuppressLint("HandlerLeak")
public class WithdrawalAuditListActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener, PullDownView.OnPullDownListener, AdapterView.OnItemClickListener{

	private static final String TAG = "WithdrawalAuditListActivity";
	
	/**
	 * queryPayList overwrites tradeNo and tradeAmount for every parsed row, so after a response
	 * they hold the values of the last row.
	 */
	public static String agentNo = "";
	public static String realName = "";
	public static String email = "";
	public static String userName = "";
	public static String phoneNo = "";
	public static String respCode = "";
	public static String tradeNo = "";
	public static String tradeAmount = "";
	public static String tradeDate = "";
	public static String batchNo = "";
	public static String posNo = "";
	public static String autoCode = "";
	public static String tradeType = "";
	
	/**
	 * The worker thread writes this just before it sends ToastShow, and the handler reads it when
	 * that message arrives.
	 */
	private static String ToastString = "";
	/**
	 * pageNumber stores the pageNum echoed by the server; the next page is chosen from the
	 * "pageNum" entry in map instead.
	 */
	public static int pageNumber = 0;
	public static int pageSize = 10;
	/**
	 * The last page the server can return, recomputed from total on each non-empty response and
	 * used to cap the page counter in queryPayList.
	 */
	public static int maxPageNum = 0;
	private static int total = 0;
	/**
	 * isDidLoadDada becomes true once a response has been handled on the UI thread, and it gates
	 * onMore. isLoadingMoreDada is set by onMore, and when both flags are true a response appends
	 * rows instead of replacing them.
	 */
	private static boolean isDidLoadDada = false;
	public static boolean isLoadingMoreDada = false;
	
	// 消息处理
	public static final int WHAT_DID_LOAD_DATA = 3;
	/**
	 * queryPayList takes WHAT_DID_LOAD_DATA or WHAT_DID_MORE as its type and sends it back when
	 * done, so the handler knows which kind of load finished.
	 */
	private static final int WHAT_DID_MORE = 4;
	public static final int ToastShow = 5;
	private static final int no_transaction_records = 1;
	/**
	 * UPDATE_TRADE_LIST_VIEW and SELECT_TYPE_QUERY are request codes for startActivityForResult,
	 * not handler messages.
	 */
	public static final int UPDATE_TRADE_LIST_VIEW = 11;
	private static final int SELECT_TYPE_QUERY = 12;
	
	/**
	 * Static, so rows loaded by one instance are still present when the screen opens again. The
	 * rows runnable in queryPayList and onActivityResult change it, and both run on the UI thread.
	 */
	private static ArrayList<PosApplication.TradeListInfo> withdrawalAuditList = new ArrayList<PosApplication.TradeListInfo>();
	/**
	 * "pageNum" holds the last page requested, where "0" or a missing entry means start over. The
	 * four keys below hold filters: three match the posted field names, while auditStatusKey is
	 * posted as "status".
	 */
	public static Map<String,String> map = new HashMap<String, String>();
	public static final String tradeStartTimeKey = "transStartDate";
	public static final String tradeEndTimeKey = "transEndDate";
	public static final String tradeNoKey = "tradeNo";
	public static final String auditStatusKey = "auditStatus";
	
	
	public static String cardNo = "";
	public static String isSucceedValue = "";
	public static String isSettle = "";
	public static String tradeStartTime = "";
	public static String tradeEndTime = "";
	
	//控件类型
	private PullDownView mPullDownView;
	private ListView tradeListView;
	private Button backBtn;
	private TextView titleText;
	private TextView queryText;
	private TextView tradeRecord;
	private Context context;
	private WithdrawalAuditListAdapter withdrawalAuditListAdapter;
	//消息机制
	private Handler UiHandler;
	//查询activity
	private WithdrawalAuditListActivity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_query_layout);
		
		// Kept for use inside the anonymous classes, where this refers to the inner object.
		activity = this;
		context = this;
		
		// 初始化按钮
		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.title_id);
		titleText.setText("审核记录");
		
		queryText = (TextView) findViewById(R.id.query_text_id);
		queryText.setOnClickListener(this);
		queryText.setOnTouchListener(this);
		tradeRecord = (TextView) findViewById(R.id.trade_record_id);
		tradeRecord.setOnClickListener(this);

		mPullDownView = (PullDownView) findViewById(R.id.pull_down_listview);
		mPullDownView.setOnPullDownListener(this);
		tradeListView = mPullDownView.getListView();
		withdrawalAuditListAdapter = new WithdrawalAuditListAdapter(activity);
		tradeListView.setAdapter(withdrawalAuditListAdapter);

		tradeListView.setOnItemClickListener(this);// item点击事件监听
		mPullDownView.enableAutoFetchMore(true, 1);
		// map is static, so clearing it drops the filters and page counter left by an earlier
		// instance, and the first query starts from page 1 with no filters.
		map.clear();
		// The worker thread started in queryPayList posts through UiHandler, so the query below
		// starts only after this assignment.
		UiHandler = new Handler() {
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				// Sent when the server reports total 0. It hides the list, shows the empty-record
				// text and marks loading as done.
				case no_transaction_records:
					mPullDownView.setVisibility(View.INVISIBLE);
					tradeRecord.setVisibility(View.VISIBLE);
					tradeRecord.setText(R.string.no_transaction_record);
					mPullDownView.notifyDidLoad();// 如果没数据关闭mPullDownView
					isLoadingMoreDada = false;
					isDidLoadDada = true;
					break;
				case WHAT_DID_LOAD_DATA:
					isLoadingMoreDada = false;
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					// Re-setting the adapter and notifying shows whatever withdrawalAuditList now
					// holds. The loading dialog opened by onActivityResult is dismissed here.
					WithdrawalAuditListAdapter.withdrawalAuditList = withdrawalAuditList;
					tradeListView.setAdapter(withdrawalAuditListAdapter);
					withdrawalAuditListAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();// 关闭顶部刷新控件
					isDidLoadDada = true;
					PosApplication.dialogToastDismiss(activity);
					break;
				case ToastShow:
					// 提示信息
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					break;
				// Load-more completion. The rows were already appended by the posted runnable, and
				// unlike the first-load case the adapter is not set again.
				case WHAT_DID_MORE:
					Log.e(TAG, "case WHAT_DID_MORE: tradeInfoList.size() == "+
							withdrawalAuditList.size());
					Log.e(TAG, "case WHAT_DID_MORE: total == "+total);
					WithdrawalAuditListAdapter.withdrawalAuditList = withdrawalAuditList;
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					withdrawalAuditListAdapter.notifyDataSetChanged();
					String message;
					// The footer text depends on whether rows remain: total 23 with 20 loaded
					// shows the load-more string, while 23 of 23 shows that there is no more data.
					if (total > withdrawalAuditList.size())
						message = getResources().getString(
								R.string.load_more);
					else
						message = "无更多数据";
					Log.e(TAG, "case WHAT_DID_MORE: message == "+message);
					mPullDownView.notifyDidMore(message);
					isDidLoadDada = true;
					isLoadingMoreDada = false;
					break;
				}

			}
		};
		// A second opening of the screen finds the earlier rows and skips the request. A "pageNum"
		// of "0" makes queryPayList ask for page 1.
		if (withdrawalAuditList.size() == 0) {
			isDidLoadDada = false;
			map.put("pageNum", "0");
			queryPayList(PosApplication.userName,PosApplication.password,map,WHAT_DID_LOAD_DATA);
		}else{
			// With rows already present, only the pull-down header is told that loading is done.
			mPullDownView.notifyDidLoad();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");
		// Clears the load-more flag on each resume, so a response that arrives afterwards replaces
		// the rows unless onMore sets the flag again.
		isLoadingMoreDada = false;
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
		// Opens the filter screen. Its RESULT_OK reply is handled under SELECT_TYPE_QUERY in
		// onActivityResult.
		case R.id.query_text_id:
			Intent intent = new Intent(this, AuditRecordQueryConditionActivity.class);
			startActivityForResult(intent,SELECT_TYPE_QUERY);
			
			break;

		default:
			break;
		}
	}

	/**
	 * 交易查询
	 * 
	 * @param account
	 *            ：用户名
	 * @param pw
	 *            ：密码
	 * @param queryTypeMap
	 *            ：查询的类型map
	 * @param type
	 *            ：查询完成后发送的消息类型
	 * @return：返回值类型(true or false);
	 */
	public boolean queryPayList(final String account, final String pw,
			final Map<String, String> queryTypeMap, final int type) {
		String uri = "https://api.example/mpos/api/transmgr/queryPayList";
		// One request object is created per call and captured by the worker thread, so the network
		// work stays off the UI thread.
		final HttpPost httpPost = new HttpPost(uri);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				// Saved before the counter can move, so the IOException handler can put it back
				// and a failed request does not skip a page.
				String lastPageNum = map.get("pageNum");
				try {
					// 设置参数
					pageSize = 10;
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName",PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo",PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord",PosApplication.password));
					nvps.add(new BasicNameValuePair("pageSize",String.valueOf(pageSize)));
					nvps.add(new BasicNameValuePair("merNo",PosApplication.merNo));
					Log.i(TAG,"queryPayList(),queryTypeMap.get(pageNum) == "+queryTypeMap.get("pageNum"));
					
					// 页码
					if (queryTypeMap.get("pageNum") == null||"0".equals(queryTypeMap.get("pageNum"))) {
						nvps.add(new BasicNameValuePair("pageNum", "1"));
						map.put("pageNum", "1");
						Log.i(TAG,"queryPayList(),nvps.add(new BasicNameValuePair(pageNum, 1));");
					} else {
						int pageNum = Integer.parseInt((String) map.get("pageNum"));
						if (pageNum >= maxPageNum) {
							nvps.add(new BasicNameValuePair("pageNum",
									String.valueOf(maxPageNum)));
						} else {
							pageNum = pageNum + 1;
							map.put("pageNum", String.valueOf(pageNum));
							nvps.add(new BasicNameValuePair("pageNum",
									String.valueOf(pageNum)));
						}
						Log.i(TAG,"queryPayList(),else { pageNum == " + pageNum);
					}
					// 开始查询日期
					if (queryTypeMap.get(tradeStartTimeKey) != null) {
						nvps.add(new BasicNameValuePair(
								"transStartDate",queryTypeMap.get(tradeStartTimeKey)));
					}
					// 结束查询日期
					if (queryTypeMap.get(tradeEndTimeKey) != null) {
						nvps.add(new BasicNameValuePair(
								"transEndDate",queryTypeMap.get(tradeEndTimeKey)));
					}
					// 流水号
					if (queryTypeMap.get(tradeNoKey) != null) {
						Log.e(TAG,"queryPayList(),queryTypeMap.get(tradeNo) == "+ queryTypeMap.get(tradeNoKey));
						nvps.add(new BasicNameValuePair(
								"tradeNo",queryTypeMap.get(tradeNoKey)));
					}
					// 审核状态
					if (queryTypeMap.get(auditStatusKey) != null) {
						Log.e(TAG,"queryPayList(),queryTypeMap.get(auditStatusKey) == "+ queryTypeMap.get(auditStatusKey));
						nvps.add(new BasicNameValuePair(
								"status",queryTypeMap.get(auditStatusKey)));
					}
					
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.i(TAG, "queryPayList(),code == " + code);
					if (code == 200) {
						// 获得响应信息
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(receivedData);
						// total and pageNumber keep their earlier values when the response lacks
						// them or holds null.
						if (!jsonObj.isNull("total")) {
							total = jsonObj.getInt("total");
							Log.i(TAG, "queryPayList(),jsonObj.getInt(total) == "+ total);
						}
						if (!jsonObj.isNull("pageNum")) {
							pageNumber = jsonObj.getInt("pageNum");
							Log.i(TAG, "queryPayList(),jsonObj.getInt(pageNum) == "+ pageNumber);
						}
						Log.e(TAG, "queryPayList(),total == " + total);

						// A negative total matches neither branch, so no message is sent for it.
						if (total == 0) {// 无交易记录
							UiHandler.sendEmptyMessage(no_transaction_records);
							pageNumber = 1;
							map.put("pageNum", "1");
							PosApplication.dialogToastDismiss(activity);
						} else if (total > 0) {// 有交易记录
							// Rows are appended only during a load-more that follows a
							// finished first load. Every other response replaces the list, so
							// page 1 never stacks on top of older rows. The rows are built here
							// and put into the shared list on the UI thread.
							final boolean replaceRows = !(isLoadingMoreDada&&isDidLoadDada);
							final ArrayList<PosApplication.TradeListInfo> rows = new ArrayList<PosApplication.TradeListInfo>();

							// Ceiling division: total 25 gives maxPageNum 3, and total 20 gives 2.
							if (total % pageSize == 0) {
								maxPageNum = total / pageSize;
							} else {
								maxPageNum = total / pageSize + 1;
							}
							// 获取记录数组jsonArray
							JSONArray tradeList = jsonObj
									.getJSONArray("list");
							// Each element becomes one TradeListInfo. A field that is absent or
							// null in the JSON leaves that field unset.
							for (int i = 0; i < tradeList.length(); i++) {
								PosApplication.TradeListInfo tradeListInfo = new PosApplication.TradeListInfo();
								JSONObject dataValue = tradeList.getJSONObject(i);
								// 提交时间
								if (!dataValue.isNull("transDate")) {
									long time = dataValue.getLong("transDate");
									Log.e(TAG,"queryPayList(), time == "+ time);
									tradeListInfo.tradeDate = PosApplication.timeFormatToHourMinuteSecond(time);
								}
								// 流水号
								if (!dataValue.isNull("tradeNo")) {
									tradeListInfo.tradeNo = dataValue.getString("tradeNo");
									tradeNo = dataValue.getString("tradeNo");
								}
								// 交易金额
								if (!dataValue.isNull("transAmount")) {
									tradeAmount = dataValue.getString("transAmount");
									// Reformats the amount to two decimals, so "12.5" becomes
									// "12.50". A non-numeric value throws NumberFormatException,
									// which the generic catch handles, so no rows from that
									// response are posted.
									tradeAmount =new DecimalFormat("0.00").format(Double.valueOf(tradeAmount)).toString();
									tradeListInfo.tradeAmount = tradeAmount;
								}
								// 审核状态
								// 0-待审核；1-待复核；2-已通过；3-未通过.
								//status不为空
								if (!dataValue.isNull("status")) {

									// Codes other than 0 to 3 are kept as the raw string.
									tradeListInfo.auditStatus = dataValue.getString("status");
									if ("0".equals(tradeListInfo.auditStatus)) {
										tradeListInfo.auditStatus = "待审核";
									} else if ("1".equals(tradeListInfo.auditStatus)) {
										tradeListInfo.auditStatus = "待复核";
									} else if ("2".equals(tradeListInfo.auditStatus)) {
										tradeListInfo.auditStatus = "已通过";
									} else if ("3".equals(tradeListInfo.auditStatus)) {
										tradeListInfo.auditStatus = "未通过";
									}
									Log.e(TAG,"queryPayList(), tradeListInfo.auditStatus == "+ tradeListInfo.auditStatus);
								}
								//remark不为空
								if (!dataValue.isNull("remark")) {
									tradeListInfo.remark = dataValue.getString("remark");
									Log.i(TAG,"queryPayList(), tradeListInfo.remark == "+ tradeListInfo.remark);
								}
								rows.add(tradeListInfo);
							}
							// Posted before the type message below on the same Handler, so the
							// list is filled before the handler case that redraws the view runs.
							UiHandler.post(new Runnable() {
								@Override
								public void run() {
									if (withdrawalAuditList != null) {
										if (replaceRows) {
											withdrawalAuditList.clear();
										}
									}
									withdrawalAuditList.addAll(rows);
									withdrawalAuditListAdapter.notifyDataSetChanged();
								}
							});
							// The adapter and the detail screen are pointed at this same list
							// object. onItemClick passes only a row position, not the row itself.
							WithdrawalAuditListAdapter.withdrawalAuditList = withdrawalAuditList;
							WithdrawalDetailActivity.withdrawalAuditList = withdrawalAuditList;
							// 发送消息
							Message msg = UiHandler.obtainMessage(type);
							msg.obj = withdrawalAuditList;
							msg.sendToTarget();
						}
					} else {
						UiHandler.sendEmptyMessage(type);
					}
					// Cleared on the worker thread before the UI runnable runs. replaceRows was
					// already captured, so this does not change how the rows are merged.
					isLoadingMoreDada = false;
				} catch (ClientProtocolException e) {
					Log.e(TAG,"queryPayList(),ClientProtocolException e == " + e);
					UiHandler.sendEmptyMessage(type);
				} catch (IOException e) {
					// Only network I/O failures reach the user as a toast. Protocol and parsing
					// errors are logged and end the loading state without a toast.
					Log.e(TAG, "queryPayList(),IOException e == " + e);
					map.put("pageNum", lastPageNum);
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(ToastShow);
					// type is sent as well, because the flag reset at the end of the try block is
					// skipped on an exception. The handler still closes the pull-down and resets
					// the loading flags.
					UiHandler.sendEmptyMessage(type);
				} catch (Exception e) {
					Log.e(TAG, "queryPayList(),Exception e == " + e);
					UiHandler.sendEmptyMessage(type);
				}

			}
		});
		thread.start();
		// Returns before the request finishes; results arrive only through UiHandler.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult(), requestCode == " + requestCode);
		Log.e(TAG, "onActivityResult(), resultCode == " + resultCode);
		Log.e(TAG, "onActivityResult(), data == " + data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// The detail screen returned OK, so page 1 is reloaded with the filters still in map.
			// The rows are replaced because isDidLoadDada is false.
			case UPDATE_TRADE_LIST_VIEW:
				Log.e(TAG, "onActivityResult(),case UPDATE_TRADE_LIST_VIEW:");
				isDidLoadDada=false;
				map.put("pageNum", "0");
				PosApplication.dialogToast(activity,"", "正在加载数据...");
				queryPayList(PosApplication.userName,PosApplication.password,map,WHAT_DID_LOAD_DATA);
				break;
			case SELECT_TYPE_QUERY://select query transaction
				Log.e(TAG, "onActivityResult(),case SELECT_TYPE_QUERY:");

				//开始时间
				String tradeStartTime = data.getExtras().getString(tradeStartTimeKey);
				//结束时间
				String tradeEndTime = data.getExtras().getString(tradeEndTimeKey);
				//流水号
				String tradeNo = data.getExtras().getString(tradeNoKey);
				//审核状态
				String status = data.getExtras().getString(auditStatusKey);
				
				map.put("pageNum","0");
				Log.e(TAG, "onActivityResult(),case SELECT_TYPE_QUERY: tradeNo == "+ tradeNo);
				Log.e(TAG, "onActivityResult(),case SELECT_TYPE_QUERY: status == "+ status);
				Log.e(TAG, "onActivityResult(),case SELECT_TYPE_QUERY: tradeStartTime == "+ tradeStartTime);
				Log.e(TAG, "onActivityResult(),case SELECT_TYPE_QUERY: tradeEndTime == "+ tradeEndTime);
				// Only non-null extras overwrite a filter, so a filter the condition screen leaves
				// out keeps its earlier value. An empty string is stored and posted as it is.
				if (tradeStartTime != null) {
					map.put("transStartDate",(String) tradeStartTime);
					
				}
				if (tradeEndTime != null) {
					map.put("transEndDate",(String) tradeEndTime);
				}
				if (tradeNo != null) {
					map.put("tradeNo",(String) tradeNo);
				}
				if (status != null) {
					map.put("auditStatus",(String) status);
				}
				if ("".equals(status)) {
					Log.e(TAG, "status is "+status);
				}
				// Both lists are emptied so the old rows disappear while the filtered query runs.
				// isDidLoadDada set to false blocks onMore until the response arrives.
				if (withdrawalAuditList != null) {
					withdrawalAuditList.clear();
				}
				if (WithdrawalAuditListAdapter.withdrawalAuditList != null) {
					WithdrawalAuditListAdapter.withdrawalAuditList.clear();
				}
				isDidLoadDada = false;
				PosApplication.dialogToast(activity,"", "正在加载数据...");
				queryPayList(PosApplication.userName,PosApplication.password,map,WHAT_DID_LOAD_DATA);
				
				break;
				
			default:
				break;
			}

		}
	}

	@Override
	public void onMore() {

			Log.e(TAG, "onMore(),isDidLoadDada ==" + isDidLoadDada);
			Log.e(TAG, "onMore(),total == " + total);
			Log.e(TAG, "onMore(),withdrawalAuditList.size() ==" + withdrawalAuditList.size());
			// More pages are fetched only after a load has finished and while fewer rows are held
			// than total. Total 23 with 10 loaded fetches the next page, while 23 with 23 reports
			// that there is no more data.
			if (isDidLoadDada && (total > withdrawalAuditList.size())) {
				// Set before the thread starts, so the worker sees it when it decides whether to
				// append.
				isLoadingMoreDada = true;
				queryPayList(PosApplication.userName,PosApplication.password,map,WHAT_DID_MORE);
				Log.e(TAG, "onMore(),tradeListQuery();");
			} else {
				Log.e(TAG, "onMore(),else { }");
				mPullDownView.notifyDidMore("无更多数据");
			}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		Log.e(TAG, "onItemClick();");
		
		//跳转到WithdrawalDetailActivity页面展示数据
		Intent intent = new Intent(context,WithdrawalDetailActivity.class);
		// Only the position is passed. An OK reply under UPDATE_TRADE_LIST_VIEW reloads page 1.
		intent.putExtra("item", position);
		// 启动页面
		startActivityForResult(intent,UPDATE_TRADE_LIST_VIEW);
		// Clears a static bitmap on the detail screen. Activity launches are asynchronous, so this
		// runs before that screen is created.
		WithdrawalDetailActivity.photographBitmap = null;
	}

	@Override
	public void onRefresh() {
		// Only sleeps for two seconds on a new thread; a pull to refresh sends no request and does
		// not call notifyDidLoad.
		new Thread(new Runnable() {
			public void run() {

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		}).start();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.query_text_id:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The text turns gray while pressed and white again on release or cancel.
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
		// Returning false leaves the event unconsumed, so the click listener still fires after the
		// colour change.
		return false;
	}

}
