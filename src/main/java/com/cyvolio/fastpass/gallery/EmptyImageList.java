package com.cyvolio.fastpass.gallery;

import android.net.Uri;

import java.util.HashMap;

/**
 * The list given when no query is to be made (storage gone, scanner running).
 */
class EmptyImageList implements IImageList {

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
		return -1;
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
