/*
 * Stand-in for com.google.android.maps.MapActivity of the Google Maps v1 add-on (maps.jar), which
 * no registry serves. Only what ContactMapActivity uses.
 */
package com.google.android.maps;

import android.app.Activity;

/** Base activity of a screen that holds a MapView. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
