package com.cyvolio.fastpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;

import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.fragment.LocalFileChildBase.LFFileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.TreeSet;

/** LocalFileActivity over the received files in <sd>/FastPass/*. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

	private static File received(String rel) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "FastPass/" + rel);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(("content of " + rel).getBytes());
		}
		return f;
	}

	/** The list the current tab shows, once its file scan has posted n rows. */
	private static AbsListView rows(LocalFileActivity act, int n) throws InterruptedException {
		AbsListView list = null;
		for (int i = 0; i < 200 && (list == null || list.getAdapter().getCount() != n); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			list = SelectFileTest.find(act.findViewById(R.id.lf_real_content), AbsListView.class);
			Thread.sleep(10);
		}
		assertEquals(n, list.getAdapter().getCount());
		return list;
	}

	private static int row(AbsListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((LFFileItem) list.getAdapter().getItem(i)).name)) return i;
		return -1;
	}

	private static void tap(AbsListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	@Test
	public void tabsViewDeleteAndSendReceivedFiles() throws Exception {
		File pic = received("IMAGE/a.jpg");
		received("IMAGE/b.jpg");
		File video = received("VIDEO/v.mp4");
		File doc = received("OTHER/notes.txt");
		received("MUSIC/s.mp3");
		received("OTHER/part.tmp");
		// as TransportFragment's folder button opens it
		LocalFileActivity act = Robolectric.buildActivity(LocalFileActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(act);
		AbsListView list = rows(act, 5);
		act.findViewById(R.id.lf_tab_2).performClick();
		rows(act, 2);
		act.findViewById(R.id.lf_tab_3).performClick();
		rows(act, 1);
		act.findViewById(R.id.lf_tab_4).performClick();
		rows(act, 1);

		act.findViewById(R.id.lf_tab_1).performClick();
		list = rows(act, 5);
		tap(list, row(list, "b.jpg"));
		Intent photos = shadow.getNextStartedActivity();
		assertEquals(PhotoBrowerActivity.class.getName(), photos.getComponent().getClassName());
		assertEquals(1, photos.getIntExtra("INDEX", -1));
		assertEquals(2, photos.getIntExtra("FILESIZE", 0));
		tap(list, row(list, "notes.txt"));
		Intent viewer = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(doc.getPath(), viewer.getData().getPath());

		// edit mode: pick two, delete after the confirmation
		act.findViewById(R.id.lf_head_bar).findViewById(R.id.head_view_right_tv).performClick();
		tap(list, row(list, "notes.txt"));
		tap(list, row(list, "a.jpg"));
		act.findViewById(R.id.lf_bottombar_left_ly).performClick();
		((XLDialogNew) ShadowDialog.getLatestDialog()).getmBtnL().performClick();
		assertFalse(doc.exists() || pic.exists());
		assertEquals(3, list.getAdapter().getCount());
		act.findViewById(R.id.lf_head_bar).findViewById(R.id.head_view_right_tv).performClick();

		// send mode: pick the video, choose a host, the send starts
		act.findViewById(R.id.lf_head_bar).findViewById(R.id.head_view_right_tv2).performClick();
		tap(list, row(list, "v.mp4"));
		act.findViewById(R.id.lf_bottombar_left_ly).performClick();
		SelectFileTest.pickHost(act, SelectFileTest.lanHost("peer-local"));
		assertEquals(new TreeSet<String>(List.of(video.getPath())), SelectFileTest.sentFiles("peer-local", 1));
		assertEquals(TransportConversationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
