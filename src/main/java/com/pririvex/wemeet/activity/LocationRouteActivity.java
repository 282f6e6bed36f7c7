/*
 * Shows a map with a destination marker taken from the launching intent's latitude and longitude
 * extras, waits for the device location, and plans a route from there to the destination. After
 * setUpMap registers this activity as the map's location source, the map calls activate, and AMap
 * location fixes then arrive in onLocationChanged(AMapLocation). That method forwards each fix to
 * the map's listener, adds a start marker and calls searchRouteResult. The search runs on a worker
 * thread and reports back through routeHandler, which draws the first route with a RouteOverlay
 * and shows the previous/next bar that steps through the overlay's pop-up info. onStop calls
 * deactivate to stop updates and release the location manager.
 */
package com.pririvex.wemeet.activity;

import Route.RouteOverlay;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.search.core.AMapException;
import com.amap.api.search.core.LatLonPoint;
import com.amap.api.search.route.Route;
import com.pririvex.wemeet.R;

import java.util.List;

public class LocationRouteActivity extends FragmentActivity implements
		LocationSource, AMapLocationListener,View.OnClickListener{
	/**
	 * init fetches the map and runs setUpMap only while this is null, so later init calls do not
	 * add a second destination marker.
	 */
	private AMap aMap;
	/**
	 * Destination coordinates from the intent; either defaults to 0 when its extra is missing.
	 */
	private double longitude;
	private double latitude;
	private Marker markerStart;
	private Marker markerEnd;
	private LocationManagerProxy mAMapLocationManager;
	private LocationSource.OnLocationChangedListener mListener;
	private Route route;
    private LinearLayout routeNav;
    private ImageButton routePre;
    private ImageButton routeNext;
    private List<Route> routeResult;
    private ProgressDialog progDialog;
    private RouteOverlay routeOverlay;
    private Button clearBtn;
    private Button routeBtn;
    /**
     * Last device fix, kept so the header-right click can re-run the search without waiting for a
     * new location.
     */
    private double latitudeStart;
    private double longitudeStart;
    private LatLonPoint startPoint=null;
    private LatLonPoint endPoint=null;
    private TextView titleTv;
    private String address;
    private String shopname;
    private TextView shopAddressTv;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_route);
		routeNav=(LinearLayout) findViewById(R.id.LinearLayoutLayout_index_bottom);
		// Both extras must be read before init runs, because setUpMap places the destination
		// marker from latitude and longitude.
		longitude=getIntent().getDoubleExtra("longitude", 0);
		latitude=getIntent().getDoubleExtra("latitude",0);
		routePre=(ImageButton) findViewById(R.id.pre_index);
		// Steps the overlay back one item; a false return from showPrePopInfo means there is no
		// earlier item, so pre is drawn disabled while next stays enabled. Before a route is drawn
		// routeOverlay is null and the tap does nothing.
		routePre.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (routeOverlay != null) {
					boolean enablePre=routeOverlay.showPrePopInfo();
					if (enablePre==false) {
						routePre.setBackgroundResource(R.drawable.prev_disable);
						routeNext.setBackgroundResource(R.drawable.btn_route_next);
					}else {
						routePre.setBackgroundResource(R.drawable.btn_route_pre);
						routeNext.setBackgroundResource(R.drawable.btn_route_next);
					}
				}

			}
		});
		routeNext=(ImageButton) findViewById(R.id.next_index);
		// Mirror of the pre button: a false return from showNextPopInfo means the last item is
		// shown, so next is drawn disabled and pre enabled.
		routeNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (routeOverlay != null) {
					boolean enableNext=routeOverlay.showNextPopInfo();
					if (enableNext==false) {
						routePre.setBackgroundResource(R.drawable.btn_route_pre);
						routeNext.setBackgroundResource(R.drawable.next_disable);
						
					}else {
						routePre.setBackgroundResource(R.drawable.btn_route_pre);
						routeNext.setBackgroundResource(R.drawable.btn_route_next);
					}
				}

			}
		});
		init();
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		// Created here so activate can reuse it; activate only makes a new one when deactivate has
		// cleared this field.
		mAMapLocationManager = LocationManagerProxy.getInstance(this);
		LatLng latlng = new LatLng(latitude, longitude);
		// markerEnd's position is read as the destination point by every route search.
		markerEnd = aMap.addMarker(new MarkerOptions()
				.position(latlng)
				.title("Marker1 ")
				.snippet(address)
				.icon(BitmapDescriptorFactory
						.defaultMarker(210.0F)));
		aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
		// Setting the source and enabling my-location makes the map call activate, which starts
		// the location updates.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setMyLocationEnabled(true);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// mListener is null after deactivate, so a fix that arrives then is ignored and starts no
		// search.
		if (mListener != null) {
			mListener.onLocationChanged(aLocation);
			latitudeStart=aLocation.getLatitude();
			longitudeStart=aLocation.getLongitude();
			LatLng latlng = new LatLng(latitudeStart, longitudeStart);
			// Each fix adds a new start marker and starts a new search; the handler removes the
			// previous overlay before drawing the next route.
			markerStart=aMap.addMarker(new MarkerOptions().position(latlng).title("点击选择为起点"));
			startPoint= convertToLatLonPoint(markerStart.getPosition());
			endPoint= convertToLatLonPoint(markerEnd.getPosition());
			searchRouteResult(startPoint, endPoint);//自动开始路径规划
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
		}
		// Requests updates from the "lbs" provider with this activity as the listener, so fixes
		// come back through onLocationChanged(AMapLocation).
		mAMapLocationManager.requestLocationUpdates("lbs", 10, 5000, this);
	}

	@Override
	public void deactivate() {
		mListener = null;
		// The listener is cleared first so no late fix is forwarded; updates are removed before
		// the manager is destroyed, and the null lets activate build a fresh one.
		mAMapLocationManager.removeUpdates(this);
		mAMapLocationManager.destory();
		mAMapLocationManager = null;

	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_left:
			aMap.clear();
			init();
			break;
		case R.id.btn_header_right:
			// Reuses the last fix stored by onLocationChanged; before any fix both values are 0.0.
			LatLng latlng = new LatLng(latitudeStart, longitudeStart);
			markerStart=aMap.addMarker(new MarkerOptions().position(latlng).title("点击选择为起点"));
			startPoint= convertToLatLonPoint(markerStart.getPosition());
			endPoint= convertToLatLonPoint(markerEnd.getPosition());
			searchRouteResult(startPoint, endPoint);
			break;

		default:
			break;
		}
	}
	/**
	 * Copies the latitude and longitude of a map LatLng into the search library's LatLonPoint, the
	 * type Route.FromAndTo takes.
	 */
	public static LatLonPoint convertToLatLonPoint(LatLng latlon) {
		return new LatLonPoint(latlon.latitude, latlon.longitude);
	}
	public void showToast(String showString)
	  {
	    Toast.makeText(getApplicationContext(), showString, Toast.LENGTH_SHORT).show();
	  }
	/**
	 * Created in a field initializer on the main thread, so handleMessage runs on the UI thread
	 * and may touch views; 2002 is sent when routes were found and 2004 carries an error message
	 * string.
	 */
	private Handler routeHandler = new Handler()
	  {
	    @Override
	    public void handleMessage(Message msg)
	    {
	      if (msg.what == 2002)
	      {
	        if ((routeResult != null) && (routeResult.size() > 0))
	        {
	          // Only the first route of the result is drawn.
	          route = routeResult.get(0);
	          if (route != null)
	          {
	            // The overlay of an earlier search leaves the map before the new one is drawn.
	            if (routeOverlay != null) {
	              routeOverlay.removeFromMap();
	            }
	            routeOverlay = new RouteOverlay(LocationRouteActivity.this, aMap, route);
	            routeOverlay.addMarkerLine();
	            routeNav.setVisibility(View.VISIBLE);
	            // A new overlay starts at its first item, so pre is shown disabled and next
	            // enabled.
	            routePre.setBackgroundResource(R.drawable.prev_disable);
	            routeNext.setBackgroundResource(R.drawable.btn_route_next);
	          
	          }
	        
	        }

	      }
	      else if (msg.what == 2004)
	      {
	        showToast((String)msg.obj);
	      }
	    }
	  };
	  
	/**
	 * The search runs off the UI thread; the worker only writes routeResult and posts messages,
	 * leaving all view changes to routeHandler.
	 */
	public void searchRouteResult(LatLonPoint startPoint, LatLonPoint endPoint)
	  {
	    final Route.FromAndTo fromAndTo = new Route.FromAndTo(startPoint, endPoint);

	    final Thread t = new Thread(new Runnable()
	    {
	      @Override
	      public void run()
	      {
	        try
	        {
	        
	        	  // routeResult is read by the handler after the 2002 message; a null or empty
	        	  // result sends no message, so nothing changes on screen.
	        	  routeResult = Route.calculateRoute(LocationRouteActivity.this, fromAndTo, 23);
	        	  if ((routeResult != null) && (routeResult.size() > 0)){
	        		  routeHandler.sendMessage(Message.obtain(routeHandler, 2002));
	        	  }	      
	        	  
	        }
	        catch (AMapException e)
	        {
	        	  // A failed search sends the library's error text as msg.obj, which the handler
	        	  // shows as a toast.
	        	  Message msg = new Message();
	              msg.what = 2004;
	              msg.obj = e.getErrorMessage();
	              routeHandler.sendMessage(msg);
	        }
	      }
	    });
	    t.start();
	  }
	@Override
	protected void onStop() {
		// Stops location updates while the activity is not visible.
		deactivate();
		super.onStop();
	}
}
