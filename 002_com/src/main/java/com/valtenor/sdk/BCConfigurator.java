/*
 * Holds SDK setup state: the app token, a weak reference to the application context and a
 * string-keyed options map. It also drives start-up: configureValteNorSDK stores the context,
 * gives the shared object manager the token, creates the shared managers through
 * BCInstanceProvider and, when a token is present, starts a low-priority thread whose run() asks
 * Android to start ValteNorService. A token given later through setAppToken starts that service
 * only once configured is true, and stopValteNorService undoes the start.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class BCConfigurator implements Runnable {

    /**
     * Weak so this object does not keep the context alive; run and stopValteNorService skip their
     * Context calls once it has been collected.
     */
    private WeakReference<Context> applicationContextRef;
    private String appToken;
    private boolean configured = false;
    private boolean valteNorServiceRunning;
    private static Thread serviceThread;

    private Map<String, String> options = new HashMap<String, String>();

    public WeakReference<Context> getWeakApplicationContext() {
        synchronized(this) {
            return applicationContextRef;
        }
    }

    public String getAppToken() {
        synchronized(this) {
            return appToken;
        }
    }

    /**
     * Values are strings, and Boolean.parseBoolean yields true only for "true" in any letter case,
     * so any other value or a missing key reads as false.
     */
    public synchronized boolean getUseStageApi() {
        if (options.containsKey("BC_OPTION_USE_STAGE_API")) {
            return Boolean.parseBoolean(options.get("BC_OPTION_USE_STAGE_API"));
        } else {
            return false;
        }
    }

    public synchronized boolean getBeaconVisitTrackingEnabled() {
        if (options.containsKey("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED")) {
            return Boolean.parseBoolean(options.get("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED"));
        } else {
            return false;
        }
    }

    public synchronized boolean monitorValteNorRegionOnStartup() {
        if (options.containsKey("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP")) {
            return Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP"));
        } else {
            return false;
        }
    }

    public synchronized boolean monitorAllAvailableRegionsOnStartup() {
        if (options.containsKey("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP")) {
            return Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP"));
        } else {
            return false;
        }
    }

    public boolean isConfigured() {
        return configured;
    }

    public boolean isValteNorServiceRunning() {
        return valteNorServiceRunning;
    }

    /**
     * Returns the live map, not a copy; setOptions swaps in a new map, so a reference taken
     * earlier will not see later updates.
     */
    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * With these defaults every option getter except getUseStageApi returns true until overridden.
     */
    public BCConfigurator() {
        // default values
        options.put("BC_OPTION_USE_STAGE_API", "false");
        options.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "true");
        options.put("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP", "true");
        options.put("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP", "true");
    }

    /**
     * Runs on serviceThread; it only requests the service start and returns, so the thread ends
     * right after.
     */
    public void run() {
        Context applicationContext = this.applicationContextRef.get();
        if (applicationContext != null) {
            Intent intent = new Intent(applicationContext, ValteNorService.class);
            applicationContext.startService(intent);
        }
    }

    /**
     * Merges by copying the current map and overlaying the given entries, so keys not passed keep
     * their values; e.g. passing only the stage-API key leaves the three tracking defaults as they
     * were. Null or empty input changes nothing.
     */
    public void setOptions(Map<String, String> updatedOptions) {
        if (updatedOptions == null || updatedOptions.size() == 0) {
            return;
        }
        Map<String, String> newOptions = new HashMap<String, String>(this.options);
        for (String key : updatedOptions.keySet()) {
            newOptions.put(key, updatedOptions.get(key));
        }
        this.options = newOptions;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
        // Starts the service here only after configureValteNorSDK has run, since that sets the
        // context the service thread needs; before that, the token is just stored.
        if (!Strings.isNullOrEmpty(this.appToken) && configured) {
            RLObjectManager objectManager = BCInstanceProvider.getInstance().getSharedObjectManager();
            objectManager.setValteNorAuthorizationHeaderWithAppToken(this.appToken);
            this.startValteNorService();
        }
    }

    /**
     * A null or empty token returns at once without storing the context, so the SDK stays
     * unconfigured.
     */
    public void configureValteNorSDKWithAppToken(Context context, String appToken) {
        if (Strings.isNullOrEmpty(appToken)) { return; }
        this.appToken = appToken;
        this.configureValteNorSDK(context);
    }

    public void configureValteNorSDK(Context applicationContext) {
        this.applicationContextRef = new WeakReference<Context>(applicationContext);

        // setup network layer and session.
        RLObjectManager objectManager = BCInstanceProvider.getInstance().getSharedObjectManager();
        // The header is set before the shared managers below are created.
        if (!Strings.isNullOrEmpty(appToken)) {
            objectManager.setValteNorAuthorizationHeaderWithAppToken(this.appToken);
        }

        // create the shared instances.
        BCInstanceProvider.getInstance().getSharedLocationManagerClient();
        BCInstanceProvider.getInstance().getSharedIdentityProvider();
        BCInstanceProvider.getInstance().getSharedBeaconManager();
        BCInstanceProvider.getInstance().getSharedSiteManager();
        BCInstanceProvider.getInstance().getSharedUploadOperationManager();
        BCInstanceProvider.getInstance().getSharedDownloadOperationManager();
        BCInstanceProvider.getInstance().getSharedLocalNotificationManager();
        BCBeaconVisitTracker beaconVisitTrackerManager = BCInstanceProvider.getInstance().getSharedBeaconVisitTracker();
        // The tracking flag is passed to the tracker only here, so an option changed later reaches
        // it through this class only if configuration runs again.
        beaconVisitTrackerManager.setIsBeaconVisitTrackingEnabled(this.getBeaconVisitTrackingEnabled());

        if (!Strings.isNullOrEmpty(appToken)) {
            this.startValteNorService();
        }
        // Set last, so a setAppToken call made before this point only stores the token and does
        // not start the service.
        configured = true;
    }

    /**
     * The running flag makes repeated calls start at most one thread; the thread field is static
     * and so shared by all instances.
     */
    private synchronized void startValteNorService() {
            if (!this.valteNorServiceRunning) {
                serviceThread = new Thread(this, "ValteNorServiceThread");
                serviceThread.setPriority(Thread.MIN_PRIORITY);
                serviceThread.start();
                valteNorServiceRunning = true;
            }
    }

    /**
     * Stops the service through the context if it still exists, then interrupts and drops the
     * thread and clears the flag so a later start can run again.
     */
    public synchronized void stopValteNorService() {
        if (this.valteNorServiceRunning) {
            Context context = applicationContextRef.get();
            if (context != null) {
                context.stopService(new Intent(context, ValteNorService.class));
            }
            serviceThread.interrupt();
            serviceThread = null;
            valteNorServiceRunning = false;
        }
    }
}
