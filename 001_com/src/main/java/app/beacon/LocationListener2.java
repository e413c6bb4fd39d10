package app.beacon;

import android.location.Location;

public interface LocationListener2 {
    /**
     * Called with each new location.
     */
    void onLocationUpdate(Location location);
}
