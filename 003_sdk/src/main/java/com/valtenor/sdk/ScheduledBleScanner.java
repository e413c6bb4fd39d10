/*
 * Runs BLE scanning on a schedule, using two background threads stored in static fields that every
 * instance shares. The queue thread repeats one cycle: reset the scan state, wait while location
 * is disabled, start a scan through the subclass's startScan, let it run for getRetryDelay, stop
 * it, save the results if asked to, then sleep for getScanInterval. The restart thread checks the
 * scanActive flag every 100 ms, and when restart has set it, replaces the queue thread. start must
 * come before stop. stop interrupts both threads and waits until they end before it stops the scan
 * and clears the state.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.os.PowerManager;

abstract class ScheduledBleScanner extends BaseScanner {

    /**
     * Restart request flag. restart sets it, and the restart thread consumes it by replacing the
     * queue thread and then clearing it.
     */
    private volatile Boolean scanActive;

    protected boolean isScanActive() {
        synchronized (scanActive) {
            return scanActive;
        }
    }

    protected void setScanActive(boolean active) {
        synchronized (scanActive) {
            scanActive = active;
        }
    }

    /**
     * Loop condition of the queue thread. Clearing it ends the loop at the next check.
     */
    private volatile Boolean queueActive;

    protected boolean isQueueActive() {
        synchronized (queueActive) {
            return queueActive;
        }
    }

    protected void setQueueActive(boolean active) {
        synchronized (queueActive) {
            queueActive = active;
        }
    }

    /**
     * Loop condition of the restart thread. stop clears it before interrupting the thread.
     */
    private volatile Boolean restartActive;

    protected boolean isRestartActive() {
        synchronized (restartActive) {
            return restartActive;
        }
    }

    protected void setRestartActive(boolean active) {
        synchronized (restartActive) {
            restartActive = active;
        }
    }

    /**
     * These are static, so they are shared by all instances. start creates a thread only when its
     * field is null, so a second scanner's start reuses threads that are already running.
     */
    protected static volatile Thread queueThread;
    protected static volatile Thread restartThread;

    /**
     * Created the first time acquireWakeLock finds powerManager non-null.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * The three Boolean fields must be set here, before any getter or setter runs, because
     * synchronizing on a null field throws a NullPointerException.
     */
    public ScheduledBleScanner(ScanEventListener eventListener) {
        super(eventListener);
        scanActive = false;
        queueActive = false;
        restartActive = false;
    }

    @Override
    public void start() {
        // Calling start again while started does nothing. prepareScan runs before either thread
        // starts.
        if (!isStarted()) {
            BCLog.Log.d("ValteNorBLEScheduledScanner", "startScanning");

            prepareScan();

            if (queueThread == null) {
                setQueueActive(true);
                BCLog.Log.d("ValteNorBLEScheduledScanner", "Starting new scan schedule thread");
                queueThread = new Thread(queueRunnable, "ScanScheduleQueueProcessor");
                queueThread.setPriority(Thread.MIN_PRIORITY);
                queueThread.start();
            }
            if (restartThread == null) {
                setRestartActive(true);
                BCLog.Log.d("ValteNorBLEScheduledScanner", "Starting new scan restart schedule thread");
                restartThread = new Thread(restartRunnable, "ScanScheduleRestartProcessor");
                restartThread.setPriority(Thread.MIN_PRIORITY);
                restartThread.start();
            }
            setStarted(true);

        }
    }

    @Override
    @SuppressLint("NewApi")
    public void stop() {
        if (this.isStarted()) {
            BCLog.Log.d("ValteNorBLEScheduledScanner", "stopScanning");

            cancelPendingScans();

            setQueueActive(false);
            setRestartActive(false);
            setScanActive(false);

            if (queueThread != null) {
                queueThread.interrupt();
            }
            if (restartThread != null) {
                restartThread.interrupt();
            }

            // Waits in 10 ms steps until both threads have ended. If this wait is interrupted, the
            // interrupt is logged and the wait goes on. The fields are set to null only
            // afterwards, so a later start creates fresh threads.
            while ((queueThread != null && queueThread.isAlive()) || (restartThread != null && restartThread.isAlive())) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException interruptedException) {
                    BCLog.Log.e("ValteNorBLEScheduledScanner", "stopScanning interrupted");
                }
            }

            queueThread = null;
            restartThread = null;

            // The scan is stopped and its state reset only after both threads have ended, so no
            // scan cycle can still touch them.
            stopScan();
            resetScanState();
            setStarted(false);
        }
    }

    @Override
    public void forceRestart() {
        BCLog.Log.d("ValteNorBLEScheduledScanner", "forceRestartScanning");
        // Holds the device awake while the queue thread is replaced. Clearing scanActive drops any
        // pending restart request, and the replacement then runs on the caller's thread.
        acquireWakeLock();
        setScanActive(false);
        restartScanThread();
    }


    protected void acquireWakeLock() {
        if (wakeLock == null && powerManager != null) {
            BCLog.Log.d("ValteNorBLEScheduledScanner", "mPowerManager is not null");
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ValteNorBLEScheduledScanner");
        }

        // Checking isHeld first keeps repeated calls from stacking acquisitions on the
        // reference-counted wake lock. The lock is taken without a timeout.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
            BCLog.Log.d("ValteNorBLEScheduledScanner", "wake lock acquired!");
        }
    }

    protected void releaseWakeLock() {
        if (wakeLock != null) {
            // Releases repeatedly until the lock is no longer held, so every stacked acquisition
            // is cleared.
            while (wakeLock.isHeld()) {
                wakeLock.release();
                BCLog.Log.d("ValteNorBLEScheduledScanner", "wake lock released.");
            }
        }
    }

    protected long getRetryDelay() {
        // Every scan mode takes the default branch. The scan window and every retry wait are
        // therefore whatever the configurator's getScanTime(3000) returns.
        synchronized (scanMode) {
            switch (scanMode) {
                default:
                    return ServiceLocator.getInstance().getConfigurator().getScanTime(3000);
            }
        }
    }

    /**
     * Pause between scans, by mode. Mode 0 and any unlisted mode give 10 × 2940 = 29400 ms. Modes
     * 3 and 4 give 10 × 980 = 9800 ms. Modes 1 and 2 use the configurator's
     * getTimeBetweenScansHighFrequency(700).
     */
    protected long getScanInterval() {
        synchronized (scanMode) {
            switch (scanMode) {
                case 0:
                    return 10 * 2940;
                case 1:
                case 2:
                    return ServiceLocator.getInstance().getConfigurator().getTimeBetweenScansHighFrequency(700);
                case 3:
                case 4:
                    return 10 * 980;
                default:
                    break;
            }
        }

        return 10 * 2940;
    }

    @Override
    protected void restart() {
        BCLog.Log.d("ValteNorBLEScheduledScanner", "restartScanning");
        // Only raises the request flag. The restart thread acts on it within about 100 ms.
        this.setScanActive(true);
    }

    protected abstract boolean startScan();
    protected abstract boolean stopScan();

    private void restartScanThread() {
        // Both forceRestart and the restart thread call this, so the class lock lets only one
        // replacement run at a time. The old queue thread is interrupted and waited on before a
        // new one starts with queueActive set to true. If the wait is interrupted, the interrupt
        // flag is restored, the wake lock is released, and no new thread is started.
        synchronized (ScheduledBleScanner.class) {
            if (queueThread != null) {
                BCLog.Log.d("ValteNorBLEScheduledScanner", "Interrupt scan schedule thread");
                queueThread.interrupt();

                while (queueThread != null && queueThread.isAlive()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException interruptedException) {
                        BCLog.Log.e("ValteNorBLEScheduledScanner", "mScanScheduleRestartProcessor interrupted");
                        Thread.currentThread().interrupt();
                        releaseWakeLock();
                        return;
                    }
                }
                queueThread = null;
            }

            if (queueThread == null) {
                this.setQueueActive(true);

                BCLog.Log.d("ValteNorBLEScheduledScanner", "Restart new scan schedule thread");
                queueThread = new Thread(queueRunnable, "ScanScheduleQueueProcessor");
                queueThread.setPriority(Thread.MIN_PRIORITY);
                queueThread.start();
            } else {
                releaseWakeLock();
            }
        }
    }


    /**
     * Every path that exits on an interrupt clears queueActive, restores the interrupt flag and
     * returns. The wake lock is released before each long sleep.
     */
    private Runnable queueRunnable = new Runnable() {
        @Override
        public void run() {
            while (isQueueActive()) {
                resetScanState();

                // While location is disabled, no scan starts. The loop retries after
                // getRetryDelay.
                if (!ServiceLocator.getInstance().getLocationManager().isLocationEnabled()) {
                    releaseWakeLock();
                    try {
                        Thread.sleep(getRetryDelay());
                        continue;
                    } catch (InterruptedException interruptedException) {
                        BCLog.Log.d("ValteNorBLEScheduledScanner", "location manager disabled sleep interrupted");
                        setQueueActive(false);
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                // If the scan does not start, the loop waits getRetryDelay and begins a new cycle.
                if (!startScan()) {
                    releaseWakeLock();
                    try {
                        Thread.sleep(getRetryDelay());
                        continue;
                    } catch (InterruptedException interruptedException) {
                        BCLog.Log.d("ValteNorBLEScheduledScanner", "did not start BLE scan sleep interrupted");
                        setQueueActive(false);
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                // This sleep is the scan window. If it is interrupted, the scan is stopped before
                // the thread exits, so it is not left running.
                try {
                    Thread.sleep(getRetryDelay());
                } catch (InterruptedException interruptedException) {
                    BCLog.Log.d("ValteNorBLEScheduledScanner", "Scan sleep interrupted");
                    stopScan();
                    setQueueActive(false);
                    releaseWakeLock();
                    Thread.currentThread().interrupt();
                    return;
                }

                // If the stop fails, the results are not saved, and the loop waits getRetryDelay
                // before a new cycle.
                if (!stopScan()) {
                    releaseWakeLock();
                    try {
                        Thread.sleep(getRetryDelay());
                        continue;
                    } catch (InterruptedException interruptedException) {
                        BCLog.Log.d("ValteNorBLEScheduledScanner", "did not stop BLE scan sleep interrupted");
                        setQueueActive(false);
                        Thread.currentThread().interrupt();
                        return;                    }
                }

                // Results are saved only if location is still enabled after the scan and
                // shouldSaveScan agrees. If location was turned off during the scan, the interval
                // sleep is skipped and the next cycle waits in the location check instead.
                if (ServiceLocator.getInstance().getLocationManager().isLocationEnabled()) {
                    if (shouldSaveScan()) {
                        saveScanResults();
                    }

                    releaseWakeLock();

                    try {
                        Thread.sleep(getScanInterval());
                    } catch (InterruptedException interruptedException) {
                        BCLog.Log.d("ValteNorBLEScheduledScanner", "Time between scans sleep interrupted");
                        setQueueActive(false);
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    releaseWakeLock();
                }
            }

            // Runs on the normal exit, when queueActive becomes false.
            releaseWakeLock();
            resetScanState();

            BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleProcessor finished");
        }
    };

    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            // The interrupt is caught inside the loop. Because stop clears restartActive before
            // interrupting, the loop ends at its next check.
            while(isRestartActive()) {
                if (isScanActive()) {
                    // queueActive is cleared first so the old queue loop stops at its next check.
                    // restartScanThread then interrupts and replaces that thread, and clearing
                    // scanActive afterwards consumes the request.
                    setQueueActive(false);
                    restartScanThread();
                    setScanActive(false);
                }

                try{
                    Thread.sleep(100);
                } catch(InterruptedException interruptedException) {
                    BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleRestartProcessor interrupted");
                    setScanActive(false);
                    Thread.currentThread().interrupt();
                }
            }

            BCLog.Log.d("ValteNorBLEScheduledScanner", "mScanScheduleRestartProcessor finished");
        }
    };
}
