package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valtenor.sdk.BCLog;

public class CharacteristicChangedRunnable implements Runnable {
    public final GattCallback callback;
    public final BluetoothGattCharacteristic characteristic;

    public CharacteristicChangedRunnable(GattCallback callback, BluetoothGattCharacteristic characteristic) {
        this.callback = callback;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        BCLog.Log.d("BCBeaconCommandManager", "onCharacteristicChanged is called %s", characteristic.getUuid().toString());
        // With no current command, a notification tears down the connection through
        // completeCommand(null).
        if (this.callback.manager.getCurrentCommand() != null) {
            this.callback.manager.getCurrentCommand().success(characteristic);
        } else {
            this.callback.manager.completeCommand(null);
        }
    }
}
