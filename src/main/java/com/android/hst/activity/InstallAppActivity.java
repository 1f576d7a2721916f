/*
 * As soon as it is created, hands a fixed APK path on external storage to the system package
 * installer. It does this by sending an ACTION_VIEW intent with the Android package-archive MIME
 * type, and shows no content of its own.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class InstallAppActivity extends Activity{
	private static final String TAG = "InstallAppActivity" ; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate()");
		Intent notify_Intent = new Intent(Intent.ACTION_VIEW); 
		 
		notify_Intent.setDataAndType(Uri.fromFile(new File
		         ("/sdcard/mpos_app/MPOS.apk")), 
		         "application/vnd.android.package-archive"); 
		startActivity(notify_Intent);
	}

}
