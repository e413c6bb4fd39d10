/*
 * Reacts to the result of the init-vector write. It starts the encrypted packet stream and routes
 * the following results to a BulkPacketCallback.
 */
package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valtenor.sdk.BCBeaconCommand.ResultCallback;

public class BulkWriteCallback implements ResultCallback {

    public final SettingsUpdateCommand command;


    public BulkWriteCallback(final SettingsUpdateCommand cmd) {
        this.command = cmd;
    }



    @Override
    public void onResult(Object results) {
        BluetoothGattCharacteristic chr = (BluetoothGattCharacteristic)results;

        // 18 is the packet size that packetizeBulk produces: one opcode byte, one index byte and
        // up to 16 data bytes.
        command.writeBulkData(command.getBulkData(), 18);
        command.setBeaconCommandResultCallback(new BulkPacketCallback(this));

    }
}
