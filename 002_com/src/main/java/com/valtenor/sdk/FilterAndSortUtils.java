/*
 * Filters and orders beacons, sites and regions with Guava predicates and orderings. Each filter
 * keeps the elements whose property matches the argument. All filters except the proximity filter
 * copy the matches into a new ImmutableList, and both sorts return sorted copies, so the input
 * lists are not changed. Distances come from Android Location.distanceTo and are in meters.
 */
package com.valtenor.sdk;

import android.location.Location;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

public class FilterAndSortUtils {

    public static Iterable<BCBeacon> filteredArrayUsingProximity(ImmutableList<BCBeacon> beacons, final BCBeacon.BCProximity proximity) {
        // Returns Guava's lazy filtered view rather than a copy, so the predicate runs again each
        // time the result is iterated.
        return Iterables.filter(beacons, new Predicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                return beacon.getProximity().equals(proximity);
            }
        });
    }

    public static ImmutableList<BCSiteActivityMonitor> filteredArrayUsingSiteState(ImmutableList<BCSiteActivityMonitor> beacons, final BCSite.BCSiteState state) {
        Iterable<BCSiteActivityMonitor> results = Iterables.filter(beacons, new Predicate<BCSiteActivityMonitor>() {
            @Override
            public boolean apply(BCSiteActivityMonitor result) {
                if (result.getSiteState() == state) {
                    return true;
                }
                return false;
            }
        });
        // Copies the matches eagerly, so each predicate here runs once per element instead of on
        // every iteration.
        return (new ImmutableList.Builder()).addAll(results).build();
    }

    public static ImmutableList<BCBeacon> filteredArrayUsingSiteID(ImmutableList<BCBeacon> beacons, final String siteID) {
        Iterable<BCBeacon> results = Iterables.filter(beacons, new Predicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                // Beacons without a site ID are dropped before equals is called on their ID.
                if (beacon.getSiteID() == null) {
                    return false;
                }
                return (beacon.getSiteID().equals(siteID));
            }
        });
        return (new ImmutableList.Builder()).addAll(results).build();
    }

    public static ImmutableList<BCSite> filteredArrayUsingLocation(ImmutableList<BCSite> sites, final Location location, final double distanceFilterInMeters) {
        Iterable<BCSite> results = Iterables.filter(sites, new Predicate<BCSite>() {
            @Override
            public boolean apply(BCSite site) {
                // Sites with no location never pass. The bound is inclusive: a site exactly 100.0
                // m away is kept under a 100 m filter.
                if (site.getLocation() != null) {
                    float distanceFromSite = site.getLocation().distanceTo(location);
                    if (distanceFromSite <= distanceFilterInMeters) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
        return (new ImmutableList.Builder()).addAll(results).build();
    }

    public static ImmutableList<BCBeaconRegion> filteredArrayUsingIdentifier(ImmutableList<BCBeaconRegion> regions, final String identifier) {
        Iterable<BCBeaconRegion> results = Iterables.filter(regions, new Predicate<BCBeaconRegion>() {
            @Override
            public boolean apply(BCBeaconRegion region) {
                return (region.getIdentifier().equals(identifier));
            }
        });
        return (new ImmutableList.Builder()).addAll(results).build();
    }

    public static ImmutableList<BCBeacon> sortedArrayUsingAccuracyAscending(Iterable<BCBeacon> beacons) {
        // Orders beacons by their accuracy value, smallest first; sortedCopy is stable, so beacons
        // with equal accuracy keep their input order.
        Ordering<BCBeacon> accuracyOrdering = Ordering.natural().onResultOf(new Function<BCBeacon, Double>() {
            @Override
            public Double apply(BCBeacon beacon) {
                return beacon.getAccuracy();
            }
        });

        ImmutableList<BCBeacon> sortedBeacons = (new ImmutableList.Builder()).addAll(accuracyOrdering.sortedCopy(beacons)).build();
        return sortedBeacons;
    }

    public static ImmutableList<BCSite> sortedArrayUsingLocation(ImmutableList<BCSite> sites, final Location location, boolean ascending) {
        // Sites without a location map to -1, which is below any real distance, so they sort first
        // when ascending and last when descending.
        Ordering<BCSite> distanceOrdering = Ordering.natural().onResultOf(new Function<BCSite, Float>() {
            @Override
            public Float apply(BCSite site) {
                if (site.getLocation() != null) {
                    return site.getLocation().distanceTo(location);
                }
                return -1f;
            }
        });
        // reverse flips the whole ordering: distances 20 and 50 plus one missing location give
        // [missing, 20, 50] ascending and [50, 20, missing] descending.
        if (!ascending) {
            return (new ImmutableList.Builder()).addAll(distanceOrdering.reverse().sortedCopy(sites)).build();
        } else {
            return (new ImmutableList.Builder()).addAll(distanceOrdering.sortedCopy(sites)).build();
        }
    }
}
