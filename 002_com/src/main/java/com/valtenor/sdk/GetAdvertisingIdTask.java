/*
 * Looks up the device's advertising identifier off the main thread and hands it to the shared
 * identity provider. doInBackground runs the blocking Play services lookup on a worker thread, and
 * onPostExecute then receives the result on the main thread. A failure or limited ad tracking
 * yields an empty string, which onPostExecute ignores.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.common.base.Strings;

import java.io.IOException;

final class GetAdvertisingIdTask extends AsyncTask<Void, Void, String> {

    private static String fetchAdvertisingId() {
        String advertisingId = "";
        try {
            // The context is held weakly; if it has been collected, no lookup happens and the
            // empty default is returned.
            Context applicationContext = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
            if (applicationContext != null) {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
                boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                // Only keep the identifier when the user allows ad tracking
                if (!isLAT) {
                    advertisingId = adInfo.getId();
                }
            }
        } catch (IOException e) {
            // Exception messages can be null, so each is turned into an empty string before
            // logging; every caught failure leaves the result empty.
            Log.e("GetAdvertisingIdTask", Strings.nullToEmpty(e.getMessage()));
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("GetAdvertisingIdTask", Strings.nullToEmpty(e.getMessage()));
        } catch (GooglePlayServicesRepairableException e) {
            Log.e("GetAdvertisingIdTask", Strings.nullToEmpty(e.getMessage()));
        } catch (IllegalStateException e) {
            Log.e("GetAdvertisingIdTask", Strings.nullToEmpty(e.getMessage()));
        }
        return advertisingId;
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchAdvertisingId();
    }

    @Override
    protected void onPostExecute(String advertisingId) {
        if (!Strings.isNullOrEmpty(advertisingId)) {
            BCInstanceProvider.getInstance().getSharedIdentityProvider().setAdvertisingIdentifier(advertisingId);
        }
    }
}
