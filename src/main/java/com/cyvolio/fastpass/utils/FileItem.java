package com.cyvolio.fastpass.utils;

import com.cyvolio.fastpass.hp.view.XLBubbleView.SimpleFileItem;
import com.cyvolio.fastpass.wb.list.WBFile;

/**
 * One entry of the list shared by the secondary pages (MyAppShare): a local or received file
 * (locf), or a netdisk file (wbf). A trick item is the "load more" placeholder at the end of a
 * netdisk batch.
 */
public class FileItem {
	public SimpleFileItem locf;
	public WBFile wbf;
	public int fileType;
	public int iconId;
	public boolean deleted;
	public boolean isTrick;
	// 网盘缩略图已请求
	public boolean isSentGetThumbnailMsg;
	// 本地缩略图的路径(GlobalImageLRUCacher的key)
	public String key;

	public FileItem() {
		this(false);
	}

	public FileItem(boolean isTrick) {
		this.isTrick = isTrick;
	}
}
