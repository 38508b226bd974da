/*
 * Lists installed app packages in a ListView with checkmark multi-selection. doResume loads the
 * list through AppHelper, moves existing selections to the packages' new positions, and attaches
 * FilesAdapter on the first resume or refreshes it on later ones. The adapter draws each row's
 * label, version name, icon and check state from mSelectedItems. Clicks toggle a position in
 * mSelectedItems, swap the row's check image and notify the listeners. Item paths are each
 * package's sourceDir.
 */
package com.cyvolio.fastpass.fe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.utils.AppHelper;
import com.cyvolio.fastpass.view.AbsBaseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class FEAppsView extends AbsBaseView implements IItems, OnItemClickListener {

    /**
     * Null until the first doResume; until then the adapter reports zero rows and most getters
     * return null.
     */
    private List<PackageInfo> mAppInfos;
    private ListView mListView ;
    /**
     * Made in the constructor but set on mListView only on the first doResume.
     */
    private FilesAdapter   mAdapter;   
    private OnItemSelectedListener mOnItemSelectedListener;
    private OnItemUnSelectedListener mOnItemUnSelectedListener;
    protected Object mSelectedItem;
    /**
     * doResume reloads mAppInfos and moves each key to the same package's position in the new
     * list, dropping packages that are gone.
     */
    protected Map<Integer, Object> mSelectedItems = new HashMap<Integer, Object>();
    
    public FEAppsView(Context context) {
        this(context, null);
    }

    public FEAppsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The ListView is in multiple choice mode, but the visible checks come from mSelectedItems
     * through the adapter and onItemClick.
     */
    public FEAppsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mListView = new ListView(context);
        mListView.setOnItemClickListener(this);
        mListView.setCacheColorHint(mContext.getResources().getColor(R.color.body_color));
        mListView.setDrawSelectorOnTop(false);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setDivider(context.getResources().getDrawable(R.drawable.dotted_line_repeat));
        mListView.setSelector(R.drawable.file_list_bg_selector);
        addView(mListView);
        setPadding(10, 0, 10, 20);
        mAdapter = new FilesAdapter(context);
    }

    class FilesAdapter extends BaseAdapter {
        
        private PackageManager pm;
        private LayoutInflater mInflater;
        
        public FilesAdapter(Context context){
            mInflater = LayoutInflater.from(context);
            // Uses the outer view's mContext, not the constructor argument.
            pm = mContext.getPackageManager();
        }
        
        @Override
        public int getCount() {
            return (mAppInfos == null ? 0 : mAppInfos.size());
        }

        @Override
        public Object getItem(int position) {
            return (mAppInfos == null ? null : mAppInfos.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflated rows keep their ViewHolder in the tag; onItemClick reads that tag, so every
            // row must come from this method.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.selectfile_list_item, null);
                holder = new ViewHolder();
                holder.mItemBg = (RelativeLayout) convertView.findViewById(R.id.selectfile_list_ly);
                holder.mFileImage = (ImageView) convertView.findViewById(R.id.selectfile_list_image);
                holder.mFileName = (TextView) convertView.findViewById(R.id.selectfile_list_file_name);
                holder.mFileSize = (TextView) convertView.findViewById(R.id.selectfile_list_file_size);
                holder.mSelectedImage = (ImageView) convertView
                        .findViewById(R.id.selectfile_list_selected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PackageInfo info = mAppInfos.get(position);
            holder.mFileName.setText(info.applicationInfo.loadLabel(pm));
            // The version name is shown in the file-size field.
            holder.mFileSize.setText(info.versionName);
            holder.mFileImage.setImageDrawable(info.applicationInfo.loadIcon(pm));
            // The check image is set on every bind, so a recycled row never keeps another row's
            // check.
            if (mSelectedItems.containsKey(position)) {
                holder.mSelectedImage.setImageResource(R.drawable.list_check_s);
            } else {
                holder.mSelectedImage.setImageResource(R.drawable.list_check_uns);
            }
            return convertView;
        }
        
        
        class ViewHolder {
            public ImageView mFileImage;
            public TextView mFileName;
            public TextView mFileSize;
            public RelativeLayout mItemBg;
            public ImageView mSelectedImage;
        }
    }
    
    /**
     * Listeners are not told about the cleared items.
     */
    @Override
    public void clearAllSelected() {
        mSelectedItems.clear();
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void doClear() {
       
    }

    @Override
    public void doPause() {
      
    }

    @Override
    public void doPauseOnlyData() {
       
    }

    @Override
    public void doResume() {
        // The old list is kept only so remapSelected can look up the selected package names.
        List<PackageInfo> oldInfos = mAppInfos;
        mAppInfos = AppHelper.getAppListImpl(mContext);
        remapSelected(oldInfos);
        // The first resume attaches the adapter; later ones just refresh the rows.
        if(mListView.getAdapter() == null) {
            mListView.setAdapter(mAdapter);
        }else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void doResumeOnlyData() {
    }

    /**
     * Moves each selected key to where the same package name sits in the new mAppInfos. For
     * example, key 2 naming pkg.a in the old list becomes key 0 if pkg.a is first now. Keys
     * outside the old list, packages that are gone, and every key when the new list is null are
     * dropped; values stay the old PackageInfo objects.
     */
    private void remapSelected(List<PackageInfo> oldInfos) {
        // On the first resume there is no old list, so keys are kept as they are.
        if (oldInfos == null || mSelectedItems.isEmpty()) {
            return;
        }
        Map<Integer, Object> remapped = new HashMap<Integer, Object>();
        for (Entry<Integer, Object> entry : mSelectedItems.entrySet()) {
            int key = entry.getKey();
            if (mAppInfos == null || key < 0 || key >= oldInfos.size()) {
                continue;
            }
            String name = oldInfos.get(key).packageName;
            for (int i = 0; i < mAppInfos.size(); i++) {
                // The first matching package wins; a selected package with a null name is dropped.
                if (name != null && name.equals(mAppInfos.get(i).packageName)) {
                    remapped.put(i, entry.getValue());
                    break;
                }
            }
        }
        // Refills the same map instead of assigning a new one.
        mSelectedItems.clear();
        mSelectedItems.putAll(remapped);
    }

    @Override
    public List<String> getAllItemsPath() {
        if (mAppInfos != null) {
            List<String> list = new ArrayList<String>();
            for (PackageInfo info : mAppInfos){
                list.add(info.applicationInfo.sourceDir);
            }
            return list;
        } else {
            return null;
        }
    }

    @Override
    public String getSelectedItemPath() {
        return null;
    }

    @Override
    public List<Object> getSelectedItems() {
        // Null only before the app list exists; with a list and no selection the result is an
        // empty list.
        List<Object> list = null;
        if (mAppInfos != null) {
            list = new ArrayList<Object>();
            list.addAll(mSelectedItems.values());
        }
        return list;
    }

    @Override
    public List<String> getSelectedItemsPath() {
        if(mAppInfos != null){
            List<String> list = new ArrayList<String>();
            Iterator<Integer> it  =  mSelectedItems.keySet().iterator(); 
            while(it.hasNext()){
                int key =  it.next();
                // Keys index the current mAppInfos, which stays correct only because doResume
                // remaps them after each reload.
                list.add(mAppInfos.get(key).applicationInfo.sourceDir);
            }
            return list;
        }
        return null;
    }

    @Override
    public View getView() {
        return this;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	if (mAppInfos == null) {
    		return;
    	}
    	
    	// A click past the end of the data is ignored.
    	if(position >= mAppInfos.size())
    		return;
        // Swaps the clicked row's check image directly instead of rebinding through the adapter.
        ImageView selected_flag = FilesAdapter.ViewHolder.class.cast(view.getTag()).mSelectedImage;
         if (mSelectedItems.containsKey(position)) {
            mSelectedItems.remove(position);
            selected_flag.setImageResource(R.drawable.list_check_uns);
            if(mOnItemUnSelectedListener != null){
                mOnItemUnSelectedListener.onItemUnSelected(parent, view, position, id,
                         mAppInfos.get(position));
            }
        } else {
            mSelectedItems.put(position, mAppInfos.get(position));
            selected_flag.setImageResource(R.drawable.list_check_s);
            if(mOnItemSelectedListener != null){
                mOnItemSelectedListener.onItemSelected(parent, view, position, id,
                        mAppInfos.get(position));
            }
        }
    }

    @Override
    public void setOnItemLongClickListener(OnFeLongClickListener onFeItemLongClick) {
       
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        this.mOnItemSelectedListener = l;
    }

    @Override
    public void setOnItemUnSelectedListener(OnItemUnSelectedListener l) {
        this.mOnItemUnSelectedListener = l;
    }

    /**
     * The key is stored with no bounds check and the rows are not refreshed.
     */
    @Override
    public void setSelected(int position, Object obj) {
        mSelectedItems.put(position, obj);
    }

    @Override
    public void unSetSelected(Object obj) {
        Iterator<Entry<Integer, Object>> it = mSelectedItems.entrySet().iterator();   
        while (it.hasNext()) {
            Entry<Integer, Object> entry = it.next();
            Object value = entry.getValue();
            // Only the first entry whose value equals obj is removed; the break stops the loop
            // because that removal goes through the map rather than the iterator.
            if(value.equals(obj)){
                 mSelectedItems.remove(entry.getKey());
                 break;
             }     
        }   
    }

}
