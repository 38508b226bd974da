/*
 * Shows the photos in one remote folder as a pull-to-refresh grid whose first cell opens the
 * capture screen, and lets the user select photos to delete or send to another device. When the
 * user is logged in and online, getWalkboxPhotos pages through the folder listing from its own
 * callback, keeps only uploaded files of one type code, and posts the outcome to UIHandler, which
 * updates views on the main thread. Thumbnails load on a two-thread pool, are decoded into an LRU
 * cache keyed by file name, and each arrival triggers a grid redraw. Edit mode, entered from the
 * header buttons, records selections in mSelectedItems, and mCurrentOperation tells the handler
 * how each failure should be undone.
 */
package com.cyvolio.fastpass.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.DeviceFragmentActivity;
import com.cyvolio.fastpass.LoginActivity;
import com.cyvolio.fastpass.PhotoBrowerActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.RegisterActivity;
import com.cyvolio.fastpass.TransportConversationActivity;
import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.customview.XLPopupView;
import com.cyvolio.fastpass.customview.XLPullGridView;
import com.cyvolio.fastpass.customview.XLPullGridView.OnRefreshListener;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.task.server.FilesReqInfo.FileInfo;
import com.cyvolio.fastpass.thumbnail.WBThumbnailHelper;
import com.cyvolio.fastpass.thumbnail.WBThumbnailHelper.OnGetThumbnailListener;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.view.IViewChangeListener;
import com.cyvolio.fastpass.view.MainHeadView;
import com.cyvolio.fastpass.view.ScrollLayout;
import com.cyvolio.fastpass.wb.PhotosSyncManager;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.WalkBox.WalkboxUIListener;
import com.cyvolio.fastpass.wb.list.Info;
import com.cyvolio.fastpass.wb.list.InfoList;
import com.cyvolio.fastpass.wb.list.WBFile;
import com.cyvolio.fastpass.wb.ui.WBCaptureActivity;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Handles grid item clicks, pull refresh, guide page changes and view clicks itself, so one
 * onClick sorts the header, bottom-bar and login buttons by view id.
 */
