/*
 * Shows one list of files held in the shared application data and lets the user open, send or
 * delete them. Remote entries (type 1) are loaded page by page behind a footer row, and local
 * entries (type 2) come from stored paths. In the free state, tapping a row sends images to the
 * photo browser and opens other files locally; a remote file is first downloaded to a cache folder
 * behind a progress popup. The send and delete buttons switch to a selection mode, where taps
 * toggle positions and a bottom panel runs the batch action. Page loads, downloads and thumbnails
 * all report back as messages on mHandler, which ignores them once the activity is destroyed.
 */
package com.cyvolio.fastpass;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.customview.XLPopupWindow;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.thumbnail.WBThumbnailHelper;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.FileItem;
import com.cyvolio.fastpass.utils.GlobalImageLRUCacher;
import com.cyvolio.fastpass.utils.MyAppShare;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.view.XLButtonWithImgTxt;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.commit.CommitList;
import com.cyvolio.fastpass.wb.task.WTask;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Uses mAppShare, mInflater, mContext, mSelectedItem, the thumbnail sizes, loadFile, canLoadFile,
 * doSend and doDel from SecondaryPageBaseActivity.
 */
public class MixFilesActivity extends SecondaryPageBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final String TAG = "MixFilesActivity";
    
    /**
     * Result code the photo browser can return; onActivityResult then marks the item at
     * mClickedItemPosition as deleted.
     */
    public static final int  RESULT_CODE_DATASET_CHANGED = 666;
    
    /**
     * Edit modes kept in mEditeStatu: free opens files on tap, while send and delete make taps
     * toggle the selection and show the action panel.
     */
    private int EDITE_STATU_FREE = 0;
    private int EDITE_STATU_SEND = 1;
    private int EDITE_STATU_DELETE = 2;

    private TextView mTvTitle;
    private TextView mTvBack;
    private ListView mLvFiles;
    
    private View mFooterView;
    private TextView mTvState;
    private ProgressBar mPbWaiting;
    
    private int mEditeStatu = EDITE_STATU_FREE;
    
    private View mLayoutActionPanel;
    private XLButtonWithImgTxt mBtnActionDo;
    private Button mBtnActionAll;
    
    private TextView mTvSend;
    private TextView mTvEdite;
    private MyAdapter mMyAdapter;
    private MyAppShare mShareTemp;
    
    /**
     * Cleared only once a first page load is actually tried in onResume, so a resume without
     * network leaves it set and the load is tried again on the next resume.
     */
    private boolean mIsFirst = true;
    
    /**
     * Stays -1 until the first tap; onActivityResult relies on it still pointing at the item that
     * was opened in the photo browser.
     */
    private int mClickedItemPosition = -1;
    
    /**
     * The running download; the popup's cancel button and onDestroy cancel it.
     */
    private WTask mDownloadTask = null;
    
    /**
     * Popup with a progress bar and cancel button, shown while a remote file downloads before it
     * opens.
     */
    public XLPopupWindow mDownloadingWin;
    private ProgressBar mDlPro;
    private TextView mDlText;
    
    /**
     * Request codes for the two photo browser launches; both lead onActivityResult to restore the
     * parked share.
     */
    private final int REQUEST_CODE_OPEN_LOCAL_IMAGE = 777;
    private final int REQUEST_CODE_OPEN_WB_IMAGE = 7778;
    
    /**
     * Codes for download callbacks, posted to mHandler next to the 39312 and 39313 messages it
     * also handles.
     */
    private final int MSG_DOWNLOAD_FILE_COMPLETE = 0x00010001;
    private final int MSG_DOWNLOAD_FILE_UPDATE_PROGRESS = 0x00010002;
    
    /**
     * Set at the start of onDestroy so that mHandler drops any message arriving afterwards.
     */
    private boolean mIsDistoryed = false;
    /**
     * Application-wide bitmap cache; rows look up their thumbnails in it by fi.key.
     */
    private GlobalImageLRUCacher mCacher = FastBoatApplication.mApplication.getImageCacher();
    
    @Override
    protected void onResume() {
        super.onResume();
        UtilAndroid.log(TAG, "OnResume:mApplication is null :" + (mAppShare == null));
        // Returning here before the first load keeps mIsFirst true, so the automatic first load is
        // retried on a later resume.
        if (!WalkBox.isNetAvailable()){
            UtilUI.showToast(mContext, R.string.no_wifi, Toast.LENGTH_SHORT);
            return;
        }
		// Only remote lists load their first page automatically, and only once per activity
		// instance.
		if(mIsFirst && mAppShare.getType() == 1) {
			mIsFirst = false;
			if (canLoadFile() ) {
				// The footer shows loading text and a spinner until the 39312 message resets them.
				mTvState.setText(R.string.mix_files_view_footer_loading);
				mPbWaiting.setVisibility(View.VISIBLE);
				loadFile(mHandler);
			}
		}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    
    	initUI();
    }
    
    @Override
    protected void onDestroy() {
        // The flag is set before the task is cancelled so that anything the task still posts is
        // ignored by mHandler.
        mIsDistoryed = true;
        if (mDownloadTask != null) {
            mDownloadTask.cancel();
        }
        dismissDownloadingWin();
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    private void initUI() {
        setContentView(R.layout.mix_files_view);
        mTvTitle = (TextView) findViewById(R.id.head_view_center_title);
        mTvBack = (TextView) findViewById(R.id.head_view_left_tv);
        mTvBack.setBackgroundResource(R.drawable.btn_back_selector);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvBack.setVisibility(View.VISIBLE);
        mTvBack.setOnClickListener(this);
        
        mTvSend = (TextView) findViewById(R.id.head_view_right_tv);
        mTvEdite = (TextView) findViewById(R.id.head_view_right_tv2);
        mTvSend.setVisibility(View.VISIBLE);
        mTvEdite.setVisibility(View.VISIBLE);
        mTvSend.setBackgroundResource(R.drawable.btn_transport_selector);
        mTvEdite.setBackgroundResource(R.drawable.btn_del_selector);
        mTvSend.setOnClickListener(this);
        mTvEdite.setOnClickListener(this);
        
        mLayoutActionPanel = findViewById(R.id.photo_view_bottom_frame);
        mBtnActionDo = (XLButtonWithImgTxt) findViewById(R.id.photo_view_action_do_btn);
        mBtnActionAll = (Button) findViewById(R.id.photo_view_action_all_btn);
        mLayoutActionPanel.setVisibility(View.GONE);
        mBtnActionDo.setOnClickListener(this);
        mBtnActionAll.setOnClickListener(this);
         
        mLvFiles = (ListView) findViewById(R.id.mix_files_view_list);
        
        // The footer is inflated without a parent; its "Footer" tag is how onItemClick tells it
        // apart from file rows.
        mFooterView = mInflater.inflate(R.layout.mix_files_view_footer, null);
        mPbWaiting = (ProgressBar) mFooterView.findViewById(R.id.mix_files_view_footer_loading_pb);
        mTvState = (TextView) mFooterView.findViewById(R.id.mix_files_view_footer_loading_tv);
        mPbWaiting.setVisibility(View.GONE);
        mTvState.setText(R.string.mix_files_view_footer_toloading);
        mFooterView.setTag("Footer");
        // addFooter attaches only for type 1 lists with more pages, so the else branch ends with
        // no footer; the footer is attached before setAdapter, which older ListView versions
        // require.
        if (mAppShare.getType() == 1) {
            addFooter();
        } else {
            addFooter();
            removeFooter();
        }
        
        mMyAdapter = new MyAdapter();
        mLvFiles.setAdapter(mMyAdapter);
        mLvFiles.setOnItemClickListener(this);
        
        // The title uses the total file count, not the number loaded so far.
        String title = String.format(getResources().getString(R.string.mix_files_view_title), mAppShare.getTotalFiles());
        mTvTitle.setText(title);
        
        initDownloadingWin();
    }
    
    private void initDownloadingWin() {
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.wbfile_open_buffer, null);
        mDownloadingWin = new XLPopupWindow(this, v, Gravity.CENTER);
        mDlText = (TextView) v.findViewById(R.id.buffer_text);
        mDlPro = (ProgressBar) v.findViewById(R.id.buffer_prog);
        Button cancle = (Button) v.findViewById(R.id.buffer_cancel_btn);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling also drops the reference, so onDestroy does not cancel the same task
                // again.
                if (mDownloadTask != null) {
                    mDownloadTask.cancel();
                    mDownloadTask = null;
                }
                dismissDownloadingWin();
            }
        });
        mDownloadingWin.setFocusable(false);
        mDownloadingWin.setOutsideTouchable(true);
        // A non-null background lets outside touches dismiss the popup on older platform versions.
        mDownloadingWin.setBackgroundDrawable(new BitmapDrawable());
    }
    
    public void dismissDownloadingWin() {
        // Dismisses only while showing, so cancel, download completion and onDestroy can all call
        // it.
        if (mDownloadingWin.isShowing()) {
            mDownloadingWin.dismiss();
        }
    }
    
    private void showDownloadingWin(String fileName) {
        // With no name the popup is not shown, yet openWBFile still starts the download.
        if (fileName == null || fileName.equals("")) {
            return;
        }
        String str = getResources().getString(R.string.hp_downloading_file, fileName);
        mDlText.setText(str);
        if (!mDownloadingWin.isShowing()) {
            mDownloadingWin.show();
        }
    }
    
    private void addFooter() {
        // Attached only for remote lists that still have pages to load.
        if(mAppShare.getType() == 1 && !mAppShare.isLoadOver()) {
            mLvFiles.addFooterView(mFooterView);
        }
    }
    
    private void removeFooter() {
        mLvFiles.removeFooterView(mFooterView);
    }
    
    private void clearStatu() {
        // Returns to the free state: hides the panel, restores the delete icon and send button,
        // empties the selection and re-attaches the footer if more pages remain.
        mEditeStatu = EDITE_STATU_FREE;
        mLayoutActionPanel.setVisibility(View.GONE);
        mTvEdite.setBackgroundResource(R.drawable.btn_del_selector);
        mTvSend.setVisibility(View.VISIBLE);
        mSelectedItem.clear();
        mBtnActionDo.setTxt(mSelectedItem.size() + "");
        mMyAdapter.notifyDataSetChanged();
        addFooter();
        mMyAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UtilAndroid.log(TAG, "Activity Result\u3002requestCode\uff1a" + requestCode + " resultCode" + resultCode);
        // Both photo browser launches park the share in mShareTemp and clear it on the
        // application, so it must be put back here before mAppShare is used again.
        if (requestCode == REQUEST_CODE_OPEN_LOCAL_IMAGE || requestCode == REQUEST_CODE_OPEN_WB_IMAGE) {
            // 图片浏览页返回后恢复共享数据
            ((FastBoatApplication)getApplicationContext()).setMyAppShare(mShareTemp);
            mAppShare = ((FastBoatApplication)getApplicationContext()).getMyAppShare();
            mShareTemp = null;
            // For example, if the user deletes the one image shown in the browser, it returns 666
            // and the tapped row is shown with the broken icon from then on.
            if (resultCode == RESULT_CODE_DATASET_CHANGED) {
                mAppShare.getFileItem(mClickedItemPosition).deleted = true;
                mMyAdapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Stored before any check, so a footer tap also overwrites it.
        mClickedItemPosition = position;
        // Positions past the last item (the footer row) pass on only when they start a load.
        if (position >= mAppShare.getFileItemSize() && !canLoadFile()) {
            return;
        }
        //如果点击更多
        if (canLoadFile() && "Footer".equals(view.getTag())) {
			if (!WalkBox.isNetAvailable()){
                UtilUI.showToast(mContext, R.string.no_wifi, Toast.LENGTH_SHORT);
                return;
            }
			mTvState.setText(R.string.mix_files_view_footer_loading);
			mPbWaiting.setVisibility(View.VISIBLE);
			loadFile(mHandler);
		} else {
		    //正在点击更多，不接受用户其它操作
			if(mAppShare.isLoadingMore() && "Footer".equals(view.getTag())) {
				return;
			}
			FileItem fi =  mAppShare.getFileItem(position);
			// Deleted items are rejected in every mode, which keeps them out of the selection, so
			// its size can be compared with findCountOfUndeletedItem.
			if (fi.deleted) {
			    UtilUI.showToast(MixFilesActivity.this, R.string.photo_browser_tip_one_file_deleted, Toast.LENGTH_SHORT);
			    return;
			}
			//正常点击状态，直接打开文件
			if (mEditeStatu == EDITE_STATU_FREE) {
			    switch (mAppShare.getType()) {
                case 1:
                    // File type 1001 is routed to the photo browser rather than to a download.
                    if (fi.fileType == 1001) {
                        openWBImage(fi);
                    } else {
                    
	                    String fileFolder = Configs.getDir("/FastPass/NetDiskCache");
	
	                    //判断文件是否下载
	                    String fileName = fi.wbf.mCid + UtilWalkBox.getSuffix(fi.wbf.mName);
	                    String path = fileFolder + "/" + fileName;
	                    File file = new File(path);
	                    if (file.exists()) {//文件已下载，直接打开
	                        openLocFile(path, fi);
	                    } else {
	                    	openWBFile(fi, fileFolder, fileName, fi.wbf.mUrl, fi.wbf.mName);
	                    }
                    }
                    break;
                case 2:
                    if (fi.fileType == 1001) {
                        openLocImage(fi);
                    } else if (fi.locf.fileSource != 2) {
                        openLocFile(fi.locf.fileLocPath, fi);
                    }else {
                        // Source 2 with task type 1 uses the upload-link copy and downloads it
                        // from fileLocPath when it is missing; other task types only open an
                        // existing file and otherwise report it deleted.
                        String fileFolder = UtilWalkBox.getWbLocalPath();
                        String path = UtilWalkBox.getUploadLinkFileLocalPath(fi.locf.fileName);
                        if (fi.locf.taskType == 1) {
                            File file = new File(path);
                            if (file.exists()) {
                                openLocFile(path, fi);
                            } else {
                                openWBFile(fi, fileFolder, fi.locf.fileName, fi.locf.fileLocPath, fi.locf.fileName);
                            }
                        } else {
                            File f = new File(fi.locf.fileLocPath);
                            if (f.exists()) {
                                openLocFile(fi.locf.fileLocPath, fi);
                            } else {
                                UtilUI.showToast(mContext, R.string.error_file_deleted, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
			} else {//如果点击状态，进行delete状态和send状态操作
			    TextView tv = (TextView)view.findViewById(R.id.mix_files_view_item_check);
			    // Vector.contains and removeElement take an Object, so position is boxed and
			    // removed by value; Vector.remove(int) would remove by index instead.
			    if (mSelectedItem.contains(position)) {
			        mSelectedItem.removeElement(position);
			        tv.setBackgroundResource(R.drawable.list_check_uns);
			        // After any removal not everything is selected, so the all button offers
			        // marking again.
			        mBtnActionAll.setBackgroundResource(R.drawable.mark_patch_selector);
			    } else {
			        mSelectedItem.add(position);
			        tv.setBackgroundResource(R.drawable.list_check_s);
			        // Because deleted rows never enter the selection, reaching the undeleted count
			        // means all rows are picked; with 5 rows of which 1 is deleted, the 4th pick
			        // switches the button to unmark.
			        if (mSelectedItem.size() == findCountOfUndeletedItem()) {
			            mBtnActionAll.setBackgroundResource(R.drawable.unmark_patch_selector);
			        }
			    }
			    mBtnActionDo.setTxt(mSelectedItem.size() + "");
			}
		}
    }

    private void openLocFile(String path, FileItem fi) {
        // Picks a viewer by the type UtilWalkBox derives from the path: 1001 opens the photo
        // browser with the item's local entry, and any other type goes to
        // UtilWalkBox.openLocalFile.
        int fType = UtilWalkBox.getFileType(path);
        if (fType == 1001) {
            openLocImage(fi);
        } else {
            UtilWalkBox.openLocalFile(path, mContext);
        }
    }
    
    /**
     * 在图片浏览页中显示本地图片
     * @param fi
     */
    private void openLocImage(FileItem fi) {
        // Builds a one-item, non-switchable list with TYPE 2 and index 0 for the photo browser.
        Bundle bundle = new Bundle();
        List<Object> iList = new ArrayList<Object>();
        iList.add(fi.locf);
        bundle.putBoolean("IS_LOAD_OVER", true); //是否加载完成
        bundle.putSerializable("LIST", (Serializable) iList);
        bundle.putInt("TYPE", 2);
        bundle.putInt("INDEX", 0);
        bundle.putBoolean("SWITCHABLE", false);
        bundle.putInt("FILESIZE", iList.size());
        bundle.putBoolean("CLEAR_APPLICATION_SHARE", true);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, PhotoBrowerActivity.class);
        // Parking the share and clearing it on the application must stay paired with the restore
        // in onActivityResult for this request code.
        mShareTemp = mAppShare;
        ((FastBoatApplication)getApplicationContext()).setMyAppShare(null);
        startActivityForResult(intent , REQUEST_CODE_OPEN_LOCAL_IMAGE);
    }
    
    private void openWBImage(FileItem fi) {
        // Same hand-off as openLocImage, but it passes the remote entry with TYPE 3 under its own
        // request code.
        Bundle bundle = new Bundle();
        List<Object> iList = new ArrayList<Object>();
        iList.add(fi.wbf);
        bundle.putBoolean("IS_LOAD_OVER", true);
        bundle.putSerializable("LIST", (Serializable) iList);
        bundle.putInt("TYPE", 3);
        bundle.putInt("INDEX", 0);
        bundle.putInt("FILESIZE", iList.size());
        bundle.putBoolean("SWITCHABLE", false);
        bundle.putBoolean("CLEAR_APPLICATION_SHARE", true);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, PhotoBrowerActivity.class);
        mShareTemp = mAppShare;
        ((FastBoatApplication)getApplicationContext()).setMyAppShare(null);
        startActivityForResult(intent , REQUEST_CODE_OPEN_WB_IMAGE);
    }
    
    private void openWBFile(FileItem fi, String fileDir, String fileName, String url, String showName) {
        // With no network it returns before the popup or any download starts.
        if (!WalkBox.isNetAvailable()) {
            UtilUI.showToast(mContext, R.string.no_wifi, Toast.LENGTH_SHORT);
            return;
        }
        showDownloadingWin(showName);
        // The listener only posts messages, so popup and list updates run on mHandler's thread;
        // the fi passed last is cast back from extra in onCompleted.
        mDownloadTask = WalkBox.getInstance().downloadFile(fileDir, fileName, url, new WalkBox.DownloadListener() {
            @Override
            public void sendProgress(int progress, Object extra) {
                // The progress value travels in arg1 and is set directly on the popup's bar.
                mHandler.obtainMessage(MSG_DOWNLOAD_FILE_UPDATE_PROGRESS, progress, 0).sendToTarget();
            }
            @Override
            public void onCompleted(int resultCode, TaskInfo taskInfo, Object extra) {
                // MyData lets one message carry both the item and the task info.
                MyData md = new MyData();
                md.fi = (FileItem)extra;
                md.taskInfo = taskInfo;
                Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_FILE_COMPLETE, resultCode, 0, md);
                msg.sendToTarget();
            }
        }, fi);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.mix_files_view_footer_loading_tv:
        case R.layout.mix_files_view_footer:
		    if (canLoadFile()) {
		        mTvState.setText(R.string.mix_files_view_footer_loading);
		        mPbWaiting.setVisibility(View.VISIBLE);
		        loadFile(mHandler);
		    }
            break;
        case R.id.head_view_left_tv:
            finish();
            break;
        case R.id.photo_view_action_do_btn:
            // With nothing selected, it shows a prompt for the current mode and runs nothing.
            if (mSelectedItem.size() == 0) {
                if (mEditeStatu == EDITE_STATU_SEND) {
                    UtilUI.showToast(this, R.string.photo_browser_action_tran, Toast.LENGTH_SHORT);
                } else if (mEditeStatu == EDITE_STATU_DELETE) {
                    UtilUI.showToast(this, R.string.photo_browser_action_delete, Toast.LENGTH_SHORT);
                }
                return;
            }
            
            // The batch action runs in the base class; onDeleteComplete and onSendComplete then
            // call clearStatu to leave the mode.
            if (mEditeStatu == EDITE_STATU_SEND) {
                doSend(null);
            } else if (mEditeStatu == EDITE_STATU_DELETE) {
                doDel();
            }
            break;
        case R.id.photo_view_action_all_btn:
            // Below full selection, it rebuilds the selection from every undeleted index, so 2 of
            // 4 selected becomes all 4; otherwise it clears the selection.
            if (mSelectedItem.size() < findCountOfUndeletedItem()) {
                mSelectedItem.clear();
                for (int i = 0; i < mAppShare.getFileItemSize(); i++) {
                    FileItem fi = mAppShare.getFileItem(i);
                    if ( !fi.deleted) {
                        mSelectedItem.add(Integer.valueOf(i));
                    }
                }
                mBtnActionDo.setTxt(mSelectedItem.size() + "");
                mBtnActionAll.setBackgroundResource(R.drawable.unmark_patch_selector);
            } else {
                mSelectedItem.clear();
                mBtnActionDo.setTxt(mSelectedItem.size() + "");
                mBtnActionAll.setBackgroundResource(R.drawable.mark_patch_selector);
            }
            mMyAdapter.notifyDataSetChanged();
            break;
        case R.id.head_view_right_tv:
            // Entering a mode removes the footer so no load-more row is offered while selecting.
            mEditeStatu = EDITE_STATU_SEND;
            mBtnActionDo.setBackgroundResource(R.drawable.btn_blue_selector);
            mBtnActionDo.setIconResource(R.drawable.transport_small_selector);
            mLayoutActionPanel.setVisibility(View.VISIBLE);
            mTvEdite.setBackgroundResource(R.drawable.btn_cancel_selector);
            mTvSend.setVisibility(View.GONE);
            removeFooter();
            mMyAdapter.notifyDataSetChanged();
            break;
        case R.id.head_view_right_tv2:
            // This button enters delete mode from free and cancels any other mode, since entering
            // send mode also turns it into a cancel button.
            if (mEditeStatu ==  EDITE_STATU_FREE) {
                mEditeStatu = EDITE_STATU_DELETE;
                mBtnActionDo.setIconResource(R.drawable.delete_m_selector);
                mBtnActionDo.setBackgroundResource(R.drawable.btn_red_selector);
                mLayoutActionPanel.setVisibility(View.VISIBLE);
                mTvEdite.setBackgroundResource(R.drawable.btn_cancel_selector);
                mTvSend.setVisibility(View.GONE);
                removeFooter();
                mMyAdapter.notifyDataSetChanged();
            } else {
                clearStatu();
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onDeleteComplete(final int resultCode, CommitList cl, Vector<Integer> seletedItem) {
    	// After the base class handles the result, the list returns to the free state whatever
    	// resultCode is.
    	super.onDeleteComplete(resultCode, cl, seletedItem);
    	clearStatu();
    }
    
    
    @Override
    protected void onSendComplete() {
    	super.onSendComplete();
    	clearStatu();
    }
    
    /**
     * Created during construction on the main thread, so it handles messages there; every case
     * first checks mIsDistoryed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (mIsDistoryed) {
                return;
            }
            switch(msg.what) {
            case 39312: // 文件列表加载完成
                // doLoadFileListComplete runs first for both outcomes; arg1 of 0 is treated as
                // success.
                doLoadFileListComplete(msg, false);
                if(msg.arg1 == 0) {
                    mTvState.setText(R.string.mix_files_view_footer_toloading);
                    mPbWaiting.setVisibility(View.GONE);
                    // The footer goes away only once the share reports that every page is loaded.
                    if(mAppShare.isLoadOver()) {
                        removeFooter();
                    }
                    mMyAdapter.notifyDataSetChanged();
                } else {
                    mMyAdapter.notifyDataSetChanged();
                    Toast.makeText(MixFilesActivity.this, R.string.mix_files_view_load_list_error, Toast.LENGTH_SHORT).show();
                }
                break;
            case MSG_DOWNLOAD_FILE_COMPLETE:
                int resultCode = msg.arg1;
                MyData data = (MyData) msg.obj;
                TaskInfo taskInfo = data.taskInfo;
                FileItem fi = data.fi;
                // Result codes 1001 and 1002 count as success; the file is then opened from the
                // folder and name in the task info.
                if ((resultCode == 1002 || resultCode == 1001) && taskInfo != null) {
                    String path = taskInfo.mfileLocPath + "/" + taskInfo.mfileName;
                    openLocFile(path, fi);
                } else {
                    UtilUI.showToast(mContext, R.string.fail_download_file, Toast.LENGTH_SHORT);
                }
                // The popup is dismissed after both success and failure.
                dismissDownloadingWin();
                break;
            case MSG_DOWNLOAD_FILE_UPDATE_PROGRESS:
                int progress = msg.arg1;
                mDlPro.setProgress(progress);
                break;
            case 39313: // 缩略图获取完成
                MyData mydata = (MyData) msg.obj;
                if (mydata == null || !(msg.arg1 == 1002 || msg.arg1 == 1001)){
                    mydata.fi.isSentGetThumbnailMsg = true;
                    break;
                }
                // Storing the key lets getView find the thumbnail in mCacher; the refresh rebinds
                // the row.
                mydata.fi.key = mydata.key;
                mMyAdapter.notifyDataSetChanged();
                break;
            default:
            	break;
            }
        }
    };

    
    private class MyAdapter extends BaseAdapter {

        /**
         * Only successful results are posted, and the item goes along as the message object.
         */
        private WBThumbnailHelper.OnGetThumbnailListener listener = new WBThumbnailHelper.OnGetThumbnailListener() {

            @Override
            public void onGetThumbnail(int resultCode, String key, Object extra) {
                FileItem fi = (FileItem) extra;
                if (fi == null || !(resultCode == 1002 || resultCode == 1001)) {
                    return;
                }
                MyData data = new MyData();
                data.fi = fi;
                data.key = key;
                mHandler.obtainMessage(39313, resultCode, 0, data).sendToTarget();
            }
        };
        /**
         * The helper is built with the row thumbnail width and reports back through the listener
         * above.
         */
        private WBThumbnailHelper remoteThumbnailHelper = new WBThumbnailHelper(mThumbnailWidth, listener);

        
        @Override
        public int getCount() {
            // Remote lists count only loaded items, so rows grow page by page; types 2 and 3 use
            // the total, and any other type shows no rows.
            int count = 0;
            switch (mAppShare.getType()) {
            case 1:
                count = mAppShare.getLoadedFiles();
                break;
            case 2:
            case 3:
                count = mAppShare.getTotalFiles();
                break;
            default:
                break;
            }
            UtilAndroid.log(TAG, "getCount:" + count);
            return count;
        }

        @Override
        public Object getItem(int position) {
            return mAppShare.getFileItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Recycled rows reuse the holder in their tag instead of looking up views again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.mix_files_view_item, null);
                holder = new ViewHolder();
                holder.mIcon = (ImageView) convertView.findViewById(R.id.mix_files_view_item_icon);
                holder.mName = (TextView) convertView.findViewById(R.id.mix_files_view_item_name);
                holder.mIconBroken = (ImageView) convertView.findViewById(R.id.mix_files_view_item_icon_broken);
                holder.mChecked = (TextView) convertView.findViewById(R.id.mix_files_view_item_check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            FileItem fi = mAppShare.getFileItem(position);
            
            switch (mAppShare.getType()) {
            case 1:
                holder.mName.setText(fi.wbf.mName);
                // isSentGetThumbnailMsg makes each item request its remote thumbnail once, even as
                // rows are rebound.
                if (fi.wbf.mThumbnail && !fi.isSentGetThumbnailMsg) {
                    remoteThumbnailHelper.getThumbnail(fi.wbf.mThumbnailUrl, fi.wbf.mGcid, fi);
                    fi.isSentGetThumbnailMsg = true;
                }
                break;
            case 2:
                holder.mName.setText(fi.locf.fileName);
                // Local keys are recomputed on every bind from whether the file exists; an empty
                // key makes the row fall back to iconId.
                if (fi.locf.fileSource != 2) {
                    fi.key = fi.locf.fileLocPath;
                } else {
                    if (fi.locf.taskType == 1) {
                        String path = UtilWalkBox.getUploadLinkFileLocalPath(fi.locf.fileName);
                        if (new File(path).exists()) {
                            fi.key = path;
                        } else {
                            fi.key = "";
                        }
                    } else {
                        if (new File(fi.locf.fileLocPath).exists()) {
                            fi.key = fi.locf.fileLocPath;
                        } else {
                            fi.key = "";
                        }
                    }
                }
                break;
            default:
                break;
            }
            // Deleted items show the broken overlay and the type icon without looking up a
            // thumbnail.
            if (fi.deleted) {
                holder.mIconBroken.setVisibility(View.VISIBLE);
                holder.mIcon.setImageResource(fi.iconId);
            } else {
                holder.mIconBroken.setVisibility(View.GONE);
                Bitmap b = null;
                if (!TextUtils.isEmpty(fi.key)) {
                    // The callback refreshes the whole list when a bitmap arrives, so a row first
                    // drawn with iconId is bound again with the image.
                    b = mCacher.getBitmap(fi.key, mThumbnailWidth, mThumbnailHeight, null, new GlobalImageLRUCacher.DecodeBitmapCallBack() {

                        @Override
                        public void callback(Bitmap bitmap, Object extra) {
                            if (bitmap != null) {
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
                
                // A missing bitmap or one with zero width falls back to the type icon.
                if (b != null && b.getWidth() > 0) {
                    holder.mIcon.setImageBitmap(b);
                } else {
                    holder.mIcon.setImageResource(fi.iconId);
                }
            }
            holder.mName.setVisibility(View.VISIBLE);
            holder.mIcon.setVisibility(View.VISIBLE);
            // Check marks show only in the send and delete modes and follow the selection vector.
            if (mEditeStatu == EDITE_STATU_FREE) {
                holder.mChecked.setVisibility(View.GONE);
            } else {
                holder.mChecked.setVisibility(View.VISIBLE);
                if (mSelectedItem.contains(position)) {
                    holder.mChecked.setBackgroundResource(R.drawable.list_check_s);
                } else {
                    holder.mChecked.setBackgroundResource(R.drawable.list_check_uns);
                }
            }
            return convertView;
        }

        /**
         * Holds the row's views in the row's tag so getView can rebind them.
         */
        class ViewHolder {
            ImageView mIcon;
            TextView mChecked;
            TextView mName;
            ImageView mIconBroken;
        }
    }
    
    /**
     * Carries a file item with either a thumbnail key or download task info inside one handler
     * message.
     */
    class MyData {
        FileItem fi;
        String key;
        TaskInfo taskInfo;
    }
}
