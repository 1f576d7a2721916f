/*
 * Shows per-terminal amount-limit records fetched from the payment gateway in a pull-down list,
 * and lets the user switch terminal. onCreate builds the views and calls queryAmountLimit only
 * when the static row list is empty. That method posts a form on a worker thread, parses the JSON
 * rows and appends them to tradeInfoList on the UI thread. The result is then applied either
 * directly or through tradeQueryHandler, keyed by the message code the caller passed. The row
 * list, query map and load flags are static, so they outlive the activity and are shared with the
 * adapter and TransactionDetailsActivity lists that are cleared before each reload.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.android.hst.adapter.LimitQueryListAdapter;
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
 * Receives clicks and touches from the title-bar views, refresh and load-more callbacks from
 * PullDownView, and item clicks, which only log.
 */
public class LimitQueryActivity extends Activity implements View.OnClickListener, View.OnTouchListener, PullDownView.OnPullDownListener, AdapterView.OnItemClickListener {
	private static final String TAG = "LimitQueryActivity";
	
	/**
	 * Message codes handled by tradeQueryHandler; the type argument of queryAmountLimit comes back
	 * as one of these once the query ends.
	 */
	private static final int no_transaction_records = 0x01;
	private static final int update_trade_list = 0x02;
	
	private static final int WHAT_DID_LOAD_DATA = 0x03;
	private static final int WHAT_DID_MORE = 0x04;
	private static final int WHAT_DID_REFRESH = 0x05;
	
	/**
	 * Request code matched in onActivityResult to clear the lists and rerun the query with the
	 * current map.
	 */
	private static final int SELECT_TYPE_QUERY = 0x0B; // REQUEST
	
	
	public static String agentNo = "";
	public static String realName = "";
	public static String email = ""; // 邮箱
	public static String userName = ""; // 姓名
	public static String phoneNo = ""; // 手机号
	public static String respCode = ""; // '返回状态码'
    public static String terNo = ""; // 终端号
	/**
	 * Set from the response's pageNum field only when that field is present and non-null.
	 */
	public static int pageNumber = 0; // '总页码数'
	public static int pageSize = 10; // 每页显示交易笔数（默认10笔）
	public static int maxPageNum = 0; // 最大页码数
	/**
	 * Compared with tradeInfoList.size() to choose between the load-more and no-more-data texts,
	 * and by onMore to decide whether to fetch; it starts at 0.
	 */
	private static int total = 0; // 总笔数
	public static int selectIsSuccessedTag = 1;
	public static int selectIsSettleTag = 1;

	/**
	 * True while no load-more request is pending: onMore sets it false, and the worker's direct UI
	 * branch sets it back to true after applying rows.
	 */
	private static boolean isDidLoadDada = false;
	public static boolean isLoadingDada = false;
	
	/**
	 * Static so rows survive leaving and reopening the activity; onCreate queries only when it is
	 * empty. Rows are appended only on the UI thread.
	 */
	public static ArrayList<PosApplication.TradeListInfo> tradeInfoList = new ArrayList<PosApplication.TradeListInfo>();
	/**
	 * Query parameters kept between requests; a non-empty terNo entry is sent as the terNo form
	 * field.
	 */
	private static Map<String, String> map = new HashMap<String, String>();
	
	public static String cardNo = "";
	public static String isSucceedValue = "";
	public static String isSettle = "";
	public static String tradeStartTime = "";
	public static String tradeEndTime = "";
	
	public static String cardNoKey = "cardNo";
	public static String isSucceedKey = "isSucceed";
	public static String isSettleKey = "isSettle";
	public static String tradeTypeKey = "transType";
	public static String tradeStartTimeKey = "transTimeStart";
	public static String tradeEndTimeKey = "transTimeEnd";
	
	private Context context;
	private LimitQueryActivity activity;
	private PullDownView mPullDownView;
	private ListView limitListView;
	private LimitQueryListAdapter limitQueryListAdapter;
	private Handler tradeQueryHandler;

