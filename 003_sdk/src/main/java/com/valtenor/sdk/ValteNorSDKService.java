/*
 * Runs the SDK as an Android service. onCreate stores the service context, registers four
 * broadcast receivers and builds the BLE scanner on API 18 and up. onStartCommand then finds an
 * app token (intent extra, configurator or encrypted preferences), configures and verifies it, and
 * starts the managers it gets from the ServiceLocator. Static flags and callback maps are shared
 * between the service instance and the static entry points, so callers can query state or report
 * foreground and background changes before the service exists; such early reports are kept as
 * pending and replayed when a start completes. Scanner results pass through a static ScanCallback
 * that decodes each packet for the beacon manager, and tearDown reverses startRunning.
 */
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

import app.beacon.BeaconManagerInternal;
import app.beacon.BeaconScanner;
import app.beacon.EddystoneParser;
import app.beacon.JellyBeanScanner;
import app.beacon.LocalStorageManager;
import app.beacon.NetworkUtils;
import app.beacon.ScanCallback;
import app.beacon.ScanRecord;
import app.beacon.SdkConfig;
import app.beacon.ZoneLifecycle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that runs the SDK components.
 * <p>Requires a valid ValteNor app token, passed in the start intent or stored from an earlier start.</p>
 */
@TargetApi(18)
public class ValteNorSDKService extends Service {
    protected static final String TAG = "ValteNorSDKService";

    static {
		// Loading the library in the static initializer binds the native methods declared near the
		// end of the class before any instance or static call can reach them; if the library is
		// missing, class loading fails.
		System.loadLibrary("valtenor_sdk");
    }

    /**
     * A caller must be in the same process to cast the binder returned by onBind back to
     * LocalBinder and get this instance.
     */
    public class LocalBinder extends Binder
    {
    	public ValteNorSDKService getService() { return ValteNorSDKService.this; }
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
	    // Every bind gets the same binder object, which is created together with the service
	    // instance.
	    return mValteNorSDKServiceBinder;
    }
    
    private final IBinder mValteNorSDKServiceBinder = new LocalBinder();

    /**
     * Android service context
     */
    private static final Object mServiceContextLock = new Object();
    /**
     * Only onCreate assigns this. It stays null until the service is first created, and
     * didEnterBackground and didEnterForeground treat null as "service not created yet". getToken
     * and tearDown read through it.
     */
    private static Context mServiceContext;
    public static Context getServiceContext() {
        synchronized (mServiceContextLock) {
            return mServiceContext;
        }
    }

    private static final Object mValteNorSDKServiceIDLock = new Object();
    private static UUID mValteNorSDKServiceID;
    /**
     * The UUID is created lazily on the first call, under the lock, so concurrent first callers
     * get the same value. It then lasts for the process, tags log lines, and serves as the
     * instance id for external scan records when no scanner exists.
     */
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
    /**
     * WeakHashMap holds its keys weakly, so an entry can disappear once nothing else references
     * its key string. Every loop over this map therefore copies the key set first and null-checks
     * each lookup, and that also lets a callback unregister while the loop runs.
     */
    private static WeakHashMap<String, IValteNorSDKServiceCallback> getValteNorSDKServiceCallbacks() {
        synchronized (mValteNorSDKServiceCallbacks) {
            return mValteNorSDKServiceCallbacks;
        }
    }
    
    /**
     * BLE Scanner
     */
    private static final Object mValteNorBLEScannerLock = new Object();
    /**
     * Only onCreate sets this, and only when SDK_INT is at least 18. On older devices it stays
     * null, which is why every use checks for null.
     */
    private static BeaconScanner mValteNorBLEScanner;
    public static BeaconScanner getValteNorBLEScanner() {
        synchronized (mValteNorBLEScannerLock) {
            return mValteNorBLEScanner;
        }
    }
    
