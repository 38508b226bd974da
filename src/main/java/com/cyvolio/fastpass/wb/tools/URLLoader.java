/*
 * Performs one HTTP GET or POST on a background thread and reports through listeners. Setters,
 * addArg and addCookie build up the URL, the cookie string and the listeners. loadByGet or
 * loadByPost copies the cookies and listeners into a URLLoaderTask and starts a new thread for it.
 * The task opens the connection, sends any body and reads the whole response into memory. It then
 * calls the header listener and the completion listener with the bytes and status, or calls the
 * error listener when writing or reading throws; all listeners run on that worker thread.
 */
package com.cyvolio.fastpass.wb.tools;

import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.ProtocolInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * URLLoader 利用HTTP来获取内容
 * </p>
 */
public class URLLoader {

	private static final String TAG = "URLLoader";
	
	public interface OnLoadHeaderCompletedListener {
		public void onHeaderCompleted(Map<String, List<String>> headers);
	}

	public interface OnLoadCompletedListener {
		/**
		 * @param context
		 *            数据内容
		 */
		public void onCompleted(byte[] context, int responseCode);
	}

	public interface OnLoadErrorListener {
		public void OnError(int err);
	}

	private String mUrl = null;
	private int mArgc = 0;
	private String mCookies = null;
	private OnLoadHeaderCompletedListener mHeaderCompletedListener = null;
	private OnLoadCompletedListener mCompletedListener = null;
	private OnLoadErrorListener mErrorListener = null;

	public void addArg(String arg, String value) {
		if (mUrl != null) {
			if (mArgc == 0) {
				mUrl += "?";
			} else {
				mUrl += "&";
			}

			mUrl += arg + "=" + URLEncoder.encode(value);
			mArgc++;
			
	        UtilAndroid.log(TAG, "addArg " + mArgc + ": " + mUrl);
		}
	}

	/**
	 * Joins repeated calls with ';', so "a=1" then "b=2" becomes "a=1;b=2", which is sent as a
	 * single Cookie header.
	 */
	public void addCookie(String cookies) {
		if (mCookies == null) {
			mCookies = cookies;
		} else {
			mCookies += ";" + cookies;
		}
        UtilAndroid.log(TAG, "addCookie: " + mCookies);
	}

	public void loadByGet() {
		// Cookies and listeners are copied into the task now, but the task reads mUrl only when it
		// runs, so a later setUrl or addArg can still change the request.
		URLLoaderTask task = new URLLoaderTask(mCookies, "GET",
				mHeaderCompletedListener, mCompletedListener, mErrorListener,
				null);
		try {
			new Thread(task).start();
		} catch (Exception e) {
		}
	}

	/**
	 * content must not be null. It is written on the worker thread, and a null ends the task
	 * through the error listener.
	 */
	public void loadByPost(String content) {
		loadByPost(content == null ? null : content.getBytes());
	}

	/**
	 * Posts the bytes as they are (an encrypted body).
	 */
	public void loadByPost(byte[] content) {
		URLLoaderTask task = new URLLoaderTask(mCookies, "POST",
				mHeaderCompletedListener, mCompletedListener, mErrorListener,
				content);
		try {
			new Thread(task).start();
		} catch (Exception e) {
		}
	}

	public void setOnLoadCompletedListener(OnLoadCompletedListener listener) {
		mCompletedListener = listener;
	}

	public void setOnLoadErrorListener(OnLoadErrorListener listener) {
		mErrorListener = listener;
	}

	public void setOnLoadHeaderCompletedListener(
			OnLoadHeaderCompletedListener listener) {
		mHeaderCompletedListener = listener;
	}

	public void setUrl(String url) {
		mUrl = url;
        UtilAndroid.log(TAG, "setUrl: " + mUrl);
	}

	private class URLLoaderTask implements Runnable {
		/**
		 * Set by openConnection and cleared by closeConnection or a failed open; run tests it for
		 * null to decide whether a request was opened.
		 */
		private HttpURLConnection mHttpConn = null;
		private OnLoadHeaderCompletedListener mHeaderCompletedListener = null;
		private OnLoadCompletedListener mCompletedListener = null;
		private OnLoadErrorListener mErrorListener = null;
		private String mRequestCookies;
		private byte[] mContent = null;
		private String mHttpMethod;

		public URLLoaderTask(String cookies, String method,
				OnLoadHeaderCompletedListener headerListener,
				OnLoadCompletedListener completeListener,
				OnLoadErrorListener errorListener, byte[] content) {
			mHttpConn = null;
			mRequestCookies = cookies;
			mHeaderCompletedListener = headerListener;
			mCompletedListener = completeListener;
			mErrorListener = errorListener;
			mContent = content;
			mHttpMethod = method;
		}

