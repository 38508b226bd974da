package com.cyvolio.fastpass;

import static com.cyvolio.fastpass.NetdiskSupport.localFile;
import static com.cyvolio.fastpass.NetdiskSupport.login;
import static com.cyvolio.fastpass.NetdiskSupport.names;
import static com.cyvolio.fastpass.NetdiskSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.cyvolio.fastpass.customview.XLDialogNew;
import com.cyvolio.fastpass.fe.FileData;
import com.cyvolio.fastpass.task.ATask;
import com.cyvolio.fastpass.task.TaskInfo;
import com.cyvolio.fastpass.task.TaskManager;
import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.task.wb.UploadTaskManager;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.ui.WBUPloadActivity;
import com.cyvolio.fastpass.wb.ui.WBUploadListActivity;
import com.cyvolio.fastpass.wb.uploaddb.UploadFailInfo;
import com.cyvolio.fastpass.wb.uploaddb.UploadFailManager;

/** Uploads: the picker from the netdisk page's tool popup, the upload list, the upload queue. */
@RunWith(RobolectricTestRunner.class)
public class NetdiskUploadTest {
	@Rule
	public CloudRule cloudRule = new CloudRule();

	@Before
	public void forgetPagesLeftOpen() throws Exception {
		NetdiskSupport.forgetPagesLeftOpen();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		idle();
	}

	private static void uploadOne(File file, String folder) {
		WalkBox.getInstance().uploadFile(new ArrayList<UploadFileInfo>(Arrays.asList(new UploadFileInfo(
				file.getPath(), folder, file.getName(), file.length(), UploadFileInfo.UPLOAD_FILE_TYPE_NETDISK))),
				WalkBox.NETDISK);
	}

