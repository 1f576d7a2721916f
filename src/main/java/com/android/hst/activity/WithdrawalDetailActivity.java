/*
 * Shows one withdrawal record picked from the shared withdrawalAuditList, loads its bill picture
 * from the server, and lets the user photograph a replacement and upload it. onCreate fills the
 * text fields from the list entry at the intent's "item" index and starts a background download.
 * The download's result reaches the view through the updateView message. Tapping the reupload text
 * opens the camera with an output file, and onActivityResult shrinks that file and shows it
 * through displayImages. displayImages asks for confirmation before reUploadBill posts the picture
 * as Base64 on a worker thread, and worker threads report back only through the static UiHandler,
 * ToastString and downLoadBitmap.
 */
package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.hst.common.BitmapUtils;
import com.android.yishua.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class WithdrawalDetailActivity extends Activity implements View.OnClickListener, View.OnTouchListener{
	
	// Request codes passed to startActivityForResult and matched in onActivityResult.
	private static final int CROP_PICTURE = 12;       //裁剪
	private static final int REQ_CODE_CAMERA = 11;     //拍照
	
	private final static String TAG = "WithdrawalDetailActivity";
	// Holds the picture last fetched or decoded. It is written by the download thread and by
	// processPicture, and cleared on any RESULT_OK activity result and in onDestroy.
	private static Bitmap downLoadBitmap;
	private static Handler UiHandler; 
	// Text for the next ToastShow message; it is set just before each send so the handler shows
	// the latest value.
	private static String ToastString = "";
	private static WithdrawalDetailActivity activity;
	// Filled by the caller before this activity starts; it must hold an entry at whatever "item"
	// index the intent carries.
	public static ArrayList<PosApplication.TradeListInfo> withdrawalAuditList;
	private Context context;
	private Button backBtn;
	private TextView tradeTimeText;
	private TextView tradeNoText;
	private TextView withdrawalAmountText;
	private TextView auditStatusText;
	private TextView reuploadPictureText;
	private ImageView imagePicture;
	private Intent intent;
	// Key of the shown record, used both in the picture URL and in the upload form; it keeps its
	// previous static value when the intent has no item.
	private static String tradeNo = "";
	private static String photoName = "pos_withdrawal_photo.jpg";
	private static Uri withdrawalPhotoUri;//图片URI
	// Photo taken on this screen and not yet confirmed by the server. Being static, it survives
	// into a new instance, where onCreate shows it instead of the downloaded picture; a "0000"
	// upload reply clears it.
	protected static Bitmap photographBitmap = null;
	// Base64 JPEG of whichever picture is currently shown; enlargeImage and the upload both read
	// it.
	private static String pictureString;
	private BitmapFactory.Options options;
	private static final int ToastShow = 1,updateView = 2;
	private String imagePath = "";
	//图片
	private File imageFile = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + photoName);
	private Uri imageUri = Uri.fromFile(imageFile);
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audit_details);
		context=this;
		activity = this;
		
		// Each instance gets a name from the current time, so a new photo goes to a new file; hh
		// is the 12-hour field.
		photoName = DateFormat.format("yyyyMMdd_hhmmss",Calendar.getInstance(Locale.CHINA)) + "_posWithdrawalPhoto.jpg";
		Log.e(TAG, "onCreate(), photoName == " + photoName);
		
		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		
		tradeTimeText = (TextView)findViewById(R.id.withdrawal_time_id);
		tradeNoText = (TextView)findViewById(R.id.trade_no_id);
		withdrawalAmountText = (TextView)findViewById(R.id.withdrawal_amount_id);
		auditStatusText = (TextView)findViewById(R.id.audit_status_id);
		
		reuploadPictureText = (TextView)findViewById(R.id.reupload_picture_id);
		reuploadPictureText.setOnClickListener(this);
		imagePicture = (ImageView)findViewById(R.id.sales_slip_picture_id);
		imagePicture.setOnClickListener(this);
		
		intent = getIntent();
		// -1 means no row was passed, so the text fields keep their layout defaults.
		int position = intent.getIntExtra("item", -1);
		Log.e(TAG, "onCreate(), position == " + position);
		if(-1 != position){
			tradeTimeText.setText(withdrawalAuditList.get(position).tradeDate);
			tradeNo = withdrawalAuditList.get(position).tradeNo;
			tradeNoText.setText(withdrawalAuditList.get(position).tradeNo);
			withdrawalAmountText.setText(withdrawalAuditList.get(position).tradeAmount);
			auditStatusText.setText(withdrawalAuditList.get(position).auditStatus);
		}
		Log.e(TAG, "onCreate(), tradeNo == " + tradeNo);
		Log.e(TAG, "onCreate(), photographBitmap == " + photographBitmap);
		// A pending photo from an earlier instance is shown and encoded here, and because
		// photographBitmap is non-null the download started below will not replace it in the view.
		if(null != photographBitmap){
			BitmapDrawable bd = new BitmapDrawable(getResources(), photographBitmap);
			imagePicture.setBackgroundDrawable(bd);
			pictureString = bitmaptoString(photographBitmap);
			bd = null;
		}
		
		// Created on the main thread, so handleMessage runs there even when worker threads send
		// the message.
		UiHandler = new Handler(){   
            @Override 
            public void handleMessage (Message msg) {   
                switch (msg.what) {
                	case ToastShow:
                		Toast.makeText(context, ToastString,Toast.LENGTH_SHORT).show();  
                	    break;
                	case updateView:
                		BitmapDrawable bd = new BitmapDrawable(getResources(), downLoadBitmap);
                		imagePicture.setBackgroundDrawable(bd);
                		break;
                 }
            }
        };
		String url = "https://payment.paygate.example/mpos/api/transmgr/billPic?tradeNo=" + tradeNo;
		// getBitmap returns as soon as its thread starts, so this stores whatever the static field
		// already held; the downloaded image arrives later.
		downLoadBitmap = getBitmap(url);
	}
	
	/**
	 * 图片的上传
	 * @param account
	 * @param pw
	 * @param tradeNo
	 * @param signPicString
	 * @return
	 */
	public boolean reUploadBill(String account, String pw, String tradeNo, String signPicString) {
		// The progress dialog opens on the calling thread. The worker dismisses it when the
		// upload ends, and onResume dismisses it too.
		PosApplication.dialogToast(activity,"","正在上传...");
		Log.e(TAG, "reUploadBill(), signPicString == " + signPicString);
  		
		final String uri = "https://payment.paygate.example/mpos/api/transmgr/reUploadBill";
		final HttpPost httpPost = new HttpPost(uri);
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// The form combines PosApplication's login fields with tradeNo and the Base64
					// picture, URL-encoded as UTF-8.
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("userName", PosApplication.userName));		
					nvps.add(new BasicNameValuePair("phoneNo", PosApplication.phoneNumber));
					nvps.add(new BasicNameValuePair("passWord", PosApplication.password));
					nvps.add(new BasicNameValuePair("merNo", PosApplication.merNo));
					nvps.add(new BasicNameValuePair("tradeNo", tradeNo));
					nvps.add(new BasicNameValuePair("signPic", signPicString));
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					
					HttpResponse httpResponse = PosApplication.getNewHttpClient().execute(httpPost);
					int code = httpResponse.getStatusLine().getStatusCode();
					Log.i(TAG, "reUploadBill(),code == " + code);
					// Only an HTTP 200 body is parsed. It must be JSON carrying respCode and
					// respDesc; a missing key throws JSONException, which falls to the generic
					// Exception branch.
					if(code == 200) {
						String receivedData = EntityUtils.toString(httpResponse.getEntity());
						Log.e(TAG, "reUploadBill(),receivedData == " + receivedData);
						JSONObject jsonObj = new JSONObject(receivedData);
						String respCode = jsonObj.getString("respCode");
						String respDesc = jsonObj.getString("respDesc");
						Log.e(TAG, "reUploadBill(), respCode == " + respCode);
						// "0000" means accepted, and clearing photographBitmap makes a later
						// onCreate show the server copy again; any other code puts respDesc into
						// the toast.
						if("0000".equals(respCode)){											//上传成功
							PosApplication.dialogToastDismiss(activity);
							ToastString="上传成功！";
							UiHandler.sendEmptyMessage(ToastShow);
							photographBitmap = null;
						}else{									
							PosApplication.dialogToastDismiss(activity);
							ToastString="上传失败！" + respDesc;
							UiHandler.sendEmptyMessage(ToastShow);
							return ;
						}
					}else{
						PosApplication.dialogToastDismiss(activity);
						ToastString="上传失败！";
						UiHandler.sendEmptyMessage(ToastShow);
					}
				}catch (ClientProtocolException e){
					Log.e(TAG, "reUploadBill(),ClientProtocolException e == " + e);
					PosApplication.dialogToastDismiss(activity);
					ToastString="上传失败！";
					UiHandler.sendEmptyMessage(ToastShow);
				}catch (IOException e){
					Log.e(TAG, "reUploadBill(),IOException e == " + e);
					PosApplication.dialogToastDismiss(activity);
					// Network failures get the resource message, while every other failure shows
					// the generic upload-failed text.
					ToastString = getResources().getString(R.string.network_connection_is_unavailabl);	
					UiHandler.sendEmptyMessage(ToastShow);
				}catch (Exception e){
					Log.e(TAG, "reUploadBill(),Exception e == " + e);
					PosApplication.dialogToastDismiss(activity);
					ToastString="上传失败！";
					UiHandler.sendEmptyMessage(ToastShow);
				}
			}
		}).start();	
		// Returns true once the thread is started; the real outcome reaches the user only as a
		// toast.
		return true;
	}

	// Downloads and decodes the image on a new thread. If no photo is pending, it also encodes the
	// image into pictureString and posts updateView; a stream that cannot be decoded gives a null
	// bitmap and therefore an empty pictureString.
	public static  final Bitmap getBitmap(final String url) { 
		new Thread(new Runnable(){
			@Override
			public void run() {
				try { 
					//加载一个网络图片
					URL myFileUrl = new URL(url); 
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection(); 
					try {
						conn.setDoInput(true); 
						conn.connect(); 
						InputStream is = conn.getInputStream(); 
						try {
							downLoadBitmap = BitmapFactory.decodeStream(is); 
							// A photo the user took wins: the download replaces the view only
							// while photographBitmap is null.
							if(null == photographBitmap){
								pictureString = bitmaptoString(downLoadBitmap);
								UiHandler.sendEmptyMessage(updateView);
							}
						} finally {
							is.close();
						}
					} finally {
						conn.disconnect();
					}
				}catch (MalformedURLException e){ 
						e.printStackTrace(); 
				}catch (IOException e){ 
						e.printStackTrace(); 
				} 
			}
		}).start();
		return downLoadBitmap; 
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume()");
		// Closes any progress dialog still open when the screen comes back, for example after
		// returning from the camera.
		PosApplication.dialogToastDismiss(activity);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy()");
		downLoadBitmap = null;
		// BitmapUtils.convertedBitmap is shared across classes, so it is nulled after recycling;
		// this stops later isRecycled checks from touching a recycled object.
		if(null != BitmapUtils.convertedBitmap && !BitmapUtils.convertedBitmap.isRecycled()){
			BitmapUtils.convertedBitmap.recycle();
			BitmapUtils.convertedBitmap = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.back_btn_id:
				this.finish();
				break;
				
			case R.id.sales_slip_picture_id:
				// pictureString is null if nothing has been downloaded or photographed yet.
				enlargeImage(pictureString, 1);

				break;
				
			case R.id.reupload_picture_id:
				File fos = null;
				try{
					/*
					 * 创建拍照保存图片的路径
					 */
					imagePath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + photoName;
					Log.e(TAG, "case R.id.photograph_id: imagePath == " + imagePath);
					fos = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + photoName);
				}catch(Exception e){
					e.printStackTrace();
				}
				withdrawalPhotoUri = Uri.fromFile(fos);
				Log.e(TAG, "case R.id.photograph_id: withdrawalPhotoUri == " + withdrawalPhotoUri);
				// The mount state is only logged; the camera is started either way.
				boolean isMountSDCard = hasSDCard();
				Log.e(TAG, "case R.id.photograph_id: isMountSDCard == " + isMountSDCard);
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				ContentValues values = new ContentValues();
				Log.e(TAG, "case R.id.photograph_id: withdrawalPhotoUri == " + withdrawalPhotoUri);
				// With EXTRA_OUTPUT set, the camera saves into the file, so onActivityResult reads
				// the file rather than the returned intent.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, withdrawalPhotoUri);
				startActivityForResult(cameraIntent, REQ_CODE_CAMERA);
				break;
				
			default:
				break;
		}
	}
	
	// True only for MEDIA_MOUNTED; a read-only or missing card gives false.
	protected static boolean hasSDCard(){
	    String status = Environment.getExternalStorageState(); 
	    if(status.equals(Environment.MEDIA_MOUNTED)){ 
	        return true; 
	    }else{
	        return false; 
	    } 
	} 
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult(), requestCode == " + requestCode + ", resultCode == " + resultCode);
        Log.e(TAG, "onActivityResult(), data == " + data);
        
        // Cancel and first-user results are only logged, so a cancelled camera leaves everything
        // unchanged.
        if (resultCode == RESULT_CANCELED){
        	Log.e(TAG, "onActivityResult(),RESULT_CANCELED = 0");
        }
        
        if (resultCode == RESULT_FIRST_USER){
        	Log.e(TAG, "onActivityResult(),RESULT_FIRST_USER = 1");
        }
        
        switch (requestCode){
            // This case runs whatever the resultCode is, and decodes the file behind imageUri
            // rather than any data returned in the intent.
            case CROP_PICTURE:
            	Log.e(TAG, "case CROP_BIG_PICTURE: imageUri = " + imageUri);
				if(null != imageUri){
					 Bitmap bitmap = decodeUriAsBitmap(imageUri);  		// 解析Uri这张图片为Bitmap
					 
					 displayImages(bitmap);
				}
                break;
        }
        
        // Only RESULT_OK drops the downloaded picture and processes the new one.
        // withdrawalPhotoUri is static, so it is still set if the activity was recreated while the
        // camera was open.
        if (resultCode == Activity.RESULT_OK){
        	downLoadBitmap = null;
            switch (requestCode){
            	case REQ_CODE_CAMERA:
            		/*
            		 * 获取SD卡状态
            		 * 如果外部探测存储是可用的，返回Environment.MEDIA_MOUNTED
            		 */
					String sdState = Environment.getExternalStorageState();
					Log.e(TAG, "onActivityResult(), sdState == " + sdState);
					/*
					 * 判断SD卡状态
					 */
					if(!sdState.equals(Environment.MEDIA_MOUNTED)){
						Log.e(TAG, "onActivityResult(), sd card unmount");
					}else{
						Log.e(TAG, "onActivityResult(), SD card has been mounted");
					}
					if(null != withdrawalPhotoUri){
						processPicture(withdrawalPhotoUri);
					} 

  					break;
  					
            	default:
            		break;
            }
         }
    }
    
	// Writes a compressed copy to a path named after the hash of the original path, with 640
	// passed to compressBitmap. The bitmap that is shown and then uploaded is decoded again from
	// the original file at imagePath, with 150 passed to decodeBitmap.
	private void processPicture(Uri uri){
		Log.e(TAG, "processPicture(Uri uri), uri == " + uri);
		imagePath = uri.getPath();
		Log.e(TAG, "processPicture(Uri uri), imagePath == " + imagePath);
		String targetPath = BitmapUtils.toRegularHashCode(imagePath) + ".jpg";
		BitmapUtils.compressBitmap(imagePath, targetPath, 640);
		downLoadBitmap = BitmapUtils.decodeBitmap(imagePath, 150);
	    displayImages(downLoadBitmap);
	}
	
	/**
	 * @param uri
	 * @param outputX display image's width
	 * @param outputY display image's height
	 * @param requestCode which intent would start
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
		// Asks the system crop activity for an outputX by outputY image at aspect 2 to 2.6. With
		// return-data set, the result comes back to onActivityResult under requestCode.
		Log.e(TAG, "cropImageUri()");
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
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}
	
	// Opens the image through the content resolver; a missing file returns null, and so does data
	// that decodeStream cannot read.
	private Bitmap decodeUriAsBitmap(Uri uri){
        Bitmap bitmap = null;
        try{
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        }catch (FileNotFoundException e){
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	// A null bitmap does nothing. Otherwise the bitmap becomes the pending photo, is shown and
	// encoded, and a dialog asks whether to upload it.
	private void displayImages(Bitmap imageBitmap){
		
		Log.e(TAG, "displayImages(),imageBitmap == " + imageBitmap);
		
		if(null != imageBitmap){
			photographBitmap = imageBitmap;
			Log.e(TAG, "displayImages(), downLoadBitmap == " + downLoadBitmap);
			if(null != photographBitmap){
				BitmapDrawable bd = new BitmapDrawable(getResources(), photographBitmap);
				imagePicture.setBackgroundDrawable(bd);
				pictureString = bitmaptoString(photographBitmap);
				bd = null;
				
				
				new AlertDialog.Builder(this)
				.setTitle("确定上传？")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			
					@Override
					public void onClick(DialogInterface dialog, int w) {
						dialog.dismiss();
						// The upload sends the string already encoded above, so recycling the
						// shared converted bitmap right after the call does not affect it.
						reUploadBill(PosApplication.userName,PosApplication.password,tradeNo,pictureString);
						if(null != BitmapUtils.convertedBitmap && !BitmapUtils.convertedBitmap.isRecycled()){
							BitmapUtils.convertedBitmap.recycle();
							BitmapUtils.convertedBitmap = null;
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
					
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						// Cancelling keeps photographBitmap set, so the photo stays shown and
						// pending without being sent.
						dialog.dismiss();
						if(null != BitmapUtils.convertedBitmap && !BitmapUtils.convertedBitmap.isRecycled()){
							BitmapUtils.convertedBitmap.recycle();
							BitmapUtils.convertedBitmap = null;
						}
					}
				})
				.show();
			}
			
		}	
	}
	
	// Returns an empty string for a null bitmap. Otherwise the bitmap is sent as JPEG at quality
	// 70, and Base64.DEFAULT breaks the text into lines.
	private static String bitmaptoString(Bitmap bitm){
		String pictureString = "";
		
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		if(bitm != null && baos != null){
			bitm.compress(Bitmap.CompressFormat.JPEG, 70,baos);
			pictureString = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);
			Log.e(TAG, "bitmaptoString(), baos.toByteArray().length/1024 == " + baos.toByteArray().length/1024);
		}
		
		return pictureString;
	}
	
	// Re-encodes at falling JPEG quality until the output is at most 1024 KB, then decodes that
	// output into a new bitmap.
	private Bitmap compressImageQuality(Bitmap bitmapImage){	
		Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), bitmapImage.getWidth() == " +bitmapImage.getWidth());
		Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), bitmapImage.getHeight() == " + bitmapImage.getHeight());
		Bitmap bitmap_ = null;
		if(null != bitmapImage){
			int compressionRatio=100;
			ByteArrayInputStream isBm = null;	
			PosApplication.dialogToast(activity, "", "照片处理中...");
			try {
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				bitmapImage.compress(Bitmap.CompressFormat.JPEG, compressionRatio,baos);  //质量压缩方法，把压缩后的数据存放到baos中 
				Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length 1 == " + baos.toByteArray().length);
				Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length/1024 == " + baos.toByteArray().length/1024);
				// Integer division rounds down, so 1,049,599 bytes counts as 1024 KB and stops the
				// loop. 1,100,000 bytes counts as 1074 KB and triggers a retry at quality 90.
				while (baos.toByteArray().length/1024>1024 ){   //循环判断如果压缩后图片是否大于1024kb
				baos.reset();   //重置baos即清空baos
				// After quality 0, the next step is -10; compress rejects it with
				// IllegalArgumentException, which the catch below turns into the too-large toast.
				compressionRatio -= 10;   //每次都减少10
				bitmapImage.compress(Bitmap.CompressFormat.JPEG, compressionRatio, baos);  //这里压缩compressionRatio%，把压缩后的数据存放到baos中
				Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length 2 == " + baos.toByteArray().length);
				Log.e(TAG, "compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length/1024 == " + baos.toByteArray().length/1024);
				}
				Log.e(TAG, "compressImageQuality(), baos.toByteArray().length/1024 == " + baos.toByteArray().length/1024);
				isBm = new ByteArrayInputStream(baos.toByteArray());  //把压缩后的数据baos存放到ByteArrayInputStream中
	
				bitmap_=BitmapFactory.decodeStream(isBm, null, null);  //把ByteArrayInputStream数据生成图片
				
				isBm.close();
			}catch (Exception e2){
				Log.e(TAG, "compressImageQuality(Bitmap imageBitmap), e == " + e2);
				ToastString = "照片选择失败，您选择的照片太大了，请换一张小的照片！";
				UiHandler.sendEmptyMessage(ToastShow);
			}
		}
		return bitmap_;
	}
	
	private void enlargeImage(String pictureString, int tag){
		Log.e(TAG, "enlargeImage(String pictureString, int tag)");
		Log.e(TAG, "enlargeImage(),pictureString == " + pictureString);
		// The picture goes to TestActivity through its static field rather than an intent extra;
		// only the flag 1 travels in the intent.
		TestActivity.pictureString = pictureString;
		final Intent intent = new Intent(new Intent(WithdrawalDetailActivity.this, TestActivity.class));
		intent.putExtra("pictureStringKey", 1);
		startActivity(intent);
	}
}
