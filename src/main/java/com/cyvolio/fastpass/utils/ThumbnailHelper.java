package com.cyvolio.fastpass.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;

/**
 * Thumbnails of local images and videos as Drawables. The media store's own thumbnail is used when
 * the file is in it, else the file is decoded. Null when the file gives no picture. Blocking: call
 * from a worker thread.
 */
public class ThumbnailHelper {
	private static final String TAG = "ThumbnailHelper";

	public static Drawable getImageThumbnail(String path, int size, ContentResolver cr) {
		return getImageThumbnail(path, size, size, cr);
	}

	public static Drawable getImageThumbnail(String path, int width, int height, ContentResolver cr) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		Bitmap bm = null;
		try {
			long id = queryId(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, path);
			if (id >= 0) {
				bm = MediaStore.Images.Thumbnails.getThumbnail(cr, id,
						MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
			if (bm == null) {
				bm = decodeSampled(path, width, height);
			}
		} catch (OutOfMemoryError e) {
			UtilAndroid.loge(TAG, "out of memory: " + path);
		} catch (Exception e) {
			UtilAndroid.loge(TAG, "image thumbnail failed: " + path);
		}
		return toDrawable(bm, width, height);
	}

	public static Drawable getVideoThumbnail(String path, int size, ContentResolver cr) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		Bitmap bm = null;
		try {
			long id = queryId(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, path);
			if (id >= 0) {
				bm = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
						MediaStore.Video.Thumbnails.MINI_KIND, null);
			}
			if (bm == null) {
				bm = ThumbnailUtils.createVideoThumbnail(path,
						MediaStore.Video.Thumbnails.MINI_KIND);
			}
		} catch (OutOfMemoryError e) {
			UtilAndroid.loge(TAG, "out of memory: " + path);
		} catch (Exception e) {
			UtilAndroid.loge(TAG, "video thumbnail failed: " + path);
		}
		return toDrawable(bm, size, size);
	}

	/** The media store id of the file at path, or -1. */
	private static long queryId(ContentResolver cr, android.net.Uri uri, String idCol,
			String dataCol, String path) {
		if (cr == null) {
			return -1;
		}
		Cursor c = cr.query(uri, new String[] { idCol }, dataCol + "=?",
				new String[] { path }, null);
		if (c == null) {
			return -1;
		}
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private static Bitmap decodeSampled(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = GlobalImageLRUCacher.computeSampleSize(opts.outWidth,
				opts.outHeight, width, height);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** Centre-cropped to width x height. */
	private static Drawable toDrawable(Bitmap bm, int width, int height) {
		if (bm == null) {
			return null;
		}
		if (width > 0 && height > 0) {
			bm = ThumbnailUtils.extractThumbnail(bm, width, height,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bm == null ? null : new BitmapDrawable(bm);
	}
}
