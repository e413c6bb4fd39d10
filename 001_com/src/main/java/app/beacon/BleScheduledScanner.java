package app.beacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.ValteNorSDK;

import java.util.Date;

/**
 * Drives BLE scanning as a loop of on and off periods on a schedule thread, with a second thread
 * that restarts the schedule when asked. Both thread fields are static, so all instances share one
 * schedule thread and one restart thread.
 */
public abstract class BleScheduledScanner extends BeaconScanner implements SdkConfig.ConfigListener {
  public static volatile Thread scanScheduleThread;
  public static volatile Thread scanRestartThread;

  public Handler deviceHandler;
  // Set to true to request the scan restart thread to restart the scan schedule thread
  public volatile Boolean restartPending;
  // Set to true by the scan schedule thread, FALSE to signal the thread to terminate
  public volatile Boolean scheduleRunning;
  // Set to true by this thread, FALSE to signal the thread to terminate
  public volatile Boolean restartRunning;

  public PowerManager.WakeLock wakeLock = null;

  public boolean adaptiveTiming = true;
  public long scanOffMillis = 1400;    // sleep time between scans
  public long scanOnMillis = 6000;     // scan duration

  public boolean isRestartPending() {
    synchronized (restartPending) {
      return restartPending;
    }
  }

  public void setRestartPending(boolean value) {
    synchronized (restartPending) {
      restartPending = value;
    }
  }

  public boolean isScheduleRunning() {
    synchronized (scheduleRunning) {
      return scheduleRunning;
    }
  }

  public void setScheduleRunning(boolean value) {
    synchronized (scheduleRunning) {
      scheduleRunning = value;
    }
  }

  public boolean isRestartRunning() {
    synchronized (restartRunning) {
      return restartRunning;
    }
  }

  public void setRestartRunning(boolean value) {
    synchronized (restartRunning) {
      restartRunning = value;
    }
  }

  /**
   * Create a new ScheduledScanner that calls a callback with the found ScanRecords.
   * <br>
   * Note that since this class starts threads that continue to run, the callback
   * may still be called even after stop.
   */
  public BleScheduledScanner(ScanCallback listener) {
    // The flags must be set before any accessor runs, because synchronizing on a null field
    // throws.
    super(listener);
    restartPending = false;
    scheduleRunning = false;
    restartRunning = false;
    loadSettings();
    // Registering here means a config change reloads the timings through onConfigChanged for the
    // life of this object.
    ServiceLocator.getInstance().getConfig().addListener(this);
  }

