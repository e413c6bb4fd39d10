/*
 * Runs when service discovery finishes: marks the command connected at 20 percent progress, makes
 * sure a payload is loaded, resolves the GATT objects and finds the response and request
 * characteristics. When both are present it posts EnableNotifyTask on the UI handler; when either
 * is missing it asks for discovery again and reinstalls itself, so it runs once more.
 */
package app.beacon;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCLog;

public class DiscoverCallback implements BCBeaconCommand.ResultCallback {
    public final BeaconDataRequestCommand request;

    public DiscoverCallback(BeaconDataRequestCommand request) {
        this.request = request;
    }

    @Override
    public void onResult(Object result) {
        BCLog.Log.d(BeaconDataRequestCommand.TAG, "discoverService finished.");
        request.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
        request.setOverallProgress(20, "Connected...");
        // A rediscovery sends the current part again from its first byte instead of taking the next.
        boolean partLoaded = true;
        // A first call loads the next part; false from loadNextPart means nothing was left and the
        // command has already finished.
        if (request.currentPayload == null) {
            partLoaded = request.loadNextPart();
        } else {
            request.sentOffset = 0;
        }
        if (!partLoaded) {
            request.setOverallProgress(21, "sending request fail.");
            return;
        }
        // A null manager callback, GATT or service fails the command.
        if (!BeaconDataRequestCommand.checkGatt(request)) {
            request.failedWithErrorDescription("getBeaconCommandManagerCallback is null.");
            return;
        }
        BluetoothGattService gattService = BeaconDataRequestCommand.getGattService(request);
        BluetoothGattCharacteristic readChar = gattService.getCharacteristic(BeaconDataRequestCommand.getServiceUuid());
        BluetoothGattCharacteristic writeChar = gattService.getCharacteristic(BeaconDataRequestCommand.getCharacteristicUuid());
        // If either characteristic is missing, services are rediscovered. Each retry decrements
        // totalParts, so at most that many retries happen.
        if (readChar == null || writeChar == null) {
            // totalParts is not reset on rediscovery because currentPayload is already set; with 3
            // parts, misses at 3, 2 and 1 rediscover and the fourth miss fails.
            if (BeaconDataRequestCommand.getTotalParts(request) <= 0) {
                request.failedWithErrorDescription("missing read or write char in gatt service");
            } else {
                BCLog.Log.d(BeaconDataRequestCommand.TAG, "readChar and writeChar are null, re-discover service again");
                BeaconDataRequestCommand.getGatt(request).discoverServices();
                request.setBeaconCommandResultCallback(request.discoverCallback);
                BeaconDataRequestCommand.decrementTotalParts(request);
            }
            return;
        }
        // enable indications on the read characteristic before writing the request
        request.mUiHandler.post(new EnableNotifyTask(this, readChar));
    }
}
