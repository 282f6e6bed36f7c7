/*
 * Stand-in for the AMap SDK (it cannot be had here): the icon a marker is drawn with; here only its hue.
 */
package com.amap.api.maps.model;

public class BitmapDescriptor {
	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
