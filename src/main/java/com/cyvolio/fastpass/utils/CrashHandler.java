package com.cyvolio.fastpass.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Default uncaught-exception handler. Each crash is saved as one report file (app version, device,
 * stack trace) in the app's files dir, then the previous default handler gets the exception.
 * sendPreviousReportsToServer posts the saved reports and deletes those the server took.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";

	private static final String CRASH_REPORT_URL = "http://report.example/crash";
	private static final String CRASH_FILE_PREFIX = "crash-";
	private static final String CRASH_FILE_SUFFIX = ".cr";

	private static CrashHandler mInstance = new CrashHandler();

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return mInstance;
	}

	/**
	 * Takes over as the default handler and keeps the one it replaces. A second init (a new
	 * Application in the same process) keeps the first previous handler, so a crash is not handed
	 * back to this handler.
	 */
	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		UtilAndroid.loge(TAG, "uncaughtException in " + thread.getName(), ex);
		saveCrashReport(thread, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Writes one report file named by the crash time. Returns the file, or null when it could not be
	 * written.
	 */
	private File saveCrashReport(Thread thread, Throwable ex) {
		if (mContext == null || ex == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		long time = System.currentTimeMillis();
		pw.println("time=" + time);
		pw.println("thread=" + thread.getName());
		// app version
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			pw.println("package=" + pi.packageName);
			pw.println("versionName=" + pi.versionName);
			pw.println("versionCode=" + pi.versionCode);
		} catch (Exception e) {
			pw.println("package=" + mContext.getPackageName());
		}
		// device
		pw.println("manufacturer=" + Build.MANUFACTURER);
		pw.println("model=" + Build.MODEL);
		pw.println("device=" + Build.DEVICE);
		pw.println("osVersion=" + Build.VERSION.RELEASE);
		pw.println("sdk=" + Build.VERSION.SDK_INT);
		pw.println();
		// stack trace, with its causes
		ex.printStackTrace(pw);
		pw.flush();

		File file = new File(mContext.getFilesDir(), CRASH_FILE_PREFIX + time
				+ CRASH_FILE_SUFFIX);
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			os.write(sw.toString().getBytes("UTF-8"));
			UtilAndroid.log(TAG, "crash report saved: " + file.getPath());
			return file;
		} catch (Exception e) {
			UtilAndroid.loge(TAG, "saveCrashReport: " + e.getMessage());
			return null;
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception e) {
			}
		}
	}

	private File[] getCrashReportFiles() {
		if (mContext == null) {
			return null;
		}
		return mContext.getFilesDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(CRASH_FILE_PREFIX)
						&& name.endsWith(CRASH_FILE_SUFFIX);
			}
		});
	}

	/**
	 * Posts the saved reports on a worker thread, one request each; a report is deleted once the
	 * server answers 200 and kept for the next start otherwise.
	 */
	public void sendPreviousReportsToServer() {
		final File[] files = getCrashReportFiles();
		if (files == null || files.length == 0) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (File f : files) {
					if (postReport(f) == 200) {
						f.delete();
						UtilAndroid.log(TAG, "crash report sent: " + f.getName());
					}
				}
			}
		}, TAG).start();
	}

	/**
	 * Returns the HTTP status, or -1 when the file could not be read or the request failed.
	 */
	private int postReport(File file) {
		byte[] body;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] temp = new byte[1024];
			int size;
			while ((size = is.read(temp)) != -1) {
				bytes.write(temp, 0, size);
			}
			body = bytes.toByteArray();
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(CRASH_REPORT_URL + "?file="
					+ file.getName()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			int code = conn.getResponseCode();
			UtilAndroid.log(TAG, "postReport " + file.getName() + " : " + code);
			return code;
		} catch (Exception e) {
			UtilAndroid.loge(TAG, "postReport: " + e.getMessage());
			return -1;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
