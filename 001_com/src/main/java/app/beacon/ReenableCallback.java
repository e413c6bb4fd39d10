/*
 * Waits for the first result after DfuCallback re-enables the indicator, then disconnects the
 * command, which starts status polling.
 */
package app.beacon;

import com.valtenor.sdk.BCBeaconCommand;

public class ReenableCallback implements BCBeaconCommand.ResultCallback {

    public final DfuCallback dfuCallback;

    public ReenableCallback(DfuCallback dfuCallback) {

        this.dfuCallback = dfuCallback;
    }

    @Override
    public void onResult(Object data) {

        dfuCallback.streamCallback.command.disconnect();
    }
}
