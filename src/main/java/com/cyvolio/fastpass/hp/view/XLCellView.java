/*
 * Renders one home-page bubble as a picture cell. The constructor inflates home_page_cell and
 * keeps its child views. initParams binds the bubble's first CellItem and picks the background,
 * URL text, play icon, "show all" count and check box by type code. The thumbnail comes in two
 * steps: a resource icon sized by setThumbnail(int), then a bitmap requested from HpImageCache
 * through getThumbnail. The cache answers through mGetBitmapListener, which stores the result on
 * the CellItem and posts it to mHandler, so setThumbnail(Drawable) runs on the handler's thread.
 */
package com.cyvolio.fastpass.hp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.fragment.HomePageFragment.BubbleItem;
import com.cyvolio.fastpass.fragment.HomePageFragment.CellItem;
import com.cyvolio.fastpass.hp.tool.HpImageCache;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.wb.list.WBFile;
import com.cyvolio.fastpass.wb.record.list.NetdiskAction;
import com.cyvolio.fastpass.wb.record.list.Webfavo;

import java.lang.ref.WeakReference;
import java.util.List;

public class XLCellView extends LinearLayout {
	
	private Context mContext = null;
	
	public View mCellImgBg = null;
	
	public ImageView mCellImg = null;
	public View mCheckBg = null;
	public ImageView mCheck = null;
	public ImageView mCellImgMask = null;
	public TextView mShowAll = null;
	public TextView mUrlName = null;
	public TextView mUrlDetail = null;
	public ImageView mPlay = null;
	
	private int mSize = 0;
	private CellItem mCellItem = null;
	
	/**
	 * Pixel-area threshold (width times height) below which setThumbnail(Drawable) treats a bitmap
	 * as too small to stretch across the full width.
	 */
	public static final int MIN_IMG_SIZE = 120*100;
	public static final int UPDATE_THUMBNAIL = 10086;
	/**
	 * Minimum thumbnail edge in pixels, static and so shared by every cell; it stays 0 until the
	 * first initParams sets it to 110dp, e.g. 220 at density 2.0.
	 */
	public static int MIN_SIZE = 0;
	
	private static final String TAG = "XLCellView";
	
	private HpImageCache mImgCache = null;
	
	/**
	 * Both sizes are computed once per view and then reused; 0 means not yet computed.
	 */
	private int mImgWidth = 0;
	private int mImgHeight = 0;
	
	private HpImageCache.onGetBitmapListener mGetBitmapListener = new HpImageCache.onGetBitmapListener() {

		// Called by HpImageCache when a bitmap is ready. The equals check drops results for an
		// item this view no longer shows, e.g. after being rebound to another bubble. A matching
		// result is stored on the item, so a later initThumbnail uses it directly, and is posted
		// to mHandler rather than applied here.
		@Override
		public void onCompleted(Bitmap bitmap, String path, Object tag) {
			if (bitmap != null) {
				BitmapDrawable draw = new BitmapDrawable(bitmap);

				if (tag instanceof CellItem) {
					CellItem cellItem = (CellItem)tag;
					if (draw != null && cellItem.equals(mCellItem)) {
						cellItem.thumbNail = draw;
						mHandler.obtainMessage(UPDATE_THUMBNAIL, -1, -1, draw).sendToTarget();
					}
				}
			}
		}
	};
	
