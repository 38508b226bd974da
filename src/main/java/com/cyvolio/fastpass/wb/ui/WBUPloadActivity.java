/*
 * The user picks local files in an FEFilesView and sends them for upload to the remote folder
 * passed in the "curPath" extra. Selection changes update an action popup, the upload button's
 * count and the title. Pressing upload builds an UploadFileInfo for each selected path that is an
 * existing regular file, passes the list to WalkBox, finishes this screen and opens
 * WBUploadListActivity. The back key and the header back button go to the file list first, and the
 * activity finishes only if the list does not consume them. The lifecycle is passed on to the list
 * through doResume, doPause and doClear.
 */
package com.cyvolio.fastpass.wb.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.customview.XLPopupView;
import com.cyvolio.fastpass.fe.FEFilesView;
import com.cyvolio.fastpass.fe.OnItemSelectedListener;
import com.cyvolio.fastpass.fe.OnItemUnSelectedListener;
import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.view.MainHeadView;
import com.cyvolio.fastpass.wb.WalkBox;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * 上传文件选择界面
 */
public class WBUPloadActivity extends Activity  implements View.OnClickListener{
    private static final String TAG = "WBUPloadActivity";

    private MainHeadView mHeadView=null;

    private FEFilesView mFileItems;
    private XLPopupView mActionPopView;
    private Button mUpBtn;
    
    /**
     * Remote target folder from the launching intent; while it is null, uploadFiles adds no file
     * to the list.
     */
    String mCurPath=null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wb_upload);
        
        initParams();
        initView();
    }

    private void initParams(){
        // Yields null when the launching intent lacks the "curPath" extra.
        mCurPath=this.getIntent().getStringExtra("curPath");
    }

    private void initView(){
        initTitle();
        
        mFileItems=(FEFilesView)this.findViewById(R.id.wb_up_list);
        // Selecting and unselecting both run checkSendBtnState, so the popup and title follow the
        // current count.
        mFileItems.setOnItemSelectedListener(new OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent,
                    View view, int position, long id, Object item) {
                checkSendBtnState();
            }
        });
        mFileItems.setOnItemUnSelectedListener(new OnItemUnSelectedListener(){
            @Override
            public void onItemUnSelected(AdapterView<?> parent, View view,
                    int position, long id, Object item) {
                checkSendBtnState();
            }
        });
        
        mActionPopView=(XLPopupView)this.findViewById(R.id.wb_up_pop);
        mUpBtn=(Button)this.findViewById(R.id.wb_up_upload_btn);
        mUpBtn.setOnClickListener(this);
    }
    private void checkSendBtnState(){
        // A null selection counts as zero. Example: three files selected shows the popup with the
        // upload label plus "(3)"; with zero selected, the popup is dismissed and the title
        // returns to the choose prompt.
        List<Object> selectedFiles=mFileItems.getSelectedItems();
        int count=0;
        if(selectedFiles!=null){
            count=selectedFiles.size();
        }
        
        String normalTitle=getString(R.string.wb_fb_upload);
        if (count>0) {
            mActionPopView.show();
            mUpBtn.setText(normalTitle+"("+count+")");
            mHeadView.setCenterTitleText(getString(R.string.wb_up_local_files));
        }else {
            mActionPopView.dismiss();
            mHeadView.setCenterTitleText(getString(R.string.wb_up_choose));
        }    
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFileItems.doPause();
    }
    
    private void initTitle(){
        mHeadView=(MainHeadView)this.findViewById(R.id.wb_up_head_view);
        mHeadView.setHeadLeftTVVisibility(View.VISIBLE);                     
        mHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
        mHeadView.setHeadLeftTVOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // handleBackKeyEvent returns true when the list used the press itself; only a
                // false result closes the screen.
                if(!mFileItems.handleBackKeyEvent()){
                    WBUPloadActivity.this.finish();
                }
            }
        });
        mHeadView.setHeadRightTVVisibility(View.GONE);
        mHeadView.setHeadRightTV2Visibility(View.GONE);

        mHeadView.setCenterTitleVisibility(View.VISIBLE);
        mHeadView.setCenterTitleText(R.string.wb_up_choose);
    }
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsumed=false;
        if(keyCode==KeyEvent.KEYCODE_BACK){
            isConsumed=mFileItems.handleBackKeyEvent();
        }
        
        // Back is consumed here when the list handled it; otherwise, as with every other key, the
        // default handling applies.
        return isConsumed?isConsumed:super.onKeyDown(keyCode, event);
    }
    

    @Override
    protected void onResume() {
        super.onResume();
        mFileItems.doResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is cleared each time the activity stops; onResume later calls doResume on it.
        mFileItems.doClear();
    }

    @Override
    public void onClick(View v) {
        int viewId=v.getId();
        if(R.id.wb_up_upload_btn==viewId){
            uploadFiles();
        }
    }
    
    private void uploadFiles(){
        List<String> selectedFilePaths=mFileItems.getSelectedItemsPath();
        // With no selected paths, nothing is uploaded and the screen stays open.
        if(selectedFilePaths.size()>0){
            List<UploadFileInfo> uploadFiles=new LinkedList<UploadFileInfo>();
            int fileCount=selectedFilePaths.size();
            //firstly,get files
            for(int dex=0;dex<fileCount;dex++){
                String filePath=selectedFilePaths.get(dex);
                File file=new File(filePath);
                // Folders and missing paths are only logged, so the upload list can be shorter
                // than the selection.
                if(file.exists()&&file.isFile()){
                    if(mCurPath!=null){
                        uploadFiles.add(new UploadFileInfo(file.getPath(), mCurPath, 
                                file.getName(), file.length(),1));
                    }
                }else {
                    UtilAndroid.log(TAG, "uploadFiles file is folder or not exist:"+filePath);
                }
            }

            // This uses the same "NETDISK" tag as the camera upload path.
            WalkBox.getInstance().uploadFile(uploadFiles, "NETDISK");
            
            // Finishing before starting the list screen keeps this picker out of the back stack.
            finish();
            
            Intent it=new Intent();
            it.setClass(this, WBUploadListActivity.class);
            startActivity(it);
        }
    }

}
