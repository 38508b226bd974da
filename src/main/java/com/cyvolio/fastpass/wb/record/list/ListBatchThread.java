/*
 * A task that lists one page of batch records of one type and passes the result, together with the
 * caller's user data, to a UI listener. doList maps the list type to a class name and builds
 * offset, max and desc attributes, plus netdisk_num_file for every type except memo. It then calls
 * ListBatchProtocol.list with the current user's ids. cancel does nothing and returns false.
 */
package com.cyvolio.fastpass.wb.record.list;

import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.task.WTask;
import com.cyvolio.fastpass.wb.user.UserInfo;

public class ListBatchThread implements Runnable, WTask {
	private int mOffset;
	private int mMax;
	private String mPeerid;
	public int mListType;
	public WalkBox.WalkboxUIListener mListener;
	public Object mUserData;
	public int mNetdiskNumFile;

	public ListBatchThread(int offset, int max, String peerid, int ListType,int netdiskNumFile,Object data,WalkBox.WalkboxUIListener listener) {
		mOffset =  offset;
		mMax = max;
		mPeerid = peerid;
		mListType = ListType;
		mUserData= data;
		mListener = listener;
		mNetdiskNumFile=netdiskNumFile;
	}

	@Override
	public boolean cancel() {
		return false;
	}

	@Override
	public void run() {
		doList();
	}

	private void doList() {
		StringBuffer commitInfo = new StringBuffer();
		String subclass = "";
		// LIST_ALL and unknown types both send class="". The raw mListType still reaches list,
		// which chooses the timeline endpoint for any value other than LIST_MEMO.
		switch (mListType) {
		case ListBatchProtocol.LIST_MEMO:
			subclass = "memo";
			break;
		case ListBatchProtocol.LIST_NETDISK_ACTION:
			subclass = "netdisk";
			break;
		case ListBatchProtocol.LIST_WEBFAVO:
			subclass = "webfavo";
			break;
		case ListBatchProtocol.LIST_AUDIO:
			subclass = "audio";
			break;
		case ListBatchProtocol.LIST_ALL:
			subclass = "";
			break;

		default:
			break;
		}
		// Example: LIST_NETDISK_ACTION with offset 0, max 20 and netdiskNumFile 3 yields class
		// ="netdisk" netdisk_num_file="3" offset="0" max="20" desc="true". Memo requests leave out
		// netdisk_num_file.
		if(subclass.equals("memo")){
			commitInfo.append("class =" + "\"" + subclass + "\" ");
			commitInfo.append("offset=" + "\"" + mOffset + "\" ");
			commitInfo.append("max=" + "\"" + mMax + "\" ");
			commitInfo.append("desc=" + "\"" + "true" + "\" ");
		}else{
			commitInfo.append("class =" + "\"" + subclass + "\" ");
			commitInfo.append("netdisk_num_file=\""+mNetdiskNumFile+"\" ");
			commitInfo.append("offset=" + "\"" + mOffset + "\" ");
			commitInfo.append("max=" + "\"" + mMax + "\" ");
			commitInfo.append("desc=" + "\"" + "true" + "\" ");
		}

		UserInfo userInfo = WalkBox.getUserInfo();
		ListBatchProtocol list = new ListBatchProtocol();
		// The body uses mWalkboxSessionID, while ListBatchProtocol puts the user's mSessionID in
		// the cookie.
		list.list(userInfo.mUserID, userInfo.mWalkboxSessionID, commitInfo.toString(),
				mPeerid, mListType,new ListBatchProtocol.ListBatchListener() {
					@Override
					public void onCompleted(int errorCode, BatchListInfo batchListInfo) {
						if(mListener != null) {
							errorCode = (errorCode == 200) ? 0 : errorCode;
							// mUserData is handed back unchanged, so the caller can tell which
							// request this result belongs to.
							mListener.onCompleted(errorCode, batchListInfo, mUserData);
						}
					}
				});
	}
}
