package com.cyvolio.fastpass;

import static com.cyvolio.fastpass.NetdiskSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.fastpass.fb.bt.BTManager;
import com.cyvolio.fastpass.fb.bt.BTService;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.services.TPService;
import com.cyvolio.fastpass.task.FBTaskInfo;
import com.cyvolio.fastpass.task.FBTaskManager;
import com.cyvolio.fastpass.utils.Util;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.wb.WalkBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric's Bluetooth shadows are the devices; the test writes the peer's side of the link. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	private static final UUID FB_UUID = UUID.fromString("73fed092-c411-49cf-8f72-d0dfae2a4bf3");

	private BluetoothDevice mPeer;

	@Before
	public void pairedPeer() {
		TestState.reset(); // the BT singletons keep the first test's adapter
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		mPeer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(mPeer).setName("PeerPhone");
		shadowOf(adapter).setBondedDevices(Collections.singleton(mPeer));
	}

	@After
	public void forgetThePeer() {
		TestState.reset();
	}

	@Test
	public void pairedDeviceIsListedAnswersAndReceivesASend() throws Exception {
		WalkBox.setIsWifi(true);
		// The app's LAN service (MainActivity starts it) owns the receiving side.
		ServiceController<TPService> service = Robolectric.buildService(TPService.class).create();

		// The device picker starts the BT search beside the Wi-Fi one.
		DeviceFragmentActivity activity = Robolectric.buildActivity(DeviceFragmentActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.device_wifi_list);
		int row = 0; // other hosts on the LAN may be listed too
		while (row < list.getAdapter().getCount() - 1 && !"(bt)PeerPhone".equals(((TextView) list.getAdapter()
				.getView(row, null, list).findViewById(R.id.tv_device_nickname_show)).getText().toString())) {
			row++;
		}
		assertTrue(row < list.getAdapter().getCount() - 1);

		// The BT server it started answers a peer's RFCOMM request.
		Object acceptThread = ReflectionHelpers.getField(BTService.getInstance(), "mAcceptThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mmServerSocket");
		BluetoothSocket incoming = shadowOf(server).deviceConnected(mPeer);
		new File(UtilAndroid.getSdcardDir(), "FastPass").mkdirs();
		shadowOf(incoming).getInputStreamFeeder().write("GET /FastPass HTTP/1.1\r\n\r\n".getBytes());
		String listing = readUntil(shadowOf(incoming).getOutputStreamSink(), "name=\"/FastPass\"");
		assertTrue(listing, listing.startsWith("HTTP/1.1 200"));

		// Picking it returns its id; the send then runs the BT handshake and upload.
		list.performItemClick(null, row, 0);
		Intent result = shadowOf(activity).getResultIntent();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
		Files.write(file.toPath(), "hello over bluetooth".getBytes());
		HostInfo host = HostManager.getInstance().getHostInfoByPeerId(result.getStringExtra("peerid"));
		FBTaskManager.getInstance().createUploadTask(host,
				Util.getFileInfoFromPath(Collections.singletonList(file.getPath()), "OTHER"), 0);
		FBTaskInfo task = FBTaskManager.getInstance().getTaskList(host.getPeerIdOfBtMac()).get(0);

		BluetoothSocket link = mPeer.createRfcommSocketToServiceRecord(FB_UUID);
		InputStream wire = shadowOf(link).getOutputStreamSink();
		OutputStream reply = shadowOf(link).getInputStreamFeeder();
		String handshake = readUntil(wire, "</FastBoat>");
		assertTrue(handshake, handshake.startsWith("POST /xl_server_info?cmd"));
		reply.write("HTTP/1.1 200 OK\r\nContent-Length:0\r\nContent-Type:text/html\r\nCookie:peer_id=PEER1V;\r\n\r\n".getBytes());
		String upload = readUntil(wire, "hello over bluetooth");
		assertTrue(upload, upload.startsWith("POST /note.txt"));
		reply.write("HTTP/1.1 200 OK\r\nContent-Length:0\r\nContent-Type:text/html\r\n\r\n".getBytes());

		long answered = System.currentTimeMillis();
		waitFor(() -> task.mstatus == 4); // its end is handled on the main thread
		assertTrue("the main thread was held", System.currentTimeMillis() - answered < 2500);
		service.destroy();
		BTManager.getInstance().stopBTServer();
	}

	/** The link breaks during the first of two files and cannot be made again: both fail, none hangs. */
	@Test
	public void lostLinkFailsTheRestOfTheBatch() throws Exception {
		HostInfo host = HostManager.getInstance().getHostInfoByHostInfo(HostInfo.createBtHostInfo(mPeer.getAddress(), "PeerPhone"));
		List<String> paths = new ArrayList<String>();
		for (String name : new String[] { "a.txt", "b.txt" }) {
			File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
			Files.write(f.toPath(), ("file " + name).getBytes());
			paths.add(f.getPath());
		}
		FBTaskManager.getInstance().createUploadTask(host, Util.getFileInfoFromPath(paths, "OTHER"), 0);
		List<FBTaskInfo> tasks = FBTaskManager.getInstance().getTaskList(host.getPeerIdOfBtMac());

		BluetoothSocket link = mPeer.createRfcommSocketToServiceRecord(FB_UUID);
		readUntil(shadowOf(link).getOutputStreamSink(), "</FastBoat>");
		shadowOf(link).getInputStreamFeeder().write("HTTP/1.1 200 OK\r\nContent-Length:0\r\n\r\n".getBytes());
		readUntil(shadowOf(link).getOutputStreamSink(), "file a.txt");
		link.close(); // the peer is gone: no new link can be made
		shadowOf(link).getInputStreamFeeder().close(); // and the open one ends
		waitFor(() -> tasks.size() == 2 && tasks.stream().allMatch(t -> t.mstatus == 5));
	}

	/** A request the server cannot handle is refused, and the next link is answered. */
	@Test
	public void refusedRequestLeavesTheServerListening() throws Exception {
		ServiceController<TPService> service = Robolectric.buildService(TPService.class).create();
		BTManager.getInstance().startBTServer();
		Object first = ReflectionHelpers.getField(BTService.getInstance(), "mAcceptThread");
		BluetoothSocket link = shadowOf((BluetoothServerSocket) ReflectionHelpers.getField(first, "mmServerSocket")).deviceConnected(mPeer);
		shadowOf(link).getInputStreamFeeder().write("PUT /FastPass HTTP/1.1\r\n\r\n".getBytes());
		String refused = readUntil(shadowOf(link).getOutputStreamSink(), "25600");
		assertTrue(refused, refused.startsWith("HTTP/1.1 400"));

		waitFor(() -> ReflectionHelpers.getField(BTService.getInstance(), "mAcceptThread") != null);
		Object next = ReflectionHelpers.getField(BTService.getInstance(), "mAcceptThread");
		BluetoothSocket again = shadowOf((BluetoothServerSocket) ReflectionHelpers.getField(next, "mmServerSocket")).deviceConnected(mPeer);
		new File(UtilAndroid.getSdcardDir(), "FastPass").mkdirs();
		shadowOf(again).getInputStreamFeeder().write("GET /FastPass HTTP/1.1\r\n\r\n".getBytes());
		assertTrue(readUntil(shadowOf(again).getOutputStreamSink(), "name=\"/FastPass\"").startsWith("HTTP/1.1 200"));
		service.destroy();
		BTManager.getInstance().stopBTServer();
	}

	/** Reads what the app wrote until the text appears, idling the main looper meanwhile. */
	static String readUntil(InputStream in, String end) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (long stop = System.currentTimeMillis() + 10000; System.currentTimeMillis() < stop; ) {
			shadowOf(Looper.getMainLooper()).idle();
			int n = in.available();
			if (n > 0) {
				byte[] b = new byte[n];
				buf.write(b, 0, in.read(b));
				if (buf.toString("UTF-8").contains(end)) {
					break;
				}
			} else {
				Thread.sleep(10);
			}
		}
		return buf.toString("UTF-8");
	}
}
