/*
 * Stand-in for the AMap SDK (it cannot be had here): makes marker icons.
 */
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
