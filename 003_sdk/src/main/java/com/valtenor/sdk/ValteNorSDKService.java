package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Service that runs the SDK components.
 * <p>Requires a valid ValteNor app token, passed in the start intent or stored from an earlier start.</p>
 */
@TargetApi(18)
public class ValteNorSDKService extends Service {
    protected static final String TAG = "ValteNorSDKService";

    static {
		System.loadLibrary("valtenor_sdk");
    }

    public class LocalBinder extends Binder
    {
    	public ValteNorSDKService getService() { return ValteNorSDKService.this; }
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
	    return mValteNorSDKServiceBinder;
    }
    
    private final IBinder mValteNorSDKServiceBinder = new LocalBinder();

    /**
     * Android service context
     */
    private static final Object mServiceContextLock = new Object();
    private static Context mServiceContext;
    public static Context getServiceContext() {
        synchronized (mServiceContextLock) {
            return mServiceContext;
        }
    }

    private static final Object mValteNorSDKServiceIDLock = new Object();
    private static UUID mValteNorSDKServiceID;
    public static UUID getValteNorSDKServiceID()
    {
        synchronized (mValteNorSDKServiceIDLock) {
            if (mValteNorSDKServiceID == null) {
                mValteNorSDKServiceID = UUID.randomUUID();
            }
            return mValteNorSDKServiceID;
        }
    }

    /**
     * Callbacks for the various service states
     */
    private static WeakHashMap<String, IValteNorSDKServiceCallback> mValteNorSDKServiceCallbacks = new WeakHashMap<String, IValteNorSDKServiceCallback>();
    private static WeakHashMap<String, IValteNorSDKServiceCallback> getValteNorSDKServiceCallbacks() {
        synchronized (mValteNorSDKServiceCallbacks) {
            return mValteNorSDKServiceCallbacks;
        }
    }
    
    /**
     * BLE Scanner
     */
    private static final Object mValteNorBLEScannerLock = new Object();
    private static BaseScanner mValteNorBLEScanner;
    public static BaseScanner getValteNorBLEScanner() {
        synchronized (mValteNorBLEScannerLock) {
            return mValteNorBLEScanner;
        }
    }
    
    private static Boolean mIsRunning = false;
    private static Boolean isRunning() { 
    	synchronized (mIsRunning) { 
    		return mIsRunning; 
    	} 
    }
    private static void setIsRunning(Boolean value) { 
    	synchronized (mIsRunning) { 
    		mIsRunning = value; 
    	} 
    }
    
    /**
     * Used to post delayed callbacks to the main thread's message queue
     */
    private static Handler mBroadcastHandler = new Handler(Looper.getMainLooper());

    /**
     * Android service onCreate callback
     */
    @Override
    public void onCreate() {
        super.onCreate();
        BCLog.Log.d(TAG, "ValteNorSDKService onCreate: " + getValteNorSDKServiceID());
        synchronized (mValteNorBLEScannerLock) {
            mServiceContext = this;
        }
    	registerReceiver(mScreenStatusReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(mNetworkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(didCacheSite, new IntentFilter("com.valtenor.sdk.ACTION_DID_CACHE_SITE"));
        registerReceiver(didRemoveCachedSite, new IntentFilter("com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE"));
        synchronized (mValteNorBLEScannerLock) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mValteNorBLEScanner = new ScheduledLollipopScanner(mValteNorBLEScannerCallback);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mValteNorBLEScanner = new LegacyBleScanner(mValteNorBLEScannerCallback);
            } 
        }
    }

