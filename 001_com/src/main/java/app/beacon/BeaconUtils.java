/*
 * Decides whether a scanned beacon belongs to a region, and turns raw radio readings into a
 * distance, a proximity band, an identifier string and an advertisement type. Matching goes
 * through the BeaconMatcher interface. defaultMatcher delegates to isRegionMatch, which wraps the
 * UUID, major and minor checks in matchesRegion, while eddystoneNamespaceMatcher compares only
 * Eddystone namespace IDs. The other helpers are stateless static functions, so no call order is
 * needed.
 */
package app.beacon;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconApi;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCBeaconUpdates;

public class BeaconUtils {
    /**
     * Passing the BCBeaconInternal straight to isRegionMatch relies on it being usable as a
     * BCBeacon, and the result is exactly what matchesRegion decides.
     */
    public static BeaconUtils.BeaconMatcher defaultMatcher = new BeaconUtils.BeaconMatcher() {
        @Override
        public boolean matches(BCBeaconInternal entry, BCBeaconRegion region) {
            return BeaconUtils.isRegionMatch(entry, region);
        }
    };

    /**
     * Unlike matchesRegion, this matcher does not treat a blank region namespace as a wildcard; it
     * fails the match instead. A beacon matches only if it carries Eddystone data whose namespace
     * equals the region's, ignoring case, and a null beacon, region or Eddystone part gives false.
     */
    public static BeaconUtils.BeaconMatcher eddystoneNamespaceMatcher = new BeaconUtils.BeaconMatcher() {
        public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region) {
            if(region != null && beacon != null && ((BCBeaconApi) beacon).getEddystone() != null) {
                if(BleUtils.isNullOrBlank(region.getNamespaceID())) {
                    return false;
                } else if(((BCBeaconApi) beacon).getEddystone().getNamespaceID() == null) {
                    return false;
                } else if(!((BCBeaconApi) beacon).getEddystone().getNamespaceID().equalsIgnoreCase(region.getNamespaceID())) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
    };

    static {
        // Matcher on the first 18 characters of the identifier data; created but never stored
        new BeaconUtils.BeaconMatcher() {
            public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region) {
                if(region != null && beacon != null && !BleUtils.isNullOrBlank(((BCBeaconUpdates) beacon).getIdentifierData())) {
                    if(BleUtils.isNullOrBlank(region.getNamespaceID())) {
                        return false;
                    } else if(((BCBeaconUpdates) beacon).getIdentifierData().length() <= 18) {
                        return false;
                    } else {
                        String namespaceID = region.getNamespaceID();
                        String identifierData = ((BCBeaconUpdates) beacon).getIdentifierData();

                        if(!namespaceID.substring(0, 18).equalsIgnoreCase(identifierData.substring(0, 18))) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            }
        };
    }

    public BeaconUtils() {
    }

    /**
     * Computes distance = 10^((txPower - rssi) / 20). With rssi -79 and txPower -59 the exponent
     * is (-79 - -59) / -20 = 1, giving 10.0, and an rssi equal to txPower gives 1.0. The ints are
     * cast to float, so the division runs in float before Math.pow widens the result.
     */
    public static double calculateDistance(int rssi, int txPower) {
        return Math.pow(10.0D, ((float) rssi - (float) txPower) / -20.0F);
    }

    /**
     * The bands are below 0.5 for immediate, 0.5 up to below 3.0 for near, and above 3.0 for far.
     * A zero or negative distance, or NaN, fails every comparison and falls through to unknown.
     */
    public static BCBeacon.BCProximity getProximity(double distance) {
        if(distance > 0.0D && distance < 0.5D) {
            return BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
        } else if(distance >= 0.5D && distance < 3.0D) {
            return BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
        } else if(distance > 3.0D) {
            return BCBeacon.BCProximity.BC_PROXIMITY_FAR;
        } else {
            return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
        }
    }

    /**
     * Joins the parts with colons, so "abc", 1, 2 gives "abc:1:2" and "abc", 1, null gives
     * "abc:1". A minor without a major is dropped, so "abc", null, 5 gives "abc". A null or blank
     * UUID returns null whatever the other parts are.
     */
    public static String buildIdentifier(String uuid, Integer major, Integer minor) {
        return BleUtils.isNullOrBlank(uuid)?null:(major != null && minor != null?uuid + ':' + major + ':' + minor:(major != null?uuid + ':' + major:new StringBuilder().append(uuid).toString()));
    }

    /**
     * Each region field acts as a wildcard when it is unset, meaning a blank UUID or a null major
     * or minor. When a field is set, the beacon must hold the same value: UUIDs are compared
     * ignoring case, and major and minor are compared with equals. A region with no fields set
     * matches every beacon.
     */
    public static boolean matchesRegion(BCBeacon beacon, BCBeaconRegion region) {
        if(!BleUtils.isNullOrBlank(region.getProximityUUIDString()) && (BleUtils.isNullOrBlank(beacon.getProximityUUIDString()) || !beacon.getProximityUUIDString().equalsIgnoreCase(region.getProximityUUIDString()))) {
            return false;
        } else if((region.getMajor() != null) && (beacon.getMajor() == null || !beacon.getMajor().equals(region.getMajor()))) {
            return false;
        } else if(region.getMinor() != null && (beacon.getMinor() == null || !beacon.getMinor().equals(region.getMinor()))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Codes 1 to 9 each map to their own listed ad type; 0 and any other value give the unknown
     * type.
     */
    public static BCBeaconUpdates.BCBeaconAdType getAdType(int type) {
        if(type == 0) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
        } else if(type == 1) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SPHYNX_1;
        } else if(type == 2) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2;
        } else if(type == 3) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3;
        } else if(type == 4) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1;
        } else if(type == 5) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_4;
        } else if(type == 6) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_2;
        } else if(type == 7) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_1;
        } else if(type == 8) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_2;
        } else {
            return type == 9 ? BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_ENCRYPED_STATUS : BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
        }
    }

    public static boolean isRegionMatch(BCBeacon beacon, BCBeaconRegion region) {
        return !matchesRegion(beacon, region)?false:true;
    }

    public interface BeaconMatcher {
        boolean matches(BCBeaconInternal beacon, BCBeaconRegion region);
    }
}
