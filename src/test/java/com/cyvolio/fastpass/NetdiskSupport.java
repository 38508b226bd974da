package com.cyvolio.fastpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.fragment.WalkBoxFragment;
import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.list.Info;
import com.cyvolio.fastpass.wb.list.InfoList;
import com.cyvolio.fastpass.wb.list.WBFile;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.user.UserInfo;
import com.cyvolio.fastpass.wb.user.VerifyCheckerProtocol;

import cloud.CloudStandIn;

/** What the netdisk tests share: the phone's network, a user logged in as LoginActivity does it, a bounded wait. */
final class NetdiskSupport {

	private NetdiskSupport() {
	}

	/** Connects Wi-Fi, or drops it for mobile data, and lets the app's network receiver hear of it. */
	static void wifi(boolean on) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.DISCONNECTED
				: NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, !on);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(on ? wifi : mobile);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new user on the stand-in, logged in on Wi-Fi as LoginActivity does it: the captcha check, then WalkBox.login (LoginThread). */
	static UserInfo login(CloudStandIn cloud, String account) throws Exception {
		cloud.addUser(account, "secret1", account);
		return login(account);
	}

	/** Logs the account in again. */
	static UserInfo login(String account) throws Exception {
		WalkBox.clearUserInfo();
		wifi(true);
		// LoginActivity's CheckImgTask, then its doLogin with the key and code the check gave
		VerifyCheckerProtocol.CheckResult check = new VerifyCheckerProtocol().check(account);
		final UserInfo[] done = new UserInfo[1];
		WalkBox.getInstance().login(account, "secret1", check.verifyKey, check.verifyCode,
				UtilAndroid.getPeerId(RuntimeEnvironment.getApplication()), ServerInfo.getInstance().getDeviceName(),
				new WalkBox.WalkboxUIListener() {
					@Override
					public void onCompleted(int event, Object obj, Object subObj) {
						done[0] = (UserInfo) obj;
					}
				});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0] != null;
			}
		});
		assertEquals(0, done[0].mLoginResult);
		waitFor(new Callable<Boolean>() { // LoginThread makes the default folders meanwhile
			public Boolean call() throws Exception {
				return names("/").size() == 3;
			}
		});
		return done[0];
	}

	/** The whole listing of a netdisk folder, read with the app's WalkBox.getFileList. */
	static InfoList list(String path) throws Exception {
		final Object[] done = new Object[1];
		WalkBox.getInstance().getFileList(path, 0, -1, new WalkBox.WalkboxUIListener() {
			@Override
			public void onCompleted(int error, Object result, Object tag) {
				done[0] = error == 0 ? result : new InfoList();
			}
		}, WalkBox.NETDISK);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0] != null;
			}
		});
		return (InfoList) done[0];
	}

	/** The file of that name in a netdisk folder. */
	static WBFile file(String folder, String name) throws Exception {
		for (Info info : list(folder).mInfoList) {
			if (info.mName.equals(name)) {
				return (WBFile) info;
			}
		}
		return null;
	}

	/** The names in a netdisk folder whose bytes have arrived (files) and its folders. */
	static List<String> names(String path) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Info info : list(path).mInfoList) {
			if (info.mType == 2 || ((WBFile) info).isUploaded) {
				names.add(info.mName);
			}
		}
		return names;
	}

	/** A local file of the given bytes under the phone's storage. */
	static File localFile(String relPath, byte[] bytes) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), relPath);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		return f;
	}

	/** Uploads a local file into a netdisk folder through WalkBox.uploadFile and waits until it is there. */
	static void upload(final File file, final String folder) throws Exception {
		List<UploadFileInfo> files = new ArrayList<UploadFileInfo>();
		files.add(new UploadFileInfo(file.getPath(), folder, file.getName(), file.length(),
				UploadFileInfo.UPLOAD_FILE_TYPE_NETDISK));
		WalkBox.getInstance().uploadFile(files, WalkBox.NETDISK);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return names(folder).contains(file.getName());
			}
		});
	}

	/** A small real JPEG picture. */
	static byte[] jpeg(int rgb) throws Exception {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * WalkBoxFragment keeps its handler in a static field that only its onPause clears, so a
	 * netdisk page that an earlier test left resumed would take the replies meant for this one.
	 */
	static void forgetPagesLeftOpen() throws Exception {
		java.lang.reflect.Field handler = WalkBoxFragment.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		handler.set(null, null);
	}

	/** Idles the main looper until the condition holds, while the app's threads and the stand-in work; 20 s at most. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
