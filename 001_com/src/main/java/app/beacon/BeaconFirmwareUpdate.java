/*
 * Runs the over-the-air firmware update for an unencrypted beacon. onStatusRead asks the server
 * for the firmware status and stores the version, expected hash and feature bitmask, then starts
 * the download. onFirmwareReady checks the downloaded bytes against that hash before requesting
 * future settings. writeFirmware sends the prepare-OTA opcode and hands the reply to
 * PrepareOtaCallback, which can lead to writeSettings, where write and indication results drive
 * 16-byte packet streaming. Later steps read fields set by earlier ones (firmwareVersion,
 * otaFileHash, pendingCount), so the steps must run in that order.
 */
package app.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.valtenor.sdk.BCBeaconApi;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconUpdates;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCOperation;
import com.valtenor.sdk.SecurityUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

/**
 * Firmware update command for unencrypted beacons.
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BeaconFirmwareUpdate extends BeaconFirmwareUpdateCommand {
  /**
   * Base64 SHA-1 of the firmware file as given by the server; while it is null, onFirmwareReady
   * does not go on to requestFutureSettings.
   */
  public String otaFileHash = null;

  public BeaconFirmwareUpdate(BCBeaconInternal beacon, String fwToUse) {
    super(beacon, fwToUse);
  }

  @Override
  public void onStatusRead() {
    final GetObjectsOperation request = new GetObjectsOperation();
    // The beacon must implement BCBeaconApi. statusData is passed to the server, encoded, as the
    // status query value.
    request.setEndpoint(String.format(Locale.US, "beacons/%s/firmware/%s?status=%s",
        ((BCBeaconApi) mBeacon).getBeaconID(), firmwareVersion, Uri.encode(statusData)));
    // onOperationSuccess checks this type again, and a result carrying any other type is treated
    // as an error.
    request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS);
    request.execute(new OperationCallback() {
      @Override
      public void onOperationResult(BCOperation operation, Bundle result) {
      }

      @Override
      public void onOperationSuccess(BCOperation operation, Bundle result) {
        try {
          // A reply that arrives after the command has finished or failed only records an error
          // and is never parsed, so it cannot restart the update.
          if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED) {
            lastError.setStatusCode(-1);
            lastError.setMessage("command has finished.");
            return;
          }
          String resultString = result.getString("ValteNorSDK_JSON_DATA");
          // A blank body or a wrong operation type both reach the throw below, so they end in the
          // same catch that records the failure.
          if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS && !BleUtils.isNullOrBlank(resultString)) {
            JsonElement jelement = new JsonParser().parse(resultString);
            JsonObject jsObject = jelement.getAsJsonObject();
            // Expects {"firmware":{"version","otaFileHash","featureBitmask"}}; a missing key makes
            // Gson return null and the next call throw, which the catch below records.
            jsObject = jsObject.getAsJsonObject("firmware");
            firmwareVersion = jsObject.get("version").getAsString();
            otaFileHash = jsObject.get("otaFileHash").getAsString();
            // The bitmask is kept in pendingCount and tested in disconnect to choose between
            // status polling and legacy confirmation.
            pendingCount = jsObject.get("featureBitmask").getAsInt();
            downloadOtaVersion();
          } else {
            throw new Exception("wrong operation type, update abort.");
          }
        } catch (Exception e) {
          BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "fail to get firmware status. %s", e.toString());
          lastError.setStatusCode(-1);
          lastError.setMessage("fail to get firmware status." + e.toString());
        }
      }

      @Override
      public void onOperationFailed(BCOperation operation, BCError error) {
        // Late failures are dropped without touching lastError, unlike late successes.
        if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED) {
          // dont need to report error
          return;
        }
        BCLog.Log.e("BCBeaconFirmwareUnencryptedUpdateCommand", "prepareForDownloadFirmware error %d, %s", error.getStatusCode(), error.getMessage());
        lastError.setStatusCode(-1);
        lastError.setMessage("Fail to download firmware status.");
      }
    });
  }

  @Override
  public void onFirmwareReady() {
    // verify file hash
    if (otaFileHash == null || !otaFileHash.equalsIgnoreCase(SecurityUtils.sha1Base64(firmwareBytes))) {
      lastError.setStatusCode(-1);
    } else {
      // Reached only when the server hash matches the Base64 SHA-1 of firmwareBytes, compared
      // case-insensitively.
      requestFutureSettings();
    }
  }

  public void downloadOtaVersion() {
    ((BCBeaconUpdates) mBeacon).downloadOTAVersion(firmwareVersion, statusData, operationDidGetLatestFirmwareListener);
  }

  @Override
  public boolean needsIndicator() {
    return true;
  }

  @Override
  public void writeFirmware() {
    // cannot proceed if futureSettings are failed
    if (futureSettingsValid && (firmwareBytes == null || mac == null || bulkData == null || iv == null)) {
      // With future settings, mac, bulkData and iv are needed besides firmwareBytes; without them
      // only firmwareBytes is checked.
      failedWithErrorDescription("OTA requires future settings and OTA data.");
      return;
    }
    // cannot proceed if firmwareBytes are null
    else if (!futureSettingsValid && firmwareBytes == null) {
      failedWithErrorDescription("OTA requires OTA data.");
      return;
    }
    // A single opcode byte goes to the control characteristic, and PrepareOtaCallback handles the
    // beacon's reply.
    final byte[] writeValue = {(byte) BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_OTA.getValue()};
    writeCharacteristicData(writeValue, CH_UUID_CONTROL);
    BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "write prepare OTA");
    setBeaconCommandResultCallback(new PrepareOtaCallback(this));
  }

  /**
   * Streams firmwareBytes in 16-byte packets: each acknowledged CH_UUID_GRAVY write sends the next
   * packet until dataIndex reaches dataLength, then writeDFUData runs, and its control result
   * leads to disconnect.
   */
  public void writeSettings() {
    BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "start to writeFirmwareStreamData");
    setOverallProgress(70, "Writing firmware...");
    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE);
    writeStreamData(firmwareBytes, 16);
    writeNextStreamDataPacket();
    setBeaconCommandResultCallback(new ResultCallback() {
      @Override
      public void onResult(Object result) {
        if (result instanceof BluetoothGattDescriptor) {
          return;
        }
        final BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) result;
        if (characteristic.getUuid().compareTo(CH_UUID_GRAVY) == 0) {
          if (dataIndex >= dataLength) {
            BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "stream data finished1.");
            writeDFUData();

          } else {
            // Share of bytes sent, e.g. dataIndex 480 of dataLength 1600 gives 48000 / 1600 = 30.
            final int progress = (dataIndex * 100) / dataLength;
            setFirmwareProgress(progress, null);
            writeNextStreamDataPacket();
          }
        } else if (characteristic.getUuid().compareTo(CH_UUID_INDICATOR) == 0) {
          byte[] bytes = characteristic.getValue();
          BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "rspIndicator :%s", HexUtils.toSpacedHexString(bytes));
          if (bytes.length < 2) {
            return;
          }
          // Big-endian code from the first two bytes, e.g. 0x00 0x05 gives 5.
          int notifyCode = ((bytes[0] << 8) + bytes[1]);
          if (notifyCode == BCBeaconIndicatorResponse.OTA_RETRANS_REQ.getValue()) {
            if (bytes.length < 4) {
              return;
            }
            // A retransmit request names an unsigned 16-byte packet number; sending resumes from
            // that packet.
            final int byteIndex = (((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF));
            BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "byteIndex %d, dataIndex %d, dataWorkout %d", byteIndex, dataIndex, byteIndex * 16);
            // E.g. bytes 0x01 0x02 give packet 258, so dataIndex becomes 4128 and the next GRAVY
            // acknowledgement resends from that offset.
            dataIndex = byteIndex * 16;
          } else if (notifyCode == BCBeaconIndicatorResponse.OTA_ALIGN_ERROR.getValue()) {
            BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "OTA Alignment Error.notifyCode %d", notifyCode);
            failedWithErrorDescription("OTA alignment error.");
          }
        } else if (characteristic.getUuid().compareTo(CH_UUID_CONTROL) == 0) {
          BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "write dfu data done.");
          // A control result in this phase means the DFU data write finished, so the command moves
          // on to disconnect and its status handling.
          disconnect();
        }
      }
    });
  }

  @Override
  public void disconnect() {
    super.disconnect();
    if (statusTimer != null) {
      statusTimer.cancel();
      statusTimer = null;
    }
    // If the status response set the STATUS_SUPPORTED bit, the cached beacon's new status is
    // polled; otherwise confirmFirmwareLegacy confirms the update.
    if ((pendingCount & BCBeaconUpdates.BCFeatureFlags.STATUS_SUPPORTED.getValue()) != 0) {
      BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "waiting for status");
      setOverallProgress(95, "Waiting for status...");
      BCBeaconUpdates beaconUpdates = ServiceLocator.getInstance().getBeaconCache().findCachedBeacon(mBeacon);
      if (beaconUpdates == null) {
        // no updates object available, finish right away
        finish();
      } else {
        beaconUpdates.remoteAdDataForAdDataTypeKey("BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY");
        startStatusPolling();
      }
    } else {
      confirmFirmwareLegacy();
    }
  }
}
