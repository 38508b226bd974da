/*
 * Builds statistic report URLs and sends them with HTTP GET when Wi-Fi is on, otherwise queues
 * them in a small SQLite table for later. A single eagerly created instance is reached through
 * getInstatnce, which replaces the shared static context on every call. The first report made
 * after a context is known runs init, which reads the version, peer and partner ids and opens the
 * queue. reportLanuch sends its own URL and then flushes up to 100 queued ones, while
 * reportTransportInfo only sends or queues its own. AsyncReport sends each batch on a background
 * thread and re-queues every URL whose result is not 0.
 */
package com.cyvolio.fastpass.utils;

import java.net.ProxySelector;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.util.EntityUtils;

public class ReportHelper {

	static private final String TAG = "ReportHelper";
	private StatDBHelper mDBhelper;
	/**
	 * Static and overwritten by each getInstatnce call, so it holds the latest caller's context;
	 * init, isWifiOk and saveReportData all read it.
	 */
	private static Context mContext = null;

	private static final String REPORT_URL_PREFIX = "http://report.example/?";

	private static ReportHelper mInstatnce = new ReportHelper();

	private String mAppVer;
	private String mOsVer = Build.VERSION.RELEASE;
	private String mPeerID;
	private String mPartnerID;
	private String mProductID = String.valueOf(26);

	// 10011 means report transport information.
	private String mActionCode = String.valueOf(10011);

	private boolean mInited = false;

	private void asyncReportCurrentData(String url) {
		// With Wi-Fi off the URL goes straight to the queue instead of being sent.
		if (!isWifiOk()) {
			saveReportData(url);
		} else {
			new AsyncReport().execute(new String[] { url });
		}
	}

	private void asyncReportHistoryData() {
		// Reading the queue runs on the calling thread; only the sending moves to the background
		// task.
		if (!isWifiOk() || null == mContext) {
			return;
		}

		String[] result = mDBhelper.findTopRaws(100);
		if (null != result && result.length > 0) {
			new AsyncReport().execute(result);
			// Deletes the fetched rows as soon as the batch is handed to the task, not after it
			// finishes. AsyncReport re-saves each URL that fails to send.
			mDBhelper.deleteReadedRaws();
		}
	}

	private boolean checkInited() {
		// Runs init at most once, and only after a context has been given; while there is none it
		// returns false and the report methods do nothing.
		if (!mInited) {
			if (null != mContext) {
				init();
			} else {
				return false;
			}
		}
		return true;
	}

	public static ReportHelper getInstatnce(Context context) {
		mContext = context;
		return mInstatnce;
	}

	/**
	 * Maps the outcome to one int: 0 for 200 or 304, the status code for other replies, -1 for a
	 * protocol error and -2 for an I/O error. A 500 reply thus returns 500, and AsyncReport queues
	 * its URL again.
	 */
	private Integer httpGetReport(HttpClient httpClient, String url) {
		UtilAndroid.log(TAG, "httpGetReport url : " + url);
		int ret = 0;
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpRes = httpClient.execute(httpGet);

			// Get status code
			int statusCode = httpRes.getStatusLine().getStatusCode();
			// frees the client's one connection for the next URL of the batch
			EntityUtils.consume(httpRes.getEntity());
			if ((statusCode == HttpStatus.SC_OK)
					|| (304 == statusCode)) {
				ret = 0;
			} else {
				ret = statusCode;
			}
		} catch (ClientProtocolException e) {
			ret = -1;
			UtilAndroid.loge(TAG, " httpGetReport ClientProtocolException : "
					+ e.getMessage());
		} catch (IOException e) {
			ret = -2;
			UtilAndroid.loge(TAG, " httpGetReport IOException : "
					+ e.getMessage());
		}

