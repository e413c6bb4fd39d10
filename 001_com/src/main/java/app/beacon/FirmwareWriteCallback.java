/*
 * Drives the packet-by-packet stream of firmware bulk data and its wrap-up, reaching the command
 * through bulkCallback.initCallback. A descriptor response, or a control-characteristic response
 * while dataIndex is below dataLength, sends the next packet. Once the stream is done, it writes
 * the stored MAC back and installs a last callback that writes settings on the control response.
 */
package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCLog;

public class FirmwareWriteCallback implements BCBeaconCommand.ResultCallback
{
    public final FirmwareBulkCallback bulkCallback;

    public FirmwareWriteCallback(FirmwareBulkCallback bcallback)
    {
        bulkCallback    = bcallback;
    }

    @Override
    public void onResult(Object response) {
        if (response instanceof BluetoothGattDescriptor) {
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "writeBulkData, notification state is changed");
            // continue
            // writing next data packet
            bulkCallback.initCallback.command.writeNextDataPacket();
            return;
        }

        BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) response;

        if (ch.getUuid().compareTo(BCBeaconCommand.CH_UUID_CONTROL) == 0) {
            // Compares the command's progress counter with the total length; once they meet,
            // streaming is over.
            if (bulkCallback.initCallback.command.dataIndex < bulkCallback.initCallback.command.dataLength) {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "write bulk next ...");
                bulkCallback.initCallback.command.writeNextDataPacket();
            } else {
                BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "write bulk data writeFirmwareStreamDataall done ...");

                //restore mac
                bulkCallback.initCallback.command.writeMACData(bulkCallback.initCallback.command.mac);

                //callback to notify the result of writing mac
                bulkCallback.initCallback.command.setBeaconCommandResultCallback(new BCBeaconCommand.ResultCallback() {

                    @Override
                    public void onResult(Object response) {
                        BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) response;

                        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "writing mac back, uuid %s", ((BluetoothGattCharacteristic) response).getUuid());
                        // Indicator responses are only logged; the control response is what
                        // triggers writing the settings, the last step of the chain.
                        if (ch.getUuid().compareTo(BCBeaconCommand.CH_UUID_INDICATOR) == 0) {
                            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "writing mac response indicator: [%s]", HexUtils.toSpacedHexString(ch.getValue()));
                        } else if (ch.getUuid().compareTo(BCBeaconCommand.CH_UUID_CONTROL) == 0) {
                            bulkCallback.initCallback.command.writeSettings();
                            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "writing mac response control: [%s]", HexUtils.toSpacedHexString(ch.getValue()));
                        }
                    }

                });

            }

        } else {
            // Responses on any other characteristic are logged and ignored, leaving the stream
            // waiting for a control response.
            BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "char found: %s", response.getClass().getSimpleName());
        }

    }
}
