/*
 * Lets the user pick images, videos, music, apps or files and send them to a peer device as an
 * upload task. The five tab buttons set mTag. createBodyView then builds the matching IItems view
 * inside mContainer, and that view's select and unselect callbacks drive checkSendBtnState, which
 * shows or hides the bottom send bar with the count. Pressing send collects the selected paths. If
 * no target is known yet, it opens DeviceFragmentActivity, whose result comes back through
 * onActivityResult and calls send again. With a known host it plays a send animation, then creates
 * the upload task and opens TransportConversationActivity. Storage broadcasts and image-store
 * changes only update the unmounted and scanning flags that createBodyView checks.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.customview.XLPopupView;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fe.FEAppsView;
import com.cyvolio.fastpass.fe.FEFilesView;
import com.cyvolio.fastpass.fe.FEMusicView;
import com.cyvolio.fastpass.fe.FEPicFallsView;
import com.cyvolio.fastpass.fe.FEVideoView;
import com.cyvolio.fastpass.fe.IItems;
import com.cyvolio.fastpass.fe.OnFeLongClickListener;
import com.cyvolio.fastpass.fe.OnItemSelectedListener;
import com.cyvolio.fastpass.fe.OnItemUnSelectedListener;
import com.cyvolio.fastpass.gallery.ImageManager;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilSendAnim;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.view.MainHeadView;

import java.io.File;
import java.util.List;

/**
 * SelectFileActivity.java
 * Object:发送选择文件的页面
 * 
 */
public class SelectFileActivity extends Activity implements OnFeLongClickListener {
	private static final String TAG = "SelectFileActivity";
	
	/**
	 * Request code for the device picker; onActivityResult matches it to set the target and call
	 * send again.
	 */
	private static final int REQUESTCODE_SCAN_DEVICE = 10;
	/**
	 * Public request code checked in onActivityResult, which then casts the current body view to
	 * ICaptureSend, so whatever starts this request must use a view that implements it.
	 */
	public static final int REQUESTCODE_CAPTURE = 11;


	/**
	 * Tab values kept in mTag; their order matters because values below FT_APPS (images, videos,
	 * music) get the long-press open menu, and the values index the mimeTypes array in
	 * onContextItemSelected.
	 */
	public static final int FT_IMAGES = 0;
	public static final int FT_VIDEOS = 1;
	public static final int FT_MUSICS = 2;
	public static final int FT_APPS = 3;
	public static final int FT_FILES = 4;


	private TextView mImageBtn, mVideoBtn, mMusicBtn, mAppsBtn, mFileBrowserBtn;
	private Button mSendBtn;
	private FrameLayout mContainer;

	private MainHeadView mMainHeadView = null;
	private HostInfo mHostInfo = null; // 传过来的hostInfo
	/**
	 * Set by onCreate and onNewIntent and cleared by onResume, so the body is rebuilt and
	 * selections dropped only on the first resume after an intent, not when returning from another
	 * screen.
	 */
	private boolean bNewIntent = true;// 是否是新intent
	/**
	 * Used when no peer id was given; send resolves it through HostManager as a peer id.
	 */
	private String mDeviceId = null;// 设备的id

	/**
	 * Current tab, one of the FT_ values; read from the file_type extra and changed by the tab
	 * buttons.
	 */
	private int mTag;

	/**
	 * Body view for the current tab; null until the first createBodyView that is not blocked by
	 * scanning or unmounted storage.
	 */
	private IItems mFileItems;

	private Handler mHandler = new Handler();

	/**
	 * Changed only through rebake and reset in onStart; createBodyView builds no view while either
	 * flag is true.
	 */
	boolean mScanning = false;
	boolean mUnmounted = false;
	private BroadcastReceiver mReceiver;
	private ContentObserver mDbObserver;
	private boolean bRegisterReceiver = false;

	/**
	 * Null when no row was long-pressed; onContextItemSelected then does nothing for the view
	 * item.
	 */
	private String mItemLongClickedPath = null;// 当前item长按时的路径
	private String mFileType;// 传递的文件类型，以filefilter 区别

