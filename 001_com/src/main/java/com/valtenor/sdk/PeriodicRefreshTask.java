package com.valtenor.sdk;

public class PeriodicRefreshTask implements Runnable {
    public final LocationChangeListener listener;

    public PeriodicRefreshTask(LocationChangeListener listener) {
        this.listener = listener;
    }

    /** Registers for location updates again while the manager is still running */
    @Override
    public void run() {
        // Re-registers only while running, so a stop during the delay ends the refresh cycle.
        if (listener.manager.isRunning()) {
            listener.manager.registerLocationChanged();
        }
    }
}
