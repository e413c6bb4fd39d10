package com.valtenor.sdk;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The BCMicroLocation represents a location described by a collection of sites and the
 * BCBeacons seen for each site.
 */
public class BCMicroLocation implements Parcelable {
    private static final String TAG = "BCMicroLocation";

    @SerializedName("sites")
    private BCSite[] mSites;

    /**
     * Per-site beacon arrays; keys are site ids, and beacons without a site id are filed under the
     * empty string by the set-and-list constructor.
     */
    @SerializedName("beaconsForSiteID")
    private Map<String, BCBeacon[]> mBeaconsForSiteID;

    /**
     * Cached flat list; when null, getBeacons builds it from the per-site map on first call.
     */
    @SerializedName("beacons")
    private List<BCBeacon> mAllBeacons;

    private Date mTimestamp;
    private Location mLocation;

    /**
     * List of sites of the MicroLocation, or null if none were set.
     */
    public List<BCSite> getSites() {
        if (mSites == null) {
            return null;
        }

        // The returned list is backed by the internal array, so set calls write through and add or
        // remove throws.
        return Arrays.asList(mSites);
    }

    public void setSites(List<BCSite> sites) {
        // Throws NullPointerException for a null list; only the getter tolerates null sites.
        mSites = sites.toArray(new BCSite[sites.size()]);
    }

    /**
     * Map containing list of BCBeacons keyed off of SiteID.
     */
    public Map<String, List<BCBeacon>> getBeaconsForSiteID() {
        Map<String, List<BCBeacon>> returnValue = new HashMap<String, List<BCBeacon>>();
        // Throws NullPointerException if the per-site map was never set.
        for (Map.Entry<String, BCBeacon[]> entry : mBeaconsForSiteID.entrySet()) {
            returnValue.put(entry.getKey(), Arrays.asList(entry.getValue()));
        }
        return returnValue;
    }

    public void setBeaconsForSiteID(Map<String, List<BCBeacon>> value) {
        Map<String, BCBeacon[]> tmpValue = new HashMap<String, BCBeacon[]>();
        for (Map.Entry<String, List<BCBeacon>> entry : value.entrySet()) {
            tmpValue.put(entry.getKey(), entry.getValue().toArray(new BCBeacon[entry.getValue().size()]));
        }
        mBeaconsForSiteID = tmpValue;
    }

    /**
     * All beacons, built from the per-site map when not set directly.
     */
    public List<BCBeacon> getBeacons() {
        // Once set or built, the cached list is returned as is and is not rebuilt when the
        // per-site map changes later.
        if (mAllBeacons != null) {
            return mAllBeacons;
        }

        if (mBeaconsForSiteID == null) {
            return new ArrayList<>();
        }

        // Wrapped as synchronized to match the list set by the set-and-list constructor.
        mAllBeacons = Collections.synchronizedList(new ArrayList<BCBeacon>());
        for (BCBeacon[] beaconArray : mBeaconsForSiteID.values()) {
            mAllBeacons.addAll(Arrays.asList(beaconArray));
        }

        return mAllBeacons;
    }

    public void setBeacons(List<BCBeacon> value) {
        mAllBeacons = value;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.mTimestamp = timestamp;
    }

