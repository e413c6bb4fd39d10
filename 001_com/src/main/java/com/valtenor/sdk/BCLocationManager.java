package com.valtenor.sdk;

import app.beacon.LocationUpdateListener;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

/**
 * To gain access to a device's location, the app needs either of these permissions:
 * - Fine location (`android.permission.ACCESS_FINE_LOCATION`)
 * - Coarse location (`android.permission.ACCESS_COARSE_LOCATION`)
 */
public class BCLocationManager {
    public enum BCAuthorizationStatus {
        AUTHORIZED,
        NOT_DETERMINED }

    public LocationManager locationManager;
    public LocationListener locationListener = new LocationChangeListener(this);
    public LocationUpdateListener callback;
    public Location lastLocation;
    /**
     * Boxed so it can serve as a lock, but every assignment swaps in a different Boolean object,
     * so isRunning and setRunning may lock different monitors.
     */
    public volatile Boolean updating;

    /**
     * BCLocationManager
     */
    public BCLocationManager(LocationUpdateListener callback) {
        this.callback = callback;
        this.updating = false;

        // A freshly constructed Location has latitude and longitude 0 and is no fix, so
        // lastLocation starts null until a real location arrives.
        lastLocation = new Location(LocationManager.NETWORK_PROVIDER);
        if (lastLocation.getLatitude() == 0  &&  lastLocation.getLongitude() == 0) {
            lastLocation = null;
        }
    }

    /**
     * Distance threshold (in meters) for location updates; currently has no effect.
     * @param distance Distance threshold (in meters)
     */
    public void setDistanceThreshold(double distance) {
        // TODO: To be supported
    }

    /**
     * Return the current location
     * @return the last known location, or null
     */
    public Location getLocation() {
        BCLog.Log.d("BCLocationManager", "getLocation");
        if (lastLocation == null) {
            return null;
        }

        // Locks the current Location object, not the field, so a writer that reassigns the field
        // does not wait for this block.
        synchronized (lastLocation) {
            return lastLocation;
        }
    }

    /**
     * Indicate authorization status of a location manager
     * @return BCAuthorizationStatus
     */
    public BCAuthorizationStatus getAuthorizationStatus() {
        // Stays NOT_DETERMINED when the service context is null or the permission lookup throws;
        // there is no denied state.
        BCAuthorizationStatus status = BCAuthorizationStatus.NOT_DETERMINED;
        try {
            if (ValteNorSDKService.getServiceContext() != null) {
                PackageManager pm = ValteNorSDKService.getServiceContext().getPackageManager();
                String packageName = ValteNorSDKService.getServiceContext().getPackageName();

                // Fine OR Coarse permission
                if (pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED
                    || pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED) {
                    status = BCAuthorizationStatus.AUTHORIZED;
                }
            }
        } catch (Exception e) {
            BCLog.Log.e("BCLocationManager", e.toString());
        }

        return status;
    }

    /**
     * Indicate whether the location service is enabled or disabled
     * @return Location service is enabled(true) or disabled(false)
     */
    public boolean isLocationEnabled() {
        if (ValteNorSDKService.getServiceContext() == null)
            return false;

        // From KitKat on, the single LOCATION_MODE setting is read; older releases are judged by
        // whether the allowed-providers list is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(ValteNorSDKService.getServiceContext().getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
                if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                    return false;
                }
            } catch (Exception e) {
                // A missing setting or a read failure is treated as location being off.
                return false;
            }
        } else {
            try {
                String locationProviders = Settings.Secure.getString(ValteNorSDKService.getServiceContext().getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                if (TextUtils.isEmpty(locationProviders)) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Start generating location updates
     * @return Start to request(true) or not(false)
     */
    public boolean startUpdatingLocation(Context context) {
        // Permission is checked before the context, so a null context with no permission logs the
        // permission error rather than returning silently.
        if (getAuthorizationStatus() != BCAuthorizationStatus.AUTHORIZED) {
            Log.e("BCLocationManager", "Location Service Permission is not granted.");
            return false;
        }

        BCLog.Log.d("BCLocationManager", "startUpdatingLocation");

        if (context == null) return false;
        // The system service is fetched once and reused; later calls ignore the context passed in.
        if (locationManager == null) {
            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager == null) return false;

        // Last known location
        Location mLastKnownLocation = locationManager.getLastKnownLocation(getProviderName());
        if (mLastKnownLocation != null) {
            lastLocation = mLastKnownLocation;
            BCLog.Log.d("BCLocationManager", "mLastKnownLocation:%s, %s", mLastKnownLocation.getProvider(), lastLocation.toString());
        }

        // Registration happens before the running flag is set, so an update delivered in between
        // is stored but not passed to the callback. A failed registration starts nothing.
        if (!registerLocationChanged()) return false;
        setRunning(true);
        return true;
    }

    /**
     * Stop generating location updates
     */
    public void stopUpdatingLocation() {
        BCLog.Log.d("BCLocationManager", "stopUpdatingLocation");

        // Removing the listener also cancels nothing already posted; a pending refresh task checks
        // isRunning and does nothing once this has cleared it.
        unregisterLocationChanged();
        setRunning(false);
    }

    public final boolean isRunning() {
        synchronized (updating) {
            return updating;
        }
    }

    public final void setRunning(boolean running) {
        synchronized (updating) {
            updating = running;
        }
    }

    public final String getProviderName() {
        // The fused provider constant only exists on newer API levels; registration failures for
        // it are caught, logged and reported below.
        return LocationManager.FUSED_PROVIDER;
    }

    /** Requests location updates from the provider; false when the registration fails */
    public final boolean registerLocationChanged() {
        BCLog.Log.d("BCLocationManager", "registerLocationChanged");
        try {
            // Asks for updates at most every 600000 ms (10 minutes) and only after 2000 m of
            // movement.
            locationManager.requestLocationUpdates(getProviderName(),
                    600000L, 2000.0F,
                    locationListener);
        } catch(Exception e) {
            BCLog.Log.d("BCLocationManager", "%s does not exist.", getProviderName());
            return false;
        }
        return true;
    }

    /** Removes the location update listener */
    public final void unregisterLocationChanged() {
        try {
            locationManager.removeUpdates(locationListener);
            BCLog.Log.d("BCLocationManager", "unregisterLocationChanged");
        } catch(Exception e) {
            BCLog.Log.d("BCLocationManager", "unregisterLocationChanged fails.");
        }
    }
}
