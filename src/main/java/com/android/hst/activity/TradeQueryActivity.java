/*
 * Shows a paged list of the user's transactions: each page is fetched by a form-encoded POST on a
 * background thread and handed back to the UI thread through UiHandler. onCreate wires the views
 * and requests the first page when the shared list is empty. onMore asks for the next page while
 * the server's total exceeds the rows held. onActivityResult either rebuilds the filters from the
 * filter screen or reloads after the detail screen. The page cursor, filters, total and the list
 * itself are static, so they persist across activity instances and are shared with the adapter and
 * the detail screen.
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

import com.android.hst.adapter.TradeListAdapter;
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
 * 交易查询界面
 */
@SuppressLint("HandlerLeak")
public class TradeQueryActivity extends Activity implements View.OnClickListener, View.OnTouchListener,PullDownView.OnPullDownListener,
				AdapterView.OnItemClickListener{
	private static final String TAG = "TradeQueryActivity";
	/**
	 * Self reference used as the context for the adapter and the loading-dialog calls, including
	 * from the worker thread.
	 */
	private TradeQueryActivity tradeQueryActivity;
	private Context context;
	private Button backBtn;
	private TextView queryText;
	private TextView tradeRecord;
	public static String agentNo="";
	public static String realName="";
	public static String email="";
	public static String userName="";
	public static String phoneNo="";
	/**
	 * The parser overwrites this field and the scratch fields below on every row, so after a page
	 * they hold the last row's values.
	 */
	public static String respCode="";
	public static String tradeNo="";
	public static String tradeAmount = "";
	public static String tradeDate = "";
	public static String batchNo = "";
	public static String posNo = "";
	/**
	 * Static and not reset per row, so at the point where it is copied into each row, a row
	 * without "autoCode" gets the value read from an earlier row.
	 */
	public static String autoCode = "";
	public static String tradeType = "";
	/**
	 * The worker thread sets this just before sending ToastShow, and the handler reads it when it
	 * shows the toast.
	 */
	private static String ToastString = "";

	/**
	 * Page number reported by the server; set back to 1 when the server reports zero records.
	 */
	public static int pageNumber = 0;
	public static int pageSize = 10;//每页显示条数
	/**
	 * Ceiling of total / pageSize, e.g. total 25 with pageSize 10 gives 3; the page cursor never
	 * asks beyond it.
	 */
	public static int maxPageNum = 0;//最多页数
	/**
	 * Server-side record count; while it exceeds tradeInfoList.size(), more pages can be loaded.
	 */
	private static int total = 0;//消息总条数
	public static int selectIsSuccessedTag = 1;
	public static int selectIsSettleTag = 1;

	/**
	 * The constants below are message codes handled by UiHandler. WHAT_DID_LOAD_DATA and
	 * WHAT_DID_MORE also serve as the type passed to tradeListQuery, so a reply lands in the
	 * matching case, and a failure carries that type in arg1.
	 */
	private static final int no_transaction_records = 1;
	public static final int WHAT_DID_LOAD_DATA = 3;
	private static final int WHAT_DID_MORE = 4;
	/**
	 * True once any load has ended in the handler (rows shown, more rows shown, or no records);
	 * onMore refuses to fetch until it is set.
	 */
	private static boolean isDidLoadDada = false;
	/**
	 * Set by onMore before fetching; together with isDidLoadDada it decides whether a fetched page
	 * is appended or replaces the list.
	 */
	public static boolean isLoadingMoreDada = false;
	/**
	 * Request codes for the filter screen and the detail screen, matched in onActivityResult.
	 */
	private static final int SELECT_TYPE_QUERY = 11;
	private static final int UPDATE_TRADE_LIST_VIEW = 12;
	public static final int ToastShow = 5;
	private static final int WHAT_LOAD_FAILED = 6;
	private PullDownView mPullDownView;
	private ListView tradeListView;
	private TradeListAdapter tradeListAdapter;
	/**
	 * One list object shared by reference: the handler assigns it to
	 * TradeListAdapter.tradeInfoList and the worker to TransactionDetailsActivity.tradeInfoList,
	 * so clearing any of them clears the same rows.
	 */
	public static ArrayList<PosApplication.TradeListInfo> tradeInfoList = new ArrayList<PosApplication.TradeListInfo>();
	/**
	 * Holds the active filters plus "pageNum", the page cursor; "0" or no entry means the next
	 * request starts again at page 1.
	 */
	public static Map<String, String> map = new HashMap<String, String>();
	//交易查询的查询条件-----------------------------------
	public static final String cardNoKey = "cardNo";//卡号
	public static final String isSucceedKey = "isSucceed";//交易状态
	public static final String isSettleKey = "isSettle";//是否结算
	public static final String tradeTypeKey = "transType";//交易类型
	public static final String tradeStartTimeKey = "transTimeStart";//开始日期
	public static final String tradeEndTimeKey = "transTimeEnd";//结束日期
	public static final String tradeNoKey = "tradeNo";//流水号
	public static final String relNoKey = "relNo";
	public static String cardNo = "";
	public static String isSucceedValue = "";
	public static String isSettle = "";
	public static String tradeStartTime = "";
	public static String tradeEndTime = "";



	/**
	 * Receives every result from the worker thread, so all view changes happen on the UI thread.
	 */
	private Handler UiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_query_layout);
		tradeQueryActivity = this;
		context = this;

		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		queryText = (TextView)findViewById(R.id.query_text_id);
		queryText.setOnClickListener(this);
		queryText.setOnTouchListener(this);
		tradeRecord = (TextView)findViewById(R.id.trade_record_id);
		tradeRecord.setOnClickListener(this);

		// For foreign pay the filter entry is hidden, so only the unfiltered list is reachable.
		if(PosApplication.isForeignPay){
			queryText.setVisibility(View.INVISIBLE);
		}

		//下拉刷新
		mPullDownView = (PullDownView)findViewById(R.id.pull_down_listview);
		mPullDownView.setOnPullDownListener(this);
		tradeListView = mPullDownView.getListView();
		tradeListAdapter = new TradeListAdapter(tradeQueryActivity);
		tradeListView.setAdapter(tradeListAdapter);
		tradeListView.setOnItemClickListener(this);
		mPullDownView.enableAutoFetchMore(true, 1);


		// The map is static, so filters from an earlier visit are dropped here. A list that still
		// holds rows is shown as it is, without a new request.
		map.clear();
		if (tradeInfoList.size() == 0) {
			isDidLoadDada  = false;
			// Page "0" makes the worker request page 1 and store "1" as the cursor.
			map.put("pageNum", "0");
			tradeListQuery(PosApplication.userName,PosApplication.password,map,WHAT_DID_LOAD_DATA);
		}else if (tradeInfoList.size() > 0) {

		mPullDownView.notifyDidLoad();
		}
		UiHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Hides the list and shows the no-record text, and marks loading as finished so
				// onMore can run its check.
				case no_transaction_records:
					mPullDownView.setVisibility(View.INVISIBLE);
					tradeRecord.setVisibility(View.VISIBLE);
					tradeRecord.setText(R.string.no_transaction_record);

					mPullDownView.notifyDidLoad();
					isLoadingMoreDada = false;
					isDidLoadDada = true;
					break;
				case WHAT_DID_MORE:
					Log.e(TAG, "case WHAT_DID_MORE: tradeInfoList.size() == " + tradeInfoList.size());
					Log.e(TAG, "case WHAT_DID_MORE: total == " + total);
					TradeListAdapter.tradeInfoList = tradeInfoList; //把总的数据放到前台
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					tradeListAdapter.notifyDataSetChanged();
					String message;
					// Example: total 25 with 20 rows held shows the load-more text; with 25 rows
					// held it shows the no-more text.
					if (total > tradeInfoList.size()) {//判断是否还有数据可以加载更多
				          message = getResources().getString(R.string.load_more);
					}else{
				          message = "无更多数据";

					}
					Log.e(TAG, "case WHAT_DID_MORE: message == " + message);
					mPullDownView.notifyDidMore(message);

					isDidLoadDada = true;
					isLoadingMoreDada = false;
					break;
				case WHAT_DID_LOAD_DATA:
					isLoadingMoreDada = false;
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					// By the time this runs, the runnable posted before this message has already
					// refilled tradeInfoList.
					TradeListAdapter.tradeInfoList=tradeInfoList;
					tradeListView.setAdapter(tradeListAdapter);
					tradeListAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();

					isDidLoadDada = true;
					PosApplication.dialogToastDismiss(tradeQueryActivity);
					break;
				case ToastShow:
					Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
					break;
				// arg1 is the type of the failed request, so only the part of the pull-down view
				// that was loading is reset.
				case WHAT_LOAD_FAILED:
					tradeListAdapter.notifyDataSetChanged();
					if (msg.arg1 == WHAT_DID_MORE) {
						mPullDownView.notifyDidMore(getResources().getString(R.string.load_more));
					} else {
						mPullDownView.notifyDidLoad();
					}
					isLoadingMoreDada = false;
					PosApplication.dialogToastDismiss(tradeQueryActivity);
					break;
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume()");
		// Resets the append flag on return to this screen, so the next non-onMore fetch replaces
		// the list.
		isLoadingMoreDada =false;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	@Override
	public void onClick(View v) {
		// Clicks on tradeRecord match no case and are ignored.
		switch(v.getId()){
		case R.id.back_btn_id:
			finish();
			break;
		case R.id.query_text_id:
			Intent intent = new Intent(this,TradeTypeListActivity.class);
			// The chosen filters come back through onActivityResult under SELECT_TYPE_QUERY.
			startActivityForResult(intent, SELECT_TYPE_QUERY);
				break;

		}
	}

	/**
	 * Returns true at once; the request, parsing and list update run on a new thread, and the
	 * outcome arrives later as a message of the given type or as WHAT_LOAD_FAILED. The credentials
	 * sent are read from PosApplication.
	 */
	public boolean tradeListQuery(String account,String pw,final Map<String, String> queryTypeMap,final int type){
		String uri ="https://payment.example/mpos/api/transmgr/queryTransList";
		final HttpPost httpPost = new HttpPost(uri);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					pageSize = 10;//每页显示条数

			    List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
				nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
				nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
				nvps.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
				nvps.add(new BasicNameValuePair("merNo",PosApplication.merNo));
				if(PosApplication.isForeignPay){
					nvps.add(new BasicNameValuePair("channleType","forpay"));
				}

				Log.i(TAG, "tradeListQuery(),queryTypeMap.get(pageNum) == " + queryTypeMap.get("pageNum"));
				// Callers here always pass the static map, so queryTypeMap and map are one object.
				// Example: stored "2" with maxPageNum 3 requests page 3 and stores "3"; stored "3"
				// requests page 3 again without advancing.
				if (queryTypeMap.get("pageNum") != null&&!"0".equals(queryTypeMap.get("pageNum"))) {//获取数据页数增加
					int pageNum = Integer.parseInt(map.get("pageNum"));
					if (pageNum >= maxPageNum) {
						nvps.add(new BasicNameValuePair("pageNum", String.valueOf(maxPageNum)));
					}else {
						pageNum++;
						map.put("pageNum", String.valueOf(pageNum));
						nvps.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
					}
					Log.i(TAG, "tradeListQuery(),else{ pageNum == " + pageNum);
				}else {
					nvps.add(new BasicNameValuePair("pageNum", "1"));//获取数据默认第一页
					map.put("pageNum", "1");//获取数据默认第一页
					Log.i(TAG, "tradeListQuery(),nvps.add(new BasicNameValuePair(pageNum, 1));");
				}

				// Each filter is sent only when it is present in the map; absent keys add no
				// parameter.
				if (queryTypeMap.get(isSucceedKey) != null) {
						Log.i(TAG, "tradeListQuery(),queryTypeMap.get(isSucceedKey)2 == " + queryTypeMap.get(isSucceedKey));
					nvps.add(new BasicNameValuePair(isSucceedKey, queryTypeMap.get(isSucceedKey)));
				}
				if (queryTypeMap.get(isSettleKey) != null) {
					Log.i(TAG, "tradeListQuery(),queryTypeMap.get(isSettleKey)2 == " + queryTypeMap.get(isSettleKey));
					nvps.add(new BasicNameValuePair(isSettleKey, queryTypeMap.get(isSettleKey)));
				}
				if (queryTypeMap.get(cardNoKey) != null) {
					nvps.add(new BasicNameValuePair(cardNoKey, queryTypeMap.get(cardNoKey)));
				}
				if (queryTypeMap.get(tradeTypeKey) != null) {
					nvps.add(new BasicNameValuePair(tradeTypeKey, queryTypeMap.get(tradeTypeKey)));
					Log.e(TAG, "tradeListQuery(),queryTypeMap.get(tradeTypeKey) == " + queryTypeMap.get(tradeTypeKey));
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
				Log.i(TAG, "tradeListQuery(),code == " + code);
					// For any status other than 200, the list is left as it was and the UI is told
					// that the load has ended.
					if (code == 200) {
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(receivedData);
						//交易查询获取总条数
						if (!jsonObj.isNull("total")) {
							total = jsonObj.getInt("total");//获取消息总条数
							Log.i(TAG, "tradeListQuery(),jsonObj.getInt(total) == " + total);
						}
						if (!jsonObj.isNull("pageNum")) {
							pageNumber = jsonObj.getInt("pageNum");//获取当前页数
							Log.i(TAG, "tradeListQuery(),jsonObj.getInt(pageNum) == " + pageNumber);
						}
						Log.e(TAG, "tradeListQuery(),total == " + total);
						// With zero records, the no-records message is sent and the cursor is
						// stored as "1".
						if (total == 0) {
							UiHandler.sendEmptyMessage(no_transaction_records);
							pageNumber = 1;
							map.put("pageNum", String.valueOf(pageNumber));
							PosApplication.dialogToastDismiss(tradeQueryActivity);
						}else if (total > 0)
					{
						// Captured before parsing. A first load or a filter change (isDidLoadDada
						// false) replaces the list, while an onMore fetch after a finished load
						// (both flags true) appends to it.
						final boolean clearList = !isLoadingMoreDada || !isDidLoadDada;
						final ArrayList<PosApplication.TradeListInfo> pageList = new ArrayList<PosApplication.TradeListInfo>();
						if(total % pageSize == 0){
							maxPageNum = total / pageSize;
						}else {
							maxPageNum = total / pageSize + 1;
						}
						// getJSONArray and the getString calls without an isNull guard throw when
						// the key is missing; the outer catch then reports WHAT_LOAD_FAILED and
						// the whole page is discarded.
						JSONArray tradeList = jsonObj.getJSONArray("transList");
						for(int i = 0;i < tradeList.length();i ++ ){
						PosApplication.TradeListInfo tradeListInfo = new PosApplication.TradeListInfo();
						JSONObject dataValue = tradeList.getJSONObject(i);
						respCode = jsonObj.getString("respCode");
						tradeListInfo.tradeStatus = dataValue.getString("respCode");
						if(!dataValue.isNull("terName")){
						tradeListInfo.merName = dataValue.getString("terName");//商家名称
						}
						if(!dataValue.isNull("merNo")){
						tradeListInfo.merNo = dataValue.getString("merNo");//商家号
						}
						if(!dataValue.isNull("terNo")){
						tradeListInfo.terNo = dataValue.getString("terNo");//终端号
						}
						if(!dataValue.isNull("transTypeName")){
						tradeListInfo.tradeTypeName = dataValue.getString("transTypeName");//交易名称
						}
						if(!dataValue.isNull("transType")){
						tradeListInfo.tradeType = dataValue.getString("transType");//交易类型
						}
						if(!dataValue.isNull("cardType")){
							tradeListInfo.cardType = dataValue.getString("cardType");
						}
						if(!dataValue.isNull("cardNo")){
							String cardNumber = dataValue.getString("cardNo");
							if (cardNumber != null&&!"".equals(cardNumber)) {
								// Masks all but the edges, e.g. "6222021234567890" becomes "6222
								// 02** ***** 7890"; numbers shorter than six characters are kept
								// unmasked.
								if(cardNumber.length()>=6){
									cardNumber = cardNumber.substring(0,4) + " "
									+cardNumber.substring(4,6)
									+"** ***** "+cardNumber.substring(cardNumber.length()-4, cardNumber.length());
								}
								tradeListInfo.cardNo = cardNumber;//卡号
							}else {
								tradeListInfo.cardNo = "";//卡号
							}
						}else {
							tradeListInfo.cardNo = "";//卡号
						}
						if(!dataValue.isNull("cardName")){
						tradeListInfo.cardName = dataValue.getString("cardName");
						}
						if(!dataValue.isNull("bankName")){
						tradeListInfo.bankName = dataValue.getString("bankName");//发卡银行
						}
						if(!dataValue.isNull("tradeNo")){
						tradeListInfo.tradeNo = dataValue.getString("tradeNo");//流水号
							tradeNo = dataValue.getString("tradeNo");//流水号
						}
						if(!dataValue.isNull("relNo")){
							tradeListInfo.relNo = dataValue.getString("relNo");
						}
						if(!dataValue.isNull("transAmount")){
						tradeAmount = dataValue.getString("transAmount");//交易金额
							DecimalFormat df = new DecimalFormat("0.00");
							// Always two decimals: "12.5" becomes "12.50". A value that is not a
							// number throws, the outer catch takes it, and the page is dropped.
							tradeAmount = df.format(Double.valueOf(tradeAmount)).toString();
						tradeListInfo.tradeAmount = tradeAmount;//交易金额
						}
						if(!dataValue.isNull("transDate")){
						tradeDate = dataValue.getString("transDate");//交易时间
						// Drops the last two characters; a value shorter than two characters
						// throws and the page is lost.
						tradeDate = tradeDate.substring(0,tradeDate.length()-2);
						tradeListInfo.tradeDate = tradeDate;//交易时间
						}
						if(!dataValue.isNull("batchNo")){
							tradeListInfo.batchNo = dataValue.getString("batchNo");
						}
						if(!dataValue.isNull("posNo")){
							tradeListInfo.posNo = dataValue.getString("posNo");
						}
						if(!dataValue.isNull("isCanVoid")){
							tradeListInfo.isCanVoid = dataValue.getString("isCanVoid");
						}
						if(!dataValue.isNull("autoCode")){
							autoCode = dataValue.getString("autoCode");
						}
						// When both keys are present, "merchantNo" replaces the merNo value read
						// from "merNo" earlier in the row.
						if(!dataValue.isNull("merchantNo")){
							tradeListInfo.merNo = dataValue.getString("merchantNo");
							Log.e(TAG, "tradeListQuery(),tradeListInfo.merNo == " + tradeListInfo.merNo);
						}
						if(!dataValue.isNull("bankTerNo")){
							tradeListInfo.bankTerNo = dataValue.getString("bankTerNo");
							Log.e(TAG, "tradeListQuery(),tradeListInfo.bankTerNo == " + tradeListInfo.bankTerNo);
						}
						if(!dataValue.isNull("bankRefNo")){
							tradeListInfo.bankRefNo= dataValue.getString("bankRefNo");
							Log.e(TAG, "tradeListQuery(),tradeListInfo.bankRefNo == " + tradeListInfo.bankRefNo);
						}
						if(!dataValue.isNull("bankPosNo")){
							tradeListInfo.bankPosNo = dataValue.getString("bankPosNo");
							Log.e(TAG, "tradeListQuery(),tradeListInfo.bankPosNo == " + tradeListInfo.bankPosNo);
						}

						if(!dataValue.isNull("bankBatchNo")){
							tradeListInfo.bankBatchNo = dataValue.getString("bankBatchNo");
							Log.e(TAG, "tradeListQuery(),tradeListInfo.bankBatchNo == " + tradeListInfo.bankBatchNo);
						}
						tradeListInfo.autoCode = autoCode;//授权码

						pageList.add(tradeListInfo);
					}
						// The list is changed only on the UI thread. Because this runnable is
						// queued before the message below, the handler case sees the updated list.
						UiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (clearList) {
									tradeInfoList.clear();
								}
								tradeInfoList.addAll(pageList);
								tradeListAdapter.notifyDataSetChanged();
								TransactionDetailsActivity.tradeInfoList = tradeInfoList;
							}
						});
				Message msg = UiHandler.obtainMessage(type);
				msg.obj = tradeInfoList;
				msg.sendToTarget();
					}
					} else {
						// Any HTTP status other than 200 becomes a load failure carrying the
						// request type.
						UiHandler.obtainMessage(WHAT_LOAD_FAILED, type, 0).sendToTarget();
					}
					// Reached only after the reply has been handled; the failure paths below leave
					// this flag to the WHAT_LOAD_FAILED case.
					isLoadingMoreDada = false;
				} catch (ClientProtocolException e) {
					Log.e(TAG, "tradeListQuery(),ClientProtocolException e == " + e);
					UiHandler.obtainMessage(WHAT_LOAD_FAILED, type, 0).sendToTarget();
				} catch (IOException e) {
					Log.e(TAG, "tradeListQuery(),IOException e == " + e);
					// For network errors, a toast is shown in addition to the failure handling.
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(ToastShow);
					UiHandler.obtainMessage(WHAT_LOAD_FAILED, type, 0).sendToTarget();
				} catch (Exception e) {
					Log.e(TAG, "tradeListQuery(),Exception e == " + e);
					UiHandler.obtainMessage(WHAT_LOAD_FAILED, type, 0).sendToTarget();
				}
			}
		}).start();
		return true;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult(), requestCode == " + requestCode);
		Log.e(TAG, "onActivityResult(), resultCode == " + resultCode);
		Log.e(TAG, "onActivityResult(), data == " + data);
		// -1 is Activity.RESULT_OK; cancelled results from either screen change nothing.
		if(resultCode == -1){
			switch (requestCode) {
			case SELECT_TYPE_QUERY:
				Log.e(TAG, "onActivityResult(),case SELECT_TYPE_QUERY:");
				// getExtras() is used without a null check, so this case expects the filter screen
				// to always attach extras.
				cardNo = data.getExtras().getString("cardNo");
				String isSucceedValue = data.getExtras().getString("isSucceed");
				String isSettle = data.getExtras().getString("isSettle");
				String tradeType = data.getExtras().getString("transType");
				String tradeStartTime = data.getExtras().getString("transTimeStart");
				String tradeEndTime = data.getExtras().getString("transTimeEnd");
				String tradeNo = data.getExtras().getString("tradeNo");
				String relNo = data.getExtras().getString("relNo");

				// Filters missing from the result keep their earlier map values, except isSucceed,
				// which is removed when missing. The cursor restarts at page 1.
				map.put("pageNum", "0");
				Log.e(TAG, "onActivityResult(),case SELECT_TYPE_QUERY: tradeType == " + tradeType);
				Log.e(TAG, "onActivityResult(),case SELECT_TYPE_QUERY: tradeNo == " + tradeNo);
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
				}else {
					map.remove(isSucceedKey);
				}
				if (isSettle != null) {
					map.put(isSettleKey, isSettle);
				}
				// Clears the shared rows through every alias before the new query, so old rows do
				// not flash while loading.
				if (tradeInfoList != null) {
					tradeInfoList.clear();
				}
				if (TransactionDetailsActivity.tradeInfoList != null) {
					TransactionDetailsActivity.tradeInfoList.clear();
				}
				if (TradeListAdapter.tradeInfoList != null) {
					TradeListAdapter.tradeInfoList.clear();
				}
				isDidLoadDada = false;
				PosApplication.dialogToast(tradeQueryActivity, "", "正在加载数据...");
		        tradeListQuery(PosApplication.userName,PosApplication.password,map,WHAT_DID_LOAD_DATA);
				break;
			// Returning from the detail screen reloads page 1 with the current filters;
			// isDidLoadDada is false, so the reply replaces the list.
			case UPDATE_TRADE_LIST_VIEW:
				Log.e(TAG, "onActivityResult(),case UPDATE_TRADE_LIST_VIEW:");
				isDidLoadDada = false;
				map.put("pageNum", "0");
				PosApplication.dialogToast(tradeQueryActivity, "", "正在加载数据...");
				tradeListQuery(PosApplication.userName,PosApplication.password,map,WHAT_DID_LOAD_DATA);
				break;
			default:
				break;
			}
		}
	}

	//加载更多
	@Override
    public void onMore() {
		Log.e(TAG, "onMore(),isDidLoadDada ==" + isDidLoadDada);
		Log.e(TAG, "onMore(),total == " + total);
		Log.e(TAG, "onMore(),tradeInfoList.size() ==" + tradeInfoList.size());
		// Fetches only after a finished load and while the server has more rows than are held,
		// e.g. total 25 with 10 rows held.
		if (isDidLoadDada && total > tradeInfoList.size()) {
			isLoadingMoreDada = true;
			tradeListQuery(PosApplication.userName,PosApplication.password,map,WHAT_DID_MORE);
			Log.e(TAG, "onMore(),tradeListQuery();");
		}else {
			Log.e(TAG, "onMore(),else { }");
			mPullDownView.notifyDidMore("无更多数据");
		}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.e(TAG, "onItemClick();");
		Intent intent = new Intent(context, TransactionDetailsActivity.class);
		// The position indexes the same shared list that the worker assigns to
		// TransactionDetailsActivity.tradeInfoList.
		intent.putExtra("item", position);
		startActivityForResult(intent, UPDATE_TRADE_LIST_VIEW);
	}

	//下拉刷新
	@Override
	public void onRefresh() {
		// Only sleeps two seconds on a background thread; neither the list nor the pull-down view
		// is touched.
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
		// Returning false leaves the event unconsumed, so the click still reaches onClick.
		return false;
	}

}
