package com.cyvolio.fastpass.gallery;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Pictures of the media store (Images.Media).
 */
class ImageList extends BaseImageList {

	ImageList(ContentResolver resolver, Uri baseUri, int sort, String bucketId) {
		super(resolver, baseUri, sort, bucketId);
	}

	@Override
	protected boolean isVideo() {
		return false;
	}
}
