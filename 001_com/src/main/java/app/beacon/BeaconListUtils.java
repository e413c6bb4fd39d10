/*
 * Static helpers that filter and sort lists of SDK beacons, sites, regions, local notifications
 * and teams. Every filter except filterByRoleId builds a predicate and passes it to the generic
 * filter method, which returns a new list in the input's order and leaves the input unchanged. The
 * sort methods instead reorder the given list in place with Collections.sort and return that same
 * list, so callers see the change in their own list.
 */
package app.beacon;

import android.location.Location;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCLocalNotification;
import com.valtenor.sdk.BCNetworkAccess;
import com.valtenor.sdk.BCNetworkAccessRole;
import com.valtenor.sdk.BCPredicate;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCSiteActivityMonitor;
import com.valtenor.sdk.BCSiteInternal;
import com.valtenor.sdk.BCTeam;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A collection of utilities for processing and filtering lists of BCBeacons/BCSites.
 */
public class BeaconListUtils {

    /**
     * Filter a beacons list by proximity.
     */
    public static List<BCBeacon> filterByProximity(List<BCBeacon> beacons, final BCBeacon.BCProximity proximity) {
        // Uses equals on each beacon's proximity, so that value must be non-null for every beacon.
        return filter(beacons, new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon beacon) {
                return beacon.getProximity().equals(proximity);
            }
        });
    }

    public static List<BCSiteActivityMonitor> filterBySiteState(List<BCSiteActivityMonitor> beacons, final BCSite.BCSiteState siteState) {
        return filter(beacons, new BCPredicate<BCSiteActivityMonitor>() {
            @Override
            public boolean apply(BCSiteActivityMonitor beacon) {
                // Compares by identity, so a null siteState matches monitors whose state is null.
                return beacon.getSiteState() == siteState;
            }
        });
    }

    /**
     * Filter a beacon list by the site guid that owns each.
     */
    public static List<BCBeaconInternal> filterBySiteId(List<BCBeaconInternal> beacons, final String siteID) {
        return filter(beacons, new BCPredicate<BCBeaconInternal>() {
            @Override
            public boolean apply(BCBeaconInternal beacon) {
                // Beacons with no site ID never match, even when siteID is null.
                return beacon.getSiteID() != null && beacon.getSiteID().equals(siteID);
            }
        });
    }

    /**
     * Filter a site list by the maximum distance to the provided location.
     */
    public static List<BCSiteInternal> filterByDistance(List<BCSiteInternal> sites, final Location fromLocation, final double maxDistance) {
        return filter(sites, new BCPredicate<BCSiteInternal>() {
            @Override
            public boolean apply(BCSiteInternal site) {
                // Location.distanceTo gives meters, so maxDistance is in meters and the bound is
                // inclusive; sites without a location are dropped.
                return site.getLocation() != null && site.getLocation().distanceTo(fromLocation) <= maxDistance;
            }
        });
    }

    /**
     * Filter a BCBeaconRegion list by the provided identifier string.
     */
    public static List<BCBeaconRegion> filterByIdentifier(List<BCBeaconRegion> regions, final String identifier) {
        return filter(regions, new BCPredicate<BCBeaconRegion>() {
            @Override
            public boolean apply(BCBeaconRegion beacon) {
                // A null identifier argument matches nothing, since String.equals(null) is false.
                return beacon.getIdentifier().equals(identifier);
            }
        });
    }

    /**
     * Filter a BCBeaconRegion list by isAppManaged.
     */
    public static List<BCBeaconRegion> filterByAppManaged(List<BCBeaconRegion> regions, final boolean isAppManaged) {
        return filter(regions, new BCPredicate<BCBeaconRegion>() {
            @Override
            public boolean apply(BCBeaconRegion beacon) {
                // isAppManaged is a boxed value: null never matches, otherwise it is unboxed and
                // compared.
                return beacon.isAppManaged() != null && beacon.isAppManaged() == isAppManaged;
            }
        });
    }

    /**
     * Filter a BCLocalNotification list by the site they fire in (matched by site id or name; no site
     * matches any) and by whether their fire-after time has passed.
     */
    public static List<BCLocalNotification> filterByFireInSite(List<BCLocalNotification> notifications, final BCSite site, final Date currentfireAfterTS) {
        return filter(notifications, new BCPredicate<BCLocalNotification>() {
            @Override
            public boolean apply(BCLocalNotification beacon) {
                // Because && binds tighter than ||, the site test passes when the notification has
                // no fire-in site, or its non-blank site ID equals the site's ID, or its non-blank
                // name equals the site's name. The time test then passes when fireAfter is null or
                // not later than currentfireAfterTS. Example: fireAfter and the current time both
                // at 1000 ms passes.
                return (beacon.getFireInSite() == null
                        || !BleUtils.isNullOrBlank(beacon.getFireInSite().getSiteID()) &&
                        beacon.getFireInSite().getSiteID().equals(site.getSiteID())
                        || !BleUtils.isNullOrBlank(beacon.getFireInSite().getName()) &&
                        beacon.getFireInSite().getName().equals(site.getName()))
                        && (beacon.getFireAfter() == null || beacon.getFireAfter().getTime() <= currentfireAfterTS.getTime());
            }
        });
    }

    /**
     * Filter a BCTeam list by owner name.
     */
    public static List<BCTeam> filterByOwnerName(List<BCTeam> teams, final String ownerName) {
        return filter(teams, new BCPredicate<BCTeam>() {
            @Override
            public boolean apply(BCTeam team) {
                // Teams without an owner never match.
                return team.getOwner() != null && team.getOwner().getUserName().equals(ownerName);
            }
        });
    }

    /**
     * Filter a list by their synced status.
     */
    public static <T> List<T> filterBySynced(List<T> items, final boolean synced) {
        return filter(items, new BCPredicate<T>() {
            @Override
            public boolean apply(T item) {
                // Items that are neither beacons nor sites never match.
                if (item instanceof BCBeaconInternal) {
                    return (((BCBeaconInternal) item).isSynced() == synced);
                } else if (item instanceof BCSiteInternal) {
                    return ((BCSiteInternal) item).isSyncedOrRestored();
                }
                return false;
            }
        });
    }

    /**
     * Filter a T list by team id (must be BCBeaconInternal or BCSiteInternal).
     */
    public static <T> List<T> filterByTeamId(List<? extends T> items, final String teamId) {
        return filter(items, new BCPredicate<T>() {
            @Override
            public boolean apply(T item) {
                if (item instanceof BCBeaconInternal) {
                    BCBeaconInternal beacon = (BCBeaconInternal) item;
                    // An item with no team ID, or of another type, never matches.
                    return (beacon.getTeamID() == null) ? false : beacon.getTeamID().equals(teamId);
                } else if (item instanceof BCSiteInternal) {
                    BCSiteInternal site = (BCSiteInternal) item;
                    return (site.getTeamID() == null) ? false : site.getTeamID().equals(teamId);
                }
                return false;
            }
        });
    }

    /**
     * Sort a list by accuracy.
     * Negative accuracy values are sorted to the end of the list when ascending, to the start otherwise.
     */
    public static List<BCBeacon> sortByAccuracy(List<? extends BCBeacon> beacons, final boolean ascending) {
        // Sorts the given list in place; Collections.sort is stable, so beacons that compare
        // equal, such as two with negative accuracy, keep their relative order. Example:
        // ascending, accuracies 2.0, -1 and 0.5 become 0.5, 2.0, -1.
        Collections.sort(beacons, new Comparator<BCBeacon>() {
            @Override
            public int compare(BCBeacon beacon1, BCBeacon beacon2) {
                if (beacon1.getAccuracy() < 0 || beacon2.getAccuracy() < 0) {
                    if (beacon1.getAccuracy() < 0 && beacon2.getAccuracy() < 0) {
                        return 0;
                    } else if (beacon1.getAccuracy() < 0) {
                        return ascending ? 1 : -1;
                    } else if (beacon2.getAccuracy() < 0) {
                        return ascending ? -1 : 1;
                    }
                }
                // Both accuracies are non-negative here; they are compared by their natural order,
                // reversed when descending.
                return ascending ? beacon1.getAccuracy().compareTo(beacon2.getAccuracy()) : -1 * beacon1.getAccuracy().compareTo(beacon2.getAccuracy());
            }
        });
        // The cast only changes the element type seen by callers; the list returned is the one
        // passed in.
        return (List<BCBeacon>) beacons;
    }

    /**
     * Sort a team list by name.
     */
    public static List<BCTeam> sortByName(List<BCTeam> teams, final boolean ascending) {
        Collections.sort(teams, new Comparator<BCTeam>() {
            @Override
            public int compare(BCTeam team1, BCTeam team2) {
                // A Collator for the default locale is created on every comparison, so the order
                // follows that locale's rules rather than raw character codes.
                Collator caseCompare = Collator.getInstance(Locale.getDefault());
                caseCompare.setStrength(Collator.TERTIARY);    // case differences are significant
                // Descending order negates the collator result.
                return ascending ? caseCompare.compare(team1.getName(), team2.getName()) : -1 * caseCompare.compare(team1.getName(), team2.getName());
            }
        });
        return teams;
    }

    /**
     * Sort a site list by distance to location.
     * Sites with no location are sorted to the end of the list when ascending, to the start otherwise.
     */
    public static List<? extends BCSite> sortByDistance(List<? extends BCSite> sites, final Location location, final boolean ascending) {
        // Sorted in place and stable. Example: ascending, with sites at 300 m, without location
        // and at 100 m, the order becomes 100 m, 300 m, then the site without location.
        Collections.sort(sites, new Comparator<BCSite>() {
            @Override
            public int compare(BCSite site1, BCSite site2) {
                if (site1.getLocation() == null && site2.getLocation() == null) {
                    return 0;
                } else if (site1.getLocation() == null) {
                    return ascending ? 1 : -1;
                } else if (site2.getLocation() == null) {
                    return ascending ? -1 : 1;
                } else if (location == null) { // without a reference location, sites are not ordered by distance
                    return 0;
                }

                // Distances are compared in meters; equal distances return 0 and keep their order.
                if (site1.getLocation().distanceTo(location) < site2.getLocation().distanceTo(location)) {
                    return ascending ? -1 : 1;
                } else if (site1.getLocation().distanceTo(location) > site2.getLocation().distanceTo(location)) {
                    return ascending ? 1 : -1;
                }
                return 0;
            }
        });
        return (List<? extends BCSite>) sites;
    }

    /**
     * Builds its own result list: a beacon is kept only when its network access lists a role with
     * this ID and its sync status is synced or restored. Beacons without network access or a role
     * list are skipped.
     */
    public static List<BCBeaconInternal> filterByRoleId(List<BCBeaconInternal> beacons, final int roleId) {
        List<BCBeaconInternal> result = new ArrayList<>();
        for (BCBeaconInternal beacon : beacons) {
            BCNetworkAccess rbac = beacon.getNetworkAccess();
            if (rbac != null && rbac.getPermittedRoles() != null) {
                boolean isPermitted = false;
                for (BCNetworkAccessRole eachRole : rbac.getPermittedRoles()) {
                    if (eachRole.getId() == roleId) {
                        isPermitted = true;
                        break;
                    }
                }

                if (isPermitted && (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED || beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED)) {
                    result.add(beacon);
                }
            }
        }
        return result;
    }

    /**
     * Core of the filters: keeps the items for which the predicate is true, in input order; an
     * empty input gives an empty list.
     */
    public static <T> List<T> filter(List<? extends T> items, BCPredicate<T> predicate) {
        List<T> filteredItems = new ArrayList<>();
        for (T item : items) {
            if (predicate.apply(item)) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

}