	private Button backBtn;
	private RelativeLayout tradeTypeLayout;
	private TextView titleText;
	private TextView queryText;
	private TextView tradeRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_query_layout);
		activity = this;
        context = this;
        titleText = (TextView) findViewById(R.id.title_id);
        titleText.setText(R.string.limit_query);
       
        queryText = (TextView) findViewById(R.id.query_text_id);
        queryText.setText(R.string.select_terminal_number_query);
        queryText.setTextSize(14);

        queryText.setOnClickListener(this);
        queryText.setOnTouchListener(this);
        
		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);

        tradeRecord = (TextView) findViewById(R.id.trade_record_id);
		tradeRecord.setOnClickListener(this);
        Log.e(TAG, "onCreate(), tradeInfoList.size() == " + tradeInfoList.size());
        
        mPullDownView = (PullDownView) findViewById(R.id.pull_down_listview);
        mPullDownView.setOnPullDownListener(this);
        limitListView = mPullDownView.getListView();
        
        limitQueryListAdapter = new LimitQueryListAdapter(activity);
        limitListView.setAdapter(limitQueryListAdapter);

        mPullDownView.enableAutoFetchMore(true, 1);
        isDidLoadDada = true;

        // Starting from an empty map means a terminal chosen on an earlier visit is replaced by
        // PosApplication.terminalNo, or dropped when that is null.
        map.clear();
        terNo = PosApplication.terminalNo;
        Log.e(TAG, "onCreate(), terNo == " + terNo);
        // A non-empty list holds rows from an earlier visit; they are shown without a network
        // call, and only the load indicator is ended.
        if ((tradeInfoList.size() == 0)) {
            map.put("pageNum", "0");
            // With a null terminal number the map has no terNo, so the request carries no terminal
            // filter.
            if (terNo != null) {
                map.put("terNo", terNo);
            }
        	queryAmountLimit(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);
        }
        else if (tradeInfoList != null &&
        		tradeInfoList.size() > 0) {
        	
        	mPullDownView.notifyDidLoad();
        }
        // Created on the main thread, so handleMessage runs there; every view change driven by
        // worker results goes through this handler or runOnUiThread.
        tradeQueryHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case no_transaction_records:
					mPullDownView.setVisibility(View.GONE);
					tradeRecord.setVisibility(View.VISIBLE);
					tradeRecord.setText(R.string.no_transaction_record);
					
					mPullDownView.notifyDidLoad();

					isDidLoadDada = true;
					isLoadingDada = false;
					break;
				case WHAT_DID_LOAD_DATA:
					Log.e(TAG, "case WHAT_DID_LOAD_DATA: tradeInfoList.size() == " + tradeInfoList.size());
					Log.e(TAG, "case WHAT_DID_LOAD_DATA: total == " + total);
					isLoadingDada = false;
					// Visibility changes only when rows exist; on an empty or failed result, the
					// list and the empty-record text keep their current state.
					if ((tradeInfoList != null) && (tradeInfoList.size() > 0)) {
						tradeRecord.setVisibility(View.GONE);
						mPullDownView.setVisibility(View.VISIBLE);
					}
					// Points the adapter's static list at this same ArrayList object, so clearing
					// either name later empties both; setAdapter rebinds the list view.
					LimitQueryListAdapter.tradeInfoList = tradeInfoList;
					limitListView.setAdapter(limitQueryListAdapter);
					limitQueryListAdapter.notifyDataSetChanged();
					
					mPullDownView.notifyDidLoad();

					isDidLoadDada = true;
					break;

				case update_trade_list:
					Log.e(TAG, "total == " + total);
					Log.e(TAG, "case update_trade_list:tradeInfoList.size() == " + tradeInfoList.size());

						// Unlike the load case, the list is made visible even when it holds no
						// rows.
						tradeRecord.setVisibility(View.GONE);
						mPullDownView.setVisibility(View.VISIBLE);
						
						LimitQueryListAdapter.tradeInfoList = tradeInfoList;
						limitQueryListAdapter.notifyDataSetChanged();
						
						mPullDownView.notifyDidLoad();
						
						String message = "";
						// The load-more text stays only while total exceeds the rows held, e.g.
						// total 25 with 10 rows; with total 10 and 10 rows the no-more-data text
						// is shown.
						if (total > tradeInfoList.size()) {
							message = getResources().getString(R.string.load_more);
						}
						else {
							message = "无更多数据";
						}
						mPullDownView.notifyDidMore(message);

	                    isLoadingDada = false;
					break;
					
				case WHAT_DID_MORE:
					Log.e(TAG, "case WHAT_DID_MORE: tradeInfoList.size() == " + tradeInfoList.size());
					Log.e(TAG, "case WHAT_DID_MORE: total == " + total);

					if ((tradeInfoList != null) && tradeInfoList.size() > 0) {
						tradeRecord.setVisibility(View.GONE);
						mPullDownView.setVisibility(View.VISIBLE);
						LimitQueryListAdapter.tradeInfoList = tradeInfoList;
						limitQueryListAdapter.notifyDataSetChanged();
					}
					isDidLoadDada = true;

					Log.e(TAG, "case update_trade_list:tradeInfoList.size() == " + tradeInfoList.size());

					// message is the local declared in the update_trade_list case; switch cases
					// share one block scope, so it is reused here and assigned on both branches
					// before use.
					if (total > tradeInfoList.size()) {
						message = getResources().getString(R.string.load_more);
					}
					else {
						message = "无更多数据";
					}
					Log.e(TAG, "case WHAT_DID_MORE: message == " + message);
					// 获取更多数据
					mPullDownView.notifyDidMore(message);

                    isLoadingDada = false;

					break;
					
				case WHAT_DID_REFRESH:
					Log.e(TAG, "case WHAT_DID_REFRESH:");
					// A refresh does not query again; it rebinds the rows already held and ends
					// the refresh indicator.
					LimitQueryListAdapter.tradeInfoList = tradeInfoList;
					limitQueryListAdapter.notifyDataSetChanged();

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
		// Clears the loading flag each time the activity comes to the foreground.
		isLoadingDada = false;
		Log.e(TAG, "onResume()");

		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

        // The back button just finishes; the static rows stay for the next visit.
        case R.id.back_btn_id:// 返回

            finish();
            break;

		case R.id.query_text_id:
			// 终端号单击事件处理
			if ((LoginActivity.terminalNoArray != null)
					&& LoginActivity.terminalNoArray.length > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LimitQueryActivity.this);
				builder.setTitle(R.string.select_terminal_number_query);
				builder.setSingleChoiceItems(LoginActivity.terminalNoArray, 0,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								terNo = LoginActivity.terminalNoArray[which];
								Log.e(TAG, "case R.id.query_type_layout: terNo == " + terNo);
								// An empty choice leaves the previous terNo in map, so the query
								// keeps filtering by the earlier terminal.
								if (!"".equals(terNo)) {
									map.put("terNo", terNo);
								}
								// All three lists are emptied before the reload so the new
								// terminal's rows are not appended after the old ones; notifying
								// first shows an empty list while waiting.
								if (tradeInfoList != null) {
									tradeInfoList.clear();
								}
								if (TransactionDetailsActivity.tradeInfoList != null) {
									TransactionDetailsActivity.tradeInfoList.clear();
								}
								if (LimitQueryListAdapter.tradeInfoList != null) {
									LimitQueryListAdapter.tradeInfoList.clear();
								}
								limitQueryListAdapter.notifyDataSetChanged();
								queryAmountLimit(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);
							}

						});
				builder.create().show();
			}
			break;
		}
	}

	/**
	 * Returns true at once; the outcome arrives later through UI-thread runnables or
	 * tradeQueryHandler. The form's credentials are read from PosApplication's static values.
	 */
	public boolean queryAmountLimit(String account, String pw, final Map<String, String> queryTypeMap, final int type) {
        

		String uri = "https://pay-gateway.example/mpos/api/transmgr/queryTerAmountLimitInfo";
		final HttpPost httpPost = new HttpPost(uri);
        
		// The request runs off the main thread because Android rejects network calls on it; every
		// view change is posted back.
		new Thread(new Runnable() {
			public void run() {
				try {
					
					pageSize = 10;
		            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		            nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
	    			nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
	    			nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
	    			Log.e(TAG, "onCreate(), PosApplication.merNo == " + PosApplication.merNo);
				    Log.e(TAG, "queryAmountLimit(),queryTypeMap.get(terNo) == " + queryTypeMap.get("terNo"));

	    			// terNo is sent only when the map holds a non-null, non-empty value; otherwise
	    			// the request names no terminal.
	    			if ((queryTypeMap.get("terNo") != null) && (!"".equals(queryTypeMap.get("terNo")))) {
		    			nvps.add(new BasicNameValuePair("terNo", queryTypeMap.get("terNo")));
		    			Log.e(TAG, "queryAmountLimit(),nvps.add(new BasicNameValuePair(terNo, queryTypeMap.get(terNo)));");
	    			}

						// Parameters are sent as a UTF-8 URL-encoded form body.
						UrlEncodedFormEntity urlEntity  = new UrlEncodedFormEntity( nvps,"UTF-8");
						httpPost.setEntity(urlEntity);
						HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
						int code = httpResponse.getStatusLine().getStatusCode();
						Log.e(TAG, "queryAmountLimit(),code == " + code);
						// Any status other than 200 is not parsed; the user is told the query
						// failed and the loading indicator is ended.
						if (code == 200) {
							String receivedData = EntityUtils.toString(httpResponse.getEntity());
							Log.e(TAG, "queryAmountLimit(),receivedData == " + receivedData);

							JSONObject jsonObj = new JSONObject(receivedData);
							if (!jsonObj.isNull("pageNum"))
							{
								pageNumber = jsonObj.getInt("pageNum");// 总页码数
								Log.e(TAG, "queryAmountLimit(),jsonObj.getInt(pageNum) == " + pageNumber);

							}

							// respCode, respDesc and list are read with throwing getters, so a
							// response missing any of them raises JSONException, which the general
							// catch below turns into the failure toast.
							respCode = jsonObj.getString("respCode");// '返回状态码'
							 Log.e(TAG, "queryAmountLimit(),respCode 1== " +
							 respCode);
							 String respDesc = jsonObj.getString("respDesc");// 返回描述
							 Log.e(TAG, "queryAmountLimit(),respDesc 1== " + respDesc);

							        JSONArray List = jsonObj.getJSONArray("list");
							        Log.e(TAG, "queryAmountLimit(),List is " + List);

								    Log.e(TAG, "queryAmountLimit(),List.length() == " + List.length());

							        // Rows are gathered in a local list first, so tradeInfoList is
							        // touched only on the UI thread, and a parse error part-way
							        // through adds no rows at all.
							        final ArrayList<PosApplication.TradeListInfo> newRows = new ArrayList<PosApplication.TradeListInfo>();
							        for(int i=0;i<List.length();i++){

										PosApplication.TradeListInfo tradeListInfo = new PosApplication.TradeListInfo();
										JSONObject dataValue = List.getJSONObject(i);
				
										// merNo and terNo are copied only when present; otherwise
										// they keep whatever TradeListInfo starts with.
										if (!dataValue.isNull("merNo")) {
											  tradeListInfo.merNo = dataValue.getString("merNo");
										  }

										if (!dataValue.isNull("terNo")) {
											tradeListInfo.terNo = dataValue.getString("terNo");
										}

									    Log.e(TAG, "queryAmountLimit(),tradeListInfo.terNo == " + tradeListInfo.terNo);

											// Every amount is normalised to two decimals; for
											// example "1500" becomes "1500.00" and "0.5" becomes
											// "0.50". A missing or null field becomes "0.00". A
											// non-numeric value throws NumberFormatException,
											// which the outer catch logs. Rows parsed before that
											// point are dropped and the failure is reported.
											DecimalFormat df = new DecimalFormat("0.00");
										if (!dataValue.isNull("cSingleTransAmountLimit")) {
											  tradeListInfo.cSingleTradeAmountLimit = dataValue.getString("cSingleTransAmountLimit");
											  tradeListInfo.cSingleTradeAmountLimit =  df.format((Double.valueOf(tradeListInfo.cSingleTradeAmountLimit))).toString();

											  Log.e(TAG, "queryAmountLimit(),tradeListInfo.cSingleTradeAmountLimit == " + tradeListInfo.cSingleTradeAmountLimit);
										  }
										else {
											tradeListInfo.cSingleTradeAmountLimit =  df.format((0)).toString();

										}

										if (!dataValue.isNull("cDayTransAmountLimit")) {
											  tradeListInfo.cDayTransAmountLimit = dataValue.getString("cDayTransAmountLimit");
											  tradeListInfo.cDayTransAmountLimit =  df.format((Double.valueOf(tradeListInfo.cDayTransAmountLimit))).toString();
											  Log.e(TAG, "queryAmountLimit(),tradeListInfo.cDayTransAmountLimit == " + tradeListInfo.cDayTransAmountLimit);
										  }
										else {
											tradeListInfo.cDayTransAmountLimit =  df.format((0)).toString();
										}

										if (!dataValue.isNull("cMonthTransAmountLimit")) {
											  tradeListInfo.cMonthTransAmountLimit = dataValue.getString("cMonthTransAmountLimit");
											  tradeListInfo.cMonthTransAmountLimit =  df.format((Double.valueOf(tradeListInfo.cMonthTransAmountLimit))).toString();
											  Log.e(TAG, "queryAmountLimit(),tradeListInfo.cMonthTransAmountLimit == " + tradeListInfo.cMonthTransAmountLimit);
										  }
										else {
											tradeListInfo.cMonthTransAmountLimit =  df.format((0)).toString();
										}

										if (!dataValue.isNull("dSingleTransAmountLimit")) {
											  tradeListInfo.dSingleTransAmountLimit = dataValue.getString("dSingleTransAmountLimit");
											  tradeListInfo.dSingleTransAmountLimit =  df.format((Double.valueOf(tradeListInfo.dSingleTransAmountLimit))).toString();
											  Log.e(TAG, "queryAmountLimit(),tradeListInfo.dSingleTransAmountLimit == " + tradeListInfo.dSingleTransAmountLimit);
										  }
										else {
											tradeListInfo.dSingleTransAmountLimit =  df.format((0)).toString();
										}

										if (!dataValue.isNull("dDayTransAmountLimit")) {
											  tradeListInfo.dDayTransAmountLimit = dataValue.getString("dDayTransAmountLimit");
											  tradeListInfo.dDayTransAmountLimit =  df.format((Double.valueOf(tradeListInfo.dDayTransAmountLimit))).toString();
											  Log.e(TAG, "queryAmountLimit(),tradeListInfo.dDayTransAmountLimit == " + tradeListInfo.dDayTransAmountLimit);
										  }
										else {
											tradeListInfo.dDayTransAmountLimit =  df.format((0)).toString();
										}

										if (!dataValue.isNull("dMonthTransAmountLimit")) {
											  tradeListInfo.dMonthTransAmountLimit = dataValue.getString("dMonthTransAmountLimit");
											  tradeListInfo.dMonthTransAmountLimit =  df.format((Double.valueOf(tradeListInfo.dMonthTransAmountLimit))).toString();
											  Log.e(TAG, "queryAmountLimit(),tradeListInfo.dMonthTransAmountLimit == " + tradeListInfo.dMonthTransAmountLimit);
										  }
										else {
											tradeListInfo.dMonthTransAmountLimit =  df.format((0)).toString();
										}

										if (!dataValue.isNull("hasUseCDayTransAmountLimit")) {
											  tradeListInfo.hasUseCDayTransAmountLimit = dataValue.getString("hasUseCDayTransAmountLimit");
											  tradeListInfo.hasUseCDayTransAmountLimit =  df.format((Double.valueOf(tradeListInfo.hasUseCDayTransAmountLimit))).toString();
											  Log.e(TAG, "queryAmountLimit(),tradeListInfo.hasUseCDayTransAmountLimit == " + tradeListInfo.hasUseCDayTransAmountLimit);
										  }
										else {
											tradeListInfo.hasUseCDayTransAmountLimit =  df.format((0)).toString();
										}

										if (!dataValue.isNull("hasUseCMonthTransAmountLimit")) {
											  tradeListInfo.hasUseCMonthTransAmountLimit = dataValue.getString("hasUseCMonthTransAmountLimit");
											  tradeListInfo.hasUseCMonthTransAmountLimit =  df.format((Double.valueOf(tradeListInfo.hasUseCMonthTransAmountLimit))).toString();
											  Log.e(TAG, "queryAmountLimit(),tradeListInfo.hasUseCMonthTransAmountLimit == " + tradeListInfo.hasUseCMonthTransAmountLimit);
										  }
										else {
											tradeListInfo.hasUseCMonthTransAmountLimit =  df.format((0)).toString();
										}

										if (!dataValue.isNull("hasUseDDayTransAmountLimit")) {
											  tradeListInfo.hasUseDDayTransAmountLimit = dataValue.getString("hasUseDDayTransAmountLimit");
											  tradeListInfo.hasUseDDayTransAmountLimit =  df.format((Double.valueOf(tradeListInfo.hasUseDDayTransAmountLimit))).toString();
											  Log.e(TAG, "queryAmountLimit(),tradeListInfo.hasUseDDayTransAmountLimit == " + tradeListInfo.hasUseDDayTransAmountLimit);
										  }
										else {
											tradeListInfo.hasUseDDayTransAmountLimit =  df.format((0)).toString();
										}

										if (!dataValue.isNull("hasUseDMonthTransAmountLimit")) {
											  tradeListInfo.hasUseDMonthTransAmountLimit = dataValue.getString("hasUseDMonthTransAmountLimit");
											  tradeListInfo.hasUseDMonthTransAmountLimit =  df.format((Double.valueOf(tradeListInfo.hasUseDMonthTransAmountLimit))).toString();
											  Log.e(TAG, "queryAmountLimit(),tradeListInfo.hasUseDMonthTransAmountLimit == " + tradeListInfo.hasUseDMonthTransAmountLimit);
										  }
										else {
											tradeListInfo.hasUseDMonthTransAmountLimit =  df.format((0)).toString();
										}

										// The period and count are copied as raw text without
										// number formatting; when absent, the fields keep their
										// initial values.
										if (!dataValue.isNull("transDate")) {
											tradeListInfo.tradePeriodOfTime = dataValue.getString("transDate"); // 交易周期
											Log.e(TAG, "dataValue.getString(transDate) == " + dataValue.getString("transDate"));
										}

										if (!dataValue.isNull("transCount")) {
											tradeListInfo.tradeCounts = dataValue.getString("transCount"); // 交易累积笔数

											Log.e(TAG, "dataValue.getString(transCount) == " + dataValue.getString("transCount"));
										}
										newRows.add(tradeListInfo);
							        }
							        // This runnable is queued on the main thread before the
							        // runnable or message below, so whichever runs next already
							        // sees the appended rows.
							        activity.runOnUiThread(new Runnable() {
							        	@Override
							        	public void run() {
							        		tradeInfoList.addAll(newRows);
							        		limitQueryListAdapter.notifyDataSetChanged();
							        	}
							        });
							 	// When a load-more is pending (flag false), the views are updated
							 	// here and the flag is restored; otherwise the result goes to the
							 	// handler case chosen by type.
							 	if (isDidLoadDada == false) {
					                activity.runOnUiThread(new Runnable() {

					                    @Override
					                    public void run() {
					                    	try {

					         				    Log.e(TAG, "queryAmountLimit(),activity.runOnUiThread run(),tradeInfoList.size() == " + tradeInfoList.size());

					                            Log.i(TAG,"queryAmountLimit(),tradeInfoList.isEmpty() == " + tradeInfoList.isEmpty());

				             					// Reveals the list whatever the row count, then sets
				             					// the load-more or no-more-data text as the handler
				             					// does.
				             					tradeRecord.setVisibility(View.GONE);
				             					mPullDownView.setVisibility(View.VISIBLE);
				             					limitQueryListAdapter.notifyDataSetChanged();

				             					isDidLoadDada = true;
				                    			Log.e(TAG, "activity.runOnUiThread run(),tradeInfoList.size() == " + tradeInfoList.size());

				            					String message = "";
				            					if (total > tradeInfoList.size()) {
				            						message = getResources().getString(R.string.load_more);
				            					}
				            					else {
				            						message = "无更多数据";
				            					}
				    			    			Log.e(TAG, "case WHAT_DID_MORE: message == " + message);

				            					// 获取更多数据
				            					mPullDownView.notifyDidMore(message);

				                                isLoadingDada = false;
	 

				                    	} catch (WindowManager.BadTokenException e) {
				                            Log.e(TAG, "queryAmountLimit(),"+e.getMessage());

				                        }

					                    }
					                });
							 	}
							 	else {
									// The message code is the caller's type, so the matching
									// handler case runs; the cases read the static list rather
									// than obj.
									Message msg = tradeQueryHandler.obtainMessage(type);
									msg.obj = tradeInfoList;
									msg.sendToTarget();
								}
							} else {
								// Any status other than 200 leaves the rows unchanged and reports
								// failure.
								notifyQueryFailed(type);
							}
					
				} catch (ClientProtocolException e) {
					Log.e(TAG, "queryAmountLimit(),ClientProtocolException e == " + e);
					notifyQueryFailed(type);
				} catch (IOException e) {
					Log.e(TAG, "queryAmountLimit(),IOException e == " + e);
					notifyQueryFailed(type);
				} catch (Exception e) {
					Log.e(TAG, "queryAmountLimit(),Exception e == " + e);
					notifyQueryFailed(type);
				}
				
			}
		}).start();
				
		return true;
	}

	/**
	 * Shows a short failure toast, then sends an empty message of the same type so the handler
	 * case still ends the load, more or refresh indicator with the rows already held.
	 */
	private void notifyQueryFailed(final int type) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "查询失败，请稍后重试", Toast.LENGTH_SHORT).show();
				tradeQueryHandler.obtainMessage(type).sendToTarget();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);
	   Log.e(TAG, "onActivityResult(), resultCode == " + resultCode);

	   // Acts only on RESULT_OK for SELECT_TYPE_QUERY, and reruns the query with the map's current
	   // terminal.
	   if (resultCode == RESULT_OK) {
	   switch(requestCode) {
	        case SELECT_TYPE_QUERY:
	   			Log.e(TAG,"onActivityResult(),case SELECT_TYPE_QUERY:");

	   			if (tradeInfoList != null) {
	   				tradeInfoList.clear();
	   			}
	   			if (TransactionDetailsActivity.tradeInfoList != null) {
	   				TransactionDetailsActivity.tradeInfoList.clear();
	   			}
	   			if (LimitQueryListAdapter.tradeInfoList != null) {
	   				LimitQueryListAdapter.tradeInfoList.clear();
	   			}

	   			queryAmountLimit(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);

	   			break;
		   }
	   }
	 }
	
	@Override
	public void onMore() {
		Log.e(TAG, "onMore(),isDidLoadDada ==" + isDidLoadDada);
		Log.e(TAG, "onMore(),total ==" + total);
		Log.e(TAG, "onMore(),tradeInfoList.size() ==" + tradeInfoList.size());
		// 获取更多数据
		if (isDidLoadDada && (total > tradeInfoList.size())) {
			queryAmountLimit(PosApplication.userName, PosApplication.password, map, WHAT_DID_MORE);
			// Setting the flag false sends the worker's result through its direct UI-thread
			// branch, which sets the flag back to true.
			isDidLoadDada = false;
			Log.e(TAG, "onMore(),queryAmountLimit();");
		}
		else {
			Log.e(TAG, "onMore(),else { }");

        	mPullDownView.notifyDidMore("无更多数据");
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		Log.e(TAG, "onItemClick();");
	}

	@Override
	public void onRefresh() {

		// Sleeps two seconds on a worker thread and then sends WHAT_DID_REFRESH; no request is
		// made.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = tradeQueryHandler.obtainMessage(WHAT_DID_REFRESH);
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

				// Pressed feedback: the text turns gray on down and returns to white on up or
				// cancel.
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
		}
	
		// Returning false leaves the event unconsumed, so the view still handles it and onClick
		// fires for the tap.
		return false;
	}

}
