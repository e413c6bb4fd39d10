package com.valtenor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valtenor.sdk.services.JobIntentService;

import java.lang.ref.WeakReference;

/**
 * Starts the SDK again after the device finishes booting.
 */
public class ValteNorSDKServiceReceiver extends BroadcastReceiver {
    public static final String TAG = "ValteNorSDKServiceReceiver";

    @SuppressWarnings("unused")
    public WeakReference<Context> mWeakContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        BCLog.Log.d(TAG, "onReceive: %s", intent.getAction());

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent jobIntent = new Intent();
                // From Android O on, only the job is queued, using the same id as ValteNorSDK; no
                // app token is passed along.
                JobIntentService.enqueueWork(context, ValteNorSDKService.class, 25923, jobIntent);
            } else {
                ValteNorSDK.startPurring(context);
            }
        }
    }
}
