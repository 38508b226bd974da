/*
 * Shows local files of one category as a list of rows with name, formatted size, icon and
 * thumbnail, and a check mark in edit or send mode. The category comes from the cattype argument
 * and is mapped in getFileList to the list type passed to FileListGetter. The loader reports to
 * LFListHandler with what-code 9001, and that list becomes mDisplayList and the adapter data. Rows
 * request thumbnails only while the list is idle, and bitmaps delivered later are routed by
 * callback to the row whose thumbnail is tagged with the same path.
 */
package com.cyvolio.fastpass.fragment;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.utils.GlobalImageLRUCacher;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilWalkBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the same inherited state and helpers as the grid fragment. The list registers this fragment
 * for clicks and for scroll state changes.
 */
public class LocalFileListFragment extends LocalFileChildBase implements AdapterView.OnItemClickListener
{
    private ListView mListView;
    private View mMainView;
    private Handler mListHandler;
    /**
     * Set during touch scroll and fling and cleared on idle; getView checks it before asking for a
     * thumbnail.
     */
    private boolean misViewBusy = false;

    private void getFileList()
    {
        // Maps the content category to the loader's list type
        int content = -1;
        // Maps category 1 to 1, 2 to 3, 3 to 4 and 4 to 2. Any other category leaves content at
        // -1, which is passed on unchanged. For example, newInstance(2) makes the loader request
        // type 3.
        switch (mContentType)
        {
            case 1:
                content = 1;
                break;
            case 2:
                content = 3;
                break;
            case 3:
                content = 4;
                break;
            case 4:
                content = 2;
                break;
        }

        // 9001 is the what-code LFListHandler switches on, so the two must change together.
        FileListGetter getter = new FileListGetter(content, mListHandler, 9001, 0);
        getter.start();
    }

    /**
     * Falls back to category 1 when the key is missing. With no arguments at all, mContentType
     * keeps its inherited value.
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
     * Runs after mMainView is inflated and creates mListHandler, which must exist before onResume
     * hands it to the loader.
     */
    private void initView()
    {
        tem_delete_num = getActivity().getString(R.string.lf_btn_delete_num);
        tem_upload_num = getActivity().getString(R.string.lf_btn_upload_num);
        tem_send_num = getActivity().getString(R.string.lf_btn_send_num);

        mAdapter = new LocalFileListAdapter(getActivity());
        mListView = (ListView)mMainView.findViewById(R.id.lf_list_view);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        // The progress indicator stays until the first 9001 message reaches the handler.
        showProgress();
        mDisplayList = new ArrayList<LFFileItem>();
        mListHandler = new LFListHandler();
    }

