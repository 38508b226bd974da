package com.cyvolio.fastpass.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Asks LocationManager for the device's location and hands each fix to a processer until
 * stopQequest is called.
 */
public class LocationHelper {
	private static final String TAG = "LocationHelper";

	public enum XLProvider {
		/** The best enabled provider: GPS when it is on, else the network one. */
		AUTO_DETECT
	}

	public interface ILocationProcesser {
		void process(Location location);
	}

	private LocationManager mLocationManager;
	private LocationListener mListener;

	public void requestLocation(Context context, XLProvider provider,
			final ILocationProcesser processer) {
		stopQequest();
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String name = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		mListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				processer.process(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			Location last = mLocationManager.getLastKnownLocation(name);
			mLocationManager.requestLocationUpdates(name, 0, 0, mListener, Looper.getMainLooper());
			if (last != null) {
				processer.process(last);
			}
		} catch (SecurityException e) {
			UtilAndroid.log(TAG, "requestLocation denied: " + e.getMessage());
		}
	}

	public void stopQequest() {
		if (mLocationManager != null && mListener != null) {
			mLocationManager.removeUpdates(mListener);
		}
		mListener = null;
	}
}
