package com.valtenor.sdk;

import app.beacon.BeaconListUtils;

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
 * A micro-location is a small area that can be located by an array of beacons. It may contain multiple
 * categories or sites derived from each beacon in range.
 */
public class BCMicroLocation implements Parcelable {

    public static final String TAG = "BCMicroLocation";

    public static final Creator<BCMicroLocation> CREATOR = new Creator<BCMicroLocation>() {
        @Override
        public BCMicroLocation createFromParcel(Parcel in) {
            return new BCMicroLocation(in);
        }

        @Override
        public BCMicroLocation[] newArray(int size) {
            return new BCMicroLocation[size];
        }
    };

    @SerializedName("sites") public BCSiteInternal[] mSites;
    @SerializedName("beaconsForSiteID") public Map<String, BCBeaconInternal[]> mBeaconsForSiteID;
    @SerializedName("beacons") public List<BCBeacon> mAllBeacons;

    /**
     * Not covered by the Gson names above; set through setTimestamp or the Parcel constructor.
     */
    public Date mTimestamp;
    /**
     * Never written to the parcel, so it is null after a parcel round trip.
     */
    public Location mLocation;

    public BCMicroLocation() {
        this.mBeaconsForSiteID = new ConcurrentHashMap<>();
    }

    /**
     * Every beacon must be a BCBeaconInternal and every site a BCSiteInternal, or the cast and
     * toArray throw at runtime.
     */
    public BCMicroLocation(Set<BCSite> sites, List<BCBeacon> beacons) {
        this.mSites = sites.toArray(new BCSiteInternal[sites.size()]);
        // The synchronized list wraps the caller's list, so the caller's own later changes bypass
        // the wrapper's lock.
        this.mAllBeacons = Collections.synchronizedList(beacons);
        this.mBeaconsForSiteID = new ConcurrentHashMap<>();

        // group the beacons by the ID of their site, "" for beacons without a site
        Map<String, List<BCBeaconInternal>> groupedBeacons = new HashMap<>();
        for (BCBeacon item : beacons) {
            BCBeaconInternal beacon = (BCBeaconInternal) item;
            // Beacons without a site are grouped under the empty-string key; getBeaconsForSite
            // never looks them up, since a site's ID is used as the key.
            String siteId = beacon.getSite() == null ? "" : beacon.getSite().getSiteID();
            List<BCBeaconInternal> siteBeaconList = groupedBeacons.get(siteId);
            if (siteBeaconList == null) {
                siteBeaconList = new ArrayList<>();
                groupedBeacons.put(siteId, siteBeaconList);
            }

            siteBeaconList.add(beacon);
        }

        // This replaces the ConcurrentHashMap set just above with a plain HashMap.
        setBeaconsForSiteID(groupedBeacons);
    }

    /**
     * Averages the map points of the beacons that have one. With a single beacon its map point is
     * returned as is, even when null.
     */
    private BCMapPoint determineMapPointForBeacons(List<BCBeacon> beacons) throws Exception {

        if (beacons != null) {
            if (beacons.size() == 0) return null;
            if (beacons.size() == 1) return beacons.get(0).getMapPoint();
        }
        else {
            // A null list is treated as a caller error, unlike an empty list, which yields null.
            throw new Exception("Expected List<BCBeacon> is null");
        }

        double averageX = 0;
        double averageY = 0;
        int beaconsWithMapPoints = 0;
        BCMapPoint firstMapPoint = null;

        for (BCBeacon beacon : beacons) {

            if (beacon.getMapPoint() != null) {
                if (firstMapPoint == null) firstMapPoint = beacon.getMapPoint();
                averageX += beacon.getMapPoint().getPoint().getX();
                averageY += beacon.getMapPoint().getPoint().getY();
                beaconsWithMapPoints++;
            }
        }

        if (beaconsWithMapPoints > 0) {

            BCMapPoint mapPoint = new BCMapPoint();
            // The map ID comes from the first beacon that has a map point and assumes all beacons
            // share one map.
            mapPoint.setMapID(firstMapPoint.getMapID());
            // Example: points (2,4) and (6,8) give (4,6); beacons without a map point neither add
            // to the sums nor raise the divisor.
            mapPoint.setPoint(new BCPoint(averageX / beaconsWithMapPoints, averageY / beaconsWithMapPoints));
            return mapPoint;
        }

        return null;
    }

