/*
 * Handles the beacon's reply after the MAC write in the encrypted path. Only a result on the
 * indicator characteristic is acted on. A 16-byte value counts as success: the command disconnects
 * and passes the bytes to confirmUpdate. Any other length fails the command. Results from other
 * characteristics pass without effect. The command is reached through the BulkPacketCallback and
 * BulkWriteCallback chain.
 */
package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCBeaconCommand.ResultCallback;
import com.valtenor.sdk.BCLog.Log;

public class MacAckCallback implements ResultCallback {
    private static final String TAG = "BCBeaconSettingsUpdateCommand";

    public final BulkPacketCallback bulkPacketCallback;


    public MacAckCallback(final BulkPacketCallback cmd) {
        this.bulkPacketCallback = cmd;
    }

    @Override
    public void onResult(Object results) {

        BluetoothGattCharacteristic chr = (BluetoothGattCharacteristic)results;
        Log.d(TAG, "writing mac back, uuid %s", chr.getUuid());

        if (chr.getUuid().compareTo(BCBeaconCommand.CH_UUID_INDICATOR) == 0) {
            byte[] result = chr.getValue();
            Log.d(TAG, "final result: %s", GsonProvider.getGson().toJson(result));
            if (result.length == 16) {
                // success
                bulkPacketCallback.bulkWriteCallback.command.disconnect();
                // The 16 indicator bytes go unchanged to the API as the status data for the
                // confirmation.
                bulkPacketCallback.bulkWriteCallback.command.confirmUpdate(result);
            }
            else {
                bulkPacketCallback.bulkWriteCallback.command.failedWithErrorDescription("Notify data not 16 bytes.");
            }
        }
    }
}
