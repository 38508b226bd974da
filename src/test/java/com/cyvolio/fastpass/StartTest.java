package com.cyvolio.fastpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.cyvolio.fastpass.fragment.HomePageFragment;
import com.cyvolio.fastpass.fragment.SettingFragment;
import com.cyvolio.fastpass.fragment.WBPhotosFragment;
import com.cyvolio.fastpass.fragment.WalkBoxFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

	/** The pages' handlers are static: a page left open would take the next test's messages. */
	@After
	public void closeScreens() {
		for (ActivityController<?> c : mOpened) {
			c.pause().stop().destroy();
		}
		ShadowLooper.idleMainLooper();
	}

	private MainFragmentActivity open(Intent intent) {
		ActivityController<MainFragmentActivity> c = Robolectric.buildActivity(MainFragmentActivity.class, intent);
		mOpened.add(c);
		MainFragmentActivity a = c.setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static Fragment page(MainFragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.main_view_fragment);
	}

	/** First start: welcome, the one-time guide, then the main view whose tiles open their pages. */
	@Test
	public void firstStartShowsTheGuideThenTheTilesOpenTheirPages() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
		mOpened.add(c);
		MainActivity main = c.setup().get();
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		shadowOf(main).receiveResult(guide, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();

		Class<?>[] pages = { HomePageFragment.class, WalkBoxFragment.class, SettingFragment.class };
		int[] views = { R.id.main_fb_bg, R.id.main_wb_bg, R.id.fp_common_header_btn_right };
		for (int i = 0; i < views.length; i++) {
			main.findViewById(views[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(pages[i].isInstance(page(open(next))));
		}
	}

	/** A row of the left menu puts its page into the main pane. */
	@Test
	public void leftMenuRowSwitchesThePage() {
		MainFragmentActivity a = open(new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class));
		assertTrue(page(a) instanceof HomePageFragment);
		ListView menu = (ListView) a.findViewById(R.id.left_slide_view_list);
		menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
		ShadowLooper.idleMainLooper();
		assertTrue(page(a) instanceof WBPhotosFragment);
	}
}
