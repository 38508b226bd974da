/*
 * Shows the user's memos in a list. When the view is created it asks WalkBox for a record list,
 * and the listener turns the reply into a Message for UIHandler. The handler runs on the thread
 * that created it in init, adds each returned entry to memoList as a Memo, and tells the adapter
 * to refresh. MemoAdapter reads that same memoList to draw each row's formatted time and content.
 */
package com.cyvolio.fastpass.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.record.list.BatchInfo;
import com.cyvolio.fastpass.wb.record.list.BatchListInfo;
import com.cyvolio.fastpass.wb.record.list.Memo;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MemoFragment extends BaseFragment {
	/**
	 * Message code that sends the record-list reply from the listener to the UIHandler case that
	 * handles it.
	 */
	private static final int ACTION_GET_MEMO_LIST = 1000;
	private UIHandler mHandler = null;
	private Button newMomeBtn;
	private ListView mLv;
	private View mainView;
	/**
	 * Shared by UIHandler, which appends, and MemoAdapter, which reads. Both are reached from the
	 * main thread, so reads and writes do not overlap.
	 */
	private List<Memo> memoList;
	private MemoAdapter memoAdapter;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.main_memo_view, container, false);
		// Must come before getMemoList, because the listener calls mHandler.obtainMessage and the
		// adapter must exist before rows arrive.
		init();
		getMemoList();
		return mainView;
	}

	@Override
	public void adaptHeadViewToMyView() {

	}

	private void getMemoList(){
		// The listener may run off the UI thread, so it only copies the result code (arg1) and
		// payload (arg2) into a Message; arg3 is dropped.
		WalkBox.getInstance().getRecordList(0, 10, null, 1, 1, null, new WalkBox.WalkboxUIListener() {
			
			@Override
			public void onCompleted(int arg1, Object arg2, Object arg3) {
				Message msg = mHandler.obtainMessage();
				msg.what = ACTION_GET_MEMO_LIST;
				msg.arg1 = arg1;
				msg.obj = arg2;
				msg.sendToTarget();
			}
		});
	}
	
	private void init() {
		memoList = new ArrayList<Memo>();
		if (mainView != null) {
			newMomeBtn = (Button) mainView.findViewById(R.layout.main_memo_view);
			mLv = (ListView)mainView.findViewById(R.id.main_memo_list);
			memoAdapter = new MemoAdapter(mainView.getContext());
			mLv.setAdapter(memoAdapter);
			mHandler = new UIHandler(this);
		}
	}	
	

	/**
	 * Static and holding only a weak reference, so a queued reply does not keep the fragment
	 * alive; once the fragment is collected, the message is ignored.
	 */
	private static final class UIHandler extends Handler {

		private WeakReference<MemoFragment> mParentReference = null;

		public UIHandler(MemoFragment parent) {
			mParentReference = new WeakReference<MemoFragment>(parent);
		}

		public void handleMessage(Message msg) {
			MemoFragment parent = mParentReference.get();
			if (parent != null) {
				switch (msg.what) {
				case ACTION_GET_MEMO_LIST:
					// 0 means the record list request succeeded
					if(msg.arg1 == 0){
						BatchListInfo bli = (BatchListInfo)msg.obj;
						if(bli != null){
							// Each BatchInfo is cast to Memo, so any entry of another type throws
							// ClassCastException. Entries are appended and never cleared, so a
							// second reply adds to the rows already shown.
							for(BatchInfo info:bli.batchInfos){
								parent.memoList.add((Memo)info);
							}
							parent.memoAdapter.notifyDataSetChanged();
						}
					}
					break;
				default:
					break;
				}
			}
		}

	}
	
	private class MemoAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private SimpleDateFormat sdf;
		public MemoAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			// One formatter per adapter, used only from getView. It gives a zero-padded 24-hour
			// timestamp in the default time zone.
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}

		@Override
		public int getCount() {
			return memoList.size();
		}

		@Override
		public Object getItem(int position) {
			return memoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so an id changes if earlier items change.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Memo item = memoList.get(position);
			// Reuses a recycled row when the ListView passes one and inflates a new row only when
			// there is none.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.main_memo_item_view, null);
			}
			
			// batchTime is taken as milliseconds since the epoch, which is what Date(long)
			// expects.
			Date date = new Date(item.batchTime);
			String strTime = sdf.format(date);
			
			TextView timeT =(TextView) convertView.findViewById(R.id.main_memo_item_time_textview);
			timeT.setText(strTime);
			
			TextView contentT =(TextView) convertView.findViewById(R.id.main_memo_item_content_textview);
			contentT.setText(item.content);
			return convertView;
		}
		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returns false for every key, so key events fall through to the caller's default
		// handling.
		return false;
	}
}
