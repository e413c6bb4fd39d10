/*
 * Drives the plaintext settings write, where settingsBulk is sent packet by packet. A descriptor
 * result, or a control result while dataIndex is below dataLength, writes the next packet and
 * increments packetIndex. When all data is sent, it writes the settings-string end marker with the
 * packet count and hands later results to a SettingsStringEndCallback.
 */
package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCBeaconCommand.ResultCallback;
import com.valtenor.sdk.BCLog.Log;

public class SettingsStringCallback implements ResultCallback {
    private static final String TAG = "BCBeaconSettingsUpdateCommand";

    public final SettingsUpdateCommand command;


    public SettingsStringCallback(final SettingsUpdateCommand cmd) {
        this.command = cmd;
    }

    @Override
    public void onResult(Object results) {

        if (results instanceof BluetoothGattDescriptor) {
            command.writeNextDataPacket();
            // packetIndex starts at 0 after packetizeSettings. Counting each write here makes the
            // value passed at the end equal the number of packet writes issued.
            command.nextPacketIndex();
            return;
        }

        BluetoothGattCharacteristic chr = (BluetoothGattCharacteristic)results;

        if(chr.getUuid().compareTo(BCBeaconCommand.CH_UUID_CONTROL) == 0) {
            if (command.dataIndex < command.dataLength) {
                Log.d(TAG, "write settings data next ...");

                command.writeNextDataPacket();
                command.nextPacketIndex();
            }
            else {
                Log.d(TAG, "write settings data all done ...");

                // The end marker carries packetIndex. Replies to it go to
                // SettingsStringEndCallback, which reaches the command through this object.
                command.writeSettingsStrEnd(command.getPacketIndex());
                command.setBeaconCommandResultCallback(new SettingsStringEndCallback(this));
            }
        }
        else {
            Log.d(TAG, "char found: %s", results.getClass().getSimpleName());
        }
    }
}
