package com.cyvolio.fastpass.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes image lists over the media store.
 */
public class ImageManager {
	// inclusion bits
	public static final int INCLUDE_IMAGES = 1;
	public static final int INCLUDE_VIDEOS = 4;

	public static final int SORT_ASCENDING = 1;
	public static final int SORT_DESCENDING = 2;

	/** Which storage the media lives on. */
	public static enum DataLocation {
		EXTERNAL
	}

	/** What makeImageList is to list. */
	public static class ImageListParam {
		public DataLocation mLocation;
		public int mInclusion;
		public int mSort;
		public String mBucketId;
		// 为true时不查询, 给出空列表
		public boolean mIsEmptyImageList;
	}

	public static ImageListParam getImageListParam(DataLocation location, int inclusion,
			int sort, String bucketId) {
		ImageListParam param = new ImageListParam();
		param.mLocation = location;
		param.mInclusion = inclusion;
		param.mSort = sort;
		param.mBucketId = bucketId;
		return param;
	}

	public static ImageListParam getEmptyImageListParam() {
		ImageListParam param = new ImageListParam();
		param.mIsEmptyImageList = true;
		return param;
	}

	/**
	 * @param inclusion
	 *            1 pictures, 4 videos, 5 both
	 * @param sort
	 *            1 oldest first, 2 newest first
	 * @param bucketId
	 *            only this bucket (folder), or null for all
	 */
	public static IImageList makeImageList(ContentResolver cr, DataLocation location,
			int inclusion, int sort, String bucketId) {
		return makeImageList(cr, getImageListParam(location, inclusion, sort, bucketId));
	}

	/**
	 * One table asked gives its BaseImageList, both give an ImageListUber over the two; an empty
	 * param gives an empty list.
	 */
	public static IImageList makeImageList(ContentResolver cr, ImageListParam param) {
		if (param.mIsEmptyImageList || cr == null) {
			return new EmptyImageList();
		}
		List<BaseImageList> lists = new ArrayList<BaseImageList>();
		if ((param.mInclusion & INCLUDE_IMAGES) != 0) {
			lists.add(new ImageList(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					param.mSort, param.mBucketId));
		}
		if ((param.mInclusion & INCLUDE_VIDEOS) != 0) {
			lists.add(new VideoList(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					param.mSort, param.mBucketId));
		}
		if (lists.isEmpty()) {
			return new EmptyImageList();
		}
		if (lists.size() == 1) {
			return lists.get(0);
		}
		return new ImageListUber(lists.toArray(new IImageList[lists.size()]), param.mSort);
	}

	/** True while the media scanner is scanning the external volume. */
	public static boolean isMediaScannerScanning(ContentResolver cr) {
		boolean scanning = false;
		Cursor c = null;
		try {
			c = cr.query(MediaStore.getMediaScannerUri(),
					new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
		} catch (Exception e) {
			c = null;
		}
		if (c != null) {
			if (c.moveToFirst()) {
				scanning = "external".equals(c.getString(0));
			}
			c.close();
		}
		return scanning;
	}
}
