/*
 * Tracks beacon zones per site for a zone-monitor callback, driven by site sync, event triggers
 * and beacon exit reports. Once the SDK service has a context, initialisation registers a site
 * sync listener and parses each site's custom values into per-site dwell times, in-zone time
 * ranges and suspension settings. It then registers a repeating event trigger on the configured
 * custom value keys and listens for beacon exits. All per-site data lives in nested maps under
 * mSiteInfoForSiteID, while beacons seen per zone live in a separate map guarded by beaconsLock.
 * Site suspension state changes under mSharedObjectLock, and the last suspend or resume instant is
 * persisted in shared preferences.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.beacon.BeaconListCallback;
import app.beacon.ServiceLocator;
import app.beacon.SiteListListener;
import app.beacon.SiteManager;
import app.beacon.ZoneEventHandler;

public class ZoneMonitorInternal {
    private static final String TAG = "BCZoneMonitorInternal";

    /**
     * Only reached through the protected constructor below, which adds the zone keys. The callback
     * is held weakly, so every callback site checks get() for null. The site map is a
     * ConcurrentHashMap, so iterating its key set while entries are added does not throw
     * ConcurrentModificationException. The key list is synchronized, and the beacon map is a plain
     * HashMap that every access guards with beaconsLock.
     */
    private ZoneMonitorInternal(BCZoneMonitorCallback callback) {
        mCallback = new WeakReference<>(callback);
        mSiteInfoForSiteID = new ConcurrentHashMap<>();
        mZoneIdentifierKeys = Collections.synchronizedList( new ArrayList<String>()) ;
        mBeaconsForZoneIndentifier = new HashMap<>();
    }

    /**
     * Guards mBeaconsForZoneIndentifier and the lists inside it. It is separate from
     * mSharedObjectLock, so isZoneExit takes it while checkExitZone already holds the shared lock.
     */
    private Object beaconsLock = new Object();
    // Held here, since the service keeps its callbacks under weakly held keys.
    private String mUniqueName;
    /**
     * Derives the name from toString() on first use and caches it, so registration with the
     * service and with the command runner use the same key for this instance.
     */
    private String getUniqueName() {
        BCLog.Log.d(TAG, "unique name " + toString());
        return mUniqueName != null ? mUniqueName : (mUniqueName = "" + toString());
    }

    /**
     * Copies the given keys into the synchronized list; they become the custom value keys the
     * event trigger filters on in monitorZoneIdentifierKeys. A null list throws from addAll.
     */
    protected ZoneMonitorInternal(BCZoneMonitorCallback callback, List<String> zoneIdenfitierKeys) {
        this(callback);
        mZoneIdentifierKeys.addAll(zoneIdenfitierKeys);
    }

    /**
     * Entry point after construction. With no service context yet, it registers for the service
     * start and leaves initZoneMonitorInternal to onDidStartService; otherwise it initialises at
     * once. Running the initialisation again replaces the event trigger, because
     * monitorZoneIdentifierKeys removes the old one first.
     */
    protected void startMonitoringZones() {
        Context ctx = ValteNorSDKService.getServiceContext();
        if (ctx == null) {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            ValteNorSDKService.registerValteNorSDKServiceCallback(getUniqueName(),
                    mValteNorSDKServiceCallback);
        } else {
            initZoneMonitorInternal();
        }
    }

    /**
     * Clears the zone keys and the weak callback reference, so every callback site then sees get()
     * == null and returns without notifying. Listeners registered during initialisation are not
     * unregistered here, so exit checks and site parsing keep running with no one to notify.
     */
    protected void stopMonitoringZones() {
        mIsZoneMonitoringEnabled = false;
        mZoneIdentifierKeys.clear();
        mCallback.clear();
    }

    /**
     * Records the resume instant first, then resumes each site whose stored suspended flag is set.
     * Resuming with isPeriodical true schedules the next suspension: with a suspension time of 300
     * s, suspend-after becomes now plus 300000 ms.
     */
    protected void resumeMonitoringZonesInAllSites() {
        synchronized (mSharedObjectLock) {
            saveTime(true);
            Set<String> keySet = mSiteInfoForSiteID.keySet();
            for (String aKey : keySet) {
                // false skips the resume-after check, so suspended sites resume even if their
                // resume-after time has not passed.
                if (isZoneMonitoringSuspendedInSiteID(aKey,false))
                    resumeZoneMonitoringInSiteID(aKey, true);
            }
        }
    }

    /**
     * Suspends every known site, then records the suspension instant. Sites without suspension
     * info return early inside suspendZoneMonitoringInSiteID, and sites already suspended only get
     * their resume-after time pushed forward.
     */
    protected void suspendMonitoringZonesInAllSites() {
        synchronized (mSharedObjectLock) {
            Set<String> keySet = mSiteInfoForSiteID.keySet();
            for (String aKey : keySet) {
                suspendZoneMonitoringInSiteID(aKey);
            }
            saveTime(false);
        }
    }


    /**
     * Set true only at the end of initialisation and false in stopMonitoringZones.
     */
    private boolean                 mIsZoneMonitoringEnabled;
    /**
     * Maps a site ID to a per-site map that may hold four entries: dwell seconds per zone, in-zone
     * time ranges per zone, suspension info, and zone info per zone identifier. The getters below
     * create these on demand.
     */
    private Map<String, Object>     mSiteInfoForSiteID;
    private List<String>            mZoneIdentifierKeys;
    private WeakReference<BCZoneMonitorCallback> mCallback;
    /**
     * Lock for suspension changes and exit checks across all sites; getZoneLock also hands it out.
     */
    private Object                  mSharedObjectLock = new Object();
    /**
     * Maps a zone identifier to the beacons ranged for it. isZoneExit removes beacons as they
     * exit, so a list empties once every cached beacon has left.
     */
    private Map<String,List<BCBeacon>>
        mBeaconsForZoneIndentifier ;

    private BCEventManager          mEventManager;
    private SiteManager             mSiteManager;


    /**
     * After saveTime at most one of these is non-null, and both are mirrored in shared preferences
     * so a later process can read them back.
     */
    private Date mSuspendedZoneMonitoringAt;
    private Date mResumedZoneMonitoringAt;

    /**
     * Keys into each per-site map in mSiteInfoForSiteID.
     */
    private static final String BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY = "BCSiteInfoDwellTimeForZoneIdentifierKey";
    private static final String BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY = "BCSiteInfoInZoneAfterTimeForZoneIdentifierKey";
    private static final String BC_SITE_INFO_SUSPENSION_INFO_KEY                   = "BCSiteInfoSuspensionInfoKey";
    /**
     * Keys into a single zone's info map.
     */
    private static final String BC_ZONE_INFO_DWELL_STATUS_KEY = "BCZoneInfoDelegateDwellStatusKey";
    private static final String BC_ZONE_INFO_OBJECT_KEY = "BCZoneInfoObjectKey";
    private static final String BC_ZONE_INFO_ZONE_IDENTIFIER_KEY = "BCZoneInfoZoneIdentifierKey";
    private static final String BC_ZONE_INFO_INZONE_DURING_TIME_RANGE_STATUS_KEY = "BCZoneInfoDelegateInZoneDuringTimeRangeStatusKey";
    private static final String BC_ZONE_INFO_INZONE_AFTER_BEGIN_AT = "BCZoneInfoInZoneAfterBeginAt";
    private static final String BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY = "BCSiteInfoZoneInfoForZoneIdentifierKey";
    /**
     * Matched against the lowercased, underscore-split tokens of a site's custom value keys. The
     * suspension suffix is instead compared with the whole key as is, so that match is case
     * sensitive.
     */
    private static final String BC_DWELL_TIME_CV_KEY_SUFFIX = "dwelltime";
    private static final String BC_INZONE_AFTER_TIME_KEY_SUFFIX = "inzoneaftertimerange";
    private static final String BC_SUSPENSION_TIME_CV_KEY_SUFFIX = "suspensiontime";
    /**
     * Keys into a site's suspension info map; the suspension time is in seconds, and the
     * resume-after and suspend-after values are Dates.
     */
    private static final String BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY = "BCSuspensionInfoSuspensionTimeKey";
    private static final String BC_SUSPENSION_INFO_IS_SUSPENED_KEY = "BCSuspensionInfoIsSuspendedKey";
    private static final String BC_SUSPENSION_INFO_RESUME_AFTER_KEY = "BCSuspensionInfoResumeAfterKey";
    private static final String BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY = "BCSuspensionInfoSuspendAfterKey";

    /**
     * Trigger ID for the event manager; reusing it lets monitorZoneIdentifierKeys remove the
     * earlier trigger before adding a new one.
     */
    private static final String ZONE_MONITOR_IDENTIFIER                       = "com.valtenor.zoneMonitor_internal";
    /**
     * Updates the in-memory instants, then writes both as epoch milliseconds to the app's private
     * preferences file named after the package, using 0 for the cleared one. Without a service
     * context only memory changes. commit() writes synchronously, so the caller, which holds
     * mSharedObjectLock, waits for the write.
     */
    private void saveTime(boolean resume) {
        if(resume) {
            mSuspendedZoneMonitoringAt = null;
            mResumedZoneMonitoringAt = new Date();
        } else {
            mResumedZoneMonitoringAt  = null;
            mSuspendedZoneMonitoringAt = new Date();
        }
        Context ctx = ValteNorSDKService.getServiceContext();
        if(ctx == null)
            return ;
        SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        if(pref == null)
            return ;
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(BC_ZONE_SUSPENED_AT, mSuspendedZoneMonitoringAt == null ? 0 : mSuspendedZoneMonitoringAt.getTime());
        edit.putLong(BC_ZONE_RESUMED_AT, mResumedZoneMonitoringAt == null ? 0 : mResumedZoneMonitoringAt.getTime());
        edit.commit();
    }
    /**
     * Reloads the suspension instant from preferences, treating 0 as never suspended, and caches
     * it; without a context it returns the cached value.
     */
    private Date readSuspendedAt() {
        Context ctx = ValteNorSDKService.getServiceContext();
        if(ctx == null)
            return mSuspendedZoneMonitoringAt;
        SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        if(pref == null)
            return mSuspendedZoneMonitoringAt;
        Long time = pref.getLong(BC_ZONE_SUSPENED_AT, 0);
        if(time == null || time == 0) {
            mSuspendedZoneMonitoringAt = null;
        } else {
            mSuspendedZoneMonitoringAt = new Date(time);
        }
        return mSuspendedZoneMonitoringAt;
    }
    /**
     * Reloads the resume instant from preferences into the cached field; without a context it
     * returns the cached value.
     */
    private Date readResumedAt() {
        Context ctx = ValteNorSDKService.getServiceContext();
        if(ctx == null)
            return mResumedZoneMonitoringAt;
        SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        if(pref == null)
            return mResumedZoneMonitoringAt;
        Long time = pref.getLong(BC_ZONE_RESUMED_AT, 0);
        if(time == null) {
            mResumedZoneMonitoringAt = null;
        } else {
            mResumedZoneMonitoringAt = new Date(time);
        }
        return mResumedZoneMonitoringAt;
    }
    /**
     * Preference keys for the persisted instants written by saveTime.
     */
    private static final String BC_ZONE_SUSPENED_AT = "BC_ZONE_SUSPENED_AT";
    private static final String BC_ZONE_RESUMED_AT = "BC_ZONE_RESUMED_AT";

    /**
     * Runs once the service context exists. Site infos are filled from the cached sites before the
     * trigger and exit listener are added, so per-site settings already exist when events first
     * arrive.
     */
    private void initZoneMonitorInternal() {
        // init
        BCLog.Log.d(TAG, "initZoneMonitorInternal called.");
        mEventManager = BCEventManager.getInstance();
        mSiteManager = ServiceLocator.getInstance().getSettings();
        // From here on, site sync results reparse custom values through mZoneManagerSiteCallback.
        mSiteManager.setSyncListener(mZoneManagerSiteCallback);
        updateSiteInfosWithSites(mSiteManager.getCachedSites());

        // start monitoring
        monitorZoneIdentifierKeys();

        mIsZoneMonitoringEnabled = true;
        startMonitoringZoneExit();
    }

    /**
     * Bulk site updates reparse settings; single enter and exit events go straight to the client
     * callback while it is still reachable.
     */
    private SiteListListener mZoneManagerSiteCallback = new SiteListListener() {
        @Override
        public void onSitesEntered(List<BCSiteInternal> sites) {
            updateSiteInfosWithSites(sites);
        }

        @Override
        public void onSitesExited(List<BCSiteInternal> sites) {
            updateSiteInfosWithSites(sites);
        }

        @Override
        public void onSiteEntered(BCSiteInternal site) {
            if (mCallback == null || mCallback.get() == null)
                return;
            mCallback.get().didEnterSite(site);
        }

        @Override
        public void onSiteExited(BCSiteInternal site) {
            if (mCallback == null || mCallback.get() == null)
                return;
            mCallback.get().didExitSite(site);
        }
    };

    /**
     * Rebuilds per-site settings from custom values and skips sites not yet synced or restored.
     * Keys are lowercased and split on underscores. A dwelltime or inzoneaftertimerange token
     * takes the token before it as the zone identifier, so it cannot be the first token. A key
     * with no underscore counts only if it is exactly suspensiontime. Values that fail to parse
     * are skipped, and a site with no valid suspension value loses its suspension info.
     */
    private void updateSiteInfosWithSites(List<? extends BCSite> sites) {
        Iterator<? extends BCSite> it = sites.iterator();
        while (it.hasNext()) {
            BCSite aSite = it.next();
            if (!aSite.isSyncedOrRestored())
                continue;
            boolean foundsuspensionInfo = false;
            // skip site without custom values
            if (aSite == null || aSite.getCustomValues() == null)
                continue;
            for (BCCustomValue aCustomValue : aSite.getCustomValues()) {
                String key = aCustomValue.getKey();
                // Example: key lobby_entrance_dwelltime gives tokens lobby, entrance and
                // dwelltime; dwelltime sits at index 2, so the zone identifier is entrance.
                String[] keyComps = key.toLowerCase(Locale.US).split("_");
                // skip first bit
                if (keyComps != null && keyComps.length > 1) {
                    List<String> keyObjects = Arrays.asList(keyComps);
                    // dwell time
                    int foundIndex = keyObjects.indexOf(BC_DWELL_TIME_CV_KEY_SUFFIX);
                    // Index 0 would leave no token before it and -1 means absent; both fall
                    // through to the in-zone range check.
                    if (foundIndex >= 1) {
                        String zoneIdentifier = keyObjects.get(foundIndex - 1);
                        String value = aCustomValue.getValue();
                        // The value is whole seconds as text, so 30 stores 30 for the zone; a
                        // value such as 30s throws and the custom value is ignored.
                        Integer august;
                        try {
                            august = Integer.valueOf(value);
                            BCLog.Log.d(TAG, "dwellTime: " + august);
                            setDwellTime(august, zoneIdentifier, aSite.getSiteID());
                        } catch (NumberFormatException nfe) {
                            continue;
                        }
                    } else {
                        foundIndex = keyObjects.indexOf(BC_INZONE_AFTER_TIME_KEY_SUFFIX);
                        if (foundIndex >= 1) {
                            String zoneIdetifier = keyObjects.get(foundIndex - 1);
                            String value = aCustomValue.getValue();
                            // Expects two comma-separated seconds values, so 3600,7200 becomes a
                            // range from 3600000 to 7200000 ms, and the constructor swaps them if
                            // the high one comes first. Spaces around a number make parsing fail
                            // and the value is skipped.
                            String[] inzoneAfterComps = value.split(",");
                            if (inzoneAfterComps.length != 2)
                                continue;
                            try {
                                long start = Long.parseLong(inzoneAfterComps[0]);
                                long end = Long.parseLong(inzoneAfterComps[1]);
                                ZoneTimeRange range = new ZoneTimeRange(start * 1000, end * 1000);
                                getInZoneDuringTimeRangeForZoneIdentifierForSiteID(aSite.getSiteID()).put(zoneIdetifier, range);
                            } catch (NumberFormatException e) {
                                continue;
                            }
                        }
                    }
                } else {
                    // check whether suspension time
                    if (!aCustomValue.getKey().equals(BC_SUSPENSION_TIME_CV_KEY_SUFFIX)) {
                        // Any other single-token key is ignored. The match uses the original key,
                        // so SuspensionTime would not count.
                        continue;
                    } else {
                        Long suspensionTime;
                        try {
                            suspensionTime = Long.valueOf(aCustomValue.getValue());
                        } catch (NumberFormatException nfe) {
                            // cant not parse value
                            continue;
                        }
                        foundsuspensionInfo = true;
                        // Existing suspension info keeps its current state and only takes the new
                        // duration. Fresh info derives its state from the persisted suspension
                        // instant.
                        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(aSite.getSiteID());
                        if (suspensionInfo != null) {
                            suspensionInfo.put(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY, suspensionTime);
                        } else {
                            suspensionInfo = new HashMap<>();
                            suspensionInfo.put(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY, suspensionTime);
                            // if currently suspended
                            Date suspendedatTime = readSuspendedAt();
                            // The site is still inside the suspension window when it was suspended
                            // later than now minus the duration. Example: suspended 100 s ago with
                            // a duration of 300 s gives true, and resume-after is the suspension
                            // instant plus 300000 ms, 200 s from now. Suspended 400 s ago gives
                            // false.
                            if (suspendedatTime != null && suspendedatTime.getTime() > System.currentTimeMillis() - suspensionTime * 1000) {
                                Date resumeAt = new Date(suspendedatTime.getTime() + (suspensionTime * 1000));
                                suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, true);
                                suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, resumeAt);
                            } else {
                                suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, false);
                            }
                            setSuspensionInfo(suspensionInfo, aSite.getSiteID());
                        }
                    }
                }
            }

            // Without this info the suspension methods return early for the site, and
            // shouldSuspend answers false.
            if (!foundsuspensionInfo) {
                removeSuspensionInfoForSiteID(aSite.getSiteID());
            }
        }

    }



    /**
     * Receives the trigger events registered in monitorZoneIdentifierKeys. It is built with this
     * instance during field initialisation, before the constructor body runs.
     */
    private BCEventManagerCallback mEventManagerCallback = new ZoneEventHandler(this);

    /**
     * Only exits matter: each exit report is reduced to serial numbers, beacons without one are
     * dropped, and the list is checked against every zone.
     */
    private BeaconListCallback mExitMonitorCallback = new BeaconListCallback() {
        @Override
        public void onBeaconsEntered(List<BCBeacon> beacons) {
        }

        @Override
        public void onBeaconsExited(List<BCBeacon> beacons) {
            List<String> exitBeaconsSerials = new ArrayList<>();
            for (BCBeacon beacon : beacons) {
                if (beacon.getSerialNumber() != null)
                    exitBeaconsSerials.add(beacon.getSerialNumber());
            }
            checkExitZone(exitBeaconsSerials);
        }

        @Override
        public boolean isScanning() {
            return false;
        }
    };


    /**
     * Records a beacon as belonging to a zone and creates the list on first use. A beacon equal to
     * one already in the list is not added twice. isZoneExit drains these lists.
     */
    private void cacheBeaconForZoneIdentifier(BCBeacon beacon, String zoneIdentifier) {
        synchronized (beaconsLock) {
            List<BCBeacon> beacons = mBeaconsForZoneIndentifier.get(zoneIdentifier);
            if (beacons == null) {
                beacons = new ArrayList<>();
                mBeaconsForZoneIndentifier.put(zoneIdentifier, beacons);
            }
            if (beacons != null && !beacons.contains(beacon))
                beacons.add(beacon);
        }
    }

    /**
     * Walks every site and every zone info under the shared lock, so exits cannot interleave with
     * suspension changes made under the same lock. The zone map getter creates an empty map for a
     * site that has none, so null comes only from a blank site ID.
     */
    private void checkExitZone(List<String> exitBeaconsSerials) {
        BCLog.Log.d(TAG, "checkExitZone " + exitBeaconsSerials.size());
        synchronized (mSharedObjectLock) {
            Date now = new Date();
            Set<String> siteKeys = mSiteInfoForSiteID.keySet();
            Iterator<String> it = siteKeys.iterator();
            while (it.hasNext()) {
                String siteID = it.next();
                Map<String, Map<String, Object>> zoneInfoForSite =
                    getZoneInfoForZoneIdentifierForSiteID(siteID);
                if (zoneInfoForSite == null)
                    continue;
                Set<String> zoneIdentifiers = zoneInfoForSite.keySet();
                Iterator<String> it2 = zoneIdentifiers.iterator();
                while (it2.hasNext()) {
                    String zoneKey = it2.next();
                    Map<String, Object> zoneInfo = zoneInfoForSite.get(zoneKey);
                    exitZone(zoneInfo, zoneKey, exitBeaconsSerials);
                }
            }
        }
    }

    /**
     * Reports an exit only for a zone that is inside and has been ranged at least once. A null
     * zone key forces the exit, because isZoneExit returns true before reading the serial list. On
     * exit the client is told first, then the zone is marked outside with an exit time, and its
     * dwell callback status is reset to not called.
     */
    private void exitZone(Map<String, Object> zoneInfo, String zoneKey, List<String> exitBeaconsSerials) {
        if(zoneInfo == null)
            return;
        BCZone zone = (BCZone)zoneInfo.get(BC_ZONE_INFO_OBJECT_KEY);
        if(zone == null)
            return;
        if(zone.getZoneState().getValue() != BCZone.BCZoneState.BC_ZONE_STATE_INSIDE.getValue())
            return;
        if(zone.getLastRangedBeaconsInZoneAt() == null)
            return;
        boolean isExit = isZoneExit(zoneKey, exitBeaconsSerials);
        if(isExit) {
            String zIdentifier = (String)zoneInfo.get(BC_ZONE_INFO_ZONE_IDENTIFIER_KEY);
            BCLog.Log.d(TAG, "exit zone " + zIdentifier);
            if(mCallback != null && mCallback.get() != null)
                mCallback.get().didExitZone(zone);
            zone.setZoneState(BCZone.BCZoneState.BC_ZONE_STATE_OUTSIDE);
            zone.setExitedZoneAt(new Date());
            zoneInfo.put(BC_ZONE_INFO_DWELL_STATUS_KEY, ZoneCallbackStatus.BC_ZONE_MONITOR_NOT_CALLED_CALLBACK);
        }
    }

    /**
     * Removes from the zone's cached beacons every one whose serial is in the exit list, and
     * reports an exit only when that empties the list. Example: with cached beacons A and B, an
     * exit of A leaves B, so false; a later exit of B empties the list, so true. A zone with no
     * cached beacons, or an already emptied list, gives false until beacons are cached again.
     */
    private boolean isZoneExit(String zoneIdentifier
            , List<String> exitBeacons) {
        if(zoneIdentifier == null)
            return true;
        synchronized (beaconsLock) {
            List<BCBeacon> bcBeacons = mBeaconsForZoneIndentifier.get(zoneIdentifier);
            if(bcBeacons == null)
                return false;
            if(bcBeacons.isEmpty())
                return false;
            Iterator<BCBeacon> it = bcBeacons.iterator();
            while (it.hasNext()) {
                BCBeacon aBeacon = it.next();
                String sn = aBeacon.getSerialNumber();
                if (sn != null && exitBeacons.contains(sn))
                    it.remove();
            }
            return bcBeacons.isEmpty();
        }
    }

    /**
     * Registers the exit callback with the command runner under this instance's unique name.
     */
    private void startMonitoringZoneExit() {
        ServiceLocator.getInstance().getCommandRunner().addListener(getUniqueName(),
                mExitMonitorCallback);
    }

    /**
     * Removes any trigger under the same ID first. It then registers a trigger that filters on the
     * zone identifier keys as custom value keys, with the largest repeat count an int allows.
     */
    private void monitorZoneIdentifierKeys() {
        mEventManager.removeMonitoredEvent(ZONE_MONITOR_IDENTIFIER);

        BCEventFilter eventFilter = BCEventFilter.filterByCategoriesWithCustomValueKeys(mZoneIdentifierKeys);
        List<IBCEventFilter> filterList = new ArrayList<IBCEventFilter>();
        filterList.add(eventFilter);
        BCTrigger trigger = new BCTrigger(ZONE_MONITOR_IDENTIFIER, filterList);

        trigger.setRepeatCount(Integer.MAX_VALUE);
        mEventManager.monitorEventWithTrigger(trigger, mEventManagerCallback);
    }

    /**
     * Returns the stored range, or a 0 to 0 range whose hasRange() is false when the zone has
     * none. It also creates an empty range map for the site if one is missing.
     */
    private ZoneTimeRange getInZoneDuringTimeRangeForZoneIdentifier(String zoneIdentifier,
                                                                    String siteID) {
        Map<String,ZoneTimeRange> inZoneTimeValues = getInZoneDuringTimeRangeForZoneIdentifierForSiteID(siteID);
        ZoneTimeRange range = inZoneTimeValues.get(zoneIdentifier);
        if(range == null) {
            return new ZoneTimeRange(0,0);
        }
        return range;
    }
    /**
     * Creates the range map in the site info when missing, so callers can put into the result
     * directly, as the custom value parser does.
     */
    private Map<String, ZoneTimeRange> getInZoneDuringTimeRangeForZoneIdentifierForSiteID(String siteID) {
        Map<String,Object> siteInfo = getSiteInfoForSiteID(siteID);
        Map<String, ZoneTimeRange> inZoneTimeValues = (Map<String,ZoneTimeRange>)siteInfo.get(BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY);
        if(inZoneTimeValues == null){
            inZoneTimeValues = new HashMap<>();
            siteInfo.put(BC_SITE_INFO_INZONE_AFTER_FOR_ZONE_IDENTIFIER_KEY, inZoneTimeValues);
        }
        return inZoneTimeValues;
    }

    /**
     * Reads the stored suspended flag, and missing info or a missing flag counts as not suspended.
     * With updateStauts true, a suspended site whose resume-after time has passed, or that has
     * none, is resumed non-periodically and reported as not suspended. That resume clears
     * suspend-after, so shouldSuspend then answers true unless the last recorded resume falls
     * within the suspension window.
     */
    private boolean isZoneMonitoringSuspendedInSiteID(String siteID, boolean updateStauts) {
        BCLog.Log.d(TAG, "isZoneMonitoringSuspendedInSiteID");
        if(Strings.isBlank(siteID))
            return false;
        Map<String,Object> suspensionInfo = getSuspensionInfoForSiteID(siteID);
        if(suspensionInfo == null)
            return false;
        Boolean suspended = (Boolean)suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
        if(suspended == null || !suspended){
            return false;
        } else if(updateStauts){
            // check whether it is time to resume
            Date resumeAt = (Date)suspensionInfo.get(BC_SUSPENSION_INFO_RESUME_AFTER_KEY);
            if(resumeAt == null || (new Date()).getTime() > resumeAt.getTime()) {
                resumeZoneMonitoringInSiteID(siteID, false);
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Clears the suspension of a site that is marked suspended and still known to the site
     * manager, telling the client first. A periodical resume schedules the next suspension one
     * suspension time from now; otherwise suspend-after is dropped. Either way resume-after is
     * removed and the flag is set false. The persisted resume instant is not written here; only
     * resumeMonitoringZonesInAllSites records it.
     */
    private void resumeZoneMonitoringInSiteID(String siteID, boolean isPeriodical) {
        BCLog.Log.d(TAG, "resumeZoneMonitoringInSiteID");
        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(siteID);
        if(suspensionInfo == null)
            return;
        Boolean suspended = (Boolean)suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
        if(suspended == null || !suspended) {
            BCLog.Log.d(TAG, "site is not suspended at this moment");
            return;
        }
        // reset time
        BCSite site = ServiceLocator.getInstance().getSettings().getSite(siteID);
        if(site == null)
            return;
        BCLog.Log.d(TAG, "Resuming zone monitoring for site: " + site.getName());
        {
            if (mCallback != null && mCallback.get() != null)
                mCallback.get().willResumeMonitoringInSite(site);
            if (isPeriodical) {
                Long suspensionTime = (Long)suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);
                if (suspensionTime != null)
                    suspensionInfo.put(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY,
                            new Date(suspensionTime * 1000 + System.currentTimeMillis()));
                else
                    suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);
            } else {
                suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);
            }
            suspensionInfo.remove(BC_SUSPENSION_INFO_RESUME_AFTER_KEY);
            suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, false);
        }
    }

    /**
     * Marks a site suspended until now plus its suspension time, so a suspension time of 600 gives
     * resume-after at now plus 600000 ms. An already suspended site only has resume-after moved to
     * that new instant, with no callback. Otherwise the client is told the resume time, the state
     * is stored, any scheduled suspend-after is dropped, and every zone of the site is
     * force-exited.
     */
    private void suspendZoneMonitoringInSiteID(String siteID) {
        BCLog.Log.d(TAG, "suspendZoneMonitoringInSiteID");
        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(siteID);
        if(suspensionInfo == null) {
            return;
        }
        Boolean suspended = (Boolean)suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
        Long suspensionTime = (Long)suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);
        Date after = new Date(suspensionTime*1000 + System.currentTimeMillis());
        if(suspended != null && suspended) {
            BCLog.Log.d(TAG, "suspend site until " + after.toString());
            suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, after);
            return;
        }
        BCSite site = ServiceLocator.getInstance().getSettings().getSite(siteID);
        if(site == null)
            return;
        BCLog.Log.d(TAG, "suspendZoneMonitoringInSite:" + site.getName());
        BCLog.Log.d(TAG, "suspend site " + site.getName() + " until " + after.toString());
        if(mCallback != null && mCallback.get() != null)
            mCallback.get().willSuspendMonitoringInSite(site, after);
        suspensionInfo.put(BC_SUSPENSION_INFO_IS_SUSPENED_KEY, true);
        suspensionInfo.put(BC_SUSPENSION_INFO_RESUME_AFTER_KEY, after);
        suspensionInfo.remove(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);
        // cancel all zones
        {
            Map<String,Map<String,Object>> zoneInfos = getZoneInfoForZoneIdentifierForSiteID(
                    siteID);
            if(zoneInfos != null && zoneInfos.size() > 0) {
                Collection<Map<String,Object>> values = zoneInfos.values();
                for(Map<String,Object> aZoneInfo: values) {
                    // A null key and a null serial list force the exit for each zone that is still
                    // inside.
                    exitZone(aZoneInfo, null, null);
                }
            }
        }
    }

    /**
     * Decides whether a site that is not currently suspended is due for suspension. It answers
     * false when the info or flag is missing, when the site is already suspended, or when the last
     * recorded resume falls within the suspension window. Otherwise it answers true if no
     * suspend-after is scheduled or that time has passed. Example: a duration of 600 s with the
     * last resume 300 s ago gives false.
     */
    private boolean shouldSuspendZoneMonitoringInSiteID(String siteID) {
        BCLog.Log.d(TAG, "shouldSuspendZoneMonitoringForZone");
        Map<String, Object> suspensionInfo = getSuspensionInfoForSiteID(siteID);
        if(suspensionInfo == null)
            return false;
        Boolean suspended = (Boolean)suspensionInfo.get(BC_SUSPENSION_INFO_IS_SUSPENED_KEY);
        if(suspended == null || suspended) {
            return false;
        } else {
            Long suspensionTime = (Long)suspensionInfo.get(BC_SUSPENSION_INFO_SUSPENSON_TIME_KEY);
            Date suspendAfter = (Date)suspensionInfo.get(BC_SUSPENSION_INFO_SUSPEND_AFTER_KEY);

            // check when last monitoring resumed at.
            Date lastResumedAt = readResumedAt();
            if (lastResumedAt != null && lastResumedAt.getTime() >
                    System.currentTimeMillis() - suspensionTime * 1000) {
                return false;
            }
            if(suspendAfter == null) {
                // no scheduled suspension time, suspend now
                return true;
            } else if(System.currentTimeMillis() > suspendAfter.getTime())
                return true;
            return false;
        }
    }

    /**
     * Stores a zone's info map under its identifier for the site. A blank site ID makes the getter
     * return null, and the put is skipped.
     */
    private void setZoneInfo(Map<String,Object> zoneInfo, String zoneIdentifier, String siteID) {
        Map<String,Map<String,Object>> zoneInfoForZoneIdentifier
            = getZoneInfoForZoneIdentifierForSiteID(siteID);
        if(zoneInfoForZoneIdentifier != null)
            zoneInfoForZoneIdentifier.put(zoneIdentifier, zoneInfo);
    }

    /**
     * Returns the site's zone info map and creates it, along with the site info, on first use; it
     * returns null only for a blank site ID.
     */
    private Map<String,Map<String,Object>> getZoneInfoForZoneIdentifierForSiteID(String siteID) {
        if(Strings.isBlank(siteID))
            return null;

        Map<String, Object> siteInfo = getSiteInfoForSiteID(siteID);
        Map<String,Map<String,Object>> zoneInfoForZoneIdentifier
            = (Map<String,Map<String,Object>>)siteInfo.get(BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY);
        if(zoneInfoForZoneIdentifier == null) {
            zoneInfoForZoneIdentifier = new HashMap<>();
            siteInfo.put(BC_SITE_INFO_ZONE_INFO_FOR_ZONE_IDENTIFIER_KEY, zoneInfoForZoneIdentifier);
        }
        return zoneInfoForZoneIdentifier;
    }

    /**
     * Creates no zone entry, though the site's zone map and site info are created if missing.
     */
    private Map<String,Object> getZoneInfoForZoneIdentifier(String zoneIdentifier, String siteID) {
        if(Strings.isBlank(siteID) || Strings.isBlank(zoneIdentifier))
            return null;
        Map<String,Map<String,Object>> zoneInfoForZoneIdentifier
            = getZoneInfoForZoneIdentifierForSiteID(siteID);
        if(zoneInfoForZoneIdentifier != null)
            return zoneInfoForZoneIdentifier.get(zoneIdentifier);
        return null;
    }

    /**
     * Follows the same create-on-demand pattern for the dwell-time map; its values are the whole
     * seconds parsed from custom values.
     */
    private Map<String,Integer> getDwellTimeForZoneIdentifierForSiteID(String siteID) {
        if(Strings.isBlank(siteID))
            return null;
        Map<String, Object> siteInfo = getSiteInfoForSiteID(siteID);
        Map<String,Integer> dwellTimeForZoneIdentifier = (Map<String,Integer>)siteInfo.get(BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY);
        if(dwellTimeForZoneIdentifier == null) {
            dwellTimeForZoneIdentifier = new HashMap<>();
            siteInfo.put(BC_SITE_INFO_DWELL_TIME_FOR_ZONE_IDNTIFIER_KEY, dwellTimeForZoneIdentifier);
        }
        return dwellTimeForZoneIdentifier;
    }

    /**
     * Null when either ID is blank or no dwell time was parsed for the zone.
     */
    private Integer getDwellTimeForZoneIdentifier(String zoneIdentifier, String siteID) {
        if(Strings.isBlank(siteID) || Strings.isBlank(zoneIdentifier))
            return null;
        return getDwellTimeForZoneIdentifierForSiteID(siteID).get(zoneIdentifier);
    }
    /**
     * Overwrites any earlier value for the zone, so the last matching custom value in a parse
     * wins.
     */
    private void setDwellTime(Integer time, String zoneIdentifier, String siteID) {
        Map<String, Integer> dwellTimeForZoneIdentifier = getDwellTimeForZoneIdentifierForSiteID(
                siteID);
        dwellTimeForZoneIdentifier.put(zoneIdentifier, time);
    }

    /**
     * Unlike the other getters this never creates the suspension map, so null means the site has
     * no parsed suspension value; the site info itself is still created.
     */
    private Map<String,Object> getSuspensionInfoForSiteID(String siteID) {
        if(Strings.isBlank(siteID))
            return null;

        Map<String, Object> siteInfo = getSiteInfoForSiteID(siteID);
        Map<String,Object> suspensionInfo = (Map<String,Object>)siteInfo.get(BC_SITE_INFO_SUSPENSION_INFO_KEY);
        return suspensionInfo;
    }

    /**
     * Creates an empty site info on first access. A read through any getter therefore registers
     * the site in mSiteInfoForSiteID, and the all-site loops then visit it.
     */
    private Map<String, Object> getSiteInfoForSiteID(String siteID) {
        Map<String,Object> siteInfo = (Map<String,Object>)mSiteInfoForSiteID.get(siteID);
        if(siteInfo == null) {
            siteInfo = new HashMap<String, Object>();
            mSiteInfoForSiteID.put(siteID, siteInfo);
        }
        return siteInfo;
    }

    /**
     * Stores a fresh suspension map, or does nothing for a blank ID or null map.
     */
    private void setSuspensionInfo(Map<String,Object> suspensionInfo, String siteID) {
        if(Strings.isBlank(siteID) || suspensionInfo == null)
            return;
        getSiteInfoForSiteID(siteID).put(BC_SITE_INFO_SUSPENSION_INFO_KEY, suspensionInfo);
    }

    /**
     * Afterwards getSuspensionInfoForSiteID returns null for the site.
     */
    private void removeSuspensionInfoForSiteID(String siteID) {
        if(Strings.isBlank(siteID))
            return;
        getSiteInfoForSiteID(siteID).remove(BC_SITE_INFO_SUSPENSION_INFO_KEY);
    }


    /**
     * Static bridges for other classes; each forwards to one member of the given instance. Their
     * names differ from their targets: isSiteSkipped checks suspension, hasSiteZones asks whether
     * to suspend, and clearSiteZones suspends the site. getZoneKeys and getZoneLock hand out the
     * live list and the shared lock, so callers can synchronize with the suspension and exit code.
     */
    public static List<String> getZoneKeys(ZoneMonitorInternal zm) { return zm.mZoneIdentifierKeys; }
    public static WeakReference<BCZoneMonitorCallback> getCallbackRef(ZoneMonitorInternal zm) { return zm.mCallback; }
    public static Object getZoneLock(ZoneMonitorInternal zm) { return zm.mSharedObjectLock; }
    public static boolean isSiteSkipped(ZoneMonitorInternal zm, String siteID, boolean updateStatus) { return zm.isZoneMonitoringSuspendedInSiteID(siteID, updateStatus); }
    public static boolean hasSiteZones(ZoneMonitorInternal zm, String siteID) { return zm.shouldSuspendZoneMonitoringInSiteID(siteID); }
    public static void clearSiteZones(ZoneMonitorInternal zm, String siteID) { zm.suspendZoneMonitoringInSiteID(siteID); }
    public static Map<String, Object> getZoneEntry(ZoneMonitorInternal zm, String zoneIdentifier, String siteID) { return zm.getZoneInfoForZoneIdentifier(zoneIdentifier, siteID); }
    public static void putZoneEntry(ZoneMonitorInternal zm, Map<String, Object> zoneInfo, String zoneIdentifier, String siteID) { zm.setZoneInfo(zoneInfo, zoneIdentifier, siteID); }
    public static Integer getDwellSeconds(ZoneMonitorInternal zm, String zoneIdentifier, String siteID) { return zm.getDwellTimeForZoneIdentifier(zoneIdentifier, siteID); }
    public static ZoneTimeRange getTimeRange(ZoneMonitorInternal zm, String zoneIdentifier, String siteID) { return zm.getInZoneDuringTimeRangeForZoneIdentifier(zoneIdentifier, siteID); }
    public static void recordBeacon(ZoneMonitorInternal zm, BCBeacon beacon, String zoneIdentifier) { zm.cacheBeaconForZoneIdentifier(beacon, zoneIdentifier); }

    /**
     * Records whether the dwell callback has been made for a zone, stored under
     * BC_ZONE_INFO_DWELL_STATUS_KEY; exitZone resets it to not called.
     */
    public enum ZoneCallbackStatus {
        BC_ZONE_MONITOR_NOT_CALLED_CALLBACK,
        BC_ZONE_MONITOR_CALLED_CALLBACK,
    }

    /**
     * A millisecond window with its bounds stored in ascending order, so (7200000, 3600000) stores
     * lower 3600000 and upper 7200000. As a non-static inner class, each instance holds its
     * enclosing monitor.
     */
    public class ZoneTimeRange {
        public ZoneTimeRange(long low, long high) {
            if(high > low) {
                lowerBound = low;
                upperBound = high;
            } else {
                lowerBound = high;
                upperBound = low;
            }
        }
        /**
         * False for equal bounds, which is how the 0 to 0 default reads as no range.
         */
        public boolean hasRange(){
            return upperBound > lowerBound;
        }
        /**
         * Exclusive at both ends, so with bounds 3600000 and 7200000 the value 3600000 counts as
         * outside.
         */
        public boolean contains(long value) {
            return lowerBound < value && value < upperBound;
        }
        public long lowerBound;
        public long upperBound;
    }

    /**
     * Only the start notification acts: it runs the initialisation that startMonitoringZones
     * deferred, and every other event is ignored.
     */
    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService called back.");
            initZoneMonitorInternal();
        }

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onDidEnterBackground() {

        }

        @Override
        public void onDidEnterForeground() {

        }

        @Override
        public void onDidEnterASite() {

        }

        @Override
        public void onDidExitAllSites() {

        }

        @Override
        public void onScanStart(String scanID, long timestamp) {

        }

        @Override
        public void onScanStop(String scanID, long timestamp) {

        }

        @Override
        public void onScanResult(String scanResult) {

        }

        @Override
        public void onDidFailWithError(BCError error) {

        }

    };
}
