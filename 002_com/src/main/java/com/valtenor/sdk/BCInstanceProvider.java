/*
 * Keeps one lazily created instance per class for the SDK's managers and helpers. getInstance
 * returns the provider held by Holder, and each typed getter calls singletonForClass.
 * getSharedObjectManager also rewrites the object manager's base URL from the configurator on
 * every call.
 */
package com.valtenor.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides instances that should not be re-instantiated.
 */
class BCInstanceProvider {
    private Map<Object, Object> singletons;

    static BCInstanceProvider getInstance() {
        return Holder.instance;
    }

    private BCInstanceProvider() {
        this.singletons = new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    public <T> T singletonForClass(Class<T> clazz) {
        // Looks up by Class key; a miss creates the instance through its no-argument constructor
        // and caches it, so later calls return the same object.
        Object singleton = singletons.get(clazz);
        if (singleton == null) {
            try {
                singleton = clazz.newInstance();
                singletons.put(clazz, singleton);
            } catch (InstantiationException e) {
                // On either reflection failure nothing is cached and null is returned, so the next
                // call tries again.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return (T) singleton;
    }

    public BCBeaconManager getSharedBeaconManager() {
        return singletonForClass(BCBeaconManager.class);
    }

    public BCSiteManager getSharedSiteManager() {
        return singletonForClass(BCSiteManager.class);
    }

    public BCIdentityProvider getSharedIdentityProvider() {
        return singletonForClass(BCIdentityProvider.class);
    }

    public BCLocationManagerClient getSharedLocationManagerClient() {return singletonForClass(BCLocationManagerClient.class);}

    public RLObjectManager getSharedObjectManager() {
        RLObjectManager rlObjectManager = singletonForClass(RLObjectManager.class);
        // Set on every call rather than once, so a change to the configurator's stage flag applies
        // to the next caller.
        rlObjectManager.setBaseUrl(getSharedConfigurator().getUseStageApi()
                ? "https://stage.api.beacon-cloud.example"
                : "https://api.beacon-cloud.example");
        return rlObjectManager;}

    public BCUploadOperationManager getSharedUploadOperationManager() {
        return singletonForClass(BCUploadOperationManager.class);
    }

    public BCDownloadOperationManager getSharedDownloadOperationManager() {
        return singletonForClass(BCDownloadOperationManager.class);
    }

    public BCAccountManager getSharedAccountManager() {
        return singletonForClass(BCAccountManager.class);
    }

    public BCConfigurator getSharedConfigurator() {
        return singletonForClass(BCConfigurator.class);
    }

    public BCLocalNotificationManager getSharedLocalNotificationManager() {
        return singletonForClass(BCLocalNotificationManager.class);
    }

    public BCBeaconVisitTracker getSharedBeaconVisitTracker() {
        return singletonForClass(BCBeaconVisitTracker.class);
    }

    public BCBeaconRegionManager getSharedBeaconRegionManager() {
        return singletonForClass(BCBeaconRegionManager.class);
    }

    /**
     * The JVM loads Holder, and so builds the provider, only on the first getInstance call.
     */
    private static class Holder {
        static final BCInstanceProvider instance = new BCInstanceProvider();
    }
}
