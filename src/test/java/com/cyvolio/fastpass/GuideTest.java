package com.cyvolio.fastpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;

import com.cyvolio.fastpass.view.ScrollLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	/** The first start's guide: its dots page it, "use now" shows on the last page and closes it. */
	@Test
	public void guidePagesByItsDotsAndClosesFromTheLastPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class); // as the launcher starts it
		Activity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
		ScrollLayout pages = (ScrollLayout) guide.findViewById(R.id.guide_scrollLy);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.guide_dot_ly);
		View useNow = guide.findViewById(R.id.guide_usenow);
		int last = pages.getChildCount() - 1;
		assertTrue(last > 0);
		assertFalse(dots.getChildAt(0).isEnabled()); // the current page's dot

		dots.getChildAt(last).performClick();
		assertFalse(dots.getChildAt(last).isEnabled());
		assertTrue(dots.getChildAt(0).isEnabled());
		assertEquals(View.VISIBLE, useNow.getVisibility());
		useNow.performClick();
		assertTrue(guide.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
	}

	/** An incoming send's envelope flies in; dragged up, it flies out and the send is refused. */
	@Test
	public void envelopeFliesInAndDraggedUpFliesOut() {
		Intent intent = new Intent().putExtra("PEERID", "PEER1V").putExtra("COUNT", 2);
		Activity comfirm = Robolectric.buildActivity(ComfirmActivity.class, intent).setup().get();
		View envelope = comfirm.findViewById(R.id.comfirm_envelope_ly);
		View garbage = comfirm.findViewById(R.id.comfirm_img_cancel);
		assertEquals(View.INVISIBLE, envelope.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(View.VISIBLE, envelope.getVisibility());
		assertEquals(1000, shadowOf(envelope).getAnimations().get(0).getDuration()); // flew in
		assertEquals(View.VISIBLE, garbage.getVisibility()); // and landed

		int[] at = new int[2];
		envelope.getLocationOnScreen(at);
		float x = at[0] + envelope.getWidth() / 2f;
		float y = at[1] + envelope.getHeight() / 3f;
		long t = SystemClock.uptimeMillis();
		comfirm.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		comfirm.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, at[1] - 40, 0));
		comfirm.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, at[1] - 40, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(envelope).getAnimations().get(1) instanceof AnimationSet); // flew out
		assertTrue(comfirm.isFinishing());
	}
}
