package com.valtenor.sdk;

import android.content.Context;
import android.location.Location;

/**
 * A LocationClient adapts BCLocationManager for use in a ValteNorService.
 */
class LocationClient {

    private static BCLocationManager locationManager;

    private final BCLocationManager ownManager;

    private Boolean running;

    private boolean forwardLocations;

    private boolean isRunning() {
        // The lock is taken on the Boolean currently held in running, which setRunning replaces.
        synchronized (running) {
            return running;
        }
    }

    private void setRunning(boolean value) {
        synchronized (running) {
            running = value;
        }
    }

    private SiteListener listener;


    public LocationClient() {

        // The manager is static, so each new LocationClient replaces the one used by the static
        // authorization methods.
        ownManager = new BCLocationManager(this.locationListener);
        locationManager = ownManager;
        locationManager.setLocationOptions(BeaconSyncApi.getLocationOptions());
        this.running = false;
        forwardLocations = ServiceLocator.getInstance().getSettings().isLocationForwardingEnabled();
    }

    /**
     * Runs the given handler on every location update.
     */
    public void setListener(SiteListener listener) {
        this.listener = listener;
    }

    /**
     * An enum indicating whether the user has authorized the use of the location service.
     */
    public static BCLocationManager.BCAuthorizationStatus getAuthorizationStatus() {
        return locationManager.getAuthorizationStatus();
    }

    /**
     * isAuthorized determines if the user has authorized the use of the location service.
     */
    public static boolean isAuthorized() {
        return getAuthorizationStatus() == BCLocationManager.BCAuthorizationStatus.AUTHORIZED;
    }

    /**
     * LastLocation obtains the last known location.
     */
    public Location getLastLocation() {
        return locationManager.getLastLocation();
    }

    /**
     * Start the location manager.
     */
    public void start(Context context) {
        if (!isRunning()) {
            // Running is set only when the manager reports a successful start, so a failed start
            // can be retried.
            if (ownManager.start(context)) {
                setRunning(true);
            }
        }
    }

    /**
     * Stop the location manager.
     */
    public void stop() {
        if (isRunning()) {
            ownManager.stop();
            setRunning(false);
        }
    }

    /**
     * isAvailable determines if the location manager is turned on and authorized.
     */
    public boolean isAvailable() {
        return locationManager.isEnabled() && locationManager.getAuthorizationStatus() == BCLocationManager.BCAuthorizationStatus.AUTHORIZED;
    }


    // Privates


    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocation(Location location) {
            // Exceptions from the reporter or listener are logged and dropped, so one bad update
            // does not stop later ones.
            try {
                // Forwarding is read once in the constructor; changing the setting later has no
                // effect on this client.
                if (forwardLocations) {
                    ServiceLocator.getInstance().getLocationReporter().reportLocation(location);
                }
                if (listener != null) {
                    listener.onLocationUpdate(location);
                }
            } catch (Exception e) {
                BCLog.Log.e("BCLocationManagerClient", e.toString());
            }
        }
    };

}
