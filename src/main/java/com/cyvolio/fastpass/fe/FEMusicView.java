/*
 * Shows the device's audio files from the MediaStore as a multi-select list and tracks the chosen
 * files in a map keyed by list position. doResume reloads the files through getMusics, moves
 * earlier selections to their new positions, and then attaches or refreshes the inner adapter. The
 * adapter reads mMusicFiles and mSelectedItems directly to draw each row and its check mark. A
 * click toggles a row's entry in the map and notifies the registered listeners, and a long click
 * passes the file path to the long-click listener. The path and item getters return null until the
 * first doResume has loaded the list.
 */
package com.cyvolio.fastpass.fe;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.AttributeSet;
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
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.view.AbsBaseView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FEMusicView extends AbsBaseView implements IItems, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Maps a list position to the FileData chosen there. The adapter and getSelectedItemsPath both
     * look entries up by position, so every key must stay a valid index into the current
     * mMusicFiles.
     */
    protected Map<Integer, Object> mSelectedItems = new HashMap<Integer, Object>();
    private ListView mListView;
    /**
     * Null until doResume first runs; several methods test it to tell whether data has been loaded
     * yet.
     */
    private List<FileData> mMusicFiles;
    private MusicAdapter mAdapter;
    private OnItemSelectedListener mOnItemSelectedListener;
    private OnItemUnSelectedListener mOnItemUnSelectedListener;
    protected Object mSelectedItem;
    private OnFeLongClickListener mOnItemLongClickListener = null;

    public FEMusicView(Context context) {
        this(context, null);
    }

    public FEMusicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FEMusicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The list is built in code and added as this view's child; the adapter created below is
        // attached only on the first doResume.
        mListView = new ListView(context);
        mListView.setOnItemClickListener(this);
        mListView.setCacheColorHint(mContext.getResources().getColor(R.color.body_color));
        mListView.setDrawSelectorOnTop(false);
        mListView.setDivider(context.getResources().getDrawable(R.drawable.dotted_line_repeat));
        // Row check marks are drawn from mSelectedItems in the adapter, not from the list's own
        // checked state.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemLongClickListener(this);
        mListView.setSelector(R.drawable.file_list_bg_selector);
        setPadding(10, 0, 10, 20);
        addView(mListView);
        mAdapter = new MusicAdapter(context);
    }
    
    /**
     * Queries external audio sorted by TITLE_KEY and copies each row's display name, size and path
     * into a FileData. The result is then re-sorted with FileData.CASE_INSENSITIVE_ORDER, so the
     * final order is that comparator's. A null cursor or zero rows gives an empty list, never
     * null.
     */
    public static List<FileData> getMusics(Context context) {
        
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Audio.Media.TITLE_KEY);
        List<FileData> files = new ArrayList<FileData>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Starts at the first row and advances with moveToNext after each copy, so exactly
                // count rows are read.
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    FileData fileData = new FileData();
                    fileData.mFileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    fileData.mFileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    fileData.mFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    files.add(fileData);
                    cursor.moveToNext();
                }
            }
            // Closed only when the query returned a cursor; a null cursor skips straight to
            // sorting the empty list.
            cursor.close();
        }
        Collections.sort(files, FileData.CASE_INSENSITIVE_ORDER);
        return files;
    }

    @Override
    public void clearAllSelected() {
        // The adapter is notified so that every visible check mark is redrawn as unselected.
        mSelectedItems.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void doResume() {
        // The previous list is kept so remapSelection can find where each selected file now sits.
        List<FileData> oldFiles = mMusicFiles;
        mMusicFiles = getMusics(mContext);
        // Selections are keyed by position, so each one moves to its file's new position.
        FEFilesView.remapSelection(mSelectedItems, oldFiles, mMusicFiles);
        // The first resume attaches the adapter; later resumes only tell it that the data changed.
        if (mListView.getAdapter() == null) {
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void doResumeOnlyData() {
        
    }
    
    @Override
    public void doPause() {

    }

    @Override
    public void doPauseOnlyData() {
        
    }
    
    @Override
    public void doClear() {
        
    }

    @Override
    public List<String> getAllItemsPath() {
        if (mMusicFiles != null) {
            List<String> allItemsPath = new ArrayList<String>();
            for (FileData fileData : mMusicFiles) {
                allItemsPath.add(fileData.mFilePath);
            }
            return allItemsPath;
        }
        return null;
    }

    @Override
    public String getSelectedItemPath() {
        // Always null; this view reports its choices only through the multi-select getters.
        return null;
    }

    @Override
    public List<Object> getSelectedItems() {
        // Stays null before data has loaded; otherwise holds the selected FileData objects in the
        // HashMap's iteration order, not in list order.
        List<Object> selectedItems = null;
        if (mMusicFiles != null) {
            selectedItems = new ArrayList<Object>();
            selectedItems.addAll(mSelectedItems.values());
        }
        return selectedItems;
    }

    @Override
    public List<String> getSelectedItemsPath() {
        if (mMusicFiles != null) {
            List<String> selectedItemsPathList = new ArrayList<String>();
            Set<Integer> indexs = mSelectedItems.keySet();
            for (Integer index : indexs) {
                // Each selected position is read against the current mMusicFiles, which is why
                // doResume remaps keys after reloading.
                selectedItemsPathList.add(mMusicFiles.get(index).mFilePath);
            }
            return selectedItemsPathList;
        }
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position check keeps the click within the loaded files; the holder comes from the
        // tag the adapter set when it inflated the row.
        if (mMusicFiles != null && position < mMusicFiles.size()) {
            MusicAdapter.ViewHolder holder = (MusicAdapter.ViewHolder) view.getTag();
            ImageView mSelectedImage = holder.mSelectedImage;
            // A second click on a selected row deselects it. The check image is changed on the
            // clicked row directly, so no full adapter refresh is needed.
            if (mSelectedItems.containsKey(position)) {
                mSelectedItems.remove(position);
                mSelectedImage.setImageResource(R.drawable.list_check_uns);
                if (mOnItemUnSelectedListener != null) {
                    mOnItemUnSelectedListener.onItemUnSelected(parent, view, position, id, mMusicFiles.get(position));
                }
            } else {
                mSelectedItems.put(position, mMusicFiles.get(position));
                mSelectedImage.setImageResource(R.drawable.list_check_s);
                if (mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onItemSelected(parent, view, position, id, mMusicFiles.get(position));
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true marks the long press as handled, even when no listener is set or the
        // position is out of range.
        if (mMusicFiles != null && mMusicFiles.size() > position && mOnItemLongClickListener != null) {
            FileData fileData = mMusicFiles.get(position);
            mOnItemLongClickListener.onFeLongClick(fileData.mFilePath, null);
        }
        return true;
    }

    @Override
    public void setOnItemLongClickListener(OnFeLongClickListener onLongClickListener) {
        mOnItemLongClickListener = onLongClickListener;
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public void setOnItemUnSelectedListener(OnItemUnSelectedListener onItemUnSelectedListener) {
        mOnItemUnSelectedListener = onItemUnSelectedListener;
    }

    @Override
    public void setSelected(int index, Object object) {
        // Only records the entry; visible rows are not redrawn until the adapter next binds them.
        mSelectedItems.put(index, object);
    }

    @Override
    public void unSetSelected(Object object) {
        // Removes every position whose value equals the object, going through the iterator so
        // entries can be deleted during the walk.
        Iterator<Map.Entry<Integer, Object>> iterator = mSelectedItems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Object> entry = iterator.next();
            if (entry.getValue().equals(object)) {
                iterator.remove();
            }
        }
    }

    /**
     * An inner class, so it reads the enclosing view's mMusicFiles and mSelectedItems directly and
     * shows changes after notifyDataSetChanged.
     */
    class MusicAdapter extends BaseAdapter {
        
        class ViewHolder {
            public RelativeLayout mItemBg;
            public ImageView mFileImage;
            public TextView mFileName;
            public TextView mFileSize;
            public ImageView mSelectedImage;
        }
        
        private LayoutInflater mInflater;
        public MusicAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reports zero rows before the first load, so the list shows nothing.
            return (FEMusicView.this.mMusicFiles == null) ? 0 : FEMusicView.this.mMusicFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return (FEMusicView.this.mMusicFiles == null) ? null : FEMusicView.this.mMusicFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is its position, matching the keys used in mSelectedItems.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder ;
            // A new row is inflated only when no recycled view is offered; its children are cached
            // in a ViewHolder. The music icon is set once here because it is the same on every
            // row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.selectfile_list_item, null);
                holder = new ViewHolder();
                holder.mItemBg = (RelativeLayout) convertView.findViewById(R.id.selectfile_list_ly);
                holder.mFileImage = (ImageView) convertView.findViewById(R.id.selectfile_list_image);
                holder.mFileName = (TextView) convertView.findViewById(R.id.selectfile_list_file_name);
                holder.mFileSize = (TextView) convertView.findViewById(R.id.selectfile_list_file_size);
                holder.mSelectedImage = (ImageView) convertView.findViewById(R.id.selectfile_list_selected);
                holder.mFileImage.setImageResource(R.drawable.icon_music);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Name, size and check mark are rebound on every call because a recycled row may last
            // have shown another file.
            FileData fileData = mMusicFiles.get(position);
            holder.mFileName.setText(fileData.mFileName);
            holder.mFileSize.setText(Util.convertFileSize(fileData.mFileSize, 2));
            
            // The check mark follows whether this position is a key in mSelectedItems.
            if (mSelectedItems.containsKey(position)) {
                holder.mSelectedImage.setImageResource(R.drawable.list_check_s);
            } else {
                holder.mSelectedImage.setImageResource(R.drawable.list_check_uns);
            }
            
            return convertView;
        }
    }
}
