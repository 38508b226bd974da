/*
 * Holds a paged list of file items together with the counters a caller needs to decide whether to
 * load more. Callers append items with addFileItem, add each page's count through addLoadedFiles,
 * set the expected total with setTotalFiles, and ask isLoadOver whether another page is needed;
 * mLoadingMore lets them mark a request in flight. clear resets the list and counters but leaves
 * the type, batch id and page size unchanged.
 */
package com.cyvolio.fastpass.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MyAppShare {
	private List<FileItem> mFileItems = new ArrayList<FileItem>();
	private String mBatchId;

	private int mLoadedFiles;
	private int mLoadPage = 25;
	private boolean mLoadingMore;
	private int mTotalFiles;
	private int mType = 0;

	public MyAppShare() {
		mFileItems.clear();
		mTotalFiles = 0;
		mLoadingMore = false;
		mLoadedFiles = 0;
	}

	public boolean addFileItem(FileItem fileItem) {
		return mFileItems.add(fileItem);
	}

	public void addLoadedFiles(int loadedFiles) {
		// Accumulates rather than replaces: two pages of 25 give 50.
		this.mLoadedFiles = loadedFiles + mLoadedFiles;
	}

	/**
	 * 清空全部数据
	 */
	public void clear() {
		mFileItems.clear();
		mTotalFiles = 0;
		mLoadingMore = false;
		mLoadedFiles = 0;
	}

	public void doFinish(Activity activity) {
		clear();
		activity.finish();
	}

	public FileItem getFileItem(int index) {
		// Returns null instead of throwing for an index outside the list, such as -1 or an index
		// equal to the size.
		if (index < 0 || index >= getFileItemSize()) {
			return null;
		}
		return mFileItems.get(index);
	}

	public int getFileItemSize() {
		return mFileItems.size();
	}

	/**
	 * The returned list is the field itself, so callers that change it change this holder.
	 */
	public List<FileItem> getFileItems() {
		return mFileItems;
	}

	public int getLoadPage() {
		return mLoadPage;
	}

	public int getLoadedFiles() {
		return mLoadedFiles;
	}

	public int getTotalFiles() {
		return mTotalFiles;
	}

	public int getType() {
		return mType;
	}

	/**
	 * 检查剩余数据是否加载完成
	 */
	public boolean isLoadOver() {
		// With a total of 60, loads of 25 and 25 give 50 and false, and a further page of 10 gives
		// 60 and true; a fresh or cleared instance reports true because both counts are 0.
		return mLoadedFiles >= mTotalFiles;
	}

	public boolean isLoadingMore() {
		return mLoadingMore;
	}

	public void removeFileItem(int index) {
		// Removes by position and throws for an out-of-range index, unlike getFileItem, which
		// returns null.
		mFileItems.remove(index);
	}

	public void removeFileItem(FileItem fileItem) {
		mFileItems.remove(fileItem);
	}

	public void setLoadPage(int loadPage) {
		this.mLoadPage = loadPage;
	}

	public void setLoadedFiles(int loadedFiles) {
		this.mLoadedFiles = loadedFiles;
	}

	public void setLoadingMore(boolean loadingMore) {
		this.mLoadingMore = loadingMore;
	}

	public void setTotalFiles(int totalFiles) {
		this.mTotalFiles = totalFiles;
	}

	public void setType(int shareType) {
		this.mType = shareType;
	}

	public String getmBatchId() {
		return mBatchId;
	}

	public void setmBatchId(String mBatchId) {
		this.mBatchId = mBatchId;
	}

}
