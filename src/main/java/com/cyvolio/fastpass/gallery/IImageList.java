package com.cyvolio.fastpass.gallery;

import android.net.Uri;

import java.util.HashMap;

/**
 * An ordered list of media store pictures or videos.
 */
public interface IImageList {
	/** Releases the list; it is empty afterwards. */
	public void close();

	public int getCount();

	/** The item at index i, or null when i is out of range. */
	public IImage getImageAt(int i);

	/** Index of image in this list, or -1. */
	public int getImageIndex(IImage image);

	/** The item whose content uri is uri, or null. */
	public IImage getImageForUri(Uri uri);

	public boolean isEmpty();

	/** Bucket (folder) id -> number of items of that bucket in this list. */
	public HashMap<String, Integer> getBucketIdCount();

	/** Bucket (folder) id -> bucket display name, for the buckets in this list. */
	public HashMap<String, String> getBucketIds();

	/** Deletes the item's file and media store row and takes it out of the list. */
	public boolean removeImage(IImage image);

	public boolean removeImageAt(int index);
}
