/*
 * Handles the results that come after the firmware stream ends. When the indicator descriptor
 * write completes, it asks the command to write the DFU data. When a characteristic result
 * arrives, it re-enables the indicator and gives the next result to a ReenableCallback, which
 * disconnects. It reaches the command through the StreamDataCallback that created it.
 */
package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCLog;

public class DfuCallback implements BCBeaconCommand.ResultCallback {

    public final StreamDataCallback streamCallback;

    public DfuCallback(StreamDataCallback streamCallback) {

        this.streamCallback = streamCallback;
    }

    @Override
    public void onResult(Object data) {

        BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "before go duf, " + (data instanceof BluetoothGattDescriptor));
        if (data instanceof BluetoothGattDescriptor) {
            streamCallback.command.writeDFUData();
        } else {

            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)data;
            BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "write dfu data done. with returning ch :%s", characteristic.getUuid());
            streamCallback.command.enableIndicator(true);
            streamCallback.command.setBeaconCommandResultCallback(new ReenableCallback(this));
        }
    }
}
