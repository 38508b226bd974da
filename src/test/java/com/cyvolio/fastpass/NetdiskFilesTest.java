package com.cyvolio.fastpass;

import static com.cyvolio.fastpass.NetdiskSupport.login;
import static com.cyvolio.fastpass.NetdiskSupport.names;
import static com.cyvolio.fastpass.NetdiskSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilWalkBox;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.list.Info;

/** The netdisk files page (WalkBoxFragment in MainFragmentActivity) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetdiskFilesTest {
	@Rule
	public CloudRule cloudRule = new CloudRule();

	private ActivityController<MainFragmentActivity> mController;
	private Activity mActivity;
	private ListView mList;

	@Before
	public void forgetPagesLeftOpen() throws Exception {
		NetdiskSupport.forgetPagesLeftOpen();
	}

	@After
	public void close() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
	}

	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class)
				.putExtra(MainFragmentActivity.EXTRA_PAGE, MainFragmentActivity.PAGE_WALKBOX);
		mController = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup();
		mActivity = mController.get();
		mList = (ListView) mActivity.findViewById(R.id.wb_fb_list);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The names the list shows, below its two headers. */
	private List<String> rows() {
		ListAdapter rows = ((HeaderViewListAdapter) mList.getAdapter()).getWrappedAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, mList);
			names.add(((TextView) row.findViewById(R.id.wb_fb_name)).getText().toString());
		}
		return names;
	}

	private void waitForRows(final int count) throws Exception {
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return rows().size() == count;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("rows " + rows());
		}
	}

	private void tapRow(String name) {
		mList.performItemClick(null, rows().indexOf(name) + 2, 0);
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void mkdirs(List<String> paths) throws Exception {
		completes(listener -> WalkBox.getInstance().mkdir(paths, listener, WalkBox.NETDISK, null));
	}

	/** Hands the call a listener and waits until the call reports back through it. */
	private static void completes(Consumer<WalkBox.WalkboxUIListener> call) throws Exception {
		final boolean[] done = new boolean[1];
		call.accept(new WalkBox.WalkboxUIListener() {
			@Override
			public void onCompleted(int error, Object result, Object tag) {
				done[0] = true;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}

	/** Not logged in, the page shows the login/register guide; its login button opens LoginActivity. */
	@Test
	public void notLoggedInShowsTheGuide() {
		WalkBox.clearUserInfo();
		NetdiskSupport.wifi(true);
		open();
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.wb_fb_not_login_layout).getVisibility());
		click(R.id.wb_guide_btn_login);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
	}

	/** The root, then a folder of 51 in pages of 50 (load more), a tap on the footer row, up, pull to refresh. */
	@Test
	public void browsesFoldersInPages() throws Exception {
		login(cloudRule.cloud, "pager@example.com");
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < 51; i++) {
			paths.add(String.format("/big/d%02d", i));
		}
		mkdirs(paths);
		open();
		waitForRows(3); // big, 录音, 手机相册; .transport is hidden
		tapRow("big");
		waitForRows(50);
		assertEquals("big", ((TextView) mActivity.findViewById(R.id.head_view_center_title)).getText().toString());
		click(R.id.wb_fb_load_more_txt);
		waitForRows(51);
		assertEquals("d50", rows().get(50));
		mList.performItemClick(null, 51 + 2, 0); // the footer row: nothing happens
		click(R.id.wb_fb_cdup_layout);
		waitForRows(3);

		mkdirs(Arrays.asList("/added"));
		View pullHeader = (View) mActivity.findViewById(R.id.tv_head_tips).getParent();
		while (!pullHeader.hasOnClickListeners()) {
			pullHeader = (View) pullHeader.getParent();
		}
		pullHeader.performClick();
		waitForRows(4);
		assertEquals("added", rows().get(0));
	}

	/** A new folder is made once statWBFile finds its name free; the same name again is refused. */
	@Test
	public void makesAFolderAndRefusesATakenName() throws Exception {
		login(cloudRule.cloud, "maker@example.com");
		open();
		waitForRows(2);
		for (int i = 0; i < 2; i++) {
			click(R.id.wb_fb_new_btn);
			XLDialogNew dialog = (XLDialogNew) ShadowDialog.getLatestDialog();
			dialog.mEdit.setText("plans");
			dialog.mBtnL.performClick();
			final String toast = mActivity.getString(i == 0 ? R.string.wb_new_folder_suc : R.string.wb_new_folder_dupli, "plans");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return toast.equals(ShadowToast.getTextOfLatestToast());
				}
			});
		}
		waitForRows(3);
		assertEquals("plans", rows().get(0));
	}

	/** Items selected in delete mode go from the netdisk after the confirm dialog. */
	@Test
	public void deletesSelectedItems() throws Exception {
		login(cloudRule.cloud, "deleter@example.com");
		mkdirs(Arrays.asList("/old", "/keep"));
		NetdiskSupport.upload(NetdiskSupport.localFile("notes.txt", "draft".getBytes()), "/");
		open();
		waitForRows(5);
		click(R.id.head_view_right_tv);
		tapRow("old");
		tapRow("notes.txt");
		click(R.id.wb_fb_op_bg);
		((XLDialogNew) ShadowDialog.getLatestDialog()).mBtnL.performClick();
		waitForRows(3);
		assertEquals(Arrays.asList("keep", "录音", "手机相册"), rows());
		assertEquals(Arrays.asList(".transport", "keep", "录音", "手机相册"), names("/"));
	}

	/** A file whose name ends its folder's name is deleted from that folder, not the folder itself. */
	@Test
	public void deletesAFileWhoseNameEndsItsFoldersName() throws Exception {
		login(cloudRule.cloud, "tidier@example.com");
		mkdirs(Arrays.asList("/drafts"));
		NetdiskSupport.upload(NetdiskSupport.localFile("s", "draft".getBytes()), "/drafts");
		List<Info> drafts = NetdiskSupport.list("/drafts").mInfoList;
		completes(listener -> WalkBox.getInstance().delFile(drafts, listener, WalkBox.NETDISK, null));
		assertEquals(Arrays.asList(), names("/drafts"));
	}

	/** A tapped file is downloaded into NetDiskCache and opened; the second tap opens the cached copy at once. */
	@Test
	public void downloadsAFileAndOpensItFromTheCache() throws Exception {
		login(cloudRule.cloud, "reader@example.com");
		NetdiskSupport.upload(NetdiskSupport.localFile("report.txt", "quarterly figures".getBytes()), "/");
		final String cid = NetdiskSupport.file("/", "report.txt").mCid;
		File cached = tapToOpen("report.txt");
		assertEquals(new File(UtilWalkBox.getWbLocalPath(), cid + ".txt"), cached);
		assertEquals("quarterly figures", new String(java.nio.file.Files.readAllBytes(cached.toPath())));

		tapRow("report.txt");
		assertEquals(Intent.ACTION_VIEW, shadowOf(mActivity).getNextStartedActivity().getAction());
	}

	/** A download the cloud streams without a Content-Length is kept whole and opened too. */
	@Test
	public void opensAFileTheCloudSendsChunked() throws Exception {
		login(cloudRule.cloud, "streamed@example.com");
		NetdiskSupport.upload(NetdiskSupport.localFile("notes.txt", "streamed notes".getBytes()), "/");
		cloudRule.cloud.setChunkedDownloads(true);
		assertEquals("streamed notes", new String(java.nio.file.Files.readAllBytes(tapToOpen("notes.txt").toPath())));
	}

	/** A file opened before goes to a Bluetooth phone from the copy the opening left. */
	@Test
	public void sendsAnOpenedFileToABluetoothPhone() throws Exception {
		login(cloudRule.cloud, "paired@example.com");
		NetdiskSupport.upload(NetdiskSupport.localFile("memo.txt", "by bluetooth".getBytes()), "/");
		tapToOpen("memo.txt");
		HostInfo phone = HostManager.getInstance().getHostInfoByHostInfo(HostInfo.createBtHostInfo("00:11:22:33:44:66", "PeerPhone"));
		click(R.id.head_view_right_tv2);
		tapRow("memo.txt");
		click(R.id.wb_fb_op_bg);
		Intent pick = shadowOf(mActivity).getNextStartedActivity();
		shadowOf(mActivity).receiveResult(pick, 1, new Intent().putExtra("peerid", phone.getPeerIdOfBtMac()));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(mActivity).peekNextStartedActivity() != null;
			}
		});
		Intent conversation = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(TransportConversationActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals(phone.getPeerIdOfBtMac(), conversation.getStringExtra("peerid"));
		assertEquals("by bluetooth".length(), FBTaskManager.getInstance().getTaskList(phone.getPeerIdOfBtMac()).get(0).mfileSize);

		// the phone is gone: the send fails rather than waits for its answer
		BluetoothSocket link = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")
				.createRfcommSocketToServiceRecord(UUID.fromString("73fed092-c411-49cf-8f72-d0dfae2a4bf3"));
		link.close();
		shadowOf(link).getInputStreamFeeder().close();
		waitFor(() -> FBTaskManager.getInstance().getTaskList(phone.getPeerIdOfBtMac()).isEmpty());
	}

	/** Opens the files page, taps the row and waits for the viewer: the file it opens. */
	private File tapToOpen(String name) throws Exception {
		open();
		waitForRows(3);
		tapRow(name);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(mActivity).peekNextStartedActivity() != null;
			}
		});
		return new File(shadowOf(mActivity).getNextStartedActivity().getData().getPath());
	}

	/** Files selected in send mode go to the chosen LAN host as share links (mode 2). */
	@Test
	public void sendsShareLinksToALanHost() throws Exception {
		login(cloudRule.cloud, "sender@example.com");
		NetdiskSupport.upload(NetdiskSupport.localFile("song.mp3", new byte[2000]), "/");
		String shareUrl = NetdiskSupport.file("/", "song.mp3").mShareUrl;
		HostManager.getInstance().getHostInfoByHostInfo(new HostInfo(HostInfo.CONN_TYPE_WIFI, "127.0.0.1",
				"2146", null, false, "1.0", null, null, "PEER-LAN-B", "Phone B", "35", "1.0", 0, 26));
		open();
		waitForRows(3);
		click(R.id.head_view_right_tv2);
		tapRow("song.mp3");
		click(R.id.wb_fb_op_bg);
		Intent pick = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(DeviceFragmentActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(mActivity).receiveResult(pick, 1, new Intent().putExtra("peerid", "PEER-LAN-B"));

		List<FBTaskInfo> tasks = FBTaskManager.getInstance().getTaskList("PEER-LAN-B");
		assertEquals(1, tasks.size());
		assertEquals(shareUrl, tasks.get(0).mfileLocPath);
		assertEquals(2, tasks.get(0).mfileSource);
		assertEquals(TransportConversationActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
	}

	/** The title popup shows the storage and bandwidth figures of the account. */
	@Test
	public void titlePopupShowsStorageFigures() throws Exception {
		cloudRule.cloud.setQuota(10L << 20, 100L << 20);
		login(cloudRule.cloud, "counter@example.com");
		NetdiskSupport.upload(NetdiskSupport.localFile("big.bin", new byte[1 << 20]), "/");
		open();
		waitForRows(3);
		click(R.id.head_view_center_title);
		final View sto = findInPopup(R.id.fw_sto_num);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) sto).getText().length() > 0;
			}
		});
		assertEquals(Util.convertFileSize(1 << 20, 2) + "/" + Util.convertFileSize(10 << 20, 2),
				((TextView) sto).getText().toString());
		assertFalse(((TextView) findInPopup(R.id.fw_flow_num)).getText().toString().isEmpty());
	}

	/** A listing while the cloud cannot be reached comes back, with an error and no files. */
	@Test
	public void aListingWhileTheCloudIsDownComesBackEmpty() throws Exception {
		login(cloudRule.cloud, "offline@example.com");
		System.setProperty("http.proxyPort", AccountJobsTest.deadPort()); // the server is down
		assertEquals(0, NetdiskSupport.list("/").mInfoList.size());
	}

	private static View findInPopup(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(id);
	}
}
