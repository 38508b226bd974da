package com.cyvolio.fastpass.utils;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts the feedback form to the feedback server on a worker thread. The listener is called on
 * that worker thread: 0 when the server answered 200, the HTTP status for any other answer, -1
 * when the request failed.
 */
public class FeedBackHelper {
	private static final String TAG = "FeedBackHelper";

	private static final String FEEDBACK_URL = "http://report.example/feedback";

	public interface OnFeedBackListener {
		void onCompleted(int result, Object obj);
	}

	private Context mContext;
	private OnFeedBackListener mListener;

	public FeedBackHelper(Context context, OnFeedBackListener listener) {
		mContext = context;
		mListener = listener;
	}

	/**
	 * Sends msg, qq, email and type with the app and OS versions, form-encoded. extra is handed
	 * back unchanged as the listener's obj.
	 */
	public void commit(final String msg, final String qq, final String email,
			final String type, final Object extra) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int result = post(msg, qq, email, type);
				UtilAndroid.log(TAG, "commit result: " + result);
				if (mListener != null) {
					mListener.onCompleted(result, extra);
				}
			}
		}, TAG).start();
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	private int post(String msg, String qq, String email, String type) {
		HttpURLConnection conn = null;
		try {
			String content = "msg=" + encode(msg) + "&qq=" + encode(qq)
					+ "&email=" + encode(email) + "&type=" + encode(type)
					+ "&ver=" + encode(UtilAndroid.getVerName(mContext))
					+ "&os=" + encode(UtilAndroid.getOsVersion());
			byte[] body = content.getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(FEEDBACK_URL).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();

			int code = conn.getResponseCode();
			return code == 200 ? 0 : code;
		} catch (Exception e) {
			UtilAndroid.loge(TAG, "post: " + e.getMessage());
			return -1;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
