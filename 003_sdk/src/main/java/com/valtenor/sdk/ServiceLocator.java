package com.valtenor.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry that makes each listed class once on demand and hands back the same
 * instance afterwards.
 */
class ServiceLocator {

    /**
     * The holder class is loaded on first getInstance, which makes the lazy singleton creation
     * thread-safe.
     */
    private static class SingletonHolder {
        static final ServiceLocator instance = new ServiceLocator();
    }

    public static ServiceLocator getInstance() {
        return SingletonHolder.instance;
    }

    private ServiceLocator() {
    }

    private Map<Object, Object> instances = new HashMap<>();

    /**
     * Each class needs a no-argument constructor. If creating it fails, the trace is printed, null
     * is returned and nothing is stored, so the next call tries again.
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

    /**
     * Drops every cached instance; later getters make new ones.
     */
    public void clear() {
        synchronized (instances) {
            instances.clear();
        }
    }

    public BCBeaconManager getBeaconManager() {
        return getOrCreate(BCBeaconManager.class);
    }

    public BCSiteManager getSiteManager() {
        return getOrCreate(BCSiteManager.class);
    }

    public IdentityProvider getIdentityProvider() {
        return getOrCreate(IdentityProvider.class);
    }

    public LocationClient getLocationClient() {
        return getOrCreate(LocationClient.class);
    }

    public ClientResourceManager getClientResourceManager() {
        // The configuration is set again on every call, so the manager follows the Configurator's
        // current resource configuration.
        ClientResourceManager resourceManager = getOrCreate(ClientResourceManager.class);
        resourceManager.setConfiguration(getConfigurator().getResourceConfiguration());
        return resourceManager;
    }

    public UploadOperationManager getUploadOperationManager() {
        return getOrCreate(UploadOperationManager.class);
    }

    public DownloadOperationManager getDownloadOperationManager() {
        return getOrCreate(DownloadOperationManager.class);
    }

    public BCAccountManager getAccountManager() {
        return getOrCreate(BCAccountManager.class);
    }

    public Configurator getConfigurator() {
        return getOrCreate(Configurator.class);
    }

    public VisitTracker getVisitTracker() {
        return getOrCreate(VisitTracker.class);
    }

    public BCBeaconRegionManager getBeaconRegionManager() {
        return getOrCreate(BCBeaconRegionManager.class);
    }

    public BeaconDatabase getBeaconDatabase() {
        return getOrCreate(BeaconDatabase.class);
    }

    public ExitMonitor getExitMonitor() {
        return getOrCreate(ExitMonitor.class);
    }

}
