/*
 * Feedback screen that requires a suggestion plus at least one contact, a qq number or an email,
 * and submits them through FeedBackHelper. The submit listener is built in init and attached to
 * the header's right button in fillView, so init must run first. The helper's completion callback
 * posts a message to MyHandler, which dismisses the progress dialog and shows the outcome.
 */
package com.cyvolio.fastpass;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvolio.fastpass.utils.FeedBackHelper;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.view.MainHeadView;

import java.lang.ref.WeakReference;

public class FeedBackActivity extends Activity {
	private EditText mEdtxtSuggestionDisc, mEdtxtQQ, mEdtxtEmail;
	private MainHeadView mMainHeadView;
	private View.OnClickListener mSubmitListener;
	private FeedBackHelper mFeedBackHelper;
	private Handler mHandler;
	/**
	 * Message code sent from the helper callback and handled in MyHandler.
	 */
	private static final int FINISH_POST_DATA = 100;
	/**
	 * Converted to the type string passed to commit; here it is 1.
	 */
	private int mCurType = 1;
	
	/**
	 * Returns true only when the suggestion is non-empty, each filled contact field is well formed
	 * and at least one contact is filled; each failure shows its own toast and returns false.
	 */
	private boolean checkInputvalidity() {
		boolean result = false;
		String msg = mEdtxtSuggestionDisc.getText().toString().trim();// 建议
		String qq = mEdtxtQQ.getText().toString().trim(); //可能为”“
		String email = mEdtxtEmail.getText().toString().trim(); //可能是""
		if (msg == null || msg.length() == 0) { // 没有填写建议
			UtilUI.showToast(this, getString(R.string.feedback_no_advice),
					Toast.LENGTH_SHORT);
		} else {
			boolean hasContact = false;
			if (qq!=null && qq.length() > 0) {// qq正确性
				// matches needs the whole string to fit: 5 digits not starting with 0, or 6 to 11
				// digits. For example 12345 passes, 01234 fails and 012345 passes.
				if (qq.matches("([1-9][0-9]{4})|([0-9]{6,11})")) {
					hasContact = true;
				} else {
					UtilUI.showToast(this,
							getString(R.string.feedback_invalid_qq),
							Toast.LENGTH_SHORT);
					// An invalid qq ends validation before the email is looked at, even if the
					// email is valid.
					return result;
				}
			}
			if (email!=null && email.length() > 0) { // email正确性
				if (email
						.matches("\\w+([-.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")) {
					hasContact = true;
				} else {
					UtilUI.showToast(this,
							getString(R.string.feedback_invalid_email),
							Toast.LENGTH_SHORT);
					return result;
				}
			}
			// Reached with hasContact false when both contact fields were left empty.
			if (!hasContact) {
				UtilUI.showToast(this,
						getString(R.string.feedback_no_contact),
						Toast.LENGTH_SHORT);
			} else {
				result = true;
			}
		}
		return result;
	}
	private void fillView() {
		mEdtxtSuggestionDisc = (EditText) findViewById(R.id.et_desc);
		mEdtxtQQ = (EditText) findViewById(R.id.et_qq);
		mEdtxtEmail = (EditText) findViewById(R.id.et_email);
		mMainHeadView = (MainHeadView)findViewById(R.id.head_view_layout);
		mMainHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
		mMainHeadView.setHeadLeftTVVisibility(View.VISIBLE);
		mMainHeadView.setHeadRightTVBackgroundResource(R.drawable.btn_confirm_selector);
		mMainHeadView.setHeadRightTVVisibility(View.VISIBLE);
		mMainHeadView.setHeadLeftTVOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				UtilUI.hiddenInput(FeedBackActivity.this,mEdtxtSuggestionDisc);
				finish();
			}
		});
		mMainHeadView.setHeadRightTVOnClickListener(mSubmitListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		// init creates mSubmitListener, which fillView attaches to the header; in the other order
		// the confirm button would receive null.
		init();
		fillView();
	}
	
	private void init() {
		mHandler = new MyHandler(this);
		mFeedBackHelper = new FeedBackHelper(getApplicationContext(),
					new FeedBackHelper.OnFeedBackListener() {
						@Override
						public void onCompleted(int result, Object obj) {
							// Hands the result to the handler instead of touching views here, so
							// UI work runs on the thread that created mHandler in init.
							Message msg = mHandler.obtainMessage(FINISH_POST_DATA);
							msg.arg1 = result;
							msg.sendToTarget();
						}
					});
		mSubmitListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UtilUI.hiddenInput(FeedBackActivity.this,mEdtxtSuggestionDisc);
				if (checkInputvalidity()) {
					UtilUI.showProgressDialog(FeedBackActivity.this,
							getResources().getString(R.string.wait),
							getString(R.string.feedback_submitting), true);
				
					// The fields are read and trimmed again, giving the same values that just
					// passed validation.
					String m = mEdtxtSuggestionDisc.getText().toString().trim();
					String em = mEdtxtEmail.getText().toString().trim();
					String qq = mEdtxtQQ.getText().toString().trim();
					String type = Integer.toString(mCurType);
					mFeedBackHelper.commit(m, qq, em, type, null);
				}
			}
		};
	}
	
	/**
	 * Static and holding only a weak reference, so a pending message does not keep a finished
	 * activity alive; messages arriving after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
        final WeakReference<FeedBackActivity> mOutClass;
		public MyHandler(FeedBackActivity obj) {
			super();
			mOutClass = new WeakReference<FeedBackActivity>(obj);
		}
		@Override
		public void handleMessage(Message msg) {
            final FeedBackActivity obj;
			if ((obj = mOutClass.get()) == null) {
				return;
			}
			switch (msg.what) {
				case FINISH_POST_DATA:
					UtilUI.dismissProgressDialog();
					// An arg1 of 0 is treated as success; only the suggestion is cleared, leaving
					// the contact fields for another submission.
					if (msg.arg1 == 0) {
						UtilUI.showToast(obj, R.string.feedback_succ,
								Toast.LENGTH_SHORT);
						obj.mEdtxtSuggestionDisc.setText("");
					} else {
						UtilUI.showToast(obj,
								R.string.feedback_fail,
								Toast.LENGTH_SHORT);
					}
					break;
			}
		}
	}
}
