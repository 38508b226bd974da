package com.cyvolio.fastpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** NewDeviceFragment's nearby list: XLFP_ hotspots, joining one, the app's own hotspot, its guide. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HotspotTest.HotspotWifi.class)
public class HotspotTest {

	/** Robolectric's Wi-Fi shadow with the soft AP it lacks: state and the platform's broadcast. */
	@Implements(WifiManager.class)
	public static class HotspotWifi extends ShadowWifiManager {
		private int mApState = WifiManager.WIFI_AP_STATE_DISABLED;

		@Implementation
		protected int getWifiApState() {
			return mApState;
		}

		@Implementation
		protected boolean startSoftAp(WifiConfiguration config) {
			setWifiApConfiguration(config);
			return setApState(WifiManager.WIFI_AP_STATE_ENABLED);
		}

		@Implementation
		protected boolean stopSoftAp() {
			return setApState(WifiManager.WIFI_AP_STATE_DISABLED);
		}

		/** Like the platform, an update leaves the fields it does not set (the SSID) as they were. */
		@Implementation
		protected int updateNetwork(WifiConfiguration config) {
			for (WifiConfiguration saved : getConfiguredNetworks()) {
				if (saved.networkId == config.networkId && config.SSID == null) {
					config.SSID = saved.SSID;
				}
			}
			return super.updateNetwork(config);
		}

		private boolean setApState(int state) {
			mApState = state;
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_WIFI_AP_STATE, state));
			return true;
		}
	}

	private static String name(ListView list, int pos) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.tv_device_nickname_show))
				.getText().toString();
	}

	/** A hotspot of another phone running the app, in reach. */
	private static ScanResult nearbyHotspot() {
		ScanResult ap = new ScanResult();
		ap.SSID = "XLFP_101010";
		ap.BSSID = "02:00:00:00:01:00";
		ap.capabilities = "[ESS]";
		ap.level = -40;
		return ap;
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	@Test
	public void nearbyHotspotsJoinAndOwnHotspot() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ScanResult ap = nearbyHotspot();
		ScanResult other = new ScanResult();
		other.SSID = "HomeNet";
		other.BSSID = "02:00:00:00:02:00";
		other.capabilities = "[WPA2-PSK-CCMP][ESS]";
		other.level = -50;
		shadowOf(wifi).setScanResults(Arrays.asList(ap, other));

		Activity a = Robolectric.buildActivity(DeviceFragmentActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView nearby = (ListView) a.findViewById(R.id.device_nearby_list);
		ListAdapter rows = nearby.getAdapter();
		assertEquals(2, rows.getCount()); // the hotspot and the footer
		assertEquals("XLFP_101010", name(nearby, 0));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream() // the Wi-Fi scan ran
				.anyMatch(i -> WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(i.getAction())));

		// A tap joins it (the platform gives the joined SSID in quotes); the connectivity change is its success.
		nearby.performItemClick(null, 0, 0);
		assertEquals(a.getString(R.string.device_connect_ap, "XLFP_101010"), toast());
		assertTrue(wifi.getConfiguredNetworks().get(0).SSID.contains("XLFP_101010"));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		View disconnect = a.findViewById(R.id.device_disconnect_btn);
		assertEquals(View.VISIBLE, disconnect.getVisibility());
		assertEquals(a.getString(R.string.device_connect_ap, "XLFP_101010"), toast());

		// Its disconnect button leaves it; a tap with no answer then times out.
		disconnect.performClick();
		assertEquals(a.getString(R.string.device_disconnect_ap, "XLFP_101010"), toast());
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance()); // the platform drops the removed network
		nearby.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(a.getString(R.string.device_connect_ap_fail, "XLFP_101010"), toast());

		// The footer opens and closes the app's own hotspot.
		View footer = rows.getView(1, null, nearby);
		TextView footerText = (TextView) footer.findViewById(R.id.tv_device_nearby_build);
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WifiManager.WIFI_AP_STATE_ENABLED, wifi.getWifiApState());
		assertTrue(wifi.getWifiApConfiguration().SSID.startsWith("XLFP_"));
		assertEquals(a.getString(R.string.device_ap_open), footerText.getText().toString());
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, wifi.getWifiApState());
		assertEquals(a.getString(R.string.device_build_ap), footerText.getText().toString());
		assertTrue(wifi.isWifiEnabled());

		// Its help button opens the guide, whose tabs page it.
		footer.findViewById(R.id.iv_device_nearby_right).performClick();
		Intent guide = shadowOf(a).getNextStartedActivity();
		assertEquals(ApGuideActivity.class.getName(), guide.getComponent().getClassName());
		Activity g = Robolectric.buildActivity(ApGuideActivity.class, guide).setup().get();
		TextView join = (TextView) g.findViewById(R.id.guide_ap_join_tv);
		View iKnow = g.findViewById(R.id.guide_ap_btn_i_know);
		assertEquals(View.INVISIBLE, iKnow.getVisibility());
		join.performClick();
		assertEquals(Color.WHITE, join.getCurrentTextColor()); // the selected tab
		assertEquals(View.VISIBLE, iKnow.getVisibility());
		g.findViewById(R.id.guide_ap_build_tv).performClick();
		assertEquals(0x77ffffff, join.getCurrentTextColor());
		join.performClick();
		iKnow.performClick();
		assertTrue(g.isFinishing());
	}

	/** A join whose first connectivity change is only the old network dropping still ends, here in its timeout. */
	@Test
	public void joinStillTimesOutAfterTheOldNetworkDrops() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ScanResult ap = nearbyHotspot();
		shadowOf(wifi).setScanResults(Arrays.asList(ap));
		Activity a = Robolectric.buildActivity(DeviceFragmentActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView nearby = (ListView) a.findViewById(R.id.device_nearby_list);
		nearby.performItemClick(null, 0, 0);
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance()); // the old network drops
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(a.getString(R.string.device_connect_ap_fail, "XLFP_101010"), toast());
	}
}
