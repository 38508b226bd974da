/*
 * Accepts file-send requests that arrive over HTTP (OnCmdHandle) or Bluetooth (OnBtCmdHandle),
 * asks the user to grant them, and turns each granted request into a batch of FBServerTask objects
 * keyed by one HandshakeInfo. HTTP grants run one at a time on a HandlerThread: a GrantTask blocks
 * in OnUIConfirm on muiLock until UIConfirm from the confirm screen, or the periodic check in
 * mTaskStateChangeHandler, wakes it, and then answers through the NHttpResponseTrigger. Batches
 * with source type 0 wait in mWaitTaskTable until an upload (OnEntityRequest or OnBtEntityRequest)
 * matches peer, URL and remaining size, which moves that task into mTaskTable. Batches with any
 * other source type go to ClientTaskManager. Task state messages then drop finished tasks and are
 * forwarded to the registered UI handler.
 */
package com.cyvolio.fastpass.task.server;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Xml;

import com.cyvolio.fastpass.ComfirmActivity;
import com.cyvolio.fastpass.fb.bt.BTRequest;
import com.cyvolio.fastpass.fb.bt.BTResponse;
import com.cyvolio.fastpass.fb.bt.IFBBtTaskHandler;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.fb.server.IFBHttpTaskHandler;
import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.FBTaskInfo.HandshakeInfo;
import com.cyvolio.fastpass.task.client.ClientTaskManager;
import com.cyvolio.fastpass.task.server.FilesReqInfo.FileInfo;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.task.TaskInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.nio.protocol.NHttpResponseTrigger;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlSerializer;

public class SeverTaskManager implements IFBHttpTaskHandler,IFBBtTaskHandler{
	private final static String TAG = "Conn_SeverTaskManager";
	/**
	 * Lazily created singleton; volatile so the double-checked creation in getInstance publishes a
	 * fully built object.
	 */
	private static volatile SeverTaskManager  sInstance;
	private Handler mUITaskChangeHandler;//UI界面的回调handler
	/**
	 * What-code of the periodic check posted to mTaskStateChangeHandler every 30 s while grants
	 * are queued or a confirm dialog is waiting.
	 */
	final int TASK_MSG_ID_PORID_CHECK = 2200;
	/**
	 * What-code used to carry a GrantTask Runnable to mgrantHandler.
	 */
	final int GRANT_MSG_ID_NEW_GRANT_TASK = 0;
	//正在排队的任务列表
	private Map<HandshakeInfo, List<FBServerTask>> mWaitTaskTable;
	//正在进行的任务列表
	protected Map<HandshakeInfo, List<FBServerTask>> mTaskTable;
	/**
	 * Created on the first HTTP send request; its single thread runs GrantTasks one after another,
	 * so at most one of them blocks in OnUIConfirm at a time.
	 */
	private Handler mgrantHandler;
	private HandlerThread mgrantThread;
	private Context mcontext;
	/**
	 * Monitor that OnUIConfirm waits on; muiLockTs holds the start of that wait and is 0 when no
	 * wait is in progress, which the periodic check relies on.
	 */
	private Object muiLock;
	private long muiLockTs;
	/**
	 * mpeerid and mcount record the request shown on screen so UIConfirm can log a mismatch;
	 * mconfirm carries the user's answer back to the waiter.
	 */
	private String mpeerid;
	private int mcount;
	private boolean mconfirm;
	/**
	 * mconfirmId is the id of the request being shown, mconfirmIdQueue the last id handed to a
	 * GrantTask; they differ while later requests are still queued.
	 */
	private int mconfirmId;
	private int mconfirmIdQueue;
	/**
	 * Only used to number the names of command worker threads.
	 */
	private int mtCount;
	public static SeverTaskManager getInstance() {
		if(sInstance == null){
			// Locks on the TAG string constant; the second null check stops two threads that both
			// passed the first check from creating two instances.
			synchronized (TAG) {
				if(sInstance == null){
					sInstance = new SeverTaskManager();
				}			
			}
		}
		return sInstance;
	}
	
	/**
	 * Hashtable makes single get and put calls synchronized; the per-batch lists inside are locked
	 * separately where they are changed or read.
	 */
	private SeverTaskManager() {
		mWaitTaskTable = new Hashtable<HandshakeInfo, List<FBServerTask>>();
		mTaskTable = new Hashtable<HandshakeInfo, List<FBServerTask>>();
		mcontext = null;
		muiLock = new Object();
		muiLockTs = 0;
		mconfirmId = 0;
		mconfirmIdQueue = 0;
		mtCount = 0;
	}
	
	public void setContext(Context context) {
		this.mcontext = context;
	}
	
	/**
	 * Without a context no dialog can be started, so every request is refused until setContext has
	 * been called; the Bluetooth path passes confirmId 0.
	 */
	public boolean checkGrant(HostInfo host,FilesReqInfo fileReq,int confirmId){
		boolean grant = false;
		String peerid = host.getPeerId();
		if(mcontext != null){
			grant = OnUIConfirm(peerid, fileReq.mFileList.size(),confirmId);
		}
		return grant;
	}
	
