/*
 * Shows a browsable list of the entries under a directory, starting at the SD card path, in a
 * ListView whose header row acts as a "go up" entry that is hidden at the root. Each load calls
 * getFiles for one directory and stores the result in mDataList, which FilesAdapter renders.
 * Tapping a folder descends into it, tapping a file toggles its check mark, and the header or
 * handleBackKeyEvent climbs back up until the SD path is reached. Selection lives in
 * mSelectedItems, keyed by index into mDataList, so every reload either clears it or remaps it by
 * file path, as doResume does through remapSelection.
 */
package com.cyvolio.fastpass.fe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.view.AbsBaseView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FEFilesView extends AbsBaseView
		implements IItems, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	// 选择的项目
	@SuppressLint("UseSparseArrays")
	protected Map<Integer, Object> mSelectedItems = new HashMap<Integer, Object>();
	protected Object mSelectedItem;

	private OnFeLongClickListener mOnItemLongClickListener = null;
	/**
	 * Entries of the directory being shown, as returned by getFiles; null until the first load,
	 * and every selection key is an index into it.
	 */
	private List<FileData> mDataList;
	/**
	 * Directory being shown; null until doResume defaults it to the SD card path.
	 */
	private String mCurPath;

	private ListView mListView;
	private LayoutInflater mInflater;
	private View mViewReturnParent;
	private OnItemSelectedListener mOnItemSelectedListener;
	private OnItemUnSelectedListener mOnItemUnSelectedListener;
	private FilesAdapter mAdapter;

	/** 顶部view内容高度 **/
	private int mHeadContentHeight;
	/**
	 * Tracks whether the header is showing, so showReturnParent and hideReturnParent only change
	 * padding on a real state change.
	 */
	private boolean mReturnParentVisable = false;

	/** 顶部view **/
	private View mListHeadView;
	/**
	 * Root of browsing; handleBackKeyEvent refuses to climb above this path.
	 */
	private String mSDPath = UtilAndroid.getSdcardDir();

	public FEFilesView(Context context) {
		this(context, null);
	}

	public FEFilesView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FEFilesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mListView = new ListView(context);
		mListView.setOnItemClickListener(this);
		mListView.setCacheColorHint(mContext.getResources().getColor(
				R.color.body_color));
		mListView.setDrawSelectorOnTop(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemLongClickListener(this);
		mListView.setDivider(context.getResources().getDrawable(
				R.drawable.dotted_line_repeat));
		mListView.setSelector(R.drawable.file_list_bg_selector);

		mInflater = LayoutInflater.from(context);
		mListHeadView = mInflater.inflate(R.layout.wb_fb_cdup2, null);
		// The header has no parent yet, so it is measured by hand here to learn its natural height
		// before any layout pass.
		measureView(mListHeadView);
		mHeadContentHeight = mListHeadView.getMeasuredHeight();

		// A top padding of minus its height pushes the header out of view, and showReturnParent
		// sets it back to zero. Because the header is list position 0, the click handlers subtract
		// one to get a data index.
		mListHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
		mListHeadView.invalidate();
		mViewReturnParent = mListHeadView.findViewById(R.id.wb_fb_cdup_layout);
		mViewReturnParent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleBackKeyEvent();
			}
		});
		// Added before setAdapter below, which older Android releases require for header views.
		mListView.addHeaderView(mListHeadView);

		addView(mListView);
		setPadding(10, 0, 10, 20);
		mAdapter = new FilesAdapter();
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Empties the selection and, if a listener is set, reports one unselection for the given
	 * position, with the entry at that index of the current mDataList or null when out of range.
	 * onItemClick calls it before reloading, so the item is the clicked folder; handleBackKeyEvent
	 * calls it after reloading, with position 0 and a null parent and view.
	 */
	private void clearAllSelectItems(AdapterView<?> parent, View view,
			int position, long id) {
		mSelectedItems.clear();
		if (mOnItemUnSelectedListener != null) {
			Object item = null;
			if (mDataList != null && position < mDataList.size())
				item = mDataList.get(position);
			mOnItemUnSelectedListener.onItemUnSelected(parent, view, position,
					id, item);
		}
	}

	/**
	 * Folders come first, then files, each group sorted with FileData.CASE_INSENSITIVE_ORDER. A
	 * path that is not a directory gives an empty list, and a SecurityException shortens the list
	 * instead of failing the load.
	 */
	private List<FileData> getFiles(Context context, String filePath) {
		List<FileData> dirs = new ArrayList<FileData>();
		List<FileData> files = new ArrayList<FileData>();
		File parentFile = new File(filePath);

		try {
			if (parentFile.isDirectory()) {
				File[] children = parentFile.listFiles();
				// listFiles returns null when the directory cannot be listed, and treating that as
				// zero children yields an empty list.
				int size = children != null ? children.length : 0;
				for (int i = 0; i < size; i++) {
					File file = children[i];
					String fileName = file.getName();
					// Names beginning with a dot are skipped as hidden entries.
					if (file.getName().startsWith(".")) {
						continue;
					}

					FileData fileData = new FileData();
					fileData.mFileName = fileName;
					fileData.mFilePath = file.getPath();
					fileData.isDirectory = file.isDirectory();
					// An exception here drops only this entry. The outer catch stops the scan but
					// keeps the entries already collected, which are still sorted and returned.
					try {
						if (!fileData.isDirectory) {
							fileData.mFileSize=file.length();
							fileData.mFileIconId = UtilWalkBox
									.getFileIcon(fileData.mFilePath);
							files.add(fileData);
						} else {
							fileData.mFileIconId = R.drawable.wb_normal_folder;
							dirs.add(fileData);
						}
					} catch (SecurityException e) {
					}
				}
			}
		} catch (SecurityException e) {
		}

		Collections.sort(dirs, FileData.CASE_INSENSITIVE_ORDER);
		Collections.sort(files, FileData.CASE_INSENSITIVE_ORDER);
		// Files are appended after the folders, and the combined dirs list is what is returned.
		dirs.addAll(files);
		return dirs;
	}

	/**
	 * A missing LayoutParams is treated as match-parent width and wrap-content height. A positive
	 * fixed height is measured exactly, and any other height is measured unspecified, so the view
	 * reports its natural height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public void clearAllSelected() {
		mSelectedItems.clear();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void doClear() {
	}

	@Override
	public void doPause() {
	}

	@Override
	public void doPauseOnlyData() {
	}

	/**
	 * Reloads the current directory, which defaults to the SD card path on the first call, and
	 * keeps the selection by file path across the reload. The adapter is attached if the list has
	 * none; otherwise a change notification redraws the rows.
	 */
	@Override
	public void doResume() {
		if (mCurPath == null) {
			mCurPath = mSDPath;
		}
		List<FileData> oldList = mDataList;
		mDataList = getFiles(mContext, mCurPath);
		remapSelection(mSelectedItems, oldList, mDataList);

		if (mListView.getAdapter() == null)
			mListView.setAdapter(mAdapter);
		else
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void doResumeOnlyData() {
	}

	/**
	 * Moves each selected entry, keyed by its position in oldList, to the index its file has in
	 * newList. Entries whose file is no longer listed are dropped. FEMusicView uses it too.
	 */
	@SuppressLint("UseSparseArrays")
	static void remapSelection(Map<Integer, Object> selected, List<FileData> oldList,
			List<FileData> newList) {
		// With no earlier listing there is nothing to translate, so the keys are left exactly as
		// they are.
		if (oldList == null) {
			return;
		}
		Map<Integer, Object> remapped = new HashMap<Integer, Object>();
		for (Map.Entry<Integer, Object> entry : selected.entrySet()) {
			int oldPos = entry.getKey();
			// A key outside the old list cannot be resolved to a path, so its entry is dropped.
			if (oldPos < 0 || oldPos >= oldList.size()) {
				continue;
			}
			String path = oldList.get(oldPos).mFilePath;
			for (int i = 0; i < newList.size(); i++) {
				String newPath = newList.get(i).mFilePath;
				if (path == null ? newPath == null : path.equals(newPath)) {
					// Comparison tolerates null paths, and the first matching index wins. Example:
					// if the file at old index 3 is now at index 1, the entry keyed 3 is stored
					// under key 1.
					remapped.put(i, entry.getValue());
					break;
				}
			}
		}
		// Contents are replaced in place, so the caller's map instance, such as mSelectedItems, is
		// the one that ends up updated.
		selected.clear();
		selected.putAll(remapped);
	}

	@Override
	public List<String> getAllItemsPath() {
		if (mDataList != null) {
			List<String> dataPathList = new ArrayList<String>();
			for (FileData fileData : mDataList) {
				dataPathList.add(fileData.mFilePath);
			}

			return dataPathList;
		} else {
			return null;
		}
	}

	@Override
	public String getSelectedItemPath() {
		return null;
	}

	@Override
	public List<Object> getSelectedItems() {
		List<Object> items = null;
		if (mDataList != null) {
			items = new ArrayList<Object>();
			items.addAll(mSelectedItems.values());
		}
		return items;
	}

	@Override
	public List<String> getSelectedItemsPath() {
		if (mDataList != null) {
			List<String> dataPathList = new ArrayList<String>();
			// Keys index straight into mDataList; they come from bounds-checked setSelected and
			// onItemClick, or from remapSelection.
			for (Integer pos : mSelectedItems.keySet()) {
				dataPathList.add(mDataList.get(pos).mFilePath);
			}

			return dataPathList;
		} else {
			return null;
		}
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Moves one level up unless already at the SD card root. Returns true when it navigated and
	 * false at the root, so the caller can handle the back key itself. The header stays visible
	 * while the parent is still below the root: going up from <sd>/DCIM/Camera shows it, and going
	 * up from <sd>/DCIM hides it. The selection is cleared because its indexes belong to the old
	 * listing.
	 */
	public boolean handleBackKeyEvent() {
		if (mCurPath != null && !mCurPath.equals(mSDPath)) {
			File file = new File(mCurPath);
			mCurPath = file.getParent();
			if (!mSDPath.equals(mCurPath)) {
				showReturnParent();
			} else {
				hideReturnParent();
			}
			mDataList = getFiles(mContext, mCurPath);
			mAdapter.notifyDataSetChanged();
			clearAllSelectItems(null, null, 0, 0);
			return true;
		}
		return false;
	}

	/**
	 * Restores the negative top padding measured in the constructor.
	 */
	void hideReturnParent() {
		if (mReturnParentVisable) {
			mReturnParentVisable = false;
			mListHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header row, so the data index is one less. The header's own click
		// listener handles going up, so the -1 index it yields here is ignored.
		int pos = position - 1;
		if (mDataList != null && pos >= 0 && pos < mDataList.size()) {
			FileData fileData = mDataList.get(pos);
			if (fileData.isDirectory) {
				mCurPath = fileData.mFilePath;
				// Runs before the reload, so the unselection report carries the clicked folder
				// rather than an entry of the new listing.
				clearAllSelectItems(parent, view, pos, id);
				mDataList = getFiles(mContext, mCurPath);
				mAdapter.notifyDataSetChanged();
				showReturnParent();
				// Position 1 is the first data row, just under the header that has just been
				// shown.
				mListView.smoothScrollToPosition(1);
			} else {
				// The tapped row's check image is updated directly through its ViewHolder instead
				// of redrawing the whole list.
				FilesAdapter.ViewHolder viewHolder = (FilesAdapter.ViewHolder) view
						.getTag();
				ImageView selectedImage = viewHolder.mSelectedImage;
				if (mSelectedItems.containsKey(pos)) {
					mSelectedItems.remove(pos);
					selectedImage.setImageResource(R.drawable.list_check_uns);
					if (mOnItemUnSelectedListener != null) {
						mOnItemUnSelectedListener.onItemUnSelected(parent,
								view, pos, id, mDataList.get(pos));
					}
				} else {
					mSelectedItems.put(pos, mDataList.get(pos));
					selectedImage.setImageResource(R.drawable.list_check_s);
					if (mOnItemSelectedListener != null) {
						mOnItemSelectedListener.onItemSelected(parent, view,
								pos, id, mDataList.get(pos));
					}
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Same header offset as onItemClick. Returning true in every case consumes the long press,
		// so no click toggle follows it.
		int pos = position - 1;

		if (mDataList != null && pos >= 0 && mDataList.size() > pos) {
			if (mOnItemLongClickListener != null) {
				FileData file = mDataList.get(pos);
				mOnItemLongClickListener.onFeLongClick(file.mFilePath, null);
			}
		}
		return true;
	}

	@Override
	public void setOnItemLongClickListener(
			OnFeLongClickListener itemLongClickListener) {
		mOnItemLongClickListener = itemLongClickListener;
	}

	@Override
	public void setOnItemSelectedListener(
			OnItemSelectedListener itemSelectedListener) {
		mOnItemSelectedListener = itemSelectedListener;
	}

	@Override
	public void setOnItemUnSelectedListener(
			OnItemUnSelectedListener itemUnSelectedListener) {
		mOnItemUnSelectedListener = itemUnSelectedListener;
	}

	@Override
	public void setSelected(int position, Object data) {
		// Here the position is a data index with no header offset, and it is ignored before a load
		// or when out of range.
		int pos = position;
		if (mDataList != null && pos >= 0 && pos < mDataList.size()) {
			mSelectedItems.put(pos, data);
		}
	}

	void showReturnParent() {
		if (!mReturnParentVisable) {
			mReturnParentVisable = true;
			mListHeadView.setPadding(0, 0, 0, 0);
		}
	}

	@Override
	public void unSetSelected(Object data) {
		// Removes every key whose value equals data, so an item stored under several keys is fully
		// unselected. The rows are not redrawn.
		Iterator<Map.Entry<Integer, Object>> iterator = mSelectedItems
				.entrySet().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getValue().equals(data)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Positions here are data indexes, because the ListView wraps this adapter to add the header.
	 */
	class FilesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList == null ? null : mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.selectfile_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mItemBg = (RelativeLayout) convertView
						.findViewById(R.id.selectfile_list_ly);
				viewHolder.mFileImage = (ImageView) convertView
						.findViewById(R.id.selectfile_list_image);
				viewHolder.mFileName = (TextView) convertView
						.findViewById(R.id.selectfile_list_file_name);
				viewHolder.mFileSize = (TextView) convertView
						.findViewById(R.id.selectfile_list_file_size);
				viewHolder.mSelectedImage = (ImageView) convertView
						.findViewById(R.id.selectfile_list_selected);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			FileData fileData = mDataList.get(position);
			viewHolder.mFileName.setText(fileData.mFileName);
			viewHolder.mFileImage.setImageResource(fileData.mFileIconId);
			if (fileData.isDirectory) {
				// Folders show no size and a transparent check image, so they never look
				// selectable.
				viewHolder.mFileSize.setText("");
			} else {
				viewHolder.mFileSize.setText(Util.convertFileSize(fileData.mFileSize, 2));
			}

			int imgRes;
			if (fileData.isDirectory) {
				imgRes=android.R.color.transparent;
			} else {
				// The check state is re-read from mSelectedItems on every bind because row views
				// are recycled.
				if (mSelectedItems.containsKey(position)) {
					imgRes=R.drawable.list_check_s;
				} else {
					imgRes=R.drawable.list_check_uns;
				}
			}
			viewHolder.mSelectedImage
					.setImageResource(imgRes);
			return convertView;
		}

		class ViewHolder {
			public RelativeLayout mItemBg;
			public ImageView mFileImage;
			public TextView mFileName;
			public TextView mFileSize;
			public ImageView mSelectedImage;
		}

	}
}
