/*
 * Handles the beacon's reply to the prepare-OTA opcode, without reading the result itself. Without
 * valid future settings it goes straight to streaming the firmware; otherwise it writes the
 * prepare-future-settings opcode and chains SettingsWrittenCallback.
 */
package app.beacon;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCLog;

public class PrepareOtaCallback implements BCBeaconCommand.ResultCallback {
  public final BeaconFirmwareUpdate firmware;

  public PrepareOtaCallback(BeaconFirmwareUpdate firmware) {
    this.firmware = firmware;
  }

  @Override
  public void onResult(Object result) {
    if (!firmware.futureSettingsValid) {
      firmware.writeSettings();
    } else {
      firmware.setOverallProgress(55, "Preparing future settings...");
      // prepare the future settings update
      BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "Prepare Future settings");
      // The opcode is followed by a zero argument byte.
      final byte[] writeValue = {(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE.getValue(), 0};
      firmware.writeCharacteristicData(writeValue, BCBeaconCommand.CH_UUID_CONTROL);
      firmware.setBeaconCommandResultCallback(new SettingsWrittenCallback(this));
    }
  }
}
