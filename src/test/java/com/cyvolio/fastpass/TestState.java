package com.cyvolio.fastpass;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.cyvolio.fastpass.fb.bt.BTManager;
import com.cyvolio.fastpass.fb.bt.BTService;
import com.cyvolio.fastpass.fb.friends.FriendManager;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fragment.WalkBoxFragment;
import com.cyvolio.fastpass.notification.XLNotification;
import com.cyvolio.fastpass.utils.CrashHandler;
import com.cyvolio.fastpass.wb.WalkBox;

/**
 * All test classes run in one JVM, those of one graphics mode in one Robolectric sandbox, where the
 * app's process-wide singletons outlive a test. A test that leaves such state behind resets it in
 * its @After; one that needs a clean start, in its @Before.
 */
final class TestState {
	private TestState() {
	}

	static void reset() {
		WalkBox.clearUserInfo();
		// friends and the transfer history (the database of the first test's context)
		FriendManager.getInstance().deleteAllFriends();
		HostManager.getInstance().clearAllHost();
		// the notices, which keep the items they last posted
		XLNotification.getInstance().cancelAllNf();
		XLNotification.getInstance().cancelAllFinishFb(XLNotification.PUSH_NF);
		// each test has a new Bluetooth adapter, and a discovery left on holds a receiver of an
		// earlier test's context: these keep the first
		BTService.getInstance().stop();
		BTService.getInstance().cancelBTHandler();
		ReflectionHelpers.setStaticField(BTManager.class, "instance", null);
		ReflectionHelpers.setStaticField(BTService.class, "sInstance", null);
		// a netdisk page left resumed would take the replies meant for the next one: only its
		// onPause clears this handler
		ReflectionHelpers.setStaticField(WalkBoxFragment.class, "mHandler", null);
		// a test class of another graphics mode runs in a second sandbox, whose own CrashHandler this
		// one took as the handler before it: the two would hand each crash back and forth
		Thread.setDefaultUncaughtExceptionHandler(null);
		CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
	}
}
