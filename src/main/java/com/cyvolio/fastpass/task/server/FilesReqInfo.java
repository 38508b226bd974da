/*
 * Holds the files from a net-disk file-list response, together with the source type, the file
 * count and the total size.
 */
package com.cyvolio.fastpass.task.server;

import java.util.ArrayList;
import java.util.List;

/**
 * 维护获取网盘文件列表应答中的文件列表信息
 */
public class FilesReqInfo {

	/**
	 * CID、名字、Catalog、WPath作为网盘文件的标识
	 */
	public static class FileInfo {
		public int mdbid = -1; // 该文件对应的传输历史纪录条目

		// 以下作为网盘文件的标识
		public String mCid;
		public String mName;
		public String mCatolog;
		public String mWpath;

		public String mUrl;
		public long mFileSize; // 该条目包含的文件的大小
		public long mPassedSize; // 已完成大小
	}
	public int mSourceType;
	/**
	 * mFileNum and mTotalSize are set separately from mFileList; nothing here keeps them in step
	 * with the list.
	 */
	public int mFileNum;
	public long mTotalSize; // 所有文件大小总和

	public List<FileInfo> mFileList = new ArrayList<FileInfo>();
}
