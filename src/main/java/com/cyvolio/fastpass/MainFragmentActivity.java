package com.cyvolio.fastpass;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.cyvolio.fastpass.fragment.AvatarEditFragment;
import com.cyvolio.fastpass.fragment.BaseFragment;
import com.cyvolio.fastpass.fragment.HomePageFragment;
import com.cyvolio.fastpass.fragment.MainLeftFragment;
import com.cyvolio.fastpass.fragment.SettingFragment;
import com.cyvolio.fastpass.fragment.TransportFragment;
import com.cyvolio.fastpass.fragment.WBPhotosFragment;
import com.cyvolio.fastpass.fragment.WalkBoxFragment;
import com.cyvolio.fastpass.view.MainHeadView;
import com.cyvolio.fastpass.view.MainLayout;

/**
 * Main screen. MainLayout holds the left menu (MainLeftFragment), the transfer panel on the right
 * (TransportFragment, there only while open) and the main pane with the head bar and the page
 * chosen in the left menu. Pages are the menu's rows: 0 device avatar and name, then
 * R.array.main_left_pages in order.
 */
public class MainFragmentActivity extends FragmentActivity implements
		MainLeftFragment.OnLeftItemClickListener,
		HomePageFragment.OnTransportBtnClickListener,
		AvatarEditFragment.OnServerInfoChangedListener, View.OnClickListener {

	/** int extra: the page (left menu row) to open */
	public static final String EXTRA_PAGE = "page";
	public static final int PAGE_AVATAR = 0;
	public static final int PAGE_HOME = 1;
	public static final int PAGE_WALKBOX = 2;
	public static final int PAGE_PHOTOS = 3;
	public static final int PAGE_SETTING = 4;

	private MainLayout mMainLayout = null;
	private View mLeftView = null;
	private View mRightView = null;
	private MainHeadView mHeadView = null;
	private MainLeftFragment mLeftFragment = null;
	private int mMainState = MainLayout.STATE_MAIN_CENTER;
	private int mCurPage = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_view);
		mMainLayout = (MainLayout) findViewById(R.id.main_main_layout);
		mLeftView = findViewById(R.id.main_left_view);
		mRightView = findViewById(R.id.main_right_view);
		mHeadView = (MainHeadView) findViewById(R.id.head_view_layout);

		// The fragments show and hide the left head button; its click is the host's.
		mHeadView.setHeadLeftTVBackgroundResource(R.drawable.panel_selector);
		mHeadView.setHeadLeftTVOnClickListener(this);

		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState != null) {
			// The fragments come back by themselves; the open pane is shown again.
			mLeftFragment = (MainLeftFragment) fm.findFragmentById(R.id.main_left_view);
			mCurPage = savedInstanceState.getInt(EXTRA_PAGE, -1);
			int state = savedInstanceState.getInt("main_state", MainLayout.STATE_MAIN_CENTER);
			if (state == MainLayout.STATE_MAIN_LEFT) {
				mLeftView.setVisibility(View.VISIBLE);
			} else if (state == MainLayout.STATE_MAIN_RIGHT) {
				mRightView.setVisibility(View.VISIBLE);
			}
			setMainState(state);
		}
		if (mLeftFragment == null) {
			mLeftFragment = MainLeftFragment.newInstance();
			fm.beginTransaction().replace(R.id.main_left_view, mLeftFragment).commit();
		}
		mLeftFragment.setClickable(true);

		if (mCurPage < 0) {
			openPageFromIntent(getIntent());
		}
	}

	/**
	 * The notification intents and MainActivity's tiles choose the page; by default the home page
	 * opens.
	 */
	private void openPageFromIntent(Intent intent) {
		if (intent.getBooleanExtra("fromnotification", false)) {
			// photo backup running or finished
			switchPage(PAGE_PHOTOS, null);
		} else if (intent.getBooleanExtra("fromnowifinotification", false)) {
			// uploads stopped for want of Wi-Fi: the netdisk page with its upload list on top
			Bundle args = new Bundle();
			args.putBoolean("jumpToUploadList", true);
			switchPage(PAGE_WALKBOX, args);
		} else {
			onLeftItemClicked(intent.getIntExtra(EXTRA_PAGE, PAGE_HOME), null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The left menu's list exists from here on.
		if (mLeftFragment.getView() != null) {
			mLeftFragment.setLeftSelectedPos(mCurPage);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_PAGE, mCurPage);
		outState.putInt("main_state", mMainState);
	}

	/**
	 * Puts a new fragment for the page into the main pane. args are the fragment's arguments,
	 * or null.
	 */
	private void switchPage(int page, Bundle args) {
		Fragment fragment = null;
		switch (page) {
		case PAGE_AVATAR:
			fragment = AvatarEditFragment.newInstance();
			break;
		case PAGE_WALKBOX:
			fragment = new WalkBoxFragment();
			break;
		case PAGE_PHOTOS:
			fragment = WBPhotosFragment.newInstance();
			break;
		case PAGE_SETTING:
			fragment = new SettingFragment();
			break;
		default:
			page = PAGE_HOME;
			fragment = new HomePageFragment();
			break;
		}
		if (args != null) {
			fragment.setArguments(args);
		}
		mCurPage = page;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_view_fragment, fragment).commit();
		if (mLeftFragment.getView() != null) {
			mLeftFragment.setLeftSelectedPos(page);
		}
	}

	@Override
	public void onLeftItemClicked(int position, Object obj) {
		if (position != mCurPage) {
			switchPage(position, null);
		}
		showMainView();
	}

	@Override
	public void onTransportBtnClicked(boolean toServer, Object sendObj) {
		if (mMainState == MainLayout.STATE_MAIN_RIGHT) {
			showMainView();
		} else {
			showRightView();
		}
	}

	@Override
	public void onServerInfoChanged(Object obj) {
		mLeftFragment.notifyServerAvatarChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.head_view_left_tv) {
			if (mMainState == MainLayout.STATE_MAIN_LEFT) {
				showMainView();
			} else {
				showLeftView();
			}
		}
	}

	/**
	 * Slides the main pane right to show the left menu.
	 */
	private void showLeftView() {
		closeRightView();
		mLeftView.setVisibility(View.VISIBLE);
		setMainState(MainLayout.STATE_MAIN_LEFT);
	}

	/**
	 * Puts a new transfer panel on the right and slides the main pane left to show it.
	 */
	private void showRightView() {
		mLeftView.setVisibility(View.INVISIBLE);
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.main_right_view) == null) {
			fm.beginTransaction().replace(R.id.main_right_view, TransportFragment.newInstance())
					.commit();
			fm.executePendingTransactions();
		}
		mRightView.setVisibility(View.VISIBLE);
		setMainState(MainLayout.STATE_MAIN_RIGHT);
		// MainLayout has just laid the pane out before its new views were measured: once more.
		mRightView.requestLayout();
	}

	/**
	 * Closes either side pane.
	 */
	private void showMainView() {
		closeRightView();
		mLeftView.setVisibility(View.INVISIBLE);
		setMainState(MainLayout.STATE_MAIN_CENTER);
	}

	/**
	 * Removes the transfer panel. Its device list sits in the same fragment manager, so it goes
	 * first, which also stops the device search.
	 */
	private void closeRightView() {
		FragmentManager fm = getSupportFragmentManager();
		TransportFragment fragment = (TransportFragment) fm.findFragmentById(R.id.main_right_view);
		if (fragment != null) {
			fragment.removeDeviceView();
			fm.beginTransaction().remove(fragment).commit();
			fm.executePendingTransactions();
		}
		mRightView.setVisibility(View.INVISIBLE);
	}

	private void setMainState(int state) {
		mMainState = state;
		mMainLayout.setMainState(state);
	}

	/**
	 * The fragment in front gets key events first: the transfer panel or the left menu while
	 * open, otherwise the page. Back that nobody takes closes an open pane.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int id = R.id.main_view_fragment;
		if (mMainState == MainLayout.STATE_MAIN_RIGHT) {
			id = R.id.main_right_view;
		} else if (mMainState == MainLayout.STATE_MAIN_LEFT) {
			id = R.id.main_left_view;
		}
		BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(id);
		if (fragment != null && fragment.dispatchKeyEvent(event)) {
			return true;
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& mMainState != MainLayout.STATE_MAIN_CENTER) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				showMainView();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