    /**
     * This becomes true only at the end of a successful onStartCommand and false again in tearDown
     * or on a blank token. It decides whether a new start is skipped and whether tearDown does any
     * work.
     */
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
     * Starting: from onCreate until onStartCommand has started (or refused) the SDK. Stopped: set by
     * ValteNorSDK.stopPurring, so alarm wake-ups and sticky restarts no longer start the SDK; an
     * explicit start clears it. Token invalid: set when the API answers the app token with 401; a start
     * that brings a token to verify clears it.
     */
    private static volatile boolean mIsStarting = false;
    private static volatile boolean mIsStopped = false;
    private static volatile boolean mIsTokenInvalid = false;

    public static boolean isStarting() { return mIsStarting; }

    public static boolean hasStarted() { return isRunning(); }

    public static void setStopped(boolean stopped) { mIsStopped = stopped; }

    public static boolean isTokenInvalid() { return mIsTokenInvalid; }

    public static void setAppTokenInvalid(boolean invalid) { mIsTokenInvalid = invalid; }
    
    /**
     * Used to post delayed callbacks to the main thread's message queue
     */
    private static Handler mBroadcastHandler = new Handler(Looper.getMainLooper());

    /**
     * Android service onCreate callback
     */
    @Override
    public void onCreate() {
        // The context must be stored before the receivers are registered and the scanner is built,
        // because the receivers and the static methods read it through getServiceContext.
        super.onCreate();
        BCLog.Log.d(TAG, "ValteNorSDKService onCreate: " + getValteNorSDKServiceID());
        synchronized (mServiceContextLock) {
            mServiceContext = this;
        }
        // onStartCommand lowers this when it stops the service, when it refuses a blank token, or
        // when it finishes the start; tearDown lowers it as well.
        mIsStarting = true;
    	// These four registrations must stay matched with the four unregisterReceiver calls in
    	// onDestroy. Unregistering a receiver that was never registered throws
    	// IllegalArgumentException.
    	registerReceiver(mScreenStatusReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(mNetworkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(didCacheSite, new IntentFilter("com.valtenor.sdk.ACTION_DID_CACHE_SITE"));
        registerReceiver(didRemoveCachedSite, new IntentFilter("com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE"));
        synchronized (mValteNorBLEScannerLock) {
            // JELLY_BEAN_MR2 is API 18, the same level as the class's @TargetApi. Below it, no
            // scanner is created.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mValteNorBLEScanner = new JellyBeanScanner(mValteNorBLEScannerCallback);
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
        Log.d("ValteNor", "ValteNor_SDK_Version:" + BuildConfig.BC_SDK_VERSION);
        // An alarm wake-up whose extra is true refreshes the scanner's application state first,
        // even when the service is about to stop itself below.
        if (intent != null && intent.hasExtra(BeaconScanner.ALARM_WAKEUP_EXTRA))
        {
            if (intent.getBooleanExtra(BeaconScanner.ALARM_WAKEUP_EXTRA, false) && mValteNorBLEScanner != null)
            {
                mValteNorBLEScanner.refreshApplicationState(true);
            }
        }
        // A null intent arrives when the system restarts a sticky service. Null intents and alarm
        // wake-ups respect the stopped flag, while any other intent counts as an explicit start
        // and clears it. Example: after a stop sets mIsStopped, an alarm intent arrives while not
        // running, so the service stops itself and returns START_NOT_STICKY so the system does not
        // restart it.
        if (intent == null || intent.hasExtra(BeaconScanner.ALARM_WAKEUP_EXTRA))
        {
            if (mIsStopped && !isRunning())
            {
                mIsStarting = false;
                this.stopSelf();
                return START_NOT_STICKY;
            }
        }
        else
        {
            setStopped(false);
        }
        // A repeated start returns sticky without reading the token again, reconfiguring, or
        // rescheduling anything.
        if (isRunning())
    	{
        	BCLog.Log.d(TAG, "ValteNorSDKService already running");
        	return START_STICKY;
    	}

        // Token lookup order: a non-blank intent extra wins, and it is decrypted with
        // SecurityUtils when the encrypted-token option is set. Otherwise the configurator's token
        // is used, and failing that the value stored by an earlier start. Saved options are
        // reloaded only on the non-intent path.
        SdkConfig configurator = ServiceLocator.getInstance().getConfigurator();
        String token = "";
		if (intent != null && !Strings.isBlank(intent.getStringExtra("ValteNorSDK_APP_TOKEN")))
		{
	        BCLog.Log.d(TAG, "Retrieving app token from intent");
			token = intent.getStringExtra("ValteNorSDK_APP_TOKEN");
            if (configurator.isEncryptedToken())
            {
                token = SecurityUtils.decrypt(token);
            }
		}
		else
		{
			if (!Strings.isBlank(configurator.getAppToken()))
			{
				BCLog.Log.d(TAG, "Retrieving app token from configurator");
				token = configurator.getAppToken();
			}
			else
			{
	            BCLog.Log.d(TAG, "Retrieving app token from storage");
				// The token lives in preferences named after the package, encrypted with
				// AesCrypto. A missing key gives the empty string, which is what decrypt receives.
				SharedPreferences preferences = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
				token = AesCrypto.decrypt(preferences.getString("ValteNorSDK_APP_TOKEN", ""));
			}

			// Restoring the options saved by saveValteNorSDKOptions on an earlier start lets a
			// sticky or alarm restart run with those options before startPurringWithAppToken
			// configures the SDK.
			if (!configurator.getConfigured())
			{
	            BCLog.Log.d(TAG, "Configure SDK with options");
				// Service hasn't started yet.
				configureValteNorSDKWithOptions();
			}
		}
		
		// With no token, the service stops and clears both the running and starting flags.
		// START_NOT_STICKY keeps the system from restarting it without a token.
		if (Strings.isBlank(token))
		{
			this.stopSelf();
            setIsRunning(false);
            mIsStarting = false;
			BCLog.Log.e(TAG, "Valtenor App Token is null.");
			return START_NOT_STICKY;
		}
		else
		{
			// The order matters. startPurringWithAppToken must configure the SDK and set the token
			// first, because startRunning starts the components only when the configurator reports
			// both a token and a configured state.
			startPurringWithAppToken(token);
			retrieveLocalNotifications();
			startRunning();
			
			// Saving after the start records the options now in effect, so
			// configureValteNorSDKWithOptions can restore them on a later token-less restart.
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
			// Receivers of this broadcast get the SDK status as it is at this point, before the
			// running flag is raised.
			bundle.putSerializable("ValteNorSDK_STATUS", ValteNorSDK.getStatus());
			didStartValteNorSDKServiceIntent.putExtras(bundle);
			this.sendBroadcast(didStartValteNorSDKServiceIntent);
			
			if (getValteNorBLEScanner() != null)
			{
				BCLog.Log.d(TAG, "ValteNorSDKService running in " + (getValteNorBLEScanner().isInBackground() ? "background" : "foreground"));
			}
			// Running must be true before the pending transitions are replayed, because
			// didEnterForeground and didEnterBackground return early when the service is not
			// running.
			setIsRunning(true);
			mIsStarting = false;
			
			// The pending flags were set by a foreground or background report that arrived before
			// onCreate. Each setter clears the other flag, so only the latest report is replayed,
			// and only once.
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
        // tearDown runs after the receivers are gone, so no screen or network broadcast reaches
        // managers that are being stopped.
        tearDown();
    }

    /**
     * Stops what the start started and tells the callbacks; runs once per start (stopPurring calls
     * it before stopService, onDestroy after).
     */
    public static void tearDown()
    {
        // The starting flag is cleared even when nothing is running. The running guard makes a
        // second call a no-op: stopPurring's tearDown sets running to false, so the tearDown from
        // the following onDestroy returns right here.
        mIsStarting = false;
        if (!isRunning()) {
        	return;
        }
        ((ValteNorSDKService) getServiceContext()).stopRunning();
        Set<String> valteNorSDKServiceCallbackKeys = new HashSet<String>(getValteNorSDKServiceCallbacks().keySet());
        for (String key : valteNorSDKServiceCallbackKeys)
        {
        	IValteNorSDKServiceCallback callback = getValteNorSDKServiceCallbacks().get(key);
            if (callback != null)
            {
                callback.onDidStopService();
            }
        }
        // The locator is cleared only after stopRunning and the stop callbacks, because both still
        // use the managers it holds.
        ServiceLocator.getInstance().clear();
        setIsRunning(false);
        // A zero-delay post runs the background runnable on the main thread after tearDown
        // returns. It marks the scanner as background and sends onDidEnterBackground and stop() to
        // the listeners.
        mBroadcastHandler.postDelayed(mDidEnterBackgroundCallback, 0);
    }

    /**
     * Registering under a key that already exists replaces the earlier callback.
     */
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
    
    /**
     * This lock guards the two pending flags, which are read and cleared together in
     * onStartCommand.
     */
    private static Object mPendingEnteringOperationLock = new Object();
    private static boolean mPendingEnteringForeground = false;
    private static boolean mPendingEnteringBackground = false;

    /**
     * Before the service exists, this only records a pending state. Otherwise it schedules the
     * background switch 10000 ms later on the main thread. Example: backgrounded at t=0 and
     * foregrounded at t=4 s, so didEnterForeground removes the post and the scanner never switches
     * to background.
     */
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
        // The pending background switch is removed before the running check, so a foreground
        // report cancels it even when the service is not running.
        mBroadcastHandler.removeCallbacks(mDidEnterBackgroundCallback);
        if (!isRunning()) {
        	return;
        }
    	BCLog.Log.d(TAG, "didEnterForeground");
        if (getValteNorBLEScanner() == null)
        {
            return;
        }
        // Beacon regions are refreshed and the background flag cleared only when the scanner was
        // in background. The application state is refreshed in every case.
        if (getValteNorBLEScanner().isInBackground())
        {
            ServiceLocator.getInstance().getBeaconRegionManager().refreshBeaconRegions();
            getValteNorBLEScanner().setInBackground(false);
        }
        getValteNorBLEScanner().refreshApplicationStateNow();
        Set<String> valteNorSDKServiceCallbackKeys = new HashSet<String>(getValteNorSDKServiceCallbacks().keySet());
        for (String key : valteNorSDKServiceCallbackKeys)
        {
        	IValteNorSDKServiceCallback callback = getValteNorSDKServiceCallbacks().get(key);
            if (callback != null)
            {
                callback.onDidEnterForeground();
            }
        }
        for (ZoneLifecycle lifecycleCallback : mLifecycleCallbacks.values())
        {
            lifecycleCallback.start();
        }
    }

    /**
     * Lifecycle callbacks: start() when the app enters the foreground, stop() when it enters the
     * background.
     */
    private static final Map<String, ZoneLifecycle> mLifecycleCallbacks = new ConcurrentHashMap<String, ZoneLifecycle>();

    /**
     * An existing key is replaced. ConcurrentHashMap throws NullPointerException for a null key or
     * callback.
     */
    public static void addLifecycleCallback(String key, ZoneLifecycle callback)
    {
        mLifecycleCallbacks.put(key, callback);
    }

    /**
     * Hands a scan result found outside the SDK's scanner to the same path as the scanner's results.
     */
    public static void handleScanResult(android.bluetooth.BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord)
    {
        // The record is sent through the same onVisitUpdate as scanner results, so decoding stays
        // identical. It carries the scanner's instance id when a scanner exists, the service UUID
        // otherwise, and the current time.
        mValteNorBLEScannerCallback.onVisitUpdate(new ScanRecord(device, getValteNorBLEScanner() != null
                ? getValteNorBLEScanner().getInstanceId() : getValteNorSDKServiceID(), new Date(), deviceName, rssi, scanRecord));
    }

    /**
     * This only adjusts the scanner's site count and does nothing without a scanner; didExitSite
     * below is the matching decrement.
     */
    public static void didEnterSite() {
        if (getValteNorBLEScanner() != null)
        {
            getValteNorBLEScanner().incrementSitesInsideCount();
        }

    }
    public static void didExitSite() {
        if (getValteNorBLEScanner() != null)
        {
            getValteNorBLEScanner().decrementSitesInsideCount();
        }

    }

    public static void refreshApplicationState() {
        if (getValteNorBLEScanner() != null)
        {
            getValteNorBLEScanner().refreshApplicationStateNow();
        }
    }

    /**
     * This returns the stored value exactly as saved, meaning the AesCrypto-encrypted form written
     * by startPurringWithAppToken, or null if none was saved. It requires that onCreate has
     * already run.
     */
    public static String getToken()
    {
    	return getServiceContext().getSharedPreferences(getServiceContext().getPackageName(), Context.MODE_PRIVATE).getString("ValteNorSDK_APP_TOKEN", null);
    }
    
    /**
     * On the first configuration, this sets the token, configures the SDK, attempts a restore,
     * clears the invalid flag and then asks the API to verify, with mVerifyAppCallback receiving
     * the result. When already configured, only the token is replaced. Either way the token is
     * then stored encrypted.
     */
    private void startPurringWithAppToken(String token)
    {
    	SdkConfig configurator = ServiceLocator.getInstance().getConfigurator();

        BCLog.Log.d(TAG, "startPurringWithAppToken");
        BCLog.Log.d(TAG, "isConfigured " + String.valueOf(configurator.getConfigured()));

        if (!configurator.getConfigured())
		{
			if (!Strings.isBlank(token))
			{
				configurator.setAppToken(token);
				configurator.configureSdk();
				ServiceLocator.getInstance().getAccountManager().attemptAppRestoreAndVerifyWithToken(token);
				setAppTokenInvalid(false);
				configurator.verifyApp(token, mVerifyAppCallback);
			}
			else
            {
                configurator.configureSdk();
            }
		}
		else
		{
			configurator.setAppToken(token);
		}
        
        // commit writes synchronously, so the stored token is on disk before startRunning and
        // saveValteNorSDKOptions run.
        String encryptedToken = AesCrypto.encrypt(token);
        this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("ValteNorSDK_APP_TOKEN", encryptedToken)
				.commit();
    }

    /**
     * Once the API has verified the app token, the scanner starts (it refuses to start before) and
     * the beacon regions are fetched (their fetch also waits for the verification).
     */
    private static final BCAccountManagerCallback mVerifyAppCallback = new BCAccountManagerCallback() {
        @Override
        public void onDidVerifyApp(BCApp app) {
            if (getValteNorBLEScanner() != null)
            {
                getValteNorBLEScanner().onScannerStarted();
            }
            ServiceLocator.getInstance().getBeaconRegionManager().refreshBeaconRegions();
        }

        // Log-off, login and error results are ignored by this callback.
        @Override
        public void onDidLogOff() {}

        @Override
        public void onDidLogInPerson(BCPerson person) {}

        @Override
        public void onDidFailWithError(BCError error) {}
    };

    /**
     * This is created anew by each startRunning and closed by stopRunning, so one store exists per
     * start.
     */
    private LocalStorageManager mLocalStorageManager;

    /**
     * The storage is wired into the managers on every call. Ranging, discovery, uploads,
     * downloads, location and the native side start only when a token is set and the configurator
     * reports configured.
     */
    private void startRunning()
    {
    	SdkConfig configurator = ServiceLocator.getInstance().getConfigurator();
    	// the one store: held here, every user holds it weakly
    	mLocalStorageManager = new LocalStorageManager(this);
    	ServiceLocator.getInstance().getBeaconManager().setCacheStore(mLocalStorageManager);
    	ServiceLocator.getInstance().getSiteManager().setStorage(mLocalStorageManager);
    	ServiceLocator.getInstance().getVisitTracker().setStore(mLocalStorageManager);
    	ServiceLocator.getInstance().getExitMonitor().setListener(mLocalStorageManager);
    	ServiceLocator.getInstance().getUploadOperationManager().setCallback(mLocalStorageManager);
    	BCEventManager.getInstance().with(mLocalStorageManager);
    	if (!Strings.isBlank(configurator.getAppToken()) && configurator.getConfigured())
    	{
    		ServiceLocator.getInstance().getLocationClient().startUpdates(getServiceContext());
    		BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconManager();
    		beaconManager.startRanging();
    		beaconManager.startCommandSession();
            if (getValteNorBLEScanner() != null)
            {
                // mVerifyAppCallback makes this call again once the token has been verified.
                getValteNorBLEScanner().onScannerStarted();
            }
    		beaconManager.startDiscovery();
    		// stopRunning undoes these two startup options under the same two checks. Both calls
    		// must read the same configurator values for start and stop to stay paired.
    		if (configurator.isMonitorValteNorRegionOnStartup()) {
    			beaconManager.startMonitoringDefaultRegion();
            }
            if (configurator.isMonitorAllAvailableRegionsOnStartup()) {
                beaconManager.activate();
            }
    		ServiceLocator.getInstance().getDownloadOperationManager().startProcessingOperationQueues();
            ServiceLocator.getInstance().getUploadOperationManager().start();
    		ServiceLocator.getInstance().getBeaconRegionManager().refreshBeaconRegions();
            // The native side starts after all Java components are up, and nativeStopRunning is
            // the last step of stopRunning.
            nativeStartRunning();
    	}
    }
    
    /**
     * Unlike startRunning, this has no token or configured guard. It stops every component and
     * closes the store that startRunning created.
     */
    private void stopRunning()
    {
        BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getBeaconManager();
        beaconManager.stopRanging();
        beaconManager.stopCommandSession();
        if (getValteNorBLEScanner() != null)
        {
            getValteNorBLEScanner().onScreenStateChanged();
        }
        SdkConfig configurator = ServiceLocator.getInstance().getConfigurator();
    	beaconManager.stopDiscovery();
    	if (configurator.isMonitorValteNorRegionOnStartup()) {
    		beaconManager.stopMonitoringDefaultRegion();
        }
        if (configurator.isMonitorAllAvailableRegionsOnStartup()) {
            beaconManager.deactivate();
        }
    	ServiceLocator.getInstance().getDownloadOperationManager().stopProcessingOperationQueues();
        ServiceLocator.getInstance().getUploadOperationManager().stop();
    	ServiceLocator.getInstance().getLocationClient().stopUpdates();
    	BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(null);
    	// Every scheduled local notification is cancelled here. retrieveLocalNotifications
    	// rebuilds and reschedules them from preferences on the next start.
    	BCLocalNotificationManager.getInstance().cancelAllLocalNotifications(); 
        mLocalStorageManager.close();
        nativeStopRunning();
    }

    /**
     * The notifications are rebuilt from preferences. The id set is read from one key, and each
     * field is read from a key built from the id: for id "7", the site ID comes from
     * "BCLocalNotification_7_FireInSiteID". Blank or missing fields stay unset. The rebuilt
     * notifications are merged into the currently scheduled list.
     */
    private void retrieveLocalNotifications()
    {
    	BCLog.Log.d(TAG, "retrieveLocalNotifications");
    	List<BCLocalNotification> localNotifications = BCLocalNotificationManager.getInstance().getScheduledLocalNotifications();
		SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    	Set<String> localNotificationsSet = preferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>());
		for (String localNotificationId : localNotificationsSet)
		{
			// Integer.parseInt throws NumberFormatException for an id that is not a decimal
			// integer, and that would abort this start.
			BCLocalNotification localNotification = new BCLocalNotification(Integer.parseInt(localNotificationId));
			
			String fireInSiteID = preferences.getString(String.format("BCLocalNotification_%s_FireInSiteID", localNotificationId), "");
	        String fireInSiteName = preferences.getString(String.format("BCLocalNotification_%s_FireInSiteName", localNotificationId), "");
	        if (!Strings.isBlank(fireInSiteID) || !Strings.isBlank(fireInSiteName))
	        {
	            BCSite fireInSite = localNotification.getFireInSite();
	            // A fire-in site already present on the notification is updated in place;
	            // otherwise a new BCSiteInternal is created.
	            if (fireInSite == null)
	            {
	            	fireInSite = new BCSiteInternal();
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
	        
	        // fireAfter is stored as epoch milliseconds. Zero, which is also the default for a
	        // missing key, means no fire-after date.
	        long fireAfter = preferences.getLong(String.format("BCLocalNotification_%s_FireAfter", localNotificationId), 0);
	        if (fireAfter > 0)
	        {
	        	localNotification.setFireAfter(new Date(fireAfter));
	        }
	        
	        Set<String> categoryNames = preferences.getStringSet(String.format("BCLocalNotification_%s_FireInCategories", localNotificationId),  new HashSet<String>());;
	        List<BCCategory> categories = new ArrayList<BCCategory>();
	        // Each stored name becomes a BCCategory with only its name set. An empty set leaves
	        // the categories untouched.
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
	            // valueOf throws IllegalArgumentException when the stored text does not match a
	            // BCProximity constant name.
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
	        	// The icon is stored as a decimal resource id string and parsed back to an int.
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
					// An unknown class name is logged and skipped, so the notification is still
					// kept, just without a content intent.
					localNotification.setContentIntent(new Intent(getServiceContext(), Class.forName(contentIntentClassName)));
				} 
	        	catch (ClassNotFoundException e) {
					BCLog.Log.e(TAG, e.toString());
				}
	        }
	        
	        // contains relies on BCLocalNotification's equals, so a stored notification equal to
	        // one already scheduled is not added twice.
	        if (!localNotifications.contains(localNotification))
	        {
	        	localNotifications.add(localNotification);
	        }
	        
	        BCLog.Log.d(TAG, "retrieved localNotification " + localNotificationId);
		}
		
		// Cancelling everything before rescheduling the merged list means each notification ends
		// up scheduled once.
		BCLocalNotificationManager.getInstance().cancelAllLocalNotifications(); 
		
		for (BCLocalNotification localNotification : localNotifications)
		{
			BCLocalNotificationManager.getInstance().scheduleLocalNotification(localNotification, false);
		}
    }

    /**
     * This reads the same sixteen keys that saveValteNorSDKOptions writes, so any new option needs
     * both methods changed. Only non-blank values go into the map, so an option that was never
     * saved is simply absent from what mergeOptions receives.
     */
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
        
        // All restored values reach the configurator in one merge, after the loop above has logged
        // each key and value.
        ServiceLocator.getInstance().getConfigurator().mergeOptions(options);
    }
    
    /**
     * Every option is stored as a string: booleans become "true" or "false" through
     * String.valueOf, and numbers become decimal text that configureValteNorSDKWithOptions hands
     * back unchanged. The API base URL is written as returned.
     */
    private void saveValteNorSDKOptions()
    {
    	BCLog.Log.d(TAG, "saveValteNorSDKOptions");
    	SdkConfig configurator = ServiceLocator.getInstance().getConfigurator();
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
        editor.putString("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS", String.valueOf(configurator.getCacheRefreshTimeIntervalMillis()));
        editor.putString("BC_OPTION_USE_RSSI_SMOOTHING", String.valueOf(configurator.isUseRssiSmoothing()));
        editor.putString("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES", String.valueOf(configurator.getDeepSleepWakeupIntervalMinutes()));
        editor.putString("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", String.valueOf(configurator.isCacheSitesNearbyByLocation()));
        editor.putString("BC_OPTION_API_BASE_URL", configurator.getApiBaseUrlOption());
        editor.putString("BC_OPTION_ENCRYPTED_TOKEN", String.valueOf(configurator.isEncryptedToken()));
        editor.putString("BC_OPTION_SCAN_TIME", String.valueOf(configurator.getScanTime(3000L)));
        editor.putString("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY", String.valueOf(configurator.getTimeBetweenScansHighFrequency(700L)));
		editor.commit();
    }

    /**
     * onVisitUpdate calls this with a packet's bytes and the cached proximity UUIDs, and casts the
     * result to a string map. A null result means the packet is dropped.
     */
    private static native Object nativeMagic(Object peripheral, Object beaconRegions);
    private native void nativeStartRunning();
    private native void nativeStopRunning();
    
    /**
     * Runs on the main thread through mBroadcastHandler. didEnterBackground posts it 10000 ms
     * later, tearDown posts it at once, and didEnterForeground removes it. The runnable itself
     * does not check the running flag.
     */
    private static Runnable mDidEnterBackgroundCallback = new Runnable() {

        @Override
        public void run() {

            if (getValteNorBLEScanner() == null)
            {
                return;
            }
            getValteNorBLEScanner().setInBackground(true);
            getValteNorBLEScanner().refreshApplicationStateNow();

            Set<String> valteNorSDKServiceCallbackKeys = new HashSet<String>(getValteNorSDKServiceCallbacks().keySet());
            for (String key : valteNorSDKServiceCallbackKeys) {
                IValteNorSDKServiceCallback callback = getValteNorSDKServiceCallbacks().get(key);
                if (callback != null) {
                    callback.onDidEnterBackground();
                }
            }
            for (ZoneLifecycle lifecycleCallback : mLifecycleCallbacks.values()) {
                lifecycleCallback.stop();
            }
        }
    };

    /**
     * When the broadcast carries a site, its ID is passed to the beacon manager, which decides
     * whether a refresh is needed. A broadcast without the parcel is ignored.
     */
    private BroadcastReceiver didCacheSite = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            BCSite site = intent.getParcelableExtra("ValteNorSDK_SITE");
            if (site != null)
            {
                ServiceLocator.getInstance().getBeaconManager().refreshSiteIfNeeded(site.getSiteID());
            }
        }
    };

    private BroadcastReceiver didRemoveCachedSite = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The site ID goes to evictSite as received, even when the extra is missing and the
            // value is null.
            String siteID = intent.getStringExtra("ValteNorSDK_SITE_ID");
            ServiceLocator.getInstance().getBeaconManager().evictSite(siteID);
        }
    };

    private final BroadcastReceiver mScreenStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate admits only ACTION_SCREEN_ON, so this check passes
            // for each delivered broadcast.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                BCLog.Log.d(TAG, "Screen turned on");
                BCMicroLocationManager.getInstance().requestStateForAllCachedSites();
            }
        }
    };

    private final BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts arrive for losses as well as gains. Only when a network is
            // available are uploads scheduled and site states requested again.
            if (NetworkUtils.isNetworkAvailable(getServiceContext()))
            {
                ServiceLocator.getInstance().getUploadOperationManager().scheduleUploads();
                BCMicroLocationManager.getInstance().requestStateForAllCachedSites();
            }
        }
    };

    /**
     * This callback is static so that handleScanResult, a static method, can feed it without a
     * service instance; the scanner built in onCreate gets the same object.
     */
    private static final ScanCallback mValteNorBLEScannerCallback = new ScanCallback() {

        @Override
        public void onScanStart(String siteId, long timestamp) {
            // Site scan start and stop are passed through with the scanner's own timestamps.
            ServiceLocator.getInstance().getBeaconManager().startSiteScan(siteId, timestamp);
        }

        @Override
        public void onScanStop(String siteId, long timestamp) {
            ServiceLocator.getInstance().getBeaconManager().stopSiteScan(siteId, timestamp);
        }

        @Override
        public void onVisitUpdate(ScanRecord packet) {

            //try to decode the actual packet data: Eddystone frames in Java, the others natively
            Map<String, String> deviceInfo = packet.getServiceData().containsKey(EddystoneParser.serviceUuid)
                    ? EddystoneParser.parseServiceData(packet.getServiceData())
                    : (Map<String, String>) nativeMagic(packet.getBytes(), ServiceLocator.getInstance().getBeaconRegionManager().getCachedProximityUUIDs());
            // A null map means neither decoder recognised the packet, so it is dropped before
            // reaching the beacon manager.
            if (deviceInfo != null) {
                int rssi = packet.getRssi();
                String uuid = packet.getUuid().toString();
                ServiceLocator.getInstance().getBeaconManager().onBluetoothDeviceDiscovered(packet.device, deviceInfo, rssi, uuid);
            }
        }

        @Override
        public void onStarted() {
            // The scanner's start and stop drive the command session, which startRunning and
            // stopRunning also start and stop directly.
            ServiceLocator.getInstance().getBeaconManager().startCommandSession();
        }

        @Override
        public void onStopped() {
            ServiceLocator.getInstance().getBeaconManager().stopCommandSession();
        }
    };
}
