/*
 * Stand-in for the AMap SDK (it cannot be had here): a marker kept on the map; showInfoWindow marks it as the one whose info is shown.
 */
package com.amap.api.maps.model;

import java.util.List;

public class Marker {
	private final MarkerOptions options;
	private final List<Marker> owner;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options, List<Marker> owner) {
		this.options = options;
		this.owner = owner;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public void showInfoWindow() {
		for (Marker marker : owner) {
			marker.infoWindowShown = false;
		}
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		owner.remove(this);
	}
}
