package com.cyvolio.fastpass;

import static com.cyvolio.fastpass.NetdiskSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.cyvolio.fastpass.fb.friends.FriendManager;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.pushmes.services.BootReceiver;
import com.cyvolio.fastpass.pushmes.services.PushMesService;
import com.cyvolio.fastpass.services.TPService;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.transit.commitdev.CommitDevThread;
import com.cyvolio.fastpass.wb.transit.commitfile.CommitFileThread;
import com.cyvolio.fastpass.wb.transit.listfile.ListTransitFileThread;
import com.cyvolio.fastpass.wb.transit.listfile.TransitFileInfoList;
import com.cyvolio.fastpass.wb.user.UserInfo;

/**
 * Files sent between two devices of one user through the cloud. The app is device A; the test plays
 * device B's requests with the app's own protocol classes and B's peer id.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTransitTest {
	@Rule
	public CloudRule cloudRule = new CloudRule();

	private static final String PEER_B = "TABLETB0001V";

	private ServiceController<TPService> mLan;

	@Before
	public void loggedOut() {
		WalkBox.clearUserInfo(); // the singleton outlives a test
	}

	@After
	public void stopLan() {
		if (mLan != null) {
			mLan.destroy(); // when the test stopped before it did
		}
		WalkBox.getInstance().clearClientPeroidGetTransitFile();
		TestState.reset();
	}

	/** Device B's poll: the files waiting for it. */
	private static TransitFileInfoList pollB(UserInfo user) throws Exception {
		final Object[] out = new Object[1];
		new Thread(new ListTransitFileThread(PEER_B, user.mUserID, PEER_B, "android 14", "TABLET B", false, 0, true,
				(e, r, t) -> out[0] = r == null ? new TransitFileInfoList() : r, null)).start();
		waitFor(() -> out[0] != null);
		return (TransitFileInfoList) out[0];
	}

	@Test
	public void filesGoBetweenTheUsersDevicesThroughTheCloud() throws Exception {
		UserInfo user = HomeTimelineTest.login(cloudRule.cloud, "two@mail.example");
		String peerA = ServerInfo.getInstance().getPeerId();
		// FastPass runs (the LAN service): B takes the files it lists, A downloads those pushed to it
		mLan = Robolectric.buildService(TPService.class).create();
		final boolean[] bIn = new boolean[1];
		new Thread(new CommitDevThread(PEER_B, "TABLET B", "android 14", "add", (e, r, t) -> bIn[0] = e == 0)).start();
		waitFor(() -> bIn[0]);

		// A's "my devices" list: B (A itself, added on login, is left out); a tap opens the file picker for B
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		a.findViewById(R.id.head_view_right_tv).performClick();
		ListView mine = (ListView) a.findViewById(R.id.device_my_list);
		waitFor(() -> mine.getAdapter().getCount() == 1);
		ViewGroup pane = (ViewGroup) a.findViewById(R.id.main_right_view); // the panel's content fills it
		assertEquals(pane.getWidth() + "x" + pane.getHeight(), pane.getChildAt(0).getWidth() + "x" + pane.getChildAt(0).getHeight());
		mine.performItemClick(null, 0, 0);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(SelectFileActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(PEER_B, pick.getStringExtra("peerid"));

		// the picker sends a local file to B as SelectFileActivity does: uploaded, then handed on by the cloud
		File doc = NetdiskSupport.localFile("report.txt", "quarterly figures".getBytes("UTF-8"));
		FilesReqInfo.FileInfo fi = new FilesReqInfo.FileInfo();
		fi.mUrl = doc.getPath();
		fi.mName = doc.getName();
		fi.mFileSize = doc.length();
		fi.mCatolog = "DOC";
		List<FilesReqInfo.FileInfo> files = new ArrayList<FilesReqInfo.FileInfo>();
		files.add(fi);
		HostInfo b = HostManager.getInstance().getHostInfoByHostInfo(HostManager.getInstance().getHostInfoByPeerId(PEER_B));
		FBTaskManager.getInstance().createUploadTask(b, files, 0);
		final TransitFileInfoList[] got = new TransitFileInfoList[1];
		waitFor(() -> (got[0] = pollB(user)).fileInfos.size() == 1);
		assertEquals(peerA, got[0].fileInfos.get(0).srcPeerid);
		assertEquals("/.transport/report.txt", got[0].fileInfos.get(0).srcPath);
		assertEquals(doc.length(), got[0].fileInfos.get(0).mSize);
		assertTrue(got[0].fileInfos.get(0).mShareUrl.startsWith("http://"));
		assertEquals(0, pollB(user).fileInfos.size()); // read once listed

		// B sends a file to A; A's poll (started by the home page) downloads it whole into its catalog folder
		File photo = NetdiskSupport.localFile("b/beach.jpg", NetdiskSupport.jpeg(0x3366cc));
		NetdiskSupport.upload(photo, "/.transport");
		bSends(user, peerA);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// the task ends in the history with B, which the home page lists
		waitFor(() -> FriendManager.getInstance().getHistoryList(PEER_B, 0, 1).get(0).mfileName.equals("beach.jpg"));
		assertEquals(FBTaskInfo.SUCCESS, FriendManager.getInstance().getHistoryList(PEER_B, 0, 1).get(0).mstatus);
		File in = new File(Environment.getExternalStorageDirectory(), "FastPass/IMAGE/beach.jpg");
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(in.toPath()));
		assertTrue(pushed(nm, "已接收了1个文件") != null);

		// FastPass stopped: A's poll only shows the push notification, and the file stays unread
		mLan.destroy();
		mLan = null;
		bSends(user, peerA);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		waitFor(() -> pushed(nm, "个文件,") != null);
		assertTrue(pushed(nm, "个文件,").tickerText.toString().contains("1"));

		// after a boot, the push service polls in the app's place and announces it again
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED")
				.setClass(RuntimeEnvironment.getApplication(), BootReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PushMesService.class.getName(), started.getComponent().getClassName());
		WalkBox.getInstance().clearClientPeroidGetTransitFile();
		Robolectric.buildService(PushMesService.class, started).create().startCommand(0, 1);
		waitFor(() -> pushed(nm, "个文件,").tickerText.toString().contains("2"));
	}

	/** The cloud refusing the device list (an ended session) is an error, not an empty list. */
	@Test
	public void aRefusedDeviceListIsAnError() throws Exception {
		HomeTimelineTest.login(cloudRule.cloud, "ended@mail.example");
		cloudRule.cloud.expireSessions();
		final int[] error = { -1 };
		WalkBox.getInstance().getDevList(ServerInfo.getInstance().getPeerId(), true, (e, r, t) -> error[0] = e, null);
		waitFor(() -> error[0] != -1);
		assertEquals(403, error[0]);
	}

	/** Device B sends its netdisk file /.transport/beach.jpg to device A. */
	private static void bSends(UserInfo user, String peerA) throws Exception {
		final boolean[] sent = new boolean[1];
		new Thread(new CommitFileThread("add", PEER_B, "TABLET B", "android 14", "/.transport/beach.jpg", user.mUserID,
				peerA, ServerInfo.getInstance().getDeviceName(), "android", false, 3600, (e, r, t) -> sent[0] = e == 0)).start();
		waitFor(() -> sent[0]);
	}

	private static Notification pushed(NotificationManager nm, String text) {
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (n.tickerText != null && n.tickerText.toString().contains(text)) {
				return n;
			}
		}
		return null;
	}
}
