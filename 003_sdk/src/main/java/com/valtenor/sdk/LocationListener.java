/*
 * A single callback that delivers a Location update.
 */
package com.valtenor.sdk;

import android.location.Location;

interface LocationListener {
    void onLocation(Location location);
}
