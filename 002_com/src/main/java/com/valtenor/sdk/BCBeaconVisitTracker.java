/*
 * Turns beacon sightings reported by the site manager into visit records and uploads the finished
 * ones. The constructor takes shared collaborators from BCInstanceProvider and registers its
 * handler with the site manager, whose messages 13 and 10 drive all changes. Open visits are kept
 * per site ID, then per beacon composite key. A visit starts when a beacon is first seen with a
 * known proximity, is updated on later sightings for closest distance and proximity band, and is
 * closed (stamped with an end time, posted through the upload manager and dropped) when message 13
 * brings no beacons for its site or message 10 names that site. Message 13 is ignored while
 * tracking is disabled; message 10 is handled either way.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Message;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class BCBeaconVisitTracker {

    private BCIdentityProvider identityProvider;
    private BCUploadOperationManager uploadOperationManager;
    private BCLocationManagerClient locationManagerClient;
    private BCSiteManager siteManager;

    /**
     * Starts false, so no visits begin until tracking is enabled; outside the constructor it is
     * read and written through the synchronized accessors, making a change from another thread
     * visible to the handler.
     */
    private boolean trackingEnabled;
    private synchronized boolean isTrackingEnabled() {
        return trackingEnabled;
    }
    public synchronized void setIsBeaconVisitTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    /**
     * The outer map is concurrent, while each site's inner map of visits by composite key is a
     * plain HashMap.
     */
    private Map<String, HashMap<String, BCBeaconVisit>> visitsBySite;

    public BCBeaconVisitTracker() {
        trackingEnabled = false;
        visitsBySite = new ConcurrentHashMap<String, HashMap<String, BCBeaconVisit>>();
        identityProvider = (BCInstanceProvider.getInstance()).getSharedIdentityProvider();
        uploadOperationManager = BCInstanceProvider.getInstance().getSharedUploadOperationManager();
        locationManagerClient = BCInstanceProvider.getInstance().getSharedLocationManagerClient();
        siteManager = BCInstanceProvider.getInstance().getSharedSiteManager();
        // The handler field is initialized before the constructor body runs, so it is not null
        // here.
        siteManager.setBeaconVisitTrackerHandler(handler) ;
    }

    private final BCHandler<BCBeaconVisitTracker> handler = new BCHandler<BCBeaconVisitTracker>(this) {
        @Override
        public void handleMessage(android.os.Message msg) {
            BCBeaconVisitTracker tracker = mReference.get();
            // If the tracker is no longer reachable through the handler's reference, the message
            // is dropped.
            if (tracker == null) return;
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 13:
                    if (!tracker.isTrackingEnabled()) return;
                    BCSite site = bundle.getParcelable("ValteNorSDK_SITE");
                    ArrayList<BCBeacon> parcelables = bundle.getParcelableArrayList("ValteNorSDK_BEACONS");
                    ImmutableList<BCBeacon> beacons = new ImmutableList.Builder<BCBeacon>().addAll(parcelables).build();

                    // An empty sighting list for a site closes every open visit there: each gets
                    // the current time as its end, is posted, and the site's map is then emptied.
                    if (beacons == null || beacons.size() == 0) {
			String siteID = site.getSiteID();
			HashMap<String, BCBeaconVisit> visits = tracker.visitsBySite.get(siteID);
			if (visits != null && visits.size() > 0) {
			    ArrayList<BCBeaconVisit> allVisits = new ArrayList<BCBeaconVisit>();
			    allVisits.addAll(visits.values());

			    Iterator<BCBeaconVisit> visitIter = allVisits.iterator();
			    while(visitIter.hasNext()) {
				BCBeaconVisit oldVisit = visitIter.next();
				oldVisit.setEndedAt(new Date());

				tracker.uploadOperationManager.postBeaconVisit(oldVisit);
			    }

			    visits.clear();
			}

                        return;
                    }

                    // One timestamp is shared by every update in this batch, so updates from the
                    // same message carry equal times.
                    Date now = new Date();
                    for (BCBeacon beacon : beacons) {
                        BCBeacon.BCProximity proximity = beacon.getProximity();
                        String siteID = beacon.getSiteID();
                        String key = beacon.getCompositeKey();

                        BCBeaconVisit visit = null;
                        HashMap<String, BCBeaconVisit> visits = tracker.visitsBySite.get(siteID);
                        if (visits != null) {
                            visit = visits.get(key);
                        }

                        if (visit == null) {
                            /* no visit yet for this beacon: start one unless its proximity is unknown */
                            if (proximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {

                                BCBeacon beaconAtVisitStart = beacon;
                                // One instant serves as the visit start, the band entry time and
                                // the closest-approach time, so all three match when a visit
                                // opens.
                                Date visitStartedAt = new Date();

                                BCBeaconVisit newVisit = new BCBeaconVisit();

                                newVisit.setProximityUUIDString(beaconAtVisitStart.getProximityUUIDString());
                                newVisit.setMajor(beaconAtVisitStart.getMajor());
                                newVisit.setMinor(beaconAtVisitStart.getMinor());
                                newVisit.setSDKVersion("0.1.0");
                                newVisit.setSiteID(beaconAtVisitStart.getSiteID());
                                newVisit.setLocation(tracker.locationManagerClient.getLocation());
                                newVisit.setDeviceUUID(tracker.identityProvider.getAdvertisingIdentifier());
                                newVisit.setSessionUUID(tracker.identityProvider.getSessionIdentifier());
                                newVisit.setBeganAt(visitStartedAt);
                                newVisit.setRSSIWhenVisitBegan(beaconAtVisitStart.getRSSI());
                                newVisit.setEndedAt(null);
                                newVisit.setRSSIWhenVisitEnded(null);
                                newVisit.setCProx(beaconAtVisitStart.getProximity());
                                newVisit.setEnteredCProxAt(visitStartedAt);
                                newVisit.setRSSIWhenCProxEntered(beaconAtVisitStart.getRSSI());
                                newVisit.setExitedCProxAt(null);
                                newVisit.setRSSIWhenCProxExited(null);
                                newVisit.setDeviceWasClosestAt(visitStartedAt);
                                newVisit.setCDist(beaconAtVisitStart.getAccuracy());
                                newVisit.setRSSIWhenDeviceWasClosest(beaconAtVisitStart.getRSSI());

                                visit = newVisit;

                                siteID = beaconAtVisitStart.getSiteID();
                                key = beaconAtVisitStart.getCompositeKey();

                                // The site's inner map is created on the first visit at that site.
                                visits = tracker.visitsBySite.get(siteID);
                                if (visits == null) {
                                    visits = new HashMap<String, BCBeaconVisit>();
                                    tracker.visitsBySite.put(siteID, visits);
                                }
                                visits.put(key, visit);
                            }
                        } else {

                            // Records a new closest approach when the accuracy is above -0.5 and
                            // either no distance was stored yet or the accuracy is below the stored
                            // one.
                            if (beacon.getAccuracy() > -0.5 && (visit.getCDist() == null
                                    || beacon.getAccuracy() < visit.getCDist())) {
                                // With 2.0 stored, a reading of 1.2 replaces it and restamps the
                                // closest time and RSSI; a reading of 1.5 after that is ignored.
                                visit.setCDist(beacon.getAccuracy());
                                visit.setDeviceWasClosestAt(now);
                                visit.setRSSIWhenDeviceWasClosest(beacon.getRSSI());
                            }

                            // Lower band ids are closer (1 immediate, 2 near, 3 far); with id 2
                            // stored, a known reading that getProximityAsInt maps below 2
                            // re-enters a closer band and clears any exit time.
                            if ((BCBeacon.getProximityAsInt(proximity) < visit.getCProxID())
                                    && proximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {

                                visit.setEnteredCProxAt(now);
                                visit.setExitedCProxAt(null);
                                visit.setCProx(proximity);
                                visit.setRSSIWhenCProxEntered(beacon.getRSSI());

                            } else {

                                // The exit is recorded once per band: only while no exit time is
                                // set, and when the reading is farther than the stored band or
                                // unknown; re-entering a closer band clears it again.
                                if (visit.getExitedCProxAt() == null
                                        && (BCBeacon.getProximityAsInt(proximity) > BCBeacon.getProximityAsInt(visit.getCProx())
                                            || proximity == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)) {

                                    visit.setExitedCProxAt(now);
                                    visit.setRSSIWhenCProxExited(beacon.getRSSI());
                                }
                            }
                        }
                    }
                    break;

                case 10:
                    // Closing on message 10 does not depend on the tracking flag, so visits opened
                    // earlier are still posted after tracking is disabled.
                    String siteID = ((BCSite)bundle.getParcelable("ValteNorSDK_SITE")).getSiteID();

                    HashMap<String, BCBeaconVisit> visits = tracker.visitsBySite.get(siteID);
                    if (visits != null && visits.size() > 0) {
                        ArrayList<BCBeaconVisit> allVisits = new ArrayList<BCBeaconVisit>();
                        allVisits.addAll(visits.values());

                        Iterator<BCBeaconVisit> visitIter = allVisits.iterator();
                        while(visitIter.hasNext()) {
                            BCBeaconVisit oldVisit = visitIter.next();
                            oldVisit.setEndedAt(new Date());

                            tracker.uploadOperationManager.postBeaconVisit(oldVisit);
                        }

                        visits.clear();
                    }
                    break;

            }
        }
    };
}
