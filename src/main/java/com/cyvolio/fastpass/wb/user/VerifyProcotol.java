package com.cyvolio.fastpass.wb.user;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a captcha image from the account server. The server names the captcha by the
 * VERIFY_KEY cookie it sets; the key goes back with the login or register request.
 */
public class VerifyProcotol extends Protocol {

	private final static String TAG = "VerifyProcotol";

	private final static String HOST = "http://api.accounts.example/";

	private final static String VERIFY_KEY = "VERIFY_KEY";

	public static class Verify {
		public Bitmap bitmap;
		public String verifyKey;
	}

	/**
	 * @方法名: download
	 * @介绍: 同步下载验证码图片, 不要在主线程调用
	 * @param type
	 *            1 登录, 2 注册
	 * @return 图片和它的key, 失败时为null
	 */
	public Verify download(int type) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(HOST + "verify?m=image&type="
					+ type).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");

			int code = conn.getResponseCode();
			UtilAndroid.log(TAG, "download responseCode: " + code);
			if (code != 200) {
				return null;
			}

			// the key comes in Set-Cookie: VERIFY_KEY=...
			String key = null;
			for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
				if ("Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
					String cookie = conn.getHeaderField(i).split(";")[0].trim();
					if (cookie.startsWith(VERIFY_KEY + "=")) {
						key = cookie.substring(VERIFY_KEY.length() + 1);
					}
				}
			}

			is = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] temp = new byte[1024];
			int size;
			while ((size = is.read(temp)) != -1) {
				bytes.write(temp, 0, size);
			}
			byte[] data = bytes.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

			if (key == null || bitmap == null) {
				UtilAndroid.log(TAG, "download: no key or no image");
				return null;
			}
			Verify verify = new Verify();
			verify.bitmap = bitmap;
			verify.verifyKey = key;
			return verify;
		} catch (Exception e) {
			UtilAndroid.log(TAG, "download: " + e.getMessage());
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			if (conn != null)
				conn.disconnect();
		}
	}
}
