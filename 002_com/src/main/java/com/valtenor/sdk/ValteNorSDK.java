/*
 * Public entry point of the SDK. It defines integer action codes and string extra keys for SDK
 * events, option keys for setOptions, and two process-wide flags, background and in-a-site. The
 * setters for those flags send a local broadcast only when the value actually changes. The start
 * and stop methods, like setOptions and setAppToken, delegate to the shared configurator and
 * identity provider, so the class holds no state beyond the two flags.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Map;

public class ValteNorSDK {

    /**
     * The action codes are distinct but not contiguous, because 6 and 12 are not defined, so code
     * cannot loop over a numeric range to list them.
     */
    public static final int ACTION_DID_CHANGE_AUTHORIZATION_STATUS = 1;
    public static final int ACTION_DID_START_MONITORING_FOR_REGION = 2;
    public static final int ACTION_MONITORING_DID_FAIL_FOR_REGION = 3;
    public static final int ACTION_RANGING_BEACONS_DID_FAIL_FOR_REGION = 4;
    public static final int ACTION_DID_UPDATE_LOCATION = 5;
    public static final int ACTION_DID_ENTER_REGION = 7;
    public static final int ACTION_DID_EXIT_REGION = 8;
    public static final int ACTION_DID_ENTER_SITE = 9;
    public static final int ACTION_DID_EXIT_SITE = 10;
    public static final int ACTION_DID_EXIT_ALL_REGIONS = 11;
    public static final int ACTION_DID_RANGE_BEACONS = 13;
    public static final int ACTION_DID_RANGE_BEACONS_FOR_SITE_ID = 14;
    public static final int ACTION_DID_CACHE_SITE = 15;
    public static final int ACTION_DID_CACHE_SITES = 16;
    public static final int ACTION_DID_CACHE_BEACONS = 17;
    public static final int ACTION_DID_CACHE_REGION = 18;
    public static final int ACTION_DID_CACHE_REGIONS = 19;
    public static final int ACTION_DID_SYNC_SITE = 20;
    public static final int ACTION_DID_SYNC_SITES = 21;
    public static final int ACTION_DID_SYNC_BEACONS = 22;
    public static final int ACTION_DID_REMOVE_BEACONS = 23;
    public static final int ACTION_DID_REMOVE_CACHED_SITE = 24;
    public static final int ACTION_DID_DISCOVER_BEACON = 25;

    public static final int ACTION_OPERATION_DID_FINISH = 26;
    public static final int ACTION_OPERATION_DID_CANCEL = 27;
    public static final int ACTION_OPERATION_DID_FAIL_WITH_ERROR = 28;
    public static final int ACTION_OPERATION_DID_LOAD_OBJECTS = 29;

    public static final int ACTION_PAGE_LOADED = 30;
    public static final int ACTION_DID_UPDATE_NEARBY_SITES = 31;

    public static final int ACTION_DID_ENTER_BACKGROUND = 32;
    public static final int ACTION_DID_ENTER_FOREGROUND = 33;

    public static final int ACTION_DID_ENTER_A_SITE = 34;
    public static final int ACTION_DID_EXIT_ALL_SITES = 35;


    /**
     * At 51, MESSAGE_DEVICE_FOUND lies above every action code, so the two sets cannot collide.
     */
    public static final int MESSAGE_DEVICE_FOUND = 51;

    /**
     * Intent extra keys, all sharing the ValteNorSDK_ prefix.
     */
    public static final String EXTRA_DEVICE = "ValteNorSDK_DEVICE";
    public static final String EXTRA_SCAN_RECORD = "ValteNorSDK_SCAN_RECORD";
    public static final String EXTRA_RSSI = "ValteNorSDK_RSSI";
    public static final String EXTRA_BEACON = "ValteNorSDK_BEACON";
    public static final String EXTRA_BEACONS = "ValteNorSDK_BEACONS";
    public static final String EXTRA_SITE = "ValteNorSDK_SITE";
    public static final String EXTRA_SITES = "ValteNorSDK_SITES";
    public static final String EXTRA_BEACON_REGION = "ValteNorSDK_BEACON_REGION";
    public static final String EXTRA_BEACON_REGIONS = "ValteNorSDK_BEACON_REGIONS";
    public static final String EXTRA_CATEGORIES = "ValteNorSDK_CATEGORIES";
    public static final String EXTRA_LOCATION = "ValteNorSDK_LOCATION";
    public static final String EXTRA_RANGED_BEACONS_FOR_SITE_ID = "ValteNorSDK_RANGED_BEACONS_FOR_SITE_ID";
    public static final String EXTRA_JSON_DATA = "ValteNorSDK_JSON_DATA";
    public static final String EXTRA_ERROR = "ValteNorSDK_ERROR";

    // Constants used in setOptions method when specific SDK options are required

    public static final String BC_OPTION_USE_STAGE_API = "BC_OPTION_USE_STAGE_API";
    public static final String BC_OPTION_BEACON_VISIT_TRACKING_ENABLED = "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED";
    public static final String BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP = "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP";
    public static final String BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP = "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP";

    // Used to flag the phones current state (background or foreground, in a site or not)

    private volatile static boolean inBackground;
    private volatile static boolean inASite;

    /**
     * The getters and setters synchronize on the class, so a setter's compare, broadcast and
     * assignment happen as one step relative to other callers; volatile fields also make plain
     * reads see the latest value.
     */
    public synchronized static boolean isInBackground() {
        return inBackground;
    }

    public synchronized static void setIsInBackground(boolean isInBackground) {
        // The application context is held weakly; when it is gone, the flag still changes but no
        // broadcast is sent.
        Context applicationContext = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
        // Passing the current value does nothing: setIsInBackground(true) while already in the
        // background neither logs nor broadcasts.
        if (isInBackground != inBackground) {
            if (isInBackground) {
                Log.d("ValteNorSDK", "Service entered background");
                if (applicationContext != null) {
                    // LocalBroadcastManager delivers only to receivers registered in this process,
                    // and the action is a full string name, not one of the int codes above.
                    Intent intent = new Intent("com.valtenor.sdk.ACTION_DID_ENTER_BACKGROUND");
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
                }
            } else {
                Log.d("ValteNorSDK", "Service entered foreground");
                if (applicationContext != null) {
                    Intent intent = new Intent("com.valtenor.sdk.ACTION_DID_ENTER_FOREGROUND");
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
                }
            }
            inBackground = isInBackground;
        }
    }

    public synchronized static boolean isInASite() {
        return inASite;
    }

    public synchronized static void setIsInASite(boolean isInASite) {
        // Follows the same change-only rule as setIsInBackground, but looks up the context only
        // when the value actually changes.
        if (isInASite != inASite) {
            Context applicationContext = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
            if (isInASite) {
                Log.d("ValteNorSDK", "Is in a site");
                if (applicationContext != null) {
                    Intent intent = new Intent("com.valtenor.sdk.ACTION_DID_ENTER_A_SITE");
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
                }
            } else {
                Log.d("ValteNorSDK", "Is not in a site");
                if (applicationContext != null) {
                    // Leaving sends ACTION_DID_EXIT_ALL_SITES, not an exit event for a single
                    // site.
                    Intent intent = new Intent("com.valtenor.sdk.ACTION_DID_EXIT_ALL_SITES");
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
                }
            }
            inASite = isInASite;
        }
    }

    /**
     * These instance methods write to the shared configurator, so every instance of this class
     * changes the same global configuration.
     */
    public void setOptions(Map<String, String> options) {
        BCInstanceProvider.getInstance().getSharedConfigurator().setOptions(options);
    }

    public void setAppToken(String applicationToken) {
        BCInstanceProvider.getInstance().getSharedConfigurator().setAppToken(applicationToken);
    }

    public static void startPurring(Context context) {
        BCConfigurator configurator = BCInstanceProvider.getInstance().getSharedConfigurator();
        // Configuration happens once; while the configurator reports itself configured, further
        // calls do nothing.
        if (!configurator.isConfigured()) {
            configurator.configureValteNorSDK(context);
        }
    }

    public static void startPurringWithAppToken(Context context, String appToken) {
        BCConfigurator configurator = BCInstanceProvider.getInstance().getSharedConfigurator();
        // A second call does not reconfigure the SDK; it only replaces the app token, so this is
        // also how the token can be switched at runtime.
        if (!configurator.isConfigured()) {
            configurator.configureValteNorSDKWithAppToken(context, appToken);
        } else {
            configurator.setAppToken(appToken);
        }
    }

    public static void stopPurring() {
        BCConfigurator configurator = BCInstanceProvider.getInstance().getSharedConfigurator();
        // The service stop is always requested, but the session identifier is cleared only if the
        // SDK had been configured.
        configurator.stopValteNorService();
        if (configurator.isConfigured()) {
            BCInstanceProvider.getInstance().getSharedIdentityProvider().clearSessionIdentifier();
        }
    }
}
