package com.cyvolio.fastpass;

import static com.cyvolio.fastpass.NetdiskSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.services.TPService;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Left menu row 0: the device's name and avatar, told to the known hosts (here the app's own server). */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

	@Test
	public void renameAndNewAvatarReachHostsAndLeftMenu() throws Exception {
		ServiceController<TPService> service = Robolectric.buildService(TPService.class).create();
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", Integer.parseInt(ServerInfo.getInstance().getPort()))) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		String me = ServerInfo.getInstance().getPeerId();
		HostManager.getInstance().getHostInfoByHostInfo(
				HostInfo.createHostInfo("127.0.0.1", ServerInfo.getInstance().getCookiesString()));

		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class,
				new Intent().putExtra(MainFragmentActivity.EXTRA_PAGE, MainFragmentActivity.PAGE_AVATAR)).setup().get();
		EditText nick = (EditText) a.findViewById(R.id.avatar_edit_nickname);
		nick.setText("abcdefghij\u4e2d\u6587"); // 14 units: cut to 12
		assertEquals("abcdefghij\u4e2d", nick.getText().toString());
		a.findViewById(R.id.head_view_right_tv).performClick();
		assertEquals("abcdefghij\u4e2d", ServerInfo.getInstance().getDeviceName());
		ListView menu = (ListView) a.findViewById(R.id.left_slide_view_list);
		assertEquals("abcdefghij\u4e2d", ((TextView) menu.getAdapter().getView(0, null, menu)
				.findViewById(R.id.left_view_item_tv)).getText().toString());

		// The picture screens end by saving the cropped avatar and returning OK.
		a.findViewById(R.id.avatar_edit_img).performClick();
		Intent picker = shadowOf(a).getNextStartedActivity();
		assertEquals(AvatarPictureActivity.class.getName(), picker.getComponent().getClassName());
		File avatar = new File(UtilAndroid.getSdcardDir(), "FastPass/.Avatar/localavatar");
		avatar.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(avatar)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, null);
		File told = new File(avatar.getParentFile(), me);
		waitFor(() -> told.length() == avatar.length());
		assertArrayEquals(Files.readAllBytes(avatar.toPath()), Files.readAllBytes(told.toPath()));
		service.destroy();
		HostManager.getInstance().clearAllHost();
	}
}
