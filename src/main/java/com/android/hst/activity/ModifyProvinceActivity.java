/*
 * Lets a merchant pick a province and a city from two linked spinners and sends each choice to the
 * server as its own form POST. The spinners are filled from a SQLite file that is copied once from
 * a raw resource into app storage, then reopened and closed for every query. Choosing a province
 * rebuilds the city list for that province. Tapping finish starts two worker threads, one per
 * field. Their results come back to the UI thread as toasts through a static handler, and only the
 * province request closes this screen and updates MerchantInformationActivity.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.yishua.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Acts as its own click and touch listener for the back button and the finish text, and holds the
 * spinner state that the two nested listeners update.
 */
public class ModifyProvinceActivity extends Activity implements View.OnClickListener,View.OnTouchListener{

	private static final String TAG="ModifyProvinceActivity";
	
	private Button backBtn;
	private TextView finish;
	
	private Intent intent;
	/**
	 * Static so that the handler, openDatabase and getAdapter can use the activity without a
	 * reference being passed in; it is reassigned in every onCreate.
	 */
	private static Context context;
	
	private ModifyProvinceActivity modifyProvinceActivity;
	
	public static final int ToastShow = 1;
	/**
	 * Created in onCreate, so a worker thread can post to it only after onCreate has run.
	 */
	private static Handler UiHandler=null;
	/**
	 * Set before each toast message but never read here; the handler shows msg.obj instead.
	 */
	private static String ToastString;
	private EditText provinceEdit;
	private Spinner provinceSpinner;
	private Spinner citySpinner;
	
	/**
	 * Static, so these indices outlive the activity and reopening the screen restores the last
	 * province and city chosen within the same process.
	 */
	private static int provincePosition=0;
	private static int cityPosition=0;
	
	private SQLiteDatabase database;
	
	private final String DATABASE_FILENAME = "provinceCity.db";
	/**
	 * Empty until onCreate sets it to the files directory plus "/dictionary", so openDatabase must
	 * not run before then.
	 */
	private String DATABASE_PATH = "";
	/**
	 * The province spinner index, used as the province_id value in the citys queries.
	 */
	private int pro_id;
	
	private File f = new File(DATABASE_PATH);
	
