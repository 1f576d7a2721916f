/*
 * Acts as a splash screen that picks the first real screen after a short delay. onCreate marks the
 * app to query version information and schedules a Timer task for 700 ms later. That task loads
 * the "MPOS" preferences and the saved account and password into static fields. It then opens the
 * guide on first launch or the login screen on later launches, and finishes this activity.
 * onDestroy cancels the timer. onActivityResult only logs the results for the two request codes
 * declared here.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.yishua.R;

import java.util.Timer;
import java.util.TimerTask;

public class LaunchActivity extends Activity  {
	private static final boolean DBG=true;
    private static final String TAG = "LaunchActivity";  
    /**
     * Request codes compared in onActivityResult, which only logs them; REQUEST_ENABLE_BT is 1 and
     * this one is 2.
     */
    public static final int REQUEST_DEVICE_LIST=2;
    public static  boolean isLogout=false;
    
   
    public static final String ActivityFlag="ActivityFlag";

    public static LaunchActivity launchActivity;
    public static final int REQUEST_ENABLE_BT=1;
    private static final String SharedPreferences="MPOS";
    // 是否需要显示引导页的标志
    private static final String guidePageTag="Guide_Page_Tag";
    /**
     * Exposed statically for other screens. Both the preferences and the editor stay null until
     * the timer task has run.
     */
    public static SharedPreferences firstPrefers;
    public static SharedPreferences.Editor firstEditor;
    /**
     * Cleared only on the first-launch path, when the guide screen is shown.
     */
    public static boolean isInitNull=true;
    //用于存放用户信息的Key
    public static String UserAccountKey="UserAccount";
    public static String UserPasswordKey="UserPassword";
    public static String LogoutKey="LogoutKey";
    
    /**
     * Empty until the timer task copies the saved values in, and still empty if nothing was ever
     * stored.
     */
    public static String userAccount="";
    public static String userPassword="";
    
    public static final String deviceAddressKey = "deviceAddressKey";
    public static String thisMonth;//获取月份
    public static String todayDayOfMonth;//获得当天几号
    public static String thisYear;//获得当前年
    public static int dayOfWeek;//获得星期的天
    public static int todayDay; //获得当前日
    public static Context context ;
    private Timer timer;
    
    
   	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        Log.d(TAG, "LaunchActivity onCreate()");
        setContentView(R.layout.first_activity_layout);
        launchActivity=this;
        context=this;
      
        // 标记需要查询最新版本信息
        PosApplication.isQueryVersionInformation = true;
        
        timer=new Timer();
        // The task runs on the Timer's own background thread, not the UI thread, 700 ms after
        // scheduling.
        timer.schedule(new TimerTask() {
		@Override
		public void run() {
		
		    	firstPrefers=getSharedPreferences(SharedPreferences, 0);
		        firstEditor=firstPrefers.edit();
		        
		        // 取用户的帐号和密码
		        userAccount=firstPrefers.getString(UserAccountKey, "");
		        userPassword=firstPrefers.getString(UserPasswordKey,"");
		       
		        Log.e(TAG, "FirstActivity onCreate(),firstPrefers.getBoolean(guidePageTag, true) == "+firstPrefers.getBoolean(guidePageTag, true));
		        Log.e(TAG, "FirstActivity onCreate(),userPassword is empty == "+userPassword.isEmpty());
		        
		        
		        // The default of true means a missing key counts as a first launch. After the
		        // guide is shown, false is stored so that every later launch goes straight to
		        // LoginActivity.
		        if (!firstPrefers.getBoolean(guidePageTag, true)) {
		        	startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
		        	
		        }else{
		        	startActivity(new Intent(LaunchActivity.this, GuideActivity.class));
		        	firstEditor.putBoolean(guidePageTag, false);
			        // commit() writes synchronously, so the flag is saved before this activity
			        // finishes.
			        firstEditor.commit();
			        isInitNull=false;
		        }
		        
		        // Finishing the splash screen keeps it out of the back stack.
		        LaunchActivity.this.finish();
		    }
		}, 700);

}

    @Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG,"onResume()");
		Log.e(TAG,"onResume(),isLogout == "+isLogout);
	}
    
   

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult(), requestCode is "+requestCode+"; resultCode is "+resultCode);
       
		
	    switch (requestCode) {  
	    case REQUEST_ENABLE_BT:
	        // 当请求打开蓝牙设备时用户的选择	
	    	
	        if(Activity.RESULT_OK == resultCode){  
	        	if(DBG) Log.d(TAG, "open buletooth successful！");
	            
	        }else{  
	        	Log.e(TAG, "onActivityResult(), open buletooth fail！");
	        }  
	        
	        break;  
	        
	    case REQUEST_DEVICE_LIST:  
	    	Log.i(TAG, "onActivityResult(), resultCode == "+resultCode);
	    	break;
	    }  
	    
        super.onActivityResult(requestCode, resultCode, data);
    }  

	@Override
	protected void onDestroy() {
		// Timer.cancel() discards the pending task. If this activity is destroyed within the 700
		// ms, no navigation happens afterwards.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
    
}
