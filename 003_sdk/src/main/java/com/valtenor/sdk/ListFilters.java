/*
 * Filters and sorts lists of SDK entities. Each filter method wraps its test in a BCPredicate and
 * hands it to filter, which returns a new ArrayList of the matching items in input order and
 * leaves the input list untouched. The sort methods work differently: they reorder the given list
 * in place with Collections.sort and return that same list object, so every holder of the list
 * sees the new order.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class ListFilters {

    /**
     * The predicate runs once per item. An empty input gives an empty result, and a null input
     * list throws a NullPointerException at the for-each loop.
     */
    public static <T> List<T> filter(List<T> items, BCPredicate<T> predicate) {
        List<T> filteredItems = new ArrayList<>();
        for (T item : items) {
            if (predicate.apply(item)) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    public static List<BCBeacon> filterByProximity(List<BCBeacon> beacons, final BCBeacon.BCProximity proximity) {
        return filter(beacons, new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                // Each beacon must have a non-null proximity, because equals is called on it. A
                // null proximity argument matches no beacon.
                return beacon.getProximity().equals(proximity);
            }
        });
    }

    public static List<BCSiteActivityMonitor> filterBySiteState(List<BCSiteActivityMonitor> sites, final BCSite.BCSiteState state) {
        return filter(sites, new BCPredicate<BCSiteActivityMonitor>() {
            @Override
            public boolean apply(BCSiteActivityMonitor item) {
                // States are compared by reference with ==, not with equals.
                return item.getSiteState() == state;
            }
        });
    }

    public static List<BCBeacon> filterBySiteId(List<BCBeacon> beacons, final String siteId) {
        return filter(beacons, new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                // A beacon without a site ID is dropped rather than matched, so a null siteId
                // argument keeps no beacon.
                if (beacon.getSiteID() == null) {
                    return false;
                }
                return beacon.getSiteID().equals(siteId);
            }
        });
    }

    public static List<BCSite> filterByDistance(List<BCSite> sites, final Location location, final double radius) {
        return filter(sites, new BCPredicate<BCSite>() {
            @Override
            public boolean apply(BCSite site) {
                // Location.distanceTo returns metres, so radius must be in metres. A site without
                // a location is dropped. The bound is inclusive: a site exactly 500 m away is kept
                // when radius is 500.
                if (site.getLocation() != null) {
                    double distance = site.getLocation().distanceTo(location);
                    return distance <= radius;
                }
                return false;
            }
        });
    }

    /**
     * A notification is kept only when both of these hold. First, it has no fireInSite, or its
     * site ID is non-blank and equals the site's ID, or its name is non-blank and equals the
     * site's name. Second, it has no fireAfter, or fireAfter is not later than date. Example:
     * fireInSite has a blank ID and the name "Lobby", and the site is named "Lobby", so it matches
     * on the name.
     */
    public static List<BCLocalNotification> filterDueNotifications(List<BCLocalNotification> notifications, final BCSite site, final Date date) {
        return filter(notifications, new BCPredicate<BCLocalNotification>() {
            @Override
            public boolean apply(BCLocalNotification notification) {
                // Filter out notifications that don't apply to this site or region
                return ((notification.getFireInSite() == null) ||
                        ((!Strings.isBlank(notification.getFireInSite().getSiteID())
                                && notification.getFireInSite().getSiteID().equals(site.getSiteID())))
                        || (!Strings.isBlank(notification.getFireInSite().getName())
                        && notification.getFireInSite().getName().equals(site.getName())))
                        // Filter out notifications that we shouldn't fire yet
                        && (notification.getFireAfter() == null || notification.getFireAfter().getTime() <= date.getTime());
            }
        });

    }

    public static List<BCTeam> filterByOwner(List<BCTeam> teams, final String email) {
        return filter(teams, new BCPredicate<BCTeam>() {
            @Override
            public boolean apply(BCTeam item) {
                // A team without an owner is dropped. Otherwise the owner's user name must equal
                // email exactly.
                if (item.getOwner() == null) {
                    return false;
                }
                return item.getOwner().getUserName().equals(email);
            }
        });
    }

    /**
     * Only BCBeacon and BCSite items are tested. An item of any other type is always dropped,
     * whatever isSynced is.
     */
    public static <T> List<T> filterBySynced(List<T> entities, final boolean isSynced) {
        return filter(entities, new BCPredicate<T>() {
            @Override
            public boolean apply(T item) {
                if (item instanceof BCBeacon) {
                    BCBeacon beacon = (BCBeacon) item;
                    return beacon.isSynced() == isSynced;
                } else if (item instanceof BCSite) {
                    BCSite site = (BCSite) item;
                    return site.isSynced() == isSynced;
                }
                return false;
            }
        });
    }

    /**
     * Only BCBeacon and BCSite items are tested. A null team ID, or an item of any other type, is
     * dropped.
     */
    public static <T> List<T> filterByTeamId(List<T> entities, final String teamId) {
        return filter(entities, new BCPredicate<T>() {
            @Override
            public boolean apply(T item) {
                if (item instanceof BCBeacon) {
                    BCBeacon beacon = (BCBeacon) item;
                    if (beacon.getTeamID() == null) {
                        return false;
                    }
                    return beacon.getTeamID().equals(teamId);
                } else if (item instanceof BCSite) {
                    BCSite site = (BCSite) item;
                    if (site.getTeamID() == null) {
                        return false;
                    }
                    return site.getTeamID().equals(teamId);
                }
                return false;
            }
        });
    }

    /**
     * A negative accuracy counts as unknown. Unknown beacons go last when ascending and first when
     * descending, and compare equal to each other. Example: ascending, [2.0, -1, 0.5] becomes
     * [0.5, 2.0, -1]. Descending, the same list becomes [-1, 2.0, 0.5].
     */
    public static List<BCBeacon> sortBeaconsByAccuracy(List<BCBeacon> beacons, final boolean ascending) {
        Collections.sort(beacons, new Comparator<BCBeacon>() {
            @Override
            public int compare(BCBeacon lhs, BCBeacon rhs) {
                // Sort beacons with accuracy value of < 0 to back of list (or front if descending)
                if (lhs.getAccuracy() < 0 || rhs.getAccuracy() < 0) {
                    if (lhs.getAccuracy() < 0 && rhs.getAccuracy() < 0) {
                        return 0;
                    } else if (lhs.getAccuracy() < 0) {
                        return ascending ? 1  : -1;
                    } else if (rhs.getAccuracy() < 0) {
                        return ascending ? -1  : 1;
                    }
                }

                // Among beacons with known accuracy, this uses natural order, reversed when
                // descending.
                return ascending ? lhs.getAccuracy().compareTo(rhs.getAccuracy()) : -lhs.getAccuracy().compareTo(rhs.getAccuracy());
            }
        });
        return beacons;
    }

    public static List<BCTeam> sortTeamsByName(List<BCTeam> teams, final boolean ascending) {
        Collections.sort(teams, new Comparator<BCTeam>() {
            @Override
            public int compare(BCTeam lhs, BCTeam rhs) {
                // A new Collator is made for every comparison. TERTIARY strength makes case and
                // accent differences count, so "team" and "Team" are not equal. The result is
                // negated when descending.
                Collator localeComparator = Collator.getInstance(Locale.getDefault());
                localeComparator.setStrength(Collator.TERTIARY);
                return ascending ? localeComparator.compare(lhs.getName(), rhs.getName()) : -localeComparator.compare(lhs.getName(), rhs.getName());
            }
        });
        return teams;
    }

    /**
     * A site without a location goes last when ascending and first when descending. When
     * startingLocation is null, all located sites compare equal, and the stable Collections.sort
     * keeps their input order. A single comparison can compute the distance up to four times.
     */
    public static List<BCSite> sortSitesByDistance(List<BCSite> sites, final Location startingLocation, final boolean ascending) {
        Collections.sort(sites, new Comparator<BCSite>() {
            @Override
            public int compare(BCSite lhs, BCSite rhs) {
                if (lhs.getLocation() == null && rhs.getLocation() == null) {
                    return 0;
                } else if (lhs.getLocation() == null) {
                    return ascending ? 1 : -1;
                } else if (rhs.getLocation() == null) {
                    return ascending ? -1 : 1;
                }
                if (startingLocation == null) {
                    return 0;
                }
                if (lhs.getLocation().distanceTo(startingLocation) < rhs.getLocation().distanceTo(startingLocation)) {
                    return ascending ? -1 : 1;
                } else if (lhs.getLocation().distanceTo(startingLocation) > rhs.getLocation().distanceTo(startingLocation)) {
                    return ascending ? 1 : -1;
                } else {
                    return 0;
                }
            }
        });
        return sites;
    }


}
