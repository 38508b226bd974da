/*
 * Fetches update information for this app from UPDATE_SERVER, either blocking or through a
 * callback. Both paths build the same GET URL from the app version, the OS release and a product
 * id. Both parse the reply with a new XMLLoader around a new UpdateParser. The blocking form
 * returns the parsed UpdateInfo, or null on any exception. The callback form hands the loader's
 * error code and result to the listener held in mUpdateListener.
 */
package com.cyvolio.fastpass.update;

import java.net.ProxySelector;
import android.content.Context;
import android.os.Build;

import com.cyvolio.fastpass.tools.DataLoader;
import com.cyvolio.fastpass.tools.XMLLoader;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateProtocol {
	private static final String TAG = "UpdateProtocol";
	public static final String UPDATE_SERVER = "http://update.example/";

	private UpdateListener mUpdateListener = null;

	/**
	 * Both version strings pass through Util.getMainVerName before being appended; the product id
	 * is appended as a plain decimal number.
	 */
	private String getUpdateUrl(Context context, int productId) {
		return UPDATE_SERVER + "evc" + "?ver="
				+ Util.getMainVerName(UtilAndroid.getVerName(context)) + "&ios="
				+ Util.getMainVerName(Build.VERSION.RELEASE) + "&prouct_id="
				+ productId;
	}

	/**
	 * 同步请求更新数据
	 */
	public UpdateInfo getUpdateInfo(Context context, int productId) {
		String updateUrl = getUpdateUrl(context, productId);
		UtilAndroid.log(TAG, "update url:" + updateUrl);
		XMLLoader loader = new XMLLoader(new UpdateParser());
		UpdateInfo info = null;
		DefaultHttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			// Takes the phone's proxy setting, as the HttpURLConnection loads do.
			httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(
					httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));

			HttpParams params = httpClient.getParams();
			int connectTimeout = 15000;
			HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
			HttpConnectionParams.setSoTimeout(params, 5000);

			HttpGet httpGet = new HttpGet(updateUrl);
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity httpEntity = response.getEntity();
			// The HTTP status is not checked here, so whatever body arrives goes to the parser.
			info = (UpdateInfo) loader.parse(httpEntity.getContent());
		} catch (Exception e) {
			e.printStackTrace();
			UtilAndroid.loge(TAG, "getUpdateInfo Exception:" + e.getMessage());
			return null;
		} finally {
			if (httpClient != null) {
				// Each call makes a new client, so shutting down its connection manager here
				// releases its connections even when the request or parsing failed.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return info;
	}

	/**
	 * 异步请求更新数据
	 */
	public void getUpdateInfo(Context context, int productId,
			UpdateListener mUpdateListener) {
		// Each call overwrites this field, and the callback reads it only on completion, so an
		// earlier pending request reports to the most recently set listener.
		this.mUpdateListener = mUpdateListener;
		String updateUrl = getUpdateUrl(context, productId);
		XMLLoader loader = new XMLLoader(new UpdateParser());
		loader.loadURLByGet(updateUrl, null, new DataLoader.DataLoaderListener() {
			public void loadCompleted(int errCode, Object object,
					DataLoader loader) {
				if (UpdateProtocol.this.mUpdateListener != null) {
					// HTTP 200 becomes ERROR_NONE (0); other codes, such as 404, pass through
					// unchanged.
					errCode = (HttpStatus.SC_OK == errCode) ? Configs.ERROR_NONE
							: errCode;
					UpdateProtocol.this.mUpdateListener.onCompleted(errCode, (UpdateInfo) object,
							UpdateProtocol.this);
				}
			}
		});
	}

	/**
	 * 更新请求回调接口
	 */
	public interface UpdateListener {
		public void onCompleted(int errCode, UpdateInfo updateInfo,
				UpdateProtocol protocol);
	}
}
