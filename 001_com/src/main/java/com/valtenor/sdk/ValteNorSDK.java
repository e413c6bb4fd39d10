package com.valtenor.sdk;

import app.beacon.BleUtils;
import app.beacon.HexUtils;
import app.beacon.NetworkUtils;
import app.beacon.SdkConfig;
import app.beacon.ServiceLocator;

import android.app.ActivityManager;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.valtenor.sdk.annotation.RequiresApi;
import com.valtenor.sdk.services.JobIntentService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * ValteNorSDK
 * <p>
 * Provides access to ValteNor SDK core features such as starting and stopping the ValteNor SDK.
 */
@SuppressWarnings("unused")
public class ValteNorSDK {
    public static final boolean DBG_LOG_TO_FILE = BuildConfig.DEBUG && true;
    public static final String BC_SDK_VERSION = BuildConfig.BC_SDK_VERSION;
    public static final String BC_SDK_GITHASH = BuildConfig.BC_SDK_GITHASH;

    public static final boolean DBG = BuildConfig.DEBUG && true;

    //
    // Extras
    //

    public final static String EXTRA_APP_TOKEN = "ValteNorSDK_APP_TOKEN";
    public final static String EXTRA_USERNAME = "ValteNorSDK_USERNAME";
    public final static String EXTRA_PASSWORD = "ValteNorSDK_PASSWORD";
    public final static String EXTRA_UUID = "ValteNorSDK_UUID";
    public final static String EXTRA_DEVICE = "ValteNorSDK_DEVICE";
    public final static String EXTRA_SCAN_RECORD = "ValteNorSDK_SCAN_RECORD";
    public final static String EXTRA_RSSI = "ValteNorSDK_RSSI";
    public final static String EXTRA_BEACON = "ValteNorSDK_BEACON";
    public final static String EXTRA_BEACON_VERSION = "EXTRA_BEACON_VERSION";
    public final static String EXTRA_BEACONS = "ValteNorSDK_BEACONS";
    public final static String EXTRA_SITE_ID = "ValteNorSDK_SITE_ID";
    public final static String EXTRA_SITE = "ValteNorSDK_SITE";
    public final static String EXTRA_SITES = "ValteNorSDK_SITES";
    public final static String EXTRA_MICRO_LOCATION = "ValteNorSDK_MICRO_LOCATION";
    public final static String EXTRA_MICRO_LOCATIONS = "ValteNorSDK_MICRO_LOCATIONS";
    public final static String EXTRA_BEACON_REGION = "ValteNorSDK_BEACON_REGION";
    public final static String EXTRA_BEACON_REGIONS = "ValteNorSDK_BEACON_REGIONS";
    public final static String EXTRA_CATEGORY = "ValteNorSDK_CATEGORY";
    public final static String EXTRA_CATEGORIES = "ValteNorSDK_CATEGORIES";
    public final static String EXTRA_JSON_DATA = "ValteNorSDK_JSON_DATA";
    public final static String EXTRA_OPERATION_TYPE = "ValteNorSDK_OPERATION_TYPE";
    public final static String EXTRA_PERSON = "ValteNorSDK_PERSON";
    public final static String EXTRA_TEAM = "ValteNorSDK_TEAM";
    public final static String EXTRA_TEAMS = "ValteNorSDK_TEAMS";
    public final static String EXTRA_APP = "ValteNorSDK_APP";
    public final static String EXTRA_APPS = "ValteNorSDK_APPS";
    public final static String EXTRA_TEAMMATES = "ValteNorSDK_TEAMMATES";
    public final static String EXTRA_BEACON_INSIGHTS = "ValteNorSDK_BEACON_INSIGHTS";
    public final static String EXTRA_TEAM_INVITE = "ValteNorSDK_TEAM_INVITE";
    public final static String EXTRA_TEAM_INVITES = "ValteNorSDK_TEAM_INVITES";
    public final static String EXTRA_ALERTS = "ValteNorSDK_ALERTS";
    public final static String EXTRA_TEAM_INSIGHTS = "ValteNorSDK_TEAM_INSIGHTS";
    public final static String EXTRA_PLATFORM_TYPES = "ValteNorSDK_PLATFORM_TYPES";
    public final static String EXTRA_BEACON_LOUDNESSES = "ValteNorSDK_BEACON_LOUDNESSES";
    public final static String EXTRA_TARGET_SPEEDS = "ValteNorSDK_TARGET_SPEEDS";
    public final static String EXTRA_SITE_ACCESS_TYPES = "ValteNorSDK_SITE_ACCESS_TYPES";
    public final static String EXTRA_BEACON_MODES = "ValteNorSDK_BEACON_MODES";
    public final static String EXTRA_SITE_INSIGHTS = "ValteNorSDK_SITE_INSIGHTS";
    public final static String EXTRA_CATEGORY_INSIGHTS = "ValteNorSDK_CATEGORY_INSIGHTS";
    public final static String EXTRA_APP_INSIGHTS = "ValteNorSDK_APP_INSIGHTS";
    public final static String EXTRA_BEACON_VISITS = "ValteNorSDK_BEACON_VISITS";
    public final static String EXTRA_BEACON_VISIT = "ValteNorSDK_BEACON_VISIT";
    public final static String EXTRA_MARKERS = "ValteNorSDK_MARKERS";
    public final static String EXTRA_EVENT = "ValteNorSDK_EVENT";
    public final static String EXTRA_EVENTS = "ValteNorSDK_EVENTS";
    public final static String EXTRA_STATUS = "ValteNorSDK_STATUS";
    public final static String EXTRA_BEACON_FIRMWARE = "ValteNorSDK_BEACON_FIRMWARE";
    public final static String EXTRA_ERROR = "ValteNorSDK_ERROR";

