package com.cyvolio.fastpass.gallery;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Makes thumbnails of list items on one worker thread, in the order asked. The callback runs on
 * that thread, and only with a bitmap: an item that gives none is dropped.
 */
public class ImageLoader {
	// 缩略图边长(像素), the media store's micro thumbnail size
	private static final int THUMB_SIZE = 96;

	private final ContentResolver mResolver;
	private final ArrayList<WorkItem> mQueue = new ArrayList<WorkItem>();
	private Thread mDecodeThread;
	private boolean mDone;

	public interface LoadedCallback {
		public void run(Bitmap result);
	}

	private static class WorkItem {
		final IImage mImage;
		final LoadedCallback mOnLoadedRunnable;
		final int mTag;

		WorkItem(IImage image, LoadedCallback onLoadedRunnable, int tag) {
			mImage = image;
			mOnLoadedRunnable = onLoadedRunnable;
			mTag = tag;
		}
	}

	public ImageLoader(ContentResolver cr) {
		mResolver = cr;
		start();
	}

	/**
	 * Queues image for a thumbnail. A request for the same image and tag that is still queued is
	 * not queued twice.
	 */
	public void getBitmap(IImage image, LoadedCallback imageLoadedRunnable, int tag) {
		if (image == null) {
			return;
		}
		synchronized (mQueue) {
			if (mDecodeThread == null) {
				start();
			}
			for (WorkItem w : mQueue) {
				if (w.mTag == tag && w.mImage.equals(image)) {
					return;
				}
			}
			mQueue.add(new WorkItem(image, imageLoadedRunnable, tag));
			mQueue.notifyAll();
		}
	}

	/** Drops every request not yet started. */
	public void clearQueue() {
		synchronized (mQueue) {
			mQueue.clear();
		}
	}

	/** Ends the worker thread after the thumbnail in hand; a later getBitmap starts a new one. */
	public void stop() {
		Thread t;
		synchronized (mQueue) {
			mDone = true;
			mQueue.notifyAll();
			t = mDecodeThread;
			mDecodeThread = null;
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void start() {
		mDone = false;
		mDecodeThread = new Thread(new WorkerThread(), "image-loader");
		mDecodeThread.setDaemon(true);
		mDecodeThread.start();
	}

	private class WorkerThread implements Runnable {
		@Override
		public void run() {
			while (true) {
				WorkItem workItem = null;
				synchronized (mQueue) {
					while (!mDone && mDecodeThread == Thread.currentThread() && mQueue.isEmpty()) {
						try {
							mQueue.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					if (mDone || mDecodeThread != Thread.currentThread()) {
						return;
					}
					workItem = mQueue.remove(0);
				}
				Bitmap b = null;
				try {
					b = makeThumbnail(workItem.mImage);
				} catch (OutOfMemoryError e) {
					b = null;
				} catch (Exception e) {
					b = null;
				}
				if (b != null && workItem.mOnLoadedRunnable != null) {
					workItem.mOnLoadedRunnable.run(b);
				}
			}
		}
	}

	/**
	 * The media store's micro thumbnail when it has one, else a square cut from the file itself.
	 */
	private Bitmap makeThumbnail(IImage image) {
		Bitmap b = null;
		MediaImage mi = (image instanceof MediaImage) ? (MediaImage) image : null;
		boolean video = mi != null && mi.mVideo;
		if (mi != null) {
			try {
				if (video) {
					b = MediaStore.Video.Thumbnails.getThumbnail(mResolver, mi.mId,
							MediaStore.Video.Thumbnails.MICRO_KIND, null);
				} else {
					b = MediaStore.Images.Thumbnails.getThumbnail(mResolver, mi.mId,
							MediaStore.Images.Thumbnails.MICRO_KIND, null);
				}
			} catch (Exception e) {
				b = null;
			}
		}
		if (b == null) {
			String path = image.getDataPath();
			if (path == null) {
				return null;
			}
			if (video) {
				b = ThumbnailUtils.createVideoThumbnail(path,
						MediaStore.Video.Thumbnails.MINI_KIND);
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);
				if (opts.outWidth <= 0 || opts.outHeight <= 0) {
					return null;
				}
				int sample = 1;
				while (opts.outWidth / (sample * 2) >= THUMB_SIZE
						&& opts.outHeight / (sample * 2) >= THUMB_SIZE) {
					sample *= 2;
				}
				opts.inSampleSize = sample;
				opts.inJustDecodeBounds = false;
				b = BitmapFactory.decodeFile(path, opts);
			}
		}
		if (b == null) {
			return null;
		}
		if (b.getWidth() != THUMB_SIZE || b.getHeight() != THUMB_SIZE) {
			b = ThumbnailUtils.extractThumbnail(b, THUMB_SIZE, THUMB_SIZE,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return b;
	}
}
