/*
 * Opens a GATT connection to one device and stores it in the manager shared with CommandCallbacks.
 * It then raises the connection priority and reports 15 percent progress for the current command.
 * If connectGatt returns null, the current command is failed instead.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.ValteNorSDKService;

public class ConnectGattTask implements Runnable {
    public final CommandCallbacks callbacks;
    public final BluetoothDevice device;

    public ConnectGattTask(final CommandCallbacks callbacks, final BluetoothDevice device) {
        this.callbacks = callbacks;
        this.device = device;
    }

    @Override
    public void run() {
        // From API 23 the LE transport is requested explicitly, and older versions use the
        // overload without a transport argument. In both cases autoConnect is false.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            callbacks.manager.setGatt(device.connectGatt(ValteNorSDKService.getServiceContext(), false, callbacks.manager.getGattCallback(), BluetoothDevice.TRANSPORT_LE));
        } else {
            callbacks.manager.setGatt(device.connectGatt(ValteNorSDKService.getServiceContext(), false, callbacks.manager.getGattCallback()));
        }

        // Failing through onCommandFailed completes the command on the manager and invokes its
        // callback.
        if (callbacks.manager.getGatt() == null) {
            callbacks.onCommandFailed(callbacks.manager.getCurrentCommand(), new BCError(-1, "BluetoothGatt is null"));
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            callbacks.manager.getGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        // Progress 15 only marks that the connect attempt has started.
        callbacks.manager.notifyProgress(callbacks.manager.getCurrentCommand(), 15, "Connecting...");

        BCLog.Log.d("BCBeaconCommandManager", "start to connect %s", device.getAddress());
    }
}
