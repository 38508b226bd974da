/*
 * Shows the file transfers exchanged with one peer as two lists, sent and received, and lets the
 * user open, delete or resend them. Running tasks come from TransferManager and past ones from
 * HistoryManager; onResume merges both into sendItems and receiveItems through updateDataSet and
 * syncList, and the list adapters draw from those same lists. Edit mode drives selectedCount,
 * which selection, removal and resend all keep in step with the items' selected flags. Resending
 * gathers requests into pendingSendRequests, asks for a target in ScanDeviceActivity, then hands
 * them to TransferManager once onActivityResult resolves the host.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.customview.ConfirmDialog;
import com.cyvolio.fastpass.customview.XLPopupView;
import com.cyvolio.fastpass.data.history.HistoryManager;
import com.cyvolio.fastpass.data.history.TaskListener;
import com.cyvolio.fastpass.data.host.Host;
import com.cyvolio.fastpass.data.host.HostManager;
import com.cyvolio.fastpass.transfer.TransferManager;
import com.cyvolio.fastpass.transfer.TransferTask;
import com.cyvolio.fastpass.transfer.request.TransferRequest;
import com.cyvolio.fastpass.util.ActivityUtils;
import com.cyvolio.fastpass.util.DataUtils;
import com.cyvolio.fastpass.util.DebugLog;
import com.cyvolio.fastpass.wb.ui.WBFileBrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TransportDetailActivity extends Activity {

	private TextView title;
	private Button btnBack;
	Button btnEdit;
	private Button btnSend;
	private Button btnDelete;
	Button btnSendOption;
	Button btnSelectAll;

	private Button btnSendPicture;
	private Button btnSendVideo;
	private Button btnSendMusic;

	XLPopupView sendPop;
	private XLPopupView delPop;
	XLPopupView bottomPop;

	private TextView receivingTitle;
	private TextView sendingTitle;
	private TextView tvReceiving;
	private TextView tvSending;
	private ListView recvList;
	private ListView sendList;

	TransferListAdapter receiveAdapter;
	TransferListAdapter sendAdapter;

	/**
	 * Each flag is true while the matching list holds at least one non-history item, and it
	 * chooses between a live status text and the last item's time in the list header.
	 */
	boolean hasSending = false;
	boolean hasReceiving = false;

	/**
	 * Both lists hold TransferItem entries and are shared by reference with the adapters built in
	 * onCreate, so a change here needs a notify call before it shows.
	 */
	List receiveItems = new LinkedList();
	List sendItems = new LinkedList();

	/**
	 * Stays true until the first onResume and is set again in each onPause.
	 */
	boolean isPaused = true;

	boolean isEditing = false;

	/**
	 * Must match the number of items whose selected flag is true; removeItem, selectItem,
	 * setAllSelected and collectSendable each adjust it.
	 */
	int selectedCount = 0;

	private String sendStr;
	private String delStr;

	TransferTask pendingTask;
	/**
	 * Requests survive the round trip to ScanDeviceActivity, so onActivityResult can resend them
	 * once a host is picked.
	 */
	List pendingSendRequests = new ArrayList();

	HostManager peerManager;
	private HistoryManager historyManager;
	private TransferManager transferManager;

	/**
	 * Drawables keyed by file path, read when a new item is added so a known icon needs no
	 * background load.
	 */
	HashMap iconCache = new HashMap();

	Host targetPeer = null;
	/**
	 * 初始化ID
	 */
	String peerId = null;
	/**
	 * 传送目标ID
	 */
	String targetId = null;
	/**
	 * Set from Host.isRemote in initFromIntent and used by resolveTarget to decide whether peerId
	 * can serve directly as targetId.
	 */
	private boolean isLocal = true;

	private String peerName = null;

	Context context = null;

	DataObserver dataObserver = new DataObserver(this, (byte) 0);

	private AdapterView.OnItemClickListener sendItemClickListener = new SendItemClickListener(this);

	private AdapterView.OnItemClickListener receiveItemClickListener = new ReceiveItemClickListener(this);

	private View.OnClickListener buttonClickListener = new ButtonClickListener(this);

	Handler mainHandler = new MainHandler(this);

	private TaskListener taskListener = new TaskEventListener(this);

	Handler refreshHandler = new RefreshHandler(this);

	private boolean hasLoaded = false;

	ContentResolver contentResolver;

	ConfirmDialog dialog;

	public static final String EXTRA_PEER_ID = "peerid";

	/**
	 * Wraps a task in a list entry with an icon resource chosen from the file name and appends it,
	 * so new entries always land at the end of the list.
	 */
	private static TransferItem addItem(List showList, TransferTask task, boolean isHistory) {
		TransferItem item = new TransferItem();
		item.isHistory = isHistory;
		item.task = task;
		item.iconRes = WBFileBrowserActivity.getFileIconRes(task.fileName);
		showList.add(item);
		String msg = "addNewItem :" + task.fileName + " his:" + isHistory;
		DebugLog.log();
		return item;
	}

	/**
	 * Resolves targetId lazily; when it still cannot be resolved, the tasks are looked up by the
	 * raw peerId instead.
	 */
	final List loadTasks() {
		if (targetId == null) {
			resolveTarget();
		}

		List taskList;
		if (targetId != null) {
			taskList = TransferManager.getInstance().getTasks(targetId);
		} else {
			taskList = TransferManager.getInstance().getTasks(peerId);
		}
		String msg = "loadTask peerId:" + targetId;
		DebugLog.log();
		return taskList;
	}

	/**
	 * Runs from both onCreate and onNewIntent, so it resets the lists, the selection and edit mode
	 * as well as the peer. The title comes from the live host's name when the host is known,
	 * otherwise from the name kept in history for the target.
	 */
	private void initFromIntent(Intent intent) {
		peerId = intent.getStringExtra(EXTRA_PEER_ID);
		targetId = null;
		if (peerId != null) {
			Host peer = peerManager.getHost(peerId);

			// isLocal must be set before resolveTarget, which reads it.
			isLocal = !Host.isRemote(peerId);
			resolveTarget();
			if (peer != null) {
				peerName = peer.getName();
				if (peerName != null)
					title.setText(peerName);
			} else if (targetId != null) {
				peerName = historyManager.getPeerName(targetId);
				if (peerName != null)
					title.setText(peerName);
			}
		}

		sendItems.clear();
		receiveItems.clear();
		selectedCount = 0;
		isEditing = false;
		hideDeletePopup();
		hideSendPopup();
		showBottomPopup();
		btnEdit.setEnabled(true);
		String msg = "initParams peerId:" + peerId + " isWifi:" + isLocal;
		DebugLog.log();
	}

	/**
	 * When showStatus is false, the status line shows the formatted time of the last list entry,
	 * which is the most recent one added because addItem appends; an empty or null list clears it.
	 */
	private void updateHeader(TextView header, TextView tvStatus, CharSequence stage, CharSequence status, List showList, boolean showStatus) {
		header.setText(stage);
		if (showStatus) {
			tvStatus.setText(status);
		} else if (showList != null && showList.size() > 0) {
			TransferTask lastTask = ((TransferItem) showList.get(showList.size() - 1)).task;
			tvStatus.setText(DataUtils.formatText(lastTask.time, this));
		} else {
			tvStatus.setText("");
		}
	}

	/**
	 * Toggles one item and moves selectedCount by one in the same direction, then refreshes the
	 * edit-mode buttons.
	 */
	static void selectItem(TransportDetailActivity activity, TransferItem item) {
		String msg = "selectItem " + item.selected + " " + item.task.fileName;
		DebugLog.log();
		item.selected = !item.selected;
		if (item.selected) {
			activity.selectedCount++;
		} else {
			activity.selectedCount--;
		}
		activity.updateSelectedCount();
		String countMsg = "selectItem scount=" + activity.selectedCount + " " + item.selected + " " + item.task.fileName;
		DebugLog.log();
	}

	/**
	 * Opens an existing file with a viewer for its MIME type. When no activity resolves that type,
	 * the same intent is resent with a wildcard type. A missing file gets one of two messages
	 * depending on whether the task kind is 2.
	 */
	static void openTaskFile(TransportDetailActivity activity, TransferTask task) {
		if (task != null) {
			File file = new File(task.filePath);
			if (file.exists()) {
				String mimeType = WBFileBrowserActivity.getMimeType(file);
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), mimeType);
				if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
					activity.startActivity(intent);
				} else {
					// no viewer for the exact type, let the user pick any app
					intent.setDataAndType(Uri.fromFile(file), "*/*");
					activity.startActivity(intent);
				}
			} else if (task.kind == 2) {
				activity.showMessage(activity.getString(R.string.cannot_open_url));
			} else {
				activity.showMessage(activity.getString(R.string.file_not_exist));
			}
		}
	}

	/**
	 * Adds a task reported at run time to the list chosen by its direction, where direction 1
	 * means the send list. When the task is already listed, a history update only swaps in the new
	 * task object and nothing is redrawn.
	 */
	static void updateDataSetByAdd(TransportDetailActivity activity, TransferTask task, boolean isHistory) {
		String msg = "updateDataSetByAdd " + task.fileName;
		DebugLog.log();
		TransferItem item = null;
		// Lookup uses indexOf with the task on a list of TransferItem, so matching depends on how
		// equals compares the two types.
		if (task.direction == 1) {
			int index = activity.sendItems.indexOf(task);
			if (index == -1) {
				item = addItem(activity.sendItems, task, isHistory);
				activity.hasSending = true;
				activity.refreshSendList();
			} else if (isHistory) {
				((TransferItem) activity.sendItems.get(index)).task = task;
			}
		} else {
			int index = activity.receiveItems.indexOf(task);
			if (index == -1) {
				item = addItem(activity.receiveItems, task, isHistory);
				activity.hasReceiving = true;
				activity.refreshReceiveList();
			} else if (isHistory) {
				((TransferItem) activity.receiveItems.get(index)).task = task;
			}
		}
		// Only a newly added item gets an icon. A cache hit fills it at once; a path missing from
		// the cache starts an IconLoader. An item with no path, or with an icon already set, needs
		// nothing.
		if (item != null) {
			String path = item.task.filePath;
			boolean iconReady;
			if (item.icon == null && path != null && path.length() > 0) {
				if (activity.iconCache.containsKey(path)) {
					item.icon = (Drawable) activity.iconCache.get(path);
					iconReady = true;
				} else {
					iconReady = false;
				}
			} else {
				iconReady = true;
			}
			// icons missing from the cache are loaded in the background
			if (!iconReady) {
				new IconLoader(activity, (byte) 0).start();
			}
		}
	}

	static void displayMessage(TransportDetailActivity activity, String message) {
		activity.showMessage(message);
	}

	/**
	 * Selecting all sets selectedCount to the total of both lists, for example 3 sent plus 2
	 * received gives 5. The button text toggles between cancel and select all.
	 */
	static void setAllSelected(TransportDetailActivity activity, boolean selected) {
		if (activity.sendItems != null && activity.receiveItems != null) {
			int sendSize = activity.sendItems.size();
			int receSize = activity.receiveItems.size();
			if (selected) {
				activity.btnSelectAll.setText(activity.getString(R.string.cancel));
				activity.selectedCount = sendSize + receSize;
			} else {
				activity.btnSelectAll.setText(activity.getString(R.string.select_all));
				activity.selectedCount = 0;
			}
			for (int i = 0; i < sendSize; i++) {
				((TransferItem) activity.sendItems.get(i)).selected = selected;
			}
			for (int i = 0; i < receSize; i++) {
				((TransferItem) activity.receiveItems.get(i)).selected = selected;
			}
			activity.notifyAdapters();
			activity.updateSelectedCount();
		}
	}

	/**
	 * Mirrors updateDataSetByAdd for removal; once the item is gone the running flag is
	 * recomputed, because the removed entry may have been the last running one.
	 */
	private void updateDataSetByRemove(TransferTask task, boolean isHistory) {
		String msg = "updateDataSetByRemove isHistory:" + isHistory + " file:" + task.fileName;
		DebugLog.log();
		if (task.direction == 1) {
			int index = sendItems.indexOf(task);
			if (index != -1) {
				removeItem(sendItems, index);
				checkHasRunningTask(sendItems);
				refreshSendList();
			} else {
				DebugLog.log();
			}
		} else {
			int index = receiveItems.indexOf(task);
			if (index != -1) {
				removeItem(receiveItems, index);
				checkHasRunningTask(receiveItems);
				refreshReceiveList();
			} else {
				DebugLog.log();
			}
		}
	}

	/**
	 * Any open dialog is dismissed first, so only one ConfirmDialog is tracked in the dialog field
	 * at a time.
	 */
	private void showMessage(String msg) {
		dismissDialog();
		dialog = new ConfirmDialog(this);
		dialog.setMessage(msg);
		dialog.setTitle(null);
		dialog.addButton(getString(R.string.sure), R.drawable.btn_middle_size_white_selector, new MessageOkListener(this)).setTextColor(
					getResources().getColor(R.color.normal_text_color));
		dialog.show();
	}

	/**
	 * The loop stops at the first non-history item. The list is told apart by reference against
	 * sendItems, so any other list updates hasReceiving.
	 */
	private void checkHasRunningTask(List showList) {
		boolean hasRunningTask = false;
		int size = showList.size();
		for (int i = 0; !hasRunningTask && i < size; i++) {
			if (!((TransferItem) showList.get(i)).isHistory) {
				hasRunningTask = true;
			}
		}
		if (showList == sendItems) {
			hasSending = hasRunningTask;
		} else {
			hasReceiving = hasRunningTask;
		}
		String msg = "checkHasRunningTask sending:" + hasSending + " recving:" + hasReceiving;
		DebugLog.log();
	}

	/**
	 * Keeps selectedCount consistent when a selected entry leaves the list.
	 */
	private void removeItem(List selectList, int index) {
		TransferItem item = (TransferItem) selectList.get(index);
		selectList.remove(index);
		if (item.selected) {
			selectedCount--;
		}
	}

	/**
	 * Merges one kind of entry, history or running, into showList and leaves entries of the other
	 * kind untouched. A matched entry takes the fresh task and is struck from newList; an
	 * unmatched one is removed. Whatever stays in newList is appended. Example: history showList
	 * [A,B] with new [B,C] drops A, updates B, appends C, giving [B,C]. Note that newList is
	 * modified.
	 */
	private void syncList(List showList, List newList, boolean isHistory) {
		int showSize;
		int index;
		int newSize;

		showSize = showList.size();

		if (showSize > 0) {
			for (int i = 0; i < showSize; i++) {
				TransferItem item = (TransferItem) showList.get(i);
				if (isHistory == item.isHistory) {
					if (newList == null) {
						index = -1;
					} else {
						index = newList.indexOf(item);
					}
					// After a removal the index steps back and the size is re-read, so the element
					// that slid into slot i is not skipped.
					if (index == -1) {
						removeItem(showList, i);
						showSize = showList.size();
						String msg = "syncShowList del :" + item.task.fileName + " his:" + isHistory;
						DebugLog.log();
						i--;
					} else {
						item.task = (TransferTask) newList.get(index);
						newList.remove(index);
					}
				}
			}
		}

		// A null newList means every entry of this kind was removed above and nothing is added.
		newSize = newList == null ? 0 : newList.size();
		for (int i = 0; i < newSize; i++) {
			addItem(showList, (TransferTask) newList.get(i), isHistory);
		}
	}

	/**
	 * Splits the peer's tasks by direction, then syncs each half into its list. With draw false
	 * the flags and headers are left as they are, so a caller can merge several sources and redraw
	 * once. An icon load starts on every call.
	 */
	private void updateDataSet(List peerTasks, boolean isHistory, boolean draw) {
		String msg = "updateDataSet lsit:" + peerTasks + " his:" + isHistory + " draw:" + draw;
		DebugLog.log();
		List sendList = new LinkedList();
		List recvList = new LinkedList();

		int peerSize = peerTasks == null ? 0 : peerTasks.size();
		if (peerSize > 0) {
			TransferTask task;
			for (int i = 0; i < peerSize; i++) {
				task = (TransferTask) peerTasks.get(i);
				if (task.direction == 1) {
					sendList.add(task);
				} else {
					recvList.add(task);
				}
			}
		}

		String sizeMsg = "updateDataSet s/r:" + sendList.size() + "/" + recvList.size() + " sendList:" + sendList + " recvList:" + recvList;
		DebugLog.log();

		syncList(sendItems, sendList, isHistory);
		syncList(receiveItems, recvList, isHistory);

		if (draw) {
			checkHasRunningTask(sendItems);
			checkHasRunningTask(receiveItems);

			refreshSendList();
			refreshReceiveList();
		}

		new IconLoader(this, (byte) 0).start();
	}

	/**
	 * Enabled buttons show the selected count in brackets, for example sendStr followed by (3);
	 * disabled ones show the bare label.
	 */
	private void updateSendButtons(boolean enable) {
		btnSend.setEnabled(enable);
		btnDelete.setEnabled(enable);

		if (!enable) {
			btnSend.setText(sendStr);
			btnDelete.setText(delStr);
		} else {
			String count = "(" + selectedCount + ")";
			btnSend.setText(sendStr + count);
			btnDelete.setText(delStr + count);
		}
	}

	/**
	 * Does nothing once targetId is set. For a remote peer the id is taken from its Host, so it
	 * stays null while HostManager does not know the peer.
	 */
	private void resolveTarget() {
		if (targetId == null) {
			if (isLocal) {
				targetId = peerId;
			} else {
				Host peer = peerManager.getHost(peerId);
				if (peer != null) {
					targetId = peer.getId();
				}
			}
		}
	}

	static void removeFromDataSet(TransportDetailActivity activity, TransferTask task, boolean isHistory) {
		activity.updateDataSetByRemove(task, isHistory);
	}

	/**
	 * The button reads cancel plus the count only when every item in both lists is selected;
	 * otherwise it offers select all.
	 */
	private void updateSelectAllButton(boolean enable) {
		btnSelectAll.setEnabled(enable);
		if (!enable) {
			btnSelectAll.setText(getString(R.string.select_all));
		} else {
			String count = "(" + selectedCount + ")";
			if (selectedCount < sendItems.size() + receiveItems.size()) {
				btnSelectAll.setText(getString(R.string.select_all));
			} else {
				btnSelectAll.setText(getString(R.string.cancel) + count);
			}
		}
	}

	/**
	 * Deletes each selected entry at its source, history records through HistoryManager and
	 * running tasks through TransferManager, then drops it from the list. The index steps back
	 * after each removal so no entry is skipped. Returns whether anything was removed.
	 */
	private boolean removeSelected(List list) {
		int size = list.size();
		boolean deleted = false;
		for (int i = 0; i < size; i++) {
			TransferItem item = (TransferItem) list.get(i);
			if (item.selected) {
				TransferTask task = item.task;
				if (item.isHistory) {
					historyManager.deleteHistory(task);
				} else {
					transferManager.removeTask(task);
				}
				removeItem(list, i);
				i--;
				size = list.size();
				deleted = true;
			}
		}
		return deleted;
	}

	/**
	 * A selected item is sendable when its task has direction 1 or status 4 and its file still
	 * exists on disk. Each sendable item adds a TransferRequest copied from the task. Any other
	 * selected item is deselected and uncounted, and the method then returns true so the caller
	 * can warn that items were skipped.
	 */
	final boolean collectSendable(List items) {
		int size = items.size();
		boolean rsp = false;
		for (int i = 0; i < size; i++) {
			TransferItem item = (TransferItem) items.get(i);
			if (item.selected) {
				TransferTask task = item.task;
				boolean sendable = false;
				if (task != null && (task.direction == 1 || task.status == 4)) {
					File file = new File(task.filePath);
					sendable = file.exists();
				}
				if (sendable) {
					TransferRequest request = new TransferRequest();
					request.fileName = task.fileName;
					request.fileSize = task.fileSize;
					request.filePath = task.filePath;
					request.category = task.category;
					pendingSendRequests.add(request);
				} else {
					item.selected = false;
					selectedCount--;
					rsp = true;
				}
			}
		}
		updateSelectedCount();
		notifyAdapters();
		return rsp;
	}

	/**
	 * The header text carries the list size as a format argument, so it is rebuilt on each
	 * refresh. fixListHeight runs after the adapter notify so the height reflects the new rows.
	 */
	final void refreshSendList() {
		String sendstage = getString(R.string.send_to, sendItems.size());
		String sendStatus = getString(R.string.sending);
		updateHeader(sendingTitle, tvSending, sendstage, sendStatus, sendItems, hasSending);
		sendAdapter.notifyDataSetChanged();
		DataUtils.fixListHeight(sendList);
	}

	final void refreshReceiveList() {
		int size = receiveItems.size();
		String receiveStage = getString(R.string.come_from, peerName, size);
		String receiveStatus = getString(R.string.receiving);
		updateHeader(receivingTitle, tvReceiving, receiveStage, receiveStatus, receiveItems, hasReceiving);
		receiveAdapter.notifyDataSetChanged();
		DataUtils.fixListHeight(recvList);
	}

	/**
	 * With no target host it only opens ScanDeviceActivity under request code 10; onActivityResult
	 * sets targetPeer and calls back in. With a host, a pending history task is removed first,
	 * then the files go to TransferManager and this activity is restarted for the target peer with
	 * CLEAR_TOP.
	 */
	final void sendFiles(List files) {
		if (files == null || files.size() <= 0) {
			return;
		}

		if (targetPeer == null) {
			Intent intent = new Intent(TransportDetailActivity.this, ScanDeviceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 10);
		} else {
			if (pendingTask != null) {
				historyManager.deleteHistory(pendingTask);
				updateDataSetByRemove(pendingTask, true);
				pendingTask = null;
			}

			Intent intent = ActivityUtils.createIntent(this, TransportDetailActivity.class, targetPeer);
			// The files are sent only when an intent for the peer could be built; edit mode is
			// left either way.
			if (intent != null) {
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				TransferManager.getInstance().sendTasks(targetPeer, files, 0);
				startActivity(intent);
			}
			if (isEditing) {
				exitEditMode();
			}
		}
	}

	/**
	 * Resets the flags and the counter together so selectedCount keeps matching the items.
	 */
	final void clearSelection() {
		if (sendItems.size() > 0) {
			int size = sendItems.size();
			for (int i = 0; i < size; i++) {
				((TransferItem) sendItems.get(i)).selected = false;
			}
			sendAdapter.notifyDataSetChanged();
		}

		if (receiveItems.size() > 0) {
			int receSize = receiveItems.size();
			for (int i = 0; i < receSize; i++) {
				((TransferItem) receiveItems.get(i)).selected = false;
			}
			receiveAdapter.notifyDataSetChanged();
		}

		selectedCount = 0;
		updateSelectedCount();

	}

	final void notifyAdapters() {
		DebugLog.log();
		if (sendItems.size() > 0) {
			sendAdapter.notifyDataSetChanged();
		}

		if (receiveItems.size() > 0) {
			receiveAdapter.notifyDataSetChanged();
		}

	}

	final void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Restores the non-edit popups, re-enables the send option and clears every selection; a call
	 * outside edit mode does nothing.
	 */
	final void exitEditMode() {
		if (isEditing) {
			isEditing = false;
			hideDeletePopup();
			hideSendPopup();
			showBottomPopup();
			btnSendOption.setEnabled(true);
			btnEdit.setText(getString(R.string.edit));
			clearSelection();
			notifyAdapters();
		}
	}

	/**
	 * Acts only in edit mode. A negative count is clamped to zero and the method returns before
	 * touching the buttons. With no items at all both button groups are disabled; otherwise the
	 * send and delete buttons are enabled only while something is selected.
	 */
	final void updateSelectedCount() {
		if (isEditing) {
			if (selectedCount < 0) {
				selectedCount = 0;
				String msg = "Error: mSelectedCount = " + selectedCount;
				DebugLog.logError();
				return;
			}
			if (sendItems.size() + receiveItems.size() <= 0) {
				updateSendButtons(false);
				updateSelectAllButton(false);
			} else {
				updateSelectAllButton(true);
				if (selectedCount == 0) {
					updateSendButtons(false);
				} else {
					updateSendButtons(true);
				}
			}
		}
	}

	final void hideSendPopup() {
		if (sendPop.isShowing()) {
			sendPop.hide();
		}
	}

	/**
	 * With both lists empty it shows a toast and leaves edit mode off, re-enabling the edit
	 * button. Otherwise it swaps the bottom popup for the delete popup and starts from an empty
	 * selection.
	 */
	static void enterEditMode(TransportDetailActivity activity) {
		if (!activity.isEditing) {
			if (activity.sendItems.size() + activity.receiveItems.size() <= 0) {
				if (activity.context != null) {
					Toast.makeText(activity.context, activity.getString(R.string.have_no_item), Toast.LENGTH_SHORT).show();
				}
				activity.btnEdit.setEnabled(true);
			} else {
				activity.isEditing = true;
				activity.hideSendPopup();
				activity.hideBottomPopup();
				activity.showDeletePopup();
				if (activity.sendPop.isShowing()) {
					activity.sendPop.hide();
				} else {
					activity.bottomPop.hide();
				}
				activity.clearSelection();
				activity.btnEdit.setText(activity.getString(R.string.cancel));
				activity.notifyAdapters();
			}
		}
	}

	final void showDeletePopup() {
		if (delPop.isShowing()) {
			// do nothing
		} else {
			delPop.show();
		}
	}

	private void hideDeletePopup() {
		if (delPop.isShowing()) {
			delPop.hide();
		}
	}

	final void showBottomPopup() {
		if (bottomPop.isShowing()) {
			// do nothing
		} else {
			bottomPop.show();
		}
	}

	/**
	 * The confirmation text carries selectedCount; DeleteOkListener and DeleteCancelListener
	 * handle the answer, and with nothing selected no dialog opens.
	 */
	static void confirmDelete(TransportDetailActivity activity) {
		if (activity.selectedCount > 0) {
			activity.dismissDialog();
			activity.dialog = new ConfirmDialog(activity);
			activity.dialog.setMessage(activity.getString(R.string.delete_req_items, activity.selectedCount));
			activity.dialog.setTitle(null);
			activity.dialog.addButton(activity.getString(R.string.sure), R.drawable.btn_common_dialog_red_selector,
					new DeleteOkListener(activity));
			activity.dialog.addTextButton(activity.getString(R.string.cancel), new DeleteCancelListener(activity));
			activity.dialog.show();
		}
	}

	final void hideBottomPopup() {
		if (bottomPop.isShowing()) {
			bottomPop.hide();
		}
	}

	/**
	 * When a count is left over while both lists are empty, the count is just reset. Otherwise
	 * requests are gathered from both lists into a fresh pendingSendRequests.
	 */
	static void sendSelected(TransportDetailActivity activity) {
		if (activity.selectedCount > 0 && (activity.sendItems == null || activity.sendItems.size() <= 0)
				&& (activity.receiveItems == null || activity.receiveItems.size() <= 0)) {
			activity.selectedCount = 0;
		} else {
			activity.pendingSendRequests.clear();
			activity.pendingTask = null;
			boolean sendSkipped = activity.collectSendable(activity.sendItems);
			// The receive-list call comes before the OR, so both lists are always processed even
			// when the first one already skipped items.
			boolean skipped = activity.collectSendable(activity.receiveItems) || sendSkipped;
			if (activity.pendingSendRequests != null && activity.pendingSendRequests.size() > 0) {
				if (skipped) {
					ActivityUtils.showToast(activity, activity.getString(R.string.ignore_can_not_send), 0);
				}
				// Clearing targetPeer makes sendFiles ask for a destination through
				// ScanDeviceActivity instead of resending to the current peer.
				activity.targetPeer = null;
				activity.sendFiles(activity.pendingSendRequests);
			} else if (skipped) {
				activity.showMessage(activity.getString(R.string.can_not_send));
			}
		}
	}

	/**
	 * The receive list is processed before the send list. Running flags and headers are refreshed
	 * only for a list that actually lost items, then edit mode is left.
	 */
	static void deleteSelected(TransportDetailActivity activity) {
		if (activity.sendItems != null && activity.sendItems.size() > 0
				|| activity.receiveItems != null && activity.receiveItems.size() > 0) {
			boolean deleteReceive = activity.removeSelected(activity.receiveItems);
			boolean deleteSend = activity.removeSelected(activity.sendItems);
			if (deleteSend) {
				activity.checkHasRunningTask(activity.sendItems);
			}
			if (deleteReceive) {
				activity.checkHasRunningTask(activity.receiveItems);
			}
			if (deleteSend) {
				activity.refreshSendList();
			}
			if (deleteReceive) {
				activity.refreshReceiveList();
			}
			if (activity.isEditing) {
				activity.exitEditMode();
			}
			activity.updateSelectedCount();
		}
	}

	/**
	 * Reloads the running tasks and redraws at once; history entries are left as they are.
	 */
	static void reloadTasks(TransportDetailActivity activity) {
		activity.updateDataSet(activity.loadTasks(), false, true);
	}

	@Override
	protected void onActivityResult(int reqCode, final int resCode, Intent intent) {
		super.onActivityResult(reqCode, resCode, intent);
		// Only the scan request made in sendFiles, answered with result 1 and a peer id, resumes
		// the pending send.
		if (reqCode == 10 && resCode == 1 && intent != null) {
			Host peerId = peerManager.getHost(intent.getStringExtra("peerid"));
			targetPeer = peerManager.resolveHost(peerId);
			sendFiles(pendingSendRequests);
		}

	}

	/**
	 * Wires the views and managers, binds each adapter to its shared item list and then reads the
	 * starting intent. initFromIntent must come last because it uses title, the popups and
	 * btnEdit.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.friend_detail);

		peerManager = HostManager.getInstance();
		historyManager = HistoryManager.getInstance();
		historyManager.register(this);
		transferManager = TransferManager.getInstance();

		context = this;

		title = (TextView) findViewById(R.id.title_text);

		btnBack = (Button) findViewById(R.id.back_btn);

		btnEdit = (Button) findViewById(R.id.edit_btn);
		btnSendOption = (Button) findViewById(R.id.tran_send_btn);
		btnDelete = (Button) findViewById(R.id.del_btn4);
		btnSend = (Button) findViewById(R.id.send_btn4);
		btnSelectAll = (Button) findViewById(R.id.select_all_btn4);
		btnSendPicture = (Button) findViewById(R.id.send_picture);
		btnSendVideo = (Button) findViewById(R.id.send_video);
		btnSendMusic = (Button) findViewById(R.id.send_music);

		btnBack.setOnClickListener(buttonClickListener);
		btnEdit.setOnClickListener(buttonClickListener);
		btnEdit.setText(getString(R.string.edit));
		btnSendOption.setOnClickListener(buttonClickListener);
		btnDelete.setOnClickListener(buttonClickListener);
		btnSend.setOnClickListener(buttonClickListener);
		btnSelectAll.setOnClickListener(buttonClickListener);
		btnSendPicture.setOnClickListener(buttonClickListener);
		btnSendVideo.setOnClickListener(buttonClickListener);
		btnSendMusic.setOnClickListener(buttonClickListener);

		sendPop = (XLPopupView) findViewById(R.id.pop_send);
		delPop = (XLPopupView) findViewById(R.id.pop_del);
		bottomPop = (XLPopupView) findViewById(R.id.pop_bottom);

		sendPop.setPopupListener(new SendPopupListener(this));
		delPop.setPopupListener(new DeletePopupListener(this));
		bottomPop.setPopupListener(new BottomPopupListener(this));

		showBottomPopup();

		receivingTitle = (TextView) findViewById(R.id.reciText);
		sendingTitle = (TextView) findViewById(R.id.sendText);
		tvReceiving = (TextView) findViewById(R.id.receiving);
		tvSending = (TextView) findViewById(R.id.sending);
		recvList = (ListView) findViewById(R.id.lv_reci);
		sendList = (ListView) findViewById(R.id.lv_send);

		recvList.setOnItemClickListener(receiveItemClickListener);
		sendList.setOnItemClickListener(sendItemClickListener);

		receiveAdapter = new TransferListAdapter(this, receiveItems);
		sendAdapter = new TransferListAdapter(this, sendItems);

		DataUtils.fixListHeight(recvList);
		DataUtils.fixListHeight(sendList);

		recvList.setAdapter(receiveAdapter);
		receiveAdapter.notifyDataSetChanged();
		sendList.setAdapter(sendAdapter);
		sendAdapter.notifyDataSetChanged();

		sendStr = getString(R.string.send);
		delStr = getString(R.string.delete);

		Intent intent = getIntent();
		initFromIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The back key first leaves edit mode, then closes an open send popup, and only then finishes
	 * the activity; each press does exactly one of these and the key is consumed. Other keys go to
	 * the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isEditing) {
				exitEditMode();
			} else {
				if (sendPop.isShowing()) {
					sendPop.hide();
					btnSendOption.setEnabled(true);
				} else {
					finish();
				}
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		initFromIntent(intent);
	}

	/**
	 * Undoes the observer and listener set up in onResume, so updates stop arriving while the
	 * activity is in the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
		transferManager.unregisterObserver();
		historyManager.release();
	}

	/**
	 * The observer is reset and registered before the lists are loaded. Running tasks are merged
	 * without a redraw, then history is merged with draw on, so flags and headers are computed
	 * once from the combined lists. A null list is still passed through so stale entries of that
	 * kind are removed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		dataObserver.reset();
		transferManager.registerObserver(dataObserver);
		historyManager.addTaskListener(taskListener);
		DebugLog.log();
		List peerTasks = loadTasks();
		if (targetId == null) {
			resolveTarget();
		}
		List peerHistory = null;
		if (targetId != null) {
			int count = historyManager.getHistoryCount(targetId);
			peerHistory = historyManager.getHistory(targetId, count);
		}
		String msg = "loadHistory peerId:" + targetId;
		DebugLog.log();
		List recvList = new LinkedList();
		int size;
		if (peerTasks != null && (size = peerTasks.size()) > 0) {
			recvList.addAll(peerTasks);
			updateDataSet(recvList, false, false);
		} else {
			updateDataSet(null, false, false);
		}
		if (peerHistory != null && (size = peerHistory.size()) > 0) {
			// The same scratch list is reused for history, which is safe because syncList has
			// already finished with the running tasks.
			recvList.clear();
			recvList.addAll(peerHistory);
			updateDataSet(recvList, true, true);
		} else {
			updateDataSet(null, true, true);
		}

		String sizeMsg = "initData size:" + (peerTasks == null ? 0 : peerTasks.size()) + " " + (peerHistory == null ? 0 : peerHistory.size());
		DebugLog.log();
		// Every item starts unselected, and selectedCount is zero after a resume.
		clearSelection();
	}

}
