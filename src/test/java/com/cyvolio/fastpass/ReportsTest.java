package com.cyvolio.fastpass;

import static com.cyvolio.fastpass.AccountJobsTest.deadPort;
import static com.cyvolio.fastpass.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudStandIn;

import com.cyvolio.fastpass.utils.ReportHelper;

/** Feedback, crash reports and stats reports reaching the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	@Rule
	public CloudRule cloudRule = new CloudRule();

	@Before
	public void clean() {
		TestState.reset(); // the crash handler chain
	}

	private static String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	@Test
	public void feedbackIsSentAndAFormWithoutContactIsRefused() throws Exception {
		FeedBackActivity form = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		((EditText) form.findViewById(R.id.et_desc)).setText("Uploads stall on mobile data");
		form.findViewById(R.id.head_view_right_tv).performClick();
		assertEquals(form.getString(R.string.feedback_no_contact), toast());

		((EditText) form.findViewById(R.id.et_email)).setText("ida@example.com");
		form.findViewById(R.id.head_view_right_tv).performClick();
		String thanks = form.getString(R.string.feedback_succ);
		waitFor("feedback sent", () -> thanks.equals(toast()));
		List<CloudStandIn.Post> posts = cloudRule.cloud.getPosts("/feedback");
		assertEquals(1, posts.size());
		assertEquals("Uploads stall on mobile data", posts.get(0).param("msg"));
		assertEquals("ida@example.com", posts.get(0).param("email"));
	}

	@Test
	public void crashReportSavedByCrashHandlerIsPostedAtTheNextStart() throws Exception {
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("worker broke");
		}, "worker");
		worker.start();
		worker.join();
		Application app = RuntimeEnvironment.getApplication();
		File[] saved = app.getFilesDir().listFiles((d, name) -> name.startsWith("crash-"));
		assertEquals(1, saved.length);

		app.onCreate(); // the next start
		waitFor("crash report", () -> !cloudRule.cloud.getPosts("/crash").isEmpty());
		assertTrue(cloudRule.cloud.getPosts("/crash").get(0).body.contains("IllegalStateException: worker broke"));
		waitFor("report deleted once taken", () -> !saved[0].exists());
	}

	@Test
	public void statsReportsReachTheStandInAndOnesMadeWhileItWasDownFollowLater() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the report tasks run to their end in place
		ReportHelper reports = ReportHelper.getInstatnce(RuntimeEnvironment.getApplication());
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", deadPort());
		reports.reportTransportInfo("file-while-down", 1234, 56, 1, 0);
		reports.reportTransportInfo("second-while-down", 99, 7, 1, 0);
		assertTrue(cloudRule.cloud.getPosts("/").isEmpty());

		System.setProperty("http.proxyPort", port);
		reports.reportLanuch();
		List<CloudStandIn.Post> posts = cloudRule.cloud.getPosts("/");
		assertTrue(posts.stream().anyMatch(p -> "pgv_base_online".equals(p.param("u"))));
		assertTrue(posts.stream().anyMatch(p -> "file-while-down".equals(p.param("u7"))));
		assertTrue(posts.stream().anyMatch(p -> "second-while-down".equals(p.param("u7"))));
	}
}
