/*
 * Hands out three identifiers: a random id per instance, an installation id kept in the app's
 * private preferences, and a device id. The device id is filled in asynchronously. The constructor
 * registers a service callback and starts a background advertising-id lookup, and each time the
 * service starts the lookup runs again. When a lookup finishes, updateDeviceId picks the
 * advertising id, the Android id or a random id and adds a source prefix. Until the first lookup
 * finishes, getDeviceId() returns an empty string. A value stored through setDeviceId takes
 * priority when it is read with getDeviceId(Context).
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class IdentityProvider {

    /**
     * Empty until the first getRandomId call fills it; the blank check there relies on this.
     */
    private String randomId = "";

    /**
     * Made once per instance and never persisted, so a new IdentityProvider gives a different
     * value, e.g. "bc:" followed by a 36-character UUID string.
     */
    public String getRandomId() {
        synchronized (randomId) {
            if (Strings.isBlank(randomId)) {
                randomId = UUID.randomUUID().toString();
                randomId = "bc:" + randomId;
            }
            return randomId;
        }
    }

    /**
     * Stays "" until a background lookup reaches updateDeviceId, and each later lookup replaces
     * it.
     */
    private String deviceId = "";

    public String getDeviceId() {
        synchronized (deviceId) {
            return deviceId;
        }
    }

    private String installationId = null;

    /**
     * A random UUID made once per installation and kept in the app's private preferences.
     */
    public String getInstallationId() {
        return getInstallationId(ValteNorSDKService.getServiceContext());
    }

    public String getInstallationId(Context context) {
        // Preferences are read only while nothing is cached and a context is given, so a null
        // context with nothing cached returns null. The file is named after the package and shared
        // with the stored device id.
        if (Strings.isBlank(installationId) && context != null) {
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            installationId = settings.getString("BC_CACHED_DATA_INSTALLATION_ID", null);
            if (Strings.isBlank(installationId)) {
                installationId = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is on disk before it is returned and
                // later calls read the same value.
                settings.edit().putString("BC_CACHED_DATA_INSTALLATION_ID", installationId).commit();
            }
        }
        return installationId;
    }

    /**
     * The device id set by the app through setDeviceId, else the looked-up device id.
     */
    public String getDeviceId(Context context) {
        // A null context skips the stored value, and a blank stored value (for example an empty
        // string passed to setDeviceId) also falls back to the looked-up id.
        String userDefinedId = context == null ? null : context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("BC_CACHED_DATA_DEVICE_ID", null);
        return Strings.isBlank(userDefinedId) ? getDeviceId() : userDefinedId;
    }

    public void setDeviceId(Context context, String userDefinedId) {
        // Writes under the key that getDeviceId(Context) reads. Storing null or a blank string
        // makes reads fall back to the looked-up id. The context must not be null here.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("BC_CACHED_DATA_DEVICE_ID", userDefinedId).commit();
    }

    public IdentityProvider() {
        // Registered under this class's name so that onDidStartService can start a fresh
        // advertising-id lookup.
        ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), serviceCallback);
        fetchAdvertisingId();
    }

    // Uses the advertising id if present, otherwise the Android id, otherwise a random id.
    private void updateDeviceId(String adId) {
        synchronized (deviceId) {
            deviceId = adId;
            // Example: ad id "x1" gives "gaid:x1"; no ad id but Android id "a9" gives "aid:a9";
            // neither gives "bc:" plus a UUID.
            if (Strings.isBlank(deviceId)) {
                try {
                    if (ValteNorSDKService.getServiceContext() != null) {
                        deviceId = Settings.Secure.getString(ValteNorSDKService.getServiceContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                } catch (Exception e) {
                    // A failed Settings lookup is only logged, and the finally block still assigns
                    // a prefixed fallback, so deviceId never stays blank.
                    BCLog.Log.e("BCIdentityProvider", e.toString());
                } finally {
                    if (Strings.isBlank(deviceId)) {
                        deviceId = "bc:" + UUID.randomUUID().toString();
                    } else {
                        deviceId = "aid:" + deviceId;
                    }
                }
            } else {
                deviceId = "gaid:" + deviceId;
            }
        }
    }

    private void fetchAdvertisingId() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Starts empty, so a missing context, an error or limited ad tracking all lead
                // updateDeviceId to fall back.
                String adId = "";
                try {
                    try {
                        if (ValteNorSDKService.getServiceContext() != null) {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ValteNorSDKService.getServiceContext());
                            // The advertising id is used only when the user has not limited ad
                            // tracking.
                            if ((adInfo != null) && (!adInfo.isLimitAdTrackingEnabled())) {
                                adId = adInfo.getId();
                            }
                        }
                    } catch (IllegalStateException e) {
                        BCLog.Log.e("BCIdentityProvider", e.toString());
                    } catch (GooglePlayServicesRepairableException e) {
                        BCLog.Log.e("BCIdentityProvider", e.toString());
                    } catch (GooglePlayServicesNotAvailableException e) {
                        BCLog.Log.e("BCIdentityProvider", e.toString());
                    } catch (IOException e) {
                        BCLog.Log.e("BCIdentityProvider", e.toString());
                    }
                } catch (Exception e) {
                    BCLog.Log.e("BCIdentityProvider", e.toString());
                }
                return adId;
            }

            @Override
            protected void onPostExecute(String adId) {
                // AsyncTask runs onPostExecute on the main thread, so deviceId is replaced there
                // and not on the worker thread.
                updateDeviceId(adId);
            }
        }.execute();
    }

    /**
     * Only the service-start event does anything; every other event is ignored.
     */
    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            BCLog.Log.d("BCIdentityProvider", "onDidStartService");
            fetchAdvertisingId();
        }

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onDidFailWithError(BCError error) {

        }

        @Override
        public void onDidEnterForeground() {

        }

        @Override
        public void onDidEnterBackground() {

        }

        @Override
        public void onScanResult(String jsonScanResults) {

        }

        @Override
        public void onDidEnterASite() {

        }

        @Override
        public void onDidExitAllSites() {

        }

        @Override
        public void onScanStart(String scanId, long creationTimestamp) {

        }

        @Override
        public void onScanStop(String scanId, long creationTimestamp) {

        }
    };

}
