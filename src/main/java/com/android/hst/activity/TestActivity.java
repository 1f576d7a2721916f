/*
 * Shows a full-screen image decoded from the static pictureString as an ImageView background and
 * closes when the image is tapped. The caller must set pictureString before starting the activity.
 * The intent's "pictureStringKey" int is only logged. small and EnlargeImage keep a running scale
 * factor and build a scaled bitmap into a new ImageView.
 */
package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.yishua.R;

public class TestActivity extends Activity implements View.OnClickListener{

	private int displayWidth;
	private int displayHeight;
	private int bmpWidth; //图片的宽
	private int bmpHeight;//图片的高
	private ImageView mImageView;
	private Bitmap bitmap = null;
	private MerchantInformationActivity merchantInformationActivity;
	/**
	 * The only route for image data into this screen: onCreate decodes it, and the intent carries
	 * just an int.
	 */
	public static String pictureString = "";
	private static final String TAG = "TestActivity";
	private int id = 0;
	private float scaleWidth = 1;
    private float scaleHeight = 1;
	 @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	  {
	    super.onCreate(savedInstanceState);
	    // Made with new rather than started, and used only for its stringToBitmap method.
	    merchantInformationActivity = new MerchantInformationActivity();
	    setContentView(R.layout.full_imageview_layout);
	    Intent intent = getIntent();
	    // getExtras() must be non-null, so a launch without extras throws here.
	    int pictureTag = intent.getExtras().getInt("pictureStringKey");
	    Log.e(TAG, "onCreate(),pictureTag == "+pictureTag);
	      bitmap = merchantInformationActivity.stringToBitmap(pictureString);
	      Log.e(TAG, "onCreate(),bitmap == "+bitmap);
	      BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bitmap);
	    
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    displayWidth = dm.widthPixels; //显示屏宽
	    displayHeight = dm.heightPixels - 80;
	    mImageView = (ImageView)findViewById(R.id.imageView_id);
	    
	    mImageView.setBackgroundDrawable(bmpDraw);
	    mImageView.setOnClickListener(this);
	    // The decode must succeed; a null bitmap throws here.
	    bmpWidth = bitmap.getWidth();
	    bmpHeight = bitmap.getHeight();
	}
	 
	 
	 private void small() {
		 int bitmapWidth = bitmap.getWidth();
		 int bitmapHeight = bitmap.getHeight();

		// 计算缩放比例
		scaleWidth = (float) (scaleWidth * 0.8);
		scaleHeight = (float) (scaleHeight * 0.8);

		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		// 得到新的图片
		Bitmap newbmp = Bitmap.createBitmap(bitmap, displayWidth / 2,
				displayHeight / 2, bitmapWidth, bitmapHeight, matrix,
				true);
		id++;
		ImageView iv = new ImageView(this);
		iv.setId(id);
		

		iv.setImageBitmap(newbmp);
		

	}

	private void EnlargeImage() {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// Same accumulation upward: two calls give 1.25 × 1.25 = 1.5625.
		scaleWidth = (float) (scaleWidth * 1.25);
		scaleHeight = (float) (scaleHeight * 1.25);

		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		// 得到新的图片
		Bitmap newbmp = Bitmap.createBitmap(bitmap, displayWidth / 2,
				displayHeight / 2, bitmapWidth, bitmapHeight, matrix,
				true);
		id++;
		ImageView iv = new ImageView(this);
		iv.setId(id);
		
		iv.setImageBitmap(newbmp);
		

		if (scaleWidth * 1.25 * bitmapWidth > displayWidth) {

		}

	}
	 @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView_id:
			// Tapping the image is the only way out apart from back.
			finish();
			break;

		default:
			break;
		}
	}

	
}
