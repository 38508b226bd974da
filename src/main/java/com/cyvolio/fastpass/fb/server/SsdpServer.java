/*
 * Runs SSDP-style LAN discovery over UDP port 2012 and the group 239.255.255.250. A listen thread
 * receives datagrams, drops those from this host or loopback and those without "xlwx_share", and
 * queues the rest as SsdpMessage objects to a worker HandlerThread. The worker parses them and
 * forwards them to HostManager's handler, or answers a SEARCH with a unicast reply. Outgoing
 * alive, byebye, update and search packets go through UdpPacketSendTask. start() must run first:
 * it creates both threads and a 3-second heartbeat that restarts a dead listener. Thread state is
 * changed under the SsdpServer lock, and a null mWorkerHandler means stopped.
 */
package com.cyvolio.fastpass.fb.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class SsdpServer {
	/**
	 * Used both as the listen port and as the destination port of every packet sent, including
	 * replies to a searcher, whose source port is ignored.
	 */
	public static final int DEFAULT_PORT				= 2012;					// UDP listen port number
	public static final String DEFAULT_ADDRESS			= "239.255.255.250";    // multi cast address
	public static final InetAddress mMuticastAddr;
	private static final String TAG						= "SsdpServer";
	
	static {
		try {
			// A literal address is parsed without a name lookup, so the catch only satisfies the
			// checked exception; if it fired, class initialization would fail.
			mMuticastAddr = InetAddress.getByName(DEFAULT_ADDRESS);
		} catch (UnknownHostException e) {
			throw new RuntimeException(e); 
		}
	}

	/**
	 * Source of the URL prefix, cookie string and host IP used to build packets and to filter out
	 * this host's own datagrams.
	 */
	private ServerInfo mServerInfo = null;
	private ListenThread mListenThread = null; 			// listen ssdp packet thread
	private HandlerThread mWorkerThread = null;  		// process ssdp packet thread
	private WorkerHandler mWorkerHandler = null;
	private String mServerIp = null;
	/**
	 * Static, so an address set through any instance applies to the send tasks of all instances;
	 * null disables the extra copy to this address.
	 */
	private static InetAddress mServerInetAddr = null;

	/**
	 * Each message is handled under the SsdpServer lock, so it never runs while start() or stop()
	 * swap threads. A null handler field means stop() has run, and the message is dropped.
	 */
	public class WorkerHandler extends Handler {
	 	public static final int MSGID_RECEIVE_PACKET 	= 0x0001; 	// notify that packet arrived. data:SsdpMessage
	 	public static final int MSGID_PARTNER_DEMON 	= 0x0002; 	// every 3 seconds check listen thread
	 	public static final int DELAYMILLIS_PARTNER_DEMON = 3000; 	// 3 seconds
	 	public static final int MSGID_NET_CHANGE 		= 0x0003; 	// wifi state change

	 	WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {  			
			synchronized(SsdpServer.this) {
				if (mWorkerHandler == null) { 
					return; 
				}   
			 	switch (msg.what) {          
			 	case MSGID_RECEIVE_PACKET: // parse msg content, then dispatch it.
			 		SsdpMessage message = (SsdpMessage) msg.obj;
			 		// A body that fails to parse is only logged; nothing reaches HostManager.
			 		if (message == null || (false == message.parseBody())) {	 
			 			UtilAndroid.loge(TAG, "WorkerHandler-handleMessage parseBody fail");
			 		}
			 		else {
			 			handleData(message);
			 		}	        
			 		break;
			 	case MSGID_PARTNER_DEMON:
			 		startListenThread();
			 		// The heartbeat reposts itself, so it loops every 3 s until stopWorkerThread
			 		// quits the looper. Each tick replaces the listen thread if it has died, for
			 		// example after a socket error ended its run().
			 		Message heartBeat = mWorkerHandler.obtainMessage(MSGID_PARTNER_DEMON);
			 		mWorkerHandler.sendMessageDelayed(heartBeat, DELAYMILLIS_PARTNER_DEMON);	    					
			 		break;
			 	case MSGID_NET_CHANGE:
			 		// Forwarded with no data bundle, since there is no packet behind this event.
			 		notifyHostManager(null, 1014);
			 		break;
			 	}
	 		}
		}
		
		/**
		 * Maps packet types to HostManager message codes: alive 1003, byebye 1004, update 1005,
		 * response 1002. SEARCH is answered here instead of being forwarded.
		 */
		private void handleData(SsdpMessage message) {
			switch (message.mType) {
				case NOTIFY_ALIVE:
					notifyHostManager(message, 1003);
					break;
				case NOTIFY_BYEBYE:
					notifyHostManager(message, 1004);
					break;
				case NOTIFY_UPDATE:
					notifyHostManager(message, 1005);
					break;
				case SEARCH:// this packet is from a client, then we should send back a packet.		
					UtilAndroid.log(TAG, "WorkerHandler-handleData SEARCH");
					String url = mServerInfo.getUrlPrefix();
					String remoteIp = message.mIp;			
					String cookies = mServerInfo.getCookiesString();		       
					
					// With no URL or a loopback URL there is no LAN address to advertise, so the
					// search goes unanswered.
					if (null != url && !url.contains("127.0.0.1")){
						String msgstr = SsdpMessage.buildSsdpMessageData("HTTP/1.1 200 OK\r\n" + 
								"LOCATION: %s/xl_server_info?cmd\r\n" +
								"ST: xlwx_share:1\r\n" +
								"SERVER-DESC: %s\r\n\r\n", url, cookies);
						// One-shot task: the count starts at 0, so one run sends and closes. The
						// local IP is null and the target is not the group, so exactly one packet
						// goes to the searcher.
						UdpPacketSendTask task = new UdpPacketSendTask(remoteIp, DEFAULT_PORT, msgstr, null);
						// An uptime of 100 ms is long past, so the task runs as soon as the queue
						// reaches it.
						mWorkerHandler.postAtTime(task, 100);
				    }
					break;
				case RESPONSE:// come from LAN client (if has any)
					notifyHostManager(message, 1002);
					break;
				default:
			}
		}
	}
	
	/**
	 * Sends one payload per run to the target, then to the broadcast address of the local IP, then
	 * to the static server address when the target is the group. It repeats until the count runs
	 * out, reposting itself on the handler.
	 */
	private static class UdpPacketSendTask implements Runnable {	
		private final String mIp;
		private final int mPort;
		private final String mData;
		private int mSendCount;
		private final int mSendDelay;
		private final Handler mHandler;
		private final String mLocalIp;
		
		private DatagramSocket mSocket = null;
		private InetAddress mAddr = null;
		private DatagramPacket mMulticastPacket = null;
		private DatagramPacket mBraodcastPacket = null;
		private DatagramPacket mPacket2Sever = null;
		
    	public UdpPacketSendTask(String ip, int port, String data, int count, int delay, Handler handler, String local) {
    		mIp = ip;
    		mPort = port;
    		mData = data;
    		mSendCount = count;
    		mSendDelay = delay;
    		mHandler = handler;
    		mLocalIp = local;
    	}
    	
    	//send to the address, only once!
    	public UdpPacketSendTask(String ip, int port, String data, String local) {
    		mIp= ip;
    		mPort = port;
    		mData = data;
    		
    		mSendCount = 0;
        	mSendDelay = 0;
    		mHandler = null;
    		mLocalIp = local;
    	}
    	
		@Override
		public void run() {
			try{
				// The socket and packets are built once on the first run and reused by the
				// reposted runs until the last one closes the socket.
				if (mSocket == null) { //some of these are just inited once, when it is sent the first time.
					mSocket = new DatagramSocket();
					mAddr = InetAddress.getByName(mIp);
					byte[] bytes = mData.getBytes("UTF-8"); 
					
					mMulticastPacket = new DatagramPacket(bytes, bytes.length, mAddr, mPort);
					// No broadcast address (the local IP is on no interface): the other copies still go.
					InetAddress bcAddr = mLocalIp == null ? null : UtilAndroid.getBroadcastIp(InetAddress.getByName(mLocalIp));
					if (bcAddr != null) {
						mBraodcastPacket = new DatagramPacket(bytes, bytes.length, bcAddr, mPort);
					}
					// The extra copy is made only for multicast sends and only after setServerIp
					// resolved an address.
					if (mIp.equals(DEFAULT_ADDRESS)&&(mServerInetAddr != null)){// broadcast to multi-cast address
						mPacket2Sever = new DatagramPacket(bytes, bytes.length, mServerInetAddr, mPort);
					}
				}
				
				mSocket.send(mMulticastPacket);// target address
				UtilAndroid.log(TAG, "UdpPacketSendTask, send to:" + mAddr + ":" + mPort);

				if (mBraodcastPacket != null) {
					mSocket.send(mBraodcastPacket);// broadcast address
					UtilAndroid.log(TAG, "UdpPacketSendTask, send udp to broadcast:" + mBraodcastPacket.getAddress());
				}
				if (mPacket2Sever != null){
					mSocket.send(mPacket2Sever);// gateway ip
					UtilAndroid.log(TAG, "UdpPacketSendTask, send udp to gateway:" + mServerInetAddr);
				}
				
				// Trace: a count of 3 gives runs with counts 2, 1 and 0, so three sends,
				// `mSendDelay` ms apart. A count of 0 gives -1 after one send.
				mSendCount--; 
				if (mSendCount > 0) {
					mHandler.postDelayed(this, mSendDelay);
				}
				else {
					mSocket.close();
					mMulticastPacket = null;
					mBraodcastPacket = null;
					mAddr = null;
					mSocket = null;
				}
			}
			catch(Exception e)
			{
				// The task is not reposted after an exception, so any remaining repeats are
				// dropped.
				UtilAndroid.loge(TAG, "UdpPacketSendTask-run" + e.getMessage());
				if (mSocket != null) {
					mSocket.close();
					mSocket = null;
				}
			}
		}
	}

	/**
	 * A null IP clears the address. An unresolvable one is logged and also leaves it null.
	 */
	public void setServerIp(String ip) {
		mServerIp = ip;
		mServerInetAddr = null;
		try {
			if(mServerIp != null){
				mServerInetAddr = InetAddress.getByName(mServerIp);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public SsdpServer(ServerInfo svrInfo) {
		mServerInfo = svrInfo;		
	}

    private void startListenThread() {
    	// Replaces the listen thread only when none exists or the old one has finished, so
    	// repeated heartbeats do not pile up threads.
    	if (mListenThread == null || mListenThread.isAlive() == false) {
    		mListenThread = new ListenThread();
    		mListenThread.start();    		
    		UtilAndroid.log(TAG, "startListenThread");
    	}
    }
    
	private void startWorkerThread() {
		// Also called from the listen thread for every accepted packet. A live worker is reused,
		// and a new handler is created only with a new thread.
		if (mWorkerThread == null || mWorkerThread.isAlive() == false) {
			mWorkerThread = new HandlerThread("ssdp_worker", Process.THREAD_PRIORITY_DEFAULT);
			mWorkerThread.start();
			mWorkerHandler = new WorkerHandler(mWorkerThread.getLooper());
			UtilAndroid.log(TAG, "startWorkerThread");
		}
	}

	private void stopListenThread() {
		if (mListenThread!=null) {
			// quit() closes the socket so that a blocked receive() throws and run() ends.
			mListenThread.quit();
			mListenThread = null;
			UtilAndroid.log(TAG, "stopListenThread");

		}
	}
	
	private void stopWorkerThread() {
		if (mWorkerThread != null) {
			// Quitting the looper discards queued messages, including the heartbeat and pending
			// send tasks.
			mWorkerThread.quit();
			mWorkerThread = null;
			UtilAndroid.log(TAG, "stopWorkerThread");
		}
		// Cleared even with no thread, so handleMessage, search() and updateNickName() treat the
		// server as stopped.
		mWorkerHandler = null;
	}
	
	private class ListenThread extends Thread {
    	/**
    	 * Volatile because quit() runs on another thread.
    	 */
    	private volatile boolean isListenEnd = false;
    	private volatile MulticastSocket mListenSocket = null;
    	
    	ListenThread() {
    		super.setName("ssdp_listen");
    	}
		@Override
		public void run() {
		UtilAndroid.log(TAG, "ListenThread-run start listening");
		MulticastSocket multicastSocket = null;
		// Datagrams longer than 1024 bytes are truncated to the buffer size.
		byte[] buf = new byte[1024];
		boolean isJoined = false;
		try {
			multicastSocket = new MulticastSocket(DEFAULT_PORT);
			mListenSocket = multicastSocket;
		    multicastSocket.setReuseAddress(true);
			try {
	        	// A failed join is ignored: datagrams sent directly or by broadcast to the port
	        	// still arrive.
	        	multicastSocket.joinGroup(mMuticastAddr);
	        	isJoined = true;
			}
			catch (Exception e) {
				// keep listening even if joining the group fails
			}

			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			while (isListenEnd == false) {					
				try {
					// Polls every 100 ms until a worker handler exists to receive the packets.
					if (mWorkerHandler == null) {
						Thread.sleep(100); //still waiting for handler be created
						continue; 
					}
					// receive() shrinks the length to the last datagram's size, so it is reset
					// before each call.
					packet.setLength(buf.length);	
					multicastSocket.receive(packet);
					String myIP = mServerInfo.getHostIp();
					String srcIP = packet.getAddress().toString();
					// InetAddress.toString gives "/a.b.c.d" when no host name is attached, so the
					// slash is stripped before comparing with plain dotted strings.
					if (srcIP.startsWith("/")) {
						srcIP = srcIP.substring(1);
					}
					UtilAndroid.log(TAG, "fromIp:" + srcIP);
			        if (packet != null && !(srcIP.equals(myIP)) && !(srcIP.equals("127.0.0.1"))) {
			        	int fromPort = packet.getPort();
			        	String rspStr = new String(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8");
						if (isSTCorrect(rspStr)) {// DNLA Protocol
							synchronized (SsdpServer.this) {
								// Rechecked under the lock: stop() sets this flag before it drops
								// the worker, so a packet racing with stop() cannot start a new
								// worker.
								if (!isListenEnd) {
									startWorkerThread(); // start worker thread Here.			
									SsdpMessage message = new SsdpMessage(srcIP, fromPort, rspStr, 0L);// just new it and will parse it later.
									// Only the raw text is queued; parsing happens on the worker
									// thread.
									mWorkerHandler.obtainMessage(WorkerHandler.MSGID_RECEIVE_PACKET, message).sendToTarget();
								}
							}
						}
						for (int i = 0; i < buf.length; i++) {// clear the buffer cache.
							buf[i] = 0;
						}
					}
				} catch(SocketTimeoutException e) { // no packet then cause the exception
					UtilAndroid.log(TAG, "++[ssdp listen]SocketTimeoutException");
				}
			}
		}
		catch (Exception e) {
			UtilAndroid.loge(TAG, "ListenThread-run Exception" + e.getMessage());
		}
		finally {
			try {
				// After quit() the socket is already closed, so leaving the group is skipped. If
				// the constructor threw, the socket is null, and the resulting exception is caught
				// below.
				if (isJoined && !multicastSocket.isClosed()) {
					multicastSocket.leaveGroup(mMuticastAddr);
				}
				multicastSocket.close();
				UtilAndroid.log(TAG, "ListenThread-run stop listening, close socket");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		}
    	
    	private boolean isSTCorrect(String rspStr) {
    		if (rspStr != null){
    			// Matches the marker anywhere in the text. This host's own packets were already
    			// filtered out by source IP.
    			if (-1 != rspStr.indexOf("xlwx_share")){ // receive no matter from myself or others now.
    				return true;
    			}

    		}		
			return false;
    	}
    	
		public void quit() {
	    	 isListenEnd = true;  
	    	 MulticastSocket socket = mListenSocket;
	    	 // If run() has not opened its socket yet, the flag alone keeps it from entering the
	    	 // loop.
	    	 if (socket != null) {
	    		 socket.close();
	    	 }
	    	 UtilAndroid.log(TAG, "ListenThread-quit");
		}
	}
	
	// query listener host. SEARCH
	public void search(int timers) {
		// Returns silently when stopped. Otherwise sends the search to the group three times, 1 s
		// apart, with the sends running on the worker thread.
		if (mWorkerHandler == null) {UtilAndroid.loge(TAG, "++[ssdp search]mWorkerHandler is null, wifi maybe off");
			return; 
		}
		UtilAndroid.log(TAG, "search begain");
		String url = mServerInfo.getUrlPrefix();
		if (null != url && !url.contains("127.0.0.1")){	
			String data = SsdpMessage.buildSsdpSearchMessageData(timers, url);
			UdpPacketSendTask task = new UdpPacketSendTask(DEFAULT_ADDRESS, DEFAULT_PORT, data, 3, 1000, mWorkerHandler, mServerInfo.getHostIp());
			mWorkerHandler.post(task);
		}
		UtilAndroid.log(TAG, "search finish");
		return;
	}

	/**
	 * notify others the changes of username and avatar
	 */
	public void updateNickName() {
		// Same guard and sending pattern as search(): a state_update notice, three times, 1 s
		// apart.
		if (mWorkerHandler == null) {UtilAndroid.loge(TAG, "++[ssdp search]mWorkerHandler is null, wifi maybe off");
			return; 
		}
		UtilAndroid.log(TAG, "updateNickName begain");
		String url = mServerInfo.getUrlPrefix();
		if (null != url && !url.contains("127.0.0.1")){	
			String data = SsdpMessage.buildSsdpMessageData("NOTIFY * HTTP/1.1\r\n" +
					"HOST: " + DEFAULT_ADDRESS + ":" + DEFAULT_PORT + "\r\n" + 
					"LOCATION: %s/xl_server_info?cmd\r\n" +
					"NTS: state_update\r\n" +
					"ST: xlwx_share:1\r\n" +
					"SERVER-DESC: %s\r\n\r\n", url, mServerInfo.getCookiesString());
			UdpPacketSendTask task = new UdpPacketSendTask(DEFAULT_ADDRESS, DEFAULT_PORT, data, 3, 1000, mWorkerHandler, mServerInfo.getHostIp());
			mWorkerHandler.post(task);
		}
		UtilAndroid.log(TAG, "search finish");
		return;
	}
	
	public Handler getSsdpServerHandler() {
		// Null whenever the server is stopped.
		return mWorkerHandler;
	}
	
	public void notifyHostManager(SsdpMessage message, int arg1) {
		Handler handlerHM  = HostManager.getInstance().getHostHandler();
		// The caller's code becomes the message's what; the bundle comes from the packet, or is
		// null when none is given.
		Message msg = handlerHM.obtainMessage(arg1);
		Bundle data = (message == null)? null : message.getNotifyHMBundle();
		msg.setData(data);
		msg.sendToTarget();
		UtilAndroid.log(TAG, "notifyHostManager msgWhat=" + arg1);
	}

	public void stop(boolean isSendByebyeMsg) {
		synchronized(this) {
		// The byebye is sent only while running and when asked for.
		if (true == isSendByebyeMsg && mWorkerHandler != null && mServerInfo != null) {
			//sent byebye packet.
			UtilAndroid.log(TAG, "stop begain" );
			String url = mServerInfo.getUrlPrefix();
	        String cookies = mServerInfo.getCookiesString();		       
			if (null != url && !url.contains("127.0.0.1")){
				String msgstr = SsdpMessage.buildSsdpMessageData("NOTIFY * HTTP/1.1\r\n" + 
						"HOST: " + DEFAULT_ADDRESS+ ":" + DEFAULT_PORT + "\r\n" +
						"LOCATION: %s/xl_server_info?cmd\r\n" +
						"NTS: byebye\r\n" +
						"ST: xlwx_share:1\r\n" +
						"ST: xlwx_share:1\r\n" +
						"SERVER-DESC: %s\r\n\r\n", url, cookies);

				UdpPacketSendTask task = new UdpPacketSendTask(DEFAULT_ADDRESS, DEFAULT_PORT, msgstr, mServerInfo.getHostIp());
				mWorkerHandler.post(new UdpPacketSendTask(DEFAULT_ADDRESS, DEFAULT_PORT, msgstr, mServerInfo.getHostIp()));
				// Each direct run of the one-shot task sends and closes its socket, so the second
				// run rebuilds the socket and sends again on the calling thread.
				task.run();
				task.run();
			}
		}
		// Both stops run under the lock, so no worker callback or listener hand-off can interleave
		// with the teardown.
		stopListenThread();
    	stopWorkerThread();
		}
		UtilAndroid.log(TAG, "stop finish");
	}

	public boolean startImpl() {
		UtilAndroid.log(TAG, "startImpl begain");
		// The worker comes first so that mWorkerHandler exists for the posted tasks, the reposts
		// and the heartbeat below.
		startWorkerThread();  // start worker thread Here.
		startListenThread();  // start listen thread here.
		
		//send alive packet.
		String url = mServerInfo.getUrlPrefix();
        String cookies = mServerInfo.getCookiesString();		       
		
		if (null != url && !url.contains("127.0.0.1")){
			String msgstr = SsdpMessage.buildSsdpMessageData("NOTIFY * HTTP/1.1\r\n" + 
					"HOST: " + DEFAULT_ADDRESS + ":" + DEFAULT_PORT + "\r\n" +
					"LOCATION: %s/xl_server_info?cmd\r\n" +
					"NTS: alive\r\n" + 
					"ST: xlwx_share:1\r\n" +
					"SERVER-DESC: %s\r\n\r\n", url, cookies);
			UdpPacketSendTask task = new UdpPacketSendTask(DEFAULT_ADDRESS, DEFAULT_PORT, msgstr, 3, 200, mWorkerHandler, mServerInfo.getHostIp());
			mWorkerHandler.post(new UdpPacketSendTask(DEFAULT_ADDRESS, DEFAULT_PORT, msgstr, 3, 200, mWorkerHandler, mServerInfo.getHostIp()));
	    	// The direct run sends at once on the caller's thread, then reposts itself twice at
	    	// 200 ms intervals on the worker. The posted twin does the same, so up to six alive
	    	// rounds go out.
	    	task.run();
		}
        Message heartBeat = mWorkerHandler.obtainMessage(WorkerHandler.MSGID_PARTNER_DEMON);// timer heart,duration 3 sec.
        // Starts the heartbeat loop that keeps the listen thread alive.
        mWorkerHandler.sendMessageDelayed(heartBeat, WorkerHandler.DELAYMILLIS_PARTNER_DEMON);
        UtilAndroid.log(TAG, "startImpl finish");

		// Returns true even when the alive notice was skipped.
		return true;
	}

	@Deprecated
	public void stop_search() {
	}
	
	public boolean start() {
		boolean bStarted = false;
		// Nothing starts unless the transport flag is on, and then false is returned.
		boolean bOpen = Configs.getTransportFlag(); 
		if (bOpen){
			UtilAndroid.log(TAG, "start begain");
			synchronized(this){
		    	// When already running, only the listen thread is replaced and false is returned.
		    	// True means startImpl ran.
		    	if (mWorkerHandler == null) {
		    		bStarted = startImpl();
		    	}
		    	else {
		    		stopListenThread();
		    		startListenThread();
		    	}
			}
			UtilAndroid.log(TAG, "start finish");
		}
		return bStarted;
	}
	

}
