/*
 * Holds the SDK's credentials (app token, API key and secret) and a map of string options, with
 * defaults seeded by the constructor. The getters parse those strings into flags and intervals,
 * falling back to defaults or raising values to floors where input is missing, bad or too small.
 * The merge methods fold new options in; the reconfigure variant also saves them to
 * SharedPreferences and pushes the visit-tracking flag to the BLE scanner, and both merge methods
 * then notify weakly held listeners. configureSdk runs a fixed order: sync credentials to the
 * session, touch the locator's services, apply tracking, register callbacks, notify, then mark the
 * object as configured.
 */
package app.beacon;

import android.content.Context;
import android.content.SharedPreferences;

import com.valtenor.sdk.BCAccountManager;
import com.valtenor.sdk.BCAccountManagerCallback;
import com.valtenor.sdk.BCApp;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCEventManager;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.ValteNorSDKService;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * SDK configuration — API credentials, feature flags, and token state.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class SdkConfig {

    // Tag passed to every BCLog call in this class.
    public static String logTag = "BCConfigurator";
    // Each key names an entry in the options map and, if it is listed in optionKeys, the
    // preference of the same name.
    static final String PREFS_BC_OPTION_USE_STAGE_API = "BC_OPTION_USE_STAGE_API";
    static final String PREFS_BC_OPTION_BEACON_VISIT_TRACKING_ENABLED = "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED";
    static final String PREFS_BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP = "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP";
    static final String PREFS_BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP = "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP";
    static final String PREFS_BC_OPTION_CROWD_SOURCE_BEACON_UPDATES = "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES";
    static final String PREFS_BC_OPTION_USE_LOCAL_STORAGE = "BC_OPTION_USE_LOCAL_STORAGE";
    static final String PREFS_BC_OPTION_CACHE_ALL_BEACONS_FOR_APP = "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP";
    static final String PREFS_BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE = "BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE";
    private static final String PREFS_BC_OPTION_DISCOVER_BEACONS_NEARBY = "BC_OPTION_DISCOVER_BEACONS_NEARBY";
    private static final String PREFS_BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";
    private static final String PREFS_BC_OPTION_USE_RSSI_SMOOTHING = "BC_OPTION_USE_RSSI_SMOOTHING";
    private static final String PREFS_BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES = "BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES";
    public static final String PREFS_BC_OPTION_API_BASE_URL = "BC_OPTION_API_BASE_URL";
    // Unlike its neighbours this constant is a base URL value, not a key; getEffectiveApiBaseUrl
    // returns it whenever the stage flag reads true.
    static final String PREFS_BC_OPTION_STAGE_API_BASE_URL = "http://test-server.example/";
    private static final String PREFS_BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS";
    private static final String PREFS_BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";
    private static final String PREFS_BC_OPTION_MINIMUM_VISIT_HOLDING_INTERVAL_IN_MILLISECONDS = "BC_OPTION_MINIMUM_VISIT_HOLDING_INTERVAL_IN_MILLISECONDS";
    private static final String PREFS_BC_OPTION_USE_API = "BC_OPTION_USE_API";
    private static final String PREFS_BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY = "BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY";
    private static final String PREFS_BC_OPTION_SDK_LITE = "BC_OPTION_SDK_LITE";
    private static final String PREFS_BC_OPTION_ENCRYPTED_TOKEN = "BC_OPTION_ENCRYPTED_TOKEN";
    private static final String PREFS_BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION = "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION";
    private static final String PREFS_BC_OPTION_POST_ON_VISIT_BEGINS = "BC_OPTION_POST_ON_VISIT_BEGINS";
    private static final String PREFS_BC_OPTION_SCAN_TIME = "BC_OPTION_SCAN_TIME";
    private static final String PREFS_BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY = "BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY";
    private static final String PREFS_BC_OPTION_SCANNER_FALLBACK = "BC_OPTION_SCANNER_FALLBACK";
    private static final String PREFS_BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM = "BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM";
    private static final String PREFS_BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS = "BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS";
    private static final String PREFS_BC_OPTION_USE_SCAN_FILTERS = "BC_OPTION_USE_SCAN_FILTERS";
    public static final String PREFS_BC_OPTION_BEACONMANAGER_CALLBACK_CLASS = "BC_OPTION_BEACONMANAGER_CALLBACK_CLASS";
    private static final String PREFS_BC_OPTION_LOCAL_TOKEN = "BC_OPTION_LOCAL_TOKEN";

    // Only these keys are written by saveOptions and read back by restoreOptions.
    // POST_ON_VISIT_BEGINS, MINIMUM_VISIT_HOLDING_INTERVAL and LOCAL_TOKEN are not listed, so
    // those options live only in memory.
    public static String[] optionKeys = new String[]{
            PREFS_BC_OPTION_USE_STAGE_API,
            PREFS_BC_OPTION_BEACON_VISIT_TRACKING_ENABLED,
            PREFS_BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP,
            PREFS_BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP,
            PREFS_BC_OPTION_CROWD_SOURCE_BEACON_UPDATES,
            PREFS_BC_OPTION_USE_LOCAL_STORAGE,
            PREFS_BC_OPTION_CACHE_ALL_BEACONS_FOR_APP,
            PREFS_BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE,
            PREFS_BC_OPTION_DISCOVER_BEACONS_NEARBY,
            PREFS_BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS,
            PREFS_BC_OPTION_USE_RSSI_SMOOTHING,
            PREFS_BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES,
            PREFS_BC_OPTION_API_BASE_URL,
            PREFS_BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION,
            PREFS_BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS,
            PREFS_BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS,
            PREFS_BC_OPTION_USE_API,
            PREFS_BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY,
            PREFS_BC_OPTION_SDK_LITE,
            PREFS_BC_OPTION_ENCRYPTED_TOKEN,
            PREFS_BC_OPTION_SCAN_TIME,
            PREFS_BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY,
            PREFS_BC_OPTION_SCANNER_FALLBACK,
            PREFS_BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS,
            PREFS_BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM,
            PREFS_BC_OPTION_USE_SCAN_FILTERS,
            PREFS_BC_OPTION_BEACONMANAGER_CALLBACK_CLASS,
    };

    // Listeners to notify about config changes.
    public interface ConfigListener {

        /**
         * Called by notifyListeners after each non-empty merge and near the end of configureSdk,
         * on the caller's thread.
         */
        void onConfigChanged();
    }

    // Used as a set: the Boolean value is ignored. Because keys are weak, a listener with no other
    // strong reference can vanish without being removed.
    public WeakHashMap<ConfigListener, Boolean> listeners = new WeakHashMap<ConfigListener, Boolean>();


    // setAppToken turns null into an empty string, so callers that go through the setter never
    // read null here.
    public String getAppToken() {
        synchronized (appToken) {
            return appToken;
        }
    }

    public String getApiKey() {
        synchronized (apiKey) {
            return apiKey;
        }
    }

    public String getSecret() {
        synchronized (secret) {
            return secret;
        }
    }

    // False from the constructor and set true only as the last step of configureSdk;
    // setCredentials checks it before touching the session.
    public Boolean configured;

    public String appToken = "";

    public String apiKey = "";

    public String secret = "";

    // Boolean options are stored as text. Boolean.parseBoolean returns true only for "true" in any
    // letter case, so "1", "yes" or null all read false, as does a missing key.
    public boolean isUseStageApi() {
        try {
            if (!options.containsKey(PREFS_BC_OPTION_USE_STAGE_API)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_USE_STAGE_API));
        } catch (Exception e) {
            return false;
        }
    }

    // Requires both visit tracking and this option to read true. The option has no constructor
    // default and is not saved, so it comes only from a merge in the current process.
    public boolean isPostOnVisitBeginsEnabled() {

        if (!isBeaconVisitTrackingEnabled()) {
            return false;
        }

        try {
            if (!options.containsKey(PREFS_BC_OPTION_POST_ON_VISIT_BEGINS)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_POST_ON_VISIT_BEGINS));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isBeaconVisitTrackingEnabled() {
        try {
            if (!options.containsKey(PREFS_BC_OPTION_BEACON_VISIT_TRACKING_ENABLED)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_BEACON_VISIT_TRACKING_ENABLED));
        } catch (Exception e) {
            return false;
        }
    }

    // The constructor seeds this and the next startup flag to true, so the false fallback applies
    // only when the key is absent from the map.
    public boolean isMonitorValteNorRegionOnStartup() {
        try {
            if (!options.containsKey(PREFS_BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isMonitorAllAvailableRegionsOnStartup() {
        try {
            if (!options.containsKey(PREFS_BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isCrowdSourceBeaconUpdates() {

        try {
            if (!options.containsKey(PREFS_BC_OPTION_CROWD_SOURCE_BEACON_UPDATES)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_CROWD_SOURCE_BEACON_UPDATES));
        } catch (Exception e) {
            return false;
        }

    }

    public boolean isUseLocalStorage() {
        try {
            if (!options.containsKey(PREFS_BC_OPTION_USE_LOCAL_STORAGE)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_USE_LOCAL_STORAGE));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isCacheAllBeaconsForApp() {
        try {
            if (!options.containsKey(PREFS_BC_OPTION_CACHE_ALL_BEACONS_FOR_APP)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_CACHE_ALL_BEACONS_FOR_APP));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isCacheAllBeaconsForSite() {
        try {
            if (!options.containsKey(PREFS_BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isDiscoverBeaconsNearby() {
        try {
            if (!options.containsKey(PREFS_BC_OPTION_DISCOVER_BEACONS_NEARBY)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_DISCOVER_BEACONS_NEARBY));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isUseRssiSmoothing() {
        try {
            if (!options.containsKey(PREFS_BC_OPTION_USE_RSSI_SMOOTHING)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_USE_RSSI_SMOOTHING));
        } catch (Exception e) {
            return false;
        }
    }

    // Unlike most flags, both the missing-key fallback and the exception fallback are true,
    // matching the constructor default.
    public boolean isEnergySaverScanStrategy() {
        try {
            if (!options.containsKey(PREFS_BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY)) {
                return true;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY));
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isCacheSitesNearbyByLocation() {
        try {
            if (!options.containsKey(PREFS_BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isEncryptedToken() {
        try {
            if (!options.containsKey(PREFS_BC_OPTION_ENCRYPTED_TOKEN)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_ENCRYPTED_TOKEN));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isScannerFallback() {

        try {
            if (!options.containsKey(PREFS_BC_OPTION_SCANNER_FALLBACK)) {
                return false;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_SCANNER_FALLBACK));
        } catch (Exception e) {
            return false;
        }
    }

    // The constructor seeds no value for this key, so it reads true until a merge supplies one;
    // any value other than "true" then turns it off.
    public boolean isUpdateAppStateWhenSyncResultReturns() {
        try {
            if (!options.containsKey(PREFS_BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS)) {
                return true;
            }

            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS));
        } catch (Exception e) {
            return true;
        }
    }

    // Accepts only a positive long. "1500" returns 1500; "0", "-5" or "abc" return defaultValue,
    // and unparsable text is also logged as an error.
    public long getScanTime(long defaultValue) {

        if (options.containsKey(PREFS_BC_OPTION_SCAN_TIME)) {
            String val = options.get(PREFS_BC_OPTION_SCAN_TIME);

            try {
                long time = Long.parseLong(val);

                if (time > 0) {
                    return time;
                }
            } catch (NumberFormatException e) {
                BCLog.Log.e(logTag, e.toString());
            }
        }

        return defaultValue;
    }

    // Same rule as getScanTime: positive longs are returned, anything else yields defaultValue.
    public long getTimeBetweenScansHighFrequency(long defaultValue) {
        if (options.containsKey(PREFS_BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY)) {
            String value = options.get(PREFS_BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY);
            try {
                long millis = Long.parseLong(value);
                if (millis > 0) {
                    return millis;
                }
            } catch (NumberFormatException e) {
                BCLog.Log.e(logTag, e.toString());
            }
        }
        return defaultValue;
    }

    // Default 3,600,000 ms (60 minutes), floor 300,000 ms (5 minutes). "1000" is raised to 300000,
    // "600000" is kept, and unparsable text gives 3600000. There is no upper bound.
    public long getCacheRefreshTimeIntervalMillis() {

        long _default = TimeUnit.MILLISECONDS.convert(60, TimeUnit.MINUTES);
        long minimum = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        long cacheRefresh = _default;

        if (options.containsKey(PREFS_BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS)) {
            String val = options.get(PREFS_BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS);

            try {
                cacheRefresh = Long.parseLong(val);
                if (cacheRefresh < minimum) {
                    cacheRefresh = minimum;
                }
            } catch (NumberFormatException e) {
                BCLog.Log.e(logTag, e.toString());
                cacheRefresh = _default;
            }
        }

        return cacheRefresh;
    }

    // Default 86,400,000 ms (24 hours). Zero, negatives and unparsable text fall back to it; any
    // positive value, even "1", is kept because there is no floor. Parse failures are logged at
    // debug level.
    public long getRemoteConfigurationRefreshIntervalMillis() {

        long _default = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
        long cacheRefresh = _default;

        if (options.containsKey(PREFS_BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS)) {
            String val = options.get(PREFS_BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS);

            try {
                cacheRefresh = Long.parseLong(val);
                if (cacheRefresh <= 0) {
                    cacheRefresh = _default;
                }
            } catch (NumberFormatException e) {
                BCLog.Log.d(logTag, e.toString());
                cacheRefresh = _default;
            }
        }

        return cacheRefresh;
    }

    // Default 60,000 ms. Non-positive or unparsable values fall back to it. The key has no
    // constructor default and is not saved.
    public long getMinimumVisitHoldingIntervalMillis() {

        long _default = 60000;
        long holdingInterval = _default;

        if (options.containsKey(PREFS_BC_OPTION_MINIMUM_VISIT_HOLDING_INTERVAL_IN_MILLISECONDS)) {
            String val = options.get(PREFS_BC_OPTION_MINIMUM_VISIT_HOLDING_INTERVAL_IN_MILLISECONDS);

            try {
                holdingInterval = Long.parseLong(val);
                if (holdingInterval <= 0) {
                    holdingInterval = _default;
                }
            } catch (NumberFormatException e) {
                BCLog.Log.d(logTag, e.toString());
                holdingInterval = _default;
            }
        }

        return holdingInterval;
    }


    // Returns null until a merge sets this key, because no default is seeded.
    public String getBeaconManagerCallbackClass() {
        return options.get(PREFS_BC_OPTION_BEACONMANAGER_CALLBACK_CLASS);
    }

    // The constructor seeds an empty string, so this usually returns "" rather than null unless a
    // merge supplies a URL.
    public String getApiBaseUrlOption() {
        if (options.containsKey(PREFS_BC_OPTION_API_BASE_URL)) {
            return options.get(PREFS_BC_OPTION_API_BASE_URL);
        }

        return null;
    }

    // The stage flag takes precedence over any configured URL. Otherwise a null or blank
    // configured URL, including the seeded "", falls back to the built-in address.
    public String getEffectiveApiBaseUrl() {
        if (isUseStageApi()) {
            return SdkConfig.PREFS_BC_OPTION_STAGE_API_BASE_URL;
        }

        String baseUrl = getApiBaseUrlOption();

        if (BleUtils.isNullOrBlank(baseUrl)) {
            baseUrl = "https://api-server.example";
        }

        return baseUrl;
    }

    // Parsed as an int, although the result is a long. Default 5, floor 1: "0" or "-3" give 1,
    // "10" gives 10, and unparsable text keeps 5. Text beyond int range also throws
    // NumberFormatException and keeps 5.
    public long getDeepSleepWakeupIntervalMinutes() {

        long _default = 5;
        long minimum = 1;

        long deepSleepWakeup = _default;

        if (options.containsKey(PREFS_BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES)) {
            String val = options.get(PREFS_BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES);

            try {
                int value = Integer.parseInt(val);

                if (value >= minimum) {
                    deepSleepWakeup = value;
                } else {
                    deepSleepWakeup = minimum;
                }

            } catch (NumberFormatException e) {
                BCLog.Log.e(logTag, e.toString());
            }
        }

        return deepSleepWakeup;
    }

    // Only a positive int overrides defaultValue; "0", negatives or unparsable text return the
    // caller's value.
    public int getExitMonitorMissesCounter(int defaultValue) {
        if (options.containsKey(PREFS_BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM)) {
            String val = options.get(PREFS_BC_OPTION_EXIT_MONITOR_MISSES_COUNTER_CUSTOM);

            try {
                int missesCounter = Integer.parseInt(val);
                if (missesCounter > 0) {
                    return missesCounter;
                }
            } catch (NumberFormatException e) {
                BCLog.Log.e(logTag, e.toString());
            }
        }

        return defaultValue;
    }

    // Seeded true by the constructor and forced false by disableOptionalFeatures. setAppToken and
    // syncAppToken stop before touching the session when this reads false.
    public boolean isUseApi() {
        if (options.containsKey(PREFS_BC_OPTION_USE_API)) {
            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_USE_API));
        }

        return false;
    }

    public boolean isUseScanFilters() {
        if (options.containsKey(PREFS_BC_OPTION_USE_SCAN_FILTERS)) {
            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_USE_SCAN_FILTERS));
        }

        return false;
    }

    // mergeOptions checks this after every merge and, when it reads true, turns the optional
    // features off.
    public boolean isSdkLite() {
        if (options.containsKey(PREFS_BC_OPTION_SDK_LITE)) {
            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_SDK_LITE));
        }

        return false;
    }

    // No default and not in optionKeys, so this reads false until a merge sets it.
    public boolean isLocalToken() {
        if (options.containsKey(PREFS_BC_OPTION_LOCAL_TOKEN)) {
            return Boolean.parseBoolean(options.get(PREFS_BC_OPTION_LOCAL_TOKEN));
        }

        return false;
    }

    public Boolean getConfigured() {
        synchronized (configured) {
            return configured;
        }
    }

    // Seeds defaults for most options. Keys left unseeded, such as scan time or the callback
    // class, fall through to each getter's own fallback.
    public SdkConfig() {

        configured = false;

        appToken = "";

        apiKey = "";

        secret = "";

        // ConcurrentHashMap allows getters to read while a merge writes from another thread. It
        // rejects null keys and values, so putAll with a map that contains null throws
        // NullPointerException.
        options = new ConcurrentHashMap<>();

        // setup default values

        options.put(PREFS_BC_OPTION_USE_STAGE_API, Boolean.toString(false));

        options.put(PREFS_BC_OPTION_BEACON_VISIT_TRACKING_ENABLED, Boolean.toString(false));

        options.put(PREFS_BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP, Boolean.toString(true));

        options.put(PREFS_BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP, Boolean.toString(true));

        options.put(PREFS_BC_OPTION_CROWD_SOURCE_BEACON_UPDATES, Boolean.toString(false));

        options.put(PREFS_BC_OPTION_USE_LOCAL_STORAGE, Boolean.toString(true));

        options.put(PREFS_BC_OPTION_CACHE_ALL_BEACONS_FOR_APP, Boolean.toString(false));

        options.put(PREFS_BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE, Boolean.toString(false));

        options.put(PREFS_BC_OPTION_DISCOVER_BEACONS_NEARBY, Boolean.toString(true));

        options.put(PREFS_BC_OPTION_USE_API, Boolean.toString(true));

        options.put(PREFS_BC_OPTION_USE_RSSI_SMOOTHING, Boolean.toString(false));

        options.put(PREFS_BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION, Boolean.toString(false));

        options.put(PREFS_BC_OPTION_API_BASE_URL, "");

        options.put(PREFS_BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY, Boolean.toString(true));

        // 3 days is 259,200,000 ms and 24 hours is 86,400,000 ms; both are stored as decimal
        // strings, like every other value.
        options.put(PREFS_BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS, String.valueOf(TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS)));

        options.put(PREFS_BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS, String.valueOf(TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS)));

    }

    // Values are always strings, and the getters parse them on every call instead of caching the
    // result.
    public Map<String, String> options;



    // Merges in memory only: nothing is saved, and the scanner is not updated. Keys in the
    // argument overwrite existing ones, and other keys are kept. Null or empty input returns
    // before listeners are notified. If the merged options turn SDK lite on, the optional features
    // are forced off afterwards, overriding values supplied in the same merge.
    public void mergeOptions(Map<String, String> options) {

        if (options == null
                || options.size() == 0) {
            return;
        }

        this.options.putAll(options);

        if (isSdkLite()) {
            disableOptionalFeatures();
        }

        notifyListeners();
    }


    // Unlike mergeOptions, this saves the options and reapplies the visit-tracking flag to the BLE
    // scanner, but it does not check SDK lite. If the service context is null, saveOptions writes
    // nothing, yet the in-memory merge still stands.
    public void mergeOptionsAndReconfigure(Map<String, String> options) {

        if (options == null
                || options.size() == 0) {
            return;
        }

        this.options.putAll(options);

        saveOptions(ValteNorSDKService.getServiceContext());

        applyBeaconVisitTracking();

        notifyListeners();
    }


    // Stores the token first; null becomes "". When the API is enabled, it then sends the session
    // the token alone if the key or secret is blank, or all three values otherwise.
    public void setAppToken(String token) {

        synchronized (appToken) {
            if (token == null) {
                token = "";
            }
            appToken = token;
        }

        if (!isUseApi()) {
            return;
        }

        ApiSession session = ServiceLocator.getInstance().getSession();

        if (BleUtils.isNullOrBlank(getApiKey()) || BleUtils.isNullOrBlank(getSecret())) {
            session.setAuthToken(token);
        } else {
            session.setCredentials(token, getApiKey(), getSecret());
        }
    }


    // Stores both values, but sends them to the session only when a token is set and configureSdk
    // has already finished. Before that, syncAppToken inside configureSdk picks up the stored
    // values.
    public void setCredentials(String apiKey, String secret) {

        setApiKey(apiKey);

        setSecret(secret);

        if (!BleUtils.isNullOrBlank(this.getAppToken())
                && getConfigured()) {

            ServiceLocator.getInstance().getSession().setCredentials(
                    getAppToken(),
                    getApiKey(),
                    getSecret());
        }
    }


    // Returns without invoking the callback when the stored token is blank, even if the argument
    // is set. Otherwise the argument, not the stored token, is sent for verification.
    public void verifyApp(String appToken, BCAccountManagerCallback callback) {


        if (BleUtils.isNullOrBlank(getAppToken())) {
            // Fail silently if not configured.
            return;
        }

        BCLog.Log.d(logTag, "verifyAppWithToken with callback");

        BCAccountManager am = ServiceLocator.getInstance().getAccountManager();
        am.verifyAppWithToken(appToken, new BCAccountManagerCallback() {

            // On success, asks the beacon cache to sync when caching all beacons for the app is
            // on, and then forwards the result to the caller.
            @Override
            public void onDidVerifyApp(BCApp app) {

                if (isCacheAllBeaconsForApp()) {
                    ServiceLocator.getInstance().getBeaconCache().requestSyncIfNeeded();
                }

                if (callback != null) {
                    callback.onDidVerifyApp(app);
                }
            }


            // This and the remaining callbacks only forward to the caller's callback, skipping it
            // when it is null.
            @Override
            public void onDidLogOff() {

                if (callback != null) {
                    callback.onDidLogOff();
                }
            }


            @Override
            public void onDidLogInPerson(BCPerson person) {

                if (callback != null) {
                    callback.onDidLogInPerson(person);
                }
            }


            @Override
            public void onDidFailWithError(BCError error) {

                if (callback != null) {
                    callback.onDidFailWithError(error);
                }
            }
        });
    }


    // The order matters. The session receives credentials before any service is fetched, the
    // scanner's enabled state is set before callbacks are registered, and configured becomes true
    // last. Until then, setCredentials leaves the session alone.
    public void configureSdk() {

        BCLog.Log.d(logTag, "configureValteNorSDK");

        syncAppToken();

        // Return values are not used here.
        ServiceLocator.getInstance().getSyncManager();
        ServiceLocator.getInstance().getNetworkClient();
        ServiceLocator.getInstance().getBeaconCache();
        ServiceLocator.getInstance().getSettings();
        ServiceLocator.getInstance().getRequestQueue();
        ServiceLocator.getInstance().getWebService();

        applyBeaconVisitTracking();

        registerCallbacks();

        notifyListeners();

        setConfigured(true);
    }


    // Writes only keys in optionKeys with a non-blank value, to the private preferences file named
    // after the package. Blank values are skipped, so an earlier saved value for that key stays.
    // commit writes synchronously before this returns.
    public void saveOptions(Context context) {

        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        for (String key : optionKeys) {

            if (options.containsKey(key)
                    && !BleUtils.isNullOrBlank(options.get(key))) {

                editor.putString(key, options.get(key));

                BCLog.Log.d(logTag, "saving %s:%s", key, options.get(key));
            }
        }

        editor.commit();
    }


    // Returns null when the service context is unavailable. Otherwise it returns a new map of the
    // non-blank saved values; it does not touch options, so a caller applies the result through a
    // merge method.
    public Map<String, String> restoreOptions() {

        Context context = ValteNorSDKService.getServiceContext();

        if (context == null) {
            return null;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        Map<String, String> options = new HashMap<String, String>();

        for (String key : optionKeys) {

            String value = prefs.getString(key, "");

            if (!BleUtils.isNullOrBlank(value)) {
                options.put(key, value);

                BCLog.Log.d(logTag, "restoring %s: %s", key, value);
            }
        }

        return options;
    }


    // Null is ignored. Adding the same listener twice leaves one entry, since it is a map key.
    public void addListener(ConfigListener listener) {

        if (listener == null) {
            return;
        }

        synchronized (listeners) {
            listeners.put(listener, true);
        }
    }

    // Null becomes "", so the blank checks in setAppToken and syncAppToken treat a missing key the
    // same as an empty one.
    public final void setApiKey(String key) {
        synchronized (apiKey) {
            apiKey = key == null ? "" : key;
        }
    }

    public final void setSecret(String secret) {

        synchronized (this.secret) {
            this.secret = secret == null ? "" : secret;
        }
    }

    public final void setConfigured(boolean configured) {
        synchronized (this.configured) {
            this.configured = configured;
        }
    }

    // Forces seven options to false in memory; mergeOptions calls this when SDK lite is on.
    // Nothing is saved, and the scanner is not updated here.
    public final void disableOptionalFeatures() {

        options.put(PREFS_BC_OPTION_USE_API, Boolean.toString(false));

        options.put(PREFS_BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION, Boolean.toString(false));

        options.put(PREFS_BC_OPTION_CACHE_ALL_BEACONS_FOR_APP, Boolean.toString(false));

        options.put(PREFS_BC_OPTION_USE_LOCAL_STORAGE, Boolean.toString(false));

        options.put(PREFS_BC_OPTION_BEACON_VISIT_TRACKING_ENABLED, Boolean.toString(false));

        options.put(PREFS_BC_OPTION_CROWD_SOURCE_BEACON_UPDATES, Boolean.toString(false));

        options.put(PREFS_BC_OPTION_DISCOVER_BEACONS_NEARBY, Boolean.toString(false));

    }

    public final void syncAppToken() {

        // Reads the flag through ServiceLocator's config rather than this instance. It returns early
        // when the API is disabled, and does nothing when no token is stored.
        if (!ServiceLocator.getInstance().getConfig().isUseApi()) {
            return;
        }

        ApiSession session = ServiceLocator.getInstance().getSession();

        if (!BleUtils.isNullOrBlank(this.getAppToken())) {

            // Same choice as setAppToken: the token alone when the key or secret is blank, full
            // credentials otherwise.
            if (BleUtils.isNullOrBlank(getApiKey()) || BleUtils.isNullOrBlank(getSecret())) {
                session.setAuthToken(getAppToken());
            } else {
                session.setCredentials(getAppToken(), getApiKey(), getSecret());
            }
        }
    }

    // Pushes the current visit-tracking flag to the BLE scanner. mergeOptions does not call this,
    // so a tracking change made there reaches the scanner only through a later reconfigure or
    // configureSdk.
    public final void applyBeaconVisitTracking() {

        ServiceLocator.getInstance().getBleScanner().setEnabled(isBeaconVisitTrackingEnabled());
    }

    // Registers the SDK event callbacks first, then the scanner, the command runner and the region
    // manager; configureSdk calls it once per run.
    public final void registerCallbacks() {

        BCEventManager.getInstance().registerValteNorSDKServiceCallback();

        BCEventManager.getInstance().registerValteNorSDKCallback();

        ServiceLocator.getInstance().getBleScanner().register();

        ServiceLocator.getInstance().getCommandRunner().registerCallback();

        ServiceLocator.getInstance().getBeaconRegionManager().registerService();
    }

    // Calls each listener on the caller's thread while holding the listeners lock, so addListener
    // from another thread waits until every callback returns.
    public final void notifyListeners() {

        synchronized (listeners) {

            // treat like a set.
            for (ConfigListener listener : this.listeners.keySet()) {

                if (listener != null) {
                    listener.onConfigChanged();
                }
            }
        }
    }
}
