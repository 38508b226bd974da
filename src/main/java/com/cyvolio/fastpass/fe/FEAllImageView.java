/*
 * Shows images drawn from MediaStore buckets and tracks which ones the user picks; subclasses
 * present the result in start(). doResume registers a media broadcast receiver and calls rebake,
 * which closes the old list, builds a new one with allBucketsImages and then calls start().
 * Unmount, eject and scanner broadcasts repeat that rebuild, and doPause unregisters the receiver
 * and closes the list. The OnlyData pause/resume pair manages the list without the receiver or
 * start(). Clicks map the row position to an image index and either toggle it in mSelectedItems or
 * replace mSelectedItem, then tell the listeners.
 */
package com.cyvolio.fastpass.fe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.cyvolio.fastpass.gallery.BaseImageList;
import com.cyvolio.fastpass.gallery.IImage;
import com.cyvolio.fastpass.gallery.IImageList;
import com.cyvolio.fastpass.gallery.ImageListUber;
import com.cyvolio.fastpass.gallery.ImageLoader;
import com.cyvolio.fastpass.gallery.ImageManager;
import com.cyvolio.fastpass.gallery.ImageManager.ImageListParam;
import com.cyvolio.fastpass.view.AbsBaseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract  class FEAllImageView extends AbsBaseView implements IItems,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener{
	/**
	 * This view's own thumbnail loader, made by the constructor; release() stops and nulls it.
	 */
	protected ImageLoader mLoader;
	protected IImageList mAllImages;
	protected FEImageView.ImageAdapter mAdapter;
	private OnItemSelectedListener mOnItemSelectedListener;
	private OnItemUnSelectedListener mOnItemUnSelectedListener;
	/**
	 * Passed unchanged as the inclusion argument of ImageManager.getImageListParam; setInclusion
	 * takes effect on the next rebuild.
	 */
	private int mInclusion = 5;
	/**
	 * getBucketParam turns this into sort code 1 when true and 2 when false.
	 */
	boolean mSortAscending = false;
	/**
	 * Null means one query with a null bucket id instead of one query per id.
	 */
	private List<String> mBucketIds = null;
	private BroadcastReceiver mReceiver = null;
	/**
	 * Keeps registerReceiver and unRegisterReceiver paired, so repeated resumes or pauses register
	 * or unregister at most once.
	 */
	private boolean  bRegisterReceiver = false;
	protected boolean mMultiSelected = true;
	protected Object mSelectedItem;
	/**
	 * Keys are indexes into mAllImages, which is the row position minus one when the other-card
	 * row is shown; values are the IImage at that index.
	 */
	protected Map<Integer, Object> mSelectedItems = new HashMap<Integer, Object>();
	/**
	 * Set by doResumeOnlyData when a list already existed, so the next doPauseOnlyData keeps that
	 * list; that call resets it to false.
	 */
	private boolean hasDataBefore = false;
	/**
	 * Applied only in the bucket-id branch of allBucketsImages.
	 */
	private FEImageFilter mFilter = null;
	// 是否在内置卡下最前方显示其他SD卡
	private boolean mShowOtherAtFirstPos = false;

	public FEAllImageView(Context context) {
		this(context, null);
	}

	public FEAllImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FEAllImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (mLoader == null) {
			mLoader = new ImageLoader(context.getContentResolver());
		}
	}

	public FEAllImageView(Context context, AttributeSet attrs, int defStyle,
			boolean showOtherStorageCard) {
		super(context, attrs, defStyle);

		mShowOtherAtFirstPos = showOtherStorageCard;
		if (mLoader == null) {
			mLoader = new ImageLoader(context.getContentResolver());
		}
	}

	/**
	 * Makes one list per bucket id, keeps a list only if it is a non-empty BaseImageList accepted
	 * by the filter, and closes the others. It returns null for none, the list itself for one, or
	 * an ImageListUber that merges several; for example, three ids with one empty bucket give an
	 * ImageListUber over two lists.
	 */
	private IImageList allBucketsImages(boolean requestThumbnail,
			FEImageFilter filter) {

		IImageList list = null;
		BaseImageList listTmp = null;
		List<BaseImageList> listImages = new ArrayList<BaseImageList>();
		if (mBucketIds != null) {
			int size = mBucketIds.size();
			for (int i = 0; i < size; i++) {
				ImageListParam ilp = getBucketParam(requestThumbnail,
						mBucketIds.get(i));

				list = ImageManager.makeImageList(mContext.getContentResolver(),
						ilp);
				// Cleared each pass, so a result that is not a BaseImageList is not judged by the
				// previous bucket's list.
				listTmp = null;
				if (list instanceof BaseImageList) {
					listTmp = (BaseImageList) list;
				}
				if ((null != listTmp) && (!listTmp.isEmpty())
						&& ((null == filter) || (filter.accept(listTmp)))) {
					listImages.add(listTmp);
				} else if (list != null) {
					list.close();
				}
			}
		}else {
			// No bucket ids were set, so one list is built with a null bucket id and the filter is
			// not consulted.
			ImageListParam ilp = getBucketParam(requestThumbnail, null);
			list = ImageManager.makeImageList(mContext.getContentResolver(),
					ilp);
			if (list instanceof BaseImageList) {
				listTmp = (BaseImageList) list;
			}
			if (listTmp != null && !listTmp.isEmpty()) {
				listImages.add(listTmp);
			} else if (list != null) {
				list.close();
			}
		}

		// Final pass that closes and drops any list still reporting empty before the result is
		// chosen.
		Iterator<BaseImageList> it = listImages.iterator();
		BaseImageList blist = null;
		while (it.hasNext()) {
			blist = it.next();
			if (blist.isEmpty()) {
				blist.close();
				it.remove();
			}
		}

		if (listImages.size() == 0) {
			list = null;
		}else if(listImages.size() == 1){
			list = listImages.get(0);
		}else {
			list = new ImageListUber(listImages.toArray(new IImageList[listImages.size()]), 1);
		}
		
		return list;
	}
	
	/**
	 * When requestThumbnail is false it returns ImageManager's empty param instead of an
	 * external-storage query for the bucket.
	 */
	private ImageListParam getBucketParam(boolean requestThumbnail,
			String bucketId) {
		ImageListParam ilp = requestThumbnail ? ImageManager
				.getImageListParam(ImageManager.DataLocation.EXTERNAL,
						mInclusion,
						(mSortAscending) ? 1 : 2, bucketId)
				: ImageManager.getEmptyImageListParam();
		return ilp;
	}

	/**
	 * The old list is closed before it is replaced. While storage is unmounted or the scanner
	 * runs, allBucketsImages gets false and uses the empty param; for example, SCANNER_STARTED
	 * calls rebake(false, true), so requestThumbnail is false.
	 */
	private void rebake(boolean unmounted, boolean scanning) {
		if (mAllImages != null) {
			mAllImages.close();
			mAllImages = null;
		}

		mAllImages = allBucketsImages(!unmounted && !scanning, mFilter);
		start();
	}

	/**
	 * Called after every rebake to show mAllImages, which can be null when no bucket had images.
	 */
	abstract protected void start();
	
	private void registerReceiver() {
		if (!bRegisterReceiver) {
			bRegisterReceiver = true;
			IntentFilter f = new IntentFilter( Intent.ACTION_MEDIA_MOUNTED );
			f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
			f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			f.addAction(Intent.ACTION_MEDIA_EJECT);
			// Media broadcasts carry a file: URI, and an IntentFilter with no data scheme would
			// not match intents that have data.
			f.addDataScheme("file");
	
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Mounting starts no rebuild here; SCANNER_FINISHED does it with a full query.
					if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						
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
			};
			mContext.registerReceiver(mReceiver, f);
		}
	}

	/**
	 * Stops the broadcasts before closing the list, so no rebake runs on a paused view; mLoader is
	 * kept until release().
	 */
	@Override
	public void doPause() {
		unRegisterReceiver();
		if (mAllImages != null) {
			mAllImages.close();
			mAllImages = null;
		}
	}

	/**
	 * Closes the list only if doResumeOnlyData built it, not if it was already there when that
	 * method ran.
	 */
	@Override
	public void doPauseOnlyData() {
		if(!hasDataBefore){
		if (mAllImages != null) {
			mAllImages.close();
			mAllImages = null;
			}
		}
		
		hasDataBefore = false;
	}

	/**
	 * The scanner state is read once at resume; later changes arrive through the receiver
	 * registered here.
	 */
	@Override
	public void doResume() {
		registerReceiver();
		rebake(false,
				ImageManager.isMediaScannerScanning(mContext.getContentResolver()));
	}

	/**
	 * Builds the list only if none exists, without registering the receiver and without calling
	 * start().
	 */
	@Override
	public void doResumeOnlyData() {
		if (mAllImages == null) {
			boolean scanning = ImageManager
					.isMediaScannerScanning(mContext.getContentResolver());
			mAllImages = allBucketsImages(!scanning, mFilter);
		} else {
			hasDataBefore = true;
		}
	}

	public List<String> getAllBucketId() {
		return this.mBucketIds;
	}

	/**
	 * Returns null when no list is built; otherwise gives one data path per image, in list order.
	 */
	@Override
	public List<String> getAllItemsPath() {
		List<String> list = null;
		if (mAllImages != null) {
			list = new ArrayList<String>();
			for (int i = 0; i < this.mAllImages.getCount(); i++) {
				list.add(mAllImages.getImageAt(i).getDataPath());
			}
		}
		return list;
	}

	/**
	 * Requires setBucketId to have been called first; only the first id is returned.
	 */
	public String getBucketId() {
		return this.mBucketIds.get(0);
	}

	@Override
	public String getSelectedItemPath() {
		return (this.mSelectedItem != null) ? ((IImage)this.mSelectedItem).getDataPath() : null;
	}

	@Override
	public List<Object> getSelectedItems() {
		// An empty selection gives null rather than an empty list.
		if (mSelectedItems == null || mSelectedItems.isEmpty()) {
			return null;
		}
		List<Object> list = new ArrayList<Object>();
		list.addAll(mSelectedItems.values());
		return list;
	}

	@Override
	public List<String> getSelectedItemsPath() {
		List<String> list = new ArrayList<String>();
		Iterator<Integer> it = mSelectedItems.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			// Values are cast to IImage; the order follows the HashMap, not the grid.
			list.add(((IImage) mSelectedItems.get(key)).getDataPath());
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// 显示其他SD卡时第一项不是图片，图片下标后移一位
		int index = position;
		if(mShowOtherAtFirstPos) {
			index = position - 1;
		}

		if(mShowOtherAtFirstPos && position == 0) {
			onItemUnSelected(parent, view, position, id, null);
		} else if (mAllImages != null) {
			IImage img = mAllImages.getImageAt(index);
			// Disabled images ignore the click; a null image still goes on to the selection logic.
			if(img != null && !img.isEnable()) {
				return;
			}
			// Multi mode toggles: a second click on the same index removes it and fires the
			// unselect hook.
			if(mMultiSelected){
				if (mSelectedItems.containsKey(index)) {
					mSelectedItems.remove(index);
					this.onItemUnSelected(parent, view, position, id,
							mAllImages.getImageAt(index));
				} else {
					mSelectedItems.put(index, mAllImages.getImageAt(index));
					this.onItemSelected(parent, view, position, id,
							mAllImages.getImageAt(index));
				}
			}else{
				// Single mode calls the listener directly, so an override of onItemSelected is not
				// invoked here.
				mSelectedItem = mAllImages.getImageAt(index);
				if(mOnItemSelectedListener != null){
					mOnItemSelectedListener.onItemSelected(parent, view,
							position, id, mAllImages.getImageAt(index));
				}
			}

		}

	}

	/**
	 * Overridable hook for the multi-select path; by default it only forwards to the listener.
	 */
	protected void onItemSelected(AdapterView<?> parent, View view,
			int position, long id, Object obj) {
		if (mOnItemSelectedListener != null) {
			mOnItemSelectedListener.onItemSelected(parent, view, position, id,
					obj);
		}
	}

	protected void onItemUnSelected(AdapterView<?> parent, View view,
			int position, long id, Object obj) {
		if (mOnItemUnSelectedListener != null) {
			mOnItemUnSelectedListener.onItemUnSelected(parent, view, position,
					id, obj);
		}
	}

	/**
	 * Stops this view's loader; other views keep theirs.
	 */
	public void release() {
		if (mLoader != null) {
			mLoader.stop();
			mLoader.clearQueue();
			mLoader = null;
		}
	}

	/**
	 * 
	 * @param bucket
	 *            传入图片或视频文件所在的父文件夹的ID，ID在
	 *            android.provider.MediaStore.Images.ImageColumns.BUCKET_ID,
	 *            android.provider
	 *            .MediaStore.Video.VideoColumns.BUCKET_ID
	 */
	public void setBucketId(String bucket) {
		List<String> list = new ArrayList<String>();
		list.add(bucket);
		mBucketIds = list;
		mFilter = null;
	}

	/**
	 * filter 只在 bucketIds 不为空时生效
	 * @param bucketIds
	 */
	public void setBucketId(List<String> bucketIds,FEImageFilter filter) {
		mBucketIds = bucketIds;
		mFilter = filter;
	}
	
	public void setInclusion(int inclusion) {
		mInclusion = inclusion;
	}

	public void setMultiSelected(boolean muilt) {
		this.mMultiSelected = muilt;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener l) {
		this.mOnItemSelectedListener = l;
	}
	
	@Override
	public void setOnItemUnSelectedListener(OnItemUnSelectedListener l) {
		this.mOnItemUnSelectedListener = l;
	}

	public void setSortAscending(boolean ascending) {
		mSortAscending = ascending;
	}
	
	private void unRegisterReceiver() {
		if (bRegisterReceiver) {
			bRegisterReceiver = false;
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	/**
	 * accept sees each non-empty bucket list; rejected lists are closed and left out of the
	 * result.
	 */
	public static interface FEImageFilter {
		public boolean accept(IImageList list);
	}

	/**
	 * Fixed empty IImageList: count 0, null lookups, empty bucket maps, and removals that report
	 * false; getImageIndex throws.
	 */
	private static class FEEmptyImageList implements IImageList {

		@Override
		public void close() {

		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public IImage getImageAt(int i) {
			return null;
		}

		@Override
		public int getImageIndex(IImage image) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IImage getImageForUri(Uri uri) {
			return null;
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public HashMap<String, Integer> getBucketIdCount() {
			return new HashMap<String, Integer>();
		}

		@Override
		public HashMap<String, String> getBucketIds() {
			return new HashMap<String, String>();
		}

		@Override
		public boolean removeImage(IImage image) {
			return false;
		}

		@Override
		public boolean removeImageAt(int index) {
			return false;
		}

	}
}
