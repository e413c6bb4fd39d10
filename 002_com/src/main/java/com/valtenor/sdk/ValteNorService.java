/*
 * Android Service that runs the SDK's background work while it is started, and lets in-process
 * clients bind through LocalBinder to reach the running instance. onCreate starts the download and
 * upload queues and location updates, turns on region monitoring according to configurator
 * options, and caches beacon regions; onDestroy stops those same pieces. A static weak map from
 * context to handler tracks registered app components, and each add or remove recomputes the SDK
 * background flag from whether the map is empty.
 */
package com.valtenor.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.WeakHashMap;

public class ValteNorService extends Service {

    public class LocalBinder extends Binder {

        /**
         * Captures the enclosing service at construction, so the binder always returns this same
         * service instance.
         */
        private ValteNorService service = null;

        public LocalBinder() {
            this.service = ValteNorService.this;
        }

        public ValteNorService getService() {
            return service;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static final String TAG = "ValteNorService";

    /**
     * Keys are weak, so an entry disappears once its context is garbage-collected; that shrinkage
     * does not update the background flag, which is recomputed only on add or remove.
     */
    private volatile static WeakHashMap<Context, Handler> applicationHandlers;

    public static synchronized WeakHashMap<Context, Handler> getApplicationHandlers() {
        return applicationHandlers;
    }

    public static synchronized void addApplicationHandler(Context context, Handler handler) {
        if (applicationHandlers == null) {
            applicationHandlers = new WeakHashMap<>();
        }
        applicationHandlers.put(context, handler);
        // After a put the map holds at least one entry, so this always sets the SDK to foreground.
        ValteNorSDK.setIsInBackground(applicationHandlers.size() <= 0);
    }

    public static synchronized void removeApplicationHandler(Context context) {
        // Must follow at least one add, because the map is created there; removing the last
        // handler sets the SDK to background.
        applicationHandlers.remove(context);
        ValteNorSDK.setIsInBackground(applicationHandlers.size() <= 0);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "ValteNorService created");
        BCDownloadOperationManager downloadOperationManager = BCInstanceProvider.getInstance().getSharedDownloadOperationManager();
        downloadOperationManager.startProcessingOperationQueue();
        BCUploadOperationManager uploadOperationManager = BCInstanceProvider.getInstance().getSharedUploadOperationManager();
        uploadOperationManager.startProcessingOperationQueue();
        BCLocationManagerClient locationManagerClient = BCInstanceProvider.getInstance().getSharedLocationManagerClient();
        locationManagerClient.startUpdatingLocation();
        BCConfigurator configurator = BCInstanceProvider.getInstance().getSharedConfigurator();
        // The two monitoring options are checked independently, so either, both or neither kind of
        // monitoring may start.
        boolean monitorValteNorBeaconRegionOnStartup = configurator.monitorValteNorRegionOnStartup();
        if (monitorValteNorBeaconRegionOnStartup) {
            locationManagerClient.startMonitoringValteNorBeaconRegion();
        }
        boolean monitorAllAvailableRegionsOnStartup = configurator.monitorAllAvailableRegionsOnStartup();
        if (monitorAllAvailableRegionsOnStartup) {
            locationManagerClient.startMonitoringAllAvailableBeaconRegions();
        }
        BCBeaconRegionManager regionManager = BCInstanceProvider.getInstance().getSharedBeaconRegionManager();
        regionManager.cacheBeaconRegions();

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ValteNorService destroyed");
        BCDownloadOperationManager downloadOperationManager = BCInstanceProvider.getInstance().getSharedDownloadOperationManager();
        downloadOperationManager.stopProcessingOperationQueue();
        // Pending downloads are also cancelled; the upload queue is only stopped.
        downloadOperationManager.cancelAllOperations();
        BCUploadOperationManager uploadOperationManager = BCInstanceProvider.getInstance().getSharedUploadOperationManager();
        uploadOperationManager.stopProcessingOperationQueue();
        BCLocationManagerClient locationManagerClient = BCInstanceProvider.getInstance().getSharedLocationManagerClient();
        locationManagerClient.stopUpdatingLocation();
        locationManagerClient.stopMonitoringValteNorBeaconRegion();
        locationManagerClient.stopMonitoringAllAvailableBeaconRegions();
        // Clearing the handlers does not touch the background flag, so it keeps its last value.
        if (applicationHandlers != null) {
            applicationHandlers.clear();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY tells Android not to recreate the service after its process is killed,
        // until it is explicitly started again.
        return START_NOT_STICKY;
    }
}
