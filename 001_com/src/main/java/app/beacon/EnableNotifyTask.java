/*
 * Enables indications on the response characteristic. It turns on local notification for it,
 * writes the indication value to its Client Characteristic Configuration descriptor (UUID 0x2902),
 * and switches the command's result callback to indicationCallback, whose descriptor branch then
 * sends the first request chunk.
 */
package app.beacon;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.valtenor.sdk.BCLog;

import java.util.UUID;

public class EnableNotifyTask implements Runnable {
    public final DiscoverCallback callback;
    public final BluetoothGattCharacteristic characteristic;

    public EnableNotifyTask(DiscoverCallback callback, BluetoothGattCharacteristic characteristic) {
        this.callback = callback;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        try {
            BluetoothGatt gatt = BeaconDataRequestCommand.getGatt(callback.request);
            gatt.setCharacteristicNotification(characteristic, true);
            UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
            // If the characteristic lacks that descriptor, getDescriptor returns null and the
            // resulting exception is caught and printed, leaving the result callback unchanged.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            BeaconDataRequestCommand.getGatt(callback.request).writeDescriptor(descriptor);
            callback.request.setBeaconCommandResultCallback(callback.request.indicationCallback);
            BCLog.Log.d(BeaconDataRequestCommand.TAG, "set char notification and write control data");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
