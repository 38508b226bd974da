/*
 * Keeps one shared in-memory list of peers (friends) and their transfer history on top of a
 * FriendDb store, writing each change both to that list and to the database. Callers first call
 * initManager with a Context; before that, and after finalizeManager, the data methods return
 * false, 0 or null without touching the store. The friend list is loaded lazily by
 * getFriendListFromDb on the first call that needs it; after that, counters, nicknames and status
 * are kept in memory. History changes are reported to one registered OnHistoryChangeListener, and
 * online status comes from matching peer ids against HostManager's host list.
 */
package com.cyvolio.fastpass.fb.friends;

import android.content.Context;

import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.util.ArrayList;
import java.util.List;

/**
 * Only one instance exists, reached through getInstance, so the friend list, history list and
 * listener are shared by all callers.
 */
public class FriendManager {

	/**
	 * Event codes passed as the type argument of onHistoryChanged: ADD_HISTORY after a new history
	 * row is stored, UPDATE_HISTORY after a row's status changes; no method in this class sends
	 * DELETE_HISTORY.
	 */
	public static final int ADD_HISTORY = 1000;

	public static final int DELETE_HISTORY = 1001;

	/**
	 * 未认证的XunLei好友的默认昵称
	 */
	public static final String DEFAULT_NICKNAME = "unknown_name";

	public static final int UPDATE_HISTORY = 1002;

	/**
	 * Created lazily by getInstance; mInstanceLock guards only this creation, not any later use of
	 * the instance.
	 */
	private static FriendManager mInstance = null;

	private static Object mInstanceLock = new Object();

	/**
	 * 存储好友信息
	 */
	private ArrayList<FriendInfo> mFriendList = null;

	/**
	 * Holds the rows of the latest getHistoryList query; each such call replaces it,
	 * finalizeManager empties it, and callers only ever receive copies.
	 */
	private ArrayList<FBTaskInfo> mHistoryList = null;

	/**
	 * 是否成功的从数据库中读取到好友列表
	 */
	private boolean mbGetFriendList = false;

	/**
	 * A single listener slot: registering replaces any earlier listener, and null (at start and
	 * after unregister) means no events are sent.
	 */
	private OnHistoryChangeListener mHistoryListener = null;

	/**
	 * Set by initManager and cleared by finalizeManager; every method that reads or writes data
	 * checks it first.
	 */
	private boolean mbInitialize = false;

	/**
	 * 数据管理器
	 */
	private FriendDb mFriendDb = null;

	/**
	 * Private so that getInstance is the only way to obtain the manager.
	 */
	private FriendManager() {
	}

