/*
 * Returns the last known position from the first enabled provider that has one. No new location
 * fix is requested.
 */
package com.oblaria.plus.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Finds the device's last known position from any enabled location provider.
 */
public class GPSTracker {

	private Context mContext;

	public GPSTracker(Context context) {
		mContext = context;
	}

	/**
	 * Returns null when no enabled provider knows a position yet.
	 */
	public Location getLocation() {
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only enabled providers. The first non-null position in list
		// order wins, even when another provider's position is newer. Without location permission,
		// getLastKnownLocation throws SecurityException.
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				return location;
			}
		}
		return null;
	}

}