    public final static String EXTRA_START_PURRING = "ValteNorSDK_START_PURRING";

    public final static String EXTRA_BEACON_MILK_BYTES_ARRAY = "ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY";

    public final static String EXTRA_BEACON_SETTINGS_BYTES_ARRAY = "ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY";

    public final static String EXTRA_FIRMWARE_HEADER_LEN = "ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN";

    public final static String EXTRA_FIRMWARE_HEX_BYTES_ARRAY = "ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY";

    public final static String EXTRA_PACK = "ValteNorSDK_PACK";

    //
    // Options
    //

    /**
     * A boolean value determining if the ValteNor Framework should use Stage API instead of Production API.
     */
    public static final String BC_OPTION_USE_STAGE_API = "BC_OPTION_USE_STAGE_API";

    /**
     * A boolean value determining if the ValteNor Framework should keep track of recent unique beacon visits.
     */
    public static final String BC_OPTION_BEACON_VISIT_TRACKING_ENABLED = "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED";

    /**
     * A boolean value determining if the ValteNor Framework should monitor all ValteNor beacons passively on startup.
     */
    public static final String BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP = "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP";

    /**
     * A boolean value determining if the ValteNor Framework should monitor all beacons available from API, passively.
     */
    public static final String BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP = "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP";

    /**
     * A boolean value determining if the ValteNor Framework should crowd source updates to local and remote beacons and sites.
     */
    public static final String BC_OPTION_CROWD_SOURCE_BEACON_UPDATES = "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES";

    /**
     * A boolean value determining if the ValteNor Framework should use local storage.
     */
    public static final String BC_OPTION_USE_LOCAL_STORAGE = "BC_OPTION_USE_LOCAL_STORAGE";

    /**
     * A boolean value determining if the ValteNor Framework should try to cache all known beacons for the current app.
     */
    public static final String BC_OPTION_CACHE_ALL_BEACONS_FOR_APP = "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP";

    /**
     * A boolean value determining if the ValteNor Framework should try to cache all known beacons for a site.
     */
    public static final String BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE = "BC_OPTION_CACHE_ALL_BEACONS_FOR_SITE";

    /**
     * A boolean value determining if the ValteNor Framework should return all discovered beacons, including beacons not known for a site.
     */
    public static final String BC_OPTION_DISCOVER_BEACONS_NEARBY = "BC_OPTION_DISCOVER_BEACONS_NEARBY";

    /**
     * An integer value in milliseconds determining how often the ValteNor Framework should attempt to refresh its beacon cache.
     */
    public static final String BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";

    /**
     * A boolean value determining if the ValteNor Framework should smooth RSSI values.
     */
    public static final String BC_OPTION_USE_RSSI_SMOOTHING = "BC_OPTION_USE_RSSI_SMOOTHING";

