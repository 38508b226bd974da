/*
 * Posts a batch commit request and hands the parsed reply to a listener. commit wraps the caller's
 * action elements with user, session and peer attributes under the commit_batch_req command,
 * builds a cookie, and sends the request with XMLLoader and a BatchCommitParser to one of two
 * endpoints chosen by type. The commit tasks in this package build the action XML and supply the
 * listener.
 */
package com.cyvolio.fastpass.wb.record.commit;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.WalkBox;

public class BatchCommitProtocol extends Protocol 
{
    private static final String CMD_TYPE_COMMIT_BATCH_REQ = "commit_batch_req";
    private BatchCommitListener mCommitListener    = null;
    
    public static final String COMMIT_ACTION_MKDIR = "mkdir";
    public static final String COMMIT_ACTION_ADD = "add_file";
    public static final String COMMIT_ACTION_REMOVE = "rm";
    
    public static final int TYPE_MEMO = 1;
    public static final int TYPE_NETDISK_ACTION = 2;
    
	public interface BatchCommitListener
	{
		public void onCompleted(int errCode, BatchCommitList batchCommitList);
	}
	
	public void commit(String userID, String sessionId, String content, String mPeerid, int type, BatchCommitListener runnable)
	{
		// Stored per object and read when the reply arrives, so reusing one object for overlapping
		// commits sends earlier replies to the latest listener.
		mCommitListener = runnable;
		String cmd = "userid=\"" + userID + "\" sessionid=\"" + sessionId + "\" peerid=\"" + mPeerid + "\"";
		// The cookie takes its session ID from WalkBox's current user info, not from the sessionId
		// argument.
		String cookie = ProtocolInfo.mCookies + "sessionid=" + WalkBox.getUserInfo().mSessionID;
        String strXML = generateRequest(CMD_TYPE_COMMIT_BATCH_REQ, cmd, content);
        
        XMLLoader xl = new XMLLoader(new BatchCommitParser());
        
        // TYPE_MEMO selects the memo endpoint; any other value, TYPE_NETDISK_ACTION included,
        // selects the timeline endpoint.
        String url = TYPE_MEMO == type ? "http://gateway.example/wireless_interface_memo"
                : "http://gateway.example/wireless_interface_timeline";
        xl.loadURLByPostAES(url, cookie, strXML, new DataLoader.DataLoaderListener()
        {
			@Override
			public void loadCompleted(int statusCode, Object data, DataLoader dataLoader)
			{
				if (mCommitListener != null)
				{
					// Example: 200 becomes 0, while 500 is passed on as 500.
					int error = statusCode == 200 ? 0 : statusCode;
					mCommitListener.onCompleted(error, (BatchCommitList) data);
				}
			}
        });
	}
}
