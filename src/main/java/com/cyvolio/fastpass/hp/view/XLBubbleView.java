/*
 * Renders one home-page bubble: a row holding either a cell view for images, videos and links or a
 * file view for files, notes and recordings, plus a face, a pin and a posting-source badge, and
 * opens the bubble's content when tapped. A caller passes a BubbleItem to initParams, which takes
 * the first sub-item as the current cell, stores the cache, post type and mode, and runs initUI to
 * fill body, badge and face. Taps go through one shared listener that counts the items and either
 * opens a list activity or a single item. Netdisk files open locally when present, otherwise they
 * download through WalkBox. Download callbacks and toasts are posted to a Handler, which shows or
 * hides the progress popup and opens the finished file.
 */
package com.cyvolio.fastpass.hp.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.MemoActivity;
import com.cyvolio.fastpass.MixFilesActivity;
import com.cyvolio.fastpass.PhotoBrowerActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.RecordActivity;
import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.customview.XLPopupWindow;
import com.cyvolio.fastpass.fragment.HomePageFragment;
import com.cyvolio.fastpass.hp.tool.HpImageCache;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.list.WBFile;
import com.cyvolio.fastpass.wb.record.list.Audio;
import com.cyvolio.fastpass.wb.record.list.BatchInfo;
import com.cyvolio.fastpass.wb.record.list.Memo;
import com.cyvolio.fastpass.wb.record.list.NetdiskAction;
import com.cyvolio.fastpass.wb.record.list.Webfavo;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.ui.WBCaptureActivity;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class XLBubbleView extends FrameLayout {
	private static final String TAG = "XLBubbleView";

	/* msg */
	public static final int DOWNLOAD_SUCCESS = 300;
	/**
	 * Message codes handled by MyHandler; DOWNLOAD_SUCCESS is sent for failed downloads too, with
	 * a null object, so the popup is still hidden.
	 */
	public static final int SHOW_DOWNLOAD_WIN = 301;
	public static final int HIDE_DOWNLOAD_WIN = 302;
	public static final int SHOW_DLG = 303;
	public static final int SHOW_TOAST = 304;

	/* cellType */
	public static final int BV_IMAGE = 1000;
	/**
	 * Cell types stored in CellItem.type and BubbleItem.type; initBody sends image, video, URL,
	 * netdisk image/video actions and default cells to XLCellView, and every other value to
	 * XLFileView.
	 */
	public static final int BV_VIDEO = 1001;
	public static final int BV_FILE = 1002;
	public static final int BV_NOTE = 1003;
	public static final int BV_TAPE = 1004;

	public static final int BV_ACTION_IMG = 1005;
	public static final int BV_ACTION_VIDEO = 1006;
	public static final int BV_ACTION_OTHER = 1007;
	public static final int BV_URL = 1008;
	public static final int BV_DEFAULT = 1009;

	/* postType */
	public static final int BV_POST_WALK_BOX = 2000;
	/**
	 * Compared with PostType.post in initPost to pick the badge drawable; any other value falls
	 * back to the Android badge.
	 */
	public static final int BV_POST_ANDROID = 2001;
	public static final int BV_POST_IPHONE = 2002;
	public static final int BV_POST_PC = 2003;

	private LinearLayout mBody = null;
	private LinearLayout mRow = null;
	private ImageView mFace;
	private ImageView mPin;
	private ImageView mPost;

	/**
	 * Both are added to the row in the constructor; initBody makes one visible and sets the other
	 * to GONE.
	 */
	public XLCellView mCellView;
	public XLFileView mFileView;

	/**
	 * Set only by downloadWBFile and cleared by the cancel button; the handler opens a finished
	 * download only while this is non-null, so cancelling also stops the automatic open.
	 */
	private WTask mDownloadTask = null;

	// mode
	private int mMode = BV_NOTE;
	// isSelected
	private boolean mIsSelected = false;
	private HomePageFragment.PostType mPostType;
	/**
	 * First entry of the bubble's subList, set in initParams; it is replaced only when the subList
	 * has entries, and while null initBody and initFace do nothing and initPost hides the badge.
	 */
	private HomePageFragment.CellItem mCellItem = null;
	private HomePageFragment.BubbleItem mBubbleItem;
	private HpImageCache mImgCache = null;

	private Context mContext;
	private Activity mActivity;

	public XLBubbleView(Context context) {
		super(context);
		mContext = context;
		// The cast requires an Activity context; any other Context throws ClassCastException here.
		mActivity = (Activity) context;
		// Inflated with no parent, so the root's own layout params from XML are not applied; the
		// tree is attached to this FrameLayout by addView below.
		RelativeLayout mainRl = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.home_page_item, null);
		mBody = (LinearLayout) mainRl.findViewById(R.id.hp_bubble_body);
		mRow = (LinearLayout) mainRl.findViewById(R.id.hp_bubble_row);
		mCellView = new XLCellView(mContext);
		mFileView = new XLFileView(mContext);
		mRow.addView(mCellView);
		mRow.addView(mFileView);
		mFace = (ImageView) mainRl.findViewById(R.id.hp_bubble_face);
		mPin = (ImageView) mainRl.findViewById(R.id.hp_bubble_pin);
		mPost = (ImageView) mainRl.findViewById(R.id.hp_bubble_post);
		addView(mainRl);
		// Built once per bubble so the download listener and the cancel button can reach its text
		// and progress bar.
		initDownloadingWin();
	}

	// view Click
	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.hp_file_icon:
			case R.id.hp_file_name:
			case R.id.hp_file_body:

			case R.id.hp_cell_img:

			case R.id.hp_file_show_all:
			case R.id.hp_cell_show_all:
				// All of these ids lead to the same count check: numFile for netdisk actions, the
				// bubble's subList size otherwise; e.g. numFile 3 calls openAll, a subList of one
				// calls openSingle.
				int type = mCellItem.type;
				int size = 0;

				switch (type) {
				case XLBubbleView.BV_ACTION_IMG:
				case XLBubbleView.BV_ACTION_VIDEO:
				case XLBubbleView.BV_ACTION_OTHER:
					// Without batchInfo the count stays 0, so the tap goes to openSingle.
					if (mCellItem.batchInfo != null) {
						size = ((NetdiskAction) mCellItem.batchInfo).numFile;
					}
					break;

				default:
					size = mBubbleItem.subList.size();
					break;
				}

				if (size > 1) {
					openAll();
				} else {
					openSingle();
				}

				break;

			// URL title and detail open the first cell's record directly, without the count check.
			case R.id.hp_cell_url_name:
			case R.id.hp_cell_url_detail:
				if (mCellItem != null && mCellItem.batchInfo != null) {
					openWBFile(mCellItem.batchInfo);
				}
				break;

			default:
				break;
			}
		}
	};

	private WalkBox.DownloadListener mDownloadListener = new WalkBox.DownloadListener() {

		@Override
		public void sendProgress(int progress, Object arg1) {
			mDlPro.setProgress(progress);
		}

		@Override
		public void onCompleted(int errorcodeErrorcode, TaskInfo arg1, Object arg2) {
			// 1001、1002 为成功返回码
			if (errorcodeErrorcode == 1001 || errorcodeErrorcode == 1002) {
				if (arg1 != null) {
					mHandler.obtainMessage(DOWNLOAD_SUCCESS, -1, -1, arg1).sendToTarget();
				}

			} else {
				// The null object makes the handler hide the popup without opening a file; the
				// toast follows it in the queue.
				mHandler.obtainMessage(DOWNLOAD_SUCCESS, -1, -1, null).sendToTarget();
				mHandler.obtainMessage(SHOW_TOAST, -1, -1,
						getResources().getString(R.string.fail_download_file)).sendToTarget();

			}
		}

	};

	private void judeErrorCode() {

	}

	private TextView mDlText;
	private ProgressBar mDlPro;
	public XLPopupWindow mDownloadingWin;

	/**
	 * 初始化“正在下载文件”对话框。
	 */
	private void initDownloadingWin() {
		RelativeLayout showRl = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.wbfile_open_buffer, null);

		// Centered on the host activity; its content holds the message text, the progress bar and
		// the cancel button.
		mDownloadingWin = new XLPopupWindow(mActivity, showRl, Gravity.CENTER);

		mDlText = (TextView) showRl.findViewById(R.id.buffer_text);
		mDlPro = (ProgressBar) showRl.findViewById(R.id.buffer_prog);

		Button cancelBtn = (Button) showRl.findViewById(R.id.buffer_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the task here also prevents the handler from opening the file if a
				// completion message arrives afterwards.
				if (mDownloadTask != null) {
					mDownloadTask.cancel();
					mDownloadTask = null;
				}
				dismissDownloadingWin();
			}

		});

		mDownloadingWin.setFocusable(false);
		mDownloadingWin.setOutsideTouchable(true);
		mDownloadingWin.setBackgroundDrawable(new BitmapDrawable());
	}

	public void dismissDownloadingWin() {
		// The isShowing check makes repeated calls, from cancel and from the handler, do nothing
		// once it is closed.
		if (mDownloadingWin.isShowing()) {
			mDownloadingWin.dismiss();
		}
	}

	private void initBody() {
		if (mCellItem != null) {
			int type = mCellItem.type;

			// Uses only the first cell's type; a value matching no case gets the file view through
			// the default branch.
			switch (type) {
			case BV_IMAGE:
			case BV_VIDEO:
			case BV_URL:
			case BV_ACTION_IMG:
			case BV_ACTION_VIDEO:
			case BV_DEFAULT:

				mCellView.setVisibility(View.VISIBLE);
				mFileView.setVisibility(View.GONE);
				initCellView(mCellView, mCellItem);
				break;

			case BV_FILE:
			case BV_NOTE:
			case BV_TAPE:
			case BV_ACTION_OTHER:
			default:
				mFileView.setVisibility(View.VISIBLE);
				mCellView.setVisibility(View.GONE);
				initItemLayout(mFileView, mCellItem);
				break;
			}
		}
	}

	/**
	 * Fills the cell view; the count it passes on is numFile for netdisk image/video actions and
	 * the subList size for every other type.
	 */
	private void initCellView(XLCellView mCellView, HomePageFragment.CellItem mCellItem2) {
		if (mCellView != null && mCellItem2 != null) {
			int type = mCellItem2.type;

			switch (type) {

			case XLBubbleView.BV_ACTION_IMG:
			case XLBubbleView.BV_ACTION_VIDEO:
				// If batchInfo is missing or not a NetdiskAction, initParams is not called for
				// this cell; only the image click below is wired.
				if (mCellItem2.batchInfo != null && (mCellItem2.batchInfo instanceof NetdiskAction)) {
					NetdiskAction action = (NetdiskAction) mCellItem2.batchInfo;
					mCellView.initParams(mBubbleItem, action.numFile, mClickListener, mImgCache,
							mMode);

				}
				break;

			case BV_URL:
				// URL cells make title and detail clickable, which the listener routes to
				// openWBFile.
				mCellView.mUrlName.setOnClickListener(mClickListener);
				mCellView.mUrlDetail.setOnClickListener(mClickListener);
				mCellView.initParams(mBubbleItem, mBubbleItem.subList.size(), mClickListener,
						mImgCache, mMode);
				break;

			default:
				mCellView.initParams(mBubbleItem, mBubbleItem.subList.size(), mClickListener,
						mImgCache, mMode);
				break;
			}

			// Wired for every type so a tap on the image reaches the count check in
			// mClickListener.
			mCellView.mCellImg.setOnClickListener(mClickListener);
		}
	}

	/**
	 * Fills the file view: the name text comes from the task's file name, the memo content, the
	 * audio path's file name or the first netdisk file's path, with a count of subList size, 1, or
	 * numFile.
	 */
	private void initItemLayout(XLFileView mFileView, HomePageFragment.CellItem mCellItem2) {
		if (mFileView != null && mCellItem2 != null) {
			int type = mCellItem.type;

			switch (type) {

			case XLBubbleView.BV_FILE:
				if (mCellItem2.taskinfo != null) {
					FBTaskInfo info = mCellItem2.taskinfo;
					// A null file name becomes empty text.
					if ((info.mfileName) != null) {
						mFileView.mName.setText(info.mfileName);
					} else {
						mFileView.mName.setText("");
					}
				}
				mFileView.initParams(mBubbleItem, mBubbleItem.subList.size(),mClickListener,mMode);
				break;

			case BV_NOTE:
			case BV_TAPE:
			case XLBubbleView.BV_ACTION_OTHER:
				if (mCellItem2.batchInfo != null) {
					BatchInfo mBatchInfo = mCellItem2.batchInfo;

					switch (type) {

					case BV_NOTE:
						Memo memo = ((Memo) mBatchInfo);

						mFileView.initParams(mBubbleItem, 1, mClickListener, mMode);

						if (memo.content != null) {

							mFileView.mName.setText(memo.content);
						} else {
							mFileView.mName.setText("");
						}

						break;

					case BV_TAPE:
						Audio audio = ((Audio) mBatchInfo);
						mFileView.initParams(mBubbleItem, 1, mClickListener, mMode);
						if (audio.path != null) {
							String name = UtilWalkBox.getFileName(audio.path);
							// If getFileName returns null the name text is left as it was.
							if (name != null) {
								mFileView.mName.setText(name);
							}
						} else {
							mFileView.mName.setText("");
						}
						break;

					case XLBubbleView.BV_ACTION_OTHER:
						NetdiskAction action = ((NetdiskAction) mBatchInfo);
						List<WBFile> files = action.files;
						// With no files, initParams is not called and the name is not set.
						if (files != null && !files.isEmpty()) {
							mFileView.initParams(mBubbleItem, action.numFile, mClickListener, mMode);
							WBFile wbFile = files.get(0);
							if (wbFile != null && wbFile.mPath != null) {
								String fileName = UtilWalkBox.getFileName(wbFile.mPath);
								if (fileName != null) {
									mFileView.mName.setText(fileName);
								}
							} else {
								mFileView.mName.setText("");
							}
						}

						break;

					default:
						break;
					}

				}
				break;

			default:
				break;
			}

			// Thumbnail and click wiring run for every type, including cases that set no name.
			mFileView.setThumbnail(mCellItem2.iconId);

			mFileView.mName.setOnClickListener(mClickListener);
			mFileView.mImage.setOnClickListener(mClickListener);
			mFileView.mFileBody.setOnClickListener(mClickListener);
		}
	}

	private void initFace() {
		if (mCellItem != null) {
			// BV_DEFAULT cells, which openSingle turns into shortcuts chosen by iconId, hide face
			// and pin; a null face keeps whatever drawable the view already had.
			if (mCellItem.type != BV_DEFAULT) {
				mPin.setVisibility(View.VISIBLE);
				mFace.setVisibility(View.VISIBLE);
				if (mCellItem.face != null) {
					mFace.setImageDrawable(mCellItem.face);
				}
			} else {
				mPin.setVisibility(View.GONE);
				mFace.setVisibility(View.GONE);
			}
		}
	}

	private void initPost() {
		// No badge for a missing cell, BV_DEFAULT or BV_NOTE; in every other case mPostType must
		// be non-null because its post field is read.
		if (mCellItem == null || mCellItem.type == BV_DEFAULT
				|| mCellItem.type == BV_NOTE) {
			mPost.setVisibility(View.GONE);
		} else {
			mPost.setVisibility(View.VISIBLE);

			switch (mPostType.post) {

			case BV_POST_ANDROID:
				// send selects the plain drawable, otherwise the _r variant; the same pattern
				// repeats for each source.
				if (mPostType.send) {
					mPost.setBackgroundResource(R.drawable.hp_post_android);
				} else {
					mPost.setBackgroundResource(R.drawable.hp_post_android_r);
				}
				break;

			case BV_POST_IPHONE:
				if (mPostType.send) {
					mPost.setBackgroundResource(R.drawable.hp_post_iphone);
				} else {
					mPost.setBackgroundResource(R.drawable.hp_post_iphone_r);
				}
				break;

			case BV_POST_PC:
				if (mPostType.send) {
					mPost.setBackgroundResource(R.drawable.hp_post_pc);
				} else {
					mPost.setBackgroundResource(R.drawable.hp_post_pc_r);
				}
				break;

			case BV_POST_WALK_BOX:
				if (mPostType.send) {
					mPost.setBackgroundResource(R.drawable.hp_post_wb);
				} else {
					mPost.setBackgroundResource(R.drawable.hp_post_wb_r);
				}
				break;

			default:
				mPost.setBackgroundResource(R.drawable.hp_post_android);
				break;

			}
		}
	}

	/**
	 * Each step reads mCellItem, so initParams must have set it first for anything to be shown.
	 */
	public void initUI() {
		initBody();
		initPost();
		initFace();
	}

	/**
	 * Serializable so a list of these can travel as an Intent extra in openAll; fields are copied
	 * from FBTaskInfo in getFileList.
	 */
	public static class SimpleFileItem implements Serializable {
		private static final long serialVersionUID = 1L;
		public String fileLocPath;
		public String fileName;
		public long fileSize;
		public int fileSource;
		public int taskType;
		public String catalog;
	}

	/**
	 * 把子项中的TaskInfo转换成SimpleFileItem列表。
	 */
	private List<SimpleFileItem> getFileList() {
		// Never returns null. Only image, video and file bubbles give entries, and sub-items
		// without taskinfo are skipped, so 3 sub-items with one lacking taskinfo give 2 entries.
		List<SimpleFileItem> ll = new ArrayList<SimpleFileItem>();
		if (mBubbleItem == null) {
			return ll;
		}

		int type = mBubbleItem.type;

		switch (type) {

		case BV_IMAGE:
		case BV_VIDEO:
		case BV_FILE:
			List<HomePageFragment.CellItem> subList = mBubbleItem.subList;
			if (subList != null && !subList.isEmpty()) {
				int size = subList.size();

				for (int i = 0; i < size; i++) {
					HomePageFragment.CellItem tmp = subList.get(i);

					if (tmp.taskinfo != null) {
						FBTaskInfo taskinfo = tmp.taskinfo;

						SimpleFileItem mSimpleFileItem = new SimpleFileItem();
						mSimpleFileItem.fileName = taskinfo.mfileName;
						mSimpleFileItem.fileLocPath = taskinfo.mfileLocPath;
						mSimpleFileItem.fileSource = taskinfo.mfileSource;
						mSimpleFileItem.fileSize = taskinfo.mfileSize;
						mSimpleFileItem.catalog = taskinfo.mCatalog;
						mSimpleFileItem.taskType = taskinfo.mtaskType;

						ll.add(mSimpleFileItem);
					}
				}
			}

			break;

		default:
			break;
		}

		return ll;
	}

	/**
	 * Acts only when mMode is BV_NOTE; in any other mode a single tap does nothing.
	 */
	private void openSingle() {
		int type = mCellItem.type;
		if (mMode == BV_NOTE) {
			switch (type) {
			case BV_IMAGE:
			case BV_VIDEO:
			case BV_FILE:
				if (mCellItem.taskinfo != null) {
					// Only source 2 combined with task type 1 goes through openLink, which may
					// download; every other combination opens mfileLocPath as a local file.
					if (mCellItem.taskinfo.mfileSource != 2) {
						UtilWalkBox.openLocalFile(mCellItem.taskinfo.mfileLocPath, mContext);
					} else {
						if (mCellItem.taskinfo.mtaskType == 1) {
							openLink(mCellItem.taskinfo.mfileLocPath, mCellItem.taskinfo.mfileName);
						} else {
							UtilWalkBox.openLocalFile(mCellItem.taskinfo.mfileLocPath, mContext);
						}
					}
				}
				break;
			case BV_DEFAULT:
				// Default cells start an activity picked by their icon resource; an unrecognised
				// icon does nothing.
				int iconId =  mCellItem.iconId;
				switch (iconId) {
				case R.drawable.hp_default_tape:

					Intent tapeIntent = new Intent(mActivity, RecordActivity.class);
					mContext.startActivity(tapeIntent);
					break;

				case R.drawable.hp_default_note:
					Intent intent = new Intent(mActivity, MemoActivity.class);
					mContext.startActivity(intent);
					break;

				case R.drawable.hp_default_photo:
					Intent wbIntent = new Intent(mActivity, WBCaptureActivity.class);
					mContext.startActivity(wbIntent);
					break;

				default:
					break;
				}

				break;

			default:
				// Every other cell type, including notes, recordings, URLs and netdisk actions,
				// opens its batch record.
				if (mCellItem.batchInfo != null) {
					openWBFile(mCellItem.batchInfo);
				}
				break;
			}
		}
	}

	/**
	 * 打开单条记录（备忘、网盘文件、网页收藏或录音）。
	 * 
	 */
	private void openWBFile(BatchInfo item) {

		if (item != null) {
			int batchType = item.batchType;
			// batchType picks the cast: 1 Memo, 2 NetdiskAction, 3 Webfavo after an instanceof
			// check, 4 Audio; other values are ignored.
			switch (batchType) {

			case 1:
				Memo memo = (Memo) item;

				// Sends the content and the bubble's batchid under keys read from string
				// resources; any exception ends the case with nothing shown, as does a null
				// bubble.
				try {

					if (mBubbleItem != null) {
						String batchid = mBubbleItem.batchid;
						Intent memoIntent = new Intent(mActivity, MemoActivity.class);
						memoIntent.putExtra(mContext.getString(R.string.modify_memo_content),
								memo.content);
						memoIntent.putExtra(mContext.getString(R.string.modify_memo_batch), batchid);
						mContext.startActivity(memoIntent);
					}
				} catch (Exception e) {
				}

				break;

			case 2:

				NetdiskAction action = ((NetdiskAction) item);
				List<WBFile> files = action.files;
				if (files != null && files.size() > 0) {
					// Only the first file is used. Save name and full path both come from name and
					// cid; if either, or the URL, is null, a not-exist toast is posted instead.
					WBFile wbFile = files.get(0);
					String localSaveName = UtilWalkBox.getFileLocalSaveName(wbFile.mName,
							wbFile.mCid);
					String fileLocFullPath = UtilWalkBox.getWbFileLocalPath(wbFile.mName,
							wbFile.mCid);

					if (fileLocFullPath != null && localSaveName != null && wbFile.mUrl != null) {
						// 判断文件是否存在
						File file = new File(fileLocFullPath);
						if (file.exists()) {
							// open
							UtilWalkBox.openLocalFile(file, mContext);
						} else {
							// download
							downloadWBFile(localSaveName, wbFile.mUrl, wbFile.mName);
						}
					} else {
						mHandler.obtainMessage(SHOW_TOAST, -1, -1,
								getResources().getString(R.string.hp_wb_file_not_exist))
								.sendToTarget();
					}
				}
				break;

			case 3:

				if (item instanceof Webfavo) {

					Webfavo webfavo = (Webfavo) item;

					try {

						// Errors from parsing or from startActivity, such as no app handling the
						// URL, are only logged.
						Uri uri = Uri.parse(webfavo.url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						mContext.startActivity(intent);
					} catch (Exception e) {
						UtilAndroid.log(TAG, "openWBFile webfavo error=" + e.getMessage());
					}
				}

				break;

			case 4:
				Audio audio = (Audio) item;
				try {
					Intent intent = new Intent();
					intent.setDataAndType(Uri.parse(audio.mShareUrl), "audio/*");
					intent.setAction(Intent.ACTION_VIEW);
					mContext.startActivity(intent);
				} catch (Exception e) {
					UtilAndroid.log(TAG, "openWBFile audio error=" + e.getMessage());
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Routes by the bubble's type, while the click listener counted items by the cell's type.
	 */
	private void openAll() {
		int type = mBubbleItem.type;

		switch (type) {

		case BV_IMAGE:
		case BV_VIDEO:
		case BV_FILE:
			Intent intent = new Intent();
			List<SimpleFileItem> ll = getFileList();

			// The ArrayList goes in as Serializable under LIST, with TYPE 2 and FILESIZE equal to
			// the list size; images also get INDEX 0 and the photo browser.
			intent.putExtra("LIST", (Serializable) ll);
			/* 跳转到该气泡内的所有文件 */
			if (type == BV_IMAGE) {
				intent.putExtra("TYPE", 2);
				intent.putExtra("FILESIZE", ll.size());
				intent.putExtra("INDEX", 0);
				intent.setClass(mContext, PhotoBrowerActivity.class);
			} else {
				intent.putExtra("TYPE", 2);
				intent.putExtra("FILESIZE", ll.size());
				intent.setClass(mContext, MixFilesActivity.class);
			}

			mContext.startActivity(intent);
			break;

		case BV_ACTION_IMG:
		case BV_ACTION_VIDEO:
		case BV_ACTION_OTHER:
			// Netdisk actions send TYPE 1, the batchid and IS_LOAD_OVER false instead of a file
			// list.
			intent = new Intent();
			intent.putExtra("TYPE", 1);
			intent.putExtra("BATCHID", mBubbleItem.batchid);
			intent.putExtra("IS_LOAD_OVER", false);
			int fileSize = 0;

			// Nothing starts unless batchInfo is a NetdiskAction; FILESIZE is numFile when files
			// is non-null and 0 otherwise.
			if (mCellItem.batchInfo != null && (mCellItem.batchInfo instanceof NetdiskAction)) {
				NetdiskAction actionInfo = (NetdiskAction) mCellItem.batchInfo;
				if (actionInfo.files != null) {
					fileSize = actionInfo.numFile;
				}
				intent.putExtra("FILESIZE", fileSize);
				// Mixed subclasses, and any subclass other than "photo", go to MixFilesActivity;
				// subclass must be non-null when isMixSubclass is false.
				if (actionInfo.isMixSubclass) {
					intent.setClass(mContext, MixFilesActivity.class);
				} else {
					if (actionInfo.subclass.equals("photo")) {
						intent.setClass(mContext, PhotoBrowerActivity.class);
					} else {
						intent.setClass(mContext, MixFilesActivity.class);
					}
				}

				mContext.startActivity(intent);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Returns without feedback if the download folder or any argument is null. extra is the
	 * display name: it becomes the popup text and is handed to WalkBox with the task.
	 */
	private void downloadWBFile(String fileSaveName, String fileUrl, Object extra) {
		// 下载目录
		String localPath = UtilWalkBox.getWbLocalPath();

		if (localPath == null || fileSaveName == null || fileUrl == null || extra == null) {
			return;
		}
		if (WalkBox.isNetAvailable()) {
			// The popup appears only in BV_NOTE mode, but the download itself starts in any mode
			// while the network is available.
			if (mMode == BV_NOTE) {
				mHandler.obtainMessage(SHOW_DOWNLOAD_WIN, -1, -1, extra).sendToTarget();
			}
			// The returned task is kept for the cancel button and for the handler's check before
			// opening.
			mDownloadTask = WalkBox.getInstance().downloadFile(localPath/* 本地文件夹 */,
					fileSaveName, fileUrl, mDownloadListener, extra);
		} else {
			mHandler.obtainMessage(SHOW_TOAST, -1, -1,
					getResources().getString(R.string.no_wifi)).sendToTarget();
		}

	}

	/**
	 * fileLocPath here is the download URL; the local file is the WalkBox folder plus fileName, so
	 * a folder ending in wb and name a.jpg gives wb/a.jpg, opened if present and downloaded
	 * otherwise.
	 */
	private void openLink(String fileLocPath, String fileName) {
		if (fileLocPath == null || fileName == null) {
			return;
		}

		String fileLocFullPath = UtilWalkBox.getWbLocalPath() + "/" + fileName;
		// 判断文件是否存在
		File file = new File(fileLocFullPath);
		if (file.exists()) {
			// open
			UtilWalkBox.openLocalFile(file, mContext);
		} else {
			// download
			downloadWBFile(fileName, fileLocPath, fileName);
		}
	}

	/**
	 * bubbleItem must be non-null; imgCache, post type and mode are stored before initUI because
	 * the view setup reads them, and mIsSelected comes from bubbleItem.isSelected.
	 */
	public void initParams(HomePageFragment.BubbleItem bubbleItem, HpImageCache imgCache,
			boolean isSelected, int editMode) {

		mBubbleItem = bubbleItem;
		if (bubbleItem.subList != null && bubbleItem.subList.size() > 0) {
			mCellItem = bubbleItem.subList.get(0);
		}
		mImgCache = imgCache;
		mPostType = bubbleItem.postType;
		mMode = editMode;
		mIsSelected = bubbleItem.isSelected;

		initUI();

		UtilAndroid.log(TAG, "initParams mType=" + mBubbleItem.type + ",mPostType=" + mPostType
				+ ",mMode=" + mMode + ",mIsSelected=" + mIsSelected);
	}

	private void showDownloadingWin(String text) {
		// Null or empty names skip the popup, so it only appears with a file name to format into
		// the message.
		if (text == null || text.equals("")) {
			return;
		}

		String str = getResources().getString(R.string.hp_downloading_file, text);
		mDlText.setText(str);
		if (!mDownloadingWin.isShowing()) {
			mDownloadingWin.show();
		}
	}

	/**
	 * One-button dialog titled with the message; the button only dismisses it.
	 */
	private void showSimpleDlg(String msg) {
		XLDialogNew d = new XLDialogNew(mContext);
		d.setXLTitle(msg);
		d.setXLInfo(null);
		String str = getResources().getString(R.string.sure);
		d.setXLButtonL(true, str, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		d.show();
	}

	/**
	 * Created with the no-argument Handler constructor while the view is built, so it runs on the
	 * Looper of the constructing thread.
	 */
	private MyHandler mHandler = new MyHandler(this);

	static class MyHandler extends Handler {

		/**
		 * mBubbleView is read from the weak reference once, in the constructor, and every case
		 * uses that field.
		 */
		WeakReference<XLBubbleView> mBubbleViewRef = null;
		XLBubbleView mBubbleView;

		public MyHandler(XLBubbleView bubbleView) {
			mBubbleViewRef = new WeakReference<XLBubbleView>(bubbleView);
			mBubbleView = mBubbleViewRef.get();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_SUCCESS:
				/* 隐藏下载进度条 */
				obtainMessage(XLBubbleView.HIDE_DOWNLOAD_WIN, -1, -1, null).sendToTarget();
				if (msg.obj instanceof TaskInfo) {

					TaskInfo taskinfo = (TaskInfo) (msg.obj);
					// Opens only while a task is still recorded; the path is the task's folder, a
					// slash and its file name.
					if (taskinfo != null && mBubbleView.mDownloadTask != null) {
						UtilWalkBox.openLocalFile(taskinfo.mfileLocPath + "/" + taskinfo.mfileName,
								mBubbleView.mContext);
					}
				}

				break;

			case SHOW_DOWNLOAD_WIN:
				if (msg.obj instanceof String) {
					mBubbleView.showDownloadingWin((String) msg.obj);
				}
				break;

			case HIDE_DOWNLOAD_WIN:
				mBubbleView.dismissDownloadingWin();
				break;

			case SHOW_DLG:
				if (msg.obj != null && msg.obj instanceof String) {

					mBubbleView.showSimpleDlg((String) msg.obj);
				}
				break;

			case SHOW_TOAST:
				// Shown with the view's own context for the short duration.
				if (msg.obj != null && msg.obj instanceof String) {
					Toast.makeText(mBubbleView.mContext, (String) msg.obj, Toast.LENGTH_SHORT)
							.show();
				}

			default:
				break;
			}
		}

	}
}
