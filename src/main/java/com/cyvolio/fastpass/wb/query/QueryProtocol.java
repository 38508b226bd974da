/*
 * Sends a query request that lists paths and reports the parsed reply to a caller-supplied
 * listener. query builds the node list, wraps it with the user and session attributes through the
 * inherited generateRequest, and posts it through XMLLoader with a QueryParser. When loading
 * completes, the callback turns HTTP 200 into 0, passes any other status on unchanged, and hands
 * over the parsed QueryList and this protocol object.
 */
package com.cyvolio.fastpass.wb.query;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.wb.Protocol;

import java.util.List;

public class QueryProtocol extends Protocol
{
	private static final String TAG = "QueryProtocol";
	private static final String WALKBOX_URL = "http://gateway.example/wireless_interface_walkbox";
	private static final String NETDISK_URL = "http://gateway.example/wireless_interface_netdisk";
	private QueryListener mQueryListener = null;
	
	public interface QueryListener
	{
		public void onCompleted(int error, QueryList queryList, QueryProtocol query);
	}
	
	/**
	 * @param userID 用户ID
	 * @param sessionId sessionId
	 * @param peerid 终端ID
	 * @param pathList 路径
	 */
	public void query(String userID, String sessionId, final String peerid, List<String> pathList, QueryListener queryListener)
	{
	    // The listener is read from this field when the reply arrives, so a second query on the
	    // same object before that point redirects the earlier reply to the newer listener.
	    mQueryListener = queryListener;
		String cmdContent = generateRequestContent(pathList);
		String cmd = "userid=\"" + userID + "\" sessionid=\"" + sessionId + "\"";
		String strXML = generateRequest("query_req", cmd, cmdContent);
		
		XMLLoader xl = new XMLLoader(new QueryParser());
		xl.loadURLByPostAES(WALKBOX_URL, null, strXML, new DataLoader.DataLoaderListener()
		{
			@Override
			public void loadCompleted(int statusCode, Object data, DataLoader dataLoader)
			{
				if (mQueryListener != null)
				{
					// Example: status 200 becomes 0, while 404 is passed on as 404.
					int error = 200 == statusCode ? 0 : statusCode;
					mQueryListener.onCompleted(error, (QueryList) data, QueryProtocol.this);
				}
			}
		});
	}
	
	/**
	 * Concatenates one self-closing node element per path, each escaped with getValidXmlString; an
	 * empty list gives an empty string.
	 */
	private String generateRequestContent(List<String> pathList)
	{
		String requestStr = "";

		int len = pathList.size();
		for (int i = 0; i < len; i++)
		{
			requestStr += "<node path=\"" + getValidXmlString(pathList.get(i))+ "\" />";
		}

		return requestStr;
	}
}
