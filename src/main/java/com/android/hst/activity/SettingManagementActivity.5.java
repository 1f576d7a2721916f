package com.android.hst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@SuppressLint({ "HandlerLeak", "SdCardPath" })
public class SettingManagementActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener, TimePicker.OnTimeChangedListener {
	// This must be assigned before either compress method fails, since the catch blocks send
	// message 1 through it.
	public static Handler UiHandler;
	public static String ToastString;
	private BitmapFactory.Options options;

	/**
	 * 压缩bitmap的质量
	 */
	private Bitmap compressImageQuality(Bitmap bitmapImage) {
		if (bitmapImage != null) {
			Log.e("SettingManagementActivity",
					"compressImageQuality(Bitmap bitmapImage), bitmapImage.getWidth() == "
							+ bitmapImage.getWidth());
			Log.e("SettingManagementActivity",
					"compressImageQuality(Bitmap bitmapImage), bitmapImage.getHeight() == "
							+ bitmapImage.getHeight());
		}
		Bitmap bitmap_ = null;
		try {

			if (bitmapImage != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int compressionRatio = 100;
				bitmapImage.compress(Bitmap.CompressFormat.JPEG,
						compressionRatio, baos);
				Log.e("SettingManagementActivity",
						"compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length 1 == "
								+ baos.toByteArray().length);
				Log.e("SettingManagementActivity",
						"compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length/1024 == "
								+ baos.toByteArray().length / 1024);
				// Each pass re-encodes from the original at 10 points lower quality (90, 80, …)
				// until the JPEG is at most 1024 KB.
				while (baos.toByteArray().length / 1024 > 1024) {
					baos.reset();
					compressionRatio -= 10;
					bitmapImage.compress(Bitmap.CompressFormat.JPEG,
							compressionRatio, baos);
					Log.e("SettingManagementActivity",
							"compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length 2 == "
									+ baos.toByteArray().length);
					Log.e("SettingManagementActivity",
							"compressImageQuality(Bitmap bitmapImage), baos.toByteArray().length/1024 == "
									+ baos.toByteArray().length / 1024);
				}
				Log.e("SettingManagementActivity",
						"compressImageQuality(), baos.toByteArray().length/1024 == "
								+ baos.toByteArray().length / 1024);
				ByteArrayInputStream isBm = new ByteArrayInputStream(
						baos.toByteArray());
				bitmap_ = BitmapFactory.decodeStream(isBm, null, null);
				isBm.close();

			}

		} catch (Exception e) {
			// On any failure the method returns null.
			Log.e("SettingManagementActivity",
					"compressImageQuality(Bitmap imageBitmap),e == " + e);
			ToastString = "照片选择失败，您选择的照片太大了，请换一张小的照片！";
			UiHandler.sendEmptyMessage(1);
		}
		return bitmap_;
	}

