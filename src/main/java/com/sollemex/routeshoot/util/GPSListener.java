/*
 * Turns location fixes and three-axis sensor readings into map updates and recorded KML
 * placemarks. While recording, or while a KML file is open, sensor events buffer x, y and z
 * readings into three lists. Each fix moves the status view and the map camera. If a KML file
 * exists, the fix also averages the buffered readings into a placemark with the elapsed time,
 * updates the distance and adds linear bookmarks for slots 1 to 3. The lists and mInitialized are
 * shared by the two callbacks: a fix clears the flag, and the next sensor event swaps in empty
 * lists.
 */
package com.sollemex.routeshoot.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class GPSListener implements LocationListener, SensorEventListener {

    private boolean mInitialized = false;
    /**
     * Readings buffered since the last fix; they are replaced, not cleared, once mInitialized is
     * false.
     */
    private List<Double> xList = new ArrayList<>();
    private List<Double> yList = new ArrayList<>();
    private List<Double> zList = new ArrayList<>();


    private double minX, maxX, minY, maxY, minZ, maxZ;

    @Override
    public void onLocationChanged(Location currentLocation) {
        // While the activity is not active, no map or file work is done and the fix is dropped.
        if (!MainActivity.active)
            return;

        try {
            MainActivity.mStatusView.setLocation(currentLocation);
            float currentZoom = MainActivity.mMap.getCameraPosition().zoom;
            // Re-centres on the fix at the current zoom, so the user's zoom level is kept.
            MainActivity.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                    currentLocation.getLatitude(), currentLocation.getLongitude()), currentZoom));

            if (!(MainActivity.mKMLFile == null)){
                List<Double> xListParam = xList;
                List<Double> yListParam = yList;
                List<Double> zListParam = zList;
                // the next sensor reading starts fresh lists
                mInitialized = false;

                // If no sensor reading arrived since the last fix, these are still the previous
                // lists and are averaged again; with no readings at all the average is 0.
                double xAverage = getAvg(xListParam);
                getStndDev(xListParam, xAverage);

                double yAverage = getAvg(yListParam);
                getStndDev(yListParam, yAverage);

                double zAverage = getAvg(zListParam);
                getStndDev(zListParam, zAverage);

                // Seconds since the timer's base on the elapsedRealtime clock, truncated: a base
                // of 10,000 ms and a current time of 75,500 ms give 65.
                int elapsedSeconds = (int) ((SystemClock.elapsedRealtime() - MainActivity.mTimeDisplay.getBase())/1000);
                MainActivity.mKMLFile.addPlaceMark(currentLocation,elapsedSeconds,(float)xAverage,(float)yAverage,(float)zAverage);
                MainActivity.mStatusView.setDistance(MainActivity.mKMLFile.getElapsedDistance());

                // Each of the three bookmark slots that is active gets a point at this fix.
                if(MainActivity.bookmarkManager.isBookmarking(1)){
                    MainActivity.bookmarkManager.addLinearBookmark(currentLocation, 1);
                }
                if(MainActivity.bookmarkManager.isBookmarking(2)){
                    MainActivity.bookmarkManager.addLinearBookmark(currentLocation, 2);
                }
                if(MainActivity.bookmarkManager.isBookmarking(3)){
                    MainActivity.bookmarkManager.addLinearBookmark(currentLocation, 3);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // While recording, losing GPS leaves the controls alone and shows no alert; otherwise
        // recording is disabled and the user is told GPS is unavailable.
        if(! MainActivity.isRecording) {
            ((MainActivity)MainActivity.Context).enableRecording(false);
            Alerts.showAlertDialog(MainActivity.Context,R.string.gps_unavailable);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if(! MainActivity.isRecording) {
            ((MainActivity)MainActivity.Context).enableRecording(true);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    private double getAvg(List<Double> parameters){
        double sum = 0;
        // Arithmetic mean: readings 1.0, 2.0 and 6.0 give 3.0.
        for ( Double dVal : parameters){
            sum += dVal;
        }
        // A fix before any sensor reading has no readings to average.
        return parameters.isEmpty() ? 0 : sum / parameters.size();
    }

    private double getStndDev(List<Double> parameters, double avg){
        double sumAvgDiff = 0;
        for ( Double dVal : parameters){
            sumAvgDiff += (dVal - avg) * (dVal - avg);
        }
        // Population form, dividing by n rather than n - 1.
        return Math.sqrt(sumAvgDiff / parameters.size());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        double xNew = event.values[0];
        double yNew = event.values[1];
        double zNew = event.values[2];

        // A loop segment records its KML without isRecording, so an open KML counts too.
        if ( MainActivity.isRecording || MainActivity.mKMLFile != null ){
            // The first reading after a fix starts new lists, and so does the very first reading,
            // since the flag starts false.
            if ( !mInitialized ){
                xList = new ArrayList<>();
                yList = new ArrayList<>();
                zList = new ArrayList<>();
                mInitialized = true;
            }

            xList.add(xNew);
            yList.add(yNew);
            zList.add(zNew);

            if ( xNew < minX ){
                minX = xNew;
            } else if ( xNew > maxX ){
                maxX = xNew;
            }

            if ( yNew < minY ){
                minY = yNew;
            } else if ( yNew > maxY ){
                maxY = yNew;
            }

            if ( zNew < minZ ){
                minZ = zNew;
            } else if ( zNew > maxZ ){
                maxZ = zNew;
            }
        }
    }
}
