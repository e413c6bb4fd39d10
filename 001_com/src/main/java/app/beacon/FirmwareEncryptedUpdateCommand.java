/*
 * Runs an encrypted firmware update as a chain of write steps, each begun by installing a new
 * result callback that reacts to the next descriptor or characteristic write result. After the
 * status read it downloads the HEX image, and once the firmware is ready it requests future
 * settings. writeFirmware checks the image and sends the header as numbered 18-byte packets on the
 * control characteristic; prepareOta then enables the indicator and writes the prepare-OTA opcode.
 * Next comes either the future-settings opcode or, without valid future settings, the firmware
 * body streamed in numbered blocks under StreamDataCallback; disconnect ends by polling for the
 * beacon's status.
 */
package app.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconUpdates;
import com.valtenor.sdk.BCLog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class FirmwareEncryptedUpdateCommand extends BeaconFirmwareUpdateCommand {

    /**
     * Header packets built by writeHeaderBlocks; the buffer stays on the instance after it is
     * passed to writeBlockData.
     */
    public byte[] headerBlocks;


    public FirmwareEncryptedUpdateCommand(BCBeaconInternal beacon, String firmwareVersion) {
        super(beacon, firmwareVersion);

        // Sets the inherited retry counter to zero for this command.
        retryCount = 0;
    }

    @Override
    public void onStatusRead() {

        downloadHexVersion();
    }

    @Override
    public void onFirmwareReady() {

        requestFutureSettings();
    }

    public void downloadHexVersion() {

        ((BCBeaconUpdates)mBeacon).downloadHEXVersion(firmwareVersion, statusData, operationDidGetLatestFirmwareListener);
    }

    @Override
    public boolean needsIndicator() {

        return true;
    }

    @Override
    public void writeFirmware() {

        // With valid future settings, the MAC, bulk data and IV are needed as well as the image.
        // Either way, a missing image or a header length of zero or less ends the command with an
        // error before anything is written.
        if (futureSettingsValid) {
            if (firmwareBytes == null || headerLength <= 0 || mac == null || bulkData == null || iv == null) {
                failedWithErrorDescription("HEX requires future settings and OTA data.");
                return;
            }
        }
        else {
            if (firmwareBytes == null || headerLength <= 0) {
                failedWithErrorDescription("HEX requires OTA data.");
                return;
            }
        }

        // The header packets are queued before the callback is installed. Each later
        // control-characteristic write result sends the next packet while dataIndex is below
        // dataLength, and once it is not, the OTA preparation starts.
        writeHeaderBlocks();
        setBeaconCommandResultCallback(new ResultCallback() {
            @Override
            public void onResult(Object data) {

                // The descriptor result only logs, and results from characteristics other than
                // CH_UUID_CONTROL (or a null one) are ignored.
                if (data instanceof BluetoothGattDescriptor) {
                    BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "before write header data block.");
                } else {
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)data;
                    if (characteristic != null && characteristic.getUuid().compareTo(CH_UUID_CONTROL) == 0) {
                        if (dataIndex < dataLength) {
                            BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "writing header data blocks");
                            writeNextDataPacket();
                        }
                        else {
                            BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "write header done");
                            prepareOta();
                        }
                    }
                }
            }
        });
    }

    /**
     * Streams the firmware body, meaning the image bytes after the header, as numbered blocks. It
     * is reached from writeFirmwareData when future settings are not valid.
     */
    @Override
    public void writeSettings() {

        BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "start to writeFirmwareStreamData");
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE);
        final int firmwareBlockSize = mfirmwareBlockSize;
        int firmwareBlockDataSize = firmwareBlockSize + 2;
        // fwDataStartLoc is the body length, not an offset: a 1000-byte image with a 100-byte
        // header gives 900.
        final int fwDataStartLoc = firmwareBytes.length - headerLength;
        // Each block adds 2 bytes for its number. With 900 body bytes and 64-byte blocks, 900 / 64
        // = 14 full blocks give 900 + 28, and the 4-byte remainder adds another 2, making 930
        // bytes in 15 blocks.
        int packetDataLength = fwDataStartLoc + fwDataStartLoc / firmwareBlockSize * 2;
        if (fwDataStartLoc % firmwareBlockSize != 0) {
            packetDataLength += 2;
        }

        // every block is prefixed with its 2-byte big-endian block number
        byte[] packetData = new byte[packetDataLength];
        int blockCount = 0;
        // blockPointer walks the body and blockIndex walks the packet buffer; only the last block
        // can be shorter than firmwareBlockSize.
        for (int blockPointer = 0, blockIndex = 0; blockPointer < fwDataStartLoc;) {

            int blockLen = Math.min(firmwareBlockSize, fwDataStartLoc - blockPointer);
            packetData[blockIndex++] = (byte)((blockCount & 0xff00) >> 8);
            packetData[blockIndex++] = (byte)((blockCount & 0xff));
            System.arraycopy(firmwareBytes, headerLength + blockPointer, packetData, blockIndex, blockLen);

            blockCount++;
            blockIndex += blockLen;
            blockPointer += blockLen;
        }

        BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "fwLen %d, fwDataStartLoc %d, blockCnt %d", fwDataStartLoc, headerLength, blockCount);
        // The packet size passed is firmwareBlockSize + 2, one numbered block per packet. The
        // first packet is written here, and StreamDataCallback sends the rest as each stream write
        // completes.
        writeStreamData(packetData, firmwareBlockDataSize);
        writeNextStreamDataPacket();
        setBeaconCommandResultCallback(new StreamDataCallback(this, firmwareBlockSize));
    }

    @Override
    public void disconnect() {

        // After the base disconnect, the command waits for the beacon to report status. The ad
        // data held on mBeacon is cleared, and the cached beacon entry, if there is one, is told
        // to rediscover its peripheral before polling starts.
        super.disconnect();
        BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "waiting for status");
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WAITING_FOR_STATUS);
        setOverallProgress(95, "Waiting for Status...");
        BCBeaconUpdates beaconUpdates = ServiceLocator.getInstance().getBeaconCache().findCachedBeacon(mBeacon);

        ((BCBeaconUpdates)mBeacon).removeAllAdData();
        if (beaconUpdates != null) {
            beaconUpdates.needsToRediscoverPeripheral();
        }
        startStatusPolling();
    }

    /**
     * Enables the indicator, then on the descriptor result writes the one-byte prepare-OTA opcode
     * to the control characteristic. When that write's control result comes back,
     * writeFirmwareData runs; a failed opcode write ends the command with an error.
     */
    public void prepareOta() {

        enableIndicator(true);
        setBeaconCommandResultCallback(new ResultCallback() {
            @Override
            public void onResult(Object data) {
                if (data instanceof BluetoothGattDescriptor) {
                    BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "write prepare OTA opcode");
                    byte[] opcodeData = new byte[1];
                    opcodeData[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_OTA.getValue();
                    if (!writeCharacteristicData(opcodeData, CH_UUID_CONTROL)) {
                        failedWithErrorDescription("Write prepare OTA opcode error.");
                        BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "write prepare ota opcode error.");
                    }

                } else {
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)data;
                    if (characteristic.getUuid().compareTo(CH_UUID_CONTROL) == 0) {
                        BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "write prepare ota opcode done.");
                        writeFirmwareData();
                    }
                }
            }
        });
    }

    /**
     * Without valid future settings it goes straight to streaming the body. Otherwise it writes
     * the two-byte prepare-future-settings opcode and, on whatever result comes next, waits for
     * the indicator.
     */
    public void writeFirmwareData() {

        BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "write fw data");
        if (!futureSettingsValid) {
            writeSettings();
        } else {

            setOverallProgress(55, "Preparing future settings...");
            BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "Prepare Future settings");
            byte[] opcodeData = new byte[2];
            opcodeData[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE.getValue();
            opcodeData[1] = 0x00;
            writeCharacteristicData(opcodeData, CH_UUID_CONTROL);
            setBeaconCommandResultCallback(new ResultCallback() {
                @Override
                public void onResult(Object data) {

                    setOverallProgress(57, "Writing settings sequences...");
                    BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "write settings sequences");
                    startIndicatorWait();
                }
            });
        }
    }

    /**
     * Splits the first headerLength bytes of the image into 16-byte chunks, each led by the
     * header-write opcode and the chunk index, and passes them to writeBlockData as 18-byte
     * packets.
     */
    public void writeHeaderBlocks() {

        BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "writeHeaderDataBlocks");
        final int headerBlockDataSize = 16;
        final int packetHeaderSize = 2;
        // The count rounds up for a trailing partial block.
        int blockCount = headerLength / headerBlockDataSize;
        if (headerLength % headerBlockDataSize != 0) {
            blockCount++;
        }
        int packetDataSize = headerBlockDataSize + packetHeaderSize;
        // each block: header write opcode, block index, then up to 16 header bytes
        headerBlocks = new byte[headerLength + blockCount * packetHeaderSize];
        for (int i = 0; i < blockCount; i++) {

            // With headerLength 40 there are 3 blocks and a 46-byte buffer. Block 2 starts at 36
            // in the buffer, copies image bytes 32 to 39 (len 8) and ends at index 45, so the
            // buffer is filled exactly.
            int fwStartAt = i * headerBlockDataSize;
            int len = Math.min(headerBlockDataSize, headerLength - fwStartAt);
            int headerBlockStart = i * packetDataSize;

            BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand",  "fw start at: %d, headerblock start at:%d, len:%d", fwStartAt, headerBlockStart, len);
            headerBlocks[headerBlockStart] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_OTA_HEADER_WRITE.getValue();
            // The (byte) cast keeps only the low 8 bits of the block index.
            headerBlocks[headerBlockStart + 1] = (byte)i;
            System.arraycopy(firmwareBytes, fwStartAt, headerBlocks, headerBlockStart + 2, len);
        }

        writeBlockData(headerBlocks, packetDataSize, false);
    }

}
