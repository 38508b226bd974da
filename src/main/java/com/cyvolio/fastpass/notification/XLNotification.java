/*
 * Keeps one shared instance that posts and cancels Android status-bar notifications for running
 * and finished file transfers, pushed-file alerts, backup progress and a no-wifi warning. init
 * must run before getInstance, because the constructor takes the NotificationManager from the
 * Context that init stores, and init also loads the text templates. Each notification lives in a
 * NotificationItem that wraps one Notification with a RemoteViews layout. Update methods create or
 * reuse an item, set its title, progress, icon, intent and sound defaults, then post it with
 * notifyNf. Finished and pushed items sit in maps keyed by tag, so they can be updated in place or
 * cancelled as a group.
 */
package com.cyvolio.fastpass.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.widget.RemoteViews;

import com.cyvolio.fastpass.HistoryRecordActivity;
import com.cyvolio.fastpass.MainFragmentActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.TransportConversationActivity;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.wb.WBTaskInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.transit.listfile.TransitFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class XLNotification {

	public static final String PUSH_NF = "push_nf";
	private static final String FINISH_NF = "finish_nf";
	private static final String WIFITAG = "wifi_tag";
	private static final String WBTAG = "wbbackuptag";
	private static final String TAG = "xlnotificationmanager";
	
	/**
	 * Text templates filled by init; they stay null until init has run.
	 */
	private static String mTemFBSended, mTemFBReceived;
	private static String mTemFBSending, mTemFBReceiving;
	private static String mTemWBBackuping, mTemWBBackuped;
	private static String mTemNoWifi, mTemClickToLook;
	
	/**
	 * Created lazily by getInstance under mLock and shared by every caller.
	 */
	private static XLNotification mController = null;
	private static NotificationManager mManager = null;

	private static Object mLock = new Object();
	/**
	 * Only the first Context passed to init is kept; later calls reuse it.
	 */
	private static Context mContext = null;
	
	//是否可以显示通知
	private static boolean bCanShowNF = true;

	/**
	 * 文传(运行中)
	 */
	private NotificationItem mRunningNf = null;

	/**
	 * 传输完成的项目
	 */
	private HashMap<String, NotificationItem> mFinishedNf = null;

	/**
	 * 收到推送消息的项目
	 */
	private HashMap<String, NotificationItem> mFbPushedMes = null;

	/**
	 * 备份(运行中)
	 */
	private NotificationItem mWbBackupNf = null;
	/**
	 * 无wifi
	 */
	private NotificationItem mWifiNf = null;
	
	
	/**
	 * 推送等类型的项目的个数
	 */
	public int mPushCount = 0;

	/**
	 * 类型
	 * 
	 */
	public static class  NFTYPE{
		
		
		public static final int FB_SENDED = 16;
		public static final int FB_RECEIVED = 17;
		
		
	}

	
	/**
	 * Reads mContext, so init must have been called first; otherwise getSystemService is called on
	 * null.
	 */
	private XLNotification() {
		if (mManager == null) {
			mManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}
	

	/**
	 * Cancels each item in the map, then clears the map so later updates build fresh items. The
	 * keys are copied to an array before the loop, and null keys are skipped, so an item stored
	 * under a null key is dropped by clear without being cancelled.
	 */
	private void cancelMutNf(HashMap<String, NotificationItem> map) {
		if (map == null || map.isEmpty()) {
			return;
		}

		Set<String> keySet = map.keySet();
		String[] keys = new String[keySet.size()];
		keySet.toArray(keys);
		
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == null) {
				continue;
			}
			NotificationItem item = map.get(keys[i]);
			if (item != null) {
				item.cancelNf();
			}
		}
		map.clear();
	}

	/**
	 * Wraps one Notification. The NotificationManager identifies it by tag plus an id: 12 for
	 * text-style items and 0 otherwise, so one tag can carry both kinds at once.
	 */
	class NotificationItem {

		/**
		 * 运行中的
		 */
		public static final int ONGOING = 1;
		/**
		 * 展示一个结果
		 */
		public static final int RESULT = 2;

		private String tag = null;
		private Notification nf = null;
		private String peerid = "";
		/**
		 * 1 表示运行中的， 2 表示只展示结果
		 */
		private int type = -1;
		
		/**
		 * Last progress posted through setProgress; the running-notification updates compare
		 * against it to skip posts whose whole percent has not changed.
		 */
		private int progress = 0;
		// flag 标志来判断显示哪个界面，11为带有进度条的界面，12为带有带有点击查看信息的界面.
		private int flag = FLAG_PROGRESS;
		
		public static final int FLAG_PROGRESS = 11;
		public static final int FLAG_TEXTVIEW = 12;

		
		/**
		 * Running total of pushed files, accumulated by updateFbPushedMes2. It is separate from
		 * the outer class's mPushCount.
		 */
		private int mPushCount;
		
		
		
		public int getmPushCount() {
			return mPushCount;
		}

		public void setmPushCount(int mPushCount) {
			this.mPushCount = mPushCount;
		}

		public int getPreogress() {
			return progress;
		}

		public void setProgress(int progress) {
			this.progress = progress;
		}

		/**
		 * Builds the notification with the logo icon, an empty ticker and when set to 0. It is
		 * cancelled when tapped because FLAG_AUTO_CANCEL is set and no ongoing flag is added. A
		 * text-style item hides the progress bar and shows the "click to look" subtitle. A
		 * progress-style item hides the subtitle and, for RESULT, makes the progress background
		 * invisible while keeping its space. Any other flag value leaves the layout as inflated.
		 */
		NotificationItem(int type, String tag, String pid, int flag) {
			this.type = type;
			this.tag = tag;
			this.peerid = pid;
			this.flag = flag;
			Notification nf = new Notification(R.drawable.nf_logo, "", 0L);
			nf.flags = Notification.FLAG_AUTO_CANCEL;
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_progress);
			contentView.setImageViewResource(R.id.iv_nf_icon, R.drawable.face_mask);
			// RemoteViews calls the method named here on the date view by name, with the current
			// time as the argument.
			contentView.setLong(R.id.tv_nf_date, "setTime", System.currentTimeMillis());
			if(flag == FLAG_TEXTVIEW){
				contentView.setInt(R.id.nf_progress, "setVisibility", View.GONE);
				contentView.setInt(R.id.nf_tv_sub_title,"setVisibility",View.VISIBLE);
				contentView.setTextViewText(R.id.nf_tv_sub_title, mTemClickToLook);
			}else if(flag == FLAG_PROGRESS){
				contentView.setInt(R.id.nf_tv_sub_title,"setVisibility",View.GONE);
				if(type == 2){
					contentView.setViewVisibility(R.id.nf_progress_bg, View.INVISIBLE);
				}else{
					contentView.setViewVisibility(R.id.nf_progress_bg, View.VISIBLE);
				}
				
			}
			nf.contentView = contentView;
			this.nf = nf;
		}

		public void updateTickerText(String text) {
			nf.tickerText = text;
		}

		public void updateIntent(PendingIntent pendingIntent) {
			nf.contentIntent = pendingIntent;
		}

		
		/**
		 * Called by every content update, so the shown time tracks the last change.
		 */
		private void updateTime() {
			nf.contentView.setLong(R.id.tv_nf_date, "setTime", System.currentTimeMillis());
			
		}

		private void updateContent(String title) {
			nf.contentView.setTextViewText(R.id.tv_nf_title, title);
			updateTime();
		}
		
		public void updateContent(String title, int progress) {
			nf.contentView.setTextViewText(R.id.tv_nf_title, title);
			updateContent(progress);
		}
		
		public void updateContent(String title, int progress, Bitmap bmp) {
			nf.contentView.setTextViewText(R.id.tv_nf_title, title);
			updateContent(bmp);
			updateContent(progress);
		}
        //更新进度条
		private void updateContent(int progress) {
			// RemoteViews calls setProgress on the progress bar view by name; the value is a whole
			// percent from the callers.
			nf.contentView.setInt(R.id.nf_progress, "setProgress", progress);
			updateTime();
		}
		//动态更新图片
		private void updateContent(Bitmap icon) {
			nf.contentView.setImageViewBitmap(R.id.iv_nf_icon, icon);
			updateTime();
		}

		/**
		 * Passing 0 as defaults posts the update silently. DEFAULT_SOUND goes through the user's
		 * sound and vibration settings first.
		 */
		private void updateStatusBar(String title, int defaults) {
			updateTickerText(title);
			this.nf.defaults = voiceSetting(defaults);
		}

		private void updateStatusBar(int defaults) {

			this.nf.defaults = voiceSetting(defaults);

		}

		/**
		 * The id chosen here must match the one cancelNf uses, or the cancel misses the posted
		 * notification.
		 */
		public void notifyNf() {
			if(flag == FLAG_TEXTVIEW){
				mManager.notify(tag, FLAG_TEXTVIEW, nf);
			}else{
				mManager.notify(tag, 0, nf);
			}
		}

		/**
		 * The given tag is used, but the id still comes from this item's own flag.
		 */
		public void cancelNf(String tag) {
			mManager.cancel(tag, flag == FLAG_TEXTVIEW ? FLAG_TEXTVIEW : 0);
		}

		/**
		 * Cancels by this item's tag with the id notifyNf posted it under.
		 */
		public void cancelNf() {
			cancelNf(this.tag);
		}

	}

	/**
	 * Applies the sound settings (VoiceSetingActivity) where a notification would play its sound:
	 * the sound is dropped when it is switched off, and vibration is added when that is on.
	 * Sound defaults to on, vibration to off.
	 */
	private static int voiceSetting(int defaults) {
		// Only requests that include sound are changed, so silent updates (0) never gain
		// vibration. For example, DEFAULT_SOUND with voice off and vibration on returns
		// DEFAULT_VIBRATE alone.
		if ((defaults & Notification.DEFAULT_SOUND) == 0) {
			return defaults;
		}
		if (!PreferenceHelper.getBoolean(mContext, Configs.PREF_SET_VOICE, true)) {
			defaults &= ~Notification.DEFAULT_SOUND;
		}
		if (PreferenceHelper.getBoolean(mContext, Configs.PREF_SET_VIBR_, false)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		return defaults;
	}

	/**
	 * you must initialize this class to use it.
	 * 
	 * @param context
	 */
	public static void init(Context context) {
		mContext = (mContext == null) ? context : mContext;
		
		mTemFBSended = mContext.getString(R.string.nf_sended);
		mTemFBReceived = mContext.getString(R.string.nf_received);
		mTemFBSending = mContext.getString(R.string.nf_sending);
		mTemFBReceiving = mContext.getString(R.string.nf_receiving);
		mTemWBBackuping = mContext.getString(R.string.nf_backuping);
		mTemWBBackuped = mContext.getString(R.string.nf_backuped);
		mTemNoWifi = mContext.getString(R.string.nf_no_wifi);
		mTemClickToLook = mContext.getString(R.string.nf_click_to_look);
		// Each init turns notifications back on, undoing any earlier setCantShowNF(false).
		setCantShowNF(true);
	}

	/**
	 * 设置是否可展示通知, 此属性不受cancel方法的影响
	 * 
	 * @param can
	 */
	public static void setCantShowNF(boolean can) {
		// Passing false makes the update methods that check this flag return without posting;
		// cancel methods ignore it.
		bCanShowNF = can;
	}

	/**
	 * get instance
	 * 
	 * @return instance of this class
	 */
	public static XLNotification getInstance() {
		synchronized (mLock) {
			if (mController == null) {
				mController = new XLNotification();
			}
			return mController;
		}
	}

	/**
	 * Returns the device name for the peer, or "" when the host is unknown or has no name. Names
	 * longer than length are cut and get "..." appended: with length 10, "ABCDEFGHIJKL" becomes
	 * "ABCDEFGHIJ...". length must not be negative, or substring throws.
	 */
	public String getNameByPid(String peerId, int length) {
		HostInfo host = HostManager.getInstance().getHostInfoByPeerId(peerId);

		// 若找不到名字
		String name = host == null ? "" : host.getDeviceName();
		// 防空
		name = name == null ? "" : name;

		// 若太长，则截取
		if (name.length() > length) {
			name = name.substring(0, length) + "...";
		}
		return name;
	}

	/**
	 * 将avartar缩放后画在albumBitmap的中心部分,四周各留出5像素的边缘.
	 * albumBitmap为null时直接返回avartar, avartar为null时返回null
	 * @param albumBitmap
	 * @param avartar
	 * @return 新的图片
	 */
	private Bitmap attachBmpToAlbum(Bitmap albumBitmap,Bitmap avartar) {
		Bitmap res = null;
		if(albumBitmap == null){
			return avartar;
		}
		if(avartar == null){
			return res;		
		}	
		//相框尺寸
		int albumWidth = albumBitmap.getWidth();
		int albumHeight = albumBitmap.getHeight();
		//头像尺寸
		int avartarWidth = avartar.getWidth();
		int avartarHeight = avartar.getHeight();
		
	
		// Example: a 60x60 album with a 120x120 avatar gives a scale of 50/120 on both axes, so a
		// 50x50 avatar is drawn at (5,5). Albums of 10 pixels or less on a side would give a scale
		// of zero or below.
		Matrix mat = new Matrix();
		/**
		 * width-10 表示四周各留出5像素
		 */
		mat.postScale(((float)(albumWidth - 10))/avartarWidth, ((float)(albumHeight - 10))/avartarHeight);//修改头像尺寸
		Bitmap bmpzoom = Bitmap.createBitmap(avartar, 0, 0, avartarWidth, avartarHeight, mat, true);
		
		res  = Bitmap.createBitmap(albumWidth, albumHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(res);
		canvas.drawBitmap(albumBitmap, 0, 0, null);
		
		canvas.drawBitmap(bmpzoom, 5, 5, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		
		return res;
	}
	
	
	/**
	 * Both resources are decoded on every call. The default avatar is returned unless the host has
	 * an avatar file that decodes. If decodeFile fails, attachBmpToAlbum gets null and returns
	 * null, so the default is kept.
	 */
	public Bitmap getPicByPid(String peerId){
		Bitmap album = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.nf_album);
		Bitmap src = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.new_avatar_small);
		
		HostInfo host = HostManager.getInstance().getHostInfoByPeerId(peerId);
		// 若找不到图片, 使用默认头像
		if(host != null){
			File avatar = host.avatarFile();
			if(avatar != null){
				Bitmap newPic = attachBmpToAlbum(album, BitmapFactory.decodeFile(avatar.getPath()));
				if(newPic != null){
					src = newPic;
				}
			}
		}
		
		return src;
	}

	/**
	 * The first call builds a text-style item that plays sound; later calls re-post the same item
	 * silently with a fresh time until cancelNoWifiNf clears it.
	 */
	public void notifyNoWifi() {
		if (!bCanShowNF){
			return;
		}
		String title = mTemNoWifi;
		
		if (mWifiNf != null) {
			mWifiNf.updateStatusBar(0);
			mWifiNf.updateTime();
			mWifiNf.notifyNf();
		} else {
			mWifiNf = new NotificationItem(NotificationItem.RESULT, WIFITAG, WIFITAG,NotificationItem.FLAG_TEXTVIEW);
			Intent notificationIntent = new Intent(mContext, MainFragmentActivity.class); // Start
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			notificationIntent.setAction(WIFITAG);
			notificationIntent.putExtra("fromnowifinotification", true);
			
			// PendingIntents are matched by their Intent without extras, so the distinct action
			// keeps this one apart from the other intents sent to MainFragmentActivity.
			// FLAG_UPDATE_CURRENT refreshes its extras.
			PendingIntent contentIntent = PendingIntent
					.getActivity(mContext, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT); // Sets
			
			mWifiNf.updateIntent(contentIntent);
			
			Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.nf_walkbox);
			
			mWifiNf.updateContent(icon);
			
			mWifiNf.updateStatusBar(Notification.DEFAULT_SOUND);
			mWifiNf.updateContent(title);
		
			mWifiNf.notifyNf();
		}

	}

	/**
	 * 显示传输完成的通知
	 * 
	 * @return 通知的tag, 不可显示时为null
	 */
	public synchronized String updateFbFinished(String pid, String ip, int type,
			int count) {
		
		String result = null;
		
		if (!bCanShowNF){
			return result;
		}

		String tag = null;
		String title = null;
		
		if (bCanShowNF) {
			tag = ip + type;
			String name = getNameByPid(pid, 10);
			UtilAndroid.log(TAG, "updateFbFinished  name: " + name);
			if (type == 1) {
				title =  String.format(mTemFBSended, name, count);
				UtilAndroid.log(TAG, "updateFbFinished  title: "+  title);
			} else {// 接收
					title = "已接收了" + count+"个文件";
			}

			if (mFinishedNf == null) {
				mFinishedNf = new HashMap<String, NotificationItem>();
			}

			NotificationItem nf = mFinishedNf.get(tag);
			if (nf == null) {
				nf = new NotificationItem(NotificationItem.RESULT, tag, ip,NotificationItem.FLAG_PROGRESS);
				mFinishedNf.put(tag, nf);
				nf.updateStatusBar(title, Notification.DEFAULT_SOUND);
			} else {
				nf.updateStatusBar(title, 0);
			}
			
			nf.updateContent(title);
			
			Intent notificationIntent = new Intent(mContext, HistoryRecordActivity.class); // Start
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Using the tag as the action gives each finished entry its own PendingIntent, so its
			// peerid extra is not overwritten by another entry.
			notificationIntent.setAction(ip + type);
			notificationIntent.putExtra("hosttype", "forall");
			notificationIntent.putExtra("peerid", ip);

			PendingIntent contentIntent = PendingIntent
					.getActivity(mContext, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT); // Sets
			nf.updateIntent(contentIntent);
			Bitmap icon = getPicByPid(ip);
			nf.updateContent(icon);

			nf.notifyNf();
			result = tag;
		}
		return result;
	}

	/**
	 * 按发送方分组, 为每个发送方显示收到推送文件的通知
	 * 
	 * @param files
	 */
	public synchronized void updateFbPushedMes(List<TransitFileInfo> files) {
		
		if (!bCanShowNF){
			return;
		}
		
		if (files == null || files.size() <= 0) {
			return;
		}
		
		ArrayList<PushBean> beanList = new ArrayList<PushBean>();
		
		for (TransitFileInfo t : files) {
			String tag = t.srcPeerid;
			//beanList 为空
			if(beanList.size() == 0){
				PushBean bean = new PushBean();
				bean.tag = tag;
				bean.count = 1;
				bean.computerName = t.srcComputerName;
				beanList.add(bean);
				continue;
			}
			//beanList不为空, 遍历一次所有tag
			boolean exsit = false;
			for (PushBean bean : beanList) {
				if(tag.equals(bean.tag)){
					bean.count = bean.count + 1;
					exsit = true;
					break;
				}
			}
			//没找到对应的tag, 创建一个
			if(!exsit){
				PushBean bean = new PushBean();
				bean.tag = tag;
				bean.count = 1;
				bean.computerName = t.srcComputerName;
				beanList.add(bean);
			}
		}
		

		// Shared with updateFbPushedMes2, keyed by peer id without the "pushmes" suffix that the
		// notification tag carries.
		if (mFbPushedMes == null) {
			mFbPushedMes = new HashMap<String, NotificationItem>();
		}
		
		for (PushBean t: beanList) {
			String tag = t.tag;
			NotificationItem nf = mFbPushedMes.get(tag);
			if (nf == null) {
				//pushmes, 是为了与其他tag区分
				nf = new NotificationItem(NotificationItem.RESULT, tag + "pushmes",tag,NotificationItem.FLAG_TEXTVIEW);
				mFbPushedMes.put(tag, nf);
			}
				
			//update intent
			Intent notificationIntent = new Intent(mContext, MainFragmentActivity.class); // Start
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// No action is set, so this intent matches the one in updateFbPushedMes2 and they
			// share a single PendingIntent.
			PendingIntent contentIntent = PendingIntent
					.getActivity(mContext, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT); // Sets
			nf.updateIntent(contentIntent);
			
			nf.updateStatusBar(0);
				
			String text = "";
			//update detail message
			text = t.computerName + "向您发送了" + t.count + "个文件";
			
			nf.updateContent(text);
			nf.updateTickerText(text);
			nf.notifyNf();
		}

	}
	
	/**
	 * 显示收到推送文件的通知, 并累加mPushCount的值方便计算通知的文件的数目
	 * 
	 * @param files
	 */
	public synchronized void updateFbPushedMes2(List<TransitFileInfo> files) {
        String tag = files.get(0).dstPeerid;
		if (mFbPushedMes == null) {
			mFbPushedMes = new HashMap<String, NotificationItem>();
		}
		
		NotificationItem nf = mFbPushedMes.get(tag);
		if (nf == null) {
			//pushmes, 是为了与其他tag区分
			nf = new NotificationItem(NotificationItem.RESULT, tag + "pushmes",tag,NotificationItem.FLAG_TEXTVIEW);
			nf.setmPushCount(files.size());          //存储文件的个数
			mFbPushedMes.put(tag, nf);
		}else{
			nf.setmPushCount(nf.getmPushCount()+files.size());
		}
		
		
		//update intent
		Intent notificationIntent = new Intent(mContext, MainFragmentActivity.class); // Start
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent
					.getActivity(mContext, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT); // Sets
		nf.updateIntent(contentIntent);
		nf.updateStatusBar(0);
				
		String text = "";
		//update detail message
		text = "新来了" + nf.getmPushCount() + "个文件,注意接收";
		
			
		nf.updateContent(text);
		nf.updateTickerText(text);
		nf.notifyNf();
	}
	
	/**
	 * One entry per sender: the sender's peer id as tag, its file count and its computer name.
	 */
	private class PushBean{
		int count = 0;
		String tag;
		String computerName;
	}

	/**
	 * An empty or null list ends the running notification: it is set to 100, posted once, then
	 * cancelled and dropped. Otherwise the tasks with the largest mhsInfo.timeStamp form the
	 * current group, and progress and title come from that group.
	 */
	public synchronized void updateFbRunning(List<FBTaskInfo> fbList) {
		//调试用
		UtilAndroid.log("xlnotificationmanager", "bCanShowNF:"+bCanShowNF);
		
		if (!bCanShowNF){
			return;
		}

		String title = "";
		int progress = 0;

		String peerId = "";
		if (fbList == null || fbList.size() < 1) {
			if (mRunningNf != null) {
				mRunningNf.updateContent(100);
				mRunningNf.notifyNf();
				mRunningNf.cancelNf();
				mRunningNf = null;
			}
			return;
		} else {
			// 获取最近的一组任务
			List<FBTaskInfo> filtedDate = new ArrayList<FBTaskInfo>();
			
			int maxTimeStampIndex = 0;
			long maxfileSize = 0;
			long maxTS = 0;
			
			//选取时间戳最大的一组任务
			for (int i = 0; i < fbList.size(); i++) {
				FBTaskInfo task = fbList.get(i);
				long differ = task.mhsInfo.timeStamp
						- fbList.get(maxTimeStampIndex).mhsInfo.timeStamp;
				if (differ > 0) {
					filtedDate.clear();
					filtedDate.add(task);
					maxfileSize = task.mfileSize;
					maxTS = task.mtransferredSize;
					maxTimeStampIndex = i;
				} else if (differ == 0) {			
					filtedDate.add(task);
					maxfileSize += task.mfileSize;
					maxTS += task.mtransferredSize;
				} else {
					continue;
				}
			}
			
			// 过滤后的单组任务的进度
			FBTaskInfo task = fbList.get(maxTimeStampIndex);
			double percent = 0;
			try {
				// Counts bytes outside the group's tasks as done. Example: totalSize 1000, group
				// fileSize 600, transferred 300 gives (1000-600+300)*100/1000 = 70. The cast then
				// truncates, so 69.9 becomes 69.
				percent =(task.mhsInfo.totalSize - maxfileSize + maxTS) * 100.0
						/ task.mhsInfo.totalSize;
			} catch (Exception e) {
				e.printStackTrace();
			}

			progress = (int) percent;
			peerId = task.mhsInfo.peerId;

			String tag = "" + task.mhsInfo.peerId + task.mhsInfo.timeStamp;
			
			// The skip applies only while the item's tag is the bare peer id, as set when it is
			// first created.
			if (mRunningNf != null
					&& mRunningNf.tag.equals(peerId)
					&& Math.abs(progress - mRunningNf.getPreogress()) < 1) {
				return;
			}

			UtilAndroid.log("xlnotificationmanager", "++[xlnotification]progress:" + progress);
			
			//更新title的开始
			String name = getNameByPid(peerId, 10);

			
			// Task type 1 uses the sending template, 2 the receiving text, and any other type
			// leaves the title empty.
			if (task.mtaskType == 1) {
				// 正在发送 XX 5个文件
				title =  String.format(mTemFBSending, name,
						task.mhsInfo.count);
			} else if(task.mtaskType == 2){
				// 正在接收 5个文件
				title = "正在接收" +task.mhsInfo.count + "文件";
			}else{
				title = "";
			}
			
			//更新title的结束
			
			Intent notificationIntent = new Intent(mContext, TransportConversationActivity.class); // Start
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			notificationIntent.setAction("fbrunning");
			notificationIntent.putExtra("hosttype", "forall");
			notificationIntent.putExtra("peerid", peerId);

			PendingIntent contentIntent = PendingIntent
					.getActivity(mContext, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

			// A first item is tagged with the bare peer id. The next call whose progress changed
			// finds that tag unequal to peer id plus timestamp, so it replaces the item silently
			// with one tagged that way. Only the very first item can play sound.
			if (mRunningNf == null) {
				mRunningNf = new NotificationItem(NotificationItem.ONGOING,
						peerId, peerId,NotificationItem.FLAG_PROGRESS);

				mRunningNf.updateTickerText(title);
				mRunningNf.nf.defaults = voiceSetting(Notification.DEFAULT_SOUND);

				Bitmap bmp = getPicByPid(peerId);
				mRunningNf.updateContent(bmp);
			} else if(!mRunningNf.tag.equals(tag)){
				mRunningNf.cancelNf();
				
				mRunningNf = new NotificationItem(NotificationItem.ONGOING,
						tag, peerId,NotificationItem.FLAG_PROGRESS);

				mRunningNf.updateTickerText(title);
				mRunningNf.nf.defaults = 0;

				Bitmap bmp = getPicByPid(peerId);
				mRunningNf.updateContent(bmp);
			
				
			}else{
				mRunningNf.nf.defaults = 0;
			}
			
			mRunningNf.updateIntent(contentIntent);
			mRunningNf.setProgress(progress);

			mRunningNf.updateContent(title, progress);
			
			mRunningNf.notifyNf();

		}

	}


	/**
	 * Always replaces any backup item, running or finished, with a new RESULT item that goes
	 * through the sound settings. The template receives total, succeeded and failed counts; for
	 * example, 10 and 8 give 10, 8, 2.
	 */
	public synchronized void updateWbFinishedNf(int totalFile,int succeedFile ) {	
		if (!bCanShowNF){
			return;
		}
		String tag = WBTAG;

		if (bCanShowNF) {

			if (mWbBackupNf != null) {
				mWbBackupNf.cancelNf();
			}
			
			mWbBackupNf = new NotificationItem(NotificationItem.RESULT,tag, tag,NotificationItem.FLAG_PROGRESS);
			

			Intent notificationIntent = new Intent(mContext, MainFragmentActivity.class); // Start
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			notificationIntent.setAction("wbfinished");
			notificationIntent.putExtra("fromnotification", true);

			PendingIntent contentIntent = PendingIntent
					.getActivity(mContext, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT); // Sets
			
			mWbBackupNf.updateIntent(contentIntent);
			
			String title = String.format(mTemWBBackuped, totalFile,succeedFile,totalFile - succeedFile);
			
			UtilAndroid.log(TAG, "++[xlnf]wbfinished, total/succeed:"+totalFile+"/"+succeedFile);

			Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.ic_launcher);

			mWbBackupNf.updateStatusBar(title, Notification.DEFAULT_SOUND);

			mWbBackupNf.updateContent(title);

			mWbBackupNf.updateContent(icon);

			mWbBackupNf.notifyNf();

		}// if (bCanShowNF) {
	}

	/**
	 * Uses the same progress formula as updateFbRunning over all listed tasks: totalSize 500,
	 * fileSize sum 200, transferred 50 gives 70. A missing item, or a RESULT item left by
	 * updateWbFinishedNf, is replaced by a new ongoing item that goes through the sound settings.
	 * An existing ongoing item is updated silently and keeps its original intent and icon.
	 */
	public synchronized void updateWbRunningNf(List<WBTaskInfo> wbList, 
			int batPhotoCount, long totalSize) {
		if (!bCanShowNF) {
			return;
		}

		if (wbList == null || wbList.size() < 1) {
			return;
		} else {
			long maxfileSize = 0;
			long transferredSize = 0;
			for (int i = 0; i < wbList.size(); i++) {
				WBTaskInfo task = wbList.get(i);

				maxfileSize += task.mfileSize;
				transferredSize += task.mtransferredSize;
			}

			double percent = (totalSize - maxfileSize + transferredSize) * 100.0
					/ totalSize;

			int progress = (int) percent;

			// Skips the post when an ongoing item already shows the same whole percent.
			if (mWbBackupNf != null && mWbBackupNf.type == 1
					&& Math.abs(progress - mWbBackupNf.getPreogress()) < 1) {
				return;
			}

			String title = String.format(mTemWBBackuping, batPhotoCount);

			Intent notificationIntent = new Intent(mContext, MainFragmentActivity.class); // Start
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			notificationIntent.setAction("wbrunning");
			notificationIntent.putExtra("fromnotification", true);
			PendingIntent contentIntent = PendingIntent
					.getActivity(mContext, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

			Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.ic_launcher);

			String tag = WBTAG;

			if (mWbBackupNf == null) {
				mWbBackupNf = new NotificationItem(NotificationItem.ONGOING,
						tag, tag,NotificationItem.FLAG_PROGRESS);
				mWbBackupNf.updateStatusBar(title,
						Notification.DEFAULT_SOUND);
				mWbBackupNf.updateIntent(contentIntent);
				mWbBackupNf.updateContent(icon);
			} else if (2 == mWbBackupNf.type) {
				mWbBackupNf.cancelNf();

				mWbBackupNf = new NotificationItem(NotificationItem.ONGOING,tag, tag,NotificationItem.FLAG_PROGRESS);
				mWbBackupNf.updateStatusBar(title,Notification.DEFAULT_SOUND);
				mWbBackupNf.updateIntent(contentIntent);
				mWbBackupNf.updateContent(icon);

			} else {
				mWbBackupNf.updateStatusBar(0);
			}

			mWbBackupNf.setProgress(progress);
			mWbBackupNf.updateContent(title, progress);
			mWbBackupNf.notifyNf();
		}// if (bCanShowNF) {
	}

	/**
	 * Only FINISH_NF and PUSH_NF select a map; any other string does nothing.
	 */
	public synchronized void cancelAllFinishFb(String type) {
		if (FINISH_NF.equals(type)) {
			cancelMutNf(mFinishedNf);
		}
		if (PUSH_NF.equals(type)) {
			cancelMutNf(mFbPushedMes);
		}

	}

	/**
	 * Dropping the reference means the next updateFbRunning call builds a new item, which may play
	 * sound.
	 */
	public synchronized void cancelFbRunning() {
		if (mRunningNf != null) {
			mRunningNf.cancelNf();
			mRunningNf = null;
		}

	}

	public synchronized void cancelWbNf() {
		if (mWbBackupNf != null) {
			mWbBackupNf.cancelNf();
			mWbBackupNf = null;
		}
	}
	
	public synchronized void cancelNoWifiNf(){
		if (mWifiNf != null) {
			mWifiNf.cancelNf();
			mWifiNf = null;
		}
		
	}

	/**
	 * 取消所有正在运行的, 和最近的完成的消息
	 */
	public synchronized void cancelAllNf() {
		cancelFbRunning();
		cancelAllFinishFb(FINISH_NF);

		cancelWbNf();
		cancelNoWifiNf();
	}

	/**
	 * Takes a tag as returned by updateFbFinished; unknown tags and an unset map are ignored.
	 */
	public synchronized void cancelFinishedFb(String tag) {
		if (mFinishedNf != null) {
			NotificationItem nf = mFinishedNf.get(tag);
			if (nf != null) {
				nf.cancelNf();
				mFinishedNf.remove(tag);
			}
		}
	}

}
