/*
 * Stand-in for the AMap SDK (it cannot be had here): a fragment holding one map, shown as a plain view.
 */
package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final AMap map = new AMap();

	public AMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A plain coloured view, unlike AMap, which renders a map here.
		View view = new View(inflater.getContext());
		view.setBackgroundColor(0xFFE8F0E0);
		return view;
	}
}
