/*
 * Runs the local-file browser screen. It has a header with edit and send toggles, four category
 * tabs, one content fragment in lf_real_content, and a bottom bar that slides in for selection
 * actions. Tab clicks go through onLFTabChanged, which clears any active mode, notifies the
 * outgoing fragment and then swaps in a new list or grid fragment for the chosen category. Header
 * and bottom-bar clicks update mViewMode and forward the clicked view to mCurrentFragment. Public
 * getters and setters expose per-category file lists, the progress layout and the edit bar's views
 * to other code.
 */
package com.cyvolio.fastpass;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvolio.fastpass.customview.XLPopupView;
import com.cyvolio.fastpass.fragment.LocalFileChildBase;
import com.cyvolio.fastpass.fragment.LocalFileGridFragment;
import com.cyvolio.fastpass.fragment.LocalFileListFragment;
import com.cyvolio.fastpass.view.MainHeadView;

import java.util.HashMap;
import java.util.List;

public class LocalFileActivity extends FragmentActivity implements View.OnClickListener
{
    /**
     * Category codes passed to the fragment factories in updateContent and onCreate; CAT_TYPE is a
     * key string, not a code.
     */
    public static final int   CAT_ALL         = 0x1;
    public static final String CAT_TYPE        = "cattype";
    public static final int   CAT_VIDEO       = 0x2;
    public static final int   CAT_DOCUMENT    = 0x3;
    public static final int   CAT_PICTURE     = 0x4;
    public static final int   CAT_MUSIC       = 0x5;

    /**
     * Modes are separate bits, so isEditMode and isSendMode test with a mask; for example
     * mViewMode 0x10 gives 0x10 & 0x20 = 0, so it is edit mode and not send mode.
     */
    public static final int  MODE_NONE    = 0x0;
    public static final int  MODE_EDIT    = 0x10;
    public static final int  MODE_SEND    = 0x20;
    private MainHeadView mHeadBar = null;
    
    private Button mBtnBack;
    private LinearLayout mBtnBackLy;
    
    private XLPopupView mEditBar;
	private TextView  mEditBarNum;
	private ImageView mEditBarIconLeft;
	private LinearLayout mEditBarLeftLy;
	private Button mEditBarSelect;
	private Button mEditBarUnSelect;
	private IOnHeaderBtnClickListener mEditBarListener;

    
    private TextView  mTabAll;
    private TextView  mTabPic;
    private TextView  mTabVideo;
    private TextView  mTabDoc;
	/**
	 * Mode bits, set to MODE_NONE by the constructor and replaced wholesale by setMode.
	 */
	private int mViewMode;
	private LinearLayout mContentPbLy;

	/**
	 * Fragment currently in lf_real_content; it receives every header and bottom-bar click, and is
	 * null after removeAllFragment.
	 */
	public LocalFileChildBase mCurrentFragment;
	/**
	 * Filled by addThumb, keyed by file path; a later put for the same path replaces the earlier
	 * drawable.
	 */
	private HashMap<String,Drawable> mListThumbMap = new HashMap<String,Drawable>();
	private HashMap<String,Drawable> mListThumbDefault = new HashMap<String,Drawable>();
	
	public static final String KEY_ALL = "all";
	public static final String KEY_VIDEO = "video";
	public static final String KEY_DOCUMENT = "document";
	public static final String KEY_PICTRUE = "picture";
	/**
	 * Each list starts with list null and modifyTime -1 until a setter swaps in a new LFList.
	 */
	private LFList mImageList = new LFList();
	private LFList mVideoList = new LFList();
	private LFList mMusicList = new LFList();
	private LFList mAppList = new LFList();
	private LFList mOthersList = new LFList();

	
    public LocalFileActivity()
    {
        mViewMode = MODE_NONE;
    }

    /**
     * Drops the header's anonymous listener, which holds a reference to this activity; runs from
     * onDestroy after super.onDestroy.
     */
    private void clean()
    {
        mHeadBar.setHeadRightTVOnClickListener(null);
    }
    
