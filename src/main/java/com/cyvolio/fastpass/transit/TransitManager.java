/*
 * Runs the client side of a file transfer through a pair server and a data server. startTransit
 * saves the caller's handler and asks for a location; the location callback builds a match
 * request, and pair opens a non-blocking channel to the pair server, registers it with
 * PairSelector under a new session id, starts the pair listener and sends the request. Listener
 * threads report back through mHandler, which passes device lists and match results on to the
 * caller's handler and records the sender device id, upload url and file ids. createUploadTask and
 * downloadFile add tasks to two indexes, one by session id and one by peer id, and postFile
 * connects the session to its data server.
 */
package com.cyvolio.fastpass.transit;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.fastpass.FastBoatApplication;
import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.transit.sender.TransitRecverTask;
import com.cyvolio.fastpass.utils.LocationHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.Configs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransitManager {
	private static final String				TAG	= "TransitManager";
	
	/**
	 * Address of the pair server used by pair(); the data server address is supplied by the caller
	 * of postFile.
	 */
	public static final String TRANSITSERVER_HOST = "203.0.113.10";
	public static final int TRANSITSERVER_PORT = 12300;
	public static final int ABILITY_SENDER = 1;
	public static final int ABILITY_RECVER = 16;
	/**
	 * 17 equals ABILITY_SENDER | ABILITY_RECVER (1 | 16), so the ability values combine as bit
	 * flags.
	 */
	public static final int ABILITY_BOTH = 17;
	
	/* 连接类型定义 */
	public static final String SVR_TYPE_PAIR = "pair-server";	// 配对连接
	public static final String SVR_TYPE_DATA = "data-server";//数据连接
	
	/* 消息码定义 */
	public static final int ACTION_PUSH_DEV_LIST = 5000;			// 推送可用设备消息
	public static final int ACTION_MATCH_RESPONSE_DEV = 5001;		// 接受者返回选择设备响应
	public static final int ACTION_FIND_HOST = 5002;				// 发送者找到接收者消息
	public static final int ACTION_MATCH_SUCC_SENDER = 5003;		// 发送者匹配成功消息，并开始传送
	public static final int ACTION_MATCH_SUCC_RECEIVER = 5004;		// 接受者匹配成功消息，并开始接受
	public static final int ACTION_UPDATE_SENDER_DEVICE_ID = 5005;	// 更新发送者设备ID
	public static final int ACTION_RETURN_FILE_ID	= 5006;
	
	/** 处理一些Transit任务及 状态变更 */
	public Handler				mHandler							= new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case ACTION_PUSH_DEV_LIST:
			case ACTION_MATCH_RESPONSE_DEV:	
				List<NDevice> remoteDevs = (List<NDevice>) msg.obj;
				
				// Passes the device list on unchanged as ACTION_FIND_HOST; startTransit must
				// already have set mTRHMHandler.
				mTRHMHandler.obtainMessage(ACTION_FIND_HOST, msg.obj).sendToTarget();
				
				break;
			// Task status change: arg1 carries the new status, and only statuses 4, 5 and 6 write
			// the task to history.
			case 200:
				TaskInfo taskInfo = (TaskInfo) msg.obj;
				int status = msg.arg1;
				
				UtilAndroid.log(TAG, "TASK_CHANGE_STATUS taskId=" + taskInfo.mid + " status=" + msg.arg1);
				
				if (4 == status || 5 == status 
						 || 6 == status) {
					/*更新到历史文件列表*/
					taskInfo.saveHistory();
				}
				
				break;
			case ACTION_MATCH_SUCC_SENDER:
				
				//匹配成功 发送者
				mTRHMHandler.obtainMessage(ACTION_MATCH_SUCC_SENDER).sendToTarget();
				
				// The upload url is stored only when the payload is an XMLInfo; otherwise the
				// previous value is kept.
				if (msg.obj instanceof NXMLParser.XMLInfo) {
					NXMLParser.XMLInfo info = (NXMLParser.XMLInfo) msg.obj;
					mUploadUrl = info.uploadUrl;
				}
				
				break;
			case ACTION_MATCH_SUCC_RECEIVER:
				
				//匹配成功 接受者
				mTRHMHandler.obtainMessage(ACTION_MATCH_SUCC_RECEIVER).sendToTarget();
				
				break;
			case ACTION_UPDATE_SENDER_DEVICE_ID:
				
				if (msg.obj instanceof String) {
					String senderDevId = (String) msg.obj;
					mSenderDevicesId = senderDevId;
				}
				
				break;
			case ACTION_RETURN_FILE_ID:
				
				// Server file ids are paired with sc.fileList by position, e.g. ids [a, b] with
				// files [x, y] give a→x and b→y; if the counts differ, no map is built.
				String sessionId = msg.getData().getString("sessionId");
				List<String> fileids = (List<String>) msg.obj;
				
				SessionContext sc = session.get(sessionId);
				
				if (fileids.size() == sc.fileList.size()) {
					sc.senderFileMap = new HashMap<String, File>(); 
					for (int i = 0; i < fileids.size(); i++) {
						String id = fileids.get(i);
						File file = sc.fileList.get(i);
						sc.senderFileMap.put(id, file);
					}
				}
				
				break;
			default:
				break;
			}
		};
	};
	public static final String				COMMON_LOG_TAG						= "TransitLog";
	/**
	 * Static, so it is shared by every use of the class; set by startTransit and used to notify
	 * the caller.
	 */
	private static Handler					mTRHMHandler						= null;
	public static volatile TransitManager	sInstance;
	/**
	 * Start time of the location request, read in the location callback to log how long the fix
	 * took.
	 */
	private long							timeCost;
	/**
	 * Keeps startPairListener from starting a second pair listener thread.
	 */
	public boolean							isStartedListener					= false;
	public NPairSocketListener				mNSocketListenerThread;
	public NDataSocketListener				mNDataListenerThread;

	/** 传送会话列表 */
	public Map<String, SessionContext>		session								= new HashMap<String, SessionContext>();

	/** PID任务字典 */
	private Map<String, List<ATask>>		mPidTaskMap							= new HashMap<String, List<ATask>>();

	/** 会话字典 */
	private Map<String, List<ATask>>		mSessionidTaskMap					= new HashMap<String, List<ATask>>();
	
	private String mSenderDevicesId = null;
	
	private String mUploadUrl = null;

	public static class NDevice {
		public long		id		= -1;
		public String	name	= "";
		public int		ability	= -1;

		public String	sessionId	= null;
		public String	peerId		= null;
	}

	public static class NFile {
		public long		id		= -1;
		public String	name	= "";
		public long		size	= -1;

		public String	url		= null;
	}

	/**
	 * Appends the task to the session's list, creating the list the first time the session is
	 * seen.
	 */
	private void addTaskToSessionMap(ATask tTask, String sessionid){
		List<ATask> tTaskList = mSessionidTaskMap.get(sessionid);
		if (null == tTaskList) {
			tTaskList = new ArrayList<ATask>();
			tTaskList.add(tTask);
			mSessionidTaskMap.put(sessionid, tTaskList);
		} else {
			tTaskList.add(tTask);
		}
	}

	private void addTaskToPidMap(ATask tTask, String pid){
		List<ATask> tTaskList = mPidTaskMap.get(pid);
		if (null == tTaskList) {
			tTaskList = new ArrayList<ATask>();
			tTaskList.add(tTask);
			mPidTaskMap.put(pid, tTaskList);
		} else {
			tTaskList.add(tTask);
		}
	}

	/**
	 * Wraps a Runnable so it runs on an AsyncTask background thread; downloadFile uses it to run
	 * each receive task.
	 */
	protected class RunnerThead extends AsyncTask {
		private Runnable	mRunnable;

		public RunnerThead(Runnable mRunnable){
			this.mRunnable = mRunnable;
		}

		@Override
		protected Object doInBackground(Object... arg0){
			mRunnable.run();
			return null;
		}
	}

	/**
	 * The session id is the current time in milliseconds, as a decimal string.
	 */
	private static synchronized String createSessionId(){
		long timestamp = System.currentTimeMillis();
		return String.valueOf(timestamp);
	}

	/**
	 * Double-checked locking on the volatile field; the lock is the TAG string constant.
	 */
	public static TransitManager getInstance(){
		if (null == sInstance) {
			synchronized (TAG) {
				if (null == sInstance) {
					sInstance = new TransitManager();
				}
			}
		}
		return sInstance;
	}

	private TransitManager(){
	}


	/**
	 * open(address) connects while still blocking, and only then does the channel switch to
	 * non-blocking mode. The session id is attached to the selection key so the pair listener can
	 * find this SessionContext. IOExceptions are only printed.
	 */
	private void pair(final CommandXMLBuilder.MatchPairReqInfo info){
		SocketChannel tSocketChannel;
		SessionContext sessionContext;
		try {
			tSocketChannel = SocketChannel.open(new InetSocketAddress(TRANSITSERVER_HOST, TRANSITSERVER_PORT));
			tSocketChannel.configureBlocking(false);
			sessionContext = new SessionContext();
			sessionContext.pairSc = tSocketChannel;
			sessionContext.status = 1;

			String sessionId = generateSession(sessionContext);

			tSocketChannel.register(PairSelector.getInstance(), SelectionKey.OP_READ
					| SelectionKey.OP_WRITE, sessionId);
			startPairListener();
			// client连接成功后，发送消息
			String xml = CommandXMLBuilder.buildMatchPairReq(info);
			// The header carries the body length in UTF-8 bytes, not characters, so non-ASCII text
			// is counted correctly.
			String header = CommandXMLBuilder.buildRequsetHeader(xml.getBytes("UTF-8").length);
			xml = header + xml;
			CommandXMLBuilder.writePacket(tSocketChannel, xml);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the chosen peer and file list back over the session's pair channel; exceptions are
	 * logged and not rethrown.
	 */
	private void responeDeviceSelect(String sessionId, String peerId, List<File> files) {
		try {
			String xml = CommandXMLBuilder.buildSelectReceiverFileReq(peerId, files);
			String header = CommandXMLBuilder.buildResponseHeader(xml.getBytes("utf-8").length, SVR_TYPE_PAIR);
			xml = header + xml;
			CommandXMLBuilder.writePacket(session.get(sessionId).pairSc, xml);
		} catch (Exception e) {
			UtilAndroid.loge("TransitManager", "++responeDeviceSelect++", e);
		}
	}
	
	private void startDataListener() {
		mNDataListenerThread = new NDataSocketListener(mHandler);
		mNDataListenerThread.start();
	}

	/**
	 * Replies to the device selection, then creates one task per file that exists, indexed by
	 * session and by peer. The tasks are not started here.
	 */
	public void createUploadTask(String sessionId, String devId, List<File> files, String dataServerIp, String peerid) {
		responeDeviceSelect(sessionId, devId, files);
		// Keeps every file passed in, even missing ones, because ACTION_RETURN_FILE_ID matches
		// file ids against this list by position.
		session.get(sessionId).fileList = files;
		for (File path : files) {
			if (!path.exists()) {
				continue;
			}
			TransitTaskInfo tTaskInfo = new TransitTaskInfo(path.getName(), path.length(), peerid, path.getPath());
			
			TransitTask task = new TransitTask(tTaskInfo, mHandler);
			addTaskToSessionMap(task, sessionId);
			addTaskToPidMap(task, peerid);
		}
	}
	
	/**
	 * Each received file gets a task that uses the session's peer id and an empty local path, is
	 * marked RUNNING and then runs on a background thread.
	 */
	public void downloadFile(List<NFile> fileUrls, String sessionId) {
		SessionContext sc = session.get(sessionId);
		for (NFile nf : fileUrls) {
			TransitTaskInfo tTaskInfo = new TransitTaskInfo(nf.name, nf.size, sc.peerid, "");
			ATask task = new TransitRecverTask(tTaskInfo, nf.url, mHandler);
			addTaskToSessionMap(task, sessionId);
			addTaskToPidMap(task, sc.peerid);
			task.updateStatus(TaskInfo.RUNNING, Configs.ERROR_NONE);
			// The cast makes null the whole varargs array instead of a one-element array holding
			// null.
			new RunnerThead(task).execute((Object[]) null);
		}
	}

	public String generateSession(SessionContext sessionContext){
		String sessionId = createSessionId();
		session.put(sessionId, sessionContext);
		return sessionId;
	}

	public SessionContext getSessionContext(String sessionId){
		return session.get(sessionId);
	}
	
	public List<ATask> getSessionTaskList(String sessionId) {
		return mSessionidTaskMap.get(sessionId);
	}

	/**
	 * The result follows HashMap key order, not the order in which tasks were added.
	 */
	public List<TaskInfo> getTaskInfos(){
		List<TaskInfo> tTaskInfos = new ArrayList<TaskInfo>();
		for (String pid : mPidTaskMap.keySet()) {
			for (ATask tTask : mPidTaskMap.get(pid)) {
				tTaskInfos.add(tTask.getTaskInfo());
			}
		}
		return tTaskInfos;
	}

	/**
	 * pid must already have tasks; for an unknown pid get returns null and the for-each throws
	 * NullPointerException.
	 */
	public List<TaskInfo> getTaskInfos(String pid){
		List<TaskInfo> mTaskLists = new ArrayList<TaskInfo>();
		for (ATask tTask : mPidTaskMap.get(pid)) {
			mTaskLists.add(tTask.getTaskInfo());
		}
		return mTaskLists;
	}

	/**
	 * Connects the session to its data server, sets status 5, registers the channel with
	 * DataSelector under the session id and starts a new data listener. Unlike pair, the connect
	 * request is written without a header.
	 */
	public void postFile(String dataServerIp, int port, String peerId, String sessionId){
		SocketChannel tSocketChannel;
		SessionContext sessionContext;
		try {
			tSocketChannel = SocketChannel.open(new InetSocketAddress(dataServerIp, port));
			tSocketChannel.configureBlocking(false);
			sessionContext = session.get(sessionId);
			sessionContext.dataSc = tSocketChannel;
			sessionContext.status = 5;
			
			tSocketChannel.register(DataSelector.getInstance(), SelectionKey.OP_READ
					| SelectionKey.OP_WRITE, sessionId);
			
			startDataListener();
			
			// client连接成功后，连接server
			String xml = CommandXMLBuilder.buildConnectDataSeverReq(peerId);
			CommandXMLBuilder.writePacket(tSocketChannel, xml);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * HashMap.remove does not fail on an unknown id, so this returns true there too; the session's
	 * tasks stay in both task maps.
	 */
	public boolean removeSession(String sessionId){
		try {
			session.remove(sessionId);
			return true;
		} catch (Exception e) {
			UtilAndroid.log(TAG, e.getMessage());
			e.printStackTrace();
			return false;
		}

	}

	public void startPairListener(){
		if (!isStartedListener) {
			isStartedListener = true;
			mNSocketListenerThread = new NPairSocketListener(mHandler);
			mNSocketListenerThread.start();
		}
	}

	/**
	 * Returns before pairing: pair runs only once the location callback delivers a fix.
	 */
	public void startTransit(final int ability, final String devName, final String peerid, final String clientVer, final String devModel,
			Handler mHandler){
		TransitManager.mTRHMHandler = mHandler;
		final LocationHelper mLocationParser = new LocationHelper();
		mLocationParser.requestLocation(FastBoatApplication.getContext(),
				LocationHelper.XLProvider.AUTO_DETECT,
				new LocationHelper.ILocationProcesser() {
					@Override
					public void process(Location location){
						UtilAndroid.log(COMMON_LOG_TAG,
								"get location cost(ms):" + (System.currentTimeMillis() - timeCost));
						CommandXMLBuilder.MatchPairReqInfo info = new CommandXMLBuilder.MatchPairReqInfo();
						info.devName = devName;
						info.lng = location.getLongitude();
						info.lat = location.getLatitude();
						info.acc = location.getAccuracy();
						info.peerId = peerid;
						info.clientVer = clientVer;
						info.devModel = devModel;
						info.ability = ability;
						info.devId = 0;

						// Location updates stop after the first fix, so each call to startTransit
						// leads to only one pair request.
						mLocationParser.stopQequest();
						UtilAndroid.log(COMMON_LOG_TAG, "【TRM】 【process】: (lng)" + info.lng + " / (lat)" + info.lat);

						TransitManager.this.pair(info);
					}
				});
		timeCost = System.currentTimeMillis();
	}

	public void stopDataListener() {
		if (null != mNDataListenerThread) {
			mNDataListenerThread.quit();
			mNDataListenerThread = null;
		}
	}
	
	/**
	 * Clearing the flag lets startPairListener create a new listener thread later.
	 */
	public void stopPairListener() {
		if (isStartedListener) {
			isStartedListener = false;
			mNSocketListenerThread.quit();
		}
	}
}
