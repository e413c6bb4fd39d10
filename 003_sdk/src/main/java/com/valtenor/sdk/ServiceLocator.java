/*
 * A process-wide registry that maps each class to one lazily created instance, built by reflection
 * through a no-argument constructor. The typed getters are shortcuts over getOrCreate. The
 * registry's map comes from the app.beacon locator, so both locators see and clear the same
 * instances.
 */
package com.valtenor.sdk;

import app.beacon.ApiSession;
import app.beacon.BeaconManagerInternal;
import app.beacon.ExitMonitor;
import app.beacon.LocationClient;
import app.beacon.LocationConfig;
import app.beacon.SdkConfig;
import app.beacon.SiteManager;
import app.beacon.UploadOperationManager;
import app.beacon.VisitTracker;

import java.util.Map;

public class ServiceLocator {

    /**
     * The holder class is initialized on the first getInstance call, and the JVM creates the
     * instance only once.
     */
    private static class SingletonHolder {
        static final ServiceLocator instance = new ServiceLocator();
    }

    public static ServiceLocator getInstance() {
        return SingletonHolder.instance;
    }

    private ServiceLocator() {
    }

    // The same map as app.beacon.ServiceLocator's, so both locators hand out one instance per class.
    private Map<Object, Object> instances = app.beacon.ServiceLocator.getInstance().instances;

    /**
     * The lookup and the creation happen while the map is locked, so the constructor runs under
     * that lock. If newInstance throws one of the two caught exceptions, nothing is stored and
     * null is returned, and the next call tries again. The result is an unchecked cast to T.
     */
    public <T> T getOrCreate(Class<T> clazz) {
        synchronized (instances) {
            Object instance = instances.get(clazz);
            if (instance == null) {
                try {
                    instance = clazz.newInstance();
                    instances.put(clazz, instance);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return (T) instance;
        }
    }

    public void clear() {
        // Removes every instance, including those created through the other locator, so the next
        // getter builds new ones.
        synchronized (instances) {
            instances.clear();
        }
    }

    public BeaconManagerInternal getBeaconManager() {
        return getOrCreate(BeaconManagerInternal.class);
    }

    public SiteManager getSiteManager() {
        return getOrCreate(SiteManager.class);
    }

    public IdentityProvider getIdentityProvider() {
        return getOrCreate(IdentityProvider.class);
    }

    public LocationClient getLocationClient() {
        return getOrCreate(LocationClient.class);
    }

    public ApiSession getClientResourceManager() {
        // The base URL is set again on every call, so the session follows the config's current
        // base URL.
        ApiSession resourceManager = getOrCreate(ApiSession.class);
        resourceManager.setBaseUrl(getConfigurator().getEffectiveApiBaseUrl());
        return resourceManager;
    }

    public UploadOperationManager getUploadOperationManager() {
        return getOrCreate(UploadOperationManager.class);
    }

    public LocationConfig getDownloadOperationManager() {
        // Returns the shared LocationConfig instance.
        return getOrCreate(LocationConfig.class);
    }

    public BCAccountManager getAccountManager() {
        return getOrCreate(BCAccountManager.class);
    }

    public SdkConfig getConfigurator() {
        return getOrCreate(SdkConfig.class);
    }

    public VisitTracker getVisitTracker() {
        return getOrCreate(VisitTracker.class);
    }

    public BCBeaconRegionManager getBeaconRegionManager() {
        return getOrCreate(BCBeaconRegionManager.class);
    }

    public ExitMonitor getExitMonitor() {
        return getOrCreate(ExitMonitor.class);
    }

}