    /**
     * An integer value in minutes determining the duration of the deep sleep wakeup intervals.
     */
    public static final String BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES = "BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES";

    /**
     * A String value that allows overriding of the base ValteNor API URL
     */
    public static final String BC_OPTION_API_BASE_URL = "BC_OPTION_API_BASE_URL";

    /**
     * A boolean value determining if the ValteNor Framework should get sites nearby by location for MicroLocation operations.
     */
    public static final String BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION = "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION";

    /**
     * An integer value in time interval in milliseconds the remote configuration should be considered valid.
     */
    public static final String BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS";

    /**
     * An integer value in time interval in milliseconds the remote configuration should be refreshed.
     */
    public static final String BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";

    /**
     * A boolean value determining if the ValteNor Framework should use the default API.
     */
    public static final String BC_OPTION_USE_API = "BC_OPTION_USE_API";

    /**
     * A boolean value determining if the ValteNor Framework should use the Energy Saver Scan Strategy.
     */
    public static final String BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY = "BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY";

    /**
     * A boolean value determining if ValteNor SDK lite should be used.
     */
    public static final String BC_OPTION_SDK_LITE = "BC_OPTION_SDK_LITE";

    /**
     * A String value naming the BeaconManager callback class that should be used.
     */
    public static final String BC_OPTION_BEACONMANAGER_CALLBACK_CLASS = "BC_OPTION_BEACONMANAGER_CALLBACK_CLASS";

    /**
     * A WeakReference to the current Application Context; This should be set during ValteNorSDK Initialization in startPurringWithAppToken.
     */
    @SuppressWarnings("CanBeFinal")
    public static WeakReference<Context> mWeakApplicationContext;

    /**
     * An enumeration defining the different possible ValteNor Framework Statuses
     */
    public enum BCStatus {
        /**
         * Initial ValteNor Framework status state.
         */
        BC_STATUS_NEVER_PURRED,

        /**
         * ValteNor Framework is in a state where purring (scanning) is pending.
         */
        BC_STATUS_STARTING_TO_PURR,

        /**
         * ValteNor Framework has been started and has been verified and is actively purring (scanning).
         */
        BC_STATUS_PURRING,

        /**
         * ValteNor Framework has been started and is currently purring (scanning), but one or more requirements have not been satisfied:
         * return values from isNetworkReachable, isLocationAuthorized and isBluetoothEnabled must return true in order to achieve BC_STATUS_PURRING status.
         */
        BC_STATUS_PURRING_WITH_ERRORS,

        /**
         * ValteNor Framework is no longer purring (scanning).
         */
        BC_STATUS_STOPPED_PURRING
    }

    /**
     * An enumeration defining the different verification states of the current ValteNor Framework app token
     */
    public enum BCAppTokenVerificationStatus {
        /**
         * State indicating that no app token has been provided.
         */
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED,

        /**
         * State indicating that verification has not yet occurred.
         */
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED,

        /**
         * State indicating that the app token has been verified and is valid for this ValteNor Framework Session.
         */
        BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED,

        /**
         * State indicating that the app token is invalid and has not been verified.
         */
        BC_APP_TOKEN_VERIFICATION_STATUS_INVALID
    }

    /**
     * Return the current application context used by the ValteNor Framework
     *
     * @return context the current ValteNor Framework application context
     */
    public static Context getApplicationContext() {
        return mWeakApplicationContext != null
                ? mWeakApplicationContext.get()
                : null;
    }

    /**
     * Sets additional options to configure the ValteNor Framework.
     *
     * @param options A Map of string key value pairs. Keys should use the BC_OPTION_* string keys defined in ValteNorSDK.class.
     */
    public static void setOptions(Map<String, String> options) {
        ServiceLocator.getInstance().getConfig().mergeOptions(options);
    }