    private void initHeadBar()
    {
        mHeadBar = (MainHeadView)this.findViewById(R.id.lf_head_bar);
        mHeadBar.setCenterTitleText(R.string.lf_localfile);
        mHeadBar.setCenterTitleVisibility(View.VISIBLE);
        mHeadBar.setHeadRightTVVisibility(View.VISIBLE);
        mHeadBar.setHeadRightTVEnabled(true);
        // Edit toggle: switches between MODE_EDIT and MODE_NONE. While editing it hides the send
        // button and gives the bar a red background, so edit and send cannot both be entered from
        // the header.
        mHeadBar.setHeadRightTVOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                setMode(isEditMode() ? MODE_NONE : MODE_EDIT);
				if (isEditMode()) {
					mHeadBar.setHeadRightTV2Visibility(View.GONE);
					mHeadBar.setHeadRightTVBackgroundResource(R.drawable.general_btn_cancel_selector);
					mEditBarLeftLy
							.setBackgroundResource(R.drawable.btn_red_selector);
				} else {
					mHeadBar.setHeadRightTV2Visibility(View.VISIBLE);
					mHeadBar.setHeadRightTVBackgroundResource(R.drawable.btn_del_selector);
				}
                if (isEditMode())
                {
					hideBtnBack();
					showLFEditBar(R.drawable.delete_small, true,false);
                }else {
					hideLFEditBar();
				}
				
				// Forwarded after setMode, so the fragment already sees the new mode through
				// isEditMode when it handles the click.
				mCurrentFragment.onHeaderBtnClick(v);
            }}
        );
        // Initial delete-style background, restored whenever edit mode is left.
        mHeadBar.setHeadRightTVBackgroundResource(R.drawable.btn_del_selector);
        //-------发送按钮设置
        mHeadBar.setHeadRightTV2Visibility(View.VISIBLE);
        mHeadBar.setHeadRightTV2Enabled(true);
        mHeadBar.setHeadRightTV2BackgroundResource(R.drawable.btn_confirm_selector);
        // Send toggle, mirroring the edit toggle: it hides the edit button, uses a blue bar
        // background and the transport icon in the bottom bar.
        mHeadBar.setHeadRightTV2OnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                setMode(isSendMode() ? MODE_NONE : MODE_SEND);
				if (isSendMode()) {
					mHeadBar.setHeadRightTVVisibility(View.GONE);
					mHeadBar.setHeadRightTV2BackgroundResource(R.drawable.general_btn_cancel_selector);
					mEditBarLeftLy
							.setBackgroundResource(R.drawable.btn_blue_selector);
				} else {
					mHeadBar.setHeadRightTVVisibility(View.VISIBLE);
					mHeadBar.setHeadRightTV2BackgroundResource(R.drawable.general_btn_transport_selector);	
				}
                if (isSendMode())
                {
					hideBtnBack();
					showLFEditBar(R.drawable.transport_small_uns, true,false);
                }else {
					hideLFEditBar();
				}
				
				mCurrentFragment.onHeaderBtnClick(v);
            }}
        );
        // This final background overrides the confirm background set a few lines above, so the
        // send button starts with the transport look it returns to when send mode ends.
        mHeadBar.setHeadRightTV2BackgroundResource(R.drawable.general_btn_transport_selector);
    }
    
    /**
     * Calls initHeadBar first, then binds the bottom views, tabs and progress layout. It only
     * marks tab 1 as selected; the matching fragment is added by onCreate.
     */
    private void initView()
    {
        initHeadBar();
		mBtnBackLy = (LinearLayout)findViewById(R.id.lf_bottom_back_ly);
		mBtnBack = (Button)findViewById(R.id.lf_bottom_back);
		mBtnBack.setOnClickListener(this);		
		mEditBar = (XLPopupView)findViewById(R.id.lf_bottom_bar);
		mEditBarLeftLy = (LinearLayout)findViewById(R.id.lf_bottombar_left_ly);
		mEditBarLeftLy.setOnClickListener(this);
		mEditBarNum = (TextView)findViewById(R.id.lf_bottombar_num_text);
		mEditBarIconLeft = (ImageView)findViewById(R.id.lf_bottombar_icon_left);
		mEditBarSelect = (Button)findViewById(R.id.lf_bottombar_btn_2);
		mEditBarUnSelect = (Button)findViewById(R.id.lf_bottombar_btn_3);
		mEditBarSelect.setVisibility(View.VISIBLE);
		mEditBarUnSelect.setVisibility(View.GONE);
		mEditBarSelect.setOnClickListener(this);
		mEditBarUnSelect.setOnClickListener(this);
		// The back row is shown again only when the bar's animation ends with neither mode active.
		// This keeps it hidden while the bar is shown for edit or send.
		mEditBar.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!(isEditMode() || isSendMode())) {
					mBtnBackLy.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing to do				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// nothing to do
			}
        });
		mTabAll = (TextView) findViewById(R.id.lf_tab_1);
		mTabPic = (TextView) findViewById(R.id.lf_tab_2);
		mTabVideo = (TextView) findViewById(R.id.lf_tab_3);
		mTabDoc = (TextView) findViewById(R.id.lf_tab_4);
		mTabAll.setOnClickListener(this);
		mTabPic.setOnClickListener(this);
		mTabVideo.setOnClickListener(this);
		mTabDoc.setOnClickListener(this);
		mContentPbLy = (LinearLayout)findViewById(R.id.lf_content_progress_ly);
		updateTab(R.id.lf_tab_1);
    }

    private boolean isEditBarShow()
    {
        return mEditBar.isShowing();
    }

    private void pendingExitAnim()
    {
        this.overridePendingTransition(R.anim.activity_bottom_up, R.anim.activity_top_down);
    }

	/**
	 * Removes the current fragment with a fade and nulls the reference; a no-op when nothing is
	 * attached.
	 */
	private void removeAllFragment() {
		if (mCurrentFragment != null) {
			FragmentTransaction mTransaction = this
					.getSupportFragmentManager().beginTransaction();
			mTransaction.remove(mCurrentFragment);
			mTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			mTransaction.commit();
			mCurrentFragment = null;
		}

	}


    /**
     * Replaces whatever occupies lf_real_content, so at most one content fragment is held there.
     */
    private void replaceContentFrag(final Fragment fragment)
    {
        FragmentTransaction mTransaction = this.getSupportFragmentManager().beginTransaction();
        mTransaction.replace(R.id.lf_real_content,fragment);
        mTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        mTransaction.commit();
    }
    
	/**
	 * Sets the bar's icon and which of the select/unselect buttons are visible. show() is called
	 * only when the bar is hidden, so a repeat call just updates the icon and buttons.
	 */
	private void showLFEditBar(int resourceId, boolean visivilSelect,
			boolean isVisibileUnSelect) {
		mEditBarIconLeft.setImageResource(resourceId);
		mEditBarSelect.setVisibility(visivilSelect ? View.VISIBLE : View.GONE);
		mEditBarUnSelect.setVisibility(isVisibileUnSelect ? View.VISIBLE : View.GONE);
		if (!mEditBar.isShowing()) {
			mEditBar.show();
		}
	}
    
    /**
     * Maps a tab id to a new fragment: pictures use the grid fragment, the other three use the
     * list fragment. For example lf_tab_3 yields a list fragment for CAT_VIDEO (0x2). An unknown
     * id returns early, leaving mCurrentFragment and the content unchanged.
     */
    private void updateContent(int value)
    {
        
        if (value == R.id.lf_tab_1) {
        	mCurrentFragment = LocalFileListFragment.newInstance(CAT_ALL);
        }else if (value == R.id.lf_tab_2) {
        	mCurrentFragment = LocalFileGridFragment.newInstance(CAT_PICTURE);
        }else if (value == R.id.lf_tab_3){
        	mCurrentFragment = LocalFileListFragment.newInstance(CAT_VIDEO);
        }else if (value == R.id.lf_tab_4){
        	mCurrentFragment = LocalFileListFragment.newInstance(CAT_DOCUMENT);
        }else{
        	return;
        }
        replaceContentFrag(mCurrentFragment);
    }

	/**
	 * Clears all four tabs, then selects the one matching the id; an unknown id leaves none
	 * selected.
	 */
	private void updateTab(int value)
	{
		mTabAll.setSelected(false);
		mTabVideo.setSelected(false);
		mTabPic.setSelected(false);
		mTabDoc.setSelected(false);
        switch (value){
            case R.id.lf_tab_1:
            	mTabAll.setSelected(true);
				break;
            case R.id.lf_tab_2:
            	mTabPic.setSelected(true);
				break;
            case R.id.lf_tab_3:
            	mTabVideo.setSelected(true);
				break;
            case R.id.lf_tab_4:
            	mTabDoc.setSelected(true);
				break;
            default:
				break;
        }

	}
    /**
     * Stores a thumbnail for the given path in mListThumbMap.
     */
    public void addThumb(String filepath, Drawable drawable){
    	this.mListThumbMap.put(filepath,drawable);
    }

	public LFList getAppFiles() {
		return mAppList;
	}

	public XLPopupView getEditBar() {
		return mEditBar;
	}

	public Button getEditBtnSelect() {
		return mEditBarSelect;
	}
    public Button getEditBtnUnSelect() {
		return mEditBarUnSelect;
	}
    public int getHeadEditId()
    {
        return mHeadBar.getHeadRightTVId();
    }
    public int getHeadSendId()
    {
        return mHeadBar.getHeadRightTV2Id();
    }
	public LFList getImageFiles() {
		return mImageList;
	}

	public LFList getMusicFiles() {
		return mMusicList;
	}

	public LFList getOthersFiles() {
		return mOthersList;
	}
	public LinearLayout getProgressLy() {
		return mContentPbLy;
	}

	public LFList getVideoFiles() {
		return mVideoList;
	}

	public void hideBtnBack() {
		mBtnBackLy.setVisibility(View.GONE);
	}

	public void hideLFEditBar() {
		if (mEditBar.isShowing()) {
			mEditBar.dismiss();
		}
	}

    public boolean isEditMode()
    {
        return ((mViewMode & MODE_EDIT) == MODE_EDIT);
    }
    public boolean isSendMode()
    {
        return (mViewMode & MODE_SEND) == MODE_SEND;
    }

    /**
     * The exit animation is set after super.onBackPressed so it applies to the finish that call
     * triggers.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        pendingExitAnim();
    }
    
	@Override
	public void onClick(View view) {
		// Dispatch: tab clicks change category, bottom-bar clicks go to the current fragment, and
		// the back button removes the fragment before finishing with the exit animation.
		switch (view.getId()) {
		case R.id.lf_tab_1:
		case R.id.lf_tab_2:
		case R.id.lf_tab_3:
		case R.id.lf_tab_4:
			onLFTabChanged(view);
			break;
		case R.id.lf_bottombar_left_ly:
		case R.id.lf_bottombar_btn_2:
		case R.id.lf_bottombar_btn_3:
			mCurrentFragment.onEditBarClick(view);
			break;
		case R.id.lf_bottom_back:
			removeAllFragment();
			finish();
            pendingExitAnim();
			break;
		default:
			break;
		}
		
	}

    
    /**
     * The layout must be set before initView looks up its views. The first fragment is the
     * all-files list, matching tab 1, which initView selects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.localfile_main_view);
        initView();
		mCurrentFragment  = LocalFileListFragment.newInstance(CAT_ALL);
		FragmentTransaction mTransaction = this
				.getSupportFragmentManager().beginTransaction();
		mTransaction.replace(R.id.lf_real_content, mCurrentFragment);
		mTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		mTransaction.commit();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        clean();
    }
    /**
     * Order matters here: the header is reset and the outgoing fragment gets onHeaderBtnClick with
     * the mode already MODE_NONE before updateContent replaces it. The view passed on is the tab,
     * not a header button.
     */
    public void onLFTabChanged(View view) {
		int value = view.getId();
		updateTab(value);
		
        // The non-short-circuit | evaluates both checks; for booleans the result equals ||.
        if (isEditMode() | isSendMode())
        {  
            setMode(MODE_NONE);
            mHeadBar.setHeadRightTVBackgroundResource(R.drawable.btn_del_selector);
            mHeadBar.setHeadRightTVVisibility(View.VISIBLE);
            mHeadBar.setHeadRightTV2BackgroundResource(R.drawable.general_btn_transport_selector);
            mHeadBar.setHeadRightTV2Visibility(View.VISIBLE);
            hideLFEditBar();
			mCurrentFragment.onHeaderBtnClick(view);
        }
		// Runs even when the clicked tab is already selected, so the same category gets a fresh
		// fragment.
		updateContent(value);
	}

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

	public void setAppFiles(LFList mAppList) {
		this.mAppList = mAppList;
	}

	public void setEditBarNum(String text) {
		mEditBarNum.setText(text);
	}
	
	public void setImageFiles(LFList mImageList) {
		this.mImageList = mImageList;
	}

	/**
	 * Overwrites all mode bits rather than combining them.
	 */
	public void setMode(int mode)
    {
        mViewMode = mode;
    }
	
	public void setMusicFiles(LFList mMusicList) {
		this.mMusicList = mMusicList;
	}

	public void setOthersFiles(LFList mOthersList) {
		this.mOthersList = mOthersList;
	}

	public void setVideoFiles(LFList mVideoList) {
		this.mVideoList = mVideoList;
	}

	public void showBtnBack() {
		mBtnBackLy.setVisibility(View.VISIBLE);
	}

	/**
	 * Supplies empty zero-size views as TabHost tab content.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}
    
	/**
	 * Callback with the same signature as the onEditBarClick call this activity makes on
	 * mCurrentFragment.
	 */
	public static interface IOnEditBarClickListener{
		void onEditBarClick(View view);
	}
	/**
	 * Callback with the same signature as the onHeaderBtnClick call made on mCurrentFragment from
	 * both header toggles and from tab changes.
	 */
	public static interface IOnHeaderBtnClickListener
	{
	    void onHeaderBtnClick(View view);
	}
	
	/**
	 * modifyTime is -1 and list is null until other code assigns them.
	 */
	public static class LFList{
		public long modifyTime = -1;
		public List<LocalFileChildBase.LFFileItem> list;
	}
}