	/**
	 * 弹出确认界面，并阻塞等待用户的确认结果
	 */
	public boolean OnUIConfirm(String peerid, int count, int confirmId){
		UtilAndroid.log(TAG, "! OnUIConfirm deviceInfo=" + peerid);
		// The whole exchange holds muiLock; wait() releases it, which lets UIConfirm and the
		// periodic check enter and notify.
		synchronized (muiLock) {
			mpeerid = peerid;
			mcount = count;
			mconfirm = false;
			mconfirmId = confirmId;
			// A nonzero timestamp lets the periodic check wake this wait once it is older than 31
			// s; mconfirm is still false then, so a timed-out dialog counts as a refusal.
			muiLockTs = System.currentTimeMillis();
			Intent intent = new Intent(mcontext, ComfirmActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("PEERID", peerid);
			bundle.putInt("COUNT", count);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			mcontext.startActivity(intent);
			try {
				// Returns on the first notify or interrupt; the result is whatever mconfirm holds
				// at that moment.
				muiLock.wait();
				UtilAndroid.loge(TAG, "!OnUIConfirm mconfirm=" + mconfirm);
			} catch (InterruptedException e) {
				UtilAndroid.loge(TAG, "!OnUIConfirm InterruptedException" + e.getMessage());
			}
			// Back to 0 so the periodic check stops treating a dialog as open.
			muiLockTs = 0;
			return mconfirm;
		}
	}
	
	/**
	 * 确认界面返回用户的选择，唤醒等待中的OnUIConfirm
	 * @return 是否还有排队等待确认的请求
	 */
	public boolean UIConfirm(String peerid, int count, boolean confirm){
		UtilAndroid.log(TAG, "! UIConfirm result=" + confirm);
		// A mismatch is only logged; the answer is still handed to the waiter.
		if(!peerid.equals(mpeerid) || mcount != count){
			UtilAndroid.loge(TAG, "! deviceInfo not match");
		}
		// Read before waking the waiter; e.g. shown id 2 and last queued id 3 gives true, telling
		// the confirm screen another request follows.
		boolean hasMore = mconfirmId != mconfirmIdQueue;
		synchronized (muiLock) {
			mconfirm = confirm;
			// Wakes the one OnUIConfirm that may be waiting; its return value is mconfirm as set
			// here.
			muiLock.notify();
		}
		UtilAndroid.log(TAG, "! UIConfirm finish");
		return hasMore;
	}
	
	/**
	 * The response is not submitted here; the queued GrantTask fills it and calls
	 * trigger.submitResponse later.
	 */
	private void handleSendFileReq(HttpResponse response, 
			NHttpResponseTrigger trigger, HostInfo host, FilesReqInfo fileReq){
		UtilAndroid.log(TAG, "handleSendFileReq");
		Runnable task = new GrantTask(response, trigger, host, fileReq);
		sentRunnableToWorker(task);
	}
	
	/**
	 * Runs on the caller's thread and blocks there while the dialog is open; a null host or a path
	 * outside the base directory skips the dialog through short-circuit evaluation and is rejected
	 * with ERROR_REJECT as the text body.
	 */
	private void handleSendFileReq(BTResponse response, HostInfo host, FilesReqInfo fileReq){
		boolean grant = host != null && isFileReqInsideDir(fileReq) && checkGrant(host, fileReq, 0);
		if(grant){
			createServerTask(host, fileReq, 2);
			response.setStatus("OK");
			response.setStatusCode(HttpStatus.SC_OK);
			response.setContentType("text/html");
		}else{
			response.setStatus("Bad Request");
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			response.setContentType("text/html");
			String body = String.valueOf(Configs.ERROR_REJECT);
			response.setContentLength(body.length());
			response.setContentBody(body);
		}
	}
	
	/**
	 * The cookie is set on every reply; the XML body, built with the fixed result code 2001, is
	 * added only when HostManager knows the host, otherwise the reply is 200 with no entity.
	 */
	private void handleServerInfoReq(HttpResponse response,HostInfo host){
		UtilAndroid.log(TAG, "handleServerInfoReq");
		ServerInfo severInfo = ServerInfo.getInstance();
		String cookie = severInfo.getCookiesString();
		response.setStatusCode(HttpStatus.SC_OK);
		response.setHeader("Set-Cookie", cookie);
		if(HostManager.getInstance().getHostInfoByHostInfo(host) != null){
			//是授权用户
			int nRet = 2001;
			String body = severInfo.toXML(nRet);
			buidResponse(response, HttpStatus.SC_OK, body);
		}
	}
	
	/**
	 * Linear search using FBTaskInfo.equals, returning the first match or null for a null list;
	 * taskinfo must not be null because it is logged.
	 */
	private FBServerTask findTaskInList(List<FBServerTask> list, FBTaskInfo taskinfo){
		FBServerTask fBServerTask = null;
		if(list != null){
			for(FBServerTask sTask : list){
				FBTaskInfo info = (FBTaskInfo)sTask.getTaskInfo();
				if(info.equals(taskinfo)){
					fBServerTask = sTask;
					break;
				}
			}
		}
		UtilAndroid.log(TAG, "findTaskInList " + taskinfo.mid + fBServerTask);
		return fBServerTask;
	}
	
	/**
	 * Holds each list's lock while copying so a concurrent add or remove cannot change the list
	 * during iteration.
	 */
	private void addFBTaskInfoList(List<FBServerTask> list, List<FBTaskInfo> infos){
		if(list != null){
			synchronized (list) {
				for(FBServerTask sTask : list){
					FBTaskInfo info = (FBTaskInfo)sTask.getTaskInfo();
					infos.add(info);
				}
			}
		}
	}
	
	/**
	 * 添加1个任务到列表
	 * @param map
	 * @param task
	 */
	private void addATask(Map<HandshakeInfo, List<FBServerTask>> map, FBServerTask task){
		// Tasks of one batch share a HandshakeInfo key and so end up in the same list; a new list
		// is put into the map before anyone else can see it, so only appends to an existing list
		// take the lock.
		FBTaskInfo taskInfo = (FBTaskInfo)task.getTaskInfo();
		HandshakeInfo hsinfo = taskInfo.mhsInfo;
		List<FBServerTask> list = map.get(hsinfo);
		if(list == null){
			list = new ArrayList<FBServerTask>();
			list.add(task);
			map.put(hsinfo, list);
		}else{
			synchronized (list) {
				list.add(task);
			}
		}
		UtilAndroid.log(TAG, "addATask " + map + task.getTaskInfo().mid);
	}
	
	/**
	 * 从列表中删除一个任务
	 * @param map
	 * @param taskInfo
	 * @param icmdcancel 是否是用户取消
	 * @return 是否找到并删除了任务
	 */
	private boolean removeATask(Map<HandshakeInfo, List<FBServerTask>> map, FBTaskInfo taskInfo, boolean icmdcancel){
		// Matches by FBTaskInfo.equals; the DELETED mark is set only when the task was found and
		// the call is a user cancel.
		boolean bret = false;
		HandshakeInfo hsinfo = taskInfo.mhsInfo;
		List<FBServerTask> list = map.get(hsinfo);
		if(list != null){
			synchronized (list) {
				FBServerTask serverTask = findTaskInList(list, taskInfo);
				if(serverTask != null){
					list.remove(serverTask);
					if(icmdcancel){
						taskInfo.mstatus = TaskInfo.DELETED;
					}
					bret = true;
				}
			}
		}
		// Dropping the key once its list is empty keeps emptied batches out of getTaskList and
		// checkHttpSeverTask.
		if(list == null || list.size() == 0){
			map.remove(hsinfo);
		}
		UtilAndroid.log(TAG, "removeATask " + map + taskInfo.mid);
		return bret;
	}
	
	/**
	 * Removes the given task object itself, then applies the same empty-batch cleanup as the
	 * overload above.
	 */
	private boolean removeATask(Map<HandshakeInfo, List<FBServerTask>> map, FBServerTask task){
		boolean bret = false;
		FBTaskInfo taskInfo = (FBTaskInfo)task.getTaskInfo();
		HandshakeInfo hsinfo = taskInfo.mhsInfo;
		List<FBServerTask> list = map.get(hsinfo);
		if(list != null){
			synchronized (list) {
				bret = list.remove(task);
			}
		}
		if(list == null || list.size() == 0){
			map.remove(hsinfo);
		}
		UtilAndroid.log(TAG, "removeATask " + map + task.getTaskInfo().mid);
		return bret;
	}

	/**
	 * 创建并开启一个任务
	 */
	public boolean createServerTask(HostInfo host, FilesReqInfo fileReq,
			int transctionType) {
		// Path check runs before any task is built, so a bad entry rejects the whole request.
		if(!isFileReqInsideDir(fileReq)){
			UtilAndroid.loge(TAG, "createServerTask invalid file path");
			return false;
		}
		int soureType = fileReq.mSourceType;
		List<FileInfo> fileInfos =  fileReq.mFileList;
		String deviceInfo = host.getPeerId();
		int fileNum = fileInfos.size();
		long ts = System.currentTimeMillis();
		// totalSize starts at 0 and is summed over the files in the loop; this object becomes the
		// key shared by the whole batch.
		HandshakeInfo handsInfo = 
			new HandshakeInfo(deviceInfo, soureType, fileNum, 0l, System.currentTimeMillis());
		List<FBServerTask> batchTaskList = new ArrayList<FBServerTask>();

		for(int i=0; i<fileNum; ++i){
			FileInfo fileinfo = fileInfos.get(i);
			// Local target is base dir + "/" + mCatolog + "/" + mName, the same layout
			// isFileReqInsideDir validated.
			String filePath =  new StringBuilder(
					String.valueOf(Configs.getDir("/FastPass"))).append("/")
					.append(fileinfo.mCatolog).append("/").append(fileinfo.mName)
					.toString();
			String fileName = 	fileinfo.mName;
			handsInfo.totalSize += fileinfo.mFileSize;
			String fileUrl = 	fileinfo.mUrl;
			// For source type 0 the URL becomes "/" + name, e.g. "/a.jpg"; checkHttpSeverTask
			// later compares the upload's request target with this value.
			if(soureType == 0){
				fileUrl = "/" + fileinfo.mName;
			}
			long fileSize = 	fileinfo.mFileSize;
			long passedSize = 	fileinfo.mPassedSize;
			String pinYinName = fileinfo.mCatolog;
			int taskType = 2;
			FBTaskInfo taskInfo = new FBTaskInfo(filePath, fileUrl, fileName, fileSize, 
					pinYinName, taskType, transctionType, deviceInfo, soureType, 
					ts, handsInfo);
			taskInfo.mstatus = TaskInfo.WAITING;
			// The cid is kept in mparam; mPassedSize was filled from the .tmp file length by
			// GrantTask.buildXML on the HTTP path.
			taskInfo.mparam = fileinfo.mCid;
			taskInfo.setMpassedSize(passedSize);
			FBServerTask asTask = new FBServerTask(taskInfo);
			// mTaskStateChangeHandler is registered as the listener; its case 200 removes finished
			// tasks and forwards changes to the UI.
			asTask.setStateChangedListener(mTaskStateChangeHandler);
			batchTaskList.add(asTask);
		}

		//来源类型不为0的任务直接交给客户端任务管理，否则放入等待列表
		if(soureType != 0){
			ClientTaskManager.getInstance().addServerTask(batchTaskList);
		}else{
			// The whole batch waits under its new key; a single task announces itself through
			// updateStatus, a larger batch through one list-changed message 201.
			mWaitTaskTable.put(handsInfo, batchTaskList);
			if(fileNum == 1){
				batchTaskList.get(0).updateStatus(TaskInfo.WAITING, Configs.ERROR_NONE);
			}else{
				sendTaskListChange2UI();
			}
		}
		return true;
	}
	
	/**
	 * Both the final file and its cid + ".tmp" partial file must resolve inside the base
	 * directory; a catalog such as "../x" fails, and an empty file list passes.
	 */
	private boolean isFileReqInsideDir(FilesReqInfo fileReq){
		String baseDir = String.valueOf(Configs.getDir("/FastPass"));
		for(FileInfo fi : fileReq.mFileList){
			String dir = baseDir + "/" + fi.mCatolog + "/";
			if(!isInsideDir(baseDir, dir + fi.mName)
					|| !isInsideDir(baseDir, dir + fi.mCid + ".tmp")){
				return false;
			}
		}
		return true;
	}

	/**
	 * getCanonicalPath resolves "." and ".." segments; adding the separator to the prefix keeps a
	 * sibling such as "/data/FastPassX" from matching base "/data/FastPass". An IOException counts
	 * as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path){
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void sentRunnableToWorker(Runnable task){
		if(mgrantThread == null){
			mgrantThread = new HandlerThread("GrantThread");
			mgrantThread.start();
		}
		if(mgrantHandler == null){
			mgrantHandler = new Handler(mgrantThread.getLooper()){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case GRANT_MSG_ID_NEW_GRANT_TASK:
						Runnable task = (Runnable)msg.obj;
						task.run();
						break;

					default:
						break;
					}			
				}
			};
		}
		// Queue the grant; the periodic check is armed only if none is already pending, so at most
		// one check message is outstanding.
		mgrantHandler.obtainMessage(GRANT_MSG_ID_NEW_GRANT_TASK, task).sendToTarget();
		if(!mTaskStateChangeHandler.hasMessages(TASK_MSG_ID_PORID_CHECK)){
			mTaskStateChangeHandler.sendEmptyMessageDelayed(TASK_MSG_ID_PORID_CHECK, 30000);
		}
	}

	/**
	 * Each command gets its own thread because a grant or file read may block; any exception
	 * becomes a 400 reply with ERROR_UNKNOW as the body.
	 */
	@Override
	public void OnCmdHandle(String target, final HttpRequest request, final HttpResponse response,
			final NHttpResponseTrigger trigger, final HttpContext context) {
		Thread cmdWorker = new Thread("cmd_worker-"+mtCount++){
			@Override
			public void run() {
				try {
					cmdHandleImpl(request, response, trigger, context);					
				} catch (Exception e) {
					UtilAndroid.loge(TAG, "cmdHandleImpl Exception:"+e.getMessage());
					String body = String.valueOf(Configs.ERROR_UNKNOW);
					buidResponse(response, HttpStatus.SC_BAD_REQUEST, body);
					trigger.submitResponse(response);
				}
			}			
		};
		cmdWorker.start();
	}

	private void cmdHandleImpl(HttpRequest request, HttpResponse response,
			NHttpResponseTrigger trigger, final HttpContext context) {
		UtilAndroid.log(TAG, "OnCmdHandle  begain");
		// A request without a body only receives the server cookie and 200.
		if(!(request instanceof HttpEntityEnclosingRequest)){
			String cookie = ServerInfo.getInstance().getCookiesString();
			response.setStatusCode(HttpStatus.SC_OK);
			response.setHeader("Set-Cookie", cookie);
			trigger.submitResponse(response);

		}else{
			// The body has already been spooled to the temp file stored under "fb_tem_file"; if it
			// is missing, inputs stays null, parseCommandInfo returns null and the request falls
			// through to the 400 reply.
			File file = (File)context.getAttribute("fb_tem_file");
			String hostIp = (String)context.getAttribute("fb_host_ip");
			InputStream inputs = null;
			if(file.exists() && file.isFile()){
				try {
					inputs = new FileInputStream(file); 					
				} catch (Exception e) {
					UtilAndroid.loge(TAG, "entity file error! "+e.getMessage());
				}
			}
			CommandInfo cmdInfo = parseCommandInfo(inputs);
			if(inputs != null){
				try {
					inputs.close();
				} catch (IOException e) {
					UtilAndroid.loge(TAG, "entity file close error! "+e.getMessage());
				}
			}
			// The temp file is deleted whether or not parsing succeeded.
			if(file.exists()){
				file.delete();//delete temp file
			}
			if(cmdInfo != null){
				if("server_info_req".equals(cmdInfo.mCmdStr)){// 请求服务器信息
					UtilAndroid.log(TAG, "OnCmdHandle command=CMD_TYPE_SERVER_INFO_REQ");
					HostInfo host =  (HostInfo)cmdInfo.mCmdObj;
					handleServerInfoReq(response, host);		
					trigger.submitResponse(response);	
					if(host != null){
						UtilAndroid.log(TAG, "OnCmdHandle finish "+host.getPeerId());
					}else{
						UtilAndroid.log(TAG, "OnCmdHandle finish");
					}
					return;
				}else if("send_file_req".equals(cmdInfo.mCmdStr)){// 请求发送文件
					UtilAndroid.log(TAG, "OnCmdHandle command=CMD_TYPE_SEND_FILE_REQ");
					FilesReqInfo fileReq = (FilesReqInfo) cmdInfo.mCmdObj;
					
					// The host is resolved through HostManager and may be null, which GrantTask
					// rejects without a dialog.
					HostInfo host = getHostInfoFromRequest(request, hostIp);					
					handleSendFileReq(response, trigger, host, fileReq);
					
					UtilAndroid.log(TAG, "OnCmdHandle finish response later");
					return;
				}else{
					UtilAndroid.log(TAG, "OnCmdHandle command=UNKNOWN");
				}
			}
			// Unknown commands and unparsable bodies both end here with ERROR_REJECT.
			int code = Configs.ERROR_REJECT;
			String body = String.valueOf(code);
			buidResponse(response, HttpStatus.SC_BAD_REQUEST, body);
			trigger.submitResponse(response);
			UtilAndroid.log(TAG, "OnCmdHandle finish, BAD_REQUEST");
		}
	}

	/**
	 * A null body sets only the status code and leaves the entity untouched; a body is sent as
	 * UTF-8 text/html.
	 */
	private void buidResponse(HttpResponse response, int statuscode, String body){
		response.setStatusCode(statuscode);
		if(body != null){
			try {
				HttpEntity entity = new NStringEntity(body, HTTP.UTF_8);
				((NStringEntity)entity).setContentType("text/html; charset=UTF-8");
				response.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				UtilAndroid.loge(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * Reads the value stored after "peer_id=" in the request's first Cookie header, or passes null
	 * when there is no Cookie header.
	 */
	private String getPeerIdFromRequest(HttpRequest request){
		String value = null;
		Header header = request.getFirstHeader("Cookie");
		String cookie = header != null? header.getValue() : null;
		value = HostInfo.getValueByKey(cookie, "peer_id=");
		return value;
	}
	
	private HostInfo getHostInfoFromRequest(HttpRequest request, String hostIp){
		Header header = request.getFirstHeader("Cookie");
		String cookie = header != null? header.getValue() : null;
		HostInfo hostInfo = HostInfo.createHostInfo(hostIp, cookie);
		hostInfo = HostManager.getInstance().getHostInfoByHostInfo(hostInfo);
		return hostInfo;
	}
	
	/**
	 * Reads the whole stream into memory in 4 KB chunks and decodes it with the platform default
	 * charset; any exception, including a null stream, yields null.
	 */
	private CommandInfo parseCommandInfo(InputStream inputs){
		CommandInfo cmdInfo = null;
		try {
			XMLLoader xmlLoader = new XMLLoader(new CommandXMLParser());
			byte[] buffer = new byte[4096];
			int count = 0;
			final StringBuilder sb = new StringBuilder();
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while(true){
				count = inputs.read(buffer);
				if (count == -1) {
					break;
				} else {
					bytes.write(buffer, 0, count);
				}
			}
			sb.append(bytes.toString());
			String xmlString = sb.toString();
			UtilAndroid.log(TAG, "xml=" + sb.length());
			cmdInfo = (CommandInfo)(xmlLoader).parse(xmlString);
		} catch (Exception e) {
			UtilAndroid.loge(TAG, "parse xml Exception:" + e.getMessage());
			e.printStackTrace();
			cmdInfo = null;
			return cmdInfo;
		} 
		return cmdInfo;
	}

	@Override
	public boolean OnFileHandle(String target, HttpRequest request, HttpContext context) {
		UtilAndroid.log(TAG, "OnFileHandle rejected");
		return false;
	}
	
	/**
	 * One instance per HTTP send request; it is created on the command thread and run later on the
	 * grant thread.
	 */
	private class GrantTask implements Runnable{
		public final static int SEND_FILE_REQUEST = 4000;
		public final static int SEND_FILE_RESPONSE = 4001;
		private final static String NODE_RESPONSE = "Reponse";
		private final static String NODE_FILE = "file";
		private final static String ATTR_NAME = "name";
		private final static String ATTR_CID = "cid";
		private final static String ATTR_OFFSET = "offset";
		private final static String NODE_TRANSACTION = "transaction_id";
		/**
		 * Measured from construction, so time spent queued behind other dialogs counts against it.
		 */
		private final long GRANT_TIMEOUT = 60 * 1000;
		private final HttpResponse response;
		private final NHttpResponseTrigger trigger;
		private final HostInfo host;
		private final FilesReqInfo fileReq;
		private final long ts;
		private final int confirmId;

		public GrantTask(HttpResponse response, NHttpResponseTrigger trigger,
				HostInfo host, FilesReqInfo fileReq){
			this.response = response;
			this.trigger = trigger;
			this.host = host;
			this.fileReq = fileReq;
			// Ids are taken in arrival order on the command threads; UIConfirm compares the shown
			// id with the latest one.
			confirmId = ++mconfirmIdQueue;
			this.ts = System.currentTimeMillis();
			UtilAndroid.log(TAG, "GrantTask ts="+ts);
		}
		
		/**
		 * Builds the send_file_resp reply: one file element per requested file, with peer id as
		 * transaction_id and the offset the sender should resume from.
		 */
		public String buildXML(int type, List<FileInfo> fList){
			String xml = null;
			StringWriter writer = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			try {
				String strCmd = null ;
				strCmd = type == SEND_FILE_REQUEST ? "send_file_req" : "send_file_resp";
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "FastBoat");
				serializer.attribute("", "version", "1.0");
				serializer.startTag("", "Command");
				serializer.attribute("", "type", strCmd);
				serializer.startTag("", NODE_RESPONSE);
				serializer.attribute("", NODE_TRANSACTION, host.getPeerId());
				for (FileInfo fi : fileReq.mFileList) {
					String cid = fi.mCid;
					serializer.startTag("", NODE_FILE);
					serializer.attribute("", ATTR_NAME, fi.mName);
					serializer.attribute("", ATTR_CID, cid);
					String tNname = new StringBuilder(
							String.valueOf(Configs.getDir("/FastPass"))).append("/")
							.append(fi.mCatolog).append("/").append(cid).append(".tmp").toString();
					File temFile = new File(tNname);
					// An empty file has no cid and nothing to resume.
					boolean bca = !"".equals(cid) && temFile.exists();
					// Resume offset is the partial file's length and is also written to
					// mPassedSize; e.g. a 1000-byte file with 400 bytes on disk gets offset 400,
					// and the sender then uploads 600 bytes, which is what checkHttpSeverTask
					// expects.
					if(bca){
						fi.mPassedSize = temFile.length();
						serializer.attribute("", ATTR_OFFSET, String.valueOf(fi.mPassedSize));
					}else{
						serializer.attribute("", ATTR_OFFSET, "0");
					}
					serializer.endTag("", NODE_FILE);
				}
				serializer.endTag("", NODE_RESPONSE);
				serializer.endTag("", "Command");
				serializer.endTag("", "FastBoat");
				serializer.endDocument();
				xml = writer.toString();
			} catch (Exception e) {
				UtilAndroid.loge(TAG, "write xml error : " + e.getMessage());
			}
			return xml;
		}

		@Override
		public void run() {	
			boolean grant = false;
			long now = System.currentTimeMillis();
			// Milliseconds left of the 60 s budget; a request queued for 70 s gives -10000 and is
			// refused without a dialog unless it is self-granted.
			long timePast = GRANT_TIMEOUT - (now - ts);
			if(host != null && isFileReqInsideDir(fileReq)){
				String deviceId = host.getXlUserId();
				if(deviceId != null){
					String serviceId = ServerInfo.getInstance().getXlUserId();
					// When the requesting device reports the same user id as this server, the
					// request is granted without asking.
					if(deviceId.equals(serviceId)){//一致则自己批准自己
						grant = true;
					}
				}
				if(!grant && timePast > 0){
					grant = checkGrant(host, fileReq, confirmId);
					UtilAndroid.log(TAG, "GrantTask-run grant="+grant);
				}else{
					UtilAndroid.log(TAG, "GrantTask-run BAD_REQUEST, timeout ts="+now);
				}
			}
			if(grant){
				// The XML is built before createServerTask so that the passed sizes read from the
				// .tmp files are copied into the new tasks.
				String body = buildXML(SEND_FILE_RESPONSE, fileReq.mFileList);
				createServerTask(host, fileReq, 1);
				buidResponse(response, HttpStatus.SC_OK, body);
				UtilAndroid.log(TAG, "GrantTask-run OK");
			}else{
				buidResponse(response, HttpStatus.SC_BAD_REQUEST, null);
				UtilAndroid.log(TAG, "GrantTask-run BAD_REQUEST");
			}
			// The deferred reply is submitted in both branches, completing the exchange left open
			// by cmdHandleImpl.
			trigger.submitResponse(response);
		}		
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * first calls getInstance.
	 */
	public Handler mTaskStateChangeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:
				FBTaskInfo fBTaskInfo = (FBTaskInfo)msg.obj;				
				if(fBTaskInfo == null){
					return;
				}
				UtilAndroid.log(TAG, "TASK_CHANGE_STATUS taskId="+fBTaskInfo.mid + " status=" + msg.arg1);
				final int STATUS_CANCELED = 6;
				int status = msg.arg1;
				// Status codes 4, 5 and 6 take the task out of mTaskTable; history is saved for 4
				// and 5 but not for a cancel.
				if(4 == status
						|| 5 == status
						|| STATUS_CANCELED == status){
					removeATask(mTaskTable, fBTaskInfo, false);
					if(STATUS_CANCELED != status){
						fBTaskInfo.saveHistory();
					}
				}
				if(mUITaskChangeHandler != null){
					Message message = mUITaskChangeHandler.obtainMessage(200, 
							msg.arg1, 0, fBTaskInfo);
					message.sendToTarget();
				}
				List<FBServerTask> list = mWaitTaskTable.get(fBTaskInfo.mhsInfo);
				//等待列表中仍有同批任务时，刷新其时间戳
				if(list != null){
					fBTaskInfo.updateTimestamp();
				}
				break;
			case TASK_MSG_ID_PORID_CHECK:
				long ts = System.currentTimeMillis();
				// Wakes a dialog that has waited more than 31 s, which then returns false; with
				// checks 30 s apart a dialog is released between about 31 and 61 s after it
				// opened.
				if(muiLockTs != 0 && (ts - muiLockTs) > 31 * 1000){
					synchronized (muiLock) {
						muiLock.notifyAll();
					}
				}
				// Keeps rescheduling itself only while grants are queued or a dialog is still
				// waiting.
				if((mgrantHandler.hasMessages(GRANT_MSG_ID_NEW_GRANT_TASK) || muiLockTs != 0) && 
						!mTaskStateChangeHandler.hasMessages(TASK_MSG_ID_PORID_CHECK)){
					mTaskStateChangeHandler.sendEmptyMessageDelayed(TASK_MSG_ID_PORID_CHECK, 30000);
				}
				break;
			}
		}
		
	};
	
	@Override
	public boolean OnEntityRequest(String target, HttpRequest request, HttpContext context) {
		UtilAndroid.log(TAG, "OnEntityRequest begain");
		String peerId = getPeerIdFromRequest(request);
		long filesize = 0;
		String clength = null;
		try {
			Header header = request.getFirstHeader("Content-Length");
			clength = header != null? header.getValue() : null;
			filesize = Long.parseLong(clength);
		} catch (Exception e) {
			UtilAndroid.loge(TAG, "OnEntityRequest invalid Content-Length=" + clength);
		}
		
		UtilAndroid.log(TAG, "OnEntityRequest peerId="+peerId+" fileSize="+filesize);
		ATask task = (peerId != null) ? checkHttpSeverTask(peerId, target, filesize): null;
		boolean bret = false;
		if(task != null){
			bret = true;
			context.setAttribute("fb_atask", task);
		}
		UtilAndroid.log(TAG, "OnEntityRequest finish, ret=" + bret);
		return bret;
	}

	/**
	 * 服务端如果找到对应的任务，会把老任务从等待列表移除，并添加到启动任务列表
	 * @param peerId
	 * @param taskUrl
	 * @param filesize
	 * @return 找到的任务，没有则为null
	 */
	public ATask checkHttpSeverTask(String peerId, String taskUrl, long filesize){
		FBServerTask fBServerTask = null;
		try {
			// Searches the batches of this peer for a task whose URL and remaining byte count
			// equal the upload's target and length.
			for(HandshakeInfo handshakeInfo : mWaitTaskTable.keySet()){
				if(peerId.equals(handshakeInfo.peerId)){
					List<FBServerTask> list = mWaitTaskTable.get(handshakeInfo);
					Iterator<FBServerTask> iter = list.iterator();
					while(iter.hasNext()){
						FBServerTask stask = iter.next();
						FBTaskInfo finfo = (FBTaskInfo)stask.getTaskInfo();
						long passed = finfo.getMpassedSize();
						long remain = 0;
						// e.g. a 1000-byte file with 400 bytes passed needs a 600-byte upload;
						// with nothing passed the full 1000 is expected.
						if(passed > 0){//从断点续传
							remain = finfo.mfileSize - passed;
						}else{//全新的
							remain = finfo.mfileSize;
						}
						if(finfo.eqaulsPeerId(peerId) && remain == filesize          
							&& finfo.mfileUrl.equals(taskUrl)){
							fBServerTask = stask;
							// Moves the task from the waiting table to the running table before
							// the search stops.
							removeATask(mWaitTaskTable, stask);
							addATask(mTaskTable, stask);
							break;
						}
					}
				}
				if(fBServerTask != null){
					break;
				}
			}			
		} catch (Exception e) {
			UtilAndroid.loge(TAG, "checkHttpSeverTask Exception:"+e.getMessage());
		}

		if(fBServerTask != null){
			// Status is set outside the search loop; through the listener this reaches
			// mTaskStateChangeHandler and the UI.
			fBServerTask.updateStatus(TaskInfo.RUNNING, Configs.ERROR_NONE);
		}
		UtilAndroid.log(TAG, "checkHttpSeverTask find atask=" + fBServerTask);
		return fBServerTask;		
	}

	/**
	 * Tries the waiting table first and then the running table; a task found in either is marked
	 * DELETED.
	 */
	public boolean cancel(FBTaskInfo info) {
		boolean bret = removeATask(mWaitTaskTable, info, true);
		if(!bret){
			bret = removeATask(mTaskTable, info, true);
		}
		return bret;
	}

	/**
	 * 注册UI回调handler
	 * @param handler
	 */
	public void registerTaskChangeHandler(Handler handler) {
		mUITaskChangeHandler = handler;
	}
	
	/**
	 * 注销UI回调handler
	 */
	public void unRegisterTaskChangeHandler() {
		mUITaskChangeHandler = null;
	}
	
	/**
	 * Returns a new list of task infos, waiting batches first and then running ones; each batch is
	 * copied under its own lock.
	 */
	public List<FBTaskInfo> getTaskList() {
		List<FBTaskInfo> list = new ArrayList<FBTaskInfo>();
		List<FBServerTask> tlist = null;
		Set<HandshakeInfo> set = mWaitTaskTable.keySet();
		for(HandshakeInfo has : set){
			tlist = mWaitTaskTable.get(has);
			addFBTaskInfoList(tlist, list);
		}
		set = mTaskTable.keySet();
		for(HandshakeInfo has : set){
			tlist = mTaskTable.get(has);
			addFBTaskInfoList(tlist, list);
		}
		return list;
	}

	/**
	 * Same as getTaskList but only for batches whose handshake peer id equals deviceId.
	 */
	public List<FBTaskInfo> getTaskList(String deviceId) {
		List<FBTaskInfo> list = new ArrayList<FBTaskInfo>();
		List<FBServerTask> tlist = null;
		Set<HandshakeInfo> set = mWaitTaskTable.keySet();
		for(HandshakeInfo has : set){
			if(deviceId.equals(has.peerId)){
				tlist = mWaitTaskTable.get(has);
				addFBTaskInfoList(tlist, list);	
			}
		}	
		set = mTaskTable.keySet();
		for(HandshakeInfo has : set){
			if(deviceId.equals(has.peerId)){
				tlist = mTaskTable.get(has);
				addFBTaskInfoList(tlist, list);		
			}
		}
		return list;
	}	
	
	/**
	 * Message 201 carries no payload; it only tells the UI to reload the task list.
	 */
	private void sendTaskListChange2UI(){
		if(mUITaskChangeHandler != null){
			Message message = mUITaskChangeHandler.obtainMessage(201, 0, 0, null);
			message.sendToTarget();		
		}
	}
	
	/*
	 * 清理等待超过10分钟的任务
	 */
	public void handleTimeoutTask(){
		long timeNow = System.currentTimeMillis();
		Set<Entry<HandshakeInfo, List<FBServerTask>>> entryset = mWaitTaskTable.entrySet();
		Iterator<Entry<HandshakeInfo, List<FBServerTask>>> iterator = entryset.iterator();
		while (iterator.hasNext()) {
			Map.Entry<HandshakeInfo, List<FBServerTask>> entry = 
				iterator.next();  
			long updateTime = entry.getKey().lastVistTs;
			boolean timeout = (timeNow - updateTime) > ((10 * 60) * 1000);
			if(timeout){
				List<FBServerTask> timeoutTaskList = entry.getValue();
				if(timeoutTaskList != null){
					for(FBServerTask serverTask : timeoutTaskList){
						FBTaskInfo taskInfo = (FBTaskInfo)serverTask.getTaskInfo();
						taskInfo.mstatus = TaskInfo.FAILED;
						taskInfo.saveHistory();
					}
				}
				// Removing through the iterator is the only way to drop the entry while iterating
				// the entry set.
				iterator.remove();
				if(mUITaskChangeHandler != null){
					Message message = mUITaskChangeHandler.obtainMessage(201, 0, 0, null);
					message.sendToTarget();				
				}
			}
		}
	}

	@Override
	public void OnBtCmdHandle(String target, InputStream data,
			BTResponse response, BTRequest request, BluetoothDevice device) {
		// Sets this server's peer id cookie before parsing, so every reply carries it; only
		// send_file_req is acted on, and other commands leave the response otherwise unset.
		int productId = 0;
		String mServerBtCookie = "peer_id=" + ServerInfo.getInstance().getPeerId() + ";";
		response.setCookie(mServerBtCookie);
		CommandInfo cmdInfo = parseCommandInfo(data);
		if(cmdInfo != null){
			if("send_file_req".equals(cmdInfo.mCmdStr)){// 请求发送文件
				FilesReqInfo fileReq = (FilesReqInfo) cmdInfo.mCmdObj;
				String reqBtCookie = request.getCookie();
				String peerId = HostInfo.getValueByKey(reqBtCookie, "peer_id=");
				String strProductId = HostInfo.getValueByKey(reqBtCookie, "product_id=");
				// A missing or non-numeric product_id leaves productId at 0.
				if (strProductId != null && strProductId.length() > 0) {
					try {
						productId = Integer.parseInt(strProductId);
					} catch (NumberFormatException e) {
				
					}			
				}			
				HostInfo host =  HostInfo.createBtHostInfo(device.getAddress(), device.getName());
				host.setPeerId(peerId);
				host.setProductId(productId);
				String strDeviceName = HostInfo.getValueByKey(reqBtCookie, "device_name=");
				if (strDeviceName != null && strDeviceName.length() > 0) {
					// The device name travels Base64-encoded in the cookie and is decoded with
					// Util.base64Decode.
					host.setDeviceName(Util.base64Decode(strDeviceName));
				}			
				// Resolved through HostManager; a null result is refused by handleSendFileReq
				// without a dialog.
				host = HostManager.getInstance().getHostInfoByHostInfo(host);
				handleSendFileReq(response, host, fileReq);		
			}
		}
		
	}

	@Override
	public ATask OnBtEntityRequest(BTRequest request) {
		String peerId = null;
		long filesize = 0;
		String clength = null;
		ATask atask = null;
		String uri = request.getTarget();
		String btCookie = request.getCookie();
		int index = btCookie.indexOf("peer_id=");
		index += "peer_id=".length();
		int end = btCookie.indexOf(";", index);
		peerId =  btCookie.substring(index, end);
		try {
			clength = request.getContentLength();
			filesize = Long.parseLong(clength);
		} catch (Exception e) {
			UtilAndroid.loge(TAG, "OnBtEntityRequest invalid Content-Length=" + clength);
		}
		if(peerId != null){
			atask =  checkHttpSeverTask(peerId, uri, filesize);
		}
		return atask;
	}
}
