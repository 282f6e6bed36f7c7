/*
 * Stand-in for the AMap SDK (it cannot be had here): the route search computes a walking route itself: first along the meridian, then along the parallel, with the length of each leg.
 */
package com.amap.api.search.route;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.amap.api.search.core.AMapException;
import com.amap.api.search.core.LatLonPoint;

public class Route {
	private static final double EARTH_RADIUS = 6371000;
	private final List<LatLonPoint> points = new ArrayList<LatLonPoint>();

	public static class FromAndTo {
		final LatLonPoint from;
		final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	/**
	 * Both context and mode are ignored in this stub, which always returns exactly one route built
	 * locally, unlike the AMap SDK, where mode chooses among bus, driving and walking routes.
	 */
	public static List<Route> calculateRoute(Context context, FromAndTo fromAndTo, int mode)
			throws AMapException {
		if (fromAndTo.from == null || fromAndTo.to == null) {
			throw new AMapException("起点或终点不能为空");
		}
		Route route = new Route();
		route.points.add(fromAndTo.from);
		LatLonPoint corner = new LatLonPoint(fromAndTo.to.getLatitude(), fromAndTo.from.getLongitude());
		if (length(fromAndTo.from, corner) > 0 && length(corner, fromAndTo.to) > 0) {
			route.points.add(corner);
		}
		route.points.add(fromAndTo.to);
		List<Route> routes = new ArrayList<Route>();
		routes.add(route);
		return routes;
	}

	/** 起点、各转弯处和终点 */
	public List<LatLonPoint> getPoints() {
		return points;
	}

	/** 第i段（从第i个点到第i+1个点）的长度，单位米 */
	public int getSegmentLength(int i) {
		return (int) Math.round(length(points.get(i), points.get(i + 1)));
	}

	static double length(LatLonPoint a, LatLonPoint b) {
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
	}
}
