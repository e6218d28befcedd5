/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on (maps.jar),
 * which no registry serves. Only what ContactMapActivity uses.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Zoom level 1 (whole world) to 21; out-of-range values are clamped. */
	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(1, Math.min(21, zoomLevel));
		mMapView.invalidate();
		return mMapView.mZoom;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}
}
