/*
 * Keeps one shared table of peer hosts found over the local network (subnet scan and SSDP) and
 * over Bluetooth, and reports changes to a registered UI handler. Discovery components post
 * messages to the internal host handler, and handleMessage turns each one into a HostInfo. It
 * merges that HostInfo into the table through getHostInfoByHostInfo and, when something changed,
 * sends the matching code to the UI handler. One HostInfo can be stored under two keys, its peer
 * id and an id derived from its Bluetooth MAC, so removals and listings must handle both. init
 * must run first: the search methods return false without it, and setServerInfo uses the scanner
 * it creates. Each new Wi-Fi host queues a background POST that sends this device's info and
 * parses the reply.
 */
package com.cyvolio.fastpass.fb.host;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.fastpass.fb.bt.BTManager;
import com.cyvolio.fastpass.fb.friends.FriendManager;
import com.cyvolio.fastpass.fb.host.scan.ScanNet;
import com.cyvolio.fastpass.fb.server.SsdpServer;
import com.cyvolio.fastpass.task.server.CommandXMLParser;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HostManager {
	
	private static final String TAG = "HostManager";
	
	public static final int UI_RECEIVEMODE_TIME 	=	5000;
	
	//主机发现处理
	public static final int HTTP_FIND_HOST			=	1000;
	/**
	 * Scanners post these discovery codes to the host handler with a Bundle, or with a
	 * BluetoothDevice in obj for BT_FIND_HOST; the host handler then sends the same code to the UI
	 * handler with no data.
	 */
	public static final int HTTP_FINISH_SEARCH		=	1001;
	public static final int SSDP_FIND_HOST			=	1002;
	public static final int SSDP_HOST_ONLINE		=	1003;
	public static final int SSDP_HOST_OFFLINE		=	1004;
	public static final int SSDP_NICKNAME_CHANGE	=	1005;
	public static final int SSDP_FINISH_SEARCH		=	1006;
	
	public static final int BT_FIND_HOST			=	1007;
	public static final int BT_FINISH_SEARCH		=	1008;
	
	public static final int HOST_RECEIVE_LIFETIME	=	1009;
	public static final int HOST_LIST_CHANGE		=	1010;
	public static final int HOST_AVATAR_CHANGE		=	1011;
	/**
	 * HOST_GET_AVATAR and HOST_CLEAR_WIFI are handled only inside the host handler and never reach
	 * the UI.
	 */
	public static final int HOST_GET_AVATAR			=	1012;
	public static final int HOST_BT_STATE_CHANGE	=	1013;
	public static final int HOST_CLEAR_WIFI			=	1014;
	
	/**
	 * Bundle keys for the strings that discovery messages carry and that processNewHostAdd writes
	 * for HOST_GET_AVATAR.
	 */
	public static final String HOST_IP			=	"ip";
	public static final String HOST_PORT		=	"port";
	public static final String HOST_DESC		=	"description";
	public static final String HOST_LIFETIME	=	"lifetime";
	public static final String HOST_LOCATION	=	"location";
	
	
    private static HostManager mInstance		= null;
    private ScanNet mScanNet                    = null;
	/**
	 * Keys are peer ids and BT-MAC-derived ids, and one HostInfo can sit under both, so
	 * getHostList drops duplicates; Hashtable synchronizes each single get, put or remove.
	 */
	protected 	Map<String, HostInfo> 	mHostTable 	= new Hashtable<String, HostInfo>();
	private 	boolean 				mbInit		= false;
	
	private Handler 	mHostHandler	= null;
	private Handler 	mUIHandler		= null;
	private	ServerInfo	mServerInfo		= null;
	private SsdpServer		mssdpServer = null;
	private AvatarLoaderManager	mAvatarLoadManager = null;
    /**
     * Kept outside mHostTable; getHostInfoByPeerId searches it linearly, and only when the table
     * has no entry for the id.
     */
    protected List<HostInfo> mWbTranList = null;
	private Context		mContext		= null;

	private HostManager() {		
	}
	
	/**
	 * Runs the host-info POSTs on at most three threads, so the handler's Looper thread never
	 * waits on the network; after stopImageLoadTask the next addImageLoadTask builds a fresh pool.
	 */
	private final class AvatarLoaderManager {
		private static final int MAX_THREAD_NUM = 3;
		private ExecutorService executor = null;
		
		public AvatarLoaderManager() {
			executor = Executors.newFixedThreadPool(MAX_THREAD_NUM);
		}
		
		public void addImageLoadTask(HostAvatarThread run) {
			if (executor == null) {
				executor = Executors.newFixedThreadPool(MAX_THREAD_NUM);
			}
			executor.submit(run);
		}
		
		public void stopImageLoadTask() {
			if (executor != null) {
				executor.shutdown();
				try {
					// Waits up to 200 ms for queued posts to finish and then interrupts what is
					// still running; an interrupted wait also falls through to shutdownNow.
					if (!executor.awaitTermination(200, TimeUnit.MILLISECONDS)) {  
						executor.shutdownNow();  
	                }					
				} catch (Exception e) {
					executor.shutdownNow();
				} 	
				// Cleared so that addImageLoadTask creates a new pool instead of submitting to a
				// shut-down executor, which would throw RejectedExecutionException.
				executor = null;		
			}
		}
	}
	
	/**
	 * Carries one host's address into the pool; run uses getHostInfoFromPost, not
	 * getHostAvatarFromHttp.
	 */
	private final class HostAvatarThread implements Runnable {
		private String mIp = null;
		private String mPort = null;
		
		public HostAvatarThread(String ip, String port) {
			this.mIp = ip;
			this.mPort = port;
		}

		@Override
		public void run() {
			getHostInfoFromPost(mIp, mPort);	
		}
	}
	
	public static HostManager getInstance() {
		if (mInstance == null) {
			// Locks on the TAG string constant only for the first creation.
			synchronized (TAG) {
				if (mInstance == null) {
					mInstance = new HostManager();
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * Runs once; later calls do nothing, even with another context. The no-argument Handler binds
	 * to the calling thread's Looper, so init must be called on a thread that has one, and every
	 * message below is handled there.
	 */
	public void init(Context mContext) {
		if (!mbInit) {
			initHandler();
			mScanNet = new ScanNet(mContext);
			mScanNet.setManagehandler(mHostHandler);
			mAvatarLoadManager = new AvatarLoaderManager();
			// Holds the application context rather than the caller's, so the long-lived singleton
			// keeps no Activity alive.
			this.mContext = mContext.getApplicationContext();
			// Bluetooth switched on later starts the BT server and a BT search (BTManager).
			BTManager.getInstance().listenBTchanged(this.mContext);
			mbInit = true;
		}
	}
	
	private void initHandler() {
		mHostHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {				
				// The Bundle-based discovery cases all go through getHostFromBundle and differ
				// only in the code they log and forward.
				switch(msg.what) {
				case HTTP_FIND_HOST: {
					Bundle data = msg.getData();
					getHostFromBundle(data, HTTP_FIND_HOST);
				}
					break;
					
				case HTTP_FINISH_SEARCH:
					if (mUIHandler != null) {
						Message message = mUIHandler.obtainMessage(HTTP_FINISH_SEARCH);
						message.sendToTarget();
					}
					break;
					
				case SSDP_FIND_HOST: {
					Bundle data = msg.getData();
					getHostFromBundle(data, SSDP_FIND_HOST);
				}
					break;
					
				case SSDP_HOST_ONLINE: {
					Bundle data = msg.getData();
					getHostFromBundle(data, SSDP_HOST_ONLINE);
				}
					break;
					
				case SSDP_HOST_OFFLINE: {
					Bundle data = msg.getData();
					// An offline notice is matched only by the peer_id= value in its description.
					// This device's own id is ignored; a known host loses Wi-Fi and is removed
					// only if Bluetooth is unavailable too.
					if (!data.isEmpty()) {
						String desc = data.getString(HOST_DESC);
						String peerid = HostInfo.getValueByKey(desc, "peer_id=");
						if (mServerInfo.mpeerId.equals(peerid)) {
							UtilAndroid.log(TAG, "SSDP_HOST_OFFLINE: myself peerid, ignore");
						} else {
							UtilAndroid.log(TAG, "SSDP_HOST_OFFLINE: peerId=" + peerid);
							HostInfo info = getHostInfoByPeerId(peerid);
							if (info != null) {
								disableHostWIFIConn(info);
							}
						}
					}
				}
					break;
					
				case SSDP_NICKNAME_CHANGE: {
					Bundle data = msg.getData();
					getHostFromBundle(data, SSDP_NICKNAME_CHANGE);
				}
					break;
					
				case SSDP_FINISH_SEARCH:
					if (mUIHandler != null) {
						Message message = mUIHandler.obtainMessage(SSDP_FINISH_SEARCH);
						message.sendToTarget();
					}
					break;
					
				case BT_FIND_HOST: {
					BluetoothDevice bluetoothDevice = (BluetoothDevice) msg.obj;
					String peerId = null;
					if (null != bluetoothDevice) {
						HostInfo btHostInfo = HostInfo.createBtHostInfo(bluetoothDevice.getAddress(), bluetoothDevice.getName());
						// A peer id that FriendManager stored for this MAC (addBtMap in
						// getHostInfoByHostInfo records such pairs) links the BT sighting to the
						// Wi-Fi entry. The two then merge into one HostInfo, and the saved
						// nickname replaces the Bluetooth name.
						peerId = FriendManager.getInstance().getPeeridByMacAddress(bluetoothDevice.getAddress());
						if (peerId != null) {
							btHostInfo.setPeerId(peerId);
							
							String deviceName = FriendManager.getInstance().getNickNameByPeerid(peerId);
							if (deviceName != null && deviceName.length() > 0) {
								btHostInfo.setDeviceName(deviceName);
							}
						}
						UtilAndroid.log(TAG, "BT_FIND_HOST: " + btHostInfo.mdeviceName + btHostInfo.mbtMacAddr);
						// arg1 of a BT_FIND_HOST message carries the product id.
						btHostInfo.setProductId(msg.arg1);
						// The result is never null here, because a non-null argument comes back
						// either as itself or as the existing entry; the UI hears of it only when
						// isChanged is true.
						if (getHostInfoByHostInfo(btHostInfo).isChanged() && (mUIHandler != null)) {
							Message message = mUIHandler.obtainMessage(BT_FIND_HOST);
							message.sendToTarget();
						}
					}
				}
					break;
					
				case BT_FINISH_SEARCH:
					if (mUIHandler != null) {
						Message message = mUIHandler.obtainMessage(BT_FINISH_SEARCH);
						message.sendToTarget();
					}
					break;
					
				 case HOST_GET_AVATAR: {
					 Bundle data = msg.getData();
					 String dst_ip = data.getString(HOST_IP);
					 String dst_port = data.getString(HOST_PORT);
					 // The POST can take up to the 20-second timeouts, so it goes to the pool
					 // rather than running on this handler's thread.
					 mAvatarLoadManager.addImageLoadTask(new HostAvatarThread(dst_ip,dst_port));
				 }
				 	break;
				 
				 case HOST_CLEAR_WIFI: {
					 // Wi-Fi state is dropped before the rescan, so hosts that do not answer again
					 // disappear, while Bluetooth-reachable hosts stay listed with Wi-Fi marked
					 // off.
					 clearAllWifiHost();
					 startWifiSearch(6);
				 }
				 	break;
					
				default:
					break;
				}
			}
			
		};
	}

    /**
     * Works like clearAllWifiHost but for Bluetooth: each BT-reachable host loses that flag, and
     * one with no Wi-Fi is removed under the current key and under its peer id. Keys are copied
     * first because removing while iterating the live key set would throw
     * ConcurrentModificationException.
     */
    private void clearAllBTHost() {
        Set<String> keys = mHostTable.keySet();
        String deleteKeys[] = new String[keys.size()];
        keys.toArray(deleteKeys);
        String tempkey = null;
        for (int i=0; i<deleteKeys.length; i++) {
            tempkey = deleteKeys[i];
            HostInfo info = mHostTable.get(tempkey);
            if (info != null && info.canBTLink()) {
                info.setCanBTLink(false);
                if (!info.canWifiLink()) {	//wifi不可用，删除主机
                    String wifiPeerId = info.getPeerId();
                    if (tempkey != null) {
                        mHostTable.remove(tempkey);
                    }
                    
                    if (wifiPeerId != null) {
                        mHostTable.remove(wifiPeerId);
                    }
                }
            }
        }
        if (mUIHandler != null) {
            Message message = mUIHandler.obtainMessage(HOST_LIST_CHANGE);
            message.sendToTarget();
        }
    }
    
	/**
	 * 取消所有主机的wifi连接状态，并移除不能建立蓝牙连接的主机
	 */
	public void clearAllWifiHost() {
	    // Keys are copied to an array so entries can be removed inside the loop; a host met again
	    // under its second key is then either gone (null) or already has Wi-Fi off, so it is
	    // skipped.
	    Set<String> keys = mHostTable.keySet();
        String deleteKeys[] = new String[keys.size()];
        keys.toArray(deleteKeys);
        String tempkey = null;
        for (int i=0; i<deleteKeys.length; i++) {
            tempkey = deleteKeys[i];
            HostInfo info = mHostTable.get(tempkey);
            if (info != null && info.canWifiLink()) {
                info.setCanWifiLink(false);
                if (!info.canBTLink()) {	//蓝牙不可用，删除主机
                    String btPeerId = info.getPeerIdOfBtMac();
                    String wifiPeerId = info.getPeerId();
                    // Removes the current key plus both ids the host can be stored under, so no
                    // alias of it is left in the table.
                    mHostTable.remove(tempkey);
                    
                    if (btPeerId != null) {
                        mHostTable.remove(btPeerId);
                    }
                    if (wifiPeerId != null) {
                        mHostTable.remove(wifiPeerId);
                    }
                }
            }
        }
        // The UI is notified even when nothing was removed.
        if (mUIHandler != null) {
			Message message = mUIHandler.obtainMessage(HOST_LIST_CHANGE);
			message.sendToTarget();
		}
	}
	
	/**
	 * Both keys of one host point at the same object, so an expired host is removed under each
	 * alias within the same pass.
	 */
	private void clearAllOutOfTimeHost() {
		Set<String> keys = mHostTable.keySet();
		String deleteKeys[] = new String[keys.size()];
		keys.toArray(deleteKeys);
		for (int i=0; i<deleteKeys.length; i++) {
			HostInfo info = mHostTable.get(deleteKeys[i]);			
			if (info.isOutOfTime()) {
				mHostTable.remove(deleteKeys[i]);
			}
		}
		if (mUIHandler != null) {
			Message message = mUIHandler.obtainMessage(HOST_LIST_CHANGE);
			message.sendToTarget();
		}
	}
	
	public void clearAllHost() {
		mHostTable.clear();
	}
	
	public boolean startWifiSearch(int maxSearchNum) {
		if (!mbInit)
			return false;
		
		// Expired hosts are pruned before scanning, so the list starts from recent sightings only.
		clearAllOutOfTimeHost();
		
		mScanNet.startScanNet(102);
		
		if (mssdpServer != null) {
			mssdpServer.search(maxSearchNum);
		}
		
		// True means only that the subnet scan was started; SSDP is searched only if setSsdpServer
		// supplied a server.
		return true;
	}
	
	/**
	 * 发现所有的局域网络
	 */
	public boolean startWifiSearchAllSubnet(int maxSearchNum) {
		// Unlike startWifiSearch, this requires a registered UI handler and does not prune expired
		// hosts first.
		if (!mbInit || (mUIHandler == null))
			return false;
		
		mScanNet.startScanNet(100);
		
		if (mssdpServer != null) {
			mssdpServer.search(maxSearchNum);
		}
		
		return true;
	}
	
	public boolean stopWifiSearch() {
		if (!mbInit)
			return false;
		
		// Only the subnet scan is stopped; an SSDP search already started is not touched here.
		mScanNet.stopScanNet();
		return true;
	}
	
	/**
	 * With Bluetooth on, starts the BT server so peers can send here, and a BT discovery whose
	 * paired and found devices come back as BT_FIND_HOST.
	 */
	public boolean startBTSearch() {
		if (!mbInit)
			return false;
		BTManager btManager = BTManager.getInstance();
		if (btManager.isEnableBT()) {
			btManager.startBTServer();
			// The handler is set before discovery starts, so devices found right away already have
			// a target.
			btManager.setHandler(mHostHandler);
			btManager.startDiscovery(mContext);
		}
		// Also returns true when Bluetooth is off and nothing was started.
		return true;
	}
	
	public boolean stopBTSearch() {
		if (!mbInit)
			return false;
		BTManager.getInstance().stopDiscovery(mContext);
		return true;
	}
	
	public boolean sendNickNameUpdate() {
		if (!mbInit || (mssdpServer == null))
			return false;
		
		mssdpServer.updateNickName();
		
		return true;
	}
	
	/**
	 * Does not call the SSDP server itself. It re-runs the new-host step for every listed host, so
	 * each Wi-Fi host gets a fresh POST and friend record, while the others only get their
	 * nickname refreshed.
	 */
	public boolean sendAvatarUpdate() {
		if (!mbInit || (mssdpServer == null)) {
			return false;
		}
		
		HostManager hostManager = HostManager.getInstance();
		List<HostInfo> hostInfoList = hostManager.getHostList();
		
		for (int i = 0; i < hostInfoList.size(); i++) {
			processNewHostAdd(hostInfoList.get(i));
		}
		return true;
	}
	
	/**
	 * getHostFromBundle and the offline case read mip and mpeerId from this object to ignore this
	 * device's own announcements, so it must be set before discovery messages arrive.
	 */
	public void setServerInfo(ServerInfo serverInfo) {
		this.mServerInfo = serverInfo;
		mScanNet.setServerInfo(serverInfo);
	}
	
	/**
	 * Own announcements are dropped twice: by IP before parsing, and by peer id after
	 * createHostInfo reads the description. If parsing yields null, the merge returns null and
	 * nothing else happens.
	 */
	private void getHostFromBundle(Bundle data, int msgWhat) {
		if (data.isEmpty())
			return;
		boolean bchange = false;
		
		String ip = data.getString(HOST_IP);
		String port = data.getString(HOST_PORT);
		String desc = data.getString(HOST_DESC);
		if (mServerInfo.mip.equals(ip)) {
			UtilAndroid.log(TAG, msgWhat + ": myself ip, ignore");
			return;
		}
		
		UtilAndroid.log(TAG, msgWhat + ": " + ip + " " + port + " " + desc);
		
		HostInfo info = HostInfo.createHostInfo(ip, desc);
		
		if (info != null && mServerInfo.mpeerId.equals(info.mpeerId)) {
			UtilAndroid.log(TAG, msgWhat + ": myself peerid, ignore");
			return;
		}
		
		HostInfo hostInfo = getHostInfoByHostInfo(info);
		if (hostInfo == null) {
			return;
		}
		// Only a real change updates the friend record and reaches the UI; with no UI handler
		// registered, neither happens.
		bchange = hostInfo.isChanged();
		if (bchange && (mUIHandler != null)) {
		    if (hostInfo.getPeerId() != null && hostInfo.getDeviceName() != null) {
                FriendManager.getInstance().saveFriend(hostInfo.getPeerId(), hostInfo.getDeviceName(), hostInfo.getProductId());
            }
			Message message = mUIHandler.obtainMessage(msgWhat);
			message.sendToTarget();
		}
	}
	
	/**
	 * 收到新主机时的处理，如向服务器发送有关新主机消息的http请求，从服务器获取对于主机的头像
	 * @param hostInfo 发现的新的主机
	 */
	private void processNewHostAdd(HostInfo hostInfo) {
		UtilAndroid.log(TAG, "processNewHostAdd peerid:" + hostInfo.mpeerId);
		if (hostInfo.canWifiLink()) {
			// The POST is not made here. The message hands it to the avatar pool, so a caller on
			// the handler thread inside the synchronized merge does not block.
			Message message = mHostHandler.obtainMessage(HOST_GET_AVATAR);
			Bundle data = new Bundle();
			data.putString(HOST_IP, hostInfo.getHostIp());
			data.putString(HOST_PORT, hostInfo.getHostPort());
			message.setData(data);
			message.sendToTarget();
			
			FriendManager.getInstance().saveFriend(hostInfo.getPeerId(), 
					hostInfo.getDeviceName(), hostInfo.getProductId());
			
        }
        else {
        	// A host without Wi-Fi cannot be queried, so a nickname saved earlier for its peer id
        	// is used if there is one.
        	String deviceName = FriendManager.getInstance().getNickNameByPeerid(hostInfo.getPeerId());
            if (deviceName != null && deviceName.length() > 0) {
                hostInfo.setDeviceName(deviceName);
            }
        }
	}
	
	
	/**
	 * Merges a parsed host into the table and returns the entry to use. It looks up by peer id,
	 * then by BT-MAC id; an existing entry absorbs the new data through updateInfo, otherwise the
	 * argument becomes the entry. The result is stored under every non-null key. Example: a
	 * sighting with peer id P and MAC key B, where P already came from SSDP, updates that entry
	 * and adds B pointing at it.
	 */
	public synchronized HostInfo getHostInfoByHostInfo(HostInfo hostInfo) {
		if (hostInfo == null) {
			return null;
		}
		
		// Such hosts are only recorded with FriendManager and returned unchanged; they are not put
		// in mHostTable.
		if (hostInfo.canWBTranLink()) {//微博进行中转的服务器暂不做处理
		    if (hostInfo.getPeerId() != null && hostInfo.getDeviceName() != null) {
                FriendManager.getInstance().saveFriendForWBTransit(hostInfo.getPeerId(), 
                        hostInfo.getDeviceName(), hostInfo.getProductId());
            }
		    return hostInfo;
		}
		
		
        String key = hostInfo.mpeerId;
        String btMacKey = hostInfo.getPeerIdOfBtMac();
        boolean isNewHost = false;
        HostInfo tmpInfo = getHostInfoByPeerId(key);
        if (tmpInfo == null) {
            tmpInfo = getHostInfoByPeerId(btMacKey);
            // When the peer id is new, the BT address to peer id pair is stored, so later
            // BT_FIND_HOST messages can resolve the peer id.
            if (null != hostInfo.getPeerId()) {
            	FriendManager.getInstance().addBtMap(hostInfo.getBtAddress(), hostInfo.getPeerId());
			}
            if (hostInfo.getPeerId() != null && hostInfo.getDeviceName() != null) {
                FriendManager.getInstance().saveFriend(hostInfo.getPeerId(), 
                        hostInfo.getDeviceName(), hostInfo.getProductId());
            }
        }
        if (tmpInfo != null) {
            tmpInfo.updateInfo(hostInfo);
            // Any merge into an existing entry notifies the UI, whether or not isChanged is true.
            if (mUIHandler != null) {
                Message message = mUIHandler.obtainMessage(HOST_LIST_CHANGE);
                message.sendToTarget();
            }
        } else {
            isNewHost = true;
            tmpInfo = hostInfo;
        }
        if (key != null) {
            mHostTable.put(key, tmpInfo);
        }
        if (btMacKey != null) {
            mHostTable.put(btMacKey, tmpInfo);
        }
        
        // Runs after the puts, so the new entry is already listed when its POST is queued.
        if (isNewHost) {
            processNewHostAdd(tmpInfo);
        }
        return tmpInfo;
	}
	
	public HostInfo getHostInfoByPeerId(String peerId) {
	    HostInfo info = null;
	    // A null id skips the table and also gets null from the transit-list fallback.
	    if (peerId != null) {
            info = mHostTable.get(peerId);
        }
        if (info == null) {
            info = getWbTranHostByPeerId(peerId);
        }
        return info;
	}
	
	public HostInfo getHostInfoByBtMac(String btMac) {
	    if (btMac != null) {
	        // Converts the MAC to the same derived key that BT hosts are stored under.
	        String btMacPeerId = HostInfo.getPeerIdOfBtMac(btMac);
	        return mHostTable.get(btMacPeerId);
        }
	    return null;
	}
	
	private HostInfo getWbTranHostByPeerId(String peerId) {
	    if ((peerId == null) || (mWbTranList == null) || mWbTranList.isEmpty()) {
            return null;
        }
	    int len = mWbTranList.size();
        for (int i =0; i < len; i++) {
            HostInfo hostInfo = mWbTranList.get(i);
            if (peerId.equals(hostInfo.mpeerId)) {
               return hostInfo ;
            }
        }
	    return null;
	}
	
	/**
	 * Builds a new list on each call. Duplicates from the two-key storage are skipped through
	 * contains, which uses HostInfo.equals and scans the list for every key. Wi-Fi-capable hosts
	 * are inserted at the front, so among themselves they come out in reverse key order.
	 */
	public List<HostInfo> getHostList() {
		List<HostInfo> infoList = new LinkedList<HostInfo>();
		Set<String> keys = mHostTable.keySet();
		String curKey[] = new String[keys.size()];
		keys.toArray(curKey);
		for (int i=0; i<curKey.length; i++) {
			HostInfo info = mHostTable.get(curKey[i]);
			
			if (infoList.contains(info))
				continue;
            //可以进行Wifi传输设备添加到头部
		    if (info.canWifiLink()) {
                infoList.add(0, info);
            } else {
                infoList.add(info);
            }
		}
		
		return infoList;
	}
	
	public void notifyHostAvatarChange(String hostInfo) {
		if (mUIHandler != null) {
			Message message = mUIHandler.obtainMessage(HOST_AVATAR_CHANGE);
			// obj carries the caller's string to the UI unchanged.
			message.obj = hostInfo;
			message.sendToTarget();
		}
	}
	
	public void setSsdpServer(SsdpServer ssdpServer) {
		mssdpServer = ssdpServer;
	}
	
	public void startSSDPServer() {
		if (mssdpServer != null)
			mssdpServer.start();
	}
	
	public void stopSSDPServer(boolean bsleep) {
		if (mssdpServer != null)
			mssdpServer.stop(bsleep);
	}
	
	public boolean isInitializeHostManager() {
		return mbInit;
	}
	
	/**
	 * Sends the same request as getHostInfoFromPost, but over HttpURLConnection: it POSTs this
	 * device's ServerInfo XML to the peer and passes the reply to CommandXMLParser. Any failure is
	 * only logged, and the streams and connection are closed afterwards either way.
	 */
	public void getHostAvatarFromHttp(String ip, String port) {
		HttpURLConnection urlConn = null;
		OutputStream strOutput = null;
		InputStream strInput = null;
		
		String url = "http://" + ip + ":" + port +"/xl_server_info?cmd";
		try {
			String xml = ServerInfo.getInstance().toXML(2000);
			
			URL httpURL = new URL(url);		
			urlConn = (HttpURLConnection)httpURL.openConnection();
			
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestMethod("POST");
			
			urlConn.setConnectTimeout(20 * 1000);
			urlConn.setReadTimeout(20 * 1000);
			
			strOutput = urlConn.getOutputStream();
			strOutput.write(xml.getBytes());
			strOutput.flush();
			strOutput.close();
			
			strInput = urlConn.getInputStream();
			
			CommandXMLParser xmlCmdParser = new CommandXMLParser();
			XMLLoader xmlLoader = new XMLLoader(xmlCmdParser);
			xmlLoader.parse(strInput);			
		} catch (Exception e) {
			UtilAndroid.log(TAG, "POST " + url + " Exception: "+e.getMessage());
		}
		
		try {
			if (strInput != null)
				strInput.close();
		} catch (Exception e) {
		}
		try {
			if (strOutput != null)
				strOutput.close();
		} catch (Exception e) {
		}
		if (urlConn != null)
			urlConn.disconnect();
	}
	
	@SuppressWarnings("deprecation")
	public void getHostInfoFromPost(String ip, String port) {
		HttpClient client = new DefaultHttpClient();
	    client.getParams().setIntParameter("http.connection.timeout", 20000);  
	    client.getParams().setIntParameter("http.socket.timeout", 20000); 
		
	    String url = "http://" + ip + ":" + port +"/xl_server_info?cmd";
		HttpPost httpPost = new HttpPost(url);
		
		httpPost.setHeader("User-Agent", "Mozilla/4.0");
		httpPost.setHeader("Conncetion", "Keep-Alive");
		httpPost.setHeader("Accept", "*/*");
		
		try {
			String xml = ServerInfo.getInstance().toXML(2000);
			
			StringEntity se = new StringEntity(xml, "UTF-8");
			se.setContentType("text/html; charset=UTF-8");
			
			httpPost.setEntity(se);
			
			HttpResponse response = client.execute(httpPost);
			
			if (response.getStatusLine().getStatusCode() == 200) {
				try {	
					HttpEntity httpEntity = response.getEntity();
					InputStream inputStream = httpEntity.getContent();
					
					CommandXMLParser xmlCmdParser = new CommandXMLParser();
					XMLLoader xmlLoader = new XMLLoader(xmlCmdParser);
					xmlLoader.parse(inputStream);						
				} catch (Exception e) {
					UtilAndroid.log(TAG, "here parse Content error !!!!!!");
				}
			}
		} catch (Exception e) {
			UtilAndroid.log(TAG, "POST " + url + " Exception: "+e.getMessage());
		} finally {
			// A new client is built for each call, so its connection manager is shut down every
			// time, whether the request succeeded or failed.
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Holds one UI handler at a time, and a new registration replaces the old one. While none is
	 * set, change notices are dropped and getHostFromBundle also skips saving friends.
	 */
	public void registerUIHandler(Handler ui_handler) {
		mUIHandler = ui_handler;
	}
	
	public void unregisterUIHandler() {
		mUIHandler = null;
	}
    
	public Handler getHostHandler() {
		return mHostHandler;
	}

    public List<HostInfo> getWbTranList() {
        return mWbTranList;
    }

    /**
     * Keeps the caller's list object and saves each entry that has a peer id and a name as a
     * transit friend; a null or empty list turns off the lookup fallback.
     */
    public void setWbTranList(List<HostInfo> wbTranList) {
        mWbTranList = wbTranList;
        
        if (mWbTranList == null || mWbTranList.isEmpty()) {
            return;
        }
        
        int len = mWbTranList.size();
        for (int i =0; i < len; i++) {
            HostInfo hostInfo = mWbTranList.get(i);
            if (hostInfo != null && hostInfo.mpeerId != null && hostInfo.mdeviceName != null) {
                FriendManager.getInstance().saveFriendForWBTransit(hostInfo.getPeerId(), 
                        hostInfo.getDeviceName(), hostInfo.getProductId());
            }
        }
    }
    
    /**
     * 将主机标记为不能进行wifi传输，若蓝牙也不能传输则移除该主机
     * @param info
     */
    public void disableHostWIFIConn(HostInfo info) {
        info.setCanWifiLink(false);
        if (!info.canBTLink()) {//wifi和蓝牙都不能进行传输，将主机移除
            String peerId = info.mpeerId;
            String peerIdOfBtMac = info.getPeerIdOfBtMac();
            if (peerId != null) {
                mHostTable.remove(peerId);
            }
            if (peerIdOfBtMac != null) {
                mHostTable.remove(peerIdOfBtMac);
            }
        }
        
        // The UI gets SSDP_HOST_OFFLINE even when the host stays listed for Bluetooth.
        if (mUIHandler != null) {
            Message message = mUIHandler.obtainMessage(SSDP_HOST_OFFLINE);
            message.sendToTarget();
        }
    }

	/**
	 * If the SSDP server has a handler, message 3 goes there instead. Otherwise HOST_CLEAR_WIFI
	 * runs the clear-and-rescan path on this manager's own handler.
	 */
	public void notifyToClearWifiHost() {
		if (mssdpServer != null) {
			Handler handler = mssdpServer.getSsdpServerHandler();
			if (handler != null) {
				handler.obtainMessage(3).sendToTarget();
			} else {
				mHostHandler.obtainMessage(HOST_CLEAR_WIFI).sendToTarget();
			}
		} else {
			mHostHandler.obtainMessage(HOST_CLEAR_WIFI).sendToTarget();
		}
		
	}
}