  public void loadSettings() {
    adaptiveTiming = ServiceLocator.getInstance().getConfig().isEnergySaverScanStrategy();
    // Devices above API level 23 default to 1400 ms off and 6000 ms on, older ones to half of
    // each, 700 ms and 3000 ms. The config values override these defaults.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      scanOffMillis = ServiceLocator.getInstance().getConfig().getTimeBetweenScansHighFrequency(1400l);
      scanOnMillis = ServiceLocator.getInstance().getConfig().getScanTime(6000l);
    } else {
      scanOffMillis = ServiceLocator.getInstance().getConfig().getTimeBetweenScansHighFrequency(700l);
      scanOnMillis = ServiceLocator.getInstance().getConfig().getScanTime(3000l);
    }
    BCLog.Log.less("ValteNorBLEScheduledScanner", "scan time: %s on %s off in foreground", scanOnMillis, scanOffMillis);
  }

  @Override
  public void onConfigChanged() {
    loadSettings();
  }

  @Override
  public synchronized void onScannerStarted() {
    // Abort if API is enabled, but app token is not verified
    if (ServiceLocator.getInstance().getConfig().isUseApi() && !(ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED)) {
      BCLog.Log.less("ValteNorBLEScheduledScanner", "sdk is using api and app token is not verified.");
      return;
    }
    // The foreground flag guards against starting twice, and the null checks below keep an
    // existing thread from being replaced.
    if (!isForeground()) {
      BCLog.Log.less("ValteNorBLEScheduledScanner", "startScanning");

      registerScreenReceivers();

      // onDeviceFound posts to deviceHandler, so found devices are only delivered while this handler
      // thread is alive.
      if (handlerThread == null) {
        handlerThread = new HandlerThread("ValtenorBLEScannerHandlerThread");
        handlerThread.start();
        deviceHandler = new Handler(handlerThread.getLooper());
      }

      if (scanScheduleThread == null) {
        // Enable the scheduler thread
        setScheduleRunning(true);
        BCLog.Log.medium("ValteNorBLEScheduledScanner", "Starting new scan schedule thread");
        scanScheduleThread = new Thread(scanScheduleProcessor, "ScanScheduleQueueProcessor");
        scanScheduleThread.setPriority(Thread.MIN_PRIORITY);
        scanScheduleThread.start();
      }
      if (scanRestartThread == null) {
        // Enable the scheduler restart thread
        setRestartRunning(true);
        BCLog.Log.medium("ValteNorBLEScheduledScanner", "Starting new scan restart schedule thread");
        scanRestartThread = new Thread(scanRestartProcessor, "ScanScheduleRestartProcessor");
        scanRestartThread.setPriority(Thread.MIN_PRIORITY);
        scanRestartThread.start();
      }

      setForeground(true);
    }
  }

  // Synchronized so that the shared thread fields stay consistent.
  @Override
  @SuppressLint("NewApi")
  public synchronized void onScreenStateChanged() {
    try {
      // This only tears down after onScannerStarted has set the foreground flag, so repeated calls
      // do nothing.
      if (!isForeground()) {
        // nothing to do
        return;
      }
      BCLog.Log.less("ValteNorBLEScheduledScanner", "stopScanning");

      unregisterReceivers();

      // clean up
      if (handlerThread != null) {
        handlerThread.quitSafely();
        handlerThread.interrupt();
        handlerThread = null;
        deviceHandler = null;
      }

      // The flags are cleared before the interrupt loops so each thread sees the stop request when
      // it wakes and leaves its loop instead of sleeping again.
      setScheduleRunning(false);
      setRestartRunning(false);
      setRestartPending(false);
      // Waits for the restart thread to finish first, because it can call restartScheduleThread
      // and create a new schedule thread after that one has been stopped.
      while (scanRestartThread != null && scanRestartThread.isAlive()) {
        try {
          // Interrupt the thread if sleeping
          scanRestartThread.interrupt();
          Thread.sleep(10);
        } catch (InterruptedException e) {
          // Ignore
        } catch (Exception e) {
          // Ignore
        }
      }
      scanRestartThread = null;
      while (scanScheduleThread != null && scanScheduleThread.isAlive()) {
        try {
          // Interrupt the thread if sleeping
          scanScheduleThread.interrupt();
          Thread.sleep(10);
        } catch (InterruptedException e) {
          // Ignore
        } catch (Exception e) {
          // Ignore
        }
      }
      scanScheduleThread = null;

      // The scan is stopped here as well, since the schedule thread may have exited without
      // stopping it. Resetting the last scan time to 0 marks that no scan has completed.
      stopBleScan();
      setLastScanTime(0L);

      BCLog.Log.d("ValteNorBLEScheduledScanner", "stopScanning cancelAlarmManager");
      cancelAlarm();
      cancelStateTimer();

      setForeground(false);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void notifyStateChanged() {
    BCLog.Log.d("ValteNorBLEScheduledScanner", "forceRestartScanning");
    // The wake lock keeps the CPU awake until the new schedule thread reaches its first
    // releaseWakeLock.
    acquireWakeLock();
    setRestartPending(false);
    restartScheduleThread();
  }

  @Override
  public void onDeviceFound(final BluetoothDevice device, final String name, final int rssi, final byte[] scanRecords) {
    // Hand the found device over to the handler thread
    if (this.deviceHandler != null && this.deviceHandler.getLooper() != null &&
        this.deviceHandler.getLooper().getThread() != null && this.deviceHandler.getLooper().getThread().isAlive()) {
      this.deviceHandler.post(new Runnable() {
        @Override
        public void run() {
          // The ScanRecord is built on the handler thread, so its Date is the time of handling,
          // not the time of the radio callback.
          final ScanRecord scanRecord = new ScanRecord(device, getInstanceId(), new Date(), name, rssi, scanRecords);
          if (listener != null) {
            listener.onVisitUpdate(scanRecord);
          }
        }
      });
    }
  }

  public void acquireWakeLock() {
    // One wake lock is created lazily and then reused. Nothing happens until powerManager is set.
    if (wakeLock == null && powerManager != null) {
      BCLog.Log.d("ValteNorBLEScheduledScanner", "mPowerManager is not null");
      // Create a new wake lock
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ValteNorBLEScheduledScanner:");
    }
    if (wakeLock != null && !wakeLock.isHeld()) {
      // Ensure we don't leak wake lock
      wakeLock.acquire();
      BCLog.Log.d("ValteNorBLEScheduledScanner", "wake lock acquired!");
    }
  }

  public void releaseWakeLock() {
    if (wakeLock != null) {
      // Ensure we don't leak wake lock
      while (wakeLock.isHeld()) {
        wakeLock.release();
        BCLog.Log.d("ValteNorBLEScheduledScanner", "wake lock released.");
      }
    }
  }

  /**
   * Stops any live schedule thread, then always starts a new one. The thread field is set to null
   * just before the check, so the else branch never runs.
   */
  public final synchronized void restartScheduleThread() {
    try {
      // Stop the thread
      while (scanScheduleThread != null && scanScheduleThread.isAlive()) {
        try {
          BCLog.Log.d("ValteNorBLEScheduledScanner", "Interrupting scan schedule thread");
          scanScheduleThread.interrupt();
          Thread.sleep(10);
        } catch (InterruptedException e) {
          BCLog.Log.e("ValteNorBLEScheduledScanner", "mScanScheduleRestartProcessor interrupted");
          // Ignore
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      scanScheduleThread = null;
      // Start the thread
      if (scanScheduleThread == null) {
        setScheduleRunning(true);
        BCLog.Log.medium("ValteNorBLEScheduledScanner", "Restart new scan schedule thread");
        scanScheduleThread = new Thread(scanScheduleProcessor, "ScanScheduleQueueProcessor");
        scanScheduleThread.setPriority(Thread.MIN_PRIORITY);
        scanScheduleThread.start();
      } else {
        releaseWakeLock();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * This is the scan-on duration. With adaptive timing, only states 1 and 2 use the configured
   * value, and every other state scans for 3000 ms.
   */
  public long getRetryDelay() {
    synchronized (applicationState) {
      if (!adaptiveTiming) {
        return scanOnMillis;
      }
      switch (applicationState) {
        case 0:
        case 3:
        case 4:
        default:
          return 3000;
        case 1:
        case 2:
          return scanOnMillis;
      }
    }
  }

  /**
   * This is the scan-off duration with adaptive timing: 29400 ms for state 0 and unknown states,
   * 9800 ms for states 3 and 4, and the configured value for states 1 and 2.
   */
  public long getTimeBetweenScans() {
    synchronized (applicationState) {
      if (!adaptiveTiming) {
        return scanOffMillis;
      }
      switch (applicationState) {
        case 0:
        default:
          return 29400; // low frequency on time between scans
        case 1:
        case 2:
          return scanOffMillis; // higher frequency on time between scans
        case 3:
        case 4:
          return 9800;
      }
    }
  }

  /*
   * Separate thread to schedule the startBleScan and stopBleScan calls
   */
  public Runnable scanScheduleProcessor = new Runnable() {
    public void run() {
      // Loop until terminated
      while (isScheduleRunning()) {
        BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleProcessor cancelAlarmManager one");
        // Any alarm is cancelled at the start of each cycle and only set again below when the
        // screen is off, so at most one alarm is pending.
        cancelAlarm();
        // Try to start the scan
        if (!ServiceLocator.getInstance().getSyncManager().locationManager.isLocationEnabled()) {
          releaseWakeLock();
          try {
            // Without location services no scan is tried. The thread retries after the scan-on
            // delay with the wake lock released.
            Thread.sleep(getRetryDelay());
          } catch (InterruptedException e) {
            BCLog.Log.d("ValteNorBLEScheduledScanner", "location manager disabled sleep interrupted");
            setScheduleRunning(false);
            return;
          }
          BCLog.Log.more("ValteNorBLEScheduledScanner", "location service disabled");
          continue;
        } else {
          if (!startBleScan()) {
            releaseWakeLock();
            try {
              Thread.sleep(getRetryDelay());
            } catch (InterruptedException e) {
              BCLog.Log.d("ValteNorBLEScheduledScanner", "did not start BLE scan sleep interrupted");
              setScheduleRunning(false);
              return;
            }
            continue;
          }
          // Sleep for the scan time
          try {
            // Wait for the scan period to expire
            Thread.sleep(getRetryDelay());
          } catch (InterruptedException e) {
            BCLog.Log.d("ValteNorBLEScheduledScanner", "Scan sleep interrupted");
            stopBleScan();
            setLastScanTime(System.currentTimeMillis());
            setScheduleRunning(false);
            releaseWakeLock();
            return;
          }
          // Try to stop the scan
          if (!stopBleScan()) {
            releaseWakeLock();
            try {
              Thread.sleep(getRetryDelay());
            } catch (InterruptedException e) {
              BCLog.Log.d("ValteNorBLEScheduledScanner", "did not stop BLE scan sleep interrupted");
              setScheduleRunning(false);
              return;
            }
            continue;
          }
          setLastScanTime(System.currentTimeMillis());
        }

        // Location is checked again because it may have been turned off while scanning. In that
        // case the loop goes straight to the next cycle without sleeping the off period.
        if (ServiceLocator.getInstance().getSyncManager().locationManager.isLocationEnabled()) {
          // If the screen is off, set the alarm
          if (isScreenOff()) {
            scheduleAlarm();
          }
          // Sleep for the duration between scans
          releaseWakeLock();
          try {
            Thread.sleep(getTimeBetweenScans());
          } catch (InterruptedException e) {
            BCLog.Log.d("ValteNorBLEScheduledScanner", "Time between scans sleep interrupted");
            setScheduleRunning(false);
            return;
          }
        } else {
          releaseWakeLock();
        }
      }
      // Cancel any pending alarms
      releaseWakeLock();
      BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleProcessor cancelAlarmManager two");
      cancelAlarm();
      BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleProcessor finished");
    }
  };

  /*
   * Separate thread to listen for and handle requests to restart the scan schedule thread
   */
  public Runnable scanRestartProcessor = new Runnable() {
    public void run() {
      // Loop until terminated
      while (isRestartRunning()) {
        // Restart requests are checked every 100 ms. The schedule flag is cleared first so the old
        // thread's loop ends even if it is not waiting in a sleep.
        if (isRestartPending()) {
          setScheduleRunning(false);
          restartScheduleThread();
          setRestartPending(false);
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleRestartProcessor interrupted");
          // An interrupt ends this thread and drops any pending restart request.
          setRestartPending(false);
          break;
        }
      }
      BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleRestartProcessor finished");
    }
  };

  @Override
  public void onBluetoothEnabled() {
    BCLog.Log.d("ValteNorBLEScheduledScanner", "restartScanning");
  }

  public abstract boolean startBleScan();

  public abstract boolean stopBleScan();
}
