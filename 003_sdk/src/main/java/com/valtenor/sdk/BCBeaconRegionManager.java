/*
 * Holds beacon regions in memory, keyed by identifier, and uses an expiry time to decide when to
 * ask the region service for a fresh list. Reads through getRegions or getProximityUUIDs first
 * call refreshIfExpired. The first expiry check with no expiry set restores regions and expiry
 * from SharedPreferences. cacheRegions stores the fetched regions, notifies the listener, moves
 * the expiry 24 hours ahead and saves each region as encrypted JSON next to the expiry.
 * scheduleRefresh moves the expiry only 5 minutes ahead before it requests, so reads in that
 * window do not send another request.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
class BCBeaconRegionManager {

    /**
     * Concurrent map keyed by region identifier; caching a region whose identifier is already
     * present keeps the stored object rather than replacing it.
     */
    private Map<String, BCBeaconRegion> regionsByIdentifier = new ConcurrentHashMap<String, BCBeaconRegion>();
    private BeaconRegionListener listener;
    /**
     * Null means nothing is loaded yet or the cache was cleared; isExpired then tries a restore
     * from preferences before treating the regions as expired.
     */
    private Date expiresAt;
    public enum BCBeaconRegionCachingStatus {
        BC_BEACON_REGION_CACHING_STATUS_UNKNOWN,
        BC_BEACON_REGION_CACHING_STATUS_CACHED
    }

    public BCBeaconRegionManager() {
    }

    public void setListener(BeaconRegionListener listener) {
        this.listener = listener;
    }

    /**
     * this method check if it's time to refresh the region list.
     * If the cached regions have expired, a refresh is scheduled.
     */
    public void refreshIfExpired() {

        if (!isExpired()) return;
        scheduleRefresh();
    }

    /**
     * Sets the next attempt time and requests a refresh of the beacon regions
     * when an api key is available.
     */
    public void scheduleRefresh() {
        Date now = new Date();
        // 300000 ms = 5 × 60 × 1000. The expiry is pushed ahead before the request is made, so it
        // is pushed even when the key is blank or the request fails, and no new request starts
        // until it passes.
        expiresAt = new Date((now.getTime() + 300000L)); // 5 minutes in milisecond
        String apiKey = ServiceLocator.getInstance().getApiKeyStore().getApiKey();
        // With a blank API key no request is sent, but the 5-minute wait set above still applies.
        if (!Strings.isBlank(apiKey)) ServiceLocator.getInstance().getRegionService().refreshRegions(apiKey);
    }

    /**
     * Returns the beacon regions objects.
     *
     * @return the beacon regions
     */
    public List<BCBeaconRegion> getRegions() {

        refreshIfExpired();
        // Returns a copy of the values, so callers can change the list without touching the map.
        return new ArrayList<BCBeaconRegion>(this.regionsByIdentifier.values());

    }

    /**
     * Returns the beacon region object for the given identifer. Returns null if a matching region could not be found.
     *
     * @param regionIdentifier the region identifier
     * @return the region
     */
    public BCBeaconRegion getRegion(String regionIdentifier) {

        // A blank identifier returns null without a lookup, which also keeps null keys away from
        // ConcurrentHashMap, which rejects them.
        if (!Strings.isBlank(regionIdentifier))
            return regionsByIdentifier.get(regionIdentifier);

        return null;
    }

    /**
     * Collects the distinct proximity UUID strings across all regions; regions sharing a UUID
     * yield one entry, and getRegions may trigger a refresh first.
     */
    public Set<String> getProximityUUIDs() {

        Set<String> proximityUUIDs = new HashSet<String>();
        List<BCBeaconRegion> regions = getRegions();

        for (BCBeaconRegion region : regions) {

            proximityUUIDs.add(region.getProximityUUIDString());
        }

        return proximityUUIDs;
    }

    /**
     * Set beaconRegion data to memory
     *
     * @param beaconRegion the region to cache
     * @return the caching status
     */
    public BCBeaconRegionCachingStatus cacheRegion(BCBeaconRegion beaconRegion) throws Exception {

        if (beaconRegion == null) {

            throw new Exception("Expected BCBeaconRegion is null");
        }

        if (!(beaconRegion instanceof BCBeaconRegion)) {
            throw new Exception("Expected an object of type BCBeaconRegion, got " + beaconRegion.getClass().getName());
        }

        BCBeaconRegionCachingStatus status = BCBeaconRegionCachingStatus.BC_BEACON_REGION_CACHING_STATUS_UNKNOWN;

        // An existing entry with the same identifier wins: the incoming object is not stored, and
        // the cached time and the listener callback apply to the stored object instead.
        BCBeaconRegion temp = getRegion(beaconRegion.getIdentifier());

        if (temp == null) {

            regionsByIdentifier.put(beaconRegion.getIdentifier(), beaconRegion);
            temp = beaconRegion;
        }

        temp.setCachedAt(new Date());
        // Every call that gets past the null check ends with CACHED; the UNKNOWN value set earlier
        // is never returned.
        status = BCBeaconRegionCachingStatus.BC_BEACON_REGION_CACHING_STATUS_CACHED;

        // Fires once per region, on top of the single batch callback in cacheRegions.
        if (listener != null) listener.onRegionFound(temp);

        return status;
    }

    /**
     * Set list of beaconRegion data to memory
     *
     * @param beaconRegions the regions to cache
     */
    public void cacheRegions(List<BCBeaconRegion> beaconRegions) throws Exception {

        if (beaconRegions == null) {

            throw new Exception("Expected List<BCBeaconRegion> is null");
        }

        List<BCBeaconRegion> regionsWereCached = new ArrayList<BCBeaconRegion>();

        for (BCBeaconRegion beaconRegion : beaconRegions) {
            BCBeaconRegionCachingStatus status = cacheRegion(beaconRegion);
            if (status == BCBeaconRegionCachingStatus.BC_BEACON_REGION_CACHING_STATUS_CACHED) regionsWereCached.add(beaconRegion);
        }

        // An empty input list sends no batch callback, but the expiry is still extended and the
        // cache is still saved below.
        if (regionsWereCached.size() > 0 && listener != null) listener.onRegionsFound(regionsWereCached);

        // update expire at
        Date now = new Date();
        // 86400000 ms = 24 × 60 × 60 × 1000.
        this.expiresAt = new Date((now.getTime() + 86400000L)); // 24 hours in milisecond

        // save to preferences
        saveToPreferences();
    }

    /**
     * Without a service context the regions stay in memory only. The preferences file is named
     * after the app package, and commit writes synchronously.
     */
    private void saveToPreferences() {
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            BCLog.Log.d("BCBeaconRegionManager", "saveBeaconsRegions-valtenor service is not running yet.");
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("BC_CACHED_DATA_BEACON_REGION_NEXT_ATTEMP_AT", this.expiresAt.getTime());
        // buildRegionSet returns null for an empty map, and a null set removes this key.
        editor.putStringSet("BC_CACHED_DATA_BEACON_REGIONS", this.buildRegionSet());
        editor.commit();
        BCLog.Log.d("BCBeaconRegionManager", "saveBeaconsRegions !!");
    }

    /**
     * The map itself is not emptied here. The next isExpired call sees a null expiry and restores,
     * finds no saved expiry, clears the map and reports expired.
     */
    public void clearCache() {
        this.expiresAt = null;
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            BCLog.Log.d("BCBeaconRegionManager", "clearCachedBeaconsRegions-valtenor service is not running yet.");
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("BC_CACHED_DATA_BEACON_REGION_NEXT_ATTEMP_AT");
        editor.remove("BC_CACHED_DATA_BEACON_REGIONS");
        editor.commit();
        BCLog.Log.d("BCBeaconRegionManager", "clearCachedBeaconsRegions !!");
    }

    private Set<String> buildRegionSet() {
        if (regionsByIdentifier == null || regionsByIdentifier.size() <= 0) {
            return null;
        }
        Set<String> regions = new HashSet<String>();
        // Iterates over a snapshot of the values.
        final List<BCBeaconRegion> regionList = new ArrayList<BCBeaconRegion>(this.regionsByIdentifier.values());
        for (BCBeaconRegion region : regionList) {
            regions.add(serializeRegion(region));
        }
        return regions;
    }

    private String serializeRegion(BCBeaconRegion region) {
        // Gson JSON of the region is passed through AesCrypto.encrypt; deserializeRegion reverses
        // both steps.
        return AesCrypto.encrypt(GsonProvider.getGson().toJson(region, BCBeaconRegion.class));
    }

    private BCBeaconRegion deserializeRegion(String regionData) {
        BCBeaconRegion region = null;
        try {
            String regionJson = AesCrypto.decrypt(regionData);
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(regionJson);
            region = GsonProvider.getGson().fromJson(jsonElement, BCBeaconRegion.class);
        } catch (Exception e) {
            // Any decrypt or parse failure is logged and yields null, so restoreFromPreferences
            // skips that entry.
            BCLog.Log.d("BCBeaconRegionManager", "restore beaconregion fail." + e.toString());
        }
        return region;
    }

    private void restoreFromPreferences() {
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            BCLog.Log.d("BCBeaconRegionManager", "restoreBeaconRegions-valtenor service is not running yet.");
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), android.content.Context.MODE_PRIVATE);
        // 0 is the default when nothing was saved, or after clearCache removed the key.
        long expireDate = preferences.getLong("BC_CACHED_DATA_BEACON_REGION_NEXT_ATTEMP_AT", 0L);

        if (expireDate == 0) {
            // Nothing saved means the in-memory regions are dropped too, and expiresAt stays null,
            // so isExpired reports expired.
            this.regionsByIdentifier.clear();
            return;
        }

        this.expiresAt = new Date(expireDate);
        // If the expiry is saved but the region set is missing, the expiry is still loaded and the
        // current map is kept.
        final Set<String> regions = preferences.getStringSet("BC_CACHED_DATA_BEACON_REGIONS", null);
        if (regions != null) {
            this.regionsByIdentifier.clear();
            for (String region : regions) {
                BCBeaconRegion beaconRegion = deserializeRegion(region);
                if (beaconRegion != null) {
                    // Two saved entries with the same identifier leave whichever the set yields
                    // last.
                    this.regionsByIdentifier.put(beaconRegion.getIdentifier(), beaconRegion);
                }
            }
        }
        BCLog.Log.d("BCBeaconRegionManager", "restoreBeaconRegions !!");
    }

    /**
     * whether we need to refresh the regions
     * true for the expired date date already passed current date, which means we need to refresh.
     */
    private boolean isExpired() {

        // first time try to restore if expireAt is null
        if (expiresAt == null) {
            restoreFromPreferences();
            if (expiresAt == null) return true;
        }

        Date now = new Date();

        // An expiry exactly equal to now is not yet expired.
        return expiresAt.before(now);
    }

}
