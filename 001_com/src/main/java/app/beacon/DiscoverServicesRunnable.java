/*
 * Starts service discovery on the main-thread handler after a connect; any exception, including
 * one from a null gatt, is only printed.
 */
package app.beacon;

public class DiscoverServicesRunnable implements Runnable {
    public final GattCallback callback;

    public DiscoverServicesRunnable(GattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            callback.manager.getGatt().discoverServices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