		private void closeConnection(InputStream inStream) {
			UtilAndroid.log(TAG, "/**************************************************/");
			try {
		        UtilAndroid.log(TAG, "closeInputStream: " + inStream);
				// A null stream, as when getInputStream threw, fails here and is caught, so the
				// connection is still disconnected below.
				inStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
		        UtilAndroid.log(TAG, "HttpConnection: " + mHttpConn);
				mHttpConn.disconnect();
				mHttpConn = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			UtilAndroid.log(TAG, "/**************************************************/");
		}

		/**
		 * Reports a status of 400 or above as it is; a failed connect or read reports
		 * ERROR_URLLOADER_READ, so no listener takes it for a 200.
		 */
		private void notifyError() {
			if (mErrorListener == null) {
				return;
			}
			int err = ProtocolInfo.ERROR_URLLOADER_READ;
			try {
				if (mHttpConn.getResponseCode() >= 400) {
					err = mHttpConn.getResponseCode();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mErrorListener.OnError(err);
		}

		private boolean openConnection(String method, byte[] content) {
			try {
				URL url;
				url = new URL(mUrl);
				mHttpConn = (HttpURLConnection) url.openConnection();
				// 模拟客户端
				mHttpConn.setRequestProperty("Referer", "http://referer-host.example");
				// 设置Keep-alive的值为true或false，true表示会话保持，不会断开与浏览器的网络通信
				mHttpConn.setRequestProperty("Keep-alive", "false");

				mHttpConn.setDoInput(true);
				mHttpConn.setUseCaches(false);

				// 链接超时
				mHttpConn.setConnectTimeout(30000);
				// 读取超时
				mHttpConn.setReadTimeout(30000);

				mHttpConn.setRequestMethod(method);

				if ("POST".equals(method)) {
					mHttpConn.setDoOutput(true);
					// An empty Accept-Encoding value accepts only the identity encoding, so the
					// reply body arrives uncompressed.
					mHttpConn.setRequestProperty("Accept-Encoding", "");
				}

			} catch (Exception e) {
				if (mHttpConn != null) {
					mHttpConn.disconnect();
					mHttpConn = null;
				}
				return false;
			}

			// The Cookie header is set only after the open succeeded; a failure above has already
			// returned false.
			if (mRequestCookies != null) {
				mHttpConn.setRequestProperty("Cookie", mRequestCookies);
			}
			return true;
		}

		@Override
		public void run() {
			InputStream inStream = null;
			// A failed open leaves mHttpConn null, and the test below then ends run without
			// calling any listener.
			if (mHttpMethod.equalsIgnoreCase("GET")) {
				openConnection("GET", null);
			} else {
				openConnection("POST", mContent);
			}
			if (mHttpConn != null) {
				byte[] temp = new byte[1024];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream(
						1024);
				if (mHttpMethod.equalsIgnoreCase("GET")) {
					try {
				        UtilAndroid.log(TAG, " start getInputStream");
						// getInputStream throws for status 400 and above. Those responses, and any
						// read failure, go to the error listener, so onCompleted only sees
						// lower codes.
						inStream = mHttpConn.getInputStream();
						UtilAndroid.log(TAG, "/**************************************************/");
						UtilAndroid.log(TAG, "getInputStream: " + inStream);
						UtilAndroid.log(TAG, "HttpConnection: " + mHttpConn);
						UtilAndroid.log(TAG, "/**************************************************/");
						int size;
						while ((size = inStream.read(temp)) != -1) {
							bytes.write(temp, 0, size);
						}
					} catch (Exception e) {
						notifyError();
						closeConnection(inStream);
						return;
					}
				} else {
					try {
						// Writing the body sends the request; the full reply is then read into
						// bytes the same way as for GET.
						OutputStream os = mHttpConn.getOutputStream();
						os.write(mContent);
						os.flush();
						os.close();

						inStream = mHttpConn.getInputStream();
						int size;
						while ((size = inStream.read(temp)) != -1) {
							bytes.write(temp, 0, size);
						}
					} catch (Exception e) {
						notifyError();
						closeConnection(inStream);
						return;
					}
				}
				// Headers are reported before the body, on the same worker thread.
				if (mHeaderCompletedListener != null) {
					mHeaderCompletedListener.onHeaderCompleted(mHttpConn
							.getHeaderFields());
				}

				// Stays 0 if the status cannot be read, and that 0 is passed on to onCompleted.
				int responseCode = 0;
				try {
					responseCode = mHttpConn.getResponseCode();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The connection is closed before onCompleted, so the listener only gets the
				// buffered bytes.
				closeConnection(inStream);
				if (mCompletedListener != null) {
					mCompletedListener.onCompleted(bytes.toByteArray(),
							responseCode);
				}
			}
		}
	}
}
