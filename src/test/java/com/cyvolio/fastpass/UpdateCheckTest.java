package com.cyvolio.fastpass;

import static com.cyvolio.fastpass.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.cyvolio.fastpass.utils.PreferenceHelper;

/** MainActivity's update check against the version the cloud stand-in offers. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	@Rule
	public CloudRule cloudRule = new CloudRule();

	/** Starts the launcher past its welcome delay, the guide already seen; lastCheck is the last daily check. */
	private static MainActivity start(long lastCheck) {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceHelper.setBoolean(app, "fp_already_show_guide", true);
		PreferenceHelper.setLong(app, "last_update_check_time", lastCheck);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return main;
	}

	/** The update popup once it shows this title. */
	private static PopupWindow popup(MainActivity main, int titleId) throws Exception {
		String title = main.getString(titleId);
		waitFor("update dialog", () -> {
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return p != null && p.isShowing()
					&& title.equals(((TextView) p.getContentView().findViewById(R.id.update_dlg_title)).getText().toString());
		});
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void dailyCheckDownloadsTheNewerVersionForTheInstaller() throws Exception {
		cloudRule.cloud.setLatestVersion("9.0", 2);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		MainActivity main = start(0);
		popup(main, R.string.update_query).getContentView().findViewById(R.id.update_dlg_btn_l).performClick();
		waitFor("installer", () -> shadowOf(main).peekNextStartedActivity() != null);

		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("fastpass-9.0.apk", apk.getName());
		try (ZipFile zip = new ZipFile(apk)) {
			assertTrue(zip.getEntry("VERSION.txt") != null);
		}
	}

	@Test
	public void menuCheckSaysNoUpdateAndARejectedForcedUpdateExits() throws Exception {
		MainActivity main = start(System.currentTimeMillis());
		shadowOf(main).clickMenuItem(1);
		String none = main.getString(R.string.update_notavailable);
		waitFor("no update", () -> ShadowToast.getLatestToast() != null
				&& none.equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));

		cloudRule.cloud.setLatestVersion("9.0", 3);
		shadowOf(main).clickMenuItem(1);
		popup(main, R.string.update_force).getContentView().findViewById(R.id.update_dlg_btn_r).performClick();
		assertTrue(main.isFinishing());
	}
}
