package com.cyvolio.fastpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyvolio.fastpass.fragment.HomePageFragment;
import com.cyvolio.fastpass.fragment.WBPhotosFragment;
import com.cyvolio.fastpass.notification.XLNotification;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.wb.transit.listfile.TransitFileInfo;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Before
	public void clean() {
		TestState.reset(); // a transfer's running notice, kept by the singleton
	}

	private static Intent target(ShadowNotificationManager nm, String tag, int id) {
		return shadowOf(nm.getNotification(tag, id).contentIntent).getSavedIntent();
	}

	private static Object page(Intent intent) {
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.main_view_fragment);
	}

	@Test
	public void eachNoticeOpensItsScreenAndThePushNoticeGoesAway() {
		ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		XLNotification xl = XLNotification.getInstance();
		FBTaskInfo sending = new FBTaskInfo("/sdcard/a.jpg", "/a.jpg", "a.jpg", 100, "IMAGE", 1, 1, "PEER1V", 0, 7L,
				new FBTaskInfo.HandshakeInfo("PEER1V", 0, 1, 100, 7L));
		xl.updateFbRunning(Collections.singletonList(sending));
		xl.updateFbFinished("PEER1V", "PEER1V", 1, 1);
		xl.updateWbFinishedNf(3, 2);
		xl.notifyNoWifi();
		TransitFileInfo pushed = new TransitFileInfo();
		pushed.dstPeerid = "ME";
		xl.updateFbPushedMes2(Collections.singletonList(pushed));
		assertEquals(5, nm.size());

		assertEquals(TransportConversationActivity.class.getName(), target(nm, "PEER1V", 0).getComponent().getClassName());
		Intent history = target(nm, "PEER1V1", 0);
		assertEquals(HistoryRecordActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("PEER1V", history.getStringExtra("peerid"));
		assertTrue(page(target(nm, "wbbackuptag", 0)) instanceof WBPhotosFragment);
		assertTrue(target(nm, "wifi_tag", 12).getBooleanExtra("fromnowifinotification", false));

		// The home page that the push notice opens takes the notice away.
		assertTrue(page(target(nm, "MEpushmes", 12)) instanceof HomePageFragment);
		assertNull(nm.getNotification("MEpushmes", 12));
		xl.cancelAllNf();
		assertEquals(0, nm.size());
	}
}
