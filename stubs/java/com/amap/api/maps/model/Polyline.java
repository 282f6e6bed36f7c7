/*
 * Stand-in for the AMap SDK (it cannot be had here): a line kept on the map.
 */
package com.amap.api.maps.model;

import java.util.List;

public class Polyline {
	private final PolylineOptions options;
	private final List<Polyline> owner;

	public Polyline(PolylineOptions options, List<Polyline> owner) {
		this.options = options;
		this.owner = owner;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}

	public void remove() {
		owner.remove(this);
	}
}
