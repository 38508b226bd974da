/*
 * Transfer tab: it inflates a layout with a bottom popup bar and entries for history and folders,
 * then puts a NewDeviceFragment into transport_content_view. The history and folder entries open
 * their activities with a bottom-up enter animation. Back-key events are passed to whatever
 * fragment is in the content view. removeDeviceView pauses that child and removes it at once.
 * onCreateView must run first, because findView fills the view fields that the show, hide and
 * listener methods use.
 */
package com.cyvolio.fastpass.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.cyvolio.fastpass.HistoryRecordActivity;
import com.cyvolio.fastpass.LocalFileActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.customview.XLPopupView;

public class TransportFragment extends BaseFragment implements View.OnClickListener{
	private View mTransportView = null;
	private View mHistoryView = null;
	private View mFolderView = null;
	private XLPopupView mBottomView = null;
	
	public TransportFragment() {
		super();
	}
	
	public static TransportFragment newInstance() {
		TransportFragment fragment = new TransportFragment();
        Bundle args = new Bundle();
        // Sets the no_head_view argument to true on every instance made through this factory.
        args.putBoolean("no_head_view", true);
        fragment.setArguments(args);
        return fragment;
	}
	
	@Override
	public void onDestroyView() {
		// Clears the bottom bar's animation listener before the view is torn down, so it stops
		// calling back into an outside listener.
		setBottomAnimationListener(null);
		super.onDestroyView();
	}
	
	private void findView() {
		if (mTransportView == null) {
			return;
		}
		mBottomView = (XLPopupView)mTransportView.findViewById(R.id.transport_bottom_layout);
		mHistoryView = mTransportView.findViewById(R.id.transport_history_view);
		mFolderView = mTransportView.findViewById(R.id.transport_folder_view);
	}
	
	public void showBottomView() {
		// Show and hide both check the current state first, so repeated calls do nothing.
		if (mBottomView.isShowing()) {
			return;
		}
		mBottomView.show();
	}
	
	public void hideBottomView() {
		if (!mBottomView.isShowing()) {
			return;
		}
		mBottomView.dismiss();
	}
	
	public void setBottomAnimationListener(Animation.AnimationListener listener) {
		// The guard checks mTransportView rather than mBottomView; both are assigned together in
		// onCreateView.
		if (mTransportView != null) {
			mBottomView.setAnimationListener(listener);
		}
	}
	
	private void initWidget() {
		if (mTransportView == null) {
			return;
		}
		// The bottom bar is shown as soon as the view is built.
		mBottomView.show();
		mHistoryView.setOnClickListener(this);
		mFolderView.setOnClickListener(this);
	}
	
	private void switchToDeviceView() {
		NewDeviceFragment newDeviceFragment = NewDeviceFragment.newInstance();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out any fragment already in the container rather than stacking another on
        // top. The new fragment is tagged "from_main".
        fragmentTransaction.replace(R.id.transport_content_view, newDeviceFragment, "from_main");
        fragmentTransaction.commit();
    }
	
	public void removeDeviceView() {
		// The fragment in the content view is cast to NewDeviceFragment. If the container is
		// empty, nothing happens.
		NewDeviceFragment newDeviceFragment = (NewDeviceFragment)getFragmentManager().findFragmentById(R.id.transport_content_view);
		if (newDeviceFragment == null) {
			return;
		}
		// The child is paused before it is removed.
		newDeviceFragment.performPause();
		FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(newDeviceFragment);
        fragmentTransaction.commit();
        // Runs the removal at once, so a findFragmentById right after this returns null instead of
        // the old child.
        fragmentManager.executePendingTransactions();
    }
	
	public void switchToFolderView() {
		Intent intent = new Intent(getApplicationContext(), LocalFileActivity.class);
		startActivity(intent);
		// Called right after startActivity so the new screen slides up from the bottom and the
		// current one plays no exit animation.
		getActivity().overridePendingTransition(R.anim.activity_bottom_up, 0);
	}
	
	public void switchToHistoryView() {
		Intent intent = new Intent(getActivity(), HistoryRecordActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.activity_bottom_up, 0);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.transport_history_view:
			switchToHistoryView();
			break;
		case R.id.transport_folder_view:
			switchToFolderView();
			break;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mTransportView = inflater.inflate(R.layout.transport_fragment_view, container,false);
		findView();
		initWidget();
		switchToDeviceView();
		return mTransportView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the back key is forwarded. The child fragment decides whether it consumed the
			// key, and false is returned when there is no child or the key is different.
			BaseFragment newDeviceFragment = (BaseFragment)getFragmentManager().findFragmentById(R.id.transport_content_view);
			if (newDeviceFragment != null) {
				return newDeviceFragment.dispatchKeyEvent(event);
			}
		}
		return false;
	}

	@Override
	public void adaptHeadViewToMyView() {
	}
}
