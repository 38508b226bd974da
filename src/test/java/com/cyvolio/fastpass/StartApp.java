package com.cyvolio.fastpass;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloud.CloudStandIn;

/**
 * The start command (README): Android's host part, played by Robolectric. Starts the cloud
 * stand-in, runs the launcher as a user starts it, lets the welcome delay pass, and prints the
 * texts on each screen and saves a PNG of it under target/: the guide of a first
 * start, the main view, the page that the transfer tile opens, and the transfer panel that its
 * transport button opens. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		CloudStandIn cloud = CloudStandIn.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(cloud.getPort()));
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
			ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(GuideActivity.class.getName())) {
				show("guide", Robolectric.buildActivity(GuideActivity.class, next).setup().get());
				shadowOf(main).receiveResult(next, Activity.RESULT_OK, null);
				ShadowLooper.idleMainLooper();
			}
			show("main", main);
			main.findViewById(R.id.main_fb_bg).performClick();
			next = shadowOf(main).getNextStartedActivity();
			MainFragmentActivity transfer = Robolectric.buildActivity(MainFragmentActivity.class, next).setup().get();
			show("transfer", transfer);
			transfer.findViewById(R.id.head_view_right_tv).performClick(); // the home page's transport button
			show("transfer-panel", transfer);
		} finally {
			cloud.stop();
		}
	}

	private static void show(String name, Activity activity) throws Exception {
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", "start-" + name + ".png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   screen: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