    /**
     * Updates or sets the ValteNor App Token. Changing an existing token clears the cached data.
     */
    public static void setAppToken(String appToken) {
        SdkConfig sdkConfig = ServiceLocator.getInstance().getConfig();
        // When the config says tokens arrive encrypted, the token is decrypted before it is
        // compared or stored, so the config only ever holds the plain value.
        String decryptedAppToken = sdkConfig.isEncryptedToken() ? SecurityUtils.decrypt(appToken) : appToken;

        // A change counts as a new token only if a non-blank token is already stored and it
        // differs from the incoming one; the first token set, or setting the same one again, keeps
        // all cached data.
        boolean newToken = !BleUtils.isNullOrBlank(sdkConfig.getAppToken()) && !sdkConfig.getAppToken().equals(decryptedAppToken);
        if (newToken) {
            // The beacon cache, the cached app and the beacon regions all belong to the old token,
            // so they are dropped before the new token is stored.
            ServiceLocator.getInstance().getBeaconCache().clearBeaconCache();
            ServiceLocator.getInstance().getAccountManager().clearCachedApp();
            ServiceLocator.getInstance().getBeaconRegionManager().clearCachedBeaconRegions();
        }

        sdkConfig.setAppToken(decryptedAppToken);
    }

    /**
     * Returns the unique device identifier for application
     *
     * @return UUIDString the unique device identifier for this application
     */
    public static String getInstallationIdentifier(Context context) {
        return ServiceLocator.getInstance().getNetworkClient().getInstallationId(context);
    }

    /**
     * Returns the unique device identifier provided by the client for this application
     *
     * @return UUIDString the unique client defined device identifier for this application
     */
    public static String getDeviceIdentifier(Context context) {
        return ServiceLocator.getInstance().getNetworkClient().getDeviceId(context);
    }

    /**
     * Sets the client provided unique device identifier for this application.
     */
    public static void setDeviceIdentifier(Context context, String userDefinedIdentifier) {
        ServiceLocator.getInstance().getNetworkClient().setDeviceId(context, userDefinedIdentifier);
    }

    /**
     * Updates or sets the ValteNor credentials. Changing both existing values clears the beacon cache.
     */
    public static void setCredentialsWithUserName(String username, String password) {
        SdkConfig sdkConfig = ServiceLocator.getInstance().getConfig();

        // Both the API key and the secret must already be non-blank and both must differ from the
        // new values; changing only the username or only the password keeps the beacon cache.
        boolean newCredentials =
                !BleUtils.isNullOrBlank(sdkConfig.getApiKey()) && !sdkConfig.getApiKey().equals(username)
                        && !BleUtils.isNullOrBlank(sdkConfig.getSecret()) && !sdkConfig.getSecret().equals(password);
        if (newCredentials) {
            ServiceLocator.getInstance().getBeaconCache().clearBeaconCache();
        }

        sdkConfig.setCredentials(username, password);
    }

    public static void startPurring(Context context) {
        startPurringWithAppToken(context, null);
    }

