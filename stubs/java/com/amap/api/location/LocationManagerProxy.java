/*
 * Stand-in for the AMap SDK (it cannot be had here): hands location requests on to Android's LocationManager (the GPS provider).
 */
package com.amap.api.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationManagerProxy {
	private final LocationManager locationManager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * This stub ignores the provider argument and always uses GPS_PROVIDER, unlike AMap's proxy,
	 * which requests from the provider it is given.
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		LocationListener androidListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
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
		listeners.put(listener, androidListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance,
				androidListener);
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener androidListener = listeners.remove(listener);
		if (androidListener != null) {
			locationManager.removeUpdates(androidListener);
		}
	}

	public void destory() {
		for (LocationListener androidListener : listeners.values()) {
			locationManager.removeUpdates(androidListener);
		}
		listeners.clear();
	}
}
