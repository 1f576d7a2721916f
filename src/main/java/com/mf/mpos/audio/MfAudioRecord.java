/*
 * Captures 16-bit mono audio at 44100 Hz on a worker thread, either from the microphone or, when
 * testfilename is set, from a raw little-endian sample file, and passes each chunk to the native
 * decoder. Decoded bytes go into queueData. When comm is on, chunks also go into queueComm, and
 * when save is on they are kept in a list that stopRecord writes to a timestamped file.
 * startRecord and stopRecord coordinate with the worker through isRecording and the volatile
 * status (0 idle, 1 running, 2 finished). A new startRecord waits up to about ten seconds for a
 * previous run to return status to 0.
 */
package com.mf.mpos.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.mf.audio.decode.NativeAudioDecode;
import com.mf.mpos.util.Misc;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MfAudioRecord
{
    private final static String LOG_TAG = "mf.audio.record";
    private static int sampleRateInHz = 44100;
    private static int channelConfig = AudioFormat.CHANNEL_IN_MONO; //单声道
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;


    private static AudioRecordThread mAudiorecordthread;
    /**
     * stopRecord clears this to end the worker's read loop; it is volatile so the worker sees the
     * change.
     */
    private static volatile boolean isRecording = false;// 录音的状态

    /**
     * startRecord clears this before the worker starts, the worker appends to it, and stopRecord
     * reads it only after status reaches 2, so the two sides do not use it at the same time.
     */
    private static ArrayList<short[]> listSave=new ArrayList<short[]>();
    public  static ConcurrentLinkedQueue<Byte> queueData=new ConcurrentLinkedQueue<Byte>();
    /**
     * Once it holds more than 100 chunks it is emptied entirely rather than trimmed, so a slow
     * consumer loses everything queued.
     */
    public  static ConcurrentLinkedQueue<short[]> queueComm=new ConcurrentLinkedQueue<short[]>();

    private static boolean m_comm=false;
    private static boolean m_save=false;
    //-recording   0=init; 1=recording;   2=stopped;
    private static volatile int status=0;
    public   static int wavTotal=0;
    public   static int bit0Total=0;
    public   static int bit1Total=0;
    public   static int byteTotal=0;
    public static int dataTotal=0;
    public static String dataStr="";
    private static int m_bpsBase=1;
    /**
     * Element 0 selects the decoder mode through getfunctype, so the default 1 gives native mode
     * 0.
     */
    private static int m_decodeFlag[]={1,0};

    /**
     * Stores the caller's array by reference, so the worker's test-mode write to element 0 also
     * changes the caller's array.
     */
    public static void setDecodeFlag(int flag[])
    {
        m_decodeFlag=flag;
    }

    public static void setBpsBase(int type)
    {
        m_bpsBase=type;
        Log.w(LOG_TAG,"setBpsBase "+type);
    }
    public static int getBpsBase()
    {
        return m_bpsBase;
    }
    //数据域BPS初始化
    public static void initParam()
    {
    }

    //统计复位
    public  static void initTotal()
    {
    }

    /**
     * Waits at most 100 × 100 ms for a previous run to return status to 0 and then continues
     * either way. The flags and the saved list are reset before the worker starts so the worker
     * sees the new settings.
     */
    public static void startRecord(boolean save,boolean comm){
        Log.i(LOG_TAG,"startRecord ");
        int step=100;
        while((status!=0)&&(step-->0)) {
            Misc.Sleep(100);
            Log.e(LOG_TAG,"startRecord wait status "+status);
        }
        m_save=save;
        m_comm=comm;
        isRecording = true;
        recvheaderdata=false;
        listSave.clear();

        initParam();
        initTotal();
        // The native version text is decoded only up to its first zero byte.
        byte []bver=new byte[64];
        NativeAudioDecode.lib_ver(bver);
        String ver=MfAudioMisc.BytesToStrByJni(bver);
        Log.w(LOG_TAG,"lib ver:"+ver);

        // Set before the worker starts, so the loop below ends only when the worker reports 1
        // (capture open) or 2 (failed or finished).
        status=0;
        mAudiorecordthread = new AudioRecordThread();
        mAudiorecordthread.start();
        // No timeout: returns once the worker sets 1 or 2.
        while(status==0)
        {
            Misc.Sleep(100);
            Log.i(LOG_TAG,"startRecord wait status "+status);
        }
    }
    /**
     * Does nothing unless a recording is active. It waits for status 2 with no timeout so that
     * saveData runs only after the worker has stopped appending. Resetting status to 0 lets the
     * next startRecord begin without waiting.
     */
    public static void stopRecord()
    {
        if(isRecording)
        {
            isRecording = false;
            while(status!=2)
            {
                Misc.Sleep(300);
                Log.i(LOG_TAG,"stopRecord wait status "+status);
            }
            if(m_save){
                saveData();
                listSave.clear();
            }
            status=0;
        }
    }

    public static void decode_mode_init()
    {
        Log.w(LOG_TAG,"decode_mode_init "+getfunctype()+" "+m_bpsBase);
        NativeAudioDecode.decode_mode_init(getfunctype(),m_bpsBase);
    }

    public static int decode_mode_proc(short [] wavBuff,int wavCount,byte[] dataBuff,int[] dataCount)
    {
        int r=NativeAudioDecode.decode_mode_proc(getfunctype(),wavBuff,wavCount,dataBuff,dataCount);
        return r;
    }

    /**
     * Converts the 1-based flag into the native 0-based mode, e.g. m_decodeFlag[0] = 3 gives 2.
     */
    static int getfunctype()
    {
        int type=0;
        type=m_decodeFlag[0]-1;
        return type;
    }

    /**
     * 数据帧录波
     *
     */
    public static void decodeF2FWave(short[] shortArrlist){
        decodeF2FWave1(shortArrlist);
    }

    /**
     * Decodes one chunk into a fresh 4 KB buffer, and the native call reports the byte count in
     * icount[0]. A return value of 1 sets recvheaderdata, which stays set until the next
     * startRecord.
     */
    private static void decodeF2FWave1(short[] perWave){
        byte []recvData=new byte[4*1024];
        int []icount=new int[]{0};
        int r=decode_mode_proc(perWave,perWave.length, recvData,icount);
        if(r==1) recvheaderdata=true;
        if(icount[0]>0) {
            for (int n = 0; n < icount[0]; n++) {
                queueData.add((byte) recvData[n]);
            }
            Log.d(LOG_TAG,"recv data1:"+icount[0]);
        }

    }


    public static boolean recvheaderdata=false;

     private static class AudioRecordThread extends  Thread{
        /**
         * Ten times the minimum buffer size in bytes; run later uses this same number as a count
         * of shorts for rbuf and for each read.
         */
        int bufSizeInByetes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)*10;
        public AudioRecordThread( )
        {
        }

        /**
         * After the first attempt it retries up to 9 more times, 500 ms apart, releasing each
         * uninitialized instance. If every attempt fails, the last uninitialized instance is
         * returned and startRecording throws into run's error path.
         */
        AudioRecord createAudioRecord(){
            int trycount=10;
            AudioRecord ret=new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, bufSizeInByetes);
            Log.i(LOG_TAG,"mAudioRecord.getState() "+ret.getState());
            while(ret.getState() == AudioRecord.STATE_UNINITIALIZED){//重新建立
                if(--trycount<=0) break;
                    ret.release();
                    Misc.Sleep(500);
                    Log.e(LOG_TAG,"new AudioRecord  trycount="+trycount);
                    ret = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, bufSizeInByetes);
            }
            return ret;
        }

        public void run() {
            try {
                int i;
                status=0;
                short[] rbuf;//用来标识当前的缓冲区
                int mLen;

                // Test mode forces decoder flag 3 and bps base 1 before decode_mode_init reads
                // them.
                if(testfilename!=null)
                {
                    m_decodeFlag[0]=3;
                    m_bpsBase=1;
                }
                mLen=bufSizeInByetes;
                decode_mode_init();
                rbuf=new short[mLen];
                FileInputStream fs=null;
                AudioRecord mAudioRecord =null;


                if(testfilename==null){
                    try {
                        mAudioRecord=createAudioRecord();
                        mAudioRecord.startRecording();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(mAudioRecord!=null) mAudioRecord.release();
                        // Rethrowing skips status=1, so the outer catch logs the error and status
                        // becomes 2, which still lets startRecord's wait end.
                        throw e;
                    }
                }else
                {
                    String filePath= MfAudioMisc.getSDPath();
                    fs = new FileInputStream(filePath+testfilename);

                }
                status=1;
                int rlen=0;
                while (isRecording) {
                    //读取数据
                    if(testfilename!=null)
                    {
                        // Each sample takes two bytes, low byte first, e.g. 0x34 0x12 gives
                        // 0x1234; the shift of b[i+1] is sign-extended, so the high byte carries
                        // the sample's sign. End of file breaks the loop, so a test run can finish
                        // before stopRecord is called.
                        byte []b=new byte[mLen*2];
                        int llen;
                        try {
                            llen = fs.read(b,0,mLen*2);
                        } catch (java.io.IOException e) {
                            fs.close();
                            throw e;
                        }
                        if(llen==-1) break;
                        for(i=0;i<llen;i+=2)
                        {
                            rbuf[i/2]=(short)(  (b[i+1]<<8) | (b[i+0]&0xff));//数据是小端模式
                        }
                        rlen=llen/2;
                    }else
                    {
                        rlen=mAudioRecord.read(rbuf, 0, mLen);
                    }
                    if (rlen > 0) {


                    // A fresh copy is needed because rbuf is overwritten on the next read, while
                    // saved and queued chunks must keep their own data.
                    short []tmp=new short[rlen];
                    System.arraycopy(rbuf,0,tmp,0,rlen);

                    wavTotal+=rlen;

                     if(m_save)   listSave.add(tmp);
                     if(m_comm){
                          queueComm.add(tmp);
                          if(queueComm.size()>100) queueComm.clear();
                      }
                     decodeF2FWave(tmp);
                  }
                }
                if(testfilename==null)
                {
                    // Stops the recorder and waits for the stopped state before releasing it;
                    // teardown errors are only printed, so status still reaches 2.
                    try {
                        if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            mAudioRecord.stop();
                            while(mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED){
                                Log.w(LOG_TAG," wait ! AudioRecord.RECORDSTATE_STOPPED ");
                                Misc.Sleep(100);
                            }
                        }else{
                            Log.w(LOG_TAG,"stop mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED");
                        }
                        mAudioRecord.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else
                {
                    fs.close();
                }
            } catch (Throwable t) {
                String err=t.toString();
                Log.e(LOG_TAG,err);
            }
            // Reached whether the run ended normally or through any Throwable, so stopRecord's
            // wait loop ends once the worker returns.
            status=2;
        }
    }



    /**
     * Makes two passes: the first sums chunk lengths to size the output, and the second writes
     * each sample low byte first, e.g. 0x1234 becomes 34 12. The file name is a timestamp, then
     * "-", then m_bpsBase + 1, so base 1 gives a name ending in "-2", and saveWaveFile adds
     * ".xnv".
     */
    private static void saveData(){
        int isize=0;
        int nlist=0;
        int len=listSave.size();
        for(nlist=0;nlist<len;nlist++){
            short[] tk=listSave.get(nlist);
            isize+=tk.length;
        }
        byte recordingData[]=new byte[isize*2];
        isize=0;
        if(len!=listSave.size()) Log.w(LOG_TAG,"save error");
        for(nlist=0;nlist<len;nlist++){
            short[] tk=listSave.get(nlist);
            for(int t=0;t<tk.length;t++){
                recordingData[isize+1] = (byte) ((tk[t] >> 8)& 0xFF);
                recordingData[isize]   = (byte) (tk[t] & 0xFF);
                isize+=2;
            }
        }
        String fileName=MfAudioMisc.get_date_time("yyyyMMddHHmmss")+"-"+(m_bpsBase+1);
        String filePath=MfAudioMisc.getSDPath();
        MfAudioMisc.isFolderExists(filePath);

        MfAudioMisc.saveWaveFile(filePath+fileName,recordingData,sampleRateInHz);
    }

    /**
     * When this is null the worker records from the microphone; when it holds a name, the worker
     * reads that file under getSDPath() and switches to test-mode decoder settings.
     */
    static String testfilename=null;

}
