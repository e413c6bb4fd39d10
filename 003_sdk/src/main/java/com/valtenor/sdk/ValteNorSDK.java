package com.valtenor.sdk;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * The SDK public methods interface.
 */

@SuppressWarnings("unused") // because we are creating an sdk, we don't know if there will be calls to these methods or not
public class ValteNorSDK {

  private static final String TAG = "ValteNorSDK";

  /**
   * Default debug logging state.
   */
  public static final boolean DBG = false;

  /**
   * Default debug logging to file state.
   */
  public static final boolean DBG_LOG_TO_FILE = false;

  /**
   * The current ValteNor SDK Version.
   * The format of this string is a combination of SDK version and build version.
   */
  public static final String BC_SDK_VERSION = "1.13.9-b";

  /**
   * Notification intent.
   */
  public static final String ACTION_DID_ENTER_BACKGROUND = "com.valtenor.sdk.ACTION_DID_ENTER_BACKGROUND";

  /**
   * Notification intent.
   */
  public static final String ACTION_DID_START_VALTENOR_SDK_SERVICE = "com.valtenor.sdk.ACTION_DID_START_VALTENOR_SDK_SERVICE";

  /**
   * Notification intent.
   */
  public static final String ACTION_DID_CACHE_SITE = "com.valtenor.sdk.ACTION_DID_CACHE_SITE";

  /**
   * Notification intent.
   */
  public static final String ACTION_DID_REMOVE_CACHED_SITE = "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE";

  /**
   * Bundle extra.
   * BundledExtra key for App token.
   */
  public static final String EXTRA_APP_TOKEN = "ValteNorSDK_APP_TOKEN";

  /**
   * Bundle extra.
   * BundledExtra key for a UUID.
   */
  public static final String EXTRA_UUID = "ValteNorSDK_UUID";

  /**
   * Bundle extra.
   * BundledExtra key for Bluetooth device information.
   */
  public static final String EXTRA_DEVICE = "ValteNorSDK_DEVICE";

  /**
   * Bundle extra.
   * BundledExtra key for beacon advertisement packet contents.
   */
  public static final String EXTRA_SCAN_RECORD = "ValteNorSDK_SCAN_RECORD";

  /**
   * Bundle extra.
   * BundledExtra key for Received Signal Strength Indication.
   */
  public static final String EXTRA_RSSI = "ValteNorSDK_RSSI";

  /**
   * Bundle extra.
   * BundledExtra key for beacon information.
   */
  public static final String EXTRA_BEACON = "ValteNorSDK_BEACON";

  /**
   * Bundle extra.
   * BundledExtra key for beacon version information.
   */
  public static final String EXTRA_BEACON_VERSION = "EXTRA_BEACON_VERSION";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of beacons.
   */
  public static final String EXTRA_BEACONS = "ValteNorSDK_BEACONS";

  /**
   * Bundle extra.
   * BundledExtra key for Info Site ID.
   */
  public static final String EXTRA_SITE_ID = "ValteNorSDK_SITE_ID";

  /**
   * Bundle extra.
   * BundledExtra key for Info Site information.
   */
  public static final String EXTRA_SITE = "ValteNorSDK_SITE";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of Info Sites.
   */
  public static final String EXTRA_SITES = "ValteNorSDK_SITES";

  /**
   * Bundle extra.
   * BundledExtra key for a specific Micro-Location
   */
  public static final String EXTRA_MICRO_LOCATION = "ValteNorSDK_MICRO_LOCATION";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of Micro-Locations.
   */
  public static final String EXTRA_MICRO_LOCATIONS = "ValteNorSDK_MICRO_LOCATIONS";

  /**
   * Bundle extra.
   * BundledExtra key for a specific Beacon Region.
   */
  public static final String EXTRA_BEACON_REGION = "ValteNorSDK_BEACON_REGION";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of Beacon Regions.
   */
  public static final String EXTRA_BEACON_REGIONS = "ValteNorSDK_BEACON_REGIONS";

  /**
   * Bundle extra.
   * BundledExtra key for a specific category.
   */
  public static final String EXTRA_CATEGORY = "ValteNorSDK_CATEGORY";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of categories.
   */
  public static final String EXTRA_CATEGORIES = "ValteNorSDK_CATEGORIES";

