/*
 * Final teardown step, run 60 ms after DisconnectRunnable: closes the manager's gatt and sets it
 * to null, and still sets it to null when close throws.
 */
package app.beacon;

public class CloseGattRunnable implements Runnable {
    public final DisconnectRunnable disconnectRunnable;

    public CloseGattRunnable(DisconnectRunnable disconnectRunnable) {
        this.disconnectRunnable = disconnectRunnable;
    }

    @Override
    public void run() {
        try {
            if (disconnectRunnable.manager.getGatt() != null) {
                disconnectRunnable.manager.getGatt().close();
            }
        } catch (Exception e) {

        }
        disconnectRunnable.manager.setGatt(null);
    }
}
