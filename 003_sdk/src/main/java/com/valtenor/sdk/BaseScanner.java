/*
 * Shared base for the BLE scanners that tracks which scanning mode the app should be in and hands
 * each change to the subclass through applyScanState. The mode is one of five integer codes,
 * derived from whether the app is in the background and whether any site is entered. Screen on/off
 * broadcasts, site-count changes and a main-thread timer all drive requestApplicationState, which
 * re-arms the timer and applies the code only when it differs from the current one. Bluetooth
 * state broadcasts forward start and stop notices to the listener, and scheduleAlarm can wake the
 * service after a configured interval.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.UUID;

abstract class BaseScanner {
    /**
     * Extra added, set to true, to the service intent that the alarm from scheduleAlarm fires.
     */
    public static String ALARM_WAKEUP_EXTRA = "EXTRA_ALARM_WAKEUP";

    // ********************* Variables ********************* //
    private Context context;
    // One of the BC_SCAN_STATE_* codes, see stateName()
    protected volatile Integer scanState;
    protected ScanEventListener scanCallback;
    protected BluetoothAdapter bluetoothAdapter;
    /**
     * Bound to the main looper, so stateTimer and the state changes it triggers run on the main
     * thread.
     */
    protected Handler handler;
    private volatile Boolean inForeground;
    private volatile Boolean screenOff;
    private volatile java.util.UUID scanId;
    private volatile Boolean background;
    /**
     * Number of sites currently entered. Only a change between zero and non-zero affects the
     * chosen state.
     */
    private volatile Integer sitesInsideCount;
    private AlarmManager alarmManager;
    /**
     * Starts ValteNorSDKService with ALARM_WAKEUP_EXTRA. scheduleAlarm and cancelAlarm share this
     * one instance, so a cancel matches what was set.
     */
    private PendingIntent alarmIntent;
    protected PowerManager powerManager;

    // ********************* Getters / Setters ********************* //
    protected int getScanState() {
        synchronized (scanState) {
            return scanState;
        }
    }

    /**
     * Codes 1 to 4 have their own names. Code 0 and any unlisted code both report the
     * background-not-in-site name.
     */
    protected String stateName(Integer state) {
        switch (state) {
            case 1:
                return "BC_SCAN_STATE_APP_FOREGROUNDED";
            case 2:
                return "BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE";
            case 3:
                return "BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE";
            case 4:
                return "BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE";
            case 0:
                return "BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE";
            default:
                return "BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE";
        }
    }

    private void setScanState(int scanState) {
        synchronized (this.scanState) {
            this.scanState = scanState;
        }
    }

    protected boolean isInForeground() {
        synchronized (inForeground) {
            return inForeground;
        }
    }

    protected void setInForeground(boolean inForeground) {
        synchronized (this.inForeground) {
            this.inForeground = inForeground;
        }
    }

    protected boolean isScreenOff() {
        synchronized (screenOff) {
            return screenOff;
        }
    }

    protected void setScreenOff(boolean screenOff) {
        synchronized (this.screenOff) {
            this.screenOff = screenOff;
        }
    }

    protected java.util.UUID getScanId() {
        synchronized (scanId) {
            return scanId;
        }
    }

    protected void setScanId(java.util.UUID scanId) {
        synchronized (this.scanId) {
            this.scanId = scanId;
        }
    }

    public boolean isBackground() {
        synchronized (background) {
            return background;
        }
    }

    public void setBackground(boolean background) {
        synchronized (this.background) {
            this.background = background;
        }
    }

    private int getSitesInsideCount() {
        synchronized (sitesInsideCount) {
            return sitesInsideCount.intValue();
        }
    }

    private void setSitesInsideCount(int siteCount) {
        synchronized (sitesInsideCount) {
            sitesInsideCount = siteCount;
        }
    }

    // ********************* Constructors ********************* //

    public BaseScanner(ScanEventListener scanCallback) {
        BCLog.Log.d("ValteNorBLEScanner", "ValteNorBLEScanner created");
        this.scanCallback = scanCallback;
        // Starts in code 1, the just-foregrounded state. No timer is armed until
        // requestApplicationState runs.
        scanState = 1;
        handler = new Handler(Looper.getMainLooper());
        inForeground = false;
        screenOff = false;
        scanId = UUID.randomUUID();
        background = true;
        sitesInsideCount = 0;

        // The context comes from the running service. The alarm and power managers below are both
        // fetched from it.
        context = ValteNorSDKService.getServiceContext();
        alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Intent intent = new Intent(context, ValteNorSDKService.class);
        intent.putExtra(ALARM_WAKEUP_EXTRA, true);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request code and
        // intent before this one is created.
        alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Seeds screenOff from the current screen state. applyApplicationState consults this flag
        // before accepting a change.
        screenOff = !powerManager.isScreenOn();
    }

    // ********************* Abstract methods ********************* //

    public abstract void handleForeground();
    public abstract void handleBackground();
    public abstract void handleScreenOff();

    // ********************* App State Logic ********************* //

    public void incrementSitesInsideCount() {
        // Only the step from 0 to 1 triggers a refresh; later increments just count.
        int oldValue = getSitesInsideCount();
        setSitesInsideCount(oldValue + 1);
        if (oldValue == 0 && getSitesInsideCount() > 0) {
            BCLog.Log.d("ValteNorBLEScanner", "incrementSitesInsideCount -> refreshApplicationState");
            refreshApplicationState();
        }
    }

    public void decrementSitesInsideCount() {
        int oldValue = getSitesInsideCount();
        // At zero the call does nothing, so the count never goes negative. Dropping from 1 to 0
        // triggers a refresh.
        if (oldValue > 0) {
            setSitesInsideCount(oldValue - 1);
            if (getSitesInsideCount() == 0) {
                BCLog.Log.d("ValteNorBLEScanner", "decrementSitesInsideCount -> refreshApplicationState");
                refreshApplicationState();
            }
        }
    }

    public void refreshApplicationState() {
        BCLog.Log.d("ValteNorBLEScanner", "refreshApplicationState in " + (isBackground() ? "background" : "foreground"));

        // While still in the transient code 1, requesting 1 again restarts its 19.6 s timer
        // instead of choosing a final state now.
        if (getScanState() == 1) {
            requestApplicationState(1);
        } else {
            chooseApplicationState();
        }
    }

    protected abstract void applyScanState();

    protected void requestApplicationState(int newState) {
        // Cancels any pending timer first, so at most one is queued. Requests for 2, 4 or 0 leave
        // no timer armed.
        handler.removeCallbacks(stateTimer);

        if (newState == 1) {
            BCLog.Log.d("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_FOREGROUNDED");
            // After 19.6 s in code 1, stateTimer picks the real state from the background flag and
            // the site count.
            handler.postDelayed(stateTimer, 19600L);
        } else if (newState == 3) {
            BCLog.Log.d("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE");
            // After 39.2 s in code 3, stateTimer moves to code 0.
            handler.postDelayed(stateTimer, 39200L);
        }

        // The timer is re-armed even when the state doesn't change, so repeated requests for 1 or
        // 3 push the timeout back.
        if (getScanState() == newState) {
            BCLog.Log.d("ValteNorBLEScanner", "Application state request is the same. Do nothing");
        } else {
            applyApplicationState(newState);
        }
    }

    protected void applyApplicationState(int newState) {

        // While the screen is off, changes are dropped unless the current code is 1. For example,
        // with the screen off in code 4, a request for 2 is logged and ignored.
        if (isScreenOff() && getScanState() != 1) {
            BCLog.Log.d("ValteNorBLEScanner", "Screen is off. Application state change ignored. " + stateName(newState));
            return;
        }

        BCLog.Log.d("ValteNorBLEScanner", "application state SET to " + stateName(newState));

        setScanState(newState);
        // The subclass reacts only after scanState holds the new code.
        applyScanState();
    }

    private void chooseApplicationState() {
        // Background with a site gives 4, background without one gives 0, foreground with a site
        // gives 2, and foreground without one gives 3.
        if (isBackground()) {
            if (getSitesInsideCount() > 0) {
                requestApplicationState(4);
            } else {
                requestApplicationState(0);
            }
        } else {
            if (getSitesInsideCount() > 0) {
                requestApplicationState(2);
            } else {
                requestApplicationState(3);
            }
        }
    }

    private Runnable stateTimer = new Runnable() {

        @Override
        public void run() {
            // From code 1 it settles on the state chosen from the current inputs, and from code 3
            // it drops to 0. In any other code the timer does nothing.
            if (getScanState() == 1) {
                chooseApplicationState();
            } else if (getScanState() == 3) {
                requestApplicationState(0);
            }
        }
    };

    // ********************* Screen and BT state handling ********************* //

    protected void registerReceivers() {
        // Unregistering first avoids registering the same receivers twice. That call nulls
        // context, so the context is fetched again here.
        unregisterReceivers();
        context = ValteNorSDKService.getServiceContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(screenReceiver, filter);
        context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BCLog.Log.d("ValteNorBLEScanner", "screen-onoff revr is registered");
    }

    protected void unregisterReceivers() {
        // Nothing to undo when context is null, which is also the state after an earlier call.
        if (context == null) return;
        try {
            context.unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException iae) {
            BCLog.Log.e("ValteNorBLEScanner", iae.toString());
        }
        try {
            context.unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException iae) {
            BCLog.Log.e("ValteNorBLEScanner", iae.toString());
        }
        // With context null, scheduleAlarm schedules nothing until registerReceivers runs again.
        context = null;
    }

    @SuppressLint("NewApi")
    protected void scheduleAlarm() {
        // Any earlier alarm is cancelled first, so only one wake-up is pending at a time.
        cancelAlarm();
        if (context != null) {
            Configurator config = ServiceLocator.getInstance().getConfigurator();
            // Deadline on the elapsed-realtime clock. For example, a 15-minute interval gives now
            // + 900000 ms.
            long futureInMinPeriod = SystemClock.elapsedRealtime() + config.getDeepSleepWakeupIntervalInMinutes() * 60L * 1000L;
            BCLog.Log.d("ValteNorBLEScanner", "setAlarmManager for " + config.getDeepSleepWakeupIntervalInMinutes() * 60L * 1000L + " ms");
            // From Android 6.0, setAndAllowWhileIdle lets the alarm fire during Doze; older
            // versions use set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMinPeriod, alarmIntent);

            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMinPeriod, alarmIntent);
            }
        }
    }

    protected void cancelAlarm() {
        BCLog.Log.d("ValteNorBLEScanner", "cancelAlarmManager");
        alarmManager.cancel(alarmIntent);
    }

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                BCLog.Log.d("ValteNorBLEScanner", "Screen turned off. Application going in to background");
                // Applied before screenOff is set, because once the flag is true
                // applyApplicationState ignores changes unless the code is 1.
                applyApplicationState(0);
                setScreenOff(true);

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                BCLog.Log.d("ValteNorBLEScanner", "Screen turned on");
                // Cleared before the request, so that the move to code 1 is not ignored.
                setScreenOff(false);
                requestApplicationState(1);
            }

        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the adapter's current state rather than the broadcast extras. isEnabled is
            // true only in the on state, so transitional states report stopped.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                BCLog.Log.d("ValteNorBLEScanner", "Bluetooth enabled");
                if (scanCallback != null) {
                    scanCallback.onStarted();
                }
                // Reapplies the current scan state once Bluetooth is on again.
                applyScanState();
            } else {
                BCLog.Log.d("ValteNorBLEScanner", "Bluetooth disabled");
                if (scanCallback != null) {
                    scanCallback.onStopped();
                }
            }
        }
    };
}