  /**
   * Bundle extra.
   * BundledExtra key for JSON data.
   */
  public static final String EXTRA_JSON_DATA = "ValteNorSDK_JSON_DATA";

  /**
   * Bundle extra.
   * BundledExtra key for operation type.
   */
  public static final String EXTRA_OPERATION_TYPE = "ValteNorSDK_OPERATION_TYPE";

  /**
   * Bundle extra.
   * BundledExtra key for a specific person.
   */
  public static final String EXTRA_PERSON = "ValteNorSDK_PERSON";

  /**
   * Bundle extra.
   * BundledExtra key for a team.
   */
  public static final String EXTRA_TEAM = "ValteNorSDK_TEAM";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of teams.
   */
  public static final String EXTRA_TEAMS = "ValteNorSDK_TEAMS";

  /**
   * Bundle extra.
   * BundledExtra key for a specific app.
   */
  public static final String EXTRA_APP = "ValteNorSDK_APP";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of apps.
   */
  public static final String EXTRA_APPS = "ValteNorSDK_APPS";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of team mates.
   */
  public static final String EXTRA_TEAMMATES = "ValteNorSDK_TEAMMATES";

  /**
   * Bundle extra.
   * BundledExtra key for beacon insights.
   */
  public static final String EXTRA_BEACON_INSIGHTS = "ValteNorSDK_BEACON_INSIGHTS";

  /**
   * Bundle extra.
   * BundledExtra key for team invite.
   */
  public static final String EXTRA_TEAM_INVITE = "ValteNorSDK_TEAM_INVITE";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of team invites.
   */
  public static final String EXTRA_TEAM_INVITES = "ValteNorSDK_TEAM_INVITES";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of alerts.
   */
  public static final String EXTRA_ALERTS = "ValteNorSDK_ALERTS";

  /**
   * Bundle extra.
   * BundledExtra key for team insights.
   */
  public static final String EXTRA_TEAM_INSIGHTS = "ValteNorSDK_TEAM_INSIGHTS";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of platform types.
   */
  public static final String EXTRA_PLATFORM_TYPES = "ValteNorSDK_PLATFORM_TYPES";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of beacon loudnesses.
   */
  public static final String EXTRA_BEACON_LOUDNESSES = "ValteNorSDK_BEACON_LOUDNESSES";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of target speeds.
   */
  public static final String EXTRA_TARGET_SPEEDS = "ValteNorSDK_TARGET_SPEEDS";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of Site access types.
   */
  public static final String EXTRA_SITE_ACCESS_TYPES = "ValteNorSDK_SITE_ACCESS_TYPES";

  /**
   * Bundle extra.
   * BundledExtra key for a collection of beacon modes.
   */
  public static final String EXTRA_BEACON_MODES = "ValteNorSDK_BEACON_MODES";

  /**
   * Bundle extra.
   * BundledExtra key for Site Insights.
   */
  public static final String EXTRA_SITE_INSIGHTS = "ValteNorSDK_SITE_INSIGHTS";

  /**
   * Bundle extra.
   * BundledExtra key for Category Insights.
   */
  public static final String EXTRA_CATEGORY_INSIGHTS = "ValteNorSDK_CATEGORY_INSIGHTS";

  /**
   * Bundle extra.
   * BundledExtra key for App Insights.
   */
  public static final String EXTRA_APP_INSIGHTS = "ValteNorSDK_APP_INSIGHTS";

  /**
   * Bundle extra.
   * BundledExtra key for beacon visits.
   */
  public static final String EXTRA_BEACON_VISITS = "ValteNorSDK_BEACON_VISITS";

  /**
   * Bundle extra.
   * BundledExtra key of beacon visit.
   */
  public static final String EXTRA_BEACON_VISIT = "ValteNorSDK_BEACON_VISIT";

  /**
   * Bundle extra.
   * BundledExtra key of markers.
   */
  public static final String EXTRA_MARKERS = "ValteNorSDK_MARKERS";