	public XLCellView(Context context) {
		super(context);
		mContext = context;
		RelativeLayout cellLayout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.home_page_cell, null);
		mCellImgBg = cellLayout.findViewById(R.id.hp_cell_bg);
		mCellImg = (ImageView)cellLayout.findViewById(R.id.hp_cell_img);
		mCheckBg = cellLayout.findViewById(R.id.hp_cell_check_bg);
		mCheck = (ImageView)cellLayout.findViewById(R.id.hp_cell_check);
		mCellImgMask = (ImageView)cellLayout.findViewById(R.id.hp_cell_img_mask);
		mShowAll = (TextView)cellLayout.findViewById(R.id.hp_cell_show_all);
		mUrlName = (TextView)cellLayout.findViewById(R.id.hp_cell_url_name);
		mUrlDetail = (TextView)cellLayout.findViewById(R.id.hp_cell_url_detail);
		mPlay = (ImageView)cellLayout.findViewById(R.id.hp_cell_play);
		this.addView(cellLayout);
	}
	
	/**
	 * Moves thumbnail updates onto the looper of the thread that created the view;
	 * UPDATE_THUMBNAIL carries the Drawable in msg.obj, and other message codes are ignored.
	 */
	static class MyHandler extends Handler {
		
		private WeakReference<XLCellView> mCellViewRef = null;
		private XLCellView mCellView = null;
		
		public MyHandler(XLCellView cellView) {
			mCellViewRef = new WeakReference<XLCellView>(cellView);
			mCellView = mCellViewRef.get();
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_THUMBNAIL:
				if (msg.obj instanceof Drawable) {
					Drawable drwable = (Drawable)msg.obj;
					if (drwable != null) {
						mCellView.setThumbnail(drwable);
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	private Handler mHandler = new MyHandler(this);
	
	/**
	 * The +0.5 rounds to the nearest pixel: 110dp at density 2.0 gives 220.5, truncated to 220.
	 */
	public int dip2px(float dpValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	public int px2dip(float pxValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * Screen width minus 14 px, cached after the first success; e.g. 1080 gives 1066. On a screen
	 * 14 px wide or less it returns 0 and retries on the next call, and the setThumbnail methods
	 * then leave the layout unchanged.
	 */
	public int getImgWidth() {
		if (mImgWidth > 0) {
			return mImgWidth;
		} else {
			int imgWidth = getScreenWidth();
			if ((imgWidth-14) > 0) {
				imgWidth -= 14;
				mImgWidth = imgWidth;
			}
			return mImgWidth;
		}
	}
	
	public int getScreenWidth() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		return width;
	}
	
	private int getScaleWidth(int srcHeight, int scaleHeight, int srcWidth) {
		float height = (float)scaleHeight;
		float ratio = height/srcHeight;
		return (int) (srcWidth * ratio);
	}
	
	/**
	 * Scales srcHeight by scaleWidth/srcWidth to keep the aspect ratio: a 400 by 300 source at
	 * width 1066 gives (int)(300 * 2.665) = 799.
	 */
	private int getScaleHeight(int srcWidth, int scaleWidth, int srcHeight) {
		float width = (float)scaleWidth;
		float ratio = width/srcWidth;
		return (int) (srcHeight * ratio);
	}
	
	/**
	 * Type 1008 gets the URL background; any other type uses the multi background when the bubble
	 * holds more than one item.
	 */
	private void initBackground() {
		int mType = mCellItem.type;
		switch (mType) {
		case 1008:
			mCellImgMask.setBackgroundResource(R.drawable.hp_cell_url_bg);
			break;
		default:
			if (mSize > 1) {
				mCellImgMask.setBackgroundResource(R.drawable.hp_cell_bg_multi);
			} else {
				mCellImgMask.setBackgroundResource(R.drawable.hp_cell_bg_single);
			}
			break;
		}
	}
	
	/**
	 * Only type 1003 hides the check box; for other types its selected state mirrors the bubble.
	 */
	private void initCheck(int type, boolean isSelected) {
		if (type != 1003) {
			mCheckBg.setVisibility(View.VISIBLE);
			mCheck.setSelected(isSelected);
		} else {
			mCheckBg.setVisibility(View.GONE);
		}
	}
	
	private void initUrl() {
		switch (mCellItem.type) {
		case 1008:
			mUrlName.setVisibility(View.VISIBLE);
			mUrlDetail.setVisibility(View.VISIBLE);
			// The Webfavo title and url fill the two text views; any other batchInfo leaves
			// whatever text the views already held.
			if (mCellItem != null) {
				if (mCellItem.batchInfo != null) {
					if (mCellItem.batchInfo instanceof Webfavo) {
						Webfavo webFavo = (Webfavo)mCellItem.batchInfo;
						mUrlName.setText(webFavo.title);
						mUrlDetail.setText(webFavo.url);
					}
				}
			}
			break;
		default:
			mUrlName.setVisibility(View.GONE);
			mUrlDetail.setVisibility(View.GONE);
			break;
		}
	}
	
	// 视频
	private void initPlay() {
		// Types 1001 and 1006 show the play overlay; every other type hides it.
		switch (mCellItem.type) {
		case 1001:
		case 1006:
			mPlay.setVisibility(View.VISIBLE);
			break;
		default:
			mPlay.setVisibility(View.GONE);
			break;
		}
	}
	
	// 多张显示
	private void initShowAll(int size, int type, OnClickListener listener) {
		// The label and click listener apply only when the bubble has more than one item. The
		// count is formatted into a string chosen by type, and INVISIBLE keeps the label's space
		// in the layout.
		if (size > 1) {
			mShowAll.setVisibility(View.VISIBLE);
			mShowAll.setOnClickListener(listener);
			switch (type) {
			case 1000:
			case 1005:
				mShowAll.setText(mContext.getString(R.string.hp_show_all_images, size));
				break;
			case 1001:
			case 1006:
				mShowAll.setText(mContext.getString(R.string.hp_show_all_videoes, size));
				break;
			default:
				mShowAll.setText(mContext.getString(R.string.hp_show_all_files, size));
				break;
			}
		} else {
			mShowAll.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * With no cached thumbnail, the resource icon shows at once and a bitmap is requested; the
	 * bitmap reaches setThumbnail(Drawable) later through mGetBitmapListener.
	 */
	private void initThumbnail() {
		if (mCellItem.thumbNail != null) {
			setThumbnail(mCellItem.thumbNail);
		} else {
			setThumbnail(mCellItem.iconId);
			getThumbnail(mCellItem);
		}
	}
	
	private void initOtherUI() {
		initBackground();
		initUrl();
		initPlay();
		initThumbnail();
	}
	
	/**
	 * Nothing happens for a null bubble or an empty subList. Cache, item, size and MIN_SIZE are
	 * set first because initOtherUI reads them: initThumbnail may request from mImgCache, and
	 * setThumbnail compares against MIN_SIZE. The show-all text uses the bubble's type, while the
	 * check box uses the type argument.
	 */
	public void initParams(BubbleItem bubbleItem, int size, OnClickListener listener, HpImageCache cache, int type) {
		if (bubbleItem != null && !bubbleItem.subList.isEmpty()) {
			mImgCache = cache;
			mCellItem = bubbleItem.subList.get(0);
			mSize = size;
			MIN_SIZE = dip2px(110);
			
			initOtherUI();
			initShowAll(mSize, bubbleItem.type, listener);
			initCheck(type, bubbleItem.isSelected);
			UtilAndroid.log(TAG, "initParams mType=" + mCellItem.type + ",size=" + mSize
					+ ",isSelected=" + bubbleItem.isSelected);
		}
	}
	
	/**
	 * Sizes the icon to the full cell width. The height is computed from the first icon and cached
	 * in mImgHeight, so later icons on this view reuse it; e.g. a 96 by 64 icon at width 1066
	 * gives 710. The icon is set as the background so it stretches to the layout size, and the
	 * outer background takes the screen width and is 48 px taller.
	 */
	public void setThumbnail(int resID) {
		//获取原始图片资源
		Drawable drawable= this.getResources().getDrawable(resID);

		//获取原始宽高
		int width = drawable.getIntrinsicWidth();  
		int height = drawable.getIntrinsicHeight();
		
		int imgWidth = getImgWidth();
		int imgHeight = height;
		if (imgWidth > 0) {
			if (mImgHeight > 0) {
				imgHeight = mImgHeight;
			} else {
				imgHeight = getScaleHeight(width, imgWidth, height);
				mImgHeight = imgHeight;
			}
			mCellImg.setImageDrawable(null);
			mCellImg.setBackgroundDrawable(drawable);
			ViewGroup.LayoutParams lp = mCellImg.getLayoutParams();
			lp.width = imgWidth;
			lp.height = imgHeight;
			mCellImg.setLayoutParams(lp);
			lp = mCellImgBg.getLayoutParams();
			lp.width = getScreenWidth();
			lp.height = imgHeight + 48;
			mCellImgBg.setLayoutParams(lp);
		} 
	}
	
	/**
	 * Chooses between two modes: the bitmap at natural size over the default_head background, or
	 * the bitmap stretched as the background across the full width. A drawable that is not a
	 * BitmapDrawable throws ClassCastException, which is caught and leaves the view as it was.
	 */
	public void setThumbnail(Drawable drawable) {
		if (drawable != null) {
			int imgWidth = getImgWidth();
			try {
				BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
				int width = bitmapDrawable.getBitmap().getWidth();
				int height = bitmapDrawable.getBitmap().getHeight();
				//图片太小的适配
				if (imgWidth > 0) {
					// Small case, with MIN_SIZE 220: 100 by 80 (area 8000) is wider than tall, so
					// height becomes 220; 60 by 150 becomes 150 * 220/60 = 550.
					if ((width*height) < MIN_IMG_SIZE) {
						if (height < MIN_SIZE || width< MIN_SIZE) {
							if (height < width) {
								height = MIN_SIZE;
							} else {
								height = getScaleHeight(width, MIN_SIZE, height);
							}
						}
						mCellImg.setImageDrawable(drawable);
						mCellImg.setBackgroundResource(R.drawable.default_head);
					} else {
						// Large case: height follows the full-width aspect ratio, e.g. 400 by 300
						// gives 799 and is stretched. If the scaled height falls below MIN_SIZE,
						// it is raised to MIN_SIZE and the bitmap is shown unstretched instead.
						height = getScaleHeight(width, imgWidth, height);
						if (height < MIN_SIZE) {
							height = MIN_SIZE;
							mCellImg.setImageDrawable(drawable);
							mCellImg.setBackgroundResource(R.drawable.default_head);
						} else {
							mCellImg.setImageDrawable(null);
							mCellImg.setBackgroundDrawable(drawable);
						}
					}
					// The image keeps the full cell width in every branch; only the height varies,
					// and the outer background stays 48 px taller than the image.
					ViewGroup.LayoutParams lp = mCellImg.getLayoutParams();
					lp.width = imgWidth;
					lp.height = height;
					mCellImg.setLayoutParams(lp);
					lp = mCellImgBg.getLayoutParams();
					lp.width = getScreenWidth();
					lp.height = height + 48;
					mCellImgBg.setLayoutParams(lp);
				} 
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Finds where to load the item's picture from and passes that to mImgCache with a cache key.
	 * It always returns null; the bitmap arrives later through mGetBitmapListener. Types outside
	 * the cases, or missing info, leave url null and request nothing.
	 */
	public Drawable getThumbnail(CellItem cellItem) {
		if (cellItem != null) {
			String url = null;
			String key = null;
			switch (cellItem.type) {
			case 1000:
			case 1001:
				if (cellItem.taskinfo != null) {
					// A task with mfileSource 2 and mtaskType 1 reads from the path built by
					// getUploadLinkFileLocalPath; every other task uses its mfileLocPath. No key
					// is passed for these types.
					if (cellItem.taskinfo.mfileSource == 2) {
						if (cellItem.taskinfo.mtaskType == 1) {
							url = UtilWalkBox.getUploadLinkFileLocalPath(cellItem.taskinfo.mfileName);
						} else {
							url = cellItem.taskinfo.mfileLocPath;
						}
					} else {
						url = cellItem.taskinfo.mfileLocPath;
					}
				}
				break;
				
			case 1005:
			case 1006:
				if (cellItem.batchInfo != null) {
					// Only the first WBFile of the action is used: its thumbnail URL is loaded and
					// its mCid is the key.
					if (cellItem.batchInfo instanceof NetdiskAction) {
						NetdiskAction netdiskAction = (NetdiskAction)cellItem.batchInfo;
						List<WBFile> wbfileList = netdiskAction.files;
						if (wbfileList != null && wbfileList.size() > 0) {
							WBFile wbFile = wbfileList.get(0);
							url = wbFile.mThumbnailUrl;
							key = wbFile.mCid;
						}
					} 
				}
				break;
			case 1008:
				if (cellItem.batchInfo != null) {
					if (cellItem.batchInfo instanceof Webfavo) {
						Webfavo webFavo = (Webfavo)cellItem.batchInfo;
						url = webFavo.thumbnailUrl;
						// The key is the file name taken from the Webfavo path.
						key = UtilWalkBox.getFileName(webFavo.path);
					}
				}
				break;
			default:
				break;
			}
			if (url != null) {
				if (mImgCache != null) {
					// The request's tag is mCellItem, which mGetBitmapListener compares with
					// mCellItem when the result returns.
					mImgCache.getBitmap(url, key, cellItem.type, mGetBitmapListener, mCellItem);
				}
			}
		}
		return null;
	}
}
