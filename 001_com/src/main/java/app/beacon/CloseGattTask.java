package app.beacon;

import java.util.TimerTask;

/**
 * Disconnects and closes the manager's GATT, then clears it so a later command starts from a new
 * connection.
 */
public class CloseGattTask extends TimerTask {
    public final CommandCallbacks callbacks;

    public CloseGattTask(final CommandCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        // Any exception, including a GATT already cleared by an earlier close, is swallowed so the
        // timer thread never throws.
        try {
            callbacks.manager.getGatt().disconnect();
            callbacks.manager.getGatt().close();
            callbacks.manager.setGatt(null);
        } catch (Exception e) {

        }
    }
}
