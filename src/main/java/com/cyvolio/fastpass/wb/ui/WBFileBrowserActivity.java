/*
 * Browses a remote file listing page by page, shows each entry with an icon or thumbnail, opens a
 * file from a local cache copy or downloads it first, and offers a selection mode for deleting
 * files or sending them to a peer device. A listing starts in loadFileList, which resets state for
 * offset 0 and starts a list task with listCallback. The static helpers that take the activity as
 * their first argument work directly on its package-visible fields: fileItems, loadedFiles,
 * loadOffset, totalCount, selectedCount, selectMode and progressDialog. Deferred UI work goes
 * through postMessage as handler messages, and messages are dropped whenever handler is null,
 * which is the case before onResume, after onPause and after backToMain.
 */
package com.cyvolio.fastpass.wb.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.LoginActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.ScanDeviceActivity;
import com.cyvolio.fastpass.TransportDetailActivity;
import com.cyvolio.fastpass.customview.BufferPopup;
import com.cyvolio.fastpass.customview.ConfirmDialog;
import com.cyvolio.fastpass.customview.OnRefreshListener;
import com.cyvolio.fastpass.customview.XLPopupView;
import com.cyvolio.fastpass.customview.XLPullToRefreshListView;
import com.cyvolio.fastpass.image.ThumbnailCallback;
import com.cyvolio.fastpass.image.ThumbnailLoader;
import com.cyvolio.fastpass.peer.host.Host;
import com.cyvolio.fastpass.peer.host.HostManager;
import com.cyvolio.fastpass.transfer.TransferManager;
import com.cyvolio.fastpass.transfer.task.TransferRequest;
import com.cyvolio.fastpass.util.ActivityUtils;
import com.cyvolio.fastpass.util.DataUtils;
import com.cyvolio.fastpass.util.EncodingConstants;
import com.cyvolio.fastpass.wb.DownloadListener;
import com.cyvolio.fastpass.wb.WalkboxListener;
import com.cyvolio.fastpass.wb.WalkboxManager;
import com.cyvolio.fastpass.wb.model.ListResult;
import com.cyvolio.fastpass.wb.model.WalkboxFile;
import com.cyvolio.fastpass.wb.model.WalkboxItem;
import com.cyvolio.fastpass.wb.task.WalkboxTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WBFileBrowserActivity extends Activity
{
	private static String TAG = "WBFileBrowserActivity";
	/**
	 * 文件图标对映表，后缀名->图标
	 */
	private static HashMap iconByExtension;
	/**
	 * 文件类型对映表，后缀名->MIME类型
	 */
	private static HashMap mimeTypeByExtension;

	static
	{
		iconByExtension = new HashMap();

		iconByExtension.put("apk", R.drawable.wb_apk);

		iconByExtension.put("mp3", R.drawable.music_image);

		iconByExtension.put("wmv", R.drawable.wb_wmv);
		iconByExtension.put("mp4", R.drawable.wb_mp4);
		iconByExtension.put("rmvb", R.drawable.wb_rmvb);
		iconByExtension.put("mov", R.drawable.wb_mov);
		iconByExtension.put("xv", R.drawable.wb_xv);

		iconByExtension.put("jpg", R.drawable.wb_jpg);
		iconByExtension.put("jpeg", R.drawable.wb_jpg);
		iconByExtension.put("png", R.drawable.picture_image);
		iconByExtension.put("bmp", R.drawable.wb_bmp);
		iconByExtension.put("gif", R.drawable.wb_gif);

		iconByExtension.put("txt", R.drawable.wb_txt);

		iconByExtension.put("pdf", R.drawable.wb_pdf);

		iconByExtension.put("rar", R.drawable.wb_rar);
		iconByExtension.put("zip", R.drawable.wb_zip);
		iconByExtension.put("7z", R.drawable.wb_7z);

		iconByExtension.put("html", R.drawable.wb_html);

		iconByExtension.put("doc", R.drawable.wb_doc);
		iconByExtension.put("docx", R.drawable.wb_doc);

		iconByExtension.put("ppt", R.drawable.wb_ppt);
		iconByExtension.put("pptx", R.drawable.wb_ppt);

		iconByExtension.put("xls", R.drawable.wb_xlsx);
		iconByExtension.put("xlsx", R.drawable.wb_xlsx);

		mimeTypeByExtension = new HashMap();

		mimeTypeByExtension.put("mp3", "audio/*");
		mimeTypeByExtension.put("wav", "audio/*");
		mimeTypeByExtension.put("m4a", "audio/*");
		mimeTypeByExtension.put("mid", "audio/*");
		mimeTypeByExtension.put("ogg", "audio/*");
		mimeTypeByExtension.put("aac", "audio/*");
		mimeTypeByExtension.put("wma", "audio/*");

		mimeTypeByExtension.put("mp4", "video/*");
		mimeTypeByExtension.put("3gp", "video/*");
		mimeTypeByExtension.put("avi", "video/*");
		mimeTypeByExtension.put("mov", "video/*");
		mimeTypeByExtension.put("rmvb", "video/*");
		mimeTypeByExtension.put("wmv", "video/*");
		mimeTypeByExtension.put("mkv", "video/*");

		mimeTypeByExtension.put("jpg", "image/*");
		mimeTypeByExtension.put("png", "image/*");
		mimeTypeByExtension.put("gif", "image/*");
		mimeTypeByExtension.put("bmp", "image/*");

		mimeTypeByExtension.put("txt", "text/plain");
		mimeTypeByExtension.put("html", "text/html");

		mimeTypeByExtension.put("pdf", "application/pdf");
		mimeTypeByExtension.put("doc", "application/msword");
		mimeTypeByExtension.put("docx", "application/msword");
		mimeTypeByExtension.put("ppt", "application/vnd.ms-powerpoint");
		mimeTypeByExtension.put("pptx", "application/vnd.ms-powerpoint");
		mimeTypeByExtension.put("xls", "application/vnd.ms-excel");
		mimeTypeByExtension.put("xlsx", "application/vnd.ms-excel");
		mimeTypeByExtension.put("apk", "application/vnd.android.package-archive");
		mimeTypeByExtension.put("chm", "application/x-chm");
	}

	/**
	 * Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the start index
	 * becomes 0 and the whole name is the key. "Report.PDF" gives "pdf" and wb_pdf, "README" gives
	 * "readme", which is not in the table, so wb_default_type is returned. A null name returns 0,
	 * which is not a drawable id.
	 */
	public static int getFileIconRes(String paramString)
	{
		if (paramString == null)
			return 0;
		String str = paramString.substring(paramString.lastIndexOf(".") + 1,
				paramString.length()).toLowerCase();
		Integer localInteger = (Integer) iconByExtension.get(str);
		if (localInteger != null)
			return localInteger.intValue();
		return R.drawable.wb_default_type;
	}

	public static String getMimeType(File paramFile)
	{
		String str1 = paramFile.getName();
		String str2 = str1.substring(1 + str1.lastIndexOf("."),
				str1.length()).toLowerCase();
		String str3 = (String) mimeTypeByExtension.get(str2);
		if (str3 == null)
			str3 = "*/*";
		return str3;
	}

	/**
	 * Type 2 marks a folder throughout this class, and every other type is cast to WalkboxFile.
	 * The cache name is the file id plus the dotted extension, so "Photo.JPG" with id "a1" becomes
	 * <storage>/FastPass/NetDisk/a1.jpg. downloadFile writes to the same directory and name, and
	 * the two must stay in step or openItem will never find the cached copy.
	 */
	private static String getLocalPath(WalkboxItem fileItem)
	{
		String localPath = null;
		if (fileItem != null)
			if (fileItem.type != 2)// 文件夹不支持
			{
				WalkboxFile fileNode = (WalkboxFile) fileItem;
				// getExtension returns null for a name with no dot after position 0, and string
				// concatenation then appends the text null to the id.
				String extension = getExtension(fileNode.name);
				/*
				 * 用文件索引作为本地文件名
				 */
				localPath = EncodingConstants.getStoragePath("/FastPass/NetDisk") + '/'
						+ fileNode.fileId + extension;
			}
		return localPath;
	}

	/**
	 * Makes the empty-state image and text in the list footer visible; hideEmptyView undoes this.
	 */
	static void showEmptyView(WBFileBrowserActivity activity)
	{
		activity.emptyImage.setVisibility(View.VISIBLE);
		activity.emptyText.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing if selection mode is already on. With no rows it only shows a toast and
	 * re-enables the header button. Otherwise it sets selectMode, hides the footer, relabels the
	 * header button as cancel, disables and hides the host tabs, clears all selection flags, and
	 * rebuilds the adapter so the rows are redrawn for selection mode.
	 */
	static void enterSelectMode(WBFileBrowserActivity activity)
	{
		if (!activity.selectMode)
		{
			if (activity.fileItems.size() <= 0)
			{
				Toast.makeText(activity, activity.getResources().getString(R.string.have_no_file),
						Toast.LENGTH_SHORT).show();
				activity.headerRightButton.setEnabled(true);
			} else
			{
				activity.selectMode = true;
				activity.hideFooter();
				activity.headerRightButton.setText(activity.getResources().getString(R.string.cancel));
				WalkboxActivity.getInstance().setTabsEnabled(false);
				WalkboxActivity.getInstance();
				WalkboxActivity.hideTabs();
				activity.clearSelection();
				activity.refreshAdapter();
			}
		}
	}

	/**
	 * Pages are 50 items. A new page is fetched only while loadOffset + 50 < totalCount. With
	 * totalCount 120 the offsets go 0, 50, 100 and then stop, since 150 < 120 fails.
	 */
	static void loadMore(WBFileBrowserActivity activity)
	{
		if (activity.loadOffset + 50 < activity.totalCount)
		{
			activity.loadOffset += 50;
			activity.loadFileList(activity.currentPath, activity.loadOffset);
		}
	}

	/**
	 * Same paging rule as loadMore, but only while fewer than 50 filtered entries have built up in
	 * loadedFiles. With 30 loaded, offset 0 and total 120, it fetches offset 50; with 50 loaded,
	 * it does nothing.
	 */
	static void loadMoreIfNeeded(WBFileBrowserActivity activity)
	{
		if (activity.loadedFiles.size() < 50 && activity.loadOffset + 50 < activity.totalCount)
		{
			activity.loadOffset += 50;
			activity.loadFileList(activity.currentPath, activity.loadOffset);
		}
	}

	/**
	 * 过滤出文件夹和存在的文件，不足一页时继续加载
	 */
	static FilterResult filterExistingFiles(WBFileBrowserActivity activity, List list, String path)
	{
		// Starts as finished with an empty list, which is what the caller gets when list or path
		// is null.
		FilterResult result = new FilterResult(activity);
		result.items = new ArrayList();
		result.finished = true;
		// A response is used only if its path matches currentPath, which loadFileList sets. A late
		// reply for a folder the user has already left is therefore discarded.
		if (list != null && path != null && path.equals(activity.currentPath))
		{
			int size = list.size();
			for (int i = 0; i < size; i++)
			{
				// Folders are always kept, while files are kept only when their exists flag is
				// set. Kept items are appended to loadedFiles, which grows across pages until
				// loadFileList clears it at offset 0.
				WalkboxItem item = (WalkboxItem) list.get(i);
				if (item.type == 2)
				{
					result.items.add(list.get(i));
					activity.loadedFiles.add(list.get(i));
				} else if (((WalkboxFile) item).exists)
				{
					result.items.add(list.get(i));
					activity.loadedFiles.add(list.get(i));
				}
			}
			// Example: a page of 50 in which 20 files are missing leaves 30 loaded. With offset 0
			// and total 120, 0 + 50 < 120 holds, so MSG_126 is posted and finished becomes false.
			if (activity.loadedFiles.size() < 50 && activity.loadOffset + 50 < activity.totalCount)
			{
				activity.postMessage(activity.MSG_126, null, -1);
				result.finished = false;
			} else
				result.finished = true;
		}
		return result;
	}

	/**
	 * Request code 1 is handled in onActivityResult. The extra asks the login screen to return a
	 * result.
	 */
	final void startLogin()
	{
		Intent i = new Intent(this, LoginActivity.class);
		i.putExtra("loginforresult", true);
		startActivityForResult(i, 1);
	}

	/**
	 * arg2 is always -1, and obj is left untouched when null. With no handler, the message is
	 * silently dropped.
	 */
	final void postMessage(int action, Object obj, int arg)
	{
		if (handler != null)
		{
			Message localMessage = handler.obtainMessage();
			localMessage.what = action;
			if (obj != null)
				localMessage.obj = obj;
			localMessage.arg1 = arg;
			localMessage.arg2 = -1;
			handler.sendMessage(localMessage);
		}
	}

	/**
	 * The checks run in order: a file flagged as missing gives MSG_115 with a text, any mobile
	 * network gives MSG_114 carrying the file, no network gives MSG_106, and otherwise the
	 * download starts. Because the mobile check comes first, the availability check applies only
	 * off mobile networks.
	 */
	private void openFile(WalkboxFile fileItem)
	{
		if (fileItem == null)
			return;
		if (fileItem.exists == false)
		{
			postMessage(MSG_115, this.getResources().getString(R.string.file_not_exist), -1);
		} else if (WalkboxManager.isMobileNetwork())
		{
			postMessage(MSG_114, fileItem, -1);
		} else
		{
			if (!WalkboxManager.isNetworkAvailable())
			{
				postMessage(MSG_106, null, -1);
				return;
			}
			downloadFile(fileItem);
		}
	}

	/**
	 * Null-tolerant wrapper around cancelTask.
	 */
	static void stopTask(WalkboxTask task)
	{
		cancelTask(task);
	}

	/**
	 * Static entry point to the private downloadFile.
	 */
	static void startDownload(WBFileBrowserActivity activity, WalkboxFile fileItem)
	{
		activity.downloadFile(fileItem);
	}

	/**
	 * Runs only when the popup, progress bar and label all exist. The label is the given prefix
	 * followed by the file name, and the popup is shown only if it is not already on screen.
	 */
	static void showBuffer(WBFileBrowserActivity activity, WalkboxFile fileItem, String prefix)
	{
		if (fileItem != null && activity.bufferPopup != null && activity.bufferProgress != null
				&& activity.bufferText != null)
		{
			activity.bufferText.setText(prefix + fileItem.name);
			if (!activity.bufferPopup.isShowing())
				activity.bufferPopup.showPopup();
		}
	}

	/**
	 * Folders and null are ignored. If the cache file named by getLocalPath already exists, it
	 * opens in an external app with no network use; otherwise openFile decides whether and how to
	 * download.
	 */
	static void openItem(WBFileBrowserActivity activity, WalkboxItem item)
	{
		if (item != null && item.type != 2)
		{
			WalkboxFile fileNode = (WalkboxFile) item;
			String localPath = getLocalPath(item);
			if (localPath != null)
			{
				File localFile = new File(localPath);
				if (localFile.exists())
					activity.openWithExternalApp(localFile);
				else
					activity.openFile(fileNode);
			}
		}
	}

	/**
	 * Flips one row's flag. The count is decremented only when it stays at 0 or above, so it
	 * cannot go negative. The button labels and the list are then refreshed.
	 */
	static void toggleItem(WBFileBrowserActivity activity, FileItem fileItem)
	{
		if (fileItem != null)
		{
			if (fileItem.selected)
			{
				fileItem.selected = false;
				if (activity.selectedCount - 1 >= 0)
					activity.selectedCount--;
			} else
			{
				fileItem.selected = true;
				activity.selectedCount++;
			}
			activity.updateSelectionUi();
			activity.fileAdapter.notifyDataSetChanged();
		}
	}

	static void openLocalFile(WBFileBrowserActivity activity, File file)
	{
		activity.openWithExternalApp(file);
	}

	/**
	 * Removes each given row from fileItems. If fewer than a page is left and more remain on the
	 * server, the listing reloads from offset 0, and loadFileList then clears both lists and shows
	 * the reading dialog.
	 */
	static void removeItems(WBFileBrowserActivity activity, List list)
	{
		if (list != null && list.size() > 0)
		{
			int size = list.size();
			for (int i = 0; i < size; i++)
			{
				FileItem fileItem = (FileItem) list.get(i);
				activity.fileItems.remove(fileItem);
			}
			activity.fileAdapter.setItems(activity.fileItems);
			// Example: 60 rows minus 15 leaves 45. With offset 50 and total 200, 50 + 50 < 200
			// holds, so the folder is listed again from the start.
			if (activity.fileItems.size() < 50 && activity.loadOffset + 50 < activity.totalCount
					&& activity.currentPath != null)
				activity.loadFileList(activity.currentPath, 0);
		}
	}

	/**
	 * Wraps each WalkboxItem in a FileItem with formatted size and selection cleared. Folders get
	 * an icon chosen by comparing the name with fixed strings, and files get the extension icon
	 * and are added only when exists is set. Mode 1 also closes the dialog, updates the footer and
	 * posts MSG_117 when no rows remain. The adapter gets the list in every case.
	 */
	static void addItems(WBFileBrowserActivity activity, List list, int mode)
	{
		if (list != null && list.size() > 0 && activity.fileItems != null)
		{
			int size = list.size();
			for (int i = 0; i < size; i++)
			{
				new WalkboxItem();
				WalkboxItem item = (WalkboxItem) list.get(i);
				FileItem fileItem = new FileItem(activity);
				fileItem.item = item;
				fileItem.sizeText = DataUtils.formatSize(item.size);
				fileItem.selected = false;
				if (item.type == 2)
				{
					fileItem.isFolder = true;
					String name = item.name;
					fileItem.iconRes = name == null ? R.drawable.wb_folder
							: name.equals("\u624b\u673a\u76f8\u518c") ? R.drawable.wb_folder_picture
							: name.equals("\u7535\u5f71") ? R.drawable.wb_folder_movie
							: name.equals("\u97f3\u4e50") ? R.drawable.wb_folder_music
							: R.drawable.wb_folder;
					activity.fileItems.add(fileItem);
				} else
				{
					fileItem.isFolder = false;
					WalkboxFile fileNode = (WalkboxFile) item;
					fileItem.iconRes = getFileIconRes(item.name);
					fileItem.url = fileNode.url;
					fileItem.fileId = fileNode.fileId;
					if (fileNode.exists)
					{
						activity.fileItems.add(fileItem);
						// A thumbnail is fetched only with a URL and a non-empty id. A drawable
						// cached under the id is reused directly; otherwise a loader starts and is
						// tagged with the row's current index in fileItems, written as a string.
						if (fileNode.thumbnailUrl != null && fileItem.fileId.length() > 0)
						{
							if (activity.thumbnailCache.get(fileItem.fileId) == null)
								new ThumbnailLoader(activity.thumbnailCallback).load(fileNode.thumbnailUrl,
										fileNode.fileId, "" + activity.fileItems.indexOf(fileItem));
							else
								fileItem.thumbnail = (Drawable) activity.thumbnailCache.get(fileItem.fileId);
						}
					}
				}
			}
		}
		if (mode == 1)
		{
			activity.dismissDialog();
			activity.updateLoadMoreVisibility();
			if (activity.fileItems.isEmpty())
				activity.postMessage(activity.MSG_117, null, -1);
		}
		activity.fileAdapter.setItems(activity.fileItems);
	}

	/**
	 * Sets every row, folders included, to the given flag and sets the count to the full row count
	 * or 0. The select-all button text toggles between cancel and select all.
	 */
	static void selectAll(WBFileBrowserActivity activity, boolean selected)
	{
		if (activity.fileItems != null)
		{
			int size = activity.fileItems.size();
			if (selected)
			{
				activity.selectAllButton.setText(activity.getResources().getString(R.string.cancel));
				activity.selectedCount = size;
			} else
			{
				activity.selectAllButton.setText(activity.getResources().getString(R.string.select_all));
				activity.selectedCount = 0;
			}
			for (int i = 0; i < size; i++)
				((FileItem) activity.fileItems.get(i)).selected = selected;
			activity.updateSelectionUi();
			activity.fileAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null path does nothing, and a negative offset is treated as 0. Offset 0 means a fresh
	 * listing: it shows a cancelable reading dialog, empties loadedFiles and fileItems, and resets
	 * the count. Later offsets append to the current rows.
	 */
	final void loadFileList(String path, int offset)
	{
		if (path == null)
			return;

		hideFooter();

		if (offset >= 0)
			loadOffset = offset;
		else
			loadOffset = 0;

		if (loadOffset == 0)
		{
			dismissDialog();
			progressDialog = new ConfirmDialog(this);
			progressDialog.setMessage(getString(R.string.reading_file));
			progressDialog.setTitle(null);
			Button localButton = progressDialog.addButton(
					getString(R.string.cancel), R.drawable.btn_middle_size_white_selector,
					new ReadingCancelListener(this));
			localButton.setTextColor(	this.getResources().getColor(R.color.normal_text_color));
			showDialog();

			if (loadedFiles == null)
				loadedFiles = new ArrayList();
			else
				loadedFiles.clear();
			
			if (this.fileItems == null)
				fileItems = new ArrayList();
			else
				fileItems.clear();
			selectedCount = 0;
			fileAdapter.setItems(fileItems);
		}
		// currentPath is set before the request so that filterExistingFiles accepts only replies
		// for this path.
		this.pendingListing = null;
		this.currentPath = path;
		// 获取网盘列表
		UserInfo localUserInfo = WalkboxManager.getUserInfo();

		// A request is made only when user info exists and accountType is 0; otherwise no list
		// task starts. The page size of 50 matches the arithmetic in loadMore and
		// filterExistingFiles.
		if (localUserInfo != null)
			if (localUserInfo.accountType == 0)
			{
				WalkboxManager.getInstance();
				this.listTask = WalkboxManager.listFiles(path, this.loadOffset, 50,
						this.listCallback, "NETDISK");
			}
	}

	/**
	 * 待打开的已选择文件
	 */
	List selectedFiles = new ArrayList();
	/**
	 * 已选择文件的总大小
	 */
	int selectedSize = 0;

	/**
	 * Cleared by openFiles. sendPendingFiles hands its contents to TransferManager.addTasks with
	 * mode 0.
	 */
	List pendingFiles = new ArrayList();

	/**
	 * 批量打开
	 * @param selFiles
	 */
	private void openFiles(List selFiles)
	{
		if (pendingFiles == null)
			pendingFiles = new ArrayList();
		else
			pendingFiles.clear();
		if (selectedSize > 5242880)
			postMessage(MSG_111, null, -1);
		else
		{
			if ((selFiles != null) && (selFiles.size() > 0))
				for (int i = 0; i < selFiles.size(); i++)
				{
					openFile((WalkboxFile) selFiles.get(i));
				}
		}
	}

	/**
	 * fileItems holds the FileItem rows shown by the adapter. loadedFiles holds the raw items
	 * accepted by filterExistingFiles for the current listing and is used only to decide whether
	 * another page is needed.
	 */
	List fileItems = new ArrayList();
	ListResult pendingListing = null;
	List loadedFiles = new ArrayList();

	String ROOT_PATH = "/";
	String currentPath = null;

	/**
	 * Also hides the empty view. "Load more" is visible only while offset + 50 < totalCount; for
	 * example, offset 100 and total 120 hides it.
	 */
	final void updateLoadMoreVisibility()
	{
		hideEmptyView();
		if (loadOffset + 50 < totalCount)
			loadMoreText.setVisibility(View.VISIBLE);
		else
			loadMoreText.setVisibility(View.GONE);

	}

	final void hideFooter()
	{
		loadMoreText.setVisibility(View.GONE);
		hideEmptyView();
	}

	/**
	 * When enabled, the labels show the count, such as send(3) and delete(3); when disabled, they
	 * show the plain words.
	 */
	private void updateSendDeleteButtons(boolean booleanValue)
	{
		sendItemsButton.setEnabled(booleanValue);
		deleteItemsButton.setEnabled(booleanValue);
		if (!booleanValue)
		{
			sendItemsButton.setText(	getResources().getString(R.string.send));
			deleteItemsButton.setText(	getResources().getString(R.string.delete));
		} else
		{
			sendItemsButton.setText(getResources().getString(R.string.send)
					+ "(" + this.selectedCount + ")");
			deleteItemsButton.setText(	getResources().getString(R.string.delete) + "("
							+ this.selectedCount + ")");
		}

	}

	static String getParentPathOf(WBFileBrowserActivity activity, String path)
	{
		return activity.getParentPath(path);
	}

	/**
	 * Each field holds only the most recent task of its kind. onPause and backToMain cancel all
	 * three.
	 */
	WalkboxTask listTask = null;
	WalkboxTask downloadTask = null;
	WalkboxTask deleteTask = null;
	/**
	 * Acts only in selection mode. A negative count is reset to 0 and the method returns without
	 * touching the buttons. With no rows, everything is disabled.
	 */
	final void updateSelectionUi()
	{
		if (selectMode)
		{
			if (selectedCount < 0)
			{
				selectedCount = 0;
				return;
			}
			if (this.fileItems.size() <= 0)
			{
				updateSendDeleteButtons(false);
				selectAllButton.setEnabled(false);
				selectAllButton.setText(getResources().getString(R.string.select_all));
				return;
			}
			selectAllButton.setEnabled(true);
			// select all turns into cancel(n) once every row is selected; for example, 5 of 5
			// shows cancel(5), while 4 of 5 shows select all.
			if (selectedCount < this.fileItems.size())
				selectAllButton.setText(getResources().getString(R.string.select_all));
			else
				selectAllButton.setText(getResources().getString(R.string.cancel) + "(" + this.selectedCount
								+ ")");
			if (selectedCount == 0)
				updateSendDeleteButtons(false);
			else
				updateSendDeleteButtons(true);
		}
	}

	private static void cancelTask(WalkboxTask task)
	{
		if (task != null)
			task.cancel();

	}

	/**
	 * Does nothing without a handler, and that includes the login case. 1003 maps to MSG_108, 401
	 * starts login, 403 and 10012 map to MSG_105, and 404 maps to MSG_110. Any other code produces
	 * MSG_106 only when the network is down and is otherwise ignored.
	 */
	static void handleError(WBFileBrowserActivity activity, int code)
	{
		if (activity.handler != null)
		{
			if (code == 1003)
				activity.postMessage(activity.MSG_108, null, -1);
			else if (code == 401)
				activity.startLogin();
			else if (code == 403)
				activity.postMessage(activity.MSG_105, null, -1);
			else if (code == 404)
				activity.postMessage(activity.MSG_110, null, -1);
			else if (code == 10012)
				activity.postMessage(activity.MSG_105, null, -1);
			else if (!WalkboxManager.isNetworkAvailable())
				activity.postMessage(activity.MSG_106, null, -1);
		}
	}

	/**
	 * Replaces whatever dialog is open. The confirm listener receives the file so the download can
	 * continue after consent.
	 */
	static void showMobileNetworkDialog(WBFileBrowserActivity activity, WalkboxFile fileItem)
	{
		activity.dismissDialog();
		activity.progressDialog = new ConfirmDialog(activity);
		activity.progressDialog.setMessage(activity.getString(R.string.mobile_network));
		activity.progressDialog.setTitle(null);
		activity.progressDialog.addButton(activity.getResources().getString(R.string.sure),
				R.drawable.btn_common_dialog_red_selector, new MobileDownloadConfirmListener(activity, fileItem));
		activity.progressDialog.addButton(activity.getString(R.string.cancel),
				new MobileDownloadCancelListener(activity));
		activity.showDialog();
	}

	/**
	 * Cancels tasks and clears handler before switching views, so callbacks that arrive afterward
	 * post nothing.
	 */
	final void backToMain()
	{

		cancelTask(listTask);
		cancelTask(downloadTask);
		cancelTask(deleteTask);
		handler = null;

		WalkboxActivity.getInstance().switchView("wb_main", WBMainActivity.class, null);

	}

	/**
	 * The target device for a send. While null, transferToDevice starts device scanning first.
	 */
	Host peer = null;

	/**
	 * With no peer, it opens the scanner with request code 2, and onActivityResult calls back here
	 * once the peer is set. A peer that is not connected leads to openFiles on the selected files.
	 * A connected peer gets transferItems queued with mode 2, peer is cleared, the detail screen
	 * opens, and selection mode is exited through MSG_122.
	 */
	final void transferToDevice()
	{
		if (peer == null)
		{
			Intent intent = new Intent(this, ScanDeviceActivity.class);
			startActivityForResult(intent, 2);
		} else
		{
			Intent localIntent = ActivityUtils.createIntent(this, TransportDetailActivity.class,
					peer);
			if (!peer.isConnected())
			{
				if ((selectedFiles != null) && (selectedFiles.size() > 0))
					openFiles(selectedFiles);
			} else
			{
				if ((transferItems != null) && (transferItems.size() > 0))
				{
					TransferManager.getInstance().addTasks(peer, transferItems, 2);
					peer = null;
					startActivity(localIntent);
				}
				if (selectMode)
					postMessage(MSG_122, null, -1);
			}
		}

	}
	/**
	 * Clears every row flag and the count, then refreshes the buttons and the list. Does nothing
	 * if fileItems is null.
	 */
	final void clearSelection()
	{
		if (this.fileItems != null)
		{
			if (this.fileItems.size() > 0)
			{
				for (int i = 0; i < this.fileItems.size(); i++)
				{
					FileItem localFileItem = (FileItem) this.fileItems
							.get(i);
					localFileItem.selected = false;
				}
			}
			selectedCount = 0;
			updateSelectionUi();
			this.fileAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Updates the bar only when the popup and bar both exist.
	 */
	static void updateBufferProgress(WBFileBrowserActivity activity, int progress)
	{
		if (activity.bufferPopup != null && activity.bufferProgress != null)
			activity.bufferProgress.setProgress(progress);
	}

	static void showAlertMessage(WBFileBrowserActivity activity, String message)
	{
		activity.showAlert(message);
	}

	static void hideBuffer(WBFileBrowserActivity activity)
	{
		if (activity.bufferPopup != null && activity.bufferPopup.isShowing())
			activity.bufferPopup.dismiss();
	}

	/**
	 * Acts only with at least one selection. The message is formatted with the count, and the
	 * confirm listener carries out the delete.
	 */
	static void confirmDelete(WBFileBrowserActivity activity)
	{
		if (activity.selectedCount > 0)
		{
			activity.dismissDialog();
			activity.progressDialog = new ConfirmDialog(activity);
			activity.progressDialog.setMessage(activity.getString(R.string.delete_req_msg,
					Integer.valueOf(activity.selectedCount)));
			activity.progressDialog.setTitle(null);
			activity.progressDialog.addButton(activity.getResources().getString(R.string.sure),
					R.drawable.btn_common_dialog_red_selector, new DeleteConfirmListener(activity));
			activity.progressDialog.addButton(activity.getString(R.string.cancel),
					new DeleteCancelListener(activity));
			activity.showDialog();
		}
	}

	/**
	 * 发送已选择的文件，文件夹不能发送
	 */
	static void sendSelected(WBFileBrowserActivity activity)
	{
		// Rebuilds transferItems and selectedFiles from scratch. Any selected folder aborts the
		// send and shows an alert. selectedSize is summed as an int, capped at Integer.MAX_VALUE.
		if (activity.fileItems != null && activity.fileItems.size() > 0)
		{
			activity.transferItems.clear();
			activity.selectedFiles.clear();
			activity.selectedSize = 0;
			if (activity.selectedCount > 0)
			{
				boolean hasFolder = false;
				for (int i = 0; i < activity.fileItems.size(); i++)
				{
					FileItem fileItem = (FileItem) activity.fileItems.get(i);
					if (fileItem.selected)
					{
						if (fileItem.isFolder)
						{
							hasFolder = true;
							break;
						}
						TransferRequest request = new TransferRequest();
						request.name = fileItem.item.name;
						request.size = fileItem.item.size;
						activity.selectedSize = (int) Math.min((long) Integer.MAX_VALUE,
								(long) activity.selectedSize + request.size);
						// Files whose parent path equals this fixed folder path are sent with type
						// "IMAGE", and all others with "OTHER".
						if (fileItem.item.path.equals("/\u624b\u673a\u76f8\u518c/"))
							request.type = "IMAGE";
						else
							request.type = "OTHER";
						// The URL comes from the row, which addItems copied from the WalkboxFile.
						request.url = ((FileItem) activity.fileItems.get(i)).url;
						activity.transferItems.add(request);
						WalkboxFile fileNode = (WalkboxFile) ((FileItem) activity.fileItems.get(i)).item;
						activity.selectedFiles.add(fileNode);
					}
				}
				// peer is cleared before transferToDevice so every send begins with choosing a
				// device.
				if (!hasFolder)
				{
					if (activity.transferItems != null && activity.transferItems.size() > 0)
					{
						activity.peer = null;
						activity.transferToDevice();
					}
					return;
				}
				// On a folder, the loop stops early; transferItems and selectedFiles keep the
				// entries gathered before the folder, and only the alert is shown.
				activity.showAlert(activity.getResources().getString(R.string.canot_send_folder));
			}
		}
	}

	/**
	 * Opens the delete popup only if it is not already showing.
	 */
	static void showDeletePopup(WBFileBrowserActivity activity)
	{
		if (!activity.deletePopup.isPopupShowing())
			activity.deletePopup.showPopup();
	}

	/**
	 * For each selected file, any local cache copy under getLocalPath is removed first. A selected
	 * folder with a fixed name ends the whole call with an alert before any request is made. The
	 * remaining selections go to the delete task as items, together with their rows.
	 */
	static void deleteSelected(WBFileBrowserActivity activity)
	{
		List deleteList = new ArrayList();
		List selectedItems = new ArrayList();
		// With no rows, nothing is deleted and no dialog appears.
		if (activity.fileItems != null && activity.fileItems.size() > 0)
		{
			int size = activity.fileItems.size();
			for (int i = 0; i < size; i++)
			{
				FileItem fileItem = (FileItem) activity.fileItems.get(i);
				if (fileItem.selected)
				{
					if (!fileItem.isFolder)
					{
						// 同时删除本地缓存文件
						String localPath = getLocalPath(fileItem.item);
						if (localPath != null)
						{
							File localFile = new File(localPath);
							if (localFile.exists())
							{
								if (localFile.isDirectory())
									activity.deleteRecursive(localFile);
								else
									deleteQuietly(localFile);
							}
						}
					} else if (fileItem.isFolder && fileItem.item.name.equals("\u624b\u673a\u76f8\u518c"))
					{
						activity.showAlert(activity.getResources().getString(R.string.canot_del_phone_photo));
						return;
					}
					selectedItems.add(fileItem);
					deleteList.add(fileItem.item);
				}
			}
			// A cancelable deleting dialog replaces any open dialog before the task starts.
			activity.dismissDialog();
			activity.progressDialog = new ConfirmDialog(activity);
			activity.progressDialog.setMessage(activity.getResources().getString(R.string.deleting));
			activity.progressDialog.setTitle(null);
			activity.progressDialog.addButton(activity.getResources().getString(R.string.cancel),
					R.drawable.btn_middle_size_white_selector, new DeletingCancelListener(activity))
					.setTextColor(activity.getResources().getColor(R.color.normal_text_color));
			activity.showDialog();
			WalkboxManager.getInstance();
			activity.deleteTask = WalkboxManager.deleteFiles(deleteList, activity.deleteCallback, "NETDISK",
					selectedItems);
		}
	}

	/**
	 * Forgets the running delete task and always returns null.
	 */
	static WalkboxTask clearDeleteTask(WBFileBrowserActivity activity)
	{
		activity.deleteTask = null;
		return null;
	}

	/**
	 * Only acts in selection mode. Restores the option label, hides the delete popup, updates the
	 * footer, clears the selection and rebuilds the adapter.
	 */
	static void exitSelectMode(WBFileBrowserActivity activity)
	{
		if (activity.selectMode)
		{
			activity.selectMode = false;
			activity.headerRightButton.setText(activity.getResources().getString(R.string.option));
			if (activity.deletePopup.isPopupShowing())
				activity.deletePopup.hidePopup();
			activity.updateLoadMoreVisibility();
			activity.clearSelection();
			activity.refreshAdapter();
		}
	}

	/**
	 * Offers to fetch the list again or to cancel, through the two listeners.
	 */
	static void showEmptyListDialog(WBFileBrowserActivity activity)
	{
		activity.dismissDialog();
		activity.progressDialog = new ConfirmDialog(activity);
		activity.progressDialog.setMessage(activity.getResources().getString(R.string.filelist_is_null));
		activity.progressDialog.setTitle(null);
		activity.progressDialog.addButton(activity.getResources().getString(R.string.get_file_list_again),
				R.drawable.btn_common_dialog_blue_selector, new ReloadConfirmListener(activity));
		activity.progressDialog.addButton(activity.getString(R.string.cancel), new ReloadCancelListener(activity));
		activity.showDialog();
	}

	/**
	 * Requires a peer that reports itself online. Pending files are queued with mode 0, peer is
	 * cleared and the detail screen opens with the peer id. In selection mode, MSG_122 follows
	 * even if nothing was queued.
	 */
	static void sendPendingFiles(WBFileBrowserActivity activity)
	{
		if (activity.peer != null)
		{
			Intent intent = new Intent(activity, TransportDetailActivity.class);
			if (activity.peer.isOnline())
			{
				intent.putExtra("peerid", activity.peer.getPeerId());
				if (activity.pendingFiles != null && activity.pendingFiles.size() > 0)
				{
					TransferManager.getInstance().addTasks(activity.peer, activity.pendingFiles, 0);
					activity.peer = null;
					activity.startActivity(intent);
				}
				if (activity.selectMode)
					activity.postMessage(activity.MSG_122, null, -1);
			}
		}
	}

	/**
	 * Message codes used as Message.what by postMessage. They are instance fields, so the static
	 * helpers read them through the activity.
	 */
	private final int MSG_100 = 100;
	private final int MSG_101 = 101;
	private final int MSG_102 = 102;
	private final int MSG_103 = 103;
	private final int MSG_104 = 104;

	private final int MSG_105 = 105;

	private final int MSG_106 = 106;
	private final int MSG_107 = 107;
	private final int MSG_108 = 108;
	private final int MSG_109 = 109;
	private final int MSG_110 = 110;
	private final int MSG_111 = 111;// 文件大于5M
	private final int MSG_112 = 112;
	private final int MSG_113 = 113;
	private final int MSG_114 = 114;
	private final int MSG_115 = 115;
	private final int MSG_116 = 116;
	private final int MSG_117 = 117;
	private final int MSG_118 = 118;
	private final int MSG_119 = 119;
	private final int MSG_120 = 120;
	private final int MSG_121 = 121;// 显示文件夹列表
	private final int MSG_122 = 122;// 取消编辑&选择，恢复原状态
	private final int MSG_123 = 123;
	private final int MSG_124 = 124;
	private final int MSG_125 = 125;
	private final int MSG_126 = 126;
	private final int MSG_127 = 127;

	/**
	 * Request 1 returning result 2 switches to the main view. Request 2 returning result 1
	 * resolves the peer from the returned id and resumes transferToDevice.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case 1:// 登陆返回
			if (2 == resultCode)// 主界面
			{
				WalkboxActivity.getInstance().switchView("wb_main", WBMainActivity.class, null);
			}
			break;
		case 2:// p2p返回
			if (resultCode == 1)
				if (data != null)
				{

					String peerId = data.getStringExtra("peerid");
					Host hostEntity = HostManager.getInstance().getHost(peerId);
					peer = HostManager.getInstance().resolveHost(hostEntity);
					transferToDevice();
				}
			break;
		default:
			break;
		}

	}

	/**
	 * Maps file id to a loaded Drawable; addItems reuses an entry instead of loading the thumbnail
	 * again.
	 */
	HashMap thumbnailCache = new HashMap();
	/**
	 * Records the account seen on the first resume so that onResume can detect a change of user
	 * and reload from root.
	 */
	private String lastUserId = null;

	private TextView headerLeftButton;
	private TextView headerTitleText;
	TextView headerRightButton;

	Button selectAllButton;
	private Button deleteItemsButton;
	private Button sendItemsButton;
	XLPopupView deletePopup;

	XLPullToRefreshListView fileListView;
	TextView loadMoreText;
	TextView emptyText;
	ConfirmDialog progressDialog;
	FileListAdapter fileAdapter;
	ImageView emptyImage;
	/**
	 * Non-null only between onResume and onPause; postMessage depends on this.
	 */
	Handler handler = null;
	boolean selectMode = false;
	/**
	 * loadOffset is the offset of the last requested page, and totalCount is compared with
	 * loadOffset + 50 to decide whether another page exists. selectedCount is kept in step with
	 * the row flags by toggleItem, selectAll and clearSelection.
	 */
	int loadOffset = 0;
	int totalCount = 0;
	int selectedCount = 0;

	
	private WalkboxListener listCallback = new FileListListener(this);
	private DownloadListener downloadCallback = new FileDownloadListener(this);

	/**
	 * Skips null or missing files, ignores the result of delete, and swallows any exception.
	 */
	private static void deleteQuietly(File directory)
	{
		try
		{
			if (directory != null)
				if (directory.exists())
					directory.delete();
		} catch (Exception e)
		{

		}
	}

	/**
	 * Returns the dot and what follows, lowercased: "Song.MP3" gives ".mp3". A dot at index 0
	 * (".bashrc") or no dot at all returns null. Unlike getFileIconRes, the dot is kept.
	 */
	private static String getExtension(String path)
	{
		int index = path.lastIndexOf(".");
		return index > 0 ? path.substring(index, path.length()).toLowerCase() : null;

	}

	/**
	 * Posts MSG_112 outside selection mode or MSG_113 inside it, carrying the file, before the
	 * task starts. The target is fileId + extension in the cache directory used by getLocalPath.
	 * Only the newest task is kept in downloadTask.
	 */
	private void downloadFile(WalkboxFile fileItem)
	{
		if (fileItem == null)
			return;
		if (!this.selectMode)
			postMessage(MSG_112, fileItem, -1);
		else
			postMessage(MSG_113, fileItem, -1);

		String pathString = EncodingConstants.getStoragePath("/FastPass/NetDisk");
		String extension = getExtension(fileItem.name);
		// 创建传输任务
		WalkboxManager.getInstance();
		downloadTask = WalkboxManager.downloadFile(pathString,
				fileItem.fileId + extension, fileItem.downloadUrl, downloadCallback);
	}

	/**
	 * Depth-first delete. Children go first, so the final delete of the directory itself finds it
	 * empty. Any exception while listing, including a null returned by listFiles, is swallowed,
	 * and the final delete is still attempted.
	 */
	private void deleteRecursive(File file)
	{
		if (file == null)
			return;
		if (file.isDirectory())
		{
			try
			{
				if (file.exists())
				{
					File[] files = file.listFiles();
					for (int index = 0; index < files.length; index++)
					{
						if (files[index].isDirectory())
							deleteRecursive(files[index]);
						else
							deleteQuietly(files[index]);
					}
				}
			} catch (Exception localException)
			{
			}
		} else
			deleteQuietly(file);
		file.delete();
	}

	/**
	 * 批量下载任务到下载列表
	 */
	List transferItems = new ArrayList();

	WalkboxListener deleteCallback = new FileDeleteListener(this);

	/**
	 * Builds a new adapter each time, so the rows redraw for the current selection mode. Does
	 * nothing if fileItems is null.
	 */
	final void refreshAdapter()
	{
		if (fileItems != null)
		{
			fileAdapter = new FileListAdapter(this, this, fileItems);
			fileListView.setAdapter(fileAdapter);
			fileAdapter.notifyDataSetChanged();
		}
	}

	ThumbnailCallback thumbnailCallback = new ThumbnailListener(this);

	private void openWithExternalApp(File file)
	{
		if (file == null)
			return;

		String mimeType = getMimeType(file);

		Intent localIntent = new Intent();
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		localIntent.setAction("android.intent.action.VIEW");

		localIntent.setDataAndType(Uri.fromFile(file), mimeType);
		if (this.getPackageManager().resolveActivity(localIntent, 0) != null)
			this.startActivity(localIntent);
		else
		{
			localIntent.setDataAndType(Uri.fromFile(file), "*/*");
			if (this.getPackageManager().resolveActivity(localIntent, 0) != null)
				this.startActivity(localIntent);
		}
	}

	/**
	 * Replaces any open dialog with a single-button alert whose listener handles the confirm.
	 */
	private void showAlert(String message)
	{
		dismissDialog();

		progressDialog = new ConfirmDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setTitle(null);

		Button localButton = progressDialog.addButton(
				getResources().getString(R.string.sure),
				R.drawable.btn_middle_size_white_selector,
				new AlertConfirmListener(this));
		localButton.setTextColor(this.getResources().getColor(R.color.normal_text_color));
		showDialog();
	}

	/**
	 * Clears the reference only when the dialog is showing; a dialog created but not shown stays
	 * referenced until a caller overwrites it.
	 */
	final void dismissDialog()
	{
		if ((progressDialog != null) && (progressDialog.isShowing()))
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Shows the dialog only if one exists and is hidden, so repeat calls are harmless.
	 */
	final void showDialog()
	{
		if (progressDialog == null || progressDialog.isShowing())
			;
		else
			progressDialog.show();
	}

	AdapterView.OnItemClickListener itemClickListener = new FileItemClickListener(this);
	/**
	 *			下拉刷新
	 */
	OnRefreshListener refreshListener = new FileRefreshListener(this);
	private RelativeLayout loadMoreView;
	private RelativeLayout bufferView;
	private Button bufferCancelButton;
	private void hideEmptyView()
	{
		emptyImage.setVisibility(View.GONE);
		emptyText.setVisibility(View.GONE);
	}

	ProgressBar bufferProgress;

	TextView bufferText;

	BufferPopup bufferPopup;
	private View.OnClickListener clickListener = new BrowserClickListener(this);

	/**
	 * Wires the header, the selection buttons, the delete popup and the pull-to-refresh list. The
	 * load-more footer also holds the empty-state views, which is why hideFooter and
	 * updateLoadMoreVisibility manage both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);

		headerLeftButton = (TextView) findViewById(R.id.fp_common_header_btn_left);
		headerRightButton = (TextView) findViewById(R.id.fp_common_header_btn_right);
		headerTitleText = (TextView) findViewById(R.id.fp_common_header_text_show);
		
		headerLeftButton.setText(R.string.back);
		headerLeftButton.setBackgroundResource(R.drawable.btn_back_selector);
		headerLeftButton.setVisibility(View.VISIBLE);

		headerRightButton.setText(R.string.operation);
		headerRightButton.setBackgroundResource(R.drawable.btn_common_header_selector);
		headerRightButton.setVisibility(View.VISIBLE);

		headerTitleText.setText(R.string.wb_file_explorer);
		headerTitleText.setVisibility(View.VISIBLE);
		
		// selectMode is false at creation, so the option text replaces the operation text set just
		// above.
		if (!selectMode)
			headerRightButton.setText(getResources()
					.getString(R.string.option));
		else
			headerRightButton.setText(getResources().getString(
							R.string.cancel));

		selectAllButton = (Button) findViewById(R.id.select_all_btn);
		deleteItemsButton = (Button) findViewById(R.id.del_items_btn);
		sendItemsButton = (Button) findViewById(R.id.send_items_btn);

		headerLeftButton.setOnClickListener(this.clickListener);
		headerRightButton.setOnClickListener(this.clickListener);
		selectAllButton.setOnClickListener(this.clickListener);
		deleteItemsButton.setOnClickListener(this.clickListener);
		sendItemsButton.setOnClickListener(this.clickListener);

		deletePopup = (XLPopupView) findViewById(R.id.del_pop);
		deletePopup.setPopupListener(new DeletePopupListener(this));

		fileListView = (XLPullToRefreshListView) findViewById(R.id.file_browser_list);

		fileListView.setOnItemClickListener(itemClickListener);
		fileListView.setOnRefreshListener(refreshListener);

		loadMoreView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.load_more, null);
		fileListView.addFooterView(loadMoreView);

		loadMoreText = (TextView) loadMoreView.findViewById(R.id.load_more_text);
		loadMoreText.setVisibility(View.GONE);
		loadMoreText.setOnClickListener(this.clickListener);

		emptyImage = (ImageView) loadMoreView.findViewById(R.id.nothing_img);
		emptyText = (TextView) loadMoreView.findViewById(R.id.nothing_text);
		emptyImage.setVisibility(View.GONE);
		emptyText.setVisibility(View.GONE);

		this.fileAdapter = new FileListAdapter(this, this,
				this.fileItems);

		this.fileListView.setAdapter(this.fileAdapter);

		// 打开文件提示
		this.bufferView = ((RelativeLayout) LayoutInflater.from(this).inflate(R.layout.wbfile_open_buffer, null));
		
		this.bufferPopup = new BufferPopup(this, this.bufferView);
		this.bufferText = ((TextView) this.bufferView.findViewById(R.id.buffer_text));
		this.bufferProgress = ((ProgressBar) this.bufferView.findViewById(R.id.buffer_prog));
		this.bufferCancelButton = ((Button) this.bufferView.findViewById(R.id.buffer_cancel_btn));
		this.bufferCancelButton.setOnClickListener(new BufferCancelListener(this));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Back in selection mode posts MSG_122. Back outside selection mode at root, or with no path,
	 * returns to the main view. Otherwise MSG_121 goes to the parent path with arg 0. Other keys
	 * go to the superclass, and back always reports the event as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = true;

		if (keyCode == KeyEvent.KEYCODE_BACK)
			if (!selectMode)
				if (currentPath == null)
					backToMain();
				else if (currentPath.equals(ROOT_PATH))
					backToMain();
				else
				{
					postMessage(MSG_121, getParentPath(currentPath), 0);
				}
			else
				postMessage(MSG_122, null, -1);
		else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	/**
	 * Cancels all three tasks and clears handler before the superclass call, so callbacks that
	 * finish later post nothing.
	 */
	@Override
	protected void onPause()
	{
		cancelTask(listTask);
		cancelTask(downloadTask);
		cancelTask(deleteTask);
		handler = null;
		super.onPause();
	}

	/**
	 * A new handler is created first so that posts in this method are delivered. Offline, it posts
	 * MSG_106 and returns early, which also skips registering the panel callback.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		handler = new BrowserHandler(this);
		if (!WalkboxManager.isNetworkAvailable())
		{
			postMessage(MSG_106, null, -1);
			return;
		} else if (WalkboxManager.isLoggedIn())
		{
			// The first resume records the user. A later resume with rows present reloads from
			// root only if the user id has changed; for example, "u1" changing to "u2".
			if (lastUserId == null)
				lastUserId = WalkboxManager.getUserInfo().userId;

			refreshAdapter();

			// The first visit lists root, and an empty list reloads the current folder; both use
			// MSG_121 with arg 0.
			if (currentPath == null)
				postMessage(MSG_121, ROOT_PATH, 0);
			else
			{
				if (fileItems.isEmpty())
					postMessage(MSG_121, currentPath, 0);
				else if (lastUserId != null)
				{
					String userId = WalkboxManager.getUserInfo().userId;
					if (!lastUserId.equals(userId))
					{
						lastUserId = userId;
						postMessage(MSG_121, ROOT_PATH, 0);
					}
				}
			}
		} else
			startLogin();

		WalkboxActivity.getPopupPanel().setCallback(new PanelCallback(this));
	}

	/**
	 * "/a/b" gives "/a", "/a/b/" gives "/a/b", and "/a" gives an empty string, which becomes "/".
	 * The == check matches only the ROOT_PATH instance, but any other "/" string also ends up as
	 * "/" through the empty-string rule.
	 */
	private String getParentPath(String currentPath)
	{
		if (currentPath == null)
			return null;
		if (currentPath == ROOT_PATH)
			return ROOT_PATH;
		int index = currentPath.lastIndexOf("/");
		String parentPath = currentPath.substring(0, index);
		if (parentPath.length() == 0)
			parentPath = "/";
		return parentPath;
	}

	/**
	 * Removes the panel callback that onResume registered.
	 */
	@Override
	protected void onStop()
	{
		WalkboxActivity.getPopupPanel().clearCallback();
		super.onStop();
	}
}