		UtilAndroid.log(TAG, "httpGetReport ret : " + ret);
		return ret;
	}

	private void init() {
		mAppVer = UtilAndroid.getVerName(mContext);
		mPeerID = UtilAndroid.getPeerId(mContext);
		mPartnerID = UtilAndroid.getPartnerID(mContext);
		// mDBhelper is created only here, so saveReportData and the queue methods depend on init
		// having run first.
		mDBhelper = new StatDBHelper(mContext);
		mInited = true;
	}

	private boolean isWifiOk() {
		if (null == mContext) {
			return false;
		}

		WifiManager wm = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		if (null == wm) {
			return false;
		}

		// Only the Wi-Fi enabled state is checked; without a context or the service the answer is
		// false.
		return wm.isWifiEnabled();
	}

	private void saveReportData(String url) {
		// Null or empty URLs and a missing context are skipped, and an insert failure is logged
		// and the URL dropped.
		if (mContext != null && url != null && !"".equals(url)) {
			try {
				mDBhelper.insert(url);
			} catch (Exception ex) {
				UtilAndroid.loge(TAG, "saveReportData:" + ex.getMessage());
			}
		}
	}

	public void reportLanuch() {
		if (!checkInited()) {
			UtilAndroid.log(TAG, "not init");
			return;
		}

		// t is in seconds and rd in milliseconds, so a clock reading of 5432 ms gives u6=5 and
		// rd=5432.
		long t = System.currentTimeMillis() / 1000;
		String urlQuery = REPORT_URL_PREFIX + "u=pgv_base_online&"
				+ "u1=" + mPeerID + "&u2=" + mAppVer + "&u3=" + mOsVer + "&u4="
				+ mPartnerID + "&u5=" + mProductID + "&u6=" + t + "&rd="
				+ System.currentTimeMillis();

		UtilAndroid.log(TAG, urlQuery);
		// The launch URL is handed off before the queue is flushed; if Wi-Fi is off, this call
		// queues it and the flush returns at once.
		asyncReportCurrentData(urlQuery);
		asyncReportHistoryData();
	}

	public void reportTransportInfo(String fileId, long size, int cost,
			int succ, int failed) {
		if (!checkInited()) {
			return;
		}

		long t = System.currentTimeMillis() / 1000;
		String urlQuery = REPORT_URL_PREFIX + "u=pgv_base_action_26_v&u1="
				+ mPeerID + "&u2=" + mProductID + "&u3=" + mAppVer + "&u4="
				+ mActionCode + "&u5=" + succ + "&u6=" + cost + "&u7=" + fileId
				+ "&u8=" + size + "&u9=" + System.currentTimeMillis() + "&u10="
				+ t + "&u11=" + failed;

		asyncReportCurrentData(urlQuery);
	}

	private class AsyncReport extends AsyncTask<String, Integer, Integer> {
		HttpClient httpClient = null;

		@Override
		protected Integer doInBackground(String... args) {
			int len = args.length;

			// Each batch gets its own client, which is shut down after the loop, so its
			// connections do not outlive the task.
			DefaultHttpClient client = new DefaultHttpClient();
			// Takes the phone's proxy setting, as the HttpURLConnection loads do.
			client.setRoutePlanner(new ProxySelectorRoutePlanner(
					client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
			httpClient = client;
			int ret = 0;
			if (null != httpClient) {

				for (int i = 0; i < len; i++) {

					ret = httpGetReport(httpClient, args[i]);
					if (ret != 0) {
						saveReportData(args[i]);
					}

				}
				httpClient.getConnectionManager().shutdown();
			}

			// ret comes from the last URL only; each failed URL is queued again above.

			return ret;
		}
	}

	/**
	 * Queue of report URLs in table STAT, oldest first by _ID. Its methods are synchronized so
	 * that the caller thread and AsyncReport, which re-queues failures, take turns on the
	 * database.
	 */
	private class StatDBHelper extends SQLiteOpenHelper {
		public static final String COLUMN_ID = "_ID";
		public static final String COLUMN_URL = "URL";

		private static final String DB_NAME = "uac.db";
		private static final int VERSION = 1;
		private static final String TABLE_NAME = "STAT";

		/**
		 * Holds the highest _ID returned by the last findTopRaws, and deleteReadedRaws removes
		 * every row up to it. Starting at 0, a delete before any read removes nothing, since
		 * AUTOINCREMENT ids begin at 1.
		 */
		private int mMaxReadedId = 0;

		public StatDBHelper(Context context) {
			super(context, DB_NAME, null, VERSION);
		}

		public void closeDB(SQLiteDatabase db) {
			if (db != null) {
				try {
					db.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		public synchronized int deleteReadedRaws() {
			SQLiteDatabase db = getWritableDatabase();
			int ret = 0;
			try {
				ret = db.delete(TABLE_NAME, COLUMN_ID + "<=" + mMaxReadedId,
						null);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				closeDB(db);
			}
			return ret;
		}

		public synchronized String[] findTopRaws(int maxNum) {
			SQLiteDatabase db = getReadableDatabase();
			String[] mDatas = null;
			try {
				// Ordered by ascending _ID with limit "0,maxNum", so at most maxNum of the oldest
				// rows come back. For ids 3, 4 and 7 it returns their three URLs and leaves
				// mMaxReadedId at 7; a failure re-queued afterwards gets an id above 7 and
				// survives the delete.
				Cursor cursor = db.query(TABLE_NAME, new String[] { COLUMN_ID,
						COLUMN_URL }, null, null, null, null, COLUMN_ID
						+ " ASC ", "0," + String.valueOf(maxNum));

				if (null != cursor) {
					// An empty table leaves mDatas null, and so does any exception; callers treat
					// null as nothing to send.
					if (cursor.moveToFirst()) {
						int LIST_SIZE = cursor.getCount();
						mDatas = new String[LIST_SIZE];
						int idIndex = cursor.getColumnIndex(COLUMN_ID);
						int urlIndex = cursor.getColumnIndex(COLUMN_URL);
						int i = 0;
						while (true) {
							int tmpId = cursor.getInt(idIndex);
							String tmpUrl = cursor.getString(urlIndex);
							mMaxReadedId = tmpId;
							mDatas[i++] = tmpUrl;

							if (!cursor.moveToNext()) {
								break;
							}
						}
					}

					cursor.close();
				}
			} catch (Exception ex) {
				mDatas = null;
				ex.printStackTrace();
			} finally {
				closeDB(db);
			}

			return mDatas;
		}

		/**
		 * 插入历史记录
		 */
		public synchronized long insert(String data) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_URL, data);

			// SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written.
			long rowid = db.insert(TABLE_NAME, null, values);

			db.close();

			return rowid;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			UtilAndroid.log(TAG, "Create " + DB_NAME + "...");
			db.execSQL("CREATE TABLE " + TABLE_NAME + "(" + COLUMN_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_URL
					+ " TEXT);");

			UtilAndroid.log(TAG, "Create db complete...");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			UtilAndroid.log(TAG, "Upgrade Stat.db");
			// Dropping and recreating inside one transaction discards every queued URL on a
			// version change, and rolls back to the old table if recreation fails.
			db.beginTransaction();
			try {
				String sql = " DROP TABLE IF EXISTS " + TABLE_NAME;
				db.execSQL(sql);
				UtilAndroid.log(TAG, "drop old table...");
				onCreate(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				UtilAndroid.log(TAG, "Upgrade complete...");
			}
		}
	}
}
