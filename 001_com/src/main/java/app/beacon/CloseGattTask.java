package app.beacon;

import android.bluetooth.BluetoothGatt;

import java.util.TimerTask;

/**
 * Disconnects and closes the GATT the manager held when the task was made, then clears it from the
 * manager unless a later command has opened a new one, so that command keeps its connection.
 */
public class CloseGattTask extends TimerTask {
    public final CommandCallbacks callbacks;
    public final BluetoothGatt gatt;

    public CloseGattTask(final CommandCallbacks callbacks) {
        this.callbacks = callbacks;
        this.gatt = callbacks.manager.getGatt();
    }

    @Override
    public void run() {
        // Any exception, including a GATT already cleared by an earlier close, is swallowed so the
        // timer thread never throws.
        try {
            gatt.disconnect();
            gatt.close();
            if (callbacks.manager.getGatt() == gatt) callbacks.manager.setGatt(null);
        } catch (Exception e) {

        }
    }
}
