/*
 * Backs up camera photos to a fixed remote folder through WalkBox, triggered by a MediaStore image
 * observer and run on one background HandlerThread. getAllInfoToUpload collects photos from camera
 * directories whose modification time changed, then pages through the remote listing. Once the
 * listing completes, or fails past its retries, local files matching no remote name and size are
 * passed to WalkBox.uploadFile. mIsSyncNow is set before scanning and cleared when the round ends
 * or is abandoned, so triggers during a round are dropped, not queued.
 */
package com.cyvolio.fastpass.wb;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;

import com.cyvolio.fastpass.FastBoatApplication;
import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.list.Info;
import com.cyvolio.fastpass.wb.list.InfoList;
import com.cyvolio.fastpass.wb.list.WBFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotosSyncManager {
	private static final String TAG = "PhotosSyncManager";
	/**
	 * Page size for remote listing requests after the first, which passes -1.
	 */
	private static final int MAX_NODES = 50;
	private final String[] CAMERA_PATH = {"DCIM"};

	private static final int MSG_SYNC_PHOTOS =  10101010;
	private static final int MSG_CHECK_LOGIN =  10101011;
	private static final int MSG_GET_WBPHOTOS_SUCCESS = 10101012;
	private static final int MSG_GET_WBPHOTOS_FAIL = 10101013;

	private static final int DELAY_SYNC_PHOTOS = 4000;
	private static final int DELAY_CHECK_LOGIN = 1000*10;
	private static final int DELAY_GET_WBPHOTOS = 1000*5;
	private static PhotosSyncManager mInstance = null;
	private Context mCxt = null;

	private HandlerThread mSyncHanlderThread = null;
	private SyncHandler mSyncHandler = null;
	private PhotosContentObserver mPhotosObserver = null;

	private boolean mIsInit = false;
	/**
	 * Set from the start of a scan until the round ends or is abandoned; no new round starts while
	 * it is true.
	 */
	private boolean mIsSyncNow = false;
	private int mWBOffset = 0;
	/**
	 * Consecutive listing failures; reset to 0 on success, after the last retry, or on logout.
	 */
	private int mGetWBErrorTimes = 0;
	/**
	 * mDcid of the last completely listed remote folder; null forces the next listing to rebuild
	 * mWBPhotos.
	 */
	private String mWBDefaultPhotoPathDcid = null;

	private ArrayList<WalkBoxFile> mWBPhotos = new ArrayList<WalkBoxFile>();
	private ArrayList<UploadFileInfo> mWBUploadPhotosFile = new ArrayList<UploadFileInfo>();
	private ArrayList<SyncFile> mCameraDir = new ArrayList<SyncFile>();
	private List<String> mAllPhotosNeedToSync = new ArrayList<String>();

	/**
	 * mHasChange starts true, so a directory absent from the previous snapshot counts as changed.
	 */
	private static final class SyncFile {

		public String mFilePath = "";
		public long mFileLastModifiedTime = 0L;
		public Object obj = null;
		public boolean mHasChange = false;

		public SyncFile(String path, long lastModified) {
			mFilePath = path;
			mFileLastModifiedTime = lastModified;
			mHasChange = true;
			obj = null;
		}
	}

	/**
	 * Remote name, size and mCid; equals ignores mCid and dereferences the argument's filename, so
	 * it must be non-null.
	 */
	private static final class WalkBoxFile {

		public String filename = null;
		public long filesize = 0L;
		public String mCid = "";

		public WalkBoxFile(long fsize, String fname, String fCid) {
			filename = fname;
			filesize = fsize;
			mCid = fCid;
		}

		@Override
		public boolean equals(Object obj) {
			return ((obj != null) && (obj instanceof WalkBoxFile) && (((WalkBoxFile)obj).filename.equals(filename)) && (((WalkBoxFile)obj).filesize == filesize));
		}
	}

	private PhotosSyncManager() {
		initSyncManager();
	}

	/**
	 * Reads the fp_net preference: 0, the default, allows sync only on Wi-Fi, 1 on any available
	 * network, and any other value such as 2 blocks it.
	 */
	private boolean checkNetAllow() {
		boolean flag = false;
		int fp_net = PreferenceHelper.getInt(mCxt, "fp_net", 0);
		if (fp_net == 0) // like wifi
		{
			flag = WalkBox.isWifiable();
		}
		else if (fp_net == 1) //all net
		{
			flag = WalkBox.isNetAvailable();
		}
		else
		{
			flag = false;
		}
		return flag;
	}

	/**
	 * Auto backup must be enabled (default off), no round may be running, and the network policy
	 * must be satisfied.
	 */
	private boolean checkCanSyncPhotos() {
		return PreferenceHelper.getBoolean(mCxt, "wb_auto_bakup", false) && !isSyncNow() && checkNetAllow();
	}

	public static PhotosSyncManager getInstance() {
		if (mInstance == null) {
			synchronized (TAG) {
				if (mInstance == null) {
					mInstance = new PhotosSyncManager();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Runs once per instance: starts the photos_sync thread that handles every SyncHandler message
	 * and posted scan, and watches external MediaStore images including descendant URIs.
	 */
	private void initSyncManager() {
		if (mIsInit == false) {
			mCxt = FastBoatApplication.getContext().getApplicationContext();
			PreferenceHelper.init(mCxt);
			mSyncHanlderThread = new HandlerThread("photos_sync", Process.THREAD_PRIORITY_DEFAULT);
			mSyncHanlderThread.start();
			mSyncHandler = new SyncHandler(mSyncHanlderThread.getLooper(), this);
			mPhotosObserver = new PhotosContentObserver();
			mCxt.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mPhotosObserver);
			mIsInit = true;
		}
	}

	/**
	 * Only MSG_SYNC_PHOTOS is removed explicitly; listing callbacks arriving afterwards see
	 * mSyncHandler null and return.
	 */
	public void finalizeSyncManager() {
		if (mIsInit == true) {
			mCxt.getContentResolver().unregisterContentObserver(mPhotosObserver);
			mSyncHandler.removeMessages(MSG_SYNC_PHOTOS);
			mSyncHandler = null;
			mSyncHanlderThread.quit();
			mSyncHanlderThread =null;
			mIsInit = false;
			mInstance = null;
		}
	}

	private boolean isSyncNow() {
		return mIsSyncNow;
	}

	private void setIsSyncNow(boolean isSyncNow) {
		mIsSyncNow = isSyncNow;
	}

	/**
	 * The first call marks every directory changed. Later calls rebuild the snapshot, clearing
	 * mHasChange only for a known path with the same lastModified. Example: Camera seen at 100 and
	 * now 100 is unchanged; now 150, or a new directory, is changed; vanished directories drop
	 * out.
	 */
	private void checkDirsNeedToSync() {
		int i = 0, k=0;
		List<File> allPhotosDirs = getAllDirsOfCamera();
		if (mCameraDir.isEmpty()) {
			int len = allPhotosDirs.size();
			for (i=0; i<len; i++) {
				File dir = allPhotosDirs.get(i);
				mCameraDir.add(new SyncFile(dir.getPath(), dir.lastModified()));
			}
		} else {
			ArrayList<SyncFile> syncDir = new ArrayList<SyncFile>();
			int dirsLength = allPhotosDirs.size();
			int len = mCameraDir.size();
			for (i=0; i<dirsLength; i++) {
				File dir = allPhotosDirs.get(i);
				SyncFile sdir = new SyncFile(dir.getPath(), dir.lastModified());
				for (k=0; k<len; k++) {
					SyncFile tmp = mCameraDir.get(k);
					if (tmp.mFilePath.equals(dir.getPath()))
					{
						if (tmp.mFileLastModifiedTime == dir.lastModified())
						{
							sdir.mHasChange = false;
						}
						break;
					}
				}
				syncDir.add(sdir);
			}
			// The snapshot is replaced during the scan, so these times become the next baseline
			// regardless of how the upload goes.
			mCameraDir.clear();
			mCameraDir.addAll(syncDir);
		}
	}

	private List<File> getAllDirsOfCamera() {
		int i = 0;
		ArrayList<String> path = new ArrayList<String>();
		String sdCardDir = UtilAndroid.getSdcardDir();
		if (!sdCardDir.endsWith("/")) {
			sdCardDir = sdCardDir + "/";
		}
		int len = CAMERA_PATH.length;
		for (i=0; i<len; i++) {
			path.add(sdCardDir + CAMERA_PATH[i]);
		}
		List<String> allChildDir = UtilAndroid.getWholeDirOfPath(path);
		ArrayList<File> photosDir = new ArrayList<File>();
		len = allChildDir.size();
		for (i=0; i<len; i++) {
			File dir = new File(allChildDir.get(i));
			if (dir.exists()&& dir.isDirectory()) {
				photosDir.add(dir);
			}
		}
		return photosDir;
	}

	private List<String> getAllPhotosPathNeedToSync() {
		checkDirsNeedToSync();
		int len = mCameraDir.size();
		int i = 0;
		ArrayList<String> photosDir = new ArrayList<String>();
		for (i=0; i<len; i++) {
			SyncFile tmp = mCameraDir.get(i);
			if (tmp.mHasChange) {
				photosDir.add(tmp.mFilePath);
			}
		}
		return UtilAndroid.getPhotosPathFromDir(mCxt, photosDir);
	}

	/**
	 * Runs on the sync thread. When logged in it sets the busy flag, scans, and reaches the remote
	 * listing only if photos were found, else clears the flag; when logged out it schedules a
	 * login poll unless one is pending. Extra posted runs return while a round is in flight.
	 */
	private void getAllInfoToUpload() {
		if ((mIsInit == true) && (isSyncNow() == false)) {
			if (WalkBox.isLogin())
			{
				setIsSyncNow(true);
				mAllPhotosNeedToSync.clear();
				mAllPhotosNeedToSync = getAllPhotosPathNeedToSync();
				if (mAllPhotosNeedToSync.size() > 0)
				{
					getAllWalkBoxPhotos();
				}
				else
				{
					setIsSyncNow(false);
				}
			}
			else
			{
				if (mSyncHandler != null && !mSyncHandler.hasMessages(MSG_CHECK_LOGIN))
				{
					mSyncHandler.sendEmptyMessageDelayed(MSG_CHECK_LOGIN, DELAY_CHECK_LOGIN);
				}
			}
		}
	}

	/**
	 * The first request passes count -1, later pages MAX_NODES from mWBOffset. Example: if pages
	 * return 50, 50 and 20 of 120 nodes, offsets go 0, 50, 100 and reaching 120 signals success.
	 */
	private void getAllWalkBoxPhotos() {
		mWBOffset = 0;
		WalkBox.getInstance().getFileList("/\u624b\u673a\u76f8\u518c", mWBOffset, -1, new WalkBox.WalkboxUIListener() {
			@Override
			public void onCompleted(int action, Object userData, Object obj) {
				if (mSyncHandler == null) {
					return;
				}
				if (action == 0) {
					InfoList info = ((InfoList)userData);
					if (info != null)
					{
						// The same mDcid as the last complete listing means the remote folder is
						// unchanged, so the cache is reused.
						if (!info.mDcid.equals(mWBDefaultPhotoPathDcid))
						{
							// 对微本网返回内容的处理
							if (mWBOffset == 0 && !mWBPhotos.isEmpty())
							{
								// Only the first page clears the cache; later pages accumulate
								// into it.
								mWBPhotos.clear();
							}

							for (Info fInfo : info.mInfoList)
							{
								if (fInfo.mType == 1)
								{
									WBFile wbFile = ((WBFile) fInfo);
									if (wbFile.isUploaded)
									{
										synchronized (mWBPhotos)
										{
											mWBPhotos.add(new WalkBoxFile(wbFile.mSize, wbFile.mName, wbFile.mCid));
										}
									}
								}
							}
							mWBOffset += info.mNodeNum;
							if (mWBOffset < info.mTotalNodes)
							{
								WalkBox.getInstance().getFileList("/\u624b\u673a\u76f8\u518c", mWBOffset, MAX_NODES, this, "NETDISK");
							}
							else
							{
								// Stored only after the last page, so a listing cut short by
								// failure is never reused as a cache.
								mWBDefaultPhotoPathDcid = info.mDcid;
								mSyncHandler.sendEmptyMessage(MSG_GET_WBPHOTOS_SUCCESS);
							}
						}
						else
						{
							// folder unchanged since the last listing: reuse the cached photos
							mSyncHandler.sendEmptyMessage(MSG_GET_WBPHOTOS_SUCCESS);
						}
					}
					else
					{
						// A null list counts as an empty remote folder, so every existing local
						// candidate will be queued.
						mWBDefaultPhotoPathDcid = null;
						mWBPhotos.clear();
						mSyncHandler.sendEmptyMessage(MSG_GET_WBPHOTOS_SUCCESS);
					}
				}
				else
				{
					mWBDefaultPhotoPathDcid = null;
					mSyncHandler.sendEmptyMessageDelayed(MSG_GET_WBPHOTOS_FAIL, DELAY_GET_WBPHOTOS);
				}
			}
		},"NETDISK");
	}

	/**
	 * Called by the observer and the login poll. It schedules a scan after DELAY_SYNC_PHOTOS when
	 * logged in, or a login poll otherwise, and does nothing while sync is disallowed or a round
	 * runs.
	 */
	public void syncPhotosForExtraClsCall() {
		if (mIsInit == true) {
			if (checkCanSyncPhotos()) {
				if (WalkBox.isLogin()) {
					mSyncHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							getAllInfoToUpload();
						}
					}, DELAY_SYNC_PHOTOS);
				} else {
					if (mSyncHandler != null && !mSyncHandler.hasMessages(MSG_CHECK_LOGIN)) {
						mSyncHandler.sendEmptyMessageDelayed(MSG_CHECK_LOGIN, DELAY_CHECK_LOGIN);
					}
				}
			}
		}
	}
	/**
	 * Queues each scanned path that is still a regular file unless a cached remote entry has the
	 * same name and byte length. Example: local IMG_1.jpg of 2048 bytes is skipped if the cache
	 * holds IMG_1.jpg at 2048, queued if it holds one at 1024.
	 */
	private void uploadAllPhotosNeedToSync() {
		if (mIsInit ==true && WalkBox.isLogin())
		{
			int i = 0, len = 0, len1 = 0, j = 0;
			mWBUploadPhotosFile.clear();
			len = mAllPhotosNeedToSync.size();
			if (len > 0) {
				for (i=0; i<len; i++) {
					String tmpPath = mAllPhotosNeedToSync.get(i);
					File tmpFile = new File(tmpPath);
					if (tmpFile.exists() && tmpFile.isFile()) {
						boolean flag = true;
						len1 = mWBPhotos.size();
						for (j=0; j<len1; j++) {
							WalkBoxFile tmp = mWBPhotos.get(j);
							if (tmp.filename.equals(tmpFile.getName()) && (tmp.filesize == tmpFile.length())) {
								flag = false;
								break;
							}
						}
						if (flag) {
							UploadFileInfo ufile = new UploadFileInfo(tmpPath, "/\u624b\u673a\u76f8\u518c", tmpFile.getName(), tmpFile.length(), 1);
							mWBUploadPhotosFile.add(ufile);
						}
					}
				}
			}

			mAllPhotosNeedToSync.clear();

			// Sent even for an empty batch, because that handler clears the busy flag.
			if (mSyncHandler != null) {
				mSyncHandler.sendEmptyMessage(MSG_SYNC_PHOTOS);
			}
		}
		else
		{
			setIsSyncNow(false);
		}
	}

	private static final class SyncHandler extends Handler {

		private WeakReference<PhotosSyncManager> mParentCls = null;

		public SyncHandler(Looper looper, PhotosSyncManager mClass) {
			super(looper);
			mParentCls = new WeakReference<PhotosSyncManager>(mClass);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mParentCls.get() != null)
			{
				switch (msg.what)
				{
				case MSG_SYNC_PHOTOS:
				{
					if (!mParentCls.get().mWBUploadPhotosFile.isEmpty())
					{
						if (mParentCls.get().checkNetAllow())
						{
							// The batch is cleared whether or not the network allowed the upload,
							// so a blocked batch is not kept.
							WalkBox.getInstance().uploadFile(mParentCls.get().mWBUploadPhotosFile, "NETDISK");
						}

						mParentCls.get().mWBUploadPhotosFile.clear();
					}

					mParentCls.get().setIsSyncNow(false);
				}
				break;
				case MSG_CHECK_LOGIN:
				{
					// Polling stops once sync is disallowed; otherwise it starts a round through
					// syncPhotosForExtraClsCall or polls again after DELAY_CHECK_LOGIN.
					if (mParentCls.get().checkCanSyncPhotos())
					{
						if (WalkBox.isLogin())
						{
							mParentCls.get().syncPhotosForExtraClsCall();
						}
						else
						{
							sendEmptyMessageDelayed(MSG_CHECK_LOGIN, DELAY_CHECK_LOGIN);
						}
					}
				}
				break;
				case MSG_GET_WBPHOTOS_SUCCESS:
				{
					mParentCls.get().mWBOffset = 0;
					mParentCls.get().mGetWBErrorTimes = 0;
					mParentCls.get().uploadAllPhotosNeedToSync();
				}
				break;
				case MSG_GET_WBPHOTOS_FAIL:
				{
					if (WalkBox.isLogin())
					{
						// Up to 3 retries after the first failure, so at most 4 listing attempts;
						// then the upload proceeds against whatever mWBPhotos holds.
						if (mParentCls.get().mGetWBErrorTimes < 3)
						{
							mParentCls.get().mGetWBErrorTimes ++;
							mParentCls.get().getAllWalkBoxPhotos();
						}
						else
						{
							mParentCls.get().mGetWBErrorTimes = 0;
							mParentCls.get().uploadAllPhotosNeedToSync();
						}
					}
					else
					{
						mParentCls.get().mGetWBErrorTimes = 0;
						mParentCls.get().setIsSyncNow(false);
					}

					mParentCls.get().mWBOffset = 0;
				}
				break;
				default:
				{
					;
				}
				break;
				}
			}
		}
	}

	/**
	 * Built with a null Handler, so onChange runs on the delivering thread; it only forwards to
	 * syncPhotosForExtraClsCall, which defers work to the sync thread.
	 */
	private static final class PhotosContentObserver extends ContentObserver {

		public PhotosContentObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			PhotosSyncManager.getInstance().syncPhotosForExtraClsCall();
		}
	}
}
