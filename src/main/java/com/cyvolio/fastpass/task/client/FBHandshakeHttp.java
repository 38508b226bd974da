/*
 * Sends a handshake for a list of files to the host and reports what the host already holds of
 * each. run POSTs an XML body, built by CmdSendFileReqParser from the inherited mFileInfoList and
 * mSourceType, to the host's URL prefix plus "/xl_server_info?cmd", with the cookies of the
 * ServerInfo singleton. It then parses the XML reply with CommandXMLParser. The outcome goes to
 * the inherited notifyResult: RESULT_REJECT on a non-200 status, 2 on a socket timeout, 3 on any
 * other exception, otherwise a result plus a map from each returned cid to its passed size.
 */
package com.cyvolio.fastpass.task.client;

import android.os.Handler;

import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.task.server.CmdSendFileReqParser;
import com.cyvolio.fastpass.task.server.CommandInfo;
import com.cyvolio.fastpass.task.server.CommandXMLParser;
import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FBHandshakeHttp extends FBHandshake {
	private static final String TAG = "FBHandshakeHttp";
	
	public FBHandshakeHttp(HostInfo hostInfo, List<FilesReqInfo.FileInfo> fileList, int sourceType, Handler handler, int cmd) {
		super(hostInfo, fileList, sourceType, handler, cmd);
	}

	@Override
	public void run() {
		// Declared outside the try so the finally block can close whichever of them was opened.
		URL url = null;
		HttpURLConnection conn = null;
		OutputStream os = null;
		InputStream is = null;
		UtilAndroid.log(TAG, "run begain");
		try {
			StringBuilder buff = new StringBuilder();
			buff.append(mHostInfo.getUrlPrefix());
			buff.append("/xl_server_info");
			buff.append("?cmd");
			url = new URL(buff.toString());
			UtilAndroid.log(TAG, "run url:"+ url);
			conn = (HttpURLConnection) url.openConnection();      
			conn.setDoInput(true);  
			// Output must be enabled before getOutputStream can be used to write the POST body.
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("User-Agent", "Mozilla/4.0");
			// The authority is the host plus the port, if the URL gives one.
			conn.setRequestProperty("Host", url.getAuthority());
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("Cookie", ServerInfo.getInstance().getCookiesString());
            UtilAndroid.log(TAG, "run conn.getOutputStream");
            os = conn.getOutputStream();  
            UtilAndroid.log(TAG, "run buildXmlOfHandshake");
            // If the builder returns null, the request is still sent, with an empty body.
            String req = CmdSendFileReqParser.buildXmlOfHandshake(mFileInfoList, mSourceType);
            if (req != null) {
            	os.write(req.getBytes());
            }
            os.flush();
            // The body is complete once the stream is closed; only then is the response status
            // read.
            os.close();
            UtilAndroid.log(TAG, "run sent req");
            // A reject is a 400 with no body, on which getInputStream would throw: the status is
            // checked first, so it is reported as result 1.
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
            	notifyResult(RESULT_REJECT);
            	return;
            }
            UtilAndroid.log(TAG, "run conn.getInputStream");
            is = conn.getInputStream();
			// parse.
            XMLLoader loader = new XMLLoader(new CommandXMLParser());
            CommandInfo cmdInfo = (CommandInfo) loader.parse(is);
            int ret = 0;
            List<String> needCancellationList = new ArrayList<String>();
            Map<String, Long> handledFileList = new HashMap<String, Long>();
            
            if (null != cmdInfo) {
            	// A reply whose command object is not a FilesReqInfo throws ClassCastException,
            	// which ends as result 3. A cid that appears twice keeps the later passed size.
            	FilesReqInfo handshakeReqInfo = (FilesReqInfo) cmdInfo.mCmdObj;
            	for (FilesReqInfo.FileInfo fi : handshakeReqInfo.mFileList) {
            		handledFileList.put(fi.mCid, fi.mPassedSize);
            	}
            }
			int code = conn.getResponseCode();
			conn.getResponseMessage();
			if (HttpURLConnection.HTTP_OK != code) {
				ret = 1;		// error.
			}
			UtilAndroid.log(TAG, "run got responseCode:" + code);
			
			// If the parser returns null, the result goes out without a file map.
			if (null == cmdInfo) {
				notifyResult(ret);
			} else {
				notifyResult(ret, handledFileList);
			}
		} catch (SocketTimeoutException e1) {
			UtilAndroid.log(TAG, "run SocketTimeoutException");
			notifyResult(2);
		} catch (Exception e) {
			UtilAndroid.log(TAG, "run Exception:"+ e.getMessage());
			notifyResult(3);
		} finally {
			// Runs on every path, including the early return on reject. One try covers all three
			// closes, so if one close throws, the closes after it are skipped.
			try {
				if (os != null) {
					os.close();
				}
				
				if (conn != null) {
					conn.disconnect();
				}
				
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				UtilAndroid.log(TAG, "close steam exception:"+ e.getMessage());
			}
		}
    }
}
