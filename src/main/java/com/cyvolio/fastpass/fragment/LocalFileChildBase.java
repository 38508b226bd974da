/*
 * Lists the files in five category folders on a worker thread, keeps them for display, and handles
 * selecting, deleting, uploading, viewing and sending those files. FileListGetter reads each
 * folder's cached listing from the host activity and rescans a folder only when its modification
 * time has changed. It then stores the listings back, merges and filters them by type, sorts them
 * by name and posts the result to a Handler. Selection lives in two places, each item's isChoose
 * flag and mSelectedList, and every edit-bar action updates both and then refreshes the adapter
 * and the count. Sending takes two steps: sendFile builds mValidFiles and opens a device picker
 * for a result, then onActivityResult resolves the host and doSendFile starts the upload task.
 */
package com.cyvolio.fastpass.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.cyvolio.fastpass.DeviceFragmentActivity;
import com.cyvolio.fastpass.FastBoatApplication;
import com.cyvolio.fastpass.LocalFileActivity;
import com.cyvolio.fastpass.LocalFileActivity.LFList;
import com.cyvolio.fastpass.PhotoBrowerActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.TransportConversationActivity;
import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.hp.view.XLBubbleView;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.task.server.FilesReqInfo.FileInfo;
import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.GlobalImageLRUCacher;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.wb.WalkBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract, so the AbsListView.OnScrollListener methods and setPicSize must be implemented by
 * concrete subclasses.
 */
