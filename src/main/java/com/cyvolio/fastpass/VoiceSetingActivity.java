package com.cyvolio.fastpass;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.view.MainHeadView;

/**
 * Sound settings: the finish sound and the vibration of the transfer notifications. Both are
 * stored at once; XLNotification reads them each time it posts. Sound is on and vibration off
 * until the user changes them.
 */
public class VoiceSetingActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "VoiceSetingActivity";

	private MainHeadView mMainHeadView;
	private RelativeLayout mFinishedVoiceLy;//完成提示音
	private CheckBox mFinishedVoiceSelector;
	private RelativeLayout mVibrationLy;//震动提示
	private CheckBox mVibrationSelector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_voice);
		fillView();
		initData();
	}

	private void fillView() {
		mMainHeadView = (MainHeadView) findViewById(R.id.head_view_layout);
		mMainHeadView.setCenterTitleText(R.string.setting_voice);
		mMainHeadView.setCenterTitleVisibility(View.VISIBLE);
		mMainHeadView.setHeadLeftTVBackgroundResource(R.drawable.btn_back_selector);
		mMainHeadView.setHeadLeftTVVisibility(View.VISIBLE);
		mMainHeadView.setHeadLeftTVOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mFinishedVoiceLy = (RelativeLayout) findViewById(R.id.finished_voice_ly);
		mFinishedVoiceLy.setOnClickListener(this);
		mFinishedVoiceSelector = (CheckBox) findViewById(R.id.finished_voice_selector);
		mVibrationLy = (RelativeLayout) findViewById(R.id.vibration_notice_ly);
		mVibrationLy.setOnClickListener(this);
		mVibrationSelector = (CheckBox) findViewById(R.id.vibration_notice_selector);
	}

	/**
	 * The boxes are set before their listeners, so showing the stored values writes nothing.
	 */
	private void initData() {
		mFinishedVoiceSelector.setChecked(PreferenceHelper.getBoolean(
				getApplicationContext(), Configs.PREF_SET_VOICE, true));
		mVibrationSelector.setChecked(PreferenceHelper.getBoolean(
				getApplicationContext(), Configs.PREF_SET_VIBR_, false));
		mFinishedVoiceSelector.setOnCheckedChangeListener(this);
		mVibrationSelector.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		// A click on the row toggles its box.
		switch (v.getId()) {
		case R.id.finished_voice_ly:
			mFinishedVoiceSelector.toggle();
			break;
		case R.id.vibration_notice_ly:
			mVibrationSelector.toggle();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.finished_voice_selector:
			PreferenceHelper.setBoolean(getApplicationContext(), Configs.PREF_SET_VOICE, isChecked);
			UtilAndroid.log(TAG, "完成提示音" + isChecked);
			break;
		case R.id.vibration_notice_selector:
			PreferenceHelper.setBoolean(getApplicationContext(), Configs.PREF_SET_VIBR_, isChecked);
			UtilAndroid.log(TAG, "震动提示" + isChecked);
			break;
		}
	}
}
