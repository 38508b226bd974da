package com.cyvolio.fastpass.gallery;

import android.net.Uri;

import java.io.File;

/**
 * One row of the media store's Images.Media or Video.Media table.
 */
class MediaImage implements IImage {
	final long mId;
	final Uri mUri;
	final String mDataPath;
	final String mTitle;
	final String mBucketId;
	final String mBucketName;
	final long mDateTaken;
	final boolean mVideo;

	MediaImage(long id, Uri uri, String dataPath, String title, String bucketId,
			String bucketName, long dateTaken, boolean video) {
		mId = id;
		mUri = uri;
		mDataPath = dataPath;
		mTitle = title;
		mBucketId = bucketId;
		mBucketName = bucketName;
		mDateTaken = dateTaken;
		mVideo = video;
	}

	@Override
	public String getDataPath() {
		return mDataPath;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public boolean isEnable() {
		return mDataPath != null && new File(mDataPath).isFile();
	}

	/** Two items are the same when they are the same media store row. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MediaImage)) {
			return false;
		}
		return mUri.equals(((MediaImage) o).mUri);
	}

	@Override
	public int hashCode() {
		return mUri.hashCode();
	}

	@Override
	public String toString() {
		return mDataPath;
	}
}
