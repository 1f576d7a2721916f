/*
 * Lists server notices page by page in a pull-down list view. onCreate sets up the list and a UI
 * handler, and fetches page 1 only when the static messageList is empty. messageListQuery posts
 * form fields from a worker thread, parses the JSON total, pageNum and noticeList into PosMessage
 * objects, and sends the resulting list to UiHandler under the caller's message code. The handler
 * then installs that list in this class, MessageDetailsActivity and MessageListAdapter, and tells
 * the pull-down view that loading has finished. The static map carries the current page number
 * between requests, and the two load flags decide whether onMore may fetch and whether a new page
 * is appended to the old one.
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

import com.android.hst.adapter.MessageListAdapter;
import com.android.hst.view.PullDownView;
import com.android.yishua.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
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
public class MessageQueryActivity extends Activity implements View.OnClickListener, View.OnTouchListener, PullDownView.OnPullDownListener, AdapterView.OnItemClickListener{
	 
	private static final String TAG = "MessageQueryActivity";
	private Context context;
	public static String agentNo = "";
    public static String realName = "";
    public static String email = "";
    public static String userName = "";
    public static String phoneNo = "";
    public static String respCode = "";
	private ListView messageListView;
	private Button backBtn;
	private TextView titleText;
	private TextView queryText;
	private TextView tradeRecord;
	public static int selectIsSuccessedTag = 1;
	public static int selectIsSettleTag = 1;
	private static String ToastString = "";
	private static int total = 0;
	/**
	 * pageNumber echoes the server's pageNum. pageSize is reset to 10 on each request. maxPageNum
	 * is total divided by pageSize, rounded up.
	 */
	public static int pageNumber = 0;
	public static int pageSize = 10;
	public static int maxPageNum = 0;
	private static final int no_transaction_records = 1;
	private static final int WHAT_DID_MORE = 3;
	public static final int WHAT_DID_LOAD_DATA = 2;
	public static final int ToastShow = 4;
	private static final int SELECT_TYPE_QUERY = 11;
	private static final int UPDATE_TRADE_LIST_VIEW = 12;
	/**
	 * isDidLoadDada turns true once any response has reached the UI. isLoadingMoreDada is set by
	 * onMore; when both are true, the next parsed page is appended to the current list.
	 */
	private static boolean isDidLoadDada = false;
	public static boolean isLoadingMoreDada = false;
	/**
	 * Static, so it survives a new instance; onCreate skips the network fetch while it is
	 * non-empty.
	 */
	public static ArrayList<PosApplication.PosMessage> messageList = new ArrayList<PosApplication.PosMessage>();
	/**
	 * Holds only "pageNum" here. The worker thread both reads and writes it, and onMore passes
	 * this same object back in.
	 */
	public static Map<String, String> map = new HashMap<String, String>();
	public static final String tradeNoKey = "tradeNo";
	public static final String relNoKey = "relNo";
	public static final String tradeTypeKey = "transType";
	public static final String tradeStartTimeKey = "transTimeStart";
	public static final String tradeEndTimeKey = "transTimeEnd";
	public static final String cardNoKey = "cardNo";
	public static final String isSucceedKey = "isSucceed";
	public static final String isSettleKey = "isSettle";
	public static String cardNo = "";
	public static String isSucceedValue = "";
	public static String isSettle = "";
	public static String tradeStartTime = "";
	public static String tradeEndTime = "";
	private MessageListAdapter messageListAdapter;
	private PullDownView mPullDownView;
	private SimpleDateFormat simpleDateFormat;
	private MessageQueryActivity activity;
	private Handler UiHandler;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.trade_query_layout);
         activity = this;
         context = this;
         simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         backBtn = (Button)findViewById(R.id.back_btn_id);
         backBtn.setOnClickListener(this);
         titleText = (TextView)findViewById(R.id.title_id);
         titleText.setText("消息列表");
         queryText = (TextView)findViewById(R.id.query_text_id);
         queryText.setVisibility(View.GONE);
         tradeRecord = (TextView)findViewById(R.id.trade_record_id);
         tradeRecord.setOnClickListener(this);
         // INVISIBLE, unlike the GONE set above, keeps the view's layout space in foreign-pay
         // mode.
         if (PosApplication.isForeignPay) {
         	queryText.setVisibility(View.INVISIBLE);
         }
         
         mPullDownView = (PullDownView)findViewById(R.id.pull_down_listview);
         mPullDownView.setOnPullDownListener(this);
         messageListView = mPullDownView.getListView();
         messageListAdapter = new MessageListAdapter(activity);
         messageListView.setAdapter(messageListAdapter);
         
         messageListView.setOnItemClickListener(this);
         mPullDownView.enableAutoFetchMore(true, 1);
         
        UiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
            	// An empty result hides the list, shows the no-record text, and ends the refresh.
            	// isDidLoadDada is set even here, so a later onMore can still run.
            	case no_transaction_records:
            		mPullDownView.setVisibility(View.INVISIBLE);
            		tradeRecord.setVisibility(View.VISIBLE);
            		tradeRecord.setText(R.string.no_transaction_record);
            		mPullDownView.notifyDidLoad();
            		isLoadingMoreDada = false;
					isDidLoadDada = true;
					break;
            	case WHAT_DID_LOAD_DATA:
            		// The same list object is shared with the detail screen and the adapter, so a
            		// clicked row position indexes the message it shows.
            		messageList = (ArrayList<PosApplication.PosMessage>) msg.obj;
            		MessageDetailsActivity.messageList = messageList;
            		isLoadingMoreDada = false;
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					MessageListAdapter.messageList = messageList;
					// Setting the adapter again after replacing its static list makes the view
					// rebuild from the new data.
					messageListView.setAdapter(messageListAdapter);
					messageListAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidLoad();
					isDidLoadDada = true;
					PosApplication.dialogToastDismiss(activity);
            		break;
            	case WHAT_DID_MORE:
            		// In this branch the list already holds the earlier items followed by the new
            		// page, because the worker appended to the old list while isLoadingMoreDada
            		// was true.
            		messageList = (ArrayList<PosApplication.PosMessage>) msg.obj;
            		MessageDetailsActivity.messageList = messageList;
            		
            		Log.e(TAG, "case WHAT_DID_MORE: messageList.size() == "+messageList.size());
            		Log.e(TAG, "case WHAT_DID_MORE: total == "+total);
            		MessageListAdapter.messageList = messageList;
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					messageListAdapter.notifyDataSetChanged();
					String dataSize;
					// The footer label depends on whether items remain. With total 25 and 20
					// loaded it shows the load-more text; with 25 loaded it shows the fixed
					// end-of-list text.
					if (total > messageList.size()) {
						dataSize = getResources().getString(R.string.load_more);
					} else {
						dataSize = "无更多数据";
					}
					mPullDownView.notifyDidMore(dataSize);
					isDidLoadDada = true;
					isLoadingMoreDada = false;
            		break;
            	case ToastShow:
            		Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
            		break;
                }
            }
        };
        
         // A "pageNum" of "0" makes messageListQuery request page 1 and store "1". A cached list
         // instead just closes the pull-down's loading state.
         map.clear();
         if (messageList.size() == 0 ) {
        	 isDidLoadDada = false;
        	 map.put("pageNum", "0");
        	 messageListQuery(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);
    	} else {
    		mPullDownView.notifyDidLoad();
    	}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume()");
		// Clears any half-finished load-more state when the screen returns, so onMore can start a
		// new request.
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
	     }
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		   // Greys the query text while pressed and restores white on release or cancel. The
		   // ACTION_UP case falls through to default. Returning false lets the touch continue to
		   // other handlers.
		   switch (v.getId()) {
		   case R.id.query_text_id:
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	queryText.setTextColor(getResources().getColor(R.color.gray));
				break;
				
            case MotionEvent.ACTION_CANCEL:
            	queryText.setTextColor(getResources().getColor(R.color.white));
				break;
				
            case MotionEvent.ACTION_UP:
            	queryText.setTextColor(getResources().getColor(R.color.white));
				break;
				}
            default:
	     }
		return false;
	}
	
	/**
	 * Returns true at once; the result arrives later through UiHandler under the code given as
	 * type. The account and pw arguments are not read; the form fields come from PosApplication.
	 */
	protected boolean messageListQuery(final String account,final String pw,final Map<String, String> queryTypeMap,final  int type) {
		final String uri = "https://payment.example/mpos/api/notice/getNoticeInfoList";
		final HttpPost httpPost = new HttpPost(uri);
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				try {
					pageSize = 10;
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));

					// Foreign-pay mode adds one more form field to the request.
					if(PosApplication.isForeignPay) {
						nvps.add(new BasicNameValuePair("channleType", "forpay"));
					}
					Log.i(TAG, "messageListQuery(),queryTypeMap.get(pageNum) == "+queryTypeMap.get("pageNum"));
					
					// "0" or no page means a fresh load from page 1; otherwise advance to the next page
					if (queryTypeMap.get("pageNum") == null || "0".equals(queryTypeMap.get("pageNum"))) {
						
						nvps.add(new BasicNameValuePair("pageNum", "1"));
						map.put("pageNum", "1");
						Log.i(TAG, "messageListQuery(),nvps.add(new BasicNameValuePair(pageNum, 1));");

					} else {
						
						// Reads the static map, which onMore passes in as queryTypeMap. For
						// example, with map "2" and maxPageNum 3, page 3 is requested and "3" is
						// stored; with map "3", page 3 is requested again without advancing.
						int pageNum = Integer.parseInt(map.get("pageNum")); 
						if (pageNum >= MessageQueryActivity.maxPageNum) {
							nvps.add(new BasicNameValuePair("pageNum", String.valueOf(maxPageNum)));
						} else {
							pageNum += 1;
							map.put("pageNum", String.valueOf(pageNum));
							nvps.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
						}
						Log.i(TAG, "messageListQuery(),else { pageNum == "+pageNum);
					}
					       
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					
					// The blocking network call runs on this worker thread, not the UI thread.
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.i(TAG, "messageListQuery(),code == "+code);
					
					if (code == 200) {
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						Log.e(TAG, "messageListQuery(), receivedData == "+receivedData);
						JSONObject jsonObj = new JSONObject(receivedData);
						// A missing or null field leaves total and pageNumber at their previous
						// values.
						if (!jsonObj.isNull("total")){
							total = jsonObj.getInt("total");
							Log.i(TAG, "messageListQuery(),jsonObj.getInt(total) == "+total);
						}
						if (!jsonObj.isNull("pageNum")){
							pageNumber = jsonObj.getInt("pageNum");
							Log.i(TAG, "messageListQuery(),jsonObj.getInt(pageNum) == "+pageNumber);
						}
						Log.e(TAG, "messageListQuery(),total == "+total);
						// With zero notices the handler shows the empty state, and the page
						// counter returns to 1 so the next fresh load starts from the beginning.
						if (total == 0) {
							UiHandler.sendEmptyMessage(no_transaction_records);
							pageNumber = 1;
				        	map.put("pageNum", "1");
				        	PosApplication.dialogToastDismiss(activity);
						} else if(total > 0) {
							
							// The page is built in a new list that the UI thread then shows.
							final ArrayList<PosApplication.PosMessage> newList = new ArrayList<PosApplication.PosMessage>();
							// The list is read once at the start. It is copied only for a
							// load-more that follows a completed load; otherwise newList holds
							// just this page.
							final ArrayList<PosApplication.PosMessage> oldList = messageList;
							if (oldList != null) {
								if (isLoadingMoreDada && isDidLoadDada) {
									newList.addAll(oldList);
								}
							}
							
							// This rounds up. For example, total 25 with pageSize 10 gives 3
							// pages, and total 20 gives 2.
							if (total % pageSize == 0) {
								maxPageNum = total/pageSize;
							} else {
								maxPageNum = total/pageSize+1;
							}
							
							JSONArray noticeList = jsonObj.getJSONArray("noticeList");
							for ( int i=0; i < noticeList.length(); i++) {
								PosApplication.PosMessage message = new PosApplication.PosMessage();
								JSONObject dataValue = noticeList.getJSONObject(i);
								if (!dataValue.isNull("respCode")){
									// respCode is a single static field, so after the loop it
									// holds the value from the last notice that carried one.
									respCode = dataValue.getString("respCode");
									Log.e(TAG, "messageListQuery(),respCode == "+respCode);
								}
								if (!dataValue.isNull("content")){
								    message.content = dataValue.getString("content");
									Log.e(TAG, "messageListQuery(),message.content == "+message.content);
								}
								if (!dataValue.isNull("startTimeS")){
								    message.startTime = dataValue.getString("startTimeS");
									Log.e(TAG, "messageListQuery(),message.startTime == "+message.startTime);
								}
								if (!dataValue.isNull("endTimeS")){
									message.endTime = dataValue.getString("endTimeS");
									Log.e(TAG, "messageListQuery(),message.endTime == "+message.endTime);
								}
								if (!dataValue.isNull("title")){
									message.title = dataValue.getString("title");
									Log.e(TAG, "messageListQuery(),message.title == "+message.title);
								}
								if (!dataValue.isNull("enabled")){
									message.enabled = dataValue.getString("enabled");
									Log.e(TAG, "messageListQuery(),message.enabled == "+message.enabled);
								}
								if (!dataValue.isNull("createDateS")){
									message.createDate = dataValue.getString("createDateS");
									Log.e(TAG, "messageListQuery(),message.createDate == "+message.createDate);
								}
								newList.add(message);
							}
							
					        // The same parsing serves both the first load and load-more, because
					        // the message code comes from the caller.
					        Message msg = UiHandler.obtainMessage(type);
					        msg.obj = newList;
							msg.sendToTarget();
						}
					}
					// Reached after a 200 or any other status code, but skipped when an exception
					// is thrown.
					isLoadingMoreDada = false;
				} catch (ClientProtocolException e) {
					Log.e(TAG, "messageListQuery(),ClientProtocolException e == "+e);
				} catch (IOException e) {
					Log.e(TAG, "messageListQuery(),IOException e == "+e);
					// Only network I/O errors reach the user, as a toast through the handler; the
					// other exception types are only logged.
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.sendEmptyMessage(ToastShow);
				} catch (Exception e) {
					Log.e(TAG, "messageListQuery(),Exception e == "+e);
				};
			};
		}).start();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    Log.e(TAG, "onActivityResult(), requestCode == "+requestCode);
	    Log.e(TAG, "onActivityResult(), resultCode == "+resultCode);
	    Log.e(TAG, "onActivityResult(), data == "+data);
	    // Cancelled or failed results return here before the requestCode switch.
	    if (resultCode != RESULT_OK) {
	        return;
	    }

	    switch (requestCode) {
	    case UPDATE_TRADE_LIST_VIEW:
	    	Log.e(TAG, "onActivityResult(),case UPDATE_TRADE_LIST_VIEW:");
	    	break;
	    }
	}
	
	@Override
	public void onMore() {
		Log.e(TAG, "onMore(),isDidLoadDada =="+isDidLoadDada);
		Log.e(TAG, "onMore(),total == "+total);
		Log.e(TAG, "onMore(),tradeInfoList.size() =="+messageList.size());
		// A fetch happens only after a load has finished and more items exist on the server. For
		// example, total 25 with 10 loaded requests the next page; otherwise the footer shows the
		// end-of-list text.
		if (isDidLoadDada && (total > messageList.size())) {
			isLoadingMoreDada = true;
			messageListQuery(PosApplication.userName, PosApplication.password, map, WHAT_DID_MORE);
			Log.e(TAG, "onMore(),messageListQuery();");
		} else {
			Log.e(TAG, "onMore(),else { }");
			mPullDownView.notifyDidMore("无更多数据");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		Log.e(TAG, "onItemClick();");
		Intent intent = new Intent(context, MessageDetailsActivity.class);
		// The row position is passed on as the index into the shared messageList that
		// MessageDetailsActivity reads.
		intent.putExtra("item", position);
		startActivityForResult(intent, UPDATE_TRADE_LIST_VIEW);
	}

	@Override
	public void onRefresh() {
			// Refresh only sleeps two seconds on a worker thread. It neither requests data nor
			// notifies mPullDownView.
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
	}
