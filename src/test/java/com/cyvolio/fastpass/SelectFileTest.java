package com.cyvolio.fastpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cyvolio.fastpass.fb.friends.FriendManager;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fe.FileData;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.utils.UtilUI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;

/** SelectFileActivity's tabs and sends, and the avatar picker built on the same picture grid. */
@RunWith(RobolectricTestRunner.class)
public class SelectFileTest {
	private File mSd;

	/** The phone's media store: one table per kind, content://media/external/{images,video,audio}/media. */
	public static class MediaProvider extends ContentProvider {
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			mDb = SQLiteDatabase.create(null);
			for (String t : new String[] { "images", "video", "audio" }) {
				mDb.execSQL("create table " + t + " (_id integer primary key, _data text, title text, _display_name text,"
						+ " _size integer, bucket_id text, bucket_display_name text, datetaken integer, title_key text)");
			}
			return true;
		}

		private static String table(Uri uri) {
			List<String> s = uri.getPathSegments();
			return s.size() >= 3 && "external".equals(s.get(0)) && "media".equals(s.get(2)) ? s.get(1) : null;
		}

		@Override
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			String t = table(uri);
			return t == null ? null : mDb.query(t, proj, sel, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, v));
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			return mDb.delete(table(uri), "_id=?", new String[] { uri.getLastPathSegment() });
		}

		@Override
		public int update(Uri uri, ContentValues v, String sel, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		mSd = Environment.getExternalStorageDirectory();
	}

	/** A small JPEG at sd/rel, plus the row the media scanner would add when table is given. */
	private File file(String rel, Uri table, long taken) throws Exception {
		File f = new File(mSd, rel);
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		if (table != null) {
			ContentValues v = new ContentValues();
			v.put("_data", f.getPath());
			v.put("title", f.getName());
			v.put("_display_name", f.getName());
			v.put("_size", f.length());
			v.put("bucket_id", String.valueOf(f.getParent().toLowerCase().hashCode()));
			v.put("bucket_display_name", f.getParentFile().getName());
			v.put("datetaken", taken);
			v.put("title_key", f.getName());
			RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
		}
		return f;
	}

	/** A phone found on the LAN, as discovery hands it to HostManager (nothing listens on its port). */
	static HostInfo lanHost(String peerId) {
		return HostManager.getInstance().getHostInfoByHostInfo(new HostInfo(HostInfo.CONN_TYPE_WIFI, "127.0.0.1",
				"1", null, false, "1.0", null, null, peerId, "Peer " + peerId, "35", "1.0", 60000, 1));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Files of the send tasks made for peer (waiting, or already in the history), once there are n. */
	static TreeSet<String> sentFiles(String peer, int n) throws InterruptedException {
		TreeSet<String> paths = new TreeSet<String>();
		for (int i = 0; i < 100 && paths.size() < n; i++) {
			paths.clear();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			for (FBTaskInfo t : FBTaskManager.getInstance().getTaskList(peer)) paths.add(t.mfileLocPath);
			List<FBTaskInfo> done = FriendManager.getInstance().getHistoryList(peer, 0, 100);
			for (FBTaskInfo t : done == null ? List.<FBTaskInfo>of() : done) paths.add(t.mfileLocPath);
			Thread.sleep(20);
		}
		return paths;
	}

	/** Runs the device picker that from asked for, taps host in its LAN list and hands the result back. */
	static void pickHost(Activity from, HostInfo host) {
		ShadowActivity.IntentForResult ask = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(DeviceFragmentActivity.class.getName(), ask.intent.getComponent().getClassName());
		DeviceFragmentActivity picker = Robolectric.buildActivity(DeviceFragmentActivity.class, ask.intent).setup().get();
		idle();
		ListView hosts = picker.findViewById(R.id.device_wifi_list);
		for (int i = 0; i < hosts.getAdapter().getCount(); i++)
			if (hosts.getAdapter().getItem(i) == host) hosts.performItemClick(hosts.getAdapter().getView(i, null, hosts), i, i);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the send animation, when asked for
		assertTrue(picker.isFinishing());
		shadowOf(from).receiveResult(ask.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) return t;
			}
		}
		return null;
	}

	static void tap(AbsListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	private SelectFileActivity open(Intent i) {
		SelectFileActivity a = Robolectric.buildActivity(SelectFileActivity.class, i).setup().get();
		idle();
		return a;
	}

	private static String nextStarted(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
	}

	@Test
	public void picturesTabSendsPickedAndCapturedPicturesToTheHost() throws Exception {
		File older = file("DCIM/Camera/a.jpg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1000);
		file("DCIM/Camera/b.jpg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2000);
		file("Download/c.jpg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 3000);
		// as NewDeviceFragment opens it when a host is tapped
		Intent start = UtilUI.intentSetHostInfo(new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class),
				lanHost("peer-pic"));
		SelectFileActivity act = open(start);
		AbsListView grid = find(act.findViewById(R.id.choosefile_body_view), AbsListView.class);
		// camera tile, then the camera pictures newest first; Download/ is not a camera folder
		assertEquals(3, grid.getAdapter().getCount());
		tap(grid, 2);
		act.findViewById(R.id.choosefile_bottom_send_btn).performClick();
		assertEquals(new TreeSet<String>(List.of(older.getPath())), sentFiles("peer-pic", 1));
		assertEquals(TransportConversationActivity.class.getName(), nextStarted(act));

		act = open(start);
		grid = find(act.findViewById(R.id.choosefile_body_view), AbsListView.class);
		tap(grid, 0);
		ShadowActivity.IntentForResult camera = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File shot = file(out.getPath().substring(mSd.getPath().length() + 1), null, 0);
		shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(sentFiles("peer-pic", 2).contains(shot.getPath()));
	}

	/** With no phone chosen yet, a shot asks for one; a later cancelled shot sends nothing. */
	@Test
	public void aCancelledShotDoesNotSendTheEarlierOne() throws Exception {
		SelectFileActivity act = open(new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class));
		AbsListView grid = find(act.findViewById(R.id.choosefile_body_view), AbsListView.class);
		tap(grid, 0);
		ShadowActivity.IntentForResult camera = shadowOf(act).getNextStartedActivityForResult();
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		file(out.getPath().substring(mSd.getPath().length() + 1), null, 0);
		shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(DeviceFragmentActivity.class.getName(), picker.intent.getComponent().getClassName());
		shadowOf(act).receiveResult(picker.intent, Activity.RESULT_CANCELED, null); // no phone chosen

		tap(grid, 0);
		camera = shadowOf(act).getNextStartedActivityForResult();
		shadowOf(act).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(act).getNextStartedActivityForResult());
	}

	/** "View" from the menu a long-press beside the rows opened has no file to show. */
	@Test
	public void viewFromAMenuOpenedBesideTheRowsShowsNothing() throws Exception {
		SelectFileActivity act = open(new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class));
		assertTrue(((ViewGroup) act.findViewById(R.id.choosefile_body_view)).getChildAt(0).performLongClick());
		act.onContextItemSelected(new RoboMenuItem(1));
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void otherTabsListThePhoneAndAskForAHost() throws Exception {
		file("Movies/v.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1000);
		file("Music/s.mp3", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1000);
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		game.applicationInfo = new android.content.pm.ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.sourceDir = file("apk/game.apk", null, 0).getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
		File notes = file("Docs/notes.txt", null, 0);
		HostInfo host = lanHost("peer-files");
		SelectFileActivity act = open(new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class));
		View body = act.findViewById(R.id.choosefile_body_view);

		act.findViewById(R.id.choosefile_btn_video).performClick();
		assertEquals(1, find(body, ListView.class).getAdapter().getCount());
		act.findViewById(R.id.choosefile_btn_music).performClick();
		assertEquals(1, find(body, ListView.class).getAdapter().getCount());
		act.findViewById(R.id.choosefile_btn_apps).performClick();
		ListView list = find(body, ListView.class);
		boolean listed = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			listed |= game.packageName.equals(((PackageInfo) list.getAdapter().getItem(i)).packageName);
		assertTrue(listed);

		act.findViewById(R.id.choosefile_btn_files).performClick();
		idle();
		list = find(body, ListView.class);
		int docs = -1;
		for (int i = 1; i < list.getAdapter().getCount(); i++) // 0 is the "up" header row
			if ("Docs".equals(((FileData) list.getAdapter().getItem(i)).mFileName)) docs = i;
		tap(list, 0);
		tap(list, docs);
		idle();
		tap(list, 1);
		act.findViewById(R.id.choosefile_bottom_send_btn).performClick();
		pickHost(act, host);
		assertEquals(new TreeSet<String>(List.of(notes.getPath())), sentFiles("peer-files", 1));
	}

	@Test
	public void aFilePickedBeforeThePhoneWasLeftIsTheOneSent() throws Exception {
		File notes = file("Docs/notes.txt", null, 0);
		ActivityController<SelectFileActivity> c = Robolectric.buildActivity(SelectFileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class)).setup();
		SelectFileActivity act = c.get();
		act.findViewById(R.id.choosefile_btn_files).performClick();
		idle();
		ListView list = find(act.findViewById(R.id.choosefile_body_view), ListView.class);
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			if ("Docs".equals(((FileData) list.getAdapter().getItem(i)).mFileName)) tap(list, i);
		idle();
		tap(list, 1);
		// away from the app, a file that sorts first lands in the folder
		c.pause().stop();
		file("Docs/a.txt", null, 0);
		c.restart().resume();
		idle();
		act.findViewById(R.id.choosefile_bottom_send_btn).performClick();
		pickHost(act, lanHost("peer-back"));
		assertEquals(new TreeSet<String>(List.of(notes.getPath())), sentFiles("peer-back", 1));
	}

	@Test
	public void closingOneVideoListLeavesTheOtherItsThumbnailLoader() throws Exception {
		file("Movies/v.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1000);
		Intent videos = new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class)
				.putExtra("file_type", SelectFileActivity.FT_VIDEOS);
		SelectFileActivity first = open(videos);
		Robolectric.buildActivity(SelectFileActivity.class, videos).setup().destroy();
		ListView list = find(first.findViewById(R.id.choosefile_body_view), ListView.class);
		list.getAdapter().getView(0, null, list); // asks its loader for the thumbnail
	}

	@Test
	public void avatarIsPickedCroppedAndSaved() throws Exception {
		File me = file("DCIM/Camera/me.jpg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1000);
		// as AvatarEditFragment opens it
		AvatarPictureActivity act = Robolectric.buildActivity(AvatarPictureActivity.class).setup().get();
		idle();
		tap(find(act.findViewById(R.id.avatar_picture_body_view), AbsListView.class), 1);
		ShadowActivity.IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(me.getPath(), crop.intent.getStringExtra("avatar_path"));
		AvatarCropActivity cropper = Robolectric.buildActivity(AvatarCropActivity.class, crop.intent).setup().get();
		idle();
		cropper.findViewById(R.id.avatar_crop_rotate_img).performClick();
		cropper.findViewById(R.id.avatar_crop_anti_rotate_img).performClick();
		cropper.findViewById(R.id.head_view_layout).findViewById(R.id.head_view_right_tv).performClick();
		assertTrue(cropper.isFinishing());
		assertNotNull(BitmapFactory.decodeFile(new File(mSd, "FastPass/.Avatar/localavatar").getPath()));
		shadowOf(act).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), null);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
	}
}
