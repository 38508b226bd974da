/*
 * Builds the side panel as a list whose row 0 shows the device name and avatar, followed by the
 * entries of the main_left_pages string array, each paired with an icon from mOptionIconList.
 * onCreateView inflates the layout, then findView, initData and initWidget run in that order,
 * because the adapter needs both the list view and the loaded option strings. Taps are forwarded
 * to the host activity as OnLeftItemClickListener, but only after setClickable(true). The host can
 * move the highlight with setLeftSelectedPos and reload name and avatar with
 * notifyServerAvatarChanged.
 */
package com.cyvolio.fastpass.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;

public class MainLeftFragment extends BaseFragment implements AdapterView.OnItemClickListener
{

    private ListView mLVOption = null;
    private View mLeftView = null;
    private ArrayList<String> mOptionList = new ArrayList<String>();
    private LeftViewAdapter mLeftAdapter = null;
    /**
     * Clicks are ignored until setClickable enables them.
     */
    private boolean bViewClick = false;
    private OnLeftItemClickListener mOnLeftItemClickListener = null;
    /**
     * Icons are matched to option rows by order: icon i belongs to adapter row i + 1.
     */
    private int mOptionIconList[] = {
            R.drawable.left_panel_homepage,
            R.drawable.left_panel_walkbox,
            R.drawable.left_panel_photos,
            R.drawable.left_panel_settings,
    };

    private void findView()
    {
        if (mLeftView != null)
        {
            mLVOption = (ListView) mLeftView.findViewById(R.id.left_slide_view_list);
            mLVOption.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mLVOption.setOnItemClickListener(this);
        }
    }

    /**
     * Clears the list before refilling it, so a repeated onCreateView does not add the options
     * twice.
     */
    private void initData()
    {
        if (mOptionList != null && !mOptionList.isEmpty())
        {
            mOptionList.clear();
        }
        String[] array = getActivity().getResources().getStringArray(R.array.main_left_pages);
        for (int i = 0; i < array.length; i++)
        {
            mOptionList.add(array[i]);
        }
    }

    /**
     * Relies on findView having set mLVOption; with no inflated view nothing is created.
     */
    private void initWidget()
    {
        if (mLeftView != null)
        {
            mLeftAdapter = new LeftViewAdapter(getActivity());
            mLeftAdapter.setData(mOptionList);
            mLeftAdapter.setIconData(mOptionIconList);
            mLVOption.setAdapter(mLeftAdapter);
        }
    }

