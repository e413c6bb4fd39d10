/*
 * Tracks a BLE scanner's application state, a value 0 to 4 that combines foreground or background
 * with whether any site is inside, and tells subclasses through notifyStateChanged when it
 * changes. Site counts, screen broadcasts and a delayed runnable on the main-thread handler drive
 * the state, mostly through updateApplicationStateWithTimer, which picks a target, folds it for
 * configs without the API and stores it with setApplicationState unless the screen is off. It also
 * schedules a wakeup alarm to ValteNorSDKService, persists the last scan time and converts 16, 32
 * and 128-bit service UUID bytes to UUIDs.
 */
package app.beacon;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.ValteNorSDK;
import com.valtenor.sdk.ValteNorSDKService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

/*
 * BeaconScanner is an abstract class that is filled in
 * with custom implementations of scanner code based on
 * the API version of Android.
 *
 * JellyBeanScanner is one such implementation.
 */

public abstract class BeaconScanner {

  /**
   * Key in the default shared preferences under which setLastScanTime writes a long and
   * getLastScanTime reads it.
   */
  public static String LAST_SCAN_TIME_PREF = "PREF_LAST_SCAN_TIME";
  /**
   * Boolean extra set to true on the service intent that scheduleAlarm fires.
   */
  public static String ALARM_WAKEUP_EXTRA = "EXTRA_ALARM_WAKEUP";

  public HandlerThread handlerThread;
  public Handler handler;
  public BluetoothAdapter btAdapter;
  // One of the BC_SCAN_STATE_* values (0..4), see describeState
  public volatile Integer applicationState;
  /**
   * Receives onStarted and onStopped from bluetoothReceiver; a null listener is skipped.
   */
  public ScanCallback listener;
  /**
   * Identifies the current scan; getInstanceId and setInstanceId lock on the object held in this
   * field.
   */
  public volatile UUID instanceId;
  /**
   * Written by setInBackground; isInBackground also counts states 0 and 4 as background whatever
   * this holds.
   */
  public volatile Boolean inBackgroundFlag;
  /**
   * Number of sites currently inside, kept at zero or above by decrementSitesInsideCount; crossing
   * between zero and nonzero triggers a state refresh.
   */
  public volatile Integer sitesInsideCount;
  public volatile Boolean foregroundFlag;
  /**
   * While true, setApplicationState ignores changes unless the current state is 1.
   */
  public volatile Boolean screenOffFlag;
  public Context  context;
  public PowerManager powerManager;
  public AlarmManager alarmManager;
  /**
   * Null when the service context was null at construction, which makes scheduleAlarm and
   * cancelAlarm do nothing.
   */
  public PendingIntent alarmIntent;

  /**
   * Starts in state 0 (background not in site), so inBackgroundFlag is true from the start and
   * isInBackground reports background until something moves the state to 1, 2 or 3.
   */
  public BeaconScanner(ScanCallback listener) {
    BCLog.Log.d("ValteNorBLEScanner", "ValteNorBLEScanner created");
    this.listener = listener;
    this.applicationState = 0;

    // The main looper runs stateUpdateRunnable, so timer-driven state changes happen on the main
    // thread.
    handler = new Handler(Looper.getMainLooper());

    foregroundFlag = false;
    screenOffFlag = false;
    instanceId = UUID.randomUUID();
    // States 0 and 4 are the two background states.
    inBackgroundFlag = (getApplicationState() == 0 || getApplicationState() == 4);
    sitesInsideCount = 0;

    // Alarm, power manager and the initial screen state all need a Context; without one they stay
    // null and screenOffFlag stays false.
    context = ValteNorSDKService.getServiceContext();
    if (context != null) {
      alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      Intent intentAlarm = new Intent(context, ValteNorSDKService.class);
      intentAlarm.putExtra(ALARM_WAKEUP_EXTRA, true);
      // Android 12 (API 31) and later require a PendingIntent to declare mutability, so
      // FLAG_IMMUTABLE is added there; FLAG_CANCEL_CURRENT replaces any earlier intent with
      // request code 0.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        alarmIntent = PendingIntent.getService(context, 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      } else {
        alarmIntent = PendingIntent.getService(context, 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
      }

      powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      // Starting from the real screen state matters because setApplicationState ignores changes
      // while the screen is off.
      screenOffFlag = !powerManager.isScreenOn();
    }
  }