    /**
     * Stores the category under the cattype key that initParam reads back.
     */
    public static LocalFileChildBase newInstance(int type)
    {
        LocalFileChildBase child = new LocalFileListFragment();
        Bundle args = new Bundle();
        args.putInt("cattype", type);
        child.setArguments(args);
        return child;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        initParam();
        mMainView = inflater.inflate(R.layout.localfile_list_view, container, false);
        initView();
        return mMainView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes queued loader results; messages posted after this are still filtered by the
        // isAdded check in the handler.
        mListHandler.removeMessages(9001);
        mListHandler = null;
        mListView.setOnScrollListener(null);
        mAdapter = null;
        mListView.setAdapter(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Position indexes the adapter list directly, matching getItem and getItemId.
        LFFileItem item = (LFFileItem)mAdapter.getItem(position);
        if (!mLFActivity.isEditMode() && !mLFActivity.isSendMode())
        {
            viewFile(item);
        }
        else
        {
            // In edit or send mode a tap flips the choice, syncs the inherited selection,
            // refreshes the count and redraws so the check icon changes.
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
        // Starts a fresh load every time the fragment resumes.
        getFileList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the current category under the same key the arguments use. initParam itself reads
        // only getArguments.
        outState.putInt("cattype", mContentType);
        UtilAndroid.log("LocalFileChileBase", "saveinstance,type:" + mContentType);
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
                // Rebinding after scrolling stops lets getView run with misViewBusy false, so
                // visible rows now request thumbnails.
                mAdapter.notifyDataSetChanged();
                UtilAndroid.log("LocalFileChileBase", "onScrollStateChanged,notifychagne");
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
        // Same fixed thumbnail size as the grid fragment, written into the inherited fields.
        mPicWidth = 170;
        mPicHeight = 140;
    }

    class LFListHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Drops results that arrive once the fragment is no longer added.
            if (isAdded())
            {
                switch (msg.what)
                {
                    case 9001:
                        // The spinner is hidden even when obj is not a list; the existing data
                        // then stays in place.
                        unShowProgress();
                        if (msg.obj instanceof List<?>)
                        {
                            // mDisplayList and the adapter share one list object, so choice flags
                            // toggled through either are visible to both.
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
     * Binds LFFileItem entries to list rows through a view holder and receives decoded thumbnails
     * as a DecodeBitmapCallBack.
     */
    public class LocalFileListAdapter extends LFAdapter implements GlobalImageLRUCacher.DecodeBitmapCallBack
    {
        private List<LFFileItem> mList;
        private final LayoutInflater mInflater;

        public LocalFileListAdapter(Context cxt)
        {
            super();
            mInflater = (LayoutInflater)cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // Zero rows until setData runs, so the list is empty before the first load.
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
            LFFileItem item = mList.get(position);
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.localfile_list_item, parent, false);
                holder = new ViewHolder();
                holder.check = (ImageView)convertView.findViewById(R.id.lf_list_check);
                holder.fileName = (TextView)convertView.findViewById(R.id.lf_list_filename);
                holder.fileSize = (TextView)convertView.findViewById(R.id.lf_list_filesize);
                holder.fileThumb = (ImageView)convertView.findViewById(R.id.lf_list_thumb);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            // In edit or send mode the check icon shows the item's current choice.
            if (mLFActivity.isEditMode() || mLFActivity.isSendMode())
            {
                holder.check.setVisibility(View.VISIBLE);
                int resId = item.isChoose
                        ? R.drawable.list_check_s
                        : R.drawable.list_check_uns;
                holder.check.setImageResource(resId);
            }
            else
            {
                // Resets the icon as well as hiding it, so a recycled row does not carry a
                // selected check into a later mode change.
                holder.check.setImageResource(R.drawable.list_check_uns);
                holder.check.setVisibility(View.GONE);
            }

            holder.fileName.setText(item.name);

            // The size is formatted by Util.convertFileSize before display.
            holder.fileSize.setText(Util.convertFileSize(item.size, 2));

            int resId = UtilWalkBox.getFileIcon(item.name);
            // The type icon sits in the background, so it stays visible whenever no thumbnail
            // bitmap is set.
            holder.fileThumb.setBackgroundResource(resId);
            // The path tag is how callback finds this row. Because recycled rows are retagged
            // here, a late bitmap never lands on a row that now shows another file.
            holder.fileThumb.setTag(item.path);

            // Thumbnails are only loaded while the list is not scrolling
            if (!misViewBusy)
            {
                // Shows whatever getThumb returns now and passes the adapter along for a bitmap
                // delivered later.
                Bitmap bmp = getThumb(item.path, item.path, this);
                holder.fileThumb.setImageBitmap(bmp);
            }
            else
            {
                // Clears a thumbnail left on a recycled row while scrolling.
                holder.fileThumb.setImageDrawable(null);
            }

            return convertView;
        }

        @Override
        public void callback(Bitmap bitmap, Object tag)
        {
            if (bitmap != null)
            {
                // Searches the fragment view for a view whose tag equals the path. A null result
                // means that file is no longer on screen, and the bitmap is dropped.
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
            // Keeps the reference as given; the other adapter methods read it directly.
            mList = list;
        }

        class ViewHolder
        {
            ImageView check;
            ImageView fileThumb;
            TextView fileName;
            TextView fileSize;
        }
    }
}