	/**
	 * Filled by getProSet and getCitSet; each list is returned to and backs an ArrayAdapter
	 * directly.
	 */
	private List<String> proset = new ArrayList<String>();
	private List<String> citset = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_province_layout);
		context=this;
		modifyProvinceActivity=this;
		
		backBtn=(Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		backBtn.setOnTouchListener(this);
		
		finish=(TextView)findViewById(R.id.finish_id);
		finish.setOnClickListener(this);
		finish.setOnTouchListener(this);
		
		// Result intent for setResult; the province thread adds the "information" extra to it on
		// success.
		intent=new Intent();
		
		/** 指定数据库路径 */
		DATABASE_PATH = getFilesDir()+"/dictionary";

		/** 打开数据库 */
		database = openDatabase();
		// Opening once here makes sure the database file is copied before the spinners query it;
		// the handle is closed because each query method opens its own.
		if (database != null) {
			database.close();
		}
		
		provinceSpinner = (Spinner) findViewById(R.id.provinces_id);
	      ArrayAdapter<String> pro_adapter = new ArrayAdapter<String>(ModifyProvinceActivity.this,
	              	android.R.layout.simple_spinner_item, getProSet()); 
	      provinceSpinner.setAdapter(pro_adapter);
	      provinceSpinner.setOnItemSelectedListener(new SelectProvince());
	      // With animate=true the selection event is dispatched, so SelectProvince runs later with
	      // this index and keeps the saved cityPosition.
	      provinceSpinner.setSelection(provincePosition, true);
	      Log.e(TAG, "SelectProvince,onItemSelected, provincePosition == "+provincePosition);
	      
	      citySpinner = (Spinner) findViewById(R.id.city_id);
	      citySpinner.setOnItemSelectedListener(new SelectCity());
	      // getAdapter reads pro_id, so it must hold the restored province before the city adapter
	      // is built.
	      pro_id = provincePosition;
	      citySpinner.setAdapter(getAdapter());
	      citySpinner.setSelection(cityPosition, true);
	      Log.e(TAG, "SelectProvince,onItemSelected, cityPosition == "+cityPosition);
	      
		// Created on the main thread, so toasts requested from the worker threads run on the UI
		// thread. Each message carries its own toast text in msg.obj.
		UiHandler=new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what)
				{
				case ToastShow:
					
					Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
					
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
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Starts a background POST that sets the merchant's "state" field to the province and returns
	 * true at once; the outcome is reported only through toasts and the dialog dismissal in the
	 * finally block.
	 */
	private boolean updateMerchantinfo(final String province){
		Log.e(TAG, "updateMerchantinfo()");
		Log.e(TAG, "updateMerchantinfo(),PosApplication.merNo 11 == "+PosApplication.merNo);
		new Thread(new Runnable(){

			@Override
			public void run() {
				String uri = "https://pay.example/mpos/api/usermgr/updateMerchantinfo";
				HttpPost httpPost = new HttpPost(uri); 
				Log.e(TAG, "updateMerchantinfo(),pr == "+province);
				try {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
					nvps.add(new BasicNameValuePair("state", province));
					httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8")); 
					
					// Blocking network call, which is why it runs on this worker thread and not on
					// the UI thread.
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					Log.e(TAG, "updateMerchantinfo(),httpResponse == "+httpResponse);
					int code = httpResponse.getStatusLine().getStatusCode(); 
					Log.e(TAG, "updateMerchantinfo(),code == "+code);
					// Any status other than 200 shows the failure toast without reading the body.
					if( code ==  200 ){
						String receivedData = EntityUtils.toString(httpResponse.getEntity()); 
						JSONObject jsonObj = new JSONObject(receivedData);
						String respCode = jsonObj.getString("respCode");
						Log.e(TAG, "updateMerchantinfo(),respCode == "+respCode);
						String respDesc = jsonObj.getString("respDesc");
						Log.e(TAG, "updateMerchantinfo(),respDesc == "+respDesc);
						// The server signals success with respCode "0000"; any other code shows
						// the failure toast and returns, although the finally block still
						// dismisses the dialog.
						if (!"0000".equals(respCode)) {
							ToastString = "更改失败!";
							UiHandler.obtainMessage(ToastShow, "更改失败!").sendToTarget();
							return;
						}
						// Only HTTP 200 with respCode "0000" gets here. A missing respCode or respDesc
						// has already thrown into the generic catch below, which shows no toast.
						ToastString = "更改成功!";
						UiHandler.obtainMessage(ToastShow, "更改成功!").sendToTarget();
						// On success the result intent carries the province and the static field
						// on MerchantInformationActivity is set, so the previous screen can show
						// it.
						intent.putExtra("information", province);
						MerchantInformationActivity.province=province;
						modifyProvinceActivity.setResult(Activity.RESULT_OK, intent);
						// Asks MerchantInformationActivity to refresh through its static handler,
						// which must already exist.
						MerchantInformationActivity.UiHandler.sendEmptyMessage(MerchantInformationActivity.updateView);
						finish();
					}else{
						ToastString = "更改失败!";
						UiHandler.obtainMessage(ToastShow, "更改失败!").sendToTarget();
					}
				} catch (ClientProtocolException e) {
					// ClientProtocolException extends IOException, so it must be caught before
					// IOException; this branch only logs and shows no toast.
					Log.e(TAG, "updateMerchantinfo(),ClientProtocolException e == "+e);
				} catch (IOException e) {
					Log.e(TAG, "updateMerchantinfo(),IOException e == "+e);
					ToastString=getResources().getString(R.string.network_connection_is_unavailabl);
					UiHandler.obtainMessage(ToastShow, getResources().getString(R.string.network_connection_is_unavailabl)).sendToTarget();
				} catch (Exception e) {
					Log.e(TAG, "updateMerchantinfo(),Exception e == "+e);
				} finally {
					// Dismisses the dialog shown in onClick, whatever the outcome.
					PosApplication.dialogToastDismiss(modifyProvinceActivity);
				}
			}
			
		}).start();
		return true;
	}
	
	/**
	 * The back button just closes the screen. Finish shows a "saving" dialog and starts two
	 * separate requests, province then city, which then run at the same time.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id:
			finish();
			break;
		case R.id.finish_id:
			PosApplication.dialogToast(modifyProvinceActivity, "", "正在保存...");
			// The static fields are set from the spinners before either request is sent, so they
			// hold the new values even if the server later rejects them.
			MerchantInformationActivity.province=provinceSpinner.getSelectedItem().toString();
			updateMerchantinfo(MerchantInformationActivity.province);
			
			// The city request runs without waiting for the province request; it does not touch
			// the dialog or close the activity.
			MerchantInformationActivity.city=citySpinner.getSelectedItem().toString();
			updateMerchantCity(MerchantInformationActivity.city);
			
			break;
		default:
			break;
		}
		
	}

	/**
	 * Greys the finish text while pressed and turns it white again on release or cancel, as press
	 * feedback.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (v.getId()) {
		case R.id.finish_id:
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:

				finish.setTextColor(getResources().getColor(R.color.gray));
				
				break;
			case MotionEvent.ACTION_UP:

				finish.setTextColor(getResources().getColor(R.color.white));

				break;
			case MotionEvent.ACTION_CANCEL:

				finish.setTextColor(getResources().getColor(R.color.white));

				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
		// Returning false leaves the event unconsumed, so onClick still fires on release.
		return false;
	}
	
	/**
	 * Records the chosen city index in the static cityPosition so that it can be restored later.
	 */
	class SelectCity implements AdapterView.OnItemSelectedListener{
	       @Override
	       public void onItemSelected(AdapterView<?> parent, 
	       View view, int position, long id) {
	    	 Log.e(TAG, "SelectCity,onItemSelected");
	         String cityName=parent.getItemAtPosition(position).toString();
	         cityPosition=position;
	         Log.e(TAG, "SelectProvince,onItemSelected, cityName == "+cityName);
	         Log.e(TAG, "SelectProvince,onItemSelected, cityPosition == "+cityPosition);
	       }

	       @Override
	       public void onNothingSelected(AdapterView<?> arg0) {

	       }

	 };
	  /**
	   * Rebuilds the city spinner whenever the province changes and decides which city index to
	   * select.
	   */
	  class SelectProvince implements AdapterView.OnItemSelectedListener{
		       @Override
		       public void onItemSelected(AdapterView<?> parent, 
		       View view, int position, long id) {
		    	 Log.e(TAG, "SelectProvince,onItemSelected");
		         // Keeps the saved city only when the event repeats the stored province. For
		         // example, with provincePosition 3 and cityPosition 5, the event fired by
		         // onCreate at index 3 selects city 5, while a user choice of index 4 selects city
		         // 0.
		         int restoredCity = (position==provincePosition) ? cityPosition : 0;
		         // pro_id must be updated before getAdapter is called, because the city query
		         // reads it.
		         pro_id=position;
		         provincePosition=position;
		         String province=parent.getItemAtPosition(position).toString();
		         citySpinner.setAdapter(getAdapter());
		         citySpinner.setSelection(restoredCity, true);
		         Log.e(TAG, "SelectProvince,onItemSelected, province == "+province);
		         Log.e(TAG, "SelectProvince,onItemSelected, provincePosition == "+provincePosition);
		       }

		       @Override
		       public void onNothingSelected(AdapterView<?> arg0) {

		       }

		 };
			
		 /**
		  * Returns an open database at DATABASE_PATH/DATABASE_FILENAME, first copying the raw
		  * resource into place if that file is missing; any exception is swallowed and null is
		  * returned.
		  */
		 private SQLiteDatabase openDatabase() {

			    SQLiteDatabase database = null;
			    
			    try {
					/** 声明数据库的路径加数据库名称 */
					String databaseFilename = DATABASE_PATH + "/" + DATABASE_FILENAME;

					/** 检测路径是否存在，若不存在则创建该目录 */
					File dir = new File(DATABASE_PATH);
					// mkdir creates only the last path level; the files directory it sits in
					// already exists.
					if (!dir.exists()) {
						dir.mkdir();
					}

					/** 检测文件是否存在，若不存在则复制数据库 */
					if (!(new File(databaseFilename)).exists()) {
						/** 获取“res/raw/中的数据库输入流 */
						InputStream is = context.getResources().openRawResource(
								R.raw.db_weather);

						FileOutputStream fos = null;
						// copied becomes true only after the stream has been fully written and
						// closed. If the copy fails, the finally block deletes the partial file so
						// that the next call copies again instead of opening a truncated database.
						boolean copied = false;
						try {
							fos = new FileOutputStream(databaseFilename);
							byte[] buffer = new byte[8192];
							int count = 0;
							while ((count = is.read(buffer)) > 0) {
								fos.write(buffer, 0, count);
							}

							fos.close();
							fos = null;
							copied = true;
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
								}
							}
							is.close();
							if (!copied) {
								new File(databaseFilename).delete();
							}
						}
					}
					
					// Opens the copied file, or creates an empty database if it is still absent.
					database = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);
			    } catch (Exception e) {
			    }
			    return database;
			}
		 /**
		  * Appends every name in the provinces table to proset in cursor order, so spinner index i
		  * matches the i-th row returned.
		  */
		 public List<String> getProSet() {
			    
			    database = openDatabase(); 
			    /** 读取provinces表中全部数据并获取其中的Name字段 */
			    Cursor cursor = database.query("provinces", null, null, null, null,
			        null, null); 
			    while (cursor.moveToNext()) { 
			      String pro = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			      proset.add(pro); 
			    }
			    cursor.close(); 
			    database.close(); 
			    
			    return proset;
			  } 

		 public List<String> getCitSet(int pro_id) { 
			    // Cleared first because the same list is refilled for each province.
			    citset.clear(); 
			    database = openDatabase();
			    /** 读取citys表中所有匹配provinces表中对应ID的数据并获取其中的Name字段 */ 
			    Cursor cursor = database.query("citys", null, 
			        "province_id=" + pro_id, null, null, null, null); 
			    while (cursor.moveToNext()) { 
			      String pro = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			      citset.add(pro);
			    }
			    cursor.close(); 
			    database.close();
			    return citset;
			  } 
		 /**
		  * Builds a new city adapter for the current pro_id; each call reopens the database
		  * through getCitSet.
		  */
		 public ArrayAdapter<String> getAdapter() {
			    
			    ArrayAdapter<String> adapter = null; 
			    adapter = new ArrayAdapter<String>(context,
			        android.R.layout.simple_spinner_item, getCitSet(pro_id));
			    return adapter;
			  } 
		 
		 /**
		  * Runs the same citys query as getCitSet for the current pro_id and reads city_num from
		  * the row at position, parsed as a long; position must be a valid index in that city
		  * list.
		  */
		 public long getCityNum(int position) { 
		    /** 打开数据库 */ 
		    database = openDatabase();
		    /** 读取citys表中所有匹配provinces表中对应ID的数据,移动到点击时对应的item */ 
		    Cursor cursor = database.query("citys", null, 
		        "province_id=" + pro_id, null, null, null, null); 
		    // Row order matches getCitSet's query, so position is the city spinner index.
		    cursor.moveToPosition(position); 
		    /** 获取该城市的city_num */
		    long citynum = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("city_num"))); 
		    cursor.close(); 
		  
		    database.close(); 
		    return citynum; 
		  } 
		/**
		 * Same request flow as updateMerchantinfo but sends the "city" field; on success it only
		 * updates MerchantInformationActivity.city, and it neither dismisses the dialog nor
		 * finishes the activity.
		 */
		private boolean updateMerchantCity(final String city){
			Log.e(TAG, "updateMerchantinfo()");
			new Thread(new Runnable(){

				@Override
				public void run() {
					String uri = "https://pay.example/mpos/api/usermgr/updateMerchantinfo";
					HttpPost httpPost = new HttpPost(uri); 
					Log.e(TAG, "updateMerchantinfo(),city == "+city);
					try {
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
						nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
						nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
						nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
						nvps.add(new BasicNameValuePair("city", city));
						httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8")); 
						
						HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
						Log.e(TAG, "updateMerchantinfo(),httpResponse == "+httpResponse);
						int code = httpResponse.getStatusLine().getStatusCode(); 
						Log.e(TAG, "updateMerchantinfo(),code == "+code);
						if( code ==  200 ){
							String receivedData = EntityUtils.toString(httpResponse.getEntity()); 
							JSONObject jsonObj = new JSONObject(receivedData);
							String respCode = jsonObj.getString("respCode");
							Log.e(TAG, "updateMerchantinfo(),respCode == "+respCode);
							String respDesc = jsonObj.getString("respDesc");
							Log.e(TAG, "updateMerchantinfo(),respDesc == "+respDesc);
							if (!"0000".equals(respCode)) {
								ToastString = "更改失败!";
								UiHandler.obtainMessage(ToastShow, "更改失败!").sendToTarget();
								return;
							}
							ToastString = "更改成功!";
							UiHandler.obtainMessage(ToastShow, "更改成功!").sendToTarget();
							// Sets the same static field again that onClick set before the
							// request.
							MerchantInformationActivity.city=city;
						}else{
							ToastString = "更改失败!";
							UiHandler.obtainMessage(ToastShow, "更改失败!").sendToTarget();
						}
					} catch (ClientProtocolException e) {
						Log.e(TAG, "updateMerchantinfo(),ClientProtocolException e == "+e);
					} catch (IOException e) {
						Log.e(TAG, "updateMerchantinfo(),IOException e == "+e);
						ToastString=getResources().getString(R.string.network_connection_is_unavailabl);
						UiHandler.obtainMessage(ToastShow, getResources().getString(R.string.network_connection_is_unavailabl)).sendToTarget();
					} catch (Exception e) {
						Log.e(TAG, "updateMerchantinfo(),Exception e == "+e);
					}
				}
				
			}).start();
			return true;
		}
}
