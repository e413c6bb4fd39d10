/*
 * Turns Android GATT events into calls on the manager's current command. A connect leads to
 * service discovery, discovery picks the beacon service and reports success, and reads, writes,
 * notifications and descriptor writes go to the command's success method. On failure, the command
 * is re-queued with force while retryCount is above zero, or otherwise gets
 * failedWithErrorDescription. Events that arrive with no current command call
 * completeCommand(null) to tear the connection down. Each event looks up the current command again
 * rather than keeping a reference to it.
 */
package app.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCBeaconUpdates;
import com.valtenor.sdk.BCLog;

import java.util.List;
import java.util.Locale;

public class GattCallback extends BluetoothGattCallback {
    public final BeaconCommandManager manager;
    /**
     * Belongs to this callback, not to a command: after an MTU failure it allows one retry at 127,
     * and it is reset on any success or on a second failure.
     */
    private boolean mtuRetried = false;

    public GattCallback(BeaconCommandManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // Only status decides the branch; a non-success status is handled as a connection failure
        // whatever newState is.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // discoverServices is posted to the main handler instead of being called on this
                // thread.
                manager.getHandler().post(new DiscoverServicesRunnable(this));
                manager.notifyProgress(
                        manager.getCurrentCommand(),
                        18,
                        "Discovering..."
                );

                // The beacon is flagged for rediscovery on every successful connect.
                if (manager.getCurrentCommand() != null && manager.getCurrentCommand().mBeacon != null) {
                    ((BCBeaconUpdates) manager.getCurrentCommand().mBeacon).needsToRediscoverPeripheral();
                }

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                BCLog.Log.d("BCBeaconCommandManager", "Command disconnected");
                if (manager.getCurrentCommand() != null) {
                    // A disconnect in CONTINUE_BLOCK_DATA state re-queues the command with force,
                    // since isDuplicate would reject it for its own busy beacon, and retryCount is
                    // not spent. The command stays current until something completes it.
                    if (manager.getCurrentCommand().getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA) {
                        BCLog.Log.d("BCBeaconCommandManager", "command continue ... ");
                        manager.enqueue(manager.getCurrentCommand(), true);
                    } else if (manager.getCurrentCommand().getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED
                            || manager.getCurrentCommand().getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING
                            || manager.getCurrentCommand().getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WAITING_FOR_STATUS) {
                        // ignore event - success, or the command's own disconnect
                        BCLog.Log.d("BCBeaconCommandManager", "onConnectionStateChange: gatt conn is closed with success");

                    } else {
                        // Example: retryCount 2 allows two re-queues after unexpected disconnects;
                        // the third such disconnect fails the command.
                        if (manager.getCurrentCommand().retryCount > 0) {
                            manager.getCurrentCommand().retryCount--;

                            BCLog.Log.d("BCBeaconCommandManager", "command retry: %d disconnected when status is %s", manager.getCurrentCommand().retryCount, manager.getCurrentCommand().getState().getDisplayName());
                            // completing clears the current command, so keep it for the retry
                            BCBeaconCommand retryCommand = manager.getCurrentCommand();
                            // Completing first means the command is no longer current when enqueue
                            // runs. Force still matters, because another queued command for the
                            // same beacon would otherwise block it.
                            manager.completeCommand(retryCommand);
                            manager.enqueue(retryCommand, true);
                        } else
                            manager.getCurrentCommand().failedWithErrorDescription("Disconnected when state is " + manager.getCurrentCommand().getState().getDisplayName() + ".");
                    }

                }
            }
        } else {
            String errno;
            // The codes only select log and error text; any other code is reported with its
            // number.
            switch (status) {
                case 133:
                    errno = "GATT ERROR";
                    break;
                case 256:
                    errno = "GATT CONN CANCEL ";
                    break;
                case 1:
                    errno = "GATT CONN L2C FAILURE";
                    break;
                case 19:
                    errno = "GATT CONN TERMINATE PEER USER";
                    break;
                case 22:
                    errno = "GATT CONN TERMINATE LOCAL HOST";
                    break;
                case 8:
                    errno = "GATT CONN TIMEOUT";
                    break;
                case 62:
                    errno = "GATT CONN FAIL ESTABLISH";
                    break;
                case 34:
                    errno = "GATT CONN LMP TIMEOUT";
                    break;
                default:
                    errno = "UNKNOWN (" + status + ")";
                    break;
            }
            BCLog.Log.d("BCBeaconCommandManager", "Connection fail %s %d", errno, status);

            if (manager.getCurrentCommand() != null) {
                BCBeaconCommand.BCBeaconCommandState state = manager.getCurrentCommand().getState();
                if (state != BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED
                        && state != BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WAITING_FOR_STATUS) {
                    // Notify fail when state is not "finished" or "waiting for status"

                    if (manager.getCurrentCommand().retryCount > 0) {
                        manager.getCurrentCommand().retryCount--;

                        BCLog.Log.d("BCBeaconCommandManager", "command retry: %d due to conn err no:%d", manager.getCurrentCommand().retryCount, status);
                        // Here enqueue comes first, while the command is still current, so force
                        // is what lets it past the beacon-busy check; completeCommand then clears
                        // it and schedules the GATT teardown.
                        manager.enqueue(manager.getCurrentCommand(), true);
                        manager.completeCommand(manager.getCurrentCommand());

                    } else {
                        if (manager.getCurrentCommand().mBeacon != null) {
                            ((BCBeaconUpdates) manager.getCurrentCommand().mBeacon).needsToRediscoverPeripheral();
                        }

                        manager.getCurrentCommand().failedWithErrorDescription("onConnectionStateChange with fail " + errno + " code " + status);
                    }
                    return;
                }
            }

            // Reached with no current command, or with one already FINISHED or WAITING_FOR_STATUS;
            // the connection is torn down and that command gets no error callback.
            manager.completeCommand(null);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();

            for (BluetoothGattService service : services) {
                // stop at the first service without a usable UUID
                if (service == null || service.getUuid() == null || service.getUuid().toString() == null) {
                    break;
                }
                String serviceUUID = service.getUuid().toString().toUpperCase(Locale.getDefault());
                // The first service whose uppercased UUID either equals this value or has FEC4 at
                // characters 4 to 7 becomes the manager's service. Characters 4 to 7 hold the
                // 16-bit field of a Bluetooth base UUID, as in
                // 0000FEC4-0000-1000-8000-00805F9B34FB.
                if (serviceUUID.equals("DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4")) {
                    manager.setService(service);
                    break;
                } else if (serviceUUID.startsWith("FEC4", 4)) {
                    manager.setService(service);
                    break;
                }
            }

            // Posted whether or not a service matched; if none did, getService() keeps whatever
            // value it had before.
            manager.getHandler().post(new NotifySuccessRunnable(this));
        } else {
            BCLog.Log.d("BCBeaconCommandManager", "onServicesDiscovered fail");

            if (manager.getCurrentCommand() != null) {
                if (manager.getCurrentCommand().retryCount > 0) {

                    manager.getCurrentCommand().retryCount--;
                    BCLog.Log.d("BCBeaconCommandManager", "command retry: %d  due to conn err no:%d", manager.getCurrentCommand().retryCount, status);
                    // Same retry order as a failed connection: re-queue with force while still
                    // current, then complete.
                    manager.enqueue(manager.getCurrentCommand(), true);
                    manager.completeCommand(manager.getCurrentCommand());

                } else {
                    manager.getCurrentCommand().failedWithErrorDescription("onServicesDiscovered with failed status code " + status + ".");
                }
            } else {
                manager.completeCommand(null);

            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (manager.getCurrentCommand() != null) {
                // Handled on the callback's own thread, unlike writes, notifications and
                // descriptor writes, which are posted to the main handler.
                manager.getCurrentCommand().success(characteristic);
            }
        } else {
            if (manager.getCurrentCommand() != null) {
                manager.getCurrentCommand().failedWithErrorDescription("onCharacteristicRead with failed status code " + status + ".");
            } else {
                manager.completeCommand(null);

            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            manager.getHandler().post(new CharacteristicWriteRunnable(this, characteristic));
        } else {
            if (manager.getCurrentCommand() != null) {
                manager.getCurrentCommand().failedWithErrorDescription("onCharacteristicWrite with failed status code " + status + ".");
            } else {
                manager.completeCommand(null);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        byte[] value = characteristic.getValue();
        // A 4-byte value starting 1, 2 carries a new firmware block size, big-endian in bytes 2
        // and 3. For example, {1, 2, 0x01, 0x00} gives 256, and {1, 2, 0x00, 0x80} gives 128,
        // because the 0xFF masks stop the negative byte from sign-extending. The size is stored
        // before the post, and the notification is still forwarded.
        if ((value.length == 4) && (value[0] == 1) && (value[1] == 2)) {
            // firmware block size notification
            if (manager.getCurrentCommand() != null) {
                manager.getCurrentCommand().mfirmwareBlockSize = ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
                BCLog.Log.d("BCBeaconCommandManager", "Firmware BlockSize changed to %d", manager.getCurrentCommand().mfirmwareBlockSize);
            }
        }

        // The runnable is built here so its constructor captures the value at the moment of
        // arrival.
        manager.getHandler().post(new CharacteristicChangedRunnable(this, characteristic));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            BCLog.Log.d("BCBeaconCommandManager", "onDescriptorWrite success %s", descriptor.getUuid());
            manager.getHandler().post(new DescriptorWriteRunnable(this, descriptor));
        } else {
            // A failed descriptor write is only logged; nothing in this method ends the command or
            // tells it of the failure.
            BCLog.Log.d("BCBeaconCommandManager", "onDescriptorWrite fail");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // On success, this sets the same progress 18 and rediscovery flag as a successful connect
        // does.
        super.onMtuChanged(gatt, mtu, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mtuRetried = false;
            BCLog.Log.d("BCBeaconCommandManager", "call onMtuChanged MTU: " + mtu);
            manager.notifyProgress(manager.getCurrentCommand(), 18, "Discovering...");

            if (manager.getCurrentCommand() != null && manager.getCurrentCommand().mBeacon != null) {
                ((BCBeaconUpdates) manager.getCurrentCommand().mBeacon).needsToRediscoverPeripheral();
            }
        } else {
            BCLog.Log.d("BCBeaconCommandManager", "call onMtuChanged status : " + status + ", mtu : " + mtu);
            // On failure it asks once for an MTU of 127. A second failure keeps the current MTU.
            if (!mtuRetried) {
                mtuRetried = true;
                manager.getGatt().requestMtu(127);
            } else {
                // Resetting here means a later failure starts a fresh single retry at 127.
                mtuRetried = false;
            }
        }
    }
}
