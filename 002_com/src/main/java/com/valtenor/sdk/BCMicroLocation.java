package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to represent a micro location with immediate to far <em> beacons </em>
 * <p>
 * As a bluetooth smart user goes about the world, physical world advertisers or <em>beacons </em> emit bluetooth smart advertisements.
 * By aggregating these advertisements, across a timeframe,  a <em>micro location</em>  can be deciphered by a BLE scanning device.
 * </p>
 * <p>
 * The BCMicroLocation object allows you to detect a nearby BLE advertiser by calling 
 * {@link BCMicroLocation#sitesWithBeaconsInProximity(BCBeacon.BCProximity)} and passing {@link BCBeacon.BCProximity#BC_PROXIMITY_IMMEDIATE} as the parameter.
 * </p>
 * <p>
 * Based on the presence of nearby beacons, one can determine the most near mapPoint of a given site by calling
 * {@link BCMicroLocation#mapPointForSite(BCSite)}
 * 
 * </p>
 * 
 * 
 * 
 * @see BCBeacon
 * @see BCMapPoint
 */
class BCMicroLocation implements Parcelable {

	// instance members
	//
	private BCSite[] sites;

	/**
	 * Each call builds a new immutable copy; changing it does not touch the stored array.
	 */
	public ImmutableList<BCSite> getSites() {
		return new ImmutableList.Builder<BCSite>().add(this.sites).build();
	}

	public void setSites(ImmutableList<BCSite> value) {
		this.sites = value.toArray(new BCSite[0]);
	}

	private HashMap<String, BCBeacon[]> beaconsBySiteID;

	/**
	 * Copies each site's beacons into immutable lists, so callers cannot change the stored arrays.
	 */
	public ImmutableMap<String, ImmutableList<BCBeacon>> getBeaconsForSiteID() {
		ImmutableMap.Builder<String, ImmutableList<BCBeacon>> builder = new ImmutableMap.Builder<String, ImmutableList<BCBeacon>>();
		for (Map.Entry<String, BCBeacon[]> entry : this.beaconsBySiteID.entrySet()) {
			builder.put(entry.getKey(), new ImmutableList.Builder<BCBeacon>().add(entry.getValue()).build());
		}
		
		return builder.build();
	}

	/**
	 * Each list is turned into an array, so later changes to the input map do not reach this
	 * object.
	 */
	public void setBeaconsForSiteID(Map<String, ImmutableList<BCBeacon>> value) {
		
		HashMap<String, BCBeacon[]> newMap = new HashMap<String, BCBeacon[]>();
		
		for (Map.Entry<String, ImmutableList<BCBeacon>> entry : value.entrySet()) {
			newMap.put(entry.getKey(), entry.getValue().toArray(new BCBeacon[0]));
		}
		
		this.beaconsBySiteID = newMap;
	}

	private Date timestamp;

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date value) {
		this.timestamp = value;
	}

	public BCMicroLocation() {

		beaconsBySiteID = new HashMap<String, BCBeacon[]>();	
	}
	
	/**
	 * Returns a list of sites that have beacons in the given proximity
	 * 
	 * @return An immutable list of sites in proximity.
	 */
	public ImmutableList<BCSite> sitesWithBeaconsInProximity(BCBeacon.BCProximity proximity) {

		ImmutableList.Builder<BCSite> builder = new ImmutableList.Builder<BCSite>();

		// sites stays null until setSites or unparceling, and this loop throws until then.
		for (BCSite site : sites) {
			
			ImmutableList<BCBeacon> beaconsForSite = beaconsForSite(site, proximity);
			if (beaconsForSite.size() > 0) {
				builder.add(site);
			}
		}

		return builder.build();
	}
	
	/**
	 * Returns a list of sites that have beacons with categories in the given proximity
	 * 
	 * @return An immutable list of sites with categories in proximity.
	 */
	public ImmutableList<BCSite> sitesWithCategoriesInProximity(BCBeacon.BCProximity proximity) {

		ImmutableList.Builder<BCSite> builder = new ImmutableList.Builder<BCSite>();

		for (BCSite site : sites) {
			
			ImmutableList<BCCategory> categoriesForSite = categoriesForSite(site, proximity);
			if (categoriesForSite.size() > 0) {
				builder.add(site);
			}
		}

		return builder.build();
	}
	
	/**
	 * Returns a list of the site's beacons in the given proximity, ordered by accuracy ascending
	 * 
	 * @return An immutable list of beacons in proximity.
	 * @param site
	 *            the current site
	 */
	public ImmutableList<BCBeacon> beaconsForSite(BCSite site, BCBeacon.BCProximity proximity) {

		Preconditions.checkNotNull(site);
		
		// Beacons come from the site-id key. The result is filtered to the given proximity, then
		// sorted by accuracy with the closest first.
		BCBeacon[] siteBeacons = beaconsBySiteID.get(site.getSiteID());
		ImmutableList<BCBeacon> beacons = (siteBeacons == null) ? null : new ImmutableList.Builder<BCBeacon>().add(siteBeacons).build();
		return (beacons == null) ? ImmutableList.<BCBeacon>of() : FilterAndSortUtils.sortedArrayUsingAccuracyAscending(FilterAndSortUtils.filteredArrayUsingProximity(beacons, proximity));
	}

	/**
	 * Returns a list of the categories of the site's beacons in the given proximity
	 * 
	 * @return An immutable list of categories in proximity.
	 * @param site
	 *            the current site
	 */
	public ImmutableList<BCCategory> categoriesForSite(BCSite site, BCBeacon.BCProximity proximity) {

		Preconditions.checkNotNull(site);
		
		BCBeacon bcBeacon;
		ImmutableList.Builder<BCCategory> builder = null;
		
		ImmutableList<BCBeacon> beaconsForSite = beaconsForSite(site, proximity);
		// An empty beacon list gives an empty list, not null. Categories from several beacons are
		// added in order, with no de-duplication.
		if (beaconsForSite.size() > 0) {
			builder = new ImmutableList.Builder<BCCategory>();
			for (BCBeacon beacon : beaconsForSite) {
				bcBeacon = beacon;
				if ((bcBeacon.getCategories() != null) && (bcBeacon.getCategories().length > 0)) {
					builder.add(bcBeacon.getCategories());
				}	
			}	
		}
		
		return (builder == null) ? ImmutableList.<BCCategory>of() : builder.build();
	}


	/**
	 * Returns a calculated map point location based on the nearby beacons detected.
	 * 
	 * @return BCMapPoint for the given site
	 * @param site
	 *            the current site
	 */
	public BCMapPoint mapPointForSite(BCSite site) {

		Preconditions.checkNotNull(site);
		
		// try to calculate a point with purely immediate signals
		//
		ImmutableList<BCBeacon> beacons = beaconsForSite(site, BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE);
		BCMapPoint mapPoint = averageMapPoint(beacons);
		if (mapPoint == null) { // fall back to including near signals
			
			beacons = beaconsForSite(site, BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
			mapPoint = averageMapPoint(beacons);
		}

		return mapPoint;
	}

	/**
	 * Returns a calculated map point based on an average of a list of BCBeacon objects provided.
	 * 
	 * @return BCMapPoint for the given list of beacons provided
	 * @param sortedBeacons
	 *            a sortedBeacons
	 */
	private static BCMapPoint averageMapPoint(ImmutableList<BCBeacon> sortedBeacons) {

		Preconditions.checkNotNull(sortedBeacons);
		
		// determine if there are beacon candidates
		//
		int count = sortedBeacons.size();
		// With one beacon, its own map point is returned as is, which may be null.
		if (count == 0) {

			return null;
		} else if (count == 1) {

			return sortedBeacons.get(0).getMapPoint();
		}

		// aggregate the sum
		//
		float x = 0;
		float y = 0;
		count = 0;
		BCMapPoint firstMapPoint = null;

		for (BCBeacon beacon : sortedBeacons) {

			if (beacon.getMapPoint() != null) {
				if (firstMapPoint == null) {
					firstMapPoint = beacon.getMapPoint();
				}
				x += beacon.getMapPoint().getPoint().getX();
				y += beacon.getMapPoint().getPoint().getY();

				count++;
			}
		}

		// calculate the average and set the beacon map identifier
		//
		if (count > 0) {

			BCMapPoint mapPoint = new BCMapPoint();
			// The map id is taken from the first beacon that has a map point.
			mapPoint.setMapID(firstMapPoint.getMapID());
			mapPoint.setPoint(new BCPoint((float) x / count, (float) y / count));

			// return the calculated map point
			return mapPoint;
		}

		// no mapPoint found
		return null;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(timestamp);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeArray(this.sites);
		dest.writeMap(this.beaconsBySiteID);
		// A timestamp that was never set is written as Long.MIN_VALUE.
		dest.writeLong(this.timestamp != null ? this.timestamp.getTime() : Long.MIN_VALUE);
	}

	public static final Parcelable.Creator<BCMicroLocation> CREATOR = new Parcelable.Creator<BCMicroLocation>() {
		@Override
		public BCMicroLocation createFromParcel(Parcel in) {
			return new BCMicroLocation(in);
		}
	
		@Override
		public BCMicroLocation[] newArray(int size) {
			return new BCMicroLocation[size];
		}
	};
	
	private BCMicroLocation(Parcel in) {
		
		Object[] siteArray = in.readArray(BCSite.class.getClassLoader());
		this.sites = (siteArray == null) ? null : Arrays.copyOf(siteArray, siteArray.length, BCSite[].class);
		// The map field is created here, since the no-argument constructor is not called. Its
		// arrays come back as Object arrays and are copied into BCBeacon arrays.
		HashMap<String, Object[]> read = new HashMap<String, Object[]>();
		in.readMap(read, BCBeacon.class.getClassLoader());
		this.beaconsBySiteID = new HashMap<String, BCBeacon[]>();
		for (Map.Entry<String, Object[]> entry : read.entrySet()) {
			Object[] beacons = entry.getValue();
			this.beaconsBySiteID.put(entry.getKey(), beacons == null ? null : Arrays.copyOf(beacons, beacons.length, BCBeacon[].class));
		}
		long time = in.readLong();
		this.timestamp = time != Long.MIN_VALUE ? new Date(time) : null;
	}
}
