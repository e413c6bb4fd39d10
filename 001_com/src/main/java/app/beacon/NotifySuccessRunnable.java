/*
 * Posted once service discovery succeeds; calls success(null) on the current command, or does
 * nothing if none is current.
 */
package app.beacon;

public class NotifySuccessRunnable implements Runnable {
    public final GattCallback callback;

    public NotifySuccessRunnable(GattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.manager.getCurrentCommand() != null) {
            callback.manager.getCurrentCommand().success(null);
        }
    }
}
