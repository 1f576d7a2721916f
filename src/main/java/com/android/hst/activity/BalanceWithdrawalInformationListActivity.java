/*
 * Shows a paged list of withdrawal records fetched from a remote endpoint, with a pull-down view
 * that asks for further pages. onCreate wires the views and a UI Handler, then loads page 1 unless
 * the static list already holds rows. queryPayInfo runs on a new thread: it builds form fields
 * from the static filter map, posts them, parses the JSON rows and hands them back through the
 * Handler. The list, the filter map, the paging counters and the load flags are static, so they
 * are shared with the worker threads and survive from one instance of this screen to the next.
 * onMore fetches a further page only after a load has finished and more rows remain;
 * onActivityResult reloads from page 1 after the filters change.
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

import com.android.hst.adapter.BalanceWithdrawalInformationListAdapter;
import com.android.hst.adapter.TradeListAdapter;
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

@SuppressLint("HandlerLeak")
public class BalanceWithdrawalInformationListActivity extends Activity implements View.OnClickListener, View.OnTouchListener, PullDownView.OnPullDownListener, AdapterView.OnItemClickListener {

	private ListView tradeListView;
	/**
	 * Message code for showing ToastString as a toast; it is public, so the value must stay
	 * distinct from the private message codes below.
	 */
	public static final int ToastShow = 4;

	private BalanceWithdrawalInformationListAdapter balanceWithdrawalInformationListAdapter;

	private Button backBtn;
	private TextView titleText, queryText, tradeRecord;
	
	private BalanceWithdrawalInformationListActivity activity;
	private Context context;
	private PullDownView mPullDownView;
	/**
	 * Static rows backing the adapter, kept across instances of this screen, so onCreate can show
	 * earlier rows without a new request.
	 */
	public static ArrayList<AccountPayInformation> acountPayInformationList = new ArrayList<AccountPayInformation>();
	/**
	 * maxPageNum is derived from the server total in queryPayInfo, and pageSize is reset to 10
	 * before each request.
	 */
	public static int pageNumber = 0, pageSize = 10, maxPageNum = 0;
	/**
	 * Row count last reported by the server; onMore and WHAT_DID_MORE compare it with the list
	 * size to decide whether more pages exist.
	 */
	private static int total = 0;
	private static final int no_transaction_records = 1, WHAT_DID_MORE = 3, SELECT_TYPE_QUERY = 11, UPDATE_TRADE_LIST_VIEW = 12;
	public static final int WHAT_DID_LOAD_DATA = 2;
	private static final String TAG = "BalanceWithdrawalInformationListActivity";
	// 提现记录查询参数，
	public static final String cardNoKey = "cardNo", isSucceedKey = "isSucceed", isSettleKey = "isSettle", tradeTypeKey = "transType", tradeStartTimeKey = "transTimeStart", tradeEndTimeKey = "transTimeEnd", tradeNoKey = "tradeNo", relNoKey = "relNo";
	/**
	 * Holds the current filters and the page counter as strings; the "pageNum" entry set to "0",
	 * or absent, makes the next query restart at page 1.
	 */
	public static Map<String, String> map = new HashMap<String, String>();
	public static String cardNo = "", isSucceedValue = "", isSettle = "", tradeStartTime = "", tradeEndTime = "";
	public static int selectIsSuccessedTag = 1, selectIsSettleTag = 1;
	private static String ToastString = "";
	/**
	 * Set once a response has been applied on the UI thread; onMore refuses to page until it is
	 * true.
	 */
	private static boolean isDidLoadDada = false;
	/**
	 * True while a next-page request is pending; together with isDidLoadDada it makes queryPayInfo
	 * append rows instead of replacing them.
	 */
	public static boolean isLoadingMoreDada = false;
	private Handler UiHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_query_layout);
		
		activity = this;
		context = this;

		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		
		titleText = (TextView)findViewById(R.id.title_id);
		titleText.setText("提现记录");
		
		queryText = (TextView)findViewById(R.id.query_text_id);
		queryText.setVisibility(View.INVISIBLE);
		
		tradeRecord = (TextView)findViewById(R.id.trade_record_id);
		tradeRecord.setOnClickListener(this);
		
		/** 下拉刷新布局 */
		mPullDownView = (PullDownView)findViewById(R.id.pull_down_listview);
		mPullDownView.setOnPullDownListener(this);
		tradeListView = mPullDownView.getListView();

		/** 提现记录列表 */
		balanceWithdrawalInformationListAdapter = new BalanceWithdrawalInformationListAdapter(activity);
		tradeListView.setAdapter(balanceWithdrawalInformationListAdapter);
		tradeListView.setOnItemClickListener(this);
		mPullDownView.enableAutoFetchMore(true, 1);
		
		// Every UI change after a query happens here on the main thread, since queryPayInfo runs
		// on a worker thread and cannot touch views.
		UiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// The server reported zero rows: the list is hidden and the "no record" text is
				// shown in its place.
				case no_transaction_records:
					mPullDownView.setVisibility(View.INVISIBLE);
					tradeRecord.setVisibility(View.VISIBLE);
					tradeRecord.setText(R.string.no_transaction_record);
					mPullDownView.notifyDidLoad();
					isLoadingMoreDada = false;
					isDidLoadDada = true;
					break;
				case WHAT_DID_LOAD_DATA:
					isLoadingMoreDada = false;
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					// Points the adapter's static list at this screen's list, then sets the
					// adapter again, which redraws the list from the first row.
					BalanceWithdrawalInformationListAdapter.acountPayInformationList = acountPayInformationList;
					tradeListView.setAdapter(balanceWithdrawalInformationListAdapter);
					balanceWithdrawalInformationListAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();
					isDidLoadDada = true;
					PosApplication.dialogToastDismiss(activity);
					break;
				case WHAT_DID_MORE:
					Log.e(TAG, "case WHAT_DID_MORE: acountPayInformationList.size() == " + acountPayInformationList.size());
					Log.e(TAG, "case WHAT_DID_MORE: total == " + total);
					BalanceWithdrawalInformationListAdapter.acountPayInformationList = acountPayInformationList;
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					balanceWithdrawalInformationListAdapter.notifyDataSetChanged();
					// Footer text depends on what is left: with total 25 and 20 rows loaded it
					// offers to load more; with 25 loaded it says there is no more data.
					String string = "无更多数据";
					if (total > acountPayInformationList.size()) {
						string = getResources().getString(R.string.load_more);
					}
					Log.e(TAG, "case WHAT_DID_MORE: message == " + string);
					mPullDownView.notifyDidMore(string);
					isDidLoadDada = true;
					isLoadingMoreDada = false;
					break;
				case ToastShow:
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		
		// Filters from an earlier visit are dropped, so a new screen always queries without
		// filters.
		map.clear();
		if (acountPayInformationList.size() == 0) {
			isDidLoadDada = false;
			map.put("pageNum", "0");
			queryPayInfo(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);
		} else {
			mPullDownView.notifyDidLoad();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume()");
		// Clears a pending next-page flag, which could otherwise stay set after leaving the screen
		// mid-request and make a later full load append rows.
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
			
			this.finish();
			break;
			
		default:
			break;
		}
	}
	
	/** 交易记录查询 */
	public boolean queryPayInfo(String account, String pw, Map<String, String> queryTypeMap, final int type) {
		// Always returns true at once; the result arrives later through UiHandler, and type picks
		// WHAT_DID_LOAD_DATA or WHAT_DID_MORE handling.
		String uri = "https://payment.example/mpos/api/transmgr/queryPayInfo";
		final HttpPost httpPost = new HttpPost(uri);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					
					pageSize = 10;
					
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
					nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
					nvps.add(new BasicNameValuePair("terNo", PosApplication.terminalNo));

					Log.i(TAG, "queryPayInfo(),queryTypeMap.get(pageNum) == " + queryTypeMap.get("pageNum"));
					// A null or "0" page means a fresh load: page 1 is sent and stored. Otherwise
					// the stored page moves on by one, e.g. stored "1" with maxPageNum 3 sends 2
					// and stores "2". Once it reaches maxPageNum, the last page is sent again.
					if (queryTypeMap.get("pageNum") == null || "0".equals(queryTypeMap.get("pageNum"))) {
						nvps.add(new BasicNameValuePair("pageNum", "1"));
						map.put("pageNum", "1");
						Log.i(TAG, "queryPayInfo(),nvps.add(new BasicNameValuePair(pageNum, 1));");
					} else {
						// The page is read from the static map rather than from queryTypeMap;
						// every call in this class passes that same map, so both hold the same
						// value.
						int pageNum = Integer.parseInt(map.get("pageNum"));
						if (pageNum >= maxPageNum) {
							nvps.add(new BasicNameValuePair("pageNum", String.valueOf(maxPageNum)));
						} else {
							pageNum += 1;
							map.put("pageNum", String.valueOf(pageNum));
							nvps.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
						}
						Log.i(TAG, "queryPayInfo(),else{ pageNum == " + pageNum);
					}
					
					// 判断查询条件的值不为空是，添加到httpPost中去
					if (queryTypeMap.get(isSucceedKey) != null) {
						Log.i(TAG, "queryPayInfo(),queryTypeMap.get(isSucceedKey)2 == " + queryTypeMap.get(isSucceedKey));
						nvps.add(new BasicNameValuePair(isSucceedKey, queryTypeMap.get(isSucceedKey)));
					}
					if (queryTypeMap.get(isSettleKey) != null) {
						Log.i(TAG, "queryPayInfo(),queryTypeMap.get(isSettleKey)2 == " + queryTypeMap.get(isSettleKey));
						nvps.add(new BasicNameValuePair(isSettleKey, queryTypeMap.get(isSettleKey)));
					}
					if (queryTypeMap.get(cardNoKey) != null) {
						nvps.add(new BasicNameValuePair(cardNoKey, queryTypeMap.get(cardNoKey)));
					}
					if (queryTypeMap.get(tradeTypeKey) != null) {
						nvps.add(new BasicNameValuePair(tradeTypeKey, queryTypeMap.get(tradeTypeKey)));
						Log.e(TAG, "queryPayInfo(),queryTypeMap.get(tradeTypeKey) == " + queryTypeMap.get(tradeTypeKey));
					}
					if (queryTypeMap.get(tradeStartTimeKey) != null) {
						nvps.add(new BasicNameValuePair(tradeStartTimeKey, queryTypeMap.get(tradeStartTimeKey)));
					}
					
					if (queryTypeMap.get(tradeEndTimeKey) != null) {
						nvps.add(new BasicNameValuePair(tradeEndTimeKey, queryTypeMap.get(tradeEndTimeKey)));
					}
					
					if (queryTypeMap.get(tradeNoKey) != null) {
						nvps.add(new BasicNameValuePair(tradeNoKey, queryTypeMap.get(tradeNoKey)));
					}
					
					if (queryTypeMap.get(relNoKey) != null) {
						nvps.add(new BasicNameValuePair(relNoKey, queryTypeMap.get(relNoKey)));
					}
					
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.i(TAG, "queryPayInfo(),code == " + code);
					if (code == 200) {
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						Log.e(TAG, "queryPayInfo(),receivedData == " + receivedData);
						JSONObject jsonObj = new JSONObject(receivedData);
						
						// A missing "total" leaves the value from the previous response in place.
						if (!jsonObj.isNull("total")) {
							total = jsonObj.getInt("total");
							Log.i(TAG, "queryPayInfo(),jsonObj.getInt(total) == " + total);
						}
						
						if (!jsonObj.isNull("pageNum")) {
							pageNumber = jsonObj.getInt("pageNum");
							Log.i(TAG, "queryPayInfo(),jsonObj.getInt(pageNum) == " + pageNumber);
						}
						
						Log.e(TAG, "queryPayInfo(),total == " + total);
						
						// After an empty result the page counter goes back to 1, so the next query
						// starts over. A negative total sends no message at all.
						if (total == 0) {
							UiHandler.sendEmptyMessage(no_transaction_records);
							pageNumber = 1;
							map.put("pageNum", "1");
							PosApplication.dialogToastDismiss(activity);
						} else if (total > 0) {
							// 加载更多时保留已有数据，否则先清空列表
							boolean clearRows = false;
							// Rows are kept only when this is a next-page load after a finished
							// load; any other response replaces the list.
							if (acountPayInformationList == null || (isLoadingMoreDada && isDidLoadDada)) {
								
							} else {
								clearRows = true;
							}
							
							// Pages are rounded up: total 25 with pageSize 10 gives 25 % 10 = 5,
							// so 2 + 1 = 3 pages, while total 20 gives exactly 2.
							if (total % pageSize == 0) {
								maxPageNum = total / pageSize;
							} else {
								maxPageNum = total / pageSize + 1;
							}
							
							JSONArray payInfoList = jsonObj.getJSONArray("payInfoList");
							final ArrayList<AccountPayInformation> rows = new ArrayList<AccountPayInformation>();
							
							
							for (int i = 0; i < payInfoList.length(); i++) {
								AccountPayInformation accountPayInformation = new AccountPayInformation();
								JSONObject dataValue = payInfoList.getJSONObject(i);
								
								if (!dataValue.isNull("accountName")) {
									accountPayInformation.accountName = dataValue.getString("accountName");
									Log.e(TAG, "queryPayInfo(),accountPayInformation.accountName == " + accountPayInformation.accountName);
								}
								
								if (!dataValue.isNull("accountAddress")) {
									accountPayInformation.accountAddress = dataValue.getString("accountAddress");
									Log.e(TAG, "queryPayInfo(),accountPayInformation.accountAddress == " + accountPayInformation.accountAddress);
								}
								if (!dataValue.isNull("accountNo")) {
									String cardNumber = dataValue.getString("accountNo");
									// 将卡号设置成中间数字用‘*’来代替的格式。
									if (cardNumber == null || "".equals(cardNumber)) {
										accountPayInformation.accountNo = "";
									} else {
										// Keeps the first six and the last four digits:
										// "1234567890123456" becomes "1234 56** ***** 3456".
										// Values shorter than six are kept as they are, and a
										// value of six or seven characters reuses some of the same
										// digits at both ends.
										if (cardNumber.length() >= 6) {
											cardNumber = cardNumber.substring(0, 4) + " " + cardNumber.substring(4, 6) + "** ***** " + cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
										}
										accountPayInformation.accountNo = cardNumber;
									}
								} else {
									accountPayInformation.accountNo = "";
								}
								
								if (!dataValue.isNull("channelType")) {
									accountPayInformation.channelType = dataValue.getString("channelType");
									Log.e(TAG, "queryPayInfo(),accountPayInformation.channelType == " + accountPayInformation.channelType);
								}
								
								if (!dataValue.isNull("transAmount")) {
									accountPayInformation.transAmount = dataValue.getString("transAmount");
									Log.e(TAG, "queryPayInfo(),accountPayInformation.transAmount == " + accountPayInformation.transAmount);
								}
								
								
								if (!dataValue.isNull("forAmount")) {
									accountPayInformation.forAmount = dataValue.getString("forAmount");
									Log.e(TAG, "queryPayInfo(),accountPayInformation.forAmount == " + accountPayInformation.forAmount);
								}
								
								rows.add(accountPayInformation);
							}
							final boolean clearFirst = clearRows;
							// The list is only changed on the UI thread. This Runnable is queued
							// before the message below on the same Handler, so the rows are merged
							// before WHAT_DID_LOAD_DATA or WHAT_DID_MORE reads the list.
							UiHandler.post(new Runnable() {
								@Override
								public void run() {
									if (clearFirst) {
										acountPayInformationList.clear();
									}
									acountPayInformationList.addAll(rows);
									balanceWithdrawalInformationListAdapter.notifyDataSetChanged();
								}
							});
							Message msg = UiHandler.obtainMessage(type);
							msg.obj = acountPayInformationList;
							msg.sendToTarget();
						}
					} else {
						// Any status other than 200 ends the loading state without changing the
						// list.
						notifyQueryFailed(type);
					}
					isLoadingMoreDada = false;
				} catch (ClientProtocolException e) {
					Log.e(TAG, "queryPayInfo(),ClientProtocolException e == " + e);
					notifyQueryFailed(type);
				} catch (IOException e) {
					Log.e(TAG, "queryPayInfo(),IOException e == " + e);
					notifyQueryFailed(type);
					// An I/O failure also shows a network message; the text goes through the
					// static ToastString because the toast must be shown on the UI thread.
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(ToastShow);
				} catch (Exception e) {
					Log.e(TAG, "queryPayInfo(),Exception e == " + e);
					notifyQueryFailed(type);
				}
			}
		}).start();
		return true;
	}

	/** Closes the loading dialog and the list footer after a query that returned no rows. */
	private void notifyQueryFailed(final int type) {
		// Called for non-200 responses and for every caught exception. A failed next-page load
		// puts the load-more text back so the user can try again, and any other load just ends the
		// pull-down loading state.
		UiHandler.post(new Runnable() {
			@Override
			public void run() {
				isLoadingMoreDada = false;
				PosApplication.dialogToastDismiss(activity);
				if (type == WHAT_DID_MORE) {
					mPullDownView.notifyDidMore(getResources().getString(R.string.load_more));
				} else {
					mPullDownView.notifyDidLoad();
				}
			}
		});
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.e(TAG, "onActivityResult(), requestCode == " + requestCode);
		Log.e(TAG, "onActivityResult(), resultCode == " + resultCode);
		Log.e(TAG, "onActivityResult(), data == " + data);
		
		// -1 is the value of Activity.RESULT_OK.
		final int OK = -1;
		
		if (resultCode == OK) {
			switch (requestCode) {
			case SELECT_TYPE_QUERY:// 根据查询条件，进行查询
				Log.e(TAG, "onActivityResult(),case SELECT_TYPE_QUERY:");
				// Only cardNo goes into the static field; the other values go into local variables
				// that hide the static fields of the same name.
				cardNo = data.getExtras().getString(cardNoKey);
				String isSucceedValue = data.getExtras().getString(isSucceedKey);
				String isSettle = data.getExtras().getString(isSettleKey);
				String tradeType = data.getExtras().getString(tradeTypeKey);
				String tradeStartTime = data.getExtras().getString(tradeStartTimeKey);
				String tradeEndTime = data.getExtras().getString(tradeEndTimeKey);
				String tradeNo = data.getExtras().getString(tradeNoKey);
				String relNo = data.getExtras().getString(relNoKey);
				
				// 给map添加参数
				map.put("pageNum", "0");
				Log.e(TAG, "onActivityResult(),case SELECT_TYPE_QUERY: tradeType == " + tradeType);
				Log.e(TAG, "onActivityResult(),case SELECT_TYPE_QUERY: tradeNo == " + tradeNo);
				// A filter returned as null keeps its earlier value in the map, except isSucceed,
				// which is removed.
				if (cardNo != null) {
					map.put(cardNoKey, cardNo);
				}
				if (tradeType != null) {
					
					map.put(tradeTypeKey, tradeType);
				}
				if (tradeStartTime != null) {
					map.put(tradeStartTimeKey, tradeStartTime);
				}
				if (tradeEndTime != null) {
					map.put(tradeEndTimeKey, tradeEndTime);
				}
				if (tradeNo != null) {
					map.put(tradeNoKey, tradeNo);
				}
				if (relNo != null) {
					map.put(relNoKey, relNo);
				}
				if (isSucceedValue != null) {
					map.put(isSucceedKey, isSucceedValue);
				} else {
					map.remove(isSucceedKey);
				}
				if (isSettle != null) {
					map.put(isSettleKey, isSettle);
				}
				// This list and the trade lists of the other two classes are emptied before the
				// reload, so no stale rows show while the request runs.
				if (acountPayInformationList != null) {
					acountPayInformationList.clear();
				}
				if (TransactionDetailsActivity.tradeInfoList != null) {
					TransactionDetailsActivity.tradeInfoList.clear();
				}
				
				if (TradeListAdapter.tradeInfoList != null) {
					TradeListAdapter.tradeInfoList.clear();
				}
				
				isDidLoadDada = false;
				PosApplication.dialogToast(activity, "", "正在加载数据...");
				queryPayInfo(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);
				break;
			case UPDATE_TRADE_LIST_VIEW:// 更新交易列表
				Log.e(TAG, "onActivityResult(),case UPDATE_TRADE_LIST_VIEW:");
				isDidLoadDada = false;
				// Reloads page 1 with the current filters. The list is not cleared here; the
				// response replaces it, because isLoadingMoreDada is false.
				map.put("pageNum", "0");
				PosApplication.dialogToast(activity, "", "正在加载数据...");
				queryPayInfo(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);
				break;
			default:
				break;
			}
		}
	}

	
	/** 上拉加载更多 */
	@Override
	public void onMore() {
		Log.e(TAG, "onMore(),isDidLoadDada ==" + isDidLoadDada);
		Log.e(TAG, "onMore(),total == " + total);
		Log.e(TAG, "onMore(),acountPayInformationList.size() ==" + acountPayInformationList.size());
		// A next page is requested only after a load has finished and fewer rows are held than the
		// total. With total 10 and 10 rows, the footer just says there is no more data.
		if (isDidLoadDada && total > acountPayInformationList.size()) {
			isLoadingMoreDada = true;
			queryPayInfo(PosApplication.userName, PosApplication.password, map, WHAT_DID_MORE);
		} else {
			Log.e(TAG, "onMore(),else { }");
			mPullDownView.notifyDidMore("无更多数据");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps on a row are only logged.
		Log.e(TAG, "onItemClick();");
	}

	/** 下拉刷新 */
	@Override
	public void onRefresh() {
		// Sleeps two seconds on a background thread; nothing in it reloads data or updates the
		// pull-down view.
		new Thread(new Runnable() {

			@Override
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
	
	
	/**
	 * One parsed row of the response. Every field starts as "" so the list never gets null for a
	 * key the server leaves out, and the account number is already masked when it is stored.
	 */
	public static class AccountPayInformation {
		/** 收款人姓名 */
		public String accountName = "";
		/** 收款人地址 */
		public String accountAddress = "";
		/** 收款人账户号码  */
		public String accountNo = "";
		public String channelType = "";
		public String adjustType = "";
		/** 提现金额 */
		public String transAmount = "";
		/** 实际到账金额 */
		public String forAmount = "";
	}
	
}