  /**
   * Bundle extra.
   * BundledExtra key for event.
   */
  public static final String EXTRA_EVENT = "ValteNorSDK_EVENT";

  /**
   * Bundle extra.
   * BundledExtra key for events.
   */
  public static final String EXTRA_EVENTS = "ValteNorSDK_EVENTS";

  /**
   * Bundle extra.
   * BundledExtra key for ValteNor SDK status.
   */
  public static final String EXTRA_STATUS = "ValteNorSDK_STATUS";

  /**
   * Bundle extra.
   * BundledExtra key for beacon firmware information.
   */
  public static final String EXTRA_BEACON_FIRMWARE = "ValteNorSDK_BEACON_FIRMWARE";

  /**
   * Bundle extra.
   * BundledExtra key for ValteNor error.
   */
  public static final String EXTRA_ERROR = "ValteNorSDK_ERROR";

  /**
   * SDK Option.
   * Boolean to use stage API for debugging.
   */
  public static final String BC_OPTION_USE_STAGE_API = "BC_OPTION_USE_STAGE_API";

  /**
   * SDK Option.
   * Boolean to enable beacon visit tracking.
   */
  public static final String BC_OPTION_BEACON_VISIT_TRACKING_ENABLED = "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED";

  /**
   * SDK Option.
   * Boolean to indicate if we should monitor for the ValteNor region on startup.
   */
  public static final String BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP = "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP";

  /**
   * SDK Option.
   * Boolean to indicate if we should monitor all beacon regions on startup.
   */
  public static final String BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP = "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP";

  /**
   * SDK Option.
   * Boolean to indicate updates to Beacon information.
   */
  public static final String BC_OPTION_CROWD_SOURCE_BEACON_UPDATES = "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES";

  /**
   * SDK Option.
   * Boolean to enable SDK local storage.
   */
  public static final String BC_OPTION_USE_LOCAL_STORAGE = "BC_OPTION_USE_LOCAL_STORAGE";

  /**
   * SDK Option.
   */
  public static final String BC_OPTION_CACHE_ALL_BEACONS_FOR_APP = "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP";

  /**
   * SDK Option.
   * Boolean to enable beacon scanning.
   */
  public static final String BC_OPTION_DISCOVER_BEACONS_NEARBY = "BC_OPTION_DISCOVER_BEACONS_NEARBY";

  /**
   * SDK Option.
   */
  public static final String BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";

  /**
   * SDK Option.
   * Boolean to use smoothing on the beacon RSSI
   */
  public static final String BC_OPTION_USE_RSSI_SMOOTHING = "BC_OPTION_USE_RSSI_SMOOTHING";

  /**
   * SDK Option.
   */
  public static final String BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES = "BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES";

  /**
   * SDK Option.
   * Boolean to use Location data to cache Sites.
   */
  public static final String BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION = "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION";

  /**
   * SDK Option.
   * SDK API Base Url
   */
  public static final String BC_OPTION_API_BASE_URL = "BC_OPTION_API_BASE_URL";

  /**
   * The current status of the ValteNor SDK.
   */
  public enum BCStatus {
    /**
     * The SDK has not been configured.
     */
    BC_STATUS_NEVER_PURRED,

    /**
     * The SDK is configured, has an App Token and has network, location and Bluetooth access.
     */
    BC_STATUS_PURRING,

    /**
     * The SDK is configured, but the App Token is missing or invalid, or network, location or Bluetooth access is missing.
     */
    BC_STATUS_PURRING_WITH_ERRORS
  }

  /**
   * App token processing verification status.
   */
  public enum BCAppTokenVerificationStatus {
    /**
     * The App Token is not provided.
     */
    BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED,
    /**
     * The App Token has not been verified yet.
     */
    BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED,
    /**
     * The App Token that is present is verified as expected.
     */
    BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED,
    /**
     * The App Token that is present is invalid.
     */
    BC_APP_TOKEN_VERIFICATION_STATUS_INVALID
  }

  /**
   * Set only by startPurring and startPurringWithAppToken. It is null until one of them has been
   * called.
   */
  private static WeakReference<Context> mWeakApplicationContext;

