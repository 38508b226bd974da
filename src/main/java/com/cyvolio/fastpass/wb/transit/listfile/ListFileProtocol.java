/*
 * Sends the list_trans_file_req command describing which transit files to list, then delivers the
 * parsed TransitFileInfoList to a callback. list joins the source, destination, read type and
 * order into an attribute string and wraps it with generateRequest. It posts it with the session
 * cookie through an XMLLoader driven by a ListFileParser. On completion it logs the raw error,
 * maps it and calls the listener.
 */
package com.cyvolio.fastpass.wb.transit.listfile;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.WalkBox;

import java.net.HttpURLConnection;

public class ListFileProtocol extends Protocol{
	private static final String CMD_LIST_TRANS_FILE_REQ = "list_trans_file_req";

	private static String TAG = "ListFileProtocol";
	
	 /**
	  * These values are sent as read_type by list, and the parser reads the same attribute back
	  * into TransitFileInfo.readType.
	  */
	 public static final int READ_TYPE_ONLY_NOT_READED = 0;//未读信息。
	public static final int READ_TYPE_ONLY_READED = 1;//已读信息。
	public static final int READ_TYPE_ALL = 2;//所有信息。
	/**
	 * Public and replaced by each list call; the completion callback reads it only when the load
	 * finishes.
	 */
	public ListFileListener mListener;
	
   


    public void list(String userid, 
    		String sessionid,
    		String peerid,
    		String dstUserid,
    		String dstPeerId,
    		String dstDevice,
    		String dstComputerName,
    		boolean isToAllDstDev,
    		int readType,
    		boolean isDesc,
    		ListFileListener listener) {
        mListener = listener;

        String xmldata = "userid=\"" + userid + "\" "
        		+"sessionid=\"" + sessionid + "\" "
        		+"peerid=\"" + peerid + "\" "
        		+"dst_userid=\"" + dstUserid  + "\" "
        		+"dst_peerid=\"" + dstPeerId  + "\" "
        		+"dst_device=\"" + Protocol.getValidXmlString(dstDevice) + "\" "
        		+"dst_computer_name=\"" + Protocol.getValidXmlString(dstComputerName) + "\" "
        		+"to_all_dst_dev=\"" + String.valueOf(isToAllDstDev) + "\" "
        		+"read_type=\"" + readType  + "\" "
        		+"is_msg_service=\"" + !WalkBox.isFastPassStarted  + "\" "
        		+ "desc=\"" + String.valueOf(isDesc) + "\" ";
        
        String requestString = generateRequest(CMD_LIST_TRANS_FILE_REQ, xmldata, null);
        String posturl = "http://portal.m.filebox.example/wireless_interface_trans";
    	String cookie = ProtocolInfo.mCookies + "sessionid=" + WalkBox.getUserInfo().mSessionID;
        ListFileParser parser = new ListFileParser();
        XMLLoader loader = new XMLLoader(parser);
        loader.loadURLByPostAES(posturl,cookie,requestString, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object result, DataLoader loader) {
				UtilAndroid.log(TAG, "error " + error + "   ");
				// HTTP 200 becomes 0, and any other code, such as 500, is passed on unchanged.
				int errorCode = error == HttpURLConnection.HTTP_OK ? 0 : error;
				if (mListener != null) {
					mListener.onCompleted(errorCode, (TransitFileInfoList)result);
				}
			}
		});
    }
    
    public interface ListFileListener{
      public void onCompleted(int error, TransitFileInfoList info);
    }

	
}
