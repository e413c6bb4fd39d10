/*
 * Keeps the SDK's API token, app credentials and string options, and turns them into typed
 * settings and authentication headers. The constructor fills default options, and mergeOptions
 * overwrites them by key. Setting the token authenticates the resource manager at once. App
 * credentials are pushed there only after the SDK is configured and a token exists. configureSdk
 * applies credentials, calls each manager getter on the service locator, applies visit tracking
 * and then marks the SDK configured. verifyWithToken runs that sequence and then verifies the app
 * through the account manager.
 */
package com.valtenor.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Configurator {


	private static String TAG = "BCConfigurator";

	
	 private String token;
	
	public String getToken() {
		synchronized (token) {
			return token;
		}
	}
	
	private String appId;
	public String getAppId() {
		synchronized (appId) {
			return appId;
		}
	}


	private void setAppId(String appId) {
		synchronized (this.appId) {
			this.appId = appId == null ? "" : appId;
		}
	}
	
	private String appSecret;
	
	public String getAppSecret() {
		synchronized (appSecret) {
			return appSecret;
		}
	}
	
	private void setAppSecret(String appSecret) {
		synchronized (this.appSecret) {
			this.appSecret = appSecret == null ? "" : appSecret;
		}
	}
	
	private Map<String,String> options;
	
	/**
	 * Each boolean option is false when absent. Boolean.parseBoolean is true only for the text
	 * true in any letter case, so a value such as yes or 1 also reads as false.
	 */
	public boolean isUseStageApi() {
		if (options.containsKey("BC_OPTION_USE_STAGE_API")) {
			return Boolean.parseBoolean(options.get("BC_OPTION_USE_STAGE_API"));
		} 
		return false;
	}
	
	public boolean isBeaconVisitTrackingEnabled() {
		if (options.containsKey("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED")) {
			return Boolean.parseBoolean(options.get("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED"));
		}
		return false;
	}
	
	public boolean isMonitorValteNorRegionOnStartup() {
		if (options.containsKey("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP")) {
			return Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP"));
		}
		return false;
	}
	
	public boolean isMonitorAllAvailableRegionsOnStartup() {
		if (options.containsKey("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP")) {
			return Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP"));
		}
		return false;
	}
	
	public boolean isCrowdSourceBeaconUpdates() {
		if (options.containsKey("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES")) {
			return Boolean.parseBoolean(options.get("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES"));
		}
		return false;
	}
	
	public boolean isUseLocalStorage() {
		if (options.containsKey("BC_OPTION_USE_LOCAL_STORAGE")) {
			return Boolean.parseBoolean(options.get("BC_OPTION_USE_LOCAL_STORAGE"));
		}
		return false;
	}
	
	public boolean isCacheAllBeaconsForApp() {
		if (options.containsKey("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP")) {
			return Boolean.parseBoolean(options.get("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP"));
		}
		return false;
	}
	
	public boolean isDiscoverBeaconsNearby() {
		if (options.containsKey("BC_OPTION_DISCOVER_BEACONS_NEARBY")) {
			return Boolean.parseBoolean(options.get("BC_OPTION_DISCOVER_BEACONS_NEARBY"));
		}
		return false;
	}
	
	public boolean isUseRssiSmoothing() {
		if (options.containsKey("BC_OPTION_USE_RSSI_SMOOTHING")) {
			return Boolean.parseBoolean(options.get("BC_OPTION_USE_RSSI_SMOOTHING"));
		}
		return false;
	}
	
	public boolean isCacheSitesNearbyByLocation() {
		if (options.containsKey("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION")) {
			return Boolean.parseBoolean(options.get("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION"));
		}
		return false;
	}
	
	public boolean isEncryptedToken() {
		if (options.containsKey("BC_OPTION_ENCRYPTED_TOKEN")) {
			return Boolean.parseBoolean(options.get("BC_OPTION_ENCRYPTED_TOKEN"));
		}
		return false;
	}
	
	/**
	 * A non-positive or unparsable value falls back to the caller's default. 0 or -5 give
	 * defaultValue, and 2000 gives 2000.
	 */
	public long getScanTime(long defaultValue) {
		if (options.containsKey("BC_OPTION_SCAN_TIME")) {
			try {
				long t = Long.parseLong(options.get("BC_OPTION_SCAN_TIME"));
				if (t <= 0) {
					return defaultValue;
				} else {
					return t;
				}
			} catch (NumberFormatException e) {
				BCLog.Log.e(TAG, e.toString());
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Same rules as getScanTime, for its own option key.
	 */
	public long getTimeBetweenScansHighFrequency(long defaultValue) {
		if (options.containsKey("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY")) {
			try {
				long t = Long.parseLong(options.get("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY"));
				
				if (t <= 0) {
					return defaultValue;
				} else {
					return t;
				}
			} catch (NumberFormatException e) {
				BCLog.Log.e(TAG, e.toString());
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Clamped to at least 30000 ms, so 1000 returns 30000. An absent or unparsable value gives
	 * 600000 ms, ten minutes.
	 */
	public long getCacheRefreshTimeIntervalInMillis() {
		if (options.containsKey("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS")) {
			try {
				long result = Long.parseLong(options.get("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS")); 
				if (result < 30000) {
					return 30000;
				} else {
					return result;
				}
			} catch (NumberFormatException e) {
				BCLog.Log.e(TAG, e.toString());
				return 600000;
			}
		} else {
			return 600000;
		}
	}
	
	public String getApiBaseUrl() {
		if (options.containsKey("BC_OPTION_API_BASE_URL")) {
			return options.get("BC_OPTION_API_BASE_URL");
		}
		return null;
	}
	
	/**
	 * The stage flag wins over any configured base URL. The constructor sets the base URL option
	 * to an empty string, so without an override the fixed production URL is returned.
	 */
	public String getBaseUrl() {
		if (this.isUseStageApi()) {
			return "https://stage.api.service.example";
		} else {
			String result = this.getApiBaseUrl();
			if (Strings.isBlank(result)) {
				return "https://api.service.example";
			} else {
				return result;
			}
		}
	}
	
	/**
	 * Parsed as an int, so a value beyond int range counts as unparsable and gives 5. Anything
	 * below 1 becomes 1.
	 */
	public long getDeepSleepWakeupIntervalInMinutes() {
		if (options.containsKey("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES")) {
			try {
				int result = Integer.parseInt(options.get("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES"));
				if (result < 1) {
					return 1;
				} else {
					return result;
				}
			} catch (NumberFormatException e) {
				BCLog.Log.e(TAG, e.toString());
				return 5;
			}
		} else {
			return 5;
		}
	}
	
	private Boolean configured = false;
	
	public Boolean getConfigured() {
		synchronized (configured) {
			return configured;
		}
	}

	private void setConfigured(boolean b) {
		synchronized (configured) {
			configured = b;
		}
	}

	/**
	 * Token, ID and secret start as empty strings rather than null; the getters and setters
	 * synchronize on these values.
	 */
	public Configurator() {
		
		token = "";
		appId = "";
		appSecret = "";
		
		options = new ConcurrentHashMap <String, String>();
		
		options.put("BC_OPTION_USE_STAGE_API", "false");
		options.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "true");
		options.put("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP", "true");
		options.put("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP", "true");
		options.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "true");
		options.put("BC_OPTION_USE_LOCAL_STORAGE" , "true");
		options.put("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP", "false");
		options.put("BC_OPTION_DISCOVER_BEACONS_NEARBY", "true");
		options.put("BC_OPTION_USE_RSSI_SMOOTHING", "true");
		options.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "false");
		options.put("BC_OPTION_API_BASE_URL", "");
	}
	
	/**
	 * Entries replace defaults by key. The backing map is a ConcurrentHashMap, which throws
	 * NullPointerException for a null key or value.
	 */
	public void mergeOptions(Map<String, String> newOptions) {
		if (newOptions != null &&  newOptions.size() != 0) {
			for (String s : newOptions.keySet()) {
		            options.put(s, newOptions.get(s));
		    }
		}
	}
	
	/**
	 * Stores null as an empty string, then authenticates right away with the argument as given.
	 * The full credential form is used only when both app ID and secret are non-blank.
	 */
	public void setToken(String pToken) {

		synchronized (token) {
			token = pToken == null ? "" : pToken;
		}
		
		ClientResourceManager manager = ServiceLocator.getInstance().getClientResourceManager();
		if (!Strings.isBlank(this.getAppId()) && !Strings.isBlank(this.getAppSecret())) {
			manager.authenticate(pToken, this.getAppId(), this.getAppSecret());
		} else {
			manager.authenticateWithToken(pToken);
		}
	}
	
	/**
	 * Before configureSdk has run, or while the token is blank, the credentials are only stored.
	 * applyCredentials inside configureSdk uses them later.
	 */
	public void setAppCredentials(String pAppId, String pAppSecret) {
		this.setAppId(pAppId);
		this.setAppSecret(pAppSecret);
		
		if (!Strings.isBlank(this.getToken()) && this.getConfigured()) {
			ClientResourceManager manager = ServiceLocator.getInstance().getClientResourceManager();
			manager.authenticate(this.getToken(), this.getAppId(), this.getAppSecret());
		}
	}
	
	/**
	 * The token is stored and the SDK configured before verification starts. Verification is
	 * skipped for a blank token.
	 */
	public void verifyWithToken(String pToken) {
		this.setToken(pToken);
		
		this.configureSdk();
		
		if (!Strings.isBlank(this.getToken())) {
			BCLog.Log.d(TAG, "verifyAppWithToken");
			BCAccountManager manager = ServiceLocator.getInstance().getAccountManager();
			manager.verifyAppWithToken(pToken, new BCAccountManagerCallback() {
				@Override
				public void onDidVerifyApp(BCApp app) {
					// On success, when the cache-all option is set, the beacons the beacon manager
					// already holds are saved locally.
					if(Configurator.this.isCacheAllBeaconsForApp()) {
						BCBeaconManager beaconManager = ServiceLocator.getInstance().getBeaconManager();
						if (beaconManager.hasBeacons()) {
							LocalBeaconPersister persister = ServiceLocator.getInstance().getLocalBeaconPersister();
							persister.saveBeacons(beaconManager.getBeacons());
						}
					}
				}
				@Override
				public void onDidFailWithError(BCError ex) {

				}
				@Override
				public void onDidLogOff() {

				}
				@Override
				public void onDidLogInPerson(BCPerson person) {

				};

			});
		}
	}
	
	/**
	 * Each locator getter is called only for its side effect, and the returned managers are
	 * discarded. configured is set last; setAppCredentials checks it.
	 */
	public void configureSdk() {
		BCLog.Log.d(TAG, "configureValteNorSDK");
		this.applyCredentials();
		ServiceLocator.getInstance().getSiteManager();
		ServiceLocator.getInstance().getRegionManager();
		ServiceLocator.getInstance().getBeaconManager();
		ServiceLocator.getInstance().getEventManager();
		ServiceLocator.getInstance().getCacheManager();
		ServiceLocator.getInstance().getLocalBeaconPersister();
		this.applyVisitTracking();
		this.setConfigured(true);
	}
	
	/**
	 * Does nothing when the token is blank.
	 */
	private void applyCredentials() {
		ClientResourceManager manager = ServiceLocator.getInstance().getClientResourceManager();
		
		if (!Strings.isBlank(this.getToken())) {
			if (!Strings.isBlank(this.getAppId()) && !Strings.isBlank(this.getAppSecret())) {
				manager.authenticate(this.getToken(), this.getAppId(), this.getAppSecret());
			} else {
				manager.authenticateWithToken(this.getToken());
			}
		}
	}
	
	private void applyVisitTracking() {
		BCVisitTrackingManager manager = ServiceLocator.getInstance().getVisitTrackingManager();
		manager.setEnabled(this.isBeaconVisitTrackingEnabled());
	}
}
