/*
 * Shows the file list returned for list type 2 as a grid of thumbnails: a tap opens the file in
 * normal mode and toggles its selection in edit or send mode. onCreateView reads the arguments,
 * inflates the layout and wires the grid, adapter and handler. Each onResume then starts a
 * FileListGetter that reports back to LFGridHandler with what-code 9001, and the list it carries
 * becomes both mDisplayList and the adapter data. The adapter draws each cell from that list and
 * the activity's mode, and skips thumbnail loading while scrolling sets misViewBusy. Bitmaps
 * delivered later come in through callback and are matched to cells by their file path tag.
 */
package com.cyvolio.fastpass.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.utils.GlobalImageLRUCacher;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilWalkBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Depends on inherited state and helpers (mContentType, mDisplayList, mAdapter, the tem_ strings,
 * viewFile, updateSelectedByItem, refreshEditBarNum, getThumb) and receives the grid's scroll
 * events because initView registers it as the scroll listener.
 */
public class LocalFileGridFragment extends LocalFileChildBase implements AdapterView.OnItemClickListener
{
    private GridView mGridView;
    private View mMainView;
    private Handler mGridHandler;
    /**
     * True while the grid is touched or flung. getView reads it to skip thumbnail requests, and a
     * return to idle clears it.
     */
    private boolean misViewBusy = false;

    private void getFileList()
    {
        // Always requests list type 2, whatever mContentType holds. 9001 is the what-code
        // LFGridHandler switches on, so the two must stay in step.
        FileListGetter getter = new FileListGetter(2, mGridHandler, 9001, 0);
        getter.start();
    }

