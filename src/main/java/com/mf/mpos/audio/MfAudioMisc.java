/*
 * Static helpers for the audio recorder: hex logging of sample or byte buffers, writing recordings
 * to disk with an optional 44-byte WAV header, loading a whole file, looking up the app files path
 * and external storage path, formatting timestamps, and bounded byte copying and string decoding.
 * init must run before getFilePath, because the stored path stays null until then. The copy
 * helpers clamp the length to what both arrays can hold, and the byte-slice and string helpers are
 * built on them.
 */
package com.mf.mpos.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MfAudioMisc {
    private static Context appctx;
    private static String m_app_data_path;

    /**
     * Keeps only the low byte of each short, so a sample of 0x1234 logs as 34; len must not exceed
     * buff.length.
     */
    public static void traceHex(String Tag,String tip,short buff[],int len)
    {
        byte tmp[]=new byte[len];
        for(int n=0;n<len;n++){
            tmp[n]=(byte)buff[n];
        }
        traceHex(Tag,tip,tmp,len);
    }
    /**
     * Masking with 0xFF maps a negative byte into 0..255, so -1 gives "FF" and 10 gives "0A" after
     * zero padding.
     */
    public static String byte2asc(byte data) {
        String hs = Integer.toHexString(data & 0xFF).toUpperCase();
        if (hs.length() == 1) {
            hs = "0" + hs;
        }
        return hs;
    }
    public static void traceHex(String Tag,String tip,byte buff[],int len)
    {
        String log="";
        Log.d(Tag, tip);
        for(int i=0; i < len; i++) {
            int tmp=buff[i];
            // Adding 256 maps negative bytes into 0..255, e.g. -2 becomes 254 and logs as "FE".
            if(tmp<0) tmp+=256;
            String hex=Integer.toHexString(tmp).toUpperCase();
            if(tmp < 0x10)
                hex="0"+hex;
            log+=hex+" ";
            // Flushes after every 16th byte so each log line holds 16 hex pairs; whatever remains
            // is logged after the loop.
            if(i%16==15){
                Log.d(Tag, log);
                log="";
            }
        }
        if(log!=null)  Log.d(Tag, log);
    }

        /**
         * Builds a 44-byte little-endian RIFF/WAVE PCM header: totalDataLen goes in the RIFF size
         * field and totalAudioLen in the data chunk size, with format tag 1, fmt size 16, block
         * align fixed at 4 and 16 bits per sample. Each 32-bit field is written low byte first,
         * e.g. 44100 = 0xAC44 becomes 44 AC 00 00. A write failure is printed, not thrown.
         */
        public static void WriteWaveFileHeader(
                FileOutputStream out, long totalAudioLen,
                long totalDataLen, long longSampleRate,int channels, long byteRate) {

        byte[] header = {
                'R', 'I', 'F', 'F',
                (byte) (totalDataLen & 0xff),
                (byte) ((totalDataLen >> 8) & 0xff),
                (byte) ((totalDataLen >> 16) & 0xff),
                (byte) ((totalDataLen >> 24) & 0xff),
                'W', 'A', 'V', 'E',
                'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0,
                (byte)channels, 0,
                (byte) (longSampleRate & 0xff),
                (byte) ((longSampleRate >> 8) & 0xff),
                (byte) ((longSampleRate >> 16) & 0xff),
                (byte) ((longSampleRate >> 24) & 0xff),
                (byte) (byteRate & 0xff),
                (byte) ((byteRate >> 8) & 0xff),
                (byte) ((byteRate >> 16) & 0xff),
                (byte) ((byteRate >> 24) & 0xff),
                4,0,
                16, 0,
                'd', 'a', 't', 'a',
                (byte) (totalAudioLen & 0xff),
                (byte) ((totalAudioLen >> 8) & 0xff),
                (byte) ((totalAudioLen >> 16) & 0xff),
                (byte) ((totalAudioLen >> 24) & 0xff)
        };
        try {
            out.write(header, 0, 44);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the array from available() and fills it with one read; any IOException is printed and
     * the method returns whatever data holds at that point, which is null if the file could not be
     * opened.
     */
    public static byte[] loadWaveFile(String inFilename)
    {
        byte[] data=null;
        try {
            FileInputStream in=new FileInputStream(inFilename);
            try {
                int length = in.available();
                data = new byte[length];
                in.read(data);
            } finally {
                in.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * With savewav false the header branch is skipped, so the file holds only the raw bytes under
     * the ".xnv" suffix; ".wav" and the header apply only when savewav is true. An empty array
     * returns before any file is created or truncated.
     */
    public static void saveWaveFile(String outFilename,byte[] data,int sampleRateInHz)
    {
        boolean savewav=false;
        long totalAudioLen=0;
        long longSampleRate = 1000;
        int channels = 1;
        // 16 bits × 1000 samples per second × 1 channel / 8 = 2000 bytes per second for the
        // header's byte-rate field.
        long byteRate = 16 * longSampleRate * channels / 8;
        if(data.length==0) return;
        String fileName="";
        if(savewav==false){
            fileName=outFilename+".xnv";
        }else{
            fileName=outFilename+".wav";
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName,false);
            totalAudioLen=data.length;
            // The extra 36 is the 44-byte header minus the 8 bytes taken by "RIFF" and its own
            // size field.
            long totalDataLen=totalAudioLen+36;
            if(data.length==0){
                int i=0;
            }
            Log.w("MfAudioMisc","saveWaveFile:"+data.length);
            if(savewav!=false) WriteWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels,
                    byteRate);
            out.write(data);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again here covers the path where a write throws before the close inside the
            // try.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Appends a trailing slash to the files directory so callers can add a file name directly.
	 */
	public static void init(Context ctx) {
		appctx=ctx.getApplicationContext();
        m_app_data_path=ctx.getFilesDir().getAbsolutePath()+"/";
		return;
	}

    public static String   getFilePath(){
        return m_app_data_path;
    }
    /**
     * Uses external storage when it is mounted and the data directory otherwise; "/audio/" is
     * appended in both cases.
     */
    public static String  getSDPath(){
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        else{
            sdDir = Environment.getDataDirectory();
        }
        return sdDir.toString() + "/audio/";
    }
public static String get_date_time(String flag) {
    SimpleDateFormat dateformat=new SimpleDateFormat(flag);
    Calendar cal=Calendar.getInstance();
    // java.sql.Date extends java.util.Date, so the formatter sees the current instant.
    java.util.Date da=new Date(cal.getTimeInMillis());
    String mrt = dateformat.format(da);
    return mrt;
}
    public static void Sleep(long msec)
    {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * mkdir creates only the last path segment, so this returns false when a parent folder is
     * missing as well as on other failures.
     */
    public static boolean isFolderExists(String strFolder) {
        File file = new File(strFolder);
                if (!file.exists()) {
                    if (file.mkdir()) {
                        return true;
                    } else
                        return false;
                }
                return true;
    }
    public static int memcpy(byte []dst,byte []src ,int len)
    {
        return memcpy(dst,0,src,0, len);
    }
    /**
     * 拷贝字节内存
     */
    public static int memcpy(byte []dst,int des_i,byte []src,int src_i,int len)
    {
        try{
            if(len>dst.length-des_i)  len=dst.length-des_i;
            if(len>src.length-src_i) len=src.length-src_i;
            for(int n=0;n<len;n++)
            {
                dst[n+des_i]=src[n+src_i];
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return len;
    }

    /**
     * 字节数组 指定offset,并返回新的拷贝字节
     */
    @SuppressLint("DefaultLocale")
    public static byte[] getByteArray(byte []src, int off){
        return getByteArray(src,off,src.length-off);
    }

    /**
     * 直接取源
     */
    public static byte[] getByteArray(byte []src, int off, int size){
        // The result always has size elements; if src holds fewer than size bytes after off, the
        // tail stays zero.
        byte []dst=new byte[size];
        MfAudioMisc.memcpy(dst, 0, src, off, size);
        return dst;
    }

    /**
     * 字节转化为字符串
     */
    public static String BytesToStr(byte[] buff,int off,int len,String code)
    {
        String data="";
        // A non-positive len yields "", and an unsupported charset name also leaves the result
        // empty.
        if(len>0)
        {
            byte[] tmp=getByteArray(buff,off,len);
            try {
                data=new String(tmp,code);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return data;
    }
    /**
     * Treats the buffer as NUL-terminated text and decodes the bytes before the first zero as
     * UTF-8, or the whole array if it has no zero.
     */
    public static String BytesToStrByJni(byte []buff)
    {
        int n=0;
        for(n=0;n<buff.length;n++)
            if( (buff[n]==0) )
                break;
        if(n>=buff.length) n=buff.length;
        return BytesToStr(buff,0,n,"UTF8");
    }
}
