/*
 * Shows a balance list for the logged-in merchant, one row per channel. onCreate shows a loading
 * dialog, builds the UI-thread handler and then calls queryBanlanceInfo. The worker thread posts
 * login values held in PosApplication, parses the JSON reply into AccountInformation rows and
 * sends them back as an update_list_view message. The list, the paging fields and the toast text
 * are static, so they outlive any single instance and are shared with the adapter. The handler
 * must exist before the query starts, because the worker posts to it. A RESULT_OK result for
 * request code ACCOUNT_INFORMATION runs the query again.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.hst.adapter.AccountInformationListAdapter;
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
 * Lists balance rows per channel. A worker thread fetches them from the server and passes them
 * through UiHandler, which fills a static list that the adapter reads.
 */
public class AccountInformationListActivity extends Activity implements View.OnClickListener, View.OnTouchListener,AdapterView.OnItemClickListener {

	private static final String TAG = "AccountInformationListActivity";
	
	/*返回Btn*/
	private Button backBtn;
	
	/*账户信息列表中的账户信息*/
	private AccountInformation accountInformation;
	
	/*账户信息List*/
	public static ArrayList<AccountInformation> accountInformationList = new ArrayList<AccountInformation>();
	
	/*账户信息列表ListView*/
	private ListView accountInformationListView;
	
	/*账号信息列表ListView Adapter*/
	private AccountInformationListAdapter accountInformationListAdapter;
	
	/**
	 * Set to this activity in onCreate; handleMessage uses it as the Context for the Toast.
	 */
	private Context context;
	
	/**
	 * Handler code for showing ToastString. Its value differs from update_list_view (0x01), so the
	 * switch in handleMessage can tell the two apart.
	 */
	public final static int ToastShow = 0x03;
	
	/*Ui线程的handler*/
	private Handler UiHandler;
	
	/*ListView UI 刷新*/
	private final static int update_list_view = 0x01;
	
	/*查看账户信息*/
	public final static int ACCOUNT_INFORMATION = 2;
	
	/**
	 * The worker thread writes this before it sends ToastShow, and the UI thread reads it when it
	 * handles that message. Being static, it is shared by every instance.
	 */
	private static String ToastString = "";
	
	/**
	 * Same object as this, captured so the anonymous handler and the adapter constructor can refer
	 * to the activity.
	 */
	private AccountInformationListActivity activity;
	
	/*当前页码*/
    public static int pageNumber = 0;
    
    public static int pageSize = 10;
    
    /*总页码*/
    public static int maxPageNum = 0;
    
    /*总数*/
    private static int total = 0;
    
    /*发送请求的参数*/
    public static Map<String,String> map = new HashMap<String,String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		
		Log.i(TAG,"onCreate()");
		
		/*设置布局*/
		setContentView(R.layout.account_information_layout);
		
		activity = this;
		
		context = this;
		
		/*获取返回Btn*/
		backBtn = (Button) findViewById(R.id.back_btn_id);
		
		/*设置返回Btn监听*/
		backBtn.setOnClickListener(this);
		
		/*获取账户信息ListView*/
		accountInformationListView = (ListView) findViewById(R.id.account_list_view_id);
		
		accountInformation = new AccountInformation();
		
		/*初始化账户信息列表ListView Adapter*/
		accountInformationListAdapter = new AccountInformationListAdapter(activity);
		
		/*设置ListView adapter*/
		accountInformationListView.setAdapter(accountInformationListAdapter);
		
		accountInformationListView.setOnItemClickListener(this);
		
		// The dialog is dismissed by the first update_list_view message, which the worker sends on
		// every outcome except the IOException path's toast alone (that path sends
		// update_list_view too).
		PosApplication.dialogToast(activity, "", "正在加载数据...");
		
		// A Handler created with no Looper binds to the current thread's looper, which is the UI
		// thread here, so handleMessage can touch views and show toasts.
		UiHandler = new Handler() {
    		
            @Override
            public void handleMessage(Message msg) {
    			
                switch(msg.what) {
                
                    case update_list_view:
                    	
                    	PosApplication.dialogToastDismiss(activity);
                    	
                    	// Error and non-200 paths send an empty message whose obj is null, so the
                    	// rows already on screen are kept rather than cleared.
                    	if (msg.obj != null) {
                    		accountInformationList.clear();
                    		accountInformationList.addAll((ArrayList<AccountInformation>) msg.obj);
                    	}
		                	
		            	// The adapter is set again before notifyDataSetChanged, so the ListView
		            	// rebuilds its rows from the adapter's current list.
		            	accountInformationListView.setAdapter(accountInformationListAdapter);
		            	
		            	accountInformationListAdapter.notifyDataSetChanged();
		            	
                    	break;
                    	
                    case ToastShow:
	    				
		                   Toast.makeText(context, ToastString, Toast.LENGTH_SHORT).show();
	                   
	                   break;
                    	
                    default:
                    	
                    	break;
                    	
                }
                
            }
            
        };
		
