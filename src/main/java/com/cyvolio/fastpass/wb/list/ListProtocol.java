/*
 * Lists one remote directory. list puts the user, owner, session, path, dcid, recursion, paging
 * and sort into a list_req command and posts it with loadURLByPostAES to the endpoint chosen by
 * type. InfoListParser parses the reply, and the HTTP result is turned into a code for the
 * ListListener.
 */
package com.cyvolio.fastpass.wb.list;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.wb.Protocol;
import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.WalkBox;

public class ListProtocol extends Protocol
{
	private static final String TAG = "ListProtocol";
	
	/**
	 * Stored on each call, so a second list on the same instance replaces the listener of the
	 * first.
	 */
	private ListListener mListListener = null;
	private static final String NETDISK_URL = "http://portal.m.cloud-disk.example/wireless_interface_netdisk";
    private static final String WALKBOX_URL = "http://portal.m.cloud-disk.example/wireless_interface_walkbox";
    
	public interface ListListener
	{
		void onCompleted(int errCode, InfoList list, ListProtocol info);
	}
	
	public void list(String userid, String ownerid, String session, String path, String dcid, boolean recursive, int offset, int max, String orderby,
					 boolean desc, String type, ListListener listener)
	{
		mListListener = listener;
		// Each value is wrapped in double quotes exactly as given, the path markup-escaped. For
		// example, offset 0 and max 100 become offset="0" max="100", and booleans print as true or false.
		String url1 = "userid=\"" + userid + "\"" + " " + "ownerid=\"" + ownerid + "\"" + " " + "sessionid=\"" + session + "\"" + " " + "path=\""
				+ getValidXmlString(path) + "\"" + " " + "dcid=\"" + dcid + "\"" + " " + "recursive=\"" + recursive + "\"" + " " + "offset=\"" + offset + "\"" + " "
				+ "max=\"" + max + "\"" + " " + "orderby=\"" + orderby + "\"" + " " + "desc=\"" + desc + "\"";
		String request = generateRequest("list_req", url1, null);
	
		// A type other than NETDISK or WALKBOX leaves url null.
		String url = null;
		if ("NETDISK".equals(type)) {
		    url = NETDISK_URL;
		} else if ("WALKBOX".equals(type)) {
		    url = WALKBOX_URL;
		}
		XMLLoader loader = new XMLLoader(new InfoListParser(path));
		// The cookie carries ProtocolInfo.mCookies plus the login mSessionID, while the request
		// body carries the session argument.
		loader.loadURLByPostAES(url, ProtocolInfo.mCookies + "sessionid=" +
		    					WalkBox.getUserInfo().mSessionID, request, new DataLoader.DataLoaderListener()
		{
			public void loadCompleted(int errCode, Object object, DataLoader loader)
			{
				// empty is 0, so adding it changes nothing. 200 becomes 0, and every other code
				// reaches the listener unchanged through either branch: a 403 arrives as 403,
				// which callers take as an expired session.
				int empty = 0;
				if (mListListener != null)
				{
					int code;
					// HTTP 200 is reported as success (0)
					if (200 == errCode)
					{
						code = empty + 0;
					}
					else if (ProtocolInfo.isErrorInProtocolInfo(errCode))
					{
						code = errCode;
					}
					else
					{
						code = empty + errCode;
					}
					
					// object is the parser's InfoList, or null when the reply held no Response
					// element.
					mListListener.onCompleted(code, (InfoList) object, ListProtocol.this);
				}
			}
		});

	}

}
