/*
 * Handles the beacon's reply to the settings-string end marker in the plaintext path. Only an
 * indicator-characteristic result is acted on. A 16-byte value disconnects and is passed to
 * confirmUpdate for API confirmation. Any other length fails the command. Results on other
 * characteristics are ignored.
 */
package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCBeaconCommand.ResultCallback;
import com.valtenor.sdk.BCLog.Log;

public class SettingsStringEndCallback implements ResultCallback {
    private static final String TAG = "BCBeaconSettingsUpdateCommand";

    public final SettingsStringCallback settingsStringCallback;

    public SettingsStringEndCallback(final SettingsStringCallback cb) {
        this.settingsStringCallback = cb;
    }

    @Override
    public void onResult(Object results) {

        BluetoothGattCharacteristic chr = (BluetoothGattCharacteristic)results;
        Log.d(TAG, "writing settings str end back, uuid %s", chr.getUuid());

        if (chr.getUuid().compareTo(BCBeaconCommand.CH_UUID_INDICATOR) == 0) {
            byte[] result = chr.getValue();
            Log.d(TAG, "final result: %s", GsonProvider.getGson().toJson(result));
            // The success test is the same as MacAckCallback's, so both paths finish through
            // confirmUpdate with the same 16-byte status form.
            if (result.length == 16) {
                // success
                settingsStringCallback.command.disconnect();
                settingsStringCallback.command.confirmUpdate(result);
            }
            else {
                settingsStringCallback.command.failedWithErrorDescription("Notify data not 16 bytes.");
            }
        }
    }
}
