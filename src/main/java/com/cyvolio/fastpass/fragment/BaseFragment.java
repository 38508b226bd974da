/*
 * Base for fragments whose activity has a MainHeadView with id head_view_layout. onAttach keeps
 * the activity and looks up the head view. onViewCreated then resets the head view and lets the
 * subclass configure it through adaptHeadViewToMyView, unless the arguments turn the head view
 * off.
 */
package com.cyvolio.fastpass.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.view.MainHeadView;

public abstract class BaseFragment extends Fragment {
	private static final String TAG = "BaseFragment";
	/*
	 * 
	 * Runtime params
	 */
	// Activity, 叶子碎片容器类
	protected Activity mActivityR = null;
	private Context mAppCtx;
	// 顶部视图
	protected MainHeadView mHeadView = null;

	/**
	 * 获取Context对象
	 */
	protected Context getApplicationContext() {
		if (mAppCtx == null) {
			// Cached on first call; that first call needs the fragment to be attached, or
			// getActivity() returns null.
			mAppCtx = getActivity().getApplication();
		}
		return mAppCtx;
	}

	/**
	 * 调整顶部视图与自身实现类相关的视图
	 */
	public abstract void adaptHeadViewToMyView();

	/**
	 * 通知Fragment有KeyEvent的事件
	 */
	public abstract boolean dispatchKeyEvent(KeyEvent event);

	@Override
	public void onAttach(Activity activity) {
		UtilAndroid.log(TAG, "onAttach");
		super.onAttach(activity);
		mActivityR = activity;
		mHeadView = (MainHeadView) mActivityR
				.findViewById(R.id.head_view_layout);
	}

	@Override
	public void onResume() {
		UtilAndroid.log(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		UtilAndroid.log(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		Bundle b = getArguments();
		// With no arguments the head view is used; with arguments where no_head_view is true, bHV
		// is false and the head view is left alone.
		boolean bHV = b != null ? !b.getBoolean("no_head_view", false) : true;
		if (bHV) {
			// Looked up again here because onAttach may have run before the activity's head view
			// existed.
			if (mHeadView == null)
				mHeadView = (MainHeadView) mActivityR
						.findViewById(R.id.head_view_layout);
			if (mHeadView != null) {
				mHeadView.initializeAllWidget();
				adaptHeadViewToMyView();
			}
		}
	}

}
