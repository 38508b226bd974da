package com.cyvolio.fastpass.gallery;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Several image lists seen as one, their items merged by date taken (sort 1 ascending, 2
 * descending). Closing it closes the sub-lists.
 */
public class ImageListUber implements IImageList {
	private final IImageList[] mSubList;
	private final int mSort;
	private List<IImage> mImages;
	// item -> the sub-list it came from
	private Map<IImage, IImageList> mOwner;

	public ImageListUber(IImageList[] sublist, int sort) {
		mSubList = sublist.clone();
		mSort = sort;
		merge();
	}

	private void merge() {
		mImages = new ArrayList<IImage>();
		mOwner = new HashMap<IImage, IImageList>();
		for (IImageList list : mSubList) {
			int count = list.getCount();
			for (int i = 0; i < count; i++) {
				IImage image = list.getImageAt(i);
				mImages.add(image);
				mOwner.put(image, list);
			}
		}
		final boolean ascending = (mSort == ImageManager.SORT_ASCENDING);
		// Stable sort: items taken at the same time keep their sub-list order.
		Collections.sort(mImages, new Comparator<IImage>() {
			@Override
			public int compare(IImage a, IImage b) {
				long ta = dateTaken(a);
				long tb = dateTaken(b);
				int c = ta < tb ? -1 : (ta == tb ? 0 : 1);
				return ascending ? c : -c;
			}
		});
	}

	private static long dateTaken(IImage image) {
		return (image instanceof MediaImage) ? ((MediaImage) image).mDateTaken : 0;
	}

	@Override
	public void close() {
		for (IImageList list : mSubList) {
			list.close();
		}
		mImages = new ArrayList<IImage>();
		mOwner = new HashMap<IImage, IImageList>();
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
		for (IImageList list : mSubList) {
			IImage image = list.getImageForUri(uri);
			if (image != null) {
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
		for (IImageList list : mSubList) {
			for (Map.Entry<String, Integer> e : list.getBucketIdCount().entrySet()) {
				Integer n = counts.get(e.getKey());
				counts.put(e.getKey(), n == null ? e.getValue() : n + e.getValue());
			}
		}
		return counts;
	}

	@Override
	public HashMap<String, String> getBucketIds() {
		HashMap<String, String> ids = new HashMap<String, String>();
		for (IImageList list : mSubList) {
			ids.putAll(list.getBucketIds());
		}
		return ids;
	}

	@Override
	public boolean removeImage(IImage image) {
		IImageList owner = mOwner.get(image);
		if (owner == null || !owner.removeImage(image)) {
			return false;
		}
		mImages.remove(image);
		mOwner.remove(image);
		return true;
	}

	@Override
	public boolean removeImageAt(int index) {
		IImage image = getImageAt(index);
		return image != null && removeImage(image);
	}
}