	// 带有动作的popupwindow
	private XLPopupView mActionPopView;
	/**
	 * Paths for the next send; filled by the send button or a capture result just before send
	 * reads it.
	 */
	private List<String> pathList;
	/**
	 * Kept so the send animation's end handler can set it as the content view again.
	 */
	private View layoutMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutMain = getLayoutInflater().inflate(R.layout.fb_choose_file, null);
		setContentView(layoutMain);

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onReceiveMediaBroadcast(intent);
			}
		};

		// Runs on the main handler for changes to the external images table and re-reads whether
		// the media scanner is running.
		mDbObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				rebake(false, ImageManager.isMediaScannerScanning(getContentResolver()));
			}
		};

		bNewIntent = true;
		initParams(getIntent());
		initUI();

		UtilAndroid.log(TAG, "here onCreate");

	}

	/**
	 * Only stores the new extras and flags a rebuild; the view itself is replaced in the onResume
	 * that follows.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		initParams(intent);
		bNewIntent = true;

		UtilAndroid.log(TAG, "here onNewIntent");
	}

	@Override
	protected void onPause() {
		super.onPause();

		UtilAndroid.log(TAG, "here onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilds the body only when bNewIntent is true; otherwise the existing view is just
		// resumed.
		doResumeBodyView(bNewIntent);
		// 重置为false，之后的onResume不再重新加载
		bNewIntent = false;

		UtilAndroid.log(TAG, "here onResume");
	}

	@Override
	protected void onStart() {
		// Registered and reset before super.onStart, so each visible period starts as mounted and
		// not scanning until a broadcast says otherwise.
		registerReceiverAndContentObserver();// 通知挂载事件
		mUnmounted = false;
		mScanning = false;

		super.onStart();

		UtilAndroid.log(TAG, "here onStart");
	}

	@Override
	protected void onStop() {
		unRegisterReceiverAndContentObserver();// 取消通知

		super.onStop();

		UtilAndroid.log(TAG, "here onStop");
	}

	@Override
	protected void onDestroy() {
		mFileItems.doPause();
		mFileItems.doClear();
		super.onDestroy();

		UtilAndroid.log(TAG, "here onDestroy");
	}

	private void initUI() {

		mMainHeadView = (MainHeadView) findViewById(R.id.choosefile_headbar_ly);

		// 左键事件
		mMainHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
		mMainHeadView.setHeadLeftTVVisibility(View.VISIBLE);
		mMainHeadView.setHeadLeftTVOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectFileActivity.this.finish();
			}

		});

		mMainHeadView.setCenterTitleVisibility(View.VISIBLE);
		mMainHeadView.setCenterTitleMaxWidth(UtilAndroid.dpToPx(240, SelectFileActivity.this));
		mMainHeadView.setCenterTitleText(R.string.select_to_send);

		mContainer = (FrameLayout) findViewById(R.id.choosefile_body_view);

		mImageBtn = (TextView) findViewById(R.id.choosefile_btn_image);
		mImageBtn.setOnClickListener(mOnClickListener);
		mVideoBtn = (TextView) findViewById(R.id.choosefile_btn_video);
		mVideoBtn.setOnClickListener(mOnClickListener);
		mMusicBtn = (TextView) findViewById(R.id.choosefile_btn_music);
		mMusicBtn.setOnClickListener(mOnClickListener);
		mAppsBtn = (TextView) findViewById(R.id.choosefile_btn_apps);
		mAppsBtn.setOnClickListener(mOnClickListener);
		mFileBrowserBtn = (TextView) findViewById(R.id.choosefile_btn_files);
		mFileBrowserBtn.setOnClickListener(mOnClickListener);

		mActionPopView = (XLPopupView) findViewById(R.id.choosefile_bottom_send_ly);
		mSendBtn = (Button) findViewById(R.id.choosefile_bottom_send_btn);
		mSendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Re-read from the view on each press; send and the device-picker path both rely
				// on this list.
				pathList = mFileItems.getSelectedItemsPath();
				if (pathList != null && !pathList.isEmpty())
					send();
				else UtilUI.showToast(SelectFileActivity.this, getString(R.string.there_is_no_item), Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * Reads the tab and the target from the intent extras. A peer id takes precedence over a
	 * device id, and when neither extra is present, the earlier mHostInfo and mDeviceId stay as
	 * they were.
	 */
	private void initParams(Intent intent) {
		// A missing extra gives 0, which is FT_IMAGES.
		mTag = intent.getIntExtra("file_type", 0);
		String pid = intent.getStringExtra("peerid");
		String deviceid = intent.getStringExtra("deviceid");
		if (pid != null) {
			HostInfo host = HostManager.getInstance().getHostInfoByPeerId(pid);
			mHostInfo = HostManager.getInstance().getHostInfoByHostInfo(host);
		} else if (deviceid != null) mDeviceId = deviceid;
	}

	/**
	 * Highlights the tab for mTag. When flag is true, it clears the old view's selections and
	 * replaces the view. It then resumes the view and syncs the send bar, so mFileItems must be
	 * non-null by that point.
	 */
	private void doResumeBodyView(boolean flag) {
		refreshTabBg();
		if (flag) {
			if (mFileItems != null) mFileItems.clearAllSelected();// 清空选中状态
			reLoadBodyView();
		}
		mFileItems.doResume();
		checkSendBtnState();

	}

	/**
	 * Maps storage broadcasts to rebake flags: unmount and eject mark storage unavailable, scanner
	 * start marks scanning, and scanner finish clears both.
	 */
	private void onReceiveMediaBroadcast(Intent intent) {
		String action = intent.getAction();
		UtilAndroid.log(TAG, "++【mediaBroadcast】++" + "action:" + action);

		if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			// 挂载事件不做处理
		} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			rebake(true, false);
		} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
			rebake(false, true);
		} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			rebake(false, false);
		} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
			rebake(true, false);
		}
	}

	/**
	 * @param unmounted
	 *            外置sd卡不可用标志
	 * @param scanning
	 *            媒体库是否正在扫描
	 */
	private void rebake(boolean unmounted, boolean scanning) {
		// Only stores the two flags and does not rebuild the view, so the new state takes effect
		// at the next createBodyView, for example on a tab change.
		UtilAndroid.log(TAG, "++【rebake】 unmounted:" + unmounted + scanning);
		if (unmounted != mUnmounted || scanning != mScanning) {
			mUnmounted = unmounted;
			mScanning = scanning;
		}
	}

	/**
	 * Clears every tab's selected state, then selects the one for mTag; an unknown mTag leaves
	 * none selected.
	 */
	private void refreshTabBg() {
		mImageBtn.setSelected(false);
		mVideoBtn.setSelected(false);
		mMusicBtn.setSelected(false);
		mAppsBtn.setSelected(false);
		mFileBrowserBtn.setSelected(false);
		switch (mTag) {
			case FT_IMAGES:
				mImageBtn.setSelected(true);
				break;
			case FT_VIDEOS:
				mVideoBtn.setSelected(true);
				break;
			case FT_MUSICS:
				mMusicBtn.setSelected(true);
				break;
			case FT_APPS:
				mAppsBtn.setSelected(true);
				break;
			case FT_FILES:
				mFileBrowserBtn.setSelected(true);
				break;
			default:
				break;
		}
	}

	private void registerReceiverAndContentObserver() {
		// The flag makes repeated onStart calls register only once, and lets unregister skip when
		// nothing was registered.
		if (!bRegisterReceiver) {
			bRegisterReceiver = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
			filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			// Media mount and scanner broadcasts carry a file: data URI, and a filter without this
			// scheme would not match them.
			filter.addDataScheme("file");
			registerReceiver(mReceiver, filter);

			// Passing true also reports changes to URIs below the external images table.
			getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mDbObserver);
		}
	}

	private void unRegisterReceiverAndContentObserver() {
		if (bRegisterReceiver) {
			bRegisterReceiver = false;
			unregisterReceiver(mReceiver);
			getContentResolver().unregisterContentObserver(mDbObserver);
		}
	}

	// 主页面的文件类型按钮(图片/视频/音乐/应用/文件)
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.choosefile_btn_image: {
					// Tapping the tab that is already current does nothing, so its selections are
					// kept.
					if (mTag != FT_IMAGES) {
						mTag = FT_IMAGES;
						doResumeBodyView(true);
					}
					break;
				}
				case R.id.choosefile_btn_video: {
					if (mTag != FT_VIDEOS) {
						mTag = FT_VIDEOS;

						doResumeBodyView(true);
					}
					break;
				}
				case R.id.choosefile_btn_music: {
					if (mTag != FT_MUSICS) {
						mTag = FT_MUSICS;

						doResumeBodyView(true);
					}
					break;
				}
				case R.id.choosefile_btn_apps: {
					if (mTag != FT_APPS) {
						mTag = FT_APPS;

						doResumeBodyView(true);
					}
					break;
				}
				case R.id.choosefile_btn_files: {
					if (mTag != FT_FILES) {
						mTag = FT_FILES;

						doResumeBodyView(true);
					}
					break;
				}
				default:
					break;
			}
		}
	};

	private void reLoadBodyView() {
		if (mFileItems != null) {
			if (mTag < FT_APPS) unregisterForContextMenu(mFileItems.getView());
			// Pauses and clears the old view before createBodyView replaces it.
			mFileItems.doPause();
			mFileItems.doClear();
		}

		createBodyView();
	}

	private void createBodyView() {
		UtilAndroid.log(TAG, "++【createBodyView】 unmounted:" + mUnmounted + "scanning:" + mScanning);

		// 先清空mContainer
		if (mContainer.getChildCount() > 0) mContainer.removeAllViews();

		// While scanning or unmounted, the container stays empty and mFileItems is not replaced,
		// so it keeps its previous value.
		if (mScanning || mUnmounted) {
		} else {
			if (mTag == FT_IMAGES) {
				mFileItems = new FEPicFallsView(this, true);
				// mFileType is passed to Util.getFileInfoFromPath in send together with the
				// selected paths.
				mFileType = "IMAGE";
			} else if (FT_VIDEOS == mTag) {
				mFileItems = new FEVideoView(this);
				mFileType = "VIDEO";
			} else if (FT_MUSICS == mTag) {
				mFileItems = new FEMusicView(this);
				mFileType = "MUSIC";
			} else if (FT_APPS == mTag) {
				mFileItems = new FEAppsView(this);
				mFileType = "APP";
			} else if (FT_FILES == mTag) {
				mFileItems = new FEFilesView(this);
				mFileType = "OTHER";
			}

			// 注册长按事件
			if (mTag < FT_APPS) {
				// Only images, videos and music get the long-press menu; this activity receives
				// the press through onFeLongClick.
				registerForContextMenu(mFileItems.getView());
				mFileItems.setOnItemLongClickListener(this);
			}

			// Both listeners resync the send bar after each toggle, so the count always matches
			// the view's selection.
			mFileItems.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int postion, long id, Object item) {
					checkSendBtnState();

				}
			});

			mFileItems.setOnItemUnSelectedListener(new OnItemUnSelectedListener() {

				@Override
				public void onItemUnSelected(AdapterView<?> parent, View view, int postion, long id, Object item) {
					checkSendBtnState();

				}
			});

			// 再着genBodyView
			mContainer.addView(mFileItems.getView());

		}

	}

	// 初始设置发送总的按钮的状态
	private void checkSendBtnState() {
		// Shows the bottom bar with the count when anything is selected, and otherwise hides it
		// with a count of 0; for example, 3 selected items format send_num with 3.
		List<Object> objs = mFileItems.getSelectedItems();
		// 有选中才显示最底部的条目
		if (objs == null || objs.size() <= 0) {
			updateBtnNum(0);
			mActionPopView.dismiss();
		} else {
			updateBtnNum(objs.size());
			mActionPopView.show();// 弹出最底部的条目
		}

	}

	// 设置发送总的按钮的状态
	private void updateBtnNum(int num) {
		mSendBtn.setText(String.format(getString(R.string.send_num), num));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean backStatus = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// On the files tab, Back goes to FEFilesView first. The activity handles it only when
			// the view does not consume it, or when createBodyView built none (scanner running or
			// card unmounted).
			if (mTag == FT_FILES && mFileItems instanceof FEFilesView) {
				backStatus = ((FEFilesView) mFileItems).handleBackKeyEvent();
			}

		}
		// True consumes the Back event; otherwise normal dispatch handles it, which by default
		// finishes the activity.
		if (backStatus) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	};

	private void send() {
		// With no target known, opens the device picker and passes the number of valid files. Its
		// result returns to onActivityResult, which sets the target and calls send again.
		if (mHostInfo == null && null == mDeviceId) {
			// 需要跳转到设备选择界面
			Intent intent = new Intent(this, DeviceFragmentActivity.class);
			// If infos is null, send_number is left out of the intent.
			List<FilesReqInfo.FileInfo> infos = Util.getFileInfoFromPath(pathList, mFileType);
			if (null != infos) {
				intent.putExtra("send_number", infos.size());
			}
			startActivityForResult(intent, REQUESTCODE_SCAN_DEVICE);
		} else {
			// 有主机，直接到传输界面
			final List<FilesReqInfo.FileInfo> validFiles = Util.getFileInfoFromPath(pathList, mFileType);
			// A bare device id is the peer id the host list knows the device by.
			if (mHostInfo == null) {
				mHostInfo = HostManager.getInstance().getHostInfoByPeerId(mDeviceId);
			}
			// Reached when the device id also matched no known host.
			if (mHostInfo == null) {
				UtilUI.showToast(this, R.string.no_host_to_send, Toast.LENGTH_SHORT);
			} else if (validFiles.size() < 1) {
				showToast(getString(R.string.send_file_invalid));
			} else {
				// Reports how many paths were dropped by Util.getFileInfoFromPath; for example, 5
				// paths with 3 valid shows send_file_filt with 2.
				if (pathList.size() != validFiles.size()) {
					showToast(String.format(getString(R.string.send_file_filt), pathList.size() - validFiles.size()));
				}
				Animation.AnimationListener animListener = new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {

						setContentView(layoutMain);
						final Intent i = new Intent(SelectFileActivity.this, TransportConversationActivity.class);
						// CLEAR_TOP reuses an existing conversation screen in the task and removes
						// the activities above it.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						UtilUI.intentSetHostInfo(i, mHostInfo);

						// The upload task is created before the conversation screen is started.
						FBTaskManager.getInstance().createUploadTask(mHostInfo, validFiles, 0);
						startActivity(i);
						finish();

						// Both targets are cleared, so any later send on this instance goes
						// through the device picker again.
						mHostInfo = null;
						mDeviceId = null;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {

					}
				};
				// Only plays the animation; the listener above does the hand-off when it ends.
				new UtilSendAnim(this, mHostInfo, validFiles.size(), animListener).showSendAnim();

			}
		}
	}

	private void showToast(String text) {
		UtilUI.showToast(this, text, Toast.LENGTH_SHORT);
	}

	/**
	 * Contract for body views that take captures: onActivityResult forwards the capture result to
	 * the view, then sends the paths that getCaptureFiles returns.
	 */
	public interface ICaptureSend {
		public void onCaptureResult(int requsetCode, Intent data);

		public List<String> getCaptureFiles();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUESTCODE_SCAN_DEVICE) {
			// Only result code 1 with data counts as a picked device; a peer id that resolves to a
			// host takes precedence over the raw device id.
			if (resultCode == 1 && data != null) {
				String deviceid = data.getStringExtra("deviceid");
				HostInfo hostInfo = HostManager.getInstance().getHostInfoByPeerId(data.getStringExtra("peerid"));

				if (hostInfo != null) {
					mHostInfo = HostManager.getInstance().getHostInfoByHostInfo(hostInfo);
					send();
					// After send starts, clears the sent selection and updates the bar to match.
					mFileItems.clearAllSelected();
					checkSendBtnState();
				} else if (deviceid != null) {
					mHostInfo = null;
					mDeviceId = deviceid;
					send();
					mFileItems.clearAllSelected();
					checkSendBtnState();
				} else UtilUI.showToast(this, R.string.no_host_to_send, Toast.LENGTH_SHORT);

			}
		} else if (requestCode == REQUESTCODE_CAPTURE) {
			((ICaptureSend) mFileItems).onCaptureResult(resultCode, data);
			// A null or empty capture list sends nothing.
			pathList = ((ICaptureSend) mFileItems).getCaptureFiles();
			if (null != pathList && pathList.size() > 0) send();
		}
	}

	@Override
	public void onFeLongClick(String path, Object info) {
		// Remembered so the context menu's view item can open this file.
		mItemLongClickedPath = path;
		openContextMenu(mFileItems.getView());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		UtilAndroid.log(TAG, "++view item++");
		// Id 1 is the only item added in onCreateContextMenu.
		// A long-press beside the rows opens the menu with no file picked.
		if (item.getItemId() == 1 && mItemLongClickedPath != null) {
			// 查看
			File file = new File(mItemLongClickedPath);
			if (file.exists() && file.isFile()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Indexed by mTag; the menu is added only for the first three tabs, so only the
				// first three entries are reached through it.
				String[] mimeTypes = { "image/*", "video/*", "audio/*", "*/*", "*/*" };
				intent.setDataAndType(Uri.fromFile(file), mimeTypes[mTag]);
				startActivity(intent);
			} else showToast(getString(R.string.file_not_exist));
			// Returns true whenever the view item was handled, even when the file was missing and
			// only a toast was shown.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// Adds the single item, id 1, and only for the image, video and music tabs.
		if (mTag < FT_APPS) {
			menu.setHeaderIcon(android.R.drawable.ic_menu_view);
			menu.setHeaderTitle(R.string.open_file);
			menu.add(0, 1, 0, (R.string.look));
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
}
