/*
 * Builds a transfer history list with one row per peer, showing how many times you sent to that
 * peer and how many times it sent to you, and lets the user select rows and delete them. Every
 * onResume calls initData, which clears the row list and refills it: friends from FriendManager
 * come first, then reachable hosts from HostManager whose peer id has not been seen yet. The
 * adapter holds the same list object as the activity, so the rows are always rebuilt in place. The
 * header's right button switches edit mode. Edit mode shows check marks and a bottom pop-up with
 * select-all and delete. mSelectedCount tracks the checked rows, and a confirmed delete removes
 * those friends and rebuilds the list.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.customview.XLPopupView;
import com.cyvolio.fastpass.fb.friends.FriendInfo;
import com.cyvolio.fastpass.fb.friends.FriendManager;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.notification.XLNotification;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.view.MainHeadView;

import java.util.ArrayList;
import java.util.List;

public class HistoryRecordActivity extends Activity {

    /**
     * Row type codes stored in HistoryRecordItem.type by setSendAndReciStr.
     */
    private static final String TAG = "HistoryRecordActivity";
    private static final int SEND_ONLY = 200;
    private static final int RECI_ONLY = 201;
    private static final int SEND_AND_RECI = 202;

    private static final int SHOW_DEL_DL = 1000;
    /**
     * Localized labels loaded into these static fields by initParams on every onCreate.
     */
    private static String strSAR = null;
    private static String strSend = null;
    private static String strReci = null;

    private MainHeadView mHeadView;
    private Button mBtnBack;
    private LinearLayout mBtnOperationBg;
    private TextView mBtnOperationText;
    private Button mBtnSelAll;
    private ListView mListView;
    private HistoryAdapter mAdapter;
    /**
     * This object is handed to HistoryAdapter in initListView, and from then on it is cleared and
     * refilled in place so the adapter and the activity keep sharing it.
     */
    private List<HistoryRecordItem> mList = new ArrayList<HistoryRecordItem>();
    /**
     * Peer ids already seen during the current initData pass, used to keep a host row from
     * repeating a peer that is already listed.
     */
    private List<String> mPeerIdList = new ArrayList<String>();
    private List<FriendInfo> mFriendList = new ArrayList<FriendInfo>();
    private List<HostInfo> mHostList = new ArrayList<HostInfo>();
    
    /**
     * True while in edit mode; getView, the click listeners and the back key all branch on it.
     */
    private boolean mEditFlag = false;
    /**
     * Number of rows with isSelected set, kept in step by each toggle and by setAllSelected.
     */
    private int mSelectedCount = 0;
    
    private XLPopupView mPopViewOperation;
    private XLDialogNew mDlg;
    /**
     * One list row; the activity fills it and the adapter only reads it, except for isSelected,
     * which click listeners flip.
     */
    class HistoryRecordItem{
        public String nickName = null;
        public String sendStr = null;
        public String recvStr = null;
        public Drawable face = null;
        public String peerId = null;
        /**
         * Becomes SEND_ONLY, RECI_ONLY or SEND_AND_RECI once setSendAndReciStr runs; -1 until
         * then.
         */
        public int type = -1;
        boolean isSelected = false; //多选时，用来判断是否被选中

        public HistoryRecordItem() {}
    }
    
    class HistoryAdapter extends BaseAdapter{
        Context mContext = null;
        /**
         * Replaced by the constructor argument, which in this activity is the activity's own
         * mList.
         */
        private List<HistoryRecordItem> mList = new ArrayList<HistoryRecordItem>();
        public HistoryAdapter(Context context,List<HistoryRecordItem> list){
            mContext = context;
            mList = list;
        }
        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList == null ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mList == null ){
                return null;
            }
            ViewHolder holder = null;
            if (convertView == null ){
                holder = new ViewHolder();
                // Inflated with a null parent, so the row's root layout parameters are not taken
                // from the ListView.
                convertView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.hr_item, null);
                holder.check = (ImageView) convertView.findViewById(R.id.hr_check) ;
                holder.face = (ImageView)convertView.findViewById(R.id.hr_face);
                holder.name = (TextView)convertView.findViewById(R.id.hr_name);
                holder.sendText = (TextView)convertView.findViewById(R.id.hr_send);
                holder.recvText = (TextView)convertView.findViewById(R.id.hr_reci);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
        
            HistoryRecordItem item = mList.get(position);
            if (item != null ){
                //头像
                if (item.face != null){
                    holder.face.setBackgroundDrawable(item.face);
                }else{
                    // The default head must be set explicitly, otherwise a recycled view would
                    // keep showing the previous peer's face.
                    holder.face.setBackgroundResource(R.drawable.transport_default_head);
                }
                //名字
                holder.name.setText(item.nickName);
                //发送
                holder.sendText.setText(item.sendStr);
                //接收
                holder.recvText.setText(item.recvStr);
                // A recycled view may still show its check mark from before, so visibility is set
                // in both branches.
                if (mEditFlag == false){
                    holder.check.setVisibility(View.GONE);
                }else{
                    holder.check.setVisibility(View.VISIBLE);
                    holder.check.setSelected(item.isSelected);
                    // The tag lets mCheckListener find the row item directly, without a list
                    // position.
                    holder.check.setTag(item);
                    holder.check.setOnClickListener(mCheckListener);
                }
                
            }
            return convertView;
        }
        class ViewHolder{
            ImageView check;
            ImageView face;
            TextView name;
            TextView sendText;
            TextView recvText;
        }
        /**
         * Swaps in a new list and redraws; the activity itself refreshes the shared list and calls
         * notifyDataSetChanged instead.
         */
        public void updateHistoryAdapter(List<HistoryRecordItem> list){
            mList = list;
            notifyDataSetChanged();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_record);
        initParams();
        initView();
        // Resets the push counter on the notification singleton when this screen is created.
        XLNotification.getInstance().mPushCount = 0 ;
    }

    private void initParams() {
        strSAR = getResources().getString(R.string.sending_and_receiving);
        strSend = getResources().getString(R.string.sending);
        strReci = getResources().getString(R.string.receiving);
    }
    /**
     * Sets the header to normal mode with a delete-style right button. switchTitle calls it again
     * to restore that look when edit mode ends.
     */
    private void initTitle(){
        mHeadView = (MainHeadView)findViewById(R.id.hr_head_view);
        mHeadView.setHeadRightTVVisibility(View.VISIBLE);
        mHeadView.setHeadRightTVBackgroundResource(R.drawable.btn_del_selector);
        mHeadView.setHeadRightTVOnClickListener(mBtnListener);
        mHeadView.setHeadRightTV2Visibility(View.INVISIBLE);
        mHeadView.setCenterTitleVisibility(View.VISIBLE);
        mHeadView.setCenterTitleText(R.string.history_title);
    }
    
    private void initView(){
        initTitle();
        
        initBtnBack();
        
        initListView();
        initDelPop();
    }
    
    private void initBtnBack(){
        mBtnBack = (Button)findViewById(R.id.hr_btn_bottom_back);
        mBtnBack.setOnClickListener(mBtnListener);
    }

    /**
     * The list is created empty here and filled later by initData from onResume.
     */
    private void initListView(){
        mListView = (ListView)findViewById(R.id.hr_list);
        mList = new ArrayList<HistoryRecordItem>();
        mAdapter = new HistoryAdapter(this, mList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemListener);
    }
    /**
     * The order matters: friends are added before hosts, so a peer that is both a friend and a
     * host is shown once, with the friend's nickname and counters. The manager is initialised with
     * this context before its count and list are read.
     */
    private void initData(){
        if (mList != null && mPeerIdList != null){
            mList.clear();
            mPeerIdList.clear();
            FriendManager.getInstance().initManager(this);
            int count = FriendManager.getInstance().getFriendCount();
            // Asks for the whole range, from index 0 to the current friend count.
            mFriendList = FriendManager.getInstance().getFriendList(0, count);
            if (mFriendList != null && mFriendList.isEmpty() == false){
                int n = mFriendList.size();
                for(int i = 0 ; i < n ; i++){
                    checkIfPeerIdInList(mFriendList.get(i));
                }
            }
            mHostList = HostManager.getInstance().getHostList();
            List<HostInfo> wbHostList = HostManager.getInstance().getWbTranList();
            if (wbHostList != null && wbHostList.isEmpty() == false){
                // Walk-box transfer hosts are appended to the regular host list, so one loop below
                // covers both kinds.
                mHostList.addAll(wbHostList);  
            }
            if (mHostList != null && mHostList.isEmpty() == false){
                int hostNum = mHostList.size();
                for(int j = 0 ; j < hostNum ; j++ ){
                    checkIfPeerIdInList(mHostList.get(j),j);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Adds a row for a friend when it has any sends or receives. The peer id is recorded in
     * mPeerIdList whether or not a row is added, so a host with the same id is skipped later.
     */
    private void checkIfPeerIdInList(FriendInfo info){
        if (info == null){
            return;
        }
        String peerId = info.mPeerid;
        int found = mPeerIdList.indexOf(peerId);
        // A friend's row is built even when its id was already recorded; only the host variant
        // returns early on a repeat.
        if (found == -1){
            mPeerIdList.add(peerId);
        }
        HistoryRecordItem history = new HistoryRecordItem();
        history.peerId = peerId;
        history.nickName = info.mNickName;
        Drawable face = UtilWalkBox.getFace(this, info.mPeerid);
        history.face = face;
        //get host
        HostInfo host = HostManager.getInstance().getHostInfoByPeerId(peerId);
        List<FBTaskInfo> taskList = new ArrayList<FBTaskInfo>();
        // Tasks count only when the friend's host exists and can be reached by wifi or walk-box
        // link; otherwise taskList stays empty and contributes {0, 0}.
        if (host != null){
            if ((host.canWifiLink() || host.canWBTranLink())){
                //获取任务
                taskList = FBTaskManager.getInstance().getTaskList(host.getPeerId());
            }
        }
        
        int ut = 0;
        int dt = 0;
        int sendTimes = 0; //之前已经发送过的
        int reciTimes = 0;
        // The stored counters from the friend record are added to the live task counts. For
        // example, mSendTimes 2, mReceiveTimes 0 and tasks of types [1, 3] give ut 3 and dt 1,
        // which makes the row SEND_AND_RECI.
        sendTimes += info.mSendTimes;
        reciTimes += info.mReceiveTimes;
        //显示次数
        int[] times = getUpAndDownTimes(taskList);
        
        ut = times[0] + sendTimes;
        dt = times[1] + reciTimes;
        
        setSendAndReciStr(ut, dt, history);
        UtilAndroid.log("HistoryRecordActivity", "nickname=" + info.mNickName + ",UTimes=" + ut + "DTimes=" + dt);
        // A friend with no transfers at all gets no row.
        if ((ut + dt) > 0){
            mList.add(history);
        }
    }
    /**
     * Adds a row for a reachable host that no friend or earlier host has already claimed, labelled
     * with the host's device name. num indexes mHostList, the same list the caller is walking, so
     * mHostList.get(num) is this host.
     */
    private void checkIfPeerIdInList(HostInfo host,int num){
        if (host != null && (host.canWifiLink() || host.canWBTranLink())){
            String peerId = host.getPeerId();
            int found = mPeerIdList.indexOf(peerId);
            if (found == -1){
                // The id is recorded before the task check, so a host with no tasks still blocks
                // later entries with the same peer id.
                mPeerIdList.add(peerId);
            }else{
                return ;
            }
            HistoryRecordItem history = new HistoryRecordItem();
            
            history.peerId = peerId;
            history.nickName = mHostList.get(num).getDeviceName();
            Drawable face = UtilWalkBox.getFace(this, peerId);
            history.face = face;
            List<FBTaskInfo> taskList = FBTaskManager.getInstance().getTaskList(peerId);
            // A host with no tasks gets no row.
            if (taskList == null || taskList.isEmpty()){
                return;
            }
            //显示次数
            int[] times = getUpAndDownTimes(taskList);
            
            // The task list is known to be non-empty here, so at least one of the two counts is
            // positive.
            setSendAndReciStr(times[0], times[1], history);
            mList.add(history);
        }
    }
    /**
     * Derives the row type and both display strings. Negative counts or a null item leave the item
     * unchanged. Examples: (3, 0) gives SEND_ONLY, (3, 2) gives SEND_AND_RECI, and (0, 0) falls
     * through to RECI_ONLY.
     */
    private void setSendAndReciStr(int sendTimes,int reciTimes ,HistoryRecordItem item){
        if (item == null || sendTimes < 0 || reciTimes < 0){
            return;
        }
        if (sendTimes > 0 && reciTimes > 0){
            item.type = SEND_AND_RECI;
        }else if (sendTimes > 0) {
            item.type = SEND_ONLY;
        } else {
            item.type = RECI_ONLY;
        }
        item.sendStr = getSendStr(sendTimes);
        item.recvStr = getReciStr(reciTimes);
    }
    private String getSendStr(int sendTimes){
        // The count is formatted into the localized string resource.
        return getString(R.string.you_send_him, sendTimes);
    }
    private String getReciStr(int reciTimes){
        return getString(R.string.he_send_you, reciTimes);
    }
    /**
     * Returns {upTimes, downTimes}: tasks with mtaskType 1 count as up and every other type as
     * down; a null or empty list gives {0, 0}.
     */
    private int[] getUpAndDownTimes(List<FBTaskInfo> taskList){
        // Worked example: task types [1, 2, 1] give {2, 1}.
        int upTimes = 0;
        int downTimes = 0;
        if (taskList == null || taskList.isEmpty()){
            return new int[] {upTimes, downTimes};
        }
        int size = taskList.size();
        FBTaskInfo taskInfo = null;
        for(int i = 0; i < size ; i++ ){
            taskInfo = taskList.get(i);
            if (taskInfo.mtaskType == 1){
                upTimes++;
            }else{
                downTimes++;
            }
        }
        return new int[] {upTimes, downTimes};
    }
    private View.OnClickListener mBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Header, back, delete and select-all buttons all share this one listener, and it
            // tells them apart by view id.
            switch (v.getId()) {

                case R.id.hr_btn_bottom_back:{
                    finish();
                }break;
                case R.id.head_view_right_tv:{
                    // The header button stays disabled until the pop-up's animation ends, or until
                    // goToEditMode bails out on an empty list, which blocks double taps while the
                    // pop-up is animating.
                    mHeadView.setHeadRightTVEnabled(false);
                    if (mEditFlag == false){
                        goToEditMode();
                    }else{
                        backToNormalMode();
                    }
                }break;
                case R.id.ll_operation:{
                    showDialogDel();
                }break;
                case R.id.btn_select_all:{
                    if (mEditFlag == true ){
                        // Acts as a toggle: with 3 rows and 1 selected it selects all 3; with all
                        // 3 selected it clears them.
                        if (mSelectedCount < mList.size()){
                            setAllSelected(true);
                        }else{
                            setAllSelected(false);
                        }
                    }
                }break;
                default:
                    break;
            }
        }

    };
    /**
     * Enters edit mode only when there is at least one row. Selections are cleared on entry so a
     * stale isSelected from an earlier session cannot carry over.
     */
    private void goToEditMode() {
        if (mEditFlag == false ){
            if (mList != null){
                int size = mList.size();
                if (size <= 0 ){
                    
                    Toast.makeText(this, getResources().getString(R.string.have_no_item), Toast.LENGTH_SHORT).show();
                    // Nothing animates on this path, so the header button is re-enabled here or it
                    // would stay disabled.
                    mHeadView.setHeadRightTVEnabled(true) ;
                    return;
                }
            }
            mEditFlag = true;
            showDelPop();
            switchTitle();
            clearSelectedItems();
            if (mList != null){
                // Setting the adapter again makes the ListView rebuild its rows so the check marks
                // appear.
                mListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Leaves edit mode, hides the pop-up, restores the normal header and clears every selection.
     */
    private void backToNormalMode() {
        if (mEditFlag == true ){
            mEditFlag = false;
            dismissDelPop();
            switchTitle();
            clearSelectedItems();
            if (mList != null){
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    private void clearSelectedItems() {
        setAllSelected(false);
        mSelectedCount = 0 ;
        setDelAndCclNum();
    }
    /**
     * Sets every row to the same state and makes mSelectedCount match, either 0 or the row count,
     * before the bottom buttons are refreshed.
     */
    private void setAllSelected(boolean flag){
        if (mList != null){
            int size = mList.size();
            if (flag == true ){
                mSelectedCount = size;
            }else{
                mSelectedCount = 0;
            }
            for(int i = 0 ; i < size ;i ++){
                mList.get(i).isSelected = flag;
            }
            mAdapter.notifyDataSetChanged();
            setDelAndCclNum();
        }
    }
    // 编辑模式下按选中数量刷新底部按钮状态
    private void setDelAndCclNum(){
        if (mEditFlag == true){
            boolean hasItem = false;
            int size = mList.size();
            if (size <= 0){
                hasItem = false;
            }else{
                hasItem = true;
            }
            if (hasItem == false){
                mBtnSelAll.setEnabled(false);
                mBtnOperationBg.setEnabled(false);
                mBtnOperationText.setText("");
            }else{
                mBtnSelAll.setEnabled(true);
                mBtnOperationBg.setEnabled(mSelectedCount > 0 ? true: false );
                mBtnOperationText.setText(String.valueOf(mSelectedCount));
                if (mSelectedCount == size){
                    mBtnSelAll.setBackgroundResource(R.drawable.bottom_unmark_bg_selector);
                }else{
                    mBtnSelAll.setBackgroundResource(R.drawable.bottom_mark_bg_selector);
                }
            }
        }
        
    }
    private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In normal mode a tap opens the conversation with that peer; in edit mode it toggles
            // the row's selection.
            if (mList == null || mList.isEmpty()){
                return;
            }
            HistoryRecordItem historyItem = mList.get(position);
            if (mEditFlag == false){
                String peerId = historyItem.peerId;
                if (peerId == null){
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(HistoryRecordActivity.this, TransportConversationActivity.class);
                // The conversation screen receives the peer id under the "peerid" extra.
                intent.putExtra("peerid", peerId);
                startActivity(intent);
            }else{
                if (historyItem.isSelected == true){
                    historyItem.isSelected = false;
                    // The guard keeps the counter from going below zero.
                    if (mSelectedCount > 0){
                        mSelectedCount--;
                    }
                }else{
                    historyItem.isSelected = true;
                    mSelectedCount++;
                }
                setDelAndCclNum();
                mAdapter.notifyDataSetChanged();
            }
            
        }
    };
    /**
     * Handles taps on a row's check mark by using the item that getView stored in the tag. It
     * mirrors the edit-mode branch of mItemListener.
     */
    private View.OnClickListener mCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HistoryRecordItem item = (HistoryRecordItem)v.getTag();
            if (item.isSelected == true){
                item.isSelected = false;
                if (mSelectedCount > 0){
                    mSelectedCount--;
                }
            }else{
                item.isSelected = true;
                mSelectedCount++;
            }
            setDelAndCclNum();
            mAdapter.notifyDataSetChanged();
        }
    };
    
    /**
     * Wires the bottom pop-up controls to the shared button listener. The listener added here
     * finishes each show or dismiss animation by re-enabling the header button.
     */
    private void initDelPop() {
        mBtnOperationBg = (LinearLayout)findViewById(R.id.ll_operation);
        mBtnOperationText = (TextView)findViewById(R.id.tv_operation);
        mBtnSelAll = (Button)findViewById(R.id.btn_select_all);
        mBtnOperationText.setEnabled(false);
        mBtnOperationBg.setOnClickListener(mBtnListener);
        mBtnSelAll.setOnClickListener(mBtnListener);
        mPopViewOperation = (XLPopupView) findViewById(R.id.pop_operation);
        mPopViewOperation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After any animation ends, the pop-up is shown or hidden again so that its
                // visible state matches mEditFlag.
                mHeadView.setHeadRightTVEnabled(true) ;
                if (mEditFlag == false){
                    dismissDelPop();
                }else{
                    showDelPop();
                }
            }
        });
    }
    /**
     * Does nothing when no row is selected. Otherwise it replaces any open dialog with a confirm
     * dialog whose title includes the selected count.
     */
    private void showDialogDel(){
        boolean hasItem = false;
        if (mSelectedCount > 0){
            hasItem = true;
        }
        if (hasItem){
            dismissDlg();
            mDlg = new XLDialogNew(this);
            mDlg.setXLTitle(getString(R.string.delete_req_items, mSelectedCount));
            mDlg.setXLInfo(null);
            mDlg.setXLButtonL(true, getResources().getString(R.string.sure), 0, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    delItems();
                }
            });
            mDlg.setXLButtonR(true, getString(R.string.cancel), 0, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            showDlg();
        }
        
    }
    /**
     * Deletes the friend record of each selected row that has a peer id. It then leaves edit mode,
     * which clears the selections, before initData rebuilds the rows from the managers.
     */
    private void delItems(){
        if (mList == null || mList.isEmpty()){
            return;
        }
        String peerId = null;
        List<FBTaskInfo> taskList = null;
        int listSize = mList.size() ;
        for(int i = 0 ; i < listSize ; i ++){
            if (mList.get(i).isSelected == true){
                peerId = mList.get(i).peerId;
                if (peerId == null){
                    continue;
                }
                taskList = FBTaskManager.getInstance().getTaskList(peerId);
                //删除好友
                FriendManager.getInstance().deleteFriend(peerId);

            }
        }
        // backToNormalMode runs before initData, so the selection count and bottom buttons are
        // reset before the rows are rebuilt.
        if (mEditFlag == true){
            backToNormalMode();
        }
        initData();
    }
    
    /**
     * In edit mode the left header view is hidden and the right button becomes a cancel button.
     * Normal mode is restored by running initTitle again.
     */
    private void switchTitle() {
        if (mEditFlag == true){
            mHeadView.setHeadLeftTVVisibility(View.GONE);
            mHeadView.setHeadRightTVVisibility(View.VISIBLE);
            mHeadView
                    .setHeadRightTVBackgroundResource(R.drawable.general_btn_cancel_selector);
            mHeadView.setHeadRightTVOnClickListener(mBtnListener);
        }else{
            initTitle();
        }
    }
    private void dismissDelPop(){
        if (mPopViewOperation.isShowing() == true ){
            mPopViewOperation.dismiss();
        }
        
    }
    private void showDelPop(){
        if (mPopViewOperation.isShowing() == false ){
            mPopViewOperation.show();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt every time the screen returns to the front, so counts stay current
        // after a conversation or other screen is closed.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In edit mode, Back leaves edit mode instead of closing the screen.
        if(keyCode == KeyEvent.KEYCODE_BACK && mEditFlag == true ){
            backToNormalMode() ;
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Rebuilds the list by running initData again.
     */
    private void fresh(){
        initData();
    }
    
    private void showDlg() {
        if (mDlg != null && mDlg.isShowing() == false) {
            mDlg.show();
        }
    }

    /**
     * Setting the field to null after dismissing means showDlg does nothing until a new dialog is
     * created.
     */
    private void dismissDlg() {
        if (mDlg != null ) {
            mDlg.dismiss();
            mDlg = null;
        }
    }
    /**
     * Replaces any open dialog with a message dialog that has a single confirm button, which only
     * closes it.
     */
    private void showSimpleDialog(String msg){
        dismissDlg();
        mDlg = new XLDialogNew(this);
        mDlg.setXLTitle(msg);
        mDlg.setXLInfo(null);
        mDlg.setXLButtonL(true, getString(R.string.sure), 0, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDlg();
    }
    

    
}
