package com.cyvolio.fastpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.record.list.Audio;
import com.cyvolio.fastpass.wb.record.list.BatchInfo;
import com.cyvolio.fastpass.wb.record.list.BatchListInfo;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	@Rule
	public CloudRule cloudRule = new CloudRule();

	/**
	 * The phone's microphone, AudioRecord's device end: two seconds of a 440 Hz tone (16-bit stereo), then it
	 * waits until the recording is stopped. (Robolectric's own ShadowAudioRecord gives stereo 44.1 kHz a minimum
	 * buffer of 22050 bytes, not a whole number of 4-byte frames, which AudioRecord's constructor refuses.)
	 */
	@Implements(AudioRecord.class)
	public static class Mic {
		static final byte[] PCM = new byte[2 * 44100 * 4];
		static final CountDownLatch STOPPED = new CountDownLatch(1);
		static volatile int served;

		static {
			for (int i = 0; i < PCM.length / 4; i++) {
				short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
				for (int c = 0; c < 4; c += 2) {
					PCM[i * 4 + c] = (byte) s;
					PCM[i * 4 + c + 1] = (byte) (s >> 8);
				}
			}
		}

		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			return rate / 4 * channels * 2;
		}

		@Implementation
		protected int native_read_in_byte_array(byte[] buf, int off, int size, boolean blocking) throws Exception {
			int n = Math.min(size, PCM.length - served);
			if (n <= 0) {
				STOPPED.await(20, TimeUnit.SECONDS);
				return 0;
			}
			System.arraycopy(PCM, served, buf, off, n);
			served += n;
			return n;
		}
	}

	/** The phone's visualizer, with the capture sizes a device reports (Robolectric's gives none). */
	@Implements(Visualizer.class)
	public static class Vis extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] { 128, 1024 };
		}
	}

	/** Length in ms of an ADTS AAC stream (1024 samples a frame), as a player reads it; -1 if it is not one at 44.1 kHz. */
	static int adtsDurationMs(byte[] b) {
		int frames = 0;
		for (int p = 0, len; p < b.length; p += len) {
			len = p + 7 > b.length ? 0 : ((b[p + 3] & 3) << 11) | ((b[p + 4] & 0xff) << 3) | ((b[p + 5] & 0xff) >> 5);
			if (len < 7 || (b[p] & 0xff) != 0xff || (b[p + 1] & 0xf0) != 0xf0 || ((b[p + 2] >> 2) & 0xf) != 4) {
				return -1;
			}
			frames += (b[p + 6] & 3) + 1;
		}
		return (int) (frames * 1024 * 1000L / 44100);
	}

	@Test
	@Config(shadows = { Mic.class, Vis.class })
	public void recordsTheMicrophonePlaysItBackAndUploadsItToTheTimeline() throws Exception {
		WalkBox.clearUserInfo();
		NetdiskSupport.wifi(true);
		cloudRule.cloud.addUser("voice@example.com", "secret1", "voice");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		// a record that an earlier run of the app left un-uploaded (its player once had no data source)
		File earlier = NetdiskSupport.localFile("FastPass/VoiceRecord/20240101120000.aac", new byte[] { 1 });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(earlier.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
		PreferenceHelper.getEditor(RuntimeEnvironment.getApplication()).putString("pre_record", earlier.getPath())
				.putBoolean("upload_ro_not", false).putLong("pre_record_time", 500).commit();
		ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class).setup();
		final RecordActivity activity = controller.get();

		// not logged in: it opens the login first, and shows the recorder once the login returns
		Intent toLogin = shadowOf(activity).getNextStartedActivity();
		controller.pause();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.tv_username_edit)).setText("voice@example.com");
		((EditText) login.findViewById(R.id.et_password_edit)).setText("secret1");
		login.findViewById(R.id.btn_login).performClick();
		NetdiskSupport.waitFor(login::isFinishing);
		shadowOf(activity).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		controller.resume();

		// it offers to upload the earlier record; declined, that record still plays
		ShadowDialog.getLatestDialog().findViewById(R.id.xldg_btn_r).performClick();
		click(activity, R.id.start_play);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(activity.getString(R.string.success_finish_play_record), ShadowToast.getTextOfLatestToast());

		click(activity, R.id.start_record);
		NetdiskSupport.waitFor(() -> Mic.served == Mic.PCM.length);
		click(activity, R.id.stop_record_or_pause);
		Mic.STOPPED.countDown();
		NetdiskSupport.waitFor(activity.findViewById(R.id.start_play)::isEnabled);

		File[] records = earlier.getParentFile().listFiles((dir, name) -> !name.equals(earlier.getName()));
		assertEquals(1, records.length); // the new .aac, its PCM chunks gone
		File aac = records[0];
		int ms = adtsDurationMs(Files.readAllBytes(aac.toPath()));
		assertTrue(aac.getName() + " lasts " + ms + " ms", aac.getName().endsWith(".aac") && ms >= 2000 && ms < 2200);

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(aac.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		ShadowToast.reset();
		click(activity, R.id.start_play);
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		assertEquals(activity.getString(R.string.success_finish_play_record), ShadowToast.getTextOfLatestToast());

		click(activity, R.id.head_view_right_tv);
		NetdiskSupport.waitFor(() -> NetdiskSupport.names("/录音").contains(aac.getName()));
		final Audio[] batch = new Audio[1];
		NetdiskSupport.waitFor(() -> (batch[0] = audioBatch(activity)) != null);
		assertEquals("/录音/" + aac.getName(), batch[0].path);
		assertTrue(batch[0].mRecordLength > 0);
	}

	/** The newest voice record on the user's timeline, read as the home page reads it; null when there is none. */
	static Audio audioBatch(Context context) throws Exception {
		final BatchListInfo[] got = new BatchListInfo[1];
		WalkBox.getInstance().getRecordList(0, 50, UtilAndroid.getPeerId(context), 5, 1, null,
				(error, result, tag) -> got[0] = error == 0 ? (BatchListInfo) result : new BatchListInfo());
		NetdiskSupport.waitFor(() -> got[0] != null);
		for (BatchInfo b : got[0].batchInfos) {
			if (b instanceof Audio) {
				return (Audio) b;
			}
		}
		return null;
	}

	/** A tap on a button the screen shows enabled. */
	static void click(RecordActivity activity, int id) {
		assertTrue(shadowOf((android.view.View) activity.findViewById(id)).checkedPerformClick());
	}
}
