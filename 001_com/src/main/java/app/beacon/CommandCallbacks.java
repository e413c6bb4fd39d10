/*
 * Implements the peripheral operations a beacon command needs on top of one shared
 * BeaconCommandManager, which holds the current command, the GATT connection, the discovered
 * service and the handler. Connecting posts a ConnectGattTask to the manager's handler, so the
 * GATT is opened there rather than in this call. Disconnecting clears the service at once and
 * schedules a CloseGattTask one second later. Finishing and failing both complete the command on
 * the manager first and then invoke the command's own callback.
 */
package app.beacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.ValteNorSDKService;

public class CommandCallbacks implements CommandPeripheral {

    public final BeaconCommandManager manager;

    public CommandCallbacks(BeaconCommandManager manager) {
        this.manager = manager;
    }

    @Override
    public BluetoothDevice findPeripheral(String serial) {
        // The serial is only checked for null and logged; the device comes from the cache entry
        // for the manager's current command, so null is returned when there is no current command,
        // it has no beacon, or the cache has no match.
        if (serial == null)
            return null;

        BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM retrieving peripheral %s", serial);

        if(manager.getCurrentCommand() != null && manager.getCurrentCommand().mBeacon != null) {
            BCBeaconInternal beacon = ServiceLocator.getInstance().getBeaconCache().findCachedBeacon(manager.getCurrentCommand().mBeacon);
            return beacon != null ? beacon.getDevice() : null;
        }

        return null;
    }

    @Override
    public BluetoothGatt getGatt() {
        return manager.getGatt();
    }

    @Override
    public BluetoothGattService getService() { return manager.getService(); }

    @Override
    @SuppressLint("NewApi")
    public void connectPeripheral(final BluetoothDevice device) {
        // Without a device or a service context the call returns silently, and no failure is
        // reported to the command.
        if (device == null) {
            return;
        }
        if (ValteNorSDKService.getServiceContext() == null) {
            return;
        }

        BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM connecting peripheral %s", device.getAddress());

        // The manager's GATT is set later by the posted task, not by this call.
        manager.getHandler().post(new ConnectGattTask(this, device));
    }

    @Override
    @SuppressLint("NewApi")
    public void disconnectPeripheral(BluetoothDevice device) {
        if (device != null) {
            BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM disconnecting peripheral %s", device.getAddress());
        }

        // Nothing is scheduled unless the manager holds a GATT.
        if (manager.getGatt() != null) {
            // Clearing the service first makes getService return null during the one-second wait
            // before the close.
            manager.setService(null);

            // The GATT connection is closed after a short delay
            new java.util.Timer().schedule(
                    new CloseGattTask(this),
                    1000
            );
        }
    }

    @Override
    public void onCommandFinished(BCBeaconCommand command) {
        if (command != null) {
            BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM command for peripheral %s did finish", command.getPeripheralIdentifier());
            // The command is completed on the manager before its callback runs.
            manager.completeCommand(command);
            // Success is reported to the callback as a BCError with code 0.
            BCError error = new BCError(0, "no error.");
            if (command.getBeaconCommandCallback() != null)
                command.getBeaconCommandCallback().onDidComplete(error);
        }
    }

    @Override
    public void onCommandFailed(BCBeaconCommand command, BCError error) {
        if (command != null) {
            BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandManager command for peripheral %s did fail to finish with error %s", command.getPeripheralIdentifier(), error.getMessage());
            // The given error is passed to the callback unchanged.
            manager.completeCommand(command);
            if (command.getBeaconCommandCallback() != null)
                command.getBeaconCommandCallback().onDidComplete(error);
        }
    }
}
