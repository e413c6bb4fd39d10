/*
 * Handles the reply to the prepare-future-settings write by updating progress and starting the
 * indicator wait, ignoring the result value.
 */
package app.beacon;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCLog;

public class SettingsWrittenCallback implements BCBeaconCommand.ResultCallback {
  public final PrepareOtaCallback prepareCallback;

  public SettingsWrittenCallback(PrepareOtaCallback prepareCallback) {
    this.prepareCallback = prepareCallback;
  }

  @Override
  public void onResult(Object result) {
    prepareCallback.firmware.setOverallProgress(57, "Writing settings...");
    // write settings sequences
    BCLog.Log.d("BCBeaconFirmwareUnencryptedUpdateCommand", "write settings sequences");
    // Further steps after this are driven from the firmware command, not from this callback.
    prepareCallback.firmware.startIndicatorWait();
  }
}
