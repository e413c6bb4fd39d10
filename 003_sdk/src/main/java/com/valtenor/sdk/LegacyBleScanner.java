/*
 * BLE scanner built on the BluetoothAdapter LeScanCallback API. It supplies ScheduledBleScanner's
 * startScan and stopScan by wrapping startLeScan and stopLeScan. Each advertisement found is
 * wrapped in a BeaconPacket tagged with the current scan id and passed to the listener.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Date;
import java.util.UUID;

class LegacyBleScanner extends ScheduledBleScanner {

    // ********************* Constructors ********************* //

    public LegacyBleScanner(ScanEventListener scanCallback) {
        super(scanCallback);
        // The default adapter may be null. In that case startScan and stopScan return false.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    // ********************* Scan Start / Stop ********************* //

    @SuppressLint("NewApi")
    @Override
    protected boolean startScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            try {
                // Each scan gets a fresh id, stored before the listener is notified.
                // onScanStarted, the packets and onScanStopped therefore all carry the same id.
                java.util.UUID scanId = UUID.randomUUID();
                setScanId(scanId);
                if (scanCallback != null) {
                    BCLog.Log.d("ValteNorBLEScannerJellyBean", "started scanning " + stateName(getScanState()));
                    scanCallback.onScanStarted(scanId.toString(), new Date().getTime());
                }
                if (bluetoothAdapter.startLeScan(leScanCallback)) {
                    return true;
                } else {
                    BCLog.Log.d("ValteNorBLEScannerJellyBean", "mBtAdapter could not start Le Scan");
                    // After a refused start, stops with the same callback and falls through to
                    // return false.
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            } catch (Exception e) {
                BCLog.Log.e("ValteNorBLEScannerJellyBean", "Could not start scanning: " + e.toString());
            }
        }
        // Returns false when the adapter is missing or disabled, when the start was refused, or
        // when it threw.
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    protected boolean stopScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            try {
                BCLog.Log.d("ValteNorBLEScannerJellyBean", "stopped scanning");
                if (scanCallback != null) {
                    // Reports the id stored by the last startScan, so this stop pairs with that
                    // start.
                    scanCallback.onScanStopped(getScanId().toString(), new Date().getTime());
                }
                bluetoothAdapter.stopLeScan(leScanCallback);
                return true;
            } catch (Exception e) {
                BCLog.Log.e("ValteNorBLEScannerJellyBean", "Could not stop scanning: " + e.toString());
            }
        }
        return false;
    }


    // ----------------------------------------------------------------
    // BLE scan callback method.
    // The method is called when an ble device has been found
    // ----------------------------------------------------------------

    @SuppressLint("NewApi")
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanCallback != null) {
                // The time is taken on arrival, and the scan id is whatever startScan last stored.
                BeaconPacket packet = new BeaconPacket(getScanId(), new Date(), device.getAddress(), rssi, scanRecord);
                if (packet != null) {
                    scanCallback.onScanResult(packet);
                }
            }
        }
    };
}
