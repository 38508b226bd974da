/*
 * Shows the WalkBox account's storage and bandwidth, the local cache size and the allowed-network
 * choice, and lets the user clear the cache. onCreate binds the views and creates MyHandler on the
 * main thread. Each onResume reloads the size template and starts the cache count and the account
 * query. Worker threads and the WalkBox callback only post messages, and MyHandler applies them to
 * the views. Clearing the cache runs in a fixed order: the clear row is disabled and the progress
 * bar is shown, a worker deletes the two cache folders, then MSG_CLEAR_FINISH recounts the cache
 * and re-enables the row.
 */
package com.cyvolio.fastpass;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.view.MainHeadView;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.account.AccountInfo;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

@SuppressWarnings("deprecation")
@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class WalkBoxSetting extends Activity implements View.OnClickListener {

	private static String TAG = "WalkBoxSetting";
	// Static format template, read from resources in init on each resume and filled by MyHandler
	// with a size string and a GB float; it stays null until the first init.
	private static String SIZE_TEM;

	// Message codes for MyHandler; MSG_WB_BANDWIDTH and MSG_WB_SIZE both carry the same
	// AccountInfo from one storage query.
	private static final int MSG_WB_BANDWIDTH = 0x110;
	private static final int MSG_WB_SIZE = 0x111;
	private static final int MSG_CACHE_SIZE = 0x112;
	private static final int MSG_CLEAR_FINISH = 0x113;

	TextView mWbStreamNum;
	TextView mWbStorageNum;
	TextView mCacheSpaceNum;

	// Loaded from the same R.array.allowed_net that the dialog lists, so the dialog's index
	// `which` selects the matching label for the log.
	String allowed_nets[];
	/** 免流网络 */
	RelativeLayout mAllowedNet;

	/** 清除缓存 */
	RelativeLayout mClearCache;
	/** 清除进度 */
	ProgressBar mProcessBar;

	private MainHeadView mMainHeadView;
	LinearLayout mSettingViewFb;
	MyHandler mHandler;

	// Holds the activity only weakly so queued or delayed messages do not keep a finished activity
	// alive; once it is collected, messages are dropped.
	static class MyHandler extends Handler {
		final WeakReference<WalkBoxSetting> mOutClass;

		public MyHandler(WalkBoxSetting outClass) {
			mOutClass = new WeakReference<WalkBoxSetting>(outClass);
		}

		@Override
		public void handleMessage(Message msg) {
			final WalkBoxSetting walkboxSetting = mOutClass.get();
			if (walkboxSetting == null)
				return;

			switch (msg.what) {
			case MSG_WB_BANDWIDTH:
				AccountInfo accountInfo = (AccountInfo) msg.obj;
				// Negative figures are skipped and the old text is kept; for example, 1,572,864
				// bytes used formats as "1.50MB", and a 1,610,612,736-byte total becomes 1.5 in
				// the template.
				if (accountInfo != null && accountInfo.mUsedBandwidth >= 0
						&& accountInfo.mTotalBandwidth >= 0) {
					String bw = formatFileSize(accountInfo.mUsedBandwidth);
					float sp = byteToGb(accountInfo.mTotalBandwidth);
					walkboxSetting.mWbStreamNum.setText(String.format(SIZE_TEM,
							bw, sp));
					UtilAndroid.log(TAG, "++[wb space]" + bw + "GB<"
							+ accountInfo.mUsedSpace + ">/" + sp + "GB<"
							+ accountInfo.mTotalSpace + ">");
				}
				break;
			case MSG_WB_SIZE:
				// The instanceof test also rejects a null payload, so a failed query leaves the
				// storage text unchanged.
				if (msg.obj instanceof AccountInfo) {
					AccountInfo info = (AccountInfo) msg.obj;
					if (info.mUsedSpace >= 0 && info.mTotalSpace >= 0) {
						String walkBoxStorageUsedSpace = formatFileSize(info.mUsedSpace);
						float spaceGB = byteToGb(info.mTotalSpace);
						walkboxSetting.mWbStorageNum.setText(String.format(SIZE_TEM,
								walkBoxStorageUsedSpace, spaceGB));
						UtilAndroid.log(TAG, "++[wb space]" + walkBoxStorageUsedSpace + "GB<" + info.mUsedSpace + ">/"
								+ spaceGB + "GB<" + info.mTotalSpace + ">");
					}
				}

				break;
			case MSG_CACHE_SIZE:
				// Unboxes the Long posted by countCache's worker thread.
				long space = (Long) (msg.obj);
				if (space >= 0) {
					walkboxSetting.showCache(space);
				}
				break;
			case MSG_CLEAR_FINISH:
				walkboxSetting.countCache();
				// The cache is recounted at once, but the progress bar is hidden only 500 ms later
				// on the same handler, so it stays visible for at least half a second even when
				// deletion is instant.
				walkboxSetting.mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						walkboxSetting.unShowClearProgress();
					}
				}, 500);
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_walkbox);
		this.allowed_nets = getResources()
				.getStringArray(R.array.allowed_net);
		// Created here on the main thread so it uses the main Looper; it must exist before init,
		// because both init and clear post to it.
		mHandler = new MyHandler(this);
		fillView();
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the cache and account figures refresh when the user returns to
		// this screen.
		init();
	}

	private void fillView() {
		mMainHeadView = (MainHeadView) findViewById(R.id.walkbox_setting);
		mMainHeadView.setCenterTitleText(R.string.wb_fb_setting);
		mMainHeadView.setCenterTitleVisibility(View.VISIBLE);
		mMainHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
		mMainHeadView.setHeadLeftTVVisibility(View.VISIBLE);
		mMainHeadView.setHeadLeftTVOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 初始化
	 */
	private void findView() {
		mSettingViewFb = (LinearLayout) this.findViewById(R.id.setting_view);
		mWbStreamNum = (TextView) this.findViewById(R.id.wb_stream_num);
		mWbStorageNum = (TextView) this.findViewById(R.id.wb_storage_num);

		// 免流网络
		mAllowedNet = (RelativeLayout) this.findViewById(R.id.allowed_net_ly);
		mAllowedNet.setOnClickListener(this);

		// 缓存空间
		mCacheSpaceNum = (TextView) this.findViewById(R.id.cache_space_num);

		mClearCache = (RelativeLayout) this.findViewById(R.id.clear_cache_bg_ly);
		mClearCache.setOnClickListener(this);
		mProcessBar = (ProgressBar) this.findViewById(R.id.clear_progressbar);
	}

	@SuppressLint("StringFormatMatches")
	private void init() {
		// 初始化资源 :GB
		SIZE_TEM = getString(R.string.setting_size_tem);

		// 统计缓存
		countCache();

		// wb空间与带宽
		showWbSpaceAndBandWidth();
	}

	/**
	 * 显示迅雷宝空间和带宽
	 */
	private void showWbSpaceAndBandWidth() {
		boolean isLogin = WalkBox.isLogin();
		// Logged-out users get the whole WalkBox section hidden and no storage query is made.
		if (!isLogin) {
			mSettingViewFb.setVisibility(View.GONE);
			return;
		}
		WalkBox.getInstance().getUserStorage(
				new WalkBox.WalkboxUIListener() {

					@Override
					public void onCompleted(int nState, Object data, Object param) {
						// The same data is posted twice, and each case reads its own fields from
						// it. Posting through mHandler puts the view updates on the main thread,
						// whatever thread calls onCompleted.
						mHandler.obtainMessage(MSG_WB_SIZE, -1, -1, data)
								.sendToTarget();
						mHandler.obtainMessage(MSG_WB_BANDWIDTH, -1, -1, data)
								.sendToTarget();
					}
				});
	}

	// Undoes showClearProgress; it is reached only through the delayed runnable after
	// MSG_CLEAR_FINISH.
	final void unShowClearProgress() {
		mClearCache.setClickable(true);
		mProcessBar.setVisibility(View.GONE);
	}

	/** 统计缓存 */
	private void countCache() {
		UtilAndroid.log(TAG, "++[setting]count cache");
		boolean sdCardExist = UtilAndroid.isSDCardExist();
		// Without an SD card no thread starts and the cache text keeps its previous value.
		if (sdCardExist) {
			new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						String cacheFile = Configs.getDir("/FastPass/.cache");
						String netDiskCacheFile = Configs.getDir("/FastPass/NetDiskCache");
						Long audioCacheSize = UtilAndroid.getFileSize(cacheFile);
						Long netDiskCacheSize = UtilAndroid.getFileSize(netDiskCacheFile);
						// Sums both folders, for example 1,048,576 + 524,288 = 1,572,864 bytes,
						// shown as "1.50MB". An exception skips the post, so the old text remains.
						long spaceSize = audioCacheSize + netDiskCacheSize;
						mHandler.obtainMessage(MSG_CACHE_SIZE, spaceSize).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/** 清除 */
	private void onCacheClear() {
		// The row is disabled before the worker starts, so a second tap cannot launch a parallel
		// deletion.
		showClearProgress();
		doCacheClear();
	}

	private void doCacheClear() {
		boolean sdCardExist = UtilAndroid.isSDCardExist();
		if (sdCardExist) {
			new Thread() {
				@Override
				public void run() {
					super.run();
					String cacheFile = Configs.getDir("/FastPass/.cache");
					String netDiskCacheFile = Configs.getDir("/FastPass/NetDiskCache");
					try {
						UtilAndroid.deleteDir(cacheFile);
						UtilAndroid.deleteDir(netDiskCacheFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Posted whether or not deletion threw, so the progress UI always resets; a
					// throw from the first deleteDir skips the second folder.
					mHandler.obtainMessage(MSG_CLEAR_FINISH).sendToTarget();
				}
			}.start();
		} else {
			// Even with no SD card the finish message is sent, so the progress bar shown by
			// onCacheClear is still hidden.
			mHandler.obtainMessage(MSG_CLEAR_FINISH).sendToTarget();
		}
	}

	/** 显示清除效果和UI */
	private void showClearProgress() {
		mClearCache.setClickable(false);
		mProcessBar.setVisibility(View.VISIBLE);
	}

	/** 显示缓存数据 */
	private void showCache(long cacheSpace) {
		mCacheSpaceNum.setText(formatFileSize(cacheSpace));
	}

	/**
	 * 转换文件大小为合理的显示方式 0.00KB,0.00MB,0.00GB
	 */
	@SuppressLint("DefaultLocale")
	private static String formatFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("0.00");
		String fileSizeString = "";
		// Checks the value in KB, then in MB: 512 bytes becomes "0.50KB", and 5,242,880 bytes is
		// 5120 KB, not under 1024, so it becomes "5.00MB".
		if ((fileS / 1024f) < 1024) {
			fileSizeString = df.format(fileS / 1024f) + "KB";
		} else if (((fileS / 1024f) / 1024f) < 1024) {
			fileSizeString = df.format(fileS / 1024f / 1024f) + "MB";
		} else {
			fileSizeString = df.format(fileS / 1024f / 1024f / 1024f)
					+ "GB";
		}
		return fileSizeString;
	}


	private static float byteToGb(long byteSize) {
		// Float division keeps the fractional part, so 1,610,612,736 bytes (1.5 GB) gives 1.5.
		return byteSize / 1024f / 1024f / 1024f;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.allowed_net_ly) {
			// Reads the stored choice under "fp_net", defaulting to index 0. The listener writes
			// the tapped index back under the same key right away, with no confirm button.
			int netType = PreferenceHelper.getInt(this, "fp_net", 0);
			//	设置单选按钮
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UtilAndroid.log("MainActivity", "click whichButton is" + which
							+ allowed_nets[which]);
					PreferenceHelper.setInt(WalkBoxSetting.this, "fp_net", which);
					dialog.dismiss();
				}
			};
			//	创建对话框面板
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.setting_walk_net_alert_dialog_icon)
					.setTitle(getResources().getString(R.string.allowed_pass_net))
					.setSingleChoiceItems(R.array.allowed_net, netType, listener)
					.create().show();
		}

		else if (v.getId() == R.id.clear_cache_bg_ly) {
			//	清除缓存
			onCacheClear();
		}
	}
}
