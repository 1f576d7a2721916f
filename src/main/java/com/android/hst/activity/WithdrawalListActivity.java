/*
 * Shows a paged list of succeeded, unsettled transactions fetched from a remote query service,
 * with pull-to-load-more paging. tradeListQuery posts a form request on a background thread and
 * parses the JSON rows into PosApplication.TradeListInfo objects. It hands them to the main-thread
 * UiHandler, which merges them into the static tradeInfoList and tells the adapter and
 * PullDownView that the load ended. Paging state lives in static fields (the map's pageNum entry,
 * total, maxPageNum and the two load flags), so it survives across instances of the activity.
 * onCreate starts the first load, onMore asks for the next page, and onActivityResult reloads from
 * page one.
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

import com.android.hst.adapter.WithdrawalListAdapter;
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
 * The Handler is an anonymous inner class that holds this activity, and the lint warning for that
 * pattern is suppressed.
 */
@SuppressLint("HandlerLeak")
public class WithdrawalListActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
		   PullDownView.OnPullDownListener, AdapterView.OnItemClickListener
{
	private static final String TAG					= "WithdrawalListActivity";
	
	private Button backBtn;
	private TextView titleText;
	private TextView queryText;
	private TextView tradeRecord;
	private PullDownView mPullDownView;
	private ListView tradeListView;
	private WithdrawalListAdapter withdrawalListAdapter;
	/**
	 * Assigned at the end of onCreate. Worker threads post rows and status messages through it, so
	 * every view and list change runs on the main thread.
	 */
	private Handler UiHandler;
	private WithdrawalListActivity activity;
	
	/**
	 * Request code that makes onActivityResult reload the list from page one when it comes back
	 * with RESULT_OK.
	 */
	public static final int UPDATE_TRADE_LIST_VIEW							= 11;
	
	/**
	 * Static strings shared across instances. respCode, tradeNo, tradeAmount, tradeDate and
	 * autoCode are overwritten by each row parsed in tradeListQuery.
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
	private static String ToastString = "";
	
	/**
	 * pageNumber mirrors the page reported by the server. maxPageNum is derived from total and
	 * pageSize and caps the page number that is requested.
	 */
	public static int pageNumber = 0;
	public static int pageSize = 10;
	public static int maxPageNum = 0;
	/**
	 * Row count reported by the server. It is compared with tradeInfoList.size() to decide whether
	 * more pages exist.
	 */
	private static int total = 0;
	
	public static int selectIsSuccessedTag = 1;
	public static int selectIsSettleTag = 1;
	
	private Context context;
	private static final int SELECT_TYPE_QUERY									= 12;
	/**
	 * Message codes handled by UiHandler. The type argument of tradeListQuery is passed through,
	 * so the closing message matches the kind of load.
	 */
	public static final int WHAT_DID_LOAD_DATA									= 3;
	private static final int WHAT_DID_MORE										= 4;
	private static final int ToastShow											= 5;
	private static final int no_transaction_records								= 1;			//没有交易记录
	
	/**
	 * isDidLoadDada becomes true once a load has finished and gates onMore. isLoadingMoreDada is
	 * set by onMore and decides whether new rows are appended to the list or replace it.
	 */
	private static boolean isDidLoadDada										=false;
	public static boolean isLoadingMoreDada										=false;
	
	
	
	/**
	 * Static, so rows survive when the activity is recreated. The adapter is pointed at this same
	 * list object.
	 */
	public static ArrayList<PosApplication.TradeListInfo> tradeInfoList			= new ArrayList<PosApplication.TradeListInfo>();
	/**
	 * Shared request state. Only its pageNum entry is read when a request is built, and every
	 * caller in this class passes this same map.
	 */
	public static Map<String, String> map = new HashMap<String, String>();
	
	public static final String cardNoKey													= "cardNo";
	public static final String relNoKey														= "relNo";
	public static final String tradeTypeKey													= "transType";
	public static final String isSucceedKey													= "isSucceed";
	public static final String isSettleKey													= "isSettle";
	public static final String tradeNoKey													= "tradeNo";
	public static final String tradeStartTimeKey											= "transTimeStart";
	public static final String tradeEndTimeKey												= "transTimeEnd";
	
	public static String cardNo = "";
	public static String isSucceedValue  = "";
	public static String isSettle = "";
	public static String tradeStartTime = "";
	public static String tradeEndTime = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_query_layout);
		activity = this;
		context = this;
		
		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		titleText = (TextView)findViewById(R.id.title_id);
		titleText.setText("单笔提现");
		queryText = (TextView)findViewById(R.id.query_text_id);
		queryText.setText("审核记录");
		queryText.setOnClickListener(this);
		queryText.setOnTouchListener(this);
		
		tradeRecord = (TextView)findViewById(R.id.trade_record_id);
		tradeRecord.setOnClickListener(this);
		mPullDownView = (PullDownView)this.findViewById(R.id.pull_down_listview);
		mPullDownView.setOnPullDownListener(this);
		tradeListView = mPullDownView.getListView();
		
		withdrawalListAdapter = new WithdrawalListAdapter(activity);
		tradeListView.setAdapter(withdrawalListAdapter);
		tradeListView.setOnItemClickListener(this);
		mPullDownView.enableAutoFetchMore(true, 1);
		
		// Reuses rows already held in the static list instead of querying again. A fresh start
		// stores pageNum 0, which the query treats as the first page.
		map.clear();
		if (tradeInfoList.size() == 0)
		{
			isDidLoadDada = false;
			map.put("pageNum", "0");
			map.put(isSucceedKey, "succeed");
			map.put(isSettleKey, "unsettle");
			tradeListQuery(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);
		}else{
			mPullDownView.notifyDidLoad();
		}
	
		
		UiHandler = new Handler()
		{
			
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
				// The server reported zero rows. This hides the list, shows the empty-record text
				// and marks the load finished, so later pulls are answered without a request.
				case no_transaction_records:
					mPullDownView.setVisibility(View.INVISIBLE);
					tradeRecord.setVisibility(View.VISIBLE);
					tradeRecord.setText(R.string.no_transaction_record);
					mPullDownView.notifyDidLoad();
					isLoadingMoreDada = false;
					isDidLoadDada = true;
					break;
					
				// First load or reload is done. The posted runnable already merged the rows, so
				// this case only rebinds the adapter, ends the pull view's loading state and
				// closes the progress dialog.
				case WHAT_DID_LOAD_DATA:
					isLoadingMoreDada = false;
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					WithdrawalListAdapter.tradeInfoList = tradeInfoList;
					tradeListView.setAdapter(withdrawalListAdapter);
					withdrawalListAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();
					isDidLoadDada = true;
					PosApplication.dialogToastDismiss(activity);
					break;
					
				case WHAT_DID_MORE:
					Log.e(TAG, "case WHAT_DID_MORE: tradeInfoList.size() == " + tradeInfoList.size());
					Log.e(TAG, "case WHAT_DID_MORE: total == " + total);
					WithdrawalListAdapter.tradeInfoList = tradeInfoList;
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					withdrawalListAdapter.notifyDataSetChanged();
					// Footer text example: with total 25 and 20 rows held, the load-more string is
					// shown; with 25 of 25, the no-more-data text is shown.
					String message="";
					if(total>tradeInfoList.size())
					{
						message=activity.getResources().getString(R.string.load_more);
					}else
					{
						message = "无更多数据";
					}
					Log.e(TAG, "case WHAT_DID_MORE: message == " + message);
					mPullDownView.notifyDidMore(message);
					isDidLoadDada = true;
					isLoadingMoreDada = false;
					break;
					
				case ToastShow:
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			
		};
	}
	
	protected void onResume()
	{
		super.onResume();
		Log.i(TAG, "onResume()");
		// Clears a load-more flag that may still be set from an earlier request. Also drops the
		// bitmap held statically by WithdrawalActivity.
		isLoadingMoreDada = false;
		WithdrawalActivity.bitmap = null;
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.back_btn_id:
			finish();
			break;
			
		// Opens the audit list. The touch listener below only recolours this text, so the click
		// still reaches this case.
		case R.id.query_text_id:
			Intent selectTradeType = new Intent(activity, WithdrawalAuditListActivity.class);
			startActivityForResult(selectTradeType, SELECT_TYPE_QUERY);
			break;
			
		}
		
	}
	
	
	/**
	 * 交易记录查询请求
	 * @param account
	 * @param pw
	 * @param queryTypeMap
	 * @param type
	 * @return
	 */
	public boolean tradeListQuery(String account, String pw, final Map<String, String> queryTypeMap, final int type) 
	{
		// Returns true at once. Results arrive later through UiHandler, as a message of the given
		// type or as no_transaction_records when total is 0.
		String uri="https://pay.example/mpos/api/transmgr/queryTransList"; //商户交易查询URL接口
		final HttpPost httpPost = new HttpPost(uri);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Page number as it stood when this request started. Every exception branch
				// restores it, so a failed load-more retries the same page.
				final String startPage = map.get("pageNum");
				try
				{
					// Set to 10 on each request, so the maxPageNum calculation below always
					// divides by 10.
					pageSize=10;
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName",PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("pageSize",String.valueOf(pageSize)));
					nvps.add(new BasicNameValuePair("merNo",PosApplication.merNo));			//商户编号
					// These filter values are fixed here. The isSucceed and isSettle entries of
					// queryTypeMap are not read.
					nvps.add(new BasicNameValuePair(isSucceedKey,"succeed"));
					nvps.add(new BasicNameValuePair(isSettleKey,"unsettle"));
					nvps.add(new BasicNameValuePair("isNormal","normal"));	
					Log.i(TAG, "tradeListQuery(),queryTypeMap.get(pageNum) == " + queryTypeMap.get("pageNum"));
					// A missing or 0 pageNum means the first page: request page 1 and store 1, so
					// the next load-more asks for page 2.
					if((queryTypeMap.get("pageNum") == null)|| ("0".equals(queryTypeMap.get("pageNum"))))	
					{
						nvps.add(new BasicNameValuePair("pageNum", "1"));
						map.put("pageNum", "1");
						Log.i(TAG, "tradeListQuery(),nvps.add(new BasicNameValuePair(pageNum, 1));");
					}
					else
					{
						int pageNum = Integer.parseInt(map.get("pageNum"));
						// Advances one page unless already at or past the last one. With the map
						// at 1 and maxPageNum 3, page 2 is sent and stored; at 3, page 3 is
						// requested again without advancing.
						if (pageNum >= maxPageNum)
						{
							nvps.add(new BasicNameValuePair("pageNum", String.valueOf(maxPageNum)));
						}else{
							pageNum = pageNum + 1;
							map.put("pageNum", String.valueOf(pageNum));
							nvps.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
						}
						Log.i(TAG, "tradeListQuery(),else{ pageNum == " + pageNum);
					}
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					
					// Blocking network call, which is why the whole request runs on this worker
					// thread.
					HttpResponse httpResponse=PosApplication.getNewHttpClient().execute(httpPost);
					int code =httpResponse.getStatusLine().getStatusCode();
					Log.i(TAG, "tradeListQuery(),code == " + code);
					// On any other status the same message is posted without new rows, so the list
					// view is told the load ended.
					if(code==200)
					{
							String result = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(result);
							if (!jsonObj.isNull("total"))
							{
								// If the response has no total, the previous static value stays in
								// use for the checks below.
								total = jsonObj.getInt("total");
								Log.i(TAG, "tradeListQuery(),jsonObj.getInt(total) == " + total);
							}
							
							if (!jsonObj.isNull("pageNum"))
							{
								pageNumber = jsonObj.getInt("pageNum");
								Log.i(TAG, "tradeListQuery(),jsonObj.getInt(pageNum) == " + pageNumber);
							}
							
							Log.e(TAG, "tradeListQuery(),total == " + total);
							
							// A total of 0 sends the empty-state message and resets paging to page
							// one, so the next query starts over.
							if (total == 0)
							{
								UiHandler.sendEmptyMessage(no_transaction_records);
								pageNumber = 1;
								map.put("pageNum", "1");
								PosApplication.dialogToastDismiss(activity);
							}else if (total > 0)
							{
								// Rows are appended only for a load-more after a finished
								// first load. A first load or reload clears the shared list
								// on the main thread before adding rows, so pages never duplicate.
								final boolean clearRows = (tradeInfoList != null) && ((!isLoadingMoreDada) || (!isDidLoadDada));
								final ArrayList<PosApplication.TradeListInfo> pageRows = new ArrayList<PosApplication.TradeListInfo>();
								// Page count is rounded up: total 25 gives 2 + 1 = 3 pages, and
								// total 20 gives exactly 2.
								if ((total % pageSize) == 0)
								{
									maxPageNum = total / pageSize;
								}else {
									maxPageNum = (total / pageSize) + 1;
								}
								JSONArray tradeList = jsonObj.getJSONArray("transList");
								for (int i = 0; i < tradeList.length(); i++)
								{
									PosApplication.TradeListInfo tradeListInfo = new PosApplication.TradeListInfo();
									JSONObject dataValue = tradeList.getJSONObject(i);
									// The top-level respCode is copied once per row, and each
									// row's own respCode becomes that row's status.
									respCode = jsonObj.getString("respCode");
									tradeListInfo.tradeStatus = dataValue.getString("respCode");
									if (!dataValue.isNull("terName"))
									{
										tradeListInfo.merName = dataValue.getString("terName");
									}
									if (!dataValue.isNull("merNo"))
									{
										tradeListInfo.merNo = dataValue.getString("merNo");
									}
									if (!dataValue.isNull("terNo"))
									{
										tradeListInfo.terNo = dataValue.getString("terNo");
									}
									if (!dataValue.isNull("transTypeName"))
									{
										tradeListInfo.tradeTypeName = dataValue.getString("transTypeName");
									}
									if (!dataValue.isNull(tradeTypeKey))
									{
										tradeListInfo.tradeType = dataValue.getString(tradeTypeKey);
									}
									if (!dataValue.isNull("cardType"))
									{
										tradeListInfo.cardType = dataValue.getString("cardType");
									}
									if (!dataValue.isNull(cardNoKey))
									{
										String cardNumber = dataValue.getString(cardNoKey);
										if ((cardNumber != null) && (!"".equals(cardNumber)))
										{
											if (cardNumber.length() >= 6)
											{
												// Masks the middle of the card number:
												// 6222021234567890 becomes 6222 02** ***** 7890.
												// Numbers shorter than 6 characters are kept as
												// sent.
												cardNumber = cardNumber.substring(0, 4) + " " + cardNumber.substring(4, 6)
																  + "** ***** " + cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
											}
											tradeListInfo.cardNo = cardNumber;
										}else{
											tradeListInfo.cardNo = "";
										}
									}else{
										tradeListInfo.cardNo = "";
									}
									if (!dataValue.isNull("cardName"))
									{
										tradeListInfo.cardName = dataValue.getString("cardName");
									}
									if (!dataValue.isNull("bankName"))
									{
										tradeListInfo.bankName = dataValue.getString("bankName");
									}
									if (!dataValue.isNull(tradeNoKey))
									{
										tradeListInfo.tradeNo = dataValue.getString(tradeNoKey);
										tradeNo = dataValue.getString(tradeNoKey);
									}
									if (!dataValue.isNull(relNoKey))
									{
										tradeListInfo.relNo = dataValue.getString(relNoKey);
									}
									if (!dataValue.isNull("transAmount"))
									{
										tradeAmount = dataValue.getString("transAmount");
										// Formats to two decimal places, so 12.5 becomes 12.50. A
										// non-numeric amount throws, which ends in the general
										// catch.
										DecimalFormat df = new DecimalFormat("0.00");
										tradeAmount = df.format(Double.valueOf(tradeAmount)).toString();
										tradeListInfo.tradeAmount = tradeAmount;
									}
									if (!dataValue.isNull("transDate"))
									{
										tradeDate = dataValue.getString("transDate");
										// Drops the final two characters of the date string. A
										// value shorter than two characters throws into the
										// general catch.
										tradeDate = tradeDate.substring(0, tradeDate.length() - 2);
										tradeListInfo.tradeDate = tradeDate;
									}
									if (!dataValue.isNull("batchNo"))
									{
										tradeListInfo.batchNo = dataValue.getString("batchNo");
									}
									if (!dataValue.isNull("posNo"))
									{
										tradeListInfo.posNo = dataValue.getString("posNo");
									}
									if (!dataValue.isNull("isCanVoid"))
									{
										tradeListInfo.isCanVoid = dataValue.getString("isCanVoid");
									}
									// autoCode is a static field, so a row without its own
									// autoCode gets the last value parsed.
									if (!dataValue.isNull("autoCode"))
									{
										autoCode = dataValue.getString("autoCode");
									}
									// When present, merchantNo overrides the merNo set from the
									// row above.
									if (!dataValue.isNull("merchantNo"))
									{
										tradeListInfo.merNo = dataValue.getString("merchantNo");
									}
									if (!dataValue.isNull("bankTerNo"))
									{
										tradeListInfo.bankTerNo = dataValue.getString("bankTerNo");
									}
									if (!dataValue.isNull("bankRefNo"))
									{
										tradeListInfo.bankRefNo = dataValue.getString("bankRefNo");
									}
									if (!dataValue.isNull("bankPosNo"))
									{
										tradeListInfo.bankPosNo = dataValue.getString("bankPosNo");
									}
									if (!dataValue.isNull("bankBatchNo"))
									{
										tradeListInfo.bankBatchNo = dataValue.getString("bankBatchNo");
									}
									tradeListInfo.autoCode = autoCode;
									pageRows.add(tradeListInfo);
								}
								// Rows are built on the worker thread and merged here on the main
								// thread. The type message is sent only after the merge, so the
								// handler cases always see the updated list.
								UiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										if (clearRows)
										{
											tradeInfoList.clear();
										}
										tradeInfoList.addAll(pageRows);
										WithdrawalListAdapter.tradeInfoList = tradeInfoList;
										withdrawalListAdapter.notifyDataSetChanged();
										Message msg=UiHandler.obtainMessage(type);
										msg.obj=tradeInfoList;
										msg.sendToTarget();
									}
								});
							}
					}else
					{
						UiHandler.sendEmptyMessage(type);
					}
					// Reached only when no exception is thrown; the general catch below also
					// clears the load-more flag.
					isLoadingMoreDada = false;
				}catch (ClientProtocolException e)
				{
					Log.e(TAG, "tradeListQuery(),ClientProtocolException e == " + e);
					map.put("pageNum", startPage);
					UiHandler.sendEmptyMessage(type);
				}catch (IOException e){
					Log.e(TAG, "tradeListQuery(),IOException e == " + e);
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					// The toast goes out before the type message, which still ends the pull view's
					// loading state.
					UiHandler.sendEmptyMessage(ToastShow);
					map.put("pageNum", startPage);
					UiHandler.sendEmptyMessage(type);
				}catch (Exception e) {
					Log.e(TAG, "tradeListQuery(),Exception e == " + e);
					map.put("pageNum", startPage);
					isLoadingMoreDada = false;
					UiHandler.sendEmptyMessage(type);
				}
			}
		}).start();
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult(), requestCode == " + requestCode);
		Log.e(TAG, "onActivityResult(), resultCode == " + resultCode);
		Log.e(TAG, "onActivityResult(), data == " + data);
		// Only a UPDATE_TRADE_LIST_VIEW result with RESULT_OK triggers a reload; other results are
		// only logged.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case UPDATE_TRADE_LIST_VIEW:
				Log.e(TAG, "onActivityResult(),case UPDATE_TRADE_LIST_VIEW:");
				isDidLoadDada = false;
				// Resetting pageNum to 0 and isDidLoadDada to false makes the query clear the list
				// and restart from page one.
				map.put("pageNum", "0");
				PosApplication.dialogToast(activity, "", "正在加载数据...");
				tradeListQuery(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);
				break;
			}
		}
	}
	@Override
	public void onMore() {
		Log.e(TAG, "onMore(),isDidLoadDada ==" + isDidLoadDada);
		Log.e(TAG, "onMore(),total == " + total);
		Log.e(TAG, "onMore(),tradeInfoList.size() ==" + tradeInfoList.size());
		// Fetches another page only after a load has finished and the server total exceeds the
		// rows held; otherwise the pull view is told there is no more data.
		if (isDidLoadDada && (total > tradeInfoList.size()))
		{
			isLoadingMoreDada = true;
			tradeListQuery(PosApplication.userName, PosApplication.password, map, WHAT_DID_MORE);
			Log.e(TAG, "onMore(),tradeListQuery();");
		}else{ //不加载数据
			Log.e(TAG, "onMore(),else { }");
			mPullDownView.notifyDidMore("无更多数据");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id)
	{
		// Taps on rows are only logged.
		Log.e(TAG, "onItemClick();");
	}
	
	@Override
	public void onRefresh() {
		// Only sleeps a background thread for two seconds; no request is made and the pull view is
		// not notified.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(2000);
				}catch (InterruptedException e){
					e.printStackTrace();
				}	
			}
		}).start();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (v.getId())
		{
		case R.id.query_text_id:
			switch (event.getAction())
			{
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
		}
		// Returning false leaves the event unconsumed, so onClick still fires for the same tap.
		return false;
	}

}
