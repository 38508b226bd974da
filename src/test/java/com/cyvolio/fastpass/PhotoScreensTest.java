package com.cyvolio.fastpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.hp.view.XLBubbleView.SimpleFileItem;
import com.cyvolio.fastpass.view.XLCustomGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** The photo browser, its grid, and the mixed files of a home bubble, over received files. */
@RunWith(RobolectricTestRunner.class)
public class PhotoScreensTest {
	private final ArrayList<SimpleFileItem> mItems = new ArrayList<SimpleFileItem>();

	/** A received file (a 640x480 JPEG when it is a picture, wider than the screen), added to the list the screens get. */
	private File received(String rel) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "FastPass/" + rel);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			if (rel.endsWith(".jpg")) {
				Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
				b.eraseColor(0xff996633);
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} else {
				out.write(rel.getBytes());
			}
		}
		SimpleFileItem item = new SimpleFileItem();
		item.fileLocPath = f.getPath();
		item.fileName = f.getName();
		item.fileSize = f.length();
		mItems.add(item);
		return f;
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for the delete worker thread and its completion message. */
	private static void awaitDeleted(File f) throws InterruptedException {
		for (int i = 0; i < 200 && f.exists(); i++) Thread.sleep(10);
		for (int i = 0; i < 20; i++) {
			idle(100);
			Thread.sleep(10);
		}
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.photo_browser_header).findViewById(R.id.head_view_center_title)).getText().toString();
	}

	private static boolean shows(XLCustomGallery g) {
		android.view.View v = g.getSelectedView();
		return v != null && ((android.widget.ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap() != null;
	}

	private static void touch(android.view.View v, int action, long down, long t, float x) {
		MotionEvent e = MotionEvent.obtain(down, t, action, x, 200, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void browserSwipesZoomsDeletesSendsAndSwitchesToTheGrid() throws Exception {
		received("IMAGE/p0.jpg");
		File p1 = received("IMAGE/p1.jpg");
		File p2 = received("IMAGE/p2.jpg");
		received("IMAGE/p3.jpg");
		// as LocalFileChildBase.viewPic opens the second picture
		Intent local = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PhotoBrowerActivity.class)
				.putExtra("LIST", mItems).putExtra("FILESIZE", 4).putExtra("TYPE", 2).putExtra("INDEX", 1)
				.putExtra("SWITCHABLE", false).putExtra("SyncListOnDelete", true);
		PhotoBrowerActivity act = Robolectric.buildActivity(PhotoBrowerActivity.class, local).setup().get();
		idle(500);
		XLCustomGallery gallery = act.findViewById(R.id.photo_brower_gallery);
		assertEquals("2/4", title(act));

		// the next page (a touch swipe's fling runnable can spin forever under Robolectric's clock)
		gallery.setSelection(2);
		for (int i = 0; i < 200 && !shows(gallery); i++) { // the decode runs on the cacher's threads
			idle(50);
			Thread.sleep(10);
		}
		assertEquals("3/4", title(act));

		// double tap zooms the shown picture in
		android.view.View shown = gallery.getSelectedView();
		float[] before = new float[9], after = new float[9];
		((android.widget.ImageView) shown).getImageMatrix().getValues(before);
		long t = SystemClock.uptimeMillis();
		touch(gallery, MotionEvent.ACTION_DOWN, t, t, 160);
		touch(gallery, MotionEvent.ACTION_UP, t, t + 50, 160);
		touch(gallery, MotionEvent.ACTION_DOWN, t + 150, t + 150, 160);
		touch(gallery, MotionEvent.ACTION_UP, t + 150, t + 200, 160);
		idle(1000);
		((android.widget.ImageView) shown).getImageMatrix().getValues(after);
		assertTrue(after[0] > before[0]);

		act.findViewById(R.id.photo_view_bottom_2).performClick();
		((XLDialogNew) ShadowDialog.getLatestDialog()).getmBtnL().performClick();
		awaitDeleted(p2);
		assertFalse(p2.exists());
		assertEquals(3, gallery.getAdapter().getCount());
		assertEquals("3/3", title(act)); // the shown position stays, the count drops

		gallery.setSelection(1);
		idle(500);
		act.findViewById(R.id.photo_view_bottom_1).performClick();
		SelectFileTest.pickHost(act, SelectFileTest.lanHost("peer-photo"));
		assertEquals(new TreeSet<String>(List.of(p1.getPath())), SelectFileTest.sentFiles("peer-photo", 1));

		// from a home bubble: the grid button opens the grid, a tapped cell comes back to the browser
		mItems.clear();
		received("IMAGE/q0.jpg");
		received("IMAGE/q1.jpg");
		Intent bubble = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PhotoBrowerActivity.class)
				.putExtra("LIST", mItems).putExtra("TYPE", 2).putExtra("FILESIZE", 2).putExtra("INDEX", 0);
		act = Robolectric.buildActivity(PhotoBrowerActivity.class, bubble).setup().get();
		idle(500);
		act.findViewById(R.id.photo_browser_header).findViewById(R.id.head_view_right_tv).performClick();
		ShadowActivity.IntentForResult grid = shadowOf(act).getNextStartedActivityForResult();
		PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class, grid.intent).setup().get();
		idle(500);
		AbsListView cells = photos.findViewById(R.id.photo_view_grid);
		assertEquals(2, cells.getAdapter().getCount());
		cells.performItemClick(cells.getChildAt(1), 1, 1);
		assertTrue(photos.isFinishing());
		shadowOf(act).receiveResult(grid.intent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
		idle(500);
		assertEquals("2/2", title(act));
	}

	@Test
	public void mixedFilesOpenSendAndDelete() throws Exception {
		File pic = received("IMAGE/m.jpg");
		File doc = received("OTHER/notes.txt");
		File song = received("MUSIC/s.mp3");
		// as a home bubble of received files opens it
		Intent bubble = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MixFilesActivity.class)
				.putExtra("LIST", mItems).putExtra("TYPE", 2).putExtra("FILESIZE", 3);
		MixFilesActivity act = Robolectric.buildActivity(MixFilesActivity.class, bubble).setup().get();
		idle(500);
		ShadowActivity shadow = shadowOf(act);
		AbsListView list = act.findViewById(R.id.mix_files_view_list);
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(PhotoBrowerActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent viewer = shadow.getNextStartedActivity();
		if (!Intent.ACTION_VIEW.equals(viewer.getAction())) viewer = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(doc.getPath(), viewer.getData().getPath());

		act.findViewById(R.id.head_view_right_tv).performClick(); // send mode
		list.performItemClick(list.getChildAt(2), 2, 2);
		act.findViewById(R.id.photo_view_action_do_btn).performClick();
		SelectFileTest.pickHost(act, SelectFileTest.lanHost("peer-mix"));
		assertEquals(new TreeSet<String>(List.of(song.getPath())), SelectFileTest.sentFiles("peer-mix", 1));
		ShadowActivity.IntentForResult conversation = shadow.getNextStartedActivityForResult();
		assertEquals(TransportConversationActivity.class.getName(), conversation.intent.getComponent().getClassName());
		shadow.receiveResult(conversation.intent, Activity.RESULT_CANCELED, null);

		act.findViewById(R.id.head_view_right_tv2).performClick(); // delete mode
		act.findViewById(R.id.photo_view_action_all_btn).performClick();
		act.findViewById(R.id.photo_view_action_do_btn).performClick();
		((XLDialogNew) ShadowDialog.getLatestDialog()).getmBtnL().performClick();
		awaitDeleted(song);
		assertFalse(pic.exists() || doc.exists() || song.exists());
	}
}
