/*
 * Scans for BLE devices with the older BluetoothAdapter.startLeScan API, passing each
 * advertisement to onDeviceFound with the device name, signal strength and raw scan record. Each
 * start makes a fresh scan instance id and reports it to the listener with a start time, and each
 * stop reports the id current at that moment with a stop time, so start and stop events can be
 * paired by id.
 */
package app.beacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCLog;

import java.util.List;
import java.util.UUID;

/*
 * Handles BLE scanning for Android Jelly Bean modules.
 */

public class JellyBeanScanner extends BleScheduledScanner {

    public JellyBeanScanner(ScanCallback listener) {
        super(listener);
        // The default adapter is null on devices without Bluetooth; both scan methods then return
        // false.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @SuppressLint("NewApi")
    public final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            onDeviceFound(bluetoothDevice, bluetoothDevice.getName(), rssi, scanRecord);
        }
    };

    /**
     * Region updates have no effect on this scanner.
     */
    @Override
    public void onBeaconRegionsUpdated(List<BCBeaconRegion> regions) {
    }

    @Override
    @SuppressLint("NewApi")
    public boolean startBleScan() {
        if (btAdapter == null || !btAdapter.isEnabled()) {
            BCLog.Log.less("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
            return false;
        }

        try {
            // The new id is stored before onScanStart so stopBleScan reports the same id;
            // onScanStart is sent even if startLeScan then fails.
            UUID beaconInstanceId = UUID.randomUUID();
            setInstanceId(beaconInstanceId);
            if (listener != null) {
                BCLog.Log.more("ValteNorBLEScannerJellyBean", "started scanning %s", describeState(getApplicationState()));
                listener.onScanStart(beaconInstanceId.toString(), System.currentTimeMillis());
            }
            // On a refused start, stopLeScan is still called on the callback before returning
            // false.
            if (!btAdapter.startLeScan(scanCallback)) {
                BCLog.Log.less("ValteNorBLEScannerJellyBean", "mBtAdapter could not start Le Scan");
                btAdapter.stopLeScan(scanCallback);
                return false;
            }

            return true;
        } catch (Exception e) {
            BCLog.Log.less("ValteNorBLEScannerJellyBean", "Could not start scanning: %s", e);
            return false;
        }

    }

    @Override
    @SuppressLint("NewApi")
    public boolean stopBleScan() {
        // With the adapter off or missing, the listener gets no onScanStop.
        if (btAdapter == null || !btAdapter.isEnabled()) {
            BCLog.Log.less("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
            return false;
        }
        try {
            BCLog.Log.d("ValteNorBLEScannerJellyBean", "stopped scanning");
            if (listener != null) {
                listener.onScanStop(getInstanceId().toString(), System.currentTimeMillis());
            }
            btAdapter.stopLeScan(scanCallback);

            return true;
        } catch (Exception e) {
            BCLog.Log.e("ValteNorBLEScannerJellyBean", "Could not stop scanning: %s", e);
            return false;
        }

    }
}