  public abstract void onScannerStarted();

  public abstract void onScreenStateChanged();

  public abstract void notifyStateChanged();

  public abstract void onBeaconRegionsUpdated(List<BCBeaconRegion> beaconRegions);

  public abstract void onDeviceFound(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord);

  public int getApplicationState() {
    synchronized (applicationState) {
      return applicationState.intValue();
    }
  }

  public final void setApplicationStateValue(int state) {
    synchronized (applicationState) {
      applicationState = state;
    }
  }

  public final int getSitesInsideCount() {
    synchronized (sitesInsideCount) {
      return sitesInsideCount.intValue();
    }
  }

  public final void setSitesInsideCount(int sitesInsideCount) {
    synchronized (this.sitesInsideCount) {
      this.sitesInsideCount = sitesInsideCount;
    }
  }

  /**
   * Re-derives the state from the background flag and site count; stateUpdateRunnable calls this
   * when its delay ends.
   */
  public static void triggerStateUpdate(BeaconScanner scanner) {
    scanner.updateApplicationStateBasedOnState();
  }

  /**
   * Any value not listed, including 0, falls to the default and is described as background not in
   * site.
   */
  public String describeState(Integer applicationState) {
    switch (applicationState) {
      case 1:
        return "BC_SCAN_STATE_APP_FOREGROUNDED";
      case 4:
        return "BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE";
      case 2:
        return "BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE";
      case 3:
        return "BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE";
      default:
        return "BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE";
    }
  }

  public boolean isForeground() {
    synchronized (foregroundFlag) {
      return foregroundFlag.booleanValue();
    }
  }

  public void setForeground(boolean currentFlag) {
    synchronized (foregroundFlag) {
      this.foregroundFlag = currentFlag;
    }
  }

  public boolean isScreenOff() {
    synchronized (screenOffFlag) {
      return screenOffFlag.booleanValue();
    }
  }

  public void setScreenOff(boolean screenOff) {
    synchronized (screenOffFlag) {
      screenOffFlag = screenOff;
    }
  }

  public UUID getInstanceId() {
    synchronized (instanceId) {
      return instanceId;
    }
  }

  public void setInstanceId(UUID beaconScanInstanceId) {
    synchronized (instanceId) {
      this.instanceId = beaconScanInstanceId;
    }
  }

  public boolean isInBackground() {
    synchronized (inBackgroundFlag) {
      // E.g. the flag false but the state 4 still reports background.
      return (inBackgroundFlag || getApplicationState() == 0 || getApplicationState() == 4);
    }
  }

  /**
   * Stores the state directly through setApplicationStateValue, so unlike setApplicationState it
   * is not blocked by the screen being off, restarts no timer and calls no notifyStateChanged;
   * e.g. background with 2 sites gives 4, foreground gives 1 whatever the count.
   */
  public void setInBackground(boolean currentFlag) {
    synchronized (inBackgroundFlag) {
      inBackgroundFlag = currentFlag;
      if (inBackgroundFlag) {
        if (getSitesInsideCount() > 0) {
          setApplicationStateValue(4);
        } else {
          setApplicationStateValue(0);
        }
      } else {
        setApplicationStateValue(1);
      }
    }
  }

