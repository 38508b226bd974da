package com.cyvolio.fastpass.gallery;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rows of one media store table (pictures or videos), optionally of one bucket, read once
 * when the list is made and ordered by date taken (then by id).
 */
public abstract class BaseImageList implements IImageList {
	// 列名对图片表和视频表相同
	private static final String[] PROJECTION = new String[] {
			MediaStore.MediaColumns._ID,
			MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.TITLE,
			MediaStore.Images.ImageColumns.BUCKET_ID,
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
			MediaStore.Images.ImageColumns.DATE_TAKEN };
	private static final int INDEX_ID = 0;
	private static final int INDEX_DATA = 1;
	private static final int INDEX_TITLE = 2;
	private static final int INDEX_BUCKET_ID = 3;
	private static final int INDEX_BUCKET_NAME = 4;
	private static final int INDEX_DATE_TAKEN = 5;

	protected final ContentResolver mResolver;
	protected final Uri mBaseUri;
	protected final int mSort;
	protected final String mBucketId;
	protected List<MediaImage> mImages = new ArrayList<MediaImage>();

	protected BaseImageList(ContentResolver resolver, Uri baseUri, int sort, String bucketId) {
		mResolver = resolver;
		mBaseUri = baseUri;
		mSort = sort;
		mBucketId = bucketId;
		load();
	}

	/** True for the video table. */
	protected abstract boolean isVideo();

	private void load() {
		String where = MediaStore.MediaColumns.DATA + " IS NOT NULL";
		String[] args = null;
		if (mBucketId != null) {
			where += " AND " + MediaStore.Images.ImageColumns.BUCKET_ID + "=?";
			args = new String[] { mBucketId };
		}
		String order = (mSort == ImageManager.SORT_ASCENDING) ? " ASC" : " DESC";
		order = MediaStore.Images.ImageColumns.DATE_TAKEN + order + ","
				+ MediaStore.MediaColumns._ID + order;
		Cursor c = null;
		try {
			c = mResolver.query(mBaseUri, PROJECTION, where, args, order);
		} catch (Exception e) {
			c = null;
		}
		if (c == null) {
			return;
		}
		try {
			boolean video = isVideo();
			while (c.moveToNext()) {
				long id = c.getLong(INDEX_ID);
				String path = c.getString(INDEX_DATA);
				String title = c.getString(INDEX_TITLE);
				if (title == null || title.length() == 0) {
					title = new File(path).getName();
				}
				mImages.add(new MediaImage(id, ContentUris.withAppendedId(mBaseUri, id), path,
						title, c.getString(INDEX_BUCKET_ID), c.getString(INDEX_BUCKET_NAME),
						c.getLong(INDEX_DATE_TAKEN), video));
			}
		} finally {
			c.close();
		}
	}

	@Override
	public void close() {
		mImages = new ArrayList<MediaImage>();
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public IImage getImageAt(int i) {
		if (i < 0 || i >= mImages.size()) {
			return null;
		}
		return mImages.get(i);
	}

	@Override
	public int getImageIndex(IImage image) {
		return mImages.indexOf(image);
	}

	@Override
	public IImage getImageForUri(Uri uri) {
		for (MediaImage image : mImages) {
			if (image.mUri.equals(uri)) {
				return image;
			}
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		return mImages.isEmpty();
	}

	@Override
	public HashMap<String, Integer> getBucketIdCount() {
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for (MediaImage image : mImages) {
			Integer n = counts.get(image.mBucketId);
			counts.put(image.mBucketId, n == null ? 1 : n + 1);
		}
		return counts;
	}

	@Override
	public HashMap<String, String> getBucketIds() {
		HashMap<String, String> ids = new HashMap<String, String>();
		for (MediaImage image : mImages) {
			if (!ids.containsKey(image.mBucketId)) {
				ids.put(image.mBucketId, image.mBucketName);
			}
		}
		return ids;
	}

	@Override
	public boolean removeImage(IImage image) {
		int index = getImageIndex(image);
		return index >= 0 && removeImageAt(index);
	}

	@Override
	public boolean removeImageAt(int index) {
		MediaImage image = (MediaImage) getImageAt(index);
		if (image == null) {
			return false;
		}
		try {
			mResolver.delete(image.mUri, null, null);
		} catch (Exception e) {
			return false;
		}
		// The provider may have left the file: it goes too.
		File file = new File(image.mDataPath);
		if (file.exists() && !file.delete()) {
			return false;
		}
		mImages.remove(index);
		return true;
	}
}
