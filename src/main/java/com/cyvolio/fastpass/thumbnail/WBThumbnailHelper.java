/*
 * Resolves thumbnails of one fixed size to files in a local cache directory, downloading missing
 * ones on a background thread and reporting each result through a listener. getThumbnail answers a
 * cache hit at once. On a miss it records the caller's tag under the sized URL and posts a
 * download message, but only for the first request of that URL. The handler thread runs WalkBox's
 * synchronous download one message at a time and, on completion, gives the path to the listener
 * once per waiting tag. The thread is created on demand and quit after ten idle seconds, both
 * under a lock on the TAG string.
 */
package com.cyvolio.fastpass.thumbnail;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class WBThumbnailHelper {
	/**
	 * Pending requests, keyed by the sized URL and holding the callers' tags. An empty map means
	 * nothing is in flight.
	 */
	private Hashtable<String, Object> mGetThumbnailParmas = new Hashtable<String, Object>();
	private HandlerThread mGetThunmbThread;
	private ThumbThreadHandler mGetThunmbHandler;
	private static final String TAG = "ThumbnailHelper";
	private OnGetThumbnailListener mListener;
	public interface  OnGetThumbnailListener{
		 void onGetThumbnail(int errCode, String localPath, Object bitmapTag);
	}
	private String mcahePath = null;
	/**
	 * Counts download attempts per sized URL; this file only ever adds to it, so it caps a URL's
	 * attempts for the helper's lifetime.
	 */
	private HashMap<String, Integer> loadUrlTimes = new HashMap<String, Integer>();
	private String mWidthStr;
	private String mSizeStr;
	public WBThumbnailHelper(int thumbnailSize,OnGetThumbnailListener l){
		// For size 120 the URL gets "?s=120X" appended and the cache file name gets the suffix
		// "x120".
		mWidthStr = "?s="+thumbnailSize+"X";
		mSizeStr = "x"+thumbnailSize;
		mListener = l;
	}

	private void getFileFromUrl(String url,String localPath,String savename){
		UtilAndroid.log(TAG, "getFileFromUrl:"+url);
		
		// The counts go 1, 2, 3, 4 on the first four calls; the fifth sees 4 > 3 and drops the
		// pending entry without downloading or calling the listener.
		if(loadUrlTimes.containsKey(url)){
			if(loadUrlTimes.get(url)>3){
				mGetThumbnailParmas.remove(url);
				return;
			}
			loadUrlTimes.put(url, loadUrlTimes.get(url)+1);
		} else {
			loadUrlTimes.put(url, 1);
		}
		
		Bundle bundle=new Bundle();  
		bundle.putString("url", url); 
		bundle.putString("path", localPath); 
		bundle.putString("savename", savename); 

		// TAG is one shared string, so this lock orders thread creation against the idle check
		// that quits the thread and clears these fields.
		synchronized (TAG) {
			// Either field being null means the previous thread was quit, so a new thread and
			// handler are built.
			if(mGetThunmbHandler==null||mGetThunmbThread==null){
				mGetThunmbThread = new HandlerThread("thumb");
				mGetThunmbThread.start();
				mGetThunmbHandler = new ThumbThreadHandler(mGetThunmbThread.getLooper());
			}
			Message msg = mGetThunmbHandler.obtainMessage(ThumbThreadHandler.MSG_NEW_DOWNLOAD_REQ);
			msg.setData(bundle);
			mGetThunmbHandler.sendMessage(msg);
		}
	}

	private class ThumbThreadHandler extends Handler {
		public static final int MSG_NEW_DOWNLOAD_REQ=0;
		public static final int MSG_CHECK_EXIT_THREAD=1;
		public static final int MAX_FREE_LOOP_TIME = 10000;
		public ThumbThreadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_NEW_DOWNLOAD_REQ:
				handleDownloadReq(msg);
				break;
			case MSG_CHECK_EXIT_THREAD:
				synchronized (TAG) {
					// Quits only if no request arrived during the delay; otherwise the thread
					// stays, and a later completion that empties the map schedules another check.
					if(mGetThumbnailParmas.size()==0){
						mGetThunmbHandler=null;
						if(mGetThunmbThread!=null){
							mGetThunmbThread.quit();
							mGetThunmbThread=null;
						}
					}
				}
				break;
			default:
				break;
			}
		}

		private void handleDownloadReq(Message msg) {
			Bundle bundle = msg.getData();
			final String localPath = bundle.getString("path");
			final String url = bundle.getString("url");
			String savename= "";
			// Falls back to the URL's last path segment when no save name was given.
			if(bundle.getString("savename")==null){
				savename = url.substring(url.lastIndexOf("/")+1);
			}else{
				savename = bundle.getString("savename");
			}
			final String saveName = savename;
			// The download runs synchronously on this thread, so queued requests are handled
			// strictly one after another.
			WalkBox.getInstance().downloadFileSync(localPath, savename, url, new WalkBox.DownloadListener( ) {

				@Override
				public void sendProgress(int progress, Object xjHttpTask) {
				}
				
				@Override
				public void onCompleted(int errCode, TaskInfo taskInfo, Object xjHttpTask) {
					// The entry is removed before notifying, so a request for the same URL made
					// from inside the listener starts a new download instead of joining this
					// finished one.
					Object tags = mGetThumbnailParmas.remove(url);
					if(mListener!=null){
						// Tags are normally the ArrayList built by getThumbnail; any other value
						// is passed on as a single tag.
						if(tags instanceof ArrayList){
							for(Object tag : (ArrayList<?>) tags){
								mListener.onGetThumbnail(errCode,localPath+"/"+saveName, tag);
							}
						}else{
							mListener.onGetThumbnail(errCode,localPath+"/"+saveName, tags);
						}
					}
					// stop the worker thread once it has been idle for a while
					if(mGetThumbnailParmas.size()==0){
						Message msg = obtainMessage(MSG_CHECK_EXIT_THREAD);
						sendMessageDelayed(msg,MAX_FREE_LOOP_TIME);
					}
				}
				
			});
		}
	}

	
	public String getThumbnail(String iconUrl, String fileName, Object bitmapTag){
		UtilAndroid.log(TAG, "getThumbnail icon url = " + iconUrl);
		String result = null;
		if(iconUrl == null || "".equals(iconUrl)){
			return result;
		}
		// The cache directory is resolved and created on the first call only.
		if(mcahePath == null){
			mcahePath = Configs.getDir("/FastPass"+
					"/.cache");
			File cache = new File(mcahePath);
			cache.mkdirs();
		}
		String bIconUrl = iconUrl.trim() ;
		bIconUrl +=mWidthStr;
		// For example, fileName "a" with size 120 gives the cache dir plus "/ax120". A download
		// writes to the same path, because the save name passed below is also fileName plus the
		// suffix.
		String localPath = mcahePath + "/" + fileName +mSizeStr;
		File file = new File(localPath);
		// On a cache hit the listener is called synchronously with the download's "file exists"
		// code, which the callers accept, and the path is returned. On a miss, null is returned
		// and the listener fires after the download.
		if(file != null&&file.exists()){ 
			result = localPath;
			if(mListener!=null){
				mListener.onGetThumbnail(WalkBox.DOWNLOAD_ERROR_FILE_EXISTED, localPath, bitmapTag);
			}
		} else {
			
			boolean pending;
			// Check and insert share one lock, so two concurrent misses for a URL start only one
			// download; later callers just add their tag.
			synchronized (mGetThumbnailParmas) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> tags = (ArrayList<Object>) mGetThumbnailParmas.get(bIconUrl);
				pending = tags != null;
				if(!pending){
					tags = new ArrayList<Object>();
					mGetThumbnailParmas.put(bIconUrl, tags);
				}
				tags.add(bitmapTag);
			}
			// getFileFromUrl is called outside the lock, and only by the caller that created the
			// tag list.
			if(!pending){
				String bfileName = fileName+mSizeStr;
				getFileFromUrl(bIconUrl, mcahePath,bfileName);
			}
		}
		return result;
	}

}
