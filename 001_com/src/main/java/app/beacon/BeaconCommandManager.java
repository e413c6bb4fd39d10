/*
 * Runs Bluetooth GATT work for beacons one command at a time. Callers queue BCBeaconCommand
 * objects, and a background loop started by start() moves them one by one into currentCommand.
 * GattCallback and the posted Runnables feed Bluetooth events back to that command, and a command
 * ends through completeCommand. runQueue starts a new command only while currentCommand is null.
 * completeCommand clears the current command and tears the GATT connection down on the main-thread
 * handler. stop() ends the loop, finishes the running command and empties the queue.
 */
package app.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.valtenor.sdk.BCBeaconApi;
import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCBeaconUpdates;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * BeaconCommandManager maintains a queue of BeaconCommands which indicate the operation to be performed.
 * Run the queue and undertake the cooresponding steps.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BeaconCommandManager {
    /**
     * Handed to each command in startCommand through registerBeaconCommandManagerCallback.
     */
    public CommandPeripheral managerCallback;
    /**
     * A single GattCallback bound to this manager; it sends each GATT event to whichever command
     * is current when the event arrives.
     */
    public BluetoothGattCallback gattCallback;

    /**
     * Set through setGatt and set back to null by CloseGattRunnable, about 90 ms after
     * completeCommand schedules teardown (30 ms delay, then 60 ms more).
     */
    public BluetoothGatt gatt;
    /**
     * Chosen in onServicesDiscovered and reset to null by completeCommand whenever a gatt exists.
     */
    public BluetoothGattService gattService;


    /**
     * Main-looper handler, so every Runnable posted here runs on the main thread, including the
     * disconnect and close steps.
     */
    public Handler handler;

    /**
     * Waiting commands in FIFO order; a command leaves it when polled, though the retry paths can
     * put it back.
     */
    public Queue<BCBeaconCommand> commandQueue;

    /**
     * Held by enqueue, stop and clearQueue around changes to the queue.
     */
    public final Object queueLock = new Object();
    /**
     * Guards reads and writes of currentCommand.
     */
    public final Object currentLock = new Object();
    /**
     * Static, so it is shared by every instance; start() creates a thread only while this is null.
     */
    public static Thread commandThread;

    /**
     * Command whose GATT steps are in progress, or null when idle; set only by startCommand and
     * cleared by completeCommand and stop.
     */
    public BCBeaconCommand currentCommand;

    /**
     * True from start() until stop(); commandLoop exits as soon as it reads false.
     */
    public volatile Boolean connected;
    /**
     * Cancel request for the running command; set by cancel() and reset by clearCancel() at the
     * end of every loop iteration and after runQueue acts on it.
     */
    public volatile Boolean cancelled;

    public BeaconCommandManager() {
        gattCallback = new GattCallback(this);
        managerCallback = new CommandCallbacks(this);
        this.commandQueue = new ConcurrentLinkedQueue<>();
        this.currentCommand = null;
        this.connected = false;
        this.cancelled = false;

        this.handler = new Handler(Looper.getMainLooper());
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public BluetoothGattService getService() {
        return gattService;
    }

    public BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    public void setService(BluetoothGattService gattService) {
        this.gattService = gattService;
    }

    public Handler getHandler() {
        return handler;
    }

    public BCBeaconCommand getCurrentCommand() {
        return currentCommand;
    }

    public final Runnable commandLoop = new Runnable() {
        @Override
        public void run() {
            // Ticks every 200 ms. loopCount forces a full runQueue on every 16th tick (16 × 200 ms
            // ≈ 3.2 s plus work time), and that is when timeouts and ordinary commands are picked
            // up. Between those ticks only an immediate command at the head of an idle queue, or a
            // cancel of the running command, triggers runQueue early.
            int loopCount = 0;
            BCLog.Log.d("BCBeaconCommandManager", "started mBeaconCommandThread");
            while (BeaconCommandManager.this.isConnected() && !Thread.currentThread().isInterrupted()) {
                loopCount++;
                if (loopCount > 15) {
                    loopCount = 0;
                    runQueue();
                } else if (!hasCurrentCommand()) {
                    synchronized (commandQueue) {
                        BCBeaconCommand queuedCommand = commandQueue.peek();
                        // Only the head is checked, so an immediate command behind an ordinary one
                        // waits for the periodic run; resetting loopCount pushes the next periodic
                        // run a full 16 ticks away.
                        if (queuedCommand != null && queuedCommand.isImmediateCommand()) {
                            // queued commands with isImmediateCommand = true get processed immediately


                            loopCount = 0;
                            runQueue();
                        }
                    }
                } else if (isCancelled()) {

                    // Handles a cancel at once instead of waiting for the periodic run; runQueue
                    // then reports error -5 and completes the command.
                    runQueue();
                }

                // Runs on every iteration, so a cancel() made while no command is running is
                // dropped rather than applied to the next command.
                clearCancel();

                try {
                    // stop() ends the loop promptly by interrupting this sleep; the interrupt flag
                    // is restored before returning.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    BCLog.Log.d("BCBeaconCommandManager", "mBeaconCommandThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            BCLog.Log.d("BCBeaconCommandManager", "stopped mBeaconCommandThread");

        }
    };

    /**
     * Does nothing when already connected, so calling start() twice does not create a second
     * thread.
     */
    public void start() {
        if (!isConnected()) {
            setConnected(true);
            if (commandThread == null) {
                commandThread = new Thread(commandLoop,
                        "BeaconCommandThread");
                commandThread.setPriority(Thread.MIN_PRIORITY);
                commandThread.start();

            }
        }

        BCLog.Log.d("BCBeaconCommandManager", "mBeaconCommandThread started timer with time interval %d milliseconds"
                , 200L);

    }

    /**
     * completeCommand runs first, while currentCommand still refers to the running command, so
     * that command is marked FINISHED and GATT teardown is scheduled before the queue is emptied.
     */
    public void stop() {
        // finish the current command
        completeCommand(currentCommand);

        // stop the command thread

        if (isConnected()) {
            // Clearing connected makes the loop's while-condition fail even if the loop is not
            // sleeping when the interrupt arrives.
            setConnected(false);
            if (commandThread != null) {
                // cancels the thread
                commandThread.interrupt();
                commandThread = null;
            }
        }

        // then clear the queue of any commands that may still need to execute
        synchronized (queueLock) {
            commandQueue.clear();
        }
        currentCommand = null;
        clearCancel();
    }

    /**
     * adds the command to the queue
     *
     * @param cmd
     */
    public void add(BCBeaconCommand cmd) {
        // Not forced, so the command is dropped when its beacon already has a current or queued
        // command, and also when it has no beacon.
        enqueue(cmd, false);
    }


    /**
     * adds the command to the queue unless it is already queued;
     * without force, commands for a beacon that already has a command are skipped
     *
     * @param cmd
     * @param force
     */
    public void enqueue(BCBeaconCommand cmd, boolean force) {
        synchronized (queueLock) {
            // Null is ignored, and a command equal to one already queued is ignored even with
            // force. Without force, isDuplicate also rejects commands whose beacon is busy or
            // missing. The retry paths use force because the command they re-queue may still be
            // current and would fail the beacon check against itself.
            if (cmd != null && !commandQueue.contains(cmd) && (force || !isDuplicate(cmd))) {
                // Called only for commands that pass the filters, just before they enter the
                // queue.
                cmd.reloadCachedBeacon();
                commandQueue.add(cmd);
                BCLog.Log.d("BCBeaconCommandManager", "command added in queue.");
            }
        }
    }

    /**
     * checks if there's a command currently in progress
     *
     *
     * @return yes if there's a command in progress
     */
    public boolean hasCurrentCommand() {
        synchronized (currentLock) {
            return currentCommand != null;
        }
    }

    /**
     * user calls this method to cancel the currently running command
     */
    public void cancel() {
        // Only sets the flag; commandLoop sees it on its next iteration and runQueue then ends the
        // command.
        synchronized (cancelled) {
            cancelled = true;
        }
    }

    /**
     * discards all queued commands
     */
    public void clearQueue() {
        // The current command keeps running; only waiting commands are dropped.
        synchronized (queueLock) {

            BCLog.Log.d("BCBeaconCommandManager", "%d commands in Q is discarded.", commandQueue.size());
            commandQueue.clear();
        }
    }

    public final boolean isConnected() {
        synchronized (connected) {
            return connected;
        }
    }

    public final void setConnected(boolean value) {
        synchronized (connected) {
            connected = value;
        }
    }


    /**
     * if command is about to run on same peripheral, do not allow duplicate in queue
     *
     * @param command
     * @return
     */
    public final boolean isDuplicate(BCBeaconCommand command) {
        // A null command or one without a beacon counts as a duplicate, so a non-forced enqueue
        // never queues it.
        if (command == null || command.mBeacon == null) {
            return true;
        }

        // Matching is by getBeaconID, not by command: while a command for beacon ID X runs, any
        // second command for X is rejected, whatever operation it performs.
        synchronized (currentLock) {
            if (currentCommand != null && currentCommand.mBeacon != null
                    && ((BCBeaconApi) currentCommand.mBeacon).getBeaconID().equals(((BCBeaconApi) command.mBeacon).getBeaconID())) {
                return true;
            }
        }

        // ConcurrentLinkedQueue's iterator tolerates concurrent adds and removes, so this walk
        // does not take queueLock.
        for (BCBeaconCommand queuedCommand : commandQueue) {
            if (queuedCommand != null && queuedCommand.mBeacon != null &&
                    queuedCommand.mBeacon.getBeaconID().equals(((BCBeaconApi) command.mBeacon).getBeaconID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without changing state for null, or when the current command's peripheral
     * identifier matches this one, ignoring case. Otherwise it registers managerCallback, makes
     * the command current, reports progress 5 and calls prepareForConnection. The log line casts
     * mBeacon to both BCBeaconApi and BCBeaconUpdates, so the beacon must be non-null and
     * implement both.
     */
    public final boolean startCommand(BCBeaconCommand nextCommand) {
        if (nextCommand == null) {
            return false;
        }
        if (isCurrentPeripheral(nextCommand.getPeripheralIdentifier())) {
            // the current command already targets this peripheral
            return false;
        }

        nextCommand.registerBeaconCommandManagerCallback(managerCallback);
        synchronized (currentLock) {
            currentCommand = nextCommand;
        }
        notifyProgress(nextCommand, 5, "Retrieving...");

        nextCommand.prepareForConnection();

        BCLog.Log.d("BCBeaconCommandManager", "status btaddress : %s,bt_addata: %s,fw_addata: %s", ((BCBeaconApi) nextCommand.mBeacon).getBluetoothAddress(), ((BCBeaconUpdates) nextCommand.mBeacon).getBluetoothAddressFromValteNorAdData(), ((BCBeaconUpdates) nextCommand.mBeacon).getFirmwareUIDFromValteNorAdData());

        return true;
    }


    /**
     * Does nothing when the command or its callback is null, which lets GattCallback pass
     * getCurrentCommand() without a check. state is the progress value, for example 5 at start and
     * 18 while discovering.
     */
    public final void notifyProgress(BCBeaconCommand command, int state, String description) {
        if (command != null && command.getBeaconCommandCallback() != null) {
            command.getBeaconCommandCallback().onDidUpdateProgress(256, state, description);
        }
    }

    /**
     * False when idle; the identifiers are compared ignoring case.
     */
    public final boolean isCurrentPeripheral(String peripheralIdentifier) {
        if (currentCommand != null && currentCommand.getPeripheralIdentifier().equalsIgnoreCase(peripheralIdentifier)) {
            return true;
        }

        return false;
    }

    public final void clearCancel() {
        synchronized (cancelled) {
            cancelled = false;
        }
    }

    public final boolean isCancelled() {
        synchronized (cancelled) {
            return cancelled;
        }
    }

    /**
     * runs the command queue, advances to the next command if the current command is done
     */
    public final void runQueue() {
        // if no active peripheral command, load the next command
        if (!hasCurrentCommand() && commandQueue.peek() != null) {
            // A command is polled only while none is current, so this never replaces a running
            // command.
            BCBeaconCommand nextCommand;
            synchronized (commandQueue) {
                nextCommand = commandQueue.poll();
            }

            startCommand(nextCommand);
        }

        BCBeaconCommand runningCommand;
        synchronized (currentLock) {
            runningCommand = currentCommand;
        }
        if (runningCommand != null) {
            // Cancel is checked before timeout, so a cancelled command reports error -5 rather
            // than being timed out.
            if (isCancelled()) {
                // user has cancelled the running command
                if (runningCommand.getBeaconCommandCallback() != null) {
                    BCError ble_cancel_error = new BCError(-5,"Operation is cancelled by user.");
                    runningCommand.getBeaconCommandCallback().onDidComplete(ble_cancel_error);
                }
                BCLog.Log.d("BCBeaconCommandManager", "cancelled the running command");
                completeCommand(runningCommand);

                clearCancel();
                return;
            }

            // When timeoutForOperationState returns true, the command is completed without any
            // error callback from this method.
            if (runningCommand.timeoutForOperationState()) {
                completeCommand(runningCommand);
                return;
            }

        } else {
            // With nothing running, a pending cancel is discarded so it cannot hit the next
            // command started.
            clearCancel();
            return;
        }
    }

    /**
     * marks the command as finished and disconnects the GATT connection
     * @param command
     */
    public final void completeCommand(BCBeaconCommand command) {
        // A command still in CONNECTING state when completed counts as a connection timeout, but
        // only firmware update commands get the error -1 callback and a rediscovery flag.
        synchronized (currentLock) {
            // If nothing is current, the argument is left untouched and only the GATT teardown
            // below runs.
            if (currentCommand != null) {
                // timeout here if it's BCBeaconCommandStateConnecting
                if (currentCommand.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING) {

                    if (currentCommand.getBeaconCommandCallback() != null && currentCommand instanceof BeaconFirmwareUpdateCommand) {
                        BCError connect_timeout_error = new BCError(-1,"Connecting timeout.");
                        currentCommand.getBeaconCommandCallback().onDidComplete(connect_timeout_error);

                        if (currentCommand.mBeacon != null) {
                            ((BCBeaconUpdates) currentCommand.mBeacon).needsToRediscoverPeripheral();
                        }
                    }
                }
                // FINISHED is set on the command object itself, so any code still holding it sees
                // that it ended after it stops being current.
                currentCommand.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);
                currentCommand = null;

                // currentCommand is null at this point, so any non-null argument enters this block
                // and is marked FINISHED; when the caller passed the current command, this repeats
                // the state change on the same object.
                if (command != null && command != currentCommand) {
                    if (command.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING) {
                        if (command.getBeaconCommandCallback() != null && currentCommand instanceof BeaconFirmwareUpdateCommand) {
                            BCError connect_timeout_error = new BCError(-1, "Connecting timeout 2.");
                            command.getBeaconCommandCallback().onDidComplete(connect_timeout_error);

                            if (command.mBeacon != null) {
                                ((BCBeaconUpdates) command.mBeacon).needsToRediscoverPeripheral();
                            }
                        }
                    }
                    command.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);
                }
            }
        }

        // Teardown is chained on the main handler: DisconnectRunnable runs after 30 ms, then
        // CloseGattRunnable 60 ms later closes gatt and sets it to null. completeCommand(null) is
        // how the callbacks tear a connection down when there is no command to finish.
        if (gatt != null) {
            gattService = null;

            // disconnect GATT after pause
            handler.postDelayed(new DisconnectRunnable(this), 30);
        }
    }
}
