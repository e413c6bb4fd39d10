/*
 * Wraps BCLocationManager with a listener that forwards each location fix to the web service's
 * nearby-site queue, only while isCacheSitesNearbyByLocation was last read true, and always to the
 * registered SiteListener. The constructor reads that setting and registers for config changes,
 * and onConfigChanged re-reads it. startUpdates and stopUpdates do nothing in SDK lite mode and
 * use the active flag so repeated calls start or stop the manager only once.
 */
package app.beacon;

import android.content.Context;
import android.location.Location;

import com.valtenor.sdk.BCLocationManager;
import com.valtenor.sdk.BCLog;

/**
 * This class provides methods for interacting with Android location services.
 */
public class LocationClient implements SdkConfig.ConfigListener {

    public SiteListener listener;
    public LocationUpdateListener callback;
    public BCLocationManager locationManager;
    /**
     * Starts false; set only after the manager reports a successful start and cleared after
     * stopping.
     */
    public Boolean active;
    public boolean locationEnabled;

    public LocationClient() {
        callback = new LocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location location) {
                // Exceptions from either step are logged under BCLocationManagerClient and not
                // rethrown; one thrown by the web service call skips the listener notification.
                try {

                    // only send location update to web service when location is enabled
                    if (isEnabled()) {
                        ServiceLocator.getInstance().getWebService().queueSitesNearLocation(location);
                    }

                    // always notify listener
                    if (getListener() != null) {
                        getListener().onLocationUpdated(location);
                    }
                } catch (Exception ex) {
                    BCLog.Log.e("BCLocationManagerClient", ex.toString());
                }
            }
        };

        locationManager = new BCLocationManager(callback);
        locationManager.setDistanceThreshold(LocationConfig.getDefaultDistance());

        this.active = false;
        locationEnabled = ServiceLocator.getInstance().getConfig().isCacheSitesNearbyByLocation();
        ServiceLocator.getInstance().getConfig().addListener(this);
    }

    private boolean isEnabled() {
        return locationEnabled;
    }

    private SiteListener getListener() {
        return listener;
    }

    public void setListener(SiteListener listener) {
        this.listener = listener;
    }

    public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus() {
        return locationManager.getAuthorizationStatus();
    }

    public Location getLastLocation() {
        return locationManager.getLocation();
    }

    /**
     * Starts listening for location updates.
     */
    public void startUpdates(Context context) {
        if (ServiceLocator.getInstance().getConfig().isSdkLite()) {
            return;
        }
        if (isActive()) {
            return;
        }

        // If startUpdatingLocation returns false the client stays inactive, so a later call tries
        // again.
        if (locationManager.startUpdatingLocation(context)) {
            setActive(true);
        }
    }

    /**
     * Stops listening for location updates.
     */
    public void stopUpdates() {
        if (ServiceLocator.getInstance().getConfig().isSdkLite()) {
            return;
        }
        if (!isActive()) {
            return;
        }

        locationManager.stopUpdatingLocation();
        setActive(false);
    }

    public boolean isAuthorized() {
        // Requires both that location is enabled and that authorization is AUTHORIZED.
        return locationManager.isLocationEnabled() && locationManager.getAuthorizationStatus() == BCLocationManager.BCAuthorizationStatus.AUTHORIZED;
    }

    @Override
    public void onConfigChanged() {
        locationEnabled = ServiceLocator.getInstance().getConfig().isCacheSitesNearbyByLocation();
    }

    public final boolean isActive() {
        synchronized (active) {
            return active;
        }
    }

    public final void setActive(boolean active) {
        synchronized (this.active) {
            this.active = active;
        }
    }
}
