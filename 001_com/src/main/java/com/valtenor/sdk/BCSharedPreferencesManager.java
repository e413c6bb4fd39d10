package com.valtenor.sdk;

import app.beacon.GsonProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A singleton for reading and writing the region cache state in the default shared preferences. A
 * null context makes every method a no-op, or an empty or null result.
 */
public class BCSharedPreferencesManager {
	public static final String TAG = "BCSharedPreferencesManager";

	/**
	 * The stored key strings must stay as they are, or existing saved values would no longer be
	 * found.
	 */
	public static final String BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT = "BC_PREF_REGION_CACHE_NEXT_ATTEMP_AT";
	public static final String BC_PREF_BEACON_REGION_FOR_IDENTIFIER = "BC_PREF_BEACON_REGION_FOR_IDENTIFIER";

	/**
	 * BCSharedPreferencesManager instance.
	 * @return the BCSharedPreferencesManager.
	 */
	public static BCSharedPreferencesManager getInstance() {
		// The holder class defers creation until first use, and class loading makes it
		// thread-safe.
		return BCSharedPreferencesManager.InstanceHolder.instance;
	}

	/**
	 * Loads the date of the next region cache attempt.
	 * @param context the context.
	 * @return the stored date, or null if none is stored.
	 */
	public Date loadBeaconRegionCacheNextAttemptAt(final Context context) {
		if (context == null) {
			return null;
		}
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPrefs.contains(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT)) {
			long time = sharedPrefs.getLong(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT, 0);
			// 0 is written for a null date, so a value of 0 or less reads back as null.
			if (time > 0) {
				return new Date(time);
			}
		}
		return null;
	}

	/**
	 * Load BCBeaconRegion for the region identifier.
	 * @param context the context.
	 * @return the BCBeaconRegion for the region identifier.
	 */
	public Map<String, BCBeaconRegion> loadBeaconRegionForRegionIdentifier(final Context context) {
		Map<String, BCBeaconRegion> beaconRegionForRegionIdentifier = new HashMap<String, BCBeaconRegion>();

		if (context == null) {
			return beaconRegionForRegionIdentifier;
		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPrefs.contains(BC_PREF_BEACON_REGION_FOR_IDENTIFIER)) {
			String regionForRegionIdentifierKeysData = sharedPrefs.getString(BC_PREF_BEACON_REGION_FOR_IDENTIFIER, "");
			if (!regionForRegionIdentifierKeysData.isEmpty()) {
				// Stored as a JSON array of regions; the map is rebuilt keyed by each region's
				// identifier. When identifiers repeat, the last one wins.
				BCBeaconRegion[] regions = (BCBeaconRegion[]) GsonProvider.getGson().fromJson(regionForRegionIdentifierKeysData, BCBeaconRegion[].class);
				for (BCBeaconRegion entry : Arrays.asList(regions)) {
					beaconRegionForRegionIdentifier.put(entry.getIdentifier(), entry);
				}
			}
		}

		return beaconRegionForRegionIdentifier;
	}

	/**
	 * Stores the date of the next region cache attempt.
	 * @param context the context.
	 * @param regionCacheNextAttemptAt date to store.
	 */
	public void storeBeaconRegionCacheNextAttemptAt(final Context context, final Date regionCacheNextAttemptAt) {
		if (context == null) {
			return;
		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes synchronously; null is stored as 0 rather than removing the key.
		sharedPrefs.edit().putLong(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT, (regionCacheNextAttemptAt == null) ? 0 : regionCacheNextAttemptAt.getTime()).commit();
	}

	/**
	 * Stores the beacon regions keyed by region identifier.
	 * @param context the context.
	 * @param beaconRegionForRegionIdentifier the beacon regions to store.
	 */
	public void storeBeaconRegionForRegionIdentifier(final Context context, final Map<String, BCBeaconRegion> beaconRegionForRegionIdentifier) {
		if (context == null) {
			return;
		}

		try {
			// Only the map values are saved; keys are rebuilt from getIdentifier() on load, so
			// they must match the identifiers. The map must not be null.
			JSONArray array = new JSONArray(GsonProvider.getGson().toJson(new ArrayList<BCBeaconRegion>(beaconRegionForRegionIdentifier.values()), List.class));

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// On a JSONException the earlier stored value is left unchanged.
			sharedPrefs.edit().putString(BC_PREF_BEACON_REGION_FOR_IDENTIFIER, array.toString()).commit();
		}
		catch (JSONException e) {
			BCLog.Log.e(TAG, e.toString());
		}
	}

	/**
	 * Clears the stored date of the next region cache attempt.
	 * @param context the context.
	 */
	public void clearBeaconRegionCacheNextAttemptAt(final Context context) {
		if (context == null) {
			return;
		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefs.edit().remove(BC_PREF_BEACON_REGION_CACHE_NEXT_ATTEMP_AT).commit();
	}

	/**
	 * Clears the stored beacon regions.
	 * @param context the context.
	 */
	public void clearBeaconRegionForRegionIdentifier(final Context context) {
		if (context == null) {
			return;
		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefs.edit().remove(BC_PREF_BEACON_REGION_FOR_IDENTIFIER).commit();
	}

	/**
	 * Holder class for the singleton.
	 */
	public static class InstanceHolder {
		/**
		 * BCSharedPreferencesManager instance.
		 */
		public static final BCSharedPreferencesManager instance = new BCSharedPreferencesManager();
	}
}
