package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.hst.common.BitmapUtils;
import com.android.yishua.R;
import java.io.File;
import java.io.IOException;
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

@SuppressLint({ "HandlerLeak", "SdCardPath" }) 
public class SettingManagementActivity extends Activity implements View.OnClickListener,
View.OnTouchListener, TimePicker.OnTimeChangedListener{
	
	private Spinner accountTypeSpinner, merchantTypeSpinner, industryTypeSpinner,
	busStartTimeSpinner, busEndTimeEditSpinner;
	private static ImageView idFrontPhoto, idBackPhoto, personalPhoto, bankCardPhoto;
	private TextView idFrontPictureText, idBackPictureText, personalPictureText;
	
	protected static Bitmap idFrontBitmap, idBackBitmap, personalBitmap, bankCardBitmap;
	private String imagePath;
	private static Bitmap bitmap = null;
	private static Uri withdrawalPhotoUri;
	private AlertDialog dialogToast;
	
	// 邮箱、身份证号码、银行账户名、银行账户号、开户行、商户名称、商户类型、行业、省份、城市、营业开始时间、营业结束时间、营业地址、终端序列号、最大交易金额
	private static String email = "", ID_number = "", accountName = "", bankAccountNo = "", accountBank = "",
		merchantName = "", merchantType = "", industry = "", province = "", city = "", busStartTime = "", busEndTime = "",
		businessAddress = "", terminalSerialNumber = "", maxTradeAmount = "",
		// 身份证（正）、身份证（反）、个人照片、银行卡
		idFrontPicture = "", idBackPicture = "", personalPicture = "", bankCardPicture = "";
	public static String deviceName = "";
	
	private static int addPicture = 1;
	private static String photoName = "pos_withdrawal_photo.jpg";
	
	private Intent intent;
	public static Handler UiHandler;
	public static String ToastString;

	/**
	 * 商户交易功能注册
	 */
	private boolean tradeFunctionRegister(String user_name, String phone_number){
		String uri = "https://pos-server.example/mpos/api/transmgr/transfunctionregister";
		
		HttpPost httpPost = new HttpPost(uri);
		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
			nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
			nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
			nvps.add(new BasicNameValuePair("IDCardNo", ID_number));
			nvps.add(new BasicNameValuePair("email", email));
			nvps.add(new BasicNameValuePair("province", province));
			nvps.add(new BasicNameValuePair("city", city));
			nvps.add(new BasicNameValuePair("comName", merchantName));
			nvps.add(new BasicNameValuePair("accountName", accountName));
			nvps.add(new BasicNameValuePair("accountNo", bankAccountNo));
			nvps.add(new BasicNameValuePair("accountAddress", accountBank));
			nvps.add(new BasicNameValuePair("comAdress", businessAddress));
			busStartTime = busStartTimeSpinner.getSelectedItem().toString();
            busStartTime = busStartTime.substring(0, 2);
            busEndTime = busEndTimeEditSpinner.getSelectedItem().toString();
            busEndTime = busEndTime.substring(0, 2);
            nvps.add(new BasicNameValuePair("busTimeStart", busStartTime));
            nvps.add(new BasicNameValuePair("busTimeEnd", busEndTime));
            nvps.add(new BasicNameValuePair("maxTransAmount", maxTradeAmount));
            nvps.add(new BasicNameValuePair("serNo", terminalSerialNumber));
            nvps.add(new BasicNameValuePair("bluetoothName", deviceName));
            
	        String accountType = accountTypeSpinner.getSelectedItem().toString();
        	merchantType = merchantTypeSpinner.getSelectedItem().toString();
        	industry = industryTypeSpinner.getSelectedItem().toString();
        	
        	nvps.add(new BasicNameValuePair("industry", industry));
        	if("对公账号".equals(accountType)){
        		nvps.add(new BasicNameValuePair("accountType", "0"));
        	} else {
        		nvps.add(new BasicNameValuePair("accountType", "1"));
        	}
        	
        	if("实物商品".equals(merchantType)){
        		nvps.add(new BasicNameValuePair("merchantType", "1"));
        	} else {
        		nvps.add(new BasicNameValuePair("merchantType", "2"));
        	}
        	
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			
			HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
	        int code = httpResponse.getStatusLine().getStatusCode();
	        Log.i("SettingManagementActivity", "tradeFunctionRegister(),code == " + code);
	        if(code == 200){
	        	String receivedData =  EntityUtils.toString(httpResponse.getEntity());
	        	JSONObject jsonObj = new JSONObject(receivedData);
	        	
	        	String respCode = jsonObj.getString("respCode");
	        	String respDesc = jsonObj.getString("respDesc");
	        	Log.i("SettingManagementActivity", "tradeFunctionRegister(),respCode == " + respCode);
	        	if(respCode.equals("0000")){
	        		dialogToast.dismiss();
	        		Intent intent = new Intent(SettingManagementActivity.this, RegistrationSuccessfulActivity.class);
	        		intent.putExtra("tag", 2);
	        		startActivity(intent);
	        	} else if(respCode.equals("0010")){
					ToastString = respDesc;
					UiHandler.sendEmptyMessageDelayed(1, 1000);
	        	} else {
	        		ToastString = getResources().getString(R.string.submit_audit_failure) + "\uff0c" + respDesc;
	    			UiHandler.sendEmptyMessage(1);
	    		}
	        }
		} catch (ClientProtocolException e) {
			Log.e("SettingManagementActivity", "tradeFunctionRegister(),ClientProtocolException e == " + e);
		} catch (IOException e) {
			Log.e("SettingManagementActivity", "tradeFunctionRegister(),IOException e == " + e);
			ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
    		UiHandler.sendEmptyMessage(1);
		} catch (Exception e) {
			Log.e("SettingManagementActivity", "tradeFunctionRegister(),Exception e == " + e);
		}
		
		return true;
	}
	
	/**
	 * Upload one of the pictures: 1 ID front, 2 ID back, 3 personal photo, 4 bank card
	 * 
	 * @param flag
	 */
	private boolean uploadPicture(int flag){
		String uri = "https://pos-server.example/mpos/api/basemgr/uploadPic";
		
		HttpPost httpPost = new HttpPost(uri);
		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("userName", PosApplication.userName));
			nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
			nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
			nvps.add(new BasicNameValuePair("picExtName", "png"));
			if(1 == flag){
				nvps.add(new BasicNameValuePair("picType", "idCard"));
				nvps.add(new BasicNameValuePair("picBuffer", idFrontPicture));
				Log.e("SettingManagementActivity", "uploadPicture(),nvps.add(new BasicNameValuePair(picBuffer, idFrontPicture));");
			} else if(2 == flag){
				nvps.add(new BasicNameValuePair("picType", "idCardReverse"));
				nvps.add(new BasicNameValuePair("picBuffer", idBackPicture));
				Log.e("SettingManagementActivity", "uploadPicture(),nvps.add(new BasicNameValuePair(picBuffer, idBackPicture));");
			} else if(3 == flag){
				nvps.add(new BasicNameValuePair("picType", "person"));
				nvps.add(new BasicNameValuePair("picBuffer", personalPicture));
				Log.e("SettingManagementActivity", "uploadPicture(),nvps.add(new BasicNameValuePair(picBuffer, personalPicture));");
			} else if(4 == flag){
				nvps.add(new BasicNameValuePair("picType", "card"));
				nvps.add(new BasicNameValuePair("picBuffer", bankCardPicture));
				Log.e("SettingManagementActivity", "uploadPicture(),nvps.add(new BasicNameValuePair(picBuffer, bankCardPicture));");
			}
			
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			
			HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
	        int code = httpResponse.getStatusLine().getStatusCode();
	        Log.e("SettingManagementActivity", "uploadPicture(),code == " + code);
	        if(code == 200){
	        	
	        	switch (flag) {
				case 2:
					ToastString = "身份证照片上传成功";
					UiHandler.sendEmptyMessage(3);
					break;

				case 3:
					ToastString = "个人照片上传成功";
					UiHandler.sendEmptyMessage(3);
					break;
					
				case 4:
					ToastString = "银行照片上传成功";
					UiHandler.sendEmptyMessage(3);
					break;
				}
	        }
		} catch (ClientProtocolException e) {
			Log.e("SettingManagementActivity", "uploadPicture(),ClientProtocolException e == " + e);
		} catch (IOException e) {
			Log.e("SettingManagementActivity", "uploadPicture(),IOException e == " + e);
			ToastString = getResources().getString(R.string.network_connection_is_unavailabl);
    		UiHandler.sendEmptyMessage(1);
		} catch (Exception e) {
			Log.e("SettingManagementActivity", "uploadPicture(),Exception e == " + e);
		}
		
		return true;
	}
	
	/**
	 * 获取照片
	 */
	private void getPicture(String string){
		new AlertDialog.Builder(this).setTitle(string).setItems(R.array.update_photo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:  // 相册
                	if (null != bitmap){
    					bitmap = null;
    				}
                	
                	Intent picture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                	startActivityForResult(picture, 13);
					
                    break;
                case 1:  // 拍照
                	Log.e("SettingManagementActivity", "getPicture(), BitmapUtils.convertedBitmap == " + BitmapUtils.convertedBitmap);
                	if (null != BitmapUtils.convertedBitmap){
                		BitmapUtils.convertedBitmap = null;
    				}
                    
                    File fos = null;
                    
                    try {
                    	imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + photoName;
    					Log.e("SettingManagementActivity", "case R.id.photograph_id: imagePath == " + imagePath);
    					
    					fos = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + photoName);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
                    
                    withdrawalPhotoUri = Uri.fromFile(fos);
                    Log.e("SettingManagementActivity", "case R.id.photograph_id: withdrawalPhotoUri == " + withdrawalPhotoUri);
                    
                    Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                    Log.e("SettingManagementActivity", "case R.id.photograph_id: withdrawalPhotoUri == " + withdrawalPhotoUri);
                    cameraIntent.putExtra("orientation", 0);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, withdrawalPhotoUri);
                    
                    startActivityForResult(cameraIntent, 12);
					
                    break;
                }
            }
          }).create().show();
	}
	
	@SuppressLint("NewApi") 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Uri pictureUri;
		Log.e("SettingManagementActivity", "onActivityResult(), requestCode == " + requestCode + ", resultCode == " + resultCode);
		Log.e("SettingManagementActivity", "onActivityResult(), data == " + data);
		
		if (resultCode == RESULT_OK){
			bitmap = null;
			
			switch (requestCode){
			case 12:
				String sdState = Environment.getExternalStorageState();
				Log.e("SettingManagementActivity", "onActivityResult(), sdState == " + sdState);
				if(!sdState.equals(Environment.MEDIA_MOUNTED)){
					Log.e("SettingManagementActivity", "onActivityResult(), sd card unmount");
				} else {
					Log.e("SettingManagementActivity", "onActivityResult(), SD card has been mounted");
				}
				
				if (null != withdrawalPhotoUri) {
					processPicture(withdrawalPhotoUri);
				}
				
				break;
				
			case 13:
				if(null == data){
					ToastString = "不能获取照片，请重新选择！";
					UiHandler.sendEmptyMessage(1);
				}else{
					pictureUri = data.getData();
					Log.e("SettingManagementActivity", "onActivityResult(),case REQ_CODE_PICTURE: pictureUri == " + pictureUri);
					
					if (null != pictureUri) {
						processPictureFromAlbum(pictureUri);
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * Handle the picture that you have selected or take out
	 * 
	 * @param uri
	 */
	private void processPicture(Uri uri){
		Log.e("SettingManagementActivity", "processPicture(Uri uri), uri == " + uri);
		Log.e("SettingManagementActivity", "processPicture(Uri uri), imagePath == " + imagePath);
		String targetPath = BitmapUtils.toRegularHashCode(imagePath) + ".jpg";
		BitmapUtils.compressBitmap(imagePath, targetPath, 640.0f);

		bitmap = BitmapUtils.decodeBitmap(imagePath, 150);
		displayImages(bitmap);
	}
	
	private void processPictureFromAlbum(Uri uri){
		Log.e("SettingManagementActivity", "processPicture(Uri uri), uri == " + uri);
		
		String[] filePathColumns = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(uri, filePathColumns, null, null, null);
		if (null != cursor) {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndexOrThrow(filePathColumns[0]);
			String imagePath = cursor.getString(columnIndex);
			Log.e("SettingManagementActivity", "processPicture(Uri uri), imagePath == " + imagePath);

			if(null == imagePath || "".equals(imagePath)){
				ToastString = "不能获取图片的路径，请重新选择！";
				UiHandler.sendEmptyMessage(1);
			}else{
		        String targetPath = BitmapUtils.toRegularHashCode(imagePath) + ".jpg";
				BitmapUtils.compressBitmap(imagePath, targetPath, 640.0f);

				bitmap = BitmapUtils.decodeBitmap(imagePath, 150);
				displayImages(bitmap);
				cursor.close();
			}
		}
	}
	
	protected void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
		Log.e("SettingManagementActivity", "cropImageUri()");
	    Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setType("image/*");
	    
	    intent.setDataAndType(uri, "image/*");
	    intent.putExtra("crop", "true");
	    intent.putExtra("aspectX", 2);
	    intent.putExtra("aspectY", 2.6);
	    intent.putExtra("outputX", outputX);
	    intent.putExtra("outputY", outputY);
	    intent.putExtra("scale", true);
	    intent.putExtra("return-data", true);
	    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	    intent.putExtra("noFaceDetection", true);
	    startActivityForResult(intent, requestCode);
  }
	
	/**
	 * Display pictures that you have selected or take out
	 * 
	 * @param imageBitmap
	 */
	private void displayImages(Bitmap imageBitmap){
		Log.e("SettingManagementActivity", "displayImages(),case REQ_CODE_PICTURE: imageBitmap == " + imageBitmap);
		
		if(null != imageBitmap){
			bitmap = imageBitmap;
			Log.e("SettingManagementActivity", "displayImages(),case REQ_CODE_PICTURE: bitmap == " + bitmap);
			
			if(null != bitmap){
				if (1 == addPicture) {
	        		BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
					idFrontPhoto.setBackgroundDrawable(bd);
					idFrontPictureText.setVisibility(View.GONE);
					
	        		idFrontPicture = bitmaptoString(bitmap);
	        		idFrontBitmap = bitmap;
	        		Log.e("SettingManagementActivity", "displayImages(),case REQ_CODE_PICTURE: idFrontBitmap == " + idFrontBitmap);
	        	}else if(2 == addPicture){
	        		BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
					idBackPhoto.setBackgroundDrawable(bd);
					idBackPictureText.setVisibility(View.GONE);
					
	        		idBackPicture = bitmaptoString(bitmap);
	        		idBackBitmap = bitmap;
	        		Log.e("SettingManagementActivity", "displayImages(),case REQ_CODE_PICTURE: idBackBitmap == " + idBackBitmap);
	        	}else if(3 == addPicture){
	        		BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
					personalPhoto.setBackgroundDrawable(bd);
					personalPictureText.setVisibility(View.GONE);
					
	        		personalPicture = bitmaptoString(bitmap);
	        		personalBitmap = bitmap;
	        		Log.e("SettingManagementActivity", "displayImages(),case REQ_CODE_PICTURE: personalBitmap == " + personalBitmap);
	        	}else if(4 == addPicture){
	        		BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
					bankCardPhoto.setBackgroundDrawable(bd);
					
	        		bankCardPicture = bitmaptoString(bitmap);
	        		bankCardBitmap = bitmap;
	        		Log.e("SettingManagementActivity", "displayImages(),case REQ_CODE_PICTURE: bankCardBitmap == " + bankCardBitmap);
	        	}
			}
		}
	}
}
