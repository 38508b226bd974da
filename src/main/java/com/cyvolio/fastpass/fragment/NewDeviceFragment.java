/*
 * Builds a device-picker screen with three lists: hosts that HostManager discovers over Wi-Fi or
 * Bluetooth, nearby access points whose SSIDs ApManager.isXlfpApSSID accepts, and the account's
 * other devices fetched through WalkBox. Broadcasts (hotspot state, connectivity, airplane mode),
 * ApManager scan callbacks, HostManager search events and the WalkBox reply are all turned into
 * messages for DeviceHandler. In handleMessage that handler rebuilds the lists, the network status
 * text and the two network buttons on the thread that owns the views. performResume registers the
 * receiver and the UI handler, then starts the AP scan, the device-list fetch and discovery;
 * performPause takes these down again. Each discovery round is capped by a ForceStopTask posted on
 * the same handler. Picking a host either opens SelectFileActivity or passes an intent to the host
 * activity, depending on the fragment's tag.
 */
package com.cyvolio.fastpass.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.ApGuideActivity;
import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.SelectFileActivity;
import com.cyvolio.fastpass.ap.AccessPoint;
import com.cyvolio.fastpass.ap.ApManager;
import com.cyvolio.fastpass.fb.bt.BTManager;
import com.cyvolio.fastpass.fb.host.HostInfo;
import com.cyvolio.fastpass.fb.host.HostManager;
import com.cyvolio.fastpass.fb.host.ServerInfo;
import com.cyvolio.fastpass.utils.Configs;
import com.cyvolio.fastpass.utils.PreferenceHelper;
import com.cyvolio.fastpass.utils.UtilAndroid;
import com.cyvolio.fastpass.utils.UtilUI;
import com.cyvolio.fastpass.wb.WalkBox;
import com.cyvolio.fastpass.wb.transit.listdev.DevInfo;
import com.cyvolio.fastpass.wb.transit.listdev.DevListInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Both the click listener for the footers and buttons and the item-click listener for all three
 * device lists are this fragment, so each callback tells its sources apart by view id.
 */
