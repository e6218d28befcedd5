/*
 * Centres a MapView on one contact's stored location and draws that contact over it through an
 * overlay. onCreate resolves the contact once into mContactData. The overlay reads it on every
 * draw: it converts the location to a GeoPoint, shades an accuracy circle when that circle is
 * large enough, then draws the icon and a text label. When no contact is found the map zooms out
 * to level 1 and nothing is drawn.
 */
package com.norverex.android.gui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.contact.Location;

/**
 * Map showing one contact's location, chosen by the "CONTACT_ID" extra. As a MapActivity it
 * reports resume and pause to NorverexApplication itself.
 */
public class ContactMapActivity extends MapActivity {

    private final static String TAG = ContactMapActivity.class.getName();

    private ContactData mContactData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_map_view);
        MapView map_view = (MapView) findViewById(R.id.map_view_id);
        map_view.setBuiltInZoomControls(true);
        map_view.setFocusable(true);

        Intent intent = getIntent();
        if (intent != null) {
            // With a default of -1 and the > 0 check below, a missing extra or an id of 0 or less
            // leaves mContactData null.
            long contact_id = intent.getLongExtra("CONTACT_ID", -1L);
            if (contact_id > 0) {
                mContactData = ContactListController.getInstance().getContact(contact_id);
            }
        }

        MapController map_controller = map_view.getController();
        if (mContactData != null) {
            Location contact_loc = mContactData.getLocation();
            // A contact without a location keeps the map's default zoom and centre.
            if (contact_loc != null) {
                // GeoPoint takes integer microdegrees, so a latitude of 51.5074 becomes 51507400;
                // the cast drops any finer digits.
                GeoPoint pt = new GeoPoint((int) (contact_loc.getLat() * 1000000), (int) (contact_loc.getLon() * 1000000));
                map_controller.setZoom(15);
                map_controller.setCenter(pt);
            }
        } else {
            map_controller.setZoom(1);
        }

        ClickListenerOverlay click_listener = new ClickListenerOverlay();
        map_view.getOverlays().add(click_listener);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Draws the contact's icon, accuracy circle and label; despite its name, it overrides only
     * draw.
     */
    private class ClickListenerOverlay extends Overlay {
        private Paint text_paint = null; // Highlighting in the click.
        private Paint accuracy_paint = null; // Used to shade out the accuracy "round" area overlay
        private Paint label_background_paint = null; // Used to make the label appear more legible.
        private Paint label_background_border_paint = null; // Used to make the label appear more legible.
        private Bitmap map_icon = null;
        private MapView mMapView = null;

        private ClickListenerOverlay() {
            text_paint = new Paint();
            text_paint.setColor(0xff000000);
            text_paint.setAntiAlias(true);
            text_paint.setTextSize(16);
            text_paint.setTypeface(Typeface.DEFAULT_BOLD);

            accuracy_paint = new Paint();
            accuracy_paint.setColor(Color.argb(50, 25, 25, 25));
            accuracy_paint.setAntiAlias(true);

            label_background_paint = new Paint();
            label_background_paint.setColor(0xffffffff);
            label_background_paint.setAlpha(150);
            label_background_paint.setAntiAlias(true);
            label_background_paint.setStyle(Paint.Style.FILL);

            label_background_border_paint = new Paint();
            label_background_border_paint.setColor(0xff000000);
            label_background_border_paint.setStyle(Paint.Style.STROKE);

            map_icon = BitmapFactory.decodeResource(getResources(), R.drawable.map_icon);
            // The view is looked up here, and draw uses this view's projection rather than the
            // mapView argument.
            mMapView = (MapView) findViewById(R.id.map_view_id);
        }

        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            super.draw(canvas, mapView, shadow);
            // Maps calls draw in a shadow pass and a normal pass; only the normal pass paints, and
            // only when a contact was resolved.
            if (!shadow && mContactData != null) {

                Point screen_point = null;

                Location location = mContactData.getLocation();
                // Locations without geographic coordinates draw nothing.
                if (location != null && location.hasGeographicCoordinates()) {
                    GeoPoint point = new GeoPoint((int) (location.getLat() * 1000000), (int) (location.getLon() * 1000000));

                    // Converts the accuracy in metres to a pixel length at the current zoom level.
                    float number_pixels = mMapView.getProjection().metersToEquatorPixels((float) location.getAccuracy());

                    // Passing null makes toPixels allocate and return a new Point.
                    screen_point = mMapView.getProjection().toPixels(point, screen_point);

                    // The circle is drawn only when the accuracy length exceeds half the icon
                    // width; a 32 px icon needs more than 16 px. Its radius is then twice that
                    // length.
                    if (number_pixels > (map_icon.getWidth() / 2)) {
                        canvas.drawCircle(screen_point.x, screen_point.y, (2 * number_pixels), accuracy_paint);// The shaded circle for the accuracy location
                    }
                    // Centres the icon on the point by subtracting half its width and height.
                    canvas.drawBitmap(map_icon, (screen_point.x - (map_icon.getWidth() / 2)), (screen_point.y - (map_icon.getHeight() / 2)), text_paint); // The icon used for the location

                    String displayStr = mContactData.getDisplayName();

                    // The local name and the area are each appended only when non-null, giving
                    // display name, local name and area separated by commas.
                    String addStr = location.getLocalname();
                    if (addStr != null) {
                        displayStr += ", " + addStr;
                    }

                    addStr = location.getArea();
                    if (addStr != null) {
                        displayStr += ", " + addStr;
                    }

                    int str_width = (int) text_paint.measureText(displayStr);
                    // ascent() is negative, so the rectangle spans from 4 px below the baseline to
                    // 2 px above the top of the text.
                    int str_height = (int) text_paint.ascent();

                    RectF rec = new RectF(screen_point.x + 10, screen_point.y + 4, screen_point.x + str_width + 10, screen_point.y + str_height - 2);
                    canvas.drawRect(rec, label_background_paint);
                    canvas.drawRect(rec, label_background_border_paint);
                    // The text starts 4 px right of the icon's right edge and uses the point's y
                    // as its baseline.
                    canvas.drawText(displayStr, screen_point.x + (map_icon.getWidth() / 2) + 4, screen_point.y, text_paint);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported after the superclass call, the reverse of the order ActivityBase uses for
        // resume and pause.
        NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_PAUSE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

}
