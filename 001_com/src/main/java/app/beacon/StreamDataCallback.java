/*
 * Paces the firmware body stream. Each completed write on the stream characteristic updates
 * progress and sends the next packet, and after the last packet the indicator is enabled and
 * DfuCallback takes over. Indications from the beacon can rewind the stream to a requested block
 * or end the command on an alignment error.
 */
package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCLog;

public class StreamDataCallback implements BCBeaconCommand.ResultCallback {

    /**
     * Data bytes per block, not counting the 2-byte block number; it must match the size the
     * packets were built with.
     */
    public final int blockSize;
    public final FirmwareEncryptedUpdateCommand command;

    public StreamDataCallback(FirmwareEncryptedUpdateCommand command, int blockSize) {

        this.command = command;
        this.blockSize = blockSize;
    }

    @Override
    public void onResult(Object data) {

        if (data instanceof BluetoothGattDescriptor) {
            BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "writeStreamData BluetoothGattDescriptor notification state is changed");
        } else {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)data;
            if (characteristic.getUuid().compareTo(BCBeaconCommand.CH_UUID_GRAVY) == 0) {
                if (command.dataIndex < command.dataLength) {
                    // Progress is the share of packet bytes already sent: dataIndex 465 of
                    // dataLength 930 gives 50.
                    command.setFirmwareProgress((int)(100.0f * command.dataIndex / (float)command.dataLength), "...");
                    command.writeNextStreamDataPacket();
                } else {
                    BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "stream data finished1.");
                    command.enableIndicator(true);
                    command.setBeaconCommandResultCallback(new DfuCallback(this));
                }
            }
            else {

                if (characteristic.getUuid().compareTo(BCBeaconCommand.CH_UUID_INDICATOR) == 0) {

                    byte[] rspData = characteristic.getValue();
                    BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "rspIndicator :%s", HexUtils.toSpacedHexString(rspData));
                    if (rspData.length >= 2) {
                        // The response code comes from the first two bytes, and a response shorter
                        // than 2 bytes is ignored.
                        int notifyCode = (rspData[0] << 8) + rspData[1];
                        // A retransmit request names an unsigned block number; the stream goes back to
                        // that block, whose packet holds its 2-byte number and blockSize data bytes.
                        if (notifyCode == BCBeaconCommand.BCBeaconIndicatorResponse.OTA_RETRANS_REQ.getValue() && rspData.length >= 4) {
                            int byteIndex = ((rspData[2] & 0xFF) << 8) + (rspData[3] & 0xFF);
                            BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "byteIndex %d, dataIndex %d, dataWorkout %d", byteIndex, command.dataIndex, byteIndex * blockSize);
                            // With blockSize 64, block 3 rewinds dataIndex to 3 * 66 = 198, the
                            // start of the fourth packet, so the following
                            // writeNextStreamDataPacket call starts from there.
                            command.dataIndex = byteIndex * (blockSize + 2);

                        } else if (notifyCode == BCBeaconCommand.BCBeaconIndicatorResponse.OTA_ALIGN_ERROR.getValue()) {

                            BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "OTA Alignment Error.notifyCode %d", notifyCode);
                            // An alignment error ends the whole command.
                            command.failedWithErrorDescription("OTA alignment error.");
                        }
                    }

                } else if (characteristic.getUuid().compareTo(BCBeaconCommand.CH_UUID_CONTROL) == 0) {

                }
            }
        }
    }
}
