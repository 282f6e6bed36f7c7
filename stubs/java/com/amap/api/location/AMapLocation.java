/*
 * Stand-in for the AMap SDK (it cannot be had here): a location fix.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public AMapLocation(Location location) {
		super(location);
	}
}
