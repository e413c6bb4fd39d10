/*
 * Callback interface that receives each new Location.
 */
package app.beacon;

import android.location.Location;

public interface LocationUpdateListener {
    void onLocationUpdate(Location location);
}
