package com.cyvolio.fastpass;

import static com.cyvolio.fastpass.NetdiskSupport.jpeg;
import static com.cyvolio.fastpass.NetdiskSupport.localFile;
import static com.cyvolio.fastpass.NetdiskSupport.login;
import static com.cyvolio.fastpass.NetdiskSupport.names;
import static com.cyvolio.fastpass.NetdiskSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.thumbnail.WBThumbnailHelper;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.PhotosSyncManager;
import com.cyvolio.fastpass.wb.list.WBFile;
import com.cyvolio.fastpass.wb.ui.WBCaptureActivity;
import com.cyvolio.fastpass.wb.uploaddb.UploadFailManager;

/** The netdisk photo album /手机相册: the photos page, auto backup of camera pictures, capture and upload. */
@RunWith(RobolectricTestRunner.class)
public class NetdiskPhotosTest {
	private static final String ALBUM = "/手机相册";

	@Rule
	public CloudRule cloudRule = new CloudRule();

	private ActivityController<? extends Activity> mController;

	@After
	public void close() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
	}

	/** The stand-in media store: the camera pictures it knows, by folder (BUCKET_ID). */
	public static class MediaStoreStandIn extends ContentProvider {
		static final List<File> sPictures = new ArrayList<File>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE });
			for (File f : sPictures) {
				String bucket = String.valueOf(f.getParent().toLowerCase().hashCode());
				if (args == null || bucket.equals(args[0])) {
					c.addRow(new Object[] { f.getPath(), f.length() });
				}
			}
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The album as a grid with thumbnails (kept in the thumbnail cache), a tap opens the photo browser, delete. */
	@Test
	public void albumShowsThumbnailsOpensAndDeletes() throws Exception {
		login(cloudRule.cloud, "album@example.com");
		NetdiskSupport.upload(localFile("p1.jpg", jpeg(0xff0000)), ALBUM);
		NetdiskSupport.upload(localFile("p2.jpg", jpeg(0x00ff00)), ALBUM);
		PreferenceHelper.setBoolean(RuntimeEnvironment.getApplication(), "photos_dlg", true); // the one-time prompt was answered
		Intent page = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class)
				.putExtra(MainFragmentActivity.EXTRA_PAGE, MainFragmentActivity.PAGE_PHOTOS);
		mController = Robolectric.buildActivity(MainFragmentActivity.class, page).setup();
		final Activity activity = mController.get();
		final GridView grid = (GridView) activity.findViewById(R.id.photos_grid_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ImageView cell = (ImageView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.photos_item_img);
				return grid.getAdapter().getCount() == 3 && cell.getDrawable() instanceof BitmapDrawable;
			}
		});
		WBFile p1 = NetdiskSupport.file(ALBUM, "p1.jpg");
		// a second look finds the thumbnail in the cache
		assertNotNull(new WBThumbnailHelper(UtilAndroid.dpToPx(70, activity), null).getThumbnail(p1.mThumbnailUrl, p1.mCid, "p1.jpg"));

		grid.performItemClick(null, 1, 1);
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoBrowerActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals(3, browse.getIntExtra("TYPE", 0));
		assertEquals(0, browse.getIntExtra("INDEX", -1));

		activity.findViewById(R.id.head_view_right_tv).performClick();
		grid.performItemClick(null, 2, 2);
		activity.findViewById(R.id.photos_operation_view).performClick();
		((XLDialogNew) ShadowDialog.getLatestDialog()).mBtnL.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return names(ALBUM).equals(Arrays.asList("p1.jpg")) && grid.getAdapter().getCount() == 2;
			}
		});
	}

	/** With auto backup on (Wi-Fi only), a new camera picture is uploaded; one already in the album is not. */
	/** Two cells asking for one thumbnail before it is in the cache both get it. */
	@Test
	public void oneThumbnailAskedByTwoCellsReachesBoth() throws Exception {
		login(cloudRule.cloud, "twice@example.com");
		NetdiskSupport.upload(localFile("p1.jpg", jpeg(0xff0000)), ALBUM);
		WBFile p1 = NetdiskSupport.file(ALBUM, "p1.jpg");
		final List<Object> cells = Collections.synchronizedList(new ArrayList<Object>());
		WBThumbnailHelper helper = new WBThumbnailHelper(64, new WBThumbnailHelper.OnGetThumbnailListener() {
			public void onGetThumbnail(int errCode, String localPath, Object cell) {
				cells.add(cell);
			}
		});
		helper.getThumbnail(p1.mThumbnailUrl, p1.mCid, "cell 1");
		helper.getThumbnail(p1.mThumbnailUrl, p1.mCid, "cell 2");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cells.contains("cell 1") && cells.contains("cell 2");
			}
		});
	}

	@Test
	public void autoBackupUploadsNewCameraPictures() throws Exception {
		login(cloudRule.cloud, "backup@example.com");
		File old = localFile("DCIM/Camera/IMG_1.jpg", jpeg(0x0000ff));
		NetdiskSupport.upload(old, ALBUM);
		File fresh = localFile("DCIM/Camera/IMG_2.jpg", jpeg(0xffff00));
		MediaStoreStandIn.sPictures.clear();
		MediaStoreStandIn.sPictures.addAll(Arrays.asList(old, fresh));
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		PreferenceHelper.setBoolean(RuntimeEnvironment.getApplication(), "wb_auto_bakup", true);
		PreferenceHelper.setInt(RuntimeEnvironment.getApplication(), "fp_net", 0);
		// the manager of this test's application (the singleton outlives the previous test's)
		PhotosSyncManager.getInstance().finalizeSyncManager();
		PhotosSyncManager.getInstance();

		RuntimeEnvironment.getApplication().getContentResolver()
				.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null); // the camera saved a picture
		idle(5000);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return names(ALBUM).contains("IMG_2.jpg");
			}
		});
		assertEquals(Arrays.asList("IMG_1.jpg", "IMG_2.jpg"), names(ALBUM));
	}

	/** A picture taken on Wi-Fi goes into the album; off Wi-Fi it waits as a pending capture until Wi-Fi returns. */
	@Test
	public void captureUploadsOnWifiOrWhenWifiReturns() throws Exception {
		login(cloudRule.cloud, "camera@example.com");
		final String name = takePicture(jpeg(0xff00ff));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return names(ALBUM).contains(name);
			}
		});

		NetdiskSupport.wifi(false);
		final byte[] second = jpeg(0x00ffff);
		final String name2 = takePicture(second);
		assertEquals(1, UploadFailManager.getInstance().getCaptureUploadList().size());
		NetdiskSupport.wifi(true); // FastBoatApplication's network receiver: WalkBox.reUploadCaptureFile()
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				WBFile f = NetdiskSupport.file(ALBUM, name2);
				return f != null && f.isUploaded && f.mSize == second.length;
			}
		});
		assertTrue(UploadFailManager.getInstance().getCaptureUploadList() == null); // none pending
	}

	/** Opens WBCaptureActivity, lets the camera write the picture and return; the picture's name. */
	private String takePicture(byte[] picture) throws Exception {
		close();
		mController = Robolectric.buildActivity(WBCaptureActivity.class).setup();
		idle(400);
		ShadowActivity capture = shadowOf(mController.get());
		ShadowActivity.IntentForResult camera = capture.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		java.nio.file.Files.write(file.toPath(), picture);
		capture.receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle(0);
		return file.getName();
	}
}