    /**
     * Location of the device associated with this BCMicroLocation.
     */
    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location value) {
        mLocation = value;
    }

    /**
     * BCMicroLocation constructor.
     */
    public BCMicroLocation() {
        mBeaconsForSiteID = new ConcurrentHashMap<String, BCBeacon[]>();
    }

    public BCMicroLocation(Set<BCSite> sites, List<BCBeacon> beacons) {
        mSites = sites.toArray(new BCSite[sites.size()]);
        // Wraps the caller's list rather than copying it, so later changes by the caller show
        // through.
        mAllBeacons = Collections.synchronizedList(beacons);
        mBeaconsForSiteID = new ConcurrentHashMap<String, BCBeacon[]>();
        Map<String, List<BCBeacon>> synchTable = new HashMap<String, List<BCBeacon>>();
        for (BCBeacon beacon : beacons) {
            // A null site id is mapped to an empty string, because ConcurrentHashMap rejects null
            // keys.
            String siteID = (beacon.getSiteID() == null) ? "" : beacon.getSiteID();
            List<BCBeacon> val = synchTable.get(siteID);
            if (val == null) {
                val = new ArrayList<BCBeacon>();
                synchTable.put(siteID, val);
            }

            val.add(beacon);
        }
        setBeaconsForSiteID(synchTable);
    }

    /**
     * Get sites with beacons in the specified proximity.
     *
     * @param proximity the proximity to match.
     * @return a list of sites with beacons in the specified proximity.
     */
    public List<BCSite> getSitesWithBeaconsInProximity(BCBeacon.BCProximity proximity) {
        List<BCSite> sites = new ArrayList<>();
        // Throws NullPointerException if no sites were set.
        for (BCSite site : mSites) {
            try {
                if (getBeaconsForSite(site, proximity).size() > 0) {
                    sites.add(site);
                }
            } catch (Exception ex) {
                BCLog.Log.e(TAG, ex.toString());
            }
        }

        return sites;
    }

    /**
     * Get sites with categories in the specified proximity.
     *
     * @param proximity the proximity to match.
     * @return a list of sites with categories in the specified proximity.
     */
    public List<BCSite> getSitesWithCategoriesInProximity(BCBeacon.BCProximity proximity) {
        List<BCSite> sites = new ArrayList<>();
        for (BCSite site : mSites) {
            try {
                if (getCategoriesForSite(site, proximity).size() > 0) {
                    sites.add(site);
                }
            } catch (Exception ex) {
                BCLog.Log.e(TAG, ex.toString());
            }
        }

        return sites;
    }

    /**
     * Get beacons for site using the specified proximity where beacons that have matching proximities will be returned.
     *
     * @param site      the site to get beacons for.
     * @param proximity the proximity to match.
     * @return the list of beacons with the proximity for the specified site.
     * @throws Exception if the site parameter is null.
     */
    public List<BCBeacon> getBeaconsForSite(BCSite site, BCBeacon.BCProximity proximity) throws Exception {
        if (site == null) {
            throw new Exception("Expected BCSite is null");
        }

        BCBeacon[] beacons = mBeaconsForSiteID.get(site.getSiteID());
        if (beacons != null) {
            List<BCBeacon> filteredBeacons = Arrays.asList(beacons);
            if (filteredBeacons.size() > 0) {
                // Filters by proximity, then sorts by accuracy; the true argument is passed to
                // sortBeaconsByAccuracy as given.
                filteredBeacons = ListFilters.filterByProximity(filteredBeacons, proximity);
                return ListFilters.sortBeaconsByAccuracy(filteredBeacons, true);
            }
        }

        return new ArrayList<>();
    }

    /**
     * Get all the categories for the beacons for the specified site at the specified proximity.
     *
     * @param site      the site to get categories for.
     * @param proximity the proximity to match.
     * @return the categories associated with the beacons.
     * @throws Exception if the site parameter is null.
     */
    public List<BCCategory> getCategoriesForSite(BCSite site, BCBeacon.BCProximity proximity) throws Exception {
        if (site == null) {
            throw new Exception("Expected BCSite is null");
        }

        List<BCBeacon> beacons = getBeaconsForSite(site, proximity);
        if (beacons.size() > 0) {
            List<BCCategory> categories = new ArrayList<>();
            for (BCBeacon beacon : beacons) {
                if (beacon.getCategories() != null && beacon.getCategories().length > 0) {
                    categories.addAll(Arrays.asList(beacon.getCategories()));
                }
            }

            return categories;
        }

        return new ArrayList<>();
    }

    /**
     * Get the map point for the site.<br/>
     * The map point is first determined from beacons with a BCProximity of Immediate.<br/>
     * If no map point is found, an attempt to find based on BCProximity of Near will be made.<br/>
     * If no map point is found, null is returned.<br/>
     *
     * @param site the site to find the map point for.
     * @return the map point.
     * @throws Exception if the site parameter is null.
     */
    public BCMapPoint getMapPointForSite(BCSite site) throws Exception {
        if (site == null) {
            throw new Exception("Expected BCSite is null");
        }

        // Immediate beacons are tried first; Near is used only when Immediate yields no map point.
        BCMapPoint mapPoint = determineMapPointForBeacons(getBeaconsForSite(site, BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE));
        if (mapPoint == null) {
            mapPoint = determineMapPointForBeacons(getBeaconsForSite(site, BCBeacon.BCProximity.BC_PROXIMITY_NEAR));
        }

        return mapPoint;
    }

    // Averages the map point positions of the beacons that have one.
    private BCMapPoint determineMapPointForBeacons(List<BCBeacon> beacons) throws Exception {
        if (beacons == null) {
            throw new Exception("Expected List<BCBeacon> is null");
        }

        if (beacons.size() == 0) {
            return null;
        }

        if (beacons.size() == 1) {
            // A single beacon's map point is returned as is, not copied, and may be null.
            return beacons.get(0).getMapPoint();
        }

        double avgX = 0;
        double avgY = 0;
        int count = 0;
        String mapID = null;
        for (BCBeacon beacon : beacons) {
            if (beacon.getMapPoint() != null) {
                // The first beacon with a map point fixes mapID; points on other maps are still
                // averaged in.
                if (mapID == null) {
                    mapID = beacon.getMapPoint().getMapID();
                }
                avgX += beacon.getMapPoint().getPoint().getX();
                avgY += beacon.getMapPoint().getPoint().getY();
                count++;
            }
        }

        if (count > 0) {
            BCMapPoint mapPoint = new BCMapPoint();
            mapPoint.setMapID(mapID);
            // Plain mean of positions, for example points (0,0) and (4,2) give (2,1); the result
            // has no id.
            mapPoint.setPoint(new BCPoint(avgX / count, avgY / count));
            return mapPoint;
        }

        return null;
    }

    // ----------------------------------------------------------------------
    // Standard
    // ----------------------------------------------------------------------

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Identity is the timestamp alone, so two locations with equal timestamps are equal
        // whatever their beacons.
        result = prime * result + ((mTimestamp == null) ? 0 : mTimestamp.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCMicroLocation other = (BCMicroLocation) obj;
        if (mTimestamp == null) {
            if (other.mTimestamp != null)
                return false;
        } else if (!mTimestamp.equals(other.mTimestamp))
            return false;
        return true;
    }

    // ----------------------------------------------------------------------
    // Parcelable
    // ----------------------------------------------------------------------

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedArray(mSites, flags);
        Bundle beaconsForSiteIdBundle = new Bundle();
        // Each beacon array becomes a parcelable ArrayList in a Bundle keyed by site id.
        for (String key : mBeaconsForSiteID.keySet()) {
            List<BCBeacon> beacons = Arrays.asList(mBeaconsForSiteID.get(key));
            beaconsForSiteIdBundle.putParcelableArrayList(key, new ArrayList<BCBeacon>(beacons));
        }
        out.writeBundle(beaconsForSiteIdBundle);
        // The timestamp follows a presence flag; the cached beacon list and
        // mLocation are not written.
        out.writeInt(mTimestamp != null ? 1 : 0);
        if (mTimestamp != null) {
            out.writeLong(mTimestamp.getTime());
        }
    }

    public static final Parcelable.Creator<BCMicroLocation> CREATOR = new Creator<BCMicroLocation>() {

        public BCMicroLocation createFromParcel(Parcel source) {
            return new BCMicroLocation(source);
        }

        public BCMicroLocation[] newArray(int size) {
            return new BCMicroLocation[size];
        }
    };

    /**
     * Restores sites, per-site beacons and timestamp only, so getBeacons rebuilds the flat list
     * from the per-site map.
     */
    private BCMicroLocation(Parcel in) {
        mSites = (BCSite[]) in.createTypedArray(BCSite.CREATOR);
        mBeaconsForSiteID = new ConcurrentHashMap<String, BCBeacon[]>();
        // readBundle with the beacon class loader; read order must match writeToParcel.
        Bundle beaconsForSiteIdBundle = in.readBundle(BCBeacon.class.getClassLoader());
        for (String key : beaconsForSiteIdBundle.keySet()) {
            ArrayList<BCBeacon> beaconsForSiteId = beaconsForSiteIdBundle.getParcelableArrayList(key);
            mBeaconsForSiteID.put(key, beaconsForSiteId.toArray(new BCBeacon[beaconsForSiteId.size()]));
        }
        mTimestamp = (in.readInt() != 0) ? new Date(in.readLong()) : null;
    }
}