public class WBPhotosFragment extends BaseFragment implements OnItemClickListener,
        OnClickListener, OnRefreshListener, IViewChangeListener {
    private static final String TAG = "WBPhotosFragment";
    /** 网盘photos根目录  **/
    private static final String PHOTOS_WB_PATH      = "/手机相册";
    /** 缓存图片数量  **/
    private static final int CACHE_CAPACITY         = 256;
    /** 网络请求一次最大的图片个数 **/
    private static final int MAX_NODES              = 50;
    
    /** 网盘超时 **/
    private static final int NOTIFY_WB_TIMEOUT          = 1;
    /** 网盘403 错误 **/
    private static final int NOTIFY_WB_HTTP_UNAUTHRIZED = 2;
    /** 网盘else 错误  **/
    private static final int NOTIFY_WB_OTHER_ERROR = 3;
    /** 缩略图获取后刷新 **/
    private static final int NOTIFY_UPDATE_ADAPTER = 4;
    /** 网盘获取数据结束 **/
    private static final int NOTIFY_WB_GETED       = 6;
    /** 登录返回失败 **/
    private static final int NOTIFY_WB_LOGIN_FAIL  = 5;
    /** 注册返回失败 **/
    private static final int NOTIFY_WB_REGISTER_FAIL   = 7;
    /** 网盘删除文件后更换成功 **/
    private static final int NOTIFY_WB_DELETE_SUCCESS  = 8;
    /** 网络不可用  **/
    private static final int NOTIFY_NET_INAVAILABLE    = 9;
    
    /** 拍摄请求码 **/
    private static final int CAPTURE_REQUEST_CODE    = 1012;
    /** 注册请求码 **/
    private static final int REGISTER_REQUEST_CODE   = 1011;
    /** 登录请求码 **/
    private static final int LOGIN_REQUEST_CODE      = 1010;
    /** 发送文件请求码 **/
    private static final int SEND_REQUEST_CODE       = 1013;
    /** 图片浏览 **/
    private static final int BROWER_REQUEST_CODE     = 1014;
    
    /**
     * Picks which title, buttons and dismiss behaviour showDialog loads into the one shared
     * dialog.
     */
    private static final int MODE_DLG_SYNC           = 1030;
    private static final int MODE_DLG_GET_FILE       = 1031;
    private static final int MODE_DLG_DELETE         = 1032;
    private static final int MODE_DLG_RETRY_DELETE   = 1033;
    
    /**
     * Operation modes are made distinct from the dialog modes by adding 10: GET_FILE is
     * 1031+10=1041, DELETE is 1032+10=1042 and SEND is 1033+10=1043, while NONE is 1040.
     */
    private static final int OPERATION_MODE_NONE     = 1040;
    private static final int OPERATION_MODE_GET_FILE = MODE_DLG_GET_FILE + 10;
    private static final int OPERATION_MODE_DELETE   = MODE_DLG_DELETE + 10;
    private static final int OPERATION_MODE_SEND     = MODE_DLG_RETRY_DELETE + 10;
    
    /** 确定按钮ID  **/
    private static final int ID_BTN_DLG_CONFIRM      = 1020;
    /** 取消按钮ID **/
    private static final int ID_BTN_DLG_CANCEL       = ID_BTN_DLG_CONFIRM + 1;
    
    private View mPhotosView                         = null; //总UI布局
    
    /**
     * Its getView() is added to the head layout in findView, and it reports pull refreshes back
     * through onRefresh.
     */
    private XLPullGridView mPhotosGrid               = null;
    
    /**
     * The auto-backup prompt row; onResume and the sync dialog buttons show it only while the
     * "wb_auto_bakup" preference is false.
     */
    private View mPhotosSyncView                     = null;
    /**
     * Toggles the "wb_auto_bakup" preference directly; the listener set in initWidget does not
     * hide mPhotosSyncView.
     */
    private CheckBox mPhotosSyncCB                   = null;
    
    /**
     * One dialog instance serves all four MODE_DLG_* cases; showDialog overwrites its title, both
     * buttons and its dismiss listener every time it is called.
     */
    private XLDialogNew mSyncTipDlg                  = null;
    
    //不登录提示的滑动控件
    private ScrollLayout mScrollLy;
    /**
     * Holds one dot per guide page; mImageViews[i] is child i of this layout.
     */
    private LinearLayout mDotLy;
    /**
     * Filled in initGuide with one entry per ScrollLayout child, so it needs at least that many
     * dot children.
     */
    private ImageView[] mImageViews;
    private int mViewCount;
    /**
     * Index of the current guide page; its dot is the only disabled one.
     */
    private int mCurSel;
    
    //编辑控件
    private XLPopupView mEditView                    = null;
    /**
     * Bottom-bar action button; updateEditViewBtn enables it only while something is selected.
     */
    private View        mOperationView               = null;
    private TextView    mTVOperation                 = null;
    private ImageView   mImgOperation                = null;
    private Button      mBtnSelectAll                = null;
    
    //网盘登录控件
    private View mLoginView                          = null;
    private Button mBtnLogin                         = null;
    private Button mBtnRegister                      = null;
    
    //网盘UI控件
    private View mPhotosWBView                      = null;
    
    /**
     * Hold the dialog's left and right buttons, which initDialog gives the ids ID_BTN_DLG_CONFIRM
     * and ID_BTN_DLG_CANCEL.
     */
    private Button mBtnConfirm                       = null;
    private Button mBtnCancel                        = null;
    
    /** 网盘设备页Adapter */
    private PhotosAdapter   mPhotosAdapter           = null;
    /** 网盘文件列表  **/
    private ArrayList<WBFile> mWalkboxFiles          = new ArrayList<WBFile>();
    
    /**
     * Built at the end of initWidget on the main thread; network and thumbnail callbacks post here
     * instead of touching views themselves.
     */
    private UIHandler mUIHandler                     = null;
    
    /**
     * showDialog sets this to false once the dialog is shown, and every dialog button sets it to
     * true, so the sync dialog's dismiss listener can tell a button choice from a dismiss without
     * one.
     */
    private boolean bTipsDlgClick                    = false;
    
    /** 缩略图获取辅助器 **/
    private WBThumbnailHelper mThunbHelper           = null;
    /**
     * Receives each thumbnail file from mThunbHelper; onDestroyView sets it to null.
     */
    private OnGetThumbnailListener mOnGetThumbListener = null;
    /** 缩略图异步获取管理器 **/
    private ImageLoaderManager mImageLoaderManager   = null;
    
    /**
     * True when the whole list counts as selected; the size texts, the check marks and
     * getSelectedItemsPath read it instead of mSelectedItems.
     */
    private boolean bSelectAll                       = false;
    /**
     * True while the bottom edit popup is open; it switches grid clicks from browsing to selecting
     * and makes back close the popup.
     */
    private boolean bEditMode                        = false;
    
    /**
     * Set by each action before it starts its request; UIHandler reads it to choose between
     * closing edit mode and ending the pull refresh. GET_FILE is set only when a listing request
     * fails.
     */
    private int     mCurrentOperation                = OPERATION_MODE_NONE;

    /**
     * Target device from the picker; while null, send() opens the picker instead of uploading.
     */
    private HostInfo mHostInfo                       = null;
    /**
     * Rebuilt from the selection by sendSeletedItem and handed to the upload task.
     */
    private ArrayList<FileInfo> mSendFiles           = new ArrayList<FileInfo>();
    
    /**
     * Count of listing nodes received so far, which is also where the next page starts;
     * getWalkboxPhotos resets it to 0.
     */
    private int mWBOffset                            = 0;
    
    /**
     * Set on return from the photo browser so the next onResume skips the reload once; onResume
     * then clears it.
     */
    private boolean bBrowserBack                     = false;
    /**
     * Set at the start of onItemClick and cleared at its end.
     */
    private boolean bClickBrowser                    = false;

	/**
	 * Thumbnails are requested only while this is idle; going back to idle redraws the grid so
	 * visible cells queue their loads then.
	 */
	private int mGridScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    
    /**
     * Takes no arguments; the fragment restores its state from preferences and WalkBox in
     * onResume.
     */
    public static WBPhotosFragment newInstance() {
        WBPhotosFragment f = new WBPhotosFragment();
        
        return f;
    }
    
    /**
     * Starts with no pending operation, so the first onResume is allowed to run checkLogin.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mCurrentOperation = OPERATION_MODE_NONE;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    /**
     * Sets up the shared header: a fixed title, the right button for delete and the second right
     * button for send, both sent to this onClick. The header is looked up in the host activity the
     * first time it is needed.
     */
    @Override
    public void adaptHeadViewToMyView() {
        if (mHeadView == null) {
            mHeadView = (MainHeadView)mActivityR.findViewById(R.id.head_view_layout);
        }
        
        mHeadView.setCenterTitleClickable(false);
        mHeadView.setCenterTitleText(R.string.photos_from_walkbox);
        mHeadView.setCenterTitleVisibility(View.VISIBLE);
        
        mHeadView.setHeadRightTVBackgroundResource(R.drawable.btn_del_selector);
        mHeadView.setHeadRightTVEnabled(true);
        mHeadView.setHeadRightTVOnClickListener(this);
        mHeadView.setHeadRightTVVisibility(View.VISIBLE);
        mHeadView.setHeadRightTVSelected(false);
        
        mHeadView.setHeadRightTV2BackgroundResource(R.drawable.btn_transport_selector);
        mHeadView.setHeadRightTV2Enabled(true);
        mHeadView.setHeadRightTV2OnClickListener(this);
        mHeadView.setHeadRightTV2Visibility(View.VISIBLE);
        mHeadView.setHeadRightTV2Selected(false);
    }
    
    /**
     * findView must run first because initWidget and initGuide use the views it stores in fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPhotosView = inflater.inflate(R.layout.photos_wb_fragment_view, container, false);
        
        findView();
        initWidget();
        initGuide();
        
        return mPhotosView;
    }
    
    /**
     * Removes the popup animation listener; onResume installs a fresh one.
     */
    @Override
    public void onPause() {
        super.onPause();
        mEditView.setAnimationListener(null);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Stops the thumbnail pool, waiting at most 200 ms before forcing it, and then release()
     * evicts every cached bitmap.
     */
    @Override
    public void onDestroyView() {
        if(mOnGetThumbListener != null) mOnGetThumbListener = null;
        
        mImageLoaderManager.stopImageLoadTask();
        
        release();
        
        super.onDestroyView();
    }
    
    /**
     * On the first resume ever, the "photos_dlg" flag is still false, so the sync dialog is shown
     * and its dismiss listener runs checkLogin. On later resumes the sync row follows the backup
     * preference, and the list reloads unless a send is in progress or the photo browser just
     * returned.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        if(!PreferenceHelper.getBoolean(mActivityR, "photos_dlg", false)) {
            PreferenceHelper.setBoolean(mActivityR, "photos_dlg", true);
            showDialog(MODE_DLG_SYNC);
        }else {
            if(PreferenceHelper.getBoolean(mActivityR, "wb_auto_bakup", false)) {
                mPhotosSyncView.setVisibility(View.GONE);
            }else {
                mPhotosSyncView.setVisibility(View.VISIBLE);
            }
            
            if (mCurrentOperation != OPERATION_MODE_SEND && !bBrowserBack) {
                checkLogin();
            }
        }
        
        bBrowserBack = false;
        
        // When the popup's animation ends, header buttons are re-enabled: in edit mode only the
        // one now acting as cancel for the current operation, otherwise both.
        mEditView.setAnimationListener(new AnimationListener() {
            
            public void onAnimationStart(Animation animation) {
            }
            
            public void onAnimationRepeat(Animation animation) {
            }
            
            public void onAnimationEnd(Animation animation) {
                if (bEditMode) {
                    if (mCurrentOperation == OPERATION_MODE_DELETE) {
                        mHeadView.setHeadRightTVEnabled(true);
                    } else if (mCurrentOperation == OPERATION_MODE_SEND) {
                        mHeadView.setHeadRightTV2Enabled(true);
                    }
                } else {
                    mHeadView.setHeadRightTVEnabled(true);
                    mHeadView.setHeadRightTV2Enabled(true);
                }
            }
        });
        
        // Cleared before hideEditView so the end-of-animation listener above re-enables both
        // header buttons; hideEditView acts on whether the popup is showing, not on this flag.
        bEditMode = false;
        
        // If the popup is already closed there is no animation to re-enable the buttons, so that
        // is done here.
        if (mEditView.isShowing()) {
            hideEditView();
        } else {
            mHeadView.setHeadRightTVEnabled(true);
            mHeadView.setHeadRightTV2Enabled(true);
        }
    }
    
    /**
     * Does nothing when the layout was not inflated, and then initWidget and initGuide find null
     * fields.
     */
    private void findView() {
        if (mPhotosView != null) {
            mPhotosWBView   = mPhotosView.findViewById(R.id.photos_wb_view);
            mPhotosGrid     = (XLPullGridView)mPhotosView.findViewById(R.id.photos_grid_view);
            mPhotosSyncView = mPhotosView.findViewById(R.id.photos_sync_view);
            mPhotosSyncCB   = (CheckBox)mPhotosView.findViewById(R.id.photos_sync_cb);

            mEditView       = (XLPopupView)mPhotosView.findViewById(R.id.photos_operation_pv);
            mOperationView  = mPhotosView.findViewById(R.id.photos_operation_view);
            mTVOperation    = (TextView)mPhotosView.findViewById(R.id.photos_operation_tv);
            mImgOperation   = (ImageView)mPhotosView.findViewById(R.id.photos_operation_img);
            mBtnSelectAll   = (Button)mPhotosView.findViewById(R.id.photos_btn_select_all);
            
            mLoginView      = mPhotosView.findViewById(R.id.photos_wb_login_view);
            mBtnLogin       = (Button)mPhotosView.findViewById(R.id.nl_btn_login);
            mBtnRegister    = (Button)mPhotosView.findViewById(R.id.nl_btn_register);
            
            ((LinearLayout)mPhotosView.findViewById(R.id.photos_grid_head_view)).addView(mPhotosGrid.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            
            // Tracks the scroll state for getView, which starts thumbnail loads only while the
            // grid is idle.
            mPhotosGrid.setThisOnScrollListener(new OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mGridScrollState = scrollState;
					// Once the grid stops, a redraw lets each visible uncached cell submit its
					// load.
					if(mGridScrollState == OnScrollListener.SCROLL_STATE_IDLE){
						mPhotosAdapter.notifyDataSetChanged();
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
        }
    }
    
    /**
     * Builds the paging dots for the not-logged-in guide. Each dot's tag holds its page index, so
     * a click can both move the dot and snap the pager to that page.
     */
    private void initGuide(){
        mScrollLy = (ScrollLayout)mPhotosView.findViewById(R.id.not_login_scrollLy);
        mDotLy = (LinearLayout)mPhotosView.findViewById(R.id.not_login_dot_ly);
        mViewCount = mScrollLy.getChildCount();
        mImageViews = new ImageView[mViewCount];
        for (int i = 0; i < mViewCount; i++) {
            mImageViews[i] = (ImageView) mDotLy.getChildAt(i);
            mImageViews[i].setEnabled(true);
            mImageViews[i].setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    setCurPoint(pos);
                    mScrollLy.snapToScreen(pos);
                }
            });
            mImageViews[i].setTag(i);
        }
        mCurSel = 0;
        // The disabled dot marks the current page; page 0 starts current.
        mImageViews[mCurSel].setEnabled(false);
        mScrollLy.setOnViewChangeListener(this);
    }
    
    /**
     * Creates the shared dialog only once; later calls keep the same instance and the ids already
     * set.
     */
    private void initDialog() {
        if (mSyncTipDlg == null) {
            mSyncTipDlg = new XLDialogNew(mActivityR);
        
            mBtnConfirm = mSyncTipDlg.getmBtnL();
            mBtnConfirm.setId(ID_BTN_DLG_CONFIRM);
        
            mBtnCancel = mSyncTipDlg.getmBtnR();
            mBtnCancel.setId(ID_BTN_DLG_CANCEL);
        }
    }
    
    private void initWidget() {
        if (mPhotosView != null) {
            initDialog();
            
            // Acts only on categories 1001 and 1002 with a non-null param, which is the file name
            // ImageLoader passes. It decodes the thumbnail and caches it only if that name has no
            // bitmap yet, then posts NOTIFY_UPDATE_ADAPTER so the redraw happens on the main
            // thread.
            mOnGetThumbListener = new OnGetThumbnailListener() {
                
                @Override
                public void onGetThumbnail(int category, String thumbFile, Object param) {
                    if ((category == 1002 || category == 1001) && param != null) {
                        if (thumbFile != null) {
                            Bitmap b = BitmapFactory.decodeFile(thumbFile);
                            
                            if(b != null && mLruCache.get((String)param) == null){
                                mLruCache.put((String)param, b);
                                mUIHandler.obtainMessage(NOTIFY_UPDATE_ADAPTER, param).sendToTarget();
                            }
                        }
                    }
                }
            };
            
            // Thumbnails are requested at 70 dp converted to pixels for this device.
            int itemHeight = UtilAndroid.dpToPx(70, mActivityR);
            mThunbHelper   = new WBThumbnailHelper(itemHeight, mOnGetThumbListener);
            mImageLoaderManager = new ImageLoaderManager();
            
            mBtnLogin.setOnClickListener(this);
            mBtnRegister.setOnClickListener(this);
            mOperationView.setOnClickListener(this);
            mBtnSelectAll.setOnClickListener(this);
            
            // Drops any selection left over from a previous view of this fragment.
            mSelectedItems.clear();
            
            mPhotosSyncCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking stores true and starts a photo sync; unchecking only stores false.
                    if(isChecked) {
                        PreferenceHelper.setBoolean(mActivityR, "wb_auto_bakup", true);
                        PhotosSyncManager.getInstance().syncPhotosForExtraClsCall();
                    }else {
                        PreferenceHelper.setBoolean(mActivityR, "wb_auto_bakup", false);
                    }
                }
            });
            
            // The adapter holds the same list object as mWalkboxFiles, so any clear or add below
            // shows up at the next redraw.
            mPhotosAdapter = new PhotosAdapter(mActivityR);
            mPhotosAdapter.setData(mWalkboxFiles);
            
            mPhotosGrid.setAdapter(mPhotosAdapter);
            mPhotosGrid.setonRefreshListener(this);
            mPhotosGrid.setOnItemClickListener(this);
            
            mUIHandler = new UIHandler(this);
        }
    }
    
    /**
     * Loads the list only when WalkBox reports both a login and a network. Otherwise it empties
     * the list, shows the login view and makes the header buttons INVISIBLE, which hides them but
     * keeps their layout space.
     */
    private void checkLogin() {
        //判断登录和网络状态
        if (WalkBox.isLogin() && WalkBox.isNetAvailable()) {
            mLoginView.setVisibility(View.GONE);
            mPhotosWBView.setVisibility(View.VISIBLE);
            getWalkboxPhotos();
            mHeadView.setHeadRightTVVisibility(View.VISIBLE);
            mHeadView.setHeadRightTV2Visibility(View.VISIBLE);
        } else {
            mWalkboxFiles.clear();
            mLoginView.setVisibility(View.VISIBLE);
            mPhotosWBView.setVisibility(View.GONE);
            mHeadView.setHeadRightTVVisibility(View.INVISIBLE);
            mHeadView.setHeadRightTV2Visibility(View.INVISIBLE);
        }
    }

    /**
     * Every completion passes through here, but only calls tagged "WBPhotosFragment" by
     * deleteWBItem are handled. The checks run in order: 0 is success, then 403, then 10012 as a
     * timeout; other codes become no-network or other-error depending on the network state when
     * the callback runs.
     */
    private WalkboxUIListener mOnDelWBFileListener = new WalkboxUIListener() {
        
        @Override
        public void onCompleted(int error_code, Object result_desc, Object userdata) {
            if ("WBPhotosFragment".equals(userdata)) {
                UtilUI.dismissProgressDialog();
                
                if (error_code == 0) {
                    mUIHandler.sendEmptyMessage(NOTIFY_WB_DELETE_SUCCESS);
                } else if(error_code == 403){
                    mUIHandler.sendEmptyMessage(NOTIFY_WB_HTTP_UNAUTHRIZED);
                }else if(error_code == 10012){
                    mUIHandler.sendEmptyMessage(NOTIFY_WB_TIMEOUT);
                }else if(!WalkBox.isNetAvailable()) {
                    mUIHandler.sendEmptyMessage(NOTIFY_NET_INAVAILABLE);
                } else{
                    mUIHandler.sendEmptyMessage(NOTIFY_WB_OTHER_ERROR);
                }
            }
        }
    };
    
    /**
     * Clears the list and redraws right away, so only the capture cell shows while loading. The
     * first request asks from offset 0 with a count of -1, and each later page asks for MAX_NODES
     * starting at mWBOffset.
     */
    private void getWalkboxPhotos() {
        if (!mWalkboxFiles.isEmpty()) {
            mWalkboxFiles.clear();
        }
        
        mWBOffset = 0;
        
        mPhotosAdapter.notifyDataSetChanged();
        
        // 下拉刷新时不显示进度框
        if (mPhotosGrid.getState() != 2 && mPhotosGrid.getState() != 4) {
            UtilUI.showProgressDialog(mActivityR, null, mActivityR.getString(R.string.photos_getting_wb_photos_info), true);
        }
        WalkBox.getInstance().getFileList(PHOTOS_WB_PATH, mWBOffset, -1, new WalkboxUIListener() {
            
            @Override
            public void onCompleted(int error_code, Object result_desc, Object userdata) {
                // Ignores results that arrive after the fragment has left its activity.
                if (getActivity() == null) {
                    return;
                }
                
                if (error_code == 0) {
                    InfoList infolist = (InfoList) result_desc;
                    if (infolist != null){
                        for(Info mInfo : infolist.mInfoList) {
                            if(mInfo.mType == 1) {
                                WBFile file = (WBFile) mInfo;
                                 // Only uploaded files whose UtilWalkBox type code is 1001 are
                                 // listed; other nodes still count toward the offset.
                                 if(file.isUploaded && 1001 == UtilWalkBox.getFileType(file.mName)) {
                                     synchronized (mWalkboxFiles) {
                                         mWalkboxFiles.add(file);
                                     }
                                 }
                            }
                        }
                        
                        // mNodeNum counts every node in the page, filtered or not, so the offset
                        // follows the server's position. For example, with 120 nodes and pages of
                        // 50, 50 and 20, the offset goes 50, 100, 120, and the third callback
                        // posts NOTIFY_WB_GETED.
                        mWBOffset += infolist.mNodeNum;
                        
                        if(mWBOffset < infolist.mTotalNodes){
                            // Passes this same listener again, so paging continues callback by
                            // callback until the offset reaches mTotalNodes.
                            WalkBox.getInstance().getFileList(PHOTOS_WB_PATH, mWBOffset, MAX_NODES, this, "NETDISK");
                        }else{
                            UtilUI.dismissProgressDialog();
                            mUIHandler.sendEmptyMessage(NOTIFY_WB_GETED);
                        }
                    }
                } else {
                    UtilUI.dismissProgressDialog();
                    // Tells UIHandler that the failure came from a listing, so it ends the pull
                    // refresh or offers a retry dialog.
                    mCurrentOperation = OPERATION_MODE_GET_FILE;
                    
                    if (error_code == 403) {
                        mUIHandler.sendEmptyMessage(NOTIFY_WB_HTTP_UNAUTHRIZED);
                    } else if(error_code == 10012){
                        mUIHandler.sendEmptyMessage(NOTIFY_WB_TIMEOUT);
                    }else if (WalkBox.isNetAvailable()) {
                        mUIHandler.sendEmptyMessage(NOTIFY_WB_OTHER_ERROR);
                    } else {
                        mUIHandler.sendEmptyMessage(NOTIFY_NET_INAVAILABLE);
                    }
                }
            }
        }, "NETDISK");
    }
    
    /**
     * Asks the login screen to return a result; onActivityResult treats any result code other than
     * 3 as a failure.
     */
    private void gotoLogin() {
        mCurrentOperation = OPERATION_MODE_NONE;
        
        Intent intent = new Intent(mActivityR, LoginActivity.class);
        intent.putExtra("loginforresult", true);
        startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
    
    private void gotoRegister() {
        mCurrentOperation = OPERATION_MODE_NONE;
        
        startActivityForResult(new Intent(mActivityR, RegisterActivity.class), REGISTER_REQUEST_CODE);
    }
    
    private void gotoCapture() {
        mCurrentOperation = OPERATION_MODE_NONE;
        
        Intent intent = new Intent(mActivityR, WBCaptureActivity.class);
        startActivityForResult(intent, CAPTURE_REQUEST_CODE);
    }
    
    /**
     * In edit mode all header buttons are disabled until the popup animation ends; the button for
     * the current operation turns into cancel and the other one is hidden. Leaving edit mode
     * restores both buttons and their normal icons.
     */
    private void changeHeadViewByEditMode() {
        if (bEditMode) {
            mHeadView.setHeadLeftTVEnabled(false);
            mHeadView.setHeadRightTV2Enabled(false);
            mHeadView.setHeadRightTVEnabled(false);
            
            if (mCurrentOperation == OPERATION_MODE_DELETE) {
                mHeadView.setHeadRightTV2Visibility(View.GONE);
                mHeadView.setHeadRightTVBackgroundResource(R.drawable.general_btn_cancel_selector);
            } else {
                mHeadView.setHeadRightTVVisibility(View.GONE);
                mHeadView.setHeadRightTV2BackgroundResource(R.drawable.general_btn_cancel_selector);
            }
        } else {
            mHeadView.setHeadLeftTVEnabled(true);
            mHeadView.setHeadRightTVVisibility(View.VISIBLE);
            mHeadView.setHeadRightTV2Visibility(View.VISIBLE);
            
            mHeadView.setHeadRightTV2BackgroundResource(R.drawable.btn_transport_selector);
            mHeadView.setHeadRightTVBackgroundResource(R.drawable.btn_del_selector);
        }
    }
    
    /**
     * Loads the content for the given mode into the shared dialog and shows it unless it is
     * already showing; an unknown mode just re-shows the current content.
     */
    private void showDialog(int mode) {
        if (mode == MODE_DLG_SYNC) {
            mSyncTipDlg.setXLTitle(mActivityR.getString(R.string.photos_whether_sync));
            mSyncTipDlg.setXLInfo(mActivityR.getString(R.string.photos_sync_tips));
            mSyncTipDlg.setXLButtonL(true, mActivityR.getString(R.string.unset), 0, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceHelper.setBoolean(mActivityR, "wb_auto_bakup", false);
                    bTipsDlgClick = true;
                    hideSyncTipsDlg();
                    mPhotosSyncView.setVisibility(View.VISIBLE);
                }
            });
            
            mSyncTipDlg.setXLButtonR(true, mActivityR.getString(R.string.set), 0, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceHelper.setBoolean(mActivityR, "wb_auto_bakup", true);
                    bTipsDlgClick = true;
                    hideSyncTipsDlg();
                    mPhotosSyncView.setVisibility(View.GONE);
                    
                    PhotosSyncManager.getInstance().syncPhotosForExtraClsCall();
                }
            });
            
            // Because the first onResume skips checkLogin, this listener starts the first load. A
            // dismiss without any button click stores auto backup as false.
            mSyncTipDlg.setOnDismissListener(new OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog) {
                    checkLogin();
                    
                    if(!bTipsDlgClick) {
                        PreferenceHelper.setBoolean(mActivityR, "wb_auto_bakup", false);
                    }
                }
            });
        } else if (mode == MODE_DLG_GET_FILE) {
            mSyncTipDlg.setXLTitle(mActivityR.getString(R.string.filelist_is_null));
            mSyncTipDlg.setXLInfo(null);
            mSyncTipDlg.setXLButtonL(true, mActivityR.getString(R.string.get_file_list_again), 0, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bTipsDlgClick = true;
                    hideSyncTipsDlg();
                    
                    getWalkboxPhotos();
                }
            });
            
            mSyncTipDlg.setXLButtonR(true, mActivityR.getString(R.string.cancel), 0, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bTipsDlgClick = true;
                    hideSyncTipsDlg();
                }
            });
            
            // Replaces the sync dismiss listener so closing the retry dialog does not reload or
            // change preferences.
            mSyncTipDlg.setOnDismissListener(new OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        } else if (mode == MODE_DLG_DELETE) {
            // The selection size is formatted into the confirmation title.
            int count = mSelectedItems.size();
            
            mSyncTipDlg.setXLTitle(mActivityR.getString(R.string.delete_file_msg, count));
            mSyncTipDlg.setXLInfo(null);
            mSyncTipDlg.setXLButtonL(true, mActivityR.getString(R.string.confirm_btn), 0, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bTipsDlgClick = true;
                    hideSyncTipsDlg();
                    deleteSeletedItem();
                }
            });
            
            mSyncTipDlg.setXLButtonR(true, mActivityR.getString(R.string.bt_name_cancel), 0, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bTipsDlgClick = true;
                    hideSyncTipsDlg();
                }
            });
            
            mSyncTipDlg.setOnDismissListener(new OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }else if (mode == MODE_DLG_RETRY_DELETE) {
            mSyncTipDlg.setXLTitle(mActivityR.getString(R.string.photos_retry_delete));
            mSyncTipDlg.setXLInfo(null);
            mSyncTipDlg.setXLButtonL(true, mActivityR.getString(R.string.confirm_btn), 0, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bTipsDlgClick = true;
                    hideSyncTipsDlg();
                    deleteSeletedItem();
                }
            });
            
            mSyncTipDlg.setXLButtonR(true, mActivityR.getString(R.string.bt_name_cancel), 0, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bTipsDlgClick = true;
                    hideSyncTipsDlg();
                }
            });
            
            mSyncTipDlg.setOnDismissListener(new OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
        
        if (mSyncTipDlg != null && !mSyncTipDlg.isShowing()) {
            mSyncTipDlg.show();
            
            // Cleared only after show(), so button clicks from now on mark this showing of the
            // dialog.
            bTipsDlgClick = false;
        }
    }
    
    /**
     * A pull refresh repeats the full listing from offset 0.
     */
    @Override
    public void onRefresh() {
        getWalkboxPhotos();
    }
    
    private void showEditView() {
        // The count includes the capture cell, so more than 1 means at least one photo; with none,
        // the count is 1 and a toast appears instead.
        if (mPhotosAdapter.getCount() > 1) {
            if (!mEditView.isShowing()) {
                bEditMode = true;
                
                // Send mode opens with every photo selected and the select-all button in its
                // unmark state.
                if (mCurrentOperation == OPERATION_MODE_SEND) {
                    bSelectAll = true;
                    mBtnSelectAll.setBackgroundResource(R.drawable.bottom_unmark_bg_selector);
                    updateSelectedItemBySelectAllBtn();
                }
                
                changeHeadViewByEditMode();
                
                mEditView.show();
                updateEditViewBtn();
                mPhotosAdapter.notifyDataSetChanged();
            }
        } else {
            mCurrentOperation = OPERATION_MODE_NONE;
            
            UtilUI.showToast(mActivityR, mActivityR.getString(R.string.there_is_no_item), Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Does nothing if the popup is already closed. Otherwise it resets the selection and the
     * header, then redraws so the check marks disappear.
     */
    private void hideEditView() {
        if (mEditView.isShowing()) {
            bEditMode = false;
            bSelectAll = false;
            mSelectedItems.clear();
            changeHeadViewByEditMode();
            mEditView.dismiss();
            mPhotosAdapter.notifyDataSetChanged();
        }
    }
    
    private void hideSyncTipsDlg() {
        if (mSyncTipDlg != null && mSyncTipDlg.isShowing()) {
            mSyncTipDlg.dismiss();
        }
    }
    
    /**
     * Removes the cached local copies first and then starts the remote delete. The progress dialog
     * shown here is closed by mOnDelWBFileListener, or by deleteWBItem when there is nothing to
     * delete.
     */
    private void deleteSeletedItem() {
        mCurrentOperation = OPERATION_MODE_DELETE;
        
        UtilUI.showProgressDialog(mActivityR, null, mActivityR.getString(R.string.photos_deleting_file),false);
        deleteLocalItem();
        deleteWBItem();
    }
    
    /**
     * The local copy path is the NetDiskCache directory plus the file's mCid plus its lower-cased
     * extension, so "IMG_1.JPG" with mCid "abc" becomes ".../abc.jpg". A name without a dot gets
     * no suffix.
     */
    private void deleteLocalItem() {
        Iterator<Integer> it = mSelectedItems.keySet().iterator();
	    while (it.hasNext()) {
	        Integer id = it.next();
	        WBFile file = mSelectedItems.get(id);
	        
	        String filePath = null;
	        String suffix = null;
            int index = file.mName.lastIndexOf(".");
            if(index != -1) {
                suffix = file.mName.substring(index).toLowerCase();
            }
            
            filePath = Configs.getDir("/FastPass/NetDiskCache") + "/" + file.mCid + (suffix == null ? "" : suffix);
            File fileSource = new File(filePath);
            if(fileSource.exists() && fileSource.isFile()) {
                try{
                    // A SecurityException on one file is ignored so the loop goes on with the
                    // rest.
                    fileSource.delete();
                }catch (SecurityException e) {
                }
            }
        }
    }
    
    /**
     * All selected files go into one delFile request; if the selection is empty, edit mode and the
     * progress dialog are closed here.
     */
    private void deleteWBItem() {
        ArrayList<Info> infoList = new ArrayList<Info>();
        
        Iterator<Integer> it = mSelectedItems.keySet().iterator();
        while(it.hasNext()) {
            Integer id = it.next();
            WBFile mWBItem = mSelectedItems.get(id);
            
            infoList.add(mWBItem);
        }
        
        if (!infoList.isEmpty()) {
            WalkBox.getInstance().delFile(infoList, mOnDelWBFileListener, "NETDISK","WBPhotosFragment");
        } else {
            hideEditView();
            
            UtilUI.dismissProgressDialog();
        }
    }
       
    /**
     * Without a target, it opens the device picker with the file count; the picker's result comes
     * back through onActivityResult, which sets mHostInfo and calls send again. With a target, it
     * uploads and opens the conversation screen only if the host can link by Wi-Fi or by WB
     * transfer.
     */
    private void send() {
        if (mHostInfo == null) {
            Intent intent = new Intent(mActivityR, DeviceFragmentActivity.class);
            intent.putExtra("send_number", mSendFiles.size());
            intent.putExtra("send_anim", true);
            
            startActivityForResult(intent, SEND_REQUEST_CODE);
        } else {
            Intent intent = new Intent(mActivityR, TransportConversationActivity.class);
            UtilUI.intentSetHostInfo(intent, mHostInfo);
            
            if (mHostInfo.canWifiLink() || mHostInfo.canWBTranLink()) {
                FBTaskManager.getInstance().createUploadTask(mHostInfo, mSendFiles, 2);

                // Clearing the target makes the next send go through the picker again.
                mHostInfo = null;
                
                startActivity(intent);
            }
        }
    }
    
    /**
     * Copies each selected file into a new FileInfo: no database id (-1), catalog "IMAGE", its
     * share URL and its remote path. It must run before hideEditView clears the selection.
     */
    private void sendSeletedItem() {
        mCurrentOperation = OPERATION_MODE_SEND;
        
        mHostInfo = null;
        mSendFiles.clear();
        
        Iterator<Integer> it = mSelectedItems.keySet().iterator();
        while(it.hasNext()) {
            Integer id = it.next();
            WBFile mWBFile = mSelectedItems.get(id);
            FileInfo fileInfo = new FileInfo();
            fileInfo.mdbid   = -1;
            fileInfo.mName   = mWBFile.mName;
            fileInfo.mCatolog = "IMAGE";
            fileInfo.mFileSize = mWBFile.mSize;
            fileInfo.mUrl = mWBFile.mShareUrl;
            fileInfo.mWpath = mWBFile.mPath;
            
            mSendFiles.add(fileInfo);
        }
        
        send();
    }
    
    /**
     * With select-all, URLs come in list order; otherwise they follow the iteration order of the
     * HashMap, which is not the grid order.
     */
    public List<String> getSelectedItemsPath() {
        List<String> pathList = new ArrayList<String>();
        
        if (bSelectAll) {
            for (int i = 0; i < mWalkboxFiles.size(); i++) {
                WBFile mWBFile = mWalkboxFiles.get(i);
                pathList.add(mWBFile.mShareUrl);
            }
        } else {
            Iterator<Integer> it = mSelectedItems.keySet().iterator();
            while(it.hasNext()) {
                Integer id = it.next();
                WBFile mWBFile = mSelectedItems.get(id);
                pathList.add(mWBFile.mShareUrl);
            }
        }
        
        return pathList;
    }
    
    /**
     * Gives the number shown on the operation button: the whole list under select-all, otherwise
     * the selection size.
     */
    private String createStringForOperationSize() {
        String size = bSelectAll ? String.valueOf(mWalkboxFiles.size()) : String.valueOf(mSelectedItems.size());
        
        return size == null ? "" : size;
    }
    
    /**
     * Same count wrapped in brackets, so 3 selected gives "(3)".
     */
    private String createStringWithBrackets() {
        String size = bSelectAll ? String.valueOf(mWalkboxFiles.size()) : String.valueOf(mSelectedItems.size());
        
        return size == null ? "" : "(" + size + ")";
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The picker reports a choice with result code 1 and a "peerid" extra; the host is
            // looked up by that id and then resolved again through HostManager before sending.
            case SEND_REQUEST_CODE:
                if (resultCode == 1) {
                    if (data != null) {
                        String peerId = data.getStringExtra("peerid");
                        
                        HostInfo hostInfo = HostManager.getInstance().getHostInfoByPeerId(peerId);
                        mHostInfo = HostManager.getInstance().getHostInfoByHostInfo(hostInfo);
                        
                        send();
                    }
                }
                break;
                
            case LOGIN_REQUEST_CODE:
                // Result code 3 is the only one that skips the failure toast.
                if (resultCode == 2) {
                    mUIHandler.sendEmptyMessage(NOTIFY_WB_LOGIN_FAIL);
                } else if (resultCode != 3) {
                    mUIHandler.sendEmptyMessage(NOTIFY_WB_LOGIN_FAIL);
                }
                break;
                
            case REGISTER_REQUEST_CODE:
                if (resultCode != Activity.RESULT_OK) {
                    mUIHandler.sendEmptyMessage(NOTIFY_WB_REGISTER_FAIL);
                }
                break;
                
            // Only sets the flag; onResume then skips its reload once.
            case BROWER_REQUEST_CODE:
                bBrowserBack = true;
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Ignores indexes outside the page range and the page already current; otherwise it re-enables
     * the old dot and disables the new one.
     */
    private void setCurPoint(int index) {
        if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
            return;
        }
        mImageViews[mCurSel].setEnabled(true);
        mImageViews[index].setEnabled(false);
        mCurSel = index;
    }
    
    /**
     * In edit mode both the down and up events of back are consumed, so the host does not handle
     * them; only the down event closes the popup.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && bEditMode) {
            handled = true;
            
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                hideEditView();
            }
        }
        
        return handled;
    }
    
    /**
     * Keeps the dots in step when the guide is swiped instead of tapped.
     */
    @Override
    public void OnViewChange(int view) {
        setCurPoint(view);
    }
    
    /** 网盘Adapter */
    private final class PhotosAdapter extends BaseAdapter{
        private LayoutInflater mInflater = null;
        
        /**
         * Set by setData to the fragment's own list, so changes to that list need only a
         * notifyDataSetChanged.
         */
        private ArrayList<WBFile> mWBFiles = null;
        
        public PhotosAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        
        /**
         * A null argument gives an empty list, so getCount and getView always have a list to read.
         */
        public void setData(ArrayList<WBFile> mWBFiles) {
            if (mWBFiles == null) {
                this.mWBFiles = new ArrayList<WBFile>();
            } else {
                this.mWBFiles = mWBFiles;
            }
        }
        
        /** 第一项为拍摄入口 **/
        @Override
        public int getCount() {
            // Cell 0 is the capture entry, so the count is the file count plus 1: 0 files give 1
            // and 5 files give 6.
            return mWBFiles.isEmpty() ? 1 : mWBFiles.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Callers use the position to reach mWalkboxFiles directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled cells may still hold another file's bitmap, background or check mark, so every
         * branch resets those properties before filling them in.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotosItem mPhotosItem = null;
            
            if (convertView == null) {
                mPhotosItem = new PhotosItem();
                convertView = mInflater.inflate(R.layout.photos_item_view, null);
                
                mPhotosItem.viewItem = convertView.findViewById(R.id.photos_item_layout);
                mPhotosItem.imgPhotos = (ImageView)convertView.findViewById(R.id.photos_item_img);
                mPhotosItem.viewMask  = convertView.findViewById(R.id.photos_item_mask);
                mPhotosItem.imgMask   = (ImageView)convertView.findViewById(R.id.photos_item_mask_img);
                mPhotosItem.pgBar     = (ProgressBar)convertView.findViewById(R.id.photos_item_mask_pg);
                mPhotosItem.imgPhotos.setScaleType(ScaleType.MATRIX);
                
                convertView.setTag(mPhotosItem);
            } else {
                mPhotosItem = (PhotosItem)convertView.getTag();
            }
            
            if (position == 0) {
                // 0xFFFFFF as an Android color has zero alpha, so these backgrounds are
                // transparent.
                mPhotosItem.viewItem.setBackgroundColor(0xFFFFFF);
                mPhotosItem.imgPhotos.setBackgroundResource(R.drawable.photos_capture_selector);
                mPhotosItem.imgPhotos.setImageBitmap(null);
                mPhotosItem.viewMask.setBackgroundColor(0xFFFFFF);
                mPhotosItem.imgMask.setImageResource(0);
            } else {
                // From here on the position indexes mWBFiles and matches the keys of
                // mSelectedItems.
                position -= 1;
                
                mPhotosItem.viewItem.setBackgroundColor(0xFFFFFF);
                mPhotosItem.viewMask.setBackgroundColor(0xFFFFFF);
                mPhotosItem.imgMask.setImageResource(0);
                mPhotosItem.imgMask.setVisibility(View.INVISIBLE);
                mPhotosItem.imgPhotos.setBackgroundResource(0);
                
                ImageView imageView = mPhotosItem.imgPhotos;
                imageView.setImageBitmap(null);
                
                WBFile itemFile = mWBFiles.get(position);
                
                // A cached bitmap is shown at once; otherwise the file-type icon is shown. While
                // the grid is idle, each getView call for an uncached cell submits a load, and the
                // thumbnail listener keeps only the first bitmap for a name.
                if (itemFile != null && itemFile.mThumbnail) {
                    if(mLruCache.get(itemFile.mName) != null) {
                        imageView.setImageBitmap(mLruCache.get(itemFile.mName));
                    } else {
                        imageView.setImageResource(UtilWalkBox.getFileIcon(itemFile.mName));
                        
                        if(mGridScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                            // Passes the file's mCid as the save name and its name as the param,
                            // which later becomes the cache key.
                            mImageLoaderManager.addImageLoadTask(new ImageLoader(WBPhotosFragment.this,itemFile.mThumbnailUrl, itemFile.mCid, itemFile.mName));
                        }
                    }
                } else {
                    imageView.setImageResource(UtilWalkBox.getFileIcon(itemFile.mName));
                }
                
                // Check marks are drawn for every cell under select-all; otherwise a cell gets one
                // only if its index is in mSelectedItems.
                if (bEditMode && mMultiSelected) {
                    if (bSelectAll){
                        mPhotosItem.viewItem.setBackgroundResource(R.drawable.pic_grid_s);
                        mPhotosItem.imgMask.setVisibility(View.VISIBLE);
                        mPhotosItem.imgMask.setImageResource(R.drawable.grid_check);
                    } else {
                        if (!mSelectedItems.isEmpty() && mSelectedItems.containsKey(position)) {                       
                            mPhotosItem.viewItem.setBackgroundResource(R.drawable.pic_grid_s);
                            mPhotosItem.imgMask.setVisibility(View.VISIBLE);
                            mPhotosItem.imgMask.setImageResource(R.drawable.grid_check);
                        }
                    }
                }
            }
            
            return convertView;
        }
    }
    
    /**
     * Holds one cell's views; it is stored in the cell's tag so recycled cells skip findViewById.
     */
    private final static class PhotosItem {
        public View viewItem;
        public ImageView imgPhotos;
        public ImageView imgMask;
        public ProgressBar pgBar;
        public View viewMask;
    }
    
    /**
     * 更新选择个数
     */
    private void updateEditViewBtn() {
        // Does nothing outside edit mode. It shows the count and the color and icon of the current
        // operation, and enables the action only when something is selected.
        if (bEditMode) {
            if (mCurrentOperation == OPERATION_MODE_DELETE) {
                mTVOperation.setText(createStringForOperationSize());
                mOperationView.setBackgroundResource(R.drawable.btn_red_selector);
                mImgOperation.setBackgroundResource(R.drawable.delete_small);
            } else if(mCurrentOperation == OPERATION_MODE_SEND) {
                mTVOperation.setText(createStringForOperationSize());
                mOperationView.setBackgroundResource(R.drawable.btn_blue_selector);
                mImgOperation.setBackgroundResource(R.drawable.transport_small_uns);
            }

            if (bSelectAll){
                mBtnSelectAll.setBackgroundResource(R.drawable.bottom_unmark_bg_selector);
            } else {
                mBtnSelectAll.setBackgroundResource(R.drawable.bottom_mark_bg_selector);
            }
            
            if (mSelectedItems.size() > 0) {
                mOperationView.setEnabled(true);
            } else {
                mOperationView.setEnabled(false);
            }
        }
    }
    
    /**
     * Select-all fills keys 0 to size-1 with the matching files, the same keys onItemClick uses;
     * turning it off empties the selection.
     */
    private void updateSelectedItemBySelectAllBtn() {
        if (bSelectAll) {
            mSelectedItems.clear();
        
            for(int i = 0; i < mWalkboxFiles.size(); i ++) {
                mSelectedItems.put(i, mWalkboxFiles.get(i));
            }
        } else {
            mSelectedItems.clear();
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        // While editing, either header button acts as cancel; otherwise it starts edit mode for
        // delete or for send.
        if (id == mHeadView.getHeadRightTVId()) {
            if (bEditMode) {
                hideEditView();
                mCurrentOperation = OPERATION_MODE_NONE;
            } else {
                mCurrentOperation = OPERATION_MODE_DELETE;
                showEditView();
            }
        } else if(id == mHeadView.getHeadRightTV2Id()) {
            if (bEditMode) {
                hideEditView();
                mCurrentOperation = OPERATION_MODE_NONE;
            } else {
                mCurrentOperation = OPERATION_MODE_SEND;
                showEditView();
            }
        } else if (id == R.id.photos_operation_view) {
            // A toast appears if nothing is selected, so the action always has items to work on.
            if (mSelectedItems.size() == 0) {
                UtilUI.showToast(mActivityR, mActivityR.getString(R.string.must_select_item), Toast.LENGTH_SHORT);
            } else {
                if (mCurrentOperation == OPERATION_MODE_DELETE) {
                    showDialog(MODE_DLG_DELETE);
                } else if (mCurrentOperation == OPERATION_MODE_SEND) {
                    sendSeletedItem();

                    hideEditView();
                }
            }
        } else if(id == R.id.photos_btn_select_all) {
            // Flips select-all, rebuilds the selection to match, then refreshes the bottom bar and
            // the check marks.
            bSelectAll = bSelectAll ? false : true;
            
            updateSelectedItemBySelectAllBtn();
            updateEditViewBtn();
            mPhotosAdapter.notifyDataSetChanged();
        } else if (id == R.id.nl_btn_login) {
            gotoLogin();
        } else if (id == R.id.nl_btn_register) {
            gotoRegister();
        }
    }
    
    /**
     * Grid positions are one ahead of list indexes because of the capture cell. In edit mode a
     * click toggles one selection; otherwise cell 0 opens capture and any other cell opens the
     * browser at index position-1 with the whole list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!bClickBrowser) {
            bClickBrowser = true;
            if (bEditMode) {
                if (mMultiSelected ) {
                    if (position == 0) {
                        UtilUI.showToast(mActivityR, R.string.photos_edit_no_capture, Toast.LENGTH_SHORT);
                    } else {
                        position -= 1;
                        // On a Map, position is boxed to an Integer key, so remove deletes by key,
                        // not by index as List.remove(int) would.
                        if (mSelectedItems.containsKey(position)) {
                            mSelectedItems.remove(position);
                        } else {
                            mSelectedItems.put(position, mWalkboxFiles.get(position));
                        }
                    }
                    
                    // Select-all follows the count: with 4 files and 4 selected it becomes true,
                    // and one deselection makes it false again.
                    if (mSelectedItems.size() == mWalkboxFiles.size()) {
                        bSelectAll = true;
                    } else {
                        bSelectAll = false;
                    }
                    
                    updateEditViewBtn();
                    mPhotosAdapter.notifyDataSetChanged();
                }
            } else {
                if (position == 0) {
                    gotoCapture();
                } else {
                    /** 浏览大图 **/
                    List<WBFile> dataList = mWalkboxFiles;
                    
                    Intent intent = new Intent(mActivityR, PhotoBrowerActivity.class);
                    intent.putExtra("INDEX", position - 1);
                    intent.putExtra("TYPE", 3);
                    // The fragment's ArrayList is passed as a Serializable extra, so the browser
                    // gets a copy of the list as it is now.
                    intent.putExtra("LIST", (Serializable)dataList);
                    intent.putExtra("SWITCHABLE", false);
                    intent.putExtra("FILESIZE", dataList.size());
                    intent.putExtra("SyncListOnDelete", true);
                    startActivityForResult(intent, BROWER_REQUEST_CODE);
                }
            }
        }
        
        bClickBrowser = false;
    }
    
    /**
     * Holds the fragment weakly, so queued tasks do not keep it alive; if it has been collected,
     * the task does nothing.
     */
    private final static class ImageLoader implements Runnable {
        private WeakReference<WBPhotosFragment> mParenCls = null;
        
        private String mUrl       = null;
        private String mSaveName  = null;
        private String mParam      = null;
        
        public ImageLoader(WBPhotosFragment parenCls, String url, String saveName, String param) {
            mParenCls = new WeakReference<WBPhotosFragment>(parenCls);
            
            this.mUrl      = url;
            this.mSaveName = saveName;
            this.mParam    = param;
        }
        
        @Override
        public void run() {
            if (mParenCls.get() != null) {
                mParenCls.get().mThunbHelper.getThumbnail(mUrl, mSaveName, mParam);
            }
        }
    }
    
    /**
     * Runs thumbnail fetches on a fixed pool of MAX_THREAD_NUM threads, created again on demand
     * after a stop.
     */
    private final static class ImageLoaderManager {
        private static final int MAX_THREAD_NUM     = 2;
        
        private ExecutorService executor            = null;

        public ImageLoaderManager(){
            executor = Executors.newFixedThreadPool(MAX_THREAD_NUM);
        }
        
        public void addImageLoadTask(ImageLoader target){
            if(executor == null){
                executor = Executors.newFixedThreadPool(MAX_THREAD_NUM);
            }
            
            executor.submit(target);
        }
        
        /**
         * Stops taking new tasks, gives running ones 200 ms, then interrupts any left; the field
         * is set to null so a later add builds a new pool.
         */
        public void stopImageLoadTask(){
            if(executor != null){
                executor.shutdown();
                
                try{
                    if(!executor.awaitTermination(200, TimeUnit.MILLISECONDS)){
                        executor.shutdownNow();
                    }
                }catch(Exception e){
                    executor.shutdownNow();
                }
                
                executor = null;
            }
        }
    }
    
    /**
     * Runs on the main thread it was created on and holds the fragment weakly. Messages that
     * arrive after the fragment is detached are dropped.
     */
    private static final class UIHandler extends Handler {
        private WeakReference<WBPhotosFragment> mParentClass = null;
        
        public UIHandler(WBPhotosFragment parentClass) {
            mParentClass = new WeakReference<WBPhotosFragment>(parentClass);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if(mParentClass.get() != null && mParentClass.get().isAdded()) {
               switch(msg.what) {
                   case NOTIFY_UPDATE_ADAPTER:
                       mParentClass.get().mPhotosAdapter.notifyDataSetChanged();
                       break;
                   // After a 403 the list is cleared and the login view is shown; a pending delete
                   // closes edit mode, and a failed listing ends its pull refresh.
                   case NOTIFY_WB_HTTP_UNAUTHRIZED:
                       if (mParentClass.get().mCurrentOperation == OPERATION_MODE_DELETE) {
                           mParentClass.get().hideEditView();
                       } else if(mParentClass.get().mCurrentOperation == OPERATION_MODE_GET_FILE) {
                           mParentClass.get().mPhotosGrid.onRefreshComplete();
                       }
                       UtilUI.showToast(mParentClass.get().mActivityR, mParentClass.get().mActivityR.getString(R.string.toast_wb_unauthrized), Toast.LENGTH_SHORT);
                       mParentClass.get().mWalkboxFiles.clear();
                       mParentClass.get().mLoginView.setVisibility(View.VISIBLE);
                       mParentClass.get().mPhotosWBView.setVisibility(View.GONE);
                       break;
                   // With a network, a listing timeout offers the retry dialog and a delete
                   // timeout closes edit mode and reloads. Without a network, it falls back to the
                   // login view as NOTIFY_NET_INAVAILABLE does, plus a toast.
                   case NOTIFY_WB_TIMEOUT:
                       if(WalkBox.isNetAvailable()) {
                           if (mParentClass.get().mCurrentOperation == OPERATION_MODE_GET_FILE) {
                               UtilUI.showToast(mParentClass.get().mActivityR, mParentClass.get().mActivityR.getString(R.string.toast_wb_timeout), Toast.LENGTH_SHORT);
                               mParentClass.get().showDialog(MODE_DLG_GET_FILE);
                               mParentClass.get().mPhotosGrid.onRefreshComplete();
                           }else if (mParentClass.get().mCurrentOperation == OPERATION_MODE_DELETE){
                               UtilUI.showToast(mParentClass.get().mActivityR, mParentClass.get().mActivityR.getString(R.string.photos_wb_operation_timeout), Toast.LENGTH_SHORT);
                               mParentClass.get().hideEditView();
                               
                               mParentClass.get().getWalkboxPhotos();
                           }
                       }else {
                           if (mParentClass.get().mCurrentOperation == OPERATION_MODE_DELETE) {
                               mParentClass.get().hideEditView();
                           } else if(mParentClass.get().mCurrentOperation == OPERATION_MODE_GET_FILE) {
                               mParentClass.get().mPhotosGrid.onRefreshComplete();
                           }
                           UtilUI.showToast(mParentClass.get().mActivityR, mParentClass.get().mActivityR.getString(R.string.toast_wb_net_inavailable), Toast.LENGTH_SHORT);
                           mParentClass.get().mWalkboxFiles.clear();
                           mParentClass.get().mLoginView.setVisibility(View.VISIBLE);
                           mParentClass.get().mPhotosWBView.setVisibility(View.GONE);
                       }
                       break;
                   // Same recovery as a 403, but without a toast.
                   case NOTIFY_NET_INAVAILABLE:
                       if (mParentClass.get().mCurrentOperation == OPERATION_MODE_DELETE) {
                           mParentClass.get().hideEditView();
                       } else if(mParentClass.get().mCurrentOperation == OPERATION_MODE_GET_FILE) {
                           mParentClass.get().mPhotosGrid.onRefreshComplete();
                       }
                       
                       mParentClass.get().mWalkboxFiles.clear();
                       mParentClass.get().mLoginView.setVisibility(View.VISIBLE);
                       mParentClass.get().mPhotosWBView.setVisibility(View.GONE);
                       break;
                   // A failed delete reloads the whole list because some files may already be
                   // gone; a failed listing only ends the refresh.
                   case NOTIFY_WB_OTHER_ERROR:
                       UtilUI.showToast(mParentClass.get().mActivityR, mParentClass.get().mActivityR.getString(R.string.toast_wb_unknown_error), Toast.LENGTH_SHORT);
                       if (mParentClass.get().mCurrentOperation == OPERATION_MODE_DELETE) {
                           mParentClass.get().hideEditView();
                           mParentClass.get().getWalkboxPhotos();
                       } else if(mParentClass.get().mCurrentOperation == OPERATION_MODE_GET_FILE) {
                           mParentClass.get().mPhotosGrid.onRefreshComplete();
                       }
                       break;
                   // Points the adapter at the filled list again, redraws, and closes the pull
                   // header if a refresh started the load.
                   case NOTIFY_WB_GETED:
                       mParentClass.get().mPhotosAdapter.setData(mParentClass.get().mWalkboxFiles);
                       mParentClass.get().mPhotosAdapter.notifyDataSetChanged();
                       
                       mParentClass.get().mPhotosGrid.onRefreshComplete();
                       break;
                   case NOTIFY_WB_LOGIN_FAIL:
                       UtilUI.showToast(mParentClass.get().mActivityR, R.string.photos_login_fail, Toast.LENGTH_SHORT);
                       break;
                   case NOTIFY_WB_REGISTER_FAIL:
                       UtilUI.showToast(mParentClass.get().mActivityR, R.string.photos_register_fail, Toast.LENGTH_SHORT);
                       break;
                   // Reloads the listing because deleted files shift the list indexes the
                   // selection keys depend on.
                   case NOTIFY_WB_DELETE_SUCCESS:
                       mParentClass.get().hideEditView();
    
                       mParentClass.get().getWalkboxPhotos();
                       break;
               }
            }
        }
    }
    
    /**
     * Evicts every cached bitmap; it is public and is also called from onDestroyView.
     */
    public void release() {
        if(mLruCache.size() > 0) {
            mLruCache.evictAll();
        }
    }

    /**
     * Only set here; onItemClick and getView require it before any selection happens.
     */
    private boolean mMultiSelected               = true;
    /**
     * Keys are indexes into mWalkboxFiles, which is the grid position minus 1, so they stay valid
     * only until the list is reloaded.
     */
    private Map<Integer, WBFile> mSelectedItems  = new HashMap<Integer, WBFile>();
    
    /**
     * sizeOf is not overridden, so CACHE_CAPACITY limits the number of bitmaps, not their bytes;
     * keys are file names.
     */
    private LruCache<String, Bitmap> mLruCache   = new LruCache<String, Bitmap>(CACHE_CAPACITY);
}