public abstract class LocalFileChildBase extends Fragment implements
		LocalFileActivity.IOnHeaderBtnClickListener, LocalFileActivity.IOnEditBarClickListener,
		AbsListView.OnScrollListener {

	/**
	 * Folder selectors for getAbsolutePath; any other value gives a null path, which
	 * updateLFListByModifyTime passes through unchanged.
	 */
	private static final int DIR_IMG = 1;
	private static final int DIR_VIDEO = 2;
	private static final int DIR_MUSIC = 3;
	private static final int DIR_APP = 4;
	private static final int DIR_OTHER = 5;

	/**
	 * States for refreshEditBar: S_DEFAULT and S_NONE show the select button, while S_ALL shows
	 * the unselect button instead.
	 */
	protected static final int S_DEFAULT = 1;
	protected static final int S_ALL = 2;
	protected static final int S_NONE = 3;

	protected static final int MSG_UPDATE_THUMB = 9000;
	protected static final int MSG_UPDATE_LIST = 9001;

	/**
	 * IMAGE_WID and IMAGE_HEI are the decode size getThumb asks of the shared image cache.
	 */
	protected static final int IMAGE_WID = 170;
	protected static final int IMAGE_HEI = 140;
	protected static final int IMAGE_SIZE = 60;
	
	public static final String TAG = "LocalFileChileBase";
	
	/**
	 * Links the startActivityForResult call in sendFile with the check in onActivityResult.
	 */
	public static final int REQ_CODE_DEVICE = 1200;

	private HostInfo mTargetHost = null;

	/**
	 * Worker thread that builds the merged file list; any exception inside run is printed and no
	 * message is posted.
	 */
	protected class FileListGetter extends Thread {

		/**
		 * Selects the filter in run; an unknown value falls back to the default filter, but -1
		 * makes run return without posting.
		 */
		public static final int TYPE_ALL = 1;
		public static final int TYPE_IMAGE = 2;
		public static final int TYPE_VIDEO = 3;
		public static final int TYPE_DOCUMENT = 4;
		
		/**
		 * Only NAME_AS has its own case; every other order falls through to the same name
		 * comparator.
		 */
		protected static final int NAME_AS = 1;
		protected static final int NAME_DES = 2;
		protected static final int MODIFY_AS = 3;
		protected static final int MODIFY_DES = 4;

		private List<LFFileItem> mList = null;
		private Handler mHandler = null;
		private int delay;
		private int type = -1;
		private int what = -1;
		private boolean isQuit = false;

		private FileListGetter() {
		}

		public void quit() {
			isQuit = true;
		}

		/**
		 * Handler and what must be set and type must not be -1, or run exits before reading any
		 * folder.
		 */
		public FileListGetter(int type, Handler handler, int what, int delay) {
			this.setName("FileListGetter");
			mHandler = handler;
			this.what = what;
			this.delay = delay;
			this.type = type;
		}

		private List<LFFileItem> outList = new ArrayList<LFFileItem>();

		@Override
		public void run() {
			if (mHandler == null || what == -1 || type == -1)
				return;

			try {
				// The cached listings are read first so that folders whose modification time has
				// not changed reuse their previous scan.
				LFList imgFiles = mLFActivity.getImageFiles();
				LFList videoFiles = mLFActivity.getVideoFiles();
				LFList musicFiles = mLFActivity.getMusicFiles();
				LFList appFiles = mLFActivity.getAppFiles();
				LFList othersFiles = mLFActivity.getOthersFiles();

				LFFilter picFilter = new LFFilter() {

					@Override
					public boolean accepte(LFFileItem fileItem) {
						return "image/*".equals(fileItem.mineType);
					}
				};

				LFFilter videoFilter = new LFFilter() {

					@Override
					public boolean accepte(LFFileItem fileItem) {
						return "video/*".equals(fileItem.mineType);
					}
				};

				LFFilter docFilter = new LFFilter() {

					@Override
					public boolean accepte(LFFileItem fileItem) {
						String mineType = fileItem.mineType;
						return "application/x-chm".equals(mineType)
								|| "application/vnd.ms-powerpoint".equals(mineType)
								|| "application/vnd.ms-excel".equals(mineType)
								|| "application/msword".equals(mineType)
								|| "application/pdf".equals(mineType)
								|| "text/html".equals(mineType)
								|| "text/plain".equals(mineType);
					}
				};
				
				// Excludes only names ending in ".tmp": "a.tmp" is dropped, but "a.tmp.jpg" is
				// kept.
				LFFilter defaultFilter = new LFFilter() {
					
					@Override
					public boolean accepte(LFFileItem fileItem) {
						return !fileItem.name.endsWith(".tmp");
					}
				};

				LFFilter filter = null;

				switch (type) {
				case TYPE_ALL:
					filter = defaultFilter;
					break;
				case TYPE_DOCUMENT:
					filter = docFilter;
					break;
				case TYPE_IMAGE:
					filter = picFilter;
					break;
				case TYPE_VIDEO:
					filter = videoFilter;
					break;
				default:
					filter = defaultFilter;
					break;
				}

				// 将IMG，media，music，apk和所有的都加进来 目前就是为了全部
				imgFiles = updateLFListByModifyTime(
						getAbsolutePath(DIR_IMG), imgFiles);
				// Each listing is written back so the next run compares against the new
				// modification time; if a listing or its list is null, the NullPointerException
				// ends the run in the catch.
				mLFActivity.setImageFiles(imgFiles);
				outList.addAll(getFilesByFilter(imgFiles.list, filter));

				videoFiles = updateLFListByModifyTime(
						getAbsolutePath(DIR_VIDEO), videoFiles);
				mLFActivity.setVideoFiles(videoFiles);
				outList.addAll(getFilesByFilter(videoFiles.list, filter));

				musicFiles = updateLFListByModifyTime(
						getAbsolutePath(DIR_MUSIC), musicFiles);
				mLFActivity.setMusicFiles(musicFiles);
				outList.addAll(getFilesByFilter(musicFiles.list, filter));

				appFiles = updateLFListByModifyTime(getAbsolutePath(DIR_APP),
						appFiles);
				mLFActivity.setAppFiles(appFiles);
				outList.addAll(getFilesByFilter(appFiles.list, filter));

				othersFiles = updateLFListByModifyTime(
						getAbsolutePath(DIR_OTHER), othersFiles);
				mLFActivity.setOthersFiles(othersFiles);
				outList.addAll(getFilesByFilter(othersFiles.list, filter));

				// The five folders are merged before sorting, so their entries interleave, e.g.
				// "A.mp4" from VIDEO comes before "b.jpg" from IMAGE.
				sortByName(outList, NAME_AS);

				// The list travels as the message object and is handled on the Handler's own
				// thread.
				mHandler.obtainMessage(what, outList).sendToTarget();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Sorts in place by copying to an array, sorting, then refilling; Arrays.sort on objects
		 * is stable, so equal names keep their folder order, and a null or empty list is left
		 * untouched.
		 */
		protected void sortByName(List<LFFileItem> out, int type) {
			if (out != null && out.size() >= 1) {
				LFFileItem[] src = out.toArray(new LFFileItem[out.size()]);
				Comparator<LFFileItem> comma = null;
				switch (type) {
				case NAME_AS:
					comma = new NameAsComparator();
					break;
				default:
					comma = new NameAsComparator();
					break;
				}
				Arrays.sort(src, comma);
				out.clear();
				out.addAll(Arrays.asList(src));
			}
		}

		/**
		 * Rescans only when there is no cached listing or its time differs, e.g. cached 1000 and
		 * folder reporting 1000 returns the same object, while 1200 returns a fresh LFList; a null
		 * path returns cur as is.
		 */
		private LFList updateLFListByModifyTime(String path, LFList cur) {
			if (path != null) {
				long time = getFileModifyTime(path);
				if (cur == null || cur.modifyTime != time) {
					cur = new LFList();
					cur.modifyTime = time;
					cur.list = getFileListByDir(path);
				}

			}
			return cur;
		}

		/**
		 * A null source gives null, a null filter returns the same list instance, and otherwise a
		 * new list is built.
		 */
		private List<LFFileItem> getFilesByFilter(List<LFFileItem> src,
				LFFilter filter) {
			List<LFFileItem> out = null;
			if (src == null) {
				out = null;
			} else if (filter == null) {
				out = src;
			} else {
				List<LFFileItem> result = new ArrayList<LFFileItem>();
				for (LFFileItem item : src) {
					if (filter.accepte(item)) {
						result.add(item);
					}
				}
				out = result;
			}

			return out;
		}

		private class NameAsComparator implements Comparator<LFFileItem> {

			@Override
			public int compare(LFFileItem lhs, LFFileItem rhs) {
				// Case-insensitive, so "abc" and "ABC" compare equal; a null name would throw.
				return lhs.name.compareToIgnoreCase(rhs.name);
			}

		}
	}

	/**
	 * Adapter supplied by subclasses; setData hands it the new item list.
	 */
	protected abstract class LFAdapter extends BaseAdapter {

		public abstract void setData(List<LFFileItem> itemList);

	}

	protected void showProgress() {
		if (!mLFActivity.getProgressLy().isShown())
			mLFActivity.getProgressLy().setVisibility(View.VISIBLE);
	}

	protected void unShowProgress() {
		if (mLFActivity.getProgressLy().isShown())
			mLFActivity.getProgressLy().setVisibility(View.GONE);
	}

	/**
	 * Set in onAttach and cleared in onDestroyView; most methods here dereference it, so they need
	 * the fragment's view to exist.
	 */
	protected LocalFileActivity mLFActivity;

	protected LFAdapter mAdapter;
	/**
	 * mSelectedList holds the same item objects as mDisplayList, so removal by reference in
	 * deleteFile affects both.
	 */
	protected List<LFFileItem> mDisplayList;
	protected List<LFFileItem> mSelectedList;
	/**
	 * Built by sendFile, handed to the upload task in doSendFile, then set to null.
	 */
	protected List<FilesReqInfo.FileInfo> mValidFiles;
	
	protected int mContentType;

	protected interface LFFilter {

		public boolean accepte(LFFileItem fileItem);

	}

	public class LFFileItem {

		public int icon;
		public String path;
		public String name;
		public long size;
		public String mineType = "*/*";
		public boolean isChoose;
	}

	@Override
	public void onAttach(Activity activity) {
		// Throws ClassCastException if the host activity is not a LocalFileActivity.
		mLFActivity = (LocalFileActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mLFActivity = null;
		// After this, getThumb throws because mCacher is null.
		mCacher = null;
	}

	protected String tem_send_num, tem_delete_num, tem_upload_num;

	public LocalFileChildBase() {
		// Runs during construction, before subclass field initializers, so an override must not
		// rely on subclass instance fields.
		setPicSize();
	}

	protected abstract void setPicSize();

	protected int mPicWidth;
	protected int mPicHeight;

	private GlobalImageLRUCacher mCacher = FastBoatApplication.mApplication
			.getImageCacher();
	
	/**
	 * Deletes each chosen selected file and removes its item from both lists, using
	 * iterator.remove to avoid ConcurrentModificationException; the result of File.delete is not
	 * checked, and true is returned whenever the selection is non-empty.
	 */
	protected boolean deleteFile() {
		boolean result = false;
			if(mSelectedList != null && mSelectedList.size() > 0){
				Iterator<LFFileItem> iterator = mSelectedList.iterator();
				while(iterator.hasNext())
				{
					LFFileItem fileItem = iterator.next();
					if (fileItem.isChoose) {
						try {
							File file = new File(fileItem.path);
							file.delete();
							iterator.remove();
							mDisplayList.remove(fileItem);//mDisplayList也需要同步删除
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				result = true;
		}
		return result;
	}

	/**
	 * 弹出对话框确认删除文件
	 */
	private void onDeleteAsk() {
		if (mSelectedList == null || mSelectedList.size() < 1) {
			showToast(getString(R.string.no_file));
			return;
		}

		final XLDialogNew xldn = new XLDialogNew(getActivity());
		// The title shows the number of selected items.
		xldn.setXLTitle(String.format(getString(R.string.delete_tem), mSelectedList.size()));
		xldn.setXLInfo(null);
		// The left button confirms the deletion and refreshes the count and list; the right button
		// only dismisses.
		xldn.setXLButtonL(true, null, 0, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (deleteFile()) {
					refreshEditBarNum();
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		xldn.setXLButtonR(true, null, 0, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		xldn.show();
	}

	

	/**
	 * An unknown state updates only the count and leaves both buttons as they are.
	 */
	protected void refreshEditBar(int state) {
		refreshEditBarNum();
		View select = mLFActivity.getEditBtnSelect();
		View unselect = mLFActivity.getEditBtnUnSelect();
		switch (state) {
		case S_DEFAULT:
			select.setVisibility(View.VISIBLE);
			unselect.setVisibility(View.GONE);
			break;
		case S_ALL:
			select.setVisibility(View.GONE);
			unselect.setVisibility(View.VISIBLE);
			break;
		case S_NONE:
			select.setVisibility(View.VISIBLE);
			unselect.setVisibility(View.GONE);
			break;
		}
	}

	protected void refreshEditBarNum() {
		int size = mSelectedList != null ? mSelectedList.size() : 0;
		mLFActivity.setEditBarNum(size + "");
	}

	/**
	 * Callers flip isChoose first; adding an item already in the list stores it twice.
	 */
	protected void updateSelectedByItem(LFFileItem item) {
		if (mSelectedList == null) {
			mSelectedList = new ArrayList<LFFileItem>();
		}

		if (item.isChoose) {
			mSelectedList.add(item);
		} else {
			mSelectedList.remove(item);
		}
	}

	protected void viewFile(LFFileItem item){
		String mineType = item.mineType;
		if("image/*".equals(mineType)){
			viewPic(item);
		}else{
			UtilWalkBox.openLocalFile(item.path, getActivity());
		}
	}

	/**
	 * 跳转到图片浏览器，浏览图片
	 * @param item
	 */
	protected void viewPic(LFFileItem item) {
		// Only image items go into the viewer list, and pos is the tapped item's index among them:
		// for [a.jpg, b.mp3, c.jpg], tapping c.jpg gives size 2 and pos 1; an unmatched path
		// leaves pos 0.
		ArrayList<XLBubbleView.SimpleFileItem> list = new ArrayList<XLBubbleView.SimpleFileItem>();
		int pos = 0;
		String path = item.path;
		for(LFFileItem lfItem : mDisplayList){
			if("image/*".equals(lfItem.mineType)){
				XLBubbleView.SimpleFileItem simpleItem = new XLBubbleView.SimpleFileItem();
				simpleItem.fileLocPath = lfItem.path;
				simpleItem.fileName = lfItem.name;
				list.add(simpleItem);
				if (path.equals(lfItem.path)) {
					pos = list.size() - 1;
				}

			}
		}

		Intent intent = new Intent(getActivity(), PhotoBrowerActivity.class);
		intent.putExtra("LIST", list);
		intent.putExtra("FILESIZE", list.size());
		intent.putExtra("TYPE", 2);
		intent.putExtra("INDEX", pos);
		intent.putExtra("SWITCHABLE", false);
		intent.putExtra("SyncListOnDelete", true);
		startActivity(intent);
	}

	private void showToast(String msg) {
		UtilUI.showToast(getActivity(), msg, Toast.LENGTH_SHORT);
	}

	public Bitmap getThumb(String path, Object tag, GlobalImageLRUCacher.DecodeBitmapCallBack callBack) {

		// Delegates to the shared cache at the fixed 170x140 size.
		return mCacher.getBitmap(path, IMAGE_WID, IMAGE_HEI, tag, callBack);
	}

	/**
	 * Returns false on an empty selection; otherwise it uploads the chosen items into "/手机相册",
	 * clears their flags and empties mSelectedList.
	 */
	protected boolean uploadFile() {
		if (mSelectedList == null || mSelectedList.size() <= 0) {
			return false;
		}
		List<UploadFileInfo> fileList = new ArrayList<UploadFileInfo>();

		for (LFFileItem item : mSelectedList) {
			if (item.isChoose) {
				fileList.add(new UploadFileInfo(item.path, "/手机相册", item.name,
						item.size, 1));
				item.isChoose = false;
			}
		}

		WalkBox.getInstance().uploadFile(fileList, "NETDISK");
		mSelectedList.clear();

		return true;
	}

	protected void sendFile() {
		if (mSelectedList == null || mSelectedList.size() < 1) {
			showToast(getString(R.string.no_file));
			return;
		}

		// The list is reused across calls and rebuilt from the current selection each time.
		if (mValidFiles == null) {
			mValidFiles = new ArrayList<FileInfo>();
		} else {
			mValidFiles.clear();
		}

		for (LFFileItem fileItem : mSelectedList) {
			// Files larger than 2 GB are skipped
			if (fileItem.size <= 2147483648L)
			{
				FileInfo info = new FileInfo();
				info.mUrl = fileItem.path;
				info.mName = fileItem.name;
				info.mFileSize = fileItem.size;
				info.mCatolog = getCatelog(fileItem.mineType);
				// If building the cid fails, the file is still added with mCid unset.
				try {
					info.mCid = Util.creatFileCid(fileItem.path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mValidFiles.add(info);
			}

		}

		// For example, 5 selected and 3 valid shows the filter toast with 2, while 0 valid stops
		// here.
		if (mValidFiles.size() < 1) {
			showToast(getString(R.string.send_file_invalid));
			return;
		} else if (mValidFiles.size() < mSelectedList.size()) {
			showToast(String.format(getString(R.string.send_file_filt),
					mSelectedList.size() - mValidFiles.size()));
		}

		Intent intent = new Intent(getActivity(), DeviceFragmentActivity.class);
		intent.putExtra("send_number", mValidFiles.size());
		intent.putExtra("send_anim", true);
		// The chosen device comes back through onActivityResult.
		startActivityForResult(intent, REQ_CODE_DEVICE);

	}
	
	/**
	 * Maps a MIME type to a category string; anything unmatched, including documents, becomes
	 * "OTHER".
	 */
	protected String getCatelog(String mineType){
		if("image/*".equals(mineType)){
			return "IMAGE";
		}else if("audio/*".equals(mineType)){
			return "MUSIC";
		}else if("video/*".equals(mineType)){
			return "VIDEO";
		}else if("application/vnd.android.package-archive".equals(mineType)){
			return "APP";
		}else{
			return "OTHER";
		}
	}

	@Override
	public void onHeaderBtnClick(View v) {
		// Clears every flag and the selection list, then refreshes the count and the list.
		if (mSelectedList != null) {
			for (LFFileItem item : mSelectedList) {
				if (item.isChoose) {
					item.isChoose = false;
				}
			}

			mSelectedList.clear();
		}

		refreshEditBarNum();

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onEditBarClick(View v) {
		switch (v.getId()) {
		case R.id.lf_bottombar_left_ly:
			// The left button deletes in edit mode and sends in send mode; in any other mode it
			// does nothing.
			if (mLFActivity.isEditMode()) {
				onDeleteAsk();
			} else if (mLFActivity.isSendMode()) {
				sendFile();
			}
			break;
		case R.id.lf_bottombar_btn_2:
			// Select all marks every displayed item and replaces the selection with the whole
			// display list.
			for (LFFileItem item : mDisplayList) {
				item.isChoose = true;
			}

			if (mSelectedList == null) {
				mSelectedList = new ArrayList<LFFileItem>();
			}

			mSelectedList.clear();
			mSelectedList.addAll(mDisplayList);
			refreshEditBar(S_ALL);

			mAdapter.notifyDataSetChanged();
			break;
		case R.id.lf_bottombar_btn_3:
			for (LFFileItem item : mDisplayList) {
				item.isChoose = false;
			}

			if (mSelectedList != null) {
				mSelectedList.clear();
			}

			refreshEditBar(S_NONE);

			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;

		}
	}

	protected String getAbsolutePath(int type) {
		String dir = null;
		switch (type) {
		case DIR_IMG:
			dir = "IMAGE";
			break;
		case DIR_VIDEO:
			dir = "VIDEO";
			break;
		case DIR_MUSIC:
			dir = "MUSIC";
			break;
		case DIR_APP:
			dir = "APP";
			break;
		case DIR_OTHER:
			dir = "OTHER";
			break;
		}

		// Each folder is "/FastPass/" plus the category name, resolved through Configs.getDir.
		return dir != null ? Configs.getDir("/FastPass/" + dir) : null;
	}

	/**
	 * Lists only the regular files directly in the folder, without recursion; listFiles returns
	 * null for a missing or unreadable folder, giving an empty list.
	 */
	protected List<LFFileItem> getFileListByDir(String path) {
		File dir = new File(path);
		List<LFFileItem> list = new ArrayList<LocalFileChildBase.LFFileItem>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					LFFileItem item = new LFFileItem();
					item.path = file.getPath();
					item.name = file.getName();
					item.size = file.length();
					item.mineType = UtilWalkBox.getFileMIMEType(item.name);

					list.add(item);
				}
			}
		}

		return list;
	}

	protected long getFileModifyTime(String path) {
		long result = -1;
		File file = null;
		try {
			file = new File(path);
			// lastModified returns 0 for a missing path; -1 remains only if an exception is
			// thrown.
			result = file.lastModified();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The picker must return result code 1 with data; any other result is ignored.
		if (requestCode == REQ_CODE_DEVICE && resultCode == 1 && null != data) {
			String peerId = data.getStringExtra("peerid");
			HostInfo info = HostManager.getInstance().getHostInfoByPeerId(peerId);
			
			if(info != null){
				mTargetHost = HostManager.getInstance().getHostInfoByHostInfo(info);
				doSendFile(mTargetHost);
			}else{
				UtilUI.showToast(getActivity(), R.string.no_host_to_send, Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * 执行发送文件
	 * 
	 * @param host 接收端信息
	 */
	public void doSendFile(HostInfo host) {
		// Requires mValidFiles from sendFile; a null host or a second call after it is cleared
		// does nothing.
		if (host == null || mValidFiles == null) {
			return;
		}

		Intent intent = null;

		intent = new Intent(getActivity(),
				TransportConversationActivity.class);
		UtilUI.intentSetHostInfo(intent, host);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The task receives the mValidFiles list before the field is set to null below.
		FBTaskManager.getInstance().createUploadTask(host,
				mValidFiles, 0);

		for (LFFileItem delSend: mDisplayList) {
			if(delSend.isChoose){
				delSend.isChoose = false;
			}
		}
		
		// Not null here, because sendFile only proceeds with a non-empty selection.
		mSelectedList.clear();

		mValidFiles = null;
		mAdapter.notifyDataSetChanged();
		refreshEditBar(S_DEFAULT);
		
		startActivity(intent);
	}

}