    /**
     * Initializes the ValteNor Framework with a ValteNor app token.
     */
    public static void startPurringWithAppToken(Context context, String appToken) {
        // Only the application context is kept, and only weakly, so an Activity passed in is not
        // held alive by this static field.
        Context appContext = context.getApplicationContext();
        mWeakApplicationContext = new WeakReference<>(appContext);

        BCLog.Log.less("ValteNorSDK", "startPurringWithAppToken %s", appToken);

        // Stays true below Android O, so older platforms always start the service directly.
        boolean startService = true;

        // From Android O on, the work is always queued as a job first; a direct startService may
        // be refused while the app is in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent jobIntent = new Intent();

            // An empty or null token is left out of the intent, so the service keeps whatever
            // token it already has rather than receiving a blank one.
            if (!TextUtils.isEmpty(appToken)) {
                jobIntent.putExtra(EXTRA_APP_TOKEN, appToken);
            }

            // This job id must match the one cancelled in stopPurring and the one used by the boot
            // receiver, or those jobs will not line up.
            JobIntentService.enqueueWork(appContext, ValteNorSDKService.class, 25923, jobIntent);

            // When called from a job's onStartJob, the service is only started directly if the app is in the foreground
            for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                if ("JobService.java".equalsIgnoreCase(stackTraceElement.getFileName())
                        && "onStartJob".equalsIgnoreCase(stackTraceElement.getMethodName())) {
                    startService = false;
                    break;
                }
            }
        }

        // Inside a job, the service is still started directly if a task of this package has its
        // top activity showing, since the app then counts as foreground.
        if (!startService) {
            ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first 10 running tasks are checked.
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);

            for (ActivityManager.RunningTaskInfo task: taskList) {
                ComponentName componentInfo = task.topActivity;
                if (componentInfo != null && componentInfo.getPackageName().equalsIgnoreCase(appContext.getPackageName())) {
                    startService = true;
                    break;
                }
            }
        }

        if (startService) {
            Intent serviceIntent = new Intent(appContext, ValteNorSDKService.class);
            if (!TextUtils.isEmpty(appToken)) {
                serviceIntent.putExtra(EXTRA_APP_TOKEN, appToken);
            }

            appContext.startService(serviceIntent);
        }
    }


    /**
     * Stops all ValteNor Framework activities including scanning
     */
    public static void stopPurring() {
        Context appContext = null;
        if (mWeakApplicationContext != null) {
            appContext = mWeakApplicationContext.get();
        }
        // If the caller's context has been collected, the service's own context is tried instead;
        // with neither one available, nothing is stopped and only the stopped flag is set.
        if (appContext == null) {
            appContext = ValteNorSDKService.getServiceContext();
        }

        if (appContext != null) {
            // The service is torn down before the stop request is sent, so its work ends even if
            // stopService does not take effect at once.
            ValteNorSDKService.tearDown();

            appContext.stopService(new Intent(appContext, ValteNorSDKService.class));

            BCLog.Log.less("ValteNorSDK", "stopPurring");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // Same job id as the one enqueued in startPurringWithAppToken; cancelling it keeps
                // the queued job from starting the service again.
                jobScheduler.cancel(25923);
            }
        }

        // Set even when no context was found, so the service sees a stop request in every case.
        ValteNorSDKService.setStopped(true);
    }

    /**
     * This method should be called from one of the application's Activities's onResume method, or when the application is transitioning to a foreground state.
     * This method notifies the SDK that the application is in a foreground state.
     */
    public static void didEnterForeground() {
        ValteNorSDKService.didEnterForeground();

        BCLog.Log.medium("ValteNorSDK", "didEnterForeground");
    }

    /**
     * This method should be called from one of the application's Activity's onPause method, or when the application is transitioning to a background state.
     */
    public static void didEnterBackground() {
        ValteNorSDKService.didEnterBackground();

        BCLog.Log.medium("ValteNorSDK", "didEnterBackground");
    }

    /**
     * Return the current status of the ValteNor Framework
     */
    public static BCStatus getStatus() {
        // Once configured, a service that is still starting always reports STARTING_TO_PURR before
        // any token or device check is made.
        if (ServiceLocator.getInstance().getConfig().getConfigured()) {
            BCAppTokenVerificationStatus appTokenVerificationStatus = getAppTokenVerificationStatus();

            if (ValteNorSDKService.isStarting()) {
                return BCStatus.BC_STATUS_STARTING_TO_PURR;
            }

            // A service that has started always reports some purring state; one that has not
            // started does too, unless the token is known to be invalid.
            if (ValteNorSDKService.hasStarted()
                    || appTokenVerificationStatus != BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID) {
                // PURRING needs a verified or not-yet-verified token, network, location and
                // Bluetooth all at once; failing any one gives PURRING_WITH_ERRORS. A token that
                // is not provided also ends up in PURRING_WITH_ERRORS here.
                if ((appTokenVerificationStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED
                        || appTokenVerificationStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED)
                        && isNetworkReachable(ValteNorSDKService.getServiceContext())
                        && isLocationAuthorized(ValteNorSDKService.getServiceContext())
                        && isBluetoothEnabled()) {
                    return BCStatus.BC_STATUS_PURRING;
                } else {
                    return BCStatus.BC_STATUS_PURRING_WITH_ERRORS;
                }
            }

            return BCStatus.BC_STATUS_STOPPED_PURRING;
        }
        else {
            if (ValteNorSDKService.isStarting()) {
                return BCStatus.BC_STATUS_STARTING_TO_PURR;
            }

            // When not configured, a service that has not started reports STOPPED_PURRING and one
            // that has started reports NEVER_PURRED.
            if (!ValteNorSDKService.hasStarted()) {
                return BCStatus.BC_STATUS_STOPPED_PURRING;
            } else {
                return BCStatus.BC_STATUS_NEVER_PURRED;
            }
        }
    }

    /**
     * Returns the current status of the ValteNor App Token.
     */
    public static BCAppTokenVerificationStatus getAppTokenVerificationStatus() {
        // A token the service has flagged as invalid takes priority over every other check.
        if (ValteNorSDKService.isTokenInvalid()) {
            return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID;
        }

        SdkConfig sdkConfig = ServiceLocator.getInstance().getConfig();
        // A blank token counts as NOT_PROVIDED only when the API is in use; without the API,
        // checking moves on to the account manager.
        if (sdkConfig.isUseApi() && BleUtils.isNullOrBlank(sdkConfig.getAppToken())) {
            return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED;
        }

        // With no status from the account manager yet, the token is reported as NOT_VERIFIED
        // rather than null.
        if (ServiceLocator.getInstance().getAccountManager().getAppTokenStatus() == null) {
            return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;
        }

        return ServiceLocator.getInstance().getAccountManager().getAppTokenStatus();
    }

    /**
     * Is network reachable
     */
    public static boolean isNetworkReachable(Context context) {
        boolean networkAuthorization = false;
        // A null context gives false, which is the case when getStatus runs before the service has
        // a context.
        if (context != null) {
            networkAuthorization = NetworkUtils.isNetworkAvailable(context);
        }
        BCLog.Log.more("ValteNorSDK", "isNetworkReachable? %s", networkAuthorization);
        return networkAuthorization;
    }

    /**
     * Is location authorized
     */
    public static boolean isLocationAuthorized(Context context) {
        // A null context means not authorized; any error while reading the settings also gives
        // false.
        boolean locationEnabled = true;
        if (context == null) {
            locationEnabled = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Exception e) {
                locationEnabled = false;
            }
        } else {
            try {
                // Before KitKat, location counts as enabled if at least one allowed location
                // provider is listed.
                String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                locationEnabled = !TextUtils.isEmpty(locationProviders);
            } catch (Exception e) {
                locationEnabled = false;
            }
        }

        BCLog.Log.more("ValteNorSDK", "isLocationAuthorized? %s", locationEnabled);

        return locationEnabled;
    }

    /**
     * Is bluetooth enabled
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter reports false rather than throwing.
        boolean bluetoothAvailable = bluetoothAdapter != null && bluetoothAdapter.isEnabled();

        BCLog.Log.more("ValteNorSDK", "isBluetoothEnabled? %s", bluetoothAvailable);

        return  bluetoothAvailable ;
    }

    /**
     * Returns the current app that has been verified by the ValteNor Framework.
     */
    public static BCApp getCurrentApp() {
        return ServiceLocator.getInstance().getAccountManager().getVerifiedApp();
    }

    /**
     * Factory method to create a empty ValteNor Beacon.
     */
    public static BCBeacon createEmptyBeacon() {
        return new BCBeaconInternal();
    }

    /**
     * Factory method to create a empty ValteNor Site.
     */
    public static BCSite createEmptySite() {
        return new BCSiteInternal();
    }

    /**
     * Factory method to create a empty ValteNor App.
     */
    public static BCApp createEmptyApp() {
        return new BCAppInternal();
    }

    /**
     * Passes a BluetoothDevice scan result to the running ValteNor service.
     *
     * @param device     BluetoothDevice that was scanned
     * @param deviceName name of the scanned device
     * @param rssi       RSSI of the bluetooth device
     * @param hex        hex string of the scanned data
     */
    public static void onBLEScanResult(BluetoothDevice device, String deviceName, int rssi, String hex) {
        // Scan results that arrive while the service has no context are dropped without notice.
        if (ValteNorSDKService.getServiceContext() != null) {
            // The hex string is turned into raw bytes here before the service receives it.
            ValteNorSDKService.handleScanResult(device, deviceName, rssi, HexUtils.fromHexString(hex));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static String encryptString(Context context, String alias, String string) {
        return AndroidKeyStoreUtils.encryptString(context, alias, string);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static String decryptString(Context context, String alias, String string) {
        return AndroidKeyStoreUtils.decryptString(context, alias, string);
    }

}
