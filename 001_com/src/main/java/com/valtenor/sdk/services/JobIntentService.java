package com.valtenor.sdk.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Hands work to a service of this app. The work intent is sent to the given service class; the job
 * id names the work (ValteNorSDK and the boot receiver use 25923, which stopPurring cancels).
 */
public class JobIntentService {

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        // A copy, so setComponent leaves the caller's intent unchanged.
        Intent intent = new Intent(work);
        intent.setComponent(new ComponentName(context, cls));
        // Starts the service directly, as a plain started service.
        context.startService(intent);
    }
}
