/*
 * Keeps two identifiers, each prefixed by where it came from, guarded by the instance's own lock.
 * The session identifier is created on demand and discarded by clearSessionIdentifier. The
 * advertising identifier is whatever setAdvertisingIdentifier stores after prefixing, and
 * construction starts a GetAdvertisingIdTask.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.common.base.Strings;

import java.util.UUID;

class BCIdentityProvider {
    private String advertisingIdentifier;
    private String sessionIdentifier;


    public String getSessionIdentifier() {
        synchronized (this){
            // A null or empty value means no session yet, so the first call after construction or
            // clearSessionIdentifier creates "bc:" plus a random UUID.
            if (Strings.isNullOrEmpty(sessionIdentifier)) {
                sessionIdentifier=UUID.randomUUID().toString();
                sessionIdentifier = new StringBuilder().append("bc:").append(sessionIdentifier).toString();
            }
            return sessionIdentifier;
        }
    }

    public void clearSessionIdentifier() {
        synchronized (this) {
           sessionIdentifier = null;
        }
    }


    public String getAdvertisingIdentifier() {
        synchronized (this) {
            return advertisingIdentifier;
        }
    }

    public void setAdvertisingIdentifier(String value) {
        synchronized (this) {
            advertisingIdentifier = value;
            // For null or empty input the Android ID is tried; if the context is gone or the
            // lookup throws, the field stays empty and gets a random "bc:" value below.
            if (Strings.isNullOrEmpty(advertisingIdentifier)) {
                try {
                    Context context = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
                    if (context != null) {
                        // fall back to the Android ID
                        advertisingIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                } catch (Exception e) {
                    Log.e("BCIdentityProvider", Strings.nullToEmpty(e.getMessage()));
                }
            }
            if (Strings.isNullOrEmpty(advertisingIdentifier)) {
                advertisingIdentifier = new StringBuilder().append("bc:").append(UUID.randomUUID().toString()).toString();
            } else {
                // A value such as "1234" is stored as "aid:1234".
                advertisingIdentifier = new StringBuilder().append("aid:").append(advertisingIdentifier).toString();
            }
        }
    }


    public BCIdentityProvider() {
        synchronized (this) {
            // The field is still null here, so the task is started on every construction.
            if (Strings.isNullOrEmpty(advertisingIdentifier)) {
                new GetAdvertisingIdTask().execute();
            }
        }
    }
}
