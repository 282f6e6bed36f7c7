/*
 * Robolectric tests of the route to a deal. The deal's address row starts LocationRouteActivity
 * with the deal's coordinates. A simulated GPS fix then lets the screen draw a walking route, with
 * markers, a polyline and previous/next buttons that step through it by opening one marker's info
 * window at a time. Location updates must be removed once the screen stops. A deal without
 * coordinates gets no address link at all.
 */
package com.pririvex.wemeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;
import com.pririvex.wemeet.activity.LocationRouteActivity;
import com.pririvex.wemeet.activity.ShopDetailActivity;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class RouteTest {
	static int background(View v) {
		// The resource id the background was inflated from tells the enabled and disabled
		// step-button images apart.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * Returns the marker whose info window is open, or null when none is; the step checks read its
	 * title.
	 */
	static Marker shown(AMap map) {
		for (Marker m : map.getMapScreenMarkers()) {
			if (m.isInfoWindowShown()) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void aWalkingRouteFromHereToTheDealStepByStep() {
		Map<String, Object> deal = StubServer.store.shops.get(ShopTest.indexOf("1010"));
		ShopDetailActivity detail = LoginTest.open(ShopDetailActivity.class, new Intent().putExtra("shop_id", "1010"));
		// Waits until the detail screen shows the store's address, so the deal has loaded before
		// the row is tapped.
		Wait.until(() -> deal.get("address").equals(((TextView) detail.findViewById(R.id.tv_shop_detail_address)).getText().toString()));
		detail.findViewById(R.id.rl_shop_detail_address).performClick();
		Intent route = App.nextStarted(LocationRouteActivity.class);
		// The route intent must carry the deal's latitude, compared within 1e-9.
		assertEquals(((Number) deal.get("latitude")).doubleValue(), route.getDoubleExtra("latitude", 0), 1e-9);

		ActivityController<LocationRouteActivity> screen = Robolectric.buildActivity(LocationRouteActivity.class, route).setup();
		LocationRouteActivity activity = screen.get();
		AMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Before any location fix the map holds a single marker.
		assertEquals(1, map.getMapScreenMarkers().size());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.0);
		here.setLongitude(118.7);
		here.setTime(System.currentTimeMillis());
		// The GPS provider must be enabled for the simulated fix at 32.0, 118.7 to be delivered.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(here);

		View nav = activity.findViewById(R.id.LinearLayoutLayout_index_bottom);
		// The bottom step bar becoming visible marks that the route has been drawn.
		Wait.until(() -> nav.getVisibility() == View.VISIBLE);
		List<Marker> markers = map.getMapScreenMarkers();
		// With a route, the map shows five markers and one polyline of three points, and the
		// start's info window is open with the previous button disabled.
		assertEquals(5, markers.size());
		assertEquals(1, map.getPolylines().size());
		assertEquals(3, map.getPolylines().get(0).getPoints().size());
		assertEquals("起点", shown(map).getTitle());
		View pre = activity.findViewById(R.id.pre_index);
		View next = activity.findViewById(R.id.next_index);
		assertEquals(R.drawable.prev_disable, background(pre));

		// Each next moves one marker along, start, step 1, end; at the end, next is disabled.
		next.performClick();
		assertEquals("第1步", shown(map).getTitle());
		assertEquals(R.drawable.btn_route_pre, background(pre));
		next.performClick();
		assertEquals("终点", shown(map).getTitle());
		assertEquals(R.drawable.next_disable, background(next));
		// Two steps back return to the start, and the previous button is disabled again.
		pre.performClick();
		pre.performClick();
		assertEquals("起点", shown(map).getTitle());
		assertEquals(R.drawable.prev_disable, background(pre));

		screen.pause().stop();
		// Stopping the screen must leave no listener registered with the LocationManager.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aDealWithoutCoordinatesHasNoAddressLink() {
		ShopDetailActivity detail = LoginTest.open(ShopDetailActivity.class, new Intent().putExtra("shop_id", "1006"));
		// Waits until some address text is shown, so the checks run after the deal has loaded.
		Wait.until(() -> ((TextView) detail.findViewById(R.id.tv_shop_detail_address)).getText().length() > 0);
		// For deal 1006 the address row is disabled and its icon is gone, so no route can be
		// opened.
		assertFalse(detail.findViewById(R.id.rl_shop_detail_address).isEnabled());
		assertEquals(View.GONE, detail.findViewById(R.id.tv_shop_detail_icon).getVisibility());
	}
}
