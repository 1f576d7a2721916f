package com.android.hst.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture helpers for the photo slots: a compressed copy on disk and a small bitmap for display
 * and upload.
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * The scaled bitmap compressBitmap made last. Callers recycle it and set it to null when done;
     * the bitmap decodeBitmap returns is a separate object.
     */
    public static Bitmap convertedBitmap;

    /**
     * A file path without extension for a copy of imagePath: the temporary directory (the app's
     * cache on a device) plus the hash code of the path, made non-negative.
     */
    public static String toRegularHashCode(String imagePath) {
        String hash = Integer.toString(imagePath.hashCode() & 0x7fffffff);
        return new File(System.getProperty("java.io.tmpdir"), hash).getAbsolutePath();
    }

    /**
     * Decodes srcPath scaled so that its longer side is at most maxSize pixels, keeps the result
     * in convertedBitmap and writes it to targetPath as a JPEG. Returns false if the source
     * cannot be decoded or the copy cannot be written.
     */
    public static boolean compressBitmap(String srcPath, String targetPath, float maxSize) {
        Bitmap source = decodeBitmap(srcPath, (int) (maxSize * 2));
        if (source == null) {
            return false;
        }
        float scale = maxSize / Math.max(source.getWidth(), source.getHeight());
        if (scale < 1) {
            convertedBitmap = Bitmap.createScaledBitmap(source,
                    Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), true);
            source.recycle();
        } else {
            convertedBitmap = source;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(targetPath);
            return convertedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            Log.e(TAG, "compressBitmap(), " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "compressBitmap(), " + e);
                }
            }
        }
    }

    /**
     * Decodes path, sampled down by powers of two until its longer side is at most size pixels.
     * Returns null if the file cannot be decoded.
     */
    public static Bitmap decodeBitmap(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        if (longer <= 0) {
            return null;
        }
        int sample = 1;
        while (longer / sample > size) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
