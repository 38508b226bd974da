package com.cyvolio.fastpass.fb.host.scan;

import com.cyvolio.fastpass.utils.UtilAndroid;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Probes one ip:port with a GET to /xl_server_info and reports the outcome through the listener.
 */
public class HttpLink implements Runnable {
    private static final String TAG = "HttpLink";
    
    public static final String HOST_IP     = "ip";
    public static final String HOST_PORT   = "port";
    public static final String HOST_COOKIE = "description";
    
    public static final int PORT_GET_COOKIE    = 1000;
    public static final int PORT_GET_NO_COOKIE = 1001;
    
    private String mIp   = null;
    private String mPort = null;
    private String mUrl  = null;
    
    private OnHttpLinkCompletedListener mListener = null;

	public HttpLink(String ip, String port, String path, OnHttpLinkCompletedListener l) {
        mIp = ip;
        mPort = port;
        mUrl = "http://"+ip+":"+port+"/xl_server_info?cmd";
        
        mListener = l;
	}
	
	private void getCookieFromGet() {
		String cookie = "";
        HttpClient httpClient = new DefaultHttpClient();
        // Connect and read timeouts of 200 ms make an unreachable address fail quickly.
        httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 200);
        httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 200);
        
        HttpGet get = new HttpGet(mUrl);
        try {
			HttpResponse resp = httpClient.execute(get);
			int respCode = resp.getStatusLine().getStatusCode();
			if(respCode == 200) {
				// Every Set-Cookie header's toString is appended with no separator, so header
				// names are included in the result.
				Header[] cookies = resp.getHeaders("Set-Cookie");
				if(cookies != null && cookies.length > 0) {
					for(int i=0; i<cookies.length; i++) {
						cookie += cookies[i].toString();
					}
				}				
			}
		} catch (Exception e) {
			UtilAndroid.log(TAG, "GET " + mUrl + " Exception: " + e.getMessage());
		}
		
		// The listener is called on the thread running this task, including after a failed
		// request.
		if (mListener != null) {
		    // Non-200 responses, exceptions and a missing header all give PORT_GET_NO_COOKIE with
		    // an empty string.
		    if (cookie.length() > 1) {
		        mListener.onHttpLickCompleted(PORT_GET_COOKIE, mIp, mPort, cookie);
		    } else {
		        mListener.onHttpLickCompleted(PORT_GET_NO_COOKIE, mIp, mPort, cookie);
		    }
        }
	}

    @Override
    public void run() {
        getCookieFromGet();
    }

    
    public interface OnHttpLinkCompletedListener {
        void onHttpLickCompleted (int code, final String ip, final String port, final String cookie);
    }
}