    //PARCELABLE INTERFACE
    public BCMicroLocation(Parcel in) {
        this.mSites = in.createTypedArray(BCSiteInternal.CREATOR);
        this.mBeaconsForSiteID = new ConcurrentHashMap<>();
        // The beacon class loader is needed so the Bundle can recreate BCBeaconInternal values.
        Bundle b = in.readBundle(BCBeaconInternal.class.getClassLoader());
        for (String key : b.keySet()) {
            // Every Bundle key maps to an ArrayList written by writeToParcel; a missing or
            // other-typed entry would make beacons null here.
            ArrayList<BCBeaconInternal> beacons = b.getParcelableArrayList(key);
            this.mBeaconsForSiteID.put(key, beacons.toArray(new BCBeaconInternal[beacons.size()]));
        }
        // The beacon list is not in the parcel; getBeacons rebuilds it from the per-site map when
        // it is first called.
        this.mTimestamp = in.readInt() != 0 ? new Date(in.readLong()) : null;
    }

    public List<BCSite> getSites() {
        if (mSites == null) return null;
        // Returns a fixed-size view backed by mSites; add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList((BCSite[]) mSites);
    }

    public void setSites(List<BCSite> sites) {
        this.mSites = sites.toArray(new BCSiteInternal[sites.size()]);
    }

    @SuppressWarnings("unchecked")
    public Map<String, List<BCBeacon>> getBeaconsForSiteID() {

        Map<String, List<BCBeacon>> beaconsForSites = new HashMap<>();

        for (Map.Entry<String, BCBeaconInternal[]> entry : mBeaconsForSiteID.entrySet()) {
            // The unchecked double cast is a view change only; the lists stay fixed-size views of
            // the stored arrays.
            beaconsForSites.put(entry.getKey(), (List<BCBeacon>) (List<?>) Arrays.asList(entry.getValue()));
        }

        return beaconsForSites;
    }

    public void setBeaconsForSiteID(Map<String, List<BCBeaconInternal>> beaconsForSiteID) {

        Map<String, BCBeaconInternal[]> beaconsForSites = new HashMap<>();

        for (Map.Entry<String, List<BCBeaconInternal>> entry : beaconsForSiteID.entrySet()) {
            beaconsForSites.put(entry.getKey(), entry.getValue().toArray(new BCBeaconInternal[entry.getValue().size()]));
        }

        this.mBeaconsForSiteID = beaconsForSites;
    }

    /**
     * Builds and caches the flat list lazily. Once cached, later changes to the per-site map are
     * not reflected.
     */
    public List<BCBeacon> getBeacons() {

        if (mAllBeacons != null) {
            return mAllBeacons;
        }

        if (mBeaconsForSiteID == null) {
            return new ArrayList<>();
        }

        mAllBeacons = Collections.synchronizedList(new ArrayList<BCBeacon>());

        for (BCBeacon[] beacons : mBeaconsForSiteID.values()) {
            mAllBeacons.addAll(Arrays.asList(beacons));
        }

        return mAllBeacons;
    }

    public void setBeacons(List<BCBeacon> beacons) {
        this.mAllBeacons = beacons;
    }

    /**
     * Gets the time stamp of this micro-locations
     */
    public Date getTimestamp() {
        return this.mTimestamp;
    }

    /**
     * Sets the time stamp of this micro-location
     */
    public void setTimestamp(Date date) {
        this.mTimestamp = date;
    }

    /**
     * Gets the geo-location where this micro-location occurred
     */
    public Location getLocation() {
        return this.mLocation;
    }

    /**
     * Sets the geo-location where this micro-location occurred
     */
    public void setLocation(Location location) {
        this.mLocation = location;
    }

