/*
 * Renders one home-page bubble as a file-style row. The constructor inflates home_page_file, and
 * initParams binds the bubble's first CellItem to set the background, check box, "show all" label
 * and name style by type. Thumbnails are requested by path through WBThumbnailHelper.
 * mThumListener decodes the finished file, caches the Drawable in mThumbnailMap by path and posts
 * it to mHandler, which calls setThumbnail on the handler's thread. getThumbnail returns a cached
 * Drawable at once when one exists.
 */
package com.cyvolio.fastpass.hp.view;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.fragment.HomePageFragment.BubbleItem;
import com.cyvolio.fastpass.fragment.HomePageFragment.CellItem;
import com.cyvolio.fastpass.thumbnail.WBThumbnailHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilWalkBox;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class XLFileView extends LinearLayout {
	
	private ContentResolver mResolver = null;
	
	private int mSize = 0;
	private CellItem mCellItem;
	
	private Drawable mDrawable = null;
	
	private static final String TAG = "XLItemLayout";
	
	public ImageView mImage = null;
	public TextView mName = null;
	public TextView mShowAll = null;
	
	public View mCheckBg = null;
	public ImageView mCheck = null;
	
	private Context mContext = null;
	public View mFileBody = null;
	
	/**
	 * Thumbnails already decoded by this view, keyed by the path reported by WBThumbnailHelper; no
	 * entry is ever removed.
	 */
	private HashMap<String, Drawable> mThumbnailMap = new HashMap<String, Drawable>();
	
	public XLFileView(Context context) {
		super(context);
		// With a null context nothing is inflated and every view field stays null.
		if (context != null) {
			mContext = context;
			mResolver = mContext.getContentResolver();

			RelativeLayout fileLayout = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.home_page_file, null);
			mFileBody = fileLayout.findViewById(R.id.hp_file_body);
			mImage = (ImageView)fileLayout.findViewById(R.id.hp_file_icon);
			mName = (TextView)fileLayout.findViewById(R.id.hp_file_name);
			mShowAll = (TextView) fileLayout.findViewById(R.id.hp_file_show_all);
			mCheckBg = fileLayout.findViewById(R.id.hp_file_check_bg);
			mCheck = (ImageView)fileLayout.findViewById(R.id.hp_file_check);
			this.addView(fileLayout);
		}
	}
	
	private void initBackground() {
		int mType = mCellItem.type;
		switch (mType) {
		// Type 1004 gets the record background; 1003 and every other type get the file background.
		case 1003:
			mFileBody.setBackgroundResource(R.drawable.hp_item_file_bg);
			break;
		case 1004:
			mFileBody.setBackgroundResource(R.drawable.hp_item_record_bg);
			break;
		default:
			mFileBody.setBackgroundResource(R.drawable.hp_item_file_bg);
			break;
		}
	}
	
	private void initCheck(int type, boolean isSelected) {
		// Only type 1003 hides the check box; for other types it shows the bubble's selection.
		if (type != 1003) {
			mCheckBg.setVisibility(View.VISIBLE);
			mCheck.setSelected(isSelected);
		} else {
			mCheckBg.setVisibility(View.GONE);
		}
	}
	
	private void judeErrorCode() {
		
	}
	
	private void initShowALLAndVisible(int size, int type, OnClickListener listener) {
		String showAll = null;
		switch (type) {
		case 1002:
			showAll = mContext.getString(R.string.hp_show_all_files, size);
			mImage.setVisibility(View.VISIBLE);
			mName.setSingleLine(true);
			mName.setAutoLinkMask(0);
			break;
		// Type 1003 hides the icon and lets the name wrap, and Linkify.ALL turns web addresses,
		// email addresses, phone numbers and map addresses in it into links. All other types reset
		// to one line with no links, which matters when a view is rebound.
		case 1003:
			showAll = mContext.getString(R.string.hp_show_all_notes, size);
			mImage.setVisibility(View.GONE);
			mName.setSingleLine(false);
			mName.setAutoLinkMask(Linkify.ALL);
			break;
		case 1004:
			showAll = mContext.getString(R.string.hp_show_all_records, size);
			mImage.setVisibility(View.VISIBLE);
			mName.setSingleLine(true);
			mName.setAutoLinkMask(0);
			break;
		case 1007:
			showAll = mContext.getString(R.string.hp_show_all_files, size);
			mImage.setVisibility(View.VISIBLE);
			mName.setSingleLine(true);
			mName.setAutoLinkMask(0);
			break;
		default:
			showAll = mContext.getString(R.string.hp_show_all_files, size);
			mImage.setVisibility(View.VISIBLE);
			mName.setSingleLine(true);
			mName.setAutoLinkMask(0);
			break;
		}
		mShowAll.setText(showAll);
		
		// The label text is always set, but it is shown and clickable only for more than one item;
		// GONE also removes its space.
		if (size > 1) {
			mShowAll.setVisibility(View.VISIBLE);
			mShowAll.setOnClickListener(listener);
		} else {
			mShowAll.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A cache hit returns the Drawable. A miss starts a new WBThumbnailHelper, built with 72 and
	 * mThumListener, and returns null; the result arrives later through the listener. A null path,
	 * or one for which getFileName returns null, requests nothing.
	 */
	public Drawable getThumbnail(String path, Object tag) {
		Drawable drawable = null;
		if (path != null) {
			drawable = mThumbnailMap.get(path);
			if (drawable == null) {
				String postFix = UtilWalkBox.getFileName(path);
				if (postFix != null) {
					WBThumbnailHelper helper = new WBThumbnailHelper(72, mThumListener);
					helper.getThumbnail(path, postFix, tag);
				}
			} 
		}
		return drawable;
	}
	
	private WBThumbnailHelper.OnGetThumbnailListener mThumListener = new WBThumbnailHelper.OnGetThumbnailListener() {
		
		@Override
		public void onGetThumbnail(int errorCode, String path, Object tag) {
			// 1001、1002 为获取成功
			if (errorCode == 1002 || errorCode == 1001) {
				// A result is kept only when it decodes, the tag is the item this view currently
				// shows, and the path is not cached yet, so a repeated callback for the same path
				// is ignored.
				if (path == null || tag == null) {
					return;
				}
				
				Drawable draw = Drawable.createFromPath(path);
				if (tag instanceof CellItem) {
					CellItem cellItem = (CellItem)tag;
					if (draw != null && tag.equals(mCellItem)) {
						if (!mThumbnailMap.containsKey(path)) {
							mThumbnailMap.put(path, draw);
							mHandler.obtainMessage(THUMB_SUCCESS, -1, -1, draw).sendToTarget();
							cellItem.thumbNail = draw; 
						}
					}
				}
			} else {
				judeErrorCode();
			}
		}
	};
	
	/**
	 * Nothing happens for a null bubble or an empty subList; the show-all label uses the bubble's
	 * type and the check box the type argument.
	 */
	public void initParams(BubbleItem bubbleItem, int size, OnClickListener listener, int type) {
		if (bubbleItem != null && (bubbleItem.subList.size() > 0)) {
			mCellItem = bubbleItem.subList.get(0);
			mSize = size;
			initBackground();
			initCheck(type, bubbleItem.isSelected);
			initShowALLAndVisible(mSize, bubbleItem.type, listener);
			UtilAndroid.log(TAG, "initParams mType=" + mCellItem.type + ",size=" + mSize
					+ ",isSelected=" + bubbleItem.isSelected);
		}
	}
	
	public void setThumbnail(int resID) {
		//获取原始图片资源
		Drawable draw= this.getResources().getDrawable(resID);
		setThumbnail(draw);
	}
	
	/**
	 * A null drawable is ignored, leaving the current icon; the drawable becomes the icon's
	 * background, so it stretches to the view's size.
	 */
	public void setThumbnail(Drawable drawable) {
		if (drawable != null) {
			mDrawable = drawable;
			mImage.setBackgroundDrawable(drawable);
		}
	}
	
	private static final int THUMB_SUCCESS = 34567;
	
	/**
	 * Applies THUMB_SUCCESS results on the looper of the thread that created the view; other codes
	 * are ignored.
	 */
	static class MyHandler extends Handler {
		
		private WeakReference<XLFileView> mItemLayoutRef = null;
		private XLFileView mItemLayout = null;
		
		public MyHandler(XLFileView itemLayout) {
			mItemLayoutRef = new WeakReference<XLFileView>(itemLayout);
			mItemLayout = mItemLayoutRef.get();
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case THUMB_SUCCESS:
				if (msg.obj instanceof Drawable) {
					Drawable drawable = (Drawable)msg.obj;
					if (drawable != null) {
						mItemLayout.setThumbnail(drawable);
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	private Handler mHandler = new MyHandler(this);
}