	/**
	 * 用BitmapFactory.Options按比例缩小图片，降低图片的像素，缩小它占用的内存大小，然后再压缩质量。
	 * 
	 * @param imageBitmap
	 */
	private Bitmap compressImageSize(Bitmap imageBitmap) {
		Log.e("SettingManagementActivity", "compressImageSize(Bitmap image)");
		Log.e("SettingManagementActivity",
				"compressImageSize(Bitmap bitmapImage), imageBitmap.getWidth() == "
						+ imageBitmap.getWidth());
		Log.e("SettingManagementActivity",
				"compressImageSize(Bitmap bitmapImage), imageBitmap.getHeight() == "
						+ imageBitmap.getHeight());
		Bitmap bitmap = null;
		options = new BitmapFactory.Options();
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			Log.e("SettingManagementActivity",
					"compressImageSize(),baos.toByteArray().length 1 == "
							+ baos.toByteArray().length);
			Log.e("SettingManagementActivity",
					"compressImageSize(),baos.toByteArray().length / 1024 == "
							+ baos.toByteArray().length / 1024);
			// Only images whose full-quality JPEG is at least 1024 KB get sampling and
			// re-encoding; smaller ones are decoded once below with default options.
			if (baos.toByteArray().length / 1024 >= 1024) {
				options.inPurgeable = true;
				options.inSampleSize = 1;
				// Sizes are in whole KB, so 9000 KB passes 8192 and gets inSampleSize 6, while
				// 2000 KB gets 2.
				if ((baos.toByteArray().length / 1024) > 10 * 1024) {
					options.inSampleSize = 8;
				} else if ((baos.toByteArray().length / 1024) > 8 * 1024) {
					options.inSampleSize = 6;
				} else if ((baos.toByteArray().length / 1024) > 3 * 1024) {
					options.inSampleSize = 4;
				} else if ((baos.toByteArray().length / 1024) > 800) {
					options.inSampleSize = 2;
				}
				int compressionRatio = 100;
				// Each pass re-encodes the original bitmap at 5 points lower quality (95, 90, …)
				// until the JPEG is at most 800 KB.
				while (baos.toByteArray().length / 1024 > 8 * 100) {
					baos.reset();
					compressionRatio -= 5;
					imageBitmap.compress(Bitmap.CompressFormat.JPEG,
							compressionRatio, baos);
					Log.e("SettingManagementActivity",
							"compressImageSize(Bitmap bitmapImage), compressionRatio == "
									+ compressionRatio);
					Log.e("SettingManagementActivity",
							"compressImageSize(Bitmap bitmapImage), baos.toByteArray().length 2 == "
									+ baos.toByteArray().length);
					Log.e("SettingManagementActivity",
							"compressImageSize(Bitmap bitmapImage), baos.toByteArray().length/1024 == "
									+ baos.toByteArray().length / 1024);
				}
				Log.e("SettingManagementActivity",
						"compressImageSize(), baos.toByteArray().length/1024 == "
								+ baos.toByteArray().length / 1024);
				options.inTempStorage = new byte[100 * 1024];
				// RGB_565 stores 2 bytes per pixel instead of 4, halving decoded memory.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inInputShareable = true;
				// With inJustDecodeBounds set, decodeStream reads only the dimensions into options
				// and returns no pixels.
				options.inJustDecodeBounds = true;
				Log.e("SettingManagementActivity",
						"compressImageSize(),options.inSampleSize == "
								+ options.inSampleSize);
				ByteArrayInputStream isBm = new ByteArrayInputStream(
						baos.toByteArray());
				bitmap = BitmapFactory.decodeStream(isBm, null, options);
				options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
				Log.e("SettingManagementActivity",
						"compressImageSize(),options.inTargetDensity == "
								+ options.inTargetDensity);
				options.inScaled = true;

			}
			// This must be cleared after the bounds pass, or the next decode would return no
			// bitmap.
			options.inJustDecodeBounds = false;
			ByteArrayInputStream isBm = new ByteArrayInputStream(
					baos.toByteArray());
			bitmap = BitmapFactory.decodeStream(isBm, null, options);
			Log.e("SettingManagementActivity", "compressImageSize(), bitmap == "
					+ bitmap);
			Log.e("SettingManagementActivity",
					"compressImageSize(), baos.toByteArray().length/1024 == "
							+ baos.toByteArray().length / 1024);
		} catch (Exception e) {
			Log.e("SettingManagementActivity",
					"compressImageSize(Bitmap imageBitmap),e == " + e);
			ToastString = "照片选择失败，您选择的照片太大了，请换一张小的照片！";
			UiHandler.sendEmptyMessage(1);
		}
		Log.e("SettingManagementActivity", "compressImageSize(),bitmap == "
				+ bitmap);
		// Every result goes through the quality pass; a null bitmap from a failed decode comes
		// back as null.
		return compressImageQuality(bitmap);

	}

	/**
	 * 将bitmap转换为string
	 */
	private String bitmaptoString(Bitmap bitmap) {
		// 将Bitmap转换成字符串
		String string = "";
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		// A null bitmap yields an empty string.
		if ((bitmap == null) || (bStream == null)) {
			return "";
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bStream);
		byte[] bytes = bStream.toByteArray();
		// Base64.DEFAULT inserts line breaks into the encoded text.
		string = Base64.encodeToString(bytes, Base64.DEFAULT);

		return string;
	}

}
