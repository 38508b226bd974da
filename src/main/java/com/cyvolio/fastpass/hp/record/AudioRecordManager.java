/*
 * Records 16-bit PCM at 44.1 kHz from the microphone, in stereo or in mono when stereo is
 * unsupported, and streams it into an AAC file through the native encoder using two threads that
 * share mFileCacheList. AudioRecordThread reads the audio, reports a volume level to
 * mVolumeHandler and writes the samples into a chain of temp files of about 256 KB each, marking
 * each file complete after it is closed. ProcessAudioRecordThread encodes and deletes the head
 * file once it is complete. setAACFilePath must be called before startAudioRecord. After
 * stopAudioRecord, the processing thread drains the remaining files before it closes the encoder
 * and reports to mFileEncodeHandler.
 */
package com.cyvolio.fastpass.hp.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.utils.Configs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioRecordManager {
	
	private Context mContext;
	private static final int mAudioSource = MediaRecorder.AudioSource.MIC;
	private Handler mVolumeHandler = null;
	private Handler mFileEncodeHandler = null;//编码返回结果传回UI
	private static final String TAG = "AudioRecordManager";
	private static final int mSampleRateInHz = 44100;
    /**
     * Static and not final, so once a fallback switches it to mono, later instances also start
     * with mono.
     */
    private static int mChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private static final int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static final String PREFIX = "tempAudio";
    private int mBufferSizeInBytes;
    private AudioRecord mAudioRecord;
    private Thread mRecordThread;
    private Thread mProcessThread;
    /**
     * Stop flag read by both worker threads; clearing it ends capture, and the encoder thread then
     * drains the files already queued.
     */
    private volatile boolean mIsRecord;
    private String DIR;
    private File mAudioDir;
    private AudioEnconder mAudioEncode;
    private String mAACFilePath;
    /**
     * Gates startAudioRecord: nothing is recorded until setAACFilePath has set this flag.
     */
    boolean mExsitaacFile = false;
	
    /**
     * the max number of bytes recorded in to the cache file
     * the recorded date exceed the max number ,should jump to write into the 
     * file next
     */
    private static final int MAX_NUM_BYTES = 1024*256;
    
    /**
     * Synchronized because the record thread appends while the processing thread removes from
     * index 0; list order is recording order.
     */
    private List<FileCache> mFileCacheList = Collections.synchronizedList(new ArrayList<FileCache>());

	public AudioRecordManager(Context context){
		mContext = context;
		init();
	}
	
	/**
	 * Stops and releases the recorder; the encoder reference is dropped here and recreated by the
	 * next startAudioRecord, while a running processing thread keeps its own local reference.
	 */
	public void destroy(){
		if(mAudioRecord != null){
			if(mIsRecord){
				mIsRecord = false;
				mAudioRecord.stop();
			}
			mAudioRecord.release();
			mAudioRecord = null;
		}
		mAudioEncode = null;
	}
	
	public boolean setAACFilePath(String path){
		mAACFilePath = path;
		mExsitaacFile = true;
		return mExsitaacFile;
	}
	
	//返回编码调用UI句柄
	public void setFileEncodeHandler(Handler handler){
		mFileEncodeHandler = handler;
	}
	
	public void setVolumeHnadler(Handler handler){
		mVolumeHandler = handler;
	}
	
    private void createAudioRecord() {
        mBufferSizeInBytes = AudioRecord.getMinBufferSize(mSampleRateInHz,
                mChannelConfig, mAudioFormat);		
        // A negative size means the stereo setup is rejected, so mono is tried instead.
        if(mBufferSizeInBytes < 0){
        	mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        	mBufferSizeInBytes = AudioRecord.getMinBufferSize(mSampleRateInHz,
                    mChannelConfig, mAudioFormat);
        }
        if(mBufferSizeInBytes > 0){
            mAudioRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, mBufferSizeInBytes);
        	// Construction can succeed yet leave the recorder uninitialised, and then mono is
        	// retried; if that size is also invalid, the uninitialised recorder is kept and
        	// startAudioRecord rejects it by its state.
        	if(mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED){	
        		mChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;              	
                mBufferSizeInBytes = AudioRecord.getMinBufferSize(mSampleRateInHz,
                        mChannelConfig, mAudioFormat);
                if(mBufferSizeInBytes > 0){
                    mAudioRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, mBufferSizeInBytes);
                }        	
        	}
        }
    }
    
    private void destroyAudioRecord(){
    	if(mAudioRecord != null){
    		mAudioRecord.release();
    		mAudioRecord = null;
    	}
    }
    
    private boolean isRecordThreadAlive(){
    	// Either thread counts, so a new session cannot start while the previous one is still
    	// encoding its backlog.
    	return (mRecordThread != null && mRecordThread.isAlive())
    			|| (mProcessThread != null && mProcessThread.isAlive());
    }
    
	private void init() {
		mIsRecord = false;
		mAudioEncode = new AudioEnconder();
		
		DIR = Configs.getDir("/FastPass/VoiceRecord");
		mAudioDir = new File(DIR);
		if (!mAudioDir.exists()) {
			mAudioDir.mkdirs();
		}
		mAACFilePath = "";
	}

	public void startAudioRecord() {
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Toast.makeText(mContext, R.string.sd_card_not_available, Toast.LENGTH_SHORT).show();
			return ;
		}
		
		// Both checks are needed because mIsRecord is already false after stopAudioRecord while
		// the processing thread may still be draining files.
		if (!mIsRecord && !isRecordThreadAlive()) {
			if(mAudioEncode == null){
				mAudioEncode = new AudioEnconder();
			}
			// Deletes any temp files still listed from the previous session.
			initFileCache();
			if(mExsitaacFile){
				createAudioRecord();
				// mBufferSizeInBytes is tested first, so when every size query failed and
				// mAudioRecord was never assigned, the null recorder is not dereferenced.
				if(mBufferSizeInBytes > 0 && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED){
					mAudioRecord.startRecording();
					// Set before the threads start, so both loops see true on their first check.
					mIsRecord = true;
					mRecordThread = new Thread(new AudioRecordThread());
					mProcessThread = new Thread(new ProcessAudioRecordThread());
					mRecordThread.start();
					mProcessThread.start();
				}else{
					destroyAudioRecord();
	    			Toast.makeText(mContext, "设备不适合录音", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Only clears the flag and stops capture; the record thread then closes its last file and
	 * releases the recorder, and the processing thread finishes later.
	 */
	public void stopAudioRecord() {
		if(mIsRecord && mAudioRecord != null){
			mIsRecord = false;
			mAudioRecord.stop();
		}else{
			Log.e(TAG, "stopRecord FAILed");
		}
		mIsRecord = false;
	}
	
	/**
	 * 最对录音文件进行编码
	 */
	class ProcessAudioRecordThread implements Runnable{

		@Override
		public void run() {
			// Ensures message 1001/1000001, sent when recording has stopped while files are still
			// queued, goes out only once.
			int state = 0;
			// Local copy keeps the encoder usable even if destroy clears mAudioEncode during the
			// drain.
			AudioEnconder audioEncode = mAudioEncode;
			audioEncode.startTranscode(mAACFilePath);
			// Runs until recording has stopped and every queued file has been encoded.
			while(mIsRecord || !mFileCacheList.isEmpty()){
				if(!mIsRecord && !mFileCacheList.isEmpty() && state == 0){
					state = 1;
					if(mFileEncodeHandler != null){
						Message msg = mFileEncodeHandler.obtainMessage();
						msg.what = 1001;
						msg.arg1 = 1000001;
						msg.sendToTarget();
					}
				}
				
				synchronized (this) {
					
					// Only the head is checked, so files are encoded strictly in recording order
					// and later files wait while the head is still being written.
					if (!mFileCacheList.isEmpty() && mFileCacheList.get(0).isWriteComplete) {
						File file = mFileCacheList.remove(0).file;
						if (file == null) {
							// A file that could not be created has already been removed here, so
							// it is simply skipped.
							continue;
						}
						audioEncode.wavTranscodeAAC(file.getAbsolutePath());
						file.delete();
					}
				}
			}
			
			audioEncode.finishTranscode();//关闭编码器
			// 1000002 is sent only after the encoder has been closed.
			if(mFileEncodeHandler != null){
				Message msg = mFileEncodeHandler.obtainMessage();
				msg.what = 1001;
				msg.arg1 = 1000002;
				msg.sendToTarget();
			}
		}
		
	}
	
	
	class FileCache {
		File file;
		/**
		 * volatile because the record thread sets it and the processing thread reads it.
		 */
		volatile boolean isWriteComplete;
	}
	
	
	class AudioRecordThread implements Runnable {
		@Override
		public void run() {
			writeDateToFile();//往文件中写数据
		}

	}

	/**
	 * Runs before the worker threads start, so no worker touches the list while it is cleared.
	 */
	private synchronized void initFileCache(){
		if(mFileCacheList != null){
			for(FileCache fileCache : mFileCacheList){
				if(fileCache != null && fileCache.file != null){
					fileCache.file.delete();
				}
			}
		}
		mFileCacheList.clear();
	}

	
	private void writeDateToFile() {
		// Each read fills at most one minimum-size buffer.
		byte[] byteBuffer = new byte[mBufferSizeInBytes];
		AudioRecord audioRecord = mAudioRecord;
		int numBytes = 0;
		FileOutputStream outputStream = null;
		FileCache fileCache = null;
		try {
			fileCache = generateFileCache();
			outputStream = new FileOutputStream(fileCache.file);
			// Added before any bytes are written, so the processing thread sees segments in order
			// and waits on isWriteComplete.
			mFileCacheList.add(fileCache);
		} catch (Exception e) {
			e.printStackTrace();
		}

        while (mIsRecord) {
			int readsize = audioRecord.read(byteBuffer, 0, mBufferSizeInBytes);
			if (readsize > 0) {
				
				/* 当录音量超过最大容量时跳入下一个录音缓存文件 */
				if (numBytes >= MAX_NUM_BYTES) {
					// The limit is checked before the current read is written, so each full
					// segment holds at least 256 KB. With 4096-byte reads, 64 reads fill exactly
					// 262,144 bytes and the 65th opens a new file; at 176,400 bytes/s (stereo)
					// that is about 1.49 s per segment. isWriteComplete is set only after close,
					// so the encoder never reads an open file.
					try {
						outputStream.close();
						outputStream = null;
						fileCache.isWriteComplete = true;
						
						fileCache = generateFileCache();
						outputStream = new FileOutputStream(fileCache.file);
						mFileCacheList.add(fileCache);
					} catch (Exception e) {
						e.printStackTrace();
					}
					numBytes = 0;// 文件分段之后，需要初一
				}
				/* 求音量 */
				int volume = 0;
				// Each byte pair is a little-endian signed 16-bit sample; positive samples add
				// 2s-1, others add |2s|, and the sum is divided by readsize in bytes before taking
				// 20*log10. Example: 2048 samples of 1000 in 4096 bytes give 2048*1999/4096 =
				// 999.5, about 60 dB. An all-zero buffer gives log10(0) = -Infinity, which the int
				// cast turns into Integer.MIN_VALUE.
				for (int i = 0; i < byteBuffer.length / 2; i++) {
					short curSample = (short) ((byteBuffer[i * 2] & 0xFF) | (byteBuffer[i * 2 + 1] & 0xFF) << 8);
					if (curSample > 0) {
						volume += curSample * 2 - 1;
					} else {
						volume += Math.abs(curSample * 2);
					}
				}
				double rms = (double) volume / readsize;
				float db = (float) Math.log10(rms) * 20;
				if (mVolumeHandler != null) {			
					Message message = mVolumeHandler.obtainMessage();
					message.what = 1000;
					message.arg1 = (int) db;			
					message.sendToTarget();	
				}
				

				try {
					if (outputStream != null) {
						outputStream.write(byteBuffer, 0, readsize);
						numBytes += readsize;
					}
				} catch (IOException e) {
					Log.v(TAG, "write error.");   //TODO 逻辑待完善，无法检测到底跟上一个write相差多少数据或是某一次中write调用有几次数据写入失败
					// The guard keeps numBytes from going negative.
					if (numBytes >= readsize) {
						numBytes -= readsize;
					}
				}
			}

		}
		// This thread releases the recorder once its loop ends, after stopAudioRecord has stopped
		// it.
		destroyAudioRecord();
		try {
			if (outputStream != null) {
				outputStream.close();
				// Marking the last segment complete lets the processing thread encode it and then
				// leave its loop.
				fileCache.isWriteComplete = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a file named tempAudio...wav in mAudioDir that will hold only the raw PCM bytes
	 * written by writeDateToFile; if creation fails, the entry's file stays null.
	 */
	private FileCache generateFileCache(){
		File file = null;
		try {
			file = File.createTempFile(PREFIX, ".wav", mAudioDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		FileCache fileCache = new FileCache();
		fileCache.file = file;
		fileCache.isWriteComplete = false;
		return fileCache;
	}
}
