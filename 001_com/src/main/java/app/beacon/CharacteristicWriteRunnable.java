/*
 * Passes a successfully written characteristic to the current command's success on the main-thread
 * handler; with no current command the event is dropped and no teardown happens.
 */
package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicWriteRunnable implements Runnable {
    public final GattCallback callback;
    public final BluetoothGattCharacteristic characteristic;

    public CharacteristicWriteRunnable(GattCallback callback, BluetoothGattCharacteristic characteristic) {
        this.callback = callback;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        if (this.callback.manager.getCurrentCommand() != null) {
            this.callback.manager.getCurrentCommand().success(characteristic);
        }
    }
}
