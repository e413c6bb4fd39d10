/*
 * Scans for Bluetooth Low Energy devices through the Samsung GATT library and forwards each result
 * to the caller's handler. Results use the same message code and Bundle keys as the platform
 * client. The constructor requests a GATT profile proxy; gatt is filled in only when
 * serviceListener reports the connection, and until then start and stop calls return without
 * effect. startScanning registers four local broadcast receivers whose events restart the scan,
 * then starts a thread that calls startScan in a loop until scanning is stopped or the thread is
 * interrupted. Scan results arrive on gattCallback.onScanResult.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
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

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.UUID;

/**
 * Handles Bluetooth Low Energy scanning with the Samsung BLE GATT API.
 */
/* package */class BLESamsungClient implements BLEClient {
  private volatile BluetoothAdapter bluetoothAdapter;
  /**
   * Set by serviceListener on connect and cleared on disconnect; it is volatile so that the scan
   * thread sees those updates.
   */
  private volatile BluetoothGatt gatt;
  private Handler locationManagerHandler;

  /**
   * Static, so one scan thread reference is shared by all instances of this class.
   */
  private static Thread scanThread;
  private volatile boolean scanning;
  private volatile boolean busy = false;
  /**
   * Set true by the scan loop after each startScan call and false again in stopScanThread.
   */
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

  private synchronized void setStopPending(boolean stopPending) {
    this.stopPending = stopPending;
  }

  public BLESamsungClient() {
    scanning = false;
    restartingScan = false;

    if (bluetoothAdapter == null) {
      setBusy(true);
      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      setBusy(false);
      if (bluetoothAdapter == null) {
        return;
      }
    }

    Context context = (Context)BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
    // The proxy arrives later, asynchronously; profile number 7 is the same value that
    // serviceListener checks before storing the proxy in gatt.
    BluetoothGattAdapter.getProfileProxy(context, serviceListener, 7);
  }

  @Override
  public void setLocationManagerHandler(Handler locationManagerHandler) {
    this.locationManagerHandler = locationManagerHandler;
  }

  @Override
  public synchronized void startScanning() {
    Context context = (Context)BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();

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
    Context context = (Context)BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();

    if (context != null) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(backgroundReceiver);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(foregroundReceiver);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(enterSiteReceiver);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(exitAllSitesReceiver);
    }

    stopScanThread();
  }

  @Override
  public synchronized boolean isPeripheralScanningEnabled() {
    if (scanning || restartingScan) {
      return true;
    }
    return false;
  }

  @Override
  public synchronized boolean isPoweredOn() {
    // Reports false when no Bluetooth adapter exists.
    return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
  }

  /**
   * Returns null until the GATT proxy has connected; after that, the lookup is delegated to the
   * proxy.
   */
  public BluetoothGattService getService(BluetoothDevice device, UUID serviceUUID) {
    if (gatt != null) {
      Log.d("BLESamsungClient", "getService() - ServiceUUID=" + serviceUUID);
      return gatt.getService(device, serviceUUID);
    }
    return null;
  }

  // Restarts scanning by stopping and starting the scan thread.
  private synchronized void restartScan() {
    Log.d("BLESamsungClient", "Restarting scan for peripherals");
    // Stop runs first so that scanning is false and the static thread reference is null, which
    // lets startScanThread create a new thread.
    restartingScan = true;
    stopScanThread();
    startScanThread();
    restartingScan = false;
  }

  private void startScanThread() {
    // The guard is on gatt rather than the adapter, so a startScanning call before the proxy
    // connects registers the receivers but starts no thread.
    if (gatt == null) {
      return;
    }

    while (isBusy()) {
      SystemClock.sleep(100);
    }

    if (!scanning) {
      if (BLESamsungClient.scanThread == null) {
        Log.d("BLESamsungClient", "BLESamsungClient started scanning for BLE Devices");
        // The thread starts before scanning is set to true. Its first isScanning call waits for
        // this object's lock, which the synchronized caller holds, so it sees true.
        BLESamsungClient.scanThread = new Thread(scanRunnable, "BLESamsungScanScheduleThread");
        BLESamsungClient.scanThread.start();
      }
      scanning = true;
    }
  }

  private void stopScanThread() {
    if (gatt == null) {
      return;
    }

    if (scanning) {
      // Stops the proxy's scan first. The loop in scanRunnable also exits, because its next
      // isScanning call waits for the lock and then sees false.
      gatt.stopScan();
      Log.d("BLESamsungClient", "BLESamsungClient stopped scanning for BLE Devices");

      if (BLESamsungClient.scanThread != null) {
        // Clearing the static reference lets the next startScanThread create a new thread.
        BLESamsungClient.scanThread.interrupt();
        BLESamsungClient.scanThread = null;
      }
      scanning = false;
      setStopPending(false);
    }
  }

  // The runnable to start a scan on the thread.
  private Runnable scanRunnable = new Runnable() {
    @Override
    public void run() {
      // Calls startScan repeatedly while scanning, without pausing, until stopped or interrupted;
      // after an interrupt the thread ends.
      while (isScanning() && !Thread.currentThread().isInterrupted()) {
        while (isScanning() && !Thread.currentThread().isInterrupted()) {
          // Reading the volatile field once into a local means a disconnect that nulls gatt
          // between the check and the call cannot cause a null dereference; if the proxy is gone,
          // the thread ends.
          BluetoothGatt currentGatt = gatt;
          if (currentGatt == null) {
            return;
          }
          currentGatt.startScan();
          // Each pass takes this object's lock in isScanning and again here, so stop and restart
          // calls can run between iterations.
          setStopPending(true);
        }
      }
    }
  };

  private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
      // Only the profile requested in the constructor is handled; gattCallback is registered with
      // the proxy as the receiver of its callbacks.
      if (profile == 7) {
        gatt = (BluetoothGatt) proxy;
        gatt.registerApp(gattCallback);
      }
    }

    @Override
    public void onServiceDisconnected(int profile) {
      if (profile == 7) {
        // After gatt is cleared, start and stop calls return early, and a running scan loop ends
        // at its null check.
        if (gatt != null) {
          gatt.unregisterApp();
          gatt = null;
        }
      }
    }
  };

  private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
      Bundle deviceBundle = new Bundle();
      // Same message code 51 and Bundle keys as the platform client, so one handler can read
      // results from either client.
      Message message = Message.obtain(locationManagerHandler, 51);

      deviceBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
      deviceBundle.putInt(BluetoothDevice.EXTRA_RSSI, rssi);
      deviceBundle.putByteArray("ValteNorSDK_SCAN_RECORD", scanRecord);
      message.setData(deviceBundle);
      message.sendToTarget();
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
      Log.d("BLESamsungClient", " Client onConnectionStateChange (" + device.getAddress() + ")");
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
      Log.d("BLESamsungClient", "onCharacteristicChanged()");
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, int status) {
      Log.d("BLESamsungClient", "onServicesDiscovered()");
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
      Log.d("BLESamsungClient", "onCharacteristicRead()");
    }

    public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
      Log.i("BLESamsungClient", "onDescriptorRead");
    };

    @Override
    public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status) {
      Log.i("BLESamsungClient", "onRssiRead rssi value is " + rssi);
    }
  };

  // The following Receivers monitor the state of the app and restart the scan when there is a change.
  private BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
    // Each of the four app-state broadcasts restarts the scan in the same way.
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
