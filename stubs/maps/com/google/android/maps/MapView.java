/*
 * Stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on (maps.jar), which no
 * registry serves and which needs Google's map tiles. Only what ContactMapActivity uses: no tiles
 * are fetched; it draws a plain latitude/longitude grid in Web Mercator at the current zoom and
 * centre, and its overlays on top.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	/** Equator length in metres. */
	private static final double EQUATOR_METERS = 40075016.686;

	int mZoom = 1;
	GeoPoint mCenter = new GeoPoint(0, 0);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Paint mGridPaint = new Paint();

	private final Projection mProjection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double world = worldPixels();
			out.x = (int) Math.round((worldX(in) - worldX(mCenter)) * world + getWidth() / 2.0);
			out.y = (int) Math.round((worldY(in) - worldY(mCenter)) * world + getHeight() / 2.0);
			return out;
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters / EQUATOR_METERS * worldPixels());
		}
	};

	/**
	 * Takes any Context and needs no apiKey attribute, unlike Google's MapView, which throws
	 * IllegalArgumentException unless it is created inside a MapActivity and given an API key.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		mGridPaint.setColor(Color.GRAY);
	}

	/** Width of the whole world in pixels: 256 at zoom 0, doubling with each level. */
	private double worldPixels() {
		return 256.0 * (1 << mZoom);
	}

	/** 0..1 across the world, west to east. */
	private static double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0;
	}

	/** 0..1 down the world, north to south (Web Mercator). */
	private static double worldY(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public void setBuiltInZoomControls(boolean on) {
		// no on-screen zoom buttons in this stand-in
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.rgb(230, 228, 220));
		// a meridian/parallel every 10 degrees
		for (int deg = -180; deg <= 180; deg += 10) {
			Point p = mProjection.toPixels(new GeoPoint(0, deg * 1000000), null);
			canvas.drawLine(p.x, 0, p.x, getHeight(), mGridPaint);
			if (deg > -90 && deg < 90) {
				p = mProjection.toPixels(new GeoPoint(deg * 1000000, 0), null);
				canvas.drawLine(0, p.y, getWidth(), p.y, mGridPaint);
			}
		}
		// Each overlay gets its shadow pass and then its plain pass before the next overlay is
		// drawn, unlike Google's MapView, which first draws every overlay with shadow=true and
		// then every overlay with shadow=false.
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}
}
