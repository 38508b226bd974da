package com.cyvolio.fastpass;

import static com.cyvolio.fastpass.LanTransferTest.files;
import static com.cyvolio.fastpass.LanTransferTest.newFile;
import static com.cyvolio.fastpass.LanTransferTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.services.TPService;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Another phone on the LAN, played by the test on 127.0.0.2 with its own peer id, is found by the
 * app's discovery, listed with its name and avatar in the device picker, and receives a send.
 * This device is on 127.0.0.3. Loopback carries no multicast: the app's M-SEARCH reaches the
 * phone as the copy it sends to the Wi-Fi's DHCP server, which is set to the phone's address.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	private ServiceController<TPService> mService;
	private OtherPhone mPhone;

	@Before
	public void connectWifi() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.3"));
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.serverAddress = 127 | 2 << 24;
		shadowOf(wifi).setDhcpInfo(dhcp);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		mPhone = new OtherPhone();
		mService = Robolectric.buildService(TPService.class).create();
		waitUntil(() -> {
			try (Socket s = new Socket("127.0.0.3", Integer.parseInt(ServerInfo.getInstance().getPort()))) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil(() -> "127.0.0.3".equals(ServerInfo.getInstance().getHostIp()));
	}

	@After
	public void disconnect() {
		if (mPhone != null) {
			mPhone.stop();
		}
		if (mService != null) {
			mService.destroy();
		}
		ServerInfo.getInstance().setIp("127.0.0.1");
		TestState.reset(); // the phone stays listed otherwise
	}

	@Test
	public void otherPhoneIsListedWithNameAndAvatarAndReceivesASend() throws Exception {
		ActivityController<DeviceFragmentActivity> picker = Robolectric.buildActivity(DeviceFragmentActivity.class,
				new Intent().putExtra("send_number", 1)).setup();
		ListView list = picker.get().findViewById(R.id.device_wifi_list);
		waitUntil(() -> position(list) >= 0 && mPhone.avatarAsked && HostManager.getInstance()
				.getHostInfoByPeerId(OtherPhone.PEER).avatarFile() != null);
		// both searches reached it: the SSDP M-SEARCH and the /24 scan's probe
		waitUntil(() -> mPhone.searched && mPhone.probed);

		int pos = position(list);
		android.view.View row = list.getAdapter().getView(pos, null, list);
		assertEquals("Other Phone", ((TextView) row.findViewById(R.id.tv_device_nickname_show)).getText().toString());
		assertTrue(((ImageView) row.findViewById(R.id.iv_device_face_show)).getDrawable() instanceof BitmapDrawable);
		assertArrayEquals(OtherPhone.ICON, Files.readAllBytes(HostManager.getInstance()
				.getHostInfoByPeerId(OtherPhone.PEER).avatarFile().toPath()));

		list.performItemClick(row, pos, pos);
		Intent picked = shadowOf(picker.get()).getResultIntent();
		// what the sending screens do with the picker's result
		HostInfo host = HostManager.getInstance().getHostInfoByPeerId(picked.getStringExtra("peerid"));
		File jpg = newFile("DCIM/p.jpg", 5000);
		FBTaskManager.getInstance().createUploadTask(host, files("IMAGE", jpg), 0);
		waitUntil(() -> mPhone.received.containsKey("p.jpg"));
		assertArrayEquals(Files.readAllBytes(jpg.toPath()), mPhone.received.get("p.jpg"));

		// it leaves: its byebye to this device's SSDP port takes it off the shown list
		byte[] bye = ("NOTIFY * HTTP/1.1\r\nLOCATION: http://127.0.0.2:2147/xl_server_info?cmd\r\nNTS: byebye\r\n"
				+ "ST: xlwx_share:1\r\nSERVER-DESC: " + OtherPhone.COOKIE + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		mPhone.mSsdp.send(new DatagramPacket(bye, bye.length, InetAddress.getByName("127.0.0.3"), 2012));
		waitUntil(() -> position(list) < 0);
	}

	static int position(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof HostInfo && OtherPhone.PEER.equals(((HostInfo) item).getPeerId())) {
				return i;
			}
		}
		return -1;
	}

	/** A phone running the app, as far as its discovery, avatar exchange and receiving go. */
	static class OtherPhone {
		static final String PEER = "352099001761481V";
		static final String COOKIE = "&unsupport;file_num=0;peer_id=" + PEER + ";product_id=26; password=1;"
				+ "server_type=fast_boat;ip=127.0.0.2;fb_port=2147;fb_auth=0;device_name="
				+ Base64.encodeToString("Other Phone".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
				+ ";os_version=10;sw_version=1.0;";
		static final byte[] ICON = png();
		final Map<String, byte[]> received = new ConcurrentHashMap<String, byte[]>();
		volatile boolean searched, probed, avatarAsked;
		private final HttpServer mHttp;
		private final DatagramSocket mSsdp;

		OtherPhone() throws Exception {
			mHttp = HttpServer.create(new InetSocketAddress("127.0.0.2", 2147), 0);
			mHttp.createContext("/", this::http);
			mHttp.start();
			mSsdp = new DatagramSocket(null);
			mSsdp.setReuseAddress(true);
			mSsdp.bind(new InetSocketAddress("127.0.0.2", 2012));
			new Thread(this::ssdp, "other-phone-ssdp").start();
		}

		void stop() {
			mSsdp.close();
			mHttp.stop(0);
		}

		private void ssdp() {
			byte[] buf = new byte[1024];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					mSsdp.receive(p);
					if (new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) {
						searched = true;
						byte[] reply = ("HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.2:2147/xl_server_info?cmd\r\n"
								+ "ST: xlwx_share:1\r\nSERVER-DESC: " + COOKIE + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
						mSsdp.send(new DatagramPacket(reply, reply.length, p.getAddress(), 2012));
					}
				}
			} catch (Exception closed) {
			}
		}

		private void http(HttpExchange ex) throws java.io.IOException {
			byte[] bytes = ex.getRequestBody().readAllBytes();
			String body = new String(bytes, StandardCharsets.UTF_8);
			String reply = null;
			if (ex.getRequestURI().toString().startsWith("/xl_server_info?cmd")) {
				ex.getResponseHeaders().add("Set-Cookie", COOKIE);
				if ("GET".equals(ex.getRequestMethod())) {
					probed = true;
				} else if (body.contains("\"server_info_req\"")) {
					avatarAsked = true;
					reply = "<?xml version='1.0' encoding='UTF-8' standalone='no' ?><FastBoat version=\"1.0\">"
							+ "<Command type=\"server_info_resp\"><Request><hostinfo server_type=\"fast_boat\" ip=\"127.0.0.2\""
							+ " fb_port=\"2147\" fb_auth=\"0\" peer_id=\"" + PEER + "\" product_id=\"26\" device_name=\""
							+ Base64.encodeToString("Other Phone".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
							+ "\"><icon type=\"png\">" + Base64.encodeToString(ICON, Base64.NO_WRAP)
							+ "</icon></hostinfo></Request></Command></FastBoat>";
				} else if (body.contains("\"send_file_req\"")) {
					StringBuilder files = new StringBuilder();
					Matcher m = Pattern.compile("<file [^>]*name=\"([^\"]*)\"[^>]*cid=\"([^\"]*)\"").matcher(body);
					while (m.find()) {
						files.append("<file name=\"").append(m.group(1)).append("\" cid=\"").append(m.group(2)).append("\" offset=\"0\" />");
					}
					reply = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><FastBoat version=\"1.0\">"
							+ "<Command type=\"send_file_resp\"><Reponse transaction_id=\"" + PEER + "\">" + files
							+ "</Reponse></Command></FastBoat>";
				}
			} else if ("POST".equals(ex.getRequestMethod())) {
				received.put(URLDecoder.decode(ex.getRequestURI().getRawPath().substring(1), "UTF-8"),
						bytes);
			}
			byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		}

		private static byte[] png() {
			try {
				BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
				img.setRGB(0, 0, 0xff0000);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "png", out);
				return out.toByteArray();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
