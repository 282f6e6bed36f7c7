/*
 * Draws a walking route on an AMap and lets the user step through it. addMarkerLine turns each
 * route point into a vertex of one polyline and into a marker: the first is titled as the start,
 * the last as the end, and the rest as numbered steps whose snippet gives the length of the
 * segment that follows. The markers list and the current index are shared with showPrePopInfo and
 * showNextPopInfo, which move between info windows, so addMarkerLine must run before them.
 * removeFromMap takes the markers and the line off the map and empties the list.
 */
package Route;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.search.core.LatLonPoint;
import com.amap.api.search.route.Route;

/**
 * 在地图上画出步行路线：起点、各转弯处、终点的标记和连线，并可逐个查看每一步
 */
public class RouteOverlay {
	private final AMap aMap;
	private final Route route;
	/**
	 * Markers in route-point order, so an index here is also a route point index and the stepping
	 * methods can use current directly.
	 */
	private final List<Marker> markers = new ArrayList<Marker>();
	private Polyline line;
	/**
	 * Index into markers of the marker whose info window is open; addMarkerLine resets it to 0.
	 */
	private int current = 0;

	public RouteOverlay(Activity activity, AMap aMap, Route route) {
		this.aMap = aMap;
		this.route = route;
	}

	public void addMarkerLine() {
		List<LatLonPoint> points = route.getPoints();
		PolylineOptions lineOptions = new PolylineOptions();
		for (int i = 0; i < points.size(); i++) {
			LatLng latLng = new LatLng(points.get(i).getLatitude(), points.get(i).getLongitude());
			lineOptions.add(latLng);
			String title;
			if (i == 0) {
				title = "起点";
			} else if (i == points.size() - 1) {
				title = "终点";
			} else {
				title = "第" + i + "步";
			}
			// With 3 points, marker 0 is the start and marker 1 is step 1, and each carries the
			// walking length of segment 0 or 1; marker 2 is the end and gets the arrival text
			// because no segment follows it.
			String snippet = i < points.size() - 1 ? "步行" + route.getSegmentLength(i) + "米" : "到达";
			// The start marker uses hue 120 and every other marker uses hue 210.
			markers.add(aMap.addMarker(new MarkerOptions().position(latLng).title(title).snippet(snippet)
					.icon(BitmapDescriptorFactory.defaultMarker(i == 0 ? 120.0F : 210.0F))));
		}
		line = aMap.addPolyline(lineOptions);
		current = 0;
		// Opens the start marker's info window; this needs at least one route point, or get(0)
		// fails.
		markers.get(0).showInfoWindow();
	}

	public void removeFromMap() {
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
		// line is null when addMarkerLine never ran or the route was already removed, so repeated
		// calls are harmless.
		if (line != null) {
			line.remove();
			line = null;
		}
	}

	/** 显示上一步，已到起点时返回false */
	public boolean showPrePopInfo() {
		if (current > 0) {
			current--;
			markers.get(current).showInfoWindow();
		}
		// The result is computed after the move, so going from index 1 to 0 returns false and
		// tells the caller the start is reached.
		return current > 0;
	}

	/** 显示下一步，已到终点时返回false */
	public boolean showNextPopInfo() {
		if (current < markers.size() - 1) {
			current++;
			markers.get(current).showInfoWindow();
		}
		// With 3 markers, moving from index 1 to 2 returns false, which tells the caller the end
		// is reached.
		return current < markers.size() - 1;
	}
}
