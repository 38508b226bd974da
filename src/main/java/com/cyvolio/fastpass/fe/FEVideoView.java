/*
 * Lists videos in a multiple-choice ListView, reusing the image list, loader and selection map
 * inherited from FEAllImageView. start installs VideoAdapter the first time and only refreshes it
 * afterwards; each row shows a placeholder icon, the title, the file size and a check mark taken
 * from mSelectedItems, keyed by row position. Thumbnails load through mLoader, and the callback
 * posts each finished bitmap to the adapter's handler, which caches it in mCache by data path and
 * sets it on the row still tagged with that path. doClear empties that cache before releasing the
 * rest.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.gallery.IImage;
import com.cyvolio.fastpass.gallery.ImageLoader;
import com.cyvolio.fastpass.utils.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FEVideoView extends FEAllImageView {
	private ListView mListView = null;
	private VideoAdapter mAdapter = null;
	private OnFeLongClickListener mOnItemLongClickListener = null;
	/**
	 * Thumbnail cache keyed by a video's data path; it lives until doClear, so rows scrolled back
	 * into view skip the loader.
	 */
	private Map<String,Drawable> mCache = new HashMap<String,Drawable>(); 
	public FEVideoView(Context context){
		this(context, null);
	}
	public FEVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public FEVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mListView = new ListView(context);
		mListView.setOnItemClickListener(this);
		mListView.setCacheColorHint(mContext.getResources().getColor(R.color.body_color));
		mListView.setDrawSelectorOnTop(false);
		mListView.setDivider(context.getResources().getDrawable(R.drawable.dotted_line_repeat));
		// Row clicks and long clicks both come back to this class; this choice mode lets the list
		// hold several checked rows.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemLongClickListener(this);
		mListView.setSelector(R.drawable.file_list_bg_selector);
		addView(mListView);
		setPadding(10,0,10,20);
		setInclusion(4);
	}

	@Override
	public void clearAllSelected() {
		// Clears the inherited position-to-data map, then rebinds rows so every check mark
		// switches back to unselected.
		mSelectedItems.clear();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void doClear() {
		mCache.clear();
		release();
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long arg3) {
		// Returns true in every case, so the long click is consumed even when it is ignored;
		// positions at or past the image count are dropped.
		if(mAllImages == null || mAllImages.getCount() <= position || mOnItemLongClickListener == null)
			return true;
		final IImage image = mAllImages.getImageAt(position);
		mOnItemLongClickListener.onFeLongClick(image.getDataPath(), null);
		return true;
	}
	
	class VideoAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		
		class ViewHolder {
			public RelativeLayout mItemBg = null;
			public ImageView mFileImage = null;
			public TextView mFileName = null;
			public TextView mFileSize = null;
			public ImageView mSelectedImage = null;
		}
		
		public VideoAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// The list shows no rows until mAllImages is set.
			return mAllImages == null ? 0 : mAllImages.getCount();
		}
		
		@Override
		public Object getItem(int position) {
			return mAllImages == null ? null : mAllImages.getImageAt(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int pos, View v, ViewGroup parent) {
			if(mAllImages == null) return v;
			ViewHolder holder = null;
			if (v == null) {
				v = mInflater.inflate(R.layout.selectfile_list_item, null);
				holder = new ViewHolder();
				holder.mItemBg = (RelativeLayout) v.findViewById(R.id.selectfile_list_ly);
				holder.mFileImage = (ImageView) v.findViewById(R.id.selectfile_list_image);
				holder.mFileName = (TextView) v.findViewById(R.id.selectfile_list_file_name);
				holder.mFileSize = (TextView) v.findViewById(R.id.selectfile_list_file_size);
				holder.mSelectedImage = (ImageView) v.findViewById(R.id.selectfile_list_selected);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			final IImage image = mAllImages.getImageAt(pos);
			final ImageView imgv = holder.mFileImage;
			// Tagging the thumbnail with the data path lets the handler find this exact ImageView
			// later; rows are recycled, so the tag is reset on every bind and a load for the old
			// item no longer matches this row.
			imgv.setTag(image.getDataPath());
			imgv.setBackgroundResource(R.drawable.icon_video);
			// Clears any thumbnail left from the row's previous item, leaving the video icon
			// background as a placeholder.
			imgv.setImageDrawable(null);
			if(mCache.containsKey(image.getDataPath())){
				imgv.setImageDrawable(mCache.get(image.getDataPath()));
			}else{
				ImageLoader.LoadedCallback callback = new ImageLoader.LoadedCallback() {					
					@Override
					public void run(Bitmap result) {
						// Null or zero-sized bitmaps are dropped, so the placeholder stays.
						if (result != null && result.getWidth()>0 && result.getHeight()>0) {
							final BitmapDrawable ad = new BitmapDrawable(result);
							// The handler runs on the thread that created the adapter, where the
							// row views are updated.
							mHandler.obtainMessage(UPDATE_ADAPTER, new Pair<String, Drawable>(image.getDataPath(), ad)).sendToTarget();
						}
					}
				};
				mLoader.getBitmap(image, callback,pos);
			}
			holder.mFileName.setText(image.getTitle());
			File file = new File(image.getDataPath());
			// java.io.File.length returns 0 for a missing file, so such a row shows the formatted
			// size of zero.
			holder.mFileSize.setText(Util.convertFileSize(file.length(), 2));
			// Check state comes from mSelectedItems by position, not from the ListView's own
			// checked state.
			if (mSelectedItems.containsKey(pos)) {
				holder.mSelectedImage.setImageResource(R.drawable.list_check_s);
			} else {
				holder.mSelectedImage.setImageResource(R.drawable.list_check_uns);
			}
			
			return v;
		}
		
		private static final int UPDATE_ADAPTER = 102;
		private final Handler mHandler = new Handler() {
			@Override
		    public void handleMessage(Message msg) {
		        switch (msg.what) {
			        case UPDATE_ADAPTER:
				        @SuppressWarnings("unchecked")
				        Pair<String, Drawable> p = (Pair<String, Drawable>) msg.obj;
				        Drawable d = p.second;
				        // obj carries the data path and drawable. findViewWithTag returns null once that row has
				        // scrolled off, but the drawable is still cached for when the row comes
				        // back.
				        if(mAllImages == null)return;
				        mCache.put(p.first, d);
				        final ImageView imgv = (ImageView)findViewWithTag(p.first);
		        		if(imgv != null)imgv.setImageDrawable(d);
			        	break;
		        }
		    }
		};
	}
	
	@Override
	protected void onItemSelected(final AdapterView<?> parent, View view, int position, long id, Object selectedData) {
		if(mAllImages == null||position >= mAllImages.getCount())return;
		// Updates the visible row's check mark at once, then hands the selection over to the
		// parent class.
		VideoAdapter.ViewHolder holder = (VideoAdapter.ViewHolder) view.getTag();
		holder.mSelectedImage.setImageResource(R.drawable.list_check_s);
		super.onItemSelected(parent, view, position, id, selectedData);
	}
	
	@Override
	protected void onItemUnSelected(final AdapterView<?> parent, View view, int position, long id, Object selectedData) {
		if(mAllImages == null || position >= mAllImages.getCount())return;
		VideoAdapter.ViewHolder holder = (VideoAdapter.ViewHolder) view.getTag();
		holder.mSelectedImage.setImageResource(R.drawable.list_check_uns);
		super.onItemUnSelected(parent, view, position, id, selectedData);
	}
	
	@Override
	public void setOnItemLongClickListener(OnFeLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}
	
	@Override
	public void setSelected(int position, Object selectedData) {
		// Records the selection without redrawing; the mark appears the next time that row is
		// bound.
		mSelectedItems.put(position, selectedData);
	}

	@Override
	protected void start() {
		// The first call creates the adapter; later calls keep it and only ask the list to rebind.
		if(mListView.getAdapter() == null){
			mAdapter = new VideoAdapter(mContext);
			mListView.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void unSetSelected(Object selectedData) {
        // Removes every position mapped to selectedData, going through the iterator so the map can
        // change while looping; rows are not redrawn here.
        Iterator<Map.Entry<Integer, Object>> iterator = mSelectedItems.entrySet().iterator();
        while (iterator.hasNext()) {
        	if (iterator.next().getValue().equals(selectedData)) {
        		iterator.remove();
        	}
        }
	}
}
