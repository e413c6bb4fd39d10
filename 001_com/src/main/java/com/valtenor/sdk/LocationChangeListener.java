/*
 * Receives location updates for a BCLocationManager and stores each one as its lastLocation. While
 * the manager is running, each update goes to the callback, updates are removed, and a
 * PeriodicRefreshTask is posted 600000 ms (ten minutes) later to register again.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;

public class LocationChangeListener implements LocationListener {
    public final BCLocationManager manager;

    public LocationChangeListener(BCLocationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Set up the last location
            BCLog.Log.d("BCLocationManager", "location_change:%s, %s", location.getProvider(), location);

            // Gives the synchronized block below a non-null object to lock on.
            if (manager.lastLocation == null) {
                manager.lastLocation = location;
            }

            synchronized (manager.lastLocation) {
                manager.lastLocation = location;
            }

            // While running, deliver to the callback and pause updates
            if (manager.isRunning()) {
                manager.callback.onLocationUpdate(location);
                // Removing updates after each delivery limits the callback to one location per
                // registration.
                manager.unregisterLocationChanged();

                // Set up the handler for requesting periodic location
                new Handler().postDelayed(new PeriodicRefreshTask(this),
                        600000L);
            }
        }
    }
}