		/*查询账户信息*/
		queryBanlanceInfo(PosApplication.userName, PosApplication.password,map);
        
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Log.e(TAG,"onStart()");
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.i(TAG,"onResume()");
		
		Log.e(TAG,"onResume(),accountInformationList.size() == " + accountInformationList.size());
		
		// Redraws from the static list, which may still hold rows from an earlier query or an
		// earlier instance of this screen.
		accountInformationListAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * 查询账户信息
	 * 
	 * @param accountName
	 * @param passWord
	 * @return
	 */
	public boolean queryBanlanceInfo(String accountName,String passWord,Map<String,String> map) {
		
		final String uri = "https://api.example/mpos/api/transmgr/queryBanlanceInfo";
		
		// The request object is created on the calling thread but is filled and executed only
		// inside the worker thread below.
		final HttpPost httpPost = new HttpPost(uri);
		
		// The network call runs off the UI thread. The method returns true at once, before any
		// reply arrives, so its return value says nothing about the outcome.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				 /*添加请求参数*/
				try {
					
					// The form body is built from PosApplication's static fields, not from this
					// method's arguments.
					List<NameValuePair> nvps = new ArrayList<>();
					nvps.add(new BasicNameValuePair("userName",PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo",PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord",PosApplication.password));
					nvps.add(new BasicNameValuePair("merNo",PosApplication.merNo));
					nvps.add(new BasicNameValuePair("terNo",PosApplication.terminalNo));
					// The five fields are sent as a UTF-8 application/x-www-form-urlencoded body.
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					
					/*得到HttpResponse实例*/
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					
					/*得到响应状态码*/
					int code = httpResponse.getStatusLine().getStatusCode();
					
					// Only status 200 is parsed. Any other code sends update_list_view with no
					// rows, which dismisses the loading dialog and keeps the list as it was.
					Log.i(TAG,"queryBanlanceInfo(),code == " + code);
					if (code != 200) {
						UiHandler.sendEmptyMessage(update_list_view);
					}
					
					/*判断响应状态码是否为200*/
					if (code == 200) {
						/*获取响应中的数据*/
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						
						Log.e(TAG,"queryBanlanceInfo(),receivedData == " + receivedData);
						
						/*解析JSON*/
						JSONObject jsonObj = new JSONObject(receivedData);
						
						// isNull is true both for a missing key and for a JSON null. Either way
						// total keeps its earlier static value; for example, it stays 0 if no
						// reply has ever carried it.
						if (!jsonObj.isNull("total")) {
							
							total = jsonObj.getInt("total");
							
							Log.i(TAG,"queryBanlanceInfo(),jsonObj.getInt(total) == " + total);
							
						}
							
                        if (!jsonObj.isNull("pageNum")) {
							
                        	pageNumber = jsonObj.getInt("pageNum");
							
							Log.i(TAG,"queryBanlanceInfo(),jsonObj.getInt(pageNum) == " + pageNumber);
							
						}

						Log.e(TAG,"queryBanlanceInfo(),total == " + total);
						
						/*获取账户信息List*/
						JSONArray banlanceList = jsonObj.getJSONArray("banlanceList");
						
						// getJSONArray throws if banlanceList is missing. That exception goes to
						// the generic catch, which logs it and dismisses the loading dialog.
						Log.e(TAG,"queryBanlanceInfo(),banlanceList.length() == " + banlanceList.length());
						
						final ArrayList<AccountInformation> rows = new ArrayList<AccountInformation>();
						// Each element becomes one row. A key that is missing or null leaves that
						// field at its default of "" or 0. If an element is not an object,
						// getJSONObject throws, the generic catch runs, and no rows from this
						// reply are shown.
						for (int i = 0; i < banlanceList.length(); i++) {
							
							AccountInformation accountInformation  = new AccountInformation();
							
							JSONObject dataValue = null;
							
							/*获取获取账户信息List*/
							dataValue = banlanceList.getJSONObject(i);
							
							/*获取账户类型*/
							if (!dataValue.isNull("channelType")) {
								
								String accountType = dataValue.getString("channelType");
								
								accountInformation.accountType = accountType;
								
								Log.e(TAG,"queryBanlanceInfo(),accountType == " + accountType);
							}
							
							/*获取到账金额*/
							if (!dataValue.isNull("transAmount")) {
								
								// org.json's getDouble also accepts a numeric string such as
								// "12.50" and returns 12.5. A non-numeric value throws and aborts
								// the whole parse.
								accountInformation.toAccountAmountValue = dataValue.getDouble("transAmount");
								
								Log.e(TAG,"queryBanlanceInfo(),accountInformation.toAccountAmountValue == " + accountInformation.toAccountAmountValue);
							}
							
							/*获取到账手续费 */
							if (!dataValue.isNull("merForAmount")) {
								
								accountInformation.toAccountProcedureFee = dataValue.getDouble("merForAmount");
								
								Log.e(TAG,"queryBanlanceInfo(),accountInformation.toAccountProcedureFee == " + accountInformation.toAccountProcedureFee);
								
							}
							
							/*获取未到账金额*/
							if (!dataValue.isNull("noSettleTransAmount")) {
								
								accountInformation.notToAccountsAmount = dataValue.getDouble("noSettleTransAmount");
								
								Log.e(TAG,"queryBanlanceInfo(),accountInformation.notToAccountsAmount == " + accountInformation.notToAccountsAmount);
								
							}
							
							/*获取未到帐手续费*/
							if (!dataValue.isNull("noSettleMerForAmount")) {
								
								accountInformation.notToAccountsProcedureFee = dataValue.getDouble("noSettleMerForAmount");
								
								Log.e(TAG,"queryBanlanceInfo(),accountInformation.notToAccountsProcedureFee == " + accountInformation.notToAccountsProcedureFee);
								
							}
							
							/*获取提现金额*/
							if (!dataValue.isNull("adjustAmount")) {
								
								accountInformation.withdrawAmountValue = dataValue.getDouble("adjustAmount");
								
								Log.e(TAG,"queryBanlanceInfo(),accountInformation.balanceValue == " + accountInformation.balanceValue);
								
							}
							
							// Rows are collected here and replace the static list's contents on
							// the UI thread, so a repeated query does not duplicate them.
							rows.add(accountInformation);
							
						}
						
						Log.e(TAG,"queryBanlanceInfo(),accountInformation.balanceValue == " + accountInformation.balanceValue);
						
						/*账户订单信息列表ListView Adapter的账户订单信息*/
						AccountInformationListAdapter.accountInformationList = accountInformationList;
						
						// The adapter was just given this same list object, so the notify in
						// handleMessage picks up the rows it copies into that list.
						UiHandler.obtainMessage(update_list_view, rows).sendToTarget();
				    
					}
					
				} catch (ClientProtocolException e) {
					
					// ClientProtocolException is a subclass of IOException, so it has to be caught
					// before the IOException clause. On this path no toast is shown; only the
					// dialog is dismissed.
					Log.e(TAG,"queryBanlanceInfo(),ClientProtocolException e == " + e);
					UiHandler.sendEmptyMessage(update_list_view);
					
				} catch (IOException e) {
					
					Log.e(TAG,"queryBanlanceInfo(),IOException e == " + e);
					
	                // The text is stored for the UI thread because a Toast has to be shown there.
	                // ToastShow is sent before update_list_view, so the handler shows the toast
	                // first and then dismisses the dialog.
	                ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
	                
					UiHandler.sendEmptyMessage(ToastShow);
					
					UiHandler.sendEmptyMessage(update_list_view);
					
				} catch (Exception e) {
					
					// JSON and other errors are logged and the loading dialog is dismissed.
					Log.e(TAG,"queryBanlanceInfo(),Exception e == " + e);
					
					UiHandler.sendEmptyMessage(update_list_view);
					
				}
				
			}
			
		}).start();
		
		return true;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onClick(View v) {
		
		/*获取View的id*/
		int viewId = v.getId();
		
		switch(viewId) {
		
			case R.id.back_btn_id:
				
				finish();
				
				break;
			
			default:
				
				break;
            
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.e(TAG, "onActivityResult(), resultCode == " + resultCode);
	    
	    Log.e(TAG, "onActivityResult(), requestCode == " + requestCode);
	    
		// -1 is Activity.RESULT_OK; any other result code leaves the list untouched.
		if (resultCode == -1) {
			
			switch (requestCode) {
					
				// Request code 2 comes back from a screen started for account information; a fresh
				// query then reloads the rows.
				case ACCOUNT_INFORMATION:
				
					Log.e(TAG, "onActivityResult(),case ACCOUNT_INFORMATION: requestCode == " + requestCode);
					
					/*查询账户信息*/
					queryBanlanceInfo(PosApplication.userName, PosApplication.password,map);
					
					break;
					
				default:
					
					break;
					
			}
			
		} 
		
	}
	
	/**
	 * No view ids are handled. The method returns false, so touches are never consumed here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		/*获取View的id*/
		int viewId = v.getId();
		
		switch(viewId) {
		
		
				
			default:
				
				break;
				
		}
		
		return false;
		
	}
	
	/**
	 * Back finishes the activity. The method returns false for every key, back included, so each
	 * key event is reported as not handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){  
            finish();  
		}
		return false;
			
	}

	/**
	 * Tapping a row has no effect.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
	}
	
	/**
	 * Non-static inner class, so each instance is created through an enclosing activity; the
	 * worker thread gets that from the outer this. The field defaults ("" and 0) are what the list
	 * shows for keys the reply omits.
	 */
	public class AccountInformation {
		
		/*账户类型*/
		public String accountType = "";
		
		/*到账金额*/
		public double toAccountAmountValue = 0;
		
		/*到账手续费*/
		public double toAccountProcedureFee = 0;
		
		/*未到账金额*/
		public double notToAccountsAmount = 0;
		
		/*未到账手续费*/
		public double notToAccountsProcedureFee = 0;
		
		/*提现金额*/
		public double withdrawAmountValue = 0;
		
		/*账户余额*/
		public double balanceValue = 0;
		
	}
	
}
