/*
 * Turns raw beacon readings into derived values: a distance from signal strength, a proximity band
 * from that distance, a lookup key from a name and two optional numbers, and an advertisement type
 * from its numeric id. The methods are static and keep no state.
 */
package com.valtenor.sdk;

class BCBeaconAdTypeResolver {

    /**
     * Log-distance estimate with an exponent of 20: distance = 10^((txPower - rssi) / 20). With
     * rssi -69 and txPower -59 the exponent is 0.5, which gives about 3.16. An rssi equal to
     * txPower gives 1.0.
     */
    public static double distanceFromRssi(int rssi, int beaconTxPower) {
        return (Math.pow(10.0, ((float) rssi - (float) beaconTxPower) / -20.0f));
    }


    /**
     * A zero, negative or NaN distance fails every comparison and falls through to unknown.
     */
    public static BCBeacon.BCProximity proximityForDistance(double distance) {
        if (distance > 0 && distance < 0.5) {
            return BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
        } else if (distance >= 0.5 && distance < 3) {
            return BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
        } else if (distance > 3) {
            return BCBeacon.BCProximity.BC_PROXIMITY_FAR;
        }
        return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }

    /**
     * A blank key yields null. A non-negative second gives "key:first:second". Otherwise a
     * non-negative first gives "key:first", and failing that the key alone is returned. For
     * example ("k", 5, null) gives "k:5" and ("k", null, null) gives "k".
     */
    public static String beaconKey(String key, Integer first, Integer second) {
        if (!Strings.isBlank(key)) {
            if (second != null && second.intValue() >= 0) {
                return key + ":" + first + ":" + second;
            } else {
                return first != null && first.intValue() >= 0 ? key + ":" + first : "" + key;
            }
        } else {
            return null;
        }
    }

    /**
     * Ids 1 to 8 map to fixed ad types. Id 0 and any other value, including negatives, map to
     * unknown.
     */
    public static BCBeaconUpdates.BCBeaconAdType adTypeFromId(int id) {
        if (id == 0) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
        } else if (id == 1) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SPHYNX_1;
        } else if (id == 2) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2;
        } else if (id == 3) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3;
        } else if (id == 4) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1;
        } else if (id == 5) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_4;
        } else if (id == 6) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_2;
        } else if (id == 7) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_1;
        } else {
            return id == 8 ? BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_2 : BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
        }
    }
}
