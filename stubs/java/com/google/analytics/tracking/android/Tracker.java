/*
 * Stand-in for Google Analytics v2's Tracker (the real SDK cannot be had here): it only logs the
 * views and events the app reports.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	public void sendView(String screen) {
		Log.d("Tracker", "view " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d("Tracker", "event " + category + " " + action + " " + label);
	}
}
