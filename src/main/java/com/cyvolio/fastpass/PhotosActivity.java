/*
 * Shows the photos from the shared file list in mAppShare as a thumbnail grid, and runs a mode
 * switch that decides whether a tap opens the large-image view or toggles selection for sending or
 * deleting. mEditeStatu drives which panels are visible, and mSelectedItem holds the chosen
 * positions until a send, delete, cancel or returned result resets it. For list types 1 and 3,
 * thumbnails are requested remotely through WBThumbnailHelper. Its listener posts the result to
 * mHandler, which stores the item's key and refreshes the grid. For type 2, getView takes the key
 * from local paths. getView then asks the shared LRU cacher for the bitmap; the cacher's callback
 * triggers another refresh once the decode finishes.
 */
package com.cyvolio.fastpass;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.thumbnail.WBThumbnailHelper;
import com.cyvolio.fastpass.utils.FileItem;
import com.cyvolio.fastpass.utils.GlobalImageLRUCacher;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.view.XLButtonWithImgTxt;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.commit.CommitList;

import java.util.Vector;

public class PhotosActivity extends SecondaryPageBaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{
	
	private final String TAG = "PhotosActivity";
	
	private View mHeaderPanel;
	private GridView mGridView;
	private GridAdapter mGridAdapter;
	
	/**
	 * The value is read when the adapter builds its WBThumbnailHelper and on every cacher lookup,
	 * so changing it after initView affects only the cacher.
	 */
	private int mThumbnailWidth = 72;
	private TextView mTVBack;
	private TextView mTVTitle;
	private TextView mTVChangeView;
	private TextView mIvCancel;
	
	private View mLayoutToolPanel;
	private ImageButton mIBSend;
	private ImageButton mIBDelete;
	
	private View mLayoutActionPanel;
	private XLButtonWithImgTxt mBtnActionDo;
	private Button mBtnActionAll;
	
	private final int MSG_LOAD_THUMBNAIL_COMPLETE = 3;
	
	/**
	 * Holds one of the three EDITE_STATU values. In FREE, a tap opens the large-image view; in
	 * SEND or DELETE, a tap toggles selection and the action button calls doSend or doDel.
	 */
	private int mEditeStatu = 0;
	private int EDITE_STATU_FREE = 0;
	private int EDITE_STATU_SEND = 1;
	private int EDITE_STATU_DELETE = 2;

	private GlobalImageLRUCacher mCacher;
	private Handler mHandler;
	
	/**
	 * Carries the item and the thumbnail path from the helper listener to mHandler inside msg.obj.
	 */
	class MyData
	{
		FileItem fi;
		String key;
	}
	
