/*
 * Implements the scheduled scanner's startScan and stopScan with the API 21 BluetoothLeScanner.
 * Each startScan makes a fresh random UUID as the scan ID, reports it with a start timestamp, and
 * starts an unfiltered scan whose power mode depends on the scan mode. Each result becomes a
 * BeaconPacket tagged with the current scan ID and is passed to the event listener. stopScan
 * reports the same ID when the scan ends.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.Date;
import java.util.List;
import java.util.UUID;

@TargetApi(21)
class ScheduledLollipopScanner extends ScheduledBleScanner {
    private BluetoothLeScanner leScanner;

    /**
     * bluetoothAdapter is null on devices without Bluetooth. getBluetoothLeScanner returns null
     * while Bluetooth is off, which is why startScan asks for the scanner again.
     */
    public ScheduledLollipopScanner(ScanEventListener eventListener) {
        super(eventListener);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            this.leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    @Override
    protected boolean startScan() {
        // Returning false makes the queue thread wait getRetryDelay and try again.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }
        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        try {
            UUID scanId = UUID.randomUUID();
            // The ID is stored before the listener is notified and the scan starts, so every
            // packet from this scan carries this ID.
            setScanId(scanId);
            if (scanEventListener != null) {
                BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "started scanning " + describeScanMode(getScanMode()));
                scanEventListener.onScanStarted(scanId.toString(), new Date().getTime());
            }
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(selectScanSettingsMode()).build();
            // A null filter list means every advertisement is reported.
            this.leScanner.startScan(null, scanSettings, scanCallback);
            return true;
        } catch (Exception e) {
            BCLog.Log.e("ValteNorBLEScannerScheduledLollipop", "Could not start scanning: " + e.toString());
            return false;
        }
    }

    @Override
    protected boolean stopScan() {
        try {
            BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "stopped scanning");
            if (scanEventListener != null) {
                // The stop is reported under the ID of the current scan. If stopping throws, the
                // exception is caught and false is returned.
                scanEventListener.onScanStopped(getScanId().toString(), new Date().getTime());
            }
            leScanner.stopScan(scanCallback);
            return true;
        } catch (Exception e) {
            BCLog.Log.e("ValteNorBLEScannerScheduledLollipop", "Could not stop scanning: " + e.toString());
            return false;
        }
    }

    // Scanner modes 0 and 4 scan with low power, all others with low latency
    private int selectScanSettingsMode() {
        if (getScanMode() != 4 && getScanMode() != 0) {
            BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "scan mode low latency");
            return ScanSettings.SCAN_MODE_LOW_LATENCY;
        } else {
            BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "scan mode low power");
            return ScanSettings.SCAN_MODE_LOW_POWER;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A packet is built only when the result has a scan record. It holds the scan ID, the
            // current time, the device's MAC address, the RSSI and the raw advertisement bytes.
            if (result != null && result.getScanRecord() != null && scanEventListener != null) {
                BeaconPacket bbp = new BeaconPacket(getScanId(),new Date(), result.getDevice().getAddress(),
                        result.getRssi(),result.getScanRecord().getBytes());
                if (bbp != null) {
                    scanEventListener.onScanResult(bbp);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are passed one at a time through onScanResult, so they are handled
            // exactly like single results.
            BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "onBatchScanResults: " + results.toString());
            for (ScanResult result : results) {
                this.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failures are only logged. startScan has already returned true, so the queue loop
            // runs the scan window as usual.
            BCLog.Log.d("ValteNorBLEScannerScheduledLollipop", "onscanfailed:" + errorCode);
        }
    };
}