  /**
   * The application context.
   *
   * @return the current Application Context or null if there is none.
   */
  public static Context getApplicationContext() {
    // Null both before any start call and after the referenced context has been collected.
    if (mWeakApplicationContext != null) {
      return mWeakApplicationContext.get();
    }
    return null;
  }

  /**
   * Called to set the options for the SDK.
   *
   * @param options ValteNor SDK options
   */
  public static void setOptions(Map<String, String> options) {

    // Options are merged into the current configuration, so keys not present in this map keep
    // their earlier values.
    Configurator configurator = ServiceLocator.getInstance().getConfigurator();
    configurator.mergeOptions(options);
  }

  /**
   * Sets the App Token to be used with ValteNor API.
   *
   * @param appToken the app token, decrypted first when the configuration marks tokens as encrypted.
   */
  public static void setAppToken(String appToken) {
    Configurator configurator = ServiceLocator.getInstance().getConfigurator();
    // Decryption happens before the comparison below, so the stored token and the incoming one are
    // compared in the same (plain) form.
    if (configurator.isEncryptedToken()) {
      appToken = AesCrypto.decrypt(appToken);
    }

    // Caches are cleared only when a non-blank token is already stored and the new one differs.
    // Setting the same token again, or setting the first token, keeps the beacon cache, app
    // verification status and beacon regions.
    if (!Strings.isBlank(configurator.getToken()) && !configurator.getToken().equals(appToken)) {
      // If appToken is different, clear the caches first
      ServiceLocator.getInstance().getBeaconManager().clear();
      ServiceLocator.getInstance().getAccountManager().clearAppVerificationStatus();
      ServiceLocator.getInstance().getBeaconRegionManager().clearAll();
    }
    // The token is stored even when it is null or blank, which makes getAppTokenVerificationStatus
    // report NOT_PROVIDED afterwards.
    configurator.setToken(appToken);
  }

  /**
   * Sets the Username and Password credentials to be used with ValteNor API.
   *
   * @param userName the app login user name
   * @param password the app login password
   */
  public static void setCredentialsWithUserName(String userName, String password) {
    Configurator configurator = ServiceLocator.getInstance().getConfigurator();

    // All four conditions must hold: both stored values non-blank, and both the user name and the
    // password differ. Changing only one of the two, or replacing blank credentials, leaves the
    // beacon cache in place.
    if (!Strings.isBlank(configurator.getAppId()) && !configurator.getAppId().equals(userName) &&
        !Strings.isBlank(configurator.getAppSecret()) && !configurator.getAppSecret().equals(password)) {
      // If both user name and password are different, clear the caches first
      ServiceLocator.getInstance().getBeaconManager().clear();
    }
    // Credentials are always stored, whether or not the cache was cleared.
    configurator.setAppCredentials(userName, password);
  }

  /**
   * Starts the ValteNorSDK service and purring.
   *
   * @param context the context to use to start this service
   */
  public static void startPurring(Context context) {
    // Only a weak reference is held, so the caller's context can still be collected. If it is,
    // getApplicationContext returns null and stopPurring falls back to the service context.
    mWeakApplicationContext = new WeakReference<>(context);
    BCLog.Log.d(TAG, "startPurring");
    // Every call sends a start request, so repeated calls deliver repeated start intents to the
    // service.
    context.startService(new Intent(context, ValteNorSDKService.class));
  }

  /**
   * Same as startPurring, but the token travels to the service as the EXTRA_APP_TOKEN intent extra
   * instead of through setAppToken.
   */
  public static void startPurringWithAppToken(Context context, String appToken) {
    mWeakApplicationContext = new WeakReference<>(context);
    BCLog.Log.d(TAG, "startPurringWithAppToken");
    Intent serviceIntent = new Intent(context, ValteNorSDKService.class);
    serviceIntent.putExtra(EXTRA_APP_TOKEN, appToken);
    context.startService(serviceIntent);
  }

