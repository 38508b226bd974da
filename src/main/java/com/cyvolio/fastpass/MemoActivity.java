/*
 * Lets the user write a memo and pick one of five background colours for it. The memo is then sent
 * to a WalkBox backend, either as a new memo or as an edit of an existing batch. onCreate runs
 * init before fillView, because fillView needs the submit listener and the starting text that init
 * sets up. The upload result comes back through MyHandler as a FINISH_POST_DATA message. Unsent
 * text is kept as a "memo_draft" preference, and the last colour choice is kept as "memo_bg_idx".
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.view.MainHeadView;
import com.cyvolio.fastpass.wb.WalkBox;

import java.lang.ref.WeakReference;

public class MemoActivity extends Activity implements View.OnTouchListener {

	private static final String TAG = "MemoActivity";

	/**
	 * Text being edited or submitted; on a failed upload the handler stores it as the draft.
	 */
	private String mCurMemo;
	private int mCurBgIdx;
	private EditText mEtMemo;

	private ImageView[] mIvBgs;
	private int[] mIvBgResIds;
	private int[] mIvBgSelResIds;
	private int[] mEtBgColors;
	private RelativeLayout mRlColor;
	/**
	 * Height of one colour row, recomputed on every touch because the layout height is only known
	 * after layout.
	 */
	private float mRlColorItrmHeight;
	private Handler mHandler;

	private static final int FINISH_POST_DATA = 100;
	private MainHeadView mMainHeadView;
	/**
	 * Set by the first activity result and never cleared, so after the login screen returns this
	 * instance stops prompting for login in onResume.
	 */
	private boolean bCallByActivityResult = false;
	private int ACTIVITY_REQUEST_LOGIN = 1;
	private boolean mModify = false;
	/**
	 * Only sent when mModify is true, i.e. when the intent supplied existing memo content.
	 */
	private String mBatchId = "";
	private View.OnClickListener mSubmitListener;

	/**
	 * Highest valid colour index; also the default colour index, white with the line icon.
	 */
	private static final int MEMO_BG_INDEX = 4;
	
	/**
	 * The three arrays are parallel: index i gives row i's normal icon, its selected icon and the
	 * EditText colour, so their order must match the five iv_color views.
	 */
	public MemoActivity(){
		mIvBgs = new ImageView[MEMO_BG_INDEX + 1];
		mIvBgResIds = new int[] {
				R.drawable.memo_green, 
				R.drawable.memo_red,
				R.drawable.memo_yellow,
				R.drawable.memo_blue,
				R.drawable.memo_line
		};
		mIvBgSelResIds = new int[] {
				R.drawable.memo_green_s, 
				R.drawable.memo_red_s,
				R.drawable.memo_yellow_s,
				R.drawable.memo_blue_s,
				R.drawable.memo_line_s
		};
		mEtBgColors = new int[] {
				Color.parseColor("#F0FFE3"),
				Color.parseColor("#FEE6E6"),
				Color.parseColor("#FFFBEB"),
				Color.parseColor("#E6F6FE"),
				Color.parseColor("#FFFFFF")
		};
	}
	
	/**
	 * Holds the activity weakly so a pending upload result does not keep a finished activity
	 * alive; a result that arrives after collection is dropped.
	 */
	private static class MyHandler extends Handler{
		final WeakReference<MemoActivity> mOutClass;
		
		public MyHandler(MemoActivity outClass){
			mOutClass = new WeakReference<MemoActivity>(outClass);
		}
		
		public void handleMessage(Message msg){
			MemoActivity outClass = mOutClass.get();
			if (outClass == null) return;
			
			switch(msg.what){
			case FINISH_POST_DATA:
				UtilUI.dismissProgressDialog();
				// arg1 carries ret_code; 0 means success and clears the draft (a modified memo
				// is not the draft, so it leaves it), anything else keeps the text as the draft.
				if (msg.arg1 == 0) {
					UtilUI.showToast(outClass, R.string.add_memo_succ,
							Toast.LENGTH_SHORT);
					outClass.mEtMemo.setText("");
					if (!outClass.mModify) {
						outClass.saveMemo("");
					}
				} else {
					outClass.saveMemo(outClass.mCurMemo);
					UtilUI.showToast(outClass, R.string.add_memo_fail,
							Toast.LENGTH_SHORT);
				}
				break;
			}
		}
	}
	
	
	/**
	 * An intent extra, whose key comes from a string resource, switches to modify mode and
	 * replaces the saved draft with the content being edited.
	 */
	private void init() {
		mCurBgIdx = PreferenceHelper.getInt(getApplicationContext(), "memo_bg_idx", MEMO_BG_INDEX);
		mCurMemo = PreferenceHelper.getString(this, "memo_draft", "");
		mHandler = new MyHandler(this);
		
		String memoString = getIntent().getStringExtra(getString(R.string.modify_memo_content));
		if(null != memoString){
			mModify = true;
			mCurMemo = memoString;
			mBatchId = getIntent().getStringExtra(getString(R.string.modify_memo_batch));
		}
		
		mSubmitListener = new View.OnClickListener() {
			public void onClick(View v) {
				String memo = mEtMemo.getText().toString();
				// Text made only of whitespace is refused with a toast and never submitted or
				// saved.
				if (memo.trim().length() > 0) {
					commitOrSave(memo);
				} else {
					UtilUI.showToast(MemoActivity.this,
							getString(R.string.memo_no_content),
							Toast.LENGTH_SHORT);
				}
			}
		};
	}


	private void fillView() {
		mMainHeadView = (MainHeadView) findViewById(R.id.head_view_layout);
		mMainHeadView.setCenterTitleText(R.string.add_memo);
		mMainHeadView.setCenterTitleVisibility(View.VISIBLE);
		
		mMainHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
		mMainHeadView.setHeadLeftTVVisibility(View.VISIBLE);
		mMainHeadView.setHeadLeftTVOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitAndHideKeyBoard();
			}
		});
		
		mMainHeadView.setHeadRightTVBackgroundResource(R.drawable.btn_confirm_selector);
		mMainHeadView.setHeadRightTVVisibility(View.VISIBLE);
		mMainHeadView.setHeadRightTVOnClickListener(mSubmitListener);
		
		mEtMemo = (EditText) findViewById(R.id.add_memo_content);
		// Placing the cursor at the end lets the user keep typing after the restored text.
		if (null != mCurMemo) {
			mEtMemo.setText(mCurMemo);
			mEtMemo.setSelection(mCurMemo.length());
		}
		mIvBgs[0] = (ImageView) findViewById(R.id.iv_color1);
		mIvBgs[1] = (ImageView) findViewById(R.id.iv_color2);
		mIvBgs[2] = (ImageView) findViewById(R.id.iv_color3);
		mIvBgs[3] = (ImageView) findViewById(R.id.iv_color4);
		mIvBgs[4] = (ImageView) findViewById(R.id.iv_color5);
		mRlColor = (RelativeLayout) findViewById(R.id.add_memo_color);
		// A single touch listener on the whole colour strip picks the row, rather than click
		// listeners on each icon.
		mRlColor.setOnTouchListener(this);
		setEditBackgroud(mCurBgIdx, true);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_memo);
		init();
		fillView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On every resume a logged-out user is sent to the login screen, until some activity
		// result has come back.
		if (bCallByActivityResult == false && !WalkBox.isLogin()) {
			Intent intLogin = new Intent(MemoActivity.this, LoginActivity.class);
			intLogin.putExtra("loginforresult", true);
			startActivityForResult(intLogin, ACTIVITY_REQUEST_LOGIN);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		bCallByActivityResult = true;
		if (requestCode == ACTIVITY_REQUEST_LOGIN) {
			// For the login request, result code 2 shows the not-logged-in toast; any other code
			// passes silently.
			if (resultCode == 2) {
				UtilUI.showToast(
						getApplicationContext(),
						R.string.not_login,
						Toast.LENGTH_SHORT);
			}
		}
	}
	
	private void exitAndHideKeyBoard() {
		finish();
		UtilUI.hiddenInput(MemoActivity.this, mEtMemo);
	}
	
	private void saveMemo(String memo) {
		PreferenceHelper.setString(this, "memo_draft", memo);
	}
	
	private boolean enableToUpload() {
		return WalkBox.isWifiable()
				|| WalkBox.isMobile();
	}

	/**
	 * Three outcomes: when logged out, or logged in without Wi-Fi or mobile data, the text becomes
	 * the draft and the screen closes, even in modify mode. Otherwise a progress dialog is shown
	 * and the memo is uploaded, and MyHandler later dismisses the dialog.
	 */
	public void commitOrSave(String memo) {
		mCurMemo = memo;
		if (WalkBox.isLogin()) {
			if (!enableToUpload()) {
				saveMemo(mCurMemo);
				Toast.makeText(this, R.string.toast_wb_net_inavailable,
						Toast.LENGTH_SHORT).show();
				exitAndHideKeyBoard();
			} else {
				UtilUI.showProgressDialog(this, getResources().getString(R.string.wait),
						getString(R.string.add_memo_submitting), true);
				if(!mModify){
				WalkBox.getInstance().commitMemo(
						mCurMemo,
						UtilAndroid.getPeerId(getApplicationContext()), new WalkBox.WalkboxUIListener() {
							@Override
							public void onCompleted(int ret_code, Object data,
									Object param) {
								// The callback only posts ret_code as arg1 to the handler, which
								// was created on the main thread, so the UI work runs there.
								mHandler.obtainMessage(FINISH_POST_DATA, ret_code, 0).sendToTarget();
							}
						});
				}else{
					WalkBox.getInstance().ModifyMemo(
							mCurMemo,
							UtilAndroid.getPeerId(getApplicationContext()), mBatchId, new WalkBox.WalkboxUIListener() {
								@Override
								public void onCompleted(int ret_code, Object data,
										Object param) {
									mHandler.obtainMessage(FINISH_POST_DATA, ret_code, 0).sendToTarget();
								}
							});
				}
			}
		} else {
			saveMemo(mCurMemo);
			UtilUI.showToast(this, R.string.add_memo_not_login,
					Toast.LENGTH_SHORT);
			exitAndHideKeyBoard();
		}
	}

	/**
	 * Every icon is reset to unselected first. While the finger is down only the EditText colour
	 * follows it; the selected icon and the saved index change only on release.
	 */
	private void setEditBackgroud(int idx, boolean finger_up) {
		// Clamping covers touches above or below the strip: an index of 5 from the bottom edge
		// becomes 4.
		if (idx < 0) {
			idx = 0;
		} else if (idx > MEMO_BG_INDEX) {
			idx = MEMO_BG_INDEX;
		}

		UtilAndroid.log(TAG, "idx=" + idx + " end=" + finger_up);

		if (idx < MEMO_BG_INDEX + 1) {
			mEtMemo.setBackgroundColor(mEtBgColors[idx]);
		}
		mIvBgs[0].setImageResource(mIvBgResIds[0]);
		mIvBgs[1].setImageResource(mIvBgResIds[1]);
		mIvBgs[2].setImageResource(mIvBgResIds[2]);
		mIvBgs[3].setImageResource(mIvBgResIds[3]);
		mIvBgs[4].setImageResource(mIvBgResIds[4]);

		if (finger_up) {
			mIvBgs[idx].setImageResource(mIvBgSelResIds[idx]);
			PreferenceHelper.setInt(getApplicationContext(),
					"memo_bg_idx", idx);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		UtilAndroid.log(TAG, "v=" + v.getId() + " " + event.toString() );
		mRlColorItrmHeight = mRlColor.getHeight() / (float) (MEMO_BG_INDEX + 1);
		// A strip not yet laid out has zero height; dividing by it would give an infinite or
		// meaningless index, so the touch is only logged.
		if (mRlColorItrmHeight - 0.00001 < 0) {
			UtilAndroid.log(TAG, "error!");
		} else {
			// Map the touch position to one of the colour rows
			int idx = (int) (event.getY() / mRlColorItrmHeight);
			// Action 1 is MotionEvent.ACTION_UP. Example: a 500 px strip gives 100 px rows, so a
			// release at y=250 picks index 2 (yellow) and saves it. A y of -50 gives -0.5, which
			// truncates to 0.
			setEditBackgroud(idx, event.getAction() == 1);
		}
		// Returning true consumes the whole gesture, so later move and up events keep coming to
		// this listener.
		return true;
	}

}
