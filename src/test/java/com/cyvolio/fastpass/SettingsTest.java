package com.cyvolio.fastpass;

import static com.cyvolio.fastpass.NetdiskSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static String opened(Activity a, int row) {
		a.findViewById(row).performClick();
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void settingsPageSwitchesAndOpensItsScreens() throws Exception {
		Activity main = Robolectric.buildActivity(MainFragmentActivity.class,
				new Intent().putExtra(MainFragmentActivity.EXTRA_PAGE, MainFragmentActivity.PAGE_SETTING)).setup().get();
		main.findViewById(R.id.setting_pass_seletor).performClick(); // fast pass off
		main.findViewById(R.id.setting_album_upload_selector).performClick(); // photo backup on
		assertFalse(PreferenceHelper.getBoolean(main, "fp_enable", true));
		assertTrue(PreferenceHelper.getBoolean(main, "wb_auto_bakup", false));
		// The device list coming up keeps the user's choice.
		Robolectric.buildActivity(DeviceFragmentActivity.class).setup();
		assertFalse(Configs.getTransportFlag());

		assertEquals(WalkBoxSetting.class.getName(), opened(main, R.id.setting_wb_ry));
		assertEquals(VoiceSetingActivity.class.getName(), opened(main, R.id.setting_voice_selector_ry));
		assertEquals(InviteFriendActivity.class.getName(), opened(main, R.id.setting_like_fastpass_ry));
		assertEquals(FeedBackActivity.class.getName(), opened(main, R.id.setting_res_advice_ry));
		assertEquals(About.class.getName(), opened(main, R.id.setting_help_ry));

		// Netdisk settings: cache size and clearing, network choice.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File cache = new File(UtilAndroid.getSdcardDir(), "FastPass/.cache/thumb");
		cache.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cache)) {
			out.write(new byte[2048]);
		}
		Activity wb = Robolectric.buildActivity(WalkBoxSetting.class).setup().get();
		TextView size = (TextView) wb.findViewById(R.id.cache_space_num);
		waitFor(() -> "2.00KB".equals(size.getText().toString()));
		wb.findViewById(R.id.clear_cache_bg_ly).performClick();
		waitFor(() -> "0.00KB".equals(size.getText().toString()));
		assertFalse(cache.exists());
		wb.findViewById(R.id.allowed_net_ly).performClick();
		AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choose).clickOnItem(1);
		assertEquals(1, PreferenceHelper.getInt(wb, "fp_net", 0));

		// Voice settings: the finish sound off.
		Activity voice = Robolectric.buildActivity(VoiceSetingActivity.class).setup().get();
		voice.findViewById(R.id.finished_voice_ly).performClick();
		assertFalse(PreferenceHelper.getBoolean(voice, Configs.PREF_SET_VOICE, true));
	}
}
