/*
 * Shows the images in the inherited mAllImages in a four-column grid whose cells are filled
 * asynchronously. ImageAdapter asks mLoader for each bitmap, and its handler caches the result by
 * data path and puts it on whichever cell is tagged with that path. Selection is kept in the
 * inherited mSelectedItems, keyed by grid position, and is shown as a mask plus a selected
 * background. A load pass counts as finished once getView has run as many times as there are
 * images; refresh requests that arrive mid-pass are held until then, and doPause cancels any
 * pending one.
 */
package com.cyvolio.fastpass.fe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.customview.XLGridView;
import com.cyvolio.fastpass.gallery.IImage;
import com.cyvolio.fastpass.gallery.ImageLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FEImageView extends FEAllImageView {
	/**
	 * Limits the many-images toast to the first start that sees more than MAX_LOADING_IMAGE
	 * images.
	 */
	private boolean mIsTip = true;

	/**
	 * Sent as an empty message to mFinishLoadedListener when a load pass ends without a pending
	 * refresh.
	 */
	public static final int FINISH_LOAD_IMAGE = 2323;
	private static final int MAX_LOADING_IMAGE = 50;
	private GridMaskDrawer mMaskDrawer = null;

	private Handler mFinishLoadedListener;

	protected ImageAdapter mAdapter;

	/**
	 * Together with mIsNeedRefresh, gates refresh(): a redraw runs at once only after a pass has
	 * finished, and otherwise it is recorded and replayed when the pass ends.
	 */
	private boolean mIsFinishLoad = false;
	private boolean mIsNeedRefresh = false;

	/**
	 * Counts getView calls in the current pass and is reset to zero when it reaches getCount.
	 */
	private int mLoadedNumber = 0;
	/**
	 * Drawables keyed by image data path; only clear() empties it.
	 */
	private Map<String, Drawable> mCache = new HashMap<String, Drawable>();

	private Handler mHandler = new Handler();

	private OnFeLongClickListener mItemLongClickListener = null;

	/**
	 * Finishes a deferred refresh; getView posts it on the adapter's handler one second after a
	 * pass completes.
	 */
	private Runnable mRefreshRunnable = new Runnable() {

		@Override
		public void run() {
			mAdapter.notifyDataSetChanged();
			mIsFinishLoad = true;
		}
	};

	protected XLGridView mGridView = new XLGridView(mContext);

	public FEImageView(Context context) {
		this(context, null);
	}

	public FEImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FEImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mGridView.setNumColumns(4);
		mGridView.setVerticalSpacing(4);
		mGridView.setHorizontalSpacing(4);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		mGridView.setDrawSelectorOnTop(false);
		mGridView.setSelector(R.drawable.pic_grid_selector);
		setPadding(getPaddingLeft() + 10, 15, getPaddingRight() + 10, 20);
		addView(mGridView);
		
		setInclusion(1);
	}
	
	

	private void clear() {
		mCache.clear();
		release();
	}

	/**
	 * A GridMaskDrawer that returns true from onMaskDraw takes over the cell, and the default mask
	 * is skipped. Otherwise, only in multi-select mode, selected positions get the mask and the
	 * others have it removed, which also resets recycled cells.
	 */
	private void drawMask(ViewGroup maskView, int position, Object object) {
		boolean isDraw = true;
		if (mMaskDrawer != null) {
			isDraw = !mMaskDrawer.onMaskDraw(maskView, position, object);
		}
		if (isDraw && mMultiSelected) {
			if (mSelectedItems.containsKey(position)) {
				MaskManager.setMask(mContext, maskView, 1010);
			} else {
				MaskManager.removeMask(maskView);
			}
		}
	}

	@Override
	public void clearAllSelected() {
		mSelectedItems.clear();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void clearAllSelectedItems() {
		mSelectedItems.clear();
	}

	@Override
	public void doClear() {
		clear();
	}

	@Override
	public void doPause() {
		// mRefreshRunnable is posted on the adapter's handler, so both handlers are cleared.
		// Marking the pass finished and dropping a pending refresh lets the next refresh() run at
		// once.
		mHandler.removeCallbacks(mRefreshRunnable);
		if (mAdapter != null) {
			mAdapter.mHandler.removeCallbacks(mRefreshRunnable);
		}
		mIsFinishLoad = true;
		mIsNeedRefresh = false;
		super.doPause();
	}

	@Override
	public void doResume() {
		super.doResume();
	}

	public int getImageCount() {
		return mAllImages != null ? mAllImages.getCount() : 0;
	}

	@Override
	public View getView() {
		return FEImageView.this;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The grid has no header row, so the position indexes mAllImages directly. The long press
		// is consumed in every case.
		if (mAllImages != null && mAllImages.getCount() > position
				&& mItemLongClickListener != null) {
			IImage file = mAllImages.getImageAt(position);
			String dataPath = file.getDataPath();
			mItemLongClickListener.onFeLongClick(dataPath, null);
		}
		return true;
	}

	@Override
	protected void onItemSelected(AdapterView<?> parent, View view,
			int position, long id, Object data) {
		ViewGroup maskView = (ViewGroup) view.findViewById(R.id.mask_view);
		// The selected look is applied before the superclass handles the selection.
		MaskManager.setMask(mContext, maskView, 1010);
		view.setBackgroundResource(R.drawable.pic_grid_s);
		super.onItemSelected(parent, view, position, id, data);
	}

	@Override
	protected void onItemUnSelected(AdapterView<?> parent, View view,
			int position, long id, Object data) {
		ViewGroup maskView = (ViewGroup) view.findViewById(R.id.mask_view);
		MaskManager.removeMask(maskView);
		view.setBackgroundResource(R.drawable.pic_grid_uns);
		super.onItemUnSelected(parent, view, position, id, data);
	}

	/**
	 * Called while a pass is running, it only sets mIsNeedRefresh. When the pass ends, getView
	 * schedules mRefreshRunnable a second later, which redraws the grid and marks the load
	 * finished.
	 */
	public void refresh() {
		if (mIsFinishLoad) {
			if (mAdapter != null) {
				mIsFinishLoad = false;
				mAdapter.notifyDataSetChanged();
			}
		} else {
			mIsNeedRefresh = true;
		}
	}

	public void refreshNow() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		mGridView.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public void setFinishLoadedListener(Handler finishLoadedListener) {
		mFinishLoadedListener = finishLoadedListener;
	}

	public void setGridMaskDrawer(GridMaskDrawer maskDrawer) {
		mMaskDrawer = maskDrawer;
	}

	@Override
	public void setOnItemLongClickListener(
			OnFeLongClickListener itemLongClickListener) {
		mItemLongClickListener = itemLongClickListener;
	}

	@Override
	public void setSelected(int position, Object data) {
		// Unlike the file list, this does no bounds check and no redraw.
		mSelectedItems.put(position, data);
	}

	@Override
	public void start() {
		// Expects mAllImages to be set. With more than 50 images, for example 51 but not 50,
		// adapter creation or refresh is delayed by 500 ms and the tip is shown once. The delayed
		// branch calls refresh(), which a running pass can defer, while the direct branch redraws
		// at once.
		if (mAllImages.getCount() > MAX_LOADING_IMAGE) {
			if (mIsTip) {
				Toast.makeText(mContext, R.string.load_image_tip,
						Toast.LENGTH_SHORT).show();
				mIsTip = false;
			}
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mGridView.getAdapter() == null) {
						mAdapter = new ImageAdapter(mContext);
						mGridView.setAdapter(mAdapter);
					} else {
						refresh();
					}
				}
			}, 500);
		} else {
			if (mGridView.getAdapter() == null) {
				mAdapter = new ImageAdapter(mContext);
				mGridView.setAdapter(mAdapter);
			} else {
				refreshNow();
			}
		}
	}

	@Override
	public void unSetSelected(Object data) {
		// Removes every key whose value equals data, without redrawing the grid.
		Iterator<? extends Map.Entry<?, ?>> iterator = mSelectedItems
				.entrySet().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getValue().equals(data)) {
				iterator.remove();
			}
		}
	}

	class ImageAdapter extends BaseAdapter {

		private static final int UPDATE_ADAPTER = 102;
		private LayoutInflater mInflater;
		/**
		 * Loader callbacks land here. obj carries the data path and the drawable, which is
		 * applied on this handler's thread.
		 */
		private final Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_ADAPTER:
					@SuppressWarnings("unchecked")
					Pair<String, Drawable> p = (Pair<String, Drawable>) msg.obj;
					Drawable drawable = p.second;
					// The cache is filled only while mAllImages is set. The cell is found by the
					// tag getView gives it; if that cell has since been rebound to another image,
					// no view carries the tag and the drawable only goes into the cache.
					if (mAllImages != null) {
						mCache.put(p.first, drawable);
						ImageView imageView = (ImageView) findViewWithTag(p.first);
						if (imageView != null) {
							imageView.setImageDrawable(drawable);
						}
					}
					break;
				}
			}
		};

		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mAllImages == null ? 0 : mAllImages.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAllImages == null ? 0 : mAllImages.getImageAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.base_gridview_item,
						null);
				holder = new ViewHolder();
				holder.mImageView = (ImageView) convertView
						.findViewById(R.id.iv_image);
				holder.mMaskView = (FrameLayout) convertView
						.findViewById(R.id.mask_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ImageView imageView = holder.mImageView;
			IImage data = mAllImages == null ? null : mAllImages
					.getImageAt(position);
			// The tag is reset on every bind, so a late loader result for the image this cell
			// showed before no longer finds it.
			imageView.setTag(data.getDataPath());
			// A placeholder background and a cleared bitmap keep a recycled cell from showing its
			// previous image while the new one loads.
			imageView.setBackgroundResource(R.drawable.icon_img);
			imageView.setImageBitmap(null);
			if (mCache.containsKey(data.getDataPath())) {
				imageView.setImageDrawable(mCache.get(data.getDataPath()));
			} else {
				ImageLoader.LoadedCallback callback = new ImageLoader.LoadedCallback() {

					@Override
					public void run(Bitmap bitmap) {
						// The bitmap is wrapped and handed to the handler, which applies it on the
						// handler's thread instead of touching the view here.
						BitmapDrawable drawable = new BitmapDrawable(bitmap);
						mHandler.obtainMessage(UPDATE_ADAPTER, new Pair<String, Drawable>(
								data.getDataPath(), drawable)).sendToTarget();
					}
				};
				// With no loader set, an uncached cell keeps its placeholder.
				if (mLoader != null) {
					mLoader.getBitmap(data, callback, position);
				}
			}
			// Mask and background are recomputed on every bind because cells are recycled.
			drawMask(holder.mMaskView, position, data);
			convertView.setBackgroundResource(mSelectedItems.containsKey(position)
					? R.drawable.pic_grid_s : R.drawable.pic_grid_uns);
			// Counts binds, not distinct positions, so scrolling also advances it. With 12 images,
			// the 12th bind after a reset ends the pass: it either schedules the deferred refresh
			// or marks the load finished and notifies mFinishLoadedListener.
			if (++mLoadedNumber == getCount()) {
				mLoadedNumber = 0;
				if (mIsNeedRefresh) {
					mHandler.removeCallbacks(mRefreshRunnable);
					mHandler.postDelayed(mRefreshRunnable, 1000);
					mIsNeedRefresh = false;
				} else {
					mIsFinishLoad = true;
					if (mFinishLoadedListener != null) {
						mFinishLoadedListener.sendEmptyMessage(FINISH_LOAD_IMAGE);
					}
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView mImageView;
			FrameLayout mMaskView;
		}
	}

}