  /**
   * Returns 0 when no context is available or nothing has been stored yet.
   */
  public Long getLastScanTime() {
    if (context == null) {
      return 0L;
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if (prefs.contains(LAST_SCAN_TIME_PREF)) {
      return prefs.getLong(LAST_SCAN_TIME_PREF, 0L);
    }
    return 0L;
  }

  public void setLastScanTime(Long time) {
    if (context == null) {
      return;
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // apply writes in the background; a null context makes this method do nothing.
    prefs.edit().putLong(LAST_SCAN_TIME_PREF, time).apply();
  }

  public void incrementSitesInsideCount() {
    int oldCount = getSitesInsideCount();
    setSitesInsideCount(oldCount + 1);

    // Only the move from 0 to 1 refreshes the state; later sites change the count without touching
    // the state.
    if (oldCount == 0 && getSitesInsideCount() > 0) {
      BCLog.Log.d("ValteNorBLEScanner", "incrementSitesInsideCount -> refreshApplicationState");
      refreshApplicationStateNow();
    }
  }

  public void decrementSitesInsideCount() {
    int oldCount = getSitesInsideCount();
    // A decrement at zero is ignored, so the count never goes negative; reaching zero again
    // refreshes the state so it can leave the in-site states.
    if (oldCount > 0) {
      setSitesInsideCount(oldCount - 1);

      if (getSitesInsideCount() == 0) {
        BCLog.Log.d("ValteNorBLEScanner", "decrementSitesInsideCount -> refreshApplicationState");
        refreshApplicationState(true);
      }
    }
  }

  public void refreshApplicationStateNow() {
    refreshApplicationState(false);
  }

  public void refreshApplicationState(final boolean backgroundScan) {
    BCLog.Log.d("ValteNorBLEScanner", "refreshApplicationState in %s, %d", isInBackground() ? "background" : "foreground", getApplicationState());

    // In state 1 the state is held and the 39200 ms timer restarted, so re-evaluation waits for
    // stateUpdateRunnable; any other state is re-derived at once.
    if (getApplicationState() == 1) {
      BCLog.Log.d("ValteNorBLEScanner", "SrefreshApplicationState");
      updateApplicationStateWithTimer(1);
    } else {
      updateApplicationStateBasedOnState();
    }
  }

  public abstract void onBluetoothEnabled();

  /**
   * Maps (in background, sites inside > 0) to a state: background with sites is 4, background without is
   * 0, foreground with sites is 2, foreground without is 3.
   */
  public final void updateApplicationStateBasedOnState() {
    if (isInBackground()) {
      if (getSitesInsideCount() > 0) {
        updateApplicationStateWithTimer(4);
      } else {
        updateApplicationStateWithTimer(0);
      }
    } else {
      if (getSitesInsideCount() > 0) {
        updateApplicationStateWithTimer(2);
      } else {
        BCLog.Log.d("ValteNorBLEScanner", "updateApplicationStateBasedOnState");
        updateApplicationStateWithTimer(3);
      }
    }
  }

  public void cancelStateTimer() {
    if (handler != null) {
      // Removes a pending stateUpdateRunnable so no delayed re-evaluation follows.
      handler.removeCallbacks(stateUpdateRunnable);
    }
  }

  /**
   * If the state moved to anything other than 1 or 3 during the delay, the run does nothing.
   */
  public Runnable stateUpdateRunnable = new Runnable() {
    public void run() {
      // Re-evaluate the state when the timer fires in the foregrounded
      // or foreground-not-in-site state
      if (getApplicationState() == 1) {
        BCLog.Log.d("ValteNorBLEScanner", "mUpdateApplicationStateTimerRequest");
        triggerStateUpdate(BeaconScanner.this);
      } else if (getApplicationState() == 3) {
        BCLog.Log.d("ValteNorBLEScanner", "mUpdateApplicationStateTimerRequest");
        triggerStateUpdate(BeaconScanner.this);
      }
    }
  };

  // Restarts the state timer and applies the requested application state
  public void updateApplicationStateWithTimer(int state) {
    BCLog.Log.d("ValteNorBLEScanner", "updateApplicationStateWithTimerRequest: " + state);
    // Any pending run is removed first, so only the latest request's timer survives and repeated
    // requests don't stack.
    handler.removeCallbacks(stateUpdateRunnable);

    // State 1 is re-checked after 39200 ms and state 3 after 78400 ms; other states set no timer
    // and stay until a site count change or screen broadcast moves them.
    switch (state) {
      case 1:
        BCLog.Log.d("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_FOREGROUNDED");
        handler.postDelayed(stateUpdateRunnable, 39200L);
        break;
      case 3:
        BCLog.Log.d("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE");
        handler.postDelayed(stateUpdateRunnable, 39200L * 2L);
        break;
      default:
        break;
    }

    // Without the API, 3 becomes 2 and 4 becomes 0 after the timer was chosen from the requested
    // value; e.g. a request for 3 posts the 78400 ms timer but stores 2, so the runnable later
    // finds 2 and does nothing.
    if (!ServiceLocator.getInstance().getConfig().isUseApi()) { // Without API
      if (state == 3) {
        state = 2;
      } else if (state == 4) {
        state = 0;
      }
    }

    // Equal states are skipped, so notifyStateChanged only runs on a real change.
    if (getApplicationState() == state) {
      BCLog.Log.d("ValteNorBLEScanner", "Application state request is the same. Do nothing");
    } else {
      BCLog.Log.d("ValteNorBLEScanner", "updating applicationState to " + state);
      setApplicationState(state);
    }
  }

  public void setApplicationState(int state) {
    // While the screen is off only a move out of state 1 goes through; e.g. screen off in state 0,
    // a request for 4 is dropped and the state stays 0.
    if (isScreenOff() && getApplicationState() != 1) {
      BCLog.Log.d("ValteNorBLEScanner", "Screen is off. Application state change ignored. %s", describeState(state));
      return;
    }

    BCLog.Log.d("ValteNorBLEScanner", "application state SET to %s", describeState(state));
    setApplicationStateValue(state);
    // Subclasses hear about the change only when the config doesn't use the API or the app token
    // is verified; otherwise the value is stored without notice.
    if (!ServiceLocator.getInstance().getConfig().isUseApi() ||
        ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {

      notifyStateChanged();
    }
  }

  // receiver for the screen on/off
  // needed to figure out when the screen is off for
  // changing to background mode
  public final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {

      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        BCLog.Log.d("ValteNorBLEScanner", "Screen turned off. Application going in to background");
        // State 0 is set before screenOffFlag turns true, because setApplicationState would ignore
        // it once the flag is set unless the state is 1.
        setApplicationState(0);
        setScreenOff(true);
      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        BCLog.Log.d("ValteNorBLEScanner", "Screen turned on");
        // The flag is cleared first so the move to state 1 isn't ignored; state 1 then arms the
        // 39200 ms timer that later re-derives the real foreground state.
        setScreenOff(false);

        BCLog.Log.d("ValteNorBLEScanner", "Screen on");
        updateApplicationStateWithTimer(1);
      }
    }
  };


  // Detects when bluetooth is turned on or off
  public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      // A missing intent or extra leaves MIN_VALUE, which matches neither branch; the turning-on
      // and turning-off states are ignored as well.
      int state = Integer.MIN_VALUE;
      if (intent != null) {
        state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
      }

      // On STATE_ON the listener gets onStarted and on STATE_OFF it gets onStopped.
      if (state == BluetoothAdapter.STATE_ON) {
        BCLog.Log.d("ValteNorBLEScanner", "Bluetooth enabled");
        if (listener != null) {
          listener.onStarted();
        }

        onBluetoothEnabled();
      } else if (state == BluetoothAdapter.STATE_OFF) {
        BCLog.Log.d("ValteNorBLEScanner", "Bluetooth disabled");
        if (listener != null) {
          listener.onStopped();
        }
      }

    }
  };

  public void registerScreenReceivers() {
    // Unregistering first prevents a second registration when this runs again.
    unregisterReceivers();

    if (context == null) {
      // The context is fetched again in case the service had none at construction; the alarm
      // fields set up in the constructor are not rebuilt here.
      context = ValteNorSDKService.getServiceContext();
    }

    if (context == null) {
      return;
    }

    // use the info from the intent to see
    // what is happening in the system
    final IntentFilter theFilter = new IntentFilter();
    theFilter.addAction(Intent.ACTION_SCREEN_ON);
    theFilter.addAction(Intent.ACTION_SCREEN_OFF);
    context.registerReceiver(screenReceiver, theFilter);
    context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    BCLog.Log.d("ValteNorBLEScanner", "screen-onoff revr is registered");
  }

  public void unregisterReceivers() {
    if (context == null) {
      return;
    }

    // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
    // which is expected on a first call and only logged.
    try {
      context.unregisterReceiver(screenReceiver);
    } catch (IllegalArgumentException e) {
      BCLog.Log.d("ValteNorBLEScanner", e.toString());
    }

    try {
      context.unregisterReceiver(bluetoothReceiver);
    } catch (IllegalArgumentException e) {
      BCLog.Log.d("ValteNorBLEScanner", e.toString());
    }
  }

  @SuppressLint("NewApi")
  public void scheduleAlarm() {
    // Schedule a wakeup
    BCLog.Log.d("ValteNorBLEScanner", "setAlarmManager");
    // Cancelling first leaves at most one pending wakeup.
    cancelAlarm();

    if (context == null || alarmManager == null || alarmIntent == null) {
      return;
    }

    SdkConfig config = ServiceLocator.getInstance().getConfig();

    // Minutes become milliseconds on the elapsed-realtime clock; e.g. 15 minutes adds 900000 ms.
    long triggerTime = SystemClock.elapsedRealtime() + config.getDeepSleepWakeupIntervalMinutes() * 60L * 1000L;
    BCLog.Log.d("ValteNorBLEScanner", "setAlarmManager for %d mins", config.getDeepSleepWakeupIntervalMinutes());

    // From API 23 setAndAllowWhileIdle lets the wakeup fire in Doze; older releases use set, and
    // ELAPSED_REALTIME_WAKEUP wakes the device in both cases.
    if (Build.VERSION.SDK_INT < 23) {
      alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, alarmIntent);
    } else {
      alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, alarmIntent);
    }
  }

  public void cancelAlarm() {
    BCLog.Log.d("ValteNorBLEScanner", "cancelAlarmManager");

    if (alarmManager != null && alarmIntent != null) {
      alarmManager.cancel(alarmIntent);
    }
  }

  /**
   * Bluetooth base UUID; 16 and 32-bit short UUIDs are added into its top 32 bits.
   */
  public static final ParcelUuid SERVICE_UUID_BASE = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
  private static final ParcelUuid SERVICE_UUID_MASK = ParcelUuid.fromString("0000FFFF-0000-0000-8000-000000000000");

  /**
   * Accepts only 2, 4 or 16 bytes in little-endian order; null and any other length give null.
   */
  public static UUID bytesToUuid(byte[] scanRecord) {
    if (scanRecord == null) {
      return null;
    }

    long longMostSigBits;

    int scanRecordLen = scanRecord.length;
    if (scanRecordLen == 16) {
      // Reading both halves little-endian reverses all 16 bytes, so byte 15 becomes the first hex
      // pair of the UUID and byte 0 the last.
      long longLittleEndianA = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN).getLong(8);
      long longLittleEndianB = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN).getLong(0);
      return new UUID(longLittleEndianA, longLittleEndianB);
    }
    if (scanRecordLen == 4 || scanRecordLen == 2) {
      long longUuid;
      if (scanRecordLen == 2) {
        // E.g. bytes {0x0F, 0x18} give 0x180F; shifted left 32 and added to the base this yields
        // 0000180F-0000-1000-8000-00805F9B34FB.
        longUuid = (long) (scanRecord[0] & 0xFF) + (long) ((scanRecord[1] & 0xFF) << 8);
      } else {
        longUuid = (long) (scanRecord[0] & 0xFF) + (long) ((scanRecord[1] & 0xFF) << 8)
                + (long) ((scanRecord[2] & 0xFF) << 16) + (long) ((scanRecord[3] & 0xFF) << 24);
      }
      longMostSigBits = longUuid << 32;
      longMostSigBits += SERVICE_UUID_BASE.getUuid().getMostSignificantBits();
      long longLeastSigBits = SERVICE_UUID_BASE.getUuid().getLeastSignificantBits();
      return new UUID(longMostSigBits, longLeastSigBits);
    }

    // error
    return null;
  }

  /**
   * Keeps null for inputs bytesToUuid rejects.
   */
  public static ParcelUuid toParcelUuid(byte[] scanRecord) {
    UUID uuid = bytesToUuid(scanRecord);
    return uuid != null ? new ParcelUuid(uuid) : null;
  }
}
