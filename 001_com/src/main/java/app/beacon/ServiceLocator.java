/*
 * Process-wide registry that lazily creates and caches one instance per class, keyed by the Class
 * object. Each typed getter goes through getOrCreate, which builds instances with their
 * no-argument constructor while holding the map's lock, so concurrent first calls get the same
 * object. clear() empties the map, and the next getter builds fresh instances.
 */
package app.beacon;

import com.valtenor.sdk.BCAccountManager;
import com.valtenor.sdk.BCBeaconRegionManager;
import com.valtenor.sdk.BCSharedPreferencesManager;
import com.valtenor.sdk.IdentityProvider;

import java.util.HashMap;
import java.util.Map;

public class ServiceLocator {
    /**
     * Holder idiom: class initialization runs once, on the first getInstance call, which creates
     * INSTANCE without explicit locking.
     */
    public static class SingletonHolder {
        public static final ServiceLocator INSTANCE = new ServiceLocator();
    }

    public static ServiceLocator getInstance() { return SingletonHolder.INSTANCE; }

    private ServiceLocator() {
        instances = new HashMap<Object, Object>();
    }

    public Map<Object, Object> instances;

    @SuppressWarnings("unchecked")
    public <T> T getOrCreate(final Class<T> type) {
        synchronized (instances) {
            Object instance = instances.get(type);
            if (instance == null) {
                try {
                    instance = type.newInstance();
                    instances.put(type, instance);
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
        synchronized (instances) {
            instances.clear();
        }
    }

    public BeaconManagerInternal getBeaconCache() {
        return getOrCreate(BeaconManagerInternal.class);
    }

    public SiteManager getSettings() {
        return getOrCreate(SiteManager.class);
    }

    public IdentityProvider getNetworkClient() {
        return getOrCreate(IdentityProvider.class);
    }

    public LocationClient getSyncManager() {
        return getOrCreate(LocationClient.class);
    }

    public ApiSession getSession() {
        ApiSession session = getOrCreate(ApiSession.class);
        // The base URL is set again from the config on every call, so a changed config reaches the
        // cached session the next time it is fetched.
        session.setBaseUrl(getConfig().getEffectiveApiBaseUrl());
        return session;
    }

    public UploadOperationManager getRequestQueue() {
        return getOrCreate(UploadOperationManager.class);
    }

    public LocationConfig getWebService() {
        return getOrCreate(LocationConfig.class);
    }

    public BCAccountManager getAccountManager() {
        return getOrCreate(BCAccountManager.class);
    }

    public SdkConfig getConfig() {
        return getOrCreate(SdkConfig.class);
    }

    public VisitTracker getBleScanner() {
        return getOrCreate(VisitTracker.class);
    }

    public BCBeaconRegionManager getBeaconRegionManager() {
        return getOrCreate(BCBeaconRegionManager.class);
    }

    public BCSharedPreferencesManager getSharedPreferencesManager() {
        return getOrCreate(BCSharedPreferencesManager.class);
    }

    public ExitMonitor getCommandRunner() {
        return getOrCreate(ExitMonitor.class);
    }
}