	public PhotosActivity() {
		super();
		this.mCacher = FastBoatApplication.mApplication.getImageCacher();
		// A Handler built without a Looper argument binds to the looper of the thread that
		// constructs the activity, so both branches touch items and the adapter there.
		this.mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				int errCode = msg.arg1;
				switch(msg.what){
				// A file-list load result; arg1 of zero is success and merges the loaded list
				// before redrawing, while anything else only shows a toast.
				case 39312:
					if(errCode == 0){
						doLoadFileListComplete(msg,true);
						mGridAdapter.notifyDataSetChanged();
					}else{
						Toast.makeText(mContext, R.string.mix_files_view_load_list_error, Toast.LENGTH_SHORT).show();
					}
					
					break;
				case MSG_LOAD_THUMBNAIL_COMPLETE:
				{
					MyData myData = (MyData) msg.obj;
					FileItem fi = myData.fi;
					// Only these two codes carry a path. Storing it as the key lets the next
					// getView fetch the bitmap. On any other code the sent flag is cleared, so the
					// cell requests the thumbnail again when it is next drawn.
					if(errCode == 1002 || errCode == 1001)
					{
						fi.key = myData.key;
						mGridAdapter.notifyDataSetChanged();
					}
					else
					{
						fi.isSentGetThumbnailMsg = false;
					}
				}
				break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Finishes with RESULT_CANCELED, while doChangeMode finishes with RESULT_OK, so the caller can
	 * tell leaving from switching views.
	 */
	private void doBack(){
		this.setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Must run after setContentView; the starting layout is the FREE state, with the tool panel
	 * shown and the action panel and cancel button hidden.
	 */
	private void initView(){
		this.mHeaderPanel = findViewById(R.id.photo_view_header);
		this.mTVBack = (TextView) this.findViewById(R.id.head_view_left_tv);
		this.mTVTitle = (TextView) this.findViewById(R.id.head_view_center_title);
		this.mTVChangeView = (TextView) this.findViewById(R.id.head_view_right_tv);
		this.mIvCancel =  (TextView) this.findViewById(R.id.head_view_right_tv2);
		
		this.mTVBack.setVisibility(View.VISIBLE);
		this.mTVBack.setBackgroundResource(R.drawable.btn_back_selector);
		this.mTVBack.setOnClickListener(this);
		
		this.mTVTitle.setVisibility(View.VISIBLE);
		this.mTVTitle.setText(R.string.photo_browser_title);
		
		this.mTVChangeView.setVisibility(View.VISIBLE);
		this.mTVChangeView.setBackgroundResource(R.drawable.photo_gridview_changemode_selector);
		this.mTVChangeView.setOnClickListener(this);
		
		this.mIvCancel.setBackgroundResource(R.drawable.btn_cancel_selector);
		this.mIvCancel.setVisibility(View.GONE);
		this.mIvCancel.setOnClickListener(this);
		
		this.mGridView = (GridView) this.findViewById(R.id.photo_view_grid);
		this.mGridView.setOnItemClickListener(this);
		// Both handler branches dereference mGridAdapter, and the thumbnail requests that post to
		// the handler start from this adapter's getView.
		mGridAdapter = new GridAdapter(this);
		this.mGridView.setAdapter(mGridAdapter);
		
		this.mLayoutToolPanel = (LinearLayout)this.findViewById(R.id.photo_view_bottom_tool);
		this.mLayoutToolPanel.setVisibility(View.VISIBLE);
		this.mIBSend =(ImageButton) this.findViewById(R.id.photo_view_bottom_1);
		this.mIBDelete = (ImageButton) this.findViewById(R.id.photo_view_bottom_2);
		
		this.mIBDelete.setOnClickListener(this);
		this.mIBSend.setOnClickListener(this);
		
		this.mLayoutActionPanel = (LinearLayout)this.findViewById(R.id.photo_view_action_tool);
		this.mBtnActionDo = (XLButtonWithImgTxt)this.findViewById(R.id.photo_view_action_do_btn);
		this.mBtnActionAll= (Button)this.findViewById(R.id.photo_view_action_all_btn);
		this.mLayoutActionPanel.setVisibility(View.GONE);
		
		this.mBtnActionDo.setOnClickListener(this);
		this.mBtnActionAll.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.head_view_left_tv:
			doBack();
			break;
		case R.id.head_view_right_tv:
			doChangeMode(0);
			break;
		// Cancel returns to FREE with the same panel layout as initView, empties the selection and
		// shows a count of 0.
		case R.id.head_view_right_tv2:
			//恢复
			this.mBtnActionAll.setBackgroundResource(R.drawable.mark_patch_selector);
			this.mLayoutToolPanel.setVisibility(View.VISIBLE);
			this.mLayoutActionPanel.setVisibility(View.GONE);
			this.mTVChangeView.setVisibility(View.VISIBLE);
			this.mIvCancel.setVisibility(View.GONE);
			this.mSelectedItem.clear();
			this.mBtnActionDo.setTxt(this.mSelectedItem.size()+"");
			mEditeStatu = EDITE_STATU_FREE;
			this.mGridAdapter.notifyDataSetChanged();
			
			break;
		// Toggles select-all against findCountOfUndeletedItem. For example, if that returns 4 and
		// 2 are selected, then 2 < 4, so every undeleted index is selected and the button shows
		// the unmark icon; a second click finds 4 == 4 and clears everything.
		case R.id.photo_view_action_all_btn:{
			//全选 or 全不选
			if(this.mSelectedItem.size()<this.findCountOfUndeletedItem()){
				//当前非全选或者没选，点的时候，全都选中
				this.mSelectedItem.clear();
				for(int i=0;i<this.mAppShare.getFileItemSize();i++){
					if(!this.mAppShare.getFileItem(i).deleted)
					this.mSelectedItem.add(i);
				}
				this.mBtnActionDo.setTxt(this.mSelectedItem.size()+"");
				this.mBtnActionAll.setBackgroundResource(R.drawable.unmark_patch_selector);
			}else{
				//全不选
				this.mSelectedItem.clear();
				this.mBtnActionDo.setTxt(this.mSelectedItem.size()+"");
				this.mBtnActionAll.setBackgroundResource(R.drawable.mark_patch_selector);
			}
			this.mGridAdapter.notifyDataSetChanged();
		}break;
		// With nothing selected, send and delete modes show a toast and stop. In FREE, neither
		// branch below runs, so the click does nothing.
		case R.id.photo_view_action_do_btn:
			//删除or 发送
			if(this.mSelectedItem.size() == 0){
				if(mEditeStatu == EDITE_STATU_SEND){
					UtilUI.showToast(this, R.string.photo_browser_action_tran, Toast.LENGTH_SHORT);
					return;
				}else if(mEditeStatu == EDITE_STATU_DELETE){
					UtilUI.showToast(this, R.string.photo_browser_action_delete, Toast.LENGTH_SHORT);
					return;
				}
			}
			
			if(mEditeStatu == EDITE_STATU_SEND){
				//发送
				doSend(null);
			}else if(mEditeStatu == EDITE_STATU_DELETE){
				//删除
				doDel();
			}
			break;
		// Entering send mode swaps the tool panel for the action panel and styles the action
		// button blue; the selection is not cleared here, only on leaving the mode.
		case R.id.photo_view_bottom_1:
			//发送
			mEditeStatu = EDITE_STATU_SEND;
			this.mLayoutToolPanel.setVisibility(View.GONE);
			this.mBtnActionDo.setBackgroundResource(R.drawable.btn_blue_selector);
			this.mBtnActionDo.setIconResource(R.drawable.transport_small_selector);
			this.mLayoutActionPanel.setVisibility(View.VISIBLE);
			this.mTVChangeView.setVisibility(View.GONE);
			this.mIvCancel.setVisibility(View.VISIBLE);
			break;
		case R.id.photo_view_bottom_2:
			//删除
			mEditeStatu = EDITE_STATU_DELETE;
			this.mLayoutToolPanel.setVisibility(View.GONE);
			this.mBtnActionDo.setIconResource(R.drawable.delete_m_selector);
			this.mBtnActionDo.setBackgroundResource(R.drawable.btn_red_selector);
			this.mLayoutActionPanel.setVisibility(View.VISIBLE);
			this.mTVChangeView.setVisibility(View.GONE);
			this.mIvCancel.setVisibility(View.VISIBLE);
			break;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.photo_view2);
		this.initView();
	}
	
	/**
	 * Called after a delete finishes: runs the base handling first, then restores the FREE layout
	 * and redraws so deleted items show their broken icon.
	 */
	protected void onDeleteComplete(int error,CommitList clist,Vector<Integer> delList){
		super.onDeleteComplete(error, clist, delList);
		this.mBtnActionAll.setBackgroundResource(R.drawable.mark_patch_selector);
		this.mSelectedItem.clear();
		mEditeStatu = EDITE_STATU_FREE;
		this.mBtnActionDo.setTxt(this.mSelectedItem.size()+"");
		this.mLayoutActionPanel.setVisibility(View.GONE);
		this.mLayoutToolPanel.setVisibility(View.VISIBLE);
		this.mTVChangeView.setVisibility(View.VISIBLE);
		this.mIvCancel.setVisibility(View.GONE);
		this.mGridAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Mirrors onDeleteComplete after a send: base handling first, then back to FREE with an empty
	 * selection.
	 */
	protected void onSendComplete(){
		super.onSendComplete();
		this.mBtnActionAll.setBackgroundResource(R.drawable.mark_patch_selector);
		this.mSelectedItem.clear();
		mEditeStatu = EDITE_STATU_FREE;
		this.mBtnActionDo.setTxt(this.mSelectedItem.size()+"");
		this.mLayoutActionPanel.setVisibility(View.GONE);
		this.mLayoutToolPanel.setVisibility(View.VISIBLE);
		this.mTVChangeView.setVisibility(View.VISIBLE);
		this.mIvCancel.setVisibility(View.GONE);
		this.mGridAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
		// The placeholder item and deleted items never enter the selection, which keeps the
		// select-all comparison against the undeleted count consistent.
		if(v == null){return;}
		if(this.mAppShare.getFileItem(index).isTrick){return;}
		if(this.mAppShare.getFileItem(index).deleted){
			UtilUI.showToast(PhotosActivity.this, R.string.error_file_deleted,Toast.LENGTH_SHORT);
			return;
		}
		if(mEditeStatu == EDITE_STATU_FREE)
		//切换到大图视图
		doChangeMode(index);
		else{
			// In a selecting mode, the tapped cell's background and check mark are updated
			// directly instead of through notifyDataSetChanged.
			ImageView mIvCheckFlag = (ImageView) v.findViewById(R.id.photo_view_grid_item_checked);
			if(this.mSelectedItem.contains(index)){
				// The int autoboxes to Integer, so Vector.removeElement removes by value, not by
				// position.
				this.mSelectedItem.removeElement(index);
				v.setBackgroundResource(R.drawable.pic_grid_uns);
				mIvCheckFlag.setVisibility(View.GONE);
				this.mBtnActionAll.setBackgroundResource(R.drawable.mark_patch_selector);
			}else{
				// After an add, the select-all button flips to unmark when the selection reaches
				// the undeleted count; any removal flips it back to mark.
				this.mSelectedItem.add(index);
				mIvCheckFlag.setVisibility(View.VISIBLE);
				v.setBackgroundResource(R.drawable.pic_grid_s);
				//判断是否该变成全选
				if(this.mSelectedItem.size() == this.findCountOfUndeletedItem())
					this.mBtnActionAll.setBackgroundResource(R.drawable.unmark_patch_selector);
			}
			this.mBtnActionDo.setTxt(this.mSelectedItem.size()+"");
		}
	}

	/**
	 * Returns the tapped index under INDEX, with CLEAR_APPLICATION_SHARE false, to the caller; the
	 * header button passes 0.
	 */
	private void doChangeMode(int selectItem){
		Intent mChangeModeIntent = new Intent();
		mChangeModeIntent.putExtra("INDEX",selectItem);
		mChangeModeIntent.putExtra("CLEAR_APPLICATION_SHARE", false);
		this.setResult(RESULT_OK,mChangeModeIntent);
		this.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * The thumbnail listener uses this to hand results to mHandler rather than touching items and
	 * views itself.
	 */
	private void sendMsg(int what, int arg1, int arg2, Object obj)
	{
		mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
	}
	
	static final public int REQUESTCODE_SENT  = 6545;
	/**
	 * A return from the send screen resets the selection and panels to FREE before the base class
	 * sees the result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUESTCODE_SENT){
			//返回到清除选中视图
			this.mLayoutToolPanel.setVisibility(View.VISIBLE);
			this.mLayoutActionPanel.setVisibility(View.GONE);
			this.mTVChangeView.setVisibility(View.VISIBLE);
			this.mIvCancel.setVisibility(View.GONE);
			
			this.mSelectedItem.clear();
			this.mBtnActionDo.setTxt(this.mSelectedItem.size()+"");
			mEditeStatu = EDITE_STATU_FREE;
			//不用刷新
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class GridAdapter extends BaseAdapter {
		/**
		 * Ignores results without an item. For codes 1001 and 1002 it records the path as the key.
		 * Every other non-null result is still posted with its code in arg1, so the handler
		 * decides between storing the key and allowing a retry.
		 */
		private WBThumbnailHelper.OnGetThumbnailListener listener = new WBThumbnailHelper.OnGetThumbnailListener() {
			@Override
			public void onGetThumbnail(int errorCode, String path, Object result) {
				UtilAndroid.log("PhotosActivity", "error:" + errorCode + " path:" + path);
				FileItem fi = (FileItem) result;
				if (fi != null)
				{
					MyData myData = new MyData();
					myData.fi = fi;
					
					if (errorCode == 1002 || errorCode == 1001)
					{
						myData.fi = (FileItem)result;
						myData.key = path;
					}
					
					sendMsg(MSG_LOAD_THUMBNAIL_COMPLETE, errorCode, 0, myData);
				}
			}
		};
		
		private WBThumbnailHelper remoteThumbnailHelper = new WBThumbnailHelper(mThumbnailWidth, listener);
		
		public GridAdapter(Context context)	{
			
		}
		
		@Override
		public int getCount() {
			int ncount = 0;		
			/**
			 * 说明 当列出WB上文件时，因为分页请求，所以最后一个显示为  下拉获取更多
			 */
			switch(mAppShare.getType()){
			case 1:
				if(mAppShare.isLoadOver()){
					ncount = mAppShare.getLoadedFiles();
				}else{
					ncount = mAppShare.getLoadedFiles() + 1;
				}
				break;
			case 2:
				ncount = mAppShare.getTotalFiles();
				break;
			case 3:
				ncount = mAppShare.getTotalFiles();
				break;
			}
			
			UtilAndroid.log(TAG, "getCount:" + ncount);
			return ncount;
		}

		@Override
		public Object getItem(int position) {
			Object ret = null;
			// A position at or beyond getFileItemSize is logged and yields null instead of
			// indexing the list.
			if(position >= mAppShare.getFileItemSize())		
				UtilAndroid.log(TAG,"getItem out of bounds, size=" + mAppShare.getFileItemSize() + ",but position=" + position);
			else
			{
				ret = mAppShare.getFileItem(position);
			}
			return ret;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap bitmap = null;
			UtilAndroid.log(TAG, "Grid adapter getView position:" + position);
			
			ViewHolder holder;
			// The ViewHolder is stored in the view's tag, so a recycled cell skips the
			// findViewById lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.photo_view_grid_item, null);
				holder = new ViewHolder();
				holder.mIVThumb = (ImageView) convertView.findViewById(R.id.photo_view_grid_item_thumbnail);
				holder.mIVCheckFlag = (ImageView) convertView.findViewById(R.id.photo_view_grid_item_checked);
				holder.mPbLoading = (ProgressBar) convertView.findViewById(R.id.photo_view_grid_item_loading);
				holder.mIconBroken = (ImageView) convertView.findViewById(R.id.mix_files_view_item_icon_broken);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			FileItem fi = mAppShare.getFileItem(position);
			// A recycled view may have been hidden as the offline placeholder, so visibility is
			// restored before each use.
			convertView.setVisibility(View.VISIBLE);
			//是否是最后一项
			if(fi.isTrick && mAppShare.getType() == 1){
				//根据失败不失败采取不同视图
				if(!WalkBox.isNetAvailable()){
					// Without network, the whole placeholder cell is hidden and the toast appears
					// every time the cell is drawn.
					UtilUI.showToast(mContext, R.string.no_wifi, Toast.LENGTH_SHORT);
					holder.mIVCheckFlag.setVisibility(View.INVISIBLE);
					holder.mIVThumb.setVisibility(View.INVISIBLE);
					holder.mPbLoading.setVisibility(View.INVISIBLE);
					convertView.setVisibility(View.INVISIBLE);
				}else{
					// With network, only the spinner shows, and the next page is requested through
					// loadFile with mHandler when canLoadFile allows it. The return skips
					// thumbnail and selection drawing for this cell.
					holder.mIVCheckFlag.setVisibility(View.INVISIBLE);
					holder.mIVThumb.setVisibility(View.INVISIBLE);
					holder.mPbLoading.setVisibility(View.VISIBLE);
					if(canLoadFile())
						loadFile(mHandler);
				}
				return convertView;
			}
			
			switch(mAppShare.getType())
			{
			// Types 1 and 3 ask the remote helper once per item; the sent flag stops a new request
			// on every redraw until the handler clears it after a failure.
			case 1:
			case 3:
				if (fi.wbf.mThumbnail && !fi.isSentGetThumbnailMsg)
				{
					remoteThumbnailHelper.getThumbnail(fi.wbf.mThumbnailUrl, fi.wbf.mGcid, fi);
					fi.isSentGetThumbnailMsg = true;
				}
				break;
			// Type 2 sets the key from local data. A source other than 2 uses fileLocPath, but
			// only for items not deleted. Source 2 with task type 1 uses the upload-link path
			// built from the file name; other task types use fileLocPath.
			case 2:
				if(!fi.isSentGetThumbnailMsg){
					if(fi.locf.fileSource != 2)
					{
						if (!fi.deleted)
						fi.key = fi.locf.fileLocPath;
			        }
					else
					{
						if(fi.locf.taskType == 1){
							fi.key = UtilWalkBox.getUploadLinkFileLocalPath(fi.locf.fileName);
						}else{
							fi.key = fi.locf.fileLocPath;
						}
					}
				}
				break;
			}
			
			holder.mIVCheckFlag.setVisibility(View.VISIBLE);
			holder.mIVThumb.setVisibility(View.VISIBLE);
			holder.mPbLoading.setVisibility(View.INVISIBLE);
			// Deleted items always show the broken badge and their type icon; the else branch
			// hides the badge again because the view may be recycled.
			if(fi.deleted){
				holder.mIconBroken.setVisibility(View.VISIBLE);
				holder.mIVThumb.setImageResource(fi.iconId);
			}else{
				if (!TextUtils.isEmpty(fi.key))
				{
					// The decode callback only redraws the grid; the bitmap reaches the cell when
					// the next getView finds it in the cache under the same key.
					bitmap = mCacher.getBitmap(fi.key, mThumbnailWidth, mThumbnailHeight, null, new GlobalImageLRUCacher.DecodeBitmapCallBack() {
						@Override
						public void callback(Bitmap bitmap, Object cookie) {
							if (bitmap != null)
							{
								notifyDataSetChanged();
							}
						}
					});
				}
				holder.mIconBroken.setVisibility(View.GONE);
				// A missing or zero-width bitmap falls back to the type icon, so a cell never
				// stays empty while its decode is pending.
				if (bitmap != null && bitmap.getWidth() > 0)
				{
					holder.mIVThumb.setImageBitmap(bitmap);
				}
				else
				{
					holder.mIVThumb.setImageResource(fi.iconId);
				}
			}
			// Selection is matched by position and overrides the check-mark visibility set above,
			// and it sets the background each recycled cell needs.
			if(mSelectedItem.contains(position)){
				holder.mIVCheckFlag.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.pic_grid_s);
			}else{
				holder.mIVCheckFlag.setVisibility(View.GONE);
				convertView.setBackgroundResource(R.drawable.pic_grid_uns);
			}
			
			return convertView;
		}

		private class ViewHolder {
			public ImageView mIVThumb;
			public ImageView mIVCheckFlag;
			public ProgressBar mPbLoading;
			public ImageView mIconBroken;
		}
	}

}
