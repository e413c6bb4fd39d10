/*
 * When the step started by FirmwareInitCallback reports back, starts streaming the command's bulk
 * data and routes later responses to a FirmwareWriteCallback, which reaches the command through
 * initCallback.
 */
package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valtenor.sdk.BCBeaconCommand;

public class FirmwareBulkCallback implements BCBeaconCommand.ResultCallback {
    public final FirmwareInitCallback initCallback;

    public FirmwareBulkCallback(FirmwareInitCallback bcallback) {
        initCallback    = bcallback;
    }

    @Override
    public void onResult(Object response) {
        BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)response;

        initCallback.command.writeBulkData(initCallback.command.bulkData, 18);

        //process the responses to the streamed data packets
        initCallback.command.setBeaconCommandResultCallback(new FirmwareWriteCallback(this));
    }
}
