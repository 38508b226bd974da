package com.cyvolio.fastpass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.cyvolio.fastpass.fb.friends.FriendManager;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.services.TPService;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.task.server.FilesReqInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Sends files from the app to its own server on 127.0.0.1, the peer being the same app: the
 * host is built from this device's cookie, as a found host would be.
 */
@RunWith(RobolectricTestRunner.class)
public class LanTransferTest {
	private ServiceController<TPService> mService;
	private String mPeer;

	@Before
	public void startServer() {
		// the stand-in card: 1 GiB free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
		mService = Robolectric.buildService(TPService.class).create();
		waitUntil(() -> {
			try (Socket s = new Socket("127.0.0.1", Integer.parseInt(ServerInfo.getInstance().getPort()))) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		mPeer = ServerInfo.getInstance().getPeerId();
	}

	@After
	public void stopServer() {
		ServerInfo.getInstance().setXlUserId(null);
		Configs.setTransportFlag(true);
		mService.destroy();
		TestState.reset(); // the history and the hosts
	}

	@Test
	public void twoFilesAcceptedArriveWholeAndAreListed() throws Exception {
		File jpg = newFile("DCIM/a.jpg", 100000);
		File mp3 = newFile("Music/b.mp3", 30000);
		send(files("IMAGE", jpg), files("MUSIC", mp3));

		ComfirmActivity comfirm = awaitComfirm().get();
		// history deleted, as the history screen does: the peer is now a host with two pending sends
		FriendManager.getInstance().deleteAllFriends();
		assertEquals(counts(2, 0), historyRow(mPeer));
		comfirm.findViewById(R.id.comfirm_bt_accept).performClick();
		waitUntil(() -> FriendManager.getInstance().getHistoryCount(mPeer) == 4);

		File root = new File(Environment.getExternalStorageDirectory(), "FastPass");
		assertArrayEquals(Files.readAllBytes(jpg.toPath()), Files.readAllBytes(new File(root, "IMAGE/a.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(mp3.toPath()), Files.readAllBytes(new File(root, "MUSIC/b.mp3").toPath()));

		TransportConversationActivity conv = Robolectric.buildActivity(TransportConversationActivity.class,
				new Intent().putExtra("peerid", mPeer)).setup().get();
		ListView bubbles = conv.findViewById(R.id.tran_con_list);
		assertEquals(2, bubbles.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			TransportConversationActivity.TranConItem bubble = (TransportConversationActivity.TranConItem) bubbles.getAdapter().getItem(i);
			assertEquals(2, bubble.subList.size());
			for (TransportConversationActivity.ShowInfo row : bubble.subList) {
				assertEquals(FBTaskInfo.SUCCESS, row.taskinfo.mstatus);
			}
		}
		assertEquals(counts(2, 2), historyRow(mPeer));
	}

	@Test
	public void rejectedOrUnansweredBatchFailsWithTheRejectCode() throws Exception {
		File jpg = newFile("DCIM/a.jpg", 1000);
		// the receiver leaves the screen without accepting
		List<FBTaskInfo> tasks = send(files("IMAGE", jpg));
		awaitComfirm().pause();
		awaitStatus(tasks, FBTaskInfo.FAILED, 25601);

		// nobody answers: the screen's own 30 s timer, on the main looper, rejects
		tasks = send(files("IMAGE", jpg));
		ComfirmActivity comfirm = awaitComfirm().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(comfirm.isFinishing());
		awaitStatus(tasks, FBTaskInfo.FAILED, 25601);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "FastPass/IMAGE/a.jpg").exists());
	}

	@Test
	public void partlyReceivedFileContinuesFromItsOffset() throws Exception {
		// the same user on both ends: granted without asking
		ServerInfo.getInstance().setXlUserId("1001");
		File mp4 = newFile("Movies/c.mp4", 200000);
		byte[] whole = Files.readAllBytes(mp4.toPath());
		File part = new File(Environment.getExternalStorageDirectory(), "FastPass/VIDEO/" + Util.creatFileCid(mp4.getPath()) + ".tmp");
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), Arrays.copyOf(whole, 50000));

		awaitStatus(send(files("VIDEO", mp4)), FBTaskInfo.SUCCESS, 0);
		// the server takes only the 150000 bytes it lacks, so a whole resend would have failed
		assertArrayEquals(whole, Files.readAllBytes(new File(part.getParentFile(), "c.mp4").toPath()));
		assertFalse(part.exists());
	}

	@Test
	public void emptyFileInTheBatchDoesNotBreakTheHandshake() throws Exception {
		ServerInfo.getInstance().setXlUserId("1001");
		File empty = newFile("Download/empty.txt", 0);
		File txt = newFile("Download/d.txt", 1000);

		awaitStatus(send(files("OTHER", empty, txt)), FBTaskInfo.SUCCESS, 0);
		File other = new File(Environment.getExternalStorageDirectory(), "FastPass/OTHER");
		assertEquals(0, new File(other, "empty.txt").length());
		assertArrayEquals(Files.readAllBytes(txt.toPath()), Files.readAllBytes(new File(other, "d.txt").toPath()));
	}

	@Test
	public void switchedOffServerRefusesAtOnce() throws Exception {
		// as the settings page's switch does
		PreferenceHelper.setBoolean(RuntimeEnvironment.getApplication(), "fp_enable", false);
		Configs.setTransportFlag(false);
		// refused well within the sender's 30 s read timeout, which would have given 25606
		awaitStatus(send(files("IMAGE", newFile("DCIM/a.jpg", 1000))), FBTaskInfo.FAILED, 25601);
	}

	static String counts(int sent, int received) {
		Context c = RuntimeEnvironment.getApplication();
		return c.getString(R.string.you_send_him, sent) + " / " + c.getString(R.string.he_send_you, received);
	}

	/** The send and receive counts that HistoryRecordActivity shows for the peer, or null. */
	static String historyRow(String peer) {
		HistoryRecordActivity history = Robolectric.buildActivity(HistoryRecordActivity.class).setup().get();
		ListView rows = history.findViewById(R.id.hr_list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			HistoryRecordActivity.HistoryRecordItem row = (HistoryRecordActivity.HistoryRecordItem) rows.getAdapter().getItem(i);
			if (peer.equals(row.peerId)) {
				return row.sendStr + " / " + row.recvStr;
			}
		}
		return null;
	}

	/** Sends the files to this device's own server, as to a found host; returns the sender's tasks. */
	@SafeVarargs
	static List<FBTaskInfo> send(List<FilesReqInfo.FileInfo>... lists) {
		List<FilesReqInfo.FileInfo> files = new ArrayList<FilesReqInfo.FileInfo>();
		for (List<FilesReqInfo.FileInfo> l : lists) {
			files.addAll(l);
		}
		HostInfo host = HostInfo.createHostInfo("127.0.0.1", ServerInfo.getInstance().getCookiesString());
		List<FBTaskInfo> before = FBTaskManager.getInstance().getTaskList(host.getPeerId());
		FBTaskManager.getInstance().createUploadTask(host, files, 0);
		List<FBTaskInfo> tasks = FBTaskManager.getInstance().getTaskList(host.getPeerId());
		tasks.removeAll(before);
		return tasks;
	}

	static List<FilesReqInfo.FileInfo> files(String catalog, File... files) {
		List<String> paths = new ArrayList<String>();
		for (File f : files) {
			paths.add(f.getPath());
		}
		return Util.getFileInfoFromPath(paths, catalog);
	}

	static void awaitStatus(List<FBTaskInfo> tasks, int status, int errCode) {
		waitUntil(() -> tasks.stream().allMatch(t -> t.mstatus == status));
		for (FBTaskInfo t : tasks) {
			assertEquals(errCode, t.merrCode);
		}
	}

	/** The screen that the receiver's server starts to ask the user. */
	static ActivityController<ComfirmActivity> awaitComfirm() {
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(ComfirmActivity.class.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(ComfirmActivity.class, started[0]).setup();
	}

	static File newFile(String path, int size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b);
		}
		return f;
	}

	/** The app's server, grant and upload threads run for real: poll, idling the main looper. */
	static void waitUntil(BooleanSupplier done) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}
}