public class NewDeviceFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * The host activity may implement this; onAttach stores it only if the cast succeeds, and
	 * onItemClick calls it only when the fragment's tag is "from_device".
	 */
	public interface OnDeviceSelectListener {
			
		/**
		 * 目标设备被选中后调用
		 * @param deviceInfo hostinfo的intent
		 * @param listener 附加对象
		 */
		void onDeviceSelected(Intent deviceInfo, Object listener);
	}
	
	/**
	 * One adapter class serves two row types, picked by the mode given to the constructor; only
	 * the list that belongs to that mode is ever stored or read. setData must run before the
	 * adapter is attached, because getCount reads that list without a null check.
	 */
	private static final class DeviceAdapter extends BaseAdapter {
		public static final int MODE_WIFI = 0;
		public static final int MODE_NEARBY = 1;		
		/**
		 * Set once by the constructor; setData, getCount, getItem and getView all branch on it.
		 */
		private int mMode = MODE_WIFI;
		/**
		 * Holds the caller's list by reference, so after the caller changes the list,
		 * notifyDataSetChanged is enough to show the change.
		 */
		private List<HostInfo> mWifi = null;
		/**
		 * Shares the fragment's mNearByData in nearby mode, except after setData(null, null),
		 * which swaps in a fresh empty list.
		 */
		private List<AccessPoint> mNearBy = null;
		private Context mCxt = null;
		
		public DeviceAdapter(
				Context cxt, 
				int mode) {
			mCxt = cxt;
			mMode = mode;
		}
		
		@Override
		public int getCount() {
			// Any mode other than the two known ones reports zero rows.
			return mMode == MODE_WIFI ? mWifi.size() : 
				mMode == MODE_NEARBY ? mNearBy.size() : 0;
		}
		
		@Override
		public Object getItem(int pos) {
	          return mMode == MODE_WIFI ? mWifi.get(pos) : 
	          mMode == MODE_NEARBY ? mNearBy.get(pos) : null;
		}
		
		@Override
		public long getItemId(int pos) {
	          // Rows have no stable ids, so the position doubles as the id.
	          return pos;
		}
		
		@Override
		public View getView(
				int position, 
				View convertView, 
				ViewGroup parent) {
			DeviceItem item = null;
			// View-holder reuse: the row layout is inflated and searched once, and the DeviceItem
			// kept in the view's tag is reused when the ListView recycles the row.
			if (convertView == null) {
				convertView = 
					LayoutInflater.from(mCxt).inflate(R.layout.new_device_item_view, null);
				item = new DeviceItem();
				item.ivFace = (ImageView)convertView.findViewById(R.id.iv_device_face_show);
				item.tvTip = (TextView)convertView.findViewById(R.id.tv_device_tips_show);
				item.tvName = (TextView)convertView.findViewById(R.id.tv_device_nickname_show);
				item.ivArrow = (ImageView)convertView.findViewById(R.id.iv_device_arrow_show);				
				convertView.setTag(item);
			} else {
				item = (DeviceItem)convertView.getTag();
			}
			if (mMode == MODE_WIFI) {
				final HostInfo info = mWifi.get(position);
				if (info != null) {
					// The tip line is hidden for every bound row in both modes.
					item.tvTip.setVisibility(View.GONE);
					String type = "";
					// The "(bt)" prefix marks hosts reachable only over Bluetooth; a host that can
					// use both Wi-Fi and Bluetooth gets no prefix.
					if (!info.canWifiLink() && info.canBTLink()) {
						type = "(bt)";
					}
					item.tvName.setText(type + info.getDeviceName());
					// Avatar choice: a readable file is decoded and shown; with no file, or when
					// decodeFile returns null on a bad image, the default head picture is used.
					File srcFile = info.avatarFile();
					if (srcFile != null) {
						// The decode runs on the calling thread each time a row is bound, with no
						// cache.
						Bitmap imgSource = BitmapFactory.decodeFile(srcFile.getPath());
						if (imgSource != null) {
							item.ivFace.setImageBitmap(imgSource);
						} else {
							item.ivFace.setImageResource(R.drawable.transport_default_head);
						}
					} else {
						item.ivFace.setImageResource(R.drawable.transport_default_head);
					}
				}
			} else if (mMode == MODE_NEARBY) {
				// Access-point rows show only the SSID next to the fixed AP icon.
				final AccessPoint ap = mNearBy.get(position);
				if (ap != null) {
					item.tvTip.setVisibility(View.GONE);
					item.tvName.setText(ap.getSSID());
					item.ivFace.setImageResource(R.drawable.device_ap);
				}
			}
			return convertView;
		}
		
		/**
		 * The list for the other mode is ignored. A null list becomes an empty ArrayList so
		 * getCount and getItem still work; for example, a nearby adapter given setData(null, null)
		 * shows zero rows.
		 */
		public void setData(
				List<HostInfo> wifi, 
				List<AccessPoint> nearBy) {
			if (mMode == MODE_WIFI) {
				if (wifi == null) {
					mWifi = new ArrayList<HostInfo>();
				} else {
					mWifi = wifi;
				}				
			} else if (mMode == MODE_NEARBY) {
				if (nearBy == null) {
					mNearBy = new ArrayList<AccessPoint>();
				} else {
					mNearBy = nearBy;
				}				
			}
		}
	}
	
	/**
	 * View holder stored in each row's tag by both adapters; it saves findViewById calls when a
	 * row is rebound.
	 */
	private static final class DeviceItem {
		public ImageView ivFace = null;
		public TextView tvTip = null;
		public TextView tvName = null;
		public ImageView ivArrow = null;
	}
		
	/**
	 * Static, holding the fragment only through a WeakReference, so messages still queued do not
	 * keep the fragment reachable. It is the single place where asynchronous events change this
	 * screen, and it also runs the ForceStopTask and the connect timeout.
	 */
	private static final class DeviceHandler extends Handler {
		
		private WeakReference<NewDeviceFragment> mParentCls = null;
		
		public DeviceHandler(NewDeviceFragment parent) {
			mParentCls = new WeakReference<NewDeviceFragment>(parent);
		}
		
		@Override
		public void handleMessage(Message msg) {
			NewDeviceFragment parent = mParentCls.get();
			// Messages are dropped if the fragment is gone, if it is not added, or outside the
			// window between performResume registering the receiver and performPause unregistering
			// it.
			if (parent == null || 
			    !parent.isRegisterReceiver ||
			    !parent.isAdded()) {
				return;
			}
			
			switch (msg.what) {
			// Broadcast-driven network change when no AP connection attempt is pending.
			case MSG_NETWORK_CHANGE:
				// With Wi-Fi off and no hotspot, there is nothing to scan or show: the nearby list
				// is emptied, the status reads "no network" and only the change-network button is
				// offered.
				if (!UtilAndroid.isWifiEnabled(parent.mActivityR)) {
					if (parent.mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
						parent.mNearByData.clear();
						parent.mNearByAdapter.setData(null, parent.mNearByData);
						UtilUI.setListViewHeightBasedOnChildren(parent.mNearByList);
						parent.mNearByAdapter.notifyDataSetChanged();				
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
						parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
						parent.mBtnChangeNet.setVisibility(View.VISIBLE);
						// This break sits inside the nested if but still leaves the whole switch,
						// so the refresh below is skipped.
						break;
					}
				} 
				// The nearby list is rebuilt in place from ApManager's current list of accepted
				// access points, and the adapter is pointed at it again.
				final List<AccessPoint> apList = parent.mAPManager.getXlfpApList();
				parent.mNearByData.clear();
				parent.mNearByData.addAll(apList);
				parent.mNearByAdapter.setData(null, parent.mNearByData);
				UtilUI.setListViewHeightBasedOnChildren(parent.mNearByList);
				parent.mNearByAdapter.notifyDataSetChanged();
				// Not hosting: the status shows the connected SSID without quotes. The disconnect
				// button appears only when that SSID passes isXlfpApSSID; otherwise the
				// change-network button is shown.
				if (parent.mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
					if (parent.mAPManager.getConnectionInfo() != null &&
						parent.mAPManager.getConnectionInfo().getSSID() != null &&
						!parent.mAPManager.getConnectionInfo().getSSID().isEmpty()) {
						parent.mWifiTV.setText(parent.getString(
								R.string.device_cur_network, 
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID())));
						if (ApManager.isXlfpApSSID(
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID()))) {
							parent.mBtnDisconnect.setVisibility(View.VISIBLE);
							parent.mBtnChangeNet.setVisibility(View.INVISIBLE);
						} else {
							parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
							parent.mBtnChangeNet.setVisibility(View.VISIBLE);
						}
					} else {
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
						parent.mBtnDisconnect.setVisibility(View.INVISIBLE);							
						parent.mBtnChangeNet.setVisibility(View.VISIBLE);
					}
				} else {
					// Hosting: index 0 is the hotspot SSID and index 1 its key or null. For
					// example, {"Hall", "12345678"} shows the device_pwd text followed by
					// 12345678, while a null key shows device_no_pwd instead.
					String[] ssidAndPwd = parent.mAPManager.getAPSsidAndKey();
					if (ssidAndPwd != null) {
						String pwd = (ssidAndPwd[1] != null) ? 
								parent.getString(R.string.device_pwd) + ssidAndPwd[1] : 
									parent.getString(R.string.device_no_pwd);
						parent.mWifiTV.setText(parent.getString(
								R.string.device_ap_network, 
								ssidAndPwd[0], 
								pwd));
					} else {
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
					}
					parent.mBtnDisconnect.setVisibility(View.INVISIBLE);						
					parent.mBtnChangeNet.setVisibility(View.INVISIBLE);
				}
				// A new discovery round starts only when ApManager reports connection info.
				if (parent.mAPManager.getConnectionInfo() != null) {
					parent.startDiscover(DISCOVER_UI_TIMEOUT, false);
				}
				break;
			// host search messages posted by HostManager
			case 1000:
			case 1002:
			case 1003:
			case 1004:
			case 1005:
			case 1007:
				// Same three-way status as above, except that the non-hosting branches here set
				// only the disconnect button and leave mBtnChangeNet as it was.
				if (!UtilAndroid.isWifiEnabled(parent.mActivityR) &&
					parent.mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
					parent.mNearByData.clear();
					parent.mNearByAdapter.setData(null, parent.mNearByData);
					UtilUI.setListViewHeightBasedOnChildren(parent.mNearByList);
					parent.mNearByAdapter.notifyDataSetChanged();				
					parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
					parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
					parent.mBtnChangeNet.setVisibility(View.VISIBLE);
				} else if (parent.mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
					if (parent.mAPManager.getConnectionInfo() != null &&
						parent.mAPManager.getConnectionInfo().getSSID() != null &&
						!parent.mAPManager.getConnectionInfo().getSSID().isEmpty()) {
						parent.mWifiTV.setText(parent.getString(
								R.string.device_cur_network, 
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID())));
						if (ApManager.isXlfpApSSID(
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID()))) {
							parent.mBtnDisconnect.setVisibility(View.VISIBLE);
						} else {
							parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
						}
					} else {
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
						parent.mBtnDisconnect.setVisibility(View.INVISIBLE);							
					}
				} else {
					String[] ssidAndPwd = parent.mAPManager.getAPSsidAndKey();
					if (ssidAndPwd != null) {
						String pwd = (ssidAndPwd[1] != null) ? 
								parent.getString(R.string.device_pwd) + ssidAndPwd[1] : 
									parent.getString(R.string.device_no_pwd);
						parent.mWifiTV.setText(parent.getString(
								R.string.device_ap_network, 
								ssidAndPwd[0], 
								pwd));
					} else {
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
					}
					parent.mBtnDisconnect.setVisibility(View.INVISIBLE);						
				}
				// The host list is re-fetched from HostManager on every event and given to the
				// adapter by reference; onItemClick indexes the same list.
				parent.mWifiData = HostManager.getInstance().getHostList();
				parent.mWifiAdapter.setData(parent.mWifiData, null);
				UtilUI.setListViewHeightBasedOnChildren(parent.mWifiList);
				parent.mWifiAdapter.notifyDataSetChanged();
				// For these codes the footer text is updated straight away, even while discovery
				// is still running.
				parent.checkResult();
				break;
			// Each of these three codes only sets one completion flag (1001 the scan, 1006 SSDP,
			// 1008 Bluetooth); isAllFinished changes only in startDiscover and stopAllDiscover.
			case 1001:
				parent.isScanFinished = true;
				break;
			case 1006:
				parent.isSsdpFinished = true;
				break;
			case 1008:
				parent.isBtFinished = true;
				break;
			// Refreshes the status and host list like the codes above, but rewrites the footer
			// only once the whole round has ended.
			case 1010:
				if (!UtilAndroid.isWifiEnabled(parent.mActivityR) &&
					parent.mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
					parent.mNearByData.clear();
					parent.mNearByAdapter.setData(null, parent.mNearByData);
					UtilUI.setListViewHeightBasedOnChildren(parent.mNearByList);
					parent.mNearByAdapter.notifyDataSetChanged();				
					parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
					parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
					parent.mBtnChangeNet.setVisibility(View.VISIBLE);
				} else if (parent.mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
					if (parent.mAPManager.getConnectionInfo() != null &&
						parent.mAPManager.getConnectionInfo().getSSID() != null &&
						!parent.mAPManager.getConnectionInfo().getSSID().isEmpty()) {
						parent.mWifiTV.setText(parent.getString(
								R.string.device_cur_network, 
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID())));
						if (ApManager.isXlfpApSSID(
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID()))) {
							parent.mBtnDisconnect.setVisibility(View.VISIBLE);
							parent.mBtnChangeNet.setVisibility(View.INVISIBLE);
						} else {
							parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
							parent.mBtnChangeNet.setVisibility(View.VISIBLE);
						}
					} else {
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
						parent.mBtnDisconnect.setVisibility(View.INVISIBLE);							
						parent.mBtnChangeNet.setVisibility(View.VISIBLE);
					}
				} else {
					String[] ssidAndPwd = parent.mAPManager.getAPSsidAndKey();
					if (ssidAndPwd != null) {
						String pwd = (ssidAndPwd[1] != null) ? 
								parent.getString(R.string.device_pwd) + ssidAndPwd[1] : 
									parent.getString(R.string.device_no_pwd);
						parent.mWifiTV.setText(parent.getString(
								R.string.device_ap_network, 
								ssidAndPwd[0], 
								pwd));
					} else {
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
					}
					parent.mBtnDisconnect.setVisibility(View.INVISIBLE);							
					parent.mBtnChangeNet.setVisibility(View.INVISIBLE);
				}
				parent.mWifiData = HostManager.getInstance().getHostList();
				parent.mWifiAdapter.setData(parent.mWifiData, null);
				UtilUI.setListViewHeightBasedOnChildren(parent.mWifiList);
				parent.mWifiAdapter.notifyDataSetChanged();
				if (parent.isAllFinished) {
					parent.checkResult();
				}
				break;
			// The hotspot went off or failed: the progress dialog opened by buildAp or
			// startApSearch is closed and the footer goes back to the build-AP state.
			case MSG_AP_DISABLE:
				UtilUI.dismissProgressDialog();				
				parent.changeNearByFooterView(MODE_AP_DISABLE, 0);
				parent.mWifiData = HostManager.getInstance().getHostList();
				parent.mWifiAdapter.setData(parent.mWifiData, null);
				UtilUI.setListViewHeightBasedOnChildren(parent.mWifiList);
				parent.mWifiAdapter.notifyDataSetChanged();	
				if (!UtilAndroid.isWifiEnabled(parent.mActivityR) &&
					parent.mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
					parent.mNearByData.clear();
					parent.mNearByAdapter.setData(null, parent.mNearByData);
					UtilUI.setListViewHeightBasedOnChildren(parent.mNearByList);
					parent.mNearByAdapter.notifyDataSetChanged();						
					parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
					parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
					parent.mBtnChangeNet.setVisibility(View.VISIBLE);
				} else {
					// With the hotspot off but Wi-Fi on, nearby access points can be listed again.
					final List<AccessPoint> list = parent.mAPManager.getXlfpApList();
					parent.mNearByData.clear();
					parent.mNearByData.addAll(list);
					parent.mNearByAdapter.setData(null, parent.mNearByData);
					UtilUI.setListViewHeightBasedOnChildren(parent.mNearByList);
					parent.mNearByAdapter.notifyDataSetChanged();
					if (parent.mAPManager.getConnectionInfo() != null &&
						parent.mAPManager.getConnectionInfo().getSSID() != null &&
						!parent.mAPManager.getConnectionInfo().getSSID().isEmpty()) {
						parent.mWifiTV.setText(parent.getString(
								R.string.device_cur_network, 
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID())));
						if (ApManager.isXlfpApSSID(
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID()))) {
							parent.mBtnDisconnect.setVisibility(View.VISIBLE);
							parent.mBtnChangeNet.setVisibility(View.INVISIBLE);
						} else {
							parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
							parent.mBtnChangeNet.setVisibility(View.VISIBLE);
						}
					} else {
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
						parent.mBtnDisconnect.setVisibility(View.INVISIBLE);							
						parent.mBtnChangeNet.setVisibility(View.VISIBLE);
					}
				}
				// The footer keeps its "discovering" text while a round is still running.
				if (parent.isAllFinished) {
					parent.checkResult();
				}
				break;
			// The hotspot came up: the nearby list is cleared, the status shows the hotspot's SSID
			// and key, and discovery starts so devices joining the hotspot can be found.
			case MSG_AP_ENABLE:
				UtilUI.dismissProgressDialog();				
				parent.mNearByData.clear();
				// Passing null installs a new empty list in the adapter, so it stops sharing
				// mNearByData until a later setData passes mNearByData again.
				parent.mNearByAdapter.setData(null, null);
				UtilUI.setListViewHeightBasedOnChildren(parent.mNearByList);
				parent.mNearByAdapter.notifyDataSetChanged();
				parent.changeNearByFooterView(MODE_AP_OPEN, 0);
				String[] ssidAndPwd = parent.mAPManager.getAPSsidAndKey();
				if (ssidAndPwd != null) {
					String pwd = (ssidAndPwd[1] != null) ? 
							parent.getString(R.string.device_pwd) + ssidAndPwd[1] : 
								parent.getString(R.string.device_no_pwd);
					parent.mWifiTV.setText(parent.getString(
							R.string.device_ap_network, 
							ssidAndPwd[0], 
							pwd));	
				} else {
					parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
				}				
				parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
				parent.mBtnChangeNet.setVisibility(View.INVISIBLE);				
				// Both network buttons are hidden while hosting, and discovery starts at once.
				parent.startDiscover(DISCOVER_UI_TIMEOUT, false);
				break;
			// The pending connection reached its target. The queued timeout is removed and mConnAp
			// cleared, so later connectivity broadcasts go to MSG_NETWORK_CHANGE again and a late
			// timeout does nothing.
			case MSG_CONNECT_AP_EN:
				removeMessages(MSG_CONNECT_AP_TIMEOUT);
				parent.mConnAp = null;
				UtilUI.dismissProgressDialog();
				parent.changeNearByFooterView(MODE_AP_DISABLE, 0);
				parent.startDiscover(DISCOVER_UI_TIMEOUT, false);				
				parent.mBtnDisconnect.setVisibility(View.VISIBLE);
				parent.mBtnChangeNet.setVisibility(View.INVISIBLE);
				break;
			case MSG_CONNECT_AP_DIS:
				// The attempt stays pending: a later broadcast can still bring its success, and
				// otherwise the timeout ends it.
				UtilUI.dismissProgressDialog();
				// Same no-network handling as MSG_NETWORK_CHANGE, but the nearby list is not
				// re-read when a network exists.
				if (!UtilAndroid.isWifiEnabled(parent.mActivityR)) {
					if (parent.mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
						parent.mNearByData.clear();
						parent.mNearByAdapter.setData(null, parent.mNearByData);
						UtilUI.setListViewHeightBasedOnChildren(parent.mNearByList);
						parent.mNearByAdapter.notifyDataSetChanged();				
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
						parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
						parent.mBtnChangeNet.setVisibility(View.VISIBLE);
						break;
					}
				} 
				if (parent.mAPManager.getState() != ApManager.AP_STATE_ENABLED) {				
					if (parent.mAPManager.getConnectionInfo() != null &&
						parent.mAPManager.getConnectionInfo().getSSID() != null &&
						!parent.mAPManager.getConnectionInfo().getSSID().isEmpty()) {
						parent.mWifiTV.setText(parent.getString(
								R.string.device_cur_network, 
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID())));
						if (ApManager.isXlfpApSSID(
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID()))) {
							parent.mBtnDisconnect.setVisibility(View.VISIBLE);
							parent.mBtnChangeNet.setVisibility(View.INVISIBLE);
						} else {
							parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
							parent.mBtnChangeNet.setVisibility(View.VISIBLE);
						}
					} else {
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
						parent.mBtnDisconnect.setVisibility(View.INVISIBLE);							
						parent.mBtnChangeNet.setVisibility(View.VISIBLE);
					}
				} else {
					// Reuses the ssidAndPwd variable declared under MSG_AP_ENABLE: every case of a
					// switch shares one block scope, and the variable is assigned here before it
					// is read.
					ssidAndPwd = parent.mAPManager.getAPSsidAndKey();
					if (ssidAndPwd != null) {
						String pwd = (ssidAndPwd[1] != null) ? 
								parent.getString(R.string.device_pwd) + ssidAndPwd[1] : 
									parent.getString(R.string.device_no_pwd);
						parent.mWifiTV.setText(parent.getString(
								R.string.device_ap_network, 
								ssidAndPwd[0], 
								pwd));				
					} else {
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
					}
					parent.mBtnDisconnect.setVisibility(View.INVISIBLE);							
					parent.mBtnChangeNet.setVisibility(View.INVISIBLE);
				}
				break;
			// Posted by mGetWbTranListListener after mWbTranData is refilled, so the list is shown
			// from the handler rather than from the WalkBox callback.
			case MSG_GET_WBTRANLIST:
				parent.checkResultForGetWbTranList();
				break;
			// Acts only while an attempt is still pending; MSG_CONNECT_AP_EN clears mConnAp and
			// removes this message, so a success leaves nothing for the timeout to do.
			case MSG_CONNECT_AP_TIMEOUT:
				UtilUI.dismissProgressDialog();
				if (parent.mConnAp != null) {
					if (parent.mAPManager.getConnectionInfo() != null &&
						parent.mAPManager.getConnectionInfo().getSSID() != null &&
						!parent.mAPManager.getConnectionInfo().getSSID().isEmpty()) {
						parent.mWifiTV.setText(parent.getString(
								R.string.device_cur_network, 
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID())));
					} else {
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
					}
					// The failure toast names the target AP's SSID, so mConnAp is read here before
					// it is cleared just below.
					UtilUI.showToast(
							parent.mActivityR, 
							parent.getString(
									R.string.device_connect_ap_fail, 
									parent.mConnAp.getSSID()), 
							Toast.LENGTH_SHORT);
					parent.mConnAp = null;
					parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
					parent.mBtnChangeNet.setVisibility(View.VISIBLE);
				}
				break;
			// Sent through mOnApListener whenever ApManager reports a connection-state change.
			case MSG_AP_CONNECTION_CHANGE:
				if (!UtilAndroid.isWifiEnabled(parent.mActivityR)) {
					if (parent.mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
						parent.mNearByData.clear();
						parent.mNearByAdapter.setData(null, parent.mNearByData);
						UtilUI.setListViewHeightBasedOnChildren(parent.mNearByList);
						parent.mNearByAdapter.notifyDataSetChanged();				
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
						parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
						parent.mBtnChangeNet.setVisibility(View.VISIBLE);
						break;
					}
				} 
				// The nearby list is always rebuilt here unless the no-network early exit was
				// taken.
				final List<AccessPoint> list2 = parent.mAPManager.getXlfpApList();
				parent.mNearByData.clear();
				parent.mNearByData.addAll(list2);
				parent.mNearByAdapter.setData(null, parent.mNearByData);
				UtilUI.setListViewHeightBasedOnChildren(parent.mNearByList);
				parent.mNearByAdapter.notifyDataSetChanged();
				// The status line and buttons are left alone while a connection attempt is
				// pending, so the outcome is set only by the connect messages or the timeout.
				if (parent.mAPManager.getState() != ApManager.AP_STATE_ENABLED &&
					parent.mConnAp == null) {
					if (parent.mAPManager.getConnectionInfo() != null &&
						parent.mAPManager.getConnectionInfo().getSSID() != null &&
						!parent.mAPManager.getConnectionInfo().getSSID().isEmpty()) {
						parent.mWifiTV.setText(parent.getString(
								R.string.device_cur_network, 
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID())));
						if (ApManager.isXlfpApSSID(
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID()))) {
							parent.mBtnDisconnect.setVisibility(View.VISIBLE);
							parent.mBtnChangeNet.setVisibility(View.INVISIBLE);
						} else {
							parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
							parent.mBtnChangeNet.setVisibility(View.VISIBLE);
						}
					} else {
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
						parent.mBtnDisconnect.setVisibility(View.INVISIBLE);							
						parent.mBtnChangeNet.setVisibility(View.VISIBLE);
					}
				}
				break;
			// Posted at the end of performResume, so the nearby list is rebuilt once more after
			// the resume work has run.
			case MSG_REFRESH_NEARBY_LIST:
				if (!UtilAndroid.isWifiEnabled(parent.mActivityR)) {
					if (parent.mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
						parent.mNearByData.clear();
						parent.mNearByAdapter.setData(null, parent.mNearByData);
						UtilUI.setListViewHeightBasedOnChildren(parent.mNearByList);
						parent.mNearByAdapter.notifyDataSetChanged();				
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
						parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
						parent.mBtnChangeNet.setVisibility(View.VISIBLE);
						break;
					}
				} 
				final List<AccessPoint> list3 = parent.mAPManager.getXlfpApList();
				parent.mNearByData.clear();
				parent.mNearByData.addAll(list3);
				parent.mNearByAdapter.setData(null, parent.mNearByData);
				UtilUI.setListViewHeightBasedOnChildren(parent.mNearByList);
				parent.mNearByAdapter.notifyDataSetChanged();
				if (parent.mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
					if (parent.mAPManager.getConnectionInfo() != null &&
						parent.mAPManager.getConnectionInfo().getSSID() != null &&
						!parent.mAPManager.getConnectionInfo().getSSID().isEmpty()) {
						parent.mWifiTV.setText(parent.getString(
								R.string.device_cur_network, 
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID())));
						if (ApManager.isXlfpApSSID(
								AccessPoint.removeDoubleQuotes(parent.mAPManager.getConnectionInfo().getSSID()))) {
							parent.mBtnDisconnect.setVisibility(View.VISIBLE);
							parent.mBtnChangeNet.setVisibility(View.INVISIBLE);
						} else {
							parent.mBtnDisconnect.setVisibility(View.INVISIBLE);							
							parent.mBtnChangeNet.setVisibility(View.VISIBLE);
						}
					} else {
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
						parent.mBtnDisconnect.setVisibility(View.INVISIBLE);							
						parent.mBtnChangeNet.setVisibility(View.VISIBLE);
					}
				} else {
					ssidAndPwd = parent.mAPManager.getAPSsidAndKey();
					if (ssidAndPwd != null) {
						String pwd = (ssidAndPwd[1] != null) ? 
								parent.getString(R.string.device_pwd) + ssidAndPwd[1] : 
									parent.getString(R.string.device_no_pwd);
						parent.mWifiTV.setText(parent.getString(
								R.string.device_ap_network, 
								ssidAndPwd[0], 
								pwd));
					} else {
						parent.mWifiTV.setText(parent.getString(R.string.device_no_network));
					}
					// Hosting hides both network buttons here; performResume's hosting branch
					// instead shows the change-network button.
					parent.mBtnDisconnect.setVisibility(View.INVISIBLE);
					parent.mBtnChangeNet.setVisibility(View.INVISIBLE);
				}
				break;
			default:
				break;
			}
		}	
	}
	
	/**
	 * Runs DISCOVER_UI_TIMEOUT seconds after the latest startDiscover call. It ends every search
	 * still open and writes the result footer, even if no completion message arrived.
	 */
	private static final class ForceStopTask implements Runnable {
		
		private WeakReference<NewDeviceFragment> mParentCls = null;
		
		public ForceStopTask(NewDeviceFragment parent) {
			mParentCls = new WeakReference<NewDeviceFragment>(parent);
		}
		
		@Override
		public void run() {
			// A collected fragment makes the task do nothing.
			NewDeviceFragment parent = mParentCls.get();
			if (parent != null) {
				parent.stopAllDiscover();
				parent.checkResult();
			}
		}
	}
	
	private static final String TAG = "NewDeviceFragment";
	
	/**
	 * In seconds; startDiscover multiplies it by 1000 for the postDelayed delay, so the force stop
	 * fires after 5000 ms.
	 */
	private static final int DISCOVER_UI_TIMEOUT = 5;
	
	private static final int DISCOVER_SSDP_TIMEOUT = 5;
	
	/**
	 * In seconds: the connect timeout message is posted 30 * 1000 = 30000 ms after an AP row is
	 * tapped.
	 */
	private static final int CONNECT_AP_TIMEOUT = 30;
	
	/**
	 * Handler codes 100 to 109 for this fragment's own messages, kept apart from the 1000-range
	 * codes the same handler gets from HostManager.
	 */
	private static final int MSG_AP_ENABLE = 100;
	
	private static final int MSG_AP_DISABLE = 101;
	
	private static final int MSG_CONNECT_AP_EN = 102;
	
	private static final int MSG_CONNECT_AP_DIS = 103;
	
	private static final int MSG_GET_WBTRANLIST = 104;
	
	private static final int MSG_CONNECT_AP_TIMEOUT = 105;
	
	private static final int MSG_NETWORK_CHANGE = 106;
	
	private static final int MSG_STOP_AP_SCAN = 107;
	
	private static final int MSG_AP_CONNECTION_CHANGE = 108;
	
	private static final int MSG_REFRESH_NEARBY_LIST = 109;
	
	/**
	 * Footer states passed only to changeNearByFooterView; they pick the icon, the text and
	 * whether the footer accepts taps.
	 */
	private static final int MODE_AP_INIT = 200;
	
	private static final int MODE_AP_START = 201;
	
	private static final int MODE_AP_SEARCH = 202;
	
	private static final int MODE_AP_ENABLE = 203;
	
	private static final int MODE_AP_DISABLE = 204;
	
	private static final int MODE_AP_CLOSE = 205;
	
	private static final int MODE_AP_OPEN = 206;
	
	/**
	 * Static, so it lasts for the process rather than one fragment instance. When true,
	 * performResume hides the wizard and starts discovery at once; when false, the wizard stays
	 * visible.
	 */
	private static boolean bWizardTips = true;
	
	/**
	 * Makes onCreateView read the "key_send_wizard" preference only on the first view creation in
	 * the process.
	 */
	private static boolean bGetFlag = false;
	
	private static final int AVATAR_REQUEST_CODE = 0;
	
	/**
	 * Request code for ApGuideActivity; onActivityResult takes no action for it.
	 */
	private static final int AP_GUIDE_REQUEST_CODE = 0x01;
	
	/**
	 * This flag and the next three are true when idle. startDiscover clears them for the searches
	 * it starts; the completion codes or stopAllDiscover set them again.
	 */
	private boolean isBtFinished = true;
	
	private boolean isScanFinished = true;
	
	private boolean isSsdpFinished = true;
	
	/**
	 * False from startDiscover until stopAllDiscover. It gates taps on the Wi-Fi footer, the
	 * footer update for codes 1010 and MSG_AP_DISABLE, and the stop in performPause.
	 */
	private boolean isAllFinished = true;
	
	/**
	 * Keeps registerReceiver and unregisterReceiver paired; DeviceHandler also ignores messages
	 * while it is false.
	 */
	private boolean isRegisterReceiver = false;
	
	/**
	 * Keeps startScaner and stopScaner paired, so a resume that follows a resume does not start a
	 * second scan.
	 */
	private boolean isApScanFinished = true;
	private DeviceHandler mSendHandler = null;
	
	private View mDeviceView = null;
	
	private ScrollView mDeviceScrollView = null;
	
	private ListView mWifiList = null;
	
	private TextView mWifiTV = null;
	
	private Button mBtnDisconnect = null;
	
	private Button mBtnChangeNet = null;
	
	private ListView mNearByList = null;
	
	private View mWifiFooterView = null;
	
	private ProgressBar mWifiFooterPb = null;
	
	private TextView mWifiFooterTV = null;
	
	private View mNearByFooterView = null;
	
	private ImageView mBtnNearby = null;
	
	private ImageView mBtnApHelp = null;
	
	private TextView mTVNearbyAbove = null;
	
	private View mMyDeviceView = null;
	
	private ListView mMyDeviceList = null;
	
	/**
	 * Whatever HostManager.getHostList last returned. It is replaced, not filled in place, and
	 * must be the same list the Wi-Fi adapter shows, because item clicks index it.
	 */
	private List<HostInfo> mWifiData = null;
	
	private DeviceAdapter mWifiAdapter = null;
	
	/**
	 * Created once in initMember and then only cleared and refilled in place, so the nearby
	 * adapter can share it.
	 */
	private List<AccessPoint> mNearByData = null;
	
	private DeviceAdapter mNearByAdapter = null;	
			
	private OnDeviceSelectListener mOnDeviceSelectedListener = null;
	
	/**
	 * Filled by mGetWbTranListListener with one HostInfo per remote device, excluding this device,
	 * and also handed to HostManager.setWbTranList.
	 */
	private ArrayList<HostInfo> mWbTranData = null;
	
	private DeviceAdapter mWbTranAdapter = null;
	
	/**
	 * Created lazily by startDiscover and dropped by removePost, so a pause cancels any force stop
	 * still pending.
	 */
	private Runnable mForceStop = null;
	
	private View mWizardView = null;
	
	private CheckBox mWizardCB = null;
	
	private Button mWizardSendBtn = null;
	
	/**
	 * The access point a connection was started to. It is non-null only while that attempt is
	 * pending, and while set it makes connectivity broadcasts report success or failure instead of
	 * a general network change.
	 */
	private AccessPoint mConnAp = null;
	private ApManager mAPManager = null;
	private ApManager.OnApListener mOnApListener = null;
	
	/**
	 * Fills mWbTranData from the WalkBox result and then posts MSG_GET_WBTRANLIST, so the views
	 * are changed only inside handleMessage.
	 */
	private final WalkBox.WalkboxUIListener mGetWbTranListListener = new WalkBox.WalkboxUIListener() {
			
			@Override
			public void onCompleted(
					int errorCode, 
					Object objResult,
					Object objExtra) {			
				// Error code 0 means success; any other code just empties the list, and the
				// message is still posted either way.
				if (errorCode == 0) {
					if (mWbTranData != null && !mWbTranData.isEmpty()) {
						mWbTranData.clear();
					}
					final DevListInfo devList = (DevListInfo)objResult;
					if (devList != null && (devList.devNum > 0)) {
						if (mWbTranData == null) {
							mWbTranData = new ArrayList<HostInfo>();
						}	
						final List<DevInfo> devs = devList.devInfos;
						// The loop is bounded by both devNum and the real list size. For example,
						// devNum 5 with three entries runs three times, and devNum 2 with three
						// entries runs twice.
						for (int i = 0; 
							 (i < devList.devNum && i < devs.size()); 
							 i++) {
							final DevInfo dev = devs.get(i);
							// Entries without a peer id, or with a blank one, are skipped before
							// the self-check below.
							if (dev != null && 
								dev.peerid != null && 
								dev.peerid.trim().length() > 0) {
								// skip this device itself
								if (!dev.peerid.equals(ServerInfo.getInstance().getPeerId())) {
									final HostInfo host = HostInfo.createHostInfo(dev);
									mWbTranData.add(host);
								}
							}
						}					
					}
				} else {
					if (mWbTranData != null && !mWbTranData.isEmpty()) {
						mWbTranData.clear();
					}
				}
				// The message is sent only if a handler exists; without one the data stays filled
				// but is not shown.
				if (mSendHandler != null) {
					mSendHandler.sendEmptyMessage(MSG_GET_WBTRANLIST);
				}
			}
		};
	
	/**
	 * Registered in performResume and unregistered in performPause. Each branch only posts a
	 * message, leaving all view work to DeviceHandler.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		private void handleWifiApStateChanged(int wifiApState) {
			// ApManager fills these by reflection, so they are no constants for a switch.
			if (wifiApState == ApManager.AP_STATE_ENABLED) {
				mSendHandler.sendEmptyMessage(MSG_AP_ENABLE);
			} else if (wifiApState == ApManager.AP_STATE_DISABLED
					|| wifiApState == ApManager.AP_STATE_FAILED) {
				mSendHandler.sendEmptyMessage(MSG_AP_DISABLE);
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The hotspot state action is matched by its string value, the same string used when
			// building the filter in performResume.
			if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
				// A missing state extra defaults to AP_STATE_FAILED, which
				// handleWifiApStateChanged maps to MSG_AP_DISABLE.
				handleWifiApStateChanged(
						intent.getIntExtra(ApManager.EXTRA_WIFI_AP_STATE, ApManager.AP_STATE_FAILED));				
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// With an attempt pending, the quoted SSID from ApManager is stripped and compared
				// with the target. For example, "\"Room\"" becomes Room; if it matches the
				// target's SSID Room, MSG_CONNECT_AP_EN is sent, otherwise MSG_CONNECT_AP_DIS.
				if (mConnAp != null) {
					if (mAPManager.getConnectionInfo() != null &&
						mAPManager.getConnectionInfo().getSSID() != null &&
						AccessPoint.removeDoubleQuotes(mAPManager.getConnectionInfo().getSSID()).equals(mConnAp.getSSID())) {
						mSendHandler.sendEmptyMessage(MSG_CONNECT_AP_EN);
					} else {
						mSendHandler.sendEmptyMessage(MSG_CONNECT_AP_DIS);
					}
				} else {
					if (mSendHandler != null) {
						mSendHandler.sendEmptyMessage(MSG_NETWORK_CHANGE);
					}
				}				
			} else if (WifiManager.ACTION_PICK_WIFI_NETWORK.equals(action)) {
				// nothing to do
			} else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
				// An airplane-mode toggle is treated the same as a connectivity change with no
				// pending attempt.
				mSendHandler.sendEmptyMessage(MSG_NETWORK_CHANGE);
			}
		}
	};
	
	private ListView mNeighborListView = null;
	/**
	 * Package-private, and filled in place by onDeviceListChange so the neighbor adapter can keep
	 * one reference to it.
	 */
	ArrayList<String> mNeighborDeviceList = new ArrayList<String>();
	private NeighborDeviceAdapter mNeighborAdapter = null;
	private boolean isNeighborSearchFinished = true;
	private View mNeighborFooterView = null;
	private ProgressBar mNeighborFooterPb = null;
	private TextView mNeighborFooterTV = null;
	
	/**
	 * Any message, whatever its code, ends the neighbor search: the spinner is hidden and
	 * searchNeighborDevice is allowed again.
	 */
	private Handler mNeighborHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			mNeighborFooterPb.setVisibility(View.GONE);
			isNeighborSearchFinished = true;
		}
	};
	
	/**
	 * Row adapter for neighbor devices, held as strings; it reuses DeviceItem and the same row
	 * layout as DeviceAdapter.
	 */
	private static final class NeighborDeviceAdapter extends BaseAdapter {
		private Context mCxt = null;
		private List<String> items;
		
		public NeighborDeviceAdapter(
				Context cxt) {
			mCxt = cxt;
		}
		
		@Override
		public int getCount() {
			// setData must have been called first, since items starts out null.
			return items.size();
		}
		
		@Override
		public Object getItem(int pos) {
	          return items.get(pos);
		}
		
		@Override
		public long getItemId(int pos) {
	          return pos;
		}
		
		@Override
		public View getView(
				int position, 
				View convertView, 
				ViewGroup parent) {
			DeviceItem item = null;
			if (convertView == null) {
				convertView = 
					LayoutInflater.from(mCxt).inflate(R.layout.new_device_item_view, null);
				item = new DeviceItem();
				item.ivFace = (ImageView)convertView.findViewById(R.id.iv_device_face_show);
				item.tvTip = (TextView)convertView.findViewById(R.id.tv_device_tips_show);
				item.tvName = (TextView)convertView.findViewById(R.id.tv_device_nickname_show);
				item.ivArrow = (ImageView)convertView.findViewById(R.id.iv_device_arrow_show);				
				convertView.setTag(item);
			} else {
				item = (DeviceItem)convertView.getTag();
			}
			final String name = items.get(position);
			// A non-null entry gets the hidden tip line and the default head picture.
			if (name != null) {
				item.tvTip.setVisibility(View.GONE);
				item.ivFace.setImageResource(R.drawable.transport_default_head);
			}
			return convertView;
		}
		
		/**
		 * Stores the caller's list by reference; onDeviceListChange passes mNeighborDeviceList
		 * each time.
		 */
		public void setData(ArrayList<String> items) {
			this.items = items;
		}
	}
	
	/**
	 * Must run after initAllView, because it attaches adapters to the list views and sets the
	 * footer found there. The handler is created first because mOnApListener posts to it.
	 */
	private void initMember() {
		mSendHandler = new DeviceHandler(this);	
		
		// Built on the application context, so ApManager does not hold the activity.
		mAPManager = new ApManager(mActivityR.getApplicationContext());
		
		mOnApListener = new ApManager.OnApListener() {
			
			@Override
			public void onConnectionStateChanged(Object ap) {
				mSendHandler.sendEmptyMessage(MSG_AP_CONNECTION_CHANGE);
			}
		};
		
		if (mAPManager.getState() == ApManager.AP_STATE_ENABLED) {
			changeNearByFooterView(MODE_AP_OPEN, 0);
		}
		
		// When mWifiData is still null, as on first creation, setData gives the Wi-Fi adapter an
		// empty list until the first refresh.
		mWifiAdapter = new DeviceAdapter(mActivityR, DeviceAdapter.MODE_WIFI);
		mWifiAdapter.setData(mWifiData, null);
		mWifiList.setAdapter(mWifiAdapter);		
		
		mNearByAdapter = new DeviceAdapter(mActivityR, DeviceAdapter.MODE_NEARBY);
		mNearByData = new ArrayList<AccessPoint>();
		mNearByAdapter.setData(null, mNearByData);
		mNearByList.setAdapter(mNearByAdapter);
		
		// The nearby footer starts in the enabled build-AP state.
		changeNearByFooterView(MODE_AP_INIT, 0);
		
		// Account devices are HostInfo rows too, so they reuse the Wi-Fi mode of DeviceAdapter.
		mWbTranAdapter = new DeviceAdapter(mActivityR, DeviceAdapter.MODE_WIFI);
		mWbTranData = new ArrayList<HostInfo>();
		mWbTranAdapter.setData(mWbTranData, null);
		mMyDeviceList.setAdapter(mWbTranAdapter);	
	}
	
	@Override
	public void onAttach(Activity activity) {
		UtilAndroid.log(TAG, "onAttach");
		super.onAttach(activity);
		
		try {
			// An activity that does not implement the interface leaves the listener null, and
			// onItemClick then skips the "from_device" path.
			mOnDeviceSelectedListener = (OnDeviceSelectListener)activity;
		} catch (ClassCastException ex) {
			mOnDeviceSelectedListener = null;
		}
	}
	
	@Override
	public View onCreateView(
			  LayoutInflater inflater, 
			  ViewGroup container,
	          Bundle savedInstanceState) {
	    UtilAndroid.log(TAG, "onCreateView");
	    super.onCreateView(inflater, container, savedInstanceState);
	    mDeviceView = 
	    		inflater.inflate(R.layout.new_device_fragment_view, container, false);
	    // The preference is read only on the first view creation in the process; after that the
	    // static bWizardTips keeps its value.
	    if (!bGetFlag) {
	    	bWizardTips = PreferenceHelper.getBoolean(
	    			getApplicationContext(), 
	    			"key_send_wizard", 
	    			false);
	    	bGetFlag = true;
	    	bWizardTips = true;
	    }
	    // The views must exist before initMember, which attaches adapters to them.
	    initAllView();
		initMember();
	    return mDeviceView;
	}
	
	/** 
	 * Called when fragment going to interactive with user.
	 */
	@Override
	public void onResume() {
		UtilAndroid.log(TAG, "onResume");
		super.onResume();
		performResume();
	}
	
	/**
	 * Called when fragment paused and is no longer in front
	 */
	@Override
	public void onPause() {
		UtilAndroid.log(TAG, "onPause");
		super.onPause();
		performPause();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events are never consumed here.
		return false;
	}
	
	@Override
	public void adaptHeadViewToMyView() {
		if (getTag() != null) {
			if (getTag().equals("from_device")) {
			}
		}
	}
	
	/**
	 * Factory that puts "no_head_view" = true into the fragment's arguments.
	 */
	public static NewDeviceFragment newInstance() {
		NewDeviceFragment fragment = new NewDeviceFragment();
		Bundle args = new Bundle();
		args.putBoolean("no_head_view", true);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onActivityResult(
			int requestCode, 
			int resultCode, 
			Intent data) {
		switch (requestCode) {
		case AVATAR_REQUEST_CODE:
			break;
		case AP_GUIDE_REQUEST_CODE:
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts one discovery round. With no network and no hotspot it only shows a toast and writes
	 * the result footer. Otherwise Wi-Fi search runs when Wi-Fi is on, Bluetooth search always
	 * runs, and a force stop is scheduled.
	 */
	private void startDiscover(
			final int timeout, 
			final boolean isUserClick) {	
		if (!WalkBox.isNetAvailable() && 
			mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
			UtilUI.showToast(
					mActivityR, 
					R.string.device_net_inavailable, 
					Toast.LENGTH_SHORT);
			checkResult();
			return;
		}
		mWifiFooterPb.setVisibility(View.VISIBLE);
		mWifiFooterTV.setText(R.string.device_discovering);	
		// Cleared before any search starts; only stopAllDiscover sets it back, through
		// ForceStopTask or performPause.
		isAllFinished = false;
		if (UtilAndroid.isWifiEnabled(mActivityR)) {
			// Every call in this class passes false, so the plain Wi-Fi search is the one used
			// here.
			if (isUserClick) {	
				HostManager.getInstance().startWifiSearchAllSubnet(timeout);
			} else {
				HostManager.getInstance().startWifiSearch(timeout);
			}
			isScanFinished = false;
			isSsdpFinished = false;
		} else {
			// With Wi-Fi off, the Wi-Fi flags are marked finished, so only the Bluetooth search is
			// left pending.
			isScanFinished = true;
			isSsdpFinished = true;
		}
		
		HostManager.getInstance().startBTSearch();
		isBtFinished = false;
		if (mForceStop == null) {
			mForceStop = new ForceStopTask(this);
		}		
		// Removing the old callback before posting means a second call restarts the 5-second timer
		// instead of adding another force stop.
		mSendHandler.removeCallbacks(mForceStop);
		// The timer uses DISCOVER_UI_TIMEOUT, not the timeout argument; all callers pass that same
		// value, so both end after 5 seconds.
		mSendHandler.postDelayed(mForceStop, DISCOVER_UI_TIMEOUT * 1000);
	}
	
	/**
	 * Stops only the searches whose flags are still pending. The Bluetooth stop is also
	 * conditional on BTManager reporting a started BT server. It always ends by marking the round
	 * finished.
	 */
	private void stopAllDiscover() {
		if (!isScanFinished || !isSsdpFinished) {
			isScanFinished = true;
			isSsdpFinished = true;
			HostManager.getInstance().stopWifiSearch();
		}
		if (!isBtFinished) {
			isBtFinished = true;
			if (BTManager.getInstance().isStartBTServer()) {
				HostManager.getInstance().stopBTSearch();
			}
		}
		isAllFinished = true;	
	}
	
	/**
	 * Cancels a pending force stop and drops the task, so the next startDiscover creates a fresh
	 * one.
	 */
	private void removePost() {
		if (mForceStop != null) {
			mSendHandler.removeCallbacks(mForceStop);
			mForceStop = null;
		}
	}
	
	/**
	 * Sets the footer's icon and text for the given mode. The footer stays disabled in
	 * MODE_AP_START, MODE_AP_SEARCH and MODE_AP_CLOSE, and onClick ignores taps on a disabled
	 * footer.
	 */
	private void changeNearByFooterView(
			final int mode, 
			final int pos) {
		switch (mode) {
		case MODE_AP_INIT:
			mNearByFooterView.setEnabled(true);
			mBtnNearby.setImageResource(R.drawable.device_build_ap);
			mTVNearbyAbove.setText(R.string.device_build_ap);
			break;
		case MODE_AP_START:
			mNearByFooterView.setEnabled(false);
			mBtnNearby.setImageResource(R.drawable.device_build_ap);
			mTVNearbyAbove.setText(R.string.device_start_ap);
			break;
		case MODE_AP_SEARCH:
			mNearByFooterView.setEnabled(false);
			mBtnNearby.setImageResource(R.drawable.device_ap);
			mTVNearbyAbove.setText(R.string.device_search_ap);
			break;
		case MODE_AP_ENABLE:
			mNearByFooterView.setEnabled(true);
			mBtnNearby.setImageResource(R.drawable.device_ap);
			mTVNearbyAbove.setText(R.string.device_ap_open);
			break;
		case MODE_AP_DISABLE:
			mNearByFooterView.setEnabled(true);
			mBtnNearby.setImageResource(R.drawable.device_build_ap);
			mTVNearbyAbove.setText(R.string.device_build_ap);
			break;
		case MODE_AP_CLOSE:
			mNearByFooterView.setEnabled(false);
			mBtnNearby.setImageResource(R.drawable.device_ap);
			mTVNearbyAbove.setText(R.string.device_close_ap);
			break;
		case MODE_AP_OPEN:
			mNearByFooterView.setEnabled(true);
			mBtnNearby.setImageResource(R.drawable.device_ap);
			mTVNearbyAbove.setText(R.string.device_ap_open);
			break;
		}
	}
		
	/**
	 * Picks the footer text and always hides the progress bar: an empty host list reads "no AP
	 * devices" while hosting and "no Wi-Fi devices" otherwise, and a non-empty list reads "more
	 * devices".
	 */
	private void checkResult() {
		if (mWifiData == null || mWifiData.isEmpty()) {
			if (mAPManager.getState() == ApManager.AP_STATE_ENABLED) {
				mWifiFooterTV.setText(R.string.device_ap_no_devices);	
				mWifiFooterPb.setVisibility(View.GONE);
			} else {
				mWifiFooterTV.setText(R.string.device_no_wifi_device);
				mWifiFooterPb.setVisibility(View.GONE);
			}
		} else {
			mWifiFooterTV.setText(R.string.device_more_device);
			mWifiFooterPb.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Toggles the hotspot. When it is on, it is turned off and a progress dialog is shown until
	 * MSG_AP_DISABLE arrives; when off, startApSearch turns it on.
	 */
	private void buildAp() {
		if (mAPManager.getState() == ApManager.AP_STATE_ENABLED) {
			mAPManager.enableAP(false);
			changeNearByFooterView(MODE_AP_CLOSE, 0);
			UtilUI.showProgressDialog(mActivityR, null, getString(R.string.device_close_ap), true);
		} else {			
			startApSearch();
		}
	}
	
	/**
	 * Scan results reach DeviceHandler through mOnApListener as MSG_AP_CONNECTION_CHANGE.
	 */
	private void startApScan() {
		if (isApScanFinished && mAPManager != null) {
			isApScanFinished = false;
			mAPManager.startScaner(mOnApListener);
		}
	}
	
	private void stopApScan() {
		if (!isApScanFinished && mAPManager != null) {
			mAPManager.stopScaner();
			isApScanFinished = true;
		}		
	}
	
	/**
	 * If the hotspot is already up, it only shows the open footer and starts discovery. Otherwise
	 * it asks ApManager to enable it and shows a progress dialog that MSG_AP_ENABLE or
	 * MSG_AP_DISABLE will close.
	 */
	private void startApSearch() {
		if (mAPManager.getState() == ApManager.AP_STATE_ENABLED) {
			changeNearByFooterView(MODE_AP_OPEN, 0);
			startDiscover(DISCOVER_UI_TIMEOUT, false);
		} else {
			mAPManager.enableAP(true);
			changeNearByFooterView(MODE_AP_START, 0);
			UtilUI.showProgressDialog(mActivityR, null, getString(R.string.device_start_ap), false);
		}
	}
	
	/**
	 * A null list leaves the current neighbor rows as they are; otherwise the shared list is
	 * refilled in place and the list height recalculated.
	 */
	private void onDeviceListChange(ArrayList<String> peerIdLs){
		if (peerIdLs != null){
			mNeighborDeviceList.clear();
			mNeighborDeviceList.addAll(peerIdLs);
			mNeighborAdapter.setData(mNeighborDeviceList);
			mNeighborAdapter.notifyDataSetChanged();
			UtilUI.setListViewHeightBasedOnChildren(mNeighborListView);
		}
	}
	
	/**
	 * Only switches the footer and flag into the searching state and shows a toast; the state is
	 * ended by a message to mNeighborHandler.
	 */
	private void searchNeighborDevice(){
		if (isNeighborSearchFinished){
			mNeighborFooterPb.setVisibility(View.VISIBLE);
			mNeighborFooterTV.setText(R.string.device_discovering);
			isNeighborSearchFinished = false;
			UtilUI.showToast(
				mActivityR, 
				"开始搜索自组网设备", 
				Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Clears old account devices here and in HostManager first. When not logged in, nothing is
	 * requested and the section stays hidden; when logged in, the reply arrives through
	 * mGetWbTranListListener.
	 */
	private void searchWbTranList() {
		mMyDeviceView.setVisibility(View.GONE);
		mWbTranData.clear();
		HostManager.getInstance().setWbTranList(null);
		if (WalkBox.isLogin()) {
			
			WalkBox.getInstance().getDevList(
					ServerInfo.getInstance().getPeerId(), 
					true, 
					mGetWbTranListListener, 
					null);
		}
	}
	
	/**
	 * The section becomes visible only for a non-empty list; an empty reply leaves it hidden as
	 * searchWbTranList left it.
	 */
	private void checkResultForGetWbTranList() {
		HostManager.getInstance().setWbTranList(mWbTranData);
		if (mWbTranData != null && mWbTranData.size() > 0) {
			mMyDeviceView.setVisibility(View.VISIBLE);
			mWbTranAdapter.setData(mWbTranData, null);
			UtilUI.setListViewHeightBasedOnChildren(mMyDeviceList);
			mWbTranAdapter.notifyDataSetChanged();
		}
	}
	
	private void initAllView() {
		initWizardView();
		initRealView();
	}
	
	/**
	 * Looks up every view and wires the listeners. The footers are inflated separately and added
	 * with addFooterView, so they scroll with the rows after the last entry.
	 */
	private void initRealView() {
		if (mDeviceView != null) {
			mDeviceScrollView = (ScrollView)mDeviceView.findViewById(R.id.device_real_view);
			mMyDeviceView = mDeviceView.findViewById(R.id.device_my_view);
			mWifiList = (ListView)mDeviceView.findViewById(R.id.device_wifi_list);
			mWifiTV = (TextView)mDeviceView.findViewById(R.id.device_wifi_tv);
			mBtnDisconnect = (Button)mDeviceView.findViewById(R.id.device_disconnect_btn);
			mBtnDisconnect.setOnClickListener(this);
			mBtnChangeNet = (Button)mDeviceView.findViewById(R.id.device_exchange_btn);
			mBtnChangeNet.setOnClickListener(this);
			mNearByList = (ListView)mDeviceView.findViewById(R.id.device_nearby_list);
			mMyDeviceList = (ListView)mDeviceView.findViewById(R.id.device_my_list);
			mNearByFooterView = LayoutInflater.from(mActivityR).inflate(R.layout.new_device_nearby_footer_view, null);
			mBtnNearby = (ImageView)mNearByFooterView.findViewById(R.id.iv_device_nearby_left);
			mBtnApHelp = (ImageView)mNearByFooterView.findViewById(R.id.iv_device_nearby_right);
			mTVNearbyAbove = (TextView)mNearByFooterView.findViewById(R.id.tv_device_nearby_build);
			mNearByFooterView.setOnClickListener(this);			
			mBtnApHelp.setOnClickListener(this);
			mNearByList.addFooterView(mNearByFooterView);
			mNearByList.setOnItemClickListener(this);			
			mWifiFooterView = LayoutInflater.from(mActivityR).inflate(R.layout.new_device_wifi_footer_view, null);
			mWifiFooterPb = (ProgressBar)mWifiFooterView.findViewById(R.id.device_footer_pg);
			mWifiFooterTV = (TextView)mWifiFooterView.findViewById(R.id.device_footer_tv);
			mWifiFooterView.setOnClickListener(this);
			mWifiList.addFooterView(mWifiFooterView);
			mWifiList.setOnItemClickListener(this);
			mMyDeviceList.setOnItemClickListener(this);
		}
	}
	
	/**
	 * The check box starts checked, and every change of it is written straight to the
	 * "key_send_wizard" preference.
	 */
	private void initWizardView() {
		if (mDeviceView != null) {
			mWizardView = mDeviceView.findViewById(R.id.device_wizard_view);
			mWizardCB = (CheckBox)mDeviceView.findViewById(R.id.device_wizard_check);
			mWizardSendBtn = (Button)mDeviceView.findViewById(R.id.device_wizard_send_btn);
			mWizardCB.setChecked(true);
			mWizardCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(
						CompoundButton buttonView, 
						boolean isChecked) {
					PreferenceHelper.setBoolean(
		    				getApplicationContext(), 
		    				"key_send_wizard", 
		    				isChecked);
				}
			});
			mWizardSendBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing the wizard also sets the static flag, so later resumes in this
					// process skip it and discover at once.
					bWizardTips = true;
					mWizardView.setVisibility(View.GONE);
					startDiscover(DISCOVER_UI_TIMEOUT, false);
					if (mWizardCB.isChecked()) {
						PreferenceHelper.setBoolean(
			    				getApplicationContext(), 
			    				"key_send_wizard", 
			    				true);
					} else {
						PreferenceHelper.setBoolean(
			    				getApplicationContext(), 
			    				"key_send_wizard", 
			    				false);
					}
				}
			});
		}
	}
		
	@Override
	public void onClick(View v) {
	    // Wi-Fi footer tap: a new round starts only when the last one has ended and there is Wi-Fi
	    // or an active hotspot; otherwise a toast is shown.
	    if (v.getId() == mWifiFooterView.getId()) {
    		if (isAllFinished) {
    			if (UtilAndroid.isWifiEnabled(mActivityR) ||
        			mAPManager.getState() == ApManager.AP_STATE_ENABLED) {
        			startDiscover(DISCOVER_UI_TIMEOUT, false);
        		} else {
        			UtilUI.showToast(
						mActivityR, 
						R.string.device_net_inavailable, 
						Toast.LENGTH_SHORT);
        		}
    		}
	    } else if (v.getId() == mNearByFooterView.getId()) {
	    	// Taps are accepted only with no connection attempt pending and with the footer
	    	// enabled; both state branches call buildAp.
	    	if (mConnAp == null && mNearByFooterView.isEnabled()) {
	    		if (mAPManager.getState() == ApManager.AP_STATE_DISABLED) {
					buildAp();
	    		} else {
	    			buildAp();
	    		}
	    	}
	    } else if (v.getId() == mBtnApHelp.getId()) {
	    	startActivityForResult(new Intent(mActivityR, ApGuideActivity.class), AP_GUIDE_REQUEST_CODE);
	    } else if (v.getId() == mBtnDisconnect.getId()) {
    		// Disconnects only when the current SSID is non-empty and passes isXlfpApSSID.
    		// HostManager's Wi-Fi hosts are cleared before exitAp is given the connection's
    		// network id.
    		if (mAPManager.getConnectionInfo() != null &&
				mAPManager.getConnectionInfo().getSSID() != null &&
				mAPManager.getConnectionInfo().getSSID().length() != 0 &&
				ApManager.isXlfpApSSID(
					AccessPoint.removeDoubleQuotes(mAPManager.getConnectionInfo().getSSID()))) {	    			
    			HostManager.getInstance().notifyToClearWifiHost();
    			UtilUI.showToast(
    					mActivityR, 
    					getString(
    							R.string.device_disconnect_ap, 
    							AccessPoint.removeDoubleQuotes(mAPManager.getConnectionInfo().getSSID())), 
    					Toast.LENGTH_SHORT);
    			mAPManager.exitAp(mAPManager.getConnectionInfo().getNetworkId());	    				    			
	    	}
	    } else if (v.getId() == mBtnChangeNet.getId()) {
	    	// Opens the system Wi-Fi settings screen.
	    	startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	    }else if (v.getId() == mNeighborFooterView.getId()){
	    	searchNeighborDevice();
	    }
	}
	
	@Override
	public void onItemClick(
			AdapterView<?> parent, 
			View view, 
			int position,
			long id) {
		// The row position indexes mWifiData directly; what the tap does depends on the tag,
		// either opening SelectFileActivity or calling the listener.
		if (parent.getId() == R.id.device_wifi_list) {
			HostInfo host = mWifiData.get(position);
			Intent intent = UtilUI.intentSetHostInfo(new Intent(), host);
			
			if ("from_main".equals(getTag())){
				intent.setClass(mActivityR, SelectFileActivity.class);				
				startActivity(intent);
			}
			else if ("from_device".equals(getTag()) && (null != mOnDeviceSelectedListener)){
				mOnDeviceSelectedListener.onDeviceSelected(intent, null);
			}
		} else if (parent.getId() == R.id.device_nearby_list) {	
			// The bounds check keeps the appended footer row, whose position equals the data size,
			// from being used as an access point.
			if (position >= 0 && position < mNearByData.size()) {
		    	// A false result from connectAp is treated as a started attempt that must be
		    	// waited for; a true result only shows the already-connected toast.
		    	if (!mAPManager.connectAp(mNearByData.get(position), null)) {
		    		// The next connectivity changes are this attempt's result, or the timeout is.
		    		mConnAp = mNearByData.get(position);
		    		// The timeout is queued after mConnAp is set, and it is removed only by
		    		// MSG_CONNECT_AP_EN.
		    		mSendHandler.sendEmptyMessageDelayed(MSG_CONNECT_AP_TIMEOUT, CONNECT_AP_TIMEOUT * 1000);
		    		HostManager.getInstance().notifyToClearWifiHost();
		    		UtilUI.showToast(
		    				mActivityR, 
		    				getString(
		    						R.string.device_connect_ap, 		    							
		    						mNearByData.get(position).getSSID()), 
		    				Toast.LENGTH_SHORT);
		    	} else {
		    		UtilUI.showToast(
		    				mActivityR, 
		    				R.string.device_ap_already_connect, 
		    				Toast.LENGTH_SHORT);
		    	}
		    }
		} else if (parent.getId() == R.id.device_my_list) {
			// Same bounds check and same tag-based handling as the Wi-Fi list, using account
			// devices.
			if (position >= 0 && position < mWbTranData.size()) {
				HostInfo host = mWbTranData.get(position);
				Intent intent = UtilUI.intentSetHostInfo(
						new Intent(), 
						host);
				
				if ("from_main".equals(getTag())) {
					intent.setClass(mActivityR, SelectFileActivity.class);
					startActivity(intent);
				} 
				else if ("from_device".equals(getTag()) &&
					(null != mOnDeviceSelectedListener)){
					mOnDeviceSelectedListener.onDeviceSelected(intent, null);
				}
			}
		} 
	}
	
	/**
	 * Registering the UI handler and receiver before discovery starts means the first search
	 * events and broadcasts can reach DeviceHandler. The receiver flag also opens DeviceHandler's
	 * gate for the refresh posted at the end.
	 */
	public void performResume() {
		startApScan();
		HostManager.getInstance().registerUIHandler(mSendHandler);
		if (!isRegisterReceiver) {
			final IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
			filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			getActivity().registerReceiver(mReceiver, filter);
			isRegisterReceiver = true;
		}
		
		// Starts fetching the account device list on every resume, independent of discovery.
		searchWbTranList();
		if (bWizardTips) {
			mWizardView.setVisibility(View.GONE);
			startDiscover(DISCOVER_UI_TIMEOUT, false);
		} else {
			mWizardView.setVisibility(View.VISIBLE);
		}
		// Sets up the same status line and nearby list as DeviceHandler's network branches, so the
		// screen is correct before any broadcast arrives.
		if (!UtilAndroid.isWifiEnabled(mActivityR) &&
			mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
			mNearByData.clear();
			mNearByAdapter.setData(null, mNearByData);
			UtilUI.setListViewHeightBasedOnChildren(mNearByList);
			mNearByAdapter.notifyDataSetChanged();				
			mWifiTV.setText(getString(R.string.device_no_network));
			mBtnDisconnect.setVisibility(View.INVISIBLE);
			mBtnChangeNet.setVisibility(View.VISIBLE);
		} else {
			final List<AccessPoint> list = mAPManager.getXlfpApList();
			mNearByData.clear();
			mNearByData.addAll(list);
			mNearByAdapter.setData(null, mNearByData);
			UtilUI.setListViewHeightBasedOnChildren(mNearByList);
			mNearByAdapter.notifyDataSetChanged();
			
			if (mAPManager.getState() != ApManager.AP_STATE_ENABLED) {
				if (mAPManager.getConnectionInfo() != null &&
					mAPManager.getConnectionInfo().getSSID() != null &&
					!mAPManager.getConnectionInfo().getSSID().isEmpty()) {
					mWifiTV.setText(getString(
							R.string.device_cur_network, 
							AccessPoint.removeDoubleQuotes(mAPManager.getConnectionInfo().getSSID())));
					if (ApManager.isXlfpApSSID(
							AccessPoint.removeDoubleQuotes(mAPManager.getConnectionInfo().getSSID()))) {
						mBtnDisconnect.setVisibility(View.VISIBLE);
						mBtnChangeNet.setVisibility(View.INVISIBLE);
					} else {
						mBtnDisconnect.setVisibility(View.INVISIBLE);
						mBtnChangeNet.setVisibility(View.VISIBLE);
					}
				} else {
					mWifiTV.setText(getString(R.string.device_no_network));
					mBtnDisconnect.setVisibility(View.INVISIBLE);
					mBtnChangeNet.setVisibility(View.VISIBLE);
				}
			} else {
				String[] ssidAndPwd = mAPManager.getAPSsidAndKey();
				if (ssidAndPwd != null) {
					String pwd = (ssidAndPwd[1] != null) ? 
							getString(R.string.device_pwd) + ssidAndPwd[1] : 
								getString(R.string.device_no_pwd);
					mWifiTV.setText(getString(
							R.string.device_ap_network, 
							ssidAndPwd[0],
							pwd));
				} else {
					mWifiTV.setText(getString(R.string.device_no_network));
				}
				// When hosting, this branch shows the change-network button, while the handler's
				// hosting branches hide it.
				mBtnDisconnect.setVisibility(View.INVISIBLE);
				mBtnChangeNet.setVisibility(View.VISIBLE);
			}
		}
		// Shows whatever hosts HostManager already knows, before the new round reports.
		mWifiData = HostManager.getInstance().getHostList();
		mWifiAdapter.setData(mWifiData, null);
		UtilUI.setListViewHeightBasedOnChildren(mWifiList);
		mWifiAdapter.notifyDataSetChanged();		
		mSendHandler.sendEmptyMessage(MSG_REFRESH_NEARBY_LIST);
	}
	
	/**
	 * Undoes performResume. Running discovery and its force stop are ended, the receiver is
	 * unregistered, which also closes DeviceHandler's gate, then the UI handler is released and
	 * the AP scan stopped.
	 */
	public void performPause() {
		UtilUI.dismissProgressDialog();
		if (!isAllFinished) {
			removePost();
			stopAllDiscover();
		}
		if (isRegisterReceiver) {
			getActivity().unregisterReceiver(mReceiver);
			isRegisterReceiver = false;
		}
		HostManager.getInstance().unregisterUIHandler();	
		stopApScan();
	}
}
