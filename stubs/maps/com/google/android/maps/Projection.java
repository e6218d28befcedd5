/*
 * Stand-in for com.google.android.maps.Projection of the Google Maps v1 add-on (maps.jar), which
 * no registry serves. Only what ContactMapActivity uses.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Converts between positions and screen pixels of a MapView. */
public interface Projection {
	public Point toPixels(GeoPoint in, Point out);

	public float metersToEquatorPixels(float meters);
}
