/*
 * Delivers a characteristic notification to the current command on the main-thread handler, using
 * the value captured when GattCallback received it. The value is written back onto the
 * characteristic just before success, so the command reads this notification's bytes; with no
 * current command, the connection is torn down through completeCommand(null).
 */
package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valtenor.sdk.BCLog;

public class CharacteristicChangedRunnable implements Runnable {
    public final GattCallback callback;
    public final BluetoothGattCharacteristic characteristic;
    // the value of this notification, before a later one replaces it on the shared characteristic
    public final byte[] value;

    public CharacteristicChangedRunnable(GattCallback callback, BluetoothGattCharacteristic characteristic) {
        this.callback = callback;
        this.characteristic = characteristic;
        this.value = characteristic.getValue();
    }

    @Override
    public void run() {
        BCLog.Log.d("BCBeaconCommandManager", "onCharacteristicChanged is called %s", characteristic.getUuid().toString());
        if (this.callback.manager.getCurrentCommand() != null) {
            characteristic.setValue(value);
            this.callback.manager.getCurrentCommand().success(characteristic);
        } else {
            this.callback.manager.completeCommand(null);
        }
    }
}
