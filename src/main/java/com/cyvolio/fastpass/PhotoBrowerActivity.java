/*
 * Shows the file items held by the shared mAppShare object full screen, one per page in a gallery.
 * For each position, the adapter either decodes a local file through the global image LRU cacher,
 * or downloads a netdisk photo into a local cache directory through WalkBox and redraws once the
 * download ends. Download progress and results are posted to mHandler. A result is applied only if
 * its URL or path still matches mCurrentURL or mCurrentPath, so results for pages already swiped
 * away are dropped. mTaskCache maps each download URL to its running task. For list type 1, which
 * loads in pages, a trick item at the end triggers loadFile, whose outcome arrives as message
 * 39312.
 */
package com.cyvolio.fastpass;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.FileItem;
import com.cyvolio.fastpass.utils.GlobalImageLRUCacher;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.view.XLCustomGallery;
import com.cyvolio.fastpass.view.XLCustomImageView;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.commit.CommitList;
import com.cyvolio.fastpass.wb.list.WBFile;
import com.cyvolio.fastpass.wb.task.WTask;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PhotoBrowerActivity extends SecondaryPageBaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
		View.OnClickListener, AbsListView.OnScrollListener {
	private final static String TAG = "PhotoBrowerActivity";

	public static final int MSG_DECODE_LOCPIC_COMPLETE = 995;
	/**
	 * Message codes handled by mHandler: arg1 carries the percent or the result code, and obj
	 * carries the MyData of the request.
	 */
	public static final int MSG_LOAD_PHOTO_UPDATE_PROGRESS = 998;
	public static final int MSG_LOAD_PHOTO_COMPLETE = 999;

	/**
	 * Request code for PhotosActivity, started by doChangeMode and matched in onActivityResult.
	 */
	public static final int REQUESTCODE_CHANGEMODE = 6537;

	private XLCustomGallery mGallery;
	private GalleryAdapter mGalleryAdapter;
	private TextView mBtnBack;
	private TextView mBtnChange;
	private ImageButton mIbSend, mIbDel;
	private View mTitlePanel;

	private View mToolPanel;

	private View mErrorPanel;
	private TextView mErrorTips;

	private Context mContext;
	private ProgressBar mProgressBar;
	private View mProgressPanel;
	private TextView mTvProgress;
	private TextView mTvTitle;
	/**
	 * Maps a download URL to its in-flight task. downloadImageIfNeed uses the presence of a key to
	 * avoid starting a second download and to keep showing progress. Entries leave the map on
	 * completion, on page change and in onDestroy.
	 */
	private Map<String, WTask> mTaskCache = Collections
			.synchronizedMap(new HashMap<String, WTask>());
	private GlobalImageLRUCacher mCacher;

	/**
	 * Tracks whether the title and tool panels are visible; showOrHide flips it.
	 */
	private boolean isShow = true;
	/**
	 * Set once any delete completes, so doBack can report result code 666 to the caller.
	 */
	private boolean mDeleteHappened = false;

	/**
	 * mCurrentPath and mCurrentURL name the page most recently requested by getView. Callbacks
	 * compare against them to ignore results meant for other pages.
	 */
	private String mCurrentPath = "";
	private String mCurrentURL;

	/**
	 * Takes the shared cacher from the application singleton, so the application must already be
	 * set up when this activity is constructed.
	 */
	public PhotoBrowerActivity() {
		mCacher = FastBoatApplication.mApplication.getImageCacher();
	}

	/**
	 * Created during construction, so it uses the looper of the thread that builds the activity.
	 * Listener callbacks reach the views through this handler.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_PHOTO_UPDATE_PROGRESS:
				MyData data = (MyData) msg.obj;
				// Progress is shown only for the page currently on screen; progress for other URLs
				// is ignored.
				if (null != data.mURL && data.mURL.equals(mCurrentURL)) {
					updateProgress(msg.arg1);
				}
				break;
			case MSG_LOAD_PHOTO_COMPLETE:
				int code = msg.arg1;
				UtilAndroid.log(TAG, "downphoto callback, error:" + code);

				MyData myData = (MyData) msg.obj;
				TaskInfo taskInfo = myData.taskInfo;
				// The task is removed whatever the outcome, so a later getView can decode the file
				// or start a new download.
				mTaskCache.remove(myData.mURL);

				// Codes 1002 and 1001 count as success. notifyDataSetChanged rebuilds the view,
				// and getView then finds the file on disk with no task pending and decodes it.
				if (code == 1002 || code == 1001) {
					UtilAndroid.log(TAG, "下载成功--code ： " + code);
					UtilAndroid.log(TAG, "downphoto callback, paht:"
							+ taskInfo.mfileLocPath + "  name:"
							+ taskInfo.mfileName);
					if (null != myData.mURL && myData.mURL.equals(mCurrentURL)) {
						mGalleryAdapter.notifyDataSetChanged();
					}
				} else {
					UtilAndroid.log(TAG, "下载失败--code ： " + code);
					// Failures for pages that are no longer current are dropped silently.
					if (!(null != myData.mURL && myData.mURL
							.equals(mCurrentURL))) {
						break;
					}
					// Puts the placeholder into the image view captured when the download was
					// started.
					mGalleryAdapter.setImageView(null, myData.imageView);
					showOrHideErrorPanel(true);
					showOrHideProgressPanel(false);
				}
				break;
			case 39312:
				// file list loading finished
				int errcode = msg.arg1;
				showOrHideErrorPanel(false);
				showOrHideProgressPanel(false);
				// A zero arg1 means the next part of the list loaded. After
				// doLoadFileListComplete, the redraw lets getCount and getView see the new items.
				if (errcode == 0) {
					doLoadFileListComplete(msg, true);
					mGalleryAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(PhotoBrowerActivity.this,
							R.string.mix_files_view_load_list_error,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * Result code 666 tells the caller that files were deleted while browsing.
	 */
	private void doBack() {
		if (mDeleteHappened) {
			setResult(666);
		}
		finish();
	}

	/**
	 * Switching views is refused while a type 1 list is still loading more.
	 * CLEAR_APPLICATION_SHARE false keeps the shared list for PhotosActivity to use.
	 */
	private void doChangeMode() {
		if (mAppShare.getType() == 1
				&& mAppShare.isLoadingMore()) {
			UtilUI.showToast(mContext,
					R.string.photo_browser_loading_filelist, Toast.LENGTH_SHORT);
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("CLEAR_APPLICATION_SHARE", false);
		intent.setClass(PhotoBrowerActivity.this, PhotosActivity.class);
		startActivityForResult(intent, REQUESTCODE_CHANGEMODE);
	}

	/**
	 * Closes the flow when every item is flagged deleted. An empty list also counts as all
	 * deleted, because the loop never clears the flag.
	 */
	private void finishOnAllFileDeleted() {
		boolean allDeleted = true;
		for (int i = 0; i < mAppShare.getFileItemSize(); i++) {
			if (!mAppShare.getFileItem(i).deleted) {
				allDeleted = false;
				break;
			}
		}
		if (allDeleted) {
			UtilUI.showToast(PhotoBrowerActivity.this, R.string.no_photos,
					Toast.LENGTH_SHORT);
			mAppShare.doFinish(PhotoBrowerActivity.this);
		}
	}

	private void initUI() {
		// Window features must be requested before setContentView, so these two calls have to stay
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo_browser);
		// Screen size must be known before it is passed to the gallery below.
		initScreenSize();
		mGallery = (XLCustomGallery) findViewById(R.id.photo_brower_gallery);

		mGalleryAdapter = new GalleryAdapter();
		mGallery.setAdapter(mGalleryAdapter);
		mGallery.setOnItemClickListener(this);
		mGallery.setOnItemSelectedListener(this);
		mGallery.setScreenSize(mScreenWidth, mScreenHeight);

		mErrorPanel = findViewById(R.id.photo_brower_LoadErrorPanel);
		mErrorTips = (TextView) findViewById(R.id.photo_brower_LoadErrorPanel_tipe);
		mErrorTips.setOnClickListener(this);

		mProgressPanel = findViewById(R.id.photo_brower_ProgressPanel);
		mProgressBar = (ProgressBar) findViewById(R.id.photo_brower_loading_progress);
		mTvProgress = (TextView) findViewById(R.id.photo_brower_loading_text);

		mTitlePanel = findViewById(R.id.photo_browser_header);
		mBtnBack = (TextView) mTitlePanel.findViewById(R.id.head_view_left_tv);
		mTvTitle = (TextView) mTitlePanel
				.findViewById(R.id.head_view_center_title);
		mBtnChange = (TextView) mTitlePanel
				.findViewById(R.id.head_view_right_tv);

		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setBackgroundResource(R.drawable.btn_back_selector);
		mTvTitle.setVisibility(View.VISIBLE);
		mBtnChange.setVisibility(View.VISIBLE);
		mBtnChange.setBackgroundResource(R.drawable.photo_gallery_changemode_selector);

		mBtnBack.setOnClickListener(this);
		mBtnChange.setOnClickListener(this);

		mToolPanel = findViewById(R.id.photo_browser_bottom_tool);
		mIbSend = (ImageButton) findViewById(R.id.photo_view_bottom_1);
		mIbDel = (ImageButton) findViewById(R.id.photo_view_bottom_2);
		mIbSend.setOnClickListener(this);
		mIbDel.setOnClickListener(this);

		if (!mModeSwitchable) {
			mBtnChange.setVisibility(View.GONE);
		}

		// The title starts at 1/N, N being the item count; for example, 12 items give "1/12".
		if (mAppShare.getTotalFiles() > 0) {
			mTvTitle.setText("1/" + mAppShare.getFileItemSize());
		} else {
			UtilAndroid.loge(TAG, "##Error##传入List长度为="
					+ mAppShare.getFileItemSize());
			mAppShare.doFinish(PhotoBrowerActivity.this);
			Toast.makeText(this, R.string.photo_browser_tip_allpic_deleted,
					Toast.LENGTH_SHORT).show();
		}
		// A start index outside the list ends the shared flow.
		if (mIndex < 0 || mIndex >= mAppShare.getFileItemSize()) {
			UtilAndroid.loge(TAG, "##Error##传入的index=" + mIndex + "List长度为="
					+ mAppShare.getFileItemSize());
			mAppShare.doFinish(PhotoBrowerActivity.this);
		}
		mGallery.setSelection(mIndex);
	}

	private void showOrHide() {
		if (!isShow) {
			mTitlePanel.setVisibility(View.VISIBLE);
			mToolPanel.setVisibility(View.VISIBLE);
			isShow = true;
		} else {
			mTitlePanel.setVisibility(View.GONE);
			mToolPanel.setVisibility(View.GONE);
			isShow = false;
		}
	}

	/**
	 * isShown is true only when the view and all its ancestors are visible. Hiding uses INVISIBLE,
	 * so the panel keeps its layout space.
	 */
	private void showOrHideErrorPanel(boolean show) {
		if (show) {
			if (!mErrorPanel.isShown()) {
				mErrorPanel.setVisibility(View.VISIBLE);
			}
		} else {
			if (mErrorPanel.isShown()) {
				mErrorPanel.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void showOrHideProgressPanel(boolean show) {
		if (show) {
			// Each time the panel appears, its text resets to 0%.
			if (!mProgressPanel.isShown()) {
				mProgressPanel.setVisibility(View.VISIBLE);
				updateProgress(0);
			}
		} else {
			if (mProgressPanel.isShown()) {
				mProgressPanel.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Updates only while the panel is shown. -1 blanks the text for local decodes, which have no
	 * percentage; 45 becomes "45%".
	 */
	private void updateProgress(int progress) {
		if (mProgressPanel.isShown()) {
			if (progress == -1) {
				mTvProgress.setText("");
			} else {
				mTvProgress.setText(progress + "%");
			}
		}
	}

	/**
	 * mSelectedItem holds the single position set by onItemSelected. A photo already flagged
	 * deleted gets a toast rather than a second delete.
	 */
	@Override
	protected void doDel() {
		if ((mSelectedItem.size() > 0)
				&& mAppShare
						.getFileItem(mSelectedItem.get(0).intValue()).deleted) {
			UtilUI.showToast(this, R.string.photo_browser_tip_one_pic_deleted,
					Toast.LENGTH_SHORT);
		} else {
			super.doDel();
		}
	}

	@Override
	protected void doSend(HostInfo hostInfo) {
		// An empty selection shows a prompt; otherwise a deleted photo is refused before the base
		// class sends it.
		if (mSelectedItem.size() <= 0) {
			UtilUI.showToast(mContext, R.string.photo_browser_action_tran,
					Toast.LENGTH_SHORT);
		} else if (mAppShare
				.getFileItem(mSelectedItem.get(0).intValue()).deleted) {
			UtilUI.showToast(mContext,
					R.string.photo_browser_tip_one_pic_deleted,
					Toast.LENGTH_SHORT);
		} else {
			super.doSend(hostInfo);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled PhotosActivity closes this browser too. RESULT_OK returns the INDEX to show,
		// 0 if absent.
		if (requestCode == REQUESTCODE_CHANGEMODE) {
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else if (resultCode == RESULT_OK) {
				int index = data.getIntExtra("INDEX", 0);
				mGalleryAdapter.notifyDataSetChanged();
				mGallery.setSelection(index);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		doBack();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_view_left_tv:
			doBack();
			break;
		case R.id.head_view_right_tv:
			doChangeMode();
			break;
		case R.id.photo_brower_LoadErrorPanel_tipe:
			mGalleryAdapter.notifyDataSetChanged();
			break;
		case R.id.photo_view_bottom_1:
			doSend(null);
			break;
		case R.id.photo_view_bottom_2:
			doDel();
			break;
		default:
			break;
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the screen size to the gallery and rebuilds the visible views.
		mGallery.setScreenSize(mScreenWidth, mScreenHeight);
		mGalleryAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		initUI();
	}

	protected void onDeleteComplete(int error, CommitList list,
			Vector<Integer> deleted) {
		super.onDeleteComplete(error, list, deleted);
		// Marks the delete for doBack, then recomputes the title from the current selection and
		// the new total.
		mDeleteHappened = true;
		mGalleryAdapter.notifyDataSetChanged();
		mTvTitle.setText((mGallery.getSelectedItemPosition() + 1) + "/" + mAppShare.getTotalFiles());
	}

	protected void onDestroy() {
		// Cancels every pending download so no listener posts results for this finished activity.
		if (null != mTaskCache) {
			Iterator<Map.Entry<String, WTask>> iterator = mTaskCache.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				WTask task = iterator.next()
						.getValue();
				if (task != null) {
					task.cancel();
				}
			}
			mTaskCache.clear();
		}
		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		showOrHide();
	}

	/**
	 * Keeps mSelectedItem as a one-element list for doDel and doSend. Position 0 of 12 files shows
	 * "1/12".
	 */
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long id) {
		mTvTitle.setText((position + 1) + "/" + mAppShare.getTotalFiles());
		mSelectedItem.clear();
		mSelectedItem.add(Integer.valueOf(position));
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean pressed = true;
		if (event.getAction() == KeyEvent.ACTION_UP) {
			doBack();
			pressed = true;
		} else {
			pressed = super.onKeyDown(keyCode, event);
		}
		return pressed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key toggles the title and tool panels, as a tap on a photo does.
		if (KeyEvent.KEYCODE_MENU == keyCode) {
			showOrHide();
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onLowMemory() {
		super.onLowMemory();
		UtilAndroid.log(TAG, "PhotoBrowerActivity onLowMemory...");
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Per-request context carried through the download and decode callbacks back to the UI. mURL
	 * keys downloads, path keys decodes, and onCompleted fills in taskInfo.
	 */
	class MyData {
		XLCustomImageView imageView;
		String mURL;
		FileItem fi;
		TaskInfo taskInfo;
		String path;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	private class GalleryAdapter extends BaseAdapter {
		/**
		 * Last position that getView handled for netdisk photos. When it changes, all outstanding
		 * downloads are cancelled.
		 */
		private int prePosition = -1;

		public GalleryAdapter() {
			Bitmap.Config bitmapConfig = Bitmap.Config.ALPHA_8;
		}

		/**
		 * Empty placeholder drawable, shown whenever no bitmap is available.
		 */
		private Drawable invalid = new BitmapDrawable();

		/**
		 * Sets mCurrentURL, then picks a case. If a file exists with no task running, it decodes
		 * the file. If a file exists while a task for the URL is still running, it waits for the
		 * download instead of decoding. With no file, it starts a download unless one is running
		 * or the network is down.
		 */
		private void downloadImageIfNeed(String url, String pathName,
				String dir, String name, FileItem fi,
				XLCustomImageView imageView) {
			mCurrentURL = url;
			File f = new File(pathName);
			if (f.exists()) {
				UtilAndroid.log(TAG, "查看网盘照片-本地存在： PathName:" + pathName);
				if (mTaskCache.containsKey(mCurrentURL)) {
					setImageView(null, imageView);
					showOrHideErrorPanel(false);
					showOrHideProgressPanel(true);
				} else {
					doLoadImage(pathName, imageView);
				}
			} else {
				if (!mTaskCache.containsKey(url)) {
					// Offline, no task is created; the page shows the error panel and a toast.
					if (!WalkBox.isNetAvailable()) {
						setImageView(null, imageView);
						showOrHideErrorPanel(true);
						showOrHideProgressPanel(false);

						UtilUI.showToast(mContext, R.string.no_wifi,
								Toast.LENGTH_SHORT);
						return;
					}

					UtilAndroid.log(TAG, "查看网盘照片-本地不存在，创建下载： PathName:"
							+ pathName);
					MyData localMyData = new MyData();
					localMyData.fi = fi;
					localMyData.imageView = imageView;
					localMyData.mURL = url;
					WTask task = WalkBox.getInstance().downloadFile(dir, name,
							url, this.listener, localMyData);
					// Registering the task prevents duplicate downloads and lets page changes and
					// onDestroy cancel it.
					mTaskCache.put(url, task);
				} else {
					UtilAndroid.log(TAG, "查看网盘照片-本地不存在，下载任务已创建： PathName:"
							+ pathName);
				}
				setImageView(null, imageView);
				showOrHideErrorPanel(false);
				showOrHideProgressPanel(true);
			}
		}

		/**
		 * Records the path as current and asks the cacher for the bitmap. A null return is treated
		 * as pending, and the callback reports the decode result later.
		 */
		private void doLoadImage(String localpath, XLCustomImageView imageView) {
			mCurrentPath = localpath;

			MyData localMyData = new MyData();
			localMyData.imageView = imageView;
			localMyData.path = localpath;
			Bitmap bmp = mCacher.getBitmap(localpath, localMyData,
					new GlobalImageLRUCacher.DecodeBitmapCallBack() {

						public void callback(Bitmap bmp, Object mData) {
							UtilAndroid.log(TAG, "CallBack--bmp:" + bmp);
							MyData myData = (MyData) mData;
							UtilAndroid.log(
									TAG,
									"CallBack--mURL: mCurrentURL:"
											+ String.valueOf(myData.path)
											.equals(mCurrentPath));

							// Ignores decode results for any path other than the current page.
							if (null == myData.path
									|| !myData.path.equals(mCurrentPath)) {
								return;
							}

							if (bmp != null) {
								// A redraw runs getView again, which calls doLoadImage and this
								// time takes the bitmap from the cacher.
								notifyDataSetChanged();
							} else {
								showOrHideErrorPanel(true);
								showOrHideProgressPanel(false);
							}
						}
					});

			if (bmp == null) {
				showOrHideProgressPanel(true);
				showOrHideErrorPanel(false);
				// Decoding has no percentage, so the progress text is blanked.
				updateProgress(-1);
				setImageView(null, imageView);
			} else {
				showOrHideErrorPanel(false);
				showOrHideProgressPanel(false);
				setImageView(bmp, imageView);
			}
		}

		private void preLoadLocImage(int position) {

		}

		/**
		 * Forwards download events to mHandler so view changes happen on the handler's thread
		 * rather than in the callback.
		 */
		private WalkBox.DownloadListener listener = new WalkBox.DownloadListener() {

			@Override
			public void onCompleted(int code, TaskInfo taskInfo, Object obj) {
				MyData myData = (MyData) obj;
				myData.taskInfo = taskInfo;
				mHandler.obtainMessage(MSG_LOAD_PHOTO_COMPLETE, code, 0, myData)
						.sendToTarget();

			}

			@Override
			public void sendProgress(int progress, Object obj) {
				MyData myData = (MyData) obj;
				mHandler.obtainMessage(MSG_LOAD_PHOTO_UPDATE_PROGRESS,
						progress, 0, myData).sendToTarget();

			}
		};

		/**
		 * For type 1, while the list is still loading, one extra position is counted for the trick
		 * item; 20 loaded files give 21. Types 2 and 3 use the total, and any other type gives 0.
		 */
		public int getCount() {
			int count = 0;
			switch (mAppShare.getType()) {
			case 1:
				if (mAppShare.isLoadOver()) {
					count = mAppShare.getLoadedFiles();
				} else {
					count = mAppShare.getLoadedFiles() + 1;
				}
				break;
			case 2:
			case 3:
				count = mAppShare.getTotalFiles();
				break;
			}
			return count;
		}

		public Object getItem(int arg0) {
			// Positions outside the item list return null rather than throwing.
			if (arg0 >= 0 && arg0 < mAppShare.getFileItemSize()) {
				return mAppShare.getFileItem(arg0);
			} else {
				UtilAndroid.log(TAG, "getItem out of bounds, size="
						+ mAppShare.getFileItemSize() + ",but position=" + arg0);
				return null;
			}
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			UtilAndroid.log(TAG, "getView position:" + position);
			// Tells the gallery where the paging edges are. With 5 items, position 4 sets final
			// true and next page false, and position 0 sets first true.
			mGallery.setmHasNextPage(position < mAppShare.getFileItemSize() - 1);
			mGallery.setmIsFirst(position == 0);
			mGallery.setmIsFinal(position == mAppShare.getFileItemSize() - 1);

			// A new image view is built on every call; convertView is not reused.
			XLCustomImageView imageView = new XLCustomImageView(mContext);

			FileItem item = mAppShare.getFileItem(position);
			if (item == null) {
				showOrHideProgressPanel(false);
				showOrHideErrorPanel(true);
				setImageView(null, imageView);
				return imageView;
			}
			if (item.deleted) {
				UtilAndroid.log(TAG, position + "文件已经被删除了");
				UtilUI.showToast(mContext, R.string.error_file_deleted,
						Toast.LENGTH_SHORT);
				showOrHideProgressPanel(false);
				showOrHideErrorPanel(false);
				setImageView(null, imageView);
				return imageView;
			}

			switch (mAppShare.getType()) {
			case 1:
				// the trick item stands for the next page of the list
				if (item.isTrick) {
					if (!WalkBox.isNetAvailable()) {
						setImageView(null, imageView);
						showOrHideErrorPanel(true);
						showOrHideProgressPanel(false);

						UtilUI.showToast(mContext, R.string.no_wifi,
								Toast.LENGTH_SHORT);
						return imageView;
					}

					// canLoadFile gates a new page load. The result comes back to mHandler as
					// message 39312, and until then the page shows progress.
					if (canLoadFile()) {
						loadFile(mHandler);
						setImageView(null, imageView);
						showOrHideErrorPanel(false);
						showOrHideProgressPanel(true);
						updateProgress(0);
					}
					return imageView;
				}
				// other items are netdisk photos: fall through
			case 3: {
				UtilAndroid.log(TAG, "查看网盘照片：" + "deleted:" + item.deleted + " "
						+ item.wbf.mName);

				if (item.deleted) {
					UtilUI.showToast(mContext,
							R.string.photo_browser_tip_one_pic_deleted,
							Toast.LENGTH_SHORT);
					setImageView(null, imageView);
					break;
				}

				// On a page change, every download started for the previous page is cancelled
				// before this page starts its own.
				if (position != prePosition) {
					Iterator<Map.Entry<String, WTask>> iterator = mTaskCache
							.entrySet().iterator();
					while (iterator.hasNext()) {
						WTask task = iterator
								.next().getValue();
						if (task != null) {
							task.cancel();
						}
					}

					mTaskCache.clear();
					prePosition = position;
				}

				final WBFile wbf = item.wbf;
				mCurrentURL = wbf.mUrl;

				String localDir = Configs
						.getDir("/FastPass/NetDiskCache");
				// The cache file name joins the file's mCid with the suffix UtilWalkBox.getSuffix
				// takes from mName, so the same netdisk file maps to the same path on every visit.
				String fileName = wbf.mCid + UtilWalkBox.getSuffix(wbf.mName);
				String pathName = localDir + "/" + fileName;
				UtilAndroid.log(TAG, "pathname:" + pathName);

				downloadImageIfNeed(wbf.mUrl, pathName, localDir, fileName,
						item, imageView);
			}
				break;

			case 2: {
				String pathName;
				// Entries with fileSource 2 are netdisk transfers fetched through
				// downloadImageIfNeed, keyed by fileLocPath. taskType 1 takes its local path from
				// getUploadLinkFileLocalPath; other task types use fileLocPath as the path as
				// well. Any other source is decoded directly.
				if (item.locf.fileSource == 2) {
					UtilAndroid.log(TAG, position + "网盘文件的传输。");

					String localDir = UtilWalkBox.getWbLocalPath();
					if (item.locf.taskType == 1) {
						pathName = UtilWalkBox
								.getUploadLinkFileLocalPath(item.locf.fileName);
						downloadImageIfNeed(item.locf.fileLocPath, pathName,
								localDir, item.locf.fileName, item, imageView);
					} else {
						pathName = item.locf.fileLocPath;
						downloadImageIfNeed(item.locf.fileLocPath, pathName,
								localDir, item.locf.fileName, item, imageView);
					}
				} else {
					doLoadImage(item.locf.fileLocPath, imageView);
					preLoadLocImage(position);
				}
			}
				break;

			default:
				break;
			}
			return imageView;

		}

		/**
		 * A null bitmap shows the placeholder, sized by its minimum width and height. Otherwise
		 * the bitmap's own size is used. Either way the view gets the screen size and full-parent
		 * layout params.
		 */
		public void setImageView(Bitmap bmp, XLCustomImageView imageView) {
			UtilAndroid.log(TAG, "setImageView:" + bmp + " imageView:"
					+ imageView);
			if (bmp == null) {
				imageView.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				imageView.setScreenWidth(mScreenWidth);
				imageView.setScreenHeight(mScreenHeight);
				imageView.setMImgWidth(invalid.getMinimumWidth());
				imageView.setMImgHeight(invalid.getMinimumHeight());
				imageView.setIsDefault(false);
				imageView.setImageDrawable(invalid);
			} else {
				imageView.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				imageView.setScreenWidth(mScreenWidth);
				imageView.setScreenHeight(mScreenHeight);
				imageView.setMImgWidth(bmp.getWidth());
				imageView.setMImgHeight(bmp.getHeight());

				UtilAndroid.log(TAG, "bmp--width=" + bmp.getWidth() + " height="
						+ bmp.getHeight());

				imageView.setIsDefault(false);
				imageView.setImageBitmap(bmp);
			}
		}
	}
}
