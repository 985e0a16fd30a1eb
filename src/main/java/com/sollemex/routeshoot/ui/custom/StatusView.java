/*
 * Shows live speed, altitude and trip distance as three stacked text lines over the preview.
 * setLocation and setDistance store raw metric values and then redraw. updateUnits reads the unit
 * and HUD colour settings. show converts the stored values into the chosen units on every redraw,
 * so a change of units needs no new fix.
 */
package com.sollemex.routeshoot.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.util.Config;
import com.sollemex.routeshoot.util.Conversion;

/**
 * The HUD over the preview: speed, altitude and distance in the chosen units and HUD colour.
 */
public class StatusView extends LinearLayout {

    private final TextView speedText;
    private final TextView altitudeText;
    private final TextView distanceText;

    // Kept in metres and metres per second, converted when shown.
    private double speed;
    private double altitude;
    private double distance;

    /**
     * These start as metric and are replaced from Config by updateUnits, which reset also calls.
     */
    private boolean metric = true;
    private String speedUnits = "km/h";
    private String elevationUnits = "m";
    private String distanceUnits = "km";

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        speedText = new TextView(context);
        altitudeText = new TextView(context);
        distanceText = new TextView(context);
        addView(speedText);
        addView(altitudeText);
        addView(distanceText);
    }

    /**
     * Location speed is in metres per second and altitude in metres; both are stored unconverted
     * and shown at once.
     */
    public void setLocation(Location location) {
        speed = location.getSpeed();
        altitude = location.getAltitude();
        show();
    }

    public void setDistance(double metres) {
        distance = metres;
        show();
    }

    public void reset() {
        speed = 0;
        altitude = 0;
        distance = 0;
        updateUnits();
    }

    /** Re-reads the units and the HUD colour, then shows the values again. */
    public void updateUnits() {
        metric = Config.isMetric();
        speedUnits = Config.getSpeedUnits();
        elevationUnits = Config.getElevationUnits();
        distanceUnits = Config.getDistanceUnits();
        String colour = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(
                getResources().getString(R.string.pref_key_hud_colour),
                getResources().getString(R.string.pref_default_hud_colour));
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so the
        // setting must hold a colour it accepts.
        int color = Color.parseColor(colour);
        speedText.setTextColor(color);
        altitudeText.setTextColor(color);
        distanceText.setTextColor(color);
        show();
    }

    private void show() {
        double shownSpeed = metric ? Conversion.metresPerSecToKiloPerHour(speed) : Conversion.metresPerSecToMilesPerHour(speed);
        double shownAltitude = metric ? altitude : Conversion.metresToFeet(altitude);
        // Metric distance is divided here, so 2500 m shows as 2.50 km; speed and imperial values
        // go through Conversion. String.format uses the default locale, so the decimal mark may be
        // a comma.
        double shownDistance = metric ? distance / 1000 : Conversion.metresToMiles(distance);
        speedText.setText(String.format("Speed: %.1f %s", shownSpeed, speedUnits));
        altitudeText.setText(String.format("Altitude: %.0f %s", shownAltitude, elevationUnits));
        distanceText.setText(String.format("Distance: %.2f %s", shownDistance, distanceUnits));
    }
}
