/*
 * Keeps an in-memory map of beacon regions keyed by region identifier, filled from regions passed
 * to cacheBeaconRegion or cacheBeaconRegionsFromArray and requested through the shared download
 * operation manager. cacheBeaconRegions sets an in-progress flag and a start time, and
 * cacheBeaconRegionsFromArray clears the flag once a batch has been stored. While the flag is set,
 * the two single and bulk readers ask for the download again when more than five seconds have
 * passed, and the foreground broadcast asks for it again at any time. Newly stored regions are
 * announced to the handler given through setLocationManagerClientHandler, as message 18 per region
 * and message 19 per batch.
 */
package com.valtenor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class BCBeaconRegionManager {

    /**
     * UNKNOWN is returned when a region with the same identifier was already cached and nothing
     * was stored; CACHED when the region was newly stored.
     */
    public enum BCBeaconRegionCachingStatus {
        BC_BEACON_REGION_CACHING_STATUS_UNKNOWN,
        BC_BEACON_REGION_CACHING_STATUS_CACHED,
    }
    /**
     * One region per identifier; the first region stored under an identifier is kept and later
     * ones with that identifier are ignored.
     */
    private Map<String, BCBeaconRegion> cachedRegions;

    /**
     * Set by cacheBeaconRegions and cleared by cacheBeaconRegionsFromArray; while set,
     * isCacheStale and the foreground receiver can trigger further download requests.
     */
    private boolean cachingInProgress;
    /**
     * Set together with cachingInProgress, so it is not null whenever isCacheStale reads it.
     */
    private Date cacheStartedAt;
    private Handler locationManagerClientHandler;

    public BCBeaconRegionManager() {
        cachedRegions = new HashMap<String, BCBeaconRegion>();

        // The context is weakly held; if it has been collected, no receivers are registered and
        // returning to the foreground never re-requests regions.
        Context context = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
        if (context != null) {
            // Field initializers run before the constructor body, so both receivers already exist
            // when they are registered here.
            LocalBroadcastManager.getInstance(context).registerReceiver(enterBackgroundReceiver, new IntentFilter("com.valtenor.sdk.ACTION_DID_ENTER_BACKGROUND"));
            LocalBroadcastManager.getInstance(context).registerReceiver(enterForegroundReceiver, new IntentFilter("com.valtenor.sdk.ACTION_DID_ENTER_FOREGROUND"));
        }
    }

    private BroadcastReceiver enterBackgroundReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private BroadcastReceiver enterForegroundReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cachingInProgress) {
                cacheBeaconRegions();
            }
        }
    };

    public void setLocationManagerClientHandler(Handler handler) {
        locationManagerClientHandler = handler;
    }

    /**
     * The flag and start time are set even when the app token is null or empty and no request is
     * made, so a read more than five seconds later tries again.
     */
    public void cacheBeaconRegions() {
        cachingInProgress = true;
        cacheStartedAt = new Date();

        String appToken = BCInstanceProvider.getInstance().getSharedConfigurator().getAppToken();
        if (!Strings.isNullOrEmpty(appToken)) {
            BCInstanceProvider.getInstance().getSharedDownloadOperationManager().cacheBeaconRegionsWithAppToken(appToken);
        }
    }

    public ImmutableList<BCBeaconRegion> getAllCachedBeaconRegions() {
        if (isCacheStale()) {
            cacheBeaconRegions();
        }

        // The returned list is a copy; regions cached afterwards do not appear in it.
        return new ImmutableList.Builder<BCBeaconRegion>()
                .addAll(cachedRegions.values())
                .build();
    }

    /**
     * A null or empty identifier, or one not in the map, gives null.
     */
    public BCBeaconRegion getCachedBeaconRegionWithRegionIdentifier(String regionIdentifier) {
        if (isCacheStale()) {
            cacheBeaconRegions();
        }

        if (!Strings.isNullOrEmpty(regionIdentifier)) {
            return cachedRegions.get(regionIdentifier);
        }
        return null;
    }

    /**
     * Null or empty input gives an empty list; unknown identifiers are skipped, input order is
     * kept and a repeated identifier yields the region twice. Each lookup runs its own staleness
     * check.
     */
    public ImmutableList<BCBeaconRegion> getCachedBeaconRegionsWithRegionIdentifiers(List<String> regionIdentifiers) {
        if (regionIdentifiers == null || regionIdentifiers.size() <= 0) {
            return ImmutableList.of();
        }

        List<BCBeaconRegion> regions = new ArrayList<BCBeaconRegion>();
        for (String s : regionIdentifiers) {
            BCBeaconRegion region = getCachedBeaconRegionWithRegionIdentifier(s);
            if (region != null) {
                regions.add(region);
            }
        }

        return new ImmutableList.Builder<BCBeaconRegion>()
                .addAll(regions)
                .build();
    }

    /**
     * Distinct proximity UUIDs over all cached regions; three regions where two share a UUID give
     * two strings.
     */
    public ImmutableSet<String> getCachedProximityUUIDStrings() {
        Set<String> uuids = new HashSet<String>();


        for (BCBeaconRegion region : getAllCachedBeaconRegions()) {
            if (!uuids.contains(region.getProximityUUIDString())) {
                uuids.add(region.getProximityUUIDString());
            }
        }

        return new ImmutableSet.Builder<String>()
               .addAll(uuids)
               .build();
    }

    /**
     * beaconRegion must not be null, as its identifier is read; an identifier not in the map
     * leaves the map unchanged.
     */
    public void removeCachedBeaconRegion(BCBeaconRegion beaconRegion) {
        if (cachedRegions.containsKey(beaconRegion.getIdentifier())) {
            cachedRegions.remove(beaconRegion.getIdentifier());
        }
    }

    public BCBeaconRegionCachingStatus cacheBeaconRegion(BCBeaconRegion beaconRegion) {
        Preconditions.checkNotNull(beaconRegion);
        Preconditions.checkArgument(beaconRegion instanceof BCBeaconRegion,
                "Expected an object of type BCBeaconRegion, got " + beaconRegion.getClass().getName());

        BCBeaconRegionCachingStatus status = BCBeaconRegionCachingStatus.BC_BEACON_REGION_CACHING_STATUS_UNKNOWN;
        // The lookup goes through the public getter, so a stale in-progress cache can start a new
        // download request from inside this call.
        BCBeaconRegion cachedBeaconRegion = getCachedBeaconRegionWithRegionIdentifier(beaconRegion.getIdentifier());
        if (cachedBeaconRegion == null) {
            cachedRegions.put(beaconRegion.getIdentifier(), beaconRegion);
            cachedBeaconRegion = beaconRegion;
            // The cache time is set on the caller's own object, which is the one stored.
            cachedBeaconRegion.setCachedAt(new Date());
            status = BCBeaconRegionCachingStatus.BC_BEACON_REGION_CACHING_STATUS_CACHED;

            // Message 18 carries one new region under "ValteNorSDK_BEACON_REGION"; with no handler
            // set, caching still happens silently.
            if (locationManagerClientHandler != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("ValteNorSDK_BEACON_REGION", cachedBeaconRegion);
                Message message = Message.obtain(locationManagerClientHandler, 18);
                message.setData(bundle);
                message.sendToTarget();
            }
        }
        return status;
    }

    /**
     * With a handler set, each new region produces a message 18 from cacheBeaconRegion and the
     * batch then one message 19; three regions with one already cached give two 18 messages and a
     * 19 holding two regions. A null element fails in cacheBeaconRegion's null check.
     */
    public void cacheBeaconRegionsFromArray(List<BCBeaconRegion> beaconRegions) {
        Preconditions.checkNotNull(beaconRegions);

        ArrayList<BCBeaconRegion> beaconRegionsToNotify = new ArrayList<BCBeaconRegion>();

        for (BCBeaconRegion beaconRegion : beaconRegions) {
            BCBeaconRegionCachingStatus status = cacheBeaconRegion(beaconRegion);
            if (status == BCBeaconRegionCachingStatus.BC_BEACON_REGION_CACHING_STATUS_CACHED) {
                beaconRegionsToNotify.add(beaconRegion);
            }
        }

        if ((beaconRegionsToNotify.size() > 0) && locationManagerClientHandler != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", beaconRegionsToNotify);
            Message message = Message.obtain(locationManagerClientHandler, 19);
            message.setData(bundle);
            message.sendToTarget();
        }

        // Cleared even when no region was new, ending the retries driven by isCacheStale and the
        // foreground receiver.
        cachingInProgress = false;
    }

    /**
     * With a request at t=0, a read at 4 s is not stale and one at 6 s is; exactly 5000 ms is not
     * stale, as the test is strict. A retry resets the start time, so retries are at least five
     * seconds apart.
     */
    private boolean isCacheStale() {
        if (cachingInProgress) {
            long fiveSecondsAgo = new Date().getTime() - 5000;
            if (cacheStartedAt.getTime() < fiveSecondsAgo) {
                return true;
            }
        }
        return false;
    }
}
