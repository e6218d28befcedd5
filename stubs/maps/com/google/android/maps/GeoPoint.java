/*
 * Stand-in for com.google.android.maps.GeoPoint of the Google Maps v1 add-on (maps.jar), which no
 * registry serves. Only what ContactMapActivity uses.
 */
package com.google.android.maps;

/** A position in microdegrees (degrees * 1E6). */
public class GeoPoint {
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
