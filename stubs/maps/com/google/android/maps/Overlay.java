/*
 * Stand-in for com.google.android.maps.Overlay of the Google Maps v1 add-on (maps.jar), which no
 * registry serves. Only what ContactMapActivity uses.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Drawn over the map by MapView, once with shadow=true and once with shadow=false. */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
