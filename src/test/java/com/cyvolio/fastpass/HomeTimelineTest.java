package com.cyvolio.fastpass;

import static com.cyvolio.fastpass.NetdiskSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import com.cyvolio.fastpass.customview.XLPullListView;
import com.cyvolio.fastpass.fb.friends.FriendManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.fragment.HomePageFragment.BubbleItem;
import com.cyvolio.fastpass.hp.view.XLBubbleView;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.user.UserInfo;
import com.cyvolio.fastpass.wb.user.VerifyCheckerProtocol;

import cloud.CloudStandIn;

/** MainFragmentActivity's home page: LAN history and the user's cloud batches on one timeline. */
@RunWith(RobolectricTestRunner.class)
public class HomeTimelineTest {
	@Rule
	public CloudRule cloudRule = new CloudRule();

	private XLPullListView mList;

	/** A new user on the stand-in, logged in on Wi-Fi through LoginThread as LoginActivity does it (check, then login). */
	static UserInfo login(CloudStandIn cloud, String account) throws Exception {
		NetdiskSupport.wifi(true);
		cloud.addUser(account, "secret1", account);
		VerifyCheckerProtocol.CheckResult check = new VerifyCheckerProtocol().check(account);
		final UserInfo[] done = new UserInfo[1];
		WalkBox.getInstance().login(account, "secret1", check.verifyKey, check.verifyCode,
				UtilAndroid.getPeerId(RuntimeEnvironment.getApplication()), ServerInfo.getInstance().getDeviceName(),
				(e, r, t) -> done[0] = (UserInfo) r);
		waitFor(() -> done[0] != null);
		assertEquals(0, done[0].mLoginResult);
		return done[0];
	}

	@Before
	public void loggedOut() {
		TestState.reset(); // the timeline lists the history and the user's batches
	}

	private BubbleItem bubble(int i) {
		return (BubbleItem) mList.getAdapter().getItem(i + mList.getHeaderViewsCount());
	}

	/** Row i as the list builds it; the part of it that shows (file or picture cell), its check or its body. */
	private View row(int i, boolean check) {
		ListAdapter ad = mList.getAdapter();
		XLBubbleView v = (XLBubbleView) ad.getView(i + mList.getHeaderViewsCount(), null, mList);
		if (v.mFileView.getVisibility() == View.VISIBLE) {
			return check ? v.mFileView.mCheck : v.mFileView.mFileBody;
		}
		return check ? v.mCellView.mCheck : v.mCellView.mCellImg;
	}

	private int rows() {
		return mList.getAdapter().getCount() - mList.getHeaderViewsCount() - mList.getFooterViewsCount();
	}

	@Test
	public void timelineMergesHistoryAndBatchesAndEditsThem() throws Exception {
		login(cloudRule.cloud, "home@mail.example");
		String peer = UtilAndroid.getPeerId(RuntimeEnvironment.getApplication());
		// LAN history: a picture a laptop sent an hour ago
		long hourAgo = System.currentTimeMillis() - 3600000L;
		File cat = NetdiskSupport.localFile("FastPass/cat.jpg", NetdiskSupport.jpeg(0x996633));
		FriendManager.getInstance().saveFriend("LAPTOP0001V", "Laptop", 1);
		FBTaskInfo got = new FBTaskInfo(cat.getPath(), "/cat.jpg", "cat.jpg", cat.length(), "PICTURE", 2, 1,
				"LAPTOP0001V", 0, hourAgo, new FBTaskInfo.HandshakeInfo("LAPTOP0001V", 0, 1, cat.length(), hourAgo));
		got.mstatus = 4;
		FriendManager.getInstance().saveHistory(got);
		// a netdisk batch: two files uploaded together
		List<UploadFileInfo> up = new ArrayList<UploadFileInfo>();
		for (String name : new String[] { "plan.txt", "notes.pdf" }) {
			File f = NetdiskSupport.localFile(name, ("content of " + name).getBytes("UTF-8"));
			up.add(new UploadFileInfo(f.getPath(), "/docs", name, f.length(), UploadFileInfo.UPLOAD_FILE_TYPE_NETDISK));
		}
		WalkBox.getInstance().uploadFile(up, WalkBox.NETDISK);
		waitFor(() -> NetdiskSupport.names("/docs").size() == 2);
		// then, in a later second of the server's clock, a memo
		long second = System.currentTimeMillis() / 1000;
		waitFor(() -> System.currentTimeMillis() / 1000 > second);
		final boolean[] memoDone = new boolean[1];
		WalkBox.getInstance().commitMemo("call mum", peer, (e, r, t) -> memoDone[0] = e == 0);
		waitFor(() -> memoDone[0]);

		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowActivity sa = shadowOf(a);
		mList = (XLPullListView) a.findViewById(R.id.hp_list);
		waitFor(() -> rows() == 3 && bubble(1).subList.get(0).batchInfo != null);
		assertEquals(1003, bubble(0).type); // memo, newest
		assertEquals(1007, bubble(1).type); // the netdisk batch
		assertEquals(hourAgo, (long) bubble(2).timeStamp); // the history
		assertTrue(mList.getAdapter().getView(1, null, mList) instanceof XLBubbleView);

		// the tools
		a.findViewById(R.id.head_view_center_btn).performClick();
		a.findViewById(R.id.hp_tool_note).performClick();
		assertEquals(MemoActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
		// a bubble opens its memo for modifying, and its batch
		row(0, false).performClick();
		Intent memo = sa.getNextStartedActivity();
		assertEquals("call mum", memo.getStringExtra(a.getString(R.string.modify_memo_content)));
		row(1, false).performClick();
		Intent batch = sa.getNextStartedActivity();
		assertEquals(MixFilesActivity.class.getName(), batch.getComponent().getClassName());
		assertEquals(bubble(1).batchid, batch.getStringExtra("BATCHID"));

		// long press: edit mode; sending the batch asks the server for its files first
		row(1, false).performLongClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		row(1, true).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		a.findViewById(R.id.head_view_right_tv2).performClick();
		final Intent[] pick = new Intent[1];
		waitFor(() -> (pick[0] = sa.getNextStartedActivity()) != null);
		assertEquals(DeviceFragmentActivity.class.getName(), pick[0].getComponent().getClassName());
		assertEquals(2, pick[0].getIntExtra("send_number", 0));
		sa.receiveResult(pick[0], 0, null); // no device chosen: back to normal mode

		// delete the memo and the history
		row(0, false).performLongClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		row(0, true).performClick();
		row(2, true).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		a.findViewById(R.id.head_view_right_tv).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.xldg_btn_l).performClick();
		waitFor(() -> rows() == 1 && MemoTest.memos().isEmpty());
		assertEquals(1007, bubble(0).type);
		assertEquals(0, FriendManager.getInstance().getHistoryCount("LAPTOP0001V"));

		// the batch removed elsewhere: pull to refresh drops it
		final boolean[] rmDone = new boolean[1];
		List<String> ids = new ArrayList<String>();
		ids.add(bubble(0).batchid);
		WalkBox.getInstance().removeNetdiskRecord(ids, "OTHERPEER01V", null, (e, r, t) -> rmDone[0] = e == 0);
		waitFor(() -> rmDone[0]);
		mList.callRefresh();
		waitFor(() -> rows() == 3 && bubble(0).type == 1009); // only the three placeholders
	}
}
