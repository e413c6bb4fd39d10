/*
 * Runs Bluetooth LE commands against beacons one at a time from one background loop. Callers
 * enqueue commands. Every 3 seconds the loop makes the queue head the current command and hands it
 * a GattConnection delegate, and the command then drives its own connect, service discovery and
 * characteristic reads and writes. The loop itself only enforces cancellation and per-state
 * timeouts. The GATT callback feeds each Bluetooth result back into the current command and
 * retries failed connections by re-queueing. Finishes, timeouts, cancels and retries go through
 * releaseCommand, which clears currentCommand and closes the GATT link shared by the loop,
 * callback and delegate.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION;
import static com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_READY;

/**
 * BeaconCommandManager manages beacon commands and the underlying connection
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BeaconCommandManager {
	/**
	 * Static, so one loop thread is shared by every manager instance; start creates it only when
	 * none exists, and stop interrupts it and drops the reference.
	 */
	private static Thread commandThread;

	// Connection management
	private BluetoothGatt gatt;
    /**
     * Service picked during discovery that commands use for their characteristics; it is cleared
     * whenever the GATT link is closed.
     */
    private BluetoothGattService gattService;
	/**
	 * Pending commands; addToQueue holds queueLock so that the contains check, the duplicate check
	 * and the add happen as one step.
	 */
	private Queue<BCBeaconCommand> commandQueue;

	/**
	 * The single command being worked on; null means the loop may start the next queued command.
	 */
	private BCBeaconCommand currentCommand;
    private Object queueLock = new Object();
    private Object currentLock = new Object();
    /**
     * Checked by commandLoop on each pass; once it is false the thread exits after its current
     * sleep.
     */
    private volatile Boolean running;
    /**
     * Set by requestCancel and used up by the next loop pass, which fails the current command with
     * code -5 or, with no current command, just clears the flag.
     */
    private volatile Boolean cancelRequested;

    private boolean isRunning() {
        synchronized (running) {
            return running;
        }
    }

    private void setRunning(boolean r) {
        synchronized (running) {
            running = r;
        }
    }

    /**
     * BeaconCommandManager constructor
     */
    public BeaconCommandManager() {
        // A concurrent queue lets processCurrentCommand peek at the head without holding
        // queueLock.
        commandQueue = new ConcurrentLinkedQueue<BCBeaconCommand>();
        currentCommand = null;
        running = false;
        cancelRequested = false;
    }

    /**
     * Begins the thread if it is not already running
     */
    public void start() {
        // Only a call made while the manager is not running marks it running and may spawn the
        // thread; a call while already running just logs.
        if (!isRunning()) {
            setRunning(true);
            if (commandThread == null) {
                commandThread = new Thread(commandLoop, "BeaconCommandThread");
                commandThread.setPriority(Thread.MIN_PRIORITY);
                commandThread.start();
            }
        }
        BCLog.Log.d("BCBeaconCommandManager", "mBeaconCommandThread started timer with time interval 3000 milliseconds");
    }

    /**
     * Stops the thread if it is running and clears the pending commands
     */
    public void stop() {
        // Release first, so an open GATT connection is disconnected and closed before the loop is
        // stopped and the queue emptied.
        releaseCommand(currentCommand);

        if (isRunning()) {
            setRunning(false);

            if (commandThread != null) {
                // The loop's sleep throws InterruptedException on interrupt, so the thread returns
                // at once instead of waiting out its 3-second interval.
                commandThread.interrupt();
                commandThread = null;
            }
        }

        synchronized (queueLock) {
            commandQueue.clear();
        }
        currentCommand = null;

        clearCancelRequest();
    }

    /*
     * Public Methods
     */

    public void enqueueCommand(BCBeaconCommand command) {
        addToQueue(command, false);
    }

    /**
     * With force false, a command is dropped when its beacon matches the current command or any
     * queued command. Force true skips that beacon check but still rejects an instance the queue
     * already contains, which is how retries re-enter the queue.
     */
    private void addToQueue(BCBeaconCommand command, boolean force) {
        synchronized (queueLock) {
            if (command != null) {
                if (!commandQueue.contains(command)) {
                    if (force || !isDuplicate(command)) {
                        commandQueue.add(command);
                    }
                }
            }
        }
    }

    /**
     * Matches by beacon ID, not by command instance, so two different commands for the same beacon
     * never both wait. A null command or a command without a beacon counts as a duplicate, so such
     * commands are only queued with force.
     */
    private boolean isDuplicate(BCBeaconCommand command) {
        if (command == null || command.beacon == null) {
            return true;
        }
        synchronized (currentLock) {
            if (currentCommand != null && currentCommand.beacon != null &&
                    currentCommand.beacon.getBeaconID().equals(
                            command.beacon.getBeaconID())) {
                return true;
            }
        }
        // Runs under the queueLock that addToQueue already holds when it calls here.
        Iterator<BCBeaconCommand> it = commandQueue.iterator();
        while (it.hasNext()) {
            BCBeaconCommand c = it.next();
            if (c != null && c.beacon != null &&
                    c.beacon.getBeaconID().equals(command.beacon.getBeaconID())) {
                return true;
            }
        }
        return false;
    }

    private boolean startCommand(BCBeaconCommand command) {
        // Check for valid command
        if (command == null) {
            return false;
        }

        // Identifiers compare case-insensitively, so an identifier that differs from the current
        // one only in letter case is refused.
        if (isCurrentCommandAddress(command.getPeripheralIdentifier())) {
            // This is already the current command's beacon.
            return false;

        } else {
            // The delegate gives the command device lookup, connect and disconnect, the shared
            // GATT and service, and the finish and error reports.
            command.setDelegate(connectionCallbacks);
        }
        synchronized (currentLock) {
            currentCommand = command;
        }

        int apiLevel = android.os.Build.VERSION.SDK_INT;
        // On API levels 18 to 20 the scanner is stopped, and the thread waits one second before
        // the command connects. releaseCommand restarts the scan on the same levels.
        if (apiLevel >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
                && apiLevel < android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (ValteNorSDKService.getValteNorBLEScanner() != null) {
                ValteNorSDKService.getValteNorBLEScanner().stopScan();
            }
            BCLog.Log.d("BCBeaconCommandManager", "stop BLEScanner");
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                BCLog.Log.e("BCBeaconCommandManager", e.toString());
            }
        }
        // Progress goes to 5 here, to 15 on connect and to 18 once connected and discovering
        // services.
        notifyProgress(command, 5, "Retrieving");

       // From here the command drives its own steps through the delegate; the loop only watches
       // its state and the time of its last state change.
       command.prepareForConnection();
        BCLog.Log.d("BCBeaconCommandManager", "status btaddress : " + command.beacon.getBluetoothAddress()
                + "," + command.beacon.getBluetoothAddressFromBCAdData());

        return true;
    }

    /**
     * A command without a callback gets no progress reports, and nothing is thrown.
     */
    private void notifyProgress(BCBeaconCommand command, int percentCompleted, String msg) {
        if (command != null && command.getCallback() != null) {
            command.getCallback().onDidUpdateProgress(percentCompleted, msg);
        }
    }

    private boolean isCurrentCommandAddress(String address) {
        // A null current command never matches, so any address is accepted while nothing is in
        // flight.
        if (currentCommand != null && currentCommand.getPeripheralIdentifier().equalsIgnoreCase(address)) {
            return true;
        }
        return false;
    }

    /**
     * @return true if we have a current command
     */
    public boolean hasCurrentCommand() {
        synchronized (currentLock) {
            return currentCommand != null;
        }
    }

    /**
     * The loop acts on the request only at its next pass, up to 3 seconds later, and only while a
     * command is current.
     */
    public void requestCancel() {
        synchronized (cancelRequested) {
            cancelRequested = true;
        }
    }

    private void clearCancelRequest() {
        synchronized (cancelRequested) {
            cancelRequested = false;
        }
    }

    private boolean isCancelRequested() {
        synchronized (cancelRequested) {
            return cancelRequested;
        }
    }

    private void processCurrentCommand() {
        // Poll new command if queue is not empty
        if (!hasCurrentCommand()
                && commandQueue.peek() != null) {
            BCBeaconCommand command = null;
            synchronized (commandQueue) {
                command = commandQueue.poll();
            }
            startCommand(command);
        }

        BCBeaconCommand workingCommand;
        // A local copy, so the checks below all use one command even if a GATT callback releases
        // the current one meanwhile.
        synchronized (currentLock) {
            workingCommand = currentCommand;
        }
        if (workingCommand != null) {

            // Cancellation is checked before every state timeout; it reports error -5 when a
            // callback is set and then releases.
            if (isCancelRequested()) {
                if (workingCommand.getCallback() != null) {
                    BCError error = new BCError(-5,
                            "Operation is cancelled by user.");
                    workingCommand.getCallback().onDidComplete(error);
                }
                releaseCommand(workingCommand);

                clearCancelRequest();
                return;
            }

            if (workingCommand.getState() == BC_BEACON_COMMAND_STATE_READY) {
                // Each timeout compares the time since the last state change with a limit. Because
                // the loop wakes every 3 seconds, a command that became Ready at 0 s is released
                // on the first pass after 30 s, for example at 33 s when passes fall on multiples
                // of 3 s.
                if (new Date().getTime() - workingCommand.getStateChangedAt().getTime() > 30000L) {
                    // 30 seconds timeout. The GATT connection may not happen
                    // even if the command reports the Ready state.
                    BCLog.Log.d("BCBeaconCommandManager",
                            "BeaconCommandM did canceling command with Ready timeout");

                    if (workingCommand != null && workingCommand.getCallback() != null) {
                        BCError error = new BCError(-4,
                                "command ready timeout(30s), check bluetooth.");
                        workingCommand.getCallback().onDidComplete(error);
                    }
                    releaseCommand(workingCommand);
                }
            } else if (workingCommand.getState() == BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION) {
                // Preparing times out after 30 s and reports the timeout to the caller.
                if (new Date().getTime() - workingCommand.getStateChangedAt().getTime() >
                        30000L) {
                    if (workingCommand.getCallback() != null) {
                        BCError error = new BCError(-1,
                                "preparing for connection timeout(30s)");
                        workingCommand.getCallback().onDidComplete(error);
                    }
                    releaseCommand(workingCommand);
                }
            } else if (workingCommand.getState() == BC_BEACON_COMMAND_STATE_CONNECTED) {
                // Connected gets 360 s (6 minutes), and any command is released when it expires.
                if (new Date().getTime() - workingCommand.getStateChangedAt().getTime() >
                        360000L) {
                    if (workingCommand instanceof FirmwareUpdateCommand) {
                        BCLog.Log.d("BCBeaconCommandManager",
                                "BeaconCommandM did canceling command with connected timeout");
                    }
                    // This timeout sends no completion callback, unlike the Ready, Preparing and
                    // Connecting timeouts.
                    releaseCommand(workingCommand);
                }
            } else if (workingCommand.getState() == BC_BEACON_COMMAND_STATE_CONNECTING) {
                if (new Date().getTime() - workingCommand.getStateChangedAt().getTime() >
                        30000L) {
                    BCLog.Log.d("BCBeaconCommandManager",
                            "BeaconCommandM did canceling command with connecting timeout");

                    if (workingCommand != null && workingCommand.getCallback() != null) {
                        BCError error = new BCError(-1,
                                "connecting timeout(30s)");
                        workingCommand.getCallback().onDidComplete(error);
                    }
                    releaseCommand(workingCommand);
                }
            } else {
                // Command finished or failed but did not release.
                if (new Date().getTime() - workingCommand.getStateChangedAt().getTime() >
                        30000L) {
                    BCLog.Log.d("BCBeaconCommandManager",
                            "BeaconCommandM did cancelling command with command state timeout");
                    // No callback here either, so the command's own finish or failure path is the
                    // only report the caller gets.
                    releaseCommand(workingCommand);
                }
            }
        } else {
            // With nothing current, a pending cancel is dropped so that it cannot cancel a command
            // started later.
            clearCancelRequest();
        }
    }

    /**
     * Clears the manager's current command whichever command is passed, so null is accepted.
     * Callbacks with no current command call it with null just to close any GATT link.
     */
    private void releaseCommand(BCBeaconCommand currentCommand) {
        // Release current command, clear GATT if needed and restart the scanner
        synchronized (currentLock) {
            this.currentCommand = null;
        }

        // gattService is cleared first, then disconnect and close release the link, and the field
        // is nulled so the next connect starts fresh.
        if (gatt != null) {
            gattService = null;
            if (gatt != null) {
                gatt.disconnect();
            }

            if (gatt != null) {
                gatt.close();
            }

            gatt = null;
        }

        int apiLevel = android.os.Build.VERSION.SDK_INT;
        if (apiLevel >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
                && apiLevel < android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                // This one-second wait before restarting the scan pairs with the one in
                // startCommand; the finally block restarts the scan even when the sleep is
                // interrupted.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                BCLog.Log.e("BCBeaconCommandManager", e.toString());
            } finally {
                if (ValteNorSDKService.getValteNorBLEScanner() != null) {
                    ValteNorSDKService.getValteNorBLEScanner().startScan();
                }
                BCLog.Log.d("BCBeaconCommandManager", "start BLEScanner");
            }
        }

    }

    /**
     * Each pass runs processCurrentCommand and then sleeps 3 seconds. The loop ends when running
     * is false or the thread is interrupted.
     */
    private final Runnable commandLoop = new Runnable() {
        @Override
        public void run() {
            BCLog.Log.d("BCBeaconCommandManager", "started mBeaconCommandThread");

            while (isRunning() && !Thread.currentThread().isInterrupted()) {

                processCurrentCommand();
                try {
                    Thread.sleep(3000L);
                    // Interval between each process
                } catch (InterruptedException e) {
                    BCLog.Log.d("BCBeaconCommandManager",
                            "mBeaconCommandThread interrupted");
                    // Restores the interrupt flag, which the sleep cleared, before leaving the
                    // loop.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            BCLog.Log.d("BCBeaconCommandManager", "stopped mBeaconCommandThread");
        }

    };

    /**
     * Routes each GATT event to the current command. Successful results go to handleResponse;
     * connection and discovery failures first use the retry budget in commandTag, and the other
     * failures go to failWithMessage.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Uses the manager's gatt field rather than the callback's parameter.
                    BeaconCommandManager.this.gatt.discoverServices();
                    notifyProgress(currentCommand, 18, "Discovering");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    BCLog.Log.d("BCBeaconCommandManager", "Command disconnected");
                    if (currentCommand != null) {
                        // A command in the block-data state is re-queued with force but stays
                        // current here, and the link is not released.
                        if(currentCommand.getState() == BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA){
                            BCLog.Log.d("BCBeaconCommandManager", "commond continue ... ");
                            addToQueue(currentCommand, true);
                        }else if(currentCommand.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED){
                            BCLog.Log.d("BCBeaconCommandManager", "onConnectionStateChange: gatt conn is closed with success");
                        }else if(currentCommand.commandTag>0)
                        {
                            currentCommand.commandTag--;
                            BCLog.Log.d("BCBeaconCommandManager", "commond retry: "+ currentCommand.commandTag+" disconnected when status is " + currentCommand.getState().getDisplayName());
                            addToQueue(currentCommand, true);
                            releaseCommand(currentCommand);
                        }else
                        {
                            currentCommand.failWithMessage("Disconnected when status is " + currentCommand.getState().getDisplayName());
                        }
                    }
                }
            } else {
                BCLog.Log.d("BCBeaconCommandManager", "Connection fail");
                if (currentCommand != null) {
                    if (currentCommand.commandTag > 0) {
                        currentCommand.commandTag--;
                        BCLog.Log.d("BCBeaconCommandManager", "commond retry: " + currentCommand.commandTag + " due to conn err no:" + status);
                        addToQueue(currentCommand, true);
                        releaseCommand(currentCommand);
                    } else {
                        currentCommand.failWithMessage("onConnectionStateChange with fail status code " + status);
                    }
                } else {
                    releaseCommand(null);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Takes the first service that matches either the full vendor UUID or a 16-bit
                // FEC4 UUID; a service with a null UUID ends the search instead of being skipped.
                for (BluetoothGattService service : gatt.getServices()) {
                    if (service == null || service.getUuid() == null || service.getUuid().toString() == null) {
                        break;
                    }
                    String uuid = service.getUuid().toString().toUpperCase(Locale.getDefault());
                    if (uuid.equals("DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4")) {
                        gattService = service;
                        break;

                    } else if (uuid.startsWith("FEC4", 4))
                    // 16-bit service uuid FEC4 at offset 4 of the full uuid.
                    {
                        // For example 0000FEC4-0000-1000-8000-00805F9B34FB matches, because
                        // startsWith with offset 4 checks characters 4 to 7.
                        gattService = service;
                        break;
                    }
                }
                if (currentCommand != null) {
                    // Discovery success is passed on as a null response. The command then reads
                    // gattService through the delegate, which is still null if no service matched.
                    currentCommand.handleResponse(null);
                }
            } else {
                BCLog.Log.d("BCBeaconCommandManager", "onServicesDiscovered fail");
                if (currentCommand != null) {
                    if (currentCommand.commandTag > 0) {
                        currentCommand.commandTag--;
                        BCLog.Log.d("BCBeaconCommandManager", "commond retry: " + currentCommand.commandTag + " due to conn err no:" + status);
                        addToQueue(currentCommand, true);
                        releaseCommand(currentCommand);
                    } else {
                        currentCommand.failWithMessage("onServicesDiscovered with fail status code " + status);
                    }
                } else {
                    releaseCommand(null);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Read and write failures skip the retry budget and fail the command at once.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (currentCommand != null) {
                    currentCommand.handleResponse(characteristic);
                }
            } else {
                if (currentCommand != null) {
                    currentCommand.failWithMessage("onCharacteristicRead with fail status code " + status);
                } else {
                    releaseCommand(null);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (currentCommand != null) {
                    currentCommand.handleResponse(characteristic);
                }
            } else {
                if (currentCommand != null) {
                    currentCommand.failWithMessage("onCharacteristicWrite with fail status code " + status);
                } else {
                    releaseCommand(null);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            BCLog.Log.d("BCBeaconCommandManager", "onCharacteristicChanged is called"
                    + characteristic.getUuid().toString());
            // Notifications also go to handleResponse; with no current command, any open link is
            // closed.
            if(currentCommand != null){
                currentCommand.handleResponse(characteristic);
            } else {
                releaseCommand(null);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BCLog.Log.d("BCBeaconCommandManager", "onDescriptorWrite success "
                        + descriptor.getUuid());
                if (currentCommand != null) {
                    currentCommand.handleResponse(descriptor);
                }
            } else {
                // A failed descriptor write is only logged. The command gets no response and is
                // left to the loop's state timeouts.
                BCLog.Log.d("BCBeaconCommandManager", "onDescriptorWrite fail");
            }
        }
    };

    /**
     * Delegate passed to each command in startCommand. Commands use it to reach Bluetooth and to
     * report their outcome back to the manager.
     */
    private GattConnection connectionCallbacks = new GattConnection() {

        @Override
        public BluetoothDevice findDevice(String identifier) {
            if (identifier == null) {
                return null;
            }
            BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM retrieving peripheral "
                    + identifier);
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
           // The identifier is used as a Bluetooth hardware address; getRemoteDevice throws
           // IllegalArgumentException for a malformed one.
           return bluetoothAdapter.getRemoteDevice(identifier);
        }

        @Override
        public BluetoothGatt getGatt() {
            return gatt;
        }

        @Override
        public BluetoothGattService getService() {
            return gattService;
        }

        @SuppressLint("NewApi")
        @Override
        public void connect(BluetoothDevice device) {
            if (device != null) {
                BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM connecting peripheral "
                        + device.getAddress());

                // autoConnect false asks for a direct connection. Events arrive on gattCallback,
                // and the handle is kept in the shared gatt field.
                gatt = device.connectGatt(ValteNorSDKService.getServiceContext(), false, gattCallback);
                int apiLevel = android.os.Build.VERSION.SDK_INT;
                if (apiLevel >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // High priority speeds up exchanges while the command runs; disconnect
                    // switches back to balanced before closing.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                notifyProgress(currentCommand, 15, "Connecting");
                BCLog.Log.d("BCBeaconCommandManager", "start to connect "
                        + device.getAddress());
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void disconnect(BluetoothDevice device) {
            if (device != null) {
                BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM disconnecting peripheral "
                        + device.getAddress());
            }
            if (gatt != null) {
                int apiLevel = android.os.Build.VERSION.SDK_INT;
                if (apiLevel >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }
                gattService = null;

                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        @Override
        public void send(BCBeaconCommand command) {
            // Command finished
            if (command != null) {
                BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandM command for peripheral "
                        + command.getPeripheralIdentifier() + " did finish");
                // Release comes before the callback, so the manager is free for the next command
                // when the caller hears of the success, reported as code 0.
                releaseCommand(command);

                BCError error = new BCError(0,
                        "no error.");
                if (command.getCallback() != null) {
                    command.getCallback().onDidComplete(error);
                }
            }
        }

        @Override
        public void onCommandError(BCBeaconCommand command, BCError error) {
            // Command failed
            if (command != null) {
                BCLog.Log.d("BCBeaconCommandManager", "BeaconCommandManager command for peripheral "
                        + command.getPeripheralIdentifier()
                        + " did fail to finish with error " + error.getMessage());
                // Same order as send: release first, then pass the command's own error to its
                // callback.
                releaseCommand(command);

                if (command.getCallback() != null) {
                    command.getCallback().onDidComplete(error);
                }
            }
        }
    };

}