    /**
     * Reads the category stored by newInstance and falls back to 1 when the key is missing. With
     * no arguments at all, mContentType keeps its inherited value.
     */
    private void initParam()
    {
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            mContentType = bundle.getInt("cattype", 1);
        }
        UtilAndroid.log("LocalFileChileBase", "++initparam++,mContentType:" + mContentType);
    }

    /**
     * Must run after mMainView is inflated. It also creates mGridHandler, which has to exist
     * before onResume calls getFileList and hands that handler to the loader.
     */
    private void initView()
    {
        mDisplayList = new ArrayList<LFFileItem>();
        mGridHandler = new LFGridHandler();
        mGridView = (GridView)mMainView.findViewById(R.id.lf_grid_view);
        mAdapter = new LocalFileGridAdapter(getActivity());
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(this);

        tem_delete_num = getActivity().getString(R.string.lf_btn_delete_num);
        tem_upload_num = getActivity().getString(R.string.lf_btn_upload_num);
        tem_send_num = getActivity().getString(R.string.lf_btn_send_num);

        // The progress indicator stays up until the handler gets its first 9001 message.
        showProgress();
    }

    /**
     * Stores the category under key cattype, which initParam reads back when the view is created.
     */
    public static LocalFileChildBase newInstance(int type)
    {
        LocalFileChildBase child = new LocalFileGridFragment();
        Bundle args = new Bundle();
        args.putInt("cattype", type);
        child.setArguments(args);
        return child;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        initParam();
        mMainView = inflater.inflate(R.layout.localfile_grid_view, container, false);
        initView();
        return mMainView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes loader results still queued so they are not applied after the view is gone;
        // anything posted later is still filtered by the isAdded check.
        mGridHandler.removeMessages(9001);
        mGridHandler = null;
        mGridView.setOnScrollListener(null);
        mAdapter = null;
        mGridView.setAdapter(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes the adapter list directly, the same index getItem and getItemId
        // use.
        LFFileItem item = (LFFileItem)mAdapter.getItem(position);
        if (!mLFActivity.isEditMode() && !mLFActivity.isSendMode())
        {
            viewFile(item);
        }
        else
        {
            // In edit or send mode a tap flips the item's choice, syncs the inherited selection,
            // updates the edit bar count and redraws so the mask shows the new state.
            item.isChoose = !item.isChoose;
            updateSelectedByItem(item);
            refreshEditBarNum();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Starts a new load on every resume, so the grid is refetched each time the fragment comes
        // back to the foreground.
        getFileList();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        switch (scrollState)
        {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                misViewBusy = false;
                // Rebinding on idle makes getView run again with misViewBusy false, so the visible
                // cells now request their thumbnails.
                mAdapter.notifyDataSetChanged();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                misViewBusy = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                misViewBusy = true;
                break;
            default:
                break;
        }
    }

    @Override
    protected void setPicSize()
    {
        // Fixed thumbnail size written into the inherited mPicWidth and mPicHeight fields.
        mPicWidth = 170;
        mPicHeight = 140;
    }

    class LFGridHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Results that arrive once the fragment is no longer added are dropped.
            if (isAdded())
            {
                switch (msg.what)
                {
                    case 9001:
                        // The spinner is hidden even when obj is not a list; in that case the
                        // current data is kept.
                        unShowProgress();
                        if (msg.obj instanceof List<?>)
                        {
                            // The adapter holds the same list object as mDisplayList, so choice
                            // flags toggled through one are seen by the other.
                            mDisplayList = (List<LFFileItem>)msg.obj;
                            mAdapter.setData(mDisplayList);
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Binds LFFileItem entries to grid cells through a view holder and receives decoded thumbnails
     * through the DecodeBitmapCallBack interface.
     */
    public class LocalFileGridAdapter extends LFAdapter implements GlobalImageLRUCacher.DecodeBitmapCallBack
    {
        private List<LFFileItem> mList;
        private final LayoutInflater mInflater;

        public LocalFileGridAdapter(Context cxt)
        {
            super();
            mInflater = (LayoutInflater)cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // Reports zero cells until setData has run, so the grid stays empty before the first
            // load.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mList == null ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            final LFFileItem item = mList.get(position);

            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.localfile_grid_item, parent, false);

                holder = new ViewHolder();
                holder.thumbLy = convertView.findViewById(R.id.lf_griditem_ly);
                holder.thumb = (ImageView)convertView.findViewById(R.id.lf_griditem_img);
                holder.maskLy = convertView.findViewById(R.id.lf_griditem_mask_ly);
                holder.maskImg = (ImageView)convertView.findViewById(R.id.lf_griditem_mask_img);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            // resId 0 clears the mask image, so only chosen items in edit or send mode show the
            // check drawable.
            int resId = 0;
            if (mLFActivity.isEditMode() || mLFActivity.isSendMode())
            {
                holder.maskImg.setVisibility(View.VISIBLE);
                if (item.isChoose)
                {
                    resId = R.drawable.grid_check;
                    holder.thumbLy.setSelected(true);
                }
                else
                {
                    holder.thumbLy.setSelected(false);
                }
            }
            else
            {
                // Recycled cells may keep selected state or a visible mask from an earlier mode,
                // so both are reset explicitly.
                holder.thumbLy.setSelected(false);
                holder.maskImg.setVisibility(View.INVISIBLE);
            }
            holder.maskImg.setImageResource(resId);

            // The file-type icon is set as the background, so it still shows when no thumbnail
            // bitmap is set on top.
            holder.thumb.setBackgroundResource(UtilWalkBox.getFileIcon(item.name));
            // The path tag lets callback find this cell later. Recycled cells are retagged here,
            // so a late bitmap only lands on a cell that still shows that file.
            holder.thumb.setTag(item.path);

            // Thumbnails are only loaded while the grid is not scrolling
            if (!misViewBusy)
            {
                // Whatever getThumb returns now is shown at once, and the adapter is passed along
                // as the callback for a bitmap that arrives later.
                Bitmap bmp = getThumb(item.path, item.path, this);
                holder.thumb.setImageBitmap(bmp);
            }
            else
            {
                // Clears any thumbnail a recycled cell still shows from another file.
                holder.thumb.setImageDrawable(null);
            }

            return convertView;
        }

        @Override
        public void callback(Bitmap bitmap, Object tag)
        {
            if (bitmap != null)
            {
                // Looks for a view in the fragment whose tag equals the path. A null result means
                // no cell currently shows that file, and the bitmap is discarded.
                ImageView iv = (ImageView)mMainView.findViewWithTag(tag);
                if (iv != null)
                {
                    iv.setImageBitmap(bitmap);
                }
            }
        }

        @Override
        public void setData(List list)
        {
            // Keeps the reference as given; getCount, getItem and getView read it directly.
            mList = list;
        }

        class ViewHolder
        {
            public View thumbLy;
            public ImageView thumb;
            public View maskLy;
            public ImageView maskImg;
        }

    }
}
