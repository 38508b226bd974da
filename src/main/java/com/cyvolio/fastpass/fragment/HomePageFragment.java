/*
 * Builds the home timeline: a pull-to-refresh list of bubbles, newest first, each grouping the
 * local transfer history, device tasks and WalkBox records that share one millisecond timestamp.
 * initData loads history and tasks for each friend and host and requests the record list. The
 * fillList overloads first prune cells whose source list no longer holds them (syncMap/syncList)
 * and then add what is left to mMainMap, which MainAdapter shows through a snapshot of its keys. A
 * long press enters edit mode, where selected bubbles can be deleted or sent to a device, with
 * share links fetched before sendFile runs. Most UI changes and WalkBox results go through
 * MyHandler, so the map and the adapter change on the handler's thread.
 */
package com.cyvolio.fastpass.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvolio.fastpass.DeviceFragmentActivity;
import com.cyvolio.fastpass.LoginActivity;
import com.cyvolio.fastpass.MemoActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.RecordActivity;
import com.cyvolio.fastpass.TransportConversationActivity;
import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.customview.XLPopupWindow;
import com.cyvolio.fastpass.customview.XLPullListView;
import com.cyvolio.fastpass.fb.friends.FriendInfo;
import com.cyvolio.fastpass.fb.friends.FriendManager;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.hp.tool.HpImageCache;
import com.cyvolio.fastpass.hp.view.XLBubbleView;
import com.cyvolio.fastpass.hp.view.XLHomePageToolView;
import com.cyvolio.fastpass.notification.XLNotification;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.list.WBFile;
import com.cyvolio.fastpass.wb.record.list.Audio;
import com.cyvolio.fastpass.wb.record.list.BatchInfo;
import com.cyvolio.fastpass.wb.record.list.BatchListInfo;
import com.cyvolio.fastpass.wb.record.list.NetdiskAction;
import com.cyvolio.fastpass.wb.record.stat.StatListInfo;
import com.cyvolio.fastpass.wb.ui.WBCaptureActivity;
import com.cyvolio.fastpass.wb.ui.WBUploadListActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class HomePageFragment extends BaseFragment {

	private static final String TAG = "HomePageFragment";

	/**
	 * View modes kept in mEditMode; they share the int range of the record cell types (1003 and
	 * 1004), so they must not be compared with a bubble's type.
	 */
	public static final int MODE_NORMAL = 1003;
	public static final int MODE_EDIT = 1004;

	/**
	 * Message codes for MyHandler. LOGOUT_SUCCESS, LOGIN, LOGOUT and UPDATE_ADAPTER are also
	 * stored in PostType.post by getPostType.
	 */
	private static final int UPDATE_ADAPTER = 2000;
	private static final int LOGOUT_SUCCESS = 2001;
	private static final int LOGIN = 2002;
	private static final int LOGOUT = 2003;
	private static final int SHOW_DEL_DLG = 2004;
	private static final int DIS_DEL_DLG = 2005;
	private static final int SHOW_WAITTING_DLG = 2006;
	private static final int DIS_WAITTING_DLG = 2007;
	private static final int SHOW_TOOL_VIEW = 2008;
	private static final int DIS_TOOL_VIEW = 2009;
	private static final int SHOW_TITLE_WIN = 2010;
	private static final int SHOW_TOAST = 2011;
	private static final int SWITCH_POP = 2012;
	private static final int SWITCH_TITLE = 2013;
	private static final int SET_SELECTED_NUM = 2014;
	private static final int REFRESH_WALKBOX_TIMELINE = 2015;
	private static final int ENABLE_TRAN_BTN = 2016;

	/**
	 * MAP_MAX caps the bubble count before addDataToMap adds tasks; RECORD_MAX is the page size
	 * passed to getRecordList.
	 */
	private static final int MAP_MAX = 100;
	private static final int RECORD_MAX = 50;
	/**
	 * Source tags for CellItem.flag, which tells syncList which incoming list a cell must be
	 * checked against. They are also the bubble and cell types given to local history and task
	 * items by getLocalBubbleType.
	 */
	private static final int FLAG_HISTORY = 1000;
	private static final int FLAG_TASK = 1001;
	private static final int FLAG_WB = 1002;

	private LayoutInflater mInflater;
	private FriendManager mFriendManager;
	private XLPullListView mListView = null;
	private MainAdapter mAdapter = null;

	/**
	 * Ordering is by timestamp descending, so iterating mMainMap (and so the adapter's key list)
	 * gives the newest bubble first.
	 */
	DescComparator mDescComp = new DescComparator();
	TreeMap<Long, BubbleItem> mMainMap = new TreeMap<Long, BubbleItem>(
			mDescComp);
	/**
	 * Peer ids already handled during one getFriendList pass; it is cleared at the start of each
	 * pass so a peer's tasks are loaded only once per pass.
	 */
	private List<String> mPeerIdList = new ArrayList<String>();
	private View mContainer = null;
	@SuppressWarnings("unused")
	private String mPeerId = null;
	/**
	 * Target device for the next send. It is set from onActivityResult and reset to null after
	 * sendFile uses it, so every send without a set host opens the device picker.
	 */
	private HostInfo mHostInfo = null;
	/**
	 * Bubbles ticked in edit mode. addToSelectedList and removeFromSelectedList keep it in step
	 * with each BubbleItem.isSelected, and switchMode empties it.
	 */
	private List<BubbleItem> mSelectedList = new ArrayList<BubbleItem>();

	/**
	 * Files for one transfer: files found on this device go to mLocalSendList, and share-link
	 * entries go to mWBSendList. tranList clears both before it fills them.
	 */
	private List<FilesReqInfo.FileInfo> mLocalSendList = new ArrayList<FilesReqInfo.FileInfo>();
	private List<FilesReqInfo.FileInfo> mWBSendList = new ArrayList<FilesReqInfo.FileInfo>();
	/**
	 * Record batch ids whose link lists have not yet been returned by statRecord; the send starts
	 * only when this list becomes empty.
	 */
	private List<String> mBatchIdList = new ArrayList<String>();
	/**
	 * Count of selected files skipped during one transfer, either because a local file is missing
	 * or because a link entry has no gcid; sendList shows a toast when it is above zero.
	 */
	private int mFilterNum = 0;

	private int mEditMode = MODE_NORMAL;
	private HpImageCache mImgCache = null;

	/**
	 * True while mMainMap holds only the three placeholder bubbles from defaultData; initData then
	 * clears them before loading real data.
	 */
	private boolean mNullMap = false;
	@SuppressWarnings("unused")
	private int mSendActionTimes = 0;

	private ProgressDialog mDlg;

	private View mToolLayout;
	private XLHomePageToolView mToolNote;
	private XLHomePageToolView mToolTape;
	private XLHomePageToolView mToolPhoto;

	private XLPopupWindow mTitleWindow;
	private Button mLoginBtn;
	private EditText mNickEdit;

	/**
	 * Display hint stored on each bubble: post holds one of the handler codes picked in
	 * getPostType, and send tells whether a task counts as sent.
	 */
	public static class PostType {
		public int post = LOGOUT_SUCCESS;
		public boolean send = true;
	}

	/**
	 * One list row. All its cells share timeStamp, which is also its key in mMainMap. type is the
	 * first cell's type until a cell of another type joins, and then it becomes FLAG_WB.
	 */
	public static class BubbleItem {
		public int type = FLAG_WB;
		public PostType postType = new PostType();
		public String batchid = null;
		public List<CellItem> subList = new ArrayList<CellItem>();
		public Long timeStamp = null;
		public boolean isSelected = false;
	}

	/**
	 * One item inside a bubble, wrapping either a device task (taskinfo) or a WalkBox record
	 * (batchInfo), plus the images and icon used to draw it.
	 */
	public static class CellItem {
		protected boolean isSelected = false;
		public int type = FLAG_WB;
		public FBTaskInfo taskinfo = null;
		public BatchInfo batchInfo = null;
		/**
		 * Which incoming list created this cell (FLAG_HISTORY, FLAG_TASK or FLAG_WB). syncList
		 * only checks cells whose flag matches the list being synced.
		 */
		int flag = FLAG_HISTORY;
		public Drawable thumbNail = null;
		public Drawable face = null;
		public int iconId = R.drawable.icon_file;

		public CellItem() {
			isSelected = false;
			thumbNail = null;
			face = null;
			iconId = R.drawable.icon_file;
		}

		/**
		 * Matches the same CellItem by identity, and otherwise a bare FBTaskInfo or BatchInfo
		 * equal to the wrapped one. syncList relies on this: batchList.indexOf(item) calls
		 * item.equals on each list element, so a cell finds its own record in the fresh list.
		 */
		@Override
		public boolean equals(Object o) {
			boolean ret = super.equals(o);
			if (!ret && o instanceof FBTaskInfo) {
				if (null != taskinfo) {
					ret = taskinfo.equals(o);
				}
			} else if (!ret && o instanceof BatchInfo) {
				if (null != batchInfo) {
					ret = batchInfo.equals(o);
				}
			}
			return ret;
		}
	}

	/**
	 * Negating the natural order puts larger timestamps first; for keys 1000, 2000 and 3000 the
	 * map iterates 3000, 2000, 1000.
	 */
	class DescComparator implements Comparator<Long> {
		@Override
		public int compare(Long lhs, Long rhs) {
			return -lhs.compareTo(rhs);
		}
	}

	/**
	 * Adapter over mMainMap. It reads the map through mKeyList, a copy of the keys taken at
	 * construction and in updateMainAdapter, so positions stay fixed between refreshes even when
	 * the map changes.
	 */
	class MainAdapter extends BaseAdapter {

		/**
		 * Key snapshot in map order (newest first); getView looks each position's bubble up in
		 * mMainMap by this key.
		 */
		private List<Long> mKeyList = new ArrayList<Long>();
		/**
		 * Passed on to XLBubbleView.initParams; it is true only when the refresh came from a
		 * selection or mode change (UPDATE_ADAPTER with arg1 == 1).
		 */
		private boolean mFreshForCheck = false;

		class ViewHolder {
			XLBubbleView bubbleView;
		}

		public MainAdapter() {
			Set<Long> keySet = mMainMap.keySet();
			mKeyList.addAll(keySet);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Rows are never clickable as a whole; all interaction goes through the long-click and
		 * check listeners set on child views in getView.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public int getCount() {
			return null != mKeyList ? mKeyList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// The key can refer to a bubble already removed from mMainMap since the last snapshot,
			// in which case this returns null.
			Long timeKey = mKeyList.get(position);
			return null != mMainMap.get(timeKey) ? mMainMap.get(timeKey) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// An out-of-range position, a key no longer in the map, or a bubble with no cells
			// gives an empty bubble view instead of throwing, because the map can shrink before
			// updateMainAdapter takes a new snapshot.
			if (null != mKeyList && mKeyList.size() > 0
					&& position < mKeyList.size() && position >= 0) {
				Long key = mKeyList.get(position);
				BubbleItem bubble = new BubbleItem();
				ViewHolder holder = null;
				if (null != mMainMap.get(key)) {
					bubble = mMainMap.get(key);
				} else {
					return emptyView(convertView);
				}
				if (null == bubble || null == bubble.subList
						|| bubble.subList.isEmpty()) {
					return emptyView(convertView);
				}
				// Recycled rows keep their ViewHolder in the tag, so one XLBubbleView is reused
				// and only re-bound to the new bubble.
				if (null == convertView) {
					holder = new ViewHolder();
					XLBubbleView bubbleView = new XLBubbleView(mActivityR);
					holder.bubbleView = bubbleView;
					convertView = holder.bubbleView;
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.bubbleView.initParams(bubble, mImgCache, mFreshForCheck,
						mEditMode);
				holder.bubbleView.mCellView.mCellImg
						.setOnLongClickListener(mLongListener);
				holder.bubbleView.mFileView.mFileBody
						.setOnLongClickListener(mLongListener);
				holder.bubbleView.mFileView.mName
						.setOnLongClickListener(mLongListener);

				// The check views carry the bubble in their tag so mBtnListener knows which bubble
				// to toggle; the tags must be reset on every bind because rows are recycled.
				holder.bubbleView.mCellView.mCheckBg.setTag(bubble);
				holder.bubbleView.mCellView.mCheck.setTag(bubble);
				holder.bubbleView.mCellView.mCheckBg
						.setOnClickListener(mBtnListener);
				holder.bubbleView.mCellView.mCheck
						.setOnClickListener(mBtnListener);

				holder.bubbleView.mFileView.mCheckBg.setTag(bubble);
				holder.bubbleView.mFileView.mCheck.setTag(bubble);
				holder.bubbleView.mFileView.mCheckBg
						.setOnClickListener(mBtnListener);
				holder.bubbleView.mFileView.mCheck
						.setOnClickListener(mBtnListener);

				return convertView;
			}

			return convertView;
		}

		/**
		 * Used for missing or empty bubbles. A recycled view is returned unchanged, so it still
		 * shows whatever it was last bound to.
		 */
		private View emptyView(View convertView) {
			if (null == convertView) {
				ViewHolder holder = new ViewHolder();
				holder.bubbleView = new XLBubbleView(mActivityR);
				convertView = holder.bubbleView;
				convertView.setTag(holder);
			}
			return convertView;
		}

		// refresh if relaod
		public void updateMainAdapter(boolean freshForCheck) {
			// Re-snapshots the keys and then notifies the list. Any code that changes mMainMap
			// must reach this (through the UPDATE_ADAPTER message), or rows point at stale keys.
			mFreshForCheck = freshForCheck;
			Set<Long> keySet = mMainMap.keySet();
			mKeyList.clear();
			mKeyList.addAll(keySet);
			notifyDataSetChanged();
		}
	}

	/**
	 * Runs fragment work on the thread whose looper was current when the fragment was built.
	 * WalkBox callbacks and listeners post here instead of touching the views or mMainMap
	 * directly.
	 */
	static class MyHandler extends Handler {

		private WeakReference<HomePageFragment> mHPFragmentRef = null;
		private HomePageFragment mHPFragment = null;

		public MyHandler(HomePageFragment hpFragment) {
			mHPFragmentRef = new WeakReference<HomePageFragment>(hpFragment);
			mHPFragment = mHPFragmentRef.get();
		}

		@Override
		public void handleMessage(Message msg) {
			if (null != mHPFragment) {
				// Drops any message that arrives after the fragment is no longer added, so late
				// callbacks do not touch views that are gone.
				if (!mHPFragment.isAdded()) {
					return;
				}
				switch (msg.what) {
				case UPDATE_ADAPTER:
					// arg1 == 1 marks a refresh caused by selection or mode change; every other
					// sender passes -1.
					if (msg.arg1 == 1) {
						mHPFragment.updateMainAdapter(true);
					} else {
						mHPFragment.updateMainAdapter(false);
					}
					break;
				case SHOW_DEL_DLG:
					mHPFragment.showDelDlg();
					break;
				case SHOW_WAITTING_DLG:
					mHPFragment.showWaitingDlg();
					break;
				case DIS_WAITTING_DLG:
					mHPFragment.dismissWaittingDlg();
					break;
				case SHOW_TOOL_VIEW:
					mHPFragment.showToolView();
					break;
				case DIS_TOOL_VIEW:
					mHPFragment.dismissToolView();
					break;
				case SWITCH_TITLE:
					mHPFragment.switchTitle();
					break;
				case SHOW_TOAST:
					if (msg.obj instanceof String) {
						String text = (String) msg.obj;
						Toast.makeText(mHPFragment.mActivityR, text,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case SET_SELECTED_NUM:
					int num = msg.arg1;
					mHPFragment.setSelectedNum(num);
					break;
				case REFRESH_WALKBOX_TIMELINE:
					// Sent when a record load or deletion finishes, and at once in initData when
					// not logged in. If nothing is left in the map, the placeholders are shown.
					mHPFragment.mListView.onRefreshComplete();
					if (mHPFragment.mMainMap.isEmpty()) {
						mHPFragment.mNullMap = true;
						mHPFragment.defaultData();
					}
					break;
				case ENABLE_TRAN_BTN:
					if (msg.arg1 == 1) {
						mHPFragment.setTranBtnEnabled(true);
					} else {
						mHPFragment.setTranBtnEnabled(false);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Fills an empty timeline with three placeholder bubbles (note, tape, photo) of type 1009. It
	 * acts only when the map is empty and mNullMap is set, so it cannot stack placeholders on real
	 * data.
	 */
	private void defaultData() {
		int num = mMainMap.size();
		int nullSize = 0;
		if (num == nullSize && mNullMap) {
			CellItem 	itemNote = new CellItem();
		    itemNote.type = 1009;
		    itemNote.iconId = R.drawable.hp_default_note;
		    itemNote.thumbNail = getResources().getDrawable(R.drawable.hp_default_note);
		    itemNote.face = UtilWalkBox.getDegreeFace(mActivityR, "-1", -6);
		    
		    BubbleItem bi_note = new BubbleItem();
		    // Fixed keys 3000, 2000 and 1000 with the descending comparator place note first, then
		    // tape, then photo. Real timestamps are far larger, but initData clears these before
		    // real data is merged.
		    Long timeStamp_note = new Long(3000L);
		    bi_note.timeStamp = timeStamp_note;
		    bi_note.type = itemNote.type;
		    bi_note.subList.add(itemNote);
		    
		    CellItem 	itemTape = new CellItem();
		    itemTape.type = 1009;
		    itemTape.iconId = R.drawable.hp_default_tape;
		    itemTape.thumbNail = getResources().getDrawable(R.drawable.hp_default_tape);
		    itemTape.face = UtilWalkBox.getDegreeFace(mActivityR, "-1", -6);
		    
		    BubbleItem bi_tape = new BubbleItem();
		    bi_tape.type = itemTape.type;
		    Long timeStamp_tape = new Long(2000L);
		    bi_tape.timeStamp = timeStamp_tape;
		    bi_tape.subList.add(itemTape);
		    
		    CellItem 	itemPhoto = new CellItem();
		    itemPhoto.type = 1009;
		    itemPhoto.iconId = R.drawable.hp_default_photo;
		    itemPhoto.thumbNail = getResources().getDrawable(R.drawable.hp_default_photo);
		    itemPhoto.face = UtilWalkBox.getDegreeFace(mActivityR, "-1", -6);
		    
		    BubbleItem bi_photo = new BubbleItem();
		    bi_photo.type = itemPhoto.type;
		    Long timeStamp_photo = new Long(1000L);
		    bi_photo.timeStamp = timeStamp_photo;
		    bi_photo.subList.add(itemPhoto);
		    
		    mMainMap.put(timeStamp_note, bi_note);
		    mMainMap.put(timeStamp_tape, bi_tape);
		    mMainMap.put(timeStamp_photo, bi_photo);
		    mHandler.obtainMessage(UPDATE_ADAPTER, -1, -1, null)
			.sendToTarget();
		    
		}
	}

	/**
	 * Shared click handler for the check boxes in each row, the three tool views, and the head
	 * view's center button and two right buttons; it picks the action by view id.
	 */
	private View.OnClickListener mBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.hp_cell_check_bg:
			case R.id.hp_cell_check:
			case R.id.hp_file_check_bg:
			case R.id.hp_file_check:
				// Ticking only works in edit mode. The refresh carries arg1 = 1 so the bubble
				// views redraw their check state.
				if (mEditMode != MODE_NORMAL) {
					if (v.getTag() instanceof BubbleItem) {
						BubbleItem bi = (BubbleItem) v.getTag();
						if (bi.isSelected) {
							removeFromSelectedList(bi);
						} else {
							addToSelectedList(bi);
						}
						mHandler.obtainMessage(UPDATE_ADAPTER, 1, -1, null)
								.sendToTarget();
					}
				}
				break;
			case R.id.hp_tool_note:
				Intent noteIntent = new Intent(getActivity(),
						MemoActivity.class);
				HomePageFragment.this.startActivity(noteIntent);
				break;
			case R.id.hp_tool_tape:
				Intent tapeIntent = new Intent(getActivity(),
						RecordActivity.class);
				HomePageFragment.this.startActivity(tapeIntent);
				break;
			case R.id.hp_tool_photo:
				Intent photoIntent = new Intent(getActivity(),
						WBCaptureActivity.class);
				HomePageFragment.this.startActivity(photoIntent);
				break;
			// One button with two roles: in normal mode it opens the transfer screen through the
			// host activity's listener, and in edit mode it asks to delete the selection (it
			// becomes the delete button in switchTitle).
			case R.id.head_view_right_tv:
				switch (mEditMode) {
				case MODE_NORMAL:
					if (mOnTransportBtnListener != null) {
						mOnTransportBtnListener.onTransportBtnClicked(true,
								null);
					}
					break;
				case MODE_EDIT:
					// del
					if (mEditMode == MODE_EDIT) {
						mHandler.obtainMessage(SHOW_DEL_DLG, -1, -1, null)
								.sendToTarget();
					}
					break;
				default:
					break;
				}
				break;
			// Second right button, shown only in edit mode, which starts a transfer of the
			// selected bubbles.
			case R.id.head_view_right_tv2:
			    if(!mSelectedList.isEmpty()){
				tranList(mSelectedList);
			    } else {
			    	mHandler.obtainMessage(SHOW_TOAST, -1, -1, getString(R.string.hp_no_selected_files))
					.sendToTarget();
			    }
				break;
			// Toggles the tool views. Only mToolNote's state is checked, since showToolView and
			// dismissToolView move all three together.
			case R.id.head_view_center_btn:
				if (!mToolNote.isShowing()) {
					mHandler.obtainMessage(SHOW_TOOL_VIEW, -1, -1, null)
							.sendToTarget();
				} else {
					mHandler.obtainMessage(DIS_TOOL_VIEW, -1, -1, null)
							.sendToTarget();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A long press on a cell image or a file row in normal mode switches to edit mode; it always
	 * consumes the event so no click follows.
	 */
	private View.OnLongClickListener mLongListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (mEditMode == MODE_NORMAL) {
				switchMode(MODE_EDIT);
			}
			return true;
		}
	};

	/**
	 * Pulling the list down calls fresh, which reloads everything through initData; the matching
	 * onRefreshComplete comes through REFRESH_WALKBOX_TIMELINE.
	 */
	private void initListView() {
		mListView = (XLPullListView) mContainer.findViewById(R.id.hp_list);
		mAdapter = new MainAdapter();
		mListView
				.setOnRefreshListener(new XLPullListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						fresh();
					}
				});
		mListView.setAdapter(mAdapter);
		mListView.enablePullToRefresh(true);
	}

	private void fresh() {
		initData();
	}

	/**
	 * Gets the friend manager ready, the local peer id used for record requests and faces, and the
	 * image cache handed to each bubble view. It runs in onCreate, before any data load.
	 */
	private void initParams() {
		mFriendManager = FriendManager.getInstance();
		mFriendManager.initManager(getApplicationContext());

		mPeerId = UtilAndroid.getPeerId(getApplicationContext());
		mImgCache = new HpImageCache(mActivityR);
	}

	/**
	 * Normal-mode head view: center button shown, right button set to the friends style.
	 * switchTitle calls this again to undo the edit-mode layout.
	 */
	private void initTitle() {

		mHeadView.setHeadLeftTVVisibility(View.VISIBLE);
		mHeadView.setCenterTitleVisibility(View.GONE);
		mHeadView.setCenterTitleTextSize(24.0f);

		mHeadView.setCenterBtnVisibility(View.VISIBLE);
		mHeadView.setCenterBtnOnClickListener(mBtnListener);

		mHeadView.setHeadRightTVEnabled(true);
		mHeadView.setHeadRightTVVisibility(View.VISIBLE);
		mHeadView
				.setHeadRightTVBackgroundResource(R.drawable.btn_friends_selector);
		mHeadView.setHeadRightTVOnClickListener(mBtnListener);
		mHeadView.setHeadRightTV2Visibility(View.GONE);
	}

	private void initToolView() {
		mToolLayout = mContainer.findViewById(R.id.hp_tool_layout);
		mToolLayout.setOnClickListener(mBtnListener);
		mToolNote = (XLHomePageToolView) mContainer
				.findViewById(R.id.hp_tool_note);
		mToolNote.setVisibility(View.GONE);
		mToolNote.setOnClickListener(mBtnListener);
		mToolTape = (XLHomePageToolView) mContainer
				.findViewById(R.id.hp_tool_tape);
		mToolTape.setVisibility(View.GONE);
		mToolTape.setOnClickListener(mBtnListener);
		mToolPhoto = (XLHomePageToolView) mContainer
				.findViewById(R.id.hp_tool_photo);
		mToolPhoto.setVisibility(View.GONE);
		mToolPhoto.setOnClickListener(mBtnListener);
		// When the tool animation ends, the center button is enabled again (showToolView disables
		// it) and each tool view that is no longer showing is hidden.
		Animation.AnimationListener alMain = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mHeadView.setCenterBtnEnable(true);
				if (!mToolNote.isShowing()) {
					mToolNote.setVisibility(View.GONE);
				}
				if (!mToolTape.isShowing()) {
					mToolTape.setVisibility(View.GONE);
				}
				if (!mToolPhoto.isShowing()) {
					mToolPhoto.setVisibility(View.GONE);
				}
			}
		};
		// Only mToolNote gets the listener; the three tool views show and dismiss together, so its
		// animation end stands for all of them.
		mToolNote.setAniamtionListener(alMain);
	}

	private void initOtherView() {
		mDlg = new ProgressDialog(mActivityR);
		mDlg.setTitle(getString(R.string.hp_waitting));
	}

	private void initView() {
		initListView();
		initToolView();
		initOtherView();
	}

	public interface OnTransportBtnClickListener {
		public void onTransportBtnClicked(boolean toServer, Object sendObj);
	}

	private MyHandler mHandler = new MyHandler(this);
	private OnTransportBtnClickListener mOnTransportBtnListener = null;

	/**
	 * Shows the decrypted user name when logged in, or the not-logged-in text.
	 */
	private void setTitleText() {
		dismissTitleWindow();
		String text = WalkBox.isLogin() ? getUsrName() : getString(R.string.unlogin);
		mHeadView.setCenterTitleText(text);
	}

	private void setSelectedNum(int selectedNum) {
		if (mEditMode == MODE_EDIT) {
			mHeadView.setCenterTitleText(getString(R.string.hp_selected_file,
					selectedNum));
		}
	}

	/**
	 * Shown only in edit mode. An empty selection gives a toast instead of the dialog, and the
	 * title includes the count of selected bubbles.
	 */
	private void showDelDlg() {
		if (mEditMode == MODE_EDIT) {
			if (mSelectedList.isEmpty()) {
				mHandler.obtainMessage(SHOW_TOAST, -1, -1, getString(R.string.hp_no_selected_files)).sendToTarget();
				return;
			}
			XLDialogNew dlg = new XLDialogNew(mActivityR);
			dlg.setXLTitle(getString(R.string.hp_del_items,
					mSelectedList.size()));
			dlg.setXLInfo(null);
			dlg.setXLButtonL(true, getString(R.string.delete), 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
							// Passes mSelectedList itself; delListFromMap reads it fully before
							// switchMode clears it.
							delListFromMap(mSelectedList);
							dlg.dismiss();
						}
					});
			dlg.setXLButtonR(true, getString(R.string.cancel), 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
							dlg.dismiss();
						}
					});
			dlg.show();
		}
	}

	private void showWaitingDlg() {
		if (!mDlg.isShowing()) {
			mDlg.show();
		}
	}

	private void dismissWaittingDlg() {
		if (mDlg.isShowing()) {
			mDlg.dismiss();
		}
	}

	/**
	 * Deletes bubbles in two ways. Local history and task bubbles are removed from friend history
	 * and from mMainMap at once. Memo and other record bubbles are gathered by batch id and
	 * deleted through WalkBox, and their keys leave the map only when the success callback runs.
	 * Placeholders are skipped with a toast.
	 */
	private void delListFromMap(List<BubbleItem> biList) {
		if (biList != null && biList.size() > 0) {
			int size = biList.size();
			BubbleItem bi = null;
			List<String> memoIdList = new ArrayList<String>();
			List<Long> memoTimeList = new ArrayList<Long>();
			List<String> netdiskIdList = new ArrayList<String>();
			List<Long> netdiskTimeList = new ArrayList<Long>();
			boolean hasDefault = false;
			for (int i = 0; i < size; i++) {
				bi = biList.get(i);
				Long timeStamp = bi.timeStamp;
				switch (bi.type) {
				case FLAG_HISTORY:
				case FLAG_TASK:
				case FLAG_WB:
					// A local bubble with no cells is left in the map here; syncMap removes empty
					// bubbles on the next load.
					if (bi.subList.size() > 0) {
						int num = bi.subList.size();
						for (int j = 0; j < num; j++) {
							CellItem item = bi.subList.get(j);
							if (null != item.taskinfo) {
								FriendManager.getInstance().deleteHistory(
										item.taskinfo);
							}
						}
						mMainMap.remove(timeStamp);
					}
					break;
				case 1003: // memo record
					if (null != bi.batchid) {
						memoIdList.add(bi.batchid);
						memoTimeList.add(timeStamp);
					}
					break;
				case 1009: // default placeholder
				    hasDefault = true;
				    break;
				default:
					if (null != bi.batchid) {
						netdiskIdList.add(bi.batchid);
						netdiskTimeList.add(timeStamp);
					}
					break;
				}
			}
			if (hasDefault) {
                Toast.makeText(mActivityR, getString(R.string.hp_no_default_del),
                        Toast.LENGTH_SHORT).show();	          
            }
			// Batch ids and their timestamps are kept in matching order so the delete listeners
			// can remove the same keys from mMainMap on success.
			if (memoIdList.size() > 0) {
				WalkBox.getInstance().removeMemo(memoIdList, mPeerId,
						memoTimeList, mDelNoteListener);
			}
			if (netdiskIdList.size() > 0) {
				WalkBox.getInstance().removeNetdiskRecord(netdiskIdList,
						mPeerId, netdiskTimeList, mDelWBListener);
			}
			// The map already lacks the local bubbles, so the adapter is refreshed now. switchMode
			// then clears the selection, and the timeline refresh shows placeholders if nothing
			// remains.
			mHandler.obtainMessage(UPDATE_ADAPTER, -1, -1, null).sendToTarget();
			switchMode(MODE_NORMAL);
			mHandler.obtainMessage(REFRESH_WALKBOX_TIMELINE, -1, -1, null)
					.sendToTarget();
		}
	}

	/**
	 * Merges one record page: syncMap first removes cells for records no longer present and drops
	 * matched records from info.batchInfos, so the loop adds only new records. With a null info,
	 * every cell carrying this flag is removed.
	 */
	private void fillList(BatchListInfo info, int flag) {
		if (null != info) {
			syncMap(info, flag);
			List<BatchInfo> infoList = info.batchInfos;
			int size = infoList.size();
			UtilAndroid.log(TAG, "getRecordList listSize=" + size);
			for (int i = 0; i < size; i++) {
				BatchInfo bi = infoList.get(i);
				addDataToMap(bi, FLAG_WB);
			}
			mHandler.obtainMessage(UPDATE_ADAPTER, -1, -1, null)
					.sendToTarget();
		} else {
			// A null info clears record cells; logoutSuccess uses this to remove the WalkBox
			// records after logout.
			syncMap(info, flag);
			mHandler.obtainMessage(UPDATE_ADAPTER, -1, -1, null)
					.sendToTarget();
		}
	}

	/**
	 * Same merge for device history or tasks: syncMap consumes matched entries from taskList, so
	 * addDataToMap only sees tasks not yet in the map.
	 */
	private void fillList(List<FBTaskInfo> taskList, int flag) {
		if (null != taskList) {
			syncMap(taskList, flag);
			addDataToMap(taskList, flag);
		}
	}

	/**
	 * Places each task by its own timestamp: a new key makes a new bubble, and an existing key
	 * either gets an extra cell or has its matching cell refreshed.
	 */
	private void addDataToMap(List<FBTaskInfo> taskList, int flag) // task or history
	{
		if (null != taskList) {
			UtilAndroid.log(TAG, "addDataToMap taskList.size=" + taskList.size() + ",flag=" + flag);
		    // The size limit is checked once before the loop, not per task.
		    if(mMainMap.size()<MAP_MAX) 	{
			int size = taskList.size();
			for (int i = 0; i < size; i++) {
				FBTaskInfo ti = taskList.get(i);
				Long timeStamp = ti.mtimeStamp;
				if (null == mMainMap.get(timeStamp)) {
					UtilAndroid.log(TAG, "addDataToMap ti.mtimeStamp=" + ti.mtimeStamp + ",flag=" + flag);
					addNewCellItem(null, ti, timeStamp, flag);
				} else {
					BubbleItem bi = mMainMap.get(timeStamp);
					List<CellItem> list = bi.subList;
					if (null != list && list.size() > 0) {
						// indexOf calls the task info's equals on each CellItem, so whether an
						// existing cell is found depends on FBTaskInfo.equals.
						int index = list.indexOf(ti);
						if (index == -1) {
							addNewCellItem(bi, ti, timeStamp, flag);
						} else {
							updateCellItem(list, ti);
						}
					} else {
						// A bubble under this key with no cells is removed, and the task is not
						// added in this call; it is placed on the next load.
						mMainMap.remove(timeStamp);
						UtilAndroid.log(TAG, "addDataToMap(ti) remove,timeStamp=" + timeStamp);
					}
				}
			}
		    }
		}
	}
	
	/**
	 * Places one record the same way as tasks, with batchTime converted to a millisecond key; for
	 * example, batchTime 1500 gives key 1500000.
	 */
	private void addDataToMap(BatchInfo bi, int flag) // record
	{
		if (null != bi) {
	      switch(bi.batchType){
		     case 2: // netdisk action without files is skipped
		    	 if (bi instanceof NetdiskAction) {
					NetdiskAction na = (NetdiskAction) bi;
					if (na.files == null || na.files.isEmpty()) {
						return;
					}
		    	 }
		    	 break;
		     default:
		    	 break;
	      }
			Long timeStamp = bi.batchTime * 1000L; // s -> ms
			if (null == mMainMap.get(timeStamp)) {
				UtilAndroid.log(TAG, "addDataToMap info.batchTime="
						+ timeStamp + ",flag=" + flag);
				addNewCellItem(null, bi, timeStamp, flag);
			} else {
				BubbleItem item = mMainMap.get(timeStamp);
				List<CellItem> list = item.subList;
				if (null != list && list.size() > 0) {
					if (list.indexOf(bi) == -1) {
						addNewCellItem(item, bi, timeStamp, flag);
					} else {
						updateCellItem(list, bi);
					}
				} else {
					mMainMap.remove(timeStamp);
					UtilAndroid.log(TAG,
							"addDataToMap(bi) remove,timeStamp=" + timeStamp);
				}
			}
		}
	}
	
	/**
	 * Builds a cell for a record and maps its batchType to a cell type: 1 to 1003, 2 to 1007 (or
	 * 1005 for photo and 1006 for movie when the subclass is not mixed), 3 to 1008 and 4 to 1004.
	 * The icon comes from the subclass, or from the first file's name.
	 */
	private CellItem addNewCellItem(BubbleItem bubbleItem, BatchInfo bi,
			Long timeStamp, int flag) {
		CellItem cellItem = null;
		if (bi != null && timeStamp != null) {
			cellItem = new CellItem();
			cellItem.batchInfo = bi;
			cellItem.flag = flag;
			cellItem.iconId = R.drawable.icon_file;
			int faceDefaultId = -6;
			cellItem.face = UtilWalkBox.getDegreeFace(mActivityR, mPeerId, faceDefaultId);
			switch (bi.batchType) {
			case 1:
				cellItem.type = 1003;
				break;
			case 2:
				cellItem.type = 1007;
				if (bi instanceof NetdiskAction) {
					NetdiskAction na = (NetdiskAction) bi;
					if (!na.isMixSubclass) {
						if (na.subclass.equals("photo")) {
							cellItem.type = 1005;
							cellItem.iconId = R.drawable.icon_img;
						} else if (na.subclass.equals("movie")) {
							cellItem.type = 1006;
							cellItem.iconId = R.drawable.icon_video;
						} else {
							if (null != na.files && !na.files.isEmpty()) {
								cellItem.iconId = UtilWalkBox.getFileIcon((na.files.get(0)).mName);
							}
						}
					} else {
						if (null != na.files && !na.files.isEmpty()) {
							cellItem.iconId = UtilWalkBox.getFileIcon((na.files.get(0)).mName);
						}
					}
				}
				break;	
			case 3:
				cellItem.type = 1008;
				break;
			case 4:
				cellItem.type = 1004;
				cellItem.iconId = R.drawable.hp_icon_audio;
				break;
			default:
				break;
			}
			// Joining an existing bubble: if, say, a 1004 audio cell joins a 1005 photo bubble,
			// the bubble type becomes FLAG_WB, and delete and transfer then treat it as a local
			// bubble.
			if (null != bubbleItem) {
				if (cellItem.type != bubbleItem.type) {
					bubbleItem.type = FLAG_WB;
				}
				bubbleItem.subList.add(cellItem);
			} else {
				List<CellItem> lists = new ArrayList<HomePageFragment.CellItem>();
				lists.add(cellItem);
				addNewBubbleItem(lists, timeStamp, flag);
			}
			UtilAndroid.log(TAG, "addNewCellItem(bi),type=" + cellItem.type);
		}
		return cellItem;
	}

	/**
	 * Replaces a cell's record with the fresh copy so the bubble view shows current data; no cell
	 * is touched if none matches.
	 */
	private void updateCellItem(List<CellItem> cellItemList, BatchInfo bi) {
		if (null != bi) {
		 int	index = cellItemList.indexOf(bi);
			if (index != -1) {
				cellItemList.get(index).batchInfo = bi;
			}
		}
	}

	/**
	 * Runs syncList on every bubble and then drops any bubble left with no cells or stored as
	 * null. With a null info it removes every cell with this flag.
	 */
	private void syncMap(BatchListInfo info, int flag) {
		if (null != mMainMap && mMainMap.size() > 0) {
			if (info != null) {
				UtilAndroid.log(TAG, "syncMap info.numBatch="
						+ info.numBatch + ",flag=" + flag);
			}
			// Iterates a copy of the keys so removing entries from mMainMap inside the loop does
			// not break the iteration.
			List<Long> keyList = Arrays.asList(mMainMap.keySet().toArray(
					new Long[mMainMap.size()]));
			int size = keyList.size();
			for (int i = 0; i < size; i++) {
				Long key = keyList.get(i);
				BubbleItem bi = mMainMap.get(key);
				if (null != bi) {
					List<CellItem> cellItemList = bi.subList;
					if (null != cellItemList && cellItemList.size() > 0) {
						syncList(cellItemList, info, flag);
					}
					if (bi.subList.isEmpty()) {
						mMainMap.remove(key);
						UtilAndroid.log(TAG, "syncMap remove,timeStamp="
								+ key + ",flag=" + flag + "subList.isEmpty()");
					}
				} else {
					mMainMap.remove(key);
					UtilAndroid.log(TAG, "syncMap remove,timeStamp="
							+ key + ",flag=" + flag + "bubbleItem is null");
				}
			}
		}
	}

	/**
	 * For each cell with this flag, either removes it (record missing from the fresh list) or
	 * gives it the fresh record and deletes that record from batchList. What remains in batchList
	 * afterwards is only records not yet shown.
	 */
	private void syncList(List<CellItem> cellItemList, BatchListInfo info,
			int flag) {
		if (null != cellItemList && cellItemList.size() >= 1) {
			List<BatchInfo> batchList = null != info ? info.batchInfos : null;
			int index = -1;
			Iterator<CellItem> iter = cellItemList.iterator();
			while (iter.hasNext()) {
				CellItem item = iter.next();
				if (item.flag == flag) {
					// Uses CellItem.equals through batchList.indexOf to match a cell to its
					// record; a null list makes every matching-flag cell count as missing.
					index = null == batchList ? -1 : batchList.indexOf(item);
					if (index == -1) {
						iter.remove();
						if (null != item.batchInfo
								&& null != item.batchInfo.batchid) {
							UtilAndroid.log(TAG,
									"syncList remove,cellItem.batchInfo.batchid="
											+ item.batchInfo.batchid + ",flag="
											+ flag);
						}
					} else {
						// Removing the matched record here is what keeps fillList from adding it a
						// second time as a new cell.
						item.batchInfo = batchList.get(index);
						batchList.remove(index);
					}
				}
			}
		}
	}

	/**
	 * Task version of the record sync. Unlike the record version, a null list does nothing here,
	 * so existing task cells are kept.
	 */
	private void syncMap(List<FBTaskInfo> newList, int flag) {
		if (null != newList) {
			UtilAndroid.log(TAG, "syncMap newList.size=" + newList.size() + ",flag=" + flag);
			if (null != mMainMap && mMainMap.size() > 0) {
				List<Long> keyList = Arrays.asList(mMainMap.keySet().toArray(
						new Long[mMainMap.size()]));
				int size = keyList.size();
				for (int i = 0; i < size; i++) {
					Long key = keyList.get(i);
					BubbleItem bi = mMainMap.get(key);
					if (null != bi) {
						List<CellItem> cellItemList = bi.subList;
						if (null != cellItemList && cellItemList.size() > 0) {
							syncList(cellItemList, newList, flag);
						}
						if (bi.subList.isEmpty()) {
							mMainMap.remove(key);
							UtilAndroid.log(TAG,
									"syncMap remove,timeStamp=" + key + ",flag="
											+ flag + ",bubbleItem.subList.isEmpty");
						}
					} else {
						mMainMap.remove(key);
						UtilAndroid.log(TAG, "syncMap remove,timeStamp=" + key
								+ ",flag=" + flag + ",bubbleItem is null");
					}
				}
			}
		}
	}

	/**
	 * Same pruning for task cells: cells not found in taskList are removed, and matched ones take
	 * the fresh FBTaskInfo, which is then removed from taskList so addDataToMap skips it.
	 */
	private void syncList(List<CellItem> cellItemList,
			List<FBTaskInfo> taskList, int flag) {
		if (null != cellItemList && cellItemList.size() >= 1) {
			int index = -1;
			Iterator<CellItem> iter = cellItemList.iterator();
			while (iter.hasNext()) {
				CellItem item = iter.next();
				if (item.flag == flag) {
					index = null == taskList ? -1 : taskList.indexOf(item);
					if (index == -1) {
						iter.remove();
						if (null != item.taskinfo
								&& null != item.taskinfo.mfileName) {
							UtilAndroid
									.log(TAG,
											"syncList remove, cellItem.taskinfo.mfileName="
													+ item.taskinfo.mfileName
													+ ",flag=" + flag);
						}
					} else {
						FBTaskInfo tiNew = taskList.get(index);
						File file = new File(tiNew.mfileLocPath);
						item.taskinfo = taskList.get(index);
						taskList.remove(index);
					}
				}
			}
		}
	}

	/**
	 * Builds a cell for a device task. The icon and the type come from the file name, reduced to
	 * FLAG_HISTORY, FLAG_TASK or FLAG_WB by getLocalBubbleType, and the face comes from the task's
	 * peer.
	 */
	private CellItem addNewCellItem(BubbleItem bubbleItem, FBTaskInfo ti,
			Long timeStamp, int flag) {
		CellItem cellItem = null;
		if (ti != null && timeStamp != null) {
			cellItem = new CellItem();
			cellItem.taskinfo = ti;
			cellItem.flag = flag;
			cellItem.iconId = UtilWalkBox.getFileIcon(ti.mfileName);
			int type = UtilWalkBox.getFileType(ti.mfileName);
			cellItem.type = getLocalBubbleType(type);
			int faceDefaultId = -6;
			cellItem.face = UtilWalkBox.getDegreeFace(mActivityR, ti.mpeerId, faceDefaultId);
			if (null != bubbleItem) {
				if (cellItem.type != bubbleItem.type) {
					bubbleItem.type = FLAG_WB;
				}
				bubbleItem.subList.add(cellItem);
			} else {
				List<CellItem> lists = new ArrayList<HomePageFragment.CellItem>();
				lists.add(cellItem);
				addNewBubbleItem(lists, timeStamp, flag);
			}
			UtilAndroid.log(TAG, "addNewCellItem(ti),type=" + cellItem.type);
		}
		return cellItem;
	}

	/**
	 * Creates the bubble for a new key from the given cells; its type and post type come from the
	 * first cell, and record bubbles also keep that cell's batch id. With no cells or no
	 * timestamp, an unstored empty bubble is returned.
	 */
	private BubbleItem addNewBubbleItem(List<CellItem> subList, Long timeStamp,
			int flag) {
		BubbleItem bi = new BubbleItem();
		CellItem cellItem = null;
		if (null != subList && subList.size() > 0 && timeStamp != null) {
			bi = new BubbleItem();
			cellItem = subList.get(0);
			bi.type = getType(cellItem);
			bi.postType = getPostType(cellItem);
			switch (bi.type) {
			// record types
			case 1003:
			case 1004:
			case 1005:
			case 1006:
			case 1007:
			case 1008:
				if (cellItem.batchInfo != null) {
					bi.batchid = cellItem.batchInfo.batchid;
				}
				bi.subList = subList;
				break;
			default:
				bi.subList = subList;
				break;
			}
			bi.subList = subList;
			bi.timeStamp = timeStamp;
			mMainMap.put(timeStamp, bi);
			UtilAndroid.log(TAG, "addNewBubbleItem,type=" + bi.type
					+ ",subList.size=" + bi.subList);
		}
		return bi;
	}

	/**
	 * For local cell types, send is set from the task direction and post from the peer's product
	 * id (24, 25 or 26 each pick one code). Record cells get UPDATE_ADAPTER and send = true;
	 * without either source the defaults stay.
	 */
	private PostType getPostType(CellItem cellItem) {
		PostType postType = new PostType();
		if (null != cellItem) {
			switch (cellItem.type) {
			case FLAG_HISTORY:
			case FLAG_TASK:
			case FLAG_WB:
				if (null != cellItem.taskinfo) {
					postType.send = isSendOrReci(cellItem.taskinfo);
					int type = FriendManager.getInstance()
							.getProductIdByPeerid(cellItem.taskinfo.mpeerId);
					switch (type) {
					case 24:
						postType.post = LOGOUT;
						break;
					case 25:
						postType.post = LOGIN;
						break;
					case 26:
						postType.post = LOGOUT_SUCCESS;
						break;
					default:
						break;
					}
				}
				break;
			default:
				if (null != cellItem.batchInfo) {
					postType.post = UPDATE_ADAPTER;
					postType.send = true;
				}
				break;
			}
		}

		return postType;
	}

	/**
	 * A null task or a task type of 1 counts as sent; any other task type counts as received.
	 */
	private boolean isSendOrReci(FBTaskInfo fb) {
		return fb == null || fb.mtaskType == 1 ? true : false;
	}

	private void updateCellItem(List<CellItem> cellItemList, FBTaskInfo ti) {
		if (null != ti) {
			int index = cellItemList.indexOf(ti);
			if (index != -1) {
				cellItemList.get(index).taskinfo = ti;
			}
		}
	}

	private void updateMainAdapter(boolean freshForCheck) {
		mAdapter.updateMainAdapter(freshForCheck);
	}

	private int getType(CellItem cellItem) {
		return null != cellItem ? cellItem.type : FLAG_WB;
	}

	/**
	 * Reduces the file type to a local bubble type: 1001 gives FLAG_HISTORY, 1003 gives FLAG_TASK,
	 * and every other value gives FLAG_WB.
	 */
	private int getLocalBubbleType(int type) {
		int localType = FLAG_WB;
		switch (type) {
		case 1001:
			localType = FLAG_HISTORY;
			break;
		case 1003:
			localType = FLAG_TASK;
			break;
		default:
			break;
		}
		return localType;
	}

	/**
	 * Shows the three tools only if none is showing, and disables the center button so it cannot
	 * be pressed again during the animation; the animation listener enables it again.
	 */
	private void showToolView() {
		if (!mToolNote.isShowing() && !mToolTape.isShowing()
				&& !mToolPhoto.isShowing()) {
			mToolNote.show();
			mToolTape.show();
			mToolPhoto.show();
			mHeadView.setCenterBtnEnable(false);
		}
	}

	private void dismissToolView() {
		if (mToolNote.isShowing() && mToolTape.isShowing()
				&& mToolPhoto.isShowing()) {
			mToolNote.dismiss();
			mToolTape.dismiss();
			mToolPhoto.dismiss();
			mHeadView.setCenterBtnEnable(false);
		}
	}

	/**
	 * Opens the account drop-down below the head view, with the login button text and nick field
	 * set for the current login state.
	 */
	private void showTitleWindow() {
		if (!mTitleWindow.isShowing()) {
			mTitleWindow.showAsDropDown(mHeadView);
			if (WalkBox.isLogin()) {
				mLoginBtn.setText(getString(R.string.setting_logout));
				mNickEdit.setText(getUsrName());
			} else {
				mLoginBtn.setText(getString(R.string.setting_login));
				mNickEdit.setText(ServerInfo.getInstance().getDeviceName());
			}
		}
	}

	/**
	 * Sends LOGIN when logged out and LOGOUT when logged in.
	 */
	private void doLogin() {
		if (!WalkBox.isLogin()) {
			mHandler.obtainMessage(LOGIN, -1, -1, null).sendToTarget();
		} else {
			mHandler.obtainMessage(LOGOUT, -1, -1, null).sendToTarget();
		}
	}

	private void login() {
		dismissTitleWindow();
		Intent intent = new Intent();
		intent.setClass(mActivityR, LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * The login button stays disabled until the logout finishes; only a zero error code sends
	 * LOGOUT_SUCCESS.
	 */
	private void logout() {
		dismissTitleWindow();
		mLoginBtn.setEnabled(false);
		WalkBox.getInstance().logout(new WalkBox.WalkboxUIListener() {
			@Override
			public void onCompleted(int errorCode, Object obj, Object args) {
				if (errorCode == 0) {
					mHandler.obtainMessage(LOGOUT_SUCCESS, -1, -1, null)
							.sendToTarget();
				}
			}
		});
	}

	/**
	 * Clears the session, stops running uploads and blanks the stored credentials.
	 */
	private void clearLogin() {
		WalkBox.clearUserInfo();
		WalkBox.getInstance().cancelUpload();
		PreferenceHelper.setString(getApplicationContext(),
				"username", "");
		PreferenceHelper.setString(getApplicationContext(),
				"password", "");
	}

	/**
	 * After logout, the title is reset and fillList with a null info removes every record cell
	 * from the timeline.
	 */
	private void logoutSuccess() {
		clearLogin();
		setTitleText();
		mLoginBtn.setEnabled(true);
		fillList((BatchListInfo) null, FLAG_WB);
	}

	/**
	 * The stored name is kept encrypted as bytes; anything else, or not being logged in, gives
	 * null.
	 */
	private String getUsrName() {
		String usrName = null;
		if (WalkBox.isLogin()) {
			Object obj = PreferenceHelper.getObject(getApplicationContext(),
					"username", null);
			usrName = obj instanceof byte[] ? new String(Util.aesDecrypt(
					(byte[]) obj, Configs.AES_KEY_128)) : null;
		}
		return usrName;
	}

	/**
	 * Keeps the page and posts the merge to the handler. The timeline refresh is queued after that
	 * post, so its empty check sees the merged map; on error only the refresh is sent.
	 */
	private WalkBox.WalkboxUIListener mGetRecordListListener = new WalkBox.WalkboxUIListener() {

		BatchListInfo mInfo = null;

		Runnable mPostUI = new Runnable() {

			@Override
			public void run() {
				if (null != mInfo) {
					fillList(mInfo, FLAG_WB);
				}
			}
		};

		@Override
		public void onCompleted(int errorCode, Object obj, Object args) {
			if (errorCode == 0) {
				mInfo = (BatchListInfo) obj;
				mHandler.post(mPostUI);
			} else {
				judgeErrorCode(errorCode);
			}
			mHandler.sendEmptyMessage(REFRESH_WALKBOX_TIMELINE);
		}
	};

	/**
	 * Handles each statRecord reply; args carries the batch id it answers, and replies without one
	 * are ignored. The id is removed from mBatchIdList first, so sendList runs once, when the last
	 * reply arrives. Example: with ids X and Y, X's reply leaves [Y] and only collects links, and
	 * Y's reply empties the list and starts the send.
	 */
	private WalkBox.WalkboxUIListener mGetLinkListListener = new WalkBox.WalkboxUIListener() {

		@Override
		public void onCompleted(int errorCode, Object obj, Object args) {
			String from = null;
			if (args instanceof String) {
				from = (String) args;
			} else {
				return;
			}
			int index = mBatchIdList.indexOf(from);
			if (index != -1) {
				mBatchIdList.remove(index);
			}
			if (errorCode == 0) {
				if (obj instanceof StatListInfo) {
					StatListInfo info = (StatListInfo) obj;
					fillLinkList(info);
				} else if (mBatchIdList.isEmpty()) {
					sendList();
				}
			} else {
				judgeErrorCode(errorCode);
				if (mBatchIdList.isEmpty()) {
					sendList();
				}
			}
		}
	};

	/**
	 * On success, args is taken as the timestamps of the deleted memos. Removal is posted before
	 * the refresh messages on the same handler, so the map is pruned before the adapter takes its
	 * new snapshot.
	 */
	private WalkBox.WalkboxUIListener mDelNoteListener = new WalkBox.WalkboxUIListener() {

		List<Long> mtimeList = null;

		Runnable postToUI = new Runnable() {

			@Override
			public void run() {
				if (null != mtimeList && mtimeList.size() > 0) {
					int size = mtimeList.size();
					for (int i = 0; i < size; i++) {
						Long timestamp = mtimeList.get(i);
						mMainMap.remove(timestamp);
					}
				}
			}
		};

		@Override
		public void onCompleted(int errorCode, Object obj, Object args) {
			if (errorCode == 0) {
				if (null != args) {
					mtimeList = (List<Long>) args;
					mHandler.post(postToUI);
					mHandler.obtainMessage(REFRESH_WALKBOX_TIMELINE, -1, -1,
							null).sendToTarget();
					mHandler.obtainMessage(UPDATE_ADAPTER, -1, -1, null)
							.sendToTarget();
				}
			} else {
				judgeErrorCode(errorCode);
			}
		}
	};

	/**
	 * Same as mDelNoteListener, for netdisk records deleted by removeNetdiskRecord.
	 */
	private WalkBox.WalkboxUIListener mDelWBListener = new WalkBox.WalkboxUIListener() {

		private List<Long> mTimeList = null;

		Runnable mPostUI = new Runnable() {
			public void run() {
				if (null != mTimeList && mTimeList.size() > 0) {
					int size = mTimeList.size();
					for (int i = 0; i < size; i++) {
						Long timestamp = mTimeList.get(i);
						mMainMap.remove(timestamp);
					}
				}
			}
		};

		@Override
		public void onCompleted(int errorCode, Object obj, Object args) {
			if (errorCode == 0) {
				if (null != args) {
					mTimeList = (List<Long>) args;
					mHandler.post(mPostUI);
					mHandler.obtainMessage(REFRESH_WALKBOX_TIMELINE, -1, -1,
							null).sendToTarget();
					mHandler.obtainMessage(UPDATE_ADAPTER, -1, -1, null)
							.sendToTarget();
				}
			} else {
				judgeErrorCode(errorCode);
			}
		}
	};

	private void judgeErrorCode(int errorCode) {
	}

	private void dismissTitleWindow() {
		if (mTitleWindow.isShowing()) {
			mTitleWindow.dismiss();
		}
	}

	/**
	 * Collects history and tasks for every friend, then tasks for hosts reachable over Wi-Fi, and
	 * merges both into the timeline. Friends are handled first, so a host that is also a friend
	 * does not have its tasks loaded twice.
	 */
	private void getFriendList() {
		List<FriendInfo> friendList = new ArrayList<FriendInfo>();
		List<HostInfo> hostList = new ArrayList<HostInfo>();
		mPeerIdList.clear();
		int friendNum = FriendManager.getInstance().getFriendCount();
		friendList = FriendManager.getInstance().getFriendList(0, friendNum);
		List<FBTaskInfo> historyList = new ArrayList<FBTaskInfo>();
		List<FBTaskInfo> taskList = new ArrayList<FBTaskInfo>();
		if (friendList != null && friendList.size() > 0) {
			int size = friendList.size();
			FriendInfo item = null;
			for (int i = 0; i < size; i++) {
				item = friendList.get(i);
				checkIfPeerIdInList(item, historyList, taskList);
			}
		}
		hostList = HostManager.getInstance().getHostList();
		int n = 0;
		if (hostList != null && hostList.size() > n) {
			int size = hostList.size();
			HostInfo item = null;
			for (int i = 0; i < size; i++) {
				item = hostList.get(i);
				checkIfPeerIdInList(item, taskList);
			}
		}
        // History is merged before tasks. Each fillList only prunes cells with its own flag, so
        // the two sources do not remove each other's cells.
        fillList(historyList, FLAG_HISTORY);
        fillList(taskList, FLAG_TASK);
        UtilAndroid.log(TAG, "getFriendList mMainMap.size()=" + mMainMap.size());
	}

	/**
	 * Loads tasks only for hosts reachable over Wi-Fi whose peer id was not already handled in
	 * this pass; both branches record the id first.
	 */
	private void checkIfPeerIdInList(HostInfo hi, List<FBTaskInfo> taskList) {
		if (null != hi && null != taskList) {
			if (hi.canWifiLink()) {
				String peerId = hi.getPeerId();
				if (null != mPeerIdList && mPeerIdList.size() > 0) {
					int index = mPeerIdList.indexOf(peerId);
					if (index == -1) {
						mPeerIdList.add(peerId);
						List<FBTaskInfo> tl = loadTask(peerId);
						if (null != tl) {
							taskList.addAll(tl);
						}
					}
				} else {
					mPeerIdList.add(peerId);
					List<FBTaskInfo> tl = loadTask(peerId);
					if (null != tl) {
						taskList.addAll(tl);
					}
				}
			}
		}
	}

	/**
	 * Always records the friend's peer id, but loads history and tasks only when the friend has at
	 * least one send or receive, e.g. 0 sends and 2 receives gives a total of 2 and loads both.
	 */
	private void checkIfPeerIdInList(FriendInfo fi,
			List<FBTaskInfo> historyList, List<FBTaskInfo> taskList) {
		if (null != fi && null != historyList && null != taskList) {
			String peerId = fi.mPeerid;
			if (null != mPeerIdList && mPeerIdList.size() > 0) {
				int index = mPeerIdList.indexOf(peerId);
				if (index == -1) {
					mPeerIdList.add(peerId);
				}
			} else {
				mPeerIdList.add(peerId);
			}
			int total = fi.mSendTimes + fi.mReceiveTimes;
			if (total > 0) {
				List<FBTaskInfo> hl = loadHistory(peerId);
				if (null != hl) {
					historyList.addAll(hl);
				}
				List<FBTaskInfo> tl = loadTask(peerId);
				if (null != tl) {
					taskList.addAll(tl);
				}
			}
		}
	}

	/**
	 * A null peer id falls back to the device's own peer id.
	 */
	private List<FBTaskInfo> loadTask(String peerId) {
		List<FBTaskInfo> li = null;
		if (null != peerId) {
			li = FBTaskManager.getInstance().getTaskList(peerId);
		} else {
			li = FBTaskManager.getInstance().getTaskList(mPeerId);
		}
		return li;
	}

	/**
	 * Asks for the count first and then fetches that many entries from index 0, so the whole
	 * history is returned; a null peer id gives null.
	 */
	private List<FBTaskInfo> loadHistory(String peerId) {
		List<FBTaskInfo> li = null;
		if (null != peerId) {
			int num = mFriendManager.getHistoryCount(peerId);
			li = mFriendManager.getHistoryList(peerId, 0, num);
		}
		return li;
	}

	/**
	 * Marks and adds the bubble only if it is not yet selected, then sends the new count for the
	 * edit-mode title.
	 */
	private void addToSelectedList(BubbleItem bi) {
		if (null != bi) {
			if (!bi.isSelected) {
				bi.isSelected = true;
				if (mSelectedList.indexOf(bi) == -1) {
					mSelectedList.add(bi);
					mHandler.obtainMessage(SET_SELECTED_NUM,
							mSelectedList.size(), -1, null).sendToTarget();
				}
			}
		}
	}

	/**
	 * Returns true only if the bubble was in the list and was removed; tranList uses this to know
	 * the list it is iterating has shrunk.
	 */
	private boolean removeFromSelectedList(BubbleItem bi) {
		boolean ret = false;
		if (null != bi) {
			if (bi.isSelected) {
				bi.isSelected = false;
				int index = mSelectedList.indexOf(bi);
				if (index != -1) {
					mSelectedList.remove(index);
					ret = true;
					mHandler.obtainMessage(SET_SELECTED_NUM,
							mSelectedList.size(), -1, null).sendToTarget();
				}
			}
		}
		return ret;
	}

	/**
	 * A no-op if the mode is unchanged. Otherwise it clears all selections, resets every bubble's
	 * flag, and queues a redraw, a title switch and tool dismissal; returning to normal mode also
	 * re-enables the transfer button disabled by tranList.
	 */
	private void switchMode(int mode) {
		if (mEditMode != mode) {
			UtilAndroid.log(TAG, "switchMode mEditMode=" + mode);
			mEditMode = mode;
			mSelectedList.clear();
			List<Long> keyList = Arrays.asList(mMainMap.keySet().toArray(
					new Long[mMainMap.size()]));
			if (keyList.size() > 0) {
				int size = keyList.size();
				for (int i = 0; i < size; i++) {
					Long key = keyList.get(i);
					BubbleItem bubble = mMainMap.get(key);
					if (null != bubble) {
						bubble.isSelected = false; // init
					}
				}
			}
			if (mEditMode == MODE_NORMAL) {
				mHandler.obtainMessage(ENABLE_TRAN_BTN, 1, -1, null)
						.sendToTarget();
			}
			mHandler.obtainMessage(UPDATE_ADAPTER, 1, -1, null).sendToTarget();
			mHandler.obtainMessage(SWITCH_TITLE, -1, -1, null).sendToTarget();
			mHandler.obtainMessage(DIS_TOOL_VIEW, -1, -1, null).sendToTarget();
		}
	}

	private void setTranBtnEnabled(boolean ret) {
		mHeadView.setHeadRightTV2Enabled(ret);
	}

	/**
	 * In edit mode the head view shows the selected count (starting at 0) with delete and transfer
	 * buttons; normal mode restores initTitle's layout.
	 */
	private void switchTitle() {
		switch (mEditMode) {
		case MODE_NORMAL:
			initTitle();
			break;
		case MODE_EDIT:
			mHeadView.setCenterTitleTextSize(18.0f);
			mHeadView.setCenterTitleVisibility(View.VISIBLE);
			mHeadView.setCenterTitleText(getString(R.string.hp_selected_file,
					0));
			mHeadView.setCenterBtnVisibility(View.GONE);
			mHeadView.setHeadLeftTVVisibility(View.GONE);
			mHeadView.setHeadRightTVVisibility(View.VISIBLE);
			mHeadView
					.setHeadRightTVBackgroundResource(R.drawable.btn_del_selector);
			mHeadView.setHeadRightTVOnClickListener(mBtnListener);
			mHeadView.setHeadRightTV2Visibility(View.VISIBLE);
			mHeadView
					.setHeadRightTV2BackgroundResource(R.drawable.btn_transport_selector);
			mHeadView.setHeadRightTV2OnClickListener(mBtnListener);
			break;
		default:
			break;
		}
	}

	/**
	 * Two-step send. With no host, the device picker opens for request code 10 with the file
	 * count, and onActivityResult sets mHostInfo and calls this again. With a host, upload tasks
	 * are created and the conversation screen opens.
	 */
	private void sendFile() {
		if (null != mLocalSendList || null != mWBSendList) {
			UtilAndroid.log(TAG, "sendFile mLocalSendList.size"
					+ "=" + mLocalSendList.size() + ",mWBSendList.size()="
					+ mWBSendList.size() + ",mHostInfo=" + mHostInfo);
			if (null == mHostInfo) {
				Intent i = new Intent(mActivityR, DeviceFragmentActivity.class);
				int num = mLocalSendList.size() + mWBSendList.size();
				if (num > 0) {
					i.putExtra("send_number", num);
					i.putExtra("send_anim", true);
					startActivityForResult(i, 10);
				} else {
					mHandler.obtainMessage(SHOW_TOAST, -1, -1, getString(R.string.hp_send_list_null)).sendToTarget();
				}
			} else {
				Intent intent = new Intent(mActivityR,
						TransportConversationActivity.class);
				UtilUI.intentSetHostInfo(intent, mHostInfo);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				int localNum = mLocalSendList.size();
				int wbNum = mWBSendList.size();
				// Over Wi-Fi, local files use upload mode 0 and link entries mode 2; the
				// conversation opens only if something was queued.
				if (mHostInfo.canWifiLink()) {
					if (localNum > 0) {
						FBTaskManager.getInstance()
								.createUploadTask(mHostInfo, mLocalSendList, 0);
					}
					if (wbNum > 0) {
						FBTaskManager.getInstance()
								.createUploadTask(mHostInfo, mWBSendList, 2);
					}
					if(((localNum + wbNum) > 0) ) {
					    startActivity(intent);
					}
				} else if (mHostInfo.canWBTranLink()) {
					if (localNum > 0) {
						FBTaskManager.getInstance()
								.createUploadTask(mHostInfo, mLocalSendList, 0);
					}
					if (wbNum > 0) {
						mHandler.obtainMessage(SHOW_TOAST, -1, -1, getString(R.string.hp_no_wbtranlink)).sendToTarget();
					}
					if (localNum > 0) {
						startActivity(intent);
					}
				}
				// Clearing the host makes the next transfer ask for a device again.
				mHostInfo = null;
				switchMode(MODE_NORMAL);
			}

		}
	}

	/**
	 * Sorts the selected bubbles into send lists. Local cells become local or link entries, audio
	 * records become link entries, and photo, movie and netdisk records wait for their links
	 * through statRecord. Placeholders and other records are deselected with a toast. The send
	 * starts at once only when no link lookup is pending.
	 */
	private void tranList(List<BubbleItem> subList) {
		if (null != subList && subList.size() > 0) {
			mLocalSendList.clear();
			mWBSendList.clear();
			mBatchIdList.clear();
			mFilterNum = 0;
			mHandler.obtainMessage(SHOW_WAITTING_DLG, -1, -1, null)
					.sendToTarget();
			// The transfer button stays disabled until switchMode returns to normal mode, which
			// blocks a second transfer while this one is collecting files.
			mHandler.obtainMessage(ENABLE_TRAN_BTN, 0, -1, null).sendToTarget();
			int size = subList.size();
			boolean pass = false;
			boolean hasNoteAndUrl = false;
			boolean hasDefault = false;
			for (int i = 0; i < size; i++) {
				BubbleItem item = subList.get(i);
				switch (item.type) {
				case FLAG_HISTORY:
				case FLAG_TASK:
				case FLAG_WB:
					int num = item.subList.size();
					for (int j = 0; j < num; j++) {
						CellItem cellItem = item.subList.get(j);
						if (null != cellItem.taskinfo) {
							FBTaskInfo ti = cellItem.taskinfo;
							try {
								// Files not from source 2 must exist on this device, and a missing
								// one adds 1 to mFilterNum. For source 2, uploaded tasks (task
								// type 1) use the local copy path from the file name, and others
								// use the stored path.
								if (ti.mfileSource != 2) {
									mFilterNum += newSendInfo(ti,
											ti.mfileLocPath, false);
								} else {
									if (ti.mtaskType == 1) {
										String relative = UtilWalkBox
												.getUploadLinkFileLocalPath(ti.mfileName);
										newSendInfo(ti, relative, true);
									} else {
										newSendInfo(ti, ti.mfileLocPath, true);
									}
								}
							} catch (Exception e) {

							}
						}
					}
					break;
				// The share URL and size come from the record, the name from the audio path, and
				// the catalog is fixed to MUSIC.
				case 1004: // audio record
					if (item.subList.size() > 0) {
						CellItem cellItem = item.subList.get(0);
						if (null != cellItem.batchInfo
								&& cellItem.batchInfo instanceof Audio) {
							Audio audio = (Audio) cellItem.batchInfo;
							FilesReqInfo.FileInfo info = new FilesReqInfo.FileInfo();
							info.mCatolog = "MUSIC";
							info.mName = UtilWalkBox.getFileName(audio.path);
							info.mUrl = audio.mShareUrl;
							info.mFileSize = audio.mSize;
							mWBSendList.add(info);
						}
					}
					break;
				// image, video and netdisk records need their links fetched first
				case 1005:
				case 1006:
				case 1007:
					if (null != item.batchid) {
						mBatchIdList.add(item.batchid);
						pass = true;
					}
					break;
				case 1009: // default placeholder
					hasDefault = true;
					// The selection here is usually mSelectedList itself, so removing the item
					// shifts later items down; stepping i back and re-reading size keeps the next
					// bubble from being skipped. Example: [P, R] with placeholder P, P is removed,
					// i returns to 0 and R is processed.
					if(removeFromSelectedList(item)){
					    --i;
					    size = subList.size();
					    mHandler.obtainMessage(UPDATE_ADAPTER, -1, -1, null).sendToTarget();
					    
					}
					break;
				default:
					hasNoteAndUrl = true;
					if(removeFromSelectedList(item)){
						--i;
						size = subList.size();
						mHandler.obtainMessage(UPDATE_ADAPTER, -1, -1, null).sendToTarget();
						
					}
					break;
				}

			}
			if (hasDefault) {
				Toast.makeText(mActivityR, getString(R.string.hp_no_default_send),
						Toast.LENGTH_SHORT).show();	
			}
			if (hasNoteAndUrl) {
				Toast.makeText(mActivityR, getString(R.string.hp_no_note_and_url),
						Toast.LENGTH_SHORT).show();
			}
			if (!pass) {
				sendList();
			} else {
				int num = mBatchIdList.size();
				String batchid = null;
				for (int i = 0; i < num; i++) {
					batchid = mBatchIdList.get(i);
					// One link request per batch, with the batch id also passed as args so
					// mGetLinkListListener can tell which request each reply answers.
					WalkBox.getInstance().statRecord(batchid,
							0,
							mPeerId,
							50,
							null != batchid ? batchid : null,
							mGetLinkListListener);
				}
			}
		}
	}

	/**
	 * Final step of a transfer: closes the waiting dialog, reports skipped files, and sends if any
	 * file was collected, otherwise leaves edit mode.
	 */
	private void sendList() {
		UtilAndroid.log(TAG, "sendList mFilterNum=" + mFilterNum);
		mHandler.obtainMessage(DIS_WAITTING_DLG, -1, -1, null).sendToTarget();
		if (mFilterNum > 0) {
			mHandler.obtainMessage(SHOW_TOAST, -1, -1, getString(R.string.hp_filtered_files)).sendToTarget();
		}
		if (mLocalSendList.size() + mWBSendList.size() > 0) {
			sendFile();
		} else {
			switchMode(MODE_NORMAL);
		}
	}

	/**
	 * Adds each file that has a gcid to mWBSendList as a share link and counts the rest as
	 * filtered; the send starts when no batch is still waiting.
	 */
	private void fillLinkList(StatListInfo info) {
		if (null != info) {
			List<WBFile> wfList = info.statFiles;
			int size = wfList.size();
			UtilAndroid.log(TAG, "getLinkList listSize=" + size);
			WBFile wf;
			for (int j = 0; j < size; j++) {
				wf = wfList.get(j);
				if (null != wf.mGcid && !wf.mGcid.equals("")) {
					FilesReqInfo.FileInfo fi = new FilesReqInfo.FileInfo();
					fi.mName = wf.mName;
					fi.mUrl = wf.mShareUrl;
					fi.mFileSize = wf.mSize;
					fi.mCatolog = UtilWalkBox.getFileCatalog(wf.mName);
					mWBSendList.add(fi);
				} else {
					mFilterNum++;
				}
			}
			if (mBatchIdList.isEmpty()) {
				sendList();
			}
		}
	}

	/**
	 * Returns 1 only when a plain local file is missing. A link entry whose file exists locally is
	 * sent as a local file, and otherwise it goes to mWBSendList with the task's stored path as
	 * its URL.
	 */
	private int newSendInfo(FBTaskInfo ti, String url,
			boolean isLink) {
		int ret = 0; // 0:ok,>0:fail
		if (null != ti && null != url) {
			FilesReqInfo.FileInfo fi = new FilesReqInfo.FileInfo();
			File file = new File(url);
			fi.mName = ti.mfileName;
			fi.mFileSize = ti.mfileSize;
			fi.mCatolog = ti.mCatalog;
			if (isLink) {
				if (file.exists()) {
					fi.mUrl = url;
					mLocalSendList.add(fi);
				} else {
					fi.mUrl = ti.mfileLocPath;
					mWBSendList.add(fi);
				}
			} else {
				if (file.exists()) {
					fi.mUrl = url;
					mLocalSendList.add(fi);
				} else {
					ret = 1;
				}
			}
		}
		return ret;
	}

	
	
	/**
	 * initParams must run here before any data load, because loadTask and the record request use
	 * mPeerId. WalkBox also gets the activity as its context.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		WalkBox.getInstance().setmContext(getActivity());
		WalkBox.getInstance().peroidGetTransitFile(2004);
		XLNotification.getInstance().cancelAllFinishFb(
				"push_nf");
	}

	/**
	 * Every return to the page closes the tool views and reloads all data.
	 */
	@Override
	public void onResume() {
		super.onResume();
		UtilUI.hiddenInput(mActivityR, mHeadView);
		mHandler.obtainMessage(DIS_TOOL_VIEW, -1, -1, null).sendToTarget();
		initData();
	}

	/**
	 * The host activity may implement the transport listener; if it does not, the listener stays
	 * null and the transport button does nothing.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mOnTransportBtnListener = (OnTransportBtnClickListener) activity;
		} catch (ClassCastException e) {
			mOnTransportBtnListener = null;
		}
	}

	@Override
	public View getView() {
		return super.getView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Request 10 is the device picker from sendFile. Result code 1 with a peer id resolves the
	 * host and sends; any other result leaves edit mode.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedData) {
		super.onActivityResult(requestCode, resultCode, returnedData);
		if (requestCode == 10) {
			if (resultCode == 1 && returnedData != null) {
				String deviceID = returnedData.getStringExtra("peerid");
				HostInfo hi = HostManager.getInstance().getHostInfoByPeerId(
						deviceID);
				if (null != hi) {
					mHostInfo = HostManager.getInstance().getHostInfoByHostInfo(hi);
					sendFile();
				} else {
					UtilUI.showToast(mActivityR, R.string.no_host_to_send, Toast.LENGTH_SHORT);
				}
			} else {
				switchMode(MODE_NORMAL);
			}

		}
	}

	/**
	 * Requests the first RECORD_MAX records for this peer only when logged in; the reply arrives
	 * in mGetRecordListListener.
	 */
	private void getRecordList() {
		if (WalkBox.isLogin()) {
			WalkBox.getInstance().getRecordList(
					0,
					RECORD_MAX,
					mPeerId,
					5,
					1,
					null,
					mGetRecordListListener);
		}
	}

	/**
	 * Placeholders are removed first so they never mix with real data. Then local data is merged
	 * at once and records are requested.
	 */
	private void initData() {
		if (mNullMap) {
			mMainMap.clear();
			mNullMap = false;
			mHandler.obtainMessage(UPDATE_ADAPTER, -1, -1, null)
			.sendToTarget();
		}
		getFriendList();
		// When logged out, no record reply will arrive, so the pull refresh is ended here and
		// placeholders are shown if the map is empty.
		if (!WalkBox.isLogin()) {
			mHandler.sendEmptyMessage(REFRESH_WALKBOX_TIMELINE);
		}
		getRecordList();
		UtilAndroid.log(TAG, "initData mMainMap.size()=" + mMainMap.size());
		mHandler.obtainMessage(UPDATE_ADAPTER, -1, -1, null)
		.sendToTarget();
	}

	/**
	 * Views are built here, but the head view is set up later through adaptHeadViewToMyView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		mContainer = mInflater.inflate(R.layout.home_page_view, container,
				false);
		initView();
		return mContainer;
	}

	/**
	 * Called when the head view passes to this page; it resets the title and leaves edit mode.
	 */
	@Override
	public void adaptHeadViewToMyView() {
		initTitle();
		switchMode(MODE_NORMAL);
	}

	/**
	 * In edit mode, Back only leaves edit mode and consumes the key; otherwise the key is not
	 * handled here.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mEditMode != MODE_NORMAL) {
				switchMode(MODE_NORMAL);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Queues every existing local file from local bubbles for upload to the netdisk, under a fixed
	 * folder name, and opens the upload list screen. Record bubbles are ignored, and nothing opens
	 * if no file exists.
	 */
	private void uploadList(List<BubbleItem> biList){
	    if(null != biList && biList.size() > 0) {
	    	int size = biList.size();
	    	BubbleItem bi = null;
	    	List<UploadFileInfo> upList = new LinkedList<UploadFileInfo>();
	    	for (int i = 0; i < size; i++) {
				bi = biList.get(i);
				switch (bi.type) {
				case FLAG_HISTORY:
				case FLAG_TASK:
				case FLAG_WB:
					int num = bi.subList.size();
					for (int j = 0; j < num; j++) {
						CellItem item = bi.subList.get(j);
						if (null != item.taskinfo) {
							File file = new File(item.taskinfo.mfileLocPath);
							if (file.exists()) {
								UploadFileInfo info = new UploadFileInfo(file
										.getPath(), "/手机相册", file.getName(), file
										.length(), 1);
								upList.add(info);
							}
						}
					}
					break;
				default:
				    break;
				}
			}
	    	if (upList.size() > 0) {
	    		WalkBox.getInstance().uploadFile(upList, "NETDISK");
		        Intent intent = new Intent();
		        intent.setClass(mActivityR, WBUploadListActivity.class);
		        startActivity(intent);
		        UtilAndroid.log(TAG, "uploadList upList.size="
	                + upList.size());
	    	}
	    }
	}
}
