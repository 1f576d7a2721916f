/*
 * Performs a login request over HTTP and reports the result to the UI. The constructor stores the
 * credentials, device id, MID and result handler, then getPackge reads the package name, version
 * name and language. run() calls getDate, which builds the request URL with getUrl, sends a GET
 * with the username and password registered as credentials, and reads the body as UTF-8. getDate
 * also posts toast text through LoginActivity's static UiHandler for a 401 status, a 200 status,
 * or an I/O failure. run() then sends the body, which is empty if the request failed, to the
 * handler with arg1 set to LOGINSTATE.
 */
package com.android.hst.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.yishua.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoginThread implements Runnable {

	private static final String Tag = "LoginThread";
	// 上下文
	private static Context LoginContext;

	private LoginActivity loginActivity;
	// 存放手机信息及登录信息的字段
	private String PackgeName = "";
	private String versionName = "";
	private String MID = "";
	private String DEVICE_ID = "";
	private String LANGUAGE = "";
	private String BYTYPE = "ANDROID";
	private String username = "";
	private String password = "";

	// UI界面消息的arg1
	public static final int LOGINSTATE = 100993006;

	private Handler LoginHandler;

	/**
	 * LoginContext must be assigned before getPackge() runs, because getPackge reads it.
	 */
	public LoginThread(String username, String password, String DEVICE_ID,
			String MID, Context LoginContext, Handler LoginHandler) {
		Log.v(Tag, "LoginThread");
		LoginThread.LoginContext = LoginContext;
		this.username = username;
		this.password = password;
		this.DEVICE_ID = DEVICE_ID;
		this.MID = MID;
		this.LoginHandler = LoginHandler;

		loginActivity = new LoginActivity();
		
		getPackge();
	}

	/**
	 * Function describe : 获取手机的部分信息
	 */
	public void getPackge() {
		// If a lookup throws, the fields not yet filled keep their previous values, which are
		// empty strings by default.
		try {
			PackgeName = LoginContext.getPackageName();
			versionName = LoginContext.getPackageManager().getPackageInfo(
					PackgeName, 0).versionName;
			LANGUAGE = Locale.getDefault().getLanguage();
			Log.e(Tag,"PackgeName == "+PackgeName);
			Log.e(Tag,"versionName == "+versionName);
			Log.e(Tag,"LANGUAGE == "+LANGUAGE);
		} catch (Exception e) {
			e.getMessage().toString();
		}
	}

	/**
	 * Function describe : 拼接登录地址
	 */
	public String getUrl() {
		// Parameters are appended in a fixed order from the fields set by the constructor and
		// getPackge, so those must be filled before this is called.
		String LoginFrontFragment = "https://api.example/v1/user/login?os_type="
				+ BYTYPE
				+ "&lang="
				+ LANGUAGE
				+ "&device_id="
				+ DEVICE_ID
				+ "&app_identifier="
				+ PackgeName
				+ "&os_version="
				+ versionName
				+ "&msg_srv=APNS&mid="
				+ MID;
		return LoginFrontFragment;
	}

	@Override
	public void run() {
		Log.e(Tag, "run()");
		Looper.prepare();
		// mess.obj carries the response body string. Because getDate blocks on the network, run()
		// must execute off the UI thread.
		Message mess = new Message();
		mess.obj = getDate();
		mess.arg1 = LOGINSTATE;
		LoginHandler.sendMessage(mess);
		Looper.myLooper().quit();
		Looper.loop();
	}

	/**
	 * 获取网络数据，并返回给Handler消息
	 */
	public String getDate() {
		String receivedData = "";
		
		HttpGet httpRequest = new HttpGet(getUrl());
		try {
			DefaultHttpClient httpClient = (DefaultHttpClient) PosApplication
					.getNewHttpClient();
			Credentials creds = new UsernamePasswordCredentials(username,
					password);

			// AuthScope.ANY_HOST with ANY_PORT lets the client answer an authentication challenge
			// from whatever host the URL resolves to.
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					creds);

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			int code = httpResponse.getStatusLine().getStatusCode();
			Log.e(Tag, "userLogin(),code == " + code);
			
			
			// On 401 the toast is posted first. The body is still read and returned afterwards.
			if (401 == code) {
				LoginActivity.ToastString = LoginContext
						.getResources().getString(R.string.account_or_password_is_not_correct);
				LoginActivity.UiHandler.sendEmptyMessage(LoginActivity.ToastShow);
			}

			InputStream in = httpResponse.getEntity().getContent();
			Log.e(Tag, "userLogin(),in == " + in);
			try {
				receivedData = readString(in);
			} finally {
				// Closing in finally releases the stream even when readString throws.
				in.close();
			}
			Log.e(Tag, "userLogin(),receivedData == " + receivedData);
			// 200 posts the success toast. Any other status is only logged, and its body is still
			// returned.
			if (200 == code) {
				LoginActivity.ToastString = LoginContext
						.getResources().getString(R.string.login_successful);
				LoginActivity.UiHandler.sendEmptyMessage(LoginActivity.ToastShow);
			} else {
				Log.e(Tag, "Http Response: "
						+ httpResponse.getStatusLine().toString());
			}

		} catch (ClientProtocolException e) {
			Log.e(Tag, "ClientProtocolException e "+e.getMessage());
			
			e.printStackTrace();

		} catch (IOException e) {
			Log.e(Tag, "IOException e "+e.getMessage());
			// A connection failure shows the "unable to connect" toast and leaves receivedData
			// empty.
			LoginActivity.ToastString = LoginContext
					.getResources().getString(R.string.unable_to_connect_to_the_server);
			LoginActivity.UiHandler.sendEmptyMessage(LoginActivity.ToastShow);
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays "" when the request fails before the body has been read.
		return receivedData;
	}

	/*
	 * Function describe : 将inputStream转换成string
	 */
	public static String readString(InputStream in) throws Exception {
		// Copies the stream in 1024-byte reads until read() returns -1, then decodes all the bytes
		// as UTF-8 in one step. This keeps a multibyte character that spans two reads intact. For
		// example, a 2500-byte body arrives as reads of 1024, 1024 and 452 bytes.
		byte[] data = new byte[1024];
		int length = -1;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		while ((length = in.read(data)) != -1) {
			bout.write(data, 0, length);
		}
		return new String(bout.toByteArray(), "UTF-8");
	}
}