	/** Waits until no upload runs and the failure records number count. */
	private static void waitForFailures(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !UploadTaskManager.getInstance().isUploading()
						&& UploadFailManager.getInstance().getUploadFailCount() == count;
			}
		});
	}

	/** The tool popup's upload opens the picker on the current folder; the picked files go there. */
	@Test
	public void uploadsPickedFilesIntoTheCurrentFolder() throws Exception {
		login(cloudRule.cloud, "uploader@example.com");
		final List<String> docs = Arrays.asList("/docs");
		final boolean[] made = new boolean[1];
		WalkBox.getInstance().mkdir(docs, new WalkBox.WalkboxUIListener() {
			public void onCompleted(int error, Object result, Object tag) {
				made[0] = true;
			}
		}, WalkBox.NETDISK, null);
		localFile("a.txt", "alpha".getBytes());
		localFile("b.txt", "beta".getBytes());
		localFile("c.txt", "gamma".getBytes());
		Intent page = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class)
				.putExtra(MainFragmentActivity.EXTRA_PAGE, MainFragmentActivity.PAGE_WALKBOX);
		ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class, page).setup();
		final ListView files = (ListView) main.get().findViewById(R.id.wb_fb_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return made[0] && files.getCount() == 2 + 3 + 1; // headers, docs 录音 手机相册, footer
			}
		});
		files.performItemClick(null, 2, 0); // docs
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return files.getCount() == 3;
			}
		});
		main.get().findViewById(R.id.wb_fb_upload_btn).performClick();
		Intent pick = shadowOf(main.get()).getNextStartedActivity();
		assertEquals("/docs", pick.getStringExtra("curPath"));
		main.pause().stop().destroy();

		Activity picker = Robolectric.buildActivity(WBUPloadActivity.class, pick).setup().get();
		ListView local = (ListView) ((ViewGroup) picker.findViewById(R.id.wb_up_list)).getChildAt(0);
		ListAdapter rows = local.getAdapter();
		for (int i = 1; i < rows.getCount(); i++) { // row 0 is the "up" header
			String name = ((FileData) rows.getItem(i)).mFileName;
			if (name.equals("a.txt") || name.equals("c.txt")) {
				tap(local, i);
			}
		}
		picker.findViewById(R.id.wb_up_upload_btn).performClick();
		assertEquals(WBUploadListActivity.class.getName(),
				shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return names("/docs").size() == 2;
			}
		});
		assertEquals(Arrays.asList("a.txt", "c.txt"), names("/docs"));
	}

	/** A failed upload is listed; a tap uploads it again; a failure can be deleted from the list. */
	@Test
	public void uploadListRetriesAndDeletesFailures() throws Exception {
		login(cloudRule.cloud, "lister@example.com");
		final int before = UploadFailManager.getInstance().getUploadFailCount();
		cloudRule.cloud.setQuota(1000, 1L << 30); // too small: add_file is refused and the upload fails
		uploadOne(localFile("photo1.bin", new byte[3000]), "/");
		uploadOne(localFile("photo2.bin", new byte[3000]), "/");
		waitForFailures(before + 2);

		cloudRule.cloud.setQuota(1L << 30, 1L << 30);
		ActivityController<WBUploadListActivity> controller = Robolectric.buildActivity(WBUploadListActivity.class).setup();
		WBUploadListActivity list = controller.get();
		ListView rows = (ListView) list.findViewById(R.id.upload_list);
		assertEquals(before + 2, rows.getCount());
		for (int i = 0; i < rows.getCount(); i++) {
			if (((UploadFailInfo) rows.getAdapter().getItem(i)).mFileName.equals("photo1.bin")) {
				tap(rows, i);
			}
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return names("/").contains("photo1.bin");
			}
		});
		waitForFailures(before + 1);

		controller.pause().resume(); // the list is read again on resume
		idle();
		list.findViewById(R.id.head_view_right_tv).performClick();
		idle();
		for (int i = 0; i < rows.getCount(); i++) {
			if (((UploadFailInfo) rows.getAdapter().getItem(i)).mFileName.equals("photo2.bin")) {
				tap(rows, i);
			}
		}
		list.findViewById(R.id.upload_delete).performClick();
		((XLDialogNew) ShadowDialog.getLatestDialog()).mBtnL.performClick();
		idle();
		assertEquals(before, UploadFailManager.getInstance().getUploadFailCount());
		assertFalse(names("/").contains("photo2.bin"));
		controller.pause().stop().destroy();
	}

	/**
	 * A root upload whose commit met an expired session stays queued; after the user logs in again
	 * it goes out with the next upload's round (the queue's retry path), and the queue goes on.
	 */
	@Test
	public void aQueuedRootUploadGoesOutAfterTheNextOne() throws Exception {
		login(cloudRule.cloud, "queue@example.com");
		cloudRule.cloud.expireSessions();
		uploadOne(localFile("first.txt", "one".getBytes()), "/");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent relogin = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
				return !WalkBox.isLogin() && relogin != null // the commit's 403 ended the session and opened the login
						&& relogin.getComponent().getClassName().equals(LoginActivity.class.getName())
						&& relogin.getBooleanExtra("authrized_fail", false);
			}
		});
		login("queue@example.com");
		NetdiskSupport.upload(localFile("second.txt", "two".getBytes()), "/");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return names("/").contains("first.txt");
			}
		});
		NetdiskSupport.upload(localFile("third.txt", "three".getBytes()), "/");
	}

	/** Cancelling a queued upload frees no running slot: the next one waits while the first runs. */
	@Test
	public void cancellingAQueuedUploadKeepsTheOthersWaiting() {
		TaskManager queue = new TaskManager() {};
		ATask[] tasks = new ATask[3];
		for (int i = 0; i < 3; i++) {
			tasks[i] = new ATask(new TaskInfo()) {
				public void run() {
				}

				public void cancel() {
				}
			};
		}
		queue.start(tasks[0]);
		queue.start(tasks[1]);
		queue.cancel(tasks[1].getTaskInfo().mid);
		queue.start(tasks[2]);
		assertEquals(TaskInfo.WAITING, tasks[2].getTaskInfo().mstatus);
	}

	/** A cancel while an upload's task runs, with no commit pending, ends that session only: the next upload goes out. */
	@Test
	public void theNextUploadGoesOutAfterACancel() throws Exception {
		login(cloudRule.cloud, "canceller@example.com");
		uploadOne(localFile("first.txt", "one".getBytes()), "/");
		long end = System.currentTimeMillis() + 20000; // the main looper is not idled, so the task's end is not handled yet
		while (System.currentTimeMillis() < end && (UploadTaskManager.getInstance().getTaskList().isEmpty()
				|| UploadTaskManager.getInstance().getTaskList().get(0).mstatus != TaskInfo.SUCCESS)) {
			Thread.sleep(10);
		}
		WalkBox.getInstance().cancelUpload(); // as the upload list's cancel-all does
		NetdiskSupport.upload(localFile("second.txt", "two".getBytes()), "/");
	}
}
