/*
 * Scans for Bluetooth Low Energy devices through the platform BluetoothAdapter and forwards each
 * result as a message to the handler given by setLocationManagerHandler, so that handler must be
 * set before results arrive. startScanning registers four local broadcast receivers for
 * background, foreground, site entry and exit-all-sites events, then starts a scan thread. Each of
 * those broadcasts restarts the scan by stopping and starting the thread. The scan thread makes
 * one startLeScan call; results then arrive on leScanCallback, which packs the device, RSSI and
 * raw scan record into a Bundle. stopScanning unregisters the receivers and ends the scan.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Handles Bluetooth Low Energy scanning with the Android {@link BluetoothAdapter} API.
 */
@TargetApi(18)
class BLEAndroidClient implements BLEClient {
  /**
   * Stays null when the device has no Bluetooth adapter; startScanThread and stopScanThread then
   * return at once and isPoweredOn reports false.
   */
  private volatile BluetoothAdapter bluetoothAdapter;
  private Handler locationManagerHandler;

  /**
   * Static, so one thread reference is shared by all instances of this class; startScanThread
   * creates a thread only while it is null.
   */
  private static Thread scanThread;
  /**
   * True from startScanThread until stopScanThread; it stops a second start from creating another
   * thread.
   */
  private volatile boolean scanning;
  /**
   * True only while the constructor fetches the default adapter; startScanThread waits in 100 ms
   * steps until it clears.
   */
  private volatile boolean busy = false;
  private volatile boolean stopPending = false;
  private volatile boolean restartingScan;

  private synchronized boolean isScanning() {
    return scanning;
  }

  @Override
  public synchronized boolean isRestartingScan() {
    return restartingScan;
  }

  private synchronized boolean isBusy() {
    return busy;
  }

  private synchronized void setBusy(boolean busy) {
    this.busy = busy;
  }

  private synchronized void resetStopPending(boolean stopPending) {
    this.stopPending = false;
  }

  public BLEAndroidClient() {
    scanning = false;
    restartingScan = false;

    if (bluetoothAdapter == null) {
      // The busy flag brackets the adapter lookup so that startScanThread waits for the lookup to
      // finish.
      setBusy(true);
      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      setBusy(false);
      if (bluetoothAdapter == null) {
        return;
      }
    }
  }

  @Override
  public void setLocationManagerHandler(Handler locationManagerHandler) {
    this.locationManagerHandler = locationManagerHandler;
  }

  @Override
  public synchronized boolean isPeripheralScanningEnabled() {
    if (scanning || restartingScan) {
      return true;
    }
    return false;
  }

  @Override
  public synchronized void startScanning() {
    // The application context is held weakly and may be null; the receivers are then not
    // registered, but the scan thread still starts.
    Context context =
        (Context) BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();

    if (context != null) {
      LocalBroadcastManager.getInstance(context).registerReceiver(backgroundReceiver,
          new IntentFilter("com.valtenor.sdk.ACTION_DID_ENTER_BACKGROUND"));
      LocalBroadcastManager.getInstance(context).registerReceiver(foregroundReceiver,
          new IntentFilter("com.valtenor.sdk.ACTION_DID_ENTER_FOREGROUND"));
      LocalBroadcastManager.getInstance(context).registerReceiver(enterSiteReceiver,
          new IntentFilter("com.valtenor.sdk.ACTION_DID_ENTER_A_SITE"));
      LocalBroadcastManager.getInstance(context).registerReceiver(exitAllSitesReceiver,
          new IntentFilter("com.valtenor.sdk.ACTION_DID_EXIT_ALL_SITES"));
    }

    startScanThread();
  }

  @Override
  public synchronized void stopScanning() {
    // If the context is gone, the receivers are not unregistered, but the scan is still stopped.
    Context context =
        (Context) BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();

    if (context != null) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(backgroundReceiver);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(foregroundReceiver);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(enterSiteReceiver);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(exitAllSitesReceiver);
    }

    stopScanThread();
  }

  @Override
  public synchronized boolean isPoweredOn() {
    // Reports false when the device has no Bluetooth adapter, since the field then stays null.
    return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
  }

  // Restarts scanning by stopping and starting the scan thread.
  private synchronized void restartScan() {
    Log.d("BLEAndroidClient", "Restarting scan for peripherals");
    // Stop comes first so that scanning is false and the thread reference is cleared; only then
    // does startScanThread create a fresh thread.
    restartingScan = true;
    stopScanThread();
    startScanThread();
    restartingScan = false;
  }

  private void startScanThread() {
    if (bluetoothAdapter == null) {
      return;
    }

    while (isBusy()) {
      SystemClock.sleep(100);
    }

    // Does nothing when already scanning; if an old thread reference is still set, no new thread
    // is created but scanning is still marked true.
    if (!scanning) {
      if (scanThread == null) {
        Log.d("BLEAndroidClient", "BLEAndroidClient started scanning for BLE Devices");
        // The thread starts before scanning is set to true. Its isScanning check is synchronized
        // on this object, which every caller of this method holds, so the check sees true once the
        // caller returns.
        scanThread = new Thread(scanRunnable, "BLEAndroidScanScheduleThread");
        scanThread.start();
      }
      scanning = true;
    }
  }

  private void stopScanThread() {
    if (bluetoothAdapter == null) {
      return;
    }

    if (scanning) {
      // The same callback instance passed to startLeScan is given here, which is how the adapter
      // identifies the scan to stop.
      bluetoothAdapter.stopLeScan(leScanCallback);
      Log.d("BLEAndroidClient", "BLEAndroidClient stopped scanning for BLE Devices");

      if (scanThread != null) {
        // The scan itself is ended by stopLeScan above; the interrupt only keeps a thread that has
        // not yet reached startLeScan from starting one.
        scanThread.interrupt();
        scanThread = null;
      }
      scanning = false;
      resetStopPending(false);
    }
  }

  // The runnable to start a scan on the thread.
  private Runnable scanRunnable = new Runnable() {
    @Override
    public void run() {
      // Skips the scan if it was stopped or interrupted before this thread ran; otherwise it
      // starts one continuous scan and the thread ends.
      if (!isScanning() || Thread.currentThread().isInterrupted()) {
        return;
      }

      bluetoothAdapter.startLeScan(leScanCallback);
    }
  };

  /**
   * This feature requires Android Version 4.3 or later.
   */
  private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
      // Forward the scanned device, its rssi and scan record to the location manager handler.
      Bundle deviceBundle = new Bundle();

      // Message code 51 and these Bundle keys must match what the receiving handler reads; the
      // custom key carries the raw advertisement bytes.
      Message message = Message.obtain(locationManagerHandler, 51);
      deviceBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
      deviceBundle.putInt(BluetoothDevice.EXTRA_RSSI, rssi);
      deviceBundle.putByteArray("ValteNorSDK_SCAN_RECORD", scanRecord);
      message.setData(deviceBundle);
      message.sendToTarget();
    }
  };

  // The following Receivers monitor the state of the app and restart the scan when there is a change.
  private BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
    // All four receivers react the same way: any app-state change restarts the scan.
    @Override
    public void onReceive(Context context, Intent message) {
      restartScan();
    }
  };

  private BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent message) {
      restartScan();
    }
  };

  private BroadcastReceiver enterSiteReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent message) {
      restartScan();
    }
  };

  private BroadcastReceiver exitAllSitesReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent message) {
      restartScan();
    }
  };
}
