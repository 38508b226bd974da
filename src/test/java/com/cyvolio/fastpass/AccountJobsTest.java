package com.cyvolio.fastpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import com.cyvolio.fastpass.wb.ProtocolInfo;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.register.RegisterProtocol;
import com.cyvolio.fastpass.wb.user.UserProtocol;

/** Sign-up, login, logout and the storage figures, through the app's screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private static final String PASSWORD = "Tulip-2024x";

	@Rule
	public CloudRule cloudRule = new CloudRule();

	@After
	public void loggedOut() {
		WalkBox.clearUserInfo(); // the singleton outlives a test
	}

	@Before
	public void online() {
		WalkBox.clearUserInfo();
		// the connectivity broadcast a phone delivers at registration tells WalkBox the network is up
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Bounded poll for the app's worker threads, running the main looper meanwhile. */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A loopback port nothing listens on: the proxy setting pointed there is a server that is down. */
	static String deadPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return String.valueOf(s.getLocalPort());
		}
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of RegisterActivity's hint toast, or null when the latest toast is a plain one. */
	private static String hint() {
		View v = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
		return v == null ? null : ((TextView) v.findViewById(R.id.register_show_hint_txt)).getText().toString();
	}

	private static void fillRegister(Activity reg, String account, String password) {
		type(reg, R.id.register_username, account);
		type(reg, R.id.register_nickname, "nick");
		type(reg, R.id.register_password, password);
		type(reg, R.id.register_password_confirm, password);
	}

	/** Logs in through LoginActivity, as a user would. */
	private void logIn(String account) throws Exception {
		cloudRule.cloud.addUser(account, PASSWORD, "nick");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.tv_username_edit, account);
		type(login, R.id.et_password_edit, PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		waitFor("login", login::isFinishing);
	}

	@Test
	public void registerByEmailReturnsToLoginWithTheNewAccount() throws Exception {
		ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = lc.get();
		login.findViewById(R.id.tv_login_register).performClick();
		Intent toRegister = shadowOf(login).getNextStartedActivity();
		lc.pause().stop();

		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
		shadowOf(reg).setCallingActivity(new ComponentName(login, LoginActivity.class));
		fillRegister(reg, "bob@example.com", PASSWORD);
		ImageView captcha = reg.findViewById(R.id.register_verifycode_image);
		waitFor("captcha", () -> captcha.getDrawable() != null);
		type(reg, R.id.register_verifycode, cloudRule.cloud.getLastCaptchaCode());
		reg.findViewById(R.id.register_btn).performClick();
		waitFor("sign-up", reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertNull("no second login screen", shadowOf(reg).getNextStartedActivity());

		shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		lc.start().resume();
		assertEquals("bob@example.com", text(login, R.id.tv_username_edit));
		assertEquals(PASSWORD, text(login, R.id.et_password_edit));
		login.findViewById(R.id.btn_login).performClick();
		waitFor("login", login::isFinishing);
		assertTrue(WalkBox.isLogin());
	}

	@Test
	public void registerByPhoneWithTheSmsCode() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fillRegister(reg, "13800138000", PASSWORD);
		reg.findViewById(R.id.register_btn).performClick();
		waitFor("SMS view", () -> reg.findViewById(R.id.register_phone_verifycode) != null);
		type(reg, R.id.register_phone_verifycode, cloudRule.cloud.getSmsCode("13800138000"));
		reg.findViewById(R.id.head_view_right_tv).performClick();
		waitFor("sign-up", reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals("13800138000", shadowOf(reg).getResultIntent().getStringExtra(RegisterActivity.DATA_USERNAME));
		// started from elsewhere than the login screen, it goes on to the login screen
		assertEquals(LoginActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerShowsTheServersErrorsAndAMissingCaptcha() throws Exception {
		cloudRule.cloud.addUser("13900139000", PASSWORD, "dan");
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fillRegister(reg, "13700137000", "123456");
		reg.findViewById(R.id.register_btn).performClick();
		String weak = RegisterProtocol.getErrorMessage(RegisterProtocol.CHECK_PASSWORD_TOO_SIMPLE);
		waitFor("weak password", () -> weak.equals(hint()));

		fillRegister(reg, "13900139000", PASSWORD);
		reg.findViewById(R.id.register_btn).performClick();
		String taken = RegisterProtocol.getErrorMessage(RegisterProtocol.CHECK_BIND_IS_BOUND);
		waitFor("taken account", () -> taken.equals(ShadowToast.getTextOfLatestToast()));

		// a Wi-Fi login page answers in the server's place: the check fails, it does not pass
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", ex -> {
			byte[] page = "<html>Sign in to this Wi-Fi</html>".getBytes();
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		portal.start();
		System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
		fillRegister(reg, "13600136000", PASSWORD);
		reg.findViewById(R.id.register_btn).performClick();
		String unread = RegisterProtocol.getErrorMessage(ProtocolInfo.ERROR_JSONLOADERPARSER_PARSE);
		waitFor("unreadable reply", () -> unread.equals(hint()));
		portal.stop(0);

		// the captcha server is down: the form asks to retry
		System.setProperty("http.proxyPort", deadPort());
		type(reg, R.id.register_username, "fay@example.com");
		String retry = reg.getString(R.string.register_error_msg_getVerifyFail_retry);
		waitFor("captcha failure", () -> retry.equals(hint()));
	}

	@Test
	public void loginWithoutCaptchaThenAgainFromSavedCredentials() throws Exception {
		cloudRule.cloud.addUser("ann@example.com", PASSWORD, "ann");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.tv_username_edit, "ann@example.com");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(login.getString(R.string.null_password_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, login.findViewById(R.id.pb_login_progressbar).getVisibility());

		type(login, R.id.et_password_edit, PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		waitFor("login", login::isFinishing);
		assertTrue(WalkBox.isLogin());
		assertNotNull("account step", WalkBox.getUserInfo().mXDriveID);

		// next start: the saved credentials fill the form and log in again
		WalkBox.clearUserInfo();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("ann@example.com", text(again, R.id.tv_username_edit));
		waitFor("login again", again::isFinishing);
		assertTrue(WalkBox.isLogin());
	}

	@Test
	public void loginWithCaptchaWhereAWrongPasswordRefreshesIt() throws Exception {
		cloudRule.cloud.addUser("cat@example.com", PASSWORD, "cat");
		cloudRule.cloud.setCaptchaAfterFailures(0);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View progress = login.findViewById(R.id.pb_login_progressbar);
		type(login, R.id.tv_username_edit, "cat@example.com");
		type(login, R.id.et_password_edit, "wrong-Pw1");
		login.findViewById(R.id.btn_login).performClick();
		waitFor("captcha", () -> cloudRule.cloud.getLastCaptchaCode() != null && progress.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, login.findViewById(R.id.ll_login_identify).getVisibility());

		String first = cloudRule.cloud.getLastCaptchaCode();
		type(login, R.id.login_identify_value, first);
		login.findViewById(R.id.btn_login).performClick();
		waitFor("new captcha", () -> !first.equals(cloudRule.cloud.getLastCaptchaCode()) && progress.getVisibility() == View.GONE);
		assertEquals(UserProtocol.getErrorMessage(10002), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(login, R.id.et_password_edit));

		type(login, R.id.et_password_edit, PASSWORD);
		type(login, R.id.login_identify_value, cloudRule.cloud.getLastCaptchaCode());
		login.findViewById(R.id.btn_login).performClick();
		waitFor("login", login::isFinishing);
		assertTrue(WalkBox.isLogin());
	}

	@Test
	public void logoutFromSettings() throws Exception {
		logIn("gus@example.com");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class)
				.putExtra(MainFragmentActivity.EXTRA_PAGE, MainFragmentActivity.PAGE_SETTING);
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
		assertEquals("gus@example.com", text(main, R.id.xunlei_account_username));
		main.findViewById(R.id.login_name_ry).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.xldg_btn_l).performClick();
		assertFalse(WalkBox.isLogin());
		assertEquals(main.getString(R.string.not_login), text(main, R.id.xunlei_account_title));
		assertEquals(View.GONE, main.findViewById(R.id.xunlei_account_username).getVisibility());
	}

	@Test
	public void storageAndBandwidthShownInWalkBoxSetting() throws Exception {
		cloudRule.cloud.setQuota(20L << 30, 8L << 30);
		logIn("hal@example.com");
		WalkBoxSetting setting = Robolectric.buildActivity(WalkBoxSetting.class).setup().get();
		String form = setting.getString(R.string.setting_size_tem);
		waitFor("figures", () -> text(setting, R.id.wb_storage_num).equals(String.format(form, "0.00KB", 20f)));
		assertEquals(String.format(form, "0.00KB", 8f), text(setting, R.id.wb_stream_num));
	}
}
