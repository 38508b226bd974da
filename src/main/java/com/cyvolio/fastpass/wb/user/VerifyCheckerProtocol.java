package com.cyvolio.fastpass.wb.user;

import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks the account server whether a login of this account needs a captcha. When none is needed
 * the server gives the key and code to send with the login instead.
 */
public class VerifyCheckerProtocol extends Protocol {

	private final static String TAG = "VerifyCheckerProtocol";

	private final static String HOST = "http://api.accounts.example/";

	public static class CheckResult {
		/** 0 不需要验证码, 1 需要验证码, 其他为网络或服务器错误 */
		public int result;
		public String verifyKey;
		public String verifyCode;
	}

	/**
	 * @方法名: check
	 * @介绍: 同步检查登录是否需要验证码, 不要在主线程调用
	 * @param user
	 *            账号
	 * @return result为-1时表示请求或解析失败
	 */
	public CheckResult check(String user) {
		CheckResult checkResult = new CheckResult();
		checkResult.result = -1;

		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(HOST + "login?m=check&account="
					+ URLEncoder.encode(user)).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");

			int code = conn.getResponseCode();
			UtilAndroid.log(TAG, "check responseCode: " + code);
			if (code != 200) {
				return checkResult;
			}

			is = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] temp = new byte[1024];
			int size;
			while ((size = is.read(temp)) != -1) {
				bytes.write(temp, 0, size);
			}

			JSONObject json = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
			checkResult.result = json.getInt("result");
			if (checkResult.result == 0) {
				checkResult.verifyKey = json.optString("verifykey", null);
				checkResult.verifyCode = json.optString("verifycode", null);
			}
		} catch (Exception e) {
			UtilAndroid.log(TAG, "check: " + e.getMessage());
			checkResult.result = -1;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			if (conn != null)
				conn.disconnect();
		}
		return checkResult;
	}
}
