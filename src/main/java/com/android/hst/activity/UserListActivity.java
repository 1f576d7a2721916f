/*
 * Shows a paged list of users fetched from a server, loads further pages when the list is pulled,
 * and opens either a user's details or an add-user screen. getUserList posts a form on a
 * background thread and parses the JSON reply into UserInformation objects, each with its own
 * terminal list. It then sends that page to UiHandler, which appends it to the static userList
 * shared with UserListAdapter and tells PullDownView that loading has finished. onMore asks for
 * the next page only while total exceeds the loaded count and isDidLoadDada shows that no load is
 * pending. When a child screen returns RESULT_OK with isAddUser or isUpdateUserInfor set, the
 * shared lists are cleared and the first page is fetched again.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.hst.adapter.UserListAdapter;
import com.android.hst.view.PullDownView;
import com.android.yishua.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserListActivity extends Activity implements android.view.View.OnClickListener,View.OnTouchListener,PullDownView.OnPullDownListener,android.widget.AdapterView.OnItemClickListener{
	
	private static final String TAG = "UserListActivity";
	
	private UserListActivity activity  = null;
	private Context context = null;
	private  Intent intent = null;
	/**
	 * Request code used for both AddUserActivity and UserInformationDetailsActivity, so
	 * onActivityResult treats a return from either screen the same way.
	 */
	public final static int USER_INFORMATION = 0x06;
	public static  String agentNo = "";
	public static  String realName = "";
	public static  String email = "";
	public static  String userName = "";
	public static  String phoneNo     = "";
	public static  String respCode     = "";
	
	public static String terNo = "";
	
	/**
	 * Last page number the server reported in "pageNum"; it keeps its old value when a reply lacks
	 * that field, and being static it outlives this activity instance.
	 */
	public static int pageNumber = 0;
	public static int pageSize = 10;
	public static int maxPageNum = 0;
	/**
	 * Count of all users on the server, or the length of the last page's array when the reply has
	 * no "total"; it is compared with userList.size() to decide whether more pages exist, e.g.
	 * total 25 with 10 loaded allows another request, with 25 loaded it does not.
	 */
	private static int total = 0;
	public static int selectIsSuccessedTag = 1;
	public static int selectIsSettleTag = 1;

	/**
	 * The type passed to getUserList is reused as the message code, so the handler knows whether
	 * the page starts the list or extends it.
	 */
	private static final int no_transaction_records = 0x01;
	private static final int update_trade_list = 0x02;
	private static final int WHAT_DID_LOAD_DATA = 0x03;
	private static final int WHAT_DID_MORE = 0x04;
	private static final int WHAT_DID_REFRESH = 0x05;

	/**
	 * True while no load is in flight; onMore requires it, clears it when starting a request, and
	 * the handler sets it again once the page arrives or the request fails.
	 */
	private static boolean isDidLoadDada = false;
	public static boolean isLoadingDada = false;
	
	/**
	 * Read in onActivityResult to decide whether to reload; Android calls onActivityResult before
	 * onResume, so these are still set there even though onResume clears them.
	 */
	public static boolean isAddUser = false;
	public static boolean isUpdateUserInfor = false;
	
	
	private PullDownView mPullDownView;
	private ListView userListView;
	private TextView tradeRecord;
	private TextView titleText;
	private TextView addText;
	private Button backBtn;
	private RelativeLayout addUserLayout;
	
	private UserListAdapter userListAdapter;
	
	/**
	 * Static and shared by reference with UserListAdapter.userList and
	 * UserInformationDetailsActivity.userList, so clearing or appending here changes what those
	 * classes see; onCreate skips the first fetch when it is not empty.
	 */
	public static ArrayList<PosApplication.UserInformation> userList = new ArrayList<PosApplication.UserInformation>();

	/**
	 * Only its "pageNum" entry is ever set; it is cleared on each onCreate.
	 */
	private static Map<String, String> map = new HashMap<String, String>();

	private int itemPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In this layout the query text view serves as the add button and trade_record_id as the
		// empty-list message.
		setContentView(R.layout.trade_query_layout);

		this.activity = this;
		this.context = this;
		
		intent = getIntent();

		titleText = (TextView) findViewById(R.id.title_id);
		titleText.setText(R.string.user_list);
		
		addText = (TextView) findViewById(R.id.query_text_id);
		addText.setText("添加");
		addText.setTextSize(18);
		addText.setOnClickListener(this);
		addText.setOnTouchListener(this);

		backBtn = (Button) findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);

		tradeRecord = (TextView) findViewById(R.id.trade_record_id);
		tradeRecord.setOnClickListener(this);

		Log.e(TAG, "onCreate(), userList.size() == " + userList.size());
		mPullDownView = (PullDownView) findViewById(R.id.pull_down_listview);
		mPullDownView.setOnPullDownListener(this);

		userListView = mPullDownView.getListView();
		
		userListAdapter = new UserListAdapter(activity,context);
		userListView.setAdapter(userListAdapter);
		
		mPullDownView.enableAutoFetchMore(true,1);
		userListView.setOnItemClickListener(this);

		// Marks no load pending so the first pull-to-load-more can start a request.
		isDidLoadDada = true;
		
		map.clear();

		// Created on the main thread, so handleMessage runs there and may touch views; it must
		// exist before the fetch below starts, because the worker thread posts to it.
		UiHandler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				// Hides the list and shows the no-records text instead, then resets both loading
				// flags.
				case no_transaction_records:
					Log.e(TAG, "case no_transaction_records:");
					Log.e(TAG, "total == " + total);
					
					mPullDownView.setVisibility(View.GONE);
					tradeRecord.setVisibility(View.VISIBLE);
					tradeRecord.setText(R.string.no_transaction_record);
					
					mPullDownView.notifyDidLoad();
					isLoadingDada = false;
					isDidLoadDada = true;
					break;

				case WHAT_DID_LOAD_DATA:
					Log.e(TAG, "case WHAT_DID_LOAD_DATA:");
					Log.e(TAG, "case WHAT_DID_LOAD_DATA:total == " + total);
					Log.e(TAG, "case WHAT_DID_LOAD_DATA:userList.size() == " + userList.size());
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					
					// obj is null when the request failed and an empty message was posted, so
					// nothing is appended but the list is still shown and the load is marked
					// finished.
					if (msg.obj != null) {
						userList.addAll((List<PosApplication.UserInformation>) msg.obj);
					}
					UserListAdapter.userList = userList;
					
					userListView.setAdapter(userListAdapter);
					userListAdapter.notifyDataSetChanged();
					isLoadingDada = false;
					isDidLoadDada = true;

					String message = "";
					if (total > userList.size()) {
						message = getResources().getString(R.string.load_more);
					} else {
						message = "无更多数据";
					}
					mPullDownView.notifyDidLoad();
					break;

				// Appends the next page and sets the footer text: the load-more string while total
				// still exceeds the loaded count, otherwise "无更多数据", e.g. total 12 with 12 loaded
				// ends paging.
				case WHAT_DID_MORE:
					Log.e(TAG, "case WHAT_DID_MORE:");
					if (msg.obj != null) {
						userList.addAll((List<PosApplication.UserInformation>) msg.obj);
					}
					
					UserListAdapter.userList = userList;
					
					tradeRecord.setVisibility(View.GONE);
					mPullDownView.setVisibility(View.VISIBLE);
					userListAdapter.notifyDataSetChanged();
					
					String message3 = "";
					if (total > userList.size()) {
						message3 = getResources().getString(R.string.load_more);
					} else {
						message3 = "无更多数据";
					}
					Log.e(TAG, "case WHAT_DID_MORE: message == " + message3);
					mPullDownView.notifyDidMore(message3);
					
					isDidLoadDada = true;
					isLoadingDada = false;
					break;

				case WHAT_DID_REFRESH:
					break;
				default:
					break;
				}
			};
		};

		// A fresh fetch happens only when the shared list is empty; otherwise the rows kept from
		// an earlier instance remain and the load is just marked done.
		if(userList.size() == 0){
			map.put("pageNum", "0");
    		getUserList(PosApplication.userName, PosApplication.password,map, WHAT_DID_LOAD_DATA);
    	}else{
    		mPullDownView.notifyDidLoad();
    	}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume()");
		// Clears the loading flag and the add/update flags each time the screen returns to the
		// foreground.
		isLoadingDada = false;
		
		isAddUser = false;
		isUpdateUserInfor = false;
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_btn_id:
			// -1 is the value of Activity.RESULT_OK.
			setResult(-1, intent);  
			
			finish();
			break;
			
		case R.id.query_text_id:
			
			// This local intent shadows the field of the same name that holds the launching
			// intent.
			Intent intent = new Intent(context,AddUserActivity.class);
			
			startActivityForResult(intent, USER_INFORMATION);
			break;
		}
	}
	
	
	/**
	 * 查询用户列表
	 */
	public boolean getUserList(final String account, final String pw,final Map<String, String> queryTypeMap,final int type) {

		String uri = "https://api.example/mpos/api/usermgr/getUserList";

		final HttpPost httpPost = new HttpPost(uri);
		
		// The network call runs off the main thread, and results reach the UI only through
		// UiHandler messages.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// pageSize is reset to 10 on every request, so a value set elsewhere does not
					// carry into the query.
					pageSize = 10;
					
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();  

					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					// A fresh load asks for page 1, and more asks for the page after the one the
					// server last answered.
					nvps.add(new BasicNameValuePair("pageNum", String.valueOf(type == WHAT_DID_MORE ? pageNumber + 1 : 1)));
					nvps.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
					
					// Credentials and paging fields are read from PosApplication statics and sent
					// as a UTF-8 form body.
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8)); 
					
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.e(TAG, "getUserList(),code == " + code);
					// Any status other than 200 posts an empty message, so the handler finishes
					// the load without adding rows.
					if (code == HttpStatus.SC_OK) {   
						String receivedData = EntityUtils.toString(httpResponse.getEntity());

						Log.i(TAG, "getUserList(),receivedData == " + receivedData);
						JSONObject jsonObj = new JSONObject(receivedData);
						if (!jsonObj.isNull("pageNum")) {
							pageNumber = jsonObj.getInt("pageNum");
							Log.i(TAG, "getUserList(),jsonObj.getInt(pageNum) == " + pageNumber);
						}

						// getString throws if respCode or respDesc is missing. The catch below
						// then ends the run and posts an empty message.
						respCode = jsonObj.getString("respCode");
						Log.e(TAG, "getUserList(),respCode 1== " + respCode);
						String respDesc = jsonObj.getString("respDesc");
						Log.e(TAG, "getUserList(),respDesc 1== " + respDesc);

						JSONArray userArray = null;
						if (!jsonObj.isNull("userList")) {
							userArray = jsonObj.getJSONArray("userList");
						}
						// userCount is 0 when "userList" is absent or null, so the loop is skipped
						// and an empty page is sent to the handler.
						int userCount = userArray == null ? 0 : userArray.length();
						Log.e(TAG, "getUserList(),userArray.length() == " + userCount);
						
						if (!jsonObj.isNull("total")) {
							total = jsonObj.getInt("total");
							Log.e(TAG, "getUserList(),jsonObj.getInt(total) == " + total);
						} else {
							if (userArray != null) {
								total = userArray.length();
							}
						}

						// The page is collected in its own list and appended to userList only on
						// the UI thread, so the shared list the adapter reads is not changed from
						// this worker thread.
						ArrayList<PosApplication.UserInformation> pageList = new ArrayList<PosApplication.UserInformation>();
						for (int i = 0; i < userCount; i++) {
							
							PosApplication.UserInformation userInformation = new PosApplication.UserInformation();
							
							JSONObject dataValue = userArray.getJSONObject(i);

							if (!dataValue.isNull("realName")) {
								String realName = dataValue.getString("realName");
									userInformation.realName = realName;
							}
							if (!dataValue.isNull("userName")) {
								userInformation.userName = dataValue.getString("userName");
							}
							if (!dataValue.isNull("phoneNo")) {
								userInformation.phoneNo = dataValue.getString("phoneNo");
							}
							if (!dataValue.isNull("email")) {
								userInformation.email = dataValue.getString("email");
							}
							
							// terInfoList is required for each user. If it is missing,
							// getJSONArray throws, no user of this page is added, and an
							// empty message is posted.
							JSONArray terInfoList = dataValue.getJSONArray("terInfoList");
							for(int j = 0; j < terInfoList.length();j++){
								// Terminal entries reuse the UserInformation type, with only the
								// terminal fields filled.
								PosApplication.UserInformation terminalInformation = new PosApplication.UserInformation();
								JSONObject terInfor = terInfoList.getJSONObject(j);
								if (!terInfor.isNull("merNo")) {
									terminalInformation.merNo = terInfor.getString("merNo");
								}
								if (!terInfor.isNull("terNo")) {
									terminalInformation.terNo = terInfor.getString("terNo");
								}
								if (!terInfor.isNull("bluetoothName")) {
									terminalInformation.bluetoothName = terInfor.getString("bluetoothName");
								}
								if (!terInfor.isNull("serNo")) {
									terminalInformation.serNo = terInfor.getString("serNo");
								}
								if (!terInfor.isNull("terName")) {
									terminalInformation.terName = terInfor.getString("terName");
								}
								if (!terInfor.isNull("accountName")) {
									terminalInformation.accountName = terInfor.getString("accountName");
								}
								userInformation.terminalList.add(terminalInformation);
							}
							
							pageList.add(userInformation);
						}
						// Points the adapter and the details screen at the same list instance
						// before the page is appended to it.
						UserListAdapter.userList = userList;
						UserInformationDetailsActivity.userList = userList;
						// The message code equals the request type, and obj carries the parsed
						// page.
						Message msg = UiHandler.obtainMessage(type);
						msg.obj = pageList;
						msg.sendToTarget();
					} else {
						UiHandler.sendEmptyMessage(type);
					}
					// Also reached on a non-200 status, which clears the flag after posting an
					// empty message.
					isLoadingDada = false;
				} catch (ClientProtocolException e) {
					// Every failure path posts an empty message of the same type, so the handler
					// still resets the loading flags and PullDownView state.
					Log.e(TAG, "queryAmountLimit(),ClientProtocolException e == "  + e);
					UiHandler.sendEmptyMessage(type);
				} catch (IOException e) {
					Log.e(TAG, "queryAmountLimit(),IOException e == "  + e);
					UiHandler.sendEmptyMessage(type);
				} catch (Exception e) {
					Log.e(TAG, "queryAmountLimit(),Exception e == "  + e);
					UiHandler.sendEmptyMessage(type);
				}
			}
		}).start();

		// Always returns true, because the request runs asynchronously and its outcome is known
		// only later in the handler.
		return true;
	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult(), resultCode == " + resultCode);
		
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {

				case USER_INFORMATION:
					Log.e(TAG, "onActivityResult(), requestCode == " + requestCode);
					Log.e(TAG, "onActivityResult(), userList.size() 1 == " + userList.size());
					Log.e(TAG, "onActivityResult(), isAddUser == " + isAddUser);
					// A reload happens only when a child screen flagged an add or update; the
					// three references may point to one list, so clearing each in turn is
					// harmless.
					if(isAddUser || isUpdateUserInfor){

						if(userList != null){
							userList.clear();
						}

						if(UserInformationDetailsActivity.userList != null){
							UserInformationDetailsActivity.userList.clear();
						}

						if(UserListAdapter.userList != null){
							UserListAdapter.userList.clear();
						}
						
						Log.e(TAG, "onActivityResult(), userList.size() 2 == " + userList.size());
						userListView.setAdapter(userListAdapter);

						map.put("pageNum", "0");
						// Blocks onMore until the handler reports that the reloaded first page has
						// arrived.
						isDidLoadDada = false;
						isAddUser = false;
						isUpdateUserInfor = false;
						getUserList(PosApplication.userName, PosApplication.password, map, WHAT_DID_LOAD_DATA);
					}
					break;
				}
			}
	}


	/**
	 * Assigned in onCreate; getUserList must not run before that.
	 */
	private Handler UiHandler;

	@Override
	public void onRefresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
			}
		}).start();

	}

	@Override
	public void onMore() {
			// A request is sent only when no load is pending and rows remain, e.g. total 25 with
			// 10 loaded asks for page pageNumber + 1; otherwise the footer just reports no more
			// data.
			if (isDidLoadDada  && (total > userList.size())) {
				getUserList(PosApplication.userName, PosApplication.password,map, WHAT_DID_MORE);
				isDidLoadDada = false;
				isLoadingDada = true;
				Log.e(TAG, "onMore()," + "queryAmountLimit();");
			} else {
				Log.e(TAG, "onMore()," + "else { }");
				mPullDownView.notifyDidMore("无更多数据");
			}
	}


	@Override
	public void onItemClick(AdapterView<?> arg0, final View view, int position,
			long id) {
		Log.e(TAG, "onItemClick();");
		itemPosition = position;
		final Intent intent = new Intent(context,UserInformationDetailsActivity.class);
		// Passes the clicked row index as the "item" extra.
		intent.putExtra("item", position);
		startActivityForResult(intent, USER_INFORMATION);
	}

	/**
	 * Turns the add text gray while pressed and back to white on release or cancel; returning
	 * false lets the click listener still receive the tap.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch(v.getId()){
		case R.id.query_text_id:
				switch (event.getAction()) {
				
				case MotionEvent.ACTION_CANCEL:
					addText.setTextColor(getResources().getColor(R.color.white));
					break;
					
				case MotionEvent.ACTION_DOWN:
					addText.setTextColor(getResources().getColor(R.color.gray));
					break;
					
				case MotionEvent.ACTION_UP:
					addText.setTextColor(getResources().getColor(R.color.white));
					break;
		}
		break;
	
	}
		
		return false;
	}
}
