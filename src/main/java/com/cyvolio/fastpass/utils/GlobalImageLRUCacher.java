package com.cyvolio.fastpass.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * App-wide bitmap cache (one per FastBoatApplication). A miss returns null and decodes the file on
 * a worker thread; the bitmap is then cached and the callback runs on the main thread, with null
 * when the file could not be decoded.
 */
public class GlobalImageLRUCacher {
	private static final String TAG = "GlobalImageLRUCacher";
	private static final int DECODE_THREADS = 2;

	private final LruCache<String, Bitmap> mCache;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService mExecutor;
	// key -> callbacks waiting for the decode already queued for that key
	private final HashMap<String, List<Pending>> mPending = new HashMap<String, List<Pending>>();
	private final int mScreenW;
	private final int mScreenH;

	public GlobalImageLRUCacher(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// 内存的1/8用作缓存, sizes in bytes
		int memoryClass = am.getMemoryClass() * 1024 * 1024;
		mCache = new LruCache<String, Bitmap>(memoryClass / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mScreenW = dm.widthPixels;
		mScreenH = dm.heightPixels;
		mExecutor = Executors.newFixedThreadPool(DECODE_THREADS, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, TAG);
				t.setDaemon(true);
				t.setPriority(Thread.NORM_PRIORITY - 1);
				return t;
			}
		});
	}

	/**
	 * Bitmap of the file at path, scaled down to about w x h. The cache key is path + w + h
	 * (e.g. "/a.jpg" at 240 x 400 is "/a.jpg240400").
	 */
	public Bitmap getBitmap(String path, int w, int h, Object tag, DecodeBitmapCallBack callback) {
		if (path == null) {
			return null;
		}
		return getOrDecode(path + w + h, path, w, h, tag, callback);
	}

	/**
	 * Bitmap of the file at path, scaled down to fit the screen; cached under the path itself.
	 */
	public Bitmap getBitmap(String path, Object tag, DecodeBitmapCallBack callback) {
		if (path == null) {
			return null;
		}
		return getOrDecode(path, path, mScreenW, mScreenH, tag, callback);
	}

	public Bitmap getBitmap(String key) {
		if (key == null) {
			return null;
		}
		return mCache.get(key);
	}

	public void putBitmap(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			mCache.put(key, bitmap);
		}
	}

	private Bitmap getOrDecode(final String key, final String path, final int w, final int h,
			Object tag, DecodeBitmapCallBack callback) {
		Bitmap bm = mCache.get(key);
		if (bm != null) {
			return bm;
		}
		synchronized (mPending) {
			List<Pending> waiting = mPending.get(key);
			if (waiting != null) {
				// 同一个key已在解码, 只追加回调
				waiting.add(new Pending(tag, callback));
				return null;
			}
			waiting = new ArrayList<Pending>();
			waiting.add(new Pending(tag, callback));
			mPending.put(key, waiting);
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap result = null;
				try {
					result = decode(path, w, h);
				} catch (OutOfMemoryError e) {
					mCache.evictAll();
					UtilAndroid.loge(TAG, "decode out of memory: " + path);
				} catch (Exception e) {
					UtilAndroid.loge(TAG, "decode failed: " + path);
				}
				if (result != null) {
					mCache.put(key, result);
				}
				final List<Pending> done;
				synchronized (mPending) {
					done = mPending.remove(key);
				}
				final Bitmap bitmap = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (done == null) {
							return;
						}
						for (Pending p : done) {
							if (p.callback != null) {
								p.callback.callback(bitmap, p.tag);
							}
						}
					}
				});
			}
		});
		return null;
	}

	/**
	 * Videos give a frame from ThumbnailUtils; anything else is decoded as an image with the
	 * largest power-of-two sample size that keeps it at least w x h.
	 */
	private static Bitmap decode(String path, int w, int h) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		if (UtilWalkBox.getFileType(path) == UtilWalkBox.FI_VIDEO) {
			Bitmap frame = ThumbnailUtils.createVideoThumbnail(path,
					MediaStore.Video.Thumbnails.MINI_KIND);
			if (frame == null) {
				return null;
			}
			return ThumbnailUtils.extractThumbnail(frame, w, h,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = computeSampleSize(opts.outWidth, opts.outHeight, w, h);
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(path, opts);
	}

	static int computeSampleSize(int srcW, int srcH, int reqW, int reqH) {
		int sample = 1;
		if (reqW <= 0 || reqH <= 0) {
			return sample;
		}
		while (srcW / (sample * 2) >= reqW && srcH / (sample * 2) >= reqH) {
			sample *= 2;
		}
		return sample;
	}

	private static class Pending {
		final Object tag;
		final DecodeBitmapCallBack callback;

		Pending(Object tag, DecodeBitmapCallBack callback) {
			this.tag = tag;
			this.callback = callback;
		}
	}

	public static interface DecodeBitmapCallBack {
		public void callback(Bitmap bitmap, Object tag);
	}
}
