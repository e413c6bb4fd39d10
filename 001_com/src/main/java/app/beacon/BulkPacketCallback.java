/*
 * Advances the encrypted settings write one packet at a time. It reaches the command through
 * bulkWriteCallback and is driven by BLE results. A descriptor result, or a control-characteristic
 * result while dataIndex is still below dataLength, triggers writeNextDataPacket. Once all data
 * has been sent, it writes the stored MAC and passes later results to a MacAckCallback. Results
 * from any other characteristic are only logged.
 */
package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCBeaconCommand.ResultCallback;
import com.valtenor.sdk.BCLog.Log;

public class BulkPacketCallback implements ResultCallback {
    private static final String TAG = "BCBeaconSettingsUpdateCommand";

    public final BulkWriteCallback bulkWriteCallback;

    public BulkPacketCallback(final BulkWriteCallback bulkWriteCallback) {
        this.bulkWriteCallback = bulkWriteCallback;
    }

    @Override
    public void onResult(Object results) {

        // A descriptor result sends the next packet without checking the indexes.
        if (results instanceof BluetoothGattDescriptor) {
            bulkWriteCallback.command.writeNextDataPacket();
            return;
        }

        // Any result that is neither a descriptor nor a characteristic makes this cast throw
        // ClassCastException.
        BluetoothGattCharacteristic chr = (BluetoothGattCharacteristic)results;

        if(chr.getUuid().compareTo(BCBeaconCommand.CH_UUID_CONTROL) == 0) {
            if (bulkWriteCallback.command.dataIndex < bulkWriteCallback.command.dataLength) {
                Log.d(TAG, "write bulk next ...");

                bulkWriteCallback.command.writeNextDataPacket();
            }
            else {
                Log.d(TAG, "write bulk data all done ...");

                // The MAC is the trailing 16 bytes kept by storeMac. MacAckCallback holds this
                // object so it can still reach the command.
                bulkWriteCallback.command.writeMACData(bulkWriteCallback.command.getMac());
                bulkWriteCallback.command.setBeaconCommandResultCallback(new MacAckCallback(this));
            }
        }
        else {
            Log.d(TAG, "char found: %s", results.getClass().getSimpleName());
        }
    }
}
