/*
 * Passes a successfully written descriptor to the current command's success on the main-thread
 * handler; GattCallback posts it only for GATT_SUCCESS, and it does nothing when no command is
 * current.
 */
package app.beacon;

import android.bluetooth.BluetoothGattDescriptor;

public class DescriptorWriteRunnable implements Runnable {
    public final GattCallback callback;
    public final BluetoothGattDescriptor descriptor;

    public DescriptorWriteRunnable(GattCallback callback, BluetoothGattDescriptor descriptor) {
        this.callback = callback;
        this.descriptor = descriptor;
    }

    @Override
    public void run() {
        if (this.callback.manager.getCurrentCommand() != null) {
            this.callback.manager.getCurrentCommand().success(descriptor);
        }
    }
}