    /**
     * Android service onStartCommand callback
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        BCLog.Log.d(TAG, "ValteNorSDKService onStartCommand: " + getValteNorSDKServiceID());
        Log.d("ValteNor", "ValteNor_SDK_Version:1.13.9-b");
        if (intent != null && intent.hasExtra(BaseScanner.EXTRA_BACKGROUND_SCAN))
        {
            if (intent.getBooleanExtra(BaseScanner.EXTRA_BACKGROUND_SCAN, false) && mValteNorBLEScanner != null)
            {
                mValteNorBLEScanner.enableBackgroundScan();
            }
        }
        if (isRunning())
    	{
        	BCLog.Log.d(TAG, "ValteNorSDKService already running");
        	return START_STICKY;
    	}

        Configurator configurator = ServiceLocator.getInstance().getConfigurator();
        String token = "";
		if (intent != null && !Strings.isBlank(intent.getStringExtra("ValteNorSDK_APP_TOKEN")))
		{
	        BCLog.Log.d(TAG, "Retrieving app token from intent");
			token = intent.getStringExtra("ValteNorSDK_APP_TOKEN");
            if (configurator.isEncryptedToken())
            {
                token = AesCrypto.decrypt(token);
            }
		}
		else
		{
			if (!Strings.isBlank(configurator.getToken()))
			{
				BCLog.Log.d(TAG, "Retrieving app token from configurator");
				token = configurator.getToken();
			}
			else
			{
	            BCLog.Log.d(TAG, "Retrieving app token from storage");
				SharedPreferences preferences = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
				token = AesCrypto.decrypt(preferences.getString("ValteNorSDK_APP_TOKEN", ""));
			}

			if (!configurator.getConfigured())
			{
	            BCLog.Log.d(TAG, "Configure SDK with options");
				// Service hasn't started yet.
				configureValteNorSDKWithOptions();
			}
		}
		
		if (Strings.isBlank(token))
		{
			this.stopSelf();
            setIsRunning(false);
			BCLog.Log.e(TAG, "Valtenor App Token is null.");
			return START_NOT_STICKY;
		}
		else
		{
			startPurringWithAppToken(token);
			retrieveLocalNotifications();
			startRunning();
			
			saveValteNorSDKOptions();
			
			HashSet<String> valteNorSDKServiceCallbackKeys = new HashSet<String>(getValteNorSDKServiceCallbacks().keySet());
			for (String key : valteNorSDKServiceCallbackKeys)
	        {
				IValteNorSDKServiceCallback callback = getValteNorSDKServiceCallbacks().get(key);
	            if (callback != null)
	            {
	                callback.onDidStartService();
	            }
	        }
	        
			Intent didStartValteNorSDKServiceIntent = new Intent("com.valtenor.sdk.ACTION_DID_START_VALTENOR_SDK_SERVICE");
			Bundle bundle = new Bundle();
			bundle.putSerializable("ValteNorSDK_STATUS", ValteNorSDK.getStatus());
			didStartValteNorSDKServiceIntent.putExtras(bundle);
			this.sendBroadcast(didStartValteNorSDKServiceIntent);
			
			if (getValteNorBLEScanner() != null)
			{
				BCLog.Log.d(TAG, "ValteNorSDKService running in " + (getValteNorBLEScanner().isBackground() ? "background" : "foreground"));
			}
			setIsRunning(true);
			
			synchronized (mPendingEnteringOperationLock)
			{
				if (mPendingEnteringForeground)
				{
					mPendingEnteringForeground = false;
					didEnterForeground();
				}
				else if (mPendingEnteringBackground)
				{
					mPendingEnteringBackground = false;
					didEnterBackground();
				}
			}
		}
		return START_STICKY;
	}

    /**
     * Android service onDestroy callback
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        BCLog.Log.d(TAG, "ValteNorSDKService onDestroy: " + ValteNorSDKService.getValteNorSDKServiceID().toString());
        unregisterReceiver(mScreenStatusReceiver);
        unregisterReceiver(mNetworkStatusReceiver);
        unregisterReceiver(didCacheSite);
        unregisterReceiver(didRemoveCachedSite);
        if (!isRunning()) {
        	return;
        }
        stopRunning();
        Set<String> valteNorSDKServiceCallbackKeys = getValteNorSDKServiceCallbacks().keySet();
        for (String key : valteNorSDKServiceCallbackKeys)
        {
        	IValteNorSDKServiceCallback callback = getValteNorSDKServiceCallbacks().get(key);
            if (callback != null)
            {
                callback.onDidStopService();
            }
        }
        ServiceLocator.getInstance().clear();
        setIsRunning(false);
        mBroadcastHandler.postDelayed(mDidEnterBackgroundCallback, 0);
    }

    public static void registerValteNorSDKServiceCallback(String key, IValteNorSDKServiceCallback callback)
    {
    	BCLog.Log.d(TAG, "registerValteNorSDKServiceCallback: " + key);
        getValteNorSDKServiceCallbacks().put(key, callback);
    }

    public static void unregisterValteNorSDKServiceCallback(String key)
    {
    	BCLog.Log.d(TAG, "unregisterValteNorSDKServiceCallback: " + key);
        getValteNorSDKServiceCallbacks().remove(key);
    }
    
    private static Object mPendingEnteringOperationLock = new Object();
    private static boolean mPendingEnteringForeground = false;
    private static boolean mPendingEnteringBackground = false;

    public static void didEnterBackground()
    {
    	if (getServiceContext() == null)
        {
        	// service not running yet
        	synchronized (mPendingEnteringOperationLock)
        	{
				mPendingEnteringBackground = true;
				mPendingEnteringForeground = false;
        	}
            return;
        }
        BCLog.Log.d(TAG, "didEnterBackground");
        if (getValteNorBLEScanner() == null)
        {
            return;
        }
        if (!isRunning())
    	{
    		return;
    	}
        mBroadcastHandler.postDelayed(mDidEnterBackgroundCallback, 10000);
    }

    public static void didEnterForeground()
    {
        if (getServiceContext() == null)
        {
        	// service not running yet
        	synchronized (mPendingEnteringOperationLock)
        	{
				mPendingEnteringForeground = true;
				mPendingEnteringBackground = false;
        	}
            return;
        }
        mBroadcastHandler.removeCallbacks(mDidEnterBackgroundCallback);
        if (!isRunning()) {
        	return;
        }
    	BCLog.Log.d(TAG, "didEnterForeground");
        if (getValteNorBLEScanner() == null)
        {
            return;
        }
        if (getValteNorBLEScanner().isBackground())
        {
            ServiceLocator.getInstance().getBeaconRegionManager().refreshRegions();
            getValteNorBLEScanner().setBackground(false);
        }
        getValteNorBLEScanner().refreshState();
        Set<String> valteNorSDKServiceCallbackKeys = getValteNorSDKServiceCallbacks().keySet();
        for (String key : valteNorSDKServiceCallbackKeys)
        {
        	IValteNorSDKServiceCallback callback = getValteNorSDKServiceCallbacks().get(key);
            if (callback != null)
            {
                callback.onDidEnterForeground();
            }
        }
    }

    public static void didEnterSite() {
        if (getValteNorBLEScanner() != null)
        {
            getValteNorBLEScanner().enterSite();
        }

    }
    public static void didExitSite() {
        if (getValteNorBLEScanner() != null)
        {
            getValteNorBLEScanner().exitSite();
        }

    }

    public static void refreshApplicationState() {
        if (getValteNorBLEScanner() != null)
        {
            getValteNorBLEScanner().refreshState();
        }
    }

    public static String getToken()
    {
    	return getServiceContext().getSharedPreferences(getServiceContext().getPackageName(), Context.MODE_PRIVATE).getString("ValteNorSDK_APP_TOKEN", null);
    }
    
    private void startPurringWithAppToken(String token)
    {
    	Configurator configurator = ServiceLocator.getInstance().getConfigurator();

        BCLog.Log.d(TAG, "startPurringWithAppToken");
        BCLog.Log.d(TAG, "isConfigured " + String.valueOf(configurator.getConfigured()));

        if (!configurator.getConfigured())
		{
			if (!Strings.isBlank(token))
			{
				configurator.verifyWithToken(token);
			}
			else
            {
                configurator.configureSdk();
            }
		}
		else
		{
			configurator.setToken(token);
		}
        
        String encryptedToken = AesCrypto.encrypt(token);
        this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("ValteNorSDK_APP_TOKEN", encryptedToken)
				.commit();
    }

    private void startRunning()
    {
    	Configurator configurator = ServiceLocator.getInstance().getConfigurator();
    	if (!Strings.isBlank(configurator.getToken()) && configurator.getConfigured())
    	{
    		ServiceLocator.getInstance().getGeofenceManager().start(getServiceContext());
    		BCBeaconManager beaconManager = ServiceLocator.getInstance().getBeaconManager();
    		beaconManager.startBackgroundScan();
            if (getValteNorBLEScanner() != null)
            {
                getValteNorBLEScanner().start();
            }
    		beaconManager.startDiscoveringBeacons();
    		if (configurator.isMonitorValteNorRegionOnStartup()) {
    			beaconManager.startMonitoringDefaultRegion();
            }
            if (configurator.isMonitorAllAvailableRegionsOnStartup()) {
                beaconManager.enableScanning();
            }
    		ServiceLocator.getInstance().getStateManager().start();
            ServiceLocator.getInstance().getDeviceManager().start();
    		ServiceLocator.getInstance().getBeaconRegionManager().refreshRegions();
            nativeStartRunning();
    	}
    }
    
    private void stopRunning()
    {
        BCBeaconManager beaconManager = ServiceLocator.getInstance().getBeaconManager();
        beaconManager.stopBackgroundScan();
        if (getValteNorBLEScanner() != null)
        {
            getValteNorBLEScanner().stop();
        }
        Configurator configurator = ServiceLocator.getInstance().getConfigurator();
    	beaconManager.stopDiscoveringBeacons();
    	if (configurator.isMonitorValteNorRegionOnStartup()) {
    		beaconManager.stopMonitoringDefaultRegion();
        }
        if (configurator.isMonitorAllAvailableRegionsOnStartup()) {
            beaconManager.disableScanning();
        }
    	ServiceLocator.getInstance().getStateManager().stop();
        ServiceLocator.getInstance().getDeviceManager().stop();
    	ServiceLocator.getInstance().getGeofenceManager().stop();
    	BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(null);
    	BCLocalNotificationManager.getInstance().cancelAllLocalNotifications(); 
        nativeStopRunning();
    }

    private void retrieveLocalNotifications()
    {
    	BCLog.Log.d(TAG, "retrieveLocalNotifications");
    	List<BCLocalNotification> localNotifications = BCLocalNotificationManager.getInstance().getScheduledLocalNotifications();
		SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    	Set<String> localNotificationsSet = preferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>());
		for (String localNotificationId : localNotificationsSet)
		{
			BCLocalNotification localNotification = new BCLocalNotification(Integer.parseInt(localNotificationId));
			
			String fireInSiteID = preferences.getString(String.format("BCLocalNotification_%s_FireInSiteID", localNotificationId), "");
	        String fireInSiteName = preferences.getString(String.format("BCLocalNotification_%s_FireInSiteName", localNotificationId), "");
	        if (!Strings.isBlank(fireInSiteID) || !Strings.isBlank(fireInSiteName))
	        {
	            BCSite fireInSite = localNotification.getFireInSite();
	            if (fireInSite == null)
	            {
	            	fireInSite = new BCSite();
	            }
	            if (!Strings.isBlank(fireInSiteID))
	            {
	                fireInSite.setSiteID(fireInSiteID);
	            }
	            if (!Strings.isBlank(fireInSiteName))
	            {
	                fireInSite.setName(fireInSiteName);
	            }
	            localNotification.setFireInSite(fireInSite);
	        }
	        
	        long fireAfter = preferences.getLong(String.format("BCLocalNotification_%s_FireAfter", localNotificationId), 0);
	        if (fireAfter > 0)
	        {
	        	localNotification.setFireAfter(new Date(fireAfter));
	        }
	        
	        Set<String> categoryNames = preferences.getStringSet(String.format("BCLocalNotification_%s_FireInCategories", localNotificationId),  new HashSet<String>());;
	        List<BCCategory> categories = new ArrayList<BCCategory>();
	        for (String categoryName : categoryNames)
	        {
	        	BCCategory category = new BCCategory();
	        	category.setName(categoryName);
	        	categories.add(category);
	        }
	        if (categories.size() > 0)
	        {
	        	localNotification.setFireInCategories(categories);
	        }
	        
	        String fireInProximity = preferences.getString(String.format("BCLocalNotification_%s_FireInProximity", localNotificationId), "");
	        if (!Strings.isBlank(fireInProximity))
	        {
	            localNotification.setFireInProximity(BCBeacon.BCProximity.valueOf(fireInProximity));
	        }
	        
	        String alertContentTitle = preferences.getString(String.format("BCLocalNotification_%s_AlertContentTitle", localNotificationId), "");
	        if (!Strings.isBlank(alertContentTitle))
	        {
	        	localNotification.setAlertContentTitle(alertContentTitle);
	        }
	        
	        String alertContentText = preferences.getString(String.format("BCLocalNotification_%s_AlertContentText", localNotificationId), "");
	        if (!Strings.isBlank(alertContentText))
	        {
	        	localNotification.setAlertContentText(alertContentText);
	        }
	        
	        String alertSmallIcon = preferences.getString(String.format("BCLocalNotification_%s_AlertSmallIcon", localNotificationId), "");
	        if (!Strings.isBlank(alertSmallIcon))
	        {
	        	localNotification.setAlertSmallIcon(Integer.parseInt(alertSmallIcon));
	        }
	        
	        String alertSound = preferences.getString(String.format("BCLocalNotification_%s_AlertSound", localNotificationId), "");
	        if (!Strings.isBlank(alertSound))
	        {
	        	localNotification.setAlertSound(Uri.parse(alertSound));
	        }
	        
	        String contentIntentClassName = preferences.getString(String.format("BCLocalNotification_%s_ContentIntentClassName", localNotificationId), "");
	        if (!Strings.isBlank(contentIntentClassName))
	        {
	        	try {
					localNotification.setContentIntent(new Intent(getServiceContext(), Class.forName(contentIntentClassName)));
				} 
	        	catch (ClassNotFoundException e) {
					BCLog.Log.e(TAG, e.toString());
				}
	        }
	        
	        if (!localNotifications.contains(localNotification))
	        {
	        	localNotifications.add(localNotification);
	        }
	        
	        BCLog.Log.d(TAG, "retrieved localNotification " + localNotificationId);
		}
		
		BCLocalNotificationManager.getInstance().cancelAllLocalNotifications(); 
		
		for (BCLocalNotification localNotification : localNotifications)
		{
			BCLocalNotificationManager.getInstance().scheduleLocalNotification(localNotification, false);
		}
    }

    private void configureValteNorSDKWithOptions()
    {
    	Map<String, String> options = new HashMap<String, String>();
    	
    	SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String useStageAPI = preferences.getString("BC_OPTION_USE_STAGE_API", "");
        if (!Strings.isBlank(useStageAPI))
        {
        	options.put("BC_OPTION_USE_STAGE_API", useStageAPI);
        }
        
        String beaconVisitTrackingEnabled =  preferences.getString("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "");
        if (!Strings.isBlank(beaconVisitTrackingEnabled))
        {
        	options.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", beaconVisitTrackingEnabled);
        }
        
        String monitorValteNorRegionOnStartup = preferences.getString("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP", "");
        if (!Strings.isBlank(monitorValteNorRegionOnStartup))
        {
        	options.put("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP", monitorValteNorRegionOnStartup);
        }

        String restoreLastValtenorConnectedRegionOnStartup = preferences.getString("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP", "");
        if (!Strings.isBlank(restoreLastValtenorConnectedRegionOnStartup))
        {
            options.put("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP", restoreLastValtenorConnectedRegionOnStartup);
        }

        String crowdSourceBeaconUpdates = preferences.getString("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "");
        if (!Strings.isBlank(crowdSourceBeaconUpdates))
        {
        	options.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", crowdSourceBeaconUpdates);
        }
        
        String useLocalStorage = preferences.getString("BC_OPTION_USE_LOCAL_STORAGE", "");
        if (!Strings.isBlank(useLocalStorage))
        {
        	options.put("BC_OPTION_USE_LOCAL_STORAGE", useLocalStorage);
        }
        
        String cacheAllBeaconsForApp = preferences.getString("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP", "");
        if (!Strings.isBlank(cacheAllBeaconsForApp))
        {
        	options.put("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP", cacheAllBeaconsForApp);
        }
        
        String discoverBeaconsNearby = preferences.getString("BC_OPTION_DISCOVER_BEACONS_NEARBY", "");
        if (!Strings.isBlank(discoverBeaconsNearby))
        {
        	options.put("BC_OPTION_DISCOVER_BEACONS_NEARBY", discoverBeaconsNearby);
        }
        
        String cacheRefreshTimeIntervalInMilliseconds = preferences.getString("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS", "");
        if (!Strings.isBlank(cacheRefreshTimeIntervalInMilliseconds))
        {
        	options.put("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS", cacheRefreshTimeIntervalInMilliseconds);
        }
        
        String useRSSISmoothing = preferences.getString("BC_OPTION_USE_RSSI_SMOOTHING", "");
        if (!Strings.isBlank(useRSSISmoothing))
        {
        	options.put("BC_OPTION_USE_RSSI_SMOOTHING", useRSSISmoothing);
        }
        
        String deepSleepWakeupInterval = preferences.getString("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES", "");
        if (!Strings.isBlank(deepSleepWakeupInterval))
        {
        	options.put("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES", deepSleepWakeupInterval);
        }
        
        String cacheNearbySitesByLocation = preferences.getString("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", "");
        if (!Strings.isBlank(cacheNearbySitesByLocation))
        {
        	options.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", cacheNearbySitesByLocation);
        }
        
        String apiBaseUrl = preferences.getString("BC_OPTION_API_BASE_URL", "");
        if (!Strings.isBlank(apiBaseUrl))
        {
        	options.put("BC_OPTION_API_BASE_URL", apiBaseUrl);
        }
        
    	String encryptedToken = preferences.getString("BC_OPTION_ENCRYPTED_TOKEN", "");
        if (!Strings.isBlank(encryptedToken))
        {
        	options.put("BC_OPTION_ENCRYPTED_TOKEN", encryptedToken);
        }
        
        String scanTime = preferences.getString("BC_OPTION_SCAN_TIME", "");
        if (!Strings.isBlank(scanTime))
        {
        	options.put("BC_OPTION_SCAN_TIME", scanTime);
        }
        
        String timeBetweenScansInHighFrequency = preferences.getString("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY", "");
        if (!Strings.isBlank(timeBetweenScansInHighFrequency))
        {
        	options.put("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY", timeBetweenScansInHighFrequency);
        }
        
        BCLog.Log.d(TAG, "configureValteNorSDKWithOptions");
        Set<String> keys = options.keySet();
        for (String key : keys)
        {
        	BCLog.Log.d(TAG, key + ": " + options.get(key));
        }
        
        ServiceLocator.getInstance().getConfigurator().mergeOptions(options);
    }
    
    private void saveValteNorSDKOptions()
    {
    	BCLog.Log.d(TAG, "saveValteNorSDKOptions");
    	Configurator configurator = ServiceLocator.getInstance().getConfigurator();
    	SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
        editor.putString("BC_OPTION_USE_STAGE_API", String.valueOf(configurator.isUseStageApi()));
        editor.putString("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", String.valueOf(configurator.isBeaconVisitTrackingEnabled()));
        editor.putString("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP", String.valueOf(configurator.isMonitorValteNorRegionOnStartup()));
        editor.putString("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP", String.valueOf(configurator.isMonitorAllAvailableRegionsOnStartup()));
        editor.putString("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", String.valueOf(configurator.isCrowdSourceBeaconUpdates()));
        editor.putString("BC_OPTION_USE_LOCAL_STORAGE", String.valueOf(configurator.isUseLocalStorage()));
        editor.putString("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP", String.valueOf(configurator.isCacheAllBeaconsForApp()));
        editor.putString("BC_OPTION_DISCOVER_BEACONS_NEARBY", String.valueOf(configurator.isDiscoverBeaconsNearby()));
        editor.putString("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS", String.valueOf(configurator.getCacheRefreshTimeIntervalInMillis()));
        editor.putString("BC_OPTION_USE_RSSI_SMOOTHING", String.valueOf(configurator.isUseRssiSmoothing()));
        editor.putString("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES", String.valueOf(configurator.getDeepSleepWakeupIntervalInMinutes()));
        editor.putString("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", String.valueOf(configurator.isCacheSitesNearbyByLocation()));
        editor.putString("BC_OPTION_API_BASE_URL", configurator.getApiBaseUrl());
        editor.putString("BC_OPTION_ENCRYPTED_TOKEN", String.valueOf(configurator.isEncryptedToken()));
        editor.putString("BC_OPTION_SCAN_TIME", String.valueOf(configurator.getScanTime(3000L)));
        editor.putString("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY", String.valueOf(configurator.getTimeBetweenScansHighFrequency(700L)));
		editor.commit();
    }

    private static native Object nativeMagic(Object peripheral, Object beaconRegions);
    private native void nativeStartRunning();
    private native void nativeStopRunning();
    
    private static Runnable mDidEnterBackgroundCallback = new Runnable() {

        @Override
        public void run() {

            if (getValteNorBLEScanner() == null)
            {
                return;
            }
            getValteNorBLEScanner().setBackground(true);
            getValteNorBLEScanner().refreshState();

            Set<String> valteNorSDKServiceCallbackKeys = getValteNorSDKServiceCallbacks().keySet();
            for (String key : valteNorSDKServiceCallbackKeys) {
                IValteNorSDKServiceCallback callback = getValteNorSDKServiceCallbacks().get(key);
                if (callback != null) {
                    callback.onDidEnterBackground();
                }
            }
        }
    };

    private BroadcastReceiver didCacheSite = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            BCSite site = intent.getParcelableExtra("ValteNorSDK_SITE");
            if (site != null)
            {
                ServiceLocator.getInstance().getBeaconManager().refreshSite(site.getSiteID());
            }
        }
    };

    private BroadcastReceiver didRemoveCachedSite = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String siteID = (String) (Object) intent.getParcelableExtra("ValteNorSDK_SITE_ID");
            ServiceLocator.getInstance().getBeaconManager().evictSiteBeacons(siteID);
        }
    };

    private final BroadcastReceiver mScreenStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                BCLog.Log.d(TAG, "Screen turned on");
                BCMicroLocationManager.getInstance().requestStateForSites();
            }
        }
    };

    private final BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isNetworkAvailable(getServiceContext()))
            {
                ServiceLocator.getInstance().getDeviceManager().refresh();
                BCMicroLocationManager.getInstance().requestStateForSites();
            }
        }
    };

    private static final ScanEventListener mValteNorBLEScannerCallback = new ScanEventListener() {

        @Override
        public void onScanStarted(String siteId, long timestamp) {
            ServiceLocator.getInstance().getBeaconManager().startRangingSite(siteId, timestamp);
        }

        @Override
        public void onScanStopped(String siteId, long timestamp) {
            ServiceLocator.getInstance().getBeaconManager().stopRangingSite(siteId, timestamp);
        }

        @Override
        public void onScanResult(BeaconPacket packet) {

            //try to decode the actual packet data
            Map<String, Object> deviceInfo = (Map<String, Object>)nativeMagic(packet.getData(), ServiceLocator.getInstance().getBeaconRegionManager().getMonitoredRegions().toArray());
            if (deviceInfo != null) {
                int rssi = packet.getCode();
                String uuid = packet.getUuid().toString();
                String address = packet.getLabel();
                ServiceLocator.getInstance().getBeaconManager().onBeaconDiscovered(address, deviceInfo, rssi, uuid);
            }
        }

        @Override
        public void onStarted() {
            ServiceLocator.getInstance().getBeaconManager().startScanning();
        }

        @Override
        public void onStopped() {
            ServiceLocator.getInstance().getBeaconManager().stopScanning();
        }
    };
}
