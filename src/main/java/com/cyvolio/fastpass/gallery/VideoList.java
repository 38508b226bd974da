package com.cyvolio.fastpass.gallery;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Videos of the media store (Video.Media).
 */
class VideoList extends BaseImageList {

	VideoList(ContentResolver resolver, Uri baseUri, int sort, String bucketId) {
		super(resolver, baseUri, sort, bucketId);
	}

	@Override
	protected boolean isVideo() {
		return true;
	}
}