  /**
   * Stops the ValteNorSDK service and purring.
   */
  public static void stopPurring() {
    Context ctx = null;
    if (mWeakApplicationContext != null) {
      ctx = mWeakApplicationContext.get();
    }
    // The saved context may be gone or may never have been set if purring was not started here.
    // The running service's own context is tried next.
    if (ctx == null) {
      ctx = ValteNorSDKService.getServiceContext();
    }

    // When neither context is available, no stop request is sent and nothing is logged.
    if (ctx != null) {
      ctx.stopService(new Intent(ctx, ValteNorSDKService.class));
      BCLog.Log.d(TAG, "stopPurring");
    }
  }

  /**
   * Alerts ValteNorSDK that the hosting process has entered the foreground.
   */
  public static void didEnterForeground() {
    ValteNorSDKService.didEnterForeground();
    BCLog.Log.d(TAG, "didEnterForeground");
  }

  /**
   * Alerts ValteNorSDK that the hosting process has entered the background.
   */
  public static void didEnterBackground() {
    ValteNorSDKService.didEnterBackground();
    BCLog.Log.d(TAG, "didEnterBackground");
  }

  /**
   * Returns the current status of the ValteNor SDK.
   *
   * @return <code>BCStatus</code> status of the ValteNor SDK
   */
  public static BCStatus getStatus() {

    // Without configuration the status is NEVER_PURRED, whatever the token, network, location or
    // Bluetooth state.
    if (ServiceLocator.getInstance().getConfigurator().getConfigured()) {
      final BCAppTokenVerificationStatus tokenVerificationStatus = getAppTokenVerificationStatus();
      // A token that has not been verified yet counts as configured. Only NOT_PROVIDED and INVALID
      // lead to PURRING_WITH_ERRORS here.
      final boolean isAppTokenConfigured = tokenVerificationStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED
          || tokenVerificationStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;
      // All four checks must pass for PURRING. Any single failure gives PURRING_WITH_ERRORS.
      return (isAppTokenConfigured && isNetworkReachable() && isLocationAuthorized() && isBluetoothEnabled()) ? BCStatus.BC_STATUS_PURRING : BCStatus.BC_STATUS_PURRING_WITH_ERRORS;
    } else {
      return BCStatus.BC_STATUS_NEVER_PURRED;
    }
  }

  /**
   * Returns the App Token verification status.
   *
   * @return <code>BCAppTokenVerificationStatus</code> verification status of the App Token.
   */
  public static BCAppTokenVerificationStatus getAppTokenVerificationStatus() {
    // The blank check comes first, so a stored verification result is never reported once the
    // token is blank.
    if (Strings.isBlank(ServiceLocator.getInstance().getConfigurator().getToken())) {
      return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED;
    } else if (ServiceLocator.getInstance().getAccountManager().getAppTokenStatus() == null) {
      return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;
    } else {
      return ServiceLocator.getInstance().getAccountManager().getAppTokenStatus();
    }
  }

  /**
   * Returns true if the ValteNor SDK has access to the network.
   *
   * @return a boolean value if the network is reachable.
   */
  public static boolean isNetworkReachable() {
    // The configuration and the service context are checked before the reachability test, so it is
    // false when not configured or when the service is not running, and the reachability test is
    // never called with a null context.
    return ServiceLocator.getInstance().getConfigurator().getConfigured() && ValteNorSDKService.getServiceContext() != null && NetworkUtils.isReachable(ValteNorSDKService.getServiceContext());
  }

  /**
   * Returns true if the ValteNor SDK has been granted location access.
   *
   * @return a boolean value if the location access has been granted.
   */
  public static boolean isLocationAuthorized() {
    return LocationClient.isAuthorized();
  }

  /**
   * Return true if bluetooth is enabled.
   *
   * @return true if bluetooth is enabled.
   */
  public static boolean isBluetoothEnabled() {
    // Reports false before configuration without asking the beacon manager.
    if (ServiceLocator.getInstance().getConfigurator().getConfigured()) {
      return ServiceLocator.getInstance().getBeaconManager().isAvailable();
    } else {
      return false;
    }
  }

  /**
   * Returns the current App.
   *
   * @return the current App
   */
  public static BCApp getCurrentApp() {
    return ServiceLocator.getInstance().getAccountManager().getVerifiedApp();
  }

}