    /**
     *  Returns a list of BCSite objects contained in this micro-location,
     *  that have beacons matching the proximity value provided
     * @return List of BCSite objects
     */
    public List<BCSite> getSitesWithBeaconsInProximity(BCBeacon.BCProximity proximity) {

        List<BCSite> sites = new ArrayList<>();

        // Throws NullPointerException when no sites are set, for example after the no-argument
        // constructor.
        for (BCSite site : mSites) {
            try {
                if (getBeaconsForSite(site, proximity).size() > 0) {
                    sites.add(site);
                }
            } catch (Exception e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }

        return sites;
    }

    /**
     *  Returns a list of BCSite objects contained in this micro-location,
     *  that have categorized beacons matching the proximity value provided
     * @return List of BCSite objects
     */
    public List<BCSite> getSitesWithCategoriesInProximity(BCBeacon.BCProximity proximity) {

        List<BCSite> sites = new ArrayList<>();

        for (BCSite site : mSites) {
            try {
                if (getCategoriesForSite(site, proximity).size() > 0) {
                    sites.add(site);
                }
            } catch (Exception e) {
                BCLog.Log.e(TAG, e.toString());
            }
        }

        return sites;
    }

    /**
     * Returns a list of beacons filtered by a site and proximity value.
     * The list will be sorted.
     * @return List of beacons
     */
    public List<BCBeacon> getBeaconsForSite(BCSite site, BCBeacon.BCProximity proximity) throws Exception {

        if (site == null)
            throw new Exception("Expected BCSite is null");

        List<BCBeacon> list = new ArrayList<>();

        // A site with no entry yields an empty list rather than null.
        BCBeacon[] sortedBeacons = mBeaconsForSiteID.get(site.getSiteID());

        if (sortedBeacons != null) {

            list = Arrays.asList((BCBeacon[]) sortedBeacons);

            if (list.size() > 0) {
                list = BeaconListUtils.filterByProximity(list, proximity);
                // The filtered list is sorted by accuracy; the true argument is passed through to
                // BeaconListUtils unchanged.
                list = BeaconListUtils.sortByAccuracy(list, true);
            } else {
                list = new ArrayList<>();
            }
        }

        return list;
    }

    /**
     * Returns list of the categories of beacons matching the proximity indicated
     *
     * @return List of BCCategory objects
     */
    public List<BCCategory> getCategoriesForSite(BCSite site, BCBeacon.BCProximity proximity) throws Exception {

        if (site == null)
            throw new Exception("Expected BCSite is null");

        List<BCBeacon> beacons = getBeaconsForSite(site, proximity);

        // Categories are concatenated per beacon with no de-duplication, so a category shared by
        // two beacons appears twice.
        if (beacons.size() > 0) {

            List<BCCategory> categoryList = new ArrayList<>();

            for (BCBeacon beacon : beacons) {

                if (beacon.getCategories() != null && beacon.getCategories().length > 0) {
                    categoryList.addAll(Arrays.asList(beacon.getCategories()));
                }
            }

            return categoryList;
        }

        return new ArrayList<>();
    }

    /**
     * Returns the map point for the a site, or null if none could be determined.
     * First tries to determine the map point for Immediate-proximity beacons, then Near-proximity beacons.
     * If multiple beacons from site were detected, the average map point is returned.
     */
    public BCMapPoint getMapPointForSite(BCSite site) throws Exception {
        if (site == null)
            throw new Exception("Expected BCSite is null");

        //Determine map point based on Immediate proximity beacons
        BCMapPoint mapPoint = determineMapPointForBeacons(getBeaconsForSite(site, BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE));

        //If none found try to determine map point based on Near proximity beacons
        if (mapPoint == null) {
            mapPoint = determineMapPointForBeacons(getBeaconsForSite(site, BCBeacon.BCProximity.BC_PROXIMITY_NEAR));
        }

        return mapPoint;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Identity rests on the timestamp alone, so two micro-locations with the same time are
        // equal whatever beacons they hold.
        result = prime * result + ((mTimestamp == null) ? 0 : mTimestamp.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (BCMicroLocation.class != obj.getClass())
            return false;
        BCMicroLocation other = (BCMicroLocation) obj;
        if (mTimestamp == null) {
            if (other.mTimestamp != null)
                return false;
        } else if (!mTimestamp.equals(other.mTimestamp))
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Field order here must match the Parcel constructor: sites, beacon bundle, timestamp.
        dest.writeTypedArray(mSites, flags);
        Bundle b = new Bundle();
        for (Map.Entry<String, BCBeaconInternal[]> entry : mBeaconsForSiteID.entrySet()) {
            b.putParcelableArrayList(entry.getKey(), new ArrayList(Arrays.asList(entry.getValue())));
        }
        dest.writeBundle(b);
        // A presence flag precedes the timestamp, which is written only when set.
        dest.writeInt(mTimestamp != null ? 1 : 0);
        if (mTimestamp != null) dest.writeLong(mTimestamp.getTime());
    }
}
