package com.cyvolio.fastpass.fb.host;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.fastpass.FastBoatApplication;
import com.cyvolio.fastpass.transit.TransitManager;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.util.LinkedList;
import java.util.List;

/**
 * Singleton that turns TransitManager messages into MSGID_TRANSIT_* messages for the handler given
 * to search.
 */
public class TransitHostManager {
    
    public static final int MSGID_TRANSIT_FIND_HOST = 3000;
    public static final int MSGID_TRANSIT_HOST_DEAD = 3001;
    public static final int MSGID_TRANSIT_UPDATE_SESSION = 3002;
    public static final int MSGID_TRANSIT_MATCH_SUCC_SENDER = 3003;
    public static final int MSGID_TRANSIT_MATCH_SUCC_RECEIVER = 3004;
    
    public static final String KEY_UPDATE_SESSIONID = "update_sessionid";
    
    private static TransitHostManager mInstance = null;
    
    public static int searchCount = 1;
    public static final String TAG = "XLTRHM";
    
    protected String sessionId;

    private Handler mTRHMHandler = null;
    private Handler mUIHandler = null;
    
    private int mAbility = -1;
    
    protected List<TransitHostInfo> mTransitHostList = new LinkedList<TransitHostInfo>();
    private Context mContext;
    
    
    private void clearHostList() {
        mTransitHostList.clear();
    }

    public static TransitHostManager getInstance() {
        // The TAG string constant serves as the lock for lazy creation.
        synchronized (TAG) {
            if (mInstance == null) {
                mInstance = new TransitHostManager();
            }
            return mInstance;
        }
    }
    
    /**
     * Anything other than a List is ignored; elements are taken to be NDevice, and devices missing
     * a devId or name are dropped.
     */
    private void getNDeviceFromMsg(Object obj) {
    	if (!(obj instanceof List)) return;
    	final List<TransitManager.NDevice> deviceList = (List<TransitManager.NDevice>)obj;
		for(TransitManager.NDevice ndevice : deviceList) {
			TransitHostInfo thi = new TransitHostInfo();
			thi.setDevId(String.valueOf(ndevice.id));
			thi.setName(ndevice.name);
			thi.setAbility(ndevice.ability);
			thi.sessionId = ndevice.sessionId;
			if (thi.getDevId() != null && thi.getName() != null) {
			    mTransitHostList.add(thi);
			    UtilAndroid.log("TransitLog", "【TRHM】 【get host】:" + thi.getDevId() + " / " + thi.getName());
			}
		}
		return;
    }

    private void initHandler() {
        // Handler() binds to the looper of the thread that first calls getInstance, so that thread
        // needs a Looper.
        mTRHMHandler = new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    // After stopSearch clears mUIHandler, incoming messages are discarded.
                    if (mUIHandler == null) return;
                    // message ids sent by TransitManager
                    switch (msg.what) {
                    // Found devices are appended; the list is emptied only when a new search
                    // starts.
                    case 5002:
                        getNDeviceFromMsg(msg.obj);
                        mUIHandler.obtainMessage(MSGID_TRANSIT_FIND_HOST).sendToTarget();
                        break;     
                    case 5003:
                        mUIHandler.obtainMessage(MSGID_TRANSIT_MATCH_SUCC_SENDER).sendToTarget();
                        break;
                    case 5004:
                        mUIHandler.obtainMessage(MSGID_TRANSIT_MATCH_SUCC_RECEIVER).sendToTarget();
                        break;
                    }
                }
            };
    }

    private TransitHostManager() {
        initHandler();
        mContext = FastBoatApplication.getContext();
    }
  
    public List<TransitHostInfo> getHostList() {
        return mTransitHostList;
    }
    
    /**
     * Clears earlier results and replaces the UI handler before starting a new transit session.
     */
    public String search(int searchType, Handler uiHandler) {
        mAbility = searchType;
        mUIHandler = uiHandler;
        clearHostList();
        // The name carries a counter that grows on each search, e.g. name + "1", then name + "2".
        String devname = UtilAndroid.getdeviceNmae(mContext) + searchCount;        
        String peerId = UtilAndroid.getPeerId(mContext);
        String swVersion = UtilAndroid.getVerName(mContext);
        
        String osVersion = "android";
        TransitManager.getInstance().startTransit(searchType, devname, peerId, swVersion, osVersion, mTRHMHandler);	
        
        searchCount++;
        return "TODO";
    }

    public void stopSearch() {
        mUIHandler = null;
        TransitManager.getInstance().stopPairListener();
    }
}
