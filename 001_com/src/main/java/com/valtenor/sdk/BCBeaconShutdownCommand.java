/*
 * Shuts a connected beacon down over GATT through a chain of result callbacks, where each callback
 * handles one stage and installs the next. prepareForConnection connects and sends the first
 * result to discoverServiceCallback, which checks the control and indicator characteristics and
 * enables indications. indicatorStatusCallback then either writes the shutdown opcode at once or,
 * for supported models, starts a roughly three-second status-polling loop in keepAliveCallback.
 * The shutdown write hands over to shutdownCallback, which finishes or fails the command based on
 * the indicator value. checkBluetoothGatt fills the gatt, mgrCallback and service fields, and
 * later stages read them.
 */
package com.valtenor.sdk;

import app.beacon.CommandPeripheral;
import app.beacon.GsonProvider;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.UUID;

/**
 * Command requesting the beacon to shut down.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BCBeaconShutdownCommand extends BCBeaconCommand {

    public final static String TAG = "BCBeaconShutdownCommand";

    public static final UUID UUID_INDICATOR = CH_UUID_INDICATOR;

    public static final UUID UUID_CONTROL = CH_UUID_CONTROL;

    /**
     * Assigned only in checkBluetoothGatt, so this is null until that check runs after discovery.
     */
    public BluetoothGatt gatt;
    public CommandPeripheral mgrCallback;

    public BluetoothGattService service;

    /**
     * True while the keep-alive loop runs. It is set by indicatorStatusCallback for supported
     * models and cleared just before the shutdown opcode is written; while it is set, a
     * control-write confirmation in indicatorStatusCallback starts the first status poll.
     */
    public boolean keepAlive = false;

    /**
     * Keep-alive deadline as wall-clock milliseconds, set to the current time plus 3000.
     * keepAliveCallback sends shutdown once System.currentTimeMillis() has passed it.
     */
    public long cntKeepAlive = 0l;

    public BCBeaconShutdownCommand(final BCBeaconInternal beacon, final String identifier) {
        super(beacon, identifier);
    }

    @Override
    public void prepareForConnection() {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        connect();
        // The next result delivered by the manager goes to discoverServiceCallback, which runs the
        // service checks.
        setBeaconCommandResultCallback(discoverServiceCallback);
    }

    /**
     * checks to make sure the connection to the bluetooth peripheral is in place, and
     * the callback is initialised and connected
     *
     * @return the status of the operation
     */
    private boolean checkBluetoothGatt() {
        // Each field is assigned before its null check, so a failed check can leave earlier fields
        // updated while later ones keep their old values. The method returns true only when the
        // manager callback, its gatt and its service are all non-null.
        mgrCallback = getBeaconCommandManagerCallback();
        if (mgrCallback == null) {
            return false;
        }
        gatt = mgrCallback.getGatt();
        if (gatt == null) {
            return false;
        }
        service = mgrCallback.getService();

        if (service == null) {
            return false;
        }

        return true;
    }

    /**
     * First stage after connection. It reports 20% progress and fails the command if the gatt
     * chain is incomplete; otherwise it enables indications and routes the next result to
     * indicatorStatusCallback.
     */
    public ResultCallback discoverServiceCallback = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            BCLog.Log.d(TAG, "discoverService finished.");
            BCBeaconShutdownCommand.this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            BCBeaconShutdownCommand.this.setOverallProgress(20, "Connected...");
            if (!checkBluetoothGatt()) {
                BCBeaconShutdownCommand.this.failedWithErrorDescription("getBeaconCommandManagerCallback is null.");
                return;
            }
            BluetoothGattCharacteristic charIndictor = service
                    .getCharacteristic(UUID_INDICATOR);
            BluetoothGattCharacteristic charCtrl = service
                    .getCharacteristic(UUID_CONTROL);

            // If the service lacks either characteristic, the callback returns without failing the
            // command or installing a new callback.
            if (charIndictor == null || charCtrl == null) {
                return;
            }

            //set char notification up
            BCBeaconShutdownCommand.this.enableIndicator(true);
            // indicatorStatusCallback treats a BluetoothGattDescriptor result as the confirmation
            // that starts the opcode writes.
            BCBeaconShutdownCommand.this.setBeaconCommandResultCallback(indicatorStatusCallback);

            BCBeaconShutdownCommand.this.setOverallProgress(40, "Writing command...");
        }
    };

    /**
     * Final stage. Only indicator updates matter here; control-write confirmations fall into the
     * unknown-uuid branch and are only logged.
     */
    public ResultCallback shutdownCallback = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) result;
            if (ch == null) {
                BCBeaconShutdownCommand.this.failedWithErrorDescription("BluetoothGattCharacteristic from shutdownCallback is null.");
                return;
            }
            BCLog.Log.d(TAG, "shutdownCallback is called with char uuid:%s", ch.getUuid());
            if (ch.getUuid().compareTo(UUID_INDICATOR) == 0) {
                BCLog.Log.d(TAG, "indicator read ");
                byte[] value = ch.getValue();
                // Success requires exactly two bytes, 0x02 then 0x01. A null value or a value of
                // any other length fails the command at 100% progress. Example: {0x02, 0x01}
                // passes, while {0x02, 0x00} fails.
                if (value == null || value.length != 2 || value[0] != 0x02 || value[1] != 0x01) {
                    BCBeaconShutdownCommand.this.setOverallProgress(100, "Shutdown failed...");
                    BCBeaconShutdownCommand.this.failedWithErrorDescription("Shutdown failed.");
                    return;
                } else {
                    //command needs to indicate completion has been reached
                    BCBeaconShutdownCommand.this.setOverallProgress(99, "Done...");
                }
                //now that processing is done - closing this command off is appropriate
                BCBeaconShutdownCommand.this.finish();
            } else {
                BCLog.Log.d(TAG, "unknown uuid:%s", ch.getUuid());
            }
        }
    };

    /**
     * Keep-alive loop: waits until both the control-write confirmation and the indicator update of
     * one status poll have arrived. It then polls again or, once the deadline in cntKeepAlive has
     * passed, writes the shutdown opcode.
     */
    public ResultCallback keepAliveCallback = new ResultCallback() {

        // These flags live on this single callback instance, so they persist across calls and are
        // reset only when another poll is sent.
        public boolean controlReturned = false;
        public boolean indicatorReturned = false;

        @Override
        public void onResult(Object result) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) result;
            if (ch == null) {
                BCBeaconShutdownCommand.this.failedWithErrorDescription("BluetoothGattCharacteristic from keepAliveCallback is null.");
                return;
            }

            if (ch.getUuid().compareTo(UUID_CONTROL) == 0) {
                controlReturned = true;
                BCLog.Log.d(TAG, "uuid control returns in keepAliveCallback.");
            } else if (ch.getUuid().compareTo(UUID_INDICATOR) == 0) {
                indicatorReturned = true;
                BCLog.Log.d(TAG, "uuid indicator returns in keepAliveCallback.");

                byte[] buffer = ch.getValue().clone();
                BCLog.Log.d(TAG, "read status: %s", GsonProvider.getGson().toJson(buffer));
            }

            // Example: with cntKeepAlive = t0 + 3000, a round trip completing at t0 + 1200 sends
            // another status poll, while one completing at t0 + 3100 clears keepAlive and writes
            // shutdown. Polling therefore continues until the first completed round trip after the
            // deadline.
            if (controlReturned && indicatorReturned) {
                if (cntKeepAlive < System.currentTimeMillis()) {
                    keepAlive = false;
                    writeShutdownOpCode();
                } else {
                    writeKeepAliveOpCode();
                    controlReturned = false;
                    indicatorReturned = false;
                }
            }
        }
    };

    /**
     * Handles the result of the indication setup and the confirmations that follow it. A
     * descriptor result means indications are on; any other result is cast to a characteristic.
     */
    public ResultCallback indicatorStatusCallback = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            if (result instanceof BluetoothGattDescriptor) {
                // Supported models first get a clear write and a 3000 ms keep-alive window before
                // shutdown. Other models are sent the shutdown opcode directly.
                if (modelSupported()) {
                    keepAlive = true;
                    cntKeepAlive = System.currentTimeMillis() + 3000l;
                    BCBeaconShutdownCommand.this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE);
                    BCLog.Log.d(TAG, "starting write clear opcode.");
                    // writeClearOpCode leaves this callback installed, so its control-write
                    // confirmation returns here and, with keepAlive set, triggers the first status
                    // poll.
                    writeClearOpCode();
                } else {
                    writeShutdownOpCode();
                }
                return;
            }
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) result;
            if (ch == null) {
                BCBeaconShutdownCommand.this.failedWithErrorDescription("BluetoothGattCharacteristic from indicatorStatusChanged is null.");
                return;
            }

            BCLog.Log.d(TAG, "indicatorStatusChanged is called with char uuid:%s", ch.getUuid());

            if (ch.getUuid().compareTo(UUID_CONTROL) == 0) {
                BCLog.Log.d(TAG, "uuid control returns.");
                if (keepAlive) {
                    // writeKeepAliveOpCode moves all further results to keepAliveCallback.
                    writeKeepAliveOpCode();
                }
            } else if (ch.getUuid().compareTo(UUID_INDICATOR) == 0) {
                BCLog.Log.d(TAG, "uuid indicator returns.");
            } else {
                BCLog.Log.d(TAG, "unknown uuid:%s", ch.getUuid());
            }
        }
    };

    /**
     * writes the shutdown opcode to the beacon peripheral
     */
    private void writeShutdownOpCode() {
        // The shutdown opcode is an empty payload written to the control characteristic.
        boolean write = writeCharacteristicData(new byte[]{}, CH_UUID_CONTROL);

        if (!write) {
            BCBeaconShutdownCommand.this.failedWithErrorDescription("Write shutdown opcode error.");
            BCLog.Log.d(TAG, "write shutdown opcode error.");
        } else {
            BCLog.Log.d(TAG, "write shutdown opcode finished.");
            BCBeaconShutdownCommand.this.setOverallProgress(80, "Reading result...");
        }
        // Installed even after a failed write, so any later result still reaches shutdownCallback.
        BCBeaconShutdownCommand.this.setBeaconCommandResultCallback(shutdownCallback);
    }

    /**
     * writes the keep alive messages to facilitate the connection with the beacon peripheral
     */
    private void writeKeepAliveOpCode() {
        byte[] opCode;
        // The status request is a single byte; the beacon's reported support for unencrypted
        // settings updates picks the unencrypted or the encrypted variant.
        if (mBeacon.supportsUnencryptedBLESettingsUpdate()) {
            opCode = new byte[]{(byte) BCBeaconOpcode.BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS.getValue()};
        } else {
            opCode = new byte[]{(byte) BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};
        }
        boolean write = writeCharacteristicData(opCode, CH_UUID_CONTROL);

        if (!write) {
            BCLog.Log.d(TAG, "KAL write status op fail.");
            BCBeaconShutdownCommand.this.failedWithErrorDescription("write status op fail.");
        } else {
            BCLog.Log.d(TAG, "KAL write status op finished.");
        }
        // Installed whether or not the write succeeded, either replacing indicatorStatusCallback
        // or re-installing itself.
        BCBeaconShutdownCommand.this.setBeaconCommandResultCallback(keepAliveCallback);
    }

    private void writeClearOpCode() {
        // Writes the same empty payload to the control characteristic as writeShutdownOpCode, but
        // leaves the result callback unchanged.
        boolean write = writeCharacteristicData(new byte[]{}, CH_UUID_CONTROL);

        if (!write) {
            BCBeaconShutdownCommand.this.failedWithErrorDescription("Write clear opcode error.");
            BCLog.Log.d(TAG, "write clear opcode error.");
        } else {
            BCLog.Log.d(TAG, "write clear opcode finished.");
            BCBeaconShutdownCommand.this.setOverallProgress(50, "Cleaning records...");
        }
    }

    /**
     * @return indicates if the beacon peripheral model supports shutting down, currently only
     * models whose model number contains "2611"
     */
    private boolean modelSupported() {
        // Assumes mBeacon is a BCBeaconUpdates, since the cast would throw otherwise. Example:
        // "X-2611" and "2611A" qualify, while null, "   " and "2610" do not.
        return ((BCBeaconUpdates) mBeacon).getModelNumber() != null && ((BCBeaconUpdates) mBeacon).getModelNumber().trim().length() > 0 && ((BCBeaconUpdates) mBeacon).getModelNumber().contains("2611");
    }
}
