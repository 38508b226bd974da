/*
 * Shows a four-column photo grid built on FEAllImageView, optionally with a camera button as its
 * first cell. At construction, initData gathers the image buckets from the MediaStore and hands
 * them to setBucketId with a filter that accepts a bucket whose first image path contains
 * "/dcim/", and initUI builds the grid. start attaches the scroll listener and adapter. The
 * adapter maps grid positions to mAllImages, shifting by one when the camera cell is shown, and
 * loads thumbnails through the shared LRU cacher, skipping loads while the grid scrolls. A capture
 * started from the camera cell is reported through onCaptureResult and getCaptureFiles, and
 * doClear drops the grid, adapter and cacher.
 */
package com.cyvolio.fastpass.fe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvolio.fastpass.FastBoatApplication;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.SelectFileActivity;
import com.cyvolio.fastpass.gallery.IImage;
import com.cyvolio.fastpass.gallery.IImageList;
import com.cyvolio.fastpass.gallery.ImageManager;
import com.cyvolio.fastpass.utils.GlobalImageLRUCacher;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class FEPicFallsView extends FEAllImageView implements SelectFileActivity.ICaptureSend,
        AbsListView.OnScrollListener {
    /**
     * Width and height requested from the thumbnail cacher for every grid image.
     */
    private static final int IMAGE_WIDTH = 140;
    private static final int IMAGE_HEIGHT = 140;
    /**
     * When the image count is above this, start shows a one-time loading tip.
     */
    private static final int MAX_LOADING_IMAGE = 50;
    /**
     * The only message the handler acts on; it triggers an adapter refresh.
     */
    private static final int MSG_UPDATE_THUMB = 2626;

    public static final String TAG = "FEPicFallsView";

    // 是否在首位显示拍照按钮
    private boolean showCaptureAtFirst;
    /**
     * Holds the non-null bucket ids read in initData.
     */
    private ArrayList<String> buckets;
    /**
     * Cleared after the first tip, so the tip appears at most once for each view instance.
     */
    private boolean mshowTipAtFirst = true;

    /** 画遮罩层的接口 */
    private GridMaskDrawer mMaskDrawer = null;
    /** 长按事件 **/
    private OnFeLongClickListener mItemLongClickListener = null;
    // 拍照后的图片
    List<String> captureList;

    /** Image filters **/
    private final static String[] acceptWords = { "/dcim/" };

    private Handler mHandler;
    protected GridView mGridView;
    protected ImageAdapter mAdapter;
    // 拍照后保存到本地的路径
    private String mCaptureSavedPath = null;
    // used by ImageAdapter of private variables and classes
    private boolean misViewBusy = false;
    // The global thumbnail image loader
    private GlobalImageLRUCacher mGlobalCacher = FastBoatApplication.mApplication
            .getImageCacher();

    public FEPicFallsView(Context context, boolean showCapture) {
        this(context, null, showCapture);
    }

    public FEPicFallsView(Context context, AttributeSet attrs, boolean showCapture) {
        this(context, attrs, 0, showCapture);
    }

    /**
     * The capture flag also goes to the superclass. initData runs first and creates the adapter,
     * except when no image list could be made, in which case mAdapter stays null.
     */
    public FEPicFallsView(Context context, AttributeSet attrs, int defStyle, boolean showCapture) {
        super(context, attrs, defStyle, showCapture);
        showCaptureAtFirst = showCapture;
        initData();
        initUI();
    }

    /**
     * After this runs, the grid, adapter and cacher are null, so the view must not be started or
     * refreshed again.
     */
    private void clearOnExit() {
        UtilAndroid.log("scrollback", "clearonexit");
        mHandler.removeMessages(MSG_UPDATE_THUMB);
        mGridView.setOnScrollListener(null);
        mGridView = null;
        mAdapter = null;
        mGlobalCacher = null;
        release();
    }

    /**
     * A GridMaskDrawer gets the first chance; if it reports that it drew, the default is skipped.
     * The default applies only in multi-select mode, setting a mask when the object is among the
     * selected values and removing it otherwise.
     */
    private void drawMask(ViewGroup convertView, int position, Object object) {

        boolean drawed = false;
        if (mMaskDrawer != null) {
            drawed = mMaskDrawer.onMaskDraw(convertView, position, object);
        }

        if (!drawed && mMultiSelected) {
            if (mSelectedItems.containsValue(object)) {
                MaskManager.setMask(mContext, convertView, 1010);
            } else {
                MaskManager.removeMask(convertView);
            }
        }
    }

    private void initData() {
        IImageList list = null;
        list = ImageManager.makeImageList(mContext.getContentResolver(),
                ImageManager.DataLocation.EXTERNAL, 1,
                2, null);
        // With no image list, neither the buckets nor the adapter are set up.
        if (list == null) {
            return;
        }
        HashMap<String, String> bucketList = list.getBucketIds();
        // The list is closed once its bucket ids have been read.
        list.close();

        buckets = new ArrayList<String>();
        Iterator<Entry<String, String>> iterator = bucketList.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            // Null keys are skipped, so only usable bucket ids reach setBucketId.
            if (key != null) {
                buckets.add(key);
            }
        }

        setBucketId(buckets, new FEImageFilter() {
            @Override
            public boolean accept(IImageList images) {
                boolean ret = false;
                if (images == null || images.isEmpty()) {
                    return ret;
                }

                // Only the bucket's first image is checked. A slash is added so a path that ends
                // in a folder still matches; for example "/sdcard/DCIM" becomes "/sdcard/dcim/"
                // after lowercasing, which contains "/dcim/".
                IImage image = images.getImageAt(0);
                String tmp = image.getDataPath();
                if (!tmp.endsWith("/")) {
                    tmp += "/";
                }

                for (String word : acceptWords) {
                    // Lowercasing the path makes the match case-insensitive, since every accept
                    // word is already lowercase.
                    if (tmp.toLowerCase().contains(word)) {
                        ret = true;
                        break;
                    }
                }
                return ret;
            }
        });
        mAdapter = new ImageAdapter(mContext);
    }

    private void initUI() {
        setPadding(10, 0, 10, 20);
        mHandler = new FEPicFallViewHandler();
        mGridView = new GridView(mContext);
        // Four columns stretched to fill the width; the grid is the view's only added child.
        mGridView.setNumColumns(4);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        mGridView.setDrawSelectorOnTop(false);
        mGridView.setSelector(R.drawable.pic_grid_selector);

        addView(mGridView);
        setInclusion(1);
    }

    private void onCaptureClick() {
        // The returned path is kept so onCaptureResult can check for the saved file once the
        // camera activity returns.
        mCaptureSavedPath = UtilUI.callCamera((Activity) mContext, null, 11);
    }

    public void addCaptureFile(File file) {
        // A new list is made on each call, so only the latest capture is reported.
        captureList = new ArrayList<String>();
        captureList.add(file.getPath());
    }

    /** 清空全部选择取消的图片 **/
    @Override
    public void clearAllSelected() {
        mSelectedItems.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /** 清除选择过的图片 **/
    public void clearAllSelectedItems() {
        // Unlike clearAllSelected, visible cells are not redrawn.
        mSelectedItems.clear();
    }

    @Override
    public void doClear() {
        clearOnExit();
    }

    @Override
    public void doPause() {
        UtilAndroid.log("scrollback", "dopause");
        super.doPause();
    }

    @Override
    public void doResume() {
        UtilAndroid.log("scrollback", "doresume");
        super.doResume();
    }

    @Override
    public List<String> getCaptureFiles() {
        // Null until a capture has been saved, and again after one that was cancelled or failed.
        return captureList;
    }

    public int getImageCount() {
        // Counts images only; the camera cell is not included.
        return mAllImages != null ? mAllImages.getCount() : 0;
    }
    public Bitmap getThumb(String path, Object key,
            GlobalImageLRUCacher.DecodeBitmapCallBack callback) {
        // getView passes the image path as both the path and the key. That matches the tag it sets
        // on the ImageView, which the adapter's callback looks up.
        return mGlobalCacher.getBitmap(path, IMAGE_WIDTH, IMAGE_HEIGHT, key, callback);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onCaptureResult(int resultCode, Intent data) {
        // An earlier capture is not reported again for a cancelled or failed one.
        captureList = null;
        if (resultCode == Activity.RESULT_OK && mCaptureSavedPath != null) {
            // mCaptureSavedPath is set by onCaptureClick, and is null when no path was returned.
            File file = new File(mCaptureSavedPath);
            // A missing file gets a toast naming only the part after the last slash, so
            // "/sdcard/DCIM/IMG_1.jpg" shows "IMG_1.jpg".
            if (!file.exists() || !file.isFile()) {
                // 拍照文件保存失败
                String name = mCaptureSavedPath;
                int num = mCaptureSavedPath.lastIndexOf("/");
                if (num != -1) {
                    name = mCaptureSavedPath.substring(num + 1);
                }
                UtilUI.showToast(mContext, mContext.getString(R.string.toast_save_photo_fail, name),
                        1);
                return;
            }

            UtilAndroid.deleteSameFileOfTakeCamera(mContext, mCaptureSavedPath, file.length());

            // Reached only for a result of RESULT_OK whose file exists and is a regular file.
            addCaptureFile(file);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // With the camera cell shown, grid position 3 maps to image 2. Position 0 is the camera
        // and is excluded by the check below, so index -1 is never read.
        int newPosition = showCaptureAtFirst ? position - 1 : position;
        if ((!showCaptureAtFirst || position != 0) && mAllImages != null
                && mAllImages.getCount() > newPosition && mItemLongClickListener != null) {
            String dataPath = mAllImages.getImageAt(newPosition).getDataPath();
            mItemLongClickListener.onFeLongClick(dataPath, null);
        }
        // Always reports the long press as handled.
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View convertView, int position, long id,
            Object object) {
        // The camera cell opens the camera on both select and unselect, because each click toggles
        // it in the base class.
        if (showCaptureAtFirst && position == 0) {
            onCaptureClick();
        } else {
            // The mask is set on the clicked cell at once, then the base class records the
            // selection, and a full refresh redraws the cell backgrounds.
            ViewGroup group = (ViewGroup) convertView.findViewById(R.id.mask_view);
            MaskManager.setMask(mContext, group, 1010);
        	super.onItemSelected(parent, convertView, position, id, object);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onItemUnSelected(AdapterView<?> parent, View convertView, int position,
            long id, Object object) {
        if (showCaptureAtFirst && position == 0) {
            onCaptureClick();
        } else {
            ViewGroup group = (ViewGroup) convertView.findViewById(R.id.mask_view);
            MaskManager.removeMask(group);
        	super.onItemUnSelected(parent, convertView, position, id, object);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Thumbnails are held back while a finger drags or a fling runs. Returning to idle redraws
        // so the skipped cells now load.
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            misViewBusy = true;
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            misViewBusy = false;
            mAdapter.notifyDataSetChanged();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            misViewBusy = true;
            break;
        }
    }

    public void refresh() {
        UtilAndroid.log("FEPicFallsView", "refresh");
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The grid is enabled or disabled along with this container.
        mGridView.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * 设置画遮罩层的接口
     * 
     * @param gridMaskDrawer
     */
    public void setGridMaskDrawer(GridMaskDrawer gridMaskDrawer) {
        mMaskDrawer = gridMaskDrawer;
    }
 
    @Override
    public void setOnItemLongClickListener(OnFeLongClickListener onLongClickListener) {
        mItemLongClickListener = onLongClickListener;
    }

    /** 对单选情况的设置 **/
    @Override
    public void setSelected(int id, Object object) {
        // Records the entry without redrawing the grid.
        mSelectedItems.put(id, object);
    }

    @Override
    public void start() {
        mGridView.setOnScrollListener(this);
        // Attached only once; later calls re-register the scroll listener, which clearOnExit
        // removes.
        if (mGridView.getAdapter() == null) {
            mGridView.setAdapter(mAdapter);
        }
        // The tip shows once, and only when there are more than MAX_LOADING_IMAGE images, such as
        // 51.
        if (mAllImages != null && mAllImages.getCount() > MAX_LOADING_IMAGE && mshowTipAtFirst) {
            Toast.makeText(mContext, R.string.load_image_tip, Toast.LENGTH_SHORT).show();
            mshowTipAtFirst = false;
        }
    }

    /** 对多选情况的设置 **/
    @Override
    public void unSetSelected(Object object) {
        // Every entry whose value equals the object is removed through the iterator, so several
        // positions can be cleared in one pass.
        Iterator<Entry<Integer, Object>> iterator = mSelectedItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, Object> entry = iterator.next();
            if (entry.getValue().equals(object)) {
                iterator.remove();
            }
        }
    }

    /**
     * Refreshes the adapter on MSG_UPDATE_THUMB; clearOnExit removes any pending ones first, and
     * the null check covers a cleared adapter.
     */
    private class FEPicFallViewHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_THUMB:
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    class ImageAdapter extends BaseAdapter implements GlobalImageLRUCacher.DecodeBitmapCallBack {
        private LayoutInflater mInflater;

        public ImageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public void callback(Bitmap bm, Object tag) {
            // Null bitmaps are ignored. If the cell has been recycled for another path, no view
            // holds the old tag, so the bitmap is not drawn into the wrong cell.
            if (bm != null) {
                ImageView imageView = (ImageView) findViewWithTag(tag);
                if (imageView != null) {
                    imageView.setImageBitmap(bm);
                }
            }
        }

        @Override
        public int getCount() {
            int total = mAllImages == null ? 0 : mAllImages.getCount();
            // Adds one cell for the camera button when it is shown.
            return showCaptureAtFirst ? total + 1 : total;
        }

        @Override
        public Object getItem(int position) {
            return (null == mAllImages) ? null : mAllImages.getImageAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.base_gridview_item, null);
                holder = new ViewHolder();
                holder.mGridLayout = (RelativeLayout) convertView.findViewById(R.id.base_gridview_ly);
                holder.mImageView = (ImageView) convertView.findViewById(R.id.iv_image);
                holder.mMaskView = (FrameLayout) convertView.findViewById(R.id.mask_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int newPosition = position;
            if (showCaptureAtFirst) {
                newPosition = newPosition - 1;
            }

            // The camera cell resets the image, hides the mask and clears the background, because
            // a recycled view may have held an image cell.
            if (showCaptureAtFirst && position == 0) {
                holder.mImageView.setBackgroundDrawable(null);
                holder.mImageView.setImageResource(R.drawable.photos_capture_selector);
                holder.mMaskView.setVisibility(View.GONE);
                holder.mGridLayout.setBackgroundResource(android.R.color.transparent);
            } else {
                if (mAllImages != null) {
                    IImage item = mAllImages.getImageAt(newPosition);
                    // Selection is tested by value, so the background matches mSelectedItems
                    // whatever position the item was stored under.
                    if (mSelectedItems.containsValue(item)) {
                        holder.mGridLayout.setBackgroundResource(R.drawable.pic_grid_s);
                    } else {
                        holder.mGridLayout.setBackgroundResource(R.drawable.pic_grid_uns);
                    }

                    ImageView mImageView = holder.mImageView;
                    // The placeholder background shows behind the cell until a thumbnail is drawn.
                    mImageView.setBackgroundResource(R.drawable.icon_img);
                    if (item != null) {
                        String url = item.getDataPath();
                        // Tags the view with its path so the cacher's callback can find it later.
                        mImageView.setTag(url);

                        // If the view is busy, don't load the bitmap, draw
                        // background instead
                        if (!misViewBusy) {
                            // The cacher's immediate result is set now, and the callback may set a
                            // bitmap later.
                            Bitmap thumb = getThumb(url, url, this);
                            mImageView.setImageBitmap(thumb);
                        } else {
                            // While scrolling, the image is cleared so a recycled cell does not
                            // keep a previous thumbnail.
                            mImageView.setImageDrawable(null);
                        }
                    }

                    // The unshifted grid position goes to the mask drawer together with the image
                    // item.
                    drawMask(holder.mMaskView, position, item);
                }
            }

            return convertView;
        }

        class ViewHolder {
            RelativeLayout mGridLayout;
            ImageView mImageView;
            FrameLayout mMaskView;
        }
    }
}
