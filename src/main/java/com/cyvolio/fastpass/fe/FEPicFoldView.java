/*
 * Shows every external-storage image folder as a collapsible drawer, each holding an FEImageView
 * for one bucket id, and presents them to callers through IItems. initUI queries the buckets once
 * at construction, drops folders whose name matches the ignore list, and fills three parallel
 * lists so that a drawer index from XLExpandableView picks the matching content view, handle view
 * and title. Pause, resume and refresh calls reach only the drawers that are open, while clearing,
 * selection queries and listener setup reach every content view. Opening a drawer disables the
 * whole widget until a content view posts message 2323 to mHandler, which turns it back on.
 */
package com.cyvolio.fastpass.fe;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.customview.XLExpandableView;
import com.cyvolio.fastpass.gallery.IImageList;
import com.cyvolio.fastpass.gallery.ImageManager;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.view.AbsBaseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FEPicFoldView extends AbsBaseView implements IItems, XLExpandableView.OnDrawerOpenListener,XLExpandableView.OnDrawerCloseListener {
	private final static String TAG = "EFPictureView";
	private XLExpandableView mExpandableView = null;
	private LayoutInflater mInflater = null;
	/**
	 * mContentViews, mHandleViews and mViewTitle are kept in step: entry i of each belongs to
	 * drawer i, so they must only grow together, as initUI does.
	 */
	private List<FEImageView> mContentViews = new ArrayList<FEImageView>();
	private List<View> mHandleViews = new ArrayList<View>();
	private List<String> mViewTitle = new ArrayList<String>();
	private XLExpandableView.OnDrawerOpenListener mDrawerOpenListener = null;
	private XLExpandableView.OnDrawerCloseListener mDrawerCloseListener = null;
	/**
	 * Substrings that hide a folder; matching is case-sensitive, so some names are listed in two
	 * spellings.
	 */
	public static String[] folders = {

		"cache","Cache","Temp","_temp","Icon","_icon","xlshare"

	};
	Thread mWorkerThread;
	/**
	 * Bound to the thread that builds this view; each FEImageView gets it as its finish-loaded
	 * listener, undoing the setEnabled(false) from onDrawerOpen.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// the content views report here once they have finished loading
			if(msg.what == 2323)
				setEnabled(true);
		};
	};
	public FEPicFoldView(Context context){
		this(context, null);
	}
	public FEPicFoldView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public FEPicFoldView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The expandable view reports drawer open and close back to this class, which updates the
		// handle icon and pauses or resumes that drawer's content.
		mExpandableView = new XLExpandableView(context);
		mExpandableView.setOnDraweOpenListener(this);
		mExpandableView.setOnDrawerCloseListener(this);
		mExpandableView.setBackgroundResource(R.color.body_color);
		mInflater = LayoutInflater.from(context);
		addView(mExpandableView);
		initUI();
	}
	
	private void initUI(){
			// The image list is needed only for its bucket map, so it is closed right away; keys
			// are bucket ids, values are folder names, and HashMap iteration order, not a sort,
			// fixes the drawer order.
			IImageList list = ImageManager.makeImageList(mContext.getContentResolver(),ImageManager.DataLocation.EXTERNAL,1,2,null);
	        HashMap<String,String> allImageFolderNames = list.getBucketIds();
	        list.close();
				for (Map.Entry<String, String> entry : allImageFolderNames.entrySet()) {
					final String bucketId = entry.getKey();
					if(null == bucketId)continue;
					if(isFolderIgnore(entry.getValue()))continue;
					
					// The handle is inflated with no parent and attached by addDrawer below; the
					// same index is used for the three lists and the drawer.
					final View v = mInflater.inflate(R.layout.expandle_handle, null);
					final FEImageView pv = new FEImageView(mContext);
					pv.setBackgroundResource(R.color.body_color);
					pv.setBucketId(bucketId);
					
					pv.setFinishLoadedListener(mHandler);
					mViewTitle.add(entry.getValue());
					mContentViews.add(pv);
					mHandleViews.add(v);
					mExpandableView.addDrawer(v, pv);
				}
	}
	
	private boolean isFolderIgnore(String folderName) {
		// Null or empty names are hidden too. Example: "MyCache" contains "Cache" and is skipped,
		// while "Camera" matches nothing and is kept.
		if (folderName == null || folderName.length() == 0)return true;
		folderName = folderName.trim();
		for (final String f : folders) {
			if (folderName.contains(f)) {
				UtilAndroid.log(TAG, "++[pick pic]ignore this folder:" + folderName);
				return true;
			}
		}
		return false;
	}
	@Override
	public void clearAllSelected() {
		// getOpenedDrawers returns drawer indexes, which double as indexes into mContentViews;
		// null means no drawer is open and nothing is done.
		int[] indexs = mExpandableView.getOpenedDrawers();
		if (indexs == null) return;
		for (int i=0; i < indexs.length; i++) {
			this.mContentViews.get(indexs[i]).clearAllSelected();
		}
	}
	
	/**
	 * Unlike clearAllSelected, this reaches every content view, open or closed.
	 */
	public void clearAllSelectedItems(){
		for (FEImageView iv : this.mContentViews) {
			iv.clearAllSelectedItems();
		}
	}

	@Override
	public void doClear() {
		for (FEImageView iv : this.mContentViews) {
			iv.doClear();
		}
	}

	@Override
	public void doPause() {
		// Only open drawers are paused here; closed ones were already paused by onDrawerClose.
		int[] indexs = mExpandableView.getOpenedDrawers();
		if (indexs == null) return;
		for (int i=0; i < indexs.length; i++) {
			this.mContentViews.get(indexs[i]).doPause();
		}
	}
	
	@Override
	public void doPauseOnlyData() {

	}

	@Override
	public void doResume() {
		int[] indexs = mExpandableView.getOpenedDrawers();
		if (indexs == null) return;
		for (int i=0; i < indexs.length; i++) {
			this.mContentViews.get(indexs[i]).doResume();
		}
	}
	
	@Override
	public void doResumeOnlyData() {

	}

	@Override
	public List<String> getAllItemsPath() {
		// Paths are concatenated in drawer order; a view returning null or an empty list adds
		// nothing.
		List<String> paths = new ArrayList<String>();
		List<String> tmps = null;
		for (FEImageView iv : this.mContentViews) {
			tmps = iv.getAllItemsPath();
			if (tmps != null && tmps.size() > 0) {
				paths.addAll(tmps);
			}
		}
		return paths;
	}

	@Override
	public String getSelectedItemPath() {
		return null;
	}

	@Override
	public List<Object> getSelectedItems() {
		List<Object> selectedItems = new ArrayList<Object>();
		for (FEImageView iv : this.mContentViews) {
			if (iv.getSelectedItems() == null) continue;
			selectedItems.addAll(iv.getSelectedItems());
		}
		return selectedItems;
	}

	@Override
	public List<String> getSelectedItemsPath() {
		List<String> paths = new ArrayList<String>();
		List<String> tmps = null;
		for (FEImageView iv : this.mContentViews) {
			tmps = iv.getSelectedItemsPath();
			if (tmps != null && tmps.size() > 0) {
				paths.addAll(tmps);
			}
		}
		return paths;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void onDrawerClose(int index) {
		View v = mHandleViews.get(index);
		// The state icon is looked up once and then kept in the handle's tag, so later opens and
		// closes skip findViewById.
		ImageView tv_state = (ImageView)v.getTag();
		if(tv_state == null){
			tv_state = (ImageView) mHandleViews.get(index).findViewById(R.id.state_image);
			v.setTag(tv_state);
		}
		tv_state.setImageResource(R.drawable.drawer_close);
		// Pausing here pairs with the resume in onDrawerOpen, so only open drawers keep their
		// content running.
		mContentViews.get(index).doPause();
		if(mDrawerCloseListener != null)
			mDrawerCloseListener.onDrawerClose(index);
	}

	@Override
	public void onDrawerOpen(int index) {		
		// Blocks all drawers until the content view reports through mHandler that loading is done.
		setEnabled(false);		
		View v = mHandleViews.get(index);
		ImageView tv_state = (ImageView)v.getTag();
		if(tv_state == null){
			tv_state = (ImageView) mHandleViews.get(index).findViewById(R.id.state_image);
			v.setTag(tv_state);
		}
		tv_state.setImageResource(R.drawable.drawer_open);
		mContentViews.get(index).doResume();
		
		TextView tv = (TextView) mHandleViews.get(index).findViewById(R.id.tv_handle);
		// The handle title gains the image count, e.g. folder "Camera" holding 12 images shows
		// "Camera (12)".
		tv.setText(mViewTitle.get(index) + " (" + mContentViews.get(index).getImageCount() + ")");
		if(mDrawerOpenListener != null)
			mDrawerOpenListener.onDrawerOpen(index);
	}

	public void refresh(){
		int[] indexs = mExpandableView.getOpenedDrawers();
		if (indexs == null) return;
		for (int i=0; i < indexs.length; i++) {
			mContentViews.get(indexs[i]).refresh();
		}
	}

	public void refreshNow(){
		int[] indexs = mExpandableView.getOpenedDrawers();
		if (indexs == null) return;
		for (int i=0; i < indexs.length; i++) {
			mContentViews.get(indexs[i]).refreshNow();
		}
	}
	
	public void setContentViewEnable(boolean enable){
		for (FEImageView iv : this.mContentViews) {
			iv.setEnabled(enable);
			iv.setClickable(enable);
		}
	}
	
	public void setDrawerCloseListener(XLExpandableView.OnDrawerCloseListener l){
		mDrawerCloseListener = l;
	}
	
	public void setDrawerOpenListener(XLExpandableView.OnDrawerOpenListener l){
		mDrawerOpenListener = l;
	}
	
	@Override
	public void setEnabled(boolean enable) {
		// The drawers follow the view's own enabled state, so the lock set in onDrawerOpen covers
		// them as well.
		mExpandableView.setAllDrawerEnabled(enable);
		super.setEnabled(enable);
	}
	
	public void setGridMaskDrawer(GridMaskDrawer maskDrawer) {
		for (FEImageView iv : this.mContentViews) {
			iv.setGridMaskDrawer(maskDrawer);
		}
	}
	
	public void setMultiSelected(boolean isMultiSelected) {
		for (FEImageView iv : this.mContentViews) {
			iv.setMultiSelected(isMultiSelected);
		}
	}
	
	@Override
	public void setOnItemLongClickListener(OnFeLongClickListener listener) {
		if(mContentViews.isEmpty())return;
		for (FEImageView iv : this.mContentViews) {
			iv.setOnItemLongClickListener(listener);
		}
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		for (FEImageView iv : this.mContentViews) {
			iv.setOnItemSelectedListener(listener);
		}
	}

	@Override
	public void setOnItemUnSelectedListener(OnItemUnSelectedListener listener) {
		for (FEImageView iv : this.mContentViews) {
			iv.setOnItemUnSelectedListener(listener);
		}
	}

	@Override
	public void setSelected(int position, Object selectedData) {
		
	}

	@Override
	public void unSetSelected(Object selectedData) {
		for (FEImageView iv : this.mContentViews) {
			iv.unSetSelected(selectedData);
		}
	}

	public void updateHandleView() {
		IImageList list = ImageManager.makeImageList(mContext.getContentResolver(),ImageManager.DataLocation.EXTERNAL,1,2,null);
		// Counts are re-queried through the content resolver, keyed by bucket id, so titles
		// reflect images added or removed since initUI.
		HashMap<String,Integer> allImageFolderNames = list.getBucketIdCount();
		list.close();
		int hvCnt = mHandleViews.size();
		// Loops over the handle count and indexes the other two lists with it, relying on all
		// three having the same length.
		for (int i = 0; i < hvCnt; i++) {
			Integer cntIns = null;
			cntIns = allImageFolderNames.get(mContentViews.get(i).getBucketId());
	        int cnt = 0;
			if(cntIns != null){
				cnt = cntIns.intValue();
			}
			// A bucket that is gone or empty has its drawer and handle disabled and its content
			// view's selection and data cleared; its title then reads e.g. "Camera (0)".
			if(cntIns == null || cnt==0){	
				mExpandableView.disableDrawerByIndex(i);
				mHandleViews.get(i).setEnabled(false);
				final FEImageView pv = mContentViews.get(i);
				pv.clearAllSelected();
				pv.doClear();
			}
			TextView tv = (TextView) mHandleViews.get(i).findViewById(R.id.tv_handle);
			tv.setText(mViewTitle.get(i) + " (" + cnt + ")");
		}
	}
	
}