	/**
	 * 添加迅雷好友
	 * 
	 * @param peerid
	 * @param nickname
	 * @param productId
	 * @return
	 */
	private boolean addFriend(String peerid, String nickname, int productId) {
		// Returns true only when a new row was inserted and a FriendInfo appended. It returns
		// false when uninitialized, when peerid is null, or when the peer is already listed; in
		// that last case only the in-memory nickname and product id change, and nothing is written
		// to the database.
		boolean bAdd = false;
		if (false == mbInitialize || null == peerid) {
			return bAdd;
		}
		if (null == nickname) {
			nickname = DEFAULT_NICKNAME;
		}
		if (null != mFriendList && !mFriendList.isEmpty()) {
			for (int i = 0; i < mFriendList.size(); i++) {
				FriendInfo friend = mFriendList.get(i);
				if (friend.mPeerid.equals(peerid)) {
					// 如果是已经存在的好友，就更新
					friend.mNickName = nickname;
					friend.mProductId = productId;
					return bAdd;
				}
			}
		}

		mFriendDb.insertFriend(peerid, nickname, productId);

		if (mFriendList == null) {
			mFriendList = new ArrayList<FriendInfo>();
		}
		// mId is the list size at insertion time: the first friend added to an empty list gets 0,
		// the next gets 1.
		int id = mFriendList.size();
		FriendInfo info = new FriendInfo();
		info.mPeerid = peerid;
		info.mId = id;
		info.mNickName = nickname;
		info.mProductId = productId;
		info.mAuthTime = 0;
		info.mSendTimes = 0;
		info.mReceiveTimes = 0;
		info.mLastTime = System.currentTimeMillis();
		// Status 3 is the not-online value and 2 the online value, matching getFriendList, which
		// sets 2 for peers found in the host list and 3 otherwise.
		info.mStatus = 3;
		List<HostInfo> list = HostManager.getInstance().getHostList();
		if (null != list && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				HostInfo hostInfo = list.get(i);
				if (info.mPeerid.equals(hostInfo.getPeerId())) {
					// bAdd serves here as the found-online flag; it is set to true below either
					// way, so the return value does not depend on the host match.
					bAdd = true;
					break;
				}
			}
			if (bAdd) {
				info.mStatus = 2;
			}
		}
		mFriendList.add(info);
		bAdd = true;
		return bAdd;
	}

	/**
	 * 添加传输历史
	 * 
	 * @param info
	 * @return
	 */
	private boolean addHistory(FBTaskInfo info) {
		// Unpacks the task into the long overload; the source is read from info.mhsInfo, so that
		// nested object must not be null.
		return addHistory(info.mpeerId, info.mtaskType, info.mfileLocPath,
				info.mfileUrl, info.mhsInfo.fileSource, info.mconnType,
				info.mstatus, info.mfileName, info.mfileSize, info.mCatalog,
				info.merrCode, info.mtimeStamp, info.mCid);
	}

	/**
	 * 添加传输历史
	 * 
	 * @param peerid
	 * @param type
	 * @param locPath
	 * @param fileUrl
	 * @param source
	 * @param connType
	 * @param status
	 * @param filename
	 * @param filesize
	 * @param catalog
	 * @param err
	 * @param timstamp
	 * @param fileCid
	 * @return
	 */
	private boolean addHistory(String peerid, int type, String locPath,
			String fileUrl, int source, int connType, int status,
			String filename, long filesize, String catalog, int err,
			long timstamp, String fileCid) {
		boolean bAdd = false;
		// Only a peer id of non-zero length is recorded; otherwise false is returned without
		// touching the database.
		if (mbInitialize && peerid != null && peerid.length() != 0) {
			UtilAndroid.log("FriendDb", "params:" + locPath + peerid
					+ filename);
			// Loads the friend list first so the counter updates below act on the stored friends
			// rather than on a list that was never loaded.
			getFriendListFromDb();
			bAdd = mFriendDb.insertHistory(peerid, type, locPath, connType,
					status, filename, filesize, fileUrl, source, catalog, err,
					timstamp, fileCid);
			if (bAdd) {
				// The listener receives the latest history row read back from the database, not an
				// object built from these parameters.
				FBTaskInfo info = mFriendDb.queryLastHistory();
				if (null != mHistoryListener && null != info) {
					mHistoryListener.onHistoryChanged(ADD_HISTORY, info, null);
				}

				// 更新好友历史记录
				boolean bHasF = false;
				// Seconds since the epoch in an int, the unit checkFriendAuthorization compares
				// against; it is used only as the auth time of a newly created friend.
				int nowTime = (int) (System.currentTimeMillis() / 1000);
				if (mFriendList != null && !mFriendList.isEmpty()) {
					int length = mFriendList.size();
					for (int i = 0; i < length; i++) {
						FriendInfo friend = mFriendList.get(i);
						if (friend.mPeerid.equals(peerid)) {
							bHasF = true;
							// Type 2 counts as a receive and type 1 as a send; any other type
							// updates only mLastTime. The loop has no break, so every entry with
							// this peer id is updated.
							if (type == 2) {
								friend.mReceiveTimes++;
							} else if (type == 1) {
								friend.mSendTimes++;
							}
							friend.mLastTime = System.currentTimeMillis();
						}
					}
				}
				// 如果这是一份传给非迅雷好友的传输历史，那么就把这个传去和传来的人全当成迅雷好友来处理；
				if (!bHasF) {
					if (mFriendList == null) {
						mFriendList = new ArrayList<FriendInfo>();
					}
					FriendInfo friend = new FriendInfo();
					friend.mPeerid = peerid;
					friend.mId = 1;
					friend.mNickName = DEFAULT_NICKNAME;
					// Using the current time as the auth time means checkFriendAuthorization
					// reports this peer as authorized for the next five minutes.
					friend.mAuthTime = nowTime;
					friend.mProductId = 0;
					if (type == 2) {
						friend.mReceiveTimes = 1;
						friend.mSendTimes = 0;
					} else if (type == 1) {
						friend.mSendTimes = 1;
						friend.mReceiveTimes = 0;
					} else {
						friend.mSendTimes = 0;
						friend.mReceiveTimes = 0;
					}
					friend.mLastTime = System.currentTimeMillis();
					// Marked as status 2 directly, without checking the host list as addFriend
					// does.
					friend.mStatus = 2;
					mFriendList.add(friend);
					// Written straight to the database: saveFriend would find the friend already in
					// mFriendList and skip the insert, so the friend count would never include it.
					mFriendDb.insertFriend(friend.mPeerid, friend.mNickName, friend.mProductId);
				}
			}
		}

		return bAdd;
	}

	/**
	 * 从数据库获取好友列表
	 */
	private void getFriendListFromDb() {
		// Loads from the database only once per initialization, because mbGetFriendList is only
		// cleared by finalizeManager. Later calls keep working on the in-memory list.
		if (false == mbInitialize || mbGetFriendList) {
			return;
		}
		if (null != mFriendList && !mFriendList.isEmpty()) {
			// Clears the old list object before it is replaced.
			mFriendList.clear();
		}
		// Whatever queryFriend returns replaces the list, null included; the flag is set either
		// way, so a null result is not retried until finalizeManager.
		mFriendList = mFriendDb.queryFriend();
		mbGetFriendList = true;
	}

	/**
	 * 获取FriendManager 实例
	 * 
	 * @return
	 */
	public static FriendManager getInstance() {
		// Double-checked creation: the outer test skips the lock once the instance exists, and the
		// inner test stops two threads that both saw null from each creating an instance.
		if (mInstance == null) {
			synchronized (mInstanceLock) {
				if (mInstance == null) {
					mInstance = new FriendManager();
				}
			}
		}
		return mInstance;
	}

	/**
	 * 更新好友昵称或者PId
	 * 
	 * @param peerid
	 * @param nickname
	 * @param productId
	 * @return
	 */
	private boolean updateFriend(String peerid, String nickname, int productId) {
		boolean bUpdate = false;
		// Changes only a friend already in the in-memory list, stopping at the first match, and
		// writes the database row only when such an entry was found. A null nickname makes it do
		// nothing, unlike addFriend, which substitutes DEFAULT_NICKNAME.
		if (mbInitialize && peerid != null && nickname != null) {
			for (int i = 0; i < mFriendList.size(); i++) {
				FriendInfo friend = mFriendList.get(i);
				if (friend.mPeerid.equals(peerid)) {
					friend.mNickName = nickname;
					friend.mProductId = productId;
					bUpdate = true;
					break;
				}
			}

			if (bUpdate) {
				mFriendDb.updateFriend(peerid, nickname, productId);
			}
		}
		return bUpdate;
	}

	/**
	 * 更新传输历史
	 * 
	 * @param dbid
	 * @param status
	 * @param error
	 * @return
	 */
	private boolean updateHistory(int dbid, int status, int error) {
		// Writes only the status and error code of row dbid; the friend's send and receive
		// counters change only when rows are added or deleted.
		boolean bUpdate = false;
		if (mbInitialize) {
			bUpdate = mFriendDb.updateHistory(dbid, status, error);
			if (bUpdate) {
				FBTaskInfo info = mFriendDb.queryHistory(dbid);
				if (null != mHistoryListener && null != info) {
					mHistoryListener.onHistoryChanged(UPDATE_HISTORY, info,
							null);
				}
			}
		}
		return bUpdate;
	}

	/**
	 * 蓝牙口地址与Peerid一一对应
	 * 
	 * @param peerId
	 * @param macAddress
	 * @return
	 */
	public boolean addBtMap(String peerId, String macAddress) {
		// Returns false without calling the database when uninitialized or when either argument is
		// null; otherwise it returns the result of insertBtMap.
		return (mbInitialize && peerId != null && macAddress != null) ? mFriendDb
				.insertBtMap(peerId, macAddress) : false;
	}

	/**
	 * 认证时间在五分钟以内视为已认证
	 * 
	 * @param peerid
	 * @return
	 */
	@Deprecated
	public boolean checkFriendAuthorization(String peerid) {
		boolean bAuth = false;
		if (false == mbInitialize || null == peerid) {
			return bAuth;
		}
		getFriendListFromDb();

		if (null != mFriendList) {
			for (int i = 0; i < mFriendList.size(); i++) {
				FriendInfo friend = mFriendList.get(i);

				if (friend.mPeerid.equals(peerid)) {
					int nowTime = (int) (System.currentTimeMillis() / 1000);
					int oldTime = friend.mAuthTime;
					// Authorized means a non-zero auth time less than 300 seconds old: with
					// mAuthTime 1000, a now of 1299 passes and a now of 1300 fails. Zero counts as
					// never authorized.
					if ((oldTime + 5 * 60 > nowTime) && oldTime != 0) {
						bAuth = true;
					}
					break;
				}
			}
		}
		return bAuth;
	}

	/**
	 * 检查好友是否存在
	 * 
	 * @param peerid
	 * @return
	 */
	public boolean checkIsFriendExists(String peerid) {
		boolean bExists = false;
		// Reads only the in-memory list and never loads it from the database, so it can return
		// false for a stored friend if nothing has loaded the list yet.
		if (false == mbInitialize || null == mFriendList || null == peerid) {
			return bExists;
		}

		for (int i = 0; i < mFriendList.size(); i++) {
			FriendInfo friend = mFriendList.get(i);
			if (friend.mPeerid.equals(peerid)) {
				bExists = true;
				break;
			}
		}
		return bExists;
	}

	/**
	 * 删除所有的好友资料
	 * 
	 * @return
	 */
	public boolean deleteAllFriends() {
		if (false == mbInitialize) {
			return false;
		}
		// Removes all history as well as all friends, and returns true whenever initialized,
		// whatever the database calls return.
		if (null != mFriendList && !mFriendList.isEmpty()) {
			mFriendList.clear();
		}
		mFriendDb.deleteAllFriends();
		mFriendDb.deleteAllHistory();
		return true;
	}

	/**
	 * 删除所有历史记录
	 * 
	 * @return
	 */
	public boolean deleteAllHistories() {
		boolean bDelete = false;
		if (mbInitialize) {
			// Counters are zeroed in memory before the database delete, and they stay zeroed even
			// if deleteAllHistory returns false.
			if (null != mFriendList && !mFriendList.isEmpty()) {
				FriendInfo friend = null;
				int length = mFriendList.size();
				for (int i = 0; i < length; i++) {
					friend = mFriendList.get(i);
					friend.mReceiveTimes = 0;
					friend.mSendTimes = 0;
				}
			}
			bDelete = mFriendDb.deleteAllHistory();
		}

		return bDelete;
	}

	/**
	 * 删除好友
	 * 
	 * @param peerid
	 * @return
	 */
	public boolean deleteFriend(String peerid) {
		boolean bDel = false;

		if (false == mbInitialize || null == mFriendList || null == peerid) {
			return bDel;
		}

		// Only the in-memory list is searched. On a match, the friend row and all of that peer's
		// history rows are deleted, and the break right after remove keeps the shifted indexes
		// from being read.
		for (int i = 0; i < mFriendList.size(); i++) {
			FriendInfo friend = mFriendList.get(i);
			if (friend.mPeerid.equals(peerid)) {
				mFriendList.remove(i);
				mFriendDb.deleteFriend(peerid);
				mFriendDb.deleteHistoryByPeerId(peerid);
				bDel = true;
				break;
			}
		}
		return bDel;
	}

	/**
	 * 删除某时间戳以前的历史记录
	 * 
	 * @param time
	 * @return
	 */
	@Deprecated
	public boolean deleteHistory(long time) {
		// Goes straight to the database; in-memory send and receive counters are not adjusted for
		// the removed rows.
		return mbInitialize ? mFriendDb.deleteHistoryByTime(time) : false;
	}

	/**
	 * 删除历史记录
	 * 
	 * @param info
	 * @return
	 */
	public boolean deleteHistory(FBTaskInfo info) {
		boolean bDelete = false;
		// An mdbId of -1 means the task has no stored row, so nothing is deleted and false is
		// returned.
		if (info.mdbId != -1 && mbInitialize) {
			String peerId = info.mpeerId;
			bDelete = mFriendDb.deleteHistory(info.mdbId);
			if (bDelete && peerId != null && null != mFriendList
					&& !mFriendList.isEmpty()) {
				int length = mFriendList.size();
				for (int i = 0; i < length; i++) {
					FriendInfo f = mFriendList.get(i);
					if (f.mPeerid.equals(peerId)) {
						// Decrements the counter that matches the task type, never below zero: 1
						// becomes 0 and 0 stays 0. The loop has no break, so every entry with this
						// peer id is adjusted.
						if (info.mtaskType == 2) {
							f.mReceiveTimes = f.mReceiveTimes == 0 ? 0
									: f.mReceiveTimes - 1;
						} else if (info.mtaskType == 1) {
							f.mSendTimes = f.mSendTimes == 0 ? 0
									: f.mSendTimes - 1;
						}

					}
				}
			}
		}

		return bDelete;
	}

	/**
	 * 反初始化
	 */
	public void finalizeManager() {
		// Closes the database and resets both flags, so a later initManager opens a new FriendDb
		// and the next list access reloads from it; the registered listener is kept.
		if (mbInitialize) {
			mFriendDb.close();
			mbInitialize = false;
			mbGetFriendList = false;
			if (null != mFriendList && !mFriendList.isEmpty()) {
				mFriendList.clear();
			}

			if (null != mHistoryList && !mHistoryList.isEmpty()) {
				mHistoryList.clear();
			}
		}
	}

	/**
	 * 获取某一位置的好友信息
	 * 
	 * @param position
	 * @return
	 */
	@Deprecated
	public FriendInfo getFriendByPosition(int position) {
		if (!mbInitialize) {
			return null;
		}
		// Positions index the in-memory list directly and it is not loaded here; an out-of-range
		// position or an unloaded list gives null.
		if (null == mFriendList || position < 0
				|| position >= mFriendList.size()) {
			return null;
		}
		return mFriendList.get(position);
	}

	/**
	 * 从数据库获取好友数量
	 * 
	 * @return
	 */
	public int getFriendCount() {
		// Counts rows in the database rather than entries in the in-memory list.
		return mbInitialize ? mFriendDb.queryFriendCount() : 0;
	}

	/**
	 * 获取好友列表
	 * 
	 * @param start
	 * @param count
	 * @return
	 */
	public List<FriendInfo> getFriendList(int start, int count) {
		List<FriendInfo> list = null;
		if (!mbInitialize) {
			return list;
		}
		getFriendListFromDb();
		if (null == mFriendList || mFriendList.isEmpty()
				|| start >= mFriendList.size()) {
			return list;
		}

		int len = mFriendList.size();
		// countIdx is start + count capped at the list size: with 10 friends, start 8 and count 5
		// gives subList(8, 10), two entries.
		int countIdx = len > (start + count) ? (start + count) : len;
		try {
			// The returned list is a copy of a subList of mFriendList, so later add, remove or
			// clear on mFriendList does not affect it. A negative start or count makes subList
			// throw; that is swallowed and null is returned.
			list = new ArrayList<FriendInfo>(mFriendList.subList(start, countIdx));
		} catch (Exception e) {

		}

		// 匹配在线列表，标识Friend在线状态
		List<HostInfo> hosts = HostManager.getInstance().getHostList();// 获取主机列表
		// When no hosts are known, the copied entries keep whatever status they already had.
		if (list != null && !list.isEmpty() && hosts != null && !hosts.isEmpty()) {
			for (int j = 0; j < list.size(); j++) {
				// The copy holds the same FriendInfo objects as the cache, so setting mStatus here
				// also changes the cached entries.
				FriendInfo fi = list.get(j);
				boolean bOnline = false;
				for (int i = 0; i < hosts.size(); i++) {
					HostInfo host = hosts.get(i);
					if (host != null && host.getPeerId() != null && fi.mPeerid.equals(host.getPeerId())) {
						bOnline = true;
						fi.mStatus = 2;
						break;
					}

				}
				if (!bOnline) {
					fi.mStatus = 3;
				}
			}

		}

		return list;
	}

	/**
	 * 从数据库获取历史数量
	 * 
	 * @return
	 */
	public int getHistoryCount() {
		return mbInitialize ? mFriendDb.queryHistoryCount() : 0;
	}

	/**
	 * 从数据库获取某好友的历史记录条数
	 * 
	 * @param peerid
	 * @return
	 */
	public int getHistoryCount(String peerid) {
		// Counts the database rows for one peer; a null peer gives 0.
		return (mbInitialize && peerid != null) ? mFriendDb
				.queryHistoryCount(peerid) : 0;
	}

	/**
	 * 获取历史记录
	 * 
	 * @param start
	 * @param count
	 * @return
	 */
	public ArrayList<FBTaskInfo> getHistoryList(int start, int count) {
		if (!mbInitialize) {
			return null;
		}
		if (mHistoryList != null && !mHistoryList.isEmpty()) {
			// Callers receive a copy, so clearing the internal list here leaves a previously
			// returned result intact.
			mHistoryList.clear();
		}
		// Every call queries the database again; the rows are not reused between calls.
		mHistoryList = mFriendDb.queryHistory(start, count);
		return mHistoryList == null ? null : new ArrayList<FBTaskInfo>(mHistoryList);
	}

	/**
	 * 获取历史记录
	 * 
	 * @param peerid
	 * @param start
	 * @param count
	 * @return
	 */
	public ArrayList<FBTaskInfo> getHistoryList(String peerid, int start,
			int count) {
		if (!mbInitialize || peerid == null) {
			return null;
		}
		if (mHistoryList != null && !mHistoryList.isEmpty()) {
			mHistoryList.clear();
		}
		mHistoryList = mFriendDb.queryHistoryByPeerid(peerid, start, count);
		return mHistoryList == null ? null : new ArrayList<FBTaskInfo>(mHistoryList);
	}

	/**
	 * 根据好友PeerId获取昵称
	 * 
	 * @param peerId
	 * @return
	 */
	public String getNickNameByPeerid(String peerId) {
		String nickname = null;
		if (!mbInitialize || peerId == null) {
			return nickname;
		}

		getFriendListFromDb();

		if (null == mFriendList || mFriendList.isEmpty()) {
			return nickname;
		}

		for (int idx = 0; idx < mFriendList.size(); idx++) {
			FriendInfo friend = mFriendList.get(idx);
			// The loop has no break, so if several entries share the peer id, the last one's
			// nickname wins; null means no match.
			nickname = friend.mPeerid.equals(peerId) ? friend.mNickName
					: nickname;
		}
		return nickname;
	}

	/**
	 * 根据蓝牙地址，获取Peerid
	 * 
	 * @param macAddress
	 * @return
	 */
	public String getPeeridByMacAddress(String macAddress) {
		return (mbInitialize && macAddress != null) ? mFriendDb
				.queryPeeridByMacAddress(macAddress) : null;
	}

	/**
	 * 获取产品ID
	 * 
	 * @param peerId
	 * @return
	 */
	public int getProductIdByPeerid(String peerId) {
		int productId = 0;
		if (!mbInitialize || peerId == null) {
			return productId;
		}

		getFriendListFromDb();

		if (null == mFriendList || mFriendList.isEmpty()) {
			return productId;
		}

		for (int idx = 0; idx < mFriendList.size(); idx++) {
			FriendInfo info = mFriendList.get(idx);
			// As with the nickname lookup, the last matching entry wins, and 0 is returned when no
			// entry matches.
			productId = info.mPeerid.equals(peerId) ? info.mProductId
					: productId;
		}
		return productId;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void initManager(Context context) {
		// A second call while initialized does nothing, so the Context from the first call is
		// kept; initFriendAuthTime runs once per initialization.
		if (!mbInitialize) {
			mbInitialize = true;
			mFriendDb = new FriendDb(context);
			mFriendDb.initFriendAuthTime();
		}
	}

	/**
	 * 是否已初始化
	 * 
	 * @return
	 */
	public boolean isInitializeManager() {
		return mbInitialize;
	}

	/**
	 * 注册监听器
	 * 
	 * @param listener
	 */
	public void regiseterHistoryChangedListener(OnHistoryChangeListener listener) {
		mHistoryListener = listener;
	}

	/**
	 * 新建好友
	 * 
	 * 对于已存在的好友，更新其昵称与产品Id;
	 * 
	 * @param peerId
	 * @param nickName
	 * @param productId
	 * @return
	 */
	public boolean saveFriend(String peerId, String nickName, int productId) {
		boolean bUpdate = false;
		if (!mbInitialize || peerId == null) {
			return bUpdate;
		}
		getFriendListFromDb();
		// Existence is checked in the database, while the add or update that follows works on the
		// in-memory list. The method returns true whenever it is initialized and peerId is
		// non-null, whether or not anything changed.
		boolean bExist = mFriendDb.checkFriendPeerid(peerId);
		if (bExist) {
			updateFriend(peerId, nickName, productId);
		} else {
			addFriend(peerId, nickName, productId);
		}
		bUpdate = true;
		return bUpdate;
	}

	/**
	 * 微博传送中，好友不存在时添加；已存在且昵称为"unknown_name"时更新
	 * 
	 * @param peerId
	 * @param nickName
	 * @param productId
	 * @return
	 */
	public boolean saveFriendForWBTransit(String peerId, String nickName,
			int productId) {
		boolean bUpdate = false;
		if (!mbInitialize || peerId == null) {
			return bUpdate;
		}
		getFriendListFromDb();
		// The old nickname comes from the in-memory list; only a friend still named
		// DEFAULT_NICKNAME gets the new nickname and product id, so a nickname set earlier is
		// kept.
		String oldNickname = getNickNameByPeerid(peerId);
		boolean bExist = mFriendDb.checkFriendPeerid(peerId);
		if (!bExist) {
			addFriend(peerId, nickName, productId);
		} else {
			if (oldNickname != null && oldNickname.equals(DEFAULT_NICKNAME)) {
				updateFriend(peerId, nickName, productId);
			}
		}

		bUpdate = true;
		return bUpdate;
	}

	/**
	 * 新建或更新历史记录
	 * 
	 * @param info
	 * @return
	 */
	public boolean saveHistory(FBTaskInfo info) {
		if (!mbInitialize) {
			return false;
		}
		// A task with a real dbId whose row still exists is updated; otherwise, including dbId -1
		// or a row that was deleted, a new history row is inserted.
		if (info.mdbId != -1 && mFriendDb.checkHistoryIsExist(info.mdbId)) {
			updateHistory(info.mdbId, info.mstatus, info.merrCode);
		} else {
			addHistory(info);
		}
		return true;
	}

	/**
	 * 取消注册监听器
	 */
	public void unregisterHistoryChangedListener() {
		mHistoryListener = null;
	}

	/**
	 * 更新好友认证时间
	 * 
	 * @param peerid
	 * @return
	 */
	@Deprecated
	public boolean updateFriendAuthTime(String peerid) {
		boolean bAdd = false;
		if (false == mbInitialize || peerid == null) {
			return bAdd;
		}
		int nowTime = (int) (System.currentTimeMillis() / 1000);
		// Works on the in-memory list without calling getFriendListFromDb; a peer not in that list
		// is appended and inserted with the current time.
		if (null != mFriendList && !mFriendList.isEmpty()) {
			for (int i = 0; i < mFriendList.size(); i++) {
				FriendInfo friend = mFriendList.get(i);
				if (friend.mPeerid.equals(peerid)) {
					bAdd = true;
					friend.mAuthTime = nowTime;
					// The product id is reset to 0 only in memory; the auth time is the only value
					// written to the database.
					friend.mProductId = 0;
					mFriendDb.updateFriendAuthTime(peerid, nowTime);
					break;
				}
			}
			if (!bAdd) {
				// 列表中没有该好友则新添加一条好友记录
				int id = mFriendList.size();
				FriendInfo info = new FriendInfo();
				info.mPeerid = peerid;
				info.mId = id;
				info.mNickName = DEFAULT_NICKNAME;
				info.mProductId = 0;
				info.mProductId = 0;
				info.mAuthTime = nowTime;
				info.mSendTimes = 0;
				info.mReceiveTimes = 0;
				info.mStatus = 2;
				info.mLastTime = System.currentTimeMillis();
				mFriendList.add(info);
				// This insertFriend call is given the auth time and 0 as its int arguments, unlike
				// addFriend, which passes a nickname and product id.
				mFriendDb.insertFriend(peerid, nowTime, 0);
				bAdd = true;
			}
		} else {
			// mFriendList空的时候，添加该好友
			if (mFriendList == null) {
				mFriendList = new ArrayList<FriendInfo>();
			}
			int id = mFriendList.size();
			FriendInfo info = new FriendInfo();
			info.mPeerid = peerid;
			info.mId = id;
			info.mNickName = DEFAULT_NICKNAME;
			info.mAuthTime = nowTime;
			info.mSendTimes = 0;
			info.mProductId = 0;
			info.mReceiveTimes = 0;
			info.mLastTime = System.currentTimeMillis();
			info.mStatus = 2;
			mFriendList.add(info);
			mFriendDb.insertFriend(peerid, nowTime, 0);
			bAdd = true;
		}

		return bAdd;
	}

	/**
	 * No method in this class calls or stores a listener of this type.
	 */
	public interface OnFriendAuthCompleteListener {
		public void onAuthCompleted(String peerId, boolean bSuccess, Object obj);
	}

	/**
	 * In the calls made here, type is ADD_HISTORY or UPDATE_HISTORY, obj is always null, and info
	 * is the row read back from the database.
	 */
	public interface OnHistoryChangeListener {
		public void onHistoryChanged(int type, FBTaskInfo info, Object obj);
	}

}