    /**
     * The fragment's only argument is no_head_view set to true.
     */
    public static MainLeftFragment newInstance()
    {
        MainLeftFragment fragment = new MainLeftFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("no_head_view", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void adaptHeadViewToMyView()
    {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Returns false for every key event.
        return false;
    }

    @Override
    public View getView()
    {
        return super.getView();
    }

    public void notifyOptionDataChanged()
    {
        if (mLeftView != null)
        {
            mLeftAdapter.notifyDataSetChanged();
        }
    }

    public void notifyServerAvatarChanged()
    {
        if (mLeftAdapter != null)
        {
            // Reloads the device name and avatar file before redrawing, so row 0 reflects the
            // current server state.
            mLeftAdapter.initServerInfo();
            mLeftAdapter.initServerAvatar();
            mLeftAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Takes the listener from mActivityR. If that object does not implement the interface,
            // the exception is printed and the listener stays null.
            mOnLeftItemClickListener = (OnLeftItemClickListener) mActivityR;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mLeftView = inflater.inflate(R.layout.main_left_slide_view, container, false);
        // The order matters: initWidget uses mLVOption from findView and mOptionList from
        // initData.
        findView();
        initData();
        initWidget();
        notifyOptionDataChanged();
        return mLeftView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (bViewClick)
        {
            // Passes the raw adapter position, so 0 is the device row and options start at 1.
            mOnLeftItemClickListener.onLeftItemClicked(position, null);
        }
    }

    public void setClickable(boolean bViewClick)
    {
        this.bViewClick = bViewClick;
    }

    /**
     * pos uses adapter positions, header row included; for example, 1 highlights the first option.
     */
    public void setLeftSelectedPos(int pos)
    {
        mLeftAdapter.setSelectedPosition(pos);
        notifyOptionDataChanged();
    }

    /**
     * View holder stored in each row's tag so recycled rows skip findViewById.
     */
    private static final class LeftItem
    {
        public ImageView img;
        public ImageView arrow;
        public TextView tv;
    }

    public interface OnLeftItemClickListener
    {
        public void onLeftItemClicked(int position, Object obj);
    }

    private static final class LeftViewAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = null;
        private ArrayList<String> mData = null;
        /**
         * Starts at 1, so the first option row is highlighted before any call to
         * setSelectedPosition.
         */
        private int mSelectedPos = 1;
        private Bitmap mFirstBmp = null;
        private Context mCxt = null;
        private String mDevName = null;
        private int[] mIconData = null;

        public LeftViewAdapter(Context cxt)
        {
            mCxt = cxt;
            mInflater = LayoutInflater.from(cxt);

            initServerInfo();
            initServerAvatar();
        }

        @Override
        public int getCount()
        {
            // One extra row for the device header; four options give five rows.
            return mData.size() + 1;
        }

        @Override
        public Object getItem(int position)
        {
            if (position == 0)
            {
                return mDevName;
            }

            // Row 0 is the device entry, so option rows are shifted by one
            return mData.get(position - 1);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LeftItem item = null;

            if (convertView == null)
            {
                item = new LeftItem();
                convertView = mInflater.inflate(R.layout.main_left_view_item, null);
                item.tv = (TextView) convertView.findViewById(R.id.left_view_item_tv);
                item.img = (ImageView) convertView.findViewById(R.id.left_view_item_img);
                item.arrow = (ImageView) convertView.findViewById(R.id.left_view_item_arrow);
                convertView.setTag(item);
            }
            else
            {
                item = (LeftItem) convertView.getTag();
            }

            if (position == 0)
            {
                item.img.setImageBitmap(mFirstBmp);
                item.tv.setText(mDevName);
            }
            else
            {
                // Rows beyond the icon array's length get no icon set, so the array can be shorter
                // than the option list.
                int size = (mIconData != null ? mIconData.length : 0);
                if (position >= 1 && position <= size)
                {
                    item.img.setImageResource(mIconData[position - 1]);
                }
                String str = mData.get(position - 1);
                item.tv.setText(str);
            }

            // Both branches set the background and arrow explicitly because recycled rows may
            // still carry the highlight from another position.
            if (position == mSelectedPos)
            {
                convertView.setBackgroundResource(R.drawable.left_panel_item_s);
                item.arrow.setBackgroundResource(R.drawable.arrow_right_s);
            }
            else
            {
                convertView.setBackgroundResource(0);
                item.arrow.setBackgroundResource(R.drawable.arrow_right);
            }

            return convertView;
        }

        /**
         * Loads the avatar file stored as localavatar in the avatar directory. If the file is
         * missing, is not a regular file or fails to decode (decodeFile returns null), the bundled
         * default head image is used instead.
         */
        public void initServerAvatar()
        {
            String path = Configs.getDir("/FastPass/.Avatar") + "/" + "localavatar";
            File f = new File(path);
            if (f.exists() && f.isFile())
            {
                mFirstBmp = BitmapFactory.decodeFile(path);
                if (mFirstBmp == null)
                {
                    mFirstBmp = BitmapFactory.decodeResource(mCxt.getResources(), R.drawable.transport_default_head);
                }
            }
            else
            {
                mFirstBmp = BitmapFactory.decodeResource(mCxt.getResources(), R.drawable.transport_default_head);
            }
        }

        /**
         * PreferenceHelper is initialised with the application context before ServerInfo is read.
         * If no ServerInfo instance exists, mDevName keeps its previous value, which starts as
         * null.
         */
        public void initServerInfo()
        {
            PreferenceHelper.init(mCxt.getApplicationContext());
            if (ServerInfo.getInstance() != null)
            {
                mDevName = ServerInfo.getInstance().getDeviceName();
            }
        }

        /**
         * A null argument becomes an empty list, so getCount and getItem can always read mData.
         */
        public void setData(ArrayList<String> data)
        {
            if (data == null)
            {
                mData = new ArrayList<String>();
            }
            else
            {
                mData = data;
            }
        }

        public void setIconData(int[] data)
        {
            mIconData = data;
        }

        public void setSelectedPosition(int position)
        {
            mSelectedPos = position;
        }

    }
}
