/*
 * First teardown step, posted 30 ms after completeCommand: disconnects the gatt, ignoring any
 * exception, then always schedules CloseGattRunnable 60 ms later to close it.
 */
package app.beacon;

public class DisconnectRunnable implements Runnable {

    public final BeaconCommandManager manager;

    public DisconnectRunnable(BeaconCommandManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            if (manager.getGatt() != null) {
                manager.getGatt().disconnect();
            }
        } catch (Exception e) {

        }
        manager.getHandler().postDelayed(new CloseGattRunnable(this), 60);
    }
}
