package com.cyvolio.fastpass;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.view.MainHeadView;

/**
 * Invite friends: shows the invitation text with the app's website and sends it through the
 * phone's share chooser or as an SMS.
 */
public class InviteFriendActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "InviteFriendActivity";

	private MainHeadView mMainHeadView;
	private TextView mInviteTx;//邀请内容
	private RelativeLayout mShareSms;//短信分享
	private RelativeLayout mShareOther;//分享到其他应用
	private String mInviteText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_invite_friends);
		mInviteText = getString(R.string.share_weibo_content, Configs.FP_WEBSITE);
		fillView();
	}

	private void fillView() {
		mMainHeadView = (MainHeadView) findViewById(R.id.head_view_layout);
		mMainHeadView.setCenterTitleText(R.string.invite_friends);
		mMainHeadView.setCenterTitleVisibility(View.VISIBLE);
		mMainHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
		mMainHeadView.setHeadLeftTVVisibility(View.VISIBLE);
		mMainHeadView.setHeadLeftTVOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mInviteTx = (TextView) findViewById(R.id.setting_invite);
		mInviteTx.setText(mInviteText);
		mShareSms = (RelativeLayout) findViewById(R.id.shared_through_sms_ly);
		mShareSms.setOnClickListener(this);
		mShareOther = (RelativeLayout) findViewById(R.id.setting_share_weibo);
		mShareOther.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shared_through_sms_ly: {
			UtilAndroid.log(TAG, "短信分享");
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", mInviteText);
			startShare(intent);
			break;
		}
		case R.id.setting_share_weibo: {
			UtilAndroid.log(TAG, "分享到其他应用");
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, mInviteText);
			startShare(Intent.createChooser(intent, getString(R.string.invite_friends)));
			break;
		}
		}
	}

	/**
	 * A phone with no app for the intent (no SMS app on a tablet) gets a toast instead.
	 */
	private void startShare(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			UtilUI.showToast(this, R.string.send_failed, Toast.LENGTH_SHORT);
		}
	}
}
