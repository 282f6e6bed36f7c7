/*
 * Stand-in for the AMap SDK (it cannot be had here): the map's controls.
 */
package com.amap.api.maps;

public class UiSettings {
	boolean myLocationButtonEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
